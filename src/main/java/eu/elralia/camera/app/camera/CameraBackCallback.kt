package eu.elralia.camera.app.camera

import androidx.activity.OnBackPressedCallback

/**
 * Blokuje wycofanie z ekranu kamery przyciskiem wstecz.
 */
class CameraBackCallback : OnBackPressedCallback(true) {
    /**
     * The callback is created enabled (true), so back presses are consumed while it is registered.
     */
    override fun handleOnBackPressed() { /* celowo nic — przycisk wstecz jest ignorowany */ }
}
