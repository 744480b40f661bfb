// Stand-in of the IDE host, not its real API: read actions run inline, the stand-in has a single model thread.
package com.intellij.openapi.application

import java.util.concurrent.Callable

fun <T> runReadAction(action: () -> T): T = action()

class ReadAction<T> private constructor(private val callable: Callable<T>) {
  fun executeSynchronously(): T = callable.call()

  companion object {
    @JvmStatic
    fun <T> nonBlocking(callable: Callable<T>): ReadAction<T> = ReadAction(callable)
  }
}

class Application {
  /** The host's internal mode: error reports carry source attachments only when it is on. */
  @Volatile
  var isInternal: Boolean = false
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
