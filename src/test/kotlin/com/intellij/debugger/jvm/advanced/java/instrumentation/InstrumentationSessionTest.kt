/*
 * Runs the example host end to end on Debuggee's Target with breakpoints on its lines. Every stop
 * prints a "Stopped at" block that includes the value of i, and stops reads those values in order.
 * Most tests pass one breakpoint with a condition or log expression on the command line, then
 * check stops, printed log lines and the recorded statistics outcomes. Two tests skip the host.
 * One reads the agent properties built from a project's breakpoints. The other checks whether the
 * position-manager factory registers a listener.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XExpression
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import host.JavaLineBreakpoint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Properties

/** End to end: the example host debugs a real JVM with the agent and the plug-in. */
class InstrumentationSessionTest {
  /**
   * XSourcePosition lines are zero-based, so the one-based line is lowered by one.
   */
  private fun breakpoint(file: String, line: Int, condition: String? = null, log: String? = null) =
    JavaLineBreakpoint(XSourcePosition.create(VirtualFile(File(Debuggee.dir, file).path), line - 1),
                       condition?.let { XExpression(it) }, log?.let { XExpression(it) })

  /** The value of i at each stop. */
  private fun stops(output: String) = output.split("Stopped at ").drop(1).map { Regex("\n  i = (\\d)").find(it)!!.groupValues[1] }

  @Test
  fun `agent parameters name each class with an instrumented breakpoint`() {
    XBreakpointUtil.breakpointInstrumentationSwitch = true
    val project = Project("parameters")
    // Of these four, only the plain breakpoint on the s assignment has no expression. The
    // properties hold three keys: Target twice, since each instrumented breakpoint gets its own
    // key, and Other once.
    listOf(breakpoint("Target.java", 8, condition = "i > 1"), breakpoint("Target.java", 11, log = "i"),
           breakpoint("Target.java", 9), breakpoint("Other.java", 3, condition = "x > 0"))
      .forEach { XDebuggerManager.getInstance(project).breakpointManager.addBreakpoint(it) }
    val properties = Properties()
    BreakpointInstrumentationAgentEnabler().modifyProperties(properties, project)
    assertEquals(mapOf("instrumentation.breakpoint.class0" to "Target", "instrumentation.breakpoint.class1" to "Target",
                       "instrumentation.breakpoint.class2" to "Other"), properties.toMap())

    val untouched = Properties()
    // A null project leaves the properties untouched.
    BreakpointInstrumentationAgentEnabler().modifyProperties(untouched, null)
    assertTrue(untouched.isEmpty)
  }

  @Test
  fun `a condition stops at its line exactly when it holds`() {
    // i % 2 == 1 holds for i = 1 and 3, so both stops are on the total += i line. Each outcome is
    // recorded once.
    val output = Debuggee.run(Debuggee.source("Target.java", 8), "--condition", "i % 2 == 1")
    assertEquals(listOf("1", "3"), stops(output), output)
    assertTrue(output.split("Stopped at ").drop(1).all { it.startsWith("Target.java:8 in Target.main") }, output)
    assertEquals(1, Debuggee.outcomes.count { it == "SUCCESS_HIT" })
    assertEquals(1, Debuggee.outcomes.count { it == "SUCCESSFULLY_INSTALLED" })
  }

  @Test
  fun `a log expression prints on every pass and never stops`() {
    // The log expression sits on the println line, after total += i: totals 0, 1, 3 and 6 print as
    // log 0, 10, 30 and 60.
    val output = Debuggee.run(Debuggee.source("Target.java", 11), "--log", "\"log \" + total * 10")
    assertEquals(listOf("log 0", "log 10", "log 30", "log 60"), output.lines().filter { it.startsWith("log ") }, output)
    assertFalse("Stopped" in output, output)
  }

  @Test
  fun `breakpoints that cannot be compiled get no row and no stop`() {
    val project = Project("errors")
    // The first breakpoint has both a condition and a log expression, and the second has a syntax
    // error. Neither stops. Only the syntax error records an event.
    listOf(breakpoint("Target.java", 8, condition = "i > 0", log = "i"), breakpoint("Target.java", 11, condition = "i >< 2"))
      .forEach { XDebuggerManager.getInstance(project).breakpointManager.addBreakpoint(it) }
    // With no arguments, the breakpoints come from the project.
    val output = Debuggee.run(project = project)
    assertFalse("Stopped" in output, output)
    assertEquals(listOf("ERROR_IN_CODE_FRAGMENT_COMPILATION"), Debuggee.outcomes)
    assertEquals("INCORRECT_USER_CODE", EventLogGroup.loggedEvents.single().fields["detailed_fail_reason"].toString())
  }

