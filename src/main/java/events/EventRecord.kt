/*
 * EventRecord names a backend; EventContext wraps one arbitrary payload.
 */
package events

data class EventRecord(val backend: String)

data class EventContext(val payload: Any?)
