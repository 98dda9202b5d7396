package eu.elralia.camera.logic

// ═══════════════════════════════════════
// Alerts
// ═══════════════════════════════════════

/**
 * created_at stays null until the outbox stamps it, so a redelivered alert keeps its first time.
 */
data class AlertCreate(
    val alert_level: String,
    val alert_type: String,
    val message: String,
    val created_at: String? = null,
)
