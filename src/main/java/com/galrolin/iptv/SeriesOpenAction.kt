/*
 * Click action that passes the held series to onOpen.
 */
package com.galrolin.iptv

class SeriesOpenAction(private val onOpen: (SeriesStream) -> Unit, private val show: SeriesStream) : () -> Unit {
    override fun invoke() {
        onOpen(show)
    }
}
