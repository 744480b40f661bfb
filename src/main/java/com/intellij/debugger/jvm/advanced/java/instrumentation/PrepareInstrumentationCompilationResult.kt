package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * A compiled and rewritten fragment together with the data it was compiled into.
 */
internal data class PrepareInstrumentationCompilationResult(val fragmentInfo: InstrumentationFragmentInfo,
                                                            val compilationData: InstrumentationCompilationData)
