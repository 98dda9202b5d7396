/*
 * Holds one gesture check's outcome: whether found, its name, confidence.
 */
package eu.elralia.camera.logic

data class GestureDetectionResult(
    val gestureDetected: Boolean,
    val gestureName: String,
    val confidence: Float
)
