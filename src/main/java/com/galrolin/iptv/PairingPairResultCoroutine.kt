/*
 * Runs on the main thread from pairingPair; clears busy, and sets the no-playlist message only
 * when pairing failed without an unlock pending.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal suspend inline fun pairingPairResult(ok: Boolean, vm: MainViewModel, busy: MutableState<Boolean>, msg: MutableState<String>) {
	busy.value = false
	if (!ok && !vm.unlockNeeded) msg.value = "Noch keine Playlist hinterlegt. Auf der Website einrichten, dann erneut prüfen."
}
