/*
 * A method name and its untyped arguments, exposed as plain fields to Java callers.
 */
package channel

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
