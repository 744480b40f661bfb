/*
 * Handles a hit on the method the instrumentation calls to report a failure, with an exception
 * message and a breakpoint id as that method's first two arguments. The id selects a state in
 * instrumentationMap, whose diagnostic and recorded outcome feed reportInstrumentationProblem.
 * Agent-side failures are reported and dropped. For runtime failures, the outcome is recorded on
 * the first hit only, and the thread may step out to the caller so the user still stops near the
 * original line.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.IntegerValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.request.StepRequest

internal object FallbackRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
   /**
    * Asks for only the event thread to be suspended while the event is handled.
    */
   override fun getSuspendPolicy(): String = "SuspendThread"

   /**
    * Returns false on every path, so this hit never stops the thread by itself; any stop comes
    * from the step requested at the end.
    */
   override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
      if (event == null) return false

      val suspendContext = action.suspendContext
      val stepThread = suspendContext?.eventThread
      // Frame 0 is the reporting method. A first argument that is not a string, or a second that
      // is not an int, becomes null.
      val argumentValues = event.thread().frame(0).argumentValues
      val exceptionMessage = (argumentValues[0] as? StringReference)?.value()
      val id = (argumentValues[1] as? IntegerValue)?.value()

      // A null message is tolerated; only a missing context, thread or id aborts.
      if (suspendContext == null || stepThread == null || id == null) {
         Logger.getInstance(FallbackRequestor::class.java).error("Failed to process fallback breakpoint event: suspendContext=$suspendContext, stepThread=$stepThread, id=$id")
         return false
      }

      val instrumentationBreakpointsState = instrumentationMap[id]

      // A missing state is only logged; processing goes on with a null diagnostic and no outcome
      // recorded.
      if (instrumentationBreakpointsState == null) {
         Logger.getInstance(FallbackRequestor::class.java).error("Failed to find instrumentation breakpoint state for id $id")
      }

      // The agent reported an instrumentation failure
      if (event.location().method().name() == reportInstrumentationFailedMethodName) {
         val msg = "Exception during instrumentation from an agent for id $id: $exceptionMessage"
         val diagnostic = instrumentationBreakpointsState?.diagnostic

         reportInstrumentationProblem(msg, null, diagnostic,
                                      BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT, null)
         return false
      }

      // Only the first hit finds hitStatisticsResult still null, so later hits pass a null outcome
      // and are not counted again.
      val firstTimeHit = instrumentationBreakpointsState != null && instrumentationBreakpointsState.hitStatisticsResult == null
      if (firstTimeHit) {
         instrumentationBreakpointsState?.hitStatisticsResult = BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION
      }

      val msg = "Incorrect instrumentation for breakpoint with id $id: $exceptionMessage"
      val diagnostic = instrumentationBreakpointsState?.diagnostic

      reportInstrumentationProblem(msg, null, diagnostic,
                                   BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION.takeIf { firstTimeHit }, null)

      // Step out to the caller and stop there if the original line breakpoint's condition holds.
      val originalBreakpoint = instrumentationBreakpointsState?.originalRequestor
      // Frame 1 is the caller of the reporting method, so the condition is evaluated in the user's
      // code rather than in the reporting method.
      if (originalBreakpoint is LineBreakpoint<*> && originalBreakpoint.evaluateCondition(EvaluationContextImpl(suspendContext, stepThread.frame(1)), event)) {
         suspendContext.debugProcess.doStep(suspendContext, stepThread, StepRequest.STEP_LINE, StepRequest.STEP_OUT, null, null)
      }
      return false
   }
}
