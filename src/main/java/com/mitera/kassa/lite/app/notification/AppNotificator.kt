/*
 * Builds the system notification that tells the user a newer app version is available and opens
 * the app's store listing when tapped. The caller supplies the channel ID, the notification ID and
 * the new version text, then posts the returned Notification itself. On Android O and later the
 * channel named by CHANNEL_ID_APP_UPDATES must already exist before posting, or the notification
 * is not shown.
 */
package com.mitera.kassa.lite.app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.mitera.kassa.lite.R

class AppNotificator {

    companion object {

        const val CHANNEL_ID_APP_UPDATES = "app_update_notifications"

        const val CHANNEL_NAME_APP_UPDATES = "App Update Notifications"

        fun getAppUpdateNotification(context: Context, id: Int, newAppVersion: String): Notification {
            // The notification ID is used as the request code, so with FLAG_UPDATE_CURRENT a later
            // call with the same ID updates the existing pending intent instead of adding another.
            val updateIntent = PendingIntent.getActivity(context, id,
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")),
                PendingIntent.FLAG_UPDATE_CURRENT)

            // The %appName% and %newVersion% placeholders in the string resource are replaced
            // literally, so "%newVersion%" with "7" reads "7".
            val updateNoticeText = context.getString(R.string.app_notification_update_available_text)
                .replace("%appName%", context.getString(R.string.app_name))
                .replace("%newVersion%", newAppVersion)
            var builder = NotificationCompat.Builder(context, CHANNEL_ID_APP_UPDATES)
                .setContentTitle(context.getString(R.string.app_notification_update_available_title))
                .setContentText(updateNoticeText)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_shop_white_24dp)
                .setContentIntent(updateIntent)
                .setDefaults(Notification.DEFAULT_ALL)

            // From Android N the notification is raised to high priority and hidden from the lock
            // screen.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            }

            val notification = builder.build()
            // Auto-cancel removes the notification once the user taps it.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            return notification
        }
    }
}
