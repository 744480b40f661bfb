// Stand-in of the IDE host, not its real API: expression texts, evaluation contexts and the code fragment factory.
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.java.JavaPsiParser
import com.intellij.xdebugger.breakpoints.XExpression
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.StackFrame

interface TextWithImports {
  val text: String
  val fileType: FileType?
}

data class TextWithImportsImpl(override val text: String, override val fileType: FileType? = LanguageFileType.JAVA) : TextWithImports {
  companion object {
    @JvmStatic
    fun fromXExpression(expression: XExpression?): TextWithImports? =
      expression?.let { TextWithImportsImpl(it.expression, LanguageFileType(it.language)) }
  }
}

/** The user's code does not compile; the message is the compiler's. */
class IncorrectCodeFragmentException(message: String) : Exception(message)

interface EvaluationContext {
  val suspendContext: SuspendContextImpl
}

class EvaluationContextImpl(override val suspendContext: SuspendContextImpl, val frame: StackFrame) : EvaluationContext {
  // read once: a call into the debuggee invalidates the frame
  val thread = frame.thread()
  val classLoader: ClassLoaderReference? = frame.location().declaringType().classLoader()
}

/** Parses code into a fragment in the context of an element. */
class CodeFragmentFactory {
  fun createPsiCodeFragment(text: TextWithImports, context: PsiElement, project: Project): PsiCodeFragment =
    JavaPsiParser.parseCodeFragment(project, text.text, context)
}
