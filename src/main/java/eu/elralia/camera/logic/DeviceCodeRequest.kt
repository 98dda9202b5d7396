package eu.elralia.camera.logic

// ═══════════════════════════════════════
// Device pairing
// ═══════════════════════════════════════

data class DeviceCodeRequest(val device_id: String)
