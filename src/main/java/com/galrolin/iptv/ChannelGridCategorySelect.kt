/*
 * Click handler that selects one category by its id and passes favorite mode false to
 * channelGridCategoryClicked, along with the shared state.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class ChannelGridCategorySelect(
    private val cat: Category,
    private val onSelectCategory: (String?) -> Unit,
    private val favMode: MutableState<Boolean>,
    private val focusListTick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        channelGridCategoryClicked(onSelectCategory, favMode, focusListTick, cat.id, false)
    }
}
