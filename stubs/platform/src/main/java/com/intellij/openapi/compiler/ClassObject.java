// Stand-in of the IDE host, not its real API: one class that a compilation produced.
package com.intellij.openapi.compiler;

public interface ClassObject {
  String getPath();

  String getClassName();

  byte[] getContent();
}
