/*
 * Handles a fired hydration alarm by showing the reminder screen, logging the reminder to the
 * server when a device token exists, and scheduling the next slot.
 */
package eu.elralia.camera.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.ReminderLog

/**
 * Wystrzał dokładnego alarmu o slocie picia. Robi: 1) przypominajka na ekranie;
 * 2) jeśli zalogowane — log przypomnienia na serwerze; 3) zaplanuj NAJBLIŻSZY slot.
 * Bez tokenu przypominajka i tak się pokazuje.
 */
class HydrationReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to the current time when the alarm carried no slot_ms.
        val slotMs = intent.getLongExtra("slot_ms", System.currentTimeMillis())

        // A failed activity start is swallowed, so logging and rescheduling still run.
        runCatching {
            context.startActivity(
                Intent(context, ReminderActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("type", "water")
            )
        }

        val store = TokenStore(context)
        store.getDeviceToken()?.let { dev ->
            val api = ApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
            val bearer = ApiFactory.bearer(dev)
            val log = ReminderLog(
                device_id = DeviceIdManager.getOrCreate(context),
                kind = "water",
                scheduled_for = Hydration.isoUtc(slotMs),
                played_at = Hydration.isoUtc(System.currentTimeMillis()),
            )
            // The network call runs on its own thread instead of the broadcast's main thread. Any
            // failure is ignored and not retried.
            Thread { runCatching { api.logReminder(bearer, log).execute() } }.start()
        }
        Hydration.scheduleNext(context)     // łańcuch — zaplanuj następny slot
    }
}
