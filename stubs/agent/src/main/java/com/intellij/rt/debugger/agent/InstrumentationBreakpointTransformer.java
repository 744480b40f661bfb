/*
 * A small stand-in for the IDE debugger's debuggee-side agent, written for this project.
 *
 * The debugger talks to this class through JDI breakpoints on its static methods and through the
 * isUnmutedState field. For every listed class that gets loaded, the agent asks the debugger for rows
 * (requestInstrumentedInfo), and at the first instruction of each row's line it inserts
 *     if (isUnmutedState) try { Fragment.entry(<named locals>); } catch (Throwable t) { reportIncorrectInstrumentation(t, id); }
 * Stack map frames are computed anew; a common superclass that cannot be loaded counts as Object.
 */
package com.intellij.rt.debugger.agent;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.AnalyzerAdapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.*;

public final class InstrumentationBreakpointTransformer implements ClassFileTransformer {
  private static final String SELF = "com/intellij/rt/debugger/agent/InstrumentationBreakpointTransformer";
  private static final String KEY_PREFIX = "instrumentation.breakpoint.class";

  /** Written by the debugger; the inserted code calls fragments only while it is true. */
  public static volatile boolean isUnmutedState = true;

  private static final ThreadLocal<int[]> FRAGMENT_DEPTH = new ThreadLocal<int[]>() {
    @Override protected int[] initialValue() { return new int[1]; }
  };

  // ---- protocol: the debugger puts breakpoints on these methods ----

  public static String[][] requestInstrumentedInfo(String slashClassName) { return new String[0][]; }

  public static void successfullyInstrumented(ClassLoader loader, int[] ids) { }

  public static void reportInstrumentationFailed(String message, int id) { }

  public static void reportIncorrectInstrumentation(String message, int id) { }

  public static void impossibleToInstrument(String message, int id) { }

  public static boolean isUnderBreakpointCheck() { return FRAGMENT_DEPTH.get()[0] > 0; }

  // ---- called by the inserted code around the fragment call ----

  public static void fragmentCallStarted() { FRAGMENT_DEPTH.get()[0]++; }

  public static void fragmentCallFinished() {
    int[] depth = FRAGMENT_DEPTH.get();
    if (depth[0] > 0) depth[0]--;
  }

  // ---- agent entry ----

  private final Set<String> classNames;

  private InstrumentationBreakpointTransformer(Set<String> classNames) { this.classNames = classNames; }

