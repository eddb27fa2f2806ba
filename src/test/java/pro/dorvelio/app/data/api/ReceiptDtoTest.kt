/*
 * Exercises two derived views of ReceiptDto. qrString prefers qrRaw, then a "qr" or "qrCode" value
 * inside rawJson, and otherwise builds a QR query from the date, total, fiscal numbers and
 * operation type. The effective VAT views fall back from vatBreakdown to vatLines, then vatRates,
 * and finally vatTotal.
 */
package pro.dorvelio.app.data.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReceiptDtoTest {
    /**
     * The fiscal numbers are trimmed when used, so " 9999 " appears as fn=9999.
     */
    private val fiscal = ReceiptDto(fn = " 9999 ", fd = "12", fp = "345")

    @Test
    fun qrStringFromItsSources() {
        // qrRaw, once trimmed, wins over the "qr" inside rawJson.
        assertEquals("t=1&s=2", fiscal.copy(qrRaw = " t=1&s=2 ", rawJson = """{"qr":"x"}""").qrString)
        // A blank "qr" in rawJson is skipped in favour of "qrCode".
        assertEquals("from-json", fiscal.copy(rawJson = """{"qr":" ","qrCode":"from-json"}""").qrString)
        // Unparseable rawJson falls through to building the string: "09.08.2026 14:30" becomes
        // t=20260809T1430, "450,5" becomes s=450.50, and operation type "Возврат прихода" gives
        // n=2.
        assertEquals("t=20260809T1430&s=450.50&fn=9999&i=12&fp=345&n=2",
            fiscal.copy(rawJson = "{broken", datetime = "09.08.2026 14:30", total = "450,5", operationType = "Возврат прихода").qrString)
        // Seconds are kept when present, giving T143005, and with no total the s part is left out.
        assertEquals("t=20260809T143005&fn=9999&i=12&fp=345&n=3",
            fiscal.copy(datetime = "2026-08-09T14:30:05", operationType = "Расход").qrString)
        // With no datetime the t part is omitted and n defaults to 1; 12.3 is padded to 12.30.
        assertEquals("s=12.30&fn=9999&i=12&fp=345&n=1", fiscal.copy(total = "12.3").qrString)
        // A blank fp gives null, so all three fiscal numbers are required.
        assertNull(fiscal.copy(fp = " ").qrString)
    }

    @Test
    fun effectiveVatFromItsSources() {
        val all = ReceiptDto(
            vatBreakdown = listOf(VatItemDto("НДС 20%", "50.00")),
            vatLines = listOf("НДС 10%: 1:2", "без налога"),
            vatRates = mapOf("10%" to "1.00"),
            vatTotal = "3.00"
        )
        assertEquals(listOf(VatItemDto("НДС 20%", "50.00")), all.effectiveVatBreakdown)
        // Without a breakdown, lines are split at the first ": ", so "НДС 10%: 1:2" keeps "1:2" as
        // its value; a line with no separator gets label "НДС" and the whole line as its value.
        assertEquals(listOf(VatItemDto("НДС 10%", "1:2"), VatItemDto("НДС", "без налога")),
            all.copy(vatBreakdown = emptyList()).effectiveVatBreakdown)
        assertEquals(listOf("НДС 10%: 1:2", "без налога"), all.copy(vatBreakdown = emptyList()).effectiveVatLines)

        val rates = all.copy(vatBreakdown = emptyList(), vatLines = emptyList())
        // Rate map entries become "label: amount" lines, and a bare "10%" is prefixed to "НДС
        // 10%".
        assertEquals(listOf("НДС 10%: 1.00"), rates.effectiveVatLines)
        assertEquals(listOf("СУММА НДС: 3.00"), rates.copy(vatRates = emptyMap()).effectiveVatLines)
        // A zero vatTotal reads as "Без НДС: 0.00" instead of the "СУММА НДС" line used for a
        // nonzero total.
        assertEquals(listOf("Без НДС: 0.00"), rates.copy(vatRates = emptyMap(), vatTotal = "0.00").effectiveVatLines)
        // A breakdown item whose value is not a number is shown as that value alone rather than as
        // "label: value".
        assertEquals(listOf("НДС 20%: 50.00", "Без НДС"),
            ReceiptDto(vatBreakdown = listOf(VatItemDto("НДС 20%", "50.00"), VatItemDto("0%", "Без НДС"))).effectiveVatLines)
        // A blank vatTotal gives no lines at all.
        assertEquals(emptyList<String>(), ReceiptDto(vatTotal = " ").effectiveVatLines)
    }
}
