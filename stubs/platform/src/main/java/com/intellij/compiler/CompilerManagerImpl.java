// Stand-in of the IDE host, not its real API: holds the compiled-class value type.
package com.intellij.compiler;

import com.intellij.openapi.compiler.ClassObject;

public final class CompilerManagerImpl {
  private CompilerManagerImpl() {
  }

  public record CompiledClass(String getPath, String getClassName, byte[] getContent) implements ClassObject {
  }
}
