/*
 * Describes what is kept for instrumentation diagnostics: the fragment text, its language, the
 * project and two sources of a context element.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

interface DiagnosticInstrumentationData {
  val language: Language?
  val text: TextWithImports
  val project: Project
  val explicitContextElement: PsiElement?
  val contextElementFromPointer: PsiElement?
}
