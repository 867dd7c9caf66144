/*
 * Click action that reports the held category's id through onSelectCategory.
 */
package com.galrolin.iptv

class CategorySelectAction(private val onSelectCategory: (String) -> Unit, private val cat: Category) : () -> Unit {
    override fun invoke() {
        onSelectCategory(cat.id)
    }
}
