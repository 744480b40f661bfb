// Stand-in of the IDE host, not its real API: finds the syntax element at a breakpoint's position by parsing its Java file.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.java.JavaPsiParser

class XDebuggerUtil private constructor() {
  /** The deepest element at the first non-blank character of the line that holds the offset. */
  fun findContextElement(file: VirtualFile, offset: Int, project: Project, @Suppress("UNUSED_PARAMETER") checkXml: Boolean): PsiElement? {
    val psiFile = JavaPsiParser.parseFile(project, file.contentsToString())
    val text = psiFile.text
    var at = offset
    while (at < text.length && text[at] != '\n' && text[at].isWhitespace()) at++
    return psiFile.findElementAt(at)
  }

  companion object {
    private val instance = XDebuggerUtil()

    @JvmStatic
    fun getInstance() = instance
  }
}
