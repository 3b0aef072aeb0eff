/*
 * Describes one menu entry, and isLogout defaults to false for ordinary links.
 */
package com.example.lokalniturista

data class MoreMenuItem(val title: String, val icon: String, val url: String, val isLogout: Boolean = false)
