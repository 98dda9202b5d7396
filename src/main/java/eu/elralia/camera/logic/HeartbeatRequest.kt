/*
 * Device status payload; name, platform and detection flag have defaults, token and battery fields
 * may be null.
 */
package eu.elralia.camera.logic

data class HeartbeatRequest(
    val device_id: String,
    val device_name: String = "Unknown",
    val platform: String = "android",
    val app_version: String,
    val detection_active: Boolean = true,
    val fcm_token: String? = null,
    val battery_level: Int? = null,
    val is_charging: Boolean? = null
)
