package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsCacheSection(
    private val ctx: Context,
    private val bufferSec: MutableState<Int>
) {
    /**
     * Shows SettingsBufferContent with the shared buffer state under the "Cache & Gerät" heading.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Section("Cache & Gerät") {
            SettingsBufferContent(ctx, bufferSec)()
        }
    }
}
