/*
 * Holds a status string, with senior_id and access_token defaulting to null when omitted.
 */
package eu.elralia.camera.logic

data class DeviceCodeStatus(
    val status: String,
    val senior_id: Int? = null,
    val access_token: String? = null,
)
