/*
 * The Robolectric host: a stand-in for the Android device that runs the app against the stand-in
 * server (see README). It opens the launcher, runs the main looper (host.speed times faster than
 * the wall clock), lets due alarms fire, creates the activities and services the app starts, grants
 * what a user grants in setup, feeds camera frames from the image files in host.frames, and prints
 * the app's log and the text of the screen in front whenever it changes. A user taps a view of the
 * screen in front by its text, written as a new line of the file host.taps; host.maker sets the
 * device's maker (Build.MANUFACTURER).
 */
package standin

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.elralia.camera.app.MainActivity
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowOpenedCamera::class])
class AppHost {
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val taps = HashMap<String, Int>()

    @Test
    fun run() {
        val server = StandInServer(Integer.getInteger("host.port", 8790)).start()
        System.setProperty("api.base.url", server.url)
        println("[host] serwer: ${server.url}")
        val speed = Integer.getInteger("host.speed", 1)
        val frameSeconds = Integer.getInteger("host.frame.seconds", 10)
        val frames = System.getProperty("host.frames").orEmpty().split(",").filter { it.isNotBlank() }
            .map { ImageIO.read(File(it)) ?: error("not an image: $it") }
            .map { Triple(it.getRGB(0, 0, it.width, it.height, null, 0, it.width), it.width, it.height) }
        val endAt = System.currentTimeMillis() + Integer.getInteger("host.seconds", 3600) * 1000L
        val tapFile = System.getProperty("host.taps")?.let { File(it) }
        // Pełne linie pliku dotknięć; te, które już były przed startem, się nie liczą.
        fun tapLines() = tapFile?.takeIf { it.exists() }?.readText()?.split("\n")?.dropLast(1)
        var tapsDone = tapLines()?.size ?: 0

        ShadowLog.stream = System.out
        // Zegar Robolectrica (także aplikacji) rusza od czasu ściennego; dalej biegnie host.speed razy szybciej.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setAutoSchedule(true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        System.getProperty("host.maker")?.let { ShadowBuild.setManufacturer(it) }
        start(Intent(app, MainActivity::class.java))

        var firstFrameAt = 0L
        var voice: ShadowTextToSpeech? = null
        var screen = ""
        while (System.currentTimeMillis() < endAt) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS * speed))
            shadowOf(app).nextStartedActivity?.let { start(it) }
            shadowOf(app).nextStartedService?.let { intent ->
                services.getOrPut(intent.component!!.className) {
                    Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
                }.startCommand(0, 1)
            }
            services.entries.removeIf { (_, c) ->
                val stopped = shadowOf(c.get()).isStoppedBySelf || shadowOf(app).nextStoppedService != null
                if (stopped) c.destroy()
                stopped
            }
            // Zamknięty ekran znika; ten pod nim wraca na wierzch.
            if (activities.removeIf { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }) {
                activities.lastOrNull()?.resume()
            }
            activities.lastOrNull()?.let { c ->
                if (c.get().isDestroyed.not()) {
                    val now = "${c.get().javaClass.simpleName}: ${texts(c.get().window.decorView).joinToString(" | ").replace("\n", " / ")}"
                    if (now != screen) println("[screen] $now".also { screen = now })
                }
            }
            // Systemowy silnik mowy: gotowy od razu; co mówi, idzie na wyjście.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }?.takeIf { it !== voice }?.let {
                voice = it
                it.onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            voice?.lastSpokenText?.let { println("[voice] $it"); voice?.clearLastSpokenText() }
            // Dotknięcia: każda nowa pełna linia pliku host.taps to tekst widoku na ekranie z przodu.
            tapLines()?.let { lines ->
                if (lines.size < tapsDone) tapsDone = 0
                lines.drop(tapsDone).forEach { tap(it.trim()) }
                tapsDone = lines.size
            }
            // Każdy obraz przez host.frame.seconds od pierwszej klatki, ostatni bez końca.
            if (frames.isNotEmpty()) {
                val shown = if (firstFrameAt == 0L) 0 else (System.currentTimeMillis() - firstFrameAt) / 1000 / frameSeconds
                val (pixels, w, h) = frames[minOf(shown.toInt(), frames.size - 1)]
                if (Frames.feed(pixels, w, h) &&
                    firstFrameAt == 0L) firstFrameAt = System.currentTimeMillis()
            }
            Thread.sleep(FRAME_MS)
        }
        server.stop()
    }

    private fun start(intent: Intent) {
        // Ekrany systemu (uprawnienia, ustawienia) nie należą do aplikacji: tylko wypisane.
        val name = intent.component?.className?.takeIf { it.startsWith("eu.elralia.camera") }
            ?: return println("[host] ekran systemu: ${intent.action ?: intent.component}")
        activities.lastOrNull()?.pause()
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        activities.add(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun texts(v: View): List<String> = shown(v).map { it.text.toString() }

    private fun shown(v: View): List<TextView> = when (v) {
        is TextView -> if (v.isShown) listOf(v) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Klika widok z tym tekstem; przy kilku takich kolejne dotknięcia idą do kolejnych. */
    private fun tap(text: String) {
        val views = activities.lastOrNull()?.get()?.let { shown(it.window.decorView) }.orEmpty()
            .filter { it.text.toString() == text }
        if (views.isEmpty()) return println("[tap] $text: nie ma na ekranie")
        val n = taps.merge(text, 1, Int::plus)!! - 1
        println("[tap] $text" + if (views.size > 1) " (${n % views.size + 1}/${views.size})" else "")
        views[n % views.size].performClick()
    }

    private companion object {
        const val FRAME_MS = 200L
    }
}
