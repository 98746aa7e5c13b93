/*
 * Converts ProductsResponse to and from JSON with Moshi, using one adapter per field. Reading
 * records which keys were seen in a bit mask. If every key appeared, the plain constructor runs;
 * otherwise a cached defaults constructor receives the mask.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProductsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ProductsResponse>() {
  /**
   * The key order sets the indices selectName returns: 0 is status, 1 is total, 2 is products.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "total", "products")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "total")

  private val nullableListOfProductApiItemAdapter: JsonAdapter<List<ProductApiItem>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ProductApiItem::class.java),
      emptySet(), "products")

  @Volatile
  private var constructorRef: Constructor<ProductsResponse>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ProductsResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): ProductsResponse {
    var status: String? = null
    var total: Int? = null
    var products: List<ProductApiItem>? = null
    // All bits start set, and reading a field clears its bit (bit 0 for status, bit 1 for total,
    // bit 2 for products); any bit still set means that field takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys return -1, and both their name and value are skipped, so extra JSON fields
      // are ignored.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          total = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          products = nullableListOfProductApiItemAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // The mask equals this value only when all three low bits were cleared, meaning every key
    // appeared. For example, status and products without total leave 0xfffffffa, so bit 1 makes
    // the masked constructor give total its default.
    if (mask0 == 0xfffffff8.toInt()) {
      return ProductsResponse(
        status = status,
        total = total,
        products = products,
      )
    }
    // The constructor is reflected once and then reused, and the trailing null fills its marker
    // parameter.
    val localConstructor: Constructor<ProductsResponse> = constructorRef
        ?: ProductsResponse::class.java.getDeclaredConstructor(String::class.java,
        Int::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    return localConstructor.newInstance(
        status,
        total,
        products,
        mask0,
        null,
    )
  }

  /**
   * A null value is rejected; otherwise the three names are always written in the same fixed
   * order.
   */
  override fun toJson(writer: JsonWriter, value_: ProductsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("total")
    nullableIntAdapter.toJson(writer, value_.total)
    writer.name("products")
    nullableListOfProductApiItemAdapter.toJson(writer, value_.products)
    writer.endObject()
  }
}