  @Test
  fun `with the switch off no engine breakpoint is installed`() {
    val listeners = ArrayList<DebugProcessListener>()
    val process = object : DebugProcess {
      override val project = Project("off")
      override fun addDebugProcessListener(listener: DebugProcessListener) {
        listeners += listener
      }
    }
    XBreakpointUtil.breakpointInstrumentationSwitch = false
    // With the switch off, creating the position manager registers no listener.
    InstrumentationBpFakePositionManagerFactory().createPositionManager(process)
    assertTrue(listeners.isEmpty())
    XBreakpointUtil.breakpointInstrumentationSwitch = true
    // With the switch on, it registers exactly one FakePositionManagerListener.
    InstrumentationBpFakePositionManagerFactory().createPositionManager(process)
    assertTrue(listeners.single() is FakePositionManagerListener)
  }

  @Test
  fun `an exception in a condition asks whether to stop there`() {
    // s is null on even passes, so s.length() throws there and the host asks. The answers stop at
    // i = 0, skip i = 2, and resume after each stop. Passes 1 and 3 hold, giving stops 0, 1 and 3,
    // with only one RUNTIME_USER_EXCEPTION recorded.
    val output = Debuggee.run(Debuggee.source("Target.java", 11), "--condition", "s.length() == 3", answers = listOf("y", "", "", "n", ""))
    assertEquals(listOf("0", "1", "3"), stops(output), output)
    assertEquals(listOf("SUCCESSFULLY_INSTALLED", "RUNTIME_USER_EXCEPTION"), Debuggee.outcomes)
  }

  @Test
  fun `muting stops conditions and logging in the debuggee`() {
    // Pass 0 logs "log 0". Pass 1 stops, and the answer m mutes the debuggee, so neither the later
    // passes' logs nor their stops happen.
    val output = Debuggee.run(Debuggee.source("Target.java", 8), "--condition", "i == 1",
                              Debuggee.source("Target.java", 11), "--log", "\"log \" + i", answers = listOf("m"))
    assertEquals(listOf("1"), stops(output), output)
    assertEquals(listOf("log 0"), output.lines().filter { it.startsWith("log ") }, output)
  }

  @Test
  fun `a disabled breakpoint stops no more`() {
    // i >= 1 would stop on passes 1 to 3. The answer d disables the breakpoint after its first
    // stop.
    val output = Debuggee.run(Debuggee.source("Target.java", 8), "--condition", "i >= 1", answers = listOf("d"))
    assertEquals(listOf("1"), stops(output), output)
  }

  @Test
  fun `agent reports fall back to the host's condition`() {
    // The engine's compilation index is read before the run and passed to Target as fallback.id.
    // The test expects it to be the id this run's breakpoint receives.
    val id = Class.forName("com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationEngineKt")
      .getDeclaredField("currentInstrumentationCompilationIndex").apply { isAccessible = true }.getInt(null)
    // The breakpoint is on Target's report line, so i == 2 stops there and then in the fallback.
    val output = Debuggee.run(Debuggee.source("Target.java", 10), "--condition", "i == 2", jvm = listOf("-Dfallback.id=$id"))
    // the hit at line 10, then the fallback's stop after the report call
    assertEquals(listOf("2", "2"), stops(output), output)
    // The fallback's stop is on the println line, right after the report call.
    assertTrue("Stopped at Target.java:11" in output, output)
    assertEquals(1, Debuggee.outcomes.count { it == "RUNTIME_INCORRECT_INSTRUMENTATION" })
    // The failure report comes from Target's call after the loop.
    assertEquals(1, Debuggee.outcomes.count { it == "INSTRUMENTATION_FAILED_IN_AGENT" })
  }

  @Test
  fun `a line without code is impossible to instrument`() {
    // The line after the loop holds no code, so the only outcome is INSTRUMENTATION_IS_IMPOSSIBLE
    // and nothing stops.
    val output = Debuggee.run(Debuggee.source("Target.java", 13), "--condition", "args.length == 0")
    assertEquals(emptyList<String>(), stops(output), output)
    assertEquals(listOf("INSTRUMENTATION_IS_IMPOSSIBLE"), Debuggee.outcomes)
  }
}
