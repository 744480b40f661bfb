// Stand-in of the IDE host, not its real API: a zero-based line of a source file.
package com.intellij.debugger

import com.intellij.openapi.vfs.VirtualFile

class SourcePosition(val file: VirtualFile, val line: Int)
