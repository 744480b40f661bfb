/*
 * Connects user line breakpoints to an instrumentation agent class running in the debuggee JVM.
 * addInstrumentationEngineBreakpoints finds that class, or waits for it to load, and then puts
 * breakpoints at the entry of its callback methods. It also keeps the agent's muted field in step
 * with the session. installInstrumentationBreakpointRequest registers a breakpoint state under its
 * instrumentation id and attaches a requestor that handles hits from instrumented code, records
 * one statistics outcome and steps out of the generated type. getInstrumentationCompilationData
 * caches per-breakpoint compilation data under a lock, numbering it from a shared counter.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.JavaDebuggerBundle
import com.intellij.debugger.engine.ClientEvaluationExceptionType
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.RequestHint
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.extractTypeFromClientException
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.sun.jdi.ClassType
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.request.StepRequest
import java.util.WeakHashMap

/**
 * Guards both the index counter and the cache map below; every read or write of either happens
 * inside synchronized on this object.
 */
private val instrumentationCompilationDataLock = Any()

/**
 * Source of indices for new compilation data, incremented once per created object, so indices are
 * distinct across all breakpoints in this JVM.
 */
private var currentInstrumentationCompilationIndex: Int = 0

/**
 * Weak keys let entries vanish once a breakpoint is no longer reachable; each value pairs the data
 * with a pointer to the PSI element it was created for.
 */
private val instrumentationCompilationDataMap = WeakHashMap<XBreakpoint<*>, Pair<InstrumentationCompilationData, SmartPsiElementPointer<*>>>()

/**
 * Returns [InstrumentationCompilationData] with [T] attachments specific to the language.
 */
fun <T: InstrumentationCompilationData> getInstrumentationCompilationData(
    psi: PsiElement,
    xBreakpoint: XBreakpoint<*>,
    creator: (Int) -> T
): T {
    // The smart pointer is built inside a read action and before taking the lock, so PSI access
    // never happens while the lock is held.
    val psiElementPointer = runReadAction {
        SmartPointerManager.getInstance(psi.project).createSmartPsiElementPointer(psi)
    }
    synchronized(instrumentationCompilationDataLock) {
        // With no entry yet, the creator receives the current index and the new pair is stored.
        // For example, with counter 0 the data gets index 0, the counter becomes 1, and the
        // pointer check below then matches.
        val (instrumentationCompilationData, oldPsiElementPointer) = instrumentationCompilationDataMap[xBreakpoint].let {
            it ?: (creator(currentInstrumentationCompilationIndex++) to psiElementPointer)
        }.also { instrumentationCompilationDataMap[xBreakpoint] = it }
        // A stored pointer that differs from the new one means the element changed, so fresh data
        // with the next index replaces the entry. For example, stored index 0 with a different
        // element yields creator(1).
        if (oldPsiElementPointer != psiElementPointer){
            val newData = creator(currentInstrumentationCompilationIndex++)
            instrumentationCompilationDataMap[xBreakpoint] = newData to psiElementPointer
            return newData
        } else {
            // Unchecked cast: callers must use creators of the same type T for a given breakpoint,
            // or a ClassCastException surfaces at the caller.
            return instrumentationCompilationData as T
        }
    }
}

/**
 * Maps instrumentation ids to states; weak values mean an entry lasts only while the state is
 * strongly referenced elsewhere.
 */
internal val instrumentationMap: MutableMap<Int, InstrumentationBreakpointStateImpl> = ContainerUtil.createWeakValueMap()

internal val reportInstrumentationFailedMethodName = "reportInstrumentationFailed"

private const val instrumentedBreakpointTransformerClass = "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer"

internal fun addInstrumentationEngineBreakpoints(debugProcessImpl: DebugProcessImpl) {
    // Looks the class up among already loaded types; if it is not loaded yet, a class-prepare
    // request defers installation until it is.
    val instrumentationClass = debugProcessImpl.findClass(null, instrumentedBreakpointTransformerClass, null)
    if (instrumentationClass is ClassType) {
        installInstrumentationEngineBreakpoints(debugProcessImpl, instrumentationClass)
    } else {
        val prepareRequest = debugProcessImpl.requestsManager.createClassPrepareRequest(object: ClassPrepareRequestor {
            override fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType) {
                // The prepare callback rechecks the name and that the type is a class before
                // installing.
                if (referenceType.name() != instrumentedBreakpointTransformerClass) return
                if (referenceType !is ClassType) return
                installInstrumentationEngineBreakpoints(debugProcessImpl, referenceType)
            }
        }, instrumentedBreakpointTransformerClass)
        // The request may be null, so it is enabled only when one was created.
        prepareRequest?.enable()
    }
}

