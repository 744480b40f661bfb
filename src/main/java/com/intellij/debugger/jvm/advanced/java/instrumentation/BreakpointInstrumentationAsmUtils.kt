/*
 * Rewrites a compiled fragment class with ASM so that one of its methods can be run through a
 * generated static entry method named fragmentEntry. Each public function reads the bytes and
 * copies every member unchanged through a ClassVisitor, which records the class name and the
 * descriptors it needs. In visitEnd it then appends a private static volatile isDisabled flag, the
 * entry method and an empty static breakpointHit(Throwable) method. The entry either tests a
 * boolean result and calls breakpointHit, or prints the result. Either way, any Throwable is
 * caught and handed to breakpointHit, and the rewritten bytes are returned with the entry's
 * descriptor.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import org.jetbrains.org.objectweb.asm.ClassReader
import org.jetbrains.org.objectweb.asm.ClassVisitor
import org.jetbrains.org.objectweb.asm.ClassWriter
import org.jetbrains.org.objectweb.asm.Label
import org.jetbrains.org.objectweb.asm.MethodVisitor
import org.jetbrains.org.objectweb.asm.Opcodes
import org.jetbrains.org.objectweb.asm.Type

/**
 * Name of the generated static method that receives null when the condition holds, or the
 * Throwable caught inside the entry.
 */
val breakpointHitMethodName = "breakpointHit"

val fragmentEntryMethodName = "fragmentEntry"

/**
 * Static void method with one Throwable parameter, so null is also an accepted argument.
 */
val breakpointHitDescriptor = "(Ljava/lang/Throwable;)V"

/**
 * Private static volatile boolean added to the class, starting as false; while it is true the
 * entry returns at once and runs nothing else.
 */
const val isBreakpointDisabledFieldName = "isDisabled"

/**
 * Variant for a fragment that is an instance method: the entry builds a new instance from the
 * constructor arguments and then calls the method on it. CONDITIONAL selects the check entry, and
 * every other kind gets the logging entry.
 */
fun adjustClassForInstrumentationConstructorAndCall(
    originalBytes: ByteArray,
    fragmentMethodName: String,
    instrumentationKind: InstrumentationKind,
): Pair<ByteArray, String> = adjustClassForInstrumentationConstructorAndCall(
    originalBytes,
    fragmentMethodName,
    true, // both entries pass a caught Throwable to breakpointHit
) { cv, descriptor, className, returnType, methodVisitor ->
    if (instrumentationKind == InstrumentationKind.CONDITIONAL) generateCheckMethod(cv, descriptor, className, methodVisitor)
    else generateLoggingMethod(cv, descriptor, className, returnType, methodVisitor)
}

