/*
 * Records one played reminder: device, kind, scheduled and played times, and an optional
 * medication id.
 */
package eu.elralia.camera.logic

data class ReminderLog(
    val device_id: String,
    val kind: String,
    val scheduled_for: String,
    val played_at: String,
    val medication_id: Int? = null
)
