/*
 * Runs as a foreground service with a persistent notification, holds a partial wake lock and
 * repeats a heartbeat every minute on a main-thread handler. Each heartbeat builds a status report
 * on the main thread, then sends it on a new thread. The reply drives unpairing, the camera
 * callbacks, the hydration fetch and the alert outbox flush. Unpairing is posted back to the
 * handler, so the token clear and stopSelf run on the main thread. The companion's start and stop
 * are the entry points for other code.
 */
package eu.elralia.camera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.net.AlertOutbox
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.HeartbeatRequest

/**
 * Foreground-service „monitoring aktywny”. Co 60 s wysyła heartbeat i reaguje na
 * odpowiedź (rozparowanie, rekalibracja, wybór aparatu, harmonogram picia).
 */
class MonitoringService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var startedAtMs = 0L
    /**
     * Counts consecutive unpaired replies and is reset by any normal reply.
     */
    private var unpairStreak = 0
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        startedAtMs = System.currentTimeMillis()
        // PARTIAL wake lock — trzymaj CPU żywy, żeby heartbeat przy wyłączonym ekranie
        // był wysyłany. Zwalniany w onDestroy.
        val pmgr = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is not reference counted, so the single release in onDestroy frees it. It is
        // acquired without a timeout.
        wakeLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camera:monitoring")
            .apply { setReferenceCounted(false); acquire() }
        // The first heartbeat goes out immediately, and the runnable then reposts itself.
        handler.post(heartbeatRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("HomeWatch — monitoring aktywny")
            .setContentText("Kamera czuwa")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // Typ FGS: kamera i mikrofon.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else 0
        // This must run promptly after startForegroundService or the system stops the app.
        // START_STICKY asks the system to recreate the service after it is killed.
        ServiceCompat.startForeground(this, NOTIF_ID, notif, fgsType)
        return START_STICKY
    }

    private val heartbeatRunnable = object : Runnable {
        // Rescheduling happens after sendHeartbeat returns, which is quick because the network
        // work runs on another thread, so the period stays close to 60 s.
        override fun run() { sendHeartbeat(); handler.postDelayed(this, HEARTBEAT_MS) }
    }

    /**
     * Heartbeat. detection_active = świeży start (GRACE_MS) albo
     * [MonitoringHealth.isDetectionActive] (świeżość ostatniej ramki).
     */
    private fun sendHeartbeat() {
        val store = TokenStore(this)
        // Without a device token nothing is sent, but the loop keeps running and checks again a
        // minute later.
        val device = store.getDeviceToken() ?: return
        val now = System.currentTimeMillis()
        // For example, 90 s after onCreate freshStart is true and detection counts as active
        // regardless of frames. At 130 s only the freshness of the last frame decides.
        val freshStart = now - startedAtMs < GRACE_MS
        val detectionActive = freshStart || MonitoringHealth.isDetectionActive(this, now)
        val body = HeartbeatRequest(
            device_id = DeviceIdManager.getOrCreate(this),
            device_name = Build.MODEL ?: "Android",
            detection_active = detectionActive,
            app_version = BuildConfig.VERSION_NAME,
            battery_level = batteryLevel(),
            is_charging = isCharging(),
        )
        val api = ApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
        val bearer = ApiFactory.bearer(device)
        Thread {
            // A network error or null body yields null, which skips reply handling but still
            // flushes the outbox.
            val hb = runCatching { api.heartbeat(bearer, body).execute().body() }.getOrNull()
            if (hb != null) {
                // revoked → rozparuj od razu; unpaired → dopiero po UNPAIR_THRESHOLD
                // kolejnych odpowiedziach z rzędu.
                when {
                    hb.revoked -> handler.post { unpairAndStop() }
                    hb.unpaired -> {
                        // With a threshold of 2, one unpaired reply followed by a normal one
                        // resets the count to 0. Two unpaired replies in a row trigger unpairing.
                        unpairStreak++
                        if (unpairStreak >= UNPAIR_THRESHOLD) {
                            handler.post { unpairAndStop() }
                        }
                    }
                    else -> unpairStreak = 0
                }
                // re-kalibracja na żądanie panelu → CameraActivity.
                if (hb.recalibrate) CameraControl.onRecalibrate?.invoke()
                // wybór aparatu z panelu → front/back.
                hb.lens?.let { if (it == "front" || it == "back") CameraControl.onSetLens?.invoke(it) }
                // HARMONOGRAM: przy zmianie schedule_updated_at pobieramy nowy plan i ustawiamy slot.
                Hydration.onHeartbeat(this, hb.hydration_schedule_updated_at, bearer, store.getSeniorId())
            }
            // Drenuj kolejkę alertów, które nie zostały wysłane.
            runCatching { AlertOutbox.flush(this, api, bearer) }
        }.start()
    }

    /** Usuwa sparowanie i zatrzymuje usługę. */
    private fun unpairAndStop() {
        // With the token cleared, any later heartbeat run returns early.
        runCatching { TokenStore(this).clear() }
        stopSelf()
        Log.w("MonitoringService", "Rozparowano/rewokacja — zatrzymuję monitoring")
    }

    private fun batteryLevel(): Int? {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 are reported as null.
        return pct.takeIf { it in 0..100 }
    }

    /** true = podłączone do zasilania. null = brak danych. */
    private fun isCharging(): Boolean? {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // EXTRA_PLUGGED is 0 on battery and positive when plugged in. A missing extra (-1) or a
        // null intent gives null.
        return if (plugged >= 0) plugged > 0 else null
    }

    override fun onDestroy() {
        // Removing the callback stops future heartbeats, but a request already running on its own
        // thread still finishes.
        handler.removeCallbacks(heartbeatRunnable)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) }
            )
        }
    }

    companion object {
        private const val CHANNEL_ID = "elralia_monitoring"
        private const val NOTIF_ID = 1001
        private const val HEARTBEAT_MS = 60_000L
        private const val GRACE_MS = 120_000L // po starcie detekcja uchodzi za aktywną przez ten czas
        // Ile kolejnych odpowiedzi `unpaired` z rzędu, zanim rozparujemy urządzenie.
        private const val UNPAIR_THRESHOLD = 2

        fun start(ctx: Context) {
            val intent = Intent(ctx, MonitoringService::class.java)
            // Android 8+ needs startForegroundService to start from the background, which obliges
            // onStartCommand to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MonitoringService::class.java))
        }
    }
}
