package eu.elralia.camera.app.detect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import eu.elralia.camera.logic.Keypoint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * Estymacja pozy modelem **MoveNet** (TFLite) — 17 punktów COCO.
 *
 * Kontrakt modelu:
 *  - wejście: `1×H×W×3`, UINT8 lub FLOAT32 (patrz [buildInput]).
 *  - wyjście: `1×1×17×3` = `[y, x, confidence]` w *przestrzeni wejścia modelu* (0..1).
 *
 * Najpierw próbujemy GPU delegate; gdy jest niedostępny, interpreter działa na CPU (2–4 wątki).
 */
class MoveNetPoseDetector(
    context: Context,
    modelAsset: String = "movenet_lightning.tflite",
) : AutoCloseable {

    private val interpreter: Interpreter
    private var gpuDelegate: GpuDelegate? = null

    private val inputW: Int
    private val inputH: Int
    private val inputIsFloat: Boolean

    // Kwadrat wejściowy modelu — alokowany raz i reużywany.
    private var square: Bitmap? = null

    private var inferCount = 0

    // Wyjście modelu 1×1×17×3: y, x, score; współrzędne 0..1 w przestrzeni wejścia modelu.
    private val output: Array<Array<Array<FloatArray>>> = arrayOf(arrayOf(Array(17) { FloatArray(3) }))
    private val drawMatrix = Matrix()
    private val drawPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    init {
        val bytes = context.applicationContext.assets.open(modelAsset).use { it.readBytes() }
        val model = ByteBuffer.allocateDirect(bytes.size).apply {
            order(ByteOrder.nativeOrder())
            put(bytes)
            rewind()
        }
        // Najpierw GPU delegate; gdy się nie uda — CPU, wielowątkowo (2–4 wątki).
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
        interpreter = try {
            val gpu = GpuDelegate()
            gpuDelegate = gpu
            // The GPU attempt gets a duplicate view of the buffer, so the original's position
            // stays intact for the CPU fallback if this throws.
            Interpreter(model.duplicate(), Interpreter.Options().addDelegate(gpu))
                .also { android.util.Log.i(TAG, "GPU delegate włączony (Mali)") }
        } catch (e: Throwable) {
            // The delegate may exist even though the interpreter failed. It is closed here so that
            // close() never touches it.
            gpuDelegate?.runCatching { close() }
            gpuDelegate = null
            android.util.Log.w(TAG, "GPU delegate niedostępny — CPU ($threads wątków): ${e.message}")
            Interpreter(model, Interpreter.Options().setNumThreads(threads))
        }

        val inTensor = interpreter.getInputTensor(0)
        // shape typu [1, H, W, 3]
        inputH = inTensor.shape()[1]
        inputW = inTensor.shape()[2]
        inputIsFloat = inTensor.dataType() == DataType.FLOAT32
        android.util.Log.i(TAG, "MoveNet wejście ${inputW}x$inputH float=$inputIsFloat")
    }

    /**
     * Estymacja pozy na klatce. Nie jest thread-safe (wywołuj serialnie).
     * Klatka jest obracana o [rotationDegrees], skalowana z zachowaniem proporcji i wyśrodkowana
     * na czarnym kwadracie wejścia modelu. Zwraca keypointy znormalizowane (0..1) względem
     * obróconej klatki albo null, gdy klatka jest pusta, inferencja się nie powiodła lub za mało
     * stawów jest pewnych.
     */
    fun detect(bitmap: Bitmap, rotationDegrees: Int = 0): List<Keypoint>? {
        val sw = bitmap.width
        val sh = bitmap.height
        if (sw == 0 || sh == 0) return null
        // Only 90 and 270 swap the dimensions. Any other angle still rotates the drawing but
        // scales by the unrotated size.
        val swapped = rotationDegrees == 90 || rotationDegrees == 270
        val rotW = if (swapped) sh else sw   // wymiary kadru obróconego (jak widzi go model)
        val rotH = if (swapped) sw else sh
        // Example: a 640×480 frame at 90° into a 192×192 input gives rotW 480, rotH 640, scale =
        // min(0.4, 0.3) = 0.3, a 144×192 image, offX 24 and offY 0.
        val scale = minOf(inputW / rotW.toFloat(), inputH / rotH.toFloat())
        val scaledW = rotW * scale
        val scaledH = rotH * scale
        val offX = (inputW - scaledW) / 2f
        val offY = (inputH - scaledH) / 2f

        // Obrót + skalowanie + wyśrodkowanie klatki na czarnym tle kwadratu wejściowego.
        val sq = square ?: Bitmap.createBitmap(inputW, inputH, Bitmap.Config.ARGB_8888).also { square = it }
        val c = Canvas(sq)
        c.drawColor(Color.BLACK)
        drawMatrix.reset()
        // Order matters: centre the source on the origin, rotate, scale, then move it to the input
        // centre. The inverse mapping below assumes exactly this placement.
        drawMatrix.postTranslate(-sw / 2f, -sh / 2f)
        drawMatrix.postRotate(rotationDegrees.toFloat())
        drawMatrix.postScale(scale, scale)
        drawMatrix.postTranslate(inputW / 2f, inputH / 2f)
        c.drawBitmap(bitmap, drawMatrix, drawPaint)
        val input = buildInput(sq)

        // Only interpreter.run is timed, not the drawing or buffer building.
        val t0 = System.currentTimeMillis()
        try {
            interpreter.run(input, output)
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "MoveNet inferencja błąd: ${t.message}")
            return null
        }
        inferCount++
        if (inferCount % 20 == 0) {
            android.util.Log.i(TAG, "inferencja ~${System.currentTimeMillis() - t0} ms")
        }
        // Odwrócenie wyśrodkowania: współrzędne modelu → znormalizowane współrzędne obróconej klatki.
        val kpts = ArrayList<Keypoint>(17)
        for (k in 0 until 17) {
            // The model writes y before x.
            val py = output[0][0][k][0] * inputH
            val px = output[0][0][k][1] * inputW
            val conf = output[0][0][k][2]
            // This undoes the letterbox. In the example above, model x = 0.5 gives px 96 and recX
            // = (96 − 24) / 144 = 0.5. Points in the black bars are clamped to 0 or 1.
            val recX = (px - offX) / scaledW
            val recY = (py - offY) / scaledH
            kpts.add(Keypoint(recX.coerceIn(0f, 1f), recY.coerceIn(0f, 1f), conf))
        }
        // Poza ważna, gdy co najmniej MIN_CONFIDENT_JOINTS stawów ma score >= JOINT_MIN_SCORE.
        val visible = kpts.count { it.score >= JOINT_MIN_SCORE }
        // With fewer confident joints the whole pose is discarded, so callers never get a sparse
        // pose.
        if (visible < MIN_CONFIDENT_JOINTS) return null
        return kpts
    }

    /**
     * ByteBuffer z kwadratu `inputW×inputH`. Indeks piksela `= y·inputW + x`; ARGB w Androidzie
     * ma kanały w `[23..16]=R, [15..8]=G, [7..0]=B` (a alpha `[31..24]`). Bierzemy R, G, B po kolei
     * (= RGB, NIE `[blue, green, red]`).
     */
    private fun buildInput(sq: Bitmap): ByteBuffer {
        // Piksele row-major, kanały kolejno R, G, B (układ NHWC).
        val len = inputW * inputH
        val pixels = IntArray(len)
        sq.getPixels(pixels, 0, inputW, 0, 0, inputW, inputH)
        // Wejście float32 — wartości 0..255 jako float; UINT8 — bajty 0..255.
        val bufSize = inputW * inputH * 3 * (if (inputIsFloat) 4 else 1)
        val inBuffer = ByteBuffer.allocateDirect(bufSize).order(ByteOrder.nativeOrder())
        for (i in 0 until len) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            if (inputIsFloat) {
                inBuffer.putFloat(r.toFloat()); inBuffer.putFloat(g.toFloat()); inBuffer.putFloat(b.toFloat())
            } else {
                // toByte turns 128..255 into negative bytes, but the bit pattern is the unsigned
                // value a UINT8 tensor reads.
                inBuffer.put(r.toByte()); inBuffer.put(g.toByte()); inBuffer.put(b.toByte())
            }
        }
        // The buffer is rewound so the interpreter reads from the start after all the puts.
        inBuffer.rewind()
        return inBuffer
    }

    override fun close() {
        // Errors are swallowed one by one so that the delegate and bitmap are still released. The
        // interpreter is closed before its delegate.
        try { interpreter.close() } catch (_: Throwable) {}
        try { gpuDelegate?.close() } catch (_: Throwable) {}
        gpuDelegate = null
        square?.recycle()
        square = null
    }

    private companion object {
        const val TAG = "MoveNetPoseDetector"

        /** Próg score keypointa (≥), od którego staw liczy się jako pewny. */
        const val JOINT_MIN_SCORE = 0.3f

        /** Ile stawów musi być ≥ [JOINT_MIN_SCORE], żeby pozę uznać za kompletną do analizy. */
        const val MIN_CONFIDENT_JOINTS = 4
    }
}
