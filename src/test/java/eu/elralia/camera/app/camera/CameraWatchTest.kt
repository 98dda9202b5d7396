package eu.elralia.camera.app.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.os.Looper
import android.view.ViewGroup
import eu.elralia.camera.app.CameraControl
import eu.elralia.camera.app.DeviceIdManager
import eu.elralia.camera.app.MonitoringHealth
import eu.elralia.camera.app.MonitoringService
import eu.elralia.camera.app.TestServer
import eu.elralia.camera.app.TokenStore
import eu.elralia.camera.app.detect.MoveNetPoseDetector
import eu.elralia.camera.app.waitFor
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import standin.Frames
import standin.ShadowOpenedCamera

/** The camera screen: frames → detector → overlay, fall alert, live pose, heartbeat commands. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowOpenedCamera::class])
class CameraWatchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The catch-all 201 must be in place before any activity starts, so every API call the screen
     * makes succeeds unless a test overrides one path.
     */
    @Before fun setUp() {
        TestServer.reset()
        TestServer.replies["/api/"] = { MockResponse().setResponseCode(201) }
        TokenStore(app).save(7, "tok")
        // Lens switching relies on this mapping: setting the lens to "front" is expected to open
        // camera id 1.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    /**
     * setup() takes the activity through create, start and resume, so the camera is open and
     * previewing on return.
     */
    private fun open() = Robolectric.buildActivity(CameraActivity::class.java).setup()

    /** A white 160×120 figure on black: a tall box standing, or a wide box on the floor. */
    private fun figure(upright: Boolean) = IntArray(160 * 120) { i ->
        val x = i % 160; val y = i / 160
        // Upright is x 70..90 by y 10..110, a 21×101 box that is taller than wide. Lying is x
        // 20..140 by y 95..110, a 121×16 box low in the 120-row frame.
        if (if (upright) x in 70..90 && y in 10..110 else x in 20..140 && y in 95..110) Color.WHITE else Color.BLACK
    }

    /** One frame [ms] after the last; fed again while the detector is busy, until it is processed. */
    private fun frame(upright: Boolean, ms: Long = 100) {
        // Moving the looper clock first makes consecutive frames ms apart for the app's time
        // rules. In standThenFall, the 25 lying frames at 250 ms span about 6.25 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // feed() has no effect while the detector is busy, so the same frame is fed again on each
        // 20 ms poll until lastFrameAt moves. waitFor gives up after 250 polls.
        val before = MonitoringHealth.lastFrameAt(app)
        waitFor { Frames.feed(figure(upright), 160, 120); MonitoringHealth.lastFrameAt(app) != before }
    }

    /**
     * Opening the screen must record a start time and start MonitoringService before any frame
     * arrives.
     */
    @Test fun framesMarkHealthReachOverlayAndPosesAreSent() {
        val a = open().get()
        assertTrue(MonitoringHealth.startedAt(app) > 0)
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        frame(upright = true, ms = 1000)
        // The overlay is taken as the first child of the content view. It is drawn into an
        // offscreen bitmap of its own size, and the bitmap is searched pixel by pixel.
        val overlay = (a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        val shot = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(shot.width * shot.height)
        waitFor {   // the skeleton's bones are drawn once the pose has reached the overlay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            overlay.draw(Canvas(shot))
            shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
            pixels.any { it == Color.parseColor("#2FE0BD") }
        }
        // The live pose body must open with a keypoints array whose first value starts "0.", which
        // puts it in 0..1. It must also carry mirror false, because the back camera is the one
        // open.
        val pose = TestServer.take("/api/pose-data/live").body.readUtf8()
        assertTrue(pose, pose.startsWith("{\"keypoints\":[[0.") && pose.contains("\"mirror\":false"))
    }

    /**
     * 15 upright frames 100 ms apart give a standing baseline. The 25 wide frames 250 ms apart
     * then keep a lying posture for long enough to raise an alert.
     */
    private fun standThenFall() {
        open()
        repeat(15) { frame(upright = true) }
        repeat(25) { frame(upright = false, ms = 250) }
    }

    /**
     * pending() runs right after take(), so a second alert already received fails the test. Only
     * one fall alert may be posted.
     */
    @Test fun uprightThenLyingPostsOneFallAlert() {
        standThenFall()
        assertTrue(TestServer.take("/api/alerts").body.readUtf8().contains("\"alert_type\":\"fall\""))
        assertEquals(0, TestServer.pending("/api/alerts"))
    }

    /**
     * Only the alerts path gets 503, while the other /api/ calls still get 201. The alert must end
     * up in the "alerts" entry of the camera_outbox preferences.
     */
    @Test fun fallAlertGoesToOutboxWhenServerIsDown() {
        TestServer.replies["/api/alerts"] = { MockResponse().setResponseCode(503) }
        standThenFall()
        waitFor { app.getSharedPreferences("camera_outbox", 0).getString("alerts", "")!!.contains("\"fall\"") }
    }

    @Test fun backIsIgnored() {
        val a = open().get()
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
    }

    /**
     * The device id is created before the screen opens, so the calibrate path can be known in
     * advance.
     */
    @Test fun recalibrateUploadsSnapshotAndLensSwitchesCamera() {
        val deviceId = DeviceIdManager.getOrCreate(app)   // made at pairing, before the camera runs
        val c = open()
        frame(upright = true)
        CameraControl.onRecalibrate!!.invoke()
        val snap = TestServer.take("/api/devices/$deviceId/calibrate")
        assertTrue(snap.body.readUtf8().contains("Content-Type: image/jpeg"))
        // Idling the looper runs the posted switch, which opens camera 1. The frame 600 ms later
        // must then report mirror true.
        CameraControl.onSetLens!!.invoke("front")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        frame(upright = true, ms = 600)
        assertTrue(TestServer.take("/api/pose-data/live").body.readUtf8().contains("\"mirror\":true"))
        // Destroying the activity must clear the recalibrate callback, so commands cannot reach a
        // dead screen.
        c.pause().stop().destroy()
        assertNull(CameraControl.onRecalibrate)
    }

    /**
     * Worked case: the nose should sit 6% along the 400-pixel box from its head end, (30 + 24) /
     * 480 = 0.1125. Its y should be the box centre, 150 / 640 ≈ 0.234. Both are checked within
     * 0.02. A blank bitmap must give null rather than keypoints.
     */
    @Test fun detectorMapsKeypointsBackThroughTheLetterbox() {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        Canvas(frame).drawRect(100f, 50f, 200f, 450f, Paint().apply { color = Color.WHITE })
        MoveNetPoseDetector(app).use { det ->
            // Turned 90°, the frame is 480×640 and the box lies across x 30..430, y 100..200, head first.
            val nose = det.detect(frame, 90)!![0]
            assertEquals((30 + 0.06f * 400) / 480, nose.x, 0.02f)
            assertEquals(150f / 640, nose.y, 0.02f)
            assertNull(det.detect(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 0))
        }
    }
}
