package eu.elralia.camera.app.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import eu.elralia.camera.logic.CocoSkeleton
import eu.elralia.camera.logic.Keypoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Rysuje szkielet (17 stawów COCO + kości) nałożony na klatkę.
 * Koordynaty keypointów są znormalizowane ([0..1]); mapujemy je na rozmiar viewa
 * z dopasowaniem całego obrazu (contain) i lustrzanym odbiciem dla kamery przedniej.
 * Nie wpływa na pipeline detekcji — tylko overlay.
 *
 * Wygładzanie między klatkami:
 *   - lerp z `INTERP_ALPHA = 0.2` daje płynny ruch mimo nierównego FPS.
 *   - `schematicBg` czyści tło przed rysowaniem.
 */
class PoseOverlayView(context: Context) : View(context) {

    companion object {
        /** Poniżej tego score keypoint pomijamy (niepewny — żeby nie rysować fantomów). */
        private const val MIN_SCORE = 0.20f
        /** Współczynnik lerp w stronę nowej pozy. */
        private const val INTERP_ALPHA = 0.2f
    }

    private var target: List<Keypoint> = emptyList()
    private var drawn: MutableList<Keypoint> = mutableListOf()
    private var imageWidth = 1
    private var imageHeight = 1
    private var isFrontCamera = false
    /** Kolor tła rysowanego pod szkieletem. */
    var schematicBg = Color.BLACK

    private val bonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2FE0BD")
        strokeWidth = 8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /** Nowa poza — restart pętli interpolacji. */
    fun setResults(keypoints: List<Keypoint>?, imgW: Int, imgH: Int, frontCamera: Boolean) {
        target = keypoints ?: emptyList()
        // These are clamped to at least 1 so the scale in onDraw never divides by zero.
        imageWidth = max(imgW, 1)
        imageHeight = max(imgH, 1)
        isFrontCamera = frontCamera
        // Removing the tick before posting it keeps at most one tick pending, so frequent results
        // don't speed up the easing.
        removeCallbacks(animTick)
        postOnAnimation(animTick)
    }

    fun clear() {
        target = emptyList()
        // An empty list makes the next pose snap into place instead of easing from the old one.
        drawn = mutableListOf()
        removeCallbacks(animTick)
        invalidate()
    }

    private fun stepInterpolation(): Boolean {
        val target = this.target
        // If the joint count changes (first pose, after clear, or an empty result), the new pose
        // is copied with no easing and the loop stops.
        if (drawn.size != target.size) {
            drawn = target.toMutableList()
            return false
        }
        var stillMoving = false
        for (i in target.indices) {
            val from = drawn[i]; val to = target[i]
            val nx = from.x + (to.x - from.x) * INTERP_ALPHA
            val ny = from.y + (to.y - from.y) * INTERP_ALPHA
            // Each tick moves 20% of the remaining distance. A gap of 1.0 becomes 0.8^n, which
            // falls under 0.001 after about 31 ticks. Scores switch to the target immediately.
            if (abs(to.x - nx) > 0.001f || abs(to.y - ny) > 0.001f) stillMoving = true
            drawn[i] = Keypoint(nx, ny, to.score)
        }
        return stillMoving
    }

    private val animTick = object : Runnable {
        override fun run() {
            val moving = stepInterpolation()
            invalidate()
            if (moving) postOnAnimation(this)
        }
    }

    /** Znormalizowana (0..1) współrzędna → piksel ekranu, wg skali i offsetu; lustro dla kamery przedniej. */
    private fun mx(x: Float, scale: Float, ox: Float): Float =
        run { val v = x * imageWidth * scale + ox; if (isFrontCamera) width - v else v }

    private fun my(y: Float, scale: Float, oy: Float): Float =
        y * imageHeight * scale + oy

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(schematicBg)

        val pts = drawn
        // Bones and joints are drawn only for a full 17-point pose. Anything shorter shows just
        // the background.
        if (pts.size < 17) return

        // Dopasowanie (contain): skala = min(...) -> cały obraz mieści się w widoku, wyśrodkowany.
        val scale = min(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val offX = (width - imageWidth * scale) / 2f
        val offY = (height - imageHeight * scale) / 2f

        // Kości.
        for (c in CocoSkeleton.CONNECTIONS) {
            val a = pts[c[0]]; val b = pts[c[1]]
            // A bone is skipped when either end is uncertain.
            if (minOf(a.score, b.score) < MIN_SCORE) continue
            canvas.drawLine(mx(a.x, scale, offX), my(a.y, scale, offY),
                            mx(b.x, scale, offX), my(b.y, scale, offY), bonePaint)
        }
        // Stawy.
        for (kp in pts) {
            if (kp.score < MIN_SCORE) continue
            canvas.drawCircle(mx(kp.x, scale, offX), my(kp.y, scale, offY), 6f, jointPaint)
        }
    }
}
