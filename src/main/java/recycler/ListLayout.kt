/*
 * Layout helpers over a ViewGroup. ListLayoutManager reads size, padding and children live from
 * the wrapped view, ChildBoundsCallback abstracts child and parent edges, and ListLayoutParams
 * adds a decoration inset rectangle to margin params.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface ChildBoundsCallback {
    fun getChildEnd(view: View): Int

    fun getChildStart(view: View): Int

    fun getParentEnd(): Int

    fun getParentStart(): Int

    fun getChildAt(index: Int): View?
}

class ListLayoutManager(private val recyclerView: ViewGroup) {
    val layoutWidth: Int
        get() = recyclerView.width
    val paddingLeft: Int
        get() = recyclerView.paddingLeft
    val paddingRight: Int
        get() = recyclerView.paddingRight

    fun getChildAt(index: Int): View? = recyclerView.getChildAt(index)
}

class ListLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    val decorInsets = Rect()
}
