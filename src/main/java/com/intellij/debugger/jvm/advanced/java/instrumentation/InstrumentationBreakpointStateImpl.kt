/*
 * Tracks whether one instrumented breakpoint runs in instrumentation mode. It switches the mode by
 * writing the generated class's static disable flag and by adding or removing the breakpoint
 * request on its hit method. hitRequestor and hitMethod must be set before any switch.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.InstrumentationBreakpointState
import com.intellij.debugger.engine.requests.RequestManagerImpl
import com.intellij.debugger.requests.RequestManager
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.ClassType
import com.sun.jdi.Method

class InstrumentationBreakpointStateImpl(override val instrumentationId: Int, val diagnostic: DiagnosticInstrumentationData
): InstrumentationBreakpointState {
  override fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean) {
    // Any other RequestManager implementation fails this cast with a ClassCastException.
    requestManager as RequestManagerImpl

    hitRequestor ?: error("Cannot update instrumentation mode when hit requestor is not set")
    // Asking for the current state does nothing, so enabling twice does not create a second
    // request.
    if (newEnableState == isInstrumentationModeEnabled) {
      return
    }

    isInstrumentationModeEnabled = newEnableState

    // toggle the static isDisabled flag of the generated class
    val classType = hitMethod!!.declaringType() as ClassType
    val disableField = DebuggerUtils.findField(classType, isBreakpointDisabledFieldName)
    // The field stores the inverse: enabling writes false and disabling writes true.
    classType.setValue(disableField, classType.virtualMachine().mirrorOf(!newEnableState))

    if (newEnableState) {
      // The request sits at code index 0, the first instruction of the hit method.
      val request = requestManager.createBreakpointRequest(hitRequestor, hitMethod!!.locationOfCodeIndex(0))
      requestManager.enableRequest(request)
    } else {
      requestManager.deleteRequest(hitRequestor!!)
    }
  }

  lateinit var originalRequestor: Requestor
  var hitRequestor: FilteredRequestor? = null
  override var isInstrumentationModeEnabled: Boolean = false
  var hitMethod: Method? = null

  internal var hitStatisticsResult: BreakpointInstrumentationOutcome? = null
}
