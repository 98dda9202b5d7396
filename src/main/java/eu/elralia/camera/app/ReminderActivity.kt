/*
 * Shows a reminder (the extra "type") full screen, speaks the same text through VoiceNotifier and
 * closes on its button; the voice is shut down with the screen.
 */
package eu.elralia.camera.app

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

/** Przypominajka na ekranie i głosem. */
class ReminderActivity : ComponentActivity() {

    private lateinit var voice: VoiceNotifier

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = when (intent.getStringExtra("type")) {
            "water" -> "Czas napić się wody. Wypij szklankę wody."
            else -> "Przypomnienie."
        }
        voice = VoiceNotifier(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply { text = message; textSize = 32f; gravity = Gravity.CENTER })
            addView(Button(context).apply { text = "OK"; setOnClickListener { finish() } })
        })
        voice.speak(message)
    }

    override fun onDestroy() {
        voice.shutdown()
        super.onDestroy()
    }
}
