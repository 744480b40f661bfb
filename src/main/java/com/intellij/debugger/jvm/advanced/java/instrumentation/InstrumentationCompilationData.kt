/*
 * Describes one compiled instrumentation fragment: its id, kind, diagnostic data and requestor. It
 * can load its classes into a target class loader.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.requests.Requestor
import com.sun.jdi.ClassLoaderReference

interface InstrumentationCompilationData {
  val instrumentationId: Int
  var originalRequestor: Requestor?
  val instrumentationKind: InstrumentationKind
  val diagnostic: DiagnosticInstrumentationData
  /**
   * The escaped dollar signs are literal, so id 7 gives Instrumentation$Generated$Condition$7.
   */
  val className: String get() = "Instrumentation\$Generated\$Condition\$$instrumentationId"

  fun loadClasses(
    evaluationContext: EvaluationContext,
    classLoaderReference: ClassLoaderReference
  ): Boolean
}
