/*
 * Stores per-category notification toggles in private SharedPreferences and classifies incoming
 * notifications by explicit type or URL path.
 */
package com.example.lokalniturista

import android.content.Context
import java.net.URI

class NotificationPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("notification_settings", Context.MODE_PRIVATE)

    /**
     * A missing key defaults to true, so every kind stays enabled until the user switches it off.
     */
    fun isEnabled(kind: NotificationKind): Boolean = prefs.getBoolean(kind.key, true)

    fun setEnabled(kind: NotificationKind, enabled: Boolean) {
        prefs.edit().putBoolean(kind.key, enabled).apply()
    }
}

fun notificationKind(type: String?, url: String): NotificationKind {
    // Other type values, such as "ostatni" or null, fall through to the path check.
    if (type == "vylet") return NotificationKind.TRIP
    if (type == "misto") return NotificationKind.PLACE
    // Without an explicit type, fall back to the URL path
    val path = try {
        URI(url).path.orEmpty()
    } catch (e: Exception) {
        ""
    }
    return when {
        path.startsWith("/vylet/") -> NotificationKind.TRIP
        path.startsWith("/detail-mista/") -> NotificationKind.PLACE
        else -> NotificationKind.OTHER
    }
}
