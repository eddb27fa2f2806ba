/*
 * Holds one receipt line as optional strings; any key missing from JSON becomes null.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReceiptItemDto(
    val name: String? = null,
    val quantity: String? = null,
    val price: String? = null,
    val sum: String? = null,
    val vat: String? = null,
    val discount: String? = null,
)
