/*
 * Covers hydration slot scheduling, the pairing-code state machine, and the OEM setup step list.
 * Slots use minutes of the day in UTC: 480 to 1200 every 4 hours gives 8:00, 12:00, 16:00 and
 * 20:00. next() returns the first slot strictly after now. Pairing times are in ms, while code
 * lifetimes are in seconds.
 */
package eu.elralia.camera.logic

import eu.elralia.camera.logic.OemSetup.StepKind.*
import org.junit.Assert.*
import org.junit.Test
import java.util.TimeZone

class ScheduleAndPairingTest {
    /**
     * One hour in milliseconds.
     */
    private val h = 3_600_000L
    private fun next(now: Long, from: Int = 480, to: Int = 1200, every: Int = 4) =
        HydrationSlots.next(now, from, to, every, TimeZone.getTimeZone("UTC"))

    @Test fun hydrationSlots() {
        // 20 000 whole days since the epoch is a UTC midnight, so each offset is a plain hour of
        // the day.
        val day = 20_000 * 24 * h
        assertEquals(day + 8 * h, next(day + 7 * h))   // from inclusive
        assertEquals(day + 16 * h, next(day + 13 * h)) // grid 8,12,16,20
        assertEquals(day + 20 * h, next(day + 19 * h)) // to inclusive
        // A slot equal to now is skipped, so from 20:00 the next slot is tomorrow's 8:00, 24 + 8 =
        // 32 h.
        assertEquals(day + 32 * h, next(day + 20 * h)) // next day's first
        // A from after to, or an interval of 0, gives no slot.
        assertNull(next(day, 600, 500))
        assertNull(next(day, every = 0))
        // 8 · 60 + 30 = 510 minutes.
        assertEquals(510, HydrationSlots.parseHm("08:30"))
    }

    @Test fun pairingCodeLifecycle() {
        val m = PairingMachine()
        assertEquals(PairingState.AwaitingCode, m.start())
        // The expiry is 1000 + 300 · 1000 = 301 000. A tick one ms earlier keeps the code, and a
        // tick at the expiry expires it.
        assertEquals(PairingState.ShowingCode("123456", 301_000), m.onCodeIssued("123456", 300, 1000))
        assertTrue(m.tick(300_999) is PairingState.ShowingCode)
        assertEquals(PairingState.Expired, m.tick(301_000))
        // After expiry, a newly issued code is shown again with a fresh expiry.
        assertEquals(PairingState.ShowingCode("9", 460_000), m.onCodeIssued("9", 60, 400_000))
    }

    /**
     * Paired needs the "paired" status, a non-null id and a non-blank token. Once paired, a later
     * code does not change the state.
     */
    @Test fun pairedOnlyWithCompleteReply() {
        val m = PairingMachine(PairingState.AwaitingCode)
        assertEquals(PairingState.AwaitingCode, m.onStatus("pending", 7, "t"))
        assertEquals(PairingState.AwaitingCode, m.onStatus("paired", null, "t"))
        assertEquals(PairingState.AwaitingCode, m.onStatus("paired", 7, " "))
        assertEquals(PairingState.Paired(7, "t"), m.onStatus("paired", 7, "t"))
        assertEquals(PairingState.Paired(7, "t"), m.onCodeIssued("1", 300, 0))
    }

    /**
     * Some maker strings add OEM_AUTOSTART after the three base steps. Null, empty or unlisted
     * makers have no autostart component.
     */
    @Test fun oemSetup() {
        val base = listOf(BATTERY_OPTIMIZATION, OVERLAY, NOTIFICATIONS)
        assertEquals(base, OemSetup.steps("Google").map { it.kind })
        assertEquals(base + OEM_AUTOSTART, OemSetup.steps("Xiaomi Inc").map { it.kind })
        assertEquals(base + OEM_AUTOSTART, OemSetup.steps("HONOR").map { it.kind })
        assertEquals("com.huawei.systemmanager", OemSetup.autostartComponent("HONOR")?.first)
        for (m in listOf(null, "", "samsung")) assertNull(OemSetup.autostartComponent(m))
    }
}
