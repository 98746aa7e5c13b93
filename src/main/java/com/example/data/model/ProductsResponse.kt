/*
 * Models a JSON reply holding a status, a total and a product list, each null when its key is
 * absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductsResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "total") val total: Int? = null,
    @Json(name = "products") val products: List<ProductApiItem>? = null,
)
