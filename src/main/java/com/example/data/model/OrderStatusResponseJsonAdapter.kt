/*
 * Reads and writes OrderStatusResponse for Moshi. fromJson matches each key against options,
 * stores its value in a local and clears one bit of mask0. It then builds the object directly if
 * all seven keys appeared, or through the cached defaults constructor if not. The nested account
 * and credentials objects go through whatever adapter Moshi supplies for OrderAccountDto, so they
 * follow its rules. toJson writes the seven keys in a fixed order with the same adapters.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class OrderStatusResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OrderStatusResponse>() {
  /**
   * Index order must match the when branches in fromJson; payment_status and amount_total are the
   * keys whose names differ from their properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "payment_status",
      "message", "total", "amount_total", "account", "credentials")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  /**
   * The Long is boxed so the field can hold null; a number that cannot be represented exactly as a
   * long, such as 12.5, is rejected rather than rounded.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "total")

  /**
   * account and credentials share this one adapter; each is parsed on its own, and neither is
   * copied from the other.
   */
  private val nullableOrderAccountDtoAdapter: JsonAdapter<OrderAccountDto?> =
      moshi.adapter(OrderAccountDto::class.java, emptySet(), "account")

  @Volatile
  private var constructorRef: Constructor<OrderStatusResponse>? = null

  /**
   * 41 = 21 prefix characters + 19 for the class name + 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("OrderStatusResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): OrderStatusResponse {
    // Every bit is set at the start; reading key index n clears bit n, even when the value is JSON
    // null.
    var mask0 = -1
    var status: String? = null
    var paymentStatus: String? = null
    var message: String? = null
    var total: Long? = null
    var amountTotal: Long? = null
    var account: OrderAccountDto? = null
    var credentials: OrderAccountDto? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // status
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0001.inv()
        }
        1 -> {
          // paymentStatus
          paymentStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0002.inv()
        }
        2 -> {
          // message
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0004.inv()
        }
        3 -> {
          // total
          total = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x0008.inv()
        }
        4 -> {
          // amountTotal
          amountTotal = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x0010.inv()
        }
        5 -> {
          // account
          account = nullableOrderAccountDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x0020.inv()
        }
        6 -> {
          // credentials
          credentials = nullableOrderAccountDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x0040.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // ~0x007F has the low seven bits clear, so it matches only when all seven keys were present.
    if (mask0 == 0x007F.inv()) {
      return OrderStatusResponse(
        status = status,
        paymentStatus = paymentStatus,
        message = message,
        total = total,
        amountTotal = amountTotal,
        account = account,
        credentials = credentials,
      )
    } else {
      // Takes the seven fields, the mask and a marker passed as null. Every default in
      // OrderStatusResponse is null, so a missing key yields null just as an explicit null would.
      // Example: a body with only status gives mask0 = -2, and the other six parameters take their
      // defaults.
      val localConstructor: Constructor<OrderStatusResponse> = this.constructorRef ?:
          OrderStatusResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Long::class.javaObjectType, Long::class.javaObjectType,
          OrderAccountDto::class.java, OrderAccountDto::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        status,
        paymentStatus,
        message,
        total,
        amountTotal,
        account,
        credentials,
        mask0,
        null
      )
    }
  }

  /**
   * Null input throws, so wrap this adapter with nullSafe() to accept it. Null fields are emitted
   * or dropped according to the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: OrderStatusResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("payment_status")
    nullableStringAdapter.toJson(writer, value_.paymentStatus)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("total")
    nullableLongAdapter.toJson(writer, value_.total)
    writer.name("amount_total")
    nullableLongAdapter.toJson(writer, value_.amountTotal)
    writer.name("account")
    nullableOrderAccountDtoAdapter.toJson(writer, value_.account)
    writer.name("credentials")
    nullableOrderAccountDtoAdapter.toJson(writer, value_.credentials)
    writer.endObject()
  }
}
