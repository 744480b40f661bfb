// Stand-in of the IDE host, not its real API: the arguments of a call.
package com.intellij.psi;

public interface PsiExpressionList extends PsiElement {
  PsiExpression[] getExpressions();
}
