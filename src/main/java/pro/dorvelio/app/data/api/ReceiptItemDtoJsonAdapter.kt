/*
 * Converts receipt line items between JSON and ReceiptItemDto with Moshi, treating all six keys as
 * optional strings. fromJson records in a bitmask which keys appeared. When every key was present
 * it uses the plain constructor; otherwise it uses a reflected constructor, looked up once and
 * cached, which lets the DTO fill the absent keys from its defaults. toJson writes the six keys in
 * a fixed order.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// Мои Json адаптер для Receipt Item Dto
class ReceiptItemDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReceiptItemDto>() {
    /**
     * Each name's position is the index selectName returns, matching branches 0 to 5 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "quantity", "price",
        "sum", "vat", "discount")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<ReceiptItemDto>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ReceiptItemDto").append(')') }

    override fun fromJson(reader: JsonReader): ReceiptItemDto {
        var name: String? = null
        var quantity: String? = null
        var price: String? = null
        var sum: String? = null
        var vat: String? = null
        var discount: String? = null
        // Bits 0x1 to 0x20 are cleared as each of the six keys is read, so a set bit marks an
        // absent key; a key given as JSON null still clears its bit and passes null.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    quantity = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    price = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    sum = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    vat = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    discount = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
            }
        }
        reader.endObject()
        // Example: with only name and price read, mask is 0xfffffffa, not 0xffffffc0, so the else
        // branch runs.
        if (mask == 0xffffffc0.toInt()) {
            return ReceiptItemDto(
                name = name,
                quantity = quantity,
                price = price,
                sum = sum,
                vat = vat,
                discount = discount
            )
        } else {
            // A local copy keeps the null check and the call on one reference; concurrent first
            // calls may each do the lookup.
            var localConstructorRef = this.constructorRef
            if (localConstructorRef == null) {
                localConstructorRef =
                    ReceiptItemDto::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, String::class.java, String::class.java,
                            String::class.java, String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructorRef
            }
            // Set bits in mask make the constructor take those parameters from their defaults; the
            // final null fills the marker slot.
            return localConstructorRef.newInstance(name, quantity, price, sum, vat, discount, mask,
                null)
        }
    }

    /**
     * Every key is written even when its value is null; whether nulls reach the output depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ReceiptItemDto?) {
        value_ ?: throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value_.name)
        writer.name("quantity")
        this.nullableStringAdapter.toJson(writer, value_.quantity)
        writer.name("price")
        this.nullableStringAdapter.toJson(writer, value_.price)
        writer.name("sum")
        this.nullableStringAdapter.toJson(writer, value_.sum)
        writer.name("vat")
        this.nullableStringAdapter.toJson(writer, value_.vat)
        writer.name("discount")
        this.nullableStringAdapter.toJson(writer, value_.discount)
        writer.endObject()
    }
}
