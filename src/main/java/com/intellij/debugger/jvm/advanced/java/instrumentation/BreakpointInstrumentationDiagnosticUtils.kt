/*
 * Builds diagnostic data for breakpoint instrumentation code fragments and reports instrumentation
 * failures to the log and to usage statistics. The two factory functions wrap a fragment's
 * language, text and project in DiagnosticInstrumentationDataImpl. One stores the context element
 * itself and the other stores a smart pointer to it, created under a read action. The three
 * reportInstrumentationProblem overloads follow the same steps. In internal mode they gather the
 * context file text and the fragment text as attachments under a read action, then record
 * statistics, then log an error through the logger of the receiver's class.
 * reportExceptionFromInstrumentationCompilation sorts compilation exceptions into cancellation,
 * user mistakes and internal errors.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

/**
 * Returns null when the fragment's file type is not a LanguageFileType.
 */
fun languageFromTextWithImports(text: TextWithImports) =
    (text.fileType as? LanguageFileType)?.language

/**
 * The element is kept directly and the pointer is left null, so the report helpers find the
 * element through explicitContextElement.
 */
fun localDiagnosticInstrumentationData(
    language: Language?,
    text: TextWithImports,
    project: Project,
    contextElement: PsiElement,
): DiagnosticInstrumentationData =
    DiagnosticInstrumentationDataImpl(
        language = language,
        text = text,
        project = project,
        explicitContextElement = contextElement,
        contextElementPointer = null,
    )

fun diagnosticsInstrumentationDataWithPtr(
    language: Language?,
    text: TextWithImports,
    project: Project,
    contextElement: PsiElement,
): DiagnosticInstrumentationDataImpl {
    // Creating the pointer needs read access. The report helpers resolve it later through
    // contextElementFromPointer only when there is no explicit element.
    val pointer: SmartPsiElementPointer<*> = runReadAction {
        SmartPointerManager.getInstance(project).createSmartPsiElementPointer(
            contextElement
        )
    }
    return DiagnosticInstrumentationDataImpl(
        language = language,
        text = text,
        project = project,
        explicitContextElement = null,
        contextElementPointer = pointer,
    )
}

/**
 * Because T is reified, thisLogger() logs under the receiver's class. The outcome is always
 * recorded, even with a null diagnostic, in which case project and language are passed as null.
 */
inline fun <reified T : Any> T.reportInstrumentationProblem(
    message: String,
    diagnostic: DiagnosticInstrumentationData?,
    instrumentationOutcome: BreakpointInstrumentationOutcome,
) {
    val attachments = ArrayList<Attachment>()
    // Source attachments are only collected in internal mode
    if (diagnostic != null && ApplicationManager.getApplication().isInternal) {
        // The explicit element is preferred over the pointer. If neither yields an element, only
        // the fragment text is attached.
        runReadAction {
            (diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer)?.let { element ->
                attachments.add(
                    Attachment(
                        "opened_file_contents.txt",
                        element.containingFile.text
                    ).apply { isIncluded = true })
            }

            attachments.add(Attachment("code_fragment.txt", diagnostic.text.text)
                .apply { isIncluded = true })
        }
    }
    BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
        diagnostic?.project,
        instrumentationOutcome,
        diagnostic?.language
    )
    // No throwable is given here, so the error carries only the message and any attachments.
    thisLogger().error(message, null, *attachments.toTypedArray())
}

/**
 * This overload records only the detailed failure statistic, and only when a detail is supplied.
 */
inline fun <reified T : Any> T.reportInstrumentationProblem(
    message: String,
    diagnostic: DiagnosticInstrumentationData?,
    statisticsDetail: BreakpointInstrumentationFailDetails?,
) {
    val attachments = ArrayList<Attachment>()
    if (diagnostic != null && ApplicationManager.getApplication().isInternal) {
        runReadAction {
            (diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer)?.let { element ->
                attachments.add(
                    Attachment(
                        "opened_file_contents.txt",
                        element.containingFile.text
                    ).apply { isIncluded = true })
            }

            attachments.add(Attachment("code_fragment.txt", diagnostic.text.text)
                .apply { isIncluded = true })
        }
    }
    statisticsDetail?.let {
        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
            diagnostic?.project,
            statisticsDetail,
            diagnostic?.language
        )
    }
    thisLogger().error(message, null, *attachments.toTypedArray())
}

/**
 * This is the most general form: the outcome and the detail are each logged only when they are
 * non-null, and the throwable is passed to the logger.
 */
inline fun <reified T : Any> T.reportInstrumentationProblem(
    message: String,
    e: Throwable?,
    diagnostic: DiagnosticInstrumentationData?,
    instrumentationOutcome: BreakpointInstrumentationOutcome?,
    statisticsDetail: BreakpointInstrumentationFailDetails?,
) {
    val attachments = ArrayList<Attachment>()
    if (diagnostic != null && ApplicationManager.getApplication().isInternal) {
        runReadAction {
            (diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer)?.let { element ->
                attachments.add(
                    Attachment(
                        "opened_file_contents.txt",
                        element.containingFile.text
                    ).apply { isIncluded = true })
            }

            attachments.add(Attachment("code_fragment.txt", diagnostic.text.text)
                .apply { isIncluded = true })
        }
    }
    instrumentationOutcome?.let {
        BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
            diagnostic?.project,
            instrumentationOutcome,
            diagnostic?.language
        )
    }
    statisticsDetail?.let {
        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
            diagnostic?.project,
            statisticsDetail,
            diagnostic?.language
        )
    }
    thisLogger().error(message, e, *attachments.toTypedArray())
}

inline fun <reified T : Any> T.reportExceptionFromInstrumentationCompilation(
    e: Throwable,
    diagnostic: DiagnosticInstrumentationData,
) {
    // Cancellation is rethrown before anything is counted or logged.
    if (e is ProcessCanceledException) throw e

    // An incorrect fragment is the user's mistake. It is counted as INCORRECT_USER_CODE, and no
    // error is logged and no attachments are gathered.
    val isJustInvalidUserCode = e is IncorrectCodeFragmentException
    if (isJustInvalidUserCode) {
        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
            diagnostic.project,
            BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE,
            diagnostic.language
        )
        return
    }

    // Every other exception goes through the general overload with no outcome, the
    // INTERNAL_COMPILER_ERROR detail and the exception itself.
    reportInstrumentationProblem("Internal compiler error", e, diagnostic, null, BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR)
}
