/*
 * Reads and writes GoogleAuthResponse for Moshi, delegating the user field to a GoogleAuthUserDto
 * adapter from the same Moshi instance. fromJson records which of the four keys appeared by
 * clearing bits 0 to 3 of mask0. It builds the object directly when every key appeared; otherwise
 * a cached reflective constructor fills the rest with their null defaults. No property is
 * required, so a missing key or a JSON null is accepted for each field.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GoogleAuthResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GoogleAuthResponse>() {
    /**
     * Each position in this list is both the selectName result matched below and that key's mask
     * bit, so the list, the branches and the bits must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "status",
        "user",
        "token",
        "message",
    )

    /**
     * One nullable adapter serves status, token and message.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "status")

    private val nullableGoogleAuthUserDtoAdapter: JsonAdapter<GoogleAuthUserDto?> =
        moshi.adapter(GoogleAuthUserDto::class.java, emptySet(), "user")

    /**
     * Cached on first use; Volatile makes the cached constructor visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<GoogleAuthResponse>? = null

    public override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("GoogleAuthResponse").append(')')
        }
    }

    public override fun fromJson(reader: JsonReader): GoogleAuthResponse {
        var status: String? = null
        var user: GoogleAuthUserDto? = null
        var token: String? = null
        var message: String? = null
        // Each of bits 0 to 3 stays set until its key is read. For example, a response with only
        // status and token gives -1 and not 1 and not 4, which is -6, so user and message take
        // their defaults.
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
                    status = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 0);
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    user = nullableGoogleAuthUserDtoAdapter.fromJson(reader)
                    // $mask = (1 << 1);
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 2);
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 3);
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with the low four bits cleared, so every key was present and no default
        // applies.
        if (mask0 == -16) {
            return GoogleAuthResponse(
                status = status,
                user = user,
                token = token,
                message = message
            )
        } else {
            // Set mask bits tell the synthetic constructor which parameters take their null
            // defaults, and the final marker argument is passed as null.
            val localConstructor: Constructor<GoogleAuthResponse> = this.constructorRef ?:
                GoogleAuthResponse::class.java.getDeclaredConstructor(String::class.java,
                    GoogleAuthUserDto::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            return localConstructor.newInstance(
                status,
                user,
                token,
                message,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: GoogleAuthResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are written even when their values are null; whether a null is emitted
        // depends on the writer's settings.
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("user")
        nullableGoogleAuthUserDtoAdapter.toJson(writer, value_.user)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
