package eu.elralia.camera.app.net

import eu.elralia.camera.logic.AlertCreate
import eu.elralia.camera.logic.AppLatest
import eu.elralia.camera.logic.DetachSelfRequest
import eu.elralia.camera.logic.DeviceCodeRequest
import eu.elralia.camera.logic.DeviceCodeResponse
import eu.elralia.camera.logic.DeviceCodeStatus
import eu.elralia.camera.logic.EventCreate
import eu.elralia.camera.logic.HeartbeatRequest
import eu.elralia.camera.logic.HeartbeatResponse
import eu.elralia.camera.logic.HydrationScheduleDto
import eu.elralia.camera.logic.IceServersResponse
import eu.elralia.camera.logic.LivePoseUpdate
import eu.elralia.camera.logic.ReminderLog
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Superficie REST del cloud usata dalla camera
 *  (app-latest + sessione device + heartbeat/claim + upload video +
 *  calibrazione + alert/event/reminder + live-pose + piano idratazione). */
interface SeniorApi {

    // --- Discovery / app-latest gate (anonimo) ---
    @GET("/api/app/latest")
    fun appLatest(@Query("platform") platform: String = "android"): Call<AppLatest>

    // --- Claim / sessione device ---
    @POST("/api/seniors/device-code")
    fun requestDeviceCode(@Body body: DeviceCodeRequest): Call<DeviceCodeResponse>

    /**
     * Anonymous, like requestDeviceCode: the device id travels only as a query parameter, so "abc"
     * requests /api/seniors/device-code/status?device_id=abc.
     */
    @GET("/api/seniors/device-code/status")
    fun pollDeviceCode(@Query("device_id") deviceId: String): Call<DeviceCodeStatus>

    /**
     * The bearer argument is sent verbatim as the Authorization header, so it must already carry
     * the "Bearer " prefix that ApiFactory.bearer adds; a bare token is sent without it.
     */
    @POST("/api/devices/heartbeat")
    fun heartbeat(
        @Header("Authorization") bearer: String,
        @Body body: HeartbeatRequest,
    ): Call<HeartbeatResponse>

    // --- WebRTC ICE ---
    @GET("/api/webrtc/ice-servers")
    fun iceServers(@Header("Authorization") bearer: String): Call<IceServersResponse>

    // --- Alert ---
    @POST("/api/alerts")
    fun createAlert(
        @Header("Authorization") bearer: String,
        @Body body: AlertCreate,
    ): Call<Unit>

    // --- Eventi informativi non-alert ---
    @POST("/api/events")
    fun createEvent(
        @Header("Authorization") bearer: String,
        @Body body: EventCreate,
    ): Call<Unit>

    // --- Reminder / piano idratazione ---
    @POST("/api/reminders/log")
    fun logReminder(@Header("Authorization") bearer: String, @Body body: ReminderLog): Call<Unit>

    /**
     * Retrofit URL-encodes the Int into the path, so seniorId 42 requests
     * /api/seniors/42/hydration-schedule.
     */
    @GET("/api/seniors/{senior_id}/hydration-schedule")
    fun hydrationSchedule(
        @Header("Authorization") bearer: String,
        @Path("senior_id") seniorId: Int,
    ): Call<HydrationScheduleDto>

    // --- Live pose ---
    @POST("/api/pose-data/live")
    fun livePose(@Header("Authorization") bearer: String, @Body body: LivePoseUpdate): Call<Unit>

    // --- Upload clip video (multipart) ---
    @Multipart
    @POST("/api/video/upload")
    fun uploadVideo(
        @Header("Authorization") bearer: String,
        @Part file: MultipartBody.Part,
        @Part("event_type") eventType: RequestBody,
        @Part("captured_at") capturedAt: RequestBody,
        @Part("device_id") deviceId: RequestBody,
    ): Call<Unit>

    // --- Calibrazione (multipart) ---
    @Multipart
    @POST("/api/devices/{device_id}/calibrate")
    fun calibrate(
        @Header("Authorization") bearer: String,
        @Path("device_id") deviceId: String,
        @Part file: MultipartBody.Part,
    ): Call<Unit>

    // --- Detach-self: il dispositivo si scollega da solo ---
    @POST("/api/devices/detach-self")
    fun detachSelf(@Header("Authorization") bearer: String, @Body body: DetachSelfRequest): Call<Unit>
}
