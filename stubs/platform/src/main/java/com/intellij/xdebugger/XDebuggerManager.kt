// Stand-in of the IDE host, not its real API: the breakpoints of a project.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.xdebugger.breakpoints.XBreakpoint
import java.util.concurrent.CopyOnWriteArrayList

class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

  val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

  /**
   * Stores a ready breakpoint; the IDE's manager instead builds one from type and properties.
   */
  fun addBreakpoint(breakpoint: XBreakpoint<*>) {
    breakpoints += breakpoint
  }
}

class XDebuggerManager private constructor() {
  val breakpointManager = XBreakpointManager()

  companion object {
    private val KEY = Key<XDebuggerManager>("debugger.manager")

    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.getOrCreateUserData(KEY) { XDebuggerManager() }
  }
}
