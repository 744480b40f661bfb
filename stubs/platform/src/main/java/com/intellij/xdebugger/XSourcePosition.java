// Stand-in of the IDE host, not its real API: a zero-based line of a file and the offset where that line starts.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
  VirtualFile getFile();

  int getLine();

  int getOffset();

  static XSourcePosition create(VirtualFile file, int line) {
    String text = file.contentsToString();
    int offset = 0;
    for (int i = 0; i < line && offset >= 0; i++) {
      offset = text.indexOf('\n', offset);
      if (offset >= 0) offset++;
    }
    int lineOffset = Math.max(offset, 0);
    return new XSourcePosition() {
      @Override public VirtualFile getFile() { return file; }
      @Override public int getLine() { return line; }
      @Override public int getOffset() { return lineOffset; }
      @Override public String toString() { return file.getName() + ":" + (line + 1); }
    };
  }
}
