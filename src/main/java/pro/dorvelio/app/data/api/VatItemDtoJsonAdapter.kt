/*
 * Converts VAT entries between JSON objects and VatItemDto with Moshi, requiring both label and
 * value as non-null strings. fromJson collects the two keys in any order and skips unknown ones.
 * It checks for absent keys only after the object is closed. toJson writes both keys back.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// Мой Json адаптер для Vat Item Dto
class VatItemDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VatItemDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("label", "value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "label")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("VatItemDto") .append(')') }

    override fun fromJson(reader: JsonReader): VatItemDto {
        var label: String? = null
        var value_: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key given as JSON null fails at once with a JsonDataException; a repeated
                    // key overwrites the earlier value.
                    label = this.stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("label", "label", reader)
                }
                1 -> {
                    value_ = this.stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("value", "value", reader)
                }
            }
        }
        reader.endObject()
        // A key that never appeared is reported here, after endObject; when both are absent, label
        // is the one reported.
        return VatItemDto(
                label
                        ?: throw Util.missingProperty("label", "label", reader),
                value_
                        ?: throw Util.missingProperty("value", "value", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: VatItemDto?) {
        // A null VAT item is rejected here; nullSafe() handles nulls before this is reached.
        value_ ?: throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("label")
        // The DTO's value property is written under the key value, the same key fromJson reads
        // into value_.
        this.stringAdapter.toJson(writer, value_.label)
        writer.name("value")
        this.stringAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}
