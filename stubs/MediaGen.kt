// Stand-in for the provider's media and TMDb's images: generates, in code, the bodies behind the stream
// paths (MPEG-TS with PAT/PMT/PCR and PES packets of silent MPEG-1 Layer III frames, plain MP3 frames,
// HLS playlists of such TS segments) and a plain placeholder PNG. Every byte of a body is computed from
// its offset, so any HTTP Range can be served without building the whole file.
package com.galrolin.iptv.stubs

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.max
import kotlin.math.min

object MediaGen {
    /** MPEG-1 Layer III, 32 kbit/s, 48 kHz, mono, no CRC: 96 bytes = 1152 samples = 24 ms; zero side info = silence. */
    private const val FRAME = 96
    private val SILENT = ByteArray(FRAME).also { it[0] = -1; it[1] = 0xFB.toByte(); it[2] = 0x14; it[3] = 0xC0.toByte() }

    /** A TS "group": PAT, PMT and one PES of 8 frames (192 ms) in 5 packets; 7 packets of 188 bytes. */
    private const val GROUP_MS = 192L
    const val GROUP_BYTES = 7L * 188
    private const val PTS_PER_GROUP = GROUP_MS * 90
    /** An HLS segment is 32 groups = 6.144 s. */
    const val SEGMENT_GROUPS = 32L
    const val SEGMENT_MS = SEGMENT_GROUPS * GROUP_MS
    private const val PID_PMT = 0x1000
    private const val PID_AUDIO = 0x100

    fun groupsFor(seconds: Long) = (seconds * 1000 + GROUP_MS - 1) / GROUP_MS
    fun groupAt(epochMs: Long) = epochMs / GROUP_MS
    fun mp3Size(seconds: Long) = (seconds * 1000 + 23) / 24 * FRAME

    /** Bytes [from, to] of the MP3 stream. */
    fun writeMp3(out: OutputStream, from: Long, to: Long) {
        var pos = from
        while (pos <= to) {
            val o = (pos % FRAME).toInt()
            val n = min(FRAME - o.toLong(), to - pos + 1).toInt()
            out.write(SILENT, o, n); pos += n
        }
    }

    /** Bytes [from, to] of a TS made of [count] groups starting at absolute group [g0] (its clock). */
    fun writeTs(out: OutputStream, g0: Long, count: Long, from: Long, to: Long) {
        val buf = ByteArray(GROUP_BYTES.toInt())
        var g = from / GROUP_BYTES
        while (g < count && g * GROUP_BYTES <= to) {
            group(g0 + g, buf)
            val start = g * GROUP_BYTES
            val a = max(from - start, 0L).toInt()
            val b = min(to - start, GROUP_BYTES - 1).toInt()
            out.write(buf, a, b - a + 1)
            g++
        }
    }

