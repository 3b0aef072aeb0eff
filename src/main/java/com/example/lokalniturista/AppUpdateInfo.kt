/*
 * Holds one app update's version code and name, APK download URL, a required flag and changelog
 * text.
 */
package com.example.lokalniturista

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val required: Boolean,
    val changelog: String
)
