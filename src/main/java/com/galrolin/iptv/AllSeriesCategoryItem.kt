/*
 * Draws the no-filter entry of the series category list. It is highlighted while selectedCategory
 * is null, and a click reports null.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

class AllSeriesCategoryItem(private val selectedCategory: String?, private val onSelectCategory: (String?) -> Unit, private val firstCatFocus: FocusRequester) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered per onSelectCategory, so recompositions reuse it.
        CategoryItem("Alle Serien", selectedCategory == null, remember(onSelectCategory) { { onSelectCategory(null) } }, focusRequester = firstCatFocus)
    }
}
