// Stand-in of the IDE host, not its real API: an expression.
package com.intellij.psi;

public interface PsiExpression extends PsiElement {
}
