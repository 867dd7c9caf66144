/*
 * Category record that Gson fills from the category_id, category_name and optional parent_id JSON
 * keys.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category_id") val id: String,
    @SerializedName("category_name") val name: String,
    @SerializedName("parent_id") val parentId: String? = null
)
