// Stand-in of the IDE host, not its real API: typed fields of statistics events.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.LoggedEvent
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String)

class EnumEventField<E : Enum<*>>(name: String) : EventField<E>(name)

class PrimitiveEventField<T>(name: String) : EventField<T>(name)

object EventFields {
  inline fun <reified E : Enum<*>> Enum(name: String): EnumEventField<E> = EnumEventField(name)

  @JvmField
  val Language = PrimitiveEventField<com.intellij.lang.Language?>("lang")
}

class EventId3<T1, T2, T3>(private val group: EventLogGroup, private val eventId: String,
                           private val field1: EventField<T1>, private val field2: EventField<T2>, private val field3: EventField<T3>) {
  fun log(project: Project?, value1: T1, value2: T2, value3: T3) {
    // Values are stored as passed, without the platform's conversion of enums and languages to
    // logged strings.
    EventLogGroup.record(LoggedEvent(group.id, eventId, project, linkedMapOf(field1.name to value1, field2.name to value2, field3.name to value3)))
  }
}
