// Stand-in of the IDE host, not its real API: file types, one per language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

interface FileType

open class LanguageFileType(val language: Language) : FileType {
  companion object {
    @JvmField
    val JAVA = LanguageFileType(Language.JAVA)
  }
}
