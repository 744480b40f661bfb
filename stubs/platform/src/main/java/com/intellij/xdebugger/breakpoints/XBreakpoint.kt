// Stand-in of the IDE host, not its real API: a breakpoint as the user set it.
package com.intellij.xdebugger.breakpoints

import com.intellij.lang.Language
import com.intellij.xdebugger.XSourcePosition

abstract class XBreakpointProperties<T>

abstract class XBreakpointType<B : XBreakpoint<P>, P : XBreakpointProperties<*>>(val id: String) {
  override fun toString() = id
}

/** An expression typed by the user, in a language. */
class XExpression(val expression: String, val language: Language = Language.JAVA)

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val type: XBreakpointType<*, *>
  val sourcePosition: XSourcePosition?
  val conditionExpression: XExpression?
  val logExpressionObject: XExpression?
  val isEnabled: Boolean
}
