// Stand-in for Firebase Analytics, which no registry this project reaches serves: each logged
// event's name goes to the log instead of a server.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "Logged event: $name ${params ?: ""}")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val INSTANCE = FirebaseAnalytics()

        fun getInstance(context: Context) = INSTANCE
    }
}
