// Stand-in for Firebase Analytics (not served here): keeps each logged event, name and parameters,
// where a test can read it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    companion object {
        private val instance = FirebaseAnalytics()
        val events = ArrayList<Pair<String, Bundle?>>()

        fun getInstance(context: Context) = instance
    }
}
