package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * What the compiled fragment does at the breakpoint's line: a condition stops there when it holds,
 * a log expression prints its value.
 */
enum class InstrumentationKind {
  CONDITIONAL,
  LOGGING
}
