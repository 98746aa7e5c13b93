/*
 * Converts ServerLocationDto to and from a JSON object with the string fields city, country, flag,
 * ping and status. fromJson matches each name to a branch by its position in options, reads the
 * value through one shared nullable string adapter and clears one bit of mask0. If all five names
 * came, the plain constructor is used; otherwise a constructor that takes the mask is looked up
 * once and cached in constructorRef. toJson writes the five names in the same fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerLocationDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ServerLocationDto>() {
  /**
   * The index of each name here is both its branch number in fromJson and the bit it clears in
   * mask0 (index i clears bit 1 shl i).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("city", "country", "flag",
      "ping", "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "city")

  /**
   * Volatile so a constructor cached by one thread is visible to others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ServerLocationDto>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ServerLocationDto").append(')')
  }

  override fun fromJson(reader: JsonReader): ServerLocationDto {
    var city: String? = null
    var country: String? = null
    var flag: String? = null
    var ping: String? = null
    var status: String? = null
    // Each cleared bit marks a parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null still clears the bit, so an explicit null replaces the property's default.
          city = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          country = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          flag = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          ping = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -32 is -1 with bits 0 to 4 cleared, so every name was seen; if only city and ping came,
    // mask0 is -1 and not 1 and not 8, which is -10, and the constructor below is used.
    if (mask0 == -32) {
      return ServerLocationDto(
          city = city,
          country = country,
          flag = flag,
          ping = ping,
          status = status
      )
    }
    // Some values are missing: use the synthetic constructor so their defaults apply.
    val localConstructor: Constructor<ServerLocationDto> = this.constructorRef
        ?: ServerLocationDto::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
    // mask0 tells the constructor which arguments to swap for their defaults, and the trailing
    // null fills the marker parameter.
    return localConstructor.newInstance(city, country, flag, ping, status, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: ServerLocationDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("country")
    nullableStringAdapter.toJson(writer, value_.country)
    writer.name("flag")
    nullableStringAdapter.toJson(writer, value_.flag)
    writer.name("ping")
    nullableStringAdapter.toJson(writer, value_.ping)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}
