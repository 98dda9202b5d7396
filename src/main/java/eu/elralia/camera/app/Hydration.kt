/*
 * Keeps the drinking-reminder schedule in private preferences and turns it into a single pending
 * alarm. onHeartbeat fetches a schedule only when the server's update marker differs from the
 * stored one, stores it and then calls scheduleNext. scheduleNext reads the stored values, asks
 * HydrationSlots for the next slot and sets an alarm that fires HydrationReminderReceiver, which
 * calls scheduleNext again to chain the reminders.
 */
package eu.elralia.camera.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.HydrationScheduleDto
import eu.elralia.camera.logic.HydrationSlots

/**
 * Harmonogram przypomnień picia (co 1–3 h w oknie [from, to]). Harmonogram jest
 * pobierany, gdy heartbeat zgłosi zmianę znacznika aktualizacji; dokładny alarm
 * uruchamia przypomnienie o najbliższym slocie.
 */
object Hydration {
    private const val PREFS = "hydration"
    private const val REQ = 7740

    /**
     * HEARTBEAT HOOK: pobierz harmonogram tylko przy zmianie schedule_updated_at.
     * Cichy no-op gdy bez zmiany, bez seniorId lub bez sieci.
     */
    fun onHeartbeat(ctx: Context, updatedAt: String?, bearer: String, seniorId: Int?) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // updated_at is stored only after a successful fetch, so a failed fetch is retried on the
        // next heartbeat that carries the same marker.
        if (updatedAt == null || updatedAt == prefs.getString("updated_at", null)) return
        if (seniorId == null) return
        val api = ApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
        // Any network or parse exception, or a null body, ends the call without changing the
        // stored state.
        val dto = runCatching { api.hydrationSchedule(bearer, seniorId).execute().body() }
            .getOrNull() ?: return
        store(ctx, dto, updatedAt)
        scheduleNext(ctx)
    }

    private fun store(ctx: Context, dto: HydrationScheduleDto, updatedAt: String) {
        // every_h is clamped to 1..3, so a server value of 5 is stored as 3 and 0 is stored as 1.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("every_h", dto.every_h.coerceIn(1, 3))
            .putString("from", dto.from)
            .putString("to", dto.to)
            .putBoolean("enabled", dto.enabled)
            .putString("updated_at", updatedAt)
            .apply()
    }

    /** Ustaw (lub anuluj) dokładny alarm na NAJBLIŻSZY slot. */
    fun scheduleNext(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // When the schedule is disabled, the same request code and receiver match, and cancel,
        // whatever alarm an earlier call set.
        if (!prefs.getBoolean("enabled", false)) {
            runCatching { am.cancel(pi(ctx)) }; return
        }
        val every = prefs.getInt("every_h", 2).coerceIn(1, 3)
        val from = HydrationSlots.parseHm(prefs.getString("from", "08:00")!!)
        val to = HydrationSlots.parseHm(prefs.getString("to", "20:00")!!)
        // A null from HydrationSlots.next returns early and leaves any existing alarm in place.
        val triggerAt = HydrationSlots.next(System.currentTimeMillis(), from, to, every) ?: return

        val intent = Intent(ctx, HydrationReminderReceiver::class.java).putExtra("slot_ms", triggerAt)
        // The fixed request code with FLAG_UPDATE_CURRENT replaces the earlier pending alarm
        // instead of adding a second one, and it refreshes the slot_ms extra.
        val pi = PendingIntent.getBroadcast(ctx, REQ, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } catch (e: SecurityException) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)   // fallback bez exact
        }
    }

    private fun pi(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, REQ, Intent(ctx, HydrationReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Czas w formacie ISO‑8601 UTC. */
    fun isoUtc(ms: Long): String = HydrationSlots.isoUtc(ms)
}
