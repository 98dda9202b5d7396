/*
 * Heartbeat reply fields; every flag defaults to false and every string to null.
 */
package eu.elralia.camera.logic

data class HeartbeatResponse(
    val recalibrate: Boolean = false,
    val unpaired: Boolean = false,
    val revoked: Boolean = false,
    val lens: String? = null,
    val hydration_schedule_updated_at: String? = null,
)
