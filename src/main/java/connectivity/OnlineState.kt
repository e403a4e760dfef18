/*
 * Two connectivity states, UNKNOWN and OFFLINE; there is no online value.
 */
package connectivity

enum class OnlineState { UNKNOWN, OFFLINE }
