package com.galrolin.iptv

import android.content.Context

import java.io.File
import java.util.Locale

// Schlanker Geräte-Check für adaptiven Player-Vorlade-Puffer.
object DeviceCap {
    // Gesamtspeicher aus /proc/meminfo
    fun totalRamMb(): Long = memInfoMb("MemTotal")

    // CMA-Kernel-Reserve (DMA-Bereich für Video-Dekoder). 0 = nicht gemeldet -> nicht kappen.
    fun cmaTotalMb(): Long = memInfoMb("CmaTotal")

    // Freier interner Speicher in MB.
    fun freeStorageMb(ctx: Context): Long = try {
        // Bytes converted to MB. Any failure gives 0, which maxBufferSec treats as unreported.
        ctx.filesDir.usableSpace / (1024 * 1024)
    } catch (_: Exception) {
        0L
    }

    private fun memInfoMb(key: String): Long {
        return try {
            // The meminfo values are in kB. Non-digits are stripped and the rest divided by 1024,
            // e.g. "MemTotal: 3891200 kB" gives 3800 MB. A missing line or a read error gives 0.
            File("/proc/meminfo").readLines()
                .firstOrNull { it.startsWith(key) }
                ?.replace(Regex("[^0-9]"), "")
                ?.toLongOrNull()
                ?.div(1024) ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    // Live-Vorlade-Standard (Sekunden), skaliert nach Ressourcen:
    // RAM >= 3800 MB: 60s, RAM >= 1800 MB: 40s, sonst 20s.
    // Danach Kappung durch kleine CMA-Reserve (25s) und wenig freien Speicher (15s).
    fun maxBufferSec(ctx: Context): Int {
        val ram = totalRamMb()
        val cma = cmaTotalMb()
        val freeStorage = freeStorageMb(ctx)

        // 1. RAM-Basis
        var sec = when {
            ram >= 3800 -> 60   // großzügig
            ram >= 1800 -> 40   // mittel
            else -> 20          // Compact
        }
        // 2. CMA-Kappe: kleine DMA-Reserve (unter 256MB) -> kleinerer Puffer.
        //    0 = nicht gemeldet -> nicht kappen.
        if (cma in 1..255) {
            // For example, 4 GB RAM with 200 MB CMA yields 25 s.
            sec = minOf(sec, 25)
        }
        // 3. Wenig freier interner Speicher (< 512 MB frei) -> Puffer kappen.
        if (freeStorage in 1..511) {
            sec = minOf(sec, 15) // sehr niedriger Speicher: max 15 Sek
        }
        return sec
    }

    // Human-readable RAM (z.B. "4,0 GB" statt rohem MemTotal).
    fun ramText(): String {
        val mb = totalRamMb()
        // The German locale uses a decimal comma, e.g. 4096 MB gives "4,0 GB".
        return String.format(Locale.GERMAN, "%.1f GB", mb / 1024.0)
    }

    // Human-readable CMA.
    fun cmaText(): String {
        val mb = cmaTotalMb()
        return if (mb > 0) "$mb MB" else "nicht gemeldet"
    }

    // Human-readable freier Speicher.
    fun freeText(ctx: Context): String {
        val mb = freeStorageMb(ctx)
        return String.format(Locale.GERMAN, "%.1f GB", mb / 1024.0)
    }
}
