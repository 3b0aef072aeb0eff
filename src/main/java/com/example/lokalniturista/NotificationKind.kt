/*
 * Ties each notification category to its preference key, channel id and display label.
 */
package com.example.lokalniturista

enum class NotificationKind(val key: String, val channelId: String, val label: String) {
    TRIP("vylet", "vylety_notifikace", "Nové výlety"),
    PLACE("misto", "mista_notifikace", "Nová místa"),
    OTHER("ostatni", "skupiny_notifikace", "Aktivity skupiny")
}
