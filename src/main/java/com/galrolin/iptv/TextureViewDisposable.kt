/*
 * When its Compose effect is disposed, detaches the current TextureView from the player.
 */
package com.galrolin.iptv

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class TextureViewDisposable(
    private val textureView: MutableState<TextureView?>,
    private val player: ExoPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        // The view is read at dispose time, so it clears whichever view is set then; if either the
        // view or the player is null, nothing happens.
        val tv = textureView.value
        if (tv != null && player != null) player.clearVideoTextureView(tv)
    }
}
