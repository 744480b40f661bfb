/*
 * Handles a hit on the agent method that reports which instrumentations were installed. It reads
 * the agent's class loader and an array of int ids from that method's arguments. It then passes
 * both to the debug process's instrumentation breakpoint manager to settle their installation
 * status.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.sun.jdi.ArrayReference
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.IntegerValue
import com.sun.jdi.event.LocatableEvent

internal object InstallInstrumentationRequester : FilteredRequestor, InstrumentedTechnicalBreakpoint {
   override fun getSuspendPolicy(): String = "SuspendThread"

   override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
      if (event == null) return false

      val suspendContext = action.suspendContext
      val stepThread = suspendContext?.eventThread
      val argumentValues = event.thread().frame(0).argumentValues
      // A first argument that is not a class loader ends processing without logging anything.
      val captureAgentClassLoader = argumentValues[0] as? ClassLoaderReference ?: return false
      val instrumentedIdsArray = argumentValues.getOrNull(1) as? ArrayReference
      // Elements that are not integers are dropped. An empty array gives an empty list, which is
      // still passed on.
      val instrumentedIds = instrumentedIdsArray?.values?.mapNotNull { (it as? IntegerValue)?.intValue() }

      if (suspendContext == null || stepThread == null || instrumentedIds == null) {
         Logger.getInstance(InstallInstrumentationRequester::class.java)
            .error("Failed to process instrumentation request event: suspendContext=$suspendContext, stepThread=$stepThread, instrumentedIds=$instrumentedIds")
         return false
      }

      suspendContext.debugProcess.instrumentationBreakpointManager.resolveInstallationStatus(suspendContext, instrumentedIds, captureAgentClassLoader)

      // The thread is never stopped for the user here.
      return false
   }
}
