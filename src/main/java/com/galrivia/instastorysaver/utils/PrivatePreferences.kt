/*
 * Opens one named SharedPreferences file in mode 0 and exposes it to callers as read-only.
 */
package com.galrivia.instastorysaver.utils

import android.content.Context
import android.content.SharedPreferences

class PrivatePreferences(context: Context){
    private var privateMode: Int = 0
    private val prefName = "appcenter-app-private"
    var preferences: SharedPreferences = context.getSharedPreferences(prefName, privateMode)
        private set
}
