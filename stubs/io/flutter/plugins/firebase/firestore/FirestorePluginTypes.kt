// Stand-in for the Flutter Firestore plugin's message types and its instance cache.
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import firebase.AppInstance

// The schedule callback: a(null) once the event is stored, a(error) when scheduling fails.
fun interface p_2 {
    fun a(error: Exception?)
}

class r_2(val a: String, val c: String = "(default)")

class o_2(val a: Boolean?, val b: List<List<String>>?)

class n_2(val a: String, val b: Map<Any?, Any?>?, val c: o_2, val d: Source?, val e: DocumentSnapshot.ServerTimestampBehavior?)

class D_2(val a: F_2?, val b: String?, val c: Map<Any?, Any?>?, val d: o_2?)

enum class F_2 { DELETE_TYPE, UPDATE, SET, GET }

enum class u_2 { DELETE_ALL_INDEXES, ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION }

class g {
    // Event stream handlers by channel name; f() cancels and forgets them.
    val handlers = HashMap<String, Any>()

    fun f() = handlers.clear()

    companion object {
        val Y = HashMap<FirebaseFirestore, Any>()

        fun a(app: r_2): FirebaseFirestore = synchronized(Y) {
            Y.keys.firstOrNull { it.d == app.a && it.c == app.c }
                ?: FirebaseFirestore(AppInstance.getInstance(app.a).context, app.c, app.a).also { Y[it] = app }
        }
    }
}
