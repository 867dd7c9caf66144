package com.galrolin.iptv

/**
 * A VOD item to play: stream URL, title, resume key, start position
 * and whether playback should begin from the start.
 */
data class VodPlayback(
    val url: String,
    val title: String,
    val key: String,
    val startPosMs: Long = 0L,
    val fromStart: Boolean = false
)
