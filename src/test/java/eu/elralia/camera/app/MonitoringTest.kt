/*
 * Runs MonitoringService under Robolectric against a local test server, paired to senior 7 with
 * token "tok". The tests check the heartbeat request and each command in its reply: revoked,
 * unpaired, recalibrate and lens. The watchdog tests arm MonitoringWatchdog, fake stale frames,
 * fire the alarm, and check what gets brought forward and when it re-arms. CameraControl's
 * callbacks are global, so every test leaves them null.
 */
package eu.elralia.camera.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import eu.elralia.camera.app.camera.CameraActivity
import eu.elralia.camera.app.net.AlertOutbox
import eu.elralia.camera.logic.AlertCreate
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** MonitoringService's heartbeat and what its reply commands; the watchdog's relaunch. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = TokenStore(app)

    @Before fun setUp() { TestServer.reset(); store.save(7, "tok") }
    /**
     * The callbacks live outside any instance and would otherwise leak into later tests.
     */
    @After fun tearDown() { CameraControl.onRecalibrate = null; CameraControl.onSetLens = null }

    private fun heartbeatReplies(body: String) {
        TestServer.replies["/api/devices/heartbeat"] = { TestServer.json(body) }
    }

    /**
     * Starting the service sends a heartbeat with the bearer token and the build's version in the
     * header and body. Body fields are matched as substrings, so their order does not matter.
     */
    @Test fun heartbeatSendsStatusWithTheDeviceToken() {
        heartbeatReplies("{}")
        Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
        val req = TestServer.take("/api/devices/heartbeat")
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("1.0.27", req.getHeader("X-App-Version"))
        val body = req.body.readUtf8()
        for (field in listOf("\"device_id\":\"and-", "\"device_name\":", "\"app_version\":\"1.0.27\"", "\"detection_active\":true"))
            assertTrue(body, body.contains(field))
    }

    /**
     * A single revoked reply is enough to clear the pairing and stop the service.
     */
    @Test fun revokedClearsPairingAndStops() {
        heartbeatReplies("""{"revoked":true}""")
        val service = Robolectric.buildService(MonitoringService::class.java).create().get()
        waitFor { !store.isPaired() }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * One unpaired reply keeps the pairing. Advancing the main looper 60 s brings the next
     * heartbeat, and a second unpaired reply then clears the pairing and stops the service. The
     * queued alert is meanwhile delivered to /api/alerts.
     */
    @Test fun unpairedTwiceInARowUnpairsOnceDoesNotAndOutboxIsFlushed() {
        AlertOutbox.enqueue(app, AlertCreate("critical", "fall", "x"), "2026-01-01T00:00:00Z")
        TestServer.replies["/api/alerts"] = { MockResponse().setResponseCode(201) }
        heartbeatReplies("""{"unpaired":true}""")
        val service = Robolectric.buildService(MonitoringService::class.java).create().get()
        TestServer.take("/api/devices/heartbeat")
        TestServer.take("/api/alerts")          // flush runs after the reply is handled
        shadowOf(Looper.getMainLooper()).idle()
        // After only one unpaired reply the device must still be paired.
        assertTrue(store.isPaired())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        TestServer.take("/api/devices/heartbeat")
        waitFor { !store.isPaired() }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * A reply carrying recalibrate and lens must reach the two CameraControl callbacks. The lens
     * value arrives unchanged as "front".
     */
    @Test fun recalibrateAndLensReachTheCamera() {
        var recalibrated = false
        var lens: String? = null
        CameraControl.onRecalibrate = { recalibrated = true }
        CameraControl.onSetLens = { lens = it }
        heartbeatReplies("""{"recalibrate":true,"lens":"front"}""")
        Robolectric.buildService(MonitoringService::class.java).create()
        waitFor { recalibrated && lens == "front" }
    }

    /**
     * Arms the watchdog and marks monitoring as started 120 s before the alarm. It then moves the
     * clock 600 s past the alarm and fires it.
     */
    private fun fireWatchdog() {
        MonitoringWatchdog.schedule(app)
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val due = am.peekNextScheduledAlarm()!!
        MonitoringHealth.markStarted(app, due.triggerAtTime - 120_000)   // the app's clock at schedule time
        val now = due.triggerAtTime + 600_000                              // grace over, frames long stale
        SystemClock.setCurrentTimeMillis(now)
        am.fireAlarm(due)
        shadowOf(Looper.getMainLooper()).idle()
        // The watchdog re-arms two minutes after the moment it fired, not after its old due time.
        // This holds even in the unpaired test.
        assertEquals(now + 120_000, am.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    /**
     * When overlays are allowed, stale frames bring CameraActivity straight to the front.
     */
    @Test fun watchdogBringsStaleCameraForwardAndRearms() {
        ShadowSettings.setCanDrawOverlays(true)
        fireWatchdog()
        assertEquals(CameraActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * When overlays are not allowed, nothing is started directly. Notification 7732 carries a
     * full-screen intent instead.
     */
    @Test fun watchdogWithoutOverlayPostsFullScreenNotification() {
        ShadowSettings.setCanDrawOverlays(false)
        fireWatchdog()
        assertNull(shadowOf(app).nextStartedActivity)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(nm).getNotification(7732).fullScreenIntent)
    }

    /**
     * With no pairing the watchdog starts nothing and does not restore the pairing. It still
     * re-arms, since fireWatchdog checks that.
     */
    @Test fun watchdogLeavesUnpairedDeviceAlone() {
        ShadowSettings.setCanDrawOverlays(true)
        store.clear()
        fireWatchdog()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(store.isPaired())
    }
}
