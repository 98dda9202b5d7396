/*
 * STAND-IN for the TensorFlow Lite GPU delegate: there is no GPU here, so creating it throws and
 * MoveNetPoseDetector falls back to the CPU interpreter (stubs/tflite/.../Interpreter.kt).
 */
package org.tensorflow.lite.gpu

class GpuDelegate : AutoCloseable {
    init {
        throw UnsupportedOperationException("brak GPU na tym hoście")
    }

    override fun close() {}
}
