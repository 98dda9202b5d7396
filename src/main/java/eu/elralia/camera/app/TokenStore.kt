/*
 * Keeps the pairing (senior id + device token) in private preferences; pairing saves it, the
 * service, the watchdog and the reminders read it, and unpairing clears it.
 */
package eu.elralia.camera.app

import android.content.Context

/** Tożsamość parowania urządzenia. */
class TokenStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(seniorId: Int, deviceToken: String) {
        prefs.edit().putInt(KEY_SENIOR, seniorId).putString(KEY_TOKEN, deviceToken).apply()
    }

    fun getDeviceToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getSeniorId(): Int? = if (prefs.contains(KEY_SENIOR)) prefs.getInt(KEY_SENIOR, 0) else null

    fun isPaired(): Boolean = getDeviceToken() != null && getSeniorId() != null

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "camera_pairing"
        const val KEY_SENIOR = "senior_id"
        const val KEY_TOKEN = "device_token"
    }
}
