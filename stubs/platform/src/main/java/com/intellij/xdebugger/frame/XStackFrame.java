// Stand-in of the IDE host, not its real API: a frame shown in the frames list.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame {
  public XSourcePosition getSourcePosition() {
    return null;
  }

  public void customizePresentation(ColoredTextContainer component) {
  }
}
