package com.galrolin.iptv

/** `{ key(items[it]) }` key for LazyListScope.items(). Holds [key] & [items] so the call
 * site exposes only `(Int) -> Any`.
 */
internal class ChannelGridKey(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the list. Compose lazy lists throw on a duplicate key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
