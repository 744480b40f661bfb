// Stand-in of the IDE host, not its real API: mirrors, code fragment factories and class definition in the debuggee.
package com.intellij.debugger.impl

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.evaluation.CodeFragmentFactory
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XSourcePosition
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassType
import com.sun.jdi.StringReference
import com.sun.jdi.Value

object DebuggerUtilsEx {
  private val codeFragmentFactory = CodeFragmentFactory()

  /**
   * In this stub, both arguments are ignored and the one Java-only factory is always returned,
   * whereas the IDE picks among its registered code fragment factories by context and file type.
   */
  @JvmStatic
  fun getCodeFragmentFactory(context: PsiElement?, fileType: FileType?) = codeFragmentFactory

  /**
   * Likewise, the text and context are ignored here, and the same Java-only factory comes back.
   */
  @JvmStatic
  fun findAppropriateCodeFragmentFactory(text: TextWithImports, context: PsiElement?) = codeFragmentFactory

  /** A string in the debuggee, kept from collection since the debuggee holds no reference to it yet. */
  @JvmStatic
  fun mirrorOfString(value: String, context: EvaluationContext): StringReference =
    context.suspendContext.virtualMachineProxy.mirrorOf(value).apply { disableCollection() }

  @JvmStatic
  fun mirrorOfArray(arrayType: ArrayType, values: List<Value?>, context: EvaluationContext): ArrayReference =
    arrayType.newInstance(values.size).apply {
      disableCollection()
      setValues(values)
    }

  @JvmStatic
  fun toXSourcePosition(position: SourcePosition): XSourcePosition = XSourcePosition.create(position.file, position.line)
}

object ClassLoadingUtils {
  /** Defines the class in the loader by calling its defineClass in the context's thread. */
  @JvmStatic
  fun defineClass(name: String, bytes: ByteArray, context: EvaluationContextImpl, process: DebugProcessImpl,
                  classLoader: ClassLoaderReference) {
    val vm = process.virtualMachine
    val byteArray = mirrorOfArrayOfBytes(process, context, bytes)
    val loaderClass = process.findClass(context, "java.lang.ClassLoader", null) as ClassType
    val define = DebuggerUtils.findMethod(loaderClass, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;")
    classLoader.invokeMethod(context.thread, define, listOf(vm.mirrorOf(name), byteArray, vm.mirrorOf(0), vm.mirrorOf(bytes.size)),
                             ClassType.INVOKE_SINGLE_THREADED)
  }

  private fun mirrorOfArrayOfBytes(process: DebugProcessImpl, context: EvaluationContextImpl, bytes: ByteArray): ArrayReference {
    val vm = process.virtualMachine
    val type = process.findClass(context, "byte[]", null) as ArrayType
    return DebuggerUtilsEx.mirrorOfArray(type, bytes.map { vm.mirrorOf(it) }, context)
  }
}
