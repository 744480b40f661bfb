// Stand-in of the IDE host, not its real API: a source language, known by its id.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString() = id

  companion object {
    @JvmField
    val JAVA = Language("JAVA")
  }
}
