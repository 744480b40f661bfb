/*
 * Never supplies a position manager. When breakpoint instrumentation is switched on, it only
 * registers FakePositionManagerListener on each debug process it is asked about.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.PositionManager
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.DebugProcess
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil

internal class InstrumentationBpFakePositionManagerFactory : PositionManagerFactory() {
   override fun createPositionManager(process: DebugProcess): PositionManager? {
      if (!XBreakpointUtil.isBreakpointInstrumentationSwitchedOn()) {
         return null
      }

      // Both branches return null; this registration is the factory's only effect.
      process.addDebugProcessListener(FakePositionManagerListener())

      return null
   }
}
