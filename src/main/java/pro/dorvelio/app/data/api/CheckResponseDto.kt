package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckResponseDto(
    val ok: Boolean = false,
    val message: String? = null,
    val receipt: ReceiptDto? = null,
)
