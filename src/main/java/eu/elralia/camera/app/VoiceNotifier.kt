package eu.elralia.camera.app

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Komunikaty głosowe przez systemowy silnik TTS (np. przypomnienia).
 */
class VoiceNotifier(context: Context) : TextToSpeech.OnInitListener {

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext, this)

    @Volatile
    private var ready = false

    // Komunikat, który przyszedł przed inicjalizacją silnika — odegrany po niej.
    private var pending: String? = null

    override fun onInit(status: Int) {
        // On failure, ready stays false and every later message only replaces pending.
        if (status == TextToSpeech.SUCCESS) {
            // Wymuś język polski; błąd przy ustawianiu języka nie blokuje gotowości silnika.
            runCatching { tts.language = Locale("pl", "PL") }
            ready = true
            pending?.let { speak(it) }
            pending = null
        }
    }

    fun speak(text: String) {
        if (text.isBlank()) return
        if (ready) {
            // QUEUE_FLUSH drops any speech still playing, so a new message cuts off the previous
            // one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reminder")
        } else {
            // Only the newest early message is kept. A second call before init overwrites the
            // first one instead of queueing it.
            pending = text
        }
    }

    fun shutdown() {
        // Wyjątki przy zatrzymywaniu i zamykaniu silnika są ignorowane.
        runCatching {
            tts.stop()
            tts.shutdown()
        }
    }
}
