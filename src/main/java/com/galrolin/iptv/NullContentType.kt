/*
 * Provides a content-type function that ignores its argument and returns null for every item.
 */
package com.galrolin.iptv

val NullContentType = { _: Any -> null }
