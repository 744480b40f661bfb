// Stand-in of the IDE host, not its real API: the syntax tree of a Java source, built with the
// JDK's own parser (com.sun.source) into the few element kinds that the plug-in reads.
package com.intellij.psi.impl.source.tree.java

import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.sun.source.tree.*
import com.sun.source.util.JavacTask
import com.sun.source.util.TreeScanner
import com.sun.source.util.Trees
import java.net.URI
import javax.tools.SimpleJavaFileObject
import javax.tools.ToolProvider

/**
 * Nodes exist only for the tree kinds the builder maps. Unlike the platform's syntax tree, there
 * are no token, whitespace or comment leaves, so children and findElementAt give the nearest such
 * node instead.
 */
abstract class PsiNode(private val project: Project, private val parent: PsiNode?, val start: Int, val end: Int) : PsiElement {
  val childList = ArrayList<PsiElement>()

  init {
    parent?.childList?.add(this)
  }

  override fun getProject() = project
  override fun getParent(): PsiElement? = parent
  override fun getChildren(): Array<PsiElement> = childList.toTypedArray()
  override fun getContainingFile(): PsiFile = parent?.containingFile ?: this as PsiFile
  override fun getText(): String = containingFile.text.substring(start, end)
  override fun getTextOffset() = start
  override fun toString() = "${javaClass.simpleName}(${text})"

  /** The deepest element whose text range holds the offset. */
  fun findElementAt(offset: Int): PsiNode? =
    if (offset < start || offset >= end) null
    else childList.firstNotNullOfOrNull { (it as PsiNode).findElementAt(offset) } ?: this
}

class PsiJavaFileImpl(project: Project, private val source: String, private val packageName: String,
                      private val imports: List<String>) : PsiNode(project, null, 0, source.length), PsiFile {
  override fun getText() = source
  override fun getPackageName() = packageName
  /**
   * Imports are plain statement strings here, while the platform's Java file exposes them as an
   * import list of elements.
   */
  override fun getImports() = imports
}

class PsiCodeFragmentImpl(project: Project, private val source: String, private val context: PsiElement?) :
  PsiNode(project, null, 0, source.length), PsiCodeFragment {
  override fun getText() = source
  override fun getContext() = context
  override fun getPackageName() = context?.containingFile?.packageName ?: ""
  override fun getImports() = context?.containingFile?.imports ?: emptyList()
}

class PsiClassImpl(project: Project, parent: PsiNode?, start: Int, end: Int, private val qualifiedName: String) :
  PsiNode(project, parent, start, end), PsiClass {
  /**
   * Local and anonymous classes also get a name here: the outer class's name, a dot, then the
   * simple name, which is empty for anonymous ones. The platform gives null for both.
   */
  override fun getQualifiedName() = qualifiedName
}

/** A declared local: visible from the end of its declaration to the end of its scope. */
class LocalDeclaration(val type: String, val name: String, val declarationEnd: Int, val scopeStart: Int, val scopeEnd: Int)

class PsiMethodImpl(project: Project, parent: PsiNode?, start: Int, end: Int, private val name: String) :
  PsiNode(project, parent, start, end), PsiMethod {
  val locals = ArrayList<LocalDeclaration>()
  override fun getName() = name
  override fun getVisibleLocals(offset: Int): List<Array<String>> =
    locals.filter { it.declarationEnd <= offset && offset in it.scopeStart until it.scopeEnd }.map { arrayOf(it.type, it.name) }
}

open class PsiStatementImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiNode(project, parent, start, end)

class PsiLocalVariableImpl(project: Project, parent: PsiNode?, start: Int, end: Int, private val name: String) :
  PsiNode(project, parent, start, end), PsiLocalVariable {
  var initializerNode: PsiExpression? = null
  override fun getName() = name
  override fun getInitializer() = initializerNode
}

open class PsiExpressionImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiNode(project, parent, start, end), PsiExpression

class PsiExpressionListImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiNode(project, parent, start, end), PsiExpressionList {
  override fun getExpressions() = childList.filterIsInstance<PsiExpression>().toTypedArray()
}

class PsiMethodCallExpressionImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiExpressionImpl(project, parent, start, end),
                                                                                             PsiMethodCallExpression {
  lateinit var methodExpressionNode: PsiReferenceExpression
  lateinit var argumentListNode: PsiExpressionList
  override fun getMethodExpression() = methodExpressionNode
  override fun getArgumentList() = argumentListNode
}

class PsiNewExpressionImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiExpressionImpl(project, parent, start, end),
                                                                                       PsiNewExpression {
  var argumentListNode: PsiExpressionList? = null
  override fun getArgumentList() = argumentListNode
}

class PsiIdentifierImpl(project: Project, parent: PsiNode?, start: Int, end: Int) : PsiNode(project, parent, start, end)

class PsiReferenceExpressionImpl(project: Project, parent: PsiNode?, start: Int, end: Int, private val referenceName: String) :
  PsiExpressionImpl(project, parent, start, end), PsiReferenceExpression {
  var qualifierNode: PsiExpression? = null
  var nameNode: PsiIdentifierImpl? = null

  /** The class name as written, when the reference names a class: "Foo" for the qualifier of "Foo.invoke". */
  val classNameText: String get() = text
  override fun getReferenceName() = referenceName
  override fun getReferenceNameElement() = nameNode
  override fun getQualifierExpression() = qualifierNode
}

object JavaPsiParser {
  private class Source(name: String, private val text: String) :
    SimpleJavaFileObject(URI.create("string:///$name"), javax.tools.JavaFileObject.Kind.SOURCE) {
    override fun getCharContent(ignoreEncodingErrors: Boolean) = text
  }

  fun parse(text: String, name: String = "Source.java"): Pair<CompilationUnitTree, Trees> {
    val task = ToolProvider.getSystemJavaCompiler().getTask(null, null, {}, listOf("-proc:none"), null, listOf(Source(name, text))) as JavacTask
    return task.parse().single() to Trees.instance(task)
  }

  fun parseFile(project: Project, text: String): PsiJavaFileImpl {
    val (unit, trees) = parse(text)
    val packageName = unit.packageName?.toString() ?: ""
    val file = PsiJavaFileImpl(project, text, packageName, unit.imports.map { it.toString().trim() })
    val builder = Builder(project, unit, trees)
    unit.typeDecls.forEach { builder.build(it, file, if (packageName.isEmpty()) "" else "$packageName.") }
    return file
  }

  /** Parses statements as a code fragment whose children are the statements' elements. */
  fun parseCodeFragment(project: Project, code: String, context: PsiElement?): PsiCodeFragmentImpl {
    val prefix = "class Fragment { void fragment() {\n"
    val (unit, trees) = parse(prefix + code + "\n}}")
    val fragment = PsiCodeFragmentImpl(project, code, context)
    val body = ((unit.typeDecls.single() as ClassTree).members.single { it is MethodTree } as MethodTree).body
    val builder = Builder(project, unit, trees, -prefix.length)
    body.statements.forEach { builder.build(it, fragment, "") }
    return fragment
  }

  private class Builder(val project: Project, val unit: CompilationUnitTree, trees: Trees, val shift: Int = 0) {
    private val positions = trees.sourcePositions
    private val scopes = ArrayList<Tree>()
    private var method: PsiMethodImpl? = null

    private fun start(tree: Tree) = positions.getStartPosition(unit, tree).toInt() + shift
    private fun end(tree: Tree) = positions.getEndPosition(unit, tree).toInt() + shift

    private fun directChildren(tree: Tree): List<Tree> {
      val out = ArrayList<Tree>()
      tree.accept(object : TreeScanner<Unit?, Unit?>() {
        override fun scan(tree: Tree?, p: Unit?): Unit? {
          if (tree != null) out += tree
          return null
        }
      }, null)
      return out
    }

