/*
 * Describes one navigation entry, and isAction defaults to false for ordinary routes.
 */
package com.example.lokalniturista

data class NavItem(val title: String, val icon: String, val route: String, val fullUrl: String, val isAction: Boolean = false)
