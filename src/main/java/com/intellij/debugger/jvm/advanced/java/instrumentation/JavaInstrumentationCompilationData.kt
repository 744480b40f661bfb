package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.impl.ClassLoadingUtils
import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.compiler.ClassObject
import com.intellij.openapi.diagnostic.thisLogger
import com.sun.jdi.ClassLoaderReference

/**
 * The compiled Java fragment of one breakpoint: the expression [text] it was compiled from, its
 * [classObjects] (the rewritten fragment class first), and how the agent calls it.
 */
class JavaInstrumentationCompilationData(override val instrumentationId: Int,
                                         override val diagnostic: DiagnosticInstrumentationData,
                                         override val instrumentationKind: InstrumentationKind) : InstrumentationCompilationData {
  var text: TextWithImports? = null
  var classObjects: List<ClassObject>? = null
  var methodDescriptor: String? = null
  var parameterNames: List<String>? = null
  override var originalRequestor: Requestor? = null

  /**
   * Defines every compiled class in the class loader, then loads each through it so that its
   * methods and fields can be read.
   */
  override fun loadClasses(evaluationContext: EvaluationContext, classLoaderReference: ClassLoaderReference): Boolean {
    val classes = classObjects
    if (classes.isNullOrEmpty()) {
      reportInstrumentationProblem("No compiled classes for $className", diagnostic,
                                   BreakpointInstrumentationFailDetails.LOADING_NO_COMPILED_DATA)
      return false
    }
    val context = evaluationContext as EvaluationContextImpl
    val debugProcess = context.suspendContext.debugProcess
    return try {
      classes.forEach { ClassLoadingUtils.defineClass(it.className, it.content, context, debugProcess, classLoaderReference) }
      classes.all { debugProcess.findClass(context, it.className, classLoaderReference) != null }
    }
    catch (e: Exception) {
      thisLogger().error("Cannot define the classes of $className", e)
      false
    }
  }
}
