/*
 * Two mutable flags for a call, cancelled and closed, both initially false.
 */
package status

class CallState {
    var cancelled = false
    var closed = false
}
