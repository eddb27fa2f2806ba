/*
 * Converts CheckResponseDto objects to and from JSON objects with the keys ok, message and
 * receipt, handing each value to an adapter obtained from the Moshi instance. Reading records in a
 * bit mask which keys appeared. It then calls the constructor directly, or, when any key was
 * missing, a constructor found by reflection that gives those parameters their defaults. Writing
 * passes all three fields to their adapters in that same key order.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CheckResponseDtoJsonAdapter(moshi: Moshi) : JsonAdapter<CheckResponseDto>() {
    /**
     * These positions are the indexes that selectName returns and fromJson switches on: 0 is ok, 1
     * is message and 2 is receipt.
     */
    private val options = JsonReader.Options.of("ok", "message", "receipt")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "message")
    private val nullableReceiptDtoAdapter: JsonAdapter<ReceiptDto?> =
        moshi.adapter(ReceiptDto::class.java, emptySet(), "receipt")

    /**
     * Filled on the first read that lacks a key, then reused by later reads in place of a new
     * reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CheckResponseDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CheckResponseDto)"

    override fun fromJson(reader: JsonReader): CheckResponseDto {
        var `ok` = false
        var `message`: String? = null
        var `receipt`: ReceiptDto? = null
        // Starts with every bit set. Reading ok clears bit 0, message clears bit 1 and receipt
        // clears bit 2, so a bit still set means that key was absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for ok throws here, since ok is held as a non-null
                    // Boolean.
                    `ok` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok",
                            "ok", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    `message` = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    `receipt` = nullableReceiptDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With all three keys read, -1 has lost its low three bits and equals 0xfffffff8, so the
        // plain constructor can take every value as read.
        return if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            CheckResponseDto(
                `ok` = `ok`,
                `message` = `message`,
                `receipt` = `receipt`
            )
        } else {
            // Example: JSON holding only ok leaves mask0 at 0xfffffffe. Bits 1 and 2 then tell
            // this constructor to give message and receipt their declared defaults instead of the
            // nulls passed in.
            val localConstructor: Constructor<CheckResponseDto> = this.constructorRef ?:
                    CheckResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        String::class.java, ReceiptDto::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(
                `ok`,
                `message`,
                `receipt`,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CheckResponseDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.`ok`)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.`message`)
        writer.name("receipt")
        nullableReceiptDtoAdapter.toJson(writer, value.`receipt`)
        writer.endObject()
    }
}
