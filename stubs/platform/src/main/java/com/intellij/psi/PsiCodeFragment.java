// Stand-in of the IDE host, not its real API: a piece of code parsed in the context of another element.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
  PsiElement getContext();
}
