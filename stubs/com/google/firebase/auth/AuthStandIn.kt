// Stand-in for the Firebase Auth SDK: signed-in users and their ID tokens, in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import time.AppContext
import user.AuthUser

class FirebaseAuth {
    var currentUser: AuthUser? = null
    private var tokenVersion = 1

    @Synchronized
    fun i(user: AuthUser, forceRefresh: Boolean): Task<String> {
        if (user != currentUser) return Tasks.forException(IllegalStateException("User is not signed in."))
        // Refresh only bumps a local counter; real Firebase Auth requests a new signed token.
        if (forceRefresh) tokenVersion++
        return Tasks.forResult("${user.uid}.$tokenVersion")
    }

    companion object {
        private val instances = HashMap<AppContext, FirebaseAuth>()

        fun getInstance(app: AppContext) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
