// Stand-in of the IDE host, not its real API: a method declaration, with the locals that its body declares.
package com.intellij.psi;

import java.util.List;

public interface PsiMethod extends PsiElement {
  String getName();

  /** Parameters and locals in scope at the offset, in declaration order, as "type name" pairs. */
  List<String[]> getVisibleLocals(int offset);
}
