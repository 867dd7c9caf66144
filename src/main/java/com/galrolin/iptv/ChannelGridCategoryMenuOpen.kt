/*
 * Click handler that stores this category as the one whose menu is open.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class ChannelGridCategoryMenuOpen(
    private val cat: Category,
    private val catMenuFor: MutableState<Category?>
) : () -> Unit {
    override fun invoke() {
        catMenuFor.value = cat
    }
}
