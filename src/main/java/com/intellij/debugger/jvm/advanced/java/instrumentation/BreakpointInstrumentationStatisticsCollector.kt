/*
 * Reports breakpoint instrumentation results to the IDE usage statistics log as one event carrying
 * an outcome, a detailed failure reason and the code language. Callers either log an outcome
 * directly, in which case the reason is recorded as NO_ADDITIONAL_DETAIL, or log a detailed
 * reason, from which the matching outcome category is derived before the same event is sent. Both
 * methods go through the one registered event, so outcome and reason are always recorded together.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object BreakpointInstrumentationStatisticsCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("debugger.instrumented.conditional", 1, description = "Instrumentation Breakpoints Statistics")
  override fun getGroup(): EventLogGroup = GROUP

  private val installationOutcomeField: EnumEventField<BreakpointInstrumentationOutcome> =
    EventFields.Enum<BreakpointInstrumentationOutcome>("outcome")
  private val installationDetailedFailReasonField: EnumEventField<BreakpointInstrumentationFailDetails> =
    EventFields.Enum<BreakpointInstrumentationFailDetails>("detailed_fail_reason")

  /**
   * The language field is nullable, so events can be recorded without a language.
   */
  private val codeLanguageField: PrimitiveEventField<Language?> = EventFields.Language

  /**
   * The field order here fixes the argument order of log(): outcome, then detail, then language.
   */
  private val instrumentationOutcomeEvent: EventId3<BreakpointInstrumentationOutcome, BreakpointInstrumentationFailDetails, Language?> =
    GROUP.registerEvent("breakpoint.instrumentation.outcome",
                        installationOutcomeField,
                        installationDetailedFailReasonField,
                        codeLanguageField,
                        "Instrumentation breakpoints installation outcome")

  /**
   * Used when only the broad outcome is known, such as INSTRUMENTATION_IS_IMPOSSIBLE from the
   * diagnostic requestor; the detail field is filled with NO_ADDITIONAL_DETAIL.
   */
  @JvmStatic
  fun logInstrumentationOutcome(project: Project?, outcome: BreakpointInstrumentationOutcome, language: Language?) =
    instrumentationOutcomeEvent.log(project, outcome, BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL, language)

  @JvmStatic
  fun logDetailedInstrumentationFailed(project: Project?, reason: BreakpointInstrumentationFailDetails, language: Language?) {
    // This when is used as a value and has no else branch, so it must cover every detail value and
    // a newly added detail will not compile until it is assigned an outcome here.
    val outcome = when (reason) {
      // A detail with no specific category maps to OTHER_ERROR.
      BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL -> BreakpointInstrumentationOutcome.OTHER_ERROR

      BreakpointInstrumentationFailDetails.NO_FALLBACK,
      BreakpointInstrumentationFailDetails.NO_CONDITION_TEXT,
      BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION,
      BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT,
      BreakpointInstrumentationFailDetails.NO_INSTRUMENTATION_SUPPORTER,
      BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS

      BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE,
      BreakpointInstrumentationFailDetails.KOTLIN_CODE_FRAGMENT_NOT_CREATED,
      BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE,
      BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION

      // For example, RESULT_INIT_IS_NOT_METHOD_CALL lands here and is logged as
      // ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION with that detail alongside it.
      BreakpointInstrumentationFailDetails.NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI,
      BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI,
      BreakpointInstrumentationFailDetails.RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI,
      BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL,
      BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME,
      BreakpointInstrumentationFailDetails.MAIN_FRAGMENT_CLASS_OBJECT_MISSING,
      BreakpointInstrumentationFailDetails.CLASS_BINARY_CODE_MISSING,
      BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING,
      BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE,
      BreakpointInstrumentationFailDetails.NON_REFERENCE_ARGUMENT,
      BreakpointInstrumentationFailDetails.MISSING_ARGUMENT_REFERENCE_NAME -> BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION

      BreakpointInstrumentationFailDetails.LOADING_NO_COMPILED_DATA,
      BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS,
      BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD -> BreakpointInstrumentationOutcome.LOADING_ERROR
    }
    instrumentationOutcomeEvent.log(project, outcome, reason, language)
  }
}
