/*
 * STAND-IN for the cloud server, on this machine: every route of SeniorApi with real state
 * (pairing codes, device tokens, drink schedules, queued commands, what arrived), plus the
 * caregiver's side as plain HTTP calls under /caregiver (see README), and an outage of the alert
 * route on request (503 until it is called off). It prints each request.
 */
package standin

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.random.Random

class StandInServer(port: Int) {
    private class Code(val deviceId: String, val expiresAt: Long, var token: String? = null)
    private class Device(val id: String, val seniorId: Int, val token: String) {
        var unpaired = false; var revoked = false; var recalibrate = false; var lens: String? = null
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val codes = HashMap<String, Code>()
    private val devices = HashMap<String, Device>()            // po tokenie
    private val schedules = HashMap<Int, Map<String, Any?>>()  // po id seniora
    private var alertsDown = false                              // awaria: /api/alerts odmawia
    private val received = linkedMapOf<String, MutableList<Any?>>(
        "heartbeats" to mutableListOf(), "alerts" to mutableListOf(), "events" to mutableListOf(),
        "reminder_logs" to mutableListOf(), "poses" to mutableListOf(), "snapshots" to mutableListOf(),
        "videos" to mutableListOf(), "detached" to mutableListOf())
    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            val (status, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                400 to mapOf("detail" to e.toString())
            }
            println("[server] ${ex.requestMethod} ${ex.requestURI} -> $status")
            val bytes = if (body == null) ByteArray(0) else json.toJson(body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, Any?> {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        @Suppress("UNCHECKED_CAST")
        val body = if (type.startsWith("application/json") && raw.isNotEmpty())
            json.fromJson(String(raw)) as Map<String, Any?> else emptyMap()
        val seg = path.split("/").drop(1)
        val post = ex.requestMethod == "POST"

        // --- strona opiekuna ---
        if (seg.firstOrNull() == "caregiver") return caregiver(seg.drop(1), body)

        // --- anonimowe ---
        when {
            path == "/api/app/latest" -> return 200 to mapOf("version_code" to 27, "version_name" to "1.0.27")
            path == "/api/seniors/device-code" && post -> {
                val code = (1..6).map { Random.nextInt(10) }.joinToString("")
                codes[code] = Code(body["device_id"] as String, System.currentTimeMillis() + CODE_TTL_S * 1000)
                println("[server] kod parowania $code dla ${body["device_id"]}")
                return 200 to mapOf("pairing_code" to code, "expires_in_seconds" to CODE_TTL_S)
            }
            path == "/api/seniors/device-code/status" -> {
                val code = codes.values.lastOrNull { it.deviceId == query["device_id"] }
                    ?: return 404 to mapOf("detail" to "unknown device")
                val dev = devices[code.token]
                return 200 to when {
                    dev != null -> mapOf("status" to "paired", "senior_id" to dev.seniorId, "access_token" to dev.token)
                    System.currentTimeMillis() >= code.expiresAt -> mapOf("status" to "expired")
                    else -> mapOf("status" to "pending")
                }
            }
        }

        // --- z tokenem urządzenia ---
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val dev = devices[token]
        if (dev == null || (dev.revoked && path != "/api/devices/heartbeat")) return 401 to mapOf("detail" to "unauthorized")
        return when {
            path == "/api/devices/heartbeat" -> {
                received.getValue("heartbeats").add(body)
                val reply = mapOf("recalibrate" to dev.recalibrate, "unpaired" to dev.unpaired,
                    "revoked" to dev.revoked, "lens" to dev.lens,
                    "hydration_schedule_updated_at" to schedules[dev.seniorId]?.get("updated_at"))
                dev.recalibrate = false; dev.lens = null
                200 to reply
            }
            path == "/api/webrtc/ice-servers" ->
                200 to mapOf("iceServers" to listOf(mapOf("urls" to listOf("stun:127.0.0.1:3478"))), "ttl" to 3600)
            path == "/api/alerts" && alertsDown -> 503 to mapOf("detail" to "alerts unavailable")
            path == "/api/alerts" -> { received.getValue("alerts").add(body); 201 to null }
            path == "/api/events" -> { received.getValue("events").add(body); 201 to null }
            path == "/api/reminders/log" -> { received.getValue("reminder_logs").add(body); 201 to null }
            path == "/api/pose-data/live" -> { received.getValue("poses").add(body); 200 to null }
            seg.size == 4 && seg[1] == "seniors" && seg[3] == "hydration-schedule" ->
                if (seg[2].toInt() != dev.seniorId) 403 to mapOf("detail" to "other senior")
                else 200 to (schedules[dev.seniorId] ?: mapOf("enabled" to false))
            path == "/api/video/upload" -> {
                received.getValue("videos").add(mapOf("device_id" to dev.id, "bytes" to raw.size)); 201 to null
            }
            seg.size == 4 && seg[1] == "devices" && seg[3] == "calibrate" -> {
                val file = File(System.getProperty("java.io.tmpdir"), "snapshot-${seg[2]}.jpg")
                file.writeBytes(filePart(raw, type))
                received.getValue("snapshots").add(mapOf("device_id" to seg[2], "bytes" to file.length(), "file" to file.path))
                201 to null
            }
            path == "/api/devices/detach-self" -> {
                devices.remove(token); received.getValue("detached").add(body); 204 to null
            }
            else -> 404 to mapOf("detail" to "no route")
        }
    }

    /** POST /caregiver/claim, /caregiver/devices/{id}/command, /caregiver/seniors/{id}/hydration-schedule, /caregiver/outage; GET /caregiver/received. */
    private fun caregiver(seg: List<String>, body: Map<String, Any?>): Pair<Int, Any?> {
        return when {
            seg == listOf("received") -> 200 to received
            seg == listOf("outage") -> {
                alertsDown = body["alerts"] == true
                200 to mapOf("alerts" to alertsDown)
            }
            seg == listOf("claim") -> {
                val code = codes[body["code"]] ?: return 404 to mapOf("detail" to "unknown code")
                if (System.currentTimeMillis() >= code.expiresAt) return 410 to mapOf("detail" to "code expired")
                val dev = Device(code.deviceId, (body["senior_id"] as Number).toInt(), UUID.randomUUID().toString())
                devices.values.removeIf { it.id == dev.id }
                devices[dev.token] = dev
                code.token = dev.token
                200 to mapOf("device_id" to dev.id, "senior_id" to dev.seniorId)
            }
            seg.size == 3 && seg[0] == "devices" && seg[2] == "command" -> {
                val dev = devices.values.firstOrNull { it.id == seg[1] } ?: return 404 to mapOf("detail" to "unknown device")
                when (body["command"]) {
                    "recalibrate" -> dev.recalibrate = true
                    "lens" -> dev.lens = body["lens"] as String
                    "unpaired" -> dev.unpaired = true
                    "revoked" -> dev.revoked = true
                    else -> return 400 to mapOf("detail" to "unknown command")
                }
                200 to mapOf("queued" to body["command"])
            }
            seg.size == 3 && seg[0] == "seniors" && seg[2] == "hydration-schedule" -> {
                val schedule = body + ("updated_at" to isoNow())
                schedules[seg[1].toInt()] = schedule
                200 to schedule
            }
            else -> 404 to mapOf("detail" to "no route")
        }
    }

    /** Treść pierwszej części multipart (plik), bez nagłówków części. */
    private fun filePart(raw: ByteArray, type: String): ByteArray {
        val text = String(raw, Charsets.ISO_8859_1)
        val boundary = "--" + type.substringAfter("boundary=")
        val start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4
        return raw.copyOfRange(start, text.indexOf("\r\n$boundary", start))
    }

    private fun isoNow() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    companion object {
        const val CODE_TTL_S = 600
    }
}
