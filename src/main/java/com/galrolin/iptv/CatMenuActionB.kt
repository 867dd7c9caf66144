package com.galrolin.iptv

import androidx.compose.runtime.MutableState

/**
 * Same effect as CatMenuActionA: stores cat in catMenuFor.
 */
class CatMenuActionB(private val cat: Category, private val catMenuFor: MutableState<Category?>) : () -> Unit {
    override fun invoke() {
        catMenuFor.value = cat
    }
}
