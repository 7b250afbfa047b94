/*
 * Checks whether the installed app is older than the newest version the server reports, then tells
 * an optional callback and posts an update notification when it is. The installed version comes
 * from the package manager, and the newest version code comes asynchronously from
 * UpdateWatcherReqManager. The shared instance keeps the last server answer in mNewVersionCode, so
 * a later check first replays that cached result without logging and then asks the server again,
 * which can reach the callback twice. It also compares dotted version strings and opens the app's
 * store page.
 */
package com.mitera.kassa.lite.app.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.mitera.kassa.lite.app.notification.AppNotificator
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.queue.RequestData

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateWatcher {

    /**
     * Stays -1 until the server has answered once; any value above 0 is a cached server version
     * code.
     */
    private var mNewVersionCode = -1

    companion object {

        private val LOGGER: Logger = LoggerFactory.getLogger(UpdateWatcher::class.java)

        private var watcher: UpdateWatcher? = null

        /**
         * Creates the single instance on first use, so the cached version code is shared by every
         * caller.
         */
        @JvmStatic
        fun getInstance(): UpdateWatcher {
            if(watcher == null)
                watcher = UpdateWatcher()

            return watcher!!
        }

        /**
         * Fallback values returned when the package info cannot be read; only this class can
         * change them.
         */
        @JvmStatic
        var UNKNOWN_VERSION_NAME: String = "unknown"
            private set
        @JvmStatic
        var UNKNOWN_VERSION_CODE: Int = -1
            private set
    }

    /**
     * Flags 0 asks for no extra package details; a missing package is logged and gives null.
     */
    private fun getPackageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            LOGGER.warn("Cannot get package info", e)
            null
        }
    }

    /**
     * Retrieve the current version name
     *
     * @param context The app context
     * @return the current version name or UNKNOWN_VERSION_NAME if the version name not been found
     */
    fun getCurrentVersionName(context: Context): String {
        // The elvis return hands back UNKNOWN_VERSION_NAME when either the package info or its
        // versionName is null.
        return this.getPackageInfo(context)?.versionName ?: return UNKNOWN_VERSION_NAME
    }

    /**
     * Retrieve the current version code
     *
     * @param context The app context
     * @return the current version code or UNKNOWN_VERSION_CODE if the version code not been found
     */
    fun getCurrentVersionCode(context: Context): Int {
        return this.getPackageInfo(context)?.versionCode ?: return UNKNOWN_VERSION_CODE
    }

    fun checkForNewVersion(context: Context, callback: UpdateWatcherCallback?) {

        // For current code 5 and server code 7 the callback gets true and a notification is
        // posted; for 7 and 7 it gets false and nothing is posted. An unreadable current version
        // reaches neither.
        val mPostVersionResult: (Boolean, Int) -> Unit = { verbose: Boolean, newVersionCode: Int ->
            val currentVersionCode = getCurrentVersionCode(context)
            if (currentVersionCode == UNKNOWN_VERSION_CODE) {
                if (verbose) LOGGER.warn("Could not found the current version name")
            } else if (currentVersionCode < newVersionCode) {
                if (verbose) LOGGER.info("Current version is outdated: c:$currentVersionCode  vs n:$newVersionCode")
                callback?.currentAppVersionDeprecated(true, currentVersionCode, newVersionCode)
                buildUpdateNotification(context, newVersionCode.toString())
            } else {
                if (verbose) LOGGER.info("Current version up to date: c:$currentVersionCode  vs n:$newVersionCode")
                callback?.currentAppVersionDeprecated(false, currentVersionCode, newVersionCode)
            }
        }

        // Replays the last known server answer at once, with logging off, before the new request
        // completes.
        if(mNewVersionCode > 0) {
            mPostVersionResult(false, mNewVersionCode)
        }

        UpdateWatcherReqManager.getInstance().newRequest(context, object: RequestData {
                override fun getRequestParams(): Map<String, String> =
                    mapOf("application" to "kassalite", "platform" to "android")
            },
            object: RequestCallback<Int> {
                override fun onSuccess(newVersionCode: Int) {
                    // Stores the answer before reporting it, so the next check can replay it.
                    mNewVersionCode = newVersionCode
                    mPostVersionResult(true, newVersionCode)
                }

                // Errors and failures end the check without calling the callback.
                override fun onError(errorRes: ReqBadResponse) {}
                override fun onFailed(failedRes: ReqBadResponse) {}
            })
    }

    fun compareVersions(va: String, vb: String): Int {
        // The numbers between the dots are compared in turn as numbers, a missing one counting as 0,
        // so "1.10" is newer than "1.9" and "1.2.0" equals "1.2".
        fun numbers(version: String) = Regex("\\d+").findAll(version).map { it.value.toLong() }.toList()
        // Only digit runs are kept, so "v2-beta3" gives the numbers 2 and 3 and any other text is
        // ignored.
        val a = numbers(va)
        val b = numbers(vb)
        for (i in 0 until maxOf(a.size, b.size)) {
            val c = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        return 0
    }

    private fun buildUpdateNotification(context: Context, newVersion: String) {
        val nManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed ID means each new update notification replaces the one already shown.
        val notificationId = 12344
        // Notification channels exist only from Android O.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this again with the same channel ID does not add a second channel.
            nManager.createNotificationChannel(
                NotificationChannel(AppNotificator.CHANNEL_ID_APP_UPDATES,
                    AppNotificator.CHANNEL_NAME_APP_UPDATES, NotificationManager.IMPORTANCE_HIGH))
        }
        nManager.notify(notificationId, AppNotificator.getAppUpdateNotification(context, notificationId, newVersion))
    }

    /**
     * Opens the store app for this package and falls back to the store's web page when no app
     * handles the market scheme.
     */
    fun appUpdateRequest(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${context.packageName}")))

        } catch(e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
        }
    }

    /**
     * deprecated is true only when the installed version code is lower than the server's.
     */
    interface UpdateWatcherCallback {
        fun currentAppVersionDeprecated(deprecated: Boolean, appV: Int, newV: Int)
    }
}