    fun build(tree: Tree, parent: PsiNode, classPrefix: String): PsiNode {
      val s = start(tree)
      val e = end(tree)
      if (tree is ClassTree || tree is MethodTree || tree is BlockTree || tree is ForLoopTree || tree is EnhancedForLoopTree ||
          tree is LambdaExpressionTree || tree is CatchTree || tree is TryTree) scopes += tree
      val node: PsiNode = when (tree) {
        is ClassTree -> PsiClassImpl(project, parent, s, e, classPrefix + tree.simpleName).also { cls ->
          val outerMethod = method
          tree.members.forEach { build(it, cls, "${cls.qualifiedName}.") }
          method = outerMethod
        }
        is MethodTree -> PsiMethodImpl(project, parent, s, e, tree.name.toString()).also {
          method = it
          directChildren(tree).forEach { child -> build(child, it, classPrefix) }
        }
        is VariableTree -> {
          recordLocal(tree)
          // Every variable becomes a local variable node here, including parameters and fields,
          // whereas the platform gives parameters and fields their own element kinds; a method's
          // parameters hang directly off the method, and other variables sit under a statement
          // node.
          val statement = if (parent is PsiMethodImpl) parent else PsiStatementImpl(project, parent, s, e)
          PsiLocalVariableImpl(project, statement, s, e, tree.name.toString()).also { variable ->
            directChildren(tree).forEach { child ->
              val built = build(child, variable, classPrefix)
              if (child === tree.initializer) variable.initializerNode = built as? PsiExpression
            }
          }.let { if (statement is PsiMethodImpl) it else statement }
        }
        is MethodInvocationTree -> PsiMethodCallExpressionImpl(project, parent, s, e).also { call ->
          call.methodExpressionNode = build(tree.methodSelect, call, classPrefix) as PsiReferenceExpression
          call.argumentListNode = arguments(tree.arguments, call, end(tree.methodSelect), e, classPrefix)
        }
        is NewClassTree -> PsiNewExpressionImpl(project, parent, s, e).also { newExpression ->
          build(tree.identifier, newExpression, classPrefix)
          newExpression.argumentListNode = arguments(tree.arguments, newExpression, end(tree.identifier), e, classPrefix)
          tree.classBody?.let { build(it, newExpression, classPrefix) }
        }
        is MemberSelectTree -> PsiReferenceExpressionImpl(project, parent, s, e, tree.identifier.toString()).also { ref ->
          ref.qualifierNode = build(tree.expression, ref, classPrefix) as? PsiExpression
          ref.nameNode = PsiIdentifierImpl(project, ref, e - tree.identifier.length, e)
        }
        is IdentifierTree -> PsiReferenceExpressionImpl(project, parent, s, e, tree.name.toString()).also { ref ->
          ref.nameNode = PsiIdentifierImpl(project, ref, s, e)
        }
        else -> (if (tree is ExpressionTree) PsiExpressionImpl(project, parent, s, e) else PsiStatementImpl(project, parent, s, e)).also {
          directChildren(tree).forEach { child -> build(child, it, classPrefix) }
        }
      }
      scopes.remove(tree)
      return node
    }

    private fun arguments(args: List<ExpressionTree>, parent: PsiNode, start: Int, end: Int, classPrefix: String) =
      PsiExpressionListImpl(project, parent, start, end).also { list -> args.forEach { build(it, list, classPrefix) } }

    private fun recordLocal(tree: VariableTree) {
      val owner = method ?: return
      val scope = scopes.lastOrNull() ?: return
      if (scope is ClassTree) return
      val type = tree.type?.toString() ?: return
      owner.locals += LocalDeclaration(type, tree.name.toString(), end(tree), start(scope), end(scope))
    }
  }
}
