// Stand-in of the IDE host, not its real API: the host's Java line breakpoint and the requestor it gives.
package com.intellij.debugger.ui.breakpoints

import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.ClassLoadingUtils
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.impl.source.tree.java.JavaPsiParser
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.sun.jdi.BooleanValue
import com.sun.jdi.ClassType
import com.sun.jdi.event.LocatableEvent
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

private val evaluations = AtomicInteger()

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

  /**
   * Whether the breakpoint's condition holds in the context's frame; no condition holds. The
   * condition is compiled by the fragment compiler, defined in the frame's class loader and invoked
   * with the frame's values.
   */
  open fun evaluateCondition(context: EvaluationContextImpl, event: LocatableEvent): Boolean {
    val condition = xBreakpoint.conditionExpression ?: return true
    val position = xBreakpoint.sourcePosition ?: return true
    val process = context.suspendContext.debugProcess
    val project = process.project
    // read before any call into the debuggee, which invalidates the frame
    val values = context.frame.visibleVariables().associate { it.name() to context.frame.getValue(it) }
    val element = XDebuggerUtil.getInstance().findContextElement(position.file, position.offset, project, false) ?: return false
    val className = "Breakpoint\$Condition\$${evaluations.incrementAndGet()}"
    val evaluator = CompilingEvaluatorImpl.create(project, element, className) {
      JavaPsiParser.parseCodeFragment(project, condition.expression, element)
    }!!
    evaluator.compile(JavaSdkVersion.fromVersionString(process.virtualMachine.version()))!!
      .forEach { ClassLoadingUtils.defineClass(it.className, it.content, context, process, context.classLoader!!) }
    val type = process.findClass(context, className, context.classLoader) as ClassType
    val invoke = type.methodsByName("invoke").single()
    val result = type.invokeMethod(context.thread, invoke, invoke.arguments().map { values[it.name()] }, ClassType.INVOKE_SINGLE_THREADED)
    return (result as BooleanValue).value()
  }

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
