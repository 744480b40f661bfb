/*
 * Checks how instrumentation failures reach the statistics log and stderr, and that compilation
 * data is reused. Each test uses a tiny parsed Java file with the condition x > 1 at the element
 * "y =". The first test logs each fail detail directly and compares the whole field map of the
 * last event. Others pass exceptions to reportExceptionFromInstrumentationCompilation and read
 * both the last event and the captured stderr. The last asks getInstrumentationCompilationData
 * twice for the same element and once for another.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails.*
import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationOutcome.*
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointProperties
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.source.tree.java.JavaPsiParser
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class InstrumentationReportingTest {
  private val project = Project("p")
  private val file = JavaPsiParser.parseFile(project, "class A { void m(int x) { int y = x; } }")
  private fun at(text: String) = file.findElementAt(file.text.indexOf(text))!!
  /**
   * The diagnostic carries the language, the expression text and the position. Its file text and
   * expression later appear as attachments in the internal-mode report.
   */
  private val diagnostic = localDiagnosticInstrumentationData(Language.JAVA, TextWithImportsImpl("x > 1"), project, at("y ="))
  private fun lastFields() = EventLogGroup.loggedEvents.last().fields

  /**
   * Restores System.err in finally, so a throwing block cannot leave stderr redirected.
   */
  private fun stderr(block: () -> Unit): String {
    val buf = ByteArrayOutputStream()
    val old = System.err
    System.setErr(PrintStream(buf, true))
    try { block() } finally { System.setErr(old) }
    return buf.toString()
  }

  @Test
  fun `fail detail is logged with its outcome`() {
    // Each detail maps to one outcome. For example, a missing source position counts as a failed
    // precheck, and a call of the wrong shape counts as a failed validation.
    mapOf(NO_ADDITIONAL_DETAIL to OTHER_ERROR, NO_SOURCE_POSITION to ERROR_IN_CODE_FRAGMENT_PRECHECKS,
          INCORRECT_USER_CODE to ERROR_IN_CODE_FRAGMENT_COMPILATION,
          UNEXPECTED_FRAGMENT_CALL_SHAPE to ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION, LOADING_NO_COMPILED_DATA to LOADING_ERROR
    ).forEach { (detail, outcome) ->
      BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(project, detail, Language.JAVA)
      // The event holds exactly these three fields.
      assertEquals(mapOf("outcome" to outcome, "detailed_fail_reason" to detail, "lang" to Language.JAVA), lastFields())
    }
  }

  @Test
  fun `compilation failure of user code is counted, not reported`() {
    // A syntax error in user code is only counted as INCORRECT_USER_CODE and prints no [ERROR]
    // line.
    val err = stderr { reportExceptionFromInstrumentationCompilation(IncorrectCodeFragmentException("bad"), diagnostic) }
    assertFalse("[ERROR]" in err, err)
    assertEquals(INCORRECT_USER_CODE, lastFields()["detailed_fail_reason"])
    val count = EventLogGroup.loggedEvents.size
    // A cancellation is rethrown and logs nothing, so the event count stays the same.
    assertThrows<ProcessCanceledException> { reportExceptionFromInstrumentationCompilation(ProcessCanceledException(), diagnostic) }
    assertEquals(count, EventLogGroup.loggedEvents.size)
  }

  @Test
  fun `internal compiler error is reported, with sources only in internal mode`() {
    // isInternal is global state, so it is saved and restored in finally.
    val app = ApplicationManager.getApplication()
    val wasInternal = app.isInternal
    try {
      for (internal in listOf(false, true)) {
        app.isInternal = internal
        // Any other exception is an [ERROR] report with INTERNAL_COMPILER_ERROR. The file text and
        // fragment are attached only when the application is internal.
        val err = stderr { reportExceptionFromInstrumentationCompilation(RuntimeException("boom"), diagnostic) }
        assertTrue("[ERROR]" in err, err)
        assertEquals(INTERNAL_COMPILER_ERROR, lastFields()["detailed_fail_reason"])
        assertEquals(internal, "attachment opened_file_contents.txt:\n${file.text}" in err, err)
        assertEquals(internal, "attachment code_fragment.txt:\nx > 1" in err, err)
      }
    } finally {
      app.isInternal = wasInternal
    }
  }

  @Test
  fun `one compilation data per breakpoint and element`() {
    val bp = object : XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState>(
      JavaLineBreakpointType.INSTANCE, null) {}
    // create builds data with the id it is given.
    val create = { id: Int -> JavaInstrumentationCompilationData(id, diagnostic, InstrumentationKind.CONDITIONAL) }
    val first = getInstrumentationCompilationData(at("y ="), bp, create)
    // The same breakpoint and element give back the same instance.
    assertSame(first, getInstrumentationCompilationData(at("y ="), bp, create))
    val other = getInstrumentationCompilationData(at("x;"), bp, create)
    assertNotSame(first, other)
    // A different element gets its own data with a distinct id.
    assertNotEquals(first.instrumentationId, other.instrumentationId)
  }
}
