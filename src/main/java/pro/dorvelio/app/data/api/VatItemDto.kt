package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VatItemDto(
    val label: String,
    val value: String,
)
