// Stand-in of the IDE host, not its real API: JDI lookups.
package com.intellij.debugger.engine;

import com.sun.jdi.*;

import java.util.List;

public final class DebuggerUtils {
  private DebuggerUtils() {
  }

  /** The method of that name (and JNI signature, when given) declared in the type, or null. */
  public static Method findMethod(ReferenceType type, String name, String signature) {
    List<Method> methods = signature == null ? type.methodsByName(name) : type.methodsByName(name, signature);
    return methods.isEmpty() ? null : methods.get(0);
  }

  public static Field findField(ReferenceType type, String name) {
    return type.fieldByName(name);
  }

  /** The detailMessage of a Throwable mirror, or null. */
  public static String tryExtractExceptionMessage(ObjectReference exception) {
    Field field = findField(exception.referenceType(), "detailMessage");
    Value message = field == null ? null : exception.getValue(field);
    return message instanceof StringReference ? ((StringReference)message).value() : null;
  }
}
