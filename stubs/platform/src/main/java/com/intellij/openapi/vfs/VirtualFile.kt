// Stand-in of the IDE host, not its real API: a file on disk.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String) {
  val name: String get() = File(path).name
  fun contentsToString(): String = File(path).readText()
  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}
