/*
 * Drives MainActivity under Robolectric against a local test server. By default the server issues
 * code 123456 valid for 600 s and answers every status poll with pending. The tests cover the
 * setup-step buttons and the permission request, storing a paired reply and moving on to the
 * camera, dropping a reply after the screen closes, and the new-code button after expiry and after
 * a failed request. Time moves forward only by idling the main looper.
 */
package eu.elralia.camera.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import eu.elralia.camera.app.camera.CameraActivity
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The launcher: setup steps, the pairing code, and what each status reply does. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestServer.reset()
        code("123456", 600)
        TestServer.replies["/api/seniors/device-code/status"] = { TestServer.json("""{"status":"pending"}""") }
    }

    private fun code(code: String, ttl: Int) {
        TestServer.replies["/api/seniors/device-code"] = { TestServer.json("""{"pairing_code":"$code","expires_in_seconds":$ttl}""") }
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Pops every recorded started intent and reverses them, so the list runs in launch order. It
     * also empties the record, so each call sees only what was started since the last one.
     */
    private fun startedIntents(a: MainActivity) = generateSequence { shadowOf(a).nextStartedActivity }.toList().asReversed()

    @Test fun setupStepsOpenTheirSettingsPagesAndPermissionsAreAsked() {
        // Forces the manufacturer so the Xiaomi setup steps, including autostart, are listed.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        val a = launch()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // Throws away the intents started during launch, so only the button clicks are counted
        // below.
        startedIntents(a)
        views(a, "Otwórz ustawienia").forEach { it.performClick() }
        val opened = startedIntents(a)
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS), opened.take(3).map { it.action })
        // The fourth button opens the Xiaomi autostart page by its component rather than by an
        // action.
        assertEquals("com.miui.securitycenter", opened[3].component!!.packageName)
    }

    @Test fun pairedReplyStoresPairingAndOpensCamera() {
        val a = launch()
        waitFor { shows(a, "Kod parowania: 123456") }
        TestServer.replies["/api/seniors/device-code/status"] =
            { TestServer.json("""{"status":"paired","senior_id":7,"access_token":"tok"}""") }
        // Advances one second per round until a status poll sees the paired reply and the activity
        // finishes.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); a.isFinishing }
        val store = TokenStore(app)
        assertEquals(7, store.getSeniorId())
        assertEquals("tok", store.getDeviceToken())
        assertEquals(CameraActivity::class.java.name, startedIntents(a).last().component!!.className)
        // A second launch finds the stored pairing and finishes at once.
        assertTrue(launch().isFinishing)      // already paired: straight to the camera
    }

    @Test fun aReplyArrivingAfterTheScreenIsClosedIsDropped() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { shows(c.get(), "123456") }
        TestServer.replies["/api/seniors/device-code/status"] =
            { TestServer.json("""{"status":"paired","senior_id":7,"access_token":"tok"}""") }
        // Three seconds, one poll interval, make the first status poll go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        TestServer.take("/api/seniors/device-code/status")
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)   // the reply is posted
        // The screen is destroyed while the paired reply waits on the main looper, so the
        // destroyed check must drop it.
        c.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(startedIntents(c.get()).none { it.component?.className == CameraActivity::class.java.name })
    }

    @Test fun expiredCodeOffersANewOne() {
        // A 5-second code expires after about five one-second rounds of looper time.
        code("123456", 5)
        val a = launch()
        waitFor { shows(a, "123456") }
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shows(a, "Kod wygasł") }
        code("654321", 600)
        views(a, "Nowy kod").single().performClick()
        waitFor { shows(a, "654321") }
    }

    @Test fun failedRequestIsShownAndCanBeRetried() {
        // A 503 fails the code request, which shows the error and brings back the new-code button
        // for a retry.
        TestServer.replies["/api/seniors/device-code"] = { MockResponse().setResponseCode(503) }
        val a = launch()
        waitFor { shows(a, "Nie udało się pobrać kodu") }
        code("123456", 600)
        views(a, "Nowy kod").single().performClick()
        waitFor { shows(a, "123456") }
    }
}