  public static void premain(String arg, Instrumentation inst) {
    Set<String> names = new HashSet<>();
    if (arg != null) {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(arg)) {
        properties.load(in);
      } catch (Throwable e) {
        properties.clear();
      }
      for (String key : properties.stringPropertyNames()) {
        String value = properties.getProperty(key).trim();
        if (key.startsWith(KEY_PREFIX) && !value.isEmpty()) names.add(value.replace('.', '/'));
      }
    }
    if (!names.isEmpty()) inst.addTransformer(new InstrumentationBreakpointTransformer(names));
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                          ProtectionDomain domain, byte[] bytes) {
    if (className == null || redefined != null || !classNames.contains(className)) return null;
    try {
      return instrument(loader, className, bytes);
    } catch (Throwable t) {
      return null;
    }
  }

  private static byte[] instrument(ClassLoader loader, String className, byte[] bytes) {
    String[][] info = requestInstrumentedInfo(className);
    if (info == null || info.length == 0) return null;
    List<Row> rows = new ArrayList<>();
    for (String[] raw : info) {
      Row row = Row.parse(raw);
      if (row != null && className.equals(raw[0])) rows.add(row);
    }
    List<Row> unreported = new ArrayList<>(rows);
    try {
      ClassReader reader = new ClassReader(bytes);
      Collector collector = new Collector();
      reader.accept(collector, ClassReader.EXPAND_FRAMES);
      List<Row> planned = new ArrayList<>();
      for (Row row : rows) {
        String problem = row.problem != null ? row.problem : collector.resolve(row);
        if (problem == null) {
          planned.add(row);
        } else {
          unreported.remove(row);
          impossibleToInstrument(problem, row.id);
        }
      }
      if (planned.isEmpty()) return null;
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
        @Override
        protected String getCommonSuperClass(String first, String second) {
          try {
            Class<?> a = Class.forName(first.replace('/', '.'), false, loader);
            Class<?> b = Class.forName(second.replace('/', '.'), false, loader);
            if (a.isAssignableFrom(b)) return first;
            if (b.isAssignableFrom(a)) return second;
            if (a.isInterface() || b.isInterface()) return "java/lang/Object";
            do { a = a.getSuperclass(); } while (!a.isAssignableFrom(b));
            return a.getName().replace('.', '/');
          } catch (Throwable e) {
            // the class being transformed, or one its loader cannot see without loading it
            return "java/lang/Object";
          }
        }
      };
      reader.accept(new Rewriter(writer, planned), ClassReader.SKIP_FRAMES);
      byte[] result = writer.toByteArray();
      int[] ids = new int[planned.size()];
      for (int i = 0; i < ids.length; i++) ids[i] = planned.get(i).id;
      successfullyInstrumented(loader, ids);
      return result;
    } catch (Throwable e) {
      for (Row row : unreported) reportInstrumentationFailed(String.valueOf(e), row.id);
      return null;
    }
  }

  /** One row of the debugger's table, plus what the first pass found out about it. */
  private static final class Row {
    int id, line, methodIndex = -1;
    String method, fragment, entry, descriptor, problem;
    String[] names;
    Type[] args;
    int[] slots;

    static Row parse(String[] raw) {
      if (raw == null || raw.length < 4 || raw[3] == null) return null;
      Row row = new Row();
      try {
        row.id = Integer.parseInt(raw[3].substring(raw[3].lastIndexOf('$') + 1));
      } catch (RuntimeException e) {
        return null;
      }
      try {
        row.method = raw[1];
        row.line = Integer.parseInt(raw[2].trim());
        row.fragment = raw[3].replace('.', '/');
        row.entry = raw[4];
        row.descriptor = raw[5];
        row.names = Arrays.copyOfRange(raw, 6, raw.length);
        row.args = Type.getArgumentTypes(row.descriptor);
        if (row.args.length != row.names.length) {
          row.problem = "entry descriptor " + row.descriptor + " does not match " + row.names.length + " parameter name(s)";
        }
      } catch (RuntimeException e) {
        row.problem = "malformed instrumentation row: " + e;
      }
      return row;
    }
  }

  private static final class Local {
    final String name, desc;
    final Label start, end;
    final int index;

    Local(String name, String desc, Label start, Label end, int index) {
      this.name = name; this.desc = desc; this.start = start; this.end = end; this.index = index;
    }
  }

  private static final class MethodInfo {
    final String name;
    final List<Integer> lines = new ArrayList<>();
    final List<Label> lineStarts = new ArrayList<>();
    final List<Boolean> emptyStack = new ArrayList<>();
    final List<Local> locals = new ArrayList<>();
    /** Labels in code order: a reader's labels carry no resolved offsets, so their order stands in for them. */
    final Map<Label, Integer> position = new HashMap<>();

    MethodInfo(String name) { this.name = name; }
  }

  /** First pass: line tables and local variable tables of all methods, in class file order. */
  private static final class Collector extends ClassVisitor {
    final List<MethodInfo> methods = new ArrayList<>();

    Collector() { super(Opcodes.ASM9); }

    private String owner;

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      owner = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodInfo info = new MethodInfo(name);
      methods.add(info);
      AnalyzerAdapter[] analyzer = new AnalyzerAdapter[1];
      analyzer[0] = new AnalyzerAdapter(owner, access, name, desc, new MethodVisitor(Opcodes.ASM9) {
        private int linesAtLabel;

        @Override public void visitLabel(Label label) {
          info.position.put(label, info.position.size());
          linesAtLabel = info.lines.size();
        }

        @Override public void visitLineNumber(int line, Label start) {
          info.lines.add(line);
          info.lineStarts.add(start);
          // a line that starts inside an expression has values on the stack, which a handler would drop
          info.emptyStack.add(analyzer[0].stack == null || analyzer[0].stack.isEmpty());
        }

        /** A frame at the label of a line start (it is read after the line numbers) tells the stack there. */
        @Override public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
          for (int i = linesAtLabel; i < info.lines.size(); i++) info.emptyStack.set(i, numStack == 0);
        }

        @Override public void visitLocalVariable(String n, String d, String s, Label start, Label end, int index) {
          info.locals.add(new Local(n, d, start, end, index));
        }
      });
      return analyzer[0];
    }

    /** Fills in the method index and local slots of the row; returns why it cannot be done, or null. */
    String resolve(Row row) {
      boolean methodSeen = false;
      for (int m = 0; m < methods.size() && row.methodIndex < 0; m++) {
        MethodInfo info = methods.get(m);
        if (!info.name.equals(row.method)) continue;
        methodSeen = true;
        int at = info.lines.indexOf(row.line);
        if (at < 0) continue;
        if (!info.emptyStack.get(at)) return "line " + row.line + " of " + row.method + " starts inside an expression";
        int offset = info.position.get(info.lineStarts.get(at));
        row.slots = new int[row.names.length];
        for (int i = 0; i < row.names.length; i++) {
          Local local = null;
          for (Local l : info.locals) {
            if (l.name.equals(row.names[i])
                && info.position.get(l.start) <= offset && offset < info.position.get(l.end)) {
              local = l;
              break;
            }
          }
          if (local == null) {
            return "local variable '" + row.names[i] + "' is not visible at line " + row.line + " of " + row.method;
          }
          if (Type.getType(local.desc).getOpcode(Opcodes.ILOAD) != row.args[i].getOpcode(Opcodes.ILOAD)) {
            return "local variable '" + row.names[i] + "' of type " + local.desc + " cannot be passed as " + row.args[i];
          }
          row.slots[i] = local.index;
        }
        row.methodIndex = m;
      }
      if (!methodSeen) return "method " + row.method + " not found";
      if (row.methodIndex < 0) return "no code at line " + row.line + " in method " + row.method;
      return null;
    }
  }

  /** Second pass: inserts the fragment calls at the chosen line starts. */
  private static final class Rewriter extends ClassVisitor {
    private final List<Row> rows;
    private int methodIndex;

    Rewriter(ClassVisitor next, List<Row> rows) {
      super(Opcodes.ASM9, next);
      this.rows = rows;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      Map<Integer, List<Row>> byLine = new HashMap<>();
      for (Row row : rows) {
        if (row.methodIndex != methodIndex) continue;
        List<Row> atLine = byLine.get(row.line);
        if (atLine == null) byLine.put(row.line, atLine = new ArrayList<>());
        atLine.add(row);
      }
      methodIndex++;
      return byLine.isEmpty() ? mv : new Inserter(mv, byLine);
    }

    /** Puts the fragment calls before the first instruction of each target line (after its label). */
    private final class Inserter extends MethodVisitor {
      private final Map<Integer, List<Row>> byLine;
      private final List<Row> pending = new ArrayList<>();

      private final Map<Row, Label[]> labels = new HashMap<>();

      Inserter(MethodVisitor next, Map<Integer, List<Row>> byLine) {
        super(Opcodes.ASM9, next);
        this.byLine = byLine;
      }

      /** The inserted handlers go first in the exception table, so that no handler of the method's own takes their exceptions. */
      @Override public void visitCode() {
        super.visitCode();
        for (List<Row> rowsAtLine : byLine.values()) {
          for (Row row : rowsAtLine) {
            Label[] l = {new Label(), new Label(), new Label()};
            labels.put(row, l);
            super.visitTryCatchBlock(l[0], l[1], l[2], "java/lang/Throwable");
          }
        }
      }

      @Override public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
        List<Row> rowsHere = byLine.remove(line);
        if (rowsHere != null) pending.addAll(rowsHere);
      }

      private void flush() {
        for (Row row : pending) {
          Label tryStart = labels.get(row)[0], tryEnd = labels.get(row)[1], handler = labels.get(row)[2], skip = new Label();
          super.visitFieldInsn(Opcodes.GETSTATIC, SELF, "isUnmutedState", "Z");
          super.visitJumpInsn(Opcodes.IFEQ, skip);
          super.visitLabel(tryStart);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "fragmentCallStarted", "()V", false);
          for (int i = 0; i < row.args.length; i++) super.visitVarInsn(row.args[i].getOpcode(Opcodes.ILOAD), row.slots[i]);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, row.fragment, row.entry, row.descriptor, false);
          int resultSize = Type.getReturnType(row.descriptor).getSize();
          if (resultSize > 0) super.visitInsn(resultSize == 2 ? Opcodes.POP2 : Opcodes.POP);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "fragmentCallFinished", "()V", false);
          super.visitLabel(tryEnd);
          super.visitJumpInsn(Opcodes.GOTO, skip);
          // catch (Throwable t): clear the flag, report, and let the original code go on
          super.visitLabel(handler);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "fragmentCallFinished", "()V", false);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", false);
          super.visitLdcInsn(row.id);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "reportIncorrectInstrumentation", "(Ljava/lang/String;I)V", false);
          super.visitLabel(skip);
        }
        pending.clear();
      }

      @Override public void visitInsn(int op) { flush(); super.visitInsn(op); }
      @Override public void visitIntInsn(int op, int operand) { flush(); super.visitIntInsn(op, operand); }
      @Override public void visitVarInsn(int op, int var) { flush(); super.visitVarInsn(op, var); }
      @Override public void visitTypeInsn(int op, String type) { flush(); super.visitTypeInsn(op, type); }
      @Override public void visitFieldInsn(int op, String o, String n, String d) { flush(); super.visitFieldInsn(op, o, n, d); }
      @Override public void visitMethodInsn(int op, String o, String n, String d, boolean itf) {
        flush();
        super.visitMethodInsn(op, o, n, d, itf);
      }
      @Override public void visitInvokeDynamicInsn(String n, String d, Handle bsm, Object... args) {
        flush();
        super.visitInvokeDynamicInsn(n, d, bsm, args);
      }
      @Override public void visitJumpInsn(int op, Label label) { flush(); super.visitJumpInsn(op, label); }
      @Override public void visitLdcInsn(Object value) { flush(); super.visitLdcInsn(value); }
      @Override public void visitIincInsn(int var, int increment) { flush(); super.visitIincInsn(var, increment); }
      @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        flush();
        super.visitTableSwitchInsn(min, max, dflt, labels);
      }
      @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        flush();
        super.visitLookupSwitchInsn(dflt, keys, labels);
      }
      @Override public void visitMultiANewArrayInsn(String desc, int dims) { flush(); super.visitMultiANewArrayInsn(desc, dims); }
    }
  }
}
