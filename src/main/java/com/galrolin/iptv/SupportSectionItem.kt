/*
 * Renders a support section, as a composable lazy-list item, with a contact label and two buttons
 * that open an email link and a web panel through ACTION_VIEW intents. Each click launches the
 * start on the passed coroutine scope and wraps it in runCatching, so a failure such as no app
 * handling the link is swallowed instead of crashing.
 */
package com.galrolin.iptv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SupportSectionItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val panelUrl: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Section("Support") {
        Text("Kontakt:", color = TxtDim, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        BtnSmall("support@provider.example") {
            // The mailto URI leaves composing the message to whichever mail app resolves it.
            scope.launch { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@provider.example"))) } }
        }
        BtnSmall("panel.provider.example") {
            // Falls back to the default panel address when no URL is configured
            scope.launch { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(panelUrl.ifBlank { "https://panel.provider.example" }))) } }
        }
    }
    }
}
