/*
 * Passes the debugger agent the names of the classes that instrument breakpoints. modifyProperties
 * walks every breakpoint in the project and keeps those that are enabled, are XBreakpointBase
 * instances and pass shouldInstrumentBreakpoint. For each one it asks getInstrumentationClassName
 * for a class name, which runs the provider lookup in a synchronous non-blocking read action. Each
 * name found is stored in the agent properties under a numbered key.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebuggerAgentParametersModifier
import com.intellij.debugger.engine.shouldInstrumentBreakpoint
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import java.util.Properties
import java.util.concurrent.Callable

class BreakpointInstrumentationAgentEnabler : DebuggerAgentParametersModifier {
    override fun modifyProperties(
        properties: Properties,
        project: Project?,
    ) {
        // Without a project there are no breakpoints to read, so the properties are left
        // unchanged.
        if (project == null) return
        // The index grows only when a name is actually written, so keys stay contiguous from 0.
        // For example, if three breakpoints qualify and the second yields null, the keys are
        // class0 and class1.
        var current = 0

        // Each instrumented breakpoint class is passed to the agent under its own numbered key
        val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
        breakpointManager.allBreakpoints.forEach { breakpoint ->
            if (breakpoint.isEnabled && breakpoint is XBreakpointBase<*, *, *>
                && breakpoint.shouldInstrumentBreakpoint()
            ) {
                // The dotted name is converted to slash form, so "a.b.C" is stored as "a/b/C".
                getInstrumentationClassName(project, breakpoint)?.let { instrumentationClassName ->
                    properties.setProperty(
                        "instrumentation.breakpoint.class" + current,
                        instrumentationClassName.replace(".", "/")
                    )
                    current++
                }
            }
        }
    }

    private fun <T : XBreakpointProperties<*>> getInstrumentationClassName(
        project: Project,
        breakpoint: XBreakpoint<T>,
    ): String? {
        try {
            // executeSynchronously blocks the calling thread until the lookup has finished under
            // read access.
            return ReadAction.nonBlocking(Callable {
                JvmBreakpointInstrumentationProvider.getInstrumentationClassNameIfPossible(
                    project,
                    breakpoint
                )
            })
                .executeSynchronously()
        } catch (e: Throwable) {
            // Control-flow exceptions such as cancellation must propagate. Any other failure is
            // logged with the breakpoint type, and the breakpoint then gets no key.
            if (e is ControlFlowException) {
                throw e
            }
            Logger.getInstance(BreakpointInstrumentationAgentEnabler::class.java)
                .error("Cannot extract parameter information for instrumentation: ${breakpoint.type}",
                    e)
            return null
        }
    }
}
