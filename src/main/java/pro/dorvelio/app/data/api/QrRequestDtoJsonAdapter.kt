/*
 * Converts QrRequestDto to and from JSON with the keys qr, save_to_db and app_token, using one
 * String adapter for both text fields. Reading tracks in a bit mask which of the two defaulted
 * keys appeared. qr must be present and non-null or reading throws. A missing save_to_db or
 * app_token is filled from the class defaults through a constructor found by reflection. Writing
 * emits all three keys in that order.
 */
package pro.dorvelio.app.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QrRequestDtoJsonAdapter(moshi: Moshi) : JsonAdapter<QrRequestDto>() {
    private val options = JsonReader.Options.of("qr", "save_to_db", "app_token")

    /**
     * Shared by qr and app_token, both non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "qr")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "saveToDb")

    @Volatile
    private var constructorRef: Constructor<QrRequestDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(QrRequestDto)"

    override fun fromJson(reader: JsonReader): QrRequestDto {
        var `qr`: String? = null
        var `saveToDb` = false
        var `appToken`: String? = null
        // Bit 1 stands for save_to_db and bit 2 for app_token. qr gets no bit because it has no
        // default and is checked on its own after the loop.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> qr = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qr", "qr",
                        reader)
                1 -> {
                    saveToDb = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("saveToDb",
                            "save_to_db", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    appToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appToken",
                            "app_token", reader)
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
        // Reading both defaulted keys clears bits 1 and 2 of -1, giving 0xfffffff9. The cast of
        // appToken below holds because bit 2 is cleared only after a non-null value was read.
        return if (mask0 == 0xfffffff9.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            QrRequestDto(
                `qr` = qr ?: throw Util.missingProperty("qr", "qr", reader),
                `saveToDb` = `saveToDb`,
                `appToken` = appToken as String
            )
        } else {
            // Example: {"qr":"x"} leaves mask0 at -1, so this constructor sets saveToDb to true
            // and appToken to APP_TOKEN, ignoring the false and null passed in.
            val localConstructor: Constructor<QrRequestDto> = this.constructorRef ?:
                    QrRequestDto::class.java.getDeclaredConstructor(String::class.java,
                        Boolean::class.javaPrimitiveType, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            // A missing qr throws here before the reflective call, whatever the mask.
            localConstructor.newInstance(
                `qr` ?: throw Util.missingProperty("qr", "qr", reader),
                `saveToDb`,
                `appToken`,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: QrRequestDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("qr")
        stringAdapter.toJson(writer, value.`qr`)
        writer.name("save_to_db")
        booleanAdapter.toJson(writer, value.`saveToDb`)
        writer.name("app_token")
        stringAdapter.toJson(writer, value.`appToken`)
        writer.endObject()
    }
}
