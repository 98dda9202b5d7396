package eu.elralia.camera.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.elralia.camera.logic.MonitoringHealthLogic

/** Odbiera alarm watchdoga i zapewnia, że monitoring działa. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val paired = TokenStore(context).isPaired()
        val now = System.currentTimeMillis()
        // A start time of 0 or less means none has been recorded yet, so the current time is used
        // as the arm time.
        val armedAt = MonitoringHealth.startedAt(context).takeIf { it > 0 } ?: now
        val stale = MonitoringHealthLogic.shouldRelaunch(
            paired,
            MonitoringHealth.lastFrameAt(context),
            now,
            armedAt,
        )
        if (stale) launchCamera(context)
        // Zawsze ponów swój alarm — samoutrzymująca się pętla watchdoga.
        MonitoringWatchdog.schedule(context)
    }
}
