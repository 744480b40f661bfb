// Stand-in of the IDE host, not its real API: a text component that takes styled fragments.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);
}
