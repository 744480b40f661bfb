// Stand-in of the IDE host, not its real API: the state of a stopped debuggee and the commands run in it.
package com.intellij.debugger.engine

import com.sun.jdi.StackFrame
import com.sun.jdi.ThreadReference
import com.sun.jdi.VirtualMachine

interface SuspendContext

class SuspendContextImpl(val debugProcess: DebugProcessImpl, val eventThread: ThreadReference?) : SuspendContext {
  /** The top frame of the event thread, read anew on each access. */
  val frameProxy: StackFrame? get() = eventThread?.takeIf { it.frameCount() > 0 }?.frame(0)
  val virtualMachineProxy: VirtualMachine get() = debugProcess.virtualMachine
}
