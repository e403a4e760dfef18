/*
 * Single-method callback that receives a loaded Typeface.
 */
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onTypeface(typeface: Typeface)
}
