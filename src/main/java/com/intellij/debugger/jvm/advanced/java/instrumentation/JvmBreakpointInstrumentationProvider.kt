package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.SuspendContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint

/** The name of the static entry method that the rewriting adds to a fragment class. */
fun getFragmentEntryMethodName() = fragmentEntryMethodName

/**
 * Compiles the condition or log expression of a breakpoint of some language into a fragment that
 * the agent calls at the breakpoint's line. Providers are registered on the plug-in's extension
 * point; each returns null for a breakpoint that it does not handle.
 */
interface JvmBreakpointInstrumentationProvider {
  /** The dotted name of the class that holds the breakpoint's line. */
  fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): String?

  /** The agent's row and compiled fragment for the breakpoint when it lies in [restrictToClass]. */
  fun prepareForInstrumentation(project: Project,
                                xBreakpoint: XBreakpoint<*>,
                                restrictToClass: String,
                                suspendContext: SuspendContext): PrepareInstrumentationResult?

  companion object {
    private val EP_NAME = ExtensionPointName<JvmBreakpointInstrumentationProvider>(
      "com.intellij.debugger.jvm.advanced.jvmBreakpointInstrumentationProvider")

    fun getInstrumentationClassNameIfPossible(project: Project, xBreakpoint: XBreakpoint<*>): String? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getInstrumentationClassName(project, xBreakpoint) }

    fun prepareForInstrumentationIfPossible(project: Project,
                                                     xBreakpoint: XBreakpoint<*>,
                                                     restrictToClass: String,
                                                     suspendContext: SuspendContext): PrepareInstrumentationResult? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.prepareForInstrumentation(project, xBreakpoint, restrictToClass, suspendContext) }
  }
}
