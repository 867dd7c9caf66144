/*
 * Detaches a lifecycle observer when the DisposableEffect that returns this object leaves
 * composition or restarts.
 */
package com.galrolin.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppObserverDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner makes disposal do nothing.
        owner?.lifecycle?.removeObserver(observer)
    }
}
