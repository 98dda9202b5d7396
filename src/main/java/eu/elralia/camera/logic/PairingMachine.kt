package eu.elralia.camera.logic

/**
 * Czysta, synchroniczna maszyna stanów parowania (bez Android SDK, bez
 * I/O). Wejścia: wydany kod i odpowiedzi statusu parowania;
 * wyjście: stan, który ekran parowania ma wyrenderować. Nie wykonuje
 * żadnych efektów ubocznych.
 */
class PairingMachine(initial: PairingState = PairingState.Idle) {

    var state: PairingState = initial
        private set

    /** Rozpoczyna żądanie kodu. */
    fun start(): PairingState {
        // Resets from any state, including Paired.
        state = PairingState.AwaitingCode
        return state
    }

    /**
     * Kod parowania wydany. Ignorowane poza `AwaitingCode`/`Expired` —
     * np. stan `Paired` nie zostanie cofnięty.
     */
    fun onCodeIssued(code: String, ttlSeconds: Long, nowMs: Long): PairingState {
        if (state is PairingState.AwaitingCode || state is PairingState.Expired) {
            // ttlSeconds is converted to an absolute deadline, e.g. ttlSeconds=300 and nowMs=1_000
            // give expiresAtMs=301_000. Accepting a code in Expired lets a new code replace an
            // expired one without calling start() again.
            state = PairingState.ShowingCode(code, expiresAtMs = nowMs + ttlSeconds * 1000L)
        }
        return state
    }

    /**
     * Odpowiedź statusu parowania. Przejście do `Paired` tylko przy statusie
     * `"paired"` z kompletnym pakietem `seniorId + token`; inne statusy
     * nic nie zmieniają.
     */
    fun onStatus(status: String, seniorId: Int?, token: String?): PairingState {
        // This check does not look at the current state, so a complete "paired" reply moves to
        // Paired from any state, even Idle or Expired.
        if (status == "paired" && seniorId != null && !token.isNullOrBlank()) {
            state = PairingState.Paired(seniorId, token)
        }
        return state
    }

    /** Wywoływane okresowo — po upływie ważności kodu przechodzi do `Expired`. */
    fun tick(nowMs: Long): PairingState {
        val s = state
        // The deadline is inclusive: nowMs equal to expiresAtMs already expires the code.
        if (s is PairingState.ShowingCode && nowMs >= s.expiresAtMs) {
            state = PairingState.Expired
        }
        return state
    }
}
