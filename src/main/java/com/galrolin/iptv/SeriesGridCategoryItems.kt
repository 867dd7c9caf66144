/*
 * Renders one entry of the series category list, chosen by index from items. It is marked selected
 * when its id equals selectedCategory and is labelled through CategoryPrefs for the "series"
 * section.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SeriesGridCategoryItems(private val items: List<Category>, private val selectedCategory: String?, private val onSelectCategory: (String) -> Unit, private val catMenuFor: MutableState<Category?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        val sel = selectedCategory == cat.id
        // Keyed on both the callback and the category, so a new lambda is built only when either
        // changes.
        val onSelect = remember(onSelectCategory, cat) { { onSelectCategory(cat.id) } }
        // Hide and rename both just store this category in catMenuFor and are remembered per
        // category.
        val onHide = remember(cat) { { catMenuFor.value = cat } }
        val onRename = remember(cat) { { catMenuFor.value = cat } }
        VodCategoryItem(cat, sel, onSelect, onHide, onRename, CategoryPrefs.labelOf("series", cat))
    }
}
