/*
 * Defines the wire strings for signaling message types. SignalingRouter compares against them
 * exactly, so case and the mix of hyphens and underscores must match what peers send.
 */
package eu.elralia.camera.logic

object SignalingType {
    /**
     * OFFER, PEER_DISCONNECTED, REMINDER_CONFIRMED, REMINDER_DISMISS and POSE_FRAME have no branch
     * in SignalingRouter and route to Ignore.
     */
    const val OFFER                       = "offer"
    const val ANSWER                      = "answer"
    const val ICE_CANDIDATE               = "ice-candidate"
    const val FLIP_CAMERA                 = "flip_camera"
    const val SIREN                       = "siren"
    const val PEER_DISCONNECTED           = "peer-disconnected"
    const val REMINDER_CONFIRMED          = "reminder-confirmed"
    const val REMINDER_DISMISS            = "reminder-dismiss"
    const val TRIGGER_MEDICATION_REMINDER = "trigger-medication-reminder"
    const val TRIGGER_REMINDER            = "trigger-reminder"
    const val REQUEST_OFFER               = "request-offer"
    const val POSE_FRAME                  = "pose_frame"
    const val SET_LENS                    = "set_lens"
}
