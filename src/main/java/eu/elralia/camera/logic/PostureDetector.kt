package eu.elralia.camera.logic

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Posture state machine — czysta logika tego co WIDAĆ na klatce.
 *
 * Klasyfikuje pozycję z 17 keypointów (próg jakości per-joint) i **stabilizuje**:
 * nowa postura musi utrzymać się `confirmMs` (domyślnie 3 s), zanim pretender przejmie
 * current; krótsze przebłyski są ignorowane. Tylko przy finalizacji segmentu
 * zwracamy `ClosedSession`.
 */
class PostureDetector(
    private val confirmMs: Long = 3_000L,
    private val standingMaxAngle: Double = 35.0,
    private val lyingMinAngle: Double = 55.0,
    private val jointScore: Float = 0.35f,
) {
    enum class Posture { STANDING, SITTING, LYING_BED, LYING_FLOOR, UNKNOWN }

    /** Strefa (np. łóżka) we współrzędnych znormalizowanych. */
    data class Zone(val x: Float, val y: Float, val w: Float, val h: Float) {
        fun contains(px: Float, py: Float) = px in x..(x + w) && py in y..(y + h)
    }

    data class ClosedSession(val posture: Posture, val startedAtMs: Long, val endedAtMs: Long) {
        val durationMs get() = endedAtMs - startedAtMs
    }

    /** Safe-zones (bed-zone): leżenie z biodrami w strefie = LYING_BED. */
    @Volatile
    var safeZones: List<Zone> = emptyList()

    var current: Posture = Posture.UNKNOWN
        private set
    var currentSinceMs: Long = -1L
        private set

    private var pendingPosture: Posture? = null
    private var pendingSinceMs: Long = -1L

    /** Klasyfikacja pojedynczej klatki; [pose] w tej samej przestrzeni co strefy. */
    fun classify(pose: List<Keypoint>?): Posture {
        if (pose == null || pose.size < 17) return Posture.UNKNOWN
        // pose must follow a fixed 17-point order; indices 5/6 and 11/12 are read as shoulders and
        // hips.
        val ls = pose[5]; val rs = pose[6]; val lh = pose[11]; val rh = pose[12]
        if (listOf(ls, rs, lh, rh).any { it.score < jointScore }) return Posture.UNKNOWN

        val sx = (ls.x + rs.x) / 2f; val sy = (ls.y + rs.y) / 2f
        val hx = (lh.x + rh.x) / 2f; val hy = (lh.y + rh.y) / 2f
        val torsoDx = sx - hx
        // This is the angle from vertical, 0..90° whichever way the torso leans. E.g. dx=0.1 and
        // dy=0.1 give 45°, which is between 35 and 55, so only the bounding-box rules can make it
        // LYING.
        val torsoAngle = atan2(abs(torsoDx).toDouble(), abs(hy - sy).toDouble()) * (180.0 / PI)

        // These starting bounds assume coordinates normalized to 0..1.
        var minX = 1f; var maxX = 0f; var minY = 1f; var maxY = 0f; var visible = 0
        for (k in pose) {
            if (k.score < jointScore) continue
            visible++
            if (k.x < minX) minX = k.x
            if (k.y < minY) minY = k.y
            if (k.x > maxX) maxX = k.x
            if (k.y > maxY) maxY = k.y
        }
        // <6 widocznych punktów = za mało na wiarygodną klasyfikację → UNKNOWN.
        if (visible < 6) return Posture.UNKNOWN

        val bbW = maxX - minX; val bbH = maxY - minY
        // Tułów poziomy: pionowa składowa osi bark–biodro < 75% jej długości.
        val torsoLenUpright = abs(hy - sy)
        val torsoLenObl = hypot(torsoDx.toDouble(), torsoLenUpright.toDouble()).toFloat()
        // A ratio of 0.75 means the torso leans more than about 41° from vertical (acos 0.75 ≈
        // 41.4°).
        val torsoIsHorizontal = torsoLenUpright < torsoLenObl * 0.75f

        return when {
            // The 0.0001 guards avoid dividing by a zero-size box. Bed versus floor is decided by
            // the hip midpoint alone.
            torsoAngle > lyingMinAngle || (bbH > 0.0001f && bbW / bbH > 1.5f && torsoIsHorizontal) ->
                if (safeZones.any { it.contains(hx, hy) }) Posture.LYING_BED else Posture.LYING_FLOOR
            // Standing: torso upright AND shoulders above hips in image coords.
            torsoAngle < standingMaxAngle && sy < hy && (bbW < 0.0001f || bbH / bbW > 1.2f) -> Posture.STANDING
            else -> Posture.SITTING
        }
    }

    /** Faza klasyfikacji + potwierdzenie przez confirmMs. Utrzymanie pretendera >= confirmMs
     *  zamyka bieżącą posturę i zwraca [ClosedSession] (gdy bieżąca nie była UNKNOWN). */
    fun onFrame(pose: List<Keypoint>?, nowMs: Long): ClosedSession? {
        val seen = classify(pose)
        // A frame matching current drops the pretender, so a one-frame flicker restarts the
        // confirmation timer.
        if (seen == current) {
            pendingPosture = null; return null
        }
        if (seen != pendingPosture) {
            pendingPosture = seen; pendingSinceMs = nowMs; return null
        }
        // With the default 3_000 ms, a pretender first seen at 10_000 is confirmed on the first
        // frame at or after 13_000.
        if (nowMs - pendingSinceMs < confirmMs) return null

        var out: ClosedSession? = null
        // No session is emitted for UNKNOWN spans or before any posture has been confirmed.
        if (current != Posture.UNKNOWN && currentSinceMs >= 0L) {
            out = ClosedSession(current, currentSinceMs, nowMs)
        }
        // UNKNOWN can itself become current after confirmMs of unclassifiable frames, which closes
        // the previous posture.
        current = seen
        currentSinceMs = nowMs
        pendingPosture = null
        return out
    }

    /**
     * Returns 0 until the first posture is confirmed.
     */
    fun currentDurationMs(nowMs: Long): Long = if (currentSinceMs < 0L) 0L else nowMs - currentSinceMs
}
