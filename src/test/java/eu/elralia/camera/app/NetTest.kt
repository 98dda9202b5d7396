/*
 * Checks SeniorApi as ApiFactory builds it against a local test server, and checks AlertOutbox
 * against its preferences file. The API is rebuilt per test with version "9.9", so the version
 * header can be told apart from the build's own. The tests cover paths, auth and version headers,
 * and snake_case JSON both ways, as well as the multipart calibration upload. The outbox tests
 * cover its 50-entry cap, how it stamps timestamps, and what a flush keeps.
 */
package eu.elralia.camera.app

import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.net.AlertOutbox
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.AlertCreate
import eu.elralia.camera.logic.ReminderLog
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SeniorApi as ApiFactory builds it, and the alert outbox. */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: eu.elralia.camera.app.net.SeniorApi

    /**
     * Resets the server and builds a fresh API whose version header is "9.9".
     */
    @Before fun setUp() {
        TestServer.reset()
        api = ApiFactory.create(BuildConfig.API_BASE_URL, "9.9")
    }

    @Test fun callsCarryPathHeadersAndSnakeCaseJson() {
        // This one reply registration answers both the reminder-log POST and the schedule GET
        // below.
        TestServer.replies["/api/"] = { TestServer.json("""{"every_h":3,"from":"09:00","to":"21:00","enabled":true}""") }
        api.logReminder(ApiFactory.bearer("t"), ReminderLog("d1", "water", "2026-01-01T08:00:00Z", "2026-01-01T08:00:05Z")).execute()
        val req = TestServer.take("/api/reminders/log")
        assertEquals("9.9", req.getHeader("X-App-Version"))
        assertEquals("Bearer t", req.getHeader("Authorization"))
        // The JSON keys are exactly the snake_case property names of ReminderLog.
        assertEquals("""{"device_id":"d1","kind":"water","scheduled_for":"2026-01-01T08:00:00Z","played_at":"2026-01-01T08:00:05Z"}""",
            req.body.readUtf8())
        val dto = api.hydrationSchedule("Bearer t", 7).execute().body()!!
        // The senior id is placed into the path.
        assertEquals("/api/seniors/7/hydration-schedule", TestServer.take("/api/seniors").path)
        assertEquals(3, dto.every_h)
        assertTrue(dto.enabled)
    }

    /**
     * The device id goes into the path. The Content-Type starts with multipart/form-data, with the
     * boundary after it, and the body carries the part's file name.
     */
    @Test fun calibrateIsMultipartWithTheFile() {
        TestServer.replies["/api/devices"] = { MockResponse().setResponseCode(201) }
        val part = MultipartBody.Part.createFormData("file", "c.jpg", RequestBody.create(MediaType.get("image/jpeg"), byteArrayOf(1, 2)))
        assertTrue(api.calibrate("Bearer t", "dev-1", part).execute().isSuccessful)
        val req = TestServer.take("/api/devices/dev-1/calibrate")
        assertTrue(req.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        assertTrue(req.body.readUtf8().contains("filename=\"c.jpg\""))
    }

    /**
     * Reads the outbox straight from its preferences as a JSON array, which is "[]" while empty.
     */
    private fun stored() = JSONArray(app.getSharedPreferences("camera_outbox", 0).getString("alerts", "[]"))

    /**
     * 61 alerts go in and the cap of 50 keeps the newest, so m0 through m10 fall out and m11 comes
     * first. m11 had no created_at, so it takes its enqueue stamp "t11".
     */
    @Test fun outboxKeepsFirstTimestampAndDropsOldest() {
        AlertOutbox.enqueue(app, AlertCreate("critical", "fall", "m0", "2020-01-01T00:00:00Z"), "later")
        for (i in 1..60) AlertOutbox.enqueue(app, AlertCreate("critical", "fall", "m$i"), "t$i")
        val arr = stored()
        assertEquals(50, arr.length())
        assertEquals("m11", arr.getJSONObject(0).getString("message"))
        assertEquals("t11", arr.getJSONObject(0).getString("created_at"))
    }

    @Test fun flushKeepsOnlyWhatFailed() {
        AlertOutbox.enqueue(app, AlertCreate("critical", "fall", "first", "2020-01-01T00:00:00Z"), "now")
        AlertOutbox.enqueue(app, AlertCreate("critical", "sos", "refused"), "now")
        AlertOutbox.enqueue(app, AlertCreate("critical", "fall", "last"), "now")
        TestServer.replies["/api/alerts"] = {
            MockResponse().setResponseCode(if (it.body.clone().readUtf8().contains("refused")) 500 else 201)
        }
        AlertOutbox.flush(app, api, "Bearer t")
        // The first request delivered is the oldest alert, and it keeps its own 2020 timestamp
        // rather than "now".
        assertTrue(TestServer.take("/api/alerts").body.readUtf8().contains("\"created_at\":\"2020-01-01T00:00:00Z\""))
        // Only the alert answered with 500 stays queued. The two that got 201 are removed.
        assertEquals(1, stored().length())
        assertEquals("refused", stored().getJSONObject(0).getString("message"))
    }
}
