/*
 * Converts MyAccountsResponse to and from JSON in the same way as the item adapter, but with four
 * keys. Known keys go to a String, Int or List delegate, unknown keys are skipped, and mask0
 * records which keys were present. The direct constructor is used only when all four were seen;
 * otherwise a cached, reflectively found defaults constructor fills in the rest.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MyAccountsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MyAccountsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "count", "accounts",
      "message")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "status")

  /**
   * The boxed Integer type lets a JSON null for count become a Kotlin null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "count")

  /**
   * Each array element is decoded by whatever adapter Moshi resolves for MyAccountItem.
   */
  private val nullableListOfMyAccountItemAdapter: JsonAdapter<List<MyAccountItem>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MyAccountItem::class.java),
      emptySet(), "accounts")

  @Volatile
  private var constructorRef: Constructor<MyAccountsResponse>? = null


  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("MyAccountsResponse").append(')') }

  override fun fromJson(reader: JsonReader): MyAccountsResponse? {
    // Bits 0 to 3 track status, count, accounts and message, in options order.
    var mask0 = -1
    var status: String? = null
    var count: Int? = null
    var accounts: List<MyAccountItem>? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          count = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          accounts = nullableListOfMyAccountItemAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
      }
    }
    reader.endObject()
    // -16 means the four low bits are cleared. For {"status":"ok"}, mask0 is -2, so the reflective
    // path runs. Because every default here is null, the result matches what a direct call with
    // nulls would give.
    if (mask0 == -16) {
      // All parameters with defaults are set, invoke the constructor directly
      return MyAccountsResponse(
          status = status,
          count = count,
          accounts = accounts,
          message = message
      )
    } else {
      // Reflectively read the synthetic constructor
      val localConstructor: Constructor<MyAccountsResponse> = this.constructorRef ?:
          MyAccountsResponse::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaObjectType, List::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          status,
          count,
          accounts,
          message,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * A null value throws instead of writing JSON null. The four keys are written in the same order
   * as options.
   */
  override fun toJson(writer: JsonWriter, value_: MyAccountsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("count")
    nullableIntAdapter.toJson(writer, value_.count)
    writer.name("accounts")
    nullableListOfMyAccountItemAdapter.toJson(writer, value_.accounts)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
