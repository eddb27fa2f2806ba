/*
 * Converts between JSON objects and ReceiptDto with Moshi, mapping 32 JSON keys, mostly
 * snake_case, onto its properties. fromJson reads keys in any order through the options table,
 * holds each value in a local variable and records which keys were seen in a 32-bit mask. It then
 * builds the object directly or through a reflective defaults constructor. toJson writes every
 * property back under the same keys and in the same order. Nested maps and lists go to adapters
 * taken from the Moshi instance once at construction, and the reflected constructor is cached for
 * later calls.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The order of keys in options, the branch indices in fromJson and the bit positions in mask must
 * stay in step. An Int holds only 32 bits, so this one mask covers exactly these 32 keys.
 */
@Suppress("DuplicatedCode", "unused")
class ReceiptDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReceiptDto>() {
    /**
     * selectName returns a key's index in this list, so 0 is id and 31 is qr_raw. Reordering the
     * entries moves values into the wrong properties unless the when branches are changed to
     * match. "rawJson" is matched exactly as written, in camelCase.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "seller", "inn", "datetime",
        "total", "address", "fn", "fd", "fp", "kkt_reg_id", "shift_number", "request_number",
        "operation_type", "taxation_type", "operator", "buyer", "buyer_inn", "place_of_settlement",
        "vat_total", "vat_rates", "vat_breakdown", "vat_lines", "cash_total", "ecash_total",
        "prepaid_total", "credit_total", "provision_total", "operator_inn", "fns_url", "items",
        "rawJson", "qr_raw")

    /**
     * One adapter serves all 28 String? properties, including JSON null. The trailing name only
     * labels the lookup for Moshi's error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * The map and list adapters are typed as non-null, so fromJson checks their results itself and
     * rejects an explicit JSON null for vat_rates, vat_breakdown, vat_lines and items.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
        String::class.java), emptySet(), "vatRates")

    private val listOfVatItemDtoAdapter: JsonAdapter<List<VatItemDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, VatItemDto::class.java),
        emptySet(), "vatBreakdown")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "vatLines")

    private val listOfReceiptItemDtoAdapter: JsonAdapter<List<ReceiptItemDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ReceiptItemDto::class.java),
        emptySet(), "items")

    @Volatile
    private var constructorRef: Constructor<ReceiptDto>? = null

    /**
     * Presized to 32 chars, which is enough for the fixed text it builds.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ReceiptDto").append(')')
    }

    /**
     * Fields are set in whatever order the keys arrive. A key that appears twice keeps its last
     * value, and its bit is already clear.
     */
    override fun fromJson(reader: JsonReader): ReceiptDto = reader.run {
        var id: String? = null
        var seller: String? = null
        var inn: String? = null
        var datetime: String? = null
        var total: String? = null
        var address: String? = null
        var fn: String? = null
        var fd: String? = null
        var fp: String? = null
        var kktRegId: String? = null
        var shiftNumber: String? = null
        var requestNumber: String? = null
        var operationType: String? = null
        var taxationType: String? = null
        var operator: String? = null
        var buyer: String? = null
        var buyerInn: String? = null
        var placeOfSettlement: String? = null
        var vatTotal: String? = null
        var vatRates: Map<String, String>? = null
        var vatBreakdown: List<VatItemDto>? = null
        var vatLines: List<String>? = null
        var cashTotal: String? = null
        var ecashTotal: String? = null
        var prepaidTotal: String? = null
        var creditTotal: String? = null
        var provisionTotal: String? = null
        var operatorInn: String? = null
        var fnsUrl: String? = null
        var items: List<ReceiptItemDto>? = null
        var rawJson: String? = null
        var qrRaw: String? = null
        // All 32 bits start set, and a set bit means "key not seen". A key present with a JSON
        // null still clears its bit, so null is passed on rather than the property's default.
        var mask: Int = -1
        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(this)
                    // Example: after reading only id and items, mask is -1 with bits 0 and 29
                    // cleared, which is 0xDFFFFFFE.
                    mask = mask and 0x01.inv()
                }
                1 -> {
                    seller = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    inn = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    datetime = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    total = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    address = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    fn = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    fd = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    fp = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    kktRegId = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    shiftNumber = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    requestNumber = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    operationType = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x1000.inv()
                }
                13 -> {
                    taxationType = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x2000.inv()
                }
                14 -> {
                    operator = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x4000.inv()
                }
                15 -> {
                    buyer = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x8000.inv()
                }
                16 -> {
                    buyerInn = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x10000.inv()
                }
                17 -> {
                    placeOfSettlement = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x20000.inv()
                }
                18 -> {
                    vatTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x40000.inv()
                }
                19 -> {
                    // An explicit null here throws the JsonDataException built by unexpectedNull,
                    // naming both the property and the JSON key. If the key is absent, the local
                    // stays null and its bit stays set.
                    vatRates = mapOfStringStringAdapter.fromJson(this) ?: throw Util.unexpectedNull("vatRates", "vat_rates", this)
                    mask = mask and 0x80000.inv()
                }
                20 -> {
                    vatBreakdown = listOfVatItemDtoAdapter.fromJson(this) ?: throw Util.unexpectedNull("vatBreakdown", "vat_breakdown", this)
                    mask = mask and 0x100000.inv()
                }
                21 -> {
                    vatLines = listOfStringAdapter.fromJson(this) ?: throw Util.unexpectedNull("vatLines", "vat_lines", this)
                    mask = mask and 0x200000.inv()
                }
                22 -> {
                    cashTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x400000.inv()
                }
                23 -> {
                    ecashTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x800000.inv()
                }
                24 -> {
                    prepaidTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x1000000.inv()
                }
                25 -> {
                    creditTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x2000000.inv()
                }
                26 -> {
                    provisionTotal = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x4000000.inv()
                }
                27 -> {
                    operatorInn = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x8000000.inv()
                }
                28 -> {
                    fnsUrl = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x10000000.inv()
                }
                29 -> {
                    // items follows the same rule as the three VAT collections: an explicit null
                    // fails, and an absent key falls to the constructor default.
                    items = listOfReceiptItemDtoAdapter.fromJson(this) ?: throw Util.unexpectedNull("items", "items", this)
                    mask = mask and 0x20000000.inv()
                }
                30 -> {
                    rawJson = nullableStringAdapter.fromJson(this)
                    mask = mask and 0x40000000.inv()
                }
                31 -> {
                    qrRaw = nullableStringAdapter.fromJson(this)
                    // 0x80000000 does not fit in an Int, so Kotlin reads it as a Long. toInt()
                    // turns it into Int.MIN_VALUE, which is bit 31.
                    mask = mask and 0x80000000.toInt().inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    // Both the name and its whole value, including any nested object or array,
                    // must be consumed so the reader stays aligned on the next key.
                    skipValue()
                }
            }
        }
        // Fails if the reader is not at the object's closing brace, so malformed trailing content
        // in this object is reported here.
        endObject()
        // A zero mask means every one of the 32 keys appeared. The four !! operators cannot fail
        // here, because each of those values was checked for null when it was read.
        if (mask == 0) {
            @Suppress("UNCHECKED_CAST")
            ReceiptDto(
                id = id,
                seller = seller,
                inn = inn,
                datetime = datetime,
                total = total,
                address = address,
                fn = fn,
                fd = fd,
                fp = fp,
                kktRegId = kktRegId,
                shiftNumber = shiftNumber,
                requestNumber = requestNumber,
                operationType = operationType,
                taxationType = taxationType,
                operator = operator,
                buyer = buyer,
                buyerInn = buyerInn,
                placeOfSettlement = placeOfSettlement,
                vatTotal = vatTotal,
                vatRates = vatRates!!,
                vatBreakdown = vatBreakdown!!,
                vatLines = vatLines!!,
                cashTotal = cashTotal,
                ecashTotal = ecashTotal,
                prepaidTotal = prepaidTotal,
                creditTotal = creditTotal,
                provisionTotal = provisionTotal,
                operatorInn = operatorInn,
                fnsUrl = fnsUrl,
                items = items!!,
                rawJson = rawJson,
                qrRaw = qrRaw
            )
        } else {
            // If any key was missing, this uses Kotlin's synthetic constructor, which takes the 32
            // values plus the Int mask and a marker. For each set bit it ignores the passed value
            // and applies ReceiptDto's declared default. The parameter types listed must match the
            // property types in declaration order.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<ReceiptDto> = this@ReceiptDtoJsonAdapter.constructorRef
                ?: ReceiptDto::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Map::class.java, List::class.java, List::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, List::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Cached so that getDeclaredConstructor, which is costly, runs at most once
                    // per adapter in the common case.
                    this@ReceiptDtoJsonAdapter.constructorRef = it
                }
            // The arguments must follow the declared parameter order. The null marker argument
            // only selects the synthetic overload and is not read.
            localConstructor.newInstance(
                id,
                seller,
                inn,
                datetime,
                total,
                address,
                fn,
                fd,
                fp,
                kktRegId,
                shiftNumber,
                requestNumber,
                operationType,
                taxationType,
                operator,
                buyer,
                buyerInn,
                placeOfSettlement,
                vatTotal,
                vatRates,
                vatBreakdown,
                vatLines,
                cashTotal,
                ecashTotal,
                prepaidTotal,
                creditTotal,
                provisionTotal,
                operatorInn,
                fnsUrl,
                items,
                rawJson,
                qrRaw,
                mask,
                /*DefaultConstructorMarker*/null
            )
        }
    }

    /**
     * Rejects a null receipt outright. Callers that need to write null use the nullSafe() wrapper,
     * as the message says.
     */
    override fun toJson(writer: JsonWriter, value: ReceiptDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written under the same key fromJson reads, in options order. Whether
        // null string values are emitted or dropped depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("seller")
        nullableStringAdapter.toJson(writer, value.seller)
        writer.name("inn")
        nullableStringAdapter.toJson(writer, value.inn)
        writer.name("datetime")
        nullableStringAdapter.toJson(writer, value.datetime)
        writer.name("total")
        nullableStringAdapter.toJson(writer, value.total)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("fn")
        nullableStringAdapter.toJson(writer, value.fn)
        writer.name("fd")
        nullableStringAdapter.toJson(writer, value.fd)
        writer.name("fp")
        nullableStringAdapter.toJson(writer, value.fp)
        writer.name("kkt_reg_id")
        nullableStringAdapter.toJson(writer, value.kktRegId)
        writer.name("shift_number")
        nullableStringAdapter.toJson(writer, value.shiftNumber)
        writer.name("request_number")
        nullableStringAdapter.toJson(writer, value.requestNumber)
        writer.name("operation_type")
        nullableStringAdapter.toJson(writer, value.operationType)
        writer.name("taxation_type")
        nullableStringAdapter.toJson(writer, value.taxationType)
        writer.name("operator")
        nullableStringAdapter.toJson(writer, value.operator)
        writer.name("buyer")
        nullableStringAdapter.toJson(writer, value.buyer)
        writer.name("buyer_inn")
        nullableStringAdapter.toJson(writer, value.buyerInn)
        writer.name("place_of_settlement")
        nullableStringAdapter.toJson(writer, value.placeOfSettlement)
        writer.name("vat_total")
        nullableStringAdapter.toJson(writer, value.vatTotal)
        writer.name("vat_rates")
        mapOfStringStringAdapter.toJson(writer, value.vatRates)
        writer.name("vat_breakdown")
        listOfVatItemDtoAdapter.toJson(writer, value.vatBreakdown)
        writer.name("vat_lines")
        listOfStringAdapter.toJson(writer, value.vatLines)
        writer.name("cash_total")
        nullableStringAdapter.toJson(writer, value.cashTotal)
        writer.name("ecash_total")
        nullableStringAdapter.toJson(writer, value.ecashTotal)
        writer.name("prepaid_total")
        nullableStringAdapter.toJson(writer, value.prepaidTotal)
        writer.name("credit_total")
        nullableStringAdapter.toJson(writer, value.creditTotal)
        writer.name("provision_total")
        nullableStringAdapter.toJson(writer, value.provisionTotal)
        writer.name("operator_inn")
        nullableStringAdapter.toJson(writer, value.operatorInn)
        writer.name("fns_url")
        nullableStringAdapter.toJson(writer, value.fnsUrl)
        writer.name("items")
        listOfReceiptItemDtoAdapter.toJson(writer, value.items)
        // This key is written in camelCase, unlike its neighbours, so that it matches the options
        // entry fromJson expects.
        writer.name("rawJson")
        nullableStringAdapter.toJson(writer, value.rawJson)
        writer.name("qr_raw")
        nullableStringAdapter.toJson(writer, value.qrRaw)
        writer.endObject()
    }
}
