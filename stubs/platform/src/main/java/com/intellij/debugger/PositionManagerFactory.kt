// Stand-in of the IDE host, not its real API: position managers map source lines to code; the host asks each registered factory once per process.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcess
import com.intellij.openapi.extensions.ExtensionPointName

interface PositionManager

abstract class PositionManagerFactory {
  abstract fun createPositionManager(process: DebugProcess): PositionManager?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<PositionManagerFactory>("com.intellij.debugger.positionManagerFactory")
  }
}
