// Stand-in of the IDE host, not its real API: pointers to syntax nodes; two pointers to one node are equal.
package com.intellij.psi

import com.intellij.openapi.project.Project

interface SmartPsiElementPointer<out E : PsiElement> {
  val element: E?
}

private data class ElementPointer<E : PsiElement>(override val element: E) : SmartPsiElementPointer<E>

class SmartPointerManager private constructor() {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = ElementPointer(element)

  companion object {
    private val instance = SmartPointerManager()

    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project): SmartPointerManager = instance
  }
}
