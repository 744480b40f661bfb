// Stand-in of the IDE host, not its real API: a map that holds its values weakly.
package com.intellij.util.containers

import java.lang.ref.WeakReference
import java.util.AbstractMap

object ContainerUtil {
  @JvmStatic
  fun <K, V : Any> createWeakValueMap(): MutableMap<K, V> = object : AbstractMap<K, V>() {
    private val map = HashMap<K, WeakReference<V>>()

    override fun get(key: K): V? = synchronized(map) { map[key]?.get() }

    override fun put(key: K, value: V): V? = synchronized(map) { map.put(key, WeakReference(value))?.get() }

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
      get() = synchronized(map) {
        map.entries.mapNotNullTo(LinkedHashSet()) { (k, ref) -> ref.get()?.let { java.util.AbstractMap.SimpleEntry(k, it) } }
      }
  }
}
