/*
 * Converts CreateOrderRequest to and from JSON. fromJson matches each key against a fixed option
 * list, delegates each value to an adapter for its type, and rejects both explicit nulls and
 * missing keys. toJson writes all four keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CreateOrderRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<CreateOrderRequest>() {
  /**
   * The order sets the indexes selectName returns: product_id is 0 and username_desired is 3. The
   * when branches in fromJson rely on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product_id", "duration_days",
      "customer_email", "username_desired")

  /**
   * Read through Moshi's general object adapter, a JSON number comes back as a Double, so
   * product_id 7 becomes 7.0.
   */
  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "productId")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "durationDays")

  /**
   * Shared by both string properties; the name given here only labels errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "customerEmail")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CreateOrderRequest").append(')') }

  public override fun fromJson(reader: JsonReader): CreateOrderRequest {
    var productId: Any? = null
    var durationDays: Int? = null
    var customerEmail: String? = null
    var usernameDesired: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws immediately, instead of waiting for the missing-property
        // check.
        0 -> productId =
            anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId", "product_id",
                reader)

        1 -> durationDays =
            intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationDays", "duration_days",
                reader)

        2 -> customerEmail =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customerEmail",
                "customer_email", reader)

        3 -> usernameDesired =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usernameDesired",
                "username_desired", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys and their values, including nested objects, are skipped, so extra fields
          // never cause a failure.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its variable null and throws a missing-property error. If a
    // key repeats, the last value read wins.
    return CreateOrderRequest(
        productId = productId ?: throw Util.missingProperty("productId", "product_id", reader),
        durationDays = durationDays ?: throw Util.missingProperty("durationDays", "duration_days",
            reader),
        customerEmail = customerEmail ?: throw Util.missingProperty("customerEmail",
            "customer_email", reader),
        usernameDesired = usernameDesired ?: throw Util.missingProperty("usernameDesired",
            "username_desired", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CreateOrderRequest?) {
    if (value_ == null) {
      // Writing null directly is refused; the message points to nullSafe() for callers that need
      // null written.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_id")
    anyAdapter.toJson(writer, value_.productId)
    writer.name("duration_days")
    intAdapter.toJson(writer, value_.durationDays)
    writer.name("customer_email")
    stringAdapter.toJson(writer, value_.customerEmail)
    writer.name("username_desired")
    stringAdapter.toJson(writer, value_.usernameDesired)
    writer.endObject()
  }
}
