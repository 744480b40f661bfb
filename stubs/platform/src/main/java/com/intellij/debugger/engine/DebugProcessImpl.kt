// Stand-in of the IDE host, not its real API: a debug session over a JDI VirtualMachine. One event loop hands breakpoint and step events
// to the requestor kept with each request and class-prepare events to ClassPrepareRequestors.
package com.intellij.debugger.engine

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.requests.RequestManagerImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.sun.jdi.*
import com.sun.jdi.event.*
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest
import java.util.concurrent.CopyOnWriteArrayList

interface DebugProcess {
  val project: Project
  fun addDebugProcessListener(listener: DebugProcessListener)
}

interface DebugProcessListener {
  fun processAttached(process: DebugProcess) {}
}

class DebugProcessImpl(override val project: Project, val virtualMachine: VirtualMachine) : UserDataHolderBase(), DebugProcess {
  private val listeners = CopyOnWriteArrayList<DebugProcessListener>()
  val requestsManager = RequestManagerImpl(this)
  val xdebugProcess: XDebugProcess? = XDebugProcess(XDebugSession())

  /** The agent's isUnderBreakpointCheck(), once the instrumentation engine has found it. */
  @Volatile
  var isUnderBreakpointCheckFn: Method? = null

  /** Called when the session stops at a location; the debuggee stays suspended until it returns. */
  var onStop: (SuspendContextImpl, LocatableEvent) -> Unit = { _, _ -> }

  override fun addDebugProcessListener(listener: DebugProcessListener) {
    listeners += listener
  }

  fun areBreakpointsMuted() = xdebugProcess!!.session.areBreakpointsMuted

  /** Tells the listeners that the process is attached; call before the VM is resumed. */
  fun processAttached() = listeners.forEach { it.processAttached(this) }

  /**
   * The type of that name visible from the class loader (any loader when null). A type that is not
   * loaded yet is loaded through the evaluation context's thread, when there is a context.
   */
  fun findClass(context: EvaluationContext?, className: String, classLoader: ClassLoaderReference?): ReferenceType? {
    val loaded = virtualMachine.classesByName(className).filter { it.isPrepared }
    loaded.firstOrNull { classLoader == null || it.classLoader() == classLoader }?.let { return it }
    loaded.firstOrNull { it.classLoader() == null }?.let { return it }
    val thread = (context as? EvaluationContextImpl)?.thread ?: return null
    val classClass = virtualMachine.classesByName("java.lang.Class").single() as ClassType
    val forName = DebuggerUtils.findMethod(classClass, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;")
    val classObject = classClass.invokeMethod(thread, forName, listOf(virtualMachine.mirrorOf(binaryName(className)),
                                                                       virtualMachine.mirrorOf(true), classLoader),
                                              ClassType.INVOKE_SINGLE_THREADED) as ClassObjectReference
    return classObject.reflectedType()
  }

  /** "java.lang.String[][]" gives "[[Ljava.lang.String;", the form Class.forName takes. */
  private fun binaryName(name: String): String {
    if (!name.endsWith("[]")) return name
    val dimensions = "[".repeat((name.length - name.indexOf("[]")) / 2)
    val element = name.substring(0, name.indexOf("[]"))
    val primitives = mapOf("boolean" to "Z", "byte" to "B", "char" to "C", "short" to "S", "int" to "I", "long" to "J",
                           "float" to "F", "double" to "D")
    return dimensions + (primitives[element] ?: "L$element;")
  }

  /**
   * Steps the thread by [size] and [depth]. At each step event the hint tells whether to step again
   * or stop; with no hint the first step event stops.
   */
  fun doStep(suspendContext: SuspendContextImpl, thread: ThreadReference, size: Int, depth: Int, hint: RequestHint?,
             @Suppress("UNUSED_PARAMETER") commandToken: Any?) {
    val request = virtualMachine.eventRequestManager().createStepRequest(thread, size, depth)
    request.addCountFilter(1)
    request.setSuspendPolicy(EventRequest.SUSPEND_ALL)
    request.putProperty(RequestManagerImpl.REQUESTOR, object : FilteredRequestor {
      override fun getSuspendPolicy() = DebuggerSettings.SUSPEND_ALL

      override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        virtualMachine.eventRequestManager().deleteEventRequest(request)
        val next = hint?.getNextStepDepth(action.suspendContext!!) ?: RequestHint.STOP
        if (next == RequestHint.STOP) return true
        doStep(action.suspendContext!!, thread, size, next, hint, null)
        return false
      }
    })
    request.enable()
  }

  /** Runs the event loop until the VM dies or disconnects. */
  fun run() {
    val queue = virtualMachine.eventQueue()
    while (true) {
      val eventSet = try {
        queue.remove()
      }
      catch (e: VMDisconnectedException) {
        return
      }
      for (event in eventSet) {
        if (event is VMDeathEvent || event is VMDisconnectEvent) return
        val requestor = event.request()?.getProperty(RequestManagerImpl.REQUESTOR)
        try {
          when {
            event is ClassPrepareEvent && requestor is ClassPrepareRequestor -> requestor.processClassPrepare(this, event.referenceType())
            event is LocatableEvent && requestor is FilteredRequestor -> {
              val context = SuspendContextImpl(this, event.thread())
              if (requestor.processLocatableEvent(SuspendContextCommandImpl(context), event)) onStop(context, event)
            }
          }
        }
        catch (e: VMDisconnectedException) {
          return
        }
        catch (e: Exception) {
          System.err.println("[ERROR] event $event: $e")
          e.printStackTrace()
        }
      }
      eventSet.resume()
    }
  }
}
