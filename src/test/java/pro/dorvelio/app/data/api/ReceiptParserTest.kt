/*
 * Tests ReceiptParser.parseResponse, which turns a raw server reply into a CheckResponseDto that
 * carries a ReceiptDto, and also tests its money formatting helpers. A reply may nest the receipt
 * under ticket.document.receipt, receipt or data, may be flat, or may be an array whose first
 * element is used. Integer money values are read as kopecks and decimal strings as rubles. Numeric
 * VAT codes become labelled rates, and the VAT total is chosen from several sources in a fixed
 * priority. Failures come back as ok=false with a message rather than as exceptions.
 */
package pro.dorvelio.app.data.api

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptParserTest {
    /**
     * Money here is in integer kopecks, so totalSum 45050 is 450.50, and item nds codes 1 and 2
     * come out as НДС 20% and НДС 10%; the second item has an empty name and a fractional
     * quantity.
     */
    private val ticket = """{"ok":true,"ticket":{"document":{"receipt":{"user":"ООО Ромашка","userInn":"7700000001",
        "dateTime":"2026-08-09T14:30:00","totalSum":45050,"cashTotalSum":0,"ecashTotalSum":45050,
        "fiscalDriveNumber":"9999078900012345","fiscalDocumentNumber":12,"fiscalSign":345,"operationType":2,
        "appliedTaxationType":1,"nds20":5000,"items":[
        {"name":"Молоко","quantity":2,"price":10000,"sum":20000,"nds":1},
        {"name":"","quantity":0.5,"price":50100,"sum":25050,"nds":2}]}}}}"""

    @Test
    fun readsReceiptUnderTicketDocumentWithKopecksAndVatCodes() {
        val response = ReceiptParser.parseResponse(ticket)
        assertTrue(response.ok)
        // A successful read with no server message gets a default message.
        assertEquals("Чек успешно проверен", response.message)
        val r = response.receipt!!
        assertEquals("ООО Ромашка", r.seller)
        assertEquals("7700000001", r.inn)
        // With no id in the reply, the id is joined from inn, the raw dateTime and the formatted
        // total.
        assertEquals("7700000001|2026-08-09T14:30:00|450.50", r.id)
        // The ISO date-time is reformatted to day.month.year hours:minutes, and the seconds are
        // dropped.
        assertEquals("09.08.2026 14:30", r.datetime)
        assertEquals("450.50", r.total)
        assertEquals("0.00", r.cashTotal)
        assertEquals(listOf("9999078900012345", "12", "345"), listOf(r.fn, r.fd, r.fp))
        assertEquals("Возврат прихода", r.operationType)
        assertEquals("ОСН", r.taxationType)
        assertEquals("50.00", r.vatTotal)
        // nds20 5000 kopecks becomes both the 50.00 total and a single rate line.
        assertEquals(listOf("НДС 20%: 50.00"), r.vatLines)
        assertEquals(ReceiptItemDto("Молоко", "2", "100.00", "200.00", "НДС 20%", null), r.items[0])
        // The empty name falls back to a placeholder, and the sum 25050 is reported as given
        // (250.50) rather than recomputed from quantity and price.
        assertEquals(ReceiptItemDto("Товар / Услуга", "0.5", "501.00", "250.50", "НДС 10%", null), r.items[1])
        // rawJson keeps the whole reply text, not just the receipt object.
        assertEquals(ticket, r.rawJson)
    }

    @Test
    fun readsFlatArrayAndDataShapes() {
        // A string total is taken as rubles, so "123.4" becomes 123.40 and is not divided by 100;
        // the compact datetime is accepted, and fn, i and fp are read from the qr query.
        val flat = ReceiptParser.parseResponse("""{"user":"ИП Петров","totalSum":"123.4","datetime":"20260809T0905",
            "qr":"t=1&fn=111&i=22&fp=333","address":"г. Москва, , ул. Ленина,  1,"}""").receipt!!
        assertEquals("ИП Петров", flat.seller)
        assertEquals("123.40", flat.total)
        assertEquals("09.08.2026 09:05", flat.datetime)
        assertEquals(listOf("111", "22", "333"), listOf(flat.fn, flat.fd, flat.fp))
        // Address cleanup drops empty comma-separated parts, doubled spaces and a trailing comma.
        assertEquals("г. Москва, ул. Ленина, 1", flat.address)
        // With no VAT data at all, the total reads "Без НДС".
        assertEquals("Без НДС", flat.vatTotal)

        // Only the receipt of the first array element is used.
        val array = ReceiptParser.parseResponse("""[{"receipt":{"seller":"Первый","total":"1.00"}},{"receipt":{"seller":"Второй"}}]""")
        assertEquals("Первый", array.receipt!!.seller)
        val data = ReceiptParser.parseResponse("""{"data":{"user":"Из data","totalSum":100}}""")
        assertEquals("Из data", data.receipt!!.seller)
        // ok false without a message still yields the receipt as a success
        assertTrue(ReceiptParser.parseResponse("""{"ok":false,"receipt":{"seller":"X"}}""").ok)
    }

    @Test
    fun failuresCarryTheirMessage() {
        assertEquals(CheckResponseDto(false, "Пустой ответ сервера"), ReceiptParser.parseResponse("  "))
        assertEquals(CheckResponseDto(false, "Неверный формат ответа"), ReceiptParser.parseResponse("[]"))
        assertEquals(CheckResponseDto(false, "Неверный формат ответа"), ReceiptParser.parseResponse("<html>"))
        // ok=false together with a message is a failure and the receipt is dropped, unlike
        // ok=false without a message.
        assertEquals(CheckResponseDto(false, "Чек не найден в базе ФНС", null),
            ReceiptParser.parseResponse("""{"ok":false,"message":"Чек не найден в базе ФНС","receipt":{"seller":"X"}}"""))
        // A well-formed object with no receipt still has ok=true, with a message and a null
        // receipt.
        assertEquals(CheckResponseDto(true, "Чек не найден в ответе", null), ReceiptParser.parseResponse("""{"status":1}"""))
        // Truncated JSON yields ok=false and a message starting with the parse-error text, so
        // callers need no try/catch.
        val broken = ReceiptParser.parseResponse("""{"receipt":""")
        assertFalse(broken.ok)
        assertTrue(broken.message!!.startsWith("Ошибка разбора ответа чека"))
    }

    @Test
    fun moneyRules() {
        // An all-digit string is kopecks, a decimal string is rubles padded to two places, other
        // text is returned trimmed, and "null" or blank input gives null.
        assertEquals("123.45", ReceiptParser.formatMoneyValue("12345"))
        assertEquals("123.40", ReceiptParser.formatMoneyValue(" 123.4 "))
        assertEquals("abc", ReceiptParser.formatMoneyValue(" abc "))
        assertNull(ReceiptParser.formatMoneyValue("null"))
        assertNull(ReceiptParser.formatMoneyValue(" "))

        val obj = JSONObject("""{"price":null,"sum":500,"total":"1.5"}""")
        // The first key that is present decides the result even when its value is JSON null, so
        // "total" is not reached; a missing first key falls through, and the integer 500 reads as
        // kopecks.
        assertNull(ReceiptParser.formatMoney(obj, "price", "total"))
        assertEquals("1.50", ReceiptParser.formatMoney(obj, "missing", "total"))
        assertEquals("5.00", ReceiptParser.formatMoney(obj, "sum", "total"))
        assertNull(ReceiptParser.formatMoney(obj, "a", "b"))

        // Display money groups thousands with spaces and accepts comma decimals and existing
        // spaces; null shows as a dash and non-numeric text passes through.
        assertEquals("1 234 567.50", ReceiptParser.formatDisplayMoney("1234567.5"))
        assertEquals("1 234.50", ReceiptParser.formatDisplayMoney("1 234,5"))
        assertEquals("—", ReceiptParser.formatDisplayMoney(null))
        assertEquals("—", ReceiptParser.formatDisplayMoney("—"))
        assertEquals("Без НДС", ReceiptParser.formatDisplayMoney("Без НДС"))
    }

    @Test
    fun vatSourcesInPriority() {
        // Wraps the given fields in a minimal receipt so that each case isolates one VAT source.
        fun receipt(fields: String) = ReceiptParser.parseResponse("""{"receipt":{"user":"X",$fields}}""").receipt!!
        // explicit total wins, an integer total is kopecks
        assertEquals("12.34", receipt(""""vatSum":1234,"nds20":5000""").vatTotal)
        // per-rate array, then flat fields that do not replace it
        val rates = receipt(""""amountsNds":[{"nds":2,"ndsSum":700},{"nds":6,"ndsSum":0}],"nds10":999,"nds20":2000""")
        // vatRates keeps the array's 7.00 for 10% and adds only the 20% flat field, and code 6
        // with a zero sum is left out.
        assertEquals(linkedMapOf("НДС 10%" to "7.00", "НДС 20%" to "20.00"), rates.vatRates)
        // The total is the sum of the flat fields, 9.99 + 20.00, not of the rates shown above.
        assertEquals("29.99", rates.vatTotal)
        // summed item VAT when there is no total
        val items = receipt(""""items":[{"sum":12000,"nds":1,"ndsSum":2000},{"sum":1100,"nds":2,"ndsSum":0,"vatSum":100}]""")
        // Item VAT is summed as 20.00 + 1.00; the second item's zero ndsSum is passed over for its
        // vatSum of 100 kopecks.
        assertEquals("21.00", items.vatTotal)
        // estimated from item gross sums, 22 before 20
        val estimated = receipt(""""items":[{"sum":"120.00","vat":"20%"},{"sum":"122.00","vat":"22%"},{"sum":"5.00","vat":"без"}]""")
        // VAT is taken out of the gross sums: 120.00 × 20/120 = 20.00 and 122.00 × 22/122 = 22.00.
        assertEquals(mapOf("НДС 20%" to "20.00", "НДС 22%" to "22.00"), estimated.vatRates)
        // Without an explicit amount, the total lists the rate labels found, including the untaxed
        // item.
        assertEquals("НДС 20%, НДС 22%, Без НДС", estimated.vatTotal)
        // 5/105 and 7/107 hold "10" but keep their own rates
        val fractions = receipt(""""items":[{"sum":10500,"nds":9},{"sum":10700,"nds":10}]""")
        // 105.00 × 5/105 = 5.00 and 107.00 × 7/107 = 7.00.
        assertEquals(mapOf("НДС 5/105" to "5.00", "НДС 7/107" to "7.00"), fractions.vatRates)
        // The ndsNo flag wins over the VAT estimated from the items.
        assertEquals("Без НДС", receipt(""""ndsNo":1,"items":[{"sum":"1.00","vat":"20%"}]""").vatTotal)
        assertEquals(
            listOf("НДС 20/120", "НДС 22/122", "НДС 0%", "Без НДС", "НДС 13%", "150", "НДС 7%"),
            receipt(""""items":[{"nds":3},{"nds":12},{"nds":5},{"nds":"none"},{"nds":13},{"nds":150},{"vat":"vat7"}]""").items.map { it.vat })
    }
}
