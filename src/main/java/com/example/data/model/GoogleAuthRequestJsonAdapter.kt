/*
 * Maps JSON objects with the keys email, name, google_id and avatar_url to and from
 * GoogleAuthRequest through Moshi. fromJson reads each known key into a local and clears bit 3 of
 * mask0 when avatar_url appears. After the object ends, it calls either the plain constructor or a
 * cached reflective one that takes the mask. toJson writes the four keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GoogleAuthRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GoogleAuthRequest>() {
    /**
     * selectName returns positions in this list, and the when branches in fromJson match on those
     * positions, so reordering one without the other sends values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "email",
        "name",
        "google_id",
        "avatar_url",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "avatarUrl")

    /**
     * The synthetic constructor is cached on first use, and Volatile makes the stored reference
     * visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<GoogleAuthRequest>? = null

    public override fun toString(): String {
        // 39 is the exact length: 21 prefix characters, 17 for the class name and 1 closing
        // parenthesis.
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("GoogleAuthRequest").append(')')
        }
    }

    public override fun fromJson(reader: JsonReader): GoogleAuthRequest {
        var email: String? = null
        var name: String? = null
        var googleId: String? = null
        var avatarUrl: String? = null
        // All bits set means no defaultable key has been seen yet; reading avatar_url turns -1
        // into -1 and not 8, which is -9.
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
                    // A JSON null for a required string throws at once rather than waiting for the
                    // missing-property check.
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                        "email", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                2 -> {
                    googleId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("googleId",
                        "google_id", reader)
                }
                3 -> {
                    // An explicit null still clears the bit, so avatarUrl becomes null instead of
                    // taking its default.
                    avatarUrl = nullableStringAdapter.fromJson(reader)
                    // $mask = (1 << 3);
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // -9 means avatar_url was present; a missing required key throws missingProperty in either
        // branch.
        if (mask0 == -9) {
            @Suppress("UNCHECKED_CAST")
            return GoogleAuthRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                googleId = googleId ?: throw
                    Util.missingProperty("googleId", "google_id", reader),
                avatarUrl = avatarUrl
            )
        } else {
            // The synthetic constructor takes the four values, then the mask, whose set bits pick
            // defaults, then a marker that is passed as null.
            val localConstructor: Constructor<GoogleAuthRequest> = this.constructorRef ?:
                GoogleAuthRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                email ?: throw Util.missingProperty("email", "email", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                googleId ?: throw Util.missingProperty("googleId", "google_id", reader),
                avatarUrl,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: GoogleAuthRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("google_id")
        stringAdapter.toJson(writer, value_.googleId)
        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value_.avatarUrl)
        writer.endObject()
    }
}
