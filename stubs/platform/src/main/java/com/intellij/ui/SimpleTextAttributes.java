// Stand-in of the IDE host, not its real API: the style of a text fragment.
package com.intellij.ui;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes("regular");
  public static final SimpleTextAttributes GRAYED_ITALIC_ATTRIBUTES = new SimpleTextAttributes("grayed italic");

  private final String style;

  private SimpleTextAttributes(String style) {
    this.style = style;
  }

  @Override
  public String toString() {
    return style;
  }
}
