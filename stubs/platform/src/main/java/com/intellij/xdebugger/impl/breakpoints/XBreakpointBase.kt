// Stand-in of the IDE host, not its real API: the host's breakpoint implementation and its instrumentation switch.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XExpression

open class BreakpointState

open class XBreakpointBase<Self : XBreakpoint<P>, P : XBreakpointProperties<Any>, S : BreakpointState>(
  override val type: XBreakpointType<*, *>,
  override val sourcePosition: XSourcePosition?,
  override val conditionExpression: XExpression? = null,
  override val logExpressionObject: XExpression? = null,
) : XBreakpoint<P> {
  @Volatile
  override var isEnabled: Boolean = true

  override fun toString() = "$type at $sourcePosition"
}

object XBreakpointUtil {
  /** The host setting that compiles breakpoint conditions and log expressions into the debuggee. */
  @Volatile
  @JvmStatic
  var breakpointInstrumentationSwitch: Boolean = false

  @JvmStatic
  fun isBreakpointInstrumentationSwitchedOn() = breakpointInstrumentationSwitch
}
