/*
 * Tracks when the last camera frame was processed and when monitoring started, and feeds the
 * heartbeat's detection flag. markFrame updates an in-memory time on every call but writes it to
 * preferences at most once per throttle window. lastFrameAt prefers the in-memory value and falls
 * back to the persisted one after a process restart. isDetectionActive hands that time to
 * MonitoringHealthLogic.
 */
package eu.elralia.camera.app

import android.content.Context
import eu.elralia.camera.logic.MonitoringHealthLogic

/**
 * Żywotność monitoringu: czas ostatniej przetworzonej ramki oraz czas startu,
 * trzymane w pamięci i w SharedPreferences.
 *
 * Czysta logika oceny w [MonitoringHealthLogic]; tu persystentny odczyt/zapis.
 */
object MonitoringHealth {

    private const val PREFS = "sensor_health"
    private const val KEY_LAST_FRAME = "last_frame_at"
    private const val KEY_STARTED_AT = "started_at"

    /**
     * Persist lastFrameAt to SharedPreferences at most ONCE per this many ms, to bound
     * write-amp. The in-memory value is ALWAYS current (read path prefers it); only the
     * persisted copy lags by ≤ this window.
     */
    private const val PERSIST_THROTTLE_MS = 2_000L

    @Volatile private var lastFrameAtMem: Long = 0L
    @Volatile private var lastPersistAt: Long = 0L   // throttle state (also reset on process death — fine)

    /** Oznacza przetworzoną ramkę (zapis na dysk ograniczony, patrz wyżej). */
    fun markFrame(ctx: Context, nowMs: Long) {
        lastFrameAtMem = nowMs
        // For example, after a write at 10 000 ms a frame at 11 500 ms is skipped, and the next
        // write happens at 12 000 ms or later. The first call in a process always writes, because
        // lastPersistAt starts at 0.
        if (nowMs - lastPersistAt < PERSIST_THROTTLE_MS) return   // throttled
        lastPersistAt = nowMs
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_FRAME, nowMs).apply()        // async disk write, never blocks
    }

    fun lastFrameAt(ctx: Context): Long =
        // In-process reads get the live in-memory value; the persisted copy is only the
        // post-restart fallback (≤ PERSIST_THROTTLE_MS stale by design).
        if (lastFrameAtMem > 0L) lastFrameAtMem
        else ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_FRAME, 0L)

    /** Zapisuje moment startu monitoringu. */
    fun markStarted(ctx: Context, nowMs: Long) {
        // startedAt has no in-memory copy and reads 0 until it has been marked.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_STARTED_AT, nowMs).apply()
    }

    fun startedAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_STARTED_AT, 0L)

    /**
     * To, co idzie do pola `detection_active` heartbeatu: czy ostatnia ramka jest
     * dość świeża (próg w [MonitoringHealthLogic]).
     */
    fun isDetectionActive(ctx: Context, nowMs: Long): Boolean =
        MonitoringHealthLogic.isDetectionActive(lastFrameAt(ctx), nowMs)
}
