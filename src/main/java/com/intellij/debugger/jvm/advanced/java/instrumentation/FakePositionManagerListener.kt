package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebugProcessListener

/**
 * Starts the instrumentation engine of a debug process once the process is attached.
 */
internal class FakePositionManagerListener : DebugProcessListener {
  override fun processAttached(process: DebugProcess) {
    addInstrumentationEngineBreakpoints(process as DebugProcessImpl)
  }
}
