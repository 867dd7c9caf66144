/*
 * Draws the movie category at the given index, marked selected when its id equals the selected id.
 */
package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CategoryListItem(
                                      index: Int,
                                      movieCategories: List<Category>,
                                      selectedCategory: String?,
                                      onSelectCategory: (String?) -> Unit,
                                      catMenuFor: MutableState<Category?>,
                                  ) {
    // The index must lie within movieCategories, or the list access throws
    // IndexOutOfBoundsException.
    val category = movieCategories[index]
    // Long press and the menu action both store this category in the shared catMenuFor state,
    // while a click reports only the category id.
    VodCategoryItem(cat = category, selected = selectedCategory == category.id, onClick = { onSelectCategory(category.id) }, onLongPress = { catMenuFor.value = category }, onMenu = { catMenuFor.value = category }, label = CategoryPrefs.labelOf("movies", category))
}
