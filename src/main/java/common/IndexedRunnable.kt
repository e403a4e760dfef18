package common

/**
 * This is the same class under another name, not a new type.
 */
typealias IndexedRunnable = dispatch.DispatchRunnable

object TraceNames {
    // Trace section names are limited to 127 characters.
    fun sectionName(name: String) = name.take(127)
}
