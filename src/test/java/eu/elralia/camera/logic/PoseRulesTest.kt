/*
 * Tests the pose rules on hand-built 17-keypoint figures: PostureDetector classification and
 * confirmation, the FallStateMachine path through SUSPECT and VERIFY to ALARM, hands-up detection,
 * DetectionController's SOS cooldown and fall alarm, and PoseSendPolicy intervals. Coordinates are
 * normalised with y growing downward. Timestamps are plain arguments, so each test controls time
 * exactly.
 */
package eu.elralia.camera.logic

import eu.elralia.camera.app.detect.DetectionController
import eu.elralia.camera.logic.FallStateMachine.State
import eu.elralia.camera.logic.PostureDetector.Posture
import org.junit.Assert.*
import org.junit.Test

class PoseRulesTest {
    // nose, shoulders L/R, wrists L/R, hips L/R as x,y pairs; all other joints invisible
    private fun fig(vararg xy: Float, s: Float = .9f) = MutableList(17) { Keypoint(0f, 0f, 0f) }.also { l ->
        intArrayOf(0, 5, 6, 9, 10, 11, 12).forEachIndexed { i, j -> l[j] = Keypoint(xy[2 * i], xy[2 * i + 1], s) }
    }
    /**
     * Wrists default to y .45, between the shoulders at .3 and the hips at .5. Passing .1 lifts a
     * wrist above the nose at .2.
     */
    private fun stand(lw: Float = .45f, rw: Float = .45f) = fig(.5f, .2f, .45f, .3f, .55f, .3f, .45f, lw, .55f, rw, .45f, .5f, .55f, .5f)
    /**
     * Every point lies in y .8..0.9 across x .2..0.6, which makes a low, wide figure.
     */
    private val lie = fig(.2f, .82f, .3f, .8f, .3f, .85f, .4f, .9f, .45f, .9f, .6f, .8f, .6f, .85f)
    private val hands = stand(.1f, .1f)

    /**
     * Feeds one pose at each timestamp and keeps only the non-null results, so an empty list means
     * nothing fired.
     */
    private fun run(sm: FallStateMachine, p: List<Keypoint>, vararg ts: Long) = ts.map { sm.onFrame(p, it) }.filterNotNull()
    /**
     * Standing at 0 then lying at 500 moves to SUSPECT. Lying again 500 ms later moves to VERIFY.
     */
    private fun toVerify(sm: FallStateMachine) {
        sm.onFrame(stand(), 0); sm.onFrame(lie, 500)
        assertEquals(State.SUSPECT, sm.state)
        sm.onFrame(lie, 1000)
        assertEquals(State.VERIFY, sm.state)
    }

    /**
     * Lying at 2000–4000 fires nothing. The frame at 5000, 4000 ms after VERIFY began, raises the
     * alarm.
     */
    @Test fun fastDropThenLyingRaisesAlarmAfterVerify() {
        val sm = FallStateMachine(PostureDetector()); toVerify(sm)
        assertEquals(emptyList<Any>(), run(sm, lie, 2000, 3000, 4000))
        assertTrue(sm.onFrame(lie, 5000)!!.reason.startsWith("nagly spadek"))
        assertEquals(State.ALARM, sm.state)
    }

    /**
     * A zone covering the whole frame, set after VERIFY begins, turns the lying frames into bed
     * rather than floor. Too few floor frames are counted, so the machine goes back to NORMAL.
     */
    @Test fun tooFewLyingFramesInVerifyReturnsToNormal() {
        val pd = PostureDetector(); val sm = FallStateMachine(pd); toVerify(sm)
        pd.safeZones = listOf(PostureDetector.Zone(0f, 0f, 1f, 1f))
        assertEquals(emptyList<Any>(), run(sm, lie, 2000, 3000, 4000, 5000))
        assertEquals(State.NORMAL, sm.state)
    }

    @Test fun standingDuringVerifyCancels() {
        val sm = FallStateMachine(PostureDetector()); toVerify(sm)
        assertNull(sm.onFrame(stand(), 2000))
        assertEquals(State.NORMAL, sm.state)
    }

    /**
     * With rearmMs 10 000 counted from the alarm at 5000, the machine is still ALARM at 14 999 and
     * NORMAL at 15 000. Standing at 6000 rearms it at once.
     */
    @Test fun alarmRearmsOnStandingOrAfterRearmMs() {
        for (standUp in listOf(true, false)) {
            val sm = FallStateMachine(PostureDetector(), rearmMs = 10_000); toVerify(sm)
            assertEquals(1, run(sm, lie, 2000, 3000, 4000, 5000).size)
            if (standUp) sm.onFrame(stand(), 6000) else {
                sm.onFrame(lie, 14_999); assertEquals(State.ALARM, sm.state); sm.onFrame(lie, 15_000)
            }
            assertEquals(State.NORMAL, sm.state)
        }
    }

