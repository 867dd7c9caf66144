/*
 * Maps a grid index to a span by calling the span function on the item at that index, with the
 * given span scope as receiver.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemSpanProvider(val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan, val items: List<Any?>) :
                            (LazyGridItemSpanScope, Int) -> GridItemSpan {
                            override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
                        }
