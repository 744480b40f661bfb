// Stand-in of the IDE host, not its real API: asks the user, on the console, whether to stop on an exception.
package com.intellij.debugger.impl

import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.project.Project

object DebuggerUtilsImpl {
  /** The console the host asks its questions on; one line per answer. */
  @JvmStatic
  var console: () -> String? = { readlnOrNull() }

  @JvmStatic
  fun askAboutPauseOnException(project: Project, requestorDescription: String, message: String, title: String): Boolean {
    println("$title: $requestorDescription")
    println("$message [y/N]")
    return console()?.trim()?.lowercase() in setOf("y", "yes")
  }

  @JvmStatic
  fun getRequestorStringForUser(requestor: Requestor): String = requestor.toString()
}
