// Stand-in of the IDE host, not its real API: the code fragment compiler. javac (javax.tools) compiles an expression into a class with
// "static <type of the expression> invoke(<the visible locals that the expression names>)".
package com.intellij.debugger.ui.impl.watch

import com.intellij.compiler.CompilerManagerImpl
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.openapi.compiler.ClassObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.source.tree.java.JavaPsiParser
import com.intellij.psi.util.PsiTreeUtil
import com.sun.source.tree.IdentifierTree
import com.sun.source.tree.VariableTree
import com.sun.source.util.JavacTask
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.URI
import javax.tools.*

class CompilingEvaluatorImpl private constructor(private val project: Project, private val context: PsiElement, private val className: String,
                                                 private val fragment: PsiCodeFragment) {
  private var callCode: String? = null

  class ExtractedData(val anchor: PsiElement)

  /** Compiles the fragment for the VM's Java release; the call code is known afterwards. */
  fun compile(version: JavaSdkVersion?): List<ClassObject>? {
    val expression = fragment.text.trim().removeSuffix(";")
    val method = context as? PsiMethod ?: PsiTreeUtil.getParentOfType(context, PsiMethod::class.java)
    val names = identifiers(expression)
    val parameters = method?.getVisibleLocals(context.textOffset).orEmpty().filter { it[1] in names }
    val imports = (fragment.imports + listOfNotNull(fragment.packageName.takeIf { it.isNotEmpty() }?.let { "import $it.*;" }) +
                   generateSequence(PsiTreeUtil.getParentOfType(context, PsiClass::class.java)) { PsiTreeUtil.getParentOfType(it, PsiClass::class.java) }
                     .mapNotNull { it.qualifiedName?.takeIf { name -> '.' in name }?.let { name -> "import $name.*;" } }).joinToString("\n")
    val parameterList = parameters.joinToString(", ") { "${it[0]} ${it[1]}" }
    val options = listOf("-g", "-proc:none", "--release", (version?.feature ?: 17).coerceIn(8, Runtime.version().feature()).toString(),
                         "-cp", project.getUserData(CLASS_PATH) ?: "")

    val probe = "$imports\npublic class $className { public static void invoke($parameterList) { var result = ($expression); } }"
    val type = expressionType(probe, options)
    val body = if (type == "void") "$expression;" else "return ($expression);"
    val source = "$imports\npublic class $className {\n  public static $type invoke($parameterList) {\n    $body\n  }\n}\n"
    val classes = javac(source, options, null)
    callCode = "${if (type == "void") "Object" else type} result = $className.invoke(${parameters.joinToString(", ") { it[1] }});"
    return classes
  }

  fun getCallCode(): TextWithImports = TextWithImportsImpl(callCode ?: error("The fragment is not compiled yet"))

  fun getLightMethodObjectExtractedData() = ExtractedData(context)

  private fun identifiers(expression: String): Set<String> {
    val (unit, _) = JavaPsiParser.parse("class Fragment { Object fragment = ($expression); }")
    val names = HashSet<String>()
    object : TreePathScanner<Unit?, Unit?>() {
      override fun visitIdentifier(node: IdentifierTree, p: Unit?): Unit? {
        names += node.name.toString()
        return null
      }
    }.scan(unit, null)
    return names
  }

  /** The erased type of the probe's "result", or "void" when the expression has no value. */
  private fun expressionType(probe: String, options: List<String>): String {
    var type: String? = null
    javac(probe, options) { task, units ->
      val trees = Trees.instance(task)
      object : TreePathScanner<Unit?, Unit?>() {
        override fun visitVariable(node: VariableTree, p: Unit?): Unit? {
          if (node.name.contentEquals("result")) type = trees.getTypeMirror(currentPath)?.let { task.types.erasure(it).toString() }
          return super.visitVariable(node, p)
        }
      }.scan(units, null)
    }
    return type ?: "void"
  }

  private fun javac(source: String, options: List<String>, analyze: ((JavacTask, List<com.sun.source.tree.CompilationUnitTree>) -> Unit)?): List<ClassObject> {
    val compiler = ToolProvider.getSystemJavaCompiler()
    val diagnostics = DiagnosticCollector<JavaFileObject>()
    val output = ArrayList<Pair<String, ByteArrayOutputStream>>()
    val fileManager = object : ForwardingJavaFileManager<StandardJavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
      override fun getJavaFileForOutput(location: JavaFileManager.Location?, name: String, kind: JavaFileObject.Kind, sibling: FileObject?) =
        object : SimpleJavaFileObject(URI.create("mem:///${name.replace('.', '/')}.class"), kind) {
          override fun openOutputStream(): OutputStream = ByteArrayOutputStream().also { output += name to it }
        }
    }
    val file = object : SimpleJavaFileObject(URI.create("string:///$className.java"), JavaFileObject.Kind.SOURCE) {
      override fun getCharContent(ignoreEncodingErrors: Boolean) = source
    }
    val task = compiler.getTask(null, fileManager, diagnostics, options, null, listOf(file)) as JavacTask
    val ok = if (analyze != null) {
      val units = task.parse().toList()
      task.analyze()
      val errors = diagnostics.diagnostics.filter { it.kind == Diagnostic.Kind.ERROR }
      // an expression without a value leaves "var result" without a type; that alone is no error
      if (errors.isEmpty()) analyze(task, units)
      errors.none { it.code != "compiler.err.cant.infer.local.var.type" }
    }
    else task.call()
    if (!ok) {
      throw IncorrectCodeFragmentException(diagnostics.diagnostics.filter { it.kind == Diagnostic.Kind.ERROR }
                                             .joinToString("\n") { it.getMessage(null) })
    }
    return output.map { (name, bytes) -> CompilerManagerImpl.CompiledClass(name.replace('.', '/') + ".class", name, bytes.toByteArray()) }
  }

  companion object {
    /** The debuggee's class path, kept on the project by the host. */
    @JvmField
    val CLASS_PATH = com.intellij.openapi.util.Key<String>("debuggee.class.path")

    /**
     * This stub always builds an evaluator and calls the fragment factory at once. The platform's
     * create gives null when its compiling evaluator is switched off, when there is no context, or
     * when extraction fails.
     */
    @JvmStatic
    fun create(project: Project, context: PsiElement, className: String, fragmentFactory: () -> PsiCodeFragment): CompilingEvaluatorImpl? =
      CompilingEvaluatorImpl(project, context, className, fragmentFactory())
  }
}
