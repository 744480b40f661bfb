// Stand-in of the IDE host, not its real API: a method call.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiExpression {
  PsiReferenceExpression getMethodExpression();

  PsiExpressionList getArgumentList();
}
