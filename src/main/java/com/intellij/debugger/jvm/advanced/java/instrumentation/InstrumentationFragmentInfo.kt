package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * How the inserted code calls the fragment: the static [entryMethodName] of [className] with
 * [methodDescriptor], passing the locals named in [parameterNames] in that order.
 */
data class InstrumentationFragmentInfo(val className: String,
                                       val entryMethodName: String,
                                       val methodDescriptor: String,
                                       val parameterNames: List<String>)
