package eu.elralia.camera.logic

/**
 * Czysta logika kolejki alertów do ponownej wysyłki (bez Android SDK).
 */
object AlertQueueLogic {
    /** Ile alertów kolejka trzyma najwyżej; nadmiar to najstarsze, które odpadają. */
    const val MAX_PENDING = 50

    fun trimOldest(list: List<AlertCreate>): List<AlertCreate> = list.takeLast(MAX_PENDING)

    /**
     * Wysyła od najstarszego; zwraca te, których [send] nie doręczył (false), w tej samej kolejności.
     */
    fun drain(list: List<AlertCreate>, send: (AlertCreate) -> Boolean): List<AlertCreate> =
        list.filterNot(send)
}
