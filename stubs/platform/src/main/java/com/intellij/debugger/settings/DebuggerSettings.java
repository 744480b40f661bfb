// Stand-in of the IDE host, not its real API: the suspend policy that stops every thread.
package com.intellij.debugger.settings;

public final class DebuggerSettings {
  public static final String SUSPEND_ALL = "SuspendAll";

  private DebuggerSettings() {
  }
}
