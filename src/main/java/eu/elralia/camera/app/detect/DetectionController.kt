package eu.elralia.camera.app.detect

import eu.elralia.camera.logic.FallDetector
import eu.elralia.camera.logic.FallStateMachine
import eu.elralia.camera.logic.Keypoint
import eu.elralia.camera.logic.PostureDetector

/**
 * Wiąże detektory gołymi callbackami — bez zależności od Android/UI.
 * Pose → [FallStateMachine] (alarm upadku) i [FallDetector] (gest rąk w górze → SOS).
 */
class DetectionController(
    private val sosCooldownMs: Long = 30_000,
) {
    /** Wołane z powodem alarmu upadku. */
    var onFallAlarm: ((reason: String) -> Unit)? = null

    /** SOS wykryty gestem; z lokalnym cooldownem [sosCooldownMs]. */
    var onSos: (() -> Unit)? = null

    private val posture = PostureDetector()
    private val fall = FallStateMachine(posture)
    private val gesture = FallDetector()
    /**
     * Starting one cooldown in the past lets the very first gesture fire, even at nowMs 0.
     */
    private var lastSosMs = -sosCooldownMs

    /** Wołaj dla każdej wykrytej pozy. */
    fun onPose(keypoints: List<Keypoint>, nowMs: Long) {
        // Alarm upadku: jego `reason` idzie wprost do callbacku.
        fall.onFrame(keypoints, nowMs)?.let { onFallAlarm?.invoke(it.reason) }

        // SOS gestem rąk w górze, nie częściej niż raz na cooldown.
        val g = gesture.detectHandsUpGesture(keypoints)
        // Gestures inside the cooldown are dropped, not deferred. A held gesture fires again once
        // the cooldown has passed.
        if (g.gestureDetected && nowMs - lastSosMs >= sosCooldownMs) {
            lastSosMs = nowMs
            onSos?.invoke()
        }
    }
}
