// Stand-in of the IDE host, not its real API: the host's Java line breakpoint and the requestor it gives.
package com.intellij.debugger.ui.breakpoints

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.sun.jdi.event.LocatableEvent
import java.util.WeakHashMap

open class JavaLineBreakpointProperties : XBreakpointProperties<Any>()

class JavaLineBreakpointType : XBreakpointType<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties>("java-line") {
  companion object {
    @JvmField
    val INSTANCE = JavaLineBreakpointType()
  }
}

open class LineBreakpoint<P : XBreakpointProperties<*>>(val xBreakpoint: XBreakpoint<P>) : FilteredRequestor {
  val isEnabled: Boolean get() = xBreakpoint.isEnabled

  override fun getSuspendPolicy() = DebuggerSettings.SUSPEND_ALL

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?) = true

  /** Whether the breakpoint's condition holds in the context's frame; no condition holds. */
  open fun evaluateCondition(context: EvaluationContextImpl, event: LocatableEvent): Boolean = true

  override fun toString(): String {
    val position = xBreakpoint.sourcePosition
    return "Line ${position?.line?.plus(1)} in ${position?.file?.name}"
  }
}

object BreakpointManager {
  private val javaBreakpoints = WeakHashMap<XBreakpoint<*>, LineBreakpoint<*>>()

  /** The requestor of a Java line breakpoint, one per breakpoint; null for other types. */
  @JvmStatic
  fun getJavaBreakpoint(xBreakpoint: XBreakpoint<*>): LineBreakpoint<*>? = synchronized(javaBreakpoints) {
    if (xBreakpoint.type !is JavaLineBreakpointType) return null
    javaBreakpoints.getOrPut(xBreakpoint) { LineBreakpoint(xBreakpoint) }
  }
}
