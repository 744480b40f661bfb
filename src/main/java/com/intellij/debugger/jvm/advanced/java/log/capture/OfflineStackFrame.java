/*
 * Turns a recorded stack frame item into a debugger stack frame. The item's path, method and line
 * are copied once at construction, and the caller supplies an already resolved source position,
 * which is returned in both Java and XDebugger forms. The frame label is built from the current
 * threads-view settings.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture;

import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.impl.DebuggerUtilsEx;
import com.intellij.debugger.memory.utils.StackFrameItem;
import com.intellij.debugger.settings.ThreadsViewSettings;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;

import org.jetbrains.annotations.NotNull;

class OfflineStackFrame extends XStackFrame {
  @NotNull private final SourcePosition myPosition;
  private final String myPath;
  @NlsSafe private final String myMethodName;
  private final int myLineNumber;

  /**
   * The position is taken as given; it is not derived from the item's path or line.
   */
  OfflineStackFrame(StackFrameItem item, @NotNull SourcePosition position) {
    myPosition = position;
    myPath = item.path();
    myMethodName = item.method();
    myLineNumber = item.line();
  }

  @Override
  public XSourcePosition getSourcePosition() {
    return DebuggerUtilsEx.toXSourcePosition(myPosition);
  }

  public @NotNull SourcePosition getJavaSourcePosition() {
    return myPosition;
  }

  @Override
  public void customizePresentation(@NotNull ColoredTextContainer component) {
    ThreadsViewSettings settings = ThreadsViewSettings.getInstance();
    component.append(myMethodName, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    if (settings.SHOW_LINE_NUMBER) {
      component.append(":" + myLineNumber, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    if (settings.SHOW_CLASS_NAME) {
      // The path is treated as a dotted class name: "a.b.Foo" renders as ", Foo (a.b)".
      String className = StringUtil.getShortName(myPath);
      component.append(", " + className, SimpleTextAttributes.REGULAR_ATTRIBUTES);
      String packageName = StringUtil.getPackageName(myPath);
      // The package is shown only when class names are also shown, and is skipped for a blank
      // package, such as a class in the default package.
      if (settings.SHOW_PACKAGE_NAME && !packageName.trim().isEmpty()) {
        component.append(" (" + packageName + ")", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES);
      }
    }
  }
}
