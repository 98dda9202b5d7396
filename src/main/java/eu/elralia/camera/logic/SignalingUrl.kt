/*
 * Builds the WebSocket URL for the WebRTC signaling endpoint from an HTTP(S) base URL, a senior
 * id, a client type and a token.
 */
package eu.elralia.camera.logic

object SignalingUrl {
    fun build(
        baseUrl: String,
        seniorId: Int,
        clientType: String,
        token: String,
        deviceId: String?,
        passive: Boolean = false
    ): String {
        val wsBase = baseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
            .trimEnd('/')

        // token and deviceId are inserted as given, without URL encoding.
        val url = StringBuilder("$wsBase/api/webrtc/$seniorId/$clientType?token=$token")
        if (passive) url.append("&passive=1")
        // Null or blank ids are left out, and passive, when set, comes before device_id.
        if (!deviceId.isNullOrBlank()) url.append("&device_id=$deviceId")
        return url.toString()
    }
}
