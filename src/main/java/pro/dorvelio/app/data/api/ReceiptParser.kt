/*
 * Turns the text of a receipt-check server response into a CheckResponseDto that carries a
 * ReceiptDto with formatted money, dates and VAT details. parseResponse accepts a JSON object or
 * an array, whose first element is used, and honours an "ok"/"message" pair. It then finds the
 * receipt with findReceiptObject. parseReceiptObject reads every field through findFirstValue over
 * a fixed, ordered list of candidate objects, and fills missing fiscal identifiers with regexes
 * over the QR string or the raw text. Money goes through formatMoneyValue, where integer strings
 * count as kopecks and decimal strings as rubles. The object keeps no state, so each call depends
 * only on its arguments.
 */
package pro.dorvelio.app.data.api

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ReceiptParser {

    /**
     * Returns a failure result for blank text, text that starts with neither "[" nor "{", an empty
     * array, "ok" false together with a message, or any exception. "ok" false without a message
     * does not stop parsing, so the result then depends only on whether a receipt object is found.
     */
    fun parseResponse(rawJson: String): CheckResponseDto {
        val text = rawJson.trim()
        // Trimming comes first so that leading whitespace cannot defeat the startsWith checks
        // below.
        if (text.isEmpty()) return CheckResponseDto(false, "Пустой ответ сервера")

        return try {
            // Only the first element of an array is used; any further elements are ignored.
            val rootObj = when {
                text.startsWith("[") -> {
                    val arr = JSONArray(text)
                    if (arr.length() > 0) arr.getJSONObject(0) else null
                }
                text.startsWith("{") -> JSONObject(text)
                else -> null
            } ?: return CheckResponseDto(false, "Неверный формат ответа")

            // A missing "ok" counts as true, and so does a value that org.json cannot read as a
            // boolean, because of the default.
            val ok = if (rootObj.has("ok")) rootObj.optBoolean("ok", true) else true
            // optString yields an empty string for a missing key, so blank messages become null
            // and the default texts below apply.
            val message = rootObj.optString("message").takeIf { it.isNotBlank() }
            
            if (!ok && message != null) {
                return CheckResponseDto(false, message, null)
            }

            // Without a receipt the success flag equals ok, so a response with no "ok" key and no
            // receipt still reports success with a null receipt.
            val receiptObj = findReceiptObject(rootObj) ?: return CheckResponseDto(ok, message ?: "Чек не найден в ответе", null)
            val receiptDto = parseReceiptObject(receiptObj, rootObj, rawJson)
            // Once a receipt is parsed, success is forced to true whatever "ok" said.
            CheckResponseDto(true, message ?: "Чек успешно проверен", receiptDto)
        } catch (e: Exception) {
            // Malformed JSON and wrong value types surface here as exceptions, and their message
            // is appended to the error text.
            CheckResponseDto(false, "Ошибка разбора ответа чека: ${e.message}", null)
        }
    }

    /**
     * Tries the wrapper paths in a fixed order and returns the first hit: ticket.document.receipt,
     * document.receipt, receipt, data.receipt, data.ticket.document.receipt, then data itself,
     * then the root itself. data counts as a receipt only on totalSum, user or items, while the
     * root also qualifies on fiscalDriveNumber or kktRegId.
     */
    private fun findReceiptObject(rootObj: JSONObject): JSONObject? {
        rootObj.optJSONObject("ticket")?.optJSONObject("document")?.optJSONObject("receipt")?.let { return it }
        rootObj.optJSONObject("document")?.optJSONObject("receipt")?.let { return it }
        rootObj.optJSONObject("receipt")?.let { return it }
        rootObj.optJSONObject("data")?.let { dataObj ->
            dataObj.optJSONObject("receipt")?.let { return it }
            dataObj.optJSONObject("ticket")?.optJSONObject("document")?.optJSONObject("receipt")?.let { return it }
            if (dataObj.has("totalSum") || dataObj.has("user") || dataObj.has("items")) return dataObj
        }
        if (rootObj.has("totalSum") || rootObj.has("user") || rootObj.has("items") || rootObj.has("fiscalDriveNumber") || rootObj.has("kktRegId")) {
            return rootObj
        }
        return null
    }

    /**
     * findFirstValue loops over sources first and keys second, so any matching key in obj beats
     * every key in rootObj. If obj has "total": 500 and the root has "totalSum": 700, the total is
     * "5.00". listOfNotNull drops absent wrappers. The same object can appear twice in the list,
     * which is harmless because the first hit returns.
     */
    private fun parseReceiptObject(obj: JSONObject, rootObj: JSONObject, rawJson: String): ReceiptDto {
        // All sources to check — obj first, then root/wrappers
        val sources = listOfNotNull(
            obj,
            rootObj,
            rootObj.optJSONObject("ticket")?.optJSONObject("document")?.optJSONObject("receipt"),
            rootObj.optJSONObject("document")?.optJSONObject("receipt"),
            rootObj.optJSONObject("ticket")?.optJSONObject("document"),
            rootObj.optJSONObject("document"),
            rootObj.optJSONObject("query"),
            rootObj.optJSONObject("request"),
            rootObj.optJSONObject("data"),
            rootObj.optJSONObject("data")?.optJSONObject("receipt"),
            obj.optJSONObject("metadata"),
            rootObj.optJSONObject("metadata"),     // also check metadata at rootObj level
            obj.optJSONObject("kkt"),
            rootObj.optJSONObject("kkt"),
            rootObj.optJSONObject("ticket")?.optJSONObject("document")?.optJSONObject("receipt")?.optJSONObject("kkt"),
            rootObj.optJSONObject("data")?.optJSONObject("kkt")
        )

        // "retailPlace" serves here as a seller fallback and is also read on its own below as the
        // place of settlement.
        val user = findFirstValue(sources, "user", "seller", "retailPlace", "user_name", "merchant")
        val inn = findFirstValue(sources, "userInn", "inn", "user_inn", "seller_inn")
        val rawDateTime = findFirstValue(sources, "dateTime", "datetime", "date_time", "date", "time")
        // The display form goes into the receipt, while the summary id below keeps the raw value.
        val dateTime = formatDateTime(rawDateTime)

        // Integer amounts are kopecks: "12345" becomes "123.45", while "123.45" stays "123.45".
        val totalSum = formatMoneyFromTargets(sources, "totalSum", "total", "sum", "total_sum")
        val cashTotalSum = formatMoneyFromTargets(sources, "cashTotalSum", "cash_total", "cashTotal")
        val ecashTotalSum = formatMoneyFromTargets(sources, "ecashTotalSum", "ecash_total", "ecashTotal")
        val prepaidSum = formatMoneyFromTargets(sources, "prepaidSum", "prepaid_sum", "prepaidTotalSum", "advanceTotalSum")
        val creditSum = formatMoneyFromTargets(sources, "creditSum", "credit_sum", "creditTotalSum")
        val provisionSum = formatMoneyFromTargets(sources, "provisionSum", "provision_sum", "provisionTotalSum")

        val operatorInn = findFirstValue(sources, "operatorInn", "operator_inn", "cashier_inn")
        val fnsUrl = findFirstValue(sources, "fnsUrl", "fns_url", "site", "fnsSite")

        val rawAddress = findFirstValue(sources, "address", "retailPlaceAddress", "buyerAddress")
        // The cleanup collapses empty comma slots and whitespace, then strips edge spaces and
        // commas: "Москва, , ул. Ленина,  5," becomes "Москва, ул. Ленина, 5".
        val address = rawAddress
            ?.replace(Regex(",\\s*,"), ",")
            ?.replace(Regex("\\s+"), " ")
            ?.trim(' ', ',')

        val fn = findFirstValue(sources, "fiscalDriveNumber", "fn", "fiscal_drive_number", "fn_number", "fiscalDriveId", "fnNo")
        // The short key "i" matches the QR-style parameter that the fd regex below also accepts.
        val fd = findFirstValue(sources, "fiscalDocumentNumber", "fd", "fiscal_document_number", "fiscalDocumentId", "i", "documentNumber", "fdNo")
        val fp = findFirstValue(sources, "fiscalSign", "fp", "fpd", "fiscal_sign", "fiscalSignNumber", "fpNo")
        val kkt = findFirstValue(sources, "kktRegId", "kkt_reg_id", "kktRegNumber", "kkt_reg_number", "kktNumber", "kkt_number", "rnm", "rn_kkt", "rnkkt", "rnm_kkt", "rnmKkt", "reg_number", "regNumber", "registration_number", "registrationNumber", "kkt_reg_no", "kktRegNo", "kkt_id", "kktId", "regId", "reg_id")
        val shift = findFirstValue(sources, "shiftNumber", "shift_number", "shift")
        val requestNumber = findFirstValue(sources, "requestNumber", "request_number", "receiptNumber", "checkNumber")

        val rawOpType = findFirstValue(sources, "operationType", "operation_type")
        // Numeric codes become labels, and any other value passes through as its text.
        val operationType = decodeOperationType(rawOpType)
        val rawTaxType = findFirstValue(sources, "appliedTaxationType", "taxationType", "taxation_type")
        val taxationType = decodeTaxationType(rawTaxType)

        val operator = findFirstValue(sources, "operator", "cashier")
        val buyer = findFirstValue(sources, "buyerPhoneOrAddress", "buyer", "customer")
        val buyerInn = findFirstValue(sources, "buyerInn", "buyer_inn", "customerInn", "customer_inn")
        val retailPlace = findFirstValue(sources, "retailPlace", "place_of_settlement", "settlement_place")
        val qrRaw = findFirstValue(sources, "qr", "qrRaw", "qr_string", "qrString", "qrCode")

        // Extract missing parameters from QR string or raw JSON strings using regex fallbacks
        val targetStr = qrRaw ?: rawJson
        // Each fallback runs only when no field gave a value, and it reads query-style parameters
        // anchored at the start or after "&" or "?". For "s=100.00&fn=123&i=45&fp=678" it yields
        // fn "123", fd "45" and fp "678". In raw JSON it matches only query text embedded in some
        // string.
        var finalFn = fn
        if (finalFn.isNullOrBlank()) {
            val match = Regex("(?:^|[&?])fn=(\\d+)").find(targetStr)
            if (match != null) finalFn = match.groupValues.getOrNull(1) ?: finalFn
        }

        var finalFd = fd
        if (finalFd.isNullOrBlank()) {
            val match = Regex("(?:^|[&?])(?:i|fd)=(\\d+)").find(targetStr)
            if (match != null) finalFd = match.groupValues.getOrNull(1) ?: finalFd
        }

        var finalFp = fp
        if (finalFp.isNullOrBlank()) {
            val match = Regex("(?:^|[&?])(?:fp|fpd)=(\\d+)").find(targetStr)
            if (match != null) finalFp = match.groupValues.getOrNull(1) ?: finalFp
        }

        var finalKkt = kkt
        if (finalKkt.isNullOrBlank()) {
            // Unlike the fallbacks above, this one always searches the raw JSON, at any nesting
            // depth. It takes a quoted key, then a colon, then 10 to 20 digits with optional
            // quotes, ignoring case.
            val match = Regex("(?:\"kktRegId\"|\"kkt_reg_id\"|\"rnm\"|\"kkt_number\"|\"kktRegNumber\"|\"reg_number\"|\"registration_number\"|\"kktRegNo\"|\"regId\")\\s*:\\s*[\"']?(\\d{10,20})[\"']?", RegexOption.IGNORE_CASE).find(rawJson)
            if (match != null) finalKkt = match.groupValues[1]
        }

        // Items are looked up only on obj, the root and root.data, in that order.
        val itemsArray = obj.optJSONArray("items") ?: rootObj.optJSONArray("items") ?: rootObj.optJSONObject("data")?.optJSONArray("items")
        val resultItems = mutableListOf<ReceiptItemDto>()
        // Kept in raw integer kopecks from the item fields, not from the formatted strings.
        var accumulatedItemVatSum = 0L

        itemsArray?.let { items ->
            for (i in 0 until items.length()) {
                val itemObj = items.optJSONObject(i) ?: continue
                val name = itemObj.optString("name").trim().let { if (it.isBlank() || it == "null") "Товар / Услуга" else it }
                // Whole numbers lose their ".0", so 2.0 gives "2" and 0.5 gives "0.5". A missing
                // key gives "1", and JSON null, whose text is "null", also gives "1"; strings are
                // kept as trimmed.
                val qty = when (val q = itemObj.opt("quantity")) {
                    is Number -> {
                        val dv = q.toDouble()
                        if (dv % 1.0 == 0.0) dv.toLong().toString() else dv.toString()
                    }
                    null -> "1"
                    else -> q.toString().trim().let { if (it == "null") "1" else it }
                }
                // Item money uses the same kopeck rule, so a price of 15000 becomes "150.00".
                val price = formatMoney(itemObj, "price", "price")
                val sum = formatMoney(itemObj, "sum", "sum")
                val disc = formatMoney(itemObj, "discountSum", "discount")
                // The rate is read from "nds", else "vat"; opt returns null for an absent key,
                // which decodeNds turns into null.
                val nds = decodeNds(itemObj.opt(if (itemObj.has("nds")) "nds" else "vat"))
                
                // A positive ndsSum wins; otherwise vatSum is used. optLong gives 0 for a missing
                // or unreadable value, so such items add nothing.
                val ndsSum = itemObj.optLong("ndsSum", 0L)
                accumulatedItemVatSum += if (ndsSum > 0L) ndsSum else itemObj.optLong("vatSum", 0L)

                resultItems.add(ReceiptItemDto(name, qty, price, sum, nds, disc))
            }
        }

        val vatTotal = extractVatTotal(sources, resultItems, accumulatedItemVatSum)
        val vatRatesMap = extractVatRatesMap(sources, resultItems)
        val vatInfoList = vatRatesMap.map { VatItemDto(it.key, it.value) }
        // Each line has the form "label: amount", for example "НДС 20%: 20.00".
        val ndsInfoList = vatInfoList.map { "${it.label}: ${it.value}" }

        // Only present parts are joined, with no empty slots: an INN and a total alone give
        // "inn|total". The result is null when all three are missing.
        val summary = listOfNotNull(inn, rawDateTime, totalSum).joinToString("|").ifBlank { null }

        return ReceiptDto(
            id = summary,
            seller = user,
            inn = inn,
            datetime = dateTime,
            total = totalSum,
            address = address,
            fn = finalFn,
            fd = finalFd,
            fp = finalFp,
            kktRegId = finalKkt,
            shiftNumber = shift,
            requestNumber = requestNumber,
            operationType = operationType,
            taxationType = taxationType,
            operator = operator,
            buyer = buyer,
            buyerInn = buyerInn,
            placeOfSettlement = retailPlace,
            vatTotal = vatTotal,
            vatRates = vatRatesMap,
            vatBreakdown = vatInfoList,
            vatLines = ndsInfoList,
            cashTotal = cashTotalSum,
            ecashTotal = ecashTotalSum,
            prepaidTotal = prepaidSum,
            creditTotal = creditSum,
            provisionTotal = provisionSum,
            operatorInn = operatorInn,
            fnsUrl = fnsUrl,
            items = resultItems,
            rawJson = rawJson,
            qrRaw = qrRaw
        )
    }

    private fun extractVatTotal(
        targets: List<JSONObject>,
        itemsList: List<ReceiptItemDto>,
        accumulatedItemVatKopecks: Long
    ): String? {
        val vatSum = findFirstValue(targets, "vatSum", "totalVatSum", "vat_total", "vatTotal", "ndsSum")
        if (vatSum != null) {
            // Non-numeric or zero totals fall through to the next source.
            val parsed = vatSum.toDoubleOrNull()
            if (parsed != null && parsed > 0.0) {
                return formatMoneyValue(vatSum)
            }
        }

        // Check if any of the nds summary fields are non-zero
        val ndsFields = listOf("nds20", "nds18", "nds10", "nds5", "nds7", "nds22", "nds20120", "nds10110", "nds5105", "nds7107", "nds22122", "vat20", "vat18", "vat10", "vat5", "vat7", "vat22")
        var foundSummary: JSONObject? = null
        for (target in targets) {
            // Only the first object that has any positive summary field is summed; fields in later
            // objects are ignored. Values of nds20=2000 and nds10=500 give "25.00".
            if (ndsFields.any { target.has(it) && target.optLong(it, 0L) > 0L }) {
                foundSummary = target
                break
            }
        }
        if (foundSummary != null) {
            var totalKop = 0L
            for (field in ndsFields) {
                val v = foundSummary.optLong(field, 0L)
                if (v > 0L) totalKop += v
            }
            if (totalKop > 0L) {
                return formatMoneyValue(totalKop.toString())
            }
        }

        if (accumulatedItemVatKopecks > 0L) {
            return formatMoneyValue(accumulatedItemVatKopecks.toString())
        }

        val ndsNo = findFirstValue(targets, "ndsNo")
        if (ndsNo != null && ndsNo != "0") {
            return "Без НДС"
        }

        val rates = itemsList.mapNotNull { it.vat }
            .distinct()
            .filter { it != "null" && it.isNotBlank() }

        if (rates.isNotEmpty()) {
            // If every label is "Без НДС", the code falls through to the final return. Otherwise
            // all distinct labels are returned, "Без НДС" included, for example "НДС 20%, Без
            // НДС".
            val firstVal = rates.firstOrNull { it != "Без НДС" }
            if (firstVal != null) {
                return if (rates.size == 1) rates.first() else rates.joinToString(", ")
            }
        }

        return "Без НДС"
    }

    /**
     * Builds a map from rate label to amount in three stages. Per-rate arrays come first, then
     * flat summary fields, and only for labels still missing. Item-based estimates run only when
     * both stages found nothing.
     */
    private fun extractVatRatesMap(targets: List<JSONObject>, itemsList: List<ReceiptItemDto>): Map<String, String> {
        val result = mutableMapOf<String, String>()

        // Per-rate amounts come either as an "amountsNds" array or inside "amountsReceiptNds"
        for (target in targets) {
            // "amountsNds" array directly on the target, otherwise "amountsReceiptNds" -> { "amountsNds": [...] },
            // or "amountsReceiptNds" as an array
            val ndsArray = target.optJSONArray("amountsNds")
                ?: target.optJSONObject("amountsReceiptNds")?.optJSONArray("amountsNds")
                ?: target.optJSONArray("amountsReceiptNds")

            if (ndsArray != null) {
                for (i in 0 until ndsArray.length()) {
                    val obj = ndsArray.optJSONObject(i) ?: continue
                    val rateKey = decodeNds(obj.opt(if (obj.has("nds")) "nds" else "vat")) ?: continue
                    // Amount is taken from "ndsSum", then "sum", then "vatSum"
                    val sumVal = obj.opt("ndsSum") ?: obj.opt("sum") ?: obj.opt("vatSum") ?: continue
                    // Only integer kopeck values are accepted; "12.50" fails toLongOrNull and the
                    // entry is skipped.
                    val sum = sumVal.toString().toLongOrNull() ?: continue
                    if (sum > 0L) {
                        val formatted = formatMoneyValue(sum.toString())
                        // Plain assignment means a later array entry or later target with the same
                        // label replaces the earlier amount rather than adding to it.
                        if (formatted != null) result[rateKey] = formatted
                    }
                }
            }
        }

        // Flat fields at multiple levels
        val flatFields = mapOf(
            "nds22" to "НДС 22%", "vat22" to "НДС 22%",
            "nds20" to "НДС 20%", "vat20" to "НДС 20%",
            "nds18" to "НДС 18%", "vat18" to "НДС 18%",
            "nds10" to "НДС 10%", "vat10" to "НДС 10%",
            "nds7" to "НДС 7%", "vat7" to "НДС 7%",
            "nds5" to "НДС 5%", "vat5" to "НДС 5%",
            "nds0" to "НДС 0%", "vat0" to "НДС 0%",
            "nds20120" to "НДС 20/120",
            "nds10110" to "НДС 10/110",
            "nds5105" to "НДС 5/105",
            "nds7107" to "НДС 7/107",
            "nds22122" to "НДС 22/122"
        )
        // mapOf keeps insertion order, so within one target "nds22" is tried before "vat22". The
        // containsKey check then lets the first target and first key that give a label win, and
        // array amounts are never overwritten.
        for (target in targets) {
            for ((key, label) in flatFields) {
                if (target.has(key)) {
                    val obj = target.opt(key)
                    if (obj != null && obj != JSONObject.NULL) {
                        // Like the array stage, this accepts only integer kopeck values.
                        val sum = obj.toString().toLongOrNull() ?: continue
                        if (sum > 0L) {
                            val formatted = formatMoneyValue(sum.toString())
                            if (formatted != null) {
                                if (!result.containsKey(label)) {
                                    result[label] = formatted
                                }
                            }
                        }
                    }
                }
            }
        }

        // If map still empty, we can compute estimations from item VATs
        if (result.isEmpty() && itemsList.isNotEmpty()) {
            // Amounts are summed per item label. Item sums are already rubles here, because
            // formatMoney converted them.
            val vatMap = mutableMapOf<String, Double>()
            for (item in itemsList) {
                val vatDesc = item.vat ?: continue
                val sumStr = item.sum?.replace(" ", "")?.replace(",", ".") ?: continue
                val sum = sumStr.toDoubleOrNull() ?: 0.0
                // Zero, negative and unparseable sums are skipped, and so are blank or "null"
                // labels.
                if (sum <= 0.0 || vatDesc.isBlank() || vatDesc == "null") continue

                // VAT is estimated from the item's gross sum as rate/(100+rate), e.g. 120.00 at
                // "НДС 20%" gives 20.00. "22" is tested before "20" for the same reason as in
                // decodeNds, and "5/105" and "7/107" before "10", which they contain.
                val calculatedVatDouble = when {
                    vatDesc.contains("22") -> sum * 22.0 / 122.0
                    vatDesc.contains("20") -> sum * 20.0 / 120.0
                    vatDesc.contains("18") -> sum * 18.0 / 118.0
                    vatDesc.contains("5/105") -> sum * 5.0 / 105.0
                    vatDesc.contains("7/107") -> sum * 7.0 / 107.0
                    vatDesc.contains("10") -> sum * 10.0 / 110.0
                    vatDesc.contains("7") -> sum * 7.0 / 107.0
                    vatDesc.contains("5") -> sum * 5.0 / 105.0
                    else -> 0.0
                }
                if (calculatedVatDouble > 0.0) {
                    vatMap[vatDesc] = (vatMap[vatDesc] ?: 0.0) + calculatedVatDouble
                }
            }
            if (vatMap.isNotEmpty()) {
                // The estimate is formatted directly, without dividing by 100: items of 120.00 and
                // 60.00 at "НДС 20%" give 20.00 + 10.00, shown as "30.00".
                val formatter = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
                for ((rate, sum) in vatMap) {
                    if (rate != "Без НДС" && sum > 0.0) {
                        result[rate] = formatter.format(sum)
                    }
                }
            }
        }

        return result
    }

    /**
     * Returns the first usable scalar, with targets tried before keys. It skips JSON null, nested
     * objects and arrays, blank values, "null" and "NONE". Numbers become their toString, so an
     * integer 10000 later formats as "100.00" kopecks, while a double 100.0 gives "100.0" and
     * stays "100.00" rubles.
     */
    private fun findFirstValue(targets: List<JSONObject>, vararg keys: String): String? {
        for (target in targets) {
            for (key in keys) {
                if (target.has(key)) {
                    val value = target.opt(key)
                    if (value != null && value != JSONObject.NULL && value !is JSONObject && value !is JSONArray) {
                        val text = value.toString().trim()
                        if (text.isNotBlank() && text != "null" && text != "NONE") {
                            return text
                        }
                    }
                }
            }
        }
        return null
    }

    private fun formatMoneyFromTargets(targets: List<JSONObject>, vararg keys: String): String? {
        val raw = findFirstValue(targets, *keys) ?: return null
        return formatMoneyValue(raw)
    }

    /**
     * The primary key is tried before the secondary one, and when both are the same only one
     * lookup matters. JSON null has the text "null" and yields null.
     */
    fun formatMoney(obj: JSONObject, primaryKey: String, secondaryKey: String): String? {
        val value = if (obj.has(primaryKey)) obj.opt(primaryKey) else if (obj.has(secondaryKey)) obj.opt(secondaryKey) else return null
        val text = value.toString().trim()
        if (text.isEmpty() || text == "null") return null
        return formatMoneyValue(text)
    }

    fun formatMoneyValue(rawVal: String?): String? {
        if (rawVal.isNullOrBlank()) return null
        var result = rawVal.trim()
        if (result == "null") return null
        try {
            val d = result.toDoubleOrNull()
            if (d != null) {
                val symbols = DecimalFormatSymbols(Locale.US)
                val formatter = DecimalFormat("0.00", symbols)
                result = if (!result.contains(".") && !result.contains(",")) {
                    formatter.format(d / 100.0)
                } else {
                    formatter.format(d)
                }
            }
        } catch (ignored: Exception) {}
        return result
    }

    /**
     * Adds space grouping with no kopeck conversion: "1234567.5" gives "1 234 567.50", but "12345"
     * gives "12 345.00". Blank input or "—" gives "—", and unparseable text is returned unchanged.
     */
    fun formatDisplayMoney(valStr: String?): String {
        if (valStr.isNullOrBlank() || valStr == "—") return "—"
        var result = valStr
        try {
            val clean = valStr.replace(" ", "").replace(",", ".")
            val d = clean.toDoubleOrNull()
            if (d != null) {
                // The Russian symbols are overridden to a space for grouping and a dot for
                // decimals.
                val symbols = DecimalFormatSymbols(Locale("ru"))
                symbols.groupingSeparator = ' '
                symbols.decimalSeparator = '.'
                val formatter = DecimalFormat("#,##0.00", symbols)
                result = formatter.format(d)
            }
        } catch (ignored: Exception) {}
        return result
    }

    /**
     * Only values that contain "T" are rebuilt. "YYYY-MM-DDTHH:MM:SS" and "YYYYMMDDTHHMM" both
     * become "DD.MM.YYYY HH:MM". Other values, and dashed dates with fewer than three parts, are
     * returned unchanged.
     */
    private fun formatDateTime(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var result = raw
        try {
            if (raw.contains("T")) {
                val datePart = raw.substringBefore("T")
                var timePart = raw.substringAfter("T").take(5)
                // A compact time such as "1230" becomes "12:30".
                if (!timePart.contains(":") && timePart.length >= 4) timePart = timePart.substring(0, 2) + ":" + timePart.substring(2, 4)
                if (datePart.contains("-")) {
                    val pts = datePart.split("-")
                    if (pts.size >= 3) result = "${pts[2]}.${pts[1]}.${pts[0]} $timePart"
                } else if (datePart.length == 8) {
                    val day = datePart.substring(6, 8)
                    val month = datePart.substring(4, 6)
                    val year = datePart.substring(0, 4)
                    result = "$day.$month.$year $timePart"
                }
            }
        } catch (ignored: Exception) {}
        return result
    }

    /**
     * Codes 1 to 4 get labels; other integers come back as digits, and non-integer text is
     * returned as is.
     */
    private fun decodeOperationType(valObj: Any?): String? {
        if (valObj == null) return null
        return valObj.toString().toIntOrNull()?.let { num ->
            when (num) {
                1 -> "Приход"
                2 -> "Возврат прихода"
                3 -> "Расход"
                4 -> "Возврат расхода"
                else -> num.toString()
            }
        } ?: valObj.toString()
    }

    /**
     * Only the single codes shown get labels. Any other integer, such as 3, comes back as its
     * digits.
     */
    private fun decodeTaxationType(valObj: Any?): String? {
        if (valObj == null) return null
        return valObj.toString().toIntOrNull()?.let { num ->
            when (num) {
                1 -> "ОСН"
                2 -> "УСН доход"
                4 -> "УСН доход-расход"
                8 -> "ЕНВД"
                16 -> "ЕСХН"
                32 -> "ПСН (Патент)"
                else -> num.toString()
            }
        } ?: valObj.toString()
    }

    /**
     * Checks run in a fixed order: no-VAT markers, fraction forms, integer codes, then a substring
     * search for digits. "18/118" is given the 20/120 label.
     */
    private fun decodeNds(valObj: Any?): String? {
        if (valObj == null || valObj == JSONObject.NULL) return null
        val text = valObj.toString().trim()
        if (text.isEmpty() || text == "null") return null

        val lower = text.lowercase()
        // Any text containing "без", "none" or "no" counts as no VAT.
        if (lower.contains("без") || lower.contains("none") || lower.contains("no")) return "Без НДС"
        if (lower.contains("20/120") || lower.contains("18/118")) return "НДС 20/120"
        if (lower.contains("10/110")) return "НДС 10/110"
        if (lower.contains("5/105")) return "НДС 5/105"
        if (lower.contains("7/107")) return "НДС 7/107"
        if (lower.contains("22/122")) return "НДС 22/122"

        // Codes 0 to 12, 14, 15, 18, 20 and 22 have fixed labels. Any other value from 1 to 99 is
        // read as a percent, so 13 gives "НДС 13%", and values outside that range return the
        // original text.
        val num = text.toIntOrNull()
        if (num != null) {
            return when (num) {
                1 -> "НДС 20%"
                2 -> "НДС 10%"
                3 -> "НДС 20/120"
                4 -> "НДС 10/110"
                5 -> "НДС 0%"
                6 -> "Без НДС"
                7 -> "НДС 5%"
                8 -> "НДС 7%"
                9 -> "НДС 5/105"
                10 -> "НДС 7/107"
                11 -> "НДС 22%"
                12, 15 -> "НДС 22/122"
                14 -> "НДС 22%"
                18 -> "НДС 18%"
                20 -> "НДС 20%"
                22 -> "НДС 22%"
                0 -> "НДС 0%"
                else -> if (num in 1..99) "НДС $num%" else text
            }
        }

        // For text that is not an integer, the first matching substring wins: "10.0" passes the
        // "22", "20" and "18" tests and gives "НДС 10%" before the "0" test is reached.
        return when {
            lower.contains("22") -> "НДС 22%"
            lower.contains("20") -> "НДС 20%"
            lower.contains("18") -> "НДС 18%"
            lower.contains("10") -> "НДС 10%"
            lower.contains("7") -> "НДС 7%"
            lower.contains("5") -> "НДС 5%"
            lower.contains("0") || lower.contains("zero") -> "НДС 0%"
            else -> text
        }
    }
}
