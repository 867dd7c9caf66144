/*
 * Returns null for every category it is given, whatever its fields.
 */
package com.galrolin.iptv

object SeriesGridNullKey : (Category) -> Any? {
    override fun invoke(category: Category): Any? = null
}
