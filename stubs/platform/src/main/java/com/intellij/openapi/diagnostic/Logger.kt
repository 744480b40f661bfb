// Stand-in of the IDE host, not its real API: a logger that prints to stderr.
package com.intellij.openapi.diagnostic

interface ControlFlowException

class Attachment(val path: String, val content: String) {
  var isIncluded: Boolean = false
}

class Logger(private val category: String) {
  fun warn(message: String) = print("WARN", message, null)

  fun error(message: String) = print("ERROR", message, null)

  fun error(message: String, e: Throwable?, vararg attachments: Attachment) {
    print("ERROR", message, e)
    attachments.forEach { System.err.println("  attachment ${it.path}:\n${it.content}") }
  }

  private fun print(level: String, message: String, e: Throwable?) {
    System.err.println("[$level] $category: $message")
    e?.printStackTrace()
  }

  companion object {
    /**
     * The category here is the bare class name, whereas the platform's getInstance(Class) prefixes
     * it with '#'.
     */
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
