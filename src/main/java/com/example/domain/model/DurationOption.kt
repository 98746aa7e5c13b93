/*
 * Pairs a day count with its raw price and a preformatted price label.
 */
package com.example.domain.model

data class DurationOption(val days: Int, val price: Long, val formattedPrice: String)
