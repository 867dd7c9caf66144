/*
 * Samples a small downscaled frame from the texture view near the end of playback and calls the
 * callback once two consecutive samples are both dark and nearly unchanged. run() is a suspending
 * loop that must run inside a coroutine, while stop() sets a volatile flag the loop checks and
 * recycles the retained frame. analyze() reduces each frame to mean luma and mean per-channel
 * change against the previous frame, both on a 0..1 scale. The callback fires at most once per
 * instance, because fired is never reset.
 */
package com.galrolin.iptv

import android.graphics.Bitmap
import android.view.TextureView

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

// Heuristische Credits-Erkennung: samplet das TextureView-Bitmap alle SAMPLE_INTERVAL_MS und erkennt
// "Abspann-Ruhe" (sehr dunkel = <Avg-Luma 0.16, und fast kein Delta zum letzten Sample < 0.12) REQUIRED_STREAK
// Mal hintereinander -> onCreditsDetected(). Laeuft nur in den letzten ACTIVE_WINDOW_MS vor Ende.
class CreditsWatcher(
    private val textureView: TextureView,
    private val player: ExoPlayer,
    private val onCreditsDetected: () -> Unit,
) {
    @Volatile private var stopped = false
    private var prev: Bitmap? = null
    private var streak = 0
    private var fired = false

    suspend fun run() {
        if (stopped) return
        delay(SAMPLE_INTERVAL_MS)
        while (!stopped && !fired) {
            val duration = player.duration
            val position = player.currentPosition
            // An unknown or non-positive duration counts as infinite time left, so nothing is
            // sampled; e.g. duration 3,600,000 and position 3,450,000 leave 150,000 ms, inside the
            // 180,000 ms window.
            val remaining = if (duration > 0) duration - position else Long.MAX_VALUE
            if (remaining <= ACTIVE_WINDOW_MS) {
                // If grabbing the frame fails, this tick is skipped without touching the streak.
                val bmp = try { textureView.getBitmap(SAMPLE_W, SAMPLE_H) } catch (_: Exception) { null }
                if (bmp != null) {
                    val (luma, delta) = analyze(bmp, prev)
                    // altes Bitmap freigeben
                    prev?.recycle()
                    // The newest frame is kept only as the baseline for the next delta.
                    prev = bmp

                    val isDark = luma < DARK_THRESHOLD
                    val isQuiet = delta < QUIET_THRESHOLD
                    if (isDark && isQuiet) {
                        streak++
                        if (streak >= REQUIRED_STREAK && !fired) {
                            fired = true
                            onCreditsDetected()
                            break
                        }
                    } else {
                        // Any frame failing either test restarts the count, so the two required
                        // hits must be back-to-back samples.
                        streak = 0
                    }
                }
            }
            if (stopped) break
            delay(SAMPLE_INTERVAL_MS)
        }
    }

    fun stop() {
        stopped = true
        prev?.recycle()
        prev = null
    }

    private fun analyze(bmp: Bitmap, prevBmp: Bitmap?): Pair<Float, Float> {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        var lumaSum = 0.0
        for (p in pixels) {
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            lumaSum += 0.299 * r + 0.587 * g + 0.114 * b
        }
        // A uniform grey of 128 gives about 0.50, and the 0.16 limit is about an average of 41.
        val luma = ((lumaSum / (pixels.size * 255.0))).toFloat()

        if (prevBmp == null || prevBmp.width != w || prevBmp.height != h) {
            return luma to 1f // erstes Sample: kein Delta -> nicht "quiet"
        }
        val prevPx = IntArray(w * h)
        prevBmp.getPixels(prevPx, 0, w, 0, 0, w, h)
        var deltaSum = 0.0
        for (i in pixels.indices) {
            val a = pixels[i]; val b = prevPx[i]
            deltaSum += kotlin.math.abs(((a shr 16) and 0xff) - ((b shr 16) and 0xff)) +
                kotlin.math.abs(((a shr 8) and 0xff) - ((b shr 8) and 0xff)) +
                kotlin.math.abs((a and 0xff) - (b and 0xff))
        }
        // Identical frames give 0, and a full black-to-white flip gives 1.
        val delta = (deltaSum / (pixels.size * 3 * 255.0)).toFloat()
        return luma to delta
    }

    private companion object {
        const val SAMPLE_W = 48
        const val SAMPLE_H = 27
        const val SAMPLE_INTERVAL_MS = 2500L
        const val ACTIVE_WINDOW_MS = 180_000L
        const val DARK_THRESHOLD = 0.16f
        const val QUIET_THRESHOLD = 0.12f
        const val REQUIRED_STREAK = 2
    }
}
