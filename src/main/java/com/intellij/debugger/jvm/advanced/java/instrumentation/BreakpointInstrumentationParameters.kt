/*
 * Holds a breakpoint's location and compiled fragment info and flattens both into one ordered list
 * of strings.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

@Suppress("MemberVisibilityCanBePrivate")
data class BreakpointInstrumentationParameters(val classFqn: String,
                                               val methodName: String,
                                               val line: Int,
                                               val info: InstrumentationFragmentInfo) {
  fun asStringList() = listOf(classFqn.replace(".", "/")/* class name with '/' separators */,
                              methodName,
                              line.toString()) +
                       with(info) {
                         // After the three location entries come three fragment entries and one
                         // per parameter name, so two parameters give eight strings.
                         listOf(info.className, info.entryMethodName, info.methodDescriptor) + info.parameterNames
                       }
}
