/*
 * Converts CreateOrderResponse to and from JSON with Moshi. fromJson reads keys in any order and
 * matches each one by index against options. It stores each value in a local and clears one bit of
 * mask0 for each key it sees. Afterwards it calls the plain constructor if all thirteen keys
 * appeared; otherwise it calls Kotlin's default-argument constructor, found by reflection and
 * cached in constructorRef, so missing fields take their defaults. toJson writes all thirteen keys
 * in a fixed order, and the three delegate adapters are shared across fields of the same type.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Uses the Moshi instance only to obtain the delegate adapters at construction and keeps no other
 * reference to it.
 */
class CreateOrderResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CreateOrderResponse>() {
    /**
     * The position of each name here is both the case number in fromJson and the bit cleared in
     * mask0, so reordering or inserting a name requires updating both.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("status", "order_id", "reff_id", "amount_request", "amount_total",
            "duration", "fee", "pay_url", "product_name", "qr_image", "qr_string",
            "expired_at", "message")

    /**
     * One nullable String adapter serves all nine String fields, and the Long adapter below serves
     * amountRequest, amountTotal and fee.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "status")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "amountRequest")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "duration")

    /**
     * Caches the reflective default-argument constructor after its first use. Concurrent first
     * calls may each look it up, and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<CreateOrderResponse>? = null

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("CreateOrderResponse").append(')') }

    public override fun fromJson(reader: JsonReader): CreateOrderResponse {
        var status: String? = null
        var orderId: String? = null
        var reffId: String? = null
        var amountRequest: Long? = null
        var amountTotal: Long? = null
        var duration: Int? = null
        var fee: Long? = null
        var payUrl: String? = null
        var productName: String? = null
        var qrImage: String? = null
        var qrString: String? = null
        var expiredAt: String? = null
        var message: String? = null
        // mask0 starts with every bit set, and each recognised key clears its own bit, so a bit
        // that is still set marks a key that never appeared. A duplicate key clears the same bit
        // again, and its later value overwrites the earlier one.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    orderId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    reffId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    amountRequest = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    amountTotal = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    duration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    fee = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    payUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    productName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    qrImage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    qrString = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    expiredAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffe000 has only its low thirteen bits cleared, so this test passes only when all
        // thirteen keys were seen, even if their values were null. For example, a body holding
        // only status and order_id leaves mask0 at 0xfffffffc and takes the else branch.
        if (mask0 == 0xffffe000.toInt()) {
            return CreateOrderResponse(
                status,
                orderId,
                reffId,
                amountRequest,
                amountTotal,
                duration,
                fee,
                payUrl,
                productName,
                qrImage,
                qrString,
                expiredAt,
                message
            )
        } else {
            // This parameter list must match the data class's synthetic constructor: the thirteen
            // property types, then an int bitmask whose set bits mean "use the default", then the
            // marker. Any change to the class's properties requires changing this list.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CreateOrderResponse> = this.constructorRef ?: CreateOrderResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // Passes mask0 so that absent fields get their declared defaults (null for every field
            // here) and passes null as the marker argument.
            return localConstructor.newInstance(
            status,
            orderId,
            reffId,
            amountRequest,
            amountTotal,
            duration,
            fee,
            payUrl,
            productName,
            qrImage,
            qrString,
            expiredAt,
            message,
            mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CreateOrderResponse?) {
        // Rejects null outright instead of emitting a JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every key in the same order as options and hands null properties to the delegate
        // adapters instead of skipping them here.
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("order_id")
        nullableStringAdapter.toJson(writer, value_.orderId)
        writer.name("reff_id")
        nullableStringAdapter.toJson(writer, value_.reffId)
        writer.name("amount_request")
        nullableLongAdapter.toJson(writer, value_.amountRequest)
        writer.name("amount_total")
        nullableLongAdapter.toJson(writer, value_.amountTotal)
        writer.name("duration")
        nullableIntAdapter.toJson(writer, value_.duration)
        writer.name("fee")
        nullableLongAdapter.toJson(writer, value_.fee)
        writer.name("pay_url")
        nullableStringAdapter.toJson(writer, value_.payUrl)
        writer.name("product_name")
        nullableStringAdapter.toJson(writer, value_.productName)
        writer.name("qr_image")
        nullableStringAdapter.toJson(writer, value_.qrImage)
        writer.name("qr_string")
        nullableStringAdapter.toJson(writer, value_.qrString)
        writer.name("expired_at")
        nullableStringAdapter.toJson(writer, value_.expiredAt)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
