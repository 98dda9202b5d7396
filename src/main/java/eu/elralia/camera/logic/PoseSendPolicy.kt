package eu.elralia.camera.logic

object PoseSendPolicy {
    /** Czy wysłać pozę teraz.
     *
     * Brak osoby — co 5 s.
     *
     * Osoba w kadrze — co 200 ms przy połączonym [wsConnected],
     * w przeciwnym razie co 500 ms. */
    fun shouldSend(
        person: Boolean,
        wsConnected: Boolean,
        lastSentAt: Long,
        now: Long,
    ): Boolean {
        val interval = intervalMs(person, wsConnected)
        // The comparison is inclusive, e.g. lastSentAt=1_000, now=1_200, a person in frame and a
        // live socket gives 200 >= 200, so the pose is sent.
        return now - lastSentAt >= interval
    }

    fun intervalMs(person: Boolean, wsConnected: Boolean): Long = when {
        !person        -> 5000L
        wsConnected    -> 200L  // 5 sendów/s
        else           -> 500L
    }
}
