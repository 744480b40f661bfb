package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.debugger.settings.ThreadsViewSettings
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OfflineStackFrameTest {
  private fun label(path: String) = StringBuilder().also { sb ->
    OfflineStackFrame(StackFrameItem(path, "run", 12), SourcePosition(VirtualFile("Foo.java"), 11))
      .customizePresentation { fragment, _ -> sb.append(fragment) }
  }.toString()

  @Test
  fun `label names the package only when there is one`() {
    val s = ThreadsViewSettings.getInstance()
    // The settings are global, so their old values are saved and put back in finally.
    val saved = listOf(s.SHOW_LINE_NUMBER, s.SHOW_CLASS_NAME, s.SHOW_PACKAGE_NAME)
    s.SHOW_LINE_NUMBER = true; s.SHOW_CLASS_NAME = true; s.SHOW_PACKAGE_NAME = true
    try {
      // A dotted class name shows its package in parentheses after the class. A bare name shows
      // none.
      assertEquals("run:12, Foo (a.b)", label("a.b.Foo"))
      assertEquals("run:12, Foo", label("Foo"))
    } finally {
      s.SHOW_LINE_NUMBER = saved[0]; s.SHOW_CLASS_NAME = saved[1]; s.SHOW_PACKAGE_NAME = saved[2]
    }
  }
}
