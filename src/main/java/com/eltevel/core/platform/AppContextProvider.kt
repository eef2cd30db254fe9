/*
 * Wraps a Context and reads the device's Android ID from secure settings.
 */
package com.eltevel.core.platform

import android.content.Context
import android.provider.Settings

class AppContextProvider(val context: Context) {

    fun getAndroidId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
