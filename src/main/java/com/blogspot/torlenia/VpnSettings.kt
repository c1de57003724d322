package com.blogspot.torlenia

import android.content.Context
import android.content.SharedPreferences

/**
 * The settings the VPN service reads itself, so that a service Android restarts reconnects from them.
 */
object VpnSettings {
    private const val PREFERENCES = "com.blogspot.ngtun.VPN_SETTINGS"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getUrl(context: Context): String = preferences(context).getString("url", "")!!

    fun setUrl(context: Context, url: String) {
        preferences(context).edit().putString("url", url).apply()
    }

    fun getAllowedApps(context: Context): String = preferences(context).getString("allowedApps", "")!!

    fun getDisallowedApps(context: Context): String = preferences(context).getString("disallowedApps", "")!!
}
