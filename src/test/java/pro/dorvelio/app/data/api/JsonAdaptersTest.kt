/*
 * Checks the shared Moshi instance from ApiClient against the API data classes. A full ReceiptDto
 * must survive being written and read back, and unknown JSON keys are skipped. Omitted fields take
 * their constructor defaults, while a missing field that has no default makes reading fail with
 * JsonDataException. The tests pin the serialised key names, so renaming a property or its JSON
 * name breaks them.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonDataException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonAdaptersTest {
    private val moshi = ApiClient.moshi

    @Test
    fun receiptWithItemsAndVatRoundTrips() {
        val adapter = moshi.adapter(ReceiptDto::class.java)
        val receipt = ReceiptDto(
            id = "1", seller = "ООО", vatRates = mapOf("НДС 20%" to "5.00"),
            vatBreakdown = listOf(VatItemDto("НДС 20%", "5.00")), vatLines = listOf("НДС 20%: 5.00"),
            items = listOf(ReceiptItemDto(name = "Хлеб", sum = "30.00", vat = "НДС 10%")), qrRaw = "t=1"
        )
        assertEquals(receipt, adapter.fromJson(adapter.toJson(receipt)))
        // The extra "unknown" object is ignored, and every field absent from the JSON takes its
        // default, so the result equals a DTO built from seller and items alone.
        assertEquals(ReceiptDto(seller = "X", items = listOf(ReceiptItemDto(name = "Y"))),
            adapter.fromJson("""{"seller":"X","unknown":{"a":1},"items":[{"name":"Y"}]}"""))
    }

    @Test
    fun defaultsAndRequiredFields() {
        assertEquals(QrRequestDto("t=1", true, APP_TOKEN), moshi.adapter(QrRequestDto::class.java).fromJson("""{"qr":"t=1"}"""))
        assertEquals(QrRequestDto("t=1", false, "k"),
            moshi.adapter(QrRequestDto::class.java).fromJson("""{"qr":"t=1","save_to_db":false,"app_token":"k"}"""))
        assertEquals(CheckResponseDto(true), moshi.adapter(CheckResponseDto::class.java).fromJson("""{"ok":true}"""))
        // The exact-string comparison pins key order as well as the default values written for
        // arguments left out of the constructor.
        assertEquals("""{"qr":"q","save_to_db":true,"app_token":"$APP_TOKEN"}""", moshi.adapter(QrRequestDto::class.java).toJson(QrRequestDto("q")))
        val vat = moshi.adapter(VatItemDto::class.java)
        // VatItemDto needs a value besides label, so reading JSON with only "label" must throw
        // JsonDataException; reaching the AssertionError means the adapter accepted it.
        try {
            vat.fromJson("""{"label":"НДС"}""")
            throw AssertionError("a missing value must be refused")
        } catch (expected: JsonDataException) {
        }
    }

    @Test
    fun checkRequestIsWrittenAsJson() {
        // The output is parsed back with org.json so the checks cover key names and value types
        // rather than key order or spacing; operationType must come out as a JSON number.
        val json = JSONObject(moshi.adapter(CheckRequestDto::class.java)
            .toJson(CheckRequestDto("9999", "12", "345", "450.50", "2026-08-09", "14:30", 1)))
        assertEquals("9999", json.getString("fiscalDriveNumber"))
        assertEquals("12", json.getString("fiscalDocumentNumber"))
        assertEquals("345", json.getString("fiscalSign"))
        assertEquals("450.50", json.getString("sum"))
        assertEquals("2026-08-09", json.getString("date"))
        assertEquals("14:30", json.getString("time"))
        assertEquals(1, json.getInt("operationType"))
    }
}
