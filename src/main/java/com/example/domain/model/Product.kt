/*
 * Describes a sellable product with its protocol, location, duration options and features, and
 * counts as available unless flagged otherwise.
 */
package com.example.domain.model

data class Product(
    val id: String,
    val name: String,
    val category: String,
    val protocol: String,
    val location: String,
    val durations: List<DurationOption>,
    val features: List<String>,
    val isAvailable: Boolean = true
)
