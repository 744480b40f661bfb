// Stand-in of the IDE host, not its real API: the owners of JDI requests.
package com.intellij.debugger.requests

import com.intellij.debugger.engine.DebugProcess
import com.sun.jdi.ReferenceType

/** Whoever created a request; the host hands the request's events to it. */
interface Requestor

interface ClassPrepareRequestor : Requestor {
  fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType)
}

interface RequestManager
