/*
 * Pairs a breakpoint's instrumentation parameters with its compilation data.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

data class PrepareInstrumentationResult(val instrumentationParameters: BreakpointInstrumentationParameters, val compilationData: InstrumentationCompilationData)
