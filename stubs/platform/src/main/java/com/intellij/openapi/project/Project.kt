// Stand-in of the IDE host, not its real API: an open project; the host keeps its breakpoints per project.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase

class Project(val name: String) : UserDataHolderBase() {
  override fun toString() = "Project($name)"
}
