// Stand-in of the IDE host, not its real API: a command run while the debuggee is suspended.
package com.intellij.debugger.engine.events

import com.intellij.debugger.engine.SuspendContextImpl

open class SuspendContextCommandImpl(val suspendContext: SuspendContextImpl?)
