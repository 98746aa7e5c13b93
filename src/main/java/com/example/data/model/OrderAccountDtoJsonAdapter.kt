/*
 * Maps a JSON object to OrderAccountDto and back through Moshi, with one nullable field per key.
 * fromJson walks the object once and matches each key against the options table by position. It
 * stores the value in a local and clears that field's bit in mask0. After the closing brace it
 * builds the object with the plain constructor when every key appeared, or otherwise through
 * Kotlin's defaults constructor, which is cached in constructorRef. toJson writes all thirteen
 * keys in a fixed order, using the same two value adapters as reading.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class OrderAccountDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OrderAccountDto>() {
  /**
   * Positions here are the indexes selectName returns, so the when branches in fromJson depend on
   * this order; v2ray_link is the only key whose spelling differs from its property name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("server", "host", "port",
      "username", "password", "protocol", "location", "sni", "payload", "v2ray_link", "vmess",
      "exp", "expiry")

  /**
   * One adapter serves all twelve string fields; the trailing name only feeds Moshi's error
   * messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "server")

  /**
   * port accepts any JSON value: with Moshi's untyped reading a number such as 443 arrives as the
   * Double 443.0, while a quoted "443" stays a String, so callers must handle both.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "port")

  @Volatile
  private var constructorRef: Constructor<OrderAccountDto>? = null

  /**
   * Capacity 37 is exactly the result's length: 21 characters of prefix, 15 for the class name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("OrderAccountDto").append(')')
    }

  override fun fromJson(reader: JsonReader): OrderAccountDto {
    // Bit n stands for the field at option index n; -1 starts with every bit set, meaning nothing
    // has been read yet.
    var mask0 = -1
    var server: String? = null
    var host: String? = null
    var port: Any? = null
    var username: String? = null
    var password: String? = null
    var protocol: String? = null
    var location: String? = null
    var sni: String? = null
    var payload: String? = null
    var v2rayLink: String? = null
    var vmess: String? = null
    var exp: String? = null
    var expiry: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // server
          server = nullableStringAdapter.fromJson(reader)
          // A present key clears its bit even when its value is JSON null, so an explicit null is
          // passed on instead of the property's default; a repeated key overwrites the earlier
          // value.
          mask0 = mask0 and 0x0001.inv()
        }
        1 -> {
          // host
          host = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0002.inv()
        }
        2 -> {
          // port
          port = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x0004.inv()
        }
        3 -> {
          // username
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0008.inv()
        }
        4 -> {
          // password
          password = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0010.inv()
        }
        5 -> {
          // protocol
          protocol = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0020.inv()
        }
        6 -> {
          // location
          location = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0040.inv()
        }
        7 -> {
          // sni
          sni = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0080.inv()
        }
        8 -> {
          // payload
          payload = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0100.inv()
        }
        9 -> {
          // v2rayLink
          v2rayLink = nullableStringAdapter.fromJson(reader)
          // The value under v2ray_link lands in v2rayLink and clears bit 0x0200, which is index 9.
          mask0 = mask0 and 0x0200.inv()
        }
        10 -> {
          // vmess
          vmess = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0400.inv()
        }
        11 -> {
          // exp
          exp = nullableStringAdapter.fromJson(reader)
          // exp and expiry are read independently; neither fills in the other when one is missing.
          mask0 = mask0 and 0x0800.inv()
        }
        12 -> {
          // expiry
          expiry = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipping only the name would leave its value as the next token
          // and break the following selectName.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace so the reader sits just after this object, which matters when it
    // is nested inside another document.
    reader.endObject()
    // ~0x1FFF has the low 13 bits clear, one per field, so it matches only when every key was seen
    // at least once.
    if (mask0 == 0x1FFF.inv()) {
      return OrderAccountDto(
        server = server,
        host = host,
        port = port,
        username = username,
        password = password,
        protocol = protocol,
        location = location,
        sni = sni,
        payload = payload,
        v2rayLink = v2rayLink,
        vmess = vmess,
        exp = exp,
        expiry = expiry,
      )
    } else {
      // The defaults constructor takes the 13 fields, then the mask, where a set bit means use
      // that parameter's default, then a marker argument passed as null. Example: a body with only
      // server and port gives mask0 = -1 and ~0x1 and ~0x4 = -6, so the other eleven parameters
      // take their declared defaults.
      val localConstructor: Constructor<OrderAccountDto> = this.constructorRef ?:
          OrderAccountDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Any::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        server,
        host,
        port,
        username,
        password,
        protocol,
        location,
        sni,
        payload,
        v2rayLink,
        vmess,
        exp,
        expiry,
        mask0,
        null
      )
    }
  }

  /**
   * Null input is rejected here, so callers that may hold a null must wrap this adapter with
   * nullSafe(). Every key is written, and whether null fields appear depends on the writer's
   * serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: OrderAccountDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("server")
    nullableStringAdapter.toJson(writer, value_.server)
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
    writer.name("location")
    nullableStringAdapter.toJson(writer, value_.location)
    writer.name("sni")
    nullableStringAdapter.toJson(writer, value_.sni)
    writer.name("payload")
    nullableStringAdapter.toJson(writer, value_.payload)
    // The property is written back under its wire name, so a read followed by a write keeps the
    // v2ray_link key.
    writer.name("v2ray_link")
    nullableStringAdapter.toJson(writer, value_.v2rayLink)
    writer.name("vmess")
    nullableStringAdapter.toJson(writer, value_.vmess)
    writer.name("exp")
    nullableStringAdapter.toJson(writer, value_.exp)
    writer.name("expiry")
    nullableStringAdapter.toJson(writer, value_.expiry)
    writer.endObject()
  }
}
