/*
 * Holds one device identifier as an immutable value with generated equality.
 */
package eu.elralia.camera.logic

data class DetachSelfRequest(val device_id: String)
