/*
 * Decides from timestamps alone whether the detection pipeline should be relaunched;
 * shouldRelaunch applies the active-session and startup-grace checks, then relies on
 * isDetectionActive to judge whether frames have gone stale.
 */
package eu.elralia.camera.logic

/**
 * Lógica pura (sin dependencias de Android) de salud/auto-recovery de la sesión de monitoreo.
 */
object MonitoringHealthLogic {

    /**
     * Ventana de gracia desde el arranque durante la cual NO se evalúa salud.
     */
    const val STARTUP_GRACE_MS = 120_000L

    /**
     * Cuánto tiempo sin un solo frame antes de declarar el detector muerto.
     */
    const val STALE_MS = 90_000L

    /**
     * Decide si hay que matar y relanzar el flujo de detección.
     *
     * @return true si la sesión está activa y el detector no tiene detección viva.
     *         Nunca devuelve true durante la ventana de gracia desde [startedAtMs].
     */
    fun shouldRelaunch(
        sessionActive: Boolean,
        lastFrameAtMs: Long,
        nowMs: Long,
        startedAtMs: Long,
        startupGraceMs: Long = STARTUP_GRACE_MS,
        staleMs: Long = STALE_MS,
    ): Boolean {
        // An inactive session never triggers a relaunch, whatever the timestamps.
        if (!sessionActive) return false
        // Example: started at 0, now at 100_000 is still under the 120_000 grace, so the result is
        // false even if no frame has arrived.
        if (nowMs - startedAtMs < startupGraceMs) return false
        return !isDetectionActive(lastFrameAtMs, nowMs, staleMs)
    }

    /**
     * ¿Hay detección viva ahora? lastFrameAtMs > 0 y no obsoleto.
     * 0 representa "nunca entregó un frame".
     */
    fun isDetectionActive(
        lastFrameAtMs: Long,
        nowMs: Long,
        staleMs: Long = STALE_MS,
    ): Boolean {
        if (lastFrameAtMs <= 0L) return false
        // The boundary counts as alive: a frame exactly 90_000 ms old, with the default staleMs,
        // still returns true.
        return nowMs - lastFrameAtMs <= staleMs
    }
}
