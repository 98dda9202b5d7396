/*
 * STAND-IN for the TensorFlow Lite runtime (the real AAR holds Android native code only, which no
 * JVM loads). It takes any model bytes, has a 1x192x192x3 UINT8 input and fills MoveNet's 1x1x17x3
 * output ([y, x, score]) with a stick figure fitted to the box of non-black pixels of the input:
 * upright when the box is taller than wide, lying when wider. No such pixels, no confident joints.
 * An upright figure whose left and right edges reach higher than its middle (the head) has its
 * arms raised: the nose goes to the head and the wrists to the tops of the arms.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer

enum class DataType { FLOAT32, UINT8 }

class Tensor(private val shape: IntArray, private val dataType: DataType) {
    fun shape(): IntArray = shape.clone()
    fun dataType(): DataType = dataType
}

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {

    class Options {
        fun addDelegate(delegate: Any): Options = this
        fun setNumThreads(threads: Int): Options = this
    }

    private val input = Tensor(intArrayOf(1, SIZE, SIZE, 3), DataType.UINT8)

    init {
        require(model.remaining() > 0) { "empty model" }
    }

    fun getInputTensor(index: Int): Tensor = input

    fun run(input: Any, output: Any) {
        val buf = (input as ByteBuffer).duplicate()
        var minX = SIZE; var minY = SIZE; var maxX = -1; var maxY = -1
        val top = IntArray(SIZE) { SIZE }  // najwyższy jasny piksel każdej kolumny
        for (i in 0 until SIZE * SIZE) {
            val r = buf.get().toInt() and 0xFF; val g = buf.get().toInt() and 0xFF; val b = buf.get().toInt() and 0xFF
            if (maxOf(r, g, b) < DARK) continue
            val x = i % SIZE; val y = i / SIZE
            if (y < top[x]) top[x] = y
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        @Suppress("UNCHECKED_CAST")
        val joints = (output as Array<Array<Array<FloatArray>>>)[0][0]
        val found = maxX >= 0
        val w = (maxX - minX + 1).toFloat(); val h = (maxY - minY + 1).toFloat()
        val upright = h >= w
        for (k in 0 until 17) {
            // Figure coordinates: `along` runs from the head (0) to the feet (1), `across` from the
            // figure's left side (0) to its right side (1).
            val along = ALONG[k]; val across = ACROSS[k]
            val px = if (upright) minX + across * w else minX + along * w
            val py = if (upright) minY + along * h else minY + across * h
            joints[k][0] = if (found) py / SIZE else 0f
            joints[k][1] = if (found) px / SIZE else 0f
            joints[k][2] = if (found) 0.9f else 0f
        }
        val midX = (minX + maxX) / 2
        if (found && upright && top[minX] < top[midX] && top[maxX] < top[midX]) {
            put(joints[0], midX, top[midX] + ALONG[0] * h)
            put(joints[9], minX, top[minX].toFloat())
            put(joints[10], maxX, top[maxX].toFloat())
        }
    }

    private fun put(joint: FloatArray, x: Int, y: Float) {
        joint[0] = y / SIZE; joint[1] = x.toFloat() / SIZE
    }

    override fun close() {}

    private companion object {
        const val SIZE = 192
        const val DARK = 40
        // nose, eyes, ears, shoulders, elbows, wrists, hips, knees, ankles (COCO order)
        val ALONG = floatArrayOf(0.06f, 0.04f, 0.04f, 0.06f, 0.06f, 0.22f, 0.22f, 0.38f, 0.38f,
            0.52f, 0.52f, 0.55f, 0.55f, 0.76f, 0.76f, 0.96f, 0.96f)
        val ACROSS = floatArrayOf(0.5f, 0.45f, 0.55f, 0.4f, 0.6f, 0.25f, 0.75f, 0.15f, 0.85f,
            0.1f, 0.9f, 0.38f, 0.62f, 0.38f, 0.62f, 0.38f, 0.62f)
    }
}
