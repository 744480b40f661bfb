// Stand-in of the IDE host, not its real API: a requestor of breakpoint and step events.
package com.intellij.debugger.ui.breakpoints

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.requests.Requestor
import com.sun.jdi.event.LocatableEvent

interface FilteredRequestor : Requestor {
  /** One of the DebuggerSettings suspend policies. */
  fun getSuspendPolicy(): String

  /** True stops the session at the event; false resumes by the suspend policy. */
  fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean
}
