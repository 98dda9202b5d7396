/*
 * Pairs a pairing code string with its expiry time, held as seconds.
 */
package eu.elralia.camera.logic

data class DeviceCodeResponse(val pairing_code: String, val expires_in_seconds: Long)
