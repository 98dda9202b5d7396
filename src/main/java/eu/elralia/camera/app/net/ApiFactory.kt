/*
 * Each call builds a new SeniorApi proxy with its own OkHttp client and connection pool, so
 * callers that want connections reused should keep the returned instance.
 */
package eu.elralia.camera.app.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Costruisce il client Retrofit (Moshi + kotlin-adapter, interceptor
 *  che aggiunge l'header `X-App-Version`). */
object ApiFactory {
    fun create(baseUrl: String, appVersion: String): SeniorApi {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        // header() replaces any X-App-Version already on the request rather than adding a second
        // one. pingInterval sends keepalive pings every 20 seconds on HTTP/2 and WebSocket
        // connections.
        val http = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("X-App-Version", appVersion).build())
            })
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SeniorApi::class.java)
    }

    /** Prefisso "Bearer <token>". */
    fun bearer(deviceToken: String): String = "Bearer $deviceToken"
}
