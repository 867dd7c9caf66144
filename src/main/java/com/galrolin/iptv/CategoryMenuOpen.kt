package com.galrolin.iptv

import androidx.compose.runtime.MutableState

/**
 * Same effect as CategoryMenuAction: stores cat in catMenuFor.
 */
class CategoryMenuOpen(private val cat: Category, private val catMenuFor: MutableState<Category?>) : () -> Unit {
    override fun invoke() {
        catMenuFor.value = cat
    }
}
