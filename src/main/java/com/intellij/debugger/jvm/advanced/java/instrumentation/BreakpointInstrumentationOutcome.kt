package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Each constant is a value of the "outcome" statistics field, so adding, renaming or removing one
 * changes what gets reported.
 */
enum class BreakpointInstrumentationOutcome {
  /** Breakpoint was successfully hit **/
  SUCCESS_HIT,

  /** Breakpoint was successfully installed, but not hit yet **/
  SUCCESSFULLY_INSTALLED,

  /**
   * For some reason it is not possible to do instrumentation.
   * */
  INSTRUMENTATION_IS_IMPOSSIBLE,

  /** There was an exception during installation of the breakpoint in the JVM agent **/
  INSTRUMENTATION_FAILED_IN_AGENT,

  /**
   * There were exceptions during fragment compilation (kotlin/java) prechecks stage.
   * It can be spotted through [BreakpointInstrumentationFailDetails]
   *
   * @see [BreakpointInstrumentationFailDetails.NO_FALLBACK],
   * [BreakpointInstrumentationFailDetails.NO_CONDITION_TEXT],
   * [BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION],
   * [BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT],
   * [BreakpointInstrumentationFailDetails.NO_INSTRUMENTATION_SUPPORTER],
   * [BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER]
   * */
  ERROR_IN_CODE_FRAGMENT_PRECHECKS,

  /**
   * There were exceptions during fragment compilation - some of compile-server exceptions.
   * It can be spotted through [BreakpointInstrumentationFailDetails]
   *
   * @see [BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE]
   * @see [BreakpointInstrumentationFailDetails.KOTLIN_CODE_FRAGMENT_NOT_CREATED]
   * @see [BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE]
   * @see [BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR]
   * */
  ERROR_IN_CODE_FRAGMENT_COMPILATION,

  /**
   * There were exceptions during fragment compilation - some of Java code shape assumption exceptions.
   * It can be spotted through [BreakpointInstrumentationFailDetails]
   *
   * @see [BreakpointInstrumentationFailDetails.NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI]
   * @see [BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI]
   * @see [BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL]
   * @see [BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME]
   * @see [BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING]
   * @see [BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE]
   * */
  ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION,

  /**
   * There were exceptions during fragment compilation - some of CompiledDataDescriptor consistency exceptions.
   * It can be spotted through [BreakpointInstrumentationFailDetails]
   *
   * @see [BreakpointInstrumentationFailDetails.LOADING_NO_COMPILED_DATA]
   * @see [BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS]
   * @see [BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD]
   * */
  LOADING_ERROR,

  /**
   * User condition/logExpression failed. For example he cast something to incorrect type.
   *
   * @see [com.intellij.debugger.engine.evaluation.EvaluateExceptionUtil]
   * */
  RUNTIME_USER_EXCEPTION,
  /**
   * The runtime outcomes are never derived from a fail detail, so they can only be reported
   * through logInstrumentationOutcome.
   */
  RUNTIME_MISCOMPILATION_EXCEPTION,
  RUNTIME_INCORRECT_INSTRUMENTATION,
  /**
   * Also the outcome logged when the fail detail is NO_ADDITIONAL_DETAIL.
   */
  OTHER_ERROR;
}
