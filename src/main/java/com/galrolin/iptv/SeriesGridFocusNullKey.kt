/*
 * Key-style function that returns null for any category and ignores its argument.
 */
package com.galrolin.iptv

object SeriesGridFocusNullKey : (Category) -> Any? {
    override fun invoke(category: Category): Any? = null
}
