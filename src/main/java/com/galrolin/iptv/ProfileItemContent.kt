/*
 * Grid cell for the profile at index. A tap calls onSelected with that profile, and a long press
 * puts it into manageFor. Both actions are remembered per profile, so recompositions reuse them.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ProfileItemContent(
    private val items: List<Profile>,
    private val onSelected: (Profile) -> Unit,
    private val manageFor: MutableState<Profile?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val p = items[index]
        ProfileCard(p, onClick = remember(onSelected, p) { SelectProfileAction(onSelected, p) }, onLongPress = remember(p) { SetManageForAction(p, manageFor) })
    }
}
