// Stand-in of the IDE host, not its real API: a node of the syntax tree that the host builds from a Java source.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement[] getChildren();

  String getText();

  /** Offset of the element's first character in its file. */
  int getTextOffset();
}
