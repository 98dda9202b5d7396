/*
 * Hydration schedule settings, defaulting to disabled, every 2 hours, 08:00 to 20:00.
 */
package eu.elralia.camera.logic

data class HydrationScheduleDto(
    val every_h: Int = 2,
    val from: String = "08:00",
    val to: String = "20:00",
    val enabled: Boolean = false,
    val updated_at: String? = null,
)
