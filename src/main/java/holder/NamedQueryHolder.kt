package holder

import com.google.firebase.auth.FirebaseAuth
import io.flutter.plugins.firebase.auth.n_2
import time.AppContext
import user.AuthUser

/** Holds a lazily created manager; kind 19 is the persistent-cache index manager. */
class NamedQueryHolder(kind: Int, flag: Boolean) {
    var lock: Any? = null

    companion object {
        /**
         * Null when nobody is signed in.
         */
        fun currentUser(app: n_2): AuthUser? = FirebaseAuth.getInstance(AppContext.get(app.a)).currentUser
    }
}
