/*
 * Exercises the drink reminders under Robolectric against a local test server, with the device
 * paired to senior 7 and token "tok" before each test. schedule() answers the schedule call with
 * an hourly, all-day plan, enabled or not, and accepts reminder logs with 201. Tests feed
 * heartbeat markers to Hydration.onHeartbeat, then inspect and fire the shadow AlarmManager's
 * alarms. The reminder screen is also built directly to check its text, speech and shutdown.
 */
package eu.elralia.camera.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Drink reminders: the schedule from the heartbeat marker, the alarm chain and the reminder screen. */
@RunWith(RobolectricTestRunner::class)
class HydrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow is looked up afresh on every use.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before fun setUp() { TestServer.reset(); TokenStore(app).save(7, "tok") }

    private fun schedule(enabled: Boolean) {
        TestServer.replies["/api/seniors/7/hydration-schedule"] =
            { TestServer.json("""{"every_h":1,"from":"00:00","to":"23:59","enabled":$enabled}""") }
        TestServer.replies["/api/reminders/log"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(201) }
    }

    /**
     * The first marker fetches the schedule with the bearer header and arms an alarm. Repeating
     * the same marker sends nothing, and a new marker whose schedule is disabled leaves no alarm
     * set.
     */
    @Test fun newMarkerFetchesAndSchedulesSameMarkerFetchesNothingDisabledCancels() {
        schedule(true)
        Hydration.onHeartbeat(app, "m1", "Bearer tok", 7)
        assertEquals("Bearer tok", TestServer.take("/api/seniors/7/hydration-schedule").getHeader("Authorization"))
        assertTrue(alarms.peekNextScheduledAlarm() != null)
        Hydration.onHeartbeat(app, "m1", "Bearer tok", 7)
        assertEquals(0, TestServer.pending("/api/seniors"))
        schedule(false)
        Hydration.onHeartbeat(app, "m2", "Bearer tok", 7)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun firedSlotShowsReminderLogsItAndSetsTheNextSlot() {
        schedule(true)
        Hydration.onHeartbeat(app, "m1", "Bearer tok", 7)
        val due = alarms.peekNextScheduledAlarm()!!
        // Moving the clock to the trigger time makes both scheduled_for and played_at come out as
        // that same instant.
        SystemClock.setCurrentTimeMillis(due.triggerAtTime)
        alarms.fireAlarm(due)
        // Runs the work the alarm posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ReminderActivity::class.java.name, shown.component!!.className)
        assertEquals("water", shown.getStringExtra("type"))
        val iso = Hydration.isoUtc(due.triggerAtTime)
        assertEquals("""{"device_id":"${DeviceIdManager.getOrCreate(app)}","kind":"water","scheduled_for":"$iso","played_at":"$iso"}""",
            TestServer.take("/api/reminders/log").body.readUtf8())
        // With every_h 1, the next slot is exactly 3_600_000 ms, one hour, after the one that just
        // fired.
        assertEquals(due.triggerAtTime + 3_600_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    /**
     * Builds the screen with the "water" extra, then checks the shown text and the spoken text.
     * The OK click must finish the activity, and destroying it must shut the speech engine down.
     */
    @Test fun reminderScreenShowsAndSpeaksItsText() {
        val c = Robolectric.buildActivity(ReminderActivity::class.java,
            Intent(app, ReminderActivity::class.java).putExtra("type", "water")).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val text = "Czas napić się wody. Wypij szklankę wody."
        assertTrue(shows(c.get(), text))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)   // the system engine is ready
        assertEquals(text, tts.lastSpokenText)
        views(c.get(), "OK").single().performClick()
        assertTrue(c.get().isFinishing)
        c.destroy()
        assertTrue(tts.isShutdown)
    }
}
