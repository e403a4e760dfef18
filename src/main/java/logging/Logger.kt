/*
 * Holds a process-wide volatile log level, which is WARN by default.
 */
package logging

enum class LogLevel { DEBUG, WARN }

object Logger {
    @Volatile
    var level = LogLevel.WARN
}
