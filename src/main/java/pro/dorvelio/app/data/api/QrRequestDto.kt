/*
 * Request body for the QR check; when omitted, save_to_db defaults to true and app_token to
 * APP_TOKEN.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QrRequestDto(
    val qr: String,
    @Json(name = "save_to_db") val saveToDb: Boolean = true,
    @Json(name = "app_token") val appToken: String = APP_TOKEN,
)
