/*
 * Turns a signaling message type plus its already extracted fields into one SignalingAction.
 * Missing values get empty defaults instead of causing a failure. Unknown types, and known types
 * with no branch here, become Ignore.
 */
package eu.elralia.camera.logic

object SignalingRouter {
    fun route(
        type: String,
        sdp: String?        = null,
        sdpMid: String?     = null,
        sdpMLineIndex: Int  = 0,
        candidate: String?  = null,
        lens: String?       = null,
        sirenOn: Boolean    = false,
        reminder: Map<String, Any?>? = null
    ): SignalingAction = when (type) {
        // A missing candidate becomes an empty string rather than Ignore, so the action is still
        // emitted.
        SignalingType.ICE_CANDIDATE  -> SignalingAction.AddIceCandidate(sdpMid, sdpMLineIndex, candidate ?: "")
        SignalingType.ANSWER         -> SignalingAction.SetRemoteAnswer(sdp ?: "")
        // Both reminder types map to the same action, and a missing payload becomes an empty map.
        SignalingType.TRIGGER_MEDICATION_REMINDER,
        SignalingType.TRIGGER_REMINDER -> SignalingAction.ShowReminder(reminder ?: emptyMap())
        SignalingType.FLIP_CAMERA    -> SignalingAction.FlipCamera
        SignalingType.SIREN          -> SignalingAction.Siren(sirenOn)
        SignalingType.REQUEST_OFFER  -> SignalingAction.CreateOrRestartOffer
        // Matching is exact, so null, other names or another casing such as Front all yield
        // Ignore.
        SignalingType.SET_LENS       -> if (lens != null && (lens == "front" || lens == "back")) SignalingAction.SetLens(lens) else SignalingAction.Ignore
        else                         -> SignalingAction.Ignore
    }
}