    private fun group(abs: Long, b: ByteArray) {
        b.fill(0xFF.toByte())
        val cc = (abs and 15).toInt()
        // PAT: program 1 -> PMT pid
        psi(b, 0, 0, cc, byteArrayOf(0x00, 0xB0.toByte(), 13, 0x00, 0x01, 0xC1.toByte(), 0, 0,
            0x00, 0x01, (0xE0 or (PID_PMT shr 8)).toByte(), PID_PMT.toByte()))
        // PMT: PCR on the audio pid, one stream of type 0x03 (MPEG-1 audio)
        psi(b, 188, PID_PMT, cc, byteArrayOf(0x02, 0xB0.toByte(), 18, 0x00, 0x01, 0xC1.toByte(), 0, 0,
            (0xE0 or (PID_AUDIO shr 8)).toByte(), PID_AUDIO.toByte(), 0xF0.toByte(), 0,
            0x03, (0xE0 or (PID_AUDIO shr 8)).toByte(), PID_AUDIO.toByte(), 0xF0.toByte(), 0))
        // PES: 14 header bytes + 8 frames = 782 bytes = 176 + 3 * 184 + 54
        val pes = ByteArray(14 + 8 * FRAME)
        val pts = (abs * PTS_PER_GROUP + 9000) and 0x1FFFFFFFFL
        pes[2] = 1; pes[3] = 0xC0.toByte(); pes[4] = ((pes.size - 6) shr 8).toByte(); pes[5] = (pes.size - 6).toByte()
        pes[6] = 0x80.toByte(); pes[7] = 0x80.toByte(); pes[8] = 5
        pes[9] = (0x21L or ((pts shr 29) and 0x0E)).toByte(); pes[10] = (pts shr 22).toByte()
        pes[11] = (((pts shr 14) and 0xFE) or 1).toByte(); pes[12] = (pts shr 7).toByte(); pes[13] = (((pts shl 1) and 0xFE) or 1).toByte()
        for (f in 0 until 8) System.arraycopy(SILENT, 0, pes, 14 + f * FRAME, FRAME)
        val pcr = (abs * PTS_PER_GROUP) and 0x1FFFFFFFFL
        val pcrAf = byteArrayOf(7, 0x50, (pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(),
            (pcr shr 1).toByte(), (((pcr and 1) shl 7) or 0x7E).toByte(), 0)
        val stuffAf = ByteArray(130).also { it.fill(0xFF.toByte()); it[0] = 129.toByte(); it[1] = 0 }
        var p = 0
        for (i in 0 until 5) {
            val af = when (i) { 0 -> pcrAf; 4 -> stuffAf; else -> null }
            val n = 184 - (af?.size ?: 0)
            val o = 376 + i * 188
            header(b, o, PID_AUDIO, i == 0, af != null, (abs * 5 + i).toInt() and 15)
            af?.copyInto(b, o + 4)
            System.arraycopy(pes, p, b, o + 4 + (af?.size ?: 0), n); p += n
        }
    }

    private fun header(b: ByteArray, o: Int, pid: Int, start: Boolean, af: Boolean, cc: Int) {
        b[o] = 0x47; b[o + 1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte(); b[o + 2] = pid.toByte()
        b[o + 3] = ((if (af) 0x30 else 0x10) or cc).toByte()
    }

    private fun psi(b: ByteArray, o: Int, pid: Int, cc: Int, section: ByteArray) {
        header(b, o, pid, true, false, cc)
        b[o + 4] = 0 // pointer field
        section.copyInto(b, o + 5)
        var c = -1 // CRC-32/MPEG-2
        for (x in section) { c = c xor ((x.toInt() and 0xFF) shl 24); repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 } }
        for (k in 0 until 4) b[o + 5 + section.size + k] = (c ushr (24 - 8 * k)).toByte()
    }

    /** HLS media playlist over segments [first, first + count) of one channel; [endList] for a closed (VOD) list. */
    fun playlist(segBase: String, first: Long, count: Long, endList: Boolean): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        if (endList) append("#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (s in first until first + count) append("#EXTINF:${SEGMENT_MS / 1000.0},\n$segBase/$s.ts\n")
        if (endList) append("#EXT-X-ENDLIST\n")
    }

    /** A plain RGB PNG of one colour with a darker frame. */
    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val raw = ByteArray((w * 3 + 1) * h)
        for (y in 0 until h) for (x in 0 until w) {
            val edge = x < 4 || y < 4 || x >= w - 4 || y >= h - 4
            val c = if (edge) (rgb shr 1) and 0x7F7F7F else rgb
            val o = y * (w * 3 + 1) + 1 + x * 3
            raw[o] = (c shr 16).toByte(); raw[o + 1] = (c shr 8).toByte(); raw[o + 2] = c.toByte()
        }
        val z = Deflater().run { setInput(raw); finish(); val o = ByteArrayOutputStream(); val t = ByteArray(8192)
            while (!finished()) o.write(t, 0, deflate(t)); end(); o.toByteArray() }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray()
            out.write(int4(data.size)); out.write(t); out.write(data)
            out.write(int4(CRC32().run { update(t); update(data); value.toInt() }))
        }
        chunk("IHDR", int4(w) + int4(h) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", z)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int4(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
