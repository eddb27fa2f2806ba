/*
 * Declares the Retrofit endpoints for two POST checks, each sending a serialized request body and
 * returning the raw response body unparsed.
 */
package pro.dorvelio.app.data.api

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/** Токен приложения, передаётся в app_token. */
const val APP_TOKEN = "YOUR_APP_TOKEN"

interface ProverkaApi {
    @POST("wp-json/dorvelio/v1/check")
    suspend fun check(@Body body: CheckRequestDto): ResponseBody

    @POST("wp-json/dorvelio/v1/check-qr")
    suspend fun checkQr(@Body body: QrRequestDto): ResponseBody
}
