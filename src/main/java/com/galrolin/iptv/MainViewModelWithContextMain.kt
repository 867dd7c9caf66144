package com.galrolin.iptv

/** Fuehrt den Block auf dem Main-Thread aus. */
internal suspend fun <T> MainViewModel.withContextMain(block: () -> T): T = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { block() }
