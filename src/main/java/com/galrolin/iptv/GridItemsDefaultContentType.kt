/*
 * A content type function that returns null for every item.
 */
package com.galrolin.iptv

private object GridItemsDefaultContentType : (Any?) -> @kotlin.jvm.JvmSuppressWildcards Nothing? {
                            override fun invoke(item: Any?) = null
                        }
