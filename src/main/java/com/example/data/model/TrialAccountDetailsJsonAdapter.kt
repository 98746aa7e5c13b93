/*
 * Converts TrialAccountDetails to and from a JSON object with thirteen snake_case keys, each
 * mapped to a nullable string property. fromJson reads keys in any order by matching them against
 * a fixed options table, and clears one bit of mask0 for each key it sees. It then calls the
 * primary constructor if every key was present; otherwise it calls a cached reflective defaults
 * constructor, so the class's own defaults apply to absent keys. toJson writes the same thirteen
 * keys in a fixed order. The cached constructor is the only state kept between calls.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialAccountDetailsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrialAccountDetails>() {
  /**
   * selectName returns the position of a key in this list, and position i is also the bit that
   * fromJson clears in mask0. Reordering or inserting keys means updating the when branches, the
   * masks and the final 0xffffe000 check together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("host", "domain",
      "dedicated_domain", "username", "password", "dropbear", "sslh", "ws_http", "ws_tls",
      "hc_sni", "hc_payload_ws", "exp", "type")

  /**
   * One shared adapter handles all thirteen fields; a JSON null simply becomes a null property
   * instead of an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "host")

  /**
   * Volatile because the adapter may be used from several threads. Two threads that both see null
   * just look up the same constructor twice and store the same result.
   */
  @Volatile
  private var constructorRef: Constructor<TrialAccountDetails>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TrialAccountDetails").append(')') }

  override fun fromJson(reader: JsonReader): TrialAccountDetails? {
    // All 32 bits start set; bits 0 to 12 stand for the thirteen keys and are cleared as each key
    // is read, while the higher bits stay set.
    var mask0 = -1
    var host: String? = null
    var domain: String? = null
    var dedicatedDomain: String? = null
    var username: String? = null
    var password: String? = null
    var dropbear: String? = null
    var sslh: String? = null
    var wsHttp: String? = null
    var wsTls: String? = null
    var hcSni: String? = null
    var hcPayloadWs: String? = null
    var exp: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // host
          host = nullableStringAdapter.fromJson(reader)
          // Clears bit 0 (host). If host and domain are both read, mask0 becomes 0xfffffffc.
          mask0 = mask0 and (0xfffffffe).toInt()
        }
        1 -> {
          // domain
          domain = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffd).toInt()
        }
        2 -> {
          // dedicatedDomain
          dedicatedDomain = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffffb).toInt()
        }
        3 -> {
          // username
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffff7).toInt()
        }
        4 -> {
          // password
          password = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xffffffef).toInt()
        }
        5 -> {
          // dropbear
          dropbear = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xffffffdf).toInt()
        }
        6 -> {
          // sslh
          sslh = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xffffffbf).toInt()
        }
        7 -> {
          // wsHttp
          wsHttp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xffffff7f).toInt()
        }
        8 -> {
          // wsTls
          wsTls = nullableStringAdapter.fromJson(reader)
          // Clears bit 8, matching options index 8 for ws_tls.
          mask0 = mask0 and (0xfffffeff).toInt()
        }
        9 -> {
          // hcSni
          hcSni = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffdff).toInt()
        }
        10 -> {
          // hcPayloadWs
          hcPayloadWs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffffbff).toInt()
        }
        11 -> {
          // exp
          exp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0xfffff7ff).toInt()
        }
        12 -> {
          // type
          type = nullableStringAdapter.fromJson(reader)
          // Clears bit 12, the highest bit in use, for type.
          mask0 = mask0 and (0xffffefff).toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name and the value must both be skipped so the reader stays aligned; extra keys
          // from the server are ignored instead of failing the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffe000 means bits 0 to 12 are all cleared, so every key appeared. A key sent with an
    // explicit null still counts as present, because its bit is cleared whatever the value.
    if (mask0 == 0xffffe000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TrialAccountDetails(
        host = host,
        domain = domain,
        dedicatedDomain = dedicatedDomain,
        username = username,
        password = password,
        dropbear = dropbear,
        sslh = sslh,
        wsHttp = wsHttp,
        wsTls = wsTls,
        hcSni = hcSni,
        hcPayloadWs = hcPayloadWs,
        exp = exp,
        type = type
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, then copy the values over the defaults
      val localConstructor: Constructor<TrialAccountDetails> = this.constructorRef ?:
          TrialAccountDetails::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it } 
      // mask0 tells the defaults constructor which parameters to replace with defaults, and the
      // trailing null fills the marker parameter. For example, JSON with only host gives mask0
      // 0xfffffffe, so the other twelve fields take their defaults.
      return localConstructor.newInstance(
        host,
        domain,
        dedicatedDomain,
        username,
        password,
        dropbear,
        sslh,
        wsHttp,
        wsTls,
        hcSni,
        hcPayloadWs,
        exp,
        type,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TrialAccountDetails?) {
    // A null top-level value is rejected here; callers wanting null support must wrap the adapter
    // with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null properties are still handed to the writer, and its serializeNulls setting decides
    // whether the key appears in the output.
    writer.name("host")
    nullableStringAdapter.toJson(writer, value_.host)
    writer.name("domain")
    nullableStringAdapter.toJson(writer, value_.domain)
    writer.name("dedicated_domain")
    nullableStringAdapter.toJson(writer, value_.dedicatedDomain)
    writer.name("username")
    nullableStringAdapter.toJson(writer, value_.username)
    writer.name("password")
    nullableStringAdapter.toJson(writer, value_.password)
    writer.name("dropbear")
    nullableStringAdapter.toJson(writer, value_.dropbear)
    writer.name("sslh")
    nullableStringAdapter.toJson(writer, value_.sslh)
    writer.name("ws_http")
    nullableStringAdapter.toJson(writer, value_.wsHttp)
    writer.name("ws_tls")
    nullableStringAdapter.toJson(writer, value_.wsTls)
    writer.name("hc_sni")
    nullableStringAdapter.toJson(writer, value_.hcSni)
    writer.name("hc_payload_ws")
    nullableStringAdapter.toJson(writer, value_.hcPayloadWs)
    writer.name("exp")
    nullableStringAdapter.toJson(writer, value_.exp)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
