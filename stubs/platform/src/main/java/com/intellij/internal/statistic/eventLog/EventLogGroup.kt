// Stand-in of the IDE host, not its real API: the statistics event log. Each logged event is recorded and printed to stderr.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** One logged event: its group, its id and the value of each field by name. */
data class LoggedEvent(val group: String, val event: String, val project: Project?, val fields: Map<String, Any?>)

class EventLogGroup(val id: String, val version: Int, val description: String? = null) {
  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>,
                                 description: String? = null): EventId3<T1, T2, T3> = EventId3(this, eventId, field1, field2, field3)

  companion object {
    /** Every event logged since the host started, in order. */
    @JvmStatic
    val loggedEvents: MutableList<LoggedEvent> = CopyOnWriteArrayList()

    @JvmStatic
    fun record(event: LoggedEvent) {
      loggedEvents += event
      System.err.println("[statistics] ${event.group}/${event.event} ${event.fields}")
    }
  }
}
