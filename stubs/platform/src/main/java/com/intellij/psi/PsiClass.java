// Stand-in of the IDE host, not its real API: a class declaration.
package com.intellij.psi;

public interface PsiClass extends PsiElement {
  String getQualifiedName();
}
