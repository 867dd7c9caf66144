/*
 * Clears unlockBusy; on failure shows the wrong-password text when vm.unlockError is non-empty,
 * otherwise a generic one.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal suspend inline fun pairingUnlockResult(ok: Boolean, vm: MainViewModel, unlockBusy: MutableState<Boolean>, msg: MutableState<String>) {
	unlockBusy.value = false
	if (!ok) msg.value = if (vm.unlockError.isNotEmpty()) "Passwort falsch oder ungültig — Line bleibt verschlüsselt." else "Entsperren fehlgeschlagen."
}
