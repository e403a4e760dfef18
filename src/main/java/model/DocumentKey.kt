/*
 * Identifies a document by its path string, and equality compares paths.
 */
package model

data class DocumentKey(val path: String)
