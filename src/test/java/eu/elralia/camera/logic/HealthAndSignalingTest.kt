/*
 * Checks four pure helpers against their boundary cases: the relaunch decision from monitoring
 * timestamps, routing of signaling message types to actions, the signaling URL builder, and the
 * ICE recovery policy. Every case is a direct call with literal arguments, so no clock or network
 * is involved.
 */
package eu.elralia.camera.logic

import eu.elralia.camera.logic.IceRecoveryPolicy.Action
import eu.elralia.camera.logic.MonitoringHealthLogic.shouldRelaunch
import eu.elralia.camera.logic.SignalingAction.*
import eu.elralia.camera.logic.SignalingRouter.route
import org.junit.Assert.*
import org.junit.Test

class HealthAndSignalingTest {
    @Test fun monitoringHealth() {
        // A false first argument never relaunches. When the second argument is 0, relaunch begins
        // at 120 000 rather than at the staleness limit used below.
        assertFalse(shouldRelaunch(false, 0, 1_000_000, 0))
        assertFalse(shouldRelaunch(true, 0, 119_999, 0))
        assertTrue(shouldRelaunch(true, 0, 120_000, 0))
        // 200 000 − 110 000 = 90 000 does not relaunch, but one more millisecond of age does.
        assertFalse(shouldRelaunch(true, 110_000, 200_000, 0)) // exactly STALE_MS old
        assertTrue(shouldRelaunch(true, 109_999, 200_000, 0))
    }

    @Test fun signalingRouter() {
        assertEquals(AddIceCandidate("0", 1, "c"), route("ice-candidate", sdpMid = "0", sdpMLineIndex = 1, candidate = "c"))
        // Missing fields default to a null mid, index 0 and an empty candidate. An answer without
        // sdp gives an empty string.
        assertEquals(AddIceCandidate(null, 0, ""), route("ice-candidate"))
        assertEquals(SetRemoteAnswer("v=0"), route("answer", sdp = "v=0"))
        assertEquals(SetRemoteAnswer(""), route("answer"))
        val r = mapOf<String, Any?>("id" to 1)
        assertEquals(ShowReminder(r), route("trigger-reminder", reminder = r))
        assertEquals(ShowReminder(r), route("trigger-medication-reminder", reminder = r))
        assertEquals(FlipCamera, route("flip_camera"))
        assertEquals(Siren(true), route("siren", sirenOn = true))
        assertEquals(CreateOrRestartOffer, route("request-offer"))
        assertEquals(SetLens("front"), route("set_lens", lens = "front"))
        assertEquals(SetLens("back"), route("set_lens", lens = "back"))
        // set_lens accepts only lower-case "front" or "back". An incoming "offer" is ignored the
        // same way as an unknown type.
        for (l in listOf("FRONT", null)) assertEquals(Ignore, route("set_lens", lens = l))
        for (t in listOf("offer", "bogus")) assertEquals(Ignore, route(t))
    }

    /**
     * https maps to wss and http to ws, and a trailing slash is dropped. A blank device id is left
     * out of the query, and passive adds passive=1.
     */
    @Test fun signalingUrl() {
        assertEquals("wss://h.eu/api/webrtc/5/camera?token=T&device_id=d1",
            SignalingUrl.build("https://h.eu/", 5, "camera", "T", "d1"))
        assertEquals("ws://h/api/webrtc/5/camera?token=T&passive=1",
            SignalingUrl.build("http://h", 5, "camera", "T", " ", passive = true))
    }

    /**
     * Only upper-case state names match. FAILED recovers at once, DISCONNECTED after 6000, and
     * lower case or null is ignored.
     */
    @Test fun iceRecovery() {
        for (s in listOf("CONNECTED", "COMPLETED")) assertEquals(Action.Cancel, IceRecoveryPolicy.decide(s))
        assertEquals(Action.Recover(0), IceRecoveryPolicy.decide("FAILED"))
        assertEquals(Action.Recover(6000), IceRecoveryPolicy.decide("DISCONNECTED"))
        for (s in listOf("connected", null)) assertEquals(Action.Ignore, IceRecoveryPolicy.decide(s))
    }
}
