/*
 * Reads and writes IpCheckResponse as JSON, matching the keys query, country, isp and city by
 * hand. fromJson walks the object once and dispatches each name by its index in options to one
 * shared nullable string adapter. toJson writes all four keys in a fixed order, including the ones
 * whose values are null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class IpCheckResponseJsonAdapter(moshi: Moshi) : JsonAdapter<IpCheckResponse>() {
  /**
   * The index order here must match the when branches in fromJson: 0 query, 1 country, 2 isp, 3
   * city.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("query", "country", "isp", "city")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "query")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("IpCheckResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): IpCheckResponse {
    var query: String? = null
    var country: String? = null
    var isp: String? = null
    var city: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> query = nullableStringAdapter.fromJson(reader)
        1 -> country = nullableStringAdapter.fromJson(reader)
        2 -> isp = nullableStringAdapter.fromJson(reader)
        3 -> city = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // selectName returns -1 for a key not in options, and skipping both the name and the
          // value keeps the reader aligned on the next pair.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return IpCheckResponse(
        query = query,
        country = country,
        isp = isp,
        city = city
    )
  }

  override fun toJson(writer: JsonWriter, value: IpCheckResponse?) {
    // A null object is rejected rather than written as JSON null; wrapping the adapter with
    // nullSafe covers that case.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("query")
    nullableStringAdapter.toJson(writer, value.query)

    writer.name("country")
    nullableStringAdapter.toJson(writer, value.country)

    writer.name("isp")
    nullableStringAdapter.toJson(writer, value.isp)

    writer.name("city")
    nullableStringAdapter.toJson(writer, value.city)

    writer.endObject()
  }
}
