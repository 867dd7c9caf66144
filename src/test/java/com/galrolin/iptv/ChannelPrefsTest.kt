/*
 * Checks ChannelPrefs against a fixed four-channel list in Robolectric's app context. apply gives
 * the order the list would show, and setSortMode, move, hide and unhide change what apply returns
 * next.
 */
package com.galrolin.iptv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChannelPrefs' rules the channel list rests on: sort modes, manual order, hiding and moving. */
@RunWith(RobolectricTestRunner::class)
class ChannelPrefsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Names in mixed case and b's missing number exercise both sort modes.
     */
    private val list = listOf(
        LiveStream("a", 3, "bravo", null, null, "1"),
        LiveStream("b", null, "Alpha", null, null, "1"),
        LiveStream("c", 2, "charlie", null, null, "1"),
        LiveStream("d", 1, "delta", null, null, "1"),
    )
    private fun ids() = ChannelPrefs.apply(ctx, list).map { it.streamId }

    @Test
    fun sortModesIgnoreCaseAndCountNoNumberAsZero() {
        // Number order counts b's null as 0: b (0), d (1), c (2), a (3).
        assertEquals(listOf("b", "d", "c", "a"), ids())
        ChannelPrefs.setSortMode(ctx, "name")
        // Name order ignores case: Alpha, bravo, charlie, delta.
        assertEquals(listOf("b", "a", "c", "d"), ids())
    }

    @Test
    fun movesStopAtTheEndsAndKeepHiddenChannelsOutOfTheManualOrder() {
        // b is already first, so moving it up leaves everything unchanged, including the mode.
        ChannelPrefs.move(ctx, list, "b", -1)
        assertEquals("a move past the top changes nothing", "num", ChannelPrefs.sortMode(ctx))
        ChannelPrefs.hide(ctx, "d")
        // A step of -5 stops at the top, putting a first, and switches the mode to manual; the
        // hidden d stays out of the result.
        ChannelPrefs.move(ctx, list, "a", -5)
        assertEquals("manual", ChannelPrefs.sortMode(ctx))
        assertEquals(listOf("a", "b", "c"), ids())
        // An unhidden channel is not in the saved order: it follows it, by number.
        ChannelPrefs.unhide(ctx, "d")
        assertEquals(listOf("a", "b", "c", "d"), ids())
        // An unknown id changes neither the order nor anything else.
        ChannelPrefs.move(ctx, list, "zz", 1)
        assertEquals(listOf("a", "b", "c", "d"), ids())
    }
}
