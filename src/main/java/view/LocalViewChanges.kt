/*
 * LocalViewChanges wraps a ViewStore, which pairs a ViewState with a replaceable ViewHost that
 * supplies period snapshots and a current uid.
 */
package view

import state.ViewState
import viewsource.ViewPeriod

class LocalViewChanges(val store: ViewStore)

class ViewStore(val state: ViewState, var view: ViewHost?)

interface ViewHost {
    fun snapshot(): List<ViewPeriod>
    fun currentUid(): Any?
}
