/*
 * Turns a Java line breakpoint that has either a condition or a log expression into the data
 * needed to instrument bytecode. The provider finds the enclosing class and method from the
 * breakpoint's source position and compiles the expression with the compiling evaluator. It then
 * parses the call code the evaluator generated to learn whether the fragment is invoked through a
 * constructor or a static call. It rewrites the main fragment class bytes and records the class
 * objects, method descriptor and argument names on a compilation record obtained per context
 * element and breakpoint. Each unexpected shape is reported with its own failure detail and yields
 * null.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.compiler.CompilerManagerImpl
import com.intellij.debugger.engine.SuspendContext
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.compiler.ClassObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiExpressionList
import com.intellij.psi.PsiLocalVariable
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.impl.source.tree.java.PsiIdentifierImpl
import com.intellij.psi.impl.source.tree.java.PsiReferenceExpressionImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpoint

class JavaBreakpointInstrumentationProvider : JvmBreakpointInstrumentationProvider {
  /**
   * Compares the exact class of the breakpoint type, so a subclass of JavaLineBreakpointType is
   * not handled.
   */
  private fun canHandle(xBreakpoint: XBreakpoint<*>): Boolean {
    return xBreakpoint.type.javaClass == JavaLineBreakpointType::class.java
  }

  /**
   * Resolves the class containing the breakpoint's context element. It returns null for other
   * breakpoint types, for a breakpoint without a source position, and when no enclosing class is
   * found.
   */
  override fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): String? {
    if (!canHandle(xBreakpoint)) return null
    val position = xBreakpoint.sourcePosition ?: return null
    val element = XDebuggerUtil.getInstance().findContextElement(position.file, position.offset, project, false) ?: return null
    val psiClass = PsiTreeUtil.getParentOfType(element, PsiClass::class.java) ?: return null
    return psiClass.qualifiedName
  }

  /**
   * Repeats the lookup done in getInstrumentationClassName, then also requires an enclosing method
   * and a match with restrictToClass before compiling anything.
   */
  override fun prepareForInstrumentation(
    project: Project,
    xBreakpoint: XBreakpoint<*>,
    restrictToClass: String,
    suspendContext: SuspendContext
  ): PrepareInstrumentationResult? {
    if (!canHandle(xBreakpoint)) return null
    val position = xBreakpoint.sourcePosition ?: return null

    val element = XDebuggerUtil.getInstance().findContextElement(position.file, position.offset, project, false) ?: return null

    val psiClass = PsiTreeUtil.getParentOfType(element, PsiClass::class.java) ?: return null
    // A breakpoint whose context element is not inside a method gets no instrumentation.
    val psiMethod = PsiTreeUtil.getParentOfType(element, PsiMethod::class.java) ?: return null
    val methodName = psiMethod.name
    val className = psiClass.qualifiedName ?: return null

    // Instrumentation is only prepared when the requested class is the breakpoint's own class,
    // compared by qualified name.
    if (className != restrictToClass) return null

    val conditionalExpression = xBreakpoint.conditionExpression
    val logExpression = xBreakpoint.logExpressionObject

    // Exactly one of the two expressions must be present; a breakpoint with both a condition and a
    // log expression is rejected here.
    if (conditionalExpression != null && logExpression != null) {
      return null
    }

    // The condition wins the elvis chain; the final return covers a breakpoint with neither
    // expression.
    val expression = conditionalExpression ?: logExpression ?: return null

    val instrumentationKind = if (conditionalExpression != null) {
      InstrumentationKind.CONDITIONAL
    } else {
      InstrumentationKind.LOGGING
    }

    val textWithImports = TextWithImportsImpl.fromXExpression(expression) ?: return null
    val result = prepareInstrumentationBreakpoint(textWithImports, instrumentationKind, element, xBreakpoint,
                                                  suspendContext)
    if (result == null) return null
    val parameters = BreakpointInstrumentationParameters(className, methodName, position.line + 1, result.fragmentInfo)
    return PrepareInstrumentationResult(parameters, result.compilationData)
  }

  private fun prepareInstrumentationBreakpoint(text: TextWithImports,
                                               instrumentationKind: InstrumentationKind,
                                               contextElement: PsiElement,
                                               xBreakpoint: XBreakpoint<*>,
                                               suspendContext: SuspendContext): PrepareInstrumentationCompilationResult? {
    val project = contextElement.project
    val compiledCodeFragment = compileCodeFragment(contextElement, project, text, xBreakpoint, suspendContext, instrumentationKind)
                               ?: return null
    // The two non-null assertions rely on compileCodeFragment setting methodDescriptor and
    // parameterNames at its end before it returns freshly compiled data.
    val fragmentInfo = InstrumentationFragmentInfo(compiledCodeFragment.className, getFragmentEntryMethodName(),
                                                   compiledCodeFragment.methodDescriptor!!,
                                                   compiledCodeFragment.parameterNames!!)

    return PrepareInstrumentationCompilationResult(fragmentInfo, compiledCodeFragment)
  }

  private fun compileCodeFragment(contextElement: PsiElement,
                                  project: Project,
                                  text: TextWithImports,
                                  xBreakpoint: XBreakpoint<*>,
                                  suspendContext: SuspendContext,
                                  instrumentationKind: InstrumentationKind): JavaInstrumentationCompilationData? {
    // The cast throws for any other SuspendContext implementation; the smart cast is needed for
    // virtualMachineProxy below.
    suspendContext as SuspendContextImpl
    // The language is used only when building diagnostics for reports.
    val language = languageFromTextWithImports(text)

    // The returned record may already carry class objects from an earlier compilation, which the
    // check below relies on; the lambda supplies the data for a new record.
    val instrumentationCompilationData =
      getInstrumentationCompilationData(contextElement,
        xBreakpoint
      ) {
        JavaInstrumentationCompilationData(it,
                                           diagnosticsInstrumentationDataWithPtr(language, text, project, contextElement),
                                           instrumentationKind)
      }

    // Cached bytes are reused only when they were compiled from the same expression text.
    if (instrumentationCompilationData.classObjects != null) {
      // Someone else compiled for us already
      if (instrumentationCompilationData.text == text) {
        return instrumentationCompilationData
      } // Different expressions are used, recompilation is needed
    }

    // Clearing the class objects before recompiling means that a failure below leaves no bytes
    // paired with the new text. A later call with the same text therefore recompiles instead of
    // reusing.
    instrumentationCompilationData.text = text
    instrumentationCompilationData.classObjects = null

    val factory = DebuggerUtilsEx.getCodeFragmentFactory(contextElement, null)

    // The fragment class name is passed so the generated class can be matched later against
    // instrumentationCompilationData.className when the main class object is looked up.
    val expressionEvaluator = CompilingEvaluatorImpl.create(project,
                                                            contextElement,
                                                            instrumentationCompilationData.className) {
      factory.createPsiCodeFragment(text, contextElement, project)
    } ?: run {
      val problem = "No Java expression evaluator found"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem, details = BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE)

      return null
    }

    val classObjects = try {
      // The target JDK level comes from the debuggee VM's version string. Any Throwable is
      // reported with diagnostics and turned into null, including a null compile result failing
      // the assertion.
      expressionEvaluator.compile(JavaSdkVersion.fromVersionString(suspendContext.virtualMachineProxy.version()))!!
    }
    catch (e: Throwable) {
      val diagnostics = localDiagnosticInstrumentationData(language,
                                                           text, project, contextElement)
      reportExceptionFromInstrumentationCompilation(e, diagnostics)
      return null
    }

    // The evaluator's generated call code is parsed into PSI so its shape can be inspected; PSI
    // access needs a read action. The factory is chosen for that code and for the anchor of the
    // extracted method.
    val psiCodeFragment = runReadAction {
      val callingExpressionCode = expressionEvaluator.getCallCode()
      val copyContext = expressionEvaluator.getLightMethodObjectExtractedData().anchor

      val factory = DebuggerUtilsEx.findAppropriateCodeFragmentFactory(callingExpressionCode, copyContext)
      factory.createPsiCodeFragment(callingExpressionCode, copyContext, project)
    }

    // The expected shape is a single declaration of a local named result, initialized by a call to
    // invoke. Examples are `T result = new Frag(a, b).invoke(c);` or `T result = Frag.invoke(a,
    // b);`.
    val fileChild = psiCodeFragment.children.singleOrNull()
    if (fileChild == null) {
      val problem = "Expected only one child in the generated code fragment"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI)
      return null
    }

    // A child of another kind, or more than one child, both count as a missing result variable.
    val localVariableStatement = fileChild.children.singleOrNull() as? PsiLocalVariable
    if (localVariableStatement == null) {
      val problem = "Expected only one local variable in the generated code fragment"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI)
      return null
    }

    if (localVariableStatement.name != "result") {
      val problem = "Expected local variable name to be 'result', but got '${localVariableStatement.name}'"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI)
      return null
    }

    val methodCallExpression = (localVariableStatement.initializer as? PsiMethodCallExpression)
    if (methodCallExpression == null) {
      val problem = "Expected local variable initializer to be a method call"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)
      return null
    }

    val methodExpression = methodCallExpression.methodExpression
    // This rejects any other call name before the callee shape is examined; the static branch
    // checks the identifier text again.
    if (methodExpression.referenceName != "invoke") {
      val problem = "Expected method call name to be 'invoke', but got '${methodExpression.referenceName}'"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
      return null
    }

    val callArgumentsList = methodCallExpression.argumentList
    // The qualifier decides which rewrite is used: a new expression means constructor plus call,
    // and a reference means a static call.
    val callee = methodExpression.qualifierExpression

    // singleOrNull with a predicate also yields null when more than one class object has the
    // fragment class name.
    val mainClass = classObjects.singleOrNull { it.className == instrumentationCompilationData.className }
    if (mainClass == null) {
      val problem = "Cannot find class object for ${instrumentationCompilationData.className}"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.MAIN_FRAGMENT_CLASS_OBJECT_MISSING)
      return null
    }

    val content = mainClass.content
    if (content == null) {
      val problem = "Cannot find class object content for ${instrumentationCompilationData.className}"
      reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                    problem,
                    details = BreakpointInstrumentationFailDetails.CLASS_BINARY_CODE_MISSING)
      return null
    }

    // The constructor arguments are kept outside the when so that they can precede the call
    // arguments when names are collected.
    var constructorArgumentsList: PsiExpressionList? = null
    val (newContent, methodDescriptor) =
      when (callee) {
        is PsiNewExpression -> {
          constructorArgumentsList = callee.argumentList
          if (constructorArgumentsList == null) {
            val problem = "Expected argument list in ${methodExpression.text}"
            reportProblem(language, text, project, contextElement,
                          this@JavaBreakpointInstrumentationProvider, problem,
                          details = BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING)

            return null
          }
          // This returns the rewritten class bytes paired with the descriptor of the method to
          // call.
          adjustClassForInstrumentationConstructorAndCall(content,
                                                          "invoke",
                                                          instrumentationKind)
        }
        is PsiReferenceExpressionImpl -> {
          // A static call is accepted only on the fragment class itself.
          if (callee.classNameText != instrumentationCompilationData.className) {
            val problem = "Expected new expression or static call"
            reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                          problem,
                          details = BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE)
            return null
          }

          // The cast throws if the reference name element is not a PsiIdentifierImpl.
          val methodNameText = (methodExpression.referenceNameElement as PsiIdentifierImpl).text
          if (methodNameText != "invoke") {
            val problem = "Unexpected method call with name '${methodExpression.referenceName}'"
            reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                          problem,
                          details = BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
            return null
          }

          adjustClassForInstrumentation(content,
                                        "invoke",
                                        instrumentationKind)
        }
        else -> {
          val problem = "Expected new expression or static call"
          reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                        problem,
                        details = BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE)
          return null
        }
      }

    // Constructor arguments come first, then call arguments: `new Frag(a, b).invoke(c)` gives [a,
    // b, c]. In the static form the constructor list is null and only the call arguments count.
    val arguments = (constructorArgumentsList?.expressions ?: arrayOf<PsiExpression>()) +
                    callArgumentsList.expressions
    val argumentNames = arrayListOf<String>()
    // Every argument must be a plain reference such as a variable name. A literal or any other
    // expression aborts the whole preparation, and the names collected so far are dropped.
    for (arg in arguments) {
      val argName =
        if (arg is PsiReferenceExpression) {
          arg.referenceName
        }
        else null

      if (argName == null) {
        val problem = "Expected reference name"
        reportProblem(language, text, project, contextElement, this@JavaBreakpointInstrumentationProvider,
                      problem,
                      details = BreakpointInstrumentationFailDetails.MISSING_ARGUMENT_REFERENCE_NAME)
        return null
      }

      argumentNames.add(argName)
    }

    // The rewritten main class is placed first. Every other class object produced by compilation
    // is kept unchanged.
    val newClassObjects = listOf<ClassObject>(CompilerManagerImpl.CompiledClass(mainClass.path, mainClass.className,
                                                                                newContent)) +
                          classObjects.filter { it != mainClass }
    // The record is updated only after all checks pass, so every earlier return leaves
    // classObjects null.
    instrumentationCompilationData.classObjects = newClassObjects
    instrumentationCompilationData.methodDescriptor = methodDescriptor
    instrumentationCompilationData.parameterNames = argumentNames
    return instrumentationCompilationData
  }

  /**
   * Builds local diagnostics for the expression and forwards the message to the given provider
   * with no exception and no outcome, tagged with the statistics detail. Every caller in
   * compileCodeFragment passes this provider itself.
   */
  private fun reportProblem(language: Language?,
                            text: TextWithImports,
                            project: Project,
                            contextElement: PsiElement,
                            javaBreakpointInstrumentationProvider: JavaBreakpointInstrumentationProvider,
                            problem: String,
                            details: BreakpointInstrumentationFailDetails) {
    val diagnostics = localDiagnosticInstrumentationData(language,
                                                         text, project, contextElement)

    javaBreakpointInstrumentationProvider.reportInstrumentationProblem(problem, e = null, diagnostic = diagnostics, instrumentationOutcome = null,
                                                                       statisticsDetail = details)
  }
}
