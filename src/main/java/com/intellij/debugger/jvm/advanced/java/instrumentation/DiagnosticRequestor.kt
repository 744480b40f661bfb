/*
 * Handles JDI events raised when a thread stops in a reporting method that signals a breakpoint
 * could not be instrumented. It reads the message and breakpoint id from that frame's arguments,
 * logs a warning and records an INSTRUMENTATION_IS_IMPOSSIBLE outcome, with the breakpoint's
 * language when it is known.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.thisLogger
import com.sun.jdi.IntegerValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object DiagnosticRequestor : FilteredRequestor {
  override fun getSuspendPolicy(): String = "SuspendThread"

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    if (event == null) return false

    // arguments of the reporting method: error message, breakpoint id
    val (message, breakpointIdValue) = with(event.thread().frame(0)) {
      argumentValues.take(2)
    }
    // Without an integer id the event cannot be tied to a breakpoint, so it is ignored.
    val breakpointId = (breakpointIdValue as? IntegerValue)?.value() ?: return false
    val errorMessage = (message as? StringReference)?.value() ?: "unknown error"

    thisLogger().warn("Impossible to instrument breakpoint with id $breakpointId: $errorMessage")

    val context = action.suspendContext
    val project = context?.debugProcess?.project
    // If the lookup finds no state for the id, the language is logged as null.
    val bkptState = instrumentationMap[breakpointId]
    BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
      project, BreakpointInstrumentationOutcome.INSTRUMENTATION_IS_IMPOSSIBLE, bkptState?.diagnostic?.language)
    return false
  }
}
