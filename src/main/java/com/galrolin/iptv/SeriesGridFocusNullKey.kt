package com.galrolin.iptv

object SeriesGridFocusNullKey : (Category) -> Any? {
    /**
     * Like SeriesGridNullKey, this maps every category to null.
     */
    override fun invoke(p1: Category): Any? = null
}
