package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * One item in the category list of [ChannelGrid].
 *
 * Handlers and app state are constructor inputs.
 * fun invoke(LazyItemScope, Int) CALL syntax is preserved via operator fun invoke.
 */
internal class CategoryGridItem(
  private val items: List<Category>,
  private val selectedCategory: String?,
  private val onSelectCategory: (String?) -> Unit,
  private val compact: Boolean,
  private val favModeState: MutableState<Boolean>,
  private val focusListTickState: MutableState<Int>,
  private val catMenuForState: MutableState<Category?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index comes from the lazy list and must be below items.size, or this throws. Each call
    // builds fresh handler objects bound to this category.
    val c = items[index]
    // A row is selected when selectedCategory equals its id. The label is looked up under the
    // "live" key.
    CategoryItem(
      label = CategoryPrefs.labelOf("live", c),
      selected = selectedCategory == c.id,
      onClick = ChannelGridCategorySelect(
        cat = c,
        onSelectCategory = onSelectCategory,
        favMode = favModeState,
        focusListTick = focusListTickState,
      ),
      // Opens the menu for this category.
      onMenu = CategoryMenuAction(
        cat = c,
        catMenuFor = catMenuForState,
      ),
      compact = compact,
    )
  }
}
