// Stand-in of the IDE host, not its real API: a name, possibly qualified.
package com.intellij.psi;

public interface PsiReferenceExpression extends PsiExpression {
  String getReferenceName();

  PsiElement getReferenceNameElement();

  PsiExpression getQualifierExpression();
}
