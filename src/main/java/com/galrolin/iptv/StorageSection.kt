/*
 * Places StorageSectionContent under the "Speicher & Cache" heading. It passes the nullable cache
 * directory, the logo and download directories and the shared storageTick through unchanged, so
 * both clear buttons bump the same counter.
 */
package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

class StorageSection(
    private val cacheDir: File?,
    private val logoDir: File,
    private val dlDir: File,
    private val storageTick: MutableState<Int>
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        Section("Speicher & Cache") {
            StorageSectionContent(cacheDir, logoDir, dlDir, storageTick)()
        }
    }
}
