/*
 * Maps an ICE connection state name to a watchdog action, which the caller then carries out.
 */
package eu.elralia.camera.logic

/**
 * Política pura del watchdog de la negociación ICE según el nombre del estado.
 * Cancela al CONNECTED/COMPLETED; recupera de inmediato en FAILED y tras una gracia de
 * [DISCONNECT_GRACE_MS] en DISCONNECTED; ignora el resto.
 */
object IceRecoveryPolicy {
    const val DISCONNECT_GRACE_MS = 6_000L

    sealed class Action {
        object Cancel : Action()
        object Ignore : Action()
        data class Recover(val delayMs: Long) : Action()
    }

    /**
     * Matching is exact and case-sensitive, so null, lowercase or any other name gives Ignore.
     */
    fun decide(stateName: String?): Action = when (stateName) {
        "CONNECTED", "COMPLETED" -> Action.Cancel
        "FAILED" -> Action.Recover(0L)
        "DISCONNECTED" -> Action.Recover(DISCONNECT_GRACE_MS)
        else -> Action.Ignore
    }
}
