/*
 * The launcher: the OEM setup steps, each with a button to its settings page, the runtime
 * permissions, then pairing through PairingMachine. The code is requested and the status polled on
 * background threads; every state change is applied on the main thread. A paired reply stores the
 * pairing in TokenStore and opens the camera screen; an already paired device goes there at once.
 */
package eu.elralia.camera.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import eu.elralia.camera.BuildConfig
import eu.elralia.camera.app.camera.CameraActivity
import eu.elralia.camera.app.net.ApiFactory
import eu.elralia.camera.logic.DeviceCodeRequest
import eu.elralia.camera.logic.OemSetup
import eu.elralia.camera.logic.PairingMachine
import eu.elralia.camera.logic.PairingState
import kotlin.concurrent.thread

/** Ekran konfiguracji i parowania. */
class MainActivity : ComponentActivity() {

    /**
     * The pairing state lives here and is only touched on the main thread: start and onCodeIssued
     * run from requestCode or its posted reply, and tick and onStatus run inside poll, which the
     * main-looper handler runs. Because of this, the state needs no locking.
     */
    private val machine = PairingMachine()
    /**
     * Brings background results back to the UI thread and schedules poll. Since poll is always
     * posted through this one handler, removeCallbacks(poll) here cancels any poll that is still
     * pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val api = ApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
    /**
     * These three stay uninitialised when onCreate takes the already-paired shortcut. On that path
     * only onDestroy runs afterwards, and onDestroy touches none of them.
     */
    private lateinit var deviceId: String
    private lateinit var status: TextView
    private lateinit var newCode: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored pairing skips the whole setup UI and code request. The camera screen opens and
        // this activity finishes.
        if (TokenStore(this).isPaired()) { openCamera(); return }
        deviceId = DeviceIdManager.getOrCreate(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        root.addView(TextView(this).apply { text = "Konfiguracja kamery"; textSize = 24f })
        // Each OEM step for this manufacturer gets a label and a button, and the click opens the
        // settings page for that step's kind. For example, a Xiaomi device yields battery,
        // overlay, notification and autostart steps, in that order.
        for (step in OemSetup.steps(Build.MANUFACTURER)) {
            root.addView(TextView(this).apply { text = "${step.title}\n${step.detail}" })
            root.addView(Button(this).apply { text = "Otwórz ustawienia"; setOnClickListener { openSettings(step.kind) } })
        }
        status = TextView(this).apply { textSize = 24f }
        newCode = Button(this).apply { text = "Nowy kod"; setOnClickListener { requestCode() } }
        root.addView(status)
        root.addView(newCode)
        setContentView(ScrollView(this).apply { addView(root) })
        // All three runtime permissions are asked at once with request code 1. Pairing goes on at
        // once without waiting for the answer.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS), 1)
        requestCode()
    }

    /**
     * Maps a setup step to its settings intent. For OEM_AUTOSTART the component comes from the
     * (package, class) pair, and a null pair leaves the intent without a target. Any failure to
     * start the page is swallowed below.
     */
    private fun openSettings(kind: OemSetup.StepKind) {
        val pkg = Uri.parse("package:$packageName")
        val intent = when (kind) {
            OemSetup.StepKind.BATTERY_OPTIMIZATION -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
            OemSetup.StepKind.OVERLAY -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            OemSetup.StepKind.NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            OemSetup.StepKind.OEM_AUTOSTART -> Intent().setComponent(
                OemSetup.autostartComponent(Build.MANUFACTURER)?.let { ComponentName(it.first, it.second) })
        }
        // Strona producenta może nie istnieć w tej wersji nakładki.
        runCatching { startActivity(intent) }
    }

    /**
     * Cancels the poll of the previous code first, so two status loops never run together. It then
     * shows the loading state and fetches a fresh code off the main thread.
     */
    private fun requestCode() {
        handler.removeCallbacks(poll)
        render(machine.start())
        thread {
            // On a non-2xx reply Retrofit gives a null body, so the !! throws and the attempt ends
            // in onFailure. A 503, for instance, shows the error text.
            val res = runCatching { api.requestDeviceCode(DeviceCodeRequest(deviceId)).execute().body()!! }
            handler.post {
                // A reply that lands after the screen is destroyed is dropped. This keeps it from
                // rendering into dead views or restarting polling.
                if (isDestroyed) return@post
                res.onSuccess {
                    render(machine.onCodeIssued(it.pairing_code, it.expires_in_seconds, System.currentTimeMillis()))
                    // The first status poll runs POLL_MS after the code is shown. Each later poll
                    // re-posts itself.
                    handler.postDelayed(poll, POLL_MS)
                }.onFailure {
                    status.text = "Nie udało się pobrać kodu: ${it.message ?: it.javaClass.simpleName}"
                    // The loading render hid the button, since that state is not Expired. It is
                    // shown again here so the user can retry.
                    newCode.visibility = View.VISIBLE
                }
            }
        }
    }

    /** Co [POLL_MS]: tick (wygaśnięcie), potem zapytanie o status parowania. */
    private val poll = object : Runnable {
        // tick runs first. Once it reports anything other than ShowingCode (for example Expired
        // when the TTL runs out), the loop stops without another request or re-post.
        override fun run() {
            if (render(machine.tick(System.currentTimeMillis())) !is PairingState.ShowingCode) return
            thread {
                // Both a network exception and an empty body become null. A null reply changes
                // nothing, so polling simply continues while the code is still shown.
                val st = runCatching { api.pollDeviceCode(deviceId).execute().body() }.getOrNull()
                handler.post {
                    if (isDestroyed) return@post
                    val s = if (st == null) machine.state else machine.onStatus(st.status, st.senior_id, st.access_token)
                    if (s is PairingState.Paired) {
                        // The pairing is saved before leaving, so the next launch takes the paired
                        // shortcut in onCreate.
                        TokenStore(this@MainActivity).save(s.seniorId, s.deviceToken)
                        openCamera()
                    } else if (s is PairingState.ShowingCode) handler.postDelayed(this, POLL_MS)
                }
            }
        }
    }

    /**
     * Hides or shows the new-code button, writes the text, and returns the same state so callers
     * can render and branch in one expression. Seconds left are truncated: 1999 ms remaining shows
     * "1 s".
     */
    private fun render(s: PairingState): PairingState {
        newCode.visibility = if (s is PairingState.Expired) View.VISIBLE else View.GONE
        status.text = when (s) {
            is PairingState.ShowingCode -> "Kod parowania: ${s.code}\n" +
                "Ważny jeszcze ${(s.expiresAtMs - System.currentTimeMillis()) / 1000} s"
            PairingState.Expired -> "Kod wygasł."
            is PairingState.Paired -> "Sparowano."
            else -> "Pobieram kod parowania…"
        }
        return s
    }

    /**
     * Finishing keeps the launcher out of the back stack behind the camera screen.
     */
    private fun openCamera() {
        startActivity(Intent(this, CameraActivity::class.java))
        finish()
    }

    /**
     * Stops a scheduled poll. A request already in flight still posts its reply, but the
     * isDestroyed check drops it.
     */
    override fun onDestroy() {
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    private companion object {
        /**
         * Three seconds both between status polls and before the first poll after a code is
         * issued.
         */
        const val POLL_MS = 3_000L
    }
}
