// Stand-in of the IDE host, not its real API: a local variable declaration.
package com.intellij.psi;

public interface PsiLocalVariable extends PsiElement {
  String getName();

  PsiExpression getInitializer();
}
