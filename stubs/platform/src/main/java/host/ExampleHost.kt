// Stand-in of the IDE host, not its real API: a short example main that plays the host. It takes
// breakpoints, asks the registered agent parameter modifiers for the agent's properties, launches
// the debuggee through JDI with the agent, calls the registered position manager factories and
// runs the event loop; at each stop it prints the location and the visible locals and reads one
// console line.
package host

import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerAgentParametersModifier
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointProperties
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XExpression
import com.intellij.xdebugger.impl.breakpoints.BreakpointState
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.sun.jdi.Bootstrap
import com.sun.jdi.event.LocatableEvent
import java.io.File
import java.io.InputStream
import java.io.PrintStream
import java.util.Properties
import kotlin.concurrent.thread
import kotlin.system.exitProcess

class JavaLineBreakpoint(position: XSourcePosition, condition: XExpression?, log: XExpression?) :
  XBreakpointBase<XBreakpoint<JavaLineBreakpointProperties>, JavaLineBreakpointProperties, BreakpointState>(
    JavaLineBreakpointType.INSTANCE, position, condition, log)

object ExampleHost {
  private const val USAGE = "usage: Source.java:line [--condition EXPR | --log EXPR] ... -- [JVM options] MainClass [args]"

  @JvmStatic
  fun main(args: Array<String>) {
    // Forces the instrumentation switch on for every run, whereas in the IDE it is a host setting.
    XBreakpointUtil.breakpointInstrumentationSwitch = true
    exitProcess(run(args, System.out))
  }

  /** Runs one debug session and returns the debuggee's exit code. */
  fun run(args: Array<String>, out: PrintStream, project: Project = Project("example")): Int {
    val split = args.indexOf("--")
    require(split >= 0) { USAGE }
    // Breakpoints come from the command line, not from the editor as in the IDE.
    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
    var i = 0
    while (i < split) {
      val (path, line) = args[i++].split(':').let { it[0] to it[1].toInt() }
      val flag = args.getOrNull(i)?.takeIf { it == "--condition" || it == "--log" }
      val expression = flag?.let { XExpression(args[i + 1]).also { i += 2 } }
      breakpointManager.addBreakpoint(JavaLineBreakpoint(XSourcePosition.create(VirtualFile(path), line - 1),
                                                         expression.takeIf { flag == "--condition" }, expression.takeIf { flag == "--log" }))
    }
    val debuggee = args.drop(split + 1)
    val mainIndex = debuggee.indices.first { !debuggee[it].startsWith("-") && debuggee.getOrNull(it - 1) !in setOf("-cp", "-classpath") }
    val classPath = debuggee.getOrNull(debuggee.indexOfFirst { it == "-cp" || it == "-classpath" } + 1) ?: "."

    val properties = Properties()
    DebuggerAgentParametersModifier.EP_NAME.extensionList.forEach { it.modifyProperties(properties, project) }
    val propertiesFile = File.createTempFile("agent", ".properties").apply { deleteOnExit() }
    propertiesFile.outputStream().use { properties.store(it, null) }
    val agentJar = File(System.getProperty("agent.jar", "stubs/agent/target/instrumentation-agent.jar")).absolutePath
    // the agent jar joins the debuggee's class path, so fragments see what the debuggee sees
    project.putUserData(CompilingEvaluatorImpl.CLASS_PATH, classPath + File.pathSeparator + agentJar)

    val connector = Bootstrap.virtualMachineManager().defaultConnector()
    val connectorArgs = connector.defaultArguments()
    connectorArgs["options"]!!.setValue((listOf("-javaagent:$agentJar=${propertiesFile.absolutePath}") + debuggee.take(mainIndex))
                                          .joinToString(" "))
    connectorArgs["main"]!!.setValue(debuggee.drop(mainIndex).joinToString(" "))
    val vm = connector.launch(connectorArgs)
    val forwarders = listOf(vm.process().inputStream, vm.process().errorStream).map { forward(it, out) }

    val debugProcess = DebugProcessImpl(project, vm)
    PositionManagerFactory.EP_NAME.extensionList.forEach { it.createPositionManager(debugProcess) }
    // The IDE shows a stop in its debugger windows; here the handler prints to the stream and
    // blocks on one console line.
    debugProcess.onStop = { context, event -> stop(debugProcess, event, out) }
    debugProcess.processAttached()
    debugProcess.run()
    val exitCode = vm.process().waitFor()
    forwarders.forEach { it.join() }
    return exitCode
  }

  private fun forward(input: InputStream, out: PrintStream) = thread {
    input.bufferedReader().lineSequence().forEach { synchronized(out) { out.println(it) } }
  }

  /** Prints where the session stopped and the visible locals, then reads one command. */
  private fun stop(debugProcess: DebugProcessImpl, event: LocatableEvent, out: PrintStream) {
    val location = event.location()
    val frame = event.thread().frame(0)
    synchronized(out) {
      out.println("Stopped at ${location.sourceName()}:${location.lineNumber()} in ${location.declaringType().name()}.${location.method().name()}")
      frame.visibleVariables().forEach { out.println("  ${it.name()} = ${frame.getValue(it)}") }
      out.println("[Enter] continue, m mute breakpoints, d disable this breakpoint")
    }
    when (DebuggerUtilsImpl.console()?.trim()) {
      "m" -> debugProcess.xdebugProcess!!.session.setBreakpointsMuted(true)
      "d" -> XDebuggerManager.getInstance(debugProcess.project).breakpointManager.allBreakpoints
        .filter { it.sourcePosition?.file?.name == location.sourceName() && it.sourcePosition?.line == location.lineNumber() - 1 }
        .forEach { breakpoint ->
          (breakpoint as XBreakpointBase<*, *, *>).isEnabled = false
          val requestor = BreakpointManager.getJavaBreakpoint(breakpoint) ?: return@forEach
          debugProcess.requestsManager.getInstrumentationInfo(requestor)
            .forEach { it.updateInstrumentationModeEnabled(debugProcess.requestsManager, false) }
        }
    }
  }
}
