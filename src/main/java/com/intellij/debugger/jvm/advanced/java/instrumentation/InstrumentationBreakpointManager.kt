/*
 * Holds prepared instrumentation results by id until a list of ids to install arrives, then loads
 * each generated class through the given class loader and registers a breakpoint state for it.
 * addWaitingInstallationInfo must run first, and resolveInstallationStatus takes ids out of the
 * shared map, so each id is handled at most once.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.sun.jdi.ClassLoaderReference

internal class InstrumentationBreakpointManager {

  fun addWaitingInstallationInfo(preparationResults: List<PrepareInstrumentationResult>) {
    // Keyed by instrumentationId: a repeated id keeps the last result and replaces any earlier
    // waiting entry.
    waitingInstallationInfo.putAll(preparationResults.associateBy { it.compilationData.instrumentationId })
  }


  fun resolveInstallationStatus(suspendContext: SuspendContextImpl, toInstall: List<Int>, classLoaderReference: ClassLoaderReference) {
    // Ids with no waiting entry give null and are dropped. The rest leave the map even if loading
    // fails later.
    val toProcess = toInstall.mapNotNull {
      waitingInstallationInfo.remove(it)
    }
    // Needs a current frame: a null frameProxy throws here before any class is loaded.
    val evaluationContext = EvaluationContextImpl(suspendContext, suspendContext.frameProxy!!)
    toProcess.forEach { p ->
      val instrumentationCompilationData = p.compilationData
      // When loadClasses returns false, the entry is skipped and nothing is reported or
      // registered.
      if (instrumentationCompilationData.loadClasses(evaluationContext, classLoaderReference)) {
        val debugProcess = suspendContext.debugProcess
        val className = instrumentationCompilationData.className
        val diagnostic = instrumentationCompilationData.diagnostic
        val cls = debugProcess.findClass(evaluationContext, className, classLoaderReference)
        if (cls == null) {
          reportInstrumentationProblem(
            "Cannot find cls compiled for $className", diagnostic,
            BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS
          )
          return@forEach
        }
        // Only CONDITIONAL instrumentation has its hit method looked up and a breakpoint request;
        // other kinds register their state with no request.
        val hitMethod = if (instrumentationCompilationData.instrumentationKind == InstrumentationKind.CONDITIONAL) {
          DebuggerUtils.findMethod(cls, breakpointHitMethodName, breakpointHitDescriptor)
          ?: run {
          reportInstrumentationProblem(
            "Cannot find method $breakpointHitMethodName in $className", diagnostic,
            BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD
          )
          return@forEach
        }
        } else {
          null
        }

        val state = InstrumentationBreakpointStateImpl(instrumentationCompilationData.instrumentationId, diagnostic)
        // Both the state and the breakpoint request need the original requestor, so it must
        // already be set on the compilation data.
        state.originalRequestor = p.compilationData.originalRequestor!!
        hitMethod?.also {
          installInstrumentationBreakpointRequest(debugProcess, it, state, instrumentationCompilationData.originalRequestor!!)
        }

        // Registers the state even when no hit request was installed.
        debugProcess.requestsManager.addInstrumentationInfo(state.originalRequestor, state)
      }
    }
  }

  private val waitingInstallationInfo: MutableMap<Int, PrepareInstrumentationResult> = mutableMapOf()
}
