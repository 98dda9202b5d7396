/*
 * A list of ICE server entries with an optional ttl.
 */
package eu.elralia.camera.logic

data class IceServersResponse(
    val iceServers: List<IceServerEntry>,
    val ttl: Long? = null,
)
