/*
 * Deletes a directory tree, swallowing any error, then bumps storageTick on the main dispatcher so
 * observers can refresh.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteDirAndRefresh(recDir: File, storageTick: MutableState<Int>) {
    try { recDir.deleteRecursively() } catch (_: Throwable) {}
    withContext(Dispatchers.Main) { storageTick.value++ }
}
