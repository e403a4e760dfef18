/*
 * A value type carrying one integer index and compared by that index.
 */
package analytics

data class IndexedEvent(val index: Int)
