/*
 * Part of the Robolectric host (stand-in for the camera device): turns ARGB pixels into an NV21
 * preview frame and hands it to the opened camera's preview callback, at the frame's size.
 */
package standin

import org.robolectric.Shadows.shadowOf

object Frames {
    fun nv21(argb: IntArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val p = argb[y * w + x]
            val r = p shr 16 and 0xFF; val g = p shr 8 and 0xFF; val b = p and 0xFF
            out[y * w + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                val uv = w * h + (y / 2) * w + x
                out[uv] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
                out[uv + 1] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        return out
    }

    /** Klatka do ostatnio otwartego aparatu; false, gdy żaden nie jest otwarty. */
    fun feed(argb: IntArray, w: Int, h: Int): Boolean {
        val cam = ShadowOpenedCamera.last ?: return false
        val shadow = shadowOf(cam)
        if (shadow.isReleased || !shadow.isPreviewing) return false
        cam.parameters = cam.parameters.apply { setPreviewSize(w, h) }
        shadow.invokePreviewCallback(nv21(argb, w, h))
        return true
    }
}
