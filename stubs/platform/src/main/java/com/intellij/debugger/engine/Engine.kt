// Stand-in of the IDE host, not its real API: small engine types the plug-in implements or calls.
package com.intellij.debugger.engine

import com.intellij.debugger.requests.RequestManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.sun.jdi.ClassType
import com.sun.jdi.ObjectReference
import java.util.Properties

/** Marks a requestor of the instrumentation engine's own technical breakpoints. */
interface InstrumentedTechnicalBreakpoint

/** The instrumentation of one breakpoint, as the host switches it on and off. */
interface InstrumentationBreakpointState {
  val instrumentationId: Int
  var isInstrumentationModeEnabled: Boolean
  fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean)
}

/** Adds properties to the file that the debugger agent reads at start. */
interface DebuggerAgentParametersModifier {
  fun modifyProperties(properties: Properties, project: Project?)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<DebuggerAgentParametersModifier>("com.intellij.debugger.agentParametersModifier")
  }
}

/** True when the instrumentation switch is on and the breakpoint has a condition or a log expression. */
fun XBreakpoint<*>.shouldInstrumentBreakpoint(): Boolean =
  XBreakpointUtil.isBreakpointInstrumentationSwitchedOn() && (conditionExpression != null || logExpressionObject != null)

enum class ClientEvaluationExceptionType { USER_EXCEPTION, MISCOMPILATION }

/**
 * Tells an exception that the user's code threw from one that compiled code caused: a
 * [LinkageError] (a missing class, method or field) is not the user's. With [checkLinkage] false
 * every exception counts as the user's.
 */
fun ObjectReference.extractTypeFromClientException(checkLinkage: Boolean): ClientEvaluationExceptionType {
  var type = referenceType() as? ClassType
  while (checkLinkage && type != null) {
    if (type.name() == "java.lang.LinkageError") return ClientEvaluationExceptionType.MISCOMPILATION
    type = type.superclass()
  }
  return ClientEvaluationExceptionType.USER_EXCEPTION
}
