// Stand-in of the IDE host, not its real API: decides, at each step event, whether to step again (and how deep) or stop.
package com.intellij.debugger.engine

import com.sun.jdi.ThreadReference

open class RequestHint(val thread: ThreadReference, val suspendContext: SuspendContextImpl, val size: Int, val depth: Int,
                       @Suppress("UNUSED_PARAMETER") methodFilter: Any?) {
  /** A StepRequest depth to step again with, or [STOP]. */
  open fun getNextStepDepth(context: SuspendContextImpl): Int = STOP

  companion object {
    const val STOP = -100
  }
}
