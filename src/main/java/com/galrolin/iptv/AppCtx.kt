package com.galrolin.iptv

import android.content.Context

/**
 * Application-context holder so that helper objects (CategoryPrefs…) can read
 * active profile state without forcing every caller to pass a Context
 * explicitly. Always holds the application Context — never an Activity — to
 * avoid leaks.
 */
object AppCtx {
    /**
     * Volatile, so a context set on one thread is seen by readers on other threads; it is null
     * until set runs.
     */
    @Volatile private var appContext: Context? = null
    fun set(ctx: Context) { appContext = ctx.applicationContext }
    fun get(): Context? = appContext
}
