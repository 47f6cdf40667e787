// Stand-in for Firebase's FirebaseApp (a cloud service, not rebuilt here): initializeApp gives the
// default app object and nothing more.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val defaultApp = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = defaultApp
    }
}
