package com.galrolin.iptv

/** `{ contentType(items[it]) }` contentType for LazyListScope.items(). Holds [contentType] &
 * [items] so the call site exposes only `(Int) -> Any?`.
 */
internal class ChannelGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * items must be the same list passed to items(), so every index from the lazy list is in
     * range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
