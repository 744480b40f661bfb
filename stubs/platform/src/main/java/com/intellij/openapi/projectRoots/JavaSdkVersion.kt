// Stand-in of the IDE host, not its real API: the Java version of a VM, from its version string.
package com.intellij.openapi.projectRoots

class JavaSdkVersion(val feature: Int) {
  companion object {
    /** "17.0.15" gives 17, "1.8.0_402" gives 8; an unreadable string gives null. */
    @JvmStatic
    fun fromVersionString(version: String): JavaSdkVersion? {
      val parts = version.split('.', '_', '-', '+')
      val feature = (if (parts[0] == "1") parts.getOrNull(1) else parts[0])?.toIntOrNull() ?: return null
      return JavaSdkVersion(feature)
    }
  }
}
