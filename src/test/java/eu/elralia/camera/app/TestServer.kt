package eu.elralia.camera.app

import android.app.Activity
import android.os.Looper
import android.view.View
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Mock of the cloud on this machine; BuildConfig.API_BASE_URL points at it (set before first use). */
object TestServer {
    /** Path prefix → reply (the longest prefix wins); unmatched paths get 404. */
    val replies = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return replies.entries.filter { request.path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value?.invoke(request)
                    ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("api.base.url", url("/").toString())
    }

    fun reset() { replies.clear(); requests.clear() }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Next request to [path] within 5 s, or fails. */
    fun take(path: String): RecordedRequest =
        generateSequence { requests.poll(5, TimeUnit.SECONDS) }.firstOrNull { it.path.startsWith(path) }
            ?: throw AssertionError("no request to $path")

    fun pending(path: String) = requests.count { it.path.startsWith(path) }
}

/** Runs the main looper until [cond] holds (background threads post their results there). */
fun waitFor(cond: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in 5 s")
}

/** Whether a shown view of [a] holds [text]. */
fun shows(a: Activity, text: String) = views(a, text).any { it.isShown }

fun views(a: Activity, text: String) = ArrayList<View>().also {
    a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}
