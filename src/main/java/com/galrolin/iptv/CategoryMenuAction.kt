/*
 * Click action that opens the category menu by storing its category in the shared catMenuFor
 * state.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class CategoryMenuAction(private val cat: Category, private val catMenuFor: MutableState<Category?>) : () -> Unit {
    override fun invoke() {
        catMenuFor.value = cat
    }
}