    /**
     * Lying from NORMAL without a drop alarms only once slowLyingMs has passed since the first
     * lying frame: 2999 ms is too short, 3000 ms is enough.
     */
    @Test fun slowPathLyingOnFloorAlarmsFromNormal() {
        val sm = FallStateMachine(PostureDetector(), slowLyingMs = 3000)
        assertEquals(emptyList<Any>(), run(sm, lie, 0, 1000, 2999))
        assertEquals(State.NORMAL, sm.state)
        assertNotNull(sm.onFrame(lie, 3000))
    }

    @Test fun classify() {
        val pd = PostureDetector()
        assertEquals(Posture.STANDING, pd.classify(stand()))
        assertEquals(Posture.LYING_FLOOR, pd.classify(lie))
        // Hiding the nose and both wrists leaves too little to classify. A safe zone over the
        // lying figure then turns floor into bed.
        assertEquals(Posture.UNKNOWN, pd.classify(stand().also { for (i in intArrayOf(0, 9, 10)) it[i] = Keypoint(0f, 0f, 0f) }))
        pd.safeZones = listOf(PostureDetector.Zone(.5f, .7f, .3f, .3f))
        assertEquals(Posture.LYING_BED, pd.classify(lie))
    }

    /**
     * A posture needs 3000 ms to confirm. The stand at 5000 restarts the lying run, so lying
     * confirms at 6000 + 3000 = 9000. That closes a standing session spanning 3000–9000.
     */
    @Test fun postureConfirmAndFlicker() {
        val pd = PostureDetector()
        pd.onFrame(stand(), 0); pd.onFrame(stand(), 2999)
        assertEquals(Posture.UNKNOWN, pd.current)
        assertNull(pd.onFrame(stand(), 3000))
        assertEquals(Posture.STANDING, pd.current)
        pd.onFrame(lie, 4000); pd.onFrame(stand(), 5000); pd.onFrame(lie, 6000)
        assertNull(pd.onFrame(lie, 8999))
        assertEquals(PostureDetector.ClosedSession(Posture.STANDING, 3000, 9000), pd.onFrame(lie, 9000))
        assertEquals(Posture.LYING_FLOOR, pd.current)
    }

    /**
     * One raised wrist gives no_gesture. A wrist scored .3 gives not_visible, and 16 keypoints
     * give no_detection.
     */
    @Test fun handsUpGesture() {
        val fd = FallDetector()
        assertEquals("hands_up", fd.detectHandsUpGesture(hands).gestureName)
        assertTrue(fd.detectHandsUpGesture(hands).gestureDetected)
        assertEquals("no_gesture", fd.detectHandsUpGesture(stand(.1f)).gestureName)
        assertEquals("not_visible", fd.detectHandsUpGesture(hands.also { it[9] = it[9].copy(score = .3f) }).gestureName)
        assertEquals("no_detection", fd.detectHandsUpGesture(hands.take(16)).gestureName)
    }

    /**
     * Hands at 0 and 29 999 give one SOS and hands at 30 000 give a second, so the cooldown is 30
     * 000 ms. Ten lying frames from 40 500 to 45 000 must give exactly one fall alarm.
     */
    @Test fun detectionControllerSosCooldownAndFallAlarm() {
        val c = DetectionController(); var sos = 0; val reasons = mutableListOf<String>()
        c.onSos = { sos++ }; c.onFallAlarm = { reasons += it }
        for (t in longArrayOf(0, 29_999)) c.onPose(hands, t)
        assertEquals(1, sos)
        c.onPose(hands, 30_000)
        assertEquals(2, sos)
        c.onPose(stand(), 40_000)
        for (t in 0..9L) c.onPose(lie, 40_500 + t * 500)
        assertEquals(1, reasons.size)
        assertTrue(reasons[0].startsWith("nagly spadek"))
    }

    /**
     * Sending needs the elapsed time to reach the interval: 1200 − 1000 = 200 sends, while 199
     * does not.
     */
    @Test fun poseSendPolicy() {
        assertEquals(5000L, PoseSendPolicy.intervalMs(false, true))
        assertEquals(200L, PoseSendPolicy.intervalMs(true, true))
        assertEquals(500L, PoseSendPolicy.intervalMs(true, false))
        assertTrue(PoseSendPolicy.shouldSend(true, true, 1000, 1200))
        assertFalse(PoseSendPolicy.shouldSend(true, true, 1000, 1199))
    }
}
