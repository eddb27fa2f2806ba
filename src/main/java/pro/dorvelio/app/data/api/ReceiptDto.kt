/*
 * Holds one receipt as Moshi decodes it: snake_case JSON keys map to camelCase fields, and any
 * missing key takes its null or empty default. Three derived properties build display and QR data
 * from the stored fields and are recomputed on every access. effectiveVatBreakdown takes the first
 * non-empty VAT source in a fixed priority, and effectiveVatLines formats that result unless raw
 * vatLines exist. qrString returns a ready QR string if one is stored, or else builds one from fn,
 * fd and fp using the three private formatters.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.json.JSONObject
import java.util.Locale

@JsonClass(generateAdapter = true)
data class ReceiptDto(
    val id: String? = null,
    val seller: String? = null,
    val inn: String? = null,
    val datetime: String? = null,
    val total: String? = null,
    val address: String? = null,
    val fn: String? = null,
    val fd: String? = null,
    val fp: String? = null,
    @Json(name = "kkt_reg_id") val kktRegId: String? = null,
    @Json(name = "shift_number") val shiftNumber: String? = null,
    @Json(name = "request_number") val requestNumber: String? = null,
    @Json(name = "operation_type") val operationType: String? = null,
    @Json(name = "taxation_type") val taxationType: String? = null,
    val operator: String? = null,
    val buyer: String? = null,
    @Json(name = "buyer_inn") val buyerInn: String? = null,
    @Json(name = "place_of_settlement") val placeOfSettlement: String? = null,
    @Json(name = "vat_total") val vatTotal: String? = null,
    @Json(name = "vat_rates") val vatRates: Map<String, String> = emptyMap(),
    @Json(name = "vat_breakdown") val vatBreakdown: List<VatItemDto> = emptyList(),
    @Json(name = "vat_lines") val vatLines: List<String> = emptyList(),
    @Json(name = "cash_total") val cashTotal: String? = null,
    @Json(name = "ecash_total") val ecashTotal: String? = null,
    @Json(name = "prepaid_total") val prepaidTotal: String? = null,
    @Json(name = "credit_total") val creditTotal: String? = null,
    @Json(name = "provision_total") val provisionTotal: String? = null,
    @Json(name = "operator_inn") val operatorInn: String? = null,
    @Json(name = "fns_url") val fnsUrl: String? = null,
    val items: List<ReceiptItemDto> = emptyList(),
    val rawJson: String? = null,
    @Json(name = "qr_raw") val qrRaw: String? = null
) {
    /** Нормализованный список ставок НДС для отображения. */
    val effectiveVatBreakdown: List<VatItemDto>
        get() = when {
            // Priority is strict: a non-empty vatBreakdown hides vatLines, vatRates and vatTotal
            // completely.
            vatBreakdown.isNotEmpty() -> vatBreakdown
            vatLines.isNotEmpty() -> vatLines.map { line ->
                val parts = line.split(":", limit = 2)
                // Splitting with limit 2 keeps later colons in the value, so "НДС 20%: 16.67"
                // gives label "НДС 20%" and value "16.67". A line with no colon gets the label
                // "НДС".
                if (parts.size == 2) VatItemDto(parts[0].trim(), parts[1].trim())
                else VatItemDto("НДС", line.trim())
            }
            vatRates.isNotEmpty() -> vatRates.map { (k, v) -> VatItemDto(k, v) }
            // Only the exact strings "0" and "0.00" get the label "Без НДС", and the value stays
            // "0". A form such as "0,00" is labelled "СУММА НДС".
            vatTotal?.isNotBlank() == true ->
                listOf(VatItemDto(if (vatTotal != "0" && vatTotal != "0.00") "СУММА НДС" else "Без НДС", vatTotal))
            else -> emptyList()
        }

    /** Строки НДС для отображения как список "label: value". */
    val effectiveVatLines: List<String>
        get() = when {
            // Raw vatLines are returned unchanged, so the formatting below applies only to lines
            // derived from the breakdown.
            vatLines.isNotEmpty() -> vatLines
            else -> effectiveVatBreakdown.map { vatItem ->
                if ((vatItem.value == "Без НДС") || (vatItem.value.contains("без", ignoreCase = true))) {
                    // A value that already says "без" is shown alone. Otherwise label "20%" with
                    // value "16.67" becomes "НДС 20%: 16.67", and label "СУММА НДС" becomes "СУММА
                    // НДС: 16.67".
                    vatItem.value
                } else if (vatItem.label.contains("НДС", ignoreCase = true) || vatItem.label.contains("без", ignoreCase = true)) {
                    "${vatItem.label}: ${vatItem.value}"
                } else {
                    "НДС ${vatItem.label}: ${vatItem.value}"
                }
            }
        }

    /**
     * Строка QR-кода чека ("t=...&s=...&fn=...&i=...&fp=..."): берётся из qrRaw, из сырого JSON
     * или собирается из реквизитов фискального документа.
     */
    val qrString: String?
        get() {
            if (!qrRaw.isNullOrBlank()) return qrRaw.trim()
            if (!rawJson.isNullOrBlank()) {
                try {
                    // Malformed rawJson throws, and the empty catch then falls through to building
                    // the string from fields. optString returns "" for absent keys, so takeIf
                    // skips them.
                    val qrObj = JSONObject(rawJson)
                    // Keys are tried in this order, and the first non-blank one wins.
                    val fromJson = qrObj.optString("qr").trim().takeIf { it.isNotBlank() }
                        ?: qrObj.optString("qrRaw").trim().takeIf { it.isNotBlank() }
                        ?: qrObj.optString("qr_string").trim().takeIf { it.isNotBlank() }
                        ?: qrObj.optString("qrString").trim().takeIf { it.isNotBlank() }
                        ?: qrObj.optString("qrCode").trim().takeIf { it.isNotBlank() }
                    if (fromJson != null) return fromJson
                } catch (_: Exception) {
                }
            }
            return when {
                // All three of fn, fd and fp are required. Without them the result is null even if
                // date and total exist.
                !fn.isNullOrBlank() && !fd.isNullOrBlank() && !fp.isNullOrBlank() -> {
                    val timeStr = formatDateTimeForQr(datetime)
                    val sum = formatTotalForQr(total)
                    // This never returns null, so "&n=" is always appended, defaulting to "1".
                    val opType = decodeOpTypeToNum(operationType)

                    // Формируем строку в формате "t=...&s=...&fn=...&i=...&fp=...".
                    // Параметры t и s добавляются, только если они есть.
                    buildString {
                        if (!timeStr.isNullOrBlank()) append("t=$timeStr")
                        // "&" is added only when t was written, so a receipt without a date still
                        // starts with "s=".
                        if (!sum.isNullOrBlank()) append(if (isNotEmpty()) "&" else "").append("s=$sum")
                        // This separates fn from whatever precedes it. With neither t nor s, the
                        // string starts directly with "fn=".
                        if (isNotEmpty()) append("&")
                        append("fn=${fn.trim()}")
                        append("&i=${fd.trim()}")
                        append("&fp=${fp.trim()}")
                        if (!opType.isNullOrBlank()) append("&n=$opType")
                    }
                }
                else -> null
            }
        }

    private fun formatDateTimeForQr(dt: String?): String? {
        if (dt.isNullOrBlank()) return null
        val clean = dt.trim()
        
        // Attempt dd.mm.yyyy HH:mm
        val reg1 = Regex("""(\d{2})[\.-](\d{2})[\.-](\d{4})[\sT](\d{2}):(\d{2})(?::(\d{2}))?""")
        // find matches anywhere in the text, and seconds are optional: "dd.mm.yyyy 14:07" becomes
        // "yyyymmddT1407".
        reg1.find(clean)?.destructured?.let { (d, m, y, h, min, sec) ->
            return "$y$m${d}T$h$min${sec ?: ""}"
        }
        
        // Attempt yyyy-mm-dd HH:mm:ss
        val reg2 = Regex("""(\d{4})[\.-](\d{2})[\.-](\d{2})[\sT](\d{2}):(\d{2})(?::(\d{2}))?""")
        reg2.find(clean)?.destructured?.let { (y, m, d, h, min, sec) ->
            return "$y$m${d}T$h$min${sec ?: ""}"
        }
        
        // The fallback strips separators, turns a space into "T", and caps the result at 15
        // characters, the length of "yyyyMMddTHHmmss".
        return clean.replace("-", "").replace(".", "").replace(":", "").replace(" ", "T").take(15)
    }

    private fun formatTotalForQr(t: String?): String? {
        if (t.isNullOrBlank()) return null
        // Grouping spaces and a decimal comma are normalised: "1 234,5" becomes "1234.5", then
        // "1234.50".
        val clean = t.replace(" ", "").replace(",", ".").trim()
        val valDouble = clean.toDoubleOrNull()
        return if (valDouble != null) {
            // Locale.US keeps the decimal point regardless of the device locale.
            String.format(Locale.US, "%.2f", valDouble)
        } else {
            // An unparseable total is passed through cleaned but not formatted.
            clean
        }
    }

    private fun decodeOpTypeToNum(op: String?): String {
        if (op.isNullOrBlank()) return "1"
        return when {
            // Matches are case-sensitive substrings or exact digit codes, and anything
            // unrecognised maps to "1".
            op.contains("Возврат прихода") || op == "2" -> "2"
            op.contains("Возврат расхода") || op == "4" -> "4"
            op.contains("Расход") || op == "3" -> "3"
            else -> "1"
        }
    }
}
