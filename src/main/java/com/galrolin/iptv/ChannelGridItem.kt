package com.galrolin.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * One item in the channel list of [ChannelGrid] (a channel row).
 *
 * Packing the handler inputs here keeps the call as `channelGridItem(scope, index)`.
 */
internal class ChannelGridItem(
  private val items: List<LiveStream>,
  private val vm: MainViewModel,
  private val appCtx: Context,
  private val onPlay: (LiveStream) -> Unit,
  private val shown: List<LiveStream>,
  private val firstRowFocus: FocusRequester,
  private val compact: Boolean,
  private val playGateForState: MutableState<LiveStream?>,
  private val channelMenuForState: MutableState<LiveStream?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must be below items.size, or this throws.
    val s = items[index]
    // Favorite state is read from vm.favorites by streamId on each composition.
    val fav = s.streamId in vm.favorites
    // Focus is matched by streamId, not by position. Any row whose streamId equals the first entry
    // of shown gets firstRowFocus. If shown is empty, indexOfFirst returns -1 and no row gets it.
    ChannelRow(
      channel = s,
      isFav = fav,
      onPlay = ChannelGridPlayGate(
        appCtx = appCtx,
        ch = s,
        onPlay = onPlay,
        playGateFor = playGateForState,
      ),
      onToggleFav = ChannelGridFavoriteToggle(
        vm = vm,
        ch = s,
      ),
      vm = vm,
      onShowMenu = ChannelGridChannelMenuOpen(
        ch = s,
        channelMenuFor = channelMenuForState,
      ),
      onMenuKey = ChannelGridChannelMenuKeyOpen(
        ch = s,
        channelMenuFor = channelMenuForState,
      ),
      // Only the first channel of the shown list gets the requester.
      focusRequester = if (shown.indexOfFirst { it.streamId == s.streamId } == 0) firstRowFocus else null,
      compact = compact,
    )
  }
}
