// Stand-in for Firebase Auth, a sign-in service: no user is signed in unless a test's own call sets
// currentUser.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /**
     * Settable here, unlike Firebase, where only sign-in sets it.
     */
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String)
