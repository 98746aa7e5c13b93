/*
 * Returns null for whatever item it is given, ignoring the argument.
 */
package com.example.presentation.routing

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