private fun installInstrumentationEngineBreakpoints(debugProcess: DebugProcessImpl, instrumentationClass: ClassType) {
    val requestsManager = debugProcess.requestsManager

    // Each entry pairs a requestor with the agent method's name and JVM descriptor; for example
    // (Ljava/lang/String;I)V takes a String and an int and returns void.
    val methodDatas = listOf(
        InstrumentationEngineBpData(PrepareInstrumentationRequester, "requestInstrumentedInfo", "(Ljava/lang/String;)[[Ljava/lang/String;"),
        InstrumentationEngineBpData(InstallInstrumentationRequester, "successfullyInstrumented", "(Ljava/lang/ClassLoader;[I)V"),
        InstrumentationEngineBpData(FallbackRequestor, reportInstrumentationFailedMethodName, "(Ljava/lang/String;I)V"),
        InstrumentationEngineBpData(FallbackRequestor, "reportIncorrectInstrumentation", "(Ljava/lang/String;I)V"),
        InstrumentationEngineBpData(DiagnosticRequestor, "impossibleToInstrument", "(Ljava/lang/String;I)V"),
    )

    for (md in methodDatas) {
        // Every method is resolved before any request is created, so a single missing method logs
        // an error and leaves no breakpoints installed.
        val method = DebuggerUtils.findMethod(instrumentationClass, md.methodName, md.descriptor) ?: run {
            Logger.getInstance(InstrumentationBpFakePositionManagerFactory::class.java)
                .error("Cannot find method ${md.methodName} in ${instrumentationClass.name()}")
            return
        }
        md.method = method
    }

    // These two lookups abort silently, again before any breakpoint request exists.
    val isUnderBreakpointCheckMethod = DebuggerUtils.findMethod(instrumentationClass, "isUnderBreakpointCheck", "()Z") ?: return
    val mutedStateField = DebuggerUtils.findField(instrumentationClass, "isUnmutedState") ?: return

    for (md in methodDatas) {
        // Code index 0 is the method's first instruction, so the request fires on every call;
        // method is non-null because the first loop set it or returned.
        val location = md.method!!.locationOfCodeIndex(0)
        val bpReq = requestsManager.createBreakpointRequest(md.filteredRequestor, location)
        requestsManager.enableRequest(bpReq)
    }

    debugProcess.isUnderBreakpointCheckFn = isUnderBreakpointCheckMethod

    // The agent field holds the inverted muted flag
    fun setIsMutedState(muted: Boolean) {
        // The field is static on the agent class, so the value is set on the class using a boolean
        // mirrored into the target VM.
        instrumentationClass.setValue(mutedStateField, instrumentationClass.virtualMachine().mirrorOf(!muted))
    }

    // Pushes the current mute state once, because the listener only reacts to later changes.
    setIsMutedState(debugProcess.areBreakpointsMuted())

    class InstrumentationBreakpointsMuteListener: XDebugSessionListener {
        override fun breakpointsMuted(muted: Boolean) {
            setIsMutedState(muted)
        }
    }

    // Keeps the agent field synchronized on each mute toggle for the rest of the session; assumes
    // xdebugProcess is present.
    debugProcess.xdebugProcess!!.session.addSessionListener(InstrumentationBreakpointsMuteListener())
}


private val INSTRUMENTATION_BREAKPOINT_MANAGER: Key<InstrumentationBreakpointManager> = Key<InstrumentationBreakpointManager>("instrumentation_manager")

/**
 * Creates one manager per debug process on first access and stores it as user data, so later reads
 * return the same instance.
 */
internal val DebugProcessImpl.instrumentationBreakpointManager: InstrumentationBreakpointManager
get() = getOrCreateUserData(INSTRUMENTATION_BREAKPOINT_MANAGER) { InstrumentationBreakpointManager() }

/**
 * Installs breakpoint on request to instrumentation engine to instrument the stopping method.
 * @param method method to be instrumented
 * @param debugProcess instance of debug process
 * @param instrumentationBreakpointState state of the instrumented breakpoint
 * @param originalRequestor requestor of the user line breakpoint
 */
