/*
 * Converts ProductApiItem to and from JSON. fromJson matches each key against a fixed name table
 * and hands the value to a per-type delegate adapter, which is resolved from Moshi at
 * construction. It also records in a bitmask which keys appeared. If all eighteen appeared, it
 * calls the primary constructor; otherwise it calls the Kotlin defaults constructor, looked up
 * once by reflection and cached, so that missing keys get their declared defaults. toJson writes
 * every property back under the same names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("ClassName", "RedundantVisibilityModifier", "LocalVariableName",
    "RedundantModalityModifier", "CanBeVal", "PrivatePropertyName", "EliminateWhenRedundant",
)
public class ProductApiItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProductApiItem>() {
  /**
   * The index of each name is the value selectName returns, the when branch in fromJson and the
   * bit that branch clears (index n clears 1 shl n). Reordering or inserting a name therefore
   * means changing all three together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "code", "category",
      "protocol", "server", "price", "original_price", "duration", "features", "badge", "speed",
      "ping", "isp", "flag", "ip_limit", "quota_match", "description")

  /**
   * The third argument only names the property in error messages. The Any adapter yields Moshi's
   * generic values, so a numeric id arrives as a Double; for example 42 becomes 42.0.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(), "id")

  /**
   * This one String adapter serves all thirteen string properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * javaObjectType requests the boxed Long, so a JSON null reads as null rather than failing;
   * price and originalPrice share this adapter.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(),
      "price")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "duration")

  /**
   * Parameterized as List<String>, so each element is read through Moshi's String adapter.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "features")

  /**
   * Holds the defaults constructor after the first partial read. Volatile makes a stored reference
   * visible to other threads; two racing threads may each look it up, and the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<ProductApiItem>? = null

  /**
   * Returns a fixed label naming the model type, seen when an adapter is printed.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ProductApiItem").append(')') }

  override fun fromJson(reader: JsonReader): ProductApiItem {
    // A key that is absent from the JSON leaves its local null and its mask bit set.
    var id: Any? = null
    var name: String? = null
    var code: String? = null
    var category: String? = null
    var protocol: String? = null
    var server: String? = null
    var price: Long? = null
    var originalPrice: Long? = null
    var duration: Int? = null
    var features: List<String>? = null
    var badge: String? = null
    var speed: String? = null
    var ping: String? = null
    var isp: String? = null
    var flag: String? = null
    var ipLimit: String? = null
    var quotaMatch: String? = null
    var description: String? = null
    // All 32 bits start set, and each branch clears the bit of the key it read, so a set bit among
    // the low 18 means "absent, use the default". A JSON null still clears the bit, because the
    // key was present.
    var mask0 = -1
    // Fails if the next token is not an object, so a JSON array payload needs a List adapter
    // instead.
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any name outside options. A repeated key runs its branch again,
      // and the later value replaces the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          id = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000001.inv()
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000002.inv()
        }
        2 -> {
          code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000004.inv()
        }
        3 -> {
          category = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000008.inv()
        }
        4 -> {
          protocol = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000010.inv()
        }
        5 -> {
          server = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000020.inv()
        }
        6 -> {
          price = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000040.inv()
        }
        7 -> {
          originalPrice = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000080.inv()
        }
        8 -> {
          duration = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000100.inv()
        }
        9 -> {
          features = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000200.inv()
        }
        10 -> {
          badge = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000400.inv()
        }
        11 -> {
          speed = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0000800.inv()
        }
        12 -> {
          ping = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0001000.inv()
        }
        13 -> {
          isp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0002000.inv()
        }
        14 -> {
          flag = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0004000.inv()
        }
        15 -> {
          ipLimit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0008000.inv()
        }
        16 -> {
          quotaMatch = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0010000.inv()
        }
        17 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0020000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and the value are consumed so that the reader stays aligned for the next
          // hasNext.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffc0000 is the starting -1 with bits 0 to 17 cleared, reached only when all eighteen keys
    // were seen. For example, an object holding only name gives mask0 = 0xfffffffd, which fails
    // this test and takes the reflective path below.
    if (mask0 == 0xfffc0000.toInt()) {
      return ProductApiItem(
        id = id,
        name = name,
        code = code,
        category = category,
        protocol = protocol,
        server = server,
        price = price,
        originalPrice = originalPrice,
        duration = duration,
        features = features,
        badge = badge,
        speed = speed,
        ping = ping,
        isp = isp,
        flag = flag,
        ipLimit = ipLimit,
        quotaMatch = quotaMatch,
        description = description
      )
    }
    // The Kotlin defaults constructor takes the eighteen properties followed by an Int bitmask and
    // a marker. These parameter types must match the property types in declaration order, or the
    // lookup throws NoSuchMethodException.
    val localConstructor: Constructor<ProductApiItem> = this.constructorRef ?:
        ProductApiItem::class.java.getDeclaredConstructor(Any::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType,
        List::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // Passing mask0 makes the constructor swap each argument whose bit is set for its declared
    // default, and the trailing null fills the marker parameter.
    return localConstructor.newInstance(
      id,
      name,
      code,
      category,
      protocol,
      server,
      price,
      originalPrice,
      duration,
      features,
      badge,
      speed,
      ping,
      isp,
      flag,
      ipLimit,
      quotaMatch,
      description,
      mask0,
      null
    )
  }

  /**
   * A null value throws instead of writing JSON null; callers who want null written wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ProductApiItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys go out with the same spelling as options, so output read back by fromJson lands in the
    // same properties. Moshi's JsonWriter drops a name whose value is null unless serializeNulls
    // is on.
    writer.beginObject()
    writer.name("id")
    // The Any adapter picks an adapter from the runtime type, so an id that was read as the Double
    // 42.0 is written back as 42.0, not 42.
    nullableAnyAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("protocol")
    nullableStringAdapter.toJson(writer, value_.protocol)
    writer.name("server")
    nullableStringAdapter.toJson(writer, value_.server)
    writer.name("price")
    nullableLongAdapter.toJson(writer, value_.price)
    writer.name("original_price")
    nullableLongAdapter.toJson(writer, value_.originalPrice)
    writer.name("duration")
    nullableIntAdapter.toJson(writer, value_.duration)
    writer.name("features")
    nullableListOfStringAdapter.toJson(writer, value_.features)
    writer.name("badge")
    nullableStringAdapter.toJson(writer, value_.badge)
    writer.name("speed")
    nullableStringAdapter.toJson(writer, value_.speed)
    writer.name("ping")
    nullableStringAdapter.toJson(writer, value_.ping)
    writer.name("isp")
    nullableStringAdapter.toJson(writer, value_.isp)
    writer.name("flag")
    nullableStringAdapter.toJson(writer, value_.flag)
    writer.name("ip_limit")
    nullableStringAdapter.toJson(writer, value_.ipLimit)
    writer.name("quota_match")
    nullableStringAdapter.toJson(writer, value_.quotaMatch)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
