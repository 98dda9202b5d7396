package eu.elralia.camera.logic

/** Stany ekranu parowania — patrz `PairingMachine`. */
sealed class PairingState {
    object Idle : PairingState()
    object AwaitingCode : PairingState()
    /**
     * expiresAtMs is an absolute time on the same clock as the nowMs passed to PairingMachine.
     */
    data class ShowingCode(val code: String, val expiresAtMs: Long) : PairingState()
    object Expired : PairingState()

    /** `seniorId + deviceToken` to kompletna tożsamość parowania. */
    data class Paired(val seniorId: Int, val deviceToken: String) : PairingState()
}
