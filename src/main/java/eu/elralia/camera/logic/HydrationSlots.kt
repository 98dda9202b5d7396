/*
 * Converts "HH:mm" strings to minutes, then finds the first slot after now on today's or
 * tomorrow's grid; isoUtc formats instants for sending.
 */
package eu.elralia.camera.logic

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Schedule diario recurrente → siguiente instante futuro (epoch ms), o null si no hay.
 * Cada día genera slots cada `everyH` h desde la hora `from` hasta `to` (incluidos ambos
 * extremos), comprobando hoy y mañana para atravesar medianoche. Exacto salvo cambio de
 * DST a mitad del intervalo.
 */
object HydrationSlots {

    /**
     * Returns minutes after midnight, e.g. "08:30" gives 8*60+30 = 510; a string without a colon
     * or with non-numeric parts throws.
     */
    fun parseHm(s: String): Int {
        val parts = s.split(":")
        return parts[0].toInt() * 60 + parts[1].toInt()
    }

    /** ISO-8601 UTC "yyyy-MM-dd'T'HH:mm:ss'Z'". */
    fun isoUtc(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    fun next(
        nowMs: Long,
        fromMin: Int,
        toMin: Int,
        everyH: Int,
        tz: TimeZone = TimeZone.getDefault(),
    ): Long? {
        // An inverted window or a non-positive step yields no slot at all.
        if (toMin < fromMin || everyH <= 0) return null
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dayStart = cal.timeInMillis
        val stepMin = everyH * 60
        for (d in 0..1) {
            var t = fromMin
            while (t <= toMin) {
                // Example: from 480, to 1200, every 2 h; at 21:00 no slot today exceeds now, so
                // tomorrow's 08:00 (dayStart + 86_400_000 + 480 minutes) is returned.
                val ts = dayStart + d * 86_400_000L + t * 60_000L
                if (ts > nowMs) return ts
                t += stepMin
            }
        }
        return null
    }
}
