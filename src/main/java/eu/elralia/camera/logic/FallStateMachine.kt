/*
 * Detects falls from per-frame pose keypoints through NORMAL, SUSPECT, VERIFY and ALARM states.
 * Each onFrame call classifies the posture, decides whether the body lies on the floor, and
 * measures how fast the hip drops in torso lengths per second. A fast drop or trigger leads to
 * SUSPECT, and lying on the floor then leads to VERIFY. VERIFY raises an alarm when enough
 * recognised frames are on the floor. Lying on the floor for slowLyingMs while NORMAL also raises
 * an alarm.
 */
package eu.elralia.camera.logic

import kotlin.math.hypot

class FallStateMachine(
    private val posture: PostureDetector,
    private val dropVelocityTorsoPerS: Float = 1.5f,
    private val dropWindowMs: Long = 1000L,
    private val settleMs: Long = 2000L,
    private val verifyMs: Long = 4000L,
    private val verifyLyingRatio: Float = 0.7f,
    private val slowLyingMs: Long = 30000L,
    private val rearmMs: Long = 300000L,
    private val jointScore: Float = 0.35f
) {
    enum class State { NORMAL, SUSPECT, VERIFY, ALARM }
    data class Alarm(val reason: String)

    /** Obszary "na podłodze" z mapy pokoju (znormalizowane 0..1). Puste =
     *  podłogą jest cała ramka. */
    @Volatile var floorZones: List<PostureDetector.Zone> = emptyList()

    var state = State.NORMAL
        private set
    var stateSinceMs = 0L
        private set

    private val history = ArrayDeque<Sample>()
    private var verifyFrames = 0
    private var verifyLyingFrames = 0
    private var lyingFloorSinceMs = -1L
    /**
     * Carries the SUSPECT cause into VERIFY, where it prefixes the alarm text.
     */
    private var reason = ""

    /**
     * Only starts suspicion from NORMAL, so it cannot cut short VERIFY or ALARM.
     */
    fun trigger(nowMs: Long, why: String) {
        if (state == State.NORMAL) enter(State.SUSPECT, nowMs, why)
    }

    fun onFrame(pose: List<Keypoint>?, nowMs: Long): Alarm? {
        val p = posture.classify(pose)
        val hip = hipCenter(pose)
        // With no zones, any LYING_FLOOR frame counts. With zones, the hip centre must be known
        // and inside one of them.
        val onFloor = p == PostureDetector.Posture.LYING_FLOOR &&
            (floorZones.isEmpty() ||
                (hip != null && floorZones.any { it.contains(hip[0], hip[1]) }))
        val standing = p == PostureDetector.Posture.STANDING
        // Computed on every frame, in every state, so the hip history stays continuous.
        val velocity = dropVelocity(pose, nowMs)

        // Początek bieżącego okresu leżenia na podłodze; -1, gdy nie leży.
        if (onFloor) {
            if (lyingFloorSinceMs < 0) lyingFloorSinceMs = nowMs
        } else lyingFloorSinceMs = -1L

        when (state) {
            State.NORMAL -> {
                if (velocity > dropVelocityTorsoPerS) {
                    enter(State.SUSPECT, nowMs,
                        "nagly spadek bioder %.1f tulowia/s".format(velocity))
                } else if (lyingFloorSinceMs >= 0 && nowMs - lyingFloorSinceMs >= slowLyingMs) {
                    // Example: lying since 10000 ms, so at 40000 ms the 30000 ms default is
                    // reached and the alarm fires.
                    return alarm(nowMs, "lezy na podlodze poza strefa bezpieczna >= ${slowLyingMs / 1000} s")
                }
            }
            State.SUSPECT -> when {
                standing -> enter(State.NORMAL, nowMs, "")
                // Passes the stored reason on, while enter resets the counters and starts the
                // VERIFY timer.
                onFloor -> enter(State.VERIFY, nowMs, reason)
                nowMs - stateSinceMs > settleMs -> enter(State.NORMAL, nowMs, "")
            }
            State.VERIFY -> {
                if (standing) { enter(State.NORMAL, nowMs, ""); return null }
                // UNKNOWN frames are left out of both counts so they do not dilute the ratio.
                if (p != PostureDetector.Posture.UNKNOWN) {
                    verifyFrames++
                    if (onFloor) verifyLyingFrames++
                }
                // Example: 30 of 40 recognised frames on the floor gives 0.75 ≥ 0.7, so the alarm
                // reports 75%. With no recognised frames the ratio is 0 and the state returns to
                // NORMAL.
                if (nowMs - stateSinceMs >= verifyMs) {
                    // Udział klatek leżących wśród klatek z rozpoznaną pozą.
                    val ratio = if (verifyFrames == 0) 0f else verifyLyingFrames.toFloat() / verifyFrames
                    return if (ratio >= verifyLyingRatio) {
                        alarm(nowMs, "$reason; lezy na podlodze ${verifyMs / 1000} s " +
                            "(${(ratio * 100).toInt()}% klatek)")
                    } else {
                        enter(State.NORMAL, nowMs, "")
                        null
                    }
                }
            }
            // No further alarm is returned until the person stands or rearmMs passes.
            State.ALARM -> { if (standing || nowMs - stateSinceMs >= rearmMs) enter(State.NORMAL, nowMs, "") }
        }
        return null
    }

    private fun alarm(nowMs: Long, why: String): Alarm {
        enter(State.ALARM, nowMs, why)
        // Restarts the slow-lying timer, so returning to NORMAL does not fire again at once.
        lyingFloorSinceMs = -1L
        return Alarm(why)
    }

    private fun enter(s: State, nowMs: Long, why: String) {
        state = s; stateSinceMs = nowMs; reason = why; verifyFrames = 0; verifyLyingFrames = 0
    }

    private fun hipCenter(pose: List<Keypoint>?): FloatArray? {
        // Averages keypoints 11 and 12 and returns null unless both reach jointScore.
        if (pose == null || pose.size < 17) return null
        val l = pose[11]; val r = pose[12]
        if (l.score < jointScore || r.score < jointScore) return null
        return floatArrayOf((l.x + r.x) / 2f, (l.y + r.y) / 2f)
    }

    /**
     * Returns the largest rise in hip y per second against earlier samples, scaled by each
     * sample's torso length. Example: y 0.4 with torso 0.2, then y 0.6 600 ms later, gives 1.67.
     */
    private fun dropVelocity(pose: List<Keypoint>?, nowMs: Long): Float {
        val hip = hipCenter(pose)
        val ls = pose?.getOrNull(5); val rs = pose?.getOrNull(6)
        // A missing joint clears the history, so the speed is measured again from scratch.
        if (hip == null || ls == null || rs == null || ls.score < jointScore || rs.score < jointScore) {
            history.clear()
            return 0f
        }
        val shX = (ls.x + rs.x) / 2f
        val shY = (ls.y + rs.y) / 2f
        val torso = hypot(shX - hip[0], shY - hip[1])

        val minSpan = dropWindowMs / 2
        // Przerwa > okna => starsze próbki są odrzucane.
        if (history.lastOrNull()?.let { nowMs - it.t > dropWindowMs } == true) history.clear()
        while (history.isNotEmpty() && nowMs - history.first().t > dropWindowMs) history.removeFirst()
        var worst = 0f
        for (h in history) {
            val age = nowMs - h.t
            // Skips samples younger than half the window, and torsos whose length is near zero.
            if (age < minSpan || h.torso < 0.02f) continue
            val v = (hip[1] - h.hipY) / (age / 1000f) / h.torso
            if (v > worst) worst = v
        }
        // Added after the scan, so a sample is never compared with itself.
        history.addLast(Sample(nowMs, hip[1], torso))
        return worst
    }

    private data class Sample(val t: Long, val hipY: Float, val torso: Float)
}
