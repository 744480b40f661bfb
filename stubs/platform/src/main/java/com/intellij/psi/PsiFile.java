// Stand-in of the IDE host, not its real API: a parsed Java file.
package com.intellij.psi;

import java.util.List;

public interface PsiFile extends PsiElement {
  String getPackageName();

  /** The import statements as written, e.g. "import java.util.List;". */
  List<String> getImports();
}
