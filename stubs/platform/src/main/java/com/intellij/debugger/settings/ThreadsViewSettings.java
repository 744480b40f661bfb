// Stand-in of the IDE host, not its real API: what the threads view shows for a frame.
package com.intellij.debugger.settings;

public final class ThreadsViewSettings {
  private static final ThreadsViewSettings INSTANCE = new ThreadsViewSettings();

  public boolean SHOW_LINE_NUMBER = true;
  public boolean SHOW_CLASS_NAME = true;
  public boolean SHOW_PACKAGE_NAME = true;

  public static ThreadsViewSettings getInstance() {
    return INSTANCE;
  }
}
