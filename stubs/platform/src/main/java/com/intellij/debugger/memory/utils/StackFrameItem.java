// Stand-in of the IDE host, not its real API: a recorded stack frame: dotted class name, method and one-based line.
package com.intellij.debugger.memory.utils;

public record StackFrameItem(String path, String method, int line) {
}
