/*
 * Answers a JDI event in an intercepted method whose first argument names a class. It builds an
 * instrumentation parameter table for that class and hands it back to the target VM.
 * processLocatableEvent reads the class name, then calls extractFromBp for each enabled breakpoint
 * that should be instrumented. Each result is registered with the process's instrumentation
 * breakpoint manager as awaiting installation. The rows are mirrored into a String[][] in the
 * target VM and returned from the intercepted frame through forceEarlyReturn.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.shouldInstrumentBreakpoint
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.sun.jdi.ArrayType
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

@Suppress("FunctionName")
internal object PrepareInstrumentationRequester: FilteredRequestor, InstrumentedTechnicalBreakpoint {

  /**
   * The event thread is suspended, so its frames can be read and forceEarlyReturn can be applied
   * to it.
   */
  override fun getSuspendPolicy(): String = "SuspendThread"
  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    if (event == null) {
      return false
    }

    val suspendContext = action.suspendContext
    val stepThread = suspendContext?.eventThread
    // The first argument is expected to be a JVM internal name with slashes, so "a/b/C" becomes
    // "a.b.C"; a non-string or null argument leaves className null.
    val className = (event.thread().frame(0).argumentValues[0] as? StringReference)
        ?.value()?.replace("/","."  )

    if (className == null || suspendContext == null || stepThread == null) {
      logger<PrepareInstrumentationRequester>().error(
        "Failed to process instrumentation request event: suspendContext=$suspendContext, stepThread=$stepThread, " +
        "className=$className")
      return false
    }
    val project = suspendContext.debugProcess.project
    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
    val parametersForInstrumentation = ArrayList<PrepareInstrumentationResult>()
    // Breakpoints for which extractFromBp returns null are skipped, so the list, and the returned
    // table, can be empty.
    breakpointManager.allBreakpoints.forEach { bp ->
      if (bp.isEnabled && bp is XBreakpointBase<*, *, *> && bp.shouldInstrumentBreakpoint()) {
        val prepareInstrumentationResult = bp.extractFromBp(project, className, suspendContext)
        prepareInstrumentationResult?.let {
          parametersForInstrumentation.add(prepareInstrumentationResult)
        }
      }
    }
    val debugProcess = suspendContext.debugProcess
    val evalContext = EvaluationContextImpl(suspendContext, stepThread.frame(0))

    // Array types are resolved through the top frame's class loader; if either is not found, the
    // method exits without registering anything or forcing a return.
    val stringArrayType = debugProcess.findClass(evalContext, "java.lang.String[]", evalContext.classLoader) as? ArrayType

    if (stringArrayType == null) {
      logger<PrepareInstrumentationRequester>().error(
        "Failed to find array type for java.lang.String[] while processing instrumentation request for $className")
      return false
    }
    val stringArrayArrayType = debugProcess.findClass(evalContext, "java.lang.String[][]", evalContext.classLoader) as? ArrayType

    if (stringArrayArrayType == null) {
      logger<PrepareInstrumentationRequester>().error(
        "Failed to find array type for java.lang.String[][] while processing instrumentation request for $className")
      return false
    }

    // Each row is one breakpoint's parameters as a String[], in the same order as
    // parametersForInstrumentation; for example, two matching breakpoints give a 2-row table.
    val stringTableValues = parametersForInstrumentation.map { value ->
      DebuggerUtilsEx.mirrorOfArray(
        stringArrayType,
        value.instrumentationParameters.asStringList().map { strValue -> DebuggerUtilsEx.mirrorOfString(strValue, evalContext) },
        evalContext
      )
    }

    // Registration happens before the early return, while the event thread is still suspended.
    debugProcess.instrumentationBreakpointManager.addWaitingInstallationInfo(parametersForInstrumentation)

    // The intercepted method returns the parameter table as String[][]
    stepThread.forceEarlyReturn(
      DebuggerUtilsEx.mirrorOfArray(stringArrayArrayType, stringTableValues, evalContext)
    )
    // Every path returns false, including success.
    return false
  }

  private fun <Self: XBreakpoint<P>, P: XBreakpointProperties<Any>, S: BreakpointState> XBreakpointBase<Self, P, S>.extractFromBp(
    project: Project,
    className: String,
    suspendContext: SuspendContextImpl
  ): PrepareInstrumentationResult? {
    val prepareInstrumentationResult = runReadAction {
      JvmBreakpointInstrumentationProvider.prepareForInstrumentationIfPossible(project, this, className,
        suspendContext)
    }
    // Attaches this breakpoint's Java breakpoint object to the compilation data; the safe calls
    // skip this when the provider returned null.
    prepareInstrumentationResult?.compilationData?.originalRequestor = BreakpointManager.getJavaBreakpoint(this)
    return prepareInstrumentationResult
  }

}
