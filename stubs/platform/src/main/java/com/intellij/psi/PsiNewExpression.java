// Stand-in of the IDE host, not its real API: an instance creation.
package com.intellij.psi;

public interface PsiNewExpression extends PsiExpression {
  PsiExpressionList getArgumentList();
}
