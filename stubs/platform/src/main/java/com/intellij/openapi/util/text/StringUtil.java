// Stand-in of the IDE host, not its real API: the string helpers that the recorded stack frame calls.
package com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {
  }

  /** "a.b.Foo" gives "Foo"; a name without a dot is returned as is. */
  public static String getShortName(String fqName) {
    return fqName.substring(fqName.lastIndexOf('.') + 1);
  }

  /** "a.b.Foo" gives "a.b"; a name without a dot gives "". */
  public static String getPackageName(String fqName) {
    int dot = fqName.lastIndexOf('.');
    return dot < 0 ? "" : fqName.substring(0, dot);
  }
}
