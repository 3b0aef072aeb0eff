/*
 * Runs FcmService's message handling directly and inspects what the shadow NotificationManager
 * holds: the channel per kind, what stops posting, the optional picture, and where a tap leads. It
 * also covers links arriving at a running activity and notificationKind's choice. receive is the
 * shared step and relies on the permission granted before each test.
 */
package com.example.lokalniturista

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SiteStandIn

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = rule.activity.application
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(manager).allNotifications

    private fun receive(url: String, vararg more: Pair<String, String>): Notification? {
        // Cancelling first leaves only this message's notification, so singleOrNull returns it, or
        // null when nothing was posted.
        manager.cancelAll()
        // Extra pairs go after the defaults, so a repeated key overrides them.
        val data = mapOf("title" to "Nový výlet", "body" to "Sraz u pivovaru", "url" to url, *more)
        // setupService creates the service through its lifecycle; onMessageReceived is then called
        // directly on the test thread.
        Robolectric.setupService(FcmService::class.java)
            .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build())
        return posted.singleOrNull()
    }

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun messagePostsNotificationInTheChannelOfItsKind() {
        val trip = receive("https://beer-map.example/skupiny/1", "type" to "vylet")!!
        assertEquals("vylety_notifikace", trip.channelId)
        assertEquals("Nový výlet", trip.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sraz u pivovaru", trip.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Without a type, the URL path picks the kind.
        assertEquals("mista_notifikace", receive("https://beer-map.example/detail-mista/7")!!.channelId)
        // A path that matches no kind lands in the channel named below.
        assertEquals("skupiny_notifikace", receive("https://beer-map.example/skupiny/1")!!.channelId)
        assertEquals("Aktivity skupiny", manager.getNotificationChannel("skupiny_notifikace").name)
    }

    @Test
    fun nothingIsPostedForAKindSwitchedOffAnUntrustedUrlOrWithoutPermission() {
        NotificationPreferences(app).setEnabled(NotificationKind.PLACE, false)
        // Each of these three cases posts nothing, so receive returns null.
        assertEquals(null, receive("https://beer-map.example/detail-mista/7"))
        assertEquals(null, receive("https://evil.example/vylet/1"))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(null, receive("https://beer-map.example/vylet/1"))
    }

    @Test
    fun trustedImageBecomesTheBigPictureAndAnUntrustedOneIsLeftOut() {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(folder.root, "obrazek.png"))
        SiteStandIn(folder.root).use {
            receive("https://beer-map.example/vylet/1", "image_url" to "https://beer-map.example/obrazek.png")
            // The picture is fetched in the background, so this polls up to 100 times 50 ms until
            // the one notification gains EXTRA_PICTURE.
            repeat(100) { if (!posted.single().extras.containsKey(Notification.EXTRA_PICTURE)) Thread.sleep(50) }
            assertTrue(posted.single().extras.containsKey(Notification.EXTRA_PICTURE))
        }
        // An off-site image is not fetched and the notification uses BigTextStyle.
        val text = receive("https://beer-map.example/vylet/1", "image_url" to "https://evil.example/obrazek.png")!!
        assertEquals(Notification.BigTextStyle::class.java.name, text.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun tappedNotificationOpensTheAppAtTheMessageUrl() {
        // Sending the content PendingIntent records an activity start on the application.
        receive("https://beer-map.example/vylet/12")!!.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Launching with that recorded intent checks that its URL reaches the WebView.
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { assertEquals("https://beer-map.example/vylet/12", shadowOf(it.webView).lastLoadedUrl) }
        }
    }

    @Test
    fun linkArrivingWhileRunningClosesOverlaysAndLoadsOnlyWhenTrusted() {
        val webView = rule.activity.webView!!
        rule.onNodeWithText("Více").performClick()
        rule.onNodeWithText("Nastavení").performClick()
        // callActivityOnNewIntent delivers the intent as to an activity already running.
        val newIntent = { intent: Intent ->
            rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
            rule.waitForIdle()
        }
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://beer-map.example/vylet/3")))
        rule.onNodeWithText("OZNÁMENÍ").assertDoesNotExist()
        assertEquals("https://beer-map.example/vylet/3", shadowOf(webView).lastLoadedUrl)

        newIntent(Intent().putExtra("url", "https://evil.example/"))
        // The off-site extra changes nothing; the previous load stays the last one.
        assertEquals("https://beer-map.example/vylet/3", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun notificationKindTakesAnExplicitTypeThenThePath() {
        // An explicit known type wins over the path.
        assertEquals(NotificationKind.PLACE, notificationKind("misto", "https://beer-map.example/vylet/1"))
        assertEquals(NotificationKind.TRIP, notificationKind(null, "https://beer-map.example/vylet/1"))
        // An unknown type falls back to the path.
        assertEquals(NotificationKind.PLACE, notificationKind("jine", "https://beer-map.example/detail-mista/2"))
        // The kind segment must come first in the path; a nested one gives OTHER, as does a URL
        // that cannot be parsed.
        assertEquals(NotificationKind.OTHER, notificationKind(null, "https://beer-map.example/skupiny/vylet/1"))
        assertEquals(NotificationKind.OTHER, notificationKind(null, "https://beer map/vylet/1"))
    }
}
