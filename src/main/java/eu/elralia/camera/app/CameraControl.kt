/*
 * Volatile callback slots that let the heartbeat thread trigger camera actions once something
 * registers them.
 */
package eu.elralia.camera.app

/**
 * Most z MonitoringService (heartbeat) do kamery. Service wywołuje callbacki tylko gdy są non-null.
 */
object CameraControl {
    @Volatile var onRecalibrate: (() -> Unit)? = null
    @Volatile var onSetLens: ((String) -> Unit)? = null
}