private fun adjustClassForInstrumentationConstructorAndCall(
    originalBytes: ByteArray, conditionMethodName: String, needHitMethod: Boolean,
    wrapperEntryGenerator: (ClassVisitor, String, String, String, (MethodVisitor) -> Unit) -> Unit,
): Pair<ByteArray, String> {
    val classReader = ClassReader(originalBytes)
    // Passing the reader lets unchanged methods be copied. COMPUTE_FRAMES and COMPUTE_MAXS make
    // the writer derive frames and stack sizes for the generated branches and try/catch, so the
    // visitMaxs arguments below are recomputed.
    val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS)
    var classConstructorDescriptor: String? = null
    var methodDescriptor: String? = null
    lateinit var generatedDescriptor: String
    lateinit var className: String
    val classVisitor = object : ClassVisitor(Opcodes.ASM9, classWriter) {
        override fun visit(
            version: Int,
            access: Int,
            name: String?,
            signature: String?,
            superName: String?,
            interfaces: Array<out String>?
        ) {
            super.visit(version, access, name, signature, superName, interfaces)
            className = name ?: throw IllegalStateException("Class name is not found")
        }

        override fun visitMethod(
            access: Int,
            name: String,
            descriptor: String,
            signature: String?,
            exceptions: Array<String>?
        ): MethodVisitor? {
            // With several constructors, the descriptor of the last one visited is kept; the same
            // holds for overloads of the fragment method.
            if (name == "<init>") {
                classConstructorDescriptor = descriptor
            }
            if (name == conditionMethodName) {
                methodDescriptor = descriptor
            }
            return super.visitMethod(access, name, descriptor, signature, exceptions)
        }

        override fun visitEnd() {
            if (classConstructorDescriptor == null) throw IllegalStateException("Constructor is not found")
            if (methodDescriptor == null) throw IllegalStateException("Method $conditionMethodName is not found")
            // The entry method takes the constructor arguments followed by the method arguments
            val fromConstructor = classConstructorDescriptor!!.substring(1, classConstructorDescriptor!!.indexOf(")"))
            // For constructor (ILjava/lang/String;)V and method (J)Z, fromConstructor is
            // ILjava/lang/String;, fromMethod is J, returnType is Z and the entry descriptor is
            // (ILjava/lang/String;J)V.
            val closeBracketTypeIndex = methodDescriptor!!.indexOf(")")
            val fromMethod = methodDescriptor!!.substring(1, closeBracketTypeIndex)
            val returnType = methodDescriptor!!.substring(closeBracketTypeIndex + 1)
            generatedDescriptor = "($fromConstructor$fromMethod)V"
            // cv is the writer, so the generated members bypass this visitor. NEW and DUP followed
            // by INVOKESPECIAL leave one fresh instance as the receiver for INVOKEVIRTUAL. In the
            // example above, the int and String come from locals 0 and 1, usedVars is 2 and the
            // long is read from locals 2-3; the entry is static, so no slot holds this.
            wrapperEntryGenerator(cv, generatedDescriptor, className, returnType) { mv ->
                mv.visitTypeInsn(Opcodes.NEW, className)
                mv.visitInsn(Opcodes.DUP)

                val usedVars: Int = generateCall(
                    mv,
                    className,
                    "<init>",
                    classConstructorDescriptor!!,
                    Opcodes.INVOKESPECIAL,
                    0
                )
                generateCall(mv, className, conditionMethodName, methodDescriptor!!, Opcodes.INVOKEVIRTUAL, usedVars)
            }
            // The public wrapper always passes true, so breakpointHit, which the entry calls, is
            // added too.
            if (needHitMethod) generateBreakpointHitMethod(cv)
            super.visitEnd()
        }
    }
    // accept runs every visit before returning, so generatedDescriptor is set in visitEnd before
    // it is read; a missing constructor or method makes accept throw instead.
    classReader.accept(classVisitor, 0)
    return classWriter.toByteArray() to generatedDescriptor
}


/**
 * Variant for a fragment that is a static method: the entry takes exactly its parameters and calls
 * it directly.
 */
fun adjustClassForInstrumentation(
    originalBytes: ByteArray,
    fragmentMethodName: String,
    instrumentationKind: InstrumentationKind,
): Pair<ByteArray, String> =
    adjustClassForInstrumentation(
        originalBytes,
        fragmentMethodName,
        true, // both entries pass a caught Throwable to breakpointHit
    ) { cv, descriptor, className, returnType, methodVisitor ->
        if (instrumentationKind == InstrumentationKind.CONDITIONAL) generateCheckMethod(cv, descriptor, className, methodVisitor)
        else generateLoggingMethod(cv, descriptor, className, returnType, methodVisitor)
    }

