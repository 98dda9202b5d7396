/*
 * Brings the camera screen forward. It tries a direct activity start first and otherwise posts a
 * high-priority notification whose full-screen intent or tap opens the same screen.
 */
package eu.elralia.camera.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import eu.elralia.camera.app.camera.CameraActivity

/**
 * Odpala ekran kamery (CameraActivity).
 *
 * Najpierw bezpośredni startActivity — ale TYLKO gdy wolno (Android < 10 albo
 * uprawnienie nakładki). Inaczej, lub gdy start się nie uda, pokazujemy
 * powiadomienie z fullScreenIntent; jego dotknięcie otwiera kamerę.
 */
fun launchCamera(ctx: Context) {
    val intent = Intent(ctx, CameraActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A direct start is attempted only below Android 10 or with overlay permission. An exception
    // during the start counts as failure and leads to the notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(ctx)) {
        if (runCatching { ctx.startActivity(intent); true }.getOrDefault(false)) return
    }
    postResumeNotification(ctx, intent)
}

// Powiadomienie „wznów monitoring”: fullScreenIntent + CATEGORY_CALL + wysoki priorytet,
// kanał HIGH. Dotknięcie otwiera kamerę.
private fun postResumeNotification(ctx: Context, target: Intent) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating an existing channel again does not duplicate it, so this runs on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(
            NotificationChannel("elralia_resume", "Wznowienie monitoringu",
                NotificationManager.IMPORTANCE_HIGH))
    }
    // The request code and notification id are both fixed at 7732. Repeated calls therefore
    // replace the same pending intent and notification instead of stacking them.
    val pi = PendingIntent.getActivity(ctx, 7732, target,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val n = NotificationCompat.Builder(ctx, "elralia_resume")
        .setContentTitle("Wznów monitoring HomeWatch")
        .setContentText("Dotknij, aby wznowić czuwanie kamery")
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setFullScreenIntent(pi, true)
        .setAutoCancel(true).setOngoing(true)
        .build()
    // Any exception from posting is swallowed.
    runCatching { nm.notify(7732, n) }
}

/**
 * Alarm watchdoga: co [INTERVAL_MS] odpala WatchdogReceiver, który sprawdza świeżość ramek
 * i ustawia go ponownie (jak Hydration.scheduleNext: stały request code, exact z fallbackiem).
 */
object MonitoringWatchdog {
    private const val REQ = 7731
    private const val INTERVAL_MS = 120_000L

    fun schedule(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(ctx, REQ, Intent(ctx, WatchdogReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val at = System.currentTimeMillis() + INTERVAL_MS
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (e: SecurityException) {
            am.set(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
