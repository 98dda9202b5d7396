/*
 * Lists every outcome SignalingRouter.route can produce; being sealed, callers can handle each
 * incoming signaling message with an exhaustive when.
 */
package eu.elralia.camera.logic

sealed class SignalingAction {
    object Ignore                                                     : SignalingAction()
    /**
     * mid may be null, while index and candidate fall back to 0 and an empty string when the
     * router is not given them.
     */
    data class AddIceCandidate(val mid: String?, val index: Int, val candidate: String) : SignalingAction()
    data class SetRemoteAnswer(val sdp: String)                       : SignalingAction()
    data class ShowReminder(val raw: Map<String, Any?>)               : SignalingAction()
    object FlipCamera                                                 : SignalingAction()
    data class Siren(val on: Boolean)                                 : SignalingAction()
    object CreateOrRestartOffer                                       : SignalingAction()
    /**
     * When built by SignalingRouter, lens is always front or back.
     */
    data class SetLens(val lens: String)                              : SignalingAction()
}