private fun adjustClassForInstrumentation(
    originalBytes: ByteArray, conditionMethodName: String, needHitMethod: Boolean,
    wrapperEntryGenerator: (ClassVisitor, String, String, String, (MethodVisitor) -> Unit) -> Unit,
): Pair<ByteArray, String> {
    val classReader = ClassReader(originalBytes)
    val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS)
    lateinit var className: String
    var conditionMethodDescriptor: String? = null
    var checkMethodDescriptor: String? = null
    var returnType: String? = null
    val classVisitor = object : ClassVisitor(Opcodes.ASM9, classWriter) {
        override fun visit(
            version: Int,
            access: Int,
            name: String?,
            signature: String?,
            superName: String?,
            interfaces: Array<out String>?
        ) {
            super.visit(version, access, name, signature, superName, interfaces)
            className = name ?: throw IllegalStateException("Class name is not found")
        }

        override fun visitMethod(
            access: Int,
            name: String,
            descriptor: String,
            signature: String?,
            exceptions: Array<String>?
        ): MethodVisitor? {
            if (name == conditionMethodName) {
                conditionMethodDescriptor = descriptor
                // For (IJ)Z the index is 4, giving returnType Z and checkMethodDescriptor (IJ)V.
                val returnTypeIndex = descriptor.indexOf(')') + 1
                returnType = descriptor.substring(returnTypeIndex)
                checkMethodDescriptor = "${descriptor.substring(0, returnTypeIndex)}V"
            }
            return super.visitMethod(access, name, descriptor, signature, exceptions)
        }

        override fun visitEnd() {
            if (conditionMethodDescriptor == null) throw IllegalStateException("Method $conditionMethodName is not found")
            if (checkMethodDescriptor == null) throw IllegalStateException("Method $conditionMethodName is not found")
            // Loads start at local 0 because the static entry has exactly the fragment's
            // parameters; INVOKESTATIC requires the fragment method to be static and leaves its
            // result on the stack for the generator.
            wrapperEntryGenerator(cv, checkMethodDescriptor!!, className, returnType!!) { mv ->
                generateCall(mv, className, conditionMethodName, conditionMethodDescriptor!!, Opcodes.INVOKESTATIC, 0)
            }
            if (needHitMethod) generateBreakpointHitMethod(cv)
            super.visitEnd()
        }
    }
    classReader.accept(classVisitor, 0)
    return classWriter.toByteArray() to checkMethodDescriptor!!
}

/**
 * Loads the arguments described by [callDescriptor] from locals starting at [startingIndex], emits the call
 * and returns the next free local index.
 */
internal fun generateCall(
    mv: MethodVisitor, className: String, methodName: String, callDescriptor: String, opCode: Int, startingIndex: Int,
): Int {
    val methodType = Type.getMethodType(callDescriptor)
    val argumentTypes = methodType.argumentTypes
    var varIndex = startingIndex
    // getOpcode(ILOAD) picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD per type, and long and double
    // take two slots. For (JI)V from index 0, this emits LLOAD 0 and ILOAD 2 and returns 3.
    argumentTypes.forEach { argType ->
        mv.visitVarInsn(argType.getOpcode(Opcodes.ILOAD), varIndex)
        varIndex += argType.size
    }
    mv.visitMethodInsn(
        opCode,
        className,
        methodName, callDescriptor, false
    )
    return varIndex
}

private fun generateCheckMethod(
    cv: ClassVisitor,
    descriptor: String,
    className: String,
    callGenerator: (MethodVisitor) -> Unit
) {
    // The ConstantValue of 0 makes the flag start as false.
    val fieldVisitor = cv.visitField(
        Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_VOLATILE,
        isBreakpointDisabledFieldName,
        "Z",
        null,
        0
    )
    fieldVisitor.visitEnd()
    val mv = cv.visitMethod(
        Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC,
        fragmentEntryMethodName,
        descriptor,
        null,
        null
    )
    mv.visitCode()

    val returnLabel = Label()
    mv.visitFieldInsn(Opcodes.GETSTATIC, className, isBreakpointDisabledFieldName, "Z")
    // A set flag jumps straight to the final RETURN, skipping both the fragment and breakpointHit.
    mv.visitJumpInsn(Opcodes.IFNE, returnLabel)
    val startTry = Label()
    val endTry = Label()
    val catchBlock = Label()
    // The handler covers only the fragment call; the IFEQ test and the breakpointHit(null) call
    // lie after endTry, outside it.
    mv.visitTryCatchBlock(startTry, endTry, catchBlock, "java/lang/Throwable")

    mv.visitLabel(startTry)
    callGenerator(mv)
    mv.visitLabel(endTry)
    // Condition is false: skip the breakpoint hit
    mv.visitJumpInsn(Opcodes.IFEQ, returnLabel)
    // IFEQ relies on the call leaving an int-sized value such as a boolean; a nonzero result falls
    // through to here, and breakpointHit receives null.
    mv.visitInsn(Opcodes.ACONST_NULL)
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        className,
        breakpointHitMethodName, breakpointHitDescriptor, false
    )
    mv.visitLabel(returnLabel)
    mv.visitInsn(Opcodes.RETURN)

    // An exception thrown while evaluating the condition is passed to the breakpoint hit method
    mv.visitLabel(catchBlock)
    // On entry to the handler the JVM pushes the caught Throwable, which becomes breakpointHit's
    // argument.
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        className,
        breakpointHitMethodName, breakpointHitDescriptor, false
    )
    mv.visitInsn(Opcodes.RETURN)
    mv.visitMaxs(0, 0)
    mv.visitEnd()
}

