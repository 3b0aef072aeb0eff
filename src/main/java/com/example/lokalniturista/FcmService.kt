/*
 * Receives Firebase push messages and turns them into system notifications that open MainActivity
 * at the message's URL. onMessageReceived fills defaults for missing title, body and url. It drops
 * messages whose url fails isTrustedWebUrl or whose kind is switched off in
 * NotificationPreferences, then calls zobrazNotifikaci. That method checks permission, creates the
 * kind's channel and posts a text notification at once. If an image URL survived the check, a
 * background thread downloads it and reposts under the same ID with the picture.
 */
package com.example.lokalniturista

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM zpráva přijata od: ${message.from}")

        val data = message.data

        val nadpis = data["title"] ?: "Lokální turista"
        val text = data["body"] ?: "Nová aktivita ve skupině"
        // Even this fallback address goes through the trust check below.
        val url = data["url"] ?: "https://portal.example"
        val imageUrl = data["image_url"].orEmpty()
        if (!isTrustedWebUrl(url)) return
        // The kind, derived from the type field and the URL, selects both the preference switch
        // and the channel.
        val kind = notificationKind(data["type"], url)
        if (!NotificationPreferences(this).isEnabled(kind)) return
        // An untrusted image URL is blanked instead of dropping the message, so the text
        // notification still appears.
        val safeImageUrl = if (isTrustedWebUrl(imageUrl)) imageUrl else ""

        zobrazNotifikaci(nadpis, text, url, safeImageUrl, kind)
    }

    /**
     * The token is only logged here; nothing is sent anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token byl obnoven")
    }

    private fun zobrazNotifikaci(
        nadpis: String,
        text: String,
        url: String,
        imageUrl: String = "",
        kind: NotificationKind
    ) {
        // Na Androidu 13+ je notifikace potřeba povolit, jinak se nezobrazí.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channel je na Androidu 8+ povinný
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this for every message is harmless: for an existing channel ID the system
            // keeps the user's importance and sound and only updates name and description.
            val channel = NotificationChannel(
                kind.channelId,
                kind.label,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Notifikace o aktivitách ve tvých skupinách" }
            manager.createNotificationChannel(channel)
        }

        // Po kliknutí na notifikaci se otevře MainActivity s danou URL
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Messages with the same URL share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        val pendingIntent = PendingIntent.getActivity(
            this, url.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The millisecond clock truncated to Int gives each message its own ID, so notifications
        // stack instead of replacing each other; the image thread reuses this ID.
        val notificationId = System.currentTimeMillis().toInt()

        val builder = NotificationCompat.Builder(this, kind.channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(nadpis)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))

        // Notifikace mohou být pro aplikaci vypnuté i při uděleném oprávnění.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return

        // The text version is posted before any download, so a slow or failing image never delays
        // it.
        manager.notify(notificationId, builder.build())
        if (imageUrl.isEmpty()) return

        // Obrázek je volitelné rozšíření textové notifikace. Notifikace se
        // zobrazí hned a obrázek se k ní dodatečně připojí pod stejným ID.
        Thread {
            // Ends up null on a non-200 status, an undecodable body or any exception.
            val bitmap = try {
                val connection = URL(imageUrl).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 4_000
                    connection.readTimeout = 4_000
                    // A 3xx response yields no image rather than fetching a different address.
                    connection.instanceFollowRedirects = false
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    } else null
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                Log.w(TAG, "Nepodařilo se stáhnout obrázek notifikace: ${error.message}")
                null
            }
            // The download can take several seconds, so the preference and system switches are
            // checked again before touching the notification.
            if (bitmap == null ||
                !NotificationPreferences(this).isEnabled(kind) ||
                !NotificationManagerCompat.from(this).areNotificationsEnabled()
            ) return@Thread
            // If the user already dismissed it, reposting would bring it back, so the image is
            // dropped.
            val isStillShown = manager.activeNotifications
                .any { it.id == notificationId }
            if (!isStillShown) return@Thread

            // Obrázek patří k rozbalené verzi notifikace.
            val expandedBuilder = builder
                .setLargeIcon(bitmap)
                .setOnlyAlertOnce(true)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(nadpis)
                        .setSummaryText(text)
                )
            // Posting under the same ID replaces the text notification in place.
            manager.notify(notificationId, expandedBuilder.build())
        }.start()
    }

    companion object {
        private const val TAG = "FcmService"
    }
}
