/*
 * Converts MyAccountItem to and from a JSON object with ten keys, where every value may be null.
 * fromJson reads each known key through one of two shared delegate adapters, skips unknown keys,
 * and records in mask0 which keys were present. If every key was seen it calls the constructor
 * directly. Otherwise it calls a defaults-aware constructor, found by reflection and cached in
 * constructorRef, and passes mask0 so that absent parameters take their declared defaults. toJson
 * writes the same ten keys back in the same order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MyAccountItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MyAccountItem>() {
  /**
   * The order of these keys sets the index that selectName returns. The when branches in fromJson
   * and the bit positions in mask0 both depend on that index, so reordering the keys without
   * updating both would put values into the wrong parameters.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("order_id", "host", "port",
      "username", "password", "protocol", "sni", "payload", "expiry", "v2ray_link")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "orderId")

  /**
   * Moshi's adapter for Any gives a Double for a JSON number and a String for a JSON string, so
   * "port": 443 arrives as 443.0.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "port")

  /**
   * Holds the defaults constructor once it has been looked up. It is volatile so other threads see
   * the cached value; if two threads race, both look up the same constructor and the last write
   * stands.
   */
  @Volatile
  private var constructorRef: Constructor<MyAccountItem>? = null


  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("MyAccountItem").append(')') }

  override fun fromJson(reader: JsonReader): MyAccountItem? {
    // Bits 0 to 9 each stand for one key, in options order, and all start set. A bit is cleared
    // when its key appears, even if the value is JSON null.
    var mask0 = -1
    var orderId: String? = null
    var host: String? = null
    var port: Any? = null
    var username: String? = null
    var password: String? = null
    var protocol: String? = null
    var sni: String? = null
    var payload: String? = null
    var expiry: String? = null
    var v2rayLink: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // If a key appears twice, the later value overwrites the earlier one.
          orderId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          host = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          port = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          password = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          protocol = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          sni = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          payload = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          expiry = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          v2rayLink = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
      }
    }
    reader.endObject()
    // -1024 is -1 with the low ten bits cleared, meaning all ten keys were seen. If only host is
    // missing, mask0 is -1022 because bit 0x2 is still set, so the else branch runs.
    if (mask0 == -1024) {
      // All parameters with defaults are set, invoke the constructor directly
      return MyAccountItem(
          orderId = orderId,
          host = host,
          port = port,
          username = username,
          password = password,
          protocol = protocol,
          sni = sni,
          payload = payload,
          expiry = expiry,
          v2rayLink = v2rayLink
      )
    } else {
      // Reflectively read the synthetic constructor
      val localConstructor: Constructor<MyAccountItem> = this.constructorRef ?:
          MyAccountItem::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Any::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Each set bit in mask0 tells the constructor to use that parameter's declared default. In
      // the -1022 case, the null passed for host is replaced by host's default.
      return localConstructor.newInstance(
          orderId,
          host,
          port,
          username,
          password,
          protocol,
          sni,
          payload,
          expiry,
          v2rayLink,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Writes every property under the same keys that fromJson reads. Whether null properties appear
   * in the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: MyAccountItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("order_id")
    nullableStringAdapter.toJson(writer, value_.orderId)
    writer.name("host")
    nullableStringAdapter.toJson(writer, value_.host)
    writer.name("port")
    nullableAnyAdapter.toJson(writer, value_.port)
    writer.name("username")
    nullableStringAdapter.toJson(writer, value_.username)
    writer.name("password")
    nullableStringAdapter.toJson(writer, value_.password)
    writer.name("protocol")
    nullableStringAdapter.toJson(writer, value_.protocol)
    writer.name("sni")
    nullableStringAdapter.toJson(writer, value_.sni)
    writer.name("payload")
    nullableStringAdapter.toJson(writer, value_.payload)
    writer.name("expiry")
    nullableStringAdapter.toJson(writer, value_.expiry)
    writer.name("v2ray_link")
    nullableStringAdapter.toJson(writer, value_.v2rayLink)
    writer.endObject()
  }
}
