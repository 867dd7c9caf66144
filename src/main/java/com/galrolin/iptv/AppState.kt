/*
 * Sealed screen states: loading, login required, loaded categories with their channels, or an
 * error message.
 */
package com.galrolin.iptv

sealed class AppState {
    object Loading : AppState()
    object NeedsLogin : AppState()
    data class Ready(val categories: List<Category>, val channels: List<LiveStream>) : AppState()
    data class Error(val message: String) : AppState()
}
