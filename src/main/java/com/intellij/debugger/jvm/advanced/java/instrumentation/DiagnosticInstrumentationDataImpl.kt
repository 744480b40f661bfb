/*
 * Stores the diagnostic values as given, except that one context element is resolved from a smart
 * pointer.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

class DiagnosticInstrumentationDataImpl(override val language: Language?,
                                        override val text: TextWithImports,
                                        override val project: Project,
                                        override val explicitContextElement: PsiElement?,
                                        private val contextElementPointer: SmartPsiElementPointer<PsiElement>?) : DiagnosticInstrumentationData {
  /**
   * Resolved inside a read action on every access; the result is null when no pointer was given or
   * the pointer no longer resolves to an element.
   */
  override val contextElementFromPointer: PsiElement?
    get() = runReadAction { contextElementPointer?.element }
}
