// Stand-in of the IDE host, not its real API: creates JDI requests and keeps each one's requestor with it.
package com.intellij.debugger.engine.requests

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.InstrumentationBreakpointState
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.RequestManager
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.Location
import com.sun.jdi.request.BreakpointRequest
import com.sun.jdi.request.ClassPrepareRequest
import com.sun.jdi.request.EventRequest

class RequestManagerImpl(private val debugProcess: DebugProcessImpl) : RequestManager {
  private val eventRequestManager get() = debugProcess.virtualMachine.eventRequestManager()
  private val instrumentationInfo = HashMap<Requestor, MutableList<InstrumentationBreakpointState>>()

  fun createClassPrepareRequest(requestor: ClassPrepareRequestor, pattern: String): ClassPrepareRequest? =
    eventRequestManager.createClassPrepareRequest().apply {
      addClassFilter(pattern)
      setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
      putProperty(REQUESTOR, requestor)
    }

  fun createBreakpointRequest(requestor: FilteredRequestor?, location: Location): BreakpointRequest =
    eventRequestManager.createBreakpointRequest(location).apply {
      setSuspendPolicy(if (requestor?.getSuspendPolicy() == DebuggerSettings.SUSPEND_ALL) EventRequest.SUSPEND_ALL
                       else EventRequest.SUSPEND_EVENT_THREAD)
      putProperty(REQUESTOR, requestor)
    }

  fun enableRequest(request: EventRequest) = request.enable()

  /** Deletes every request of the requestor. */
  fun deleteRequest(requestor: Requestor) {
    // Only breakpoint, class-prepare and step requests are searched, so a request of any other
    // kind tagged with this requestor stays alive; the IDE's manager instead keeps the requests it
    // made for each requestor and deletes all of them.
    val requests = eventRequestManager.breakpointRequests() + eventRequestManager.classPrepareRequests() + eventRequestManager.stepRequests()
    eventRequestManager.deleteEventRequests(requests.filter { it.getProperty(REQUESTOR) === requestor })
  }

  /** Keeps the instrumentation state of a breakpoint, so that the host can switch it later. */
  fun addInstrumentationInfo(requestor: Requestor, state: InstrumentationBreakpointState) {
    synchronized(instrumentationInfo) { instrumentationInfo.getOrPut(requestor) { ArrayList() } += state }
  }

  fun getInstrumentationInfo(requestor: Requestor): List<InstrumentationBreakpointState> =
    synchronized(instrumentationInfo) { instrumentationInfo[requestor]?.toList() ?: emptyList() }

  companion object {
    const val REQUESTOR = "requestor"
  }
}
