/*
 * Converts GoogleAuthUserDto to and from JSON for Moshi. fromJson reads the four optional keys
 * into locals and clears one bit of mask0 for each key it sees. It calls the primary constructor
 * when all four appeared, or else a cached reflective constructor that fills the others with null
 * defaults. toJson writes every key in a fixed order. No key is required, so a missing key or a
 * JSON null is accepted.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GoogleAuthUserDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GoogleAuthUserDto>() {
    /**
     * A key's index in this list is both its selectName result and its mask bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "email",
        "name",
        "picture",
        "logged_in",
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "email")

    /**
     * javaObjectType asks for the boxed Boolean, which matches the nullable loggedIn property so
     * that a JSON null for logged_in can be read.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "loggedIn")

    @Volatile
    private var constructorRef: Constructor<GoogleAuthUserDto>? = null

    public override fun toString(): String {
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("GoogleAuthUserDto").append(')')
        }
    }

    public override fun fromJson(reader: JsonReader): GoogleAuthUserDto {
        var email: String? = null
        var name: String? = null
        var picture: String? = null
        var loggedIn: Boolean? = null
        // Bits 0 to 3 track email, name, picture and logged_in. For example, an object with only
        // email and logged_in gives -1 and not 1 and not 8, which is -10.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 0);
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 1);
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    picture = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 2);
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    loggedIn = nullableBooleanAdapter.fromJson(reader)
                    // $mask = (1 << 3);
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // -16 means all four keys were read, so the constructor receives every value directly.
        if (mask0 == -16) {
            return GoogleAuthUserDto(
                email = email,
                name = name,
                picture = picture,
                loggedIn = loggedIn
            )
        } else {
            // The parameter types must match the synthetic constructor exactly, including the
            // boxed Boolean, the int mask and the default-constructor marker, or
            // getDeclaredConstructor throws NoSuchMethodException.
            val localConstructor: Constructor<GoogleAuthUserDto> = this.constructorRef ?:
                GoogleAuthUserDto::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            return localConstructor.newInstance(
                email,
                name,
                picture,
                loggedIn,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: GoogleAuthUserDto?) {
        // Null is rejected here; an adapter wrapped with nullSafe handles null before this method
        // is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("picture")
        nullableStringAdapter.toJson(writer, value_.picture)
        writer.name("logged_in")
        nullableBooleanAdapter.toJson(writer, value_.loggedIn)
        writer.endObject()
    }
}
