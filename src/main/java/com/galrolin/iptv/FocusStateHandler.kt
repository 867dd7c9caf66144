/*
 * Focus callback that mirrors FocusState.isFocused into the given MutableState on every focus
 * change.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class FocusStateHandler(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
