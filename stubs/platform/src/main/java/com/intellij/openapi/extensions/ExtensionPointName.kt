// Stand-in of the IDE host, not its real API: extensions are read from every META-INF/plugin.xml on the classpath.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  /** Instances of the classes registered under this point's name, in classpath and file order. */
  val extensionList: List<T> by lazy {
    val loader = ExtensionPointName::class.java.classLoader
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val extensions = root.getElementsByTagName("extensions")
      (0 until extensions.length).flatMap { i ->
        val block = extensions.item(i) as Element
        val prefix = block.getAttribute("defaultExtensionNs")
        val nodes = block.childNodes
        (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
          .filter { "$prefix.${it.tagName}" == name }
          .map {
            @Suppress("UNCHECKED_CAST")
            Class.forName(it.getAttribute("implementation"), true, loader).getDeclaredConstructor()
              .apply { isAccessible = true }.newInstance() as T
          }
      }
    }
  }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
