/*
 * Two list views of ViewListener items. ViewDocuments returns a fresh copy on each call, and
 * DocumentSetNative delegates List to a cast copy of an untyped list.
 */
package collect

import listeners.ViewListener

class ViewDocuments(private val items: List<ViewListener>) {
    fun documents() = items.toList()
}

class DocumentSetNative private constructor(items: List<ViewListener>) : List<ViewListener> by items {
    companion object {
        /**
         * Each element is cast here, so a non-ViewListener item throws at creation rather than on
         * a later read.
         */
        fun of(items: List<*>) = DocumentSetNative(items.map { it as ViewListener })
    }
}
