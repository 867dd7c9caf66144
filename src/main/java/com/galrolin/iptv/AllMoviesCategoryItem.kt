/*
 * Renders the entry that means no category filter: it is selected while the selected category is
 * null, and a click reports null.
 */
package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
fun AllMoviesCategoryItem(selectedCategory: String?, onSelectCategory: (String?) -> Unit, firstCatFocus: FocusRequester) {
    CategoryItem(label = "Alle Filme", selected = selectedCategory == null, onClick = { onSelectCategory(null) }, focusRequester = firstCatFocus)
}
