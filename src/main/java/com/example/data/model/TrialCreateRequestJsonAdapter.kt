/*
 * Converts TrialCreateRequest to and from JSON. fromJson requires customer_email to be present and
 * non-null, and throws otherwise. It tracks the two optional keys in mask0, so absent ones receive
 * the class defaults through a cached reflective constructor. toJson always passes all three keys
 * to the writer.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialCreateRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrialCreateRequest>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("customer_email", "protocol", "location")

  /**
   * Non-null adapter for the required email; the null check that follows its use turns a JSON null
   * into an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "customerEmail")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "protocol")

  @Volatile
  private var constructorRef: Constructor<TrialCreateRequest>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TrialCreateRequest").append(')') }

  override fun fromJson(reader: JsonReader): TrialCreateRequest? {
    // Bit 0 belongs to customerEmail but is never cleared, since that field has no default; bits 1
    // and 2 track protocol and location.
    var mask0 = -1
    var customerEmail: String? = null
    var protocol: String? = null
    var location: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // customerEmail
          customerEmail = stringAdapter.fromJson(reader)
          // An explicit JSON null for customer_email fails here. A missing key is caught later by
          // missingProperty, when the object is built.
          if (customerEmail == null) {
            throw Util.unexpectedNull("customerEmail", "customer_email", reader)
          }
        }
        1 -> {
          // protocol
          protocol = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffd).toInt()
        }
        2 -> {
          // location
          location = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffb).toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 means bits 1 and 2 are both cleared. If only protocol was sent, mask0 is
    // 0xfffffffd, the reflective branch runs, and location becomes "Singapore".
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TrialCreateRequest(
        customerEmail = customerEmail ?: throw Util.missingProperty("customerEmail",
            "customer_email", reader),
        protocol = protocol,
        location = location
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, then copy the values over the defaults
      val localConstructor: Constructor<TrialCreateRequest> = this.constructorRef ?:
          TrialCreateRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it } 
      // The email is checked again because a missing key leaves it null. Only protocol and
      // location have defaults, so only their bits affect the result.
      return localConstructor.newInstance(
        customerEmail ?: throw Util.missingProperty("customerEmail", "customer_email", reader),
        protocol,
        location,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TrialCreateRequest?) {
    // Null requests cannot be serialized directly; use nullSafe() for that.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("customer_email")
    stringAdapter.toJson(writer, value_.customerEmail)
    writer.name("protocol")
    nullableStringAdapter.toJson(writer, value_.protocol)
    writer.name("location")
    nullableStringAdapter.toJson(writer, value_.location)
    writer.endObject()
  }
}
