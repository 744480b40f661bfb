// Stand-in of the IDE host, not its real API: the debug session, its mute state and the listeners told of it.
package com.intellij.xdebugger

import java.util.concurrent.CopyOnWriteArrayList

interface XDebugSessionListener {
  fun breakpointsMuted(muted: Boolean) {}
}

class XDebugSession {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()

  @Volatile
  var areBreakpointsMuted: Boolean = false
    private set

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners += listener
  }

  fun setBreakpointsMuted(muted: Boolean) {
    if (areBreakpointsMuted == muted) return
    areBreakpointsMuted = muted
    listeners.forEach { it.breakpointsMuted(muted) }
  }
}

class XDebugProcess(val session: XDebugSession)
