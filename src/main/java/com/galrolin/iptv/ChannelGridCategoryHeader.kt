/*
 * Renders the two fixed entries at the top of a lazy category list, "Alle Kanäle" and the
 * favorites entry, followed by an 8 dp gap. Both send clicks through channelGridCategoryClicked
 * with a null category and differ only in the favorite flag. Their highlight comes from the shared
 * selectedCategory and favMode state.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChannelGridCategoryHeader(
    private val selectedCategory: String?,
    private val onSelectCategory: (String?) -> Unit,
    private val compact: Boolean,
    private val vm: MainViewModel,
    private val favMode: MutableState<Boolean>,
    private val focusListTick: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Highlighted only when no category is chosen and favorite mode is off.
        val allChannels = selectedCategory == null && !favMode.value
        CategoryItem(
            "Alle Kanäle", allChannels,
            onClick = {
                channelGridCategoryClicked(onSelectCategory, favMode, focusListTick, null, false)
            },
            compact = compact
        )
        val favCount = vm.favorites.size
        // Highlighted whenever favorite mode is on, whatever selectedCategory holds.
        CategoryItem(
            "Favoriten ($favCount)", favMode.value,
            onClick = { channelGridCategoryClicked(onSelectCategory, favMode, focusListTick, null, true) },
            compact = compact
        )
        Spacer(Modifier.height(8.dp))
    }
}
