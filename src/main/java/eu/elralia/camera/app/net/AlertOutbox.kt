/*
 * Persists undelivered alerts as one JSON array string in private SharedPreferences, so they
 * outlive the process. enqueue and flush each read the whole list, transform it through
 * AlertQueueLogic and write the result back. Because they are @Synchronized on the object, within
 * one process neither can overwrite the other's result.
 */
package eu.elralia.camera.app.net

import android.content.Context
import eu.elralia.camera.logic.AlertCreate
import eu.elralia.camera.logic.AlertQueueLogic
import org.json.JSONArray
import org.json.JSONObject

/** Alert in attesa di consegna, serializzati come array JSON nelle
 *  SharedPreferences. L'invio passa da [AlertQueueLogic.drain]. */
object AlertOutbox {
    private const val PREFS = "camera_outbox"
    private const val KEY = "alerts"

    @Synchronized
    fun enqueue(ctx: Context, alert: AlertCreate, nowIso: String) {
        // An alert that already has created_at keeps it; only a null one is stamped with nowIso.
        val list = readAlerts(ctx) + alert.copy(created_at = alert.created_at ?: nowIso)
        write(ctx, AlertQueueLogic.trimOldest(list))
    }

    /** Redelivery best-effort delle alert pending: il predicato restituisce
     *  l'esito 2xx dell'invio, `false` su eccezione — vedi [AlertQueueLogic.drain]. */
    @Synchronized
    fun flush(ctx: Context, api: SeniorApi, bearer: String) {
        // createAlert runs synchronously on the caller's thread while the lock is held. Any
        // exception, including a network failure, counts as false.
        write(ctx, AlertQueueLogic.drain(readAlerts(ctx)) { body ->
            runCatching { api.createAlert(bearer, body).execute().isSuccessful }.getOrDefault(false)
        })
    }

    private fun readAlerts(ctx: Context): List<AlertCreate> {
        // A missing key falls back to "[]" and an unparseable value to an empty array, so the
        // queue starts empty instead of failing.
        val arr = runCatching {
            JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "[]"))
        }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AlertCreate(
                o.getString("alert_level"), o.getString("alert_type"),
                o.getString("message"), o.optString("created_at").ifBlank { null },
            )
        }
    }

    private fun write(ctx: Context, alerts: List<AlertCreate>) {
        val arr = JSONArray()
        alerts.forEach {
            arr.put(JSONObject()
                .put("alert_level", it.alert_level)
                .put("alert_type", it.alert_type)
                .put("message", it.message)
                .put("created_at", it.created_at))
        }
        write(ctx, arr)
    }

    private fun write(ctx: Context, arr: JSONArray) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
