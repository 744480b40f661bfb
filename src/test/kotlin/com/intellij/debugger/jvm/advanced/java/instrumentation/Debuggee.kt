/*
 * Compiles a small debuggee once into a temporary directory and runs the example host on it with
 * breakpoints, scripted console answers and JVM options. Target loops i from 0 to 3, adding i to
 * total, with s null on even passes and "odd" on odd ones. When the fallback.id property is
 * non-negative, Target calls the agent's report methods with that id, once on each pass and once
 * after the loop.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import host.ExampleHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import javax.tools.ToolProvider

/** A small debuggee compiled with -g, and one session of the example host on it. */
internal object Debuggee {
  private const val TARGET = """import com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer;

public class Target {
  public static void main(String[] args) {
    int id = Integer.getInteger("fallback.id", -1);
    int total = 0;
    for (int i = 0; i < 4; i++) {
      total += i;
      String s = i % 2 == 0 ? null : "odd";
      if (id >= 0) InstrumentationBreakpointTransformer.reportIncorrectInstrumentation("test " + i, id);
      System.out.println("i=" + i + " s=" + s);
    }

    if (id >= 0) InstrumentationBreakpointTransformer.reportInstrumentationFailed("agent failed", id);
  }
}
"""

  /**
   * lazy compiles once per JVM. -g keeps local variable tables, so expressions can name i, s and
   * total, and the agent jar is on the class path because Target imports its class.
   */
  val dir: File by lazy {
    Files.createTempDirectory("debuggee").toFile().also { dir ->
      File(dir, "Target.java").writeText(TARGET)
      File(dir, "Other.java").writeText("class Other {\n  static int twice(int x) {\n    return 2 * x;\n  }\n}\n")
      val result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-cp", System.getProperty("agent.jar"),
                                                            "-d", dir.path, "$dir/Target.java", "$dir/Other.java")
      // A non-zero javac exit code fails with IllegalStateException.
      check(result == 0)
    }
  }

  /**
   * Gives the file:line form that the host takes as a breakpoint argument.
   */
  fun source(name: String, line: Int) = "${File(dir, name)}:$line"

  /** The outcomes that the statistics log recorded during the last [run]. */
  val outcomes get() = EventLogGroup.loggedEvents.map { it.fields["outcome"].toString() }

  /** Runs the host on Target with the breakpoints; each stop takes the next answer. Gives the output. */
  fun run(vararg breakpoints: String, answers: List<String> = emptyList(), jvm: List<String> = emptyList(),
          project: Project = Project("test")): String {
    // The switch and the event log are global, so each run resets them before starting.
    XBreakpointUtil.breakpointInstrumentationSwitch = true
    EventLogGroup.loggedEvents.clear()
    val console = answers.iterator()
    // Each stop takes the next answer. Once the answers run out, the console gives null.
    DebuggerUtilsImpl.console = { if (console.hasNext()) console.next() else null }
    val out = ByteArrayOutputStream()
    // Breakpoints come before "--". The JVM options, class path and main class follow it.
    val exitCode = ExampleHost.run(arrayOf(*breakpoints, "--") + jvm + arrayOf("-cp", dir.path, "Target"), PrintStream(out, true), project)
    check(exitCode == 0)
    return out.toString()
  }
}
