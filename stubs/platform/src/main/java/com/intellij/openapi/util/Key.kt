// Stand-in of the IDE host, not its real API: typed keys and the user data they index.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  override fun toString() = name
}

open class UserDataHolderBase {
  private val userData = HashMap<Key<*>, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = synchronized(userData) { userData[key] as T? }

  fun <T> putUserData(key: Key<T>, value: T?) {
    synchronized(userData) { userData[key] = value }
  }
}

fun <T : Any> UserDataHolderBase.getOrCreateUserData(key: Key<T>, create: () -> T): T = synchronized(this) {
  getUserData(key) ?: create().also { putUserData(key, it) }
}
