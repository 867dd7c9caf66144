/*
 * Deletes one file, ignoring both its result and any error, then increments storageTick on the
 * main dispatcher.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteFileAndRefresh(file: File, storageTick: MutableState<Int>) {
    try { file.delete() } catch (_: Throwable) {}
    withContext(Dispatchers.Main) { storageTick.value++ }
}
