// Stand-in of the IDE host, not its real API: the debugger's messages, read from messages/JavaDebuggerBundle.properties.
package com.intellij.debugger

import java.text.MessageFormat
import java.util.ResourceBundle

object JavaDebuggerBundle {
  private val bundle = ResourceBundle.getBundle("messages.JavaDebuggerBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
