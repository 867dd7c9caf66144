/*
 * Long-press action that, when invoked, stores its profile in the shared manageFor state.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal class SetManageForAction(
    private val p: Profile,
    private val manageFor: MutableState<Profile?>,
) : () -> Unit {
    override fun invoke() { manageFor.value = p }
}
