/*
 * Converts TrialCreateResponse to and from a JSON object with the keys status, message, protocol,
 * remaining_quota and account. fromJson reads the keys in any order and records which ones
 * appeared in a bitmask. If all five appeared, it calls the primary constructor directly.
 * Otherwise it looks up a constructor reflectively, caches it in constructorRef, and passes the
 * mask so absent properties take their declared defaults. toJson writes the five keys in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
public class TrialCreateResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrialCreateResponse>() {
  /**
   * selectName returns each key's position in this list, and the when branches in fromJson rely on
   * those positions, so reordering the names breaks the mapping.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "message",
      "protocol", "remaining_quota", "account")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "remainingQuota")

  private val nullableTrialAccountDetailsAdapter: JsonAdapter<TrialAccountDetails?> =
      moshi.adapter(TrialAccountDetails::class.java, emptySet(), "account")

  /**
   * Volatile makes a constructor cached by one thread visible to others; if two threads race, the
   * lookup simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<TrialCreateResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TrialCreateResponse").append(')') }

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): TrialCreateResponse {
    var status: String? = null
    var message: String? = null
    var protocol: String? = null
    var remainingQuota: Int? = null
    var account: TrialAccountDetails? = null
    // Starts with every bit set, and each key found clears its own bit: status clears 1, message
    // 2, protocol 4, remaining_quota 8 and account 16. With only status and account present, the
    // mask ends as 0xffffffee.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          status = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          message = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          protocol = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          remainingQuota = this.nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          account = this.nullableTrialAccountDetailsAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        -1 -> {
          // Unrecognised keys are skipped along with their values rather than rejected.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Here the low five bits are all clear, so every key appeared, even if some values were null,
    // and no defaults are needed.
    if (mask0 == 0xffffffe0.toInt()) {
      return TrialCreateResponse(
        status = status,
        message = message,
        protocol = protocol,
        remainingQuota = remainingQuota,
        account = account
      )
    }
    // The parameter types must be exactly the five properties, then an Int mask, then the marker
    // type; any mismatch makes getDeclaredConstructor throw.
    val localConstructor = constructorRef ?: TrialCreateResponse::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        String::class.java,
        Int::class.javaObjectType,
        TrialAccountDetails::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Bits still set in mask0 mark the parameters that fall back to their default values; the
    // marker argument is passed as null.
    return localConstructor.newInstance(
        status,
        message,
        protocol,
        remainingQuota,
        account,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: TrialCreateResponse?) {
    if (value_ == null) {
      // A null value is rejected here, so nullable values need this adapter wrapped with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    this.nullableStringAdapter.toJson(writer, value_.status)
    writer.name("message")
    this.nullableStringAdapter.toJson(writer, value_.message)
    writer.name("protocol")
    this.nullableStringAdapter.toJson(writer, value_.protocol)
    writer.name("remaining_quota")
    this.nullableIntAdapter.toJson(writer, value_.remainingQuota)
    writer.name("account")
    this.nullableTrialAccountDetailsAdapter.toJson(writer, value_.account)
    writer.endObject()
  }
}