/**
 * The body only returns, and the writer recomputes the visitMaxs values.
 */
internal fun generateBreakpointHitMethod(cv: ClassVisitor) {
    val mv = cv.visitMethod(
        Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC,
        breakpointHitMethodName,
        breakpointHitDescriptor,
        null,
        null
    )

    mv.visitCode()
    mv.visitInsn(Opcodes.RETURN)
    mv.visitMaxs(1, 1)
    mv.visitEnd()
}

private fun generateLoggingMethod(
    cv: ClassVisitor,
    descriptor: String,
    className: String,
    returnType: String,
    callGenerator: (MethodVisitor) -> Unit
) {
    val fieldVisitor = cv.visitField(
        Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_VOLATILE,
        isBreakpointDisabledFieldName,
        "Z",
        null,
        0
    )
    fieldVisitor.visitEnd()
    val mv = cv.visitMethod(
        Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC,
        fragmentEntryMethodName,
        descriptor, null, null
    )
    mv.visitCode()

    val returnLabel = Label()
    mv.visitFieldInsn(Opcodes.GETSTATIC, className, isBreakpointDisabledFieldName, "Z")
    mv.visitJumpInsn(Opcodes.IFNE, returnLabel)
    val startTry = Label()
    val endTry = Label()
    val catchBlock = Label()
    // Here the try range spans the call, the string conversion and println, so an exception from
    // the result's toString is also caught.
    mv.visitTryCatchBlock(startTry, endTry, catchBlock, "java/lang/Throwable")

    mv.visitLabel(startTry)
    callGenerator(mv)

    // Convert the call result to a string and print it
    if (returnType == "V") {
        mv.visitLdcInsn("void")
    } else {
        // Byte and short results are already ints on the operand stack, so they use valueOf(int).
        // Objects and arrays use valueOf(Object), which yields "null" for null, and a J result
        // calls valueOf(J).
        val valueOfDescriptor = when (returnType) {
            "Z" -> "(Z)Ljava/lang/String;"
            "B" -> "(I)Ljava/lang/String;"
            "S" -> "(I)Ljava/lang/String;"
            "I" -> "(I)Ljava/lang/String;"
            "J" -> "(J)Ljava/lang/String;"
            "F" -> "(F)Ljava/lang/String;"
            "D" -> "(D)Ljava/lang/String;"
            "C" -> "(C)Ljava/lang/String;"
            else -> "(Ljava/lang/Object;)Ljava/lang/String;"
        }
        mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            "java/lang/String",
            "valueOf",
            valueOfDescriptor,
            false
        )
    }

    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;")
    // System.out is pushed above the string, and SWAP moves the stream beneath it as println's
    // receiver; both are single-slot references, as SWAP needs.
    mv.visitInsn(Opcodes.SWAP)
    mv.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/io/PrintStream",
        "println",
        "(Ljava/lang/String;)V",
        false
    )

    // endTry and returnLabel mark the same point, so the normal path and the disabled path share
    // one RETURN, and the handler follows it.
    mv.visitLabel(endTry)
    mv.visitLabel(returnLabel)
    mv.visitInsn(Opcodes.RETURN)
    mv.visitLabel(catchBlock)
    // The caught Throwable is passed to breakpointHit, and nothing is printed on this path.
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        className,
        breakpointHitMethodName,
        breakpointHitDescriptor,
        false
    )
    mv.visitInsn(Opcodes.RETURN)

    mv.visitMaxs(0, 0)
    mv.visitEnd()
}
