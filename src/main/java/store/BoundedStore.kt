/*
 * Holds only a fixed capacity, exposed to Java as a field.
 */
package store

class BoundedStore(@JvmField val capacity: Int)
