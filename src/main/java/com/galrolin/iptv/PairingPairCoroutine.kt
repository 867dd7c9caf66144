/*
 * Pairs through vm.pairAndLoad, sending a null password as empty, logs the result, then hands it
 * to pairingPairResult on the main thread.
 */
package com.galrolin.iptv

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun pairingPair(vm: MainViewModel, playerId: String, pairingPw: String?, busy: MutableState<Boolean>, msg: MutableState<String>) {
	val ok = vm.pairAndLoad(playerId, pairingPw.orEmpty())
	Log.d("GalrolinIPTV", "pairAndLoad Ergebnis: $ok")
	withContext(Dispatchers.Main) {
		pairingPairResult(ok, vm, busy, msg)
	}
}
