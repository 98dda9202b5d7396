package eu.elralia.camera.logic

// ═══════════════════════════════════════
// Events
// ═══════════════════════════════════════

data class EventCreate(
    val event_type: String,
    val description: String? = null,
    val captured_at: String? = null,
    val device_id: String? = null,
)
