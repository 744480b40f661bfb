/*
 * Compiles two small Java classes in memory, rewrites them with adjustClassForInstrumentation or
 * adjustClassForInstrumentationConstructorAndCall, and calls the added static entry by reflection.
 * S has a static invoke that appends its arguments to the static seen field. C keeps a constructor
 * argument and appends it with the argument of its instance invoke. Both throw on a negative
 * argument. The tests check argument order, what logging prints, the disabled flag, that
 * exceptions stay inside the entry, and the error for an absent method.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationKind.CONDITIONAL
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationKind.LOGGING
import org.jetbrains.org.objectweb.asm.Type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URI
import javax.tools.*

class BreakpointInstrumentationAsmUtilsTest {
  companion object {
    /**
     * S.invoke returns a > 0, and note returns void, so logging can be checked on both a value and
     * no value.
     */
    val static = compile("S", """public class S { public static String seen = "";
      public static boolean invoke(int a, String b) { seen += a + b; if (a < 0) throw new RuntimeException(); return a > 0; }
      public static void note(String s) { seen += s; } }""")
    val ctor = compile("C", """public class C { public static String seen = ""; int x;
      public C(int x) { this.x = x; }
      public int invoke(int y) { seen += x + "," + y; if (y < 0) throw new RuntimeException(); return x * 10 + y; } }""")

    /**
     * The file manager routes every class file javac writes into one stream, so each source here
     * declares exactly one class.
     */
    fun compile(name: String, src: String): ByteArray {
      val out = ByteArrayOutputStream()
      val javac = ToolProvider.getSystemJavaCompiler()
      val files = object : ForwardingJavaFileManager<JavaFileManager>(javac.getStandardFileManager(null, null, null)) {
        override fun getJavaFileForOutput(l: JavaFileManager.Location, n: String, k: JavaFileObject.Kind, s: FileObject?) =
          object : SimpleJavaFileObject(URI("mem:/$n.class"), k) { override fun openOutputStream() = out }
      }
      val source = object : SimpleJavaFileObject(URI("mem:/$name.java"), JavaFileObject.Kind.SOURCE) {
        override fun getCharContent(ignore: Boolean) = src
      }
      // check throws IllegalStateException when javac reports a compilation error.
      check(javac.getTask(null, files, null, null, null, listOf(source)).call())
      return out.toByteArray()
    }
  }

  /** Rewrites the fragment, defines it in a fresh loader and gives a call of its fragmentEntry that returns stdout. */
  private fun entry(kind: InstrumentationKind, withCtor: Boolean, method: String = "invoke", disabled: Boolean = false): Pair<Class<*>, (Array<Any?>) -> String> {
    // Both variants give the rewritten bytes and the descriptor of the entry they added.
    val (bytes, descriptor) = if (withCtor) adjustClassForInstrumentationConstructorAndCall(ctor, method, kind)
    else adjustClassForInstrumentation(static, method, kind)
    // A loader with a null parent defines a fresh copy of the class on each call, so every test
    // starts with an empty seen field.
    val cls = object : ClassLoader(null) { fun define() = defineClass(null, bytes, 0, bytes.size) }.define()
    // The disabled flag is written before any call, whatever the field's visibility.
    cls.getDeclaredField(isBreakpointDisabledFieldName).apply { isAccessible = true }.setBoolean(null, disabled)
    // single fails unless the rewriting added exactly one method with the entry name.
    val m = cls.methods.single { it.name == fragmentEntryMethodName }
    assertEquals(descriptor, Type.getMethodDescriptor(m))
    return cls to { args ->
      val buf = ByteArrayOutputStream()
      val old = System.out
      System.setOut(PrintStream(buf, true))
      // System.out is restored even when invoke throws, so a failing call cannot leave output
      // captured.
      try { m.invoke(null, *args) } finally { System.setOut(old) }
      // trim drops println's line end, so a call that prints nothing gives an empty string.
      buf.toString().trim()
    }
  }

  private fun seen(cls: Class<*>) = cls.getField("seen").get(null)

  @Test
  fun `arguments reach the fragment in order and logging prints the result`() {
    // CONDITIONAL prints nothing. LOGGING prints the result: S with 3 gives 3 > 0, which is true,
    // and C built with 4 and called with 2 gives 4 * 10 + 2 = 42.
    for ((kind, printed) in listOf(CONDITIONAL to listOf("", ""), LOGGING to listOf("true", "42"))) {
      val (s, callS) = entry(kind, false)
      assertEquals(printed[0], callS(arrayOf(3, "b")))
      assertEquals("3b", seen(s))
      val (c, callC) = entry(kind, true)
      assertEquals(printed[1], callC(arrayOf(4, 2)))
      assertEquals("4,2", seen(c))
    }
    val (v, callV) = entry(LOGGING, false, "note")
    // Logging a void method prints the word void.
    assertEquals("void", callV(arrayOf("n")))
    assertEquals("n", seen(v))
  }

  @Test
  fun `disabled entry skips the fragment`() {
    for (kind in InstrumentationKind.values()) for (withCtor in listOf(false, true)) {
      val (cls, call) = entry(kind, withCtor, disabled = true)
      // With the flag set, the entry neither prints nor runs the method, so seen stays empty.
      assertEquals("", call(if (withCtor) arrayOf(4, 2) else arrayOf(3, "b")))
      assertEquals("", seen(cls))
    }
  }

  @Test
  fun `exception in the fragment does not escape the entry`() {
    for (kind in InstrumentationKind.values()) {
      // An escaping exception would reach the test wrapped by Method.invoke. Returning empty
      // output shows the entry kept the throw from -1 inside.
      assertEquals("", entry(kind, false).second(arrayOf(-1, "b")))
      assertEquals("", entry(kind, true).second(arrayOf(4, -1)))
    }
  }

  @Test
  fun `missing fragment method fails`() {
    // Both variants throw IllegalStateException when no method of the given name exists.
    assertThrows<IllegalStateException> { adjustClassForInstrumentation(static, "absent", CONDITIONAL) }
    assertThrows<IllegalStateException> { adjustClassForInstrumentationConstructorAndCall(ctor, "absent", LOGGING) }
  }
}
