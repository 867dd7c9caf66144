/*
 * Tries vm.unlockLine with the password, logs the result, then switches to the main thread so
 * pairingUnlockResult can update unlockBusy and msg.
 */
package com.galrolin.iptv

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun pairingUnlock(vm: MainViewModel, pw: String, unlockBusy: MutableState<Boolean>, msg: MutableState<String>) {
	val ok = vm.unlockLine(pw)
	Log.d("GalrolinIPTV", "unlockLine Ergebnis: $ok")
	withContext(Dispatchers.Main) {
		pairingUnlockResult(ok, vm, unlockBusy, msg)
	}
}
