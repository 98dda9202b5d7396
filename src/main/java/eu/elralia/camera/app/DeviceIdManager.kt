/*
 * Returns a random identifier prefixed "and-", created on the first call and kept in private
 * preferences so later calls and restarts reuse it.
 */
package eu.elralia.camera.app

import android.content.Context
import java.util.UUID

/** Stały, losowy identyfikator urządzenia (przetrwa restart; nie jest stabilny‑sprzętowy). */
object DeviceIdManager {
    private const val PREFS = "sensor_device"
    private const val KEY = "device_id"

    fun getOrCreate(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once a value is stored, it is returned unchanged.
        prefs.getString(KEY, null)?.let { return it }
        val fresh = "and-${UUID.randomUUID()}"
        prefs.edit().putString(KEY, fresh).apply()
        return fresh
    }
}
