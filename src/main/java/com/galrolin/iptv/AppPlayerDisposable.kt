/*
 * Releases the player when the owning DisposableEffect is disposed.
 */
package com.galrolin.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AppPlayerDisposable(
    private val player: MutableState<RobustLivePlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at disposal time, and a null value skips the release.
        player.value?.release()
    }
}
