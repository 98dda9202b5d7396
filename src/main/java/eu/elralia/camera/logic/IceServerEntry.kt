/*
 * One ICE server: its URL list plus an optional username and credential.
 */
package eu.elralia.camera.logic

data class IceServerEntry(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
