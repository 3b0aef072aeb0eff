/*
 * Builds the settings overlay shown over the main app: a switch row per NotificationKind that
 * writes straight into NotificationPreferences, two buttons that lead to Android's notification
 * permission and settings screen, and a manual update check. The result comes back through
 * checkForAppUpdate's callback and either sets the one status line held in updateStatus or is
 * passed to onAppUpdate for the caller's dialog. openNotificationSettings serves both Android
 * buttons, and SectionTitle gives both section headings one style.
 */
package com.example.lokalniturista

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Opens this app's notification settings in Android; a device without that screen only logs it.
 */
private fun openNotificationSettings(context: Context) {
    // Any exception from startActivity, such as no activity resolving the intent, is caught and
    // logged, so a tap never crashes the screen.
    try {
        // EXTRA_APP_PACKAGE selects this app's own page; the settings test checks the started
        // intent's action and this package name.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    } catch (e: Exception) {
        Log.e("AppSettings", "Nelze otevřít nastavení oznámení: ${e.message}")
    }
}

/**
 * Shared heading style for the "OZNÁMENÍ" and "AKTUALIZACE" sections; the caller passes the text
 * already in capitals.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = Color(0xFFD49A31),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}

/**
 * Native settings overlay: one switch per notification kind, the Android notification settings
 * and a manual update check. A found update goes to onAppUpdate, the same dialog as the automatic
 * check; otherwise a line says the app is current or the check failed.
 */
@Composable
fun AppSettingsScreen(
    onBack: () -> Unit,
    onAppUpdate: (AppUpdateInfo) -> Unit
) {
    val context = LocalContext.current
    // Remembered so one NotificationPreferences instance serves every recomposition; it reads and
    // writes the same stored values that decide whether a pushed message is posted.
    val preferences = remember { NotificationPreferences(context) }
    // Null means no status line at all; only the manual check below sets it.
    var updateStatus by remember { mutableStateOf<String?>(null) }
    // The answer needs no handling: a refusal only leaves the notifications off.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val androidButtonColors = ButtonDefaults.buttonColors(
        containerColor = Color(0xFF14191E),
        contentColor = Color.White
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070C0F))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        TextButton(onClick = onBack, content = ComposableSingletonsAppSettingsScreen.backLabel)
        Text(
            text = "Nastavení",
            color = Color(0xFFD49A31),
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.height(20.dp))
        SectionTitle("OZNÁMENÍ")

        // Each row keeps its own remembered state, seeded once from the stored preference; a tap
        // updates that state and persists it in the same step, so leaving and reopening the screen
        // shows the saved value.
        NotificationKind.entries.forEach { kind ->
            var enabled by remember { mutableStateOf(preferences.isEnabled(kind)) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = enabled, role = Role.Switch) {
                        // The local state changes first so the switch redraws at once; setEnabled
                        // then stores it for later sessions and incoming messages.
                        enabled = it
                        preferences.setEnabled(kind, it)
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = kind.label,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp
                )
                // With onCheckedChange null the switch only displays the state; the row's
                // toggleable modifier is the single tap target and carries the Switch role, so
                // tapping the label toggles it and tests can assert on or off through the label
                // text.
                Switch(
                    checked = enabled,
                    onCheckedChange = null,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.Black,
                        checkedTrackColor = Color(0xFFD49A31),
                        uncheckedThumbColor = Color(0xFF94A3B8),
                        uncheckedTrackColor = Color(0xFF14191E)
                    )
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                // Android 13+ asks the user directly; older versions only have the settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openNotificationSettings(context)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = androidButtonColors,
            content = ComposableSingletonsAppSettingsScreen.allowNotificationsLabel
        )
        // Unlike the button above, this one always opens the system screen, whatever the Android
        // version.
        Button(
            onClick = { openNotificationSettings(context) },
            modifier = Modifier.fillMaxWidth(),
            colors = androidButtonColors,
            content = ComposableSingletonsAppSettingsScreen.androidNotificationSettingsLabel
        )

        Spacer(Modifier.height(20.dp))
        SectionTitle("AKTUALIZACE")
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                checkForAppUpdate(context) { result ->
                    val update = result.getOrNull()
                    // Three outcomes: a failed result shows the failure line; success with null
                    // shows the up-to-date line; success with an AppUpdateInfo sets the line to
                    // null, so an earlier message disappears while the update dialog takes over.
                    updateStatus = when {
                        result.isFailure -> "Kontrola aktualizací se nezdařila."
                        update == null -> "Máte nejnovější verzi aplikace."
                        else -> null
                    }
                    update?.let(onAppUpdate)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFD49A31),
                contentColor = Color.Black
            )
        ) {
            Text(text = "Zkontrolovat aktualizace", fontWeight = FontWeight.Bold)
        }
        // The spacer sits inside let, so no gap is left when there is no status.
        updateStatus?.let {
            Spacer(Modifier.height(8.dp))
            Text(text = it, color = Color(0xFF94A3B8), fontSize = 13.sp)
        }
    }
}
