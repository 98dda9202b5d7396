/*
 * The camera screen. Preview frames are turned into bitmaps and run through MoveNet on one worker
 * thread (the detector is not thread-safe); busy frames are skipped. Each processed frame marks
 * MonitoringHealth, feeds the overlay, the fall/SOS controller and the live-pose upload. Network
 * calls run on a second single thread. The heartbeat reaches the camera through CameraControl.
 */
package eu.elralia.camera.app.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import androidx.activity.ComponentActivity
import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.CameraControl
import eu.elralia.camera.app.DeviceIdManager
import eu.elralia.camera.app.Hydration
import eu.elralia.camera.app.MonitoringHealth
import eu.elralia.camera.app.MonitoringService
import eu.elralia.camera.app.MonitoringWatchdog
import eu.elralia.camera.app.TokenStore
import eu.elralia.camera.app.detect.DetectionController
import eu.elralia.camera.app.detect.MoveNetPoseDetector
import eu.elralia.camera.app.net.AlertOutbox
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.AlertCreate
import eu.elralia.camera.logic.Keypoint
import eu.elralia.camera.logic.LivePoseUpdate
import eu.elralia.camera.logic.PoseSendPolicy
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Ekran kamery: podgląd → MoveNet → szkielet na ekranie, alarm upadku i SOS, poza na żywo.
 * Wstecz jest ignorowany; sparowane urządzenie startuje usługę monitoringu i watchdoga.
 */
class CameraActivity : ComponentActivity(), Camera.PreviewCallback {

    private lateinit var overlay: PoseOverlayView
    private lateinit var detector: MoveNetPoseDetector
    private val api = ApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
    private val controller = DetectionController()
    private val worker = Executors.newSingleThreadExecutor()
    private val net = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private var camera: Camera? = null
    private var front = false
    private var rotation = 0
    @Volatile private var lastFrame: Bitmap? = null
    private var lastPoseSentAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MonitoringHealth.markStarted(this, System.currentTimeMillis())
        onBackPressedDispatcher.addCallback(this, CameraBackCallback())
        overlay = PoseOverlayView(this)
        setContentView(overlay)
        if (TokenStore(this).isPaired()) {
            MonitoringService.start(this)
            MonitoringWatchdog.schedule(this)
        }
        detector = MoveNetPoseDetector(this)
        controller.onFallAlarm = { reason -> sendAlert(AlertCreate("critical", "fall", "Upadek: $reason")) }
        controller.onSos = { sendAlert(AlertCreate("critical", "sos", "SOS — ręce w górze")) }
        CameraControl.onRecalibrate = { net.execute { uploadSnapshot() } }
        CameraControl.onSetLens = { lens -> runOnUiThread { openCamera(lens == "front") } }
        openCamera(front)
    }

    /** Otwiera aparat przedni lub tylny (pierwszy o danym kierunku) i startuje podgląd bez ekranu. */
    private fun openCamera(useFront: Boolean) {
        releaseCamera()
        front = useFront
        val facing = if (useFront) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras())
            .firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: return
        rotation = info.orientation
        // Brak uprawnienia lub aparat zajęty: bez klatek — watchdog wznowi ekran później.
        camera = runCatching {
            Camera.open(id).apply {
                setPreviewTexture(SurfaceTexture(0))
                setPreviewCallback(this@CameraActivity)
                startPreview()
            }
        }.getOrNull()
    }

    private fun releaseCamera() {
        camera?.run { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        // Detektor zajęty poprzednią klatką: ta jest pomijana.
        if (!busy.compareAndSet(false, true)) return
        val size = cam.parameters.previewSize
        val useFront = front
        val rot = rotation
        worker.execute {
            try {
                val frame = nv21ToBitmap(data, size.width, size.height)
                lastFrame = frame
                val pose = detector.detect(frame, rot)
                val now = System.currentTimeMillis()
                MonitoringHealth.markFrame(this, now)
                val swapped = rot == 90 || rot == 270
                val w = if (swapped) size.height else size.width
                val h = if (swapped) size.width else size.height
                runOnUiThread { if (pose != null) overlay.setResults(pose, w, h, useFront) else overlay.clear() }
                pose?.let { controller.onPose(it, now) }
                sendPose(pose, useFront, now)
            } finally {
                busy.set(false)
            }
        }
    }

    /** Alert na serwer; gdy się nie uda (wyjątek albo nie-2xx) — do kolejki, którą opróżnia heartbeat. */
    private fun sendAlert(alert: AlertCreate) {
        val token = TokenStore(this).getDeviceToken()
        net.execute {
            val sent = token != null && runCatching {
                api.createAlert(ApiFactory.bearer(token), alert).execute().isSuccessful
            }.getOrDefault(false)
            if (!sent) AlertOutbox.enqueue(this, alert, Hydration.isoUtc(System.currentTimeMillis()))
        }
    }

    /** Poza na żywo tak często, jak pozwala [PoseSendPolicy] (bez gniazda WebRTC: wsConnected = false). */
    private fun sendPose(pose: List<Keypoint>?, mirror: Boolean, now: Long) {
        if (!PoseSendPolicy.shouldSend(pose != null, false, lastPoseSentAt, now)) return
        val token = TokenStore(this).getDeviceToken() ?: return
        lastPoseSentAt = now
        val body = LivePoseUpdate(pose.orEmpty().map { listOf(it.x, it.y, it.score) }, mirror)
        net.execute { runCatching { api.livePose(ApiFactory.bearer(token), body).execute() } }
    }

    /** Rekalibracja: bieżąca klatka jako JPEG do panelu. */
    private fun uploadSnapshot() {
        val frame = lastFrame ?: return
        val token = TokenStore(this).getDeviceToken() ?: return
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        val part = MultipartBody.Part.createFormData("file", "calibration.jpg",
            RequestBody.create(MediaType.get("image/jpeg"), jpeg))
        runCatching {
            api.calibrate(ApiFactory.bearer(token), DeviceIdManager.getOrCreate(this), part).execute()
        }
    }

    override fun onDestroy() {
        CameraControl.onRecalibrate = null
        CameraControl.onSetLens = null
        releaseCamera()
        // Sieć zamykana po ostatniej klatce w toku, by jej alert lub poza jeszcze wyszły.
        worker.execute { detector.close(); net.shutdown() }
        worker.shutdown()
        super.onDestroy()
    }

    /** Klatka podglądu NV21 (pełna jasność Y, potem przeplecione V/U co 2×2) → ARGB. */
    private fun nv21ToBitmap(nv21: ByteArray, w: Int, h: Int): Bitmap {
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val l = nv21[y * w + x].toInt() and 0xFF
            val uv = w * h + (y shr 1) * w + (x and 1.inv())
            val v = (nv21[uv].toInt() and 0xFF) - 128
            val u = (nv21[uv + 1].toInt() and 0xFF) - 128
            px[y * w + x] = Color.rgb((l + 1.402f * v).toInt().coerceIn(0, 255),
                (l - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                (l + 1.772f * u).toInt().coerceIn(0, 255))
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
