// Stand-in of the IDE host, not its real API: suspend policy names.
package com.intellij.debugger.settings;

public final class DebuggerSettings {
  public static final String SUSPEND_ALL = "SuspendAll";
  public static final String SUSPEND_THREAD = "SuspendThread";
  public static final String SUSPEND_NONE = "SuspendNone";

  private DebuggerSettings() {
  }
}
