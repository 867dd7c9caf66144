/*
 * When its Compose effect is disposed, shows the system bars again and stops keeping the screen
 * on.
 */
package com.galrolin.iptv

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class SystemBarsDisposable(private val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        setSystemBarsHidden(ctx, false)
        keepScreenOn(ctx, false)
    }
}
