/*
 * Holds one untyped output; in tests it wraps a display that receives video dimensions.
 */
package video

class SizeRelay(val output: Any?)
