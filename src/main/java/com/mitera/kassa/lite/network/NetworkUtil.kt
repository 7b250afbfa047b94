/*
 * Reduces the active network reported by ConnectivityManager to one small integer, checking the
 * connection first and the network's type second.
 */
package com.mitera.kassa.lite.network

import android.content.Context
import android.net.ConnectivityManager

/**
 * Connection state as a number: 0 no connection, 1 Wi-Fi, 2 mobile, 3 any other connected
 * network (ethernet, VPN...).
 */
object NetworkUtil {

    const val TYPE_NOT_CONNECTED = 0
    private const val TYPE_WIFI = 1
    private const val TYPE_MOBILE = 2
    private const val TYPE_OTHER = 3

    @JvmStatic
    fun getConnectivityStatus(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, which counts as not
        // connected.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) {
            return TYPE_NOT_CONNECTED
        }
        // Only Wi-Fi and mobile get their own value; every other connected type falls to
        // TYPE_OTHER.
        return when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE -> TYPE_MOBILE
            else -> TYPE_OTHER
        }
    }

}
