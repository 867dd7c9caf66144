/*
 * Key function that returns null for every item it is given.
 */
package com.galrolin.iptv

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
