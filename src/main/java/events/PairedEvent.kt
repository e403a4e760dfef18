/*
 * Value holder pairing two arbitrary values with an integer index.
 */
package events

data class PairedEvent(val first: Any?, val second: Any?, val index: Int)