fun installInstrumentationBreakpointRequest(debugProcess: DebugProcessImpl, method: Method, instrumentationBreakpointState: InstrumentationBreakpointStateImpl, originalRequestor: Requestor) {
    // Registering by id lets agent callbacks that carry this id find the state.
    instrumentationMap[instrumentationBreakpointState.instrumentationId] = instrumentationBreakpointState
    val language = instrumentationBreakpointState.diagnostic.language

    // Handles hits inside the instrumented method on behalf of the user's line breakpoint.
    class InstrumentationRequestor(
        private val originalRequestor: Requestor,
        private val debugProcess: DebugProcessImpl,
        private val instrumentationBreakpointState: InstrumentationBreakpointStateImpl,
        private val language: Language?
    ) : FilteredRequestor, InstrumentedTechnicalBreakpoint {

        override fun getSuspendPolicy(): String {
            return DebuggerSettings.SUSPEND_ALL
        }

        override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
            // Returns false, meaning no stop, when the user breakpoint is disabled or breakpoints
            // are muted; the cast assumes the original requestor is a LineBreakpoint.
            if (!(originalRequestor as LineBreakpoint<*>).isEnabled || debugProcess.areBreakpointsMuted()) {
                return false
            }
            event ?: return false
            val suspendContext = action.suspendContext ?: return false

            val project = suspendContext.debugProcess.project
            val thread = suspendContext.eventThread ?: return false

            val location = event.location()
            // The first argument of the top frame decides the case: an object reference is treated
            // as an exception from the instrumented call, and anything else counts as a successful
            // hit.
            val value = event.thread().frame(0).argumentValues[0]
            if (value is ObjectReference) {
                val exceptionType = value.extractTypeFromClientException(true)
                // Only a user exception is expected; any other type is logged as an error and
                // classified as miscompilation.
                val outcome = when (exceptionType) {
                    ClientEvaluationExceptionType.USER_EXCEPTION -> BreakpointInstrumentationOutcome.RUNTIME_USER_EXCEPTION
                    else -> {
                        Logger.getInstance(InstrumentationRequestor::class.java).error("Unexpected exception in instrumentation call: ${value.referenceType().name()}: ${DebuggerUtils.tryExtractExceptionMessage(value)}")
                        BreakpointInstrumentationOutcome.RUNTIME_MISCOMPILATION_EXCEPTION
                    }
                }
                // Only the first outcome per state is recorded and logged, so repeated hits do not
                // inflate statistics.
                if (instrumentationBreakpointState.hitStatisticsResult == null) {
                    instrumentationBreakpointState.hitStatisticsResult = outcome
                    BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, outcome, language)
                }
                val message = JavaDebuggerBundle.message("evaluation.error.method.exception", value.referenceType().name())
                val title = JavaDebuggerBundle.message("title.error.evaluating.breakpoint.condition")
                // If the user declines to pause on the exception, the event is ignored.
                if (!DebuggerUtilsImpl.askAboutPauseOnException(project, DebuggerUtilsImpl.getRequestorStringForUser(originalRequestor), message, title)) {
                    return false
                }
            } else if (instrumentationBreakpointState.hitStatisticsResult == null) {
                instrumentationBreakpointState.hitStatisticsResult = BreakpointInstrumentationOutcome.SUCCESS_HIT
                BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, BreakpointInstrumentationOutcome.SUCCESS_HIT, language)
            }

            // The method hit here belongs to the generated type; stepping continues until
            // execution leaves it.
            val generatedType = location.method().declaringType()
            // While the step lands in a frame still inside the generated type, the hint asks to
            // step out again; the first frame elsewhere stops, which places the user in their own
            // code.
            val requestHint = object : RequestHint(thread, suspendContext, StepRequest.STEP_MIN, StepRequest.STEP_OUT, null) {
                override fun getNextStepDepth(context: SuspendContextImpl): Int {
                    val declaringType = context.frameProxy?.location()?.declaringType()
                    if (declaringType == generatedType) {
                        return StepRequest.STEP_OUT
                    }
                    return RequestHint.STOP
                }
            }
            // Returns false so this event does not suspend by itself; the suspension comes from
            // the step started here.
            suspendContext.debugProcess.doStep(suspendContext, thread, StepRequest.STEP_LINE, StepRequest.STEP_OUT, requestHint, null)
            return false
        }
    }

    val instrumentationRequestor = InstrumentationRequestor(originalRequestor, debugProcess, instrumentationBreakpointState, language)

    val requestsManager = debugProcess.requestsManager

    // The hit method and requestor are stored on the state before the mode update, which receives
    // the requests manager and works from this state.
    instrumentationBreakpointState.hitMethod = method
    instrumentationBreakpointState.hitRequestor = instrumentationRequestor
    instrumentationBreakpointState.isInstrumentationModeEnabled = false
    instrumentationBreakpointState.updateInstrumentationModeEnabled(requestsManager, true)

    // Logged on every call with no language attached, whatever the later hit outcome turns out to
    // be.
    BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(debugProcess.project, BreakpointInstrumentationOutcome.SUCCESSFULLY_INSTALLED, null)
}
