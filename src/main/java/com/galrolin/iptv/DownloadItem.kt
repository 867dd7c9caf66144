package com.galrolin.iptv

/** Ein Film-/Episoden-Download; status: "running", "paused", "complete" oder "error". */
data class DownloadItem(
    val id: String,
    val title: String,
    val url: String,
    val fileName: String,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val status: String,
    val error: String? = null
) {
    /** Fortschritt in Prozent (0..100), 0 solange die Groesse unbekannt ist. */
    val progress: Int get() = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
}
