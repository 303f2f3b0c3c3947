package com.norlelio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * One continuous recording stored as several MP4 segment files ("partNN.mp4").
 *
 * Each segment muxer is opened from the MediaFormats the codecs emitted, and
 * every segment re-bases PTS to 0 at its first video sample so each file plays
 * from the start on its own.
 *
 * All public methods lock on [lock], since they may be called from several threads.
 */
object SegmentMuxer {
    private const val TAG = "NorleLioRec"
    /**
     * 64 * 1024 = 65536 bytes. A sample that would push the held total past this is dropped and
     * counted, not queued.
     */
    private const val HELD_AUDIO_MAX = 64 * 1024   // bound on audio bytes held while no segment clock exists

    private val lock = Any()

    private var dir: File? = null
    private var wantAudio = false
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null

    @Volatile var segmentIndex = 0  // number of the CURRENT segment (1-based)
        private set
    private var muxer: MediaMuxer? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var open = false

    /** Presentation-time origin of the current segment, and stats. */
    private var originUs = -1L
    @Volatile var bytes = 0L; private set
    @Volatile var videoFrames = 0; private set
    @Volatile var audioFrames = 0; private set
    @Volatile var droppedAudio = 0; private set
    @Volatile var lastFile = ""; private set
    @Volatile var lastError = ""

    /** One held audio sample: data, absolute presentation time, codec flags. */
    private class Held(val data: ByteArray, val ptsUs: Long, val flags: Int)

    /** Audio that arrived before a segment could start (held, bounded). */
    private val heldAudio = ArrayList<Held>()
    private var heldAudioBytes = 0

    /**
     * Resets all state for a new recording. The segment number restarts, so the next open writes
     * part01.mp4 again.
     */
    fun begin(outDir: File, audioWanted: Boolean) = synchronized(lock) {
        dir = outDir
        wantAudio = audioWanted
        videoTrack = -1; audioTrack = -1
        videoFormat = null; audioFormat = null
        segmentIndex = 0
        bytes = 0; videoFrames = 0; audioFrames = 0; droppedAudio = 0
        originUs = -1
        open = false
        lastError = ""
        heldAudio.clear(); heldAudioBytes = 0
    }

    val isOpen: Boolean get() = synchronized(lock) { open }
    fun hasAudioTrack(): Boolean = synchronized(lock) { audioTrack >= 0 }
    fun publishVideoFormat(fmt: MediaFormat) = synchronized(lock) {
        // The first format wins. Later publishes are ignored until begin() clears it.
        if (videoFormat == null) videoFormat = fmt
    }

    fun publishAudioFormat(fmt: MediaFormat) = synchronized(lock) {
        if (audioFormat == null) audioFormat = fmt
    }

    /** Open segment #1 once the video format (and audio format, if expected) arrived. */
    fun maybeOpen(): Boolean = synchronized(lock) {
        if (open) return true
        if (videoFormat == null) return false
        if (wantAudio && audioFormat == null) return false   // keep waiting
        return openLocked()
    }

    /** Audio format never arrived: start video-only. */
    fun dropAudioAndOpen(): Boolean = synchronized(lock) {
        if (open) return true
        // Returns false without opening when audio was never wanted; maybeOpen() covers that case.
        if (!wantAudio) return false
        wantAudio = false
        // Held samples can never be written without an audio track, so they count as dropped.
        droppedAudio += heldAudio.size
        heldAudio.clear(); heldAudioBytes = 0
        if (lastError.isEmpty()) lastError = "audio-timeout"
        Log.w(TAG, "audio format never arrived — opening video-only")
        return openLocked()
    }

    /**
     * Write one video sample; with [roll] the current segment is closed and a
     * new one opened first, so the sample becomes the first write of a fresh
     * file and re-bases its clock there.
     */
    fun writeVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo, roll: Boolean): Boolean =
        synchronized(lock) {
            if (roll && open) {
                closeLocked()
                // If the new segment fails to open, the state stays closed and this and every
                // later write returns false.
                if (!openLocked()) return false
            }
            if (!open || videoTrack < 0) return false
            // openLocked() resets originUs to -1, so after a roll this sample becomes time 0 of
            // the new file.
            val firstOfSegment = originUs < 0   // first video sample of this segment sets time-0
            if (firstOfSegment) originUs = info.presentationTimeUs
            // Audio held before the segment clock existed is flushed after the
            // first video write of the segment.
            val wrote = writeLocked(videoTrack, buf, info)
            if (wrote) videoFrames++
            if (firstOfSegment) flushHeldAudioLocked()
            return wrote
        }

    /** Write one audio sample.
     *
     *  Samples that arrive while no segment clock exists yet are parked in the
     *  bounded hold queue instead of being thrown away. */
    fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo): Boolean = synchronized(lock) {
        // Audio waits here until a segment is open and its first video sample has set the origin.
        if (!open || originUs < 0) {
            holdAudioLocked(buf, info)
            return false
        }
        // Writing such a sample would give it a negative segment time. For example, origin
        // 5_000_000 and sample 4_990_000 would give -10_000.
        if (audioTrack < 0 || info.presentationTimeUs < originUs) {
            // No audio track, or the sample predates the current segment's origin.
            droppedAudio++
            return false
        }
        val wrote = writeLocked(audioTrack, buf, info)
        if (wrote) audioFrames++
        wrote
    }

    fun finish() = synchronized(lock) { closeLocked() }

    private fun holdAudioLocked(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (!wantAudio || heldAudioBytes + info.size > HELD_AUDIO_MAX) {
            droppedAudio++
            return
        }
        // The sample is copied out, so the held entry no longer depends on buf. This moves buf's
        // position to its limit.
        val bs = ByteArray(info.size)
        (buf as Buffer).position(info.offset); (buf as Buffer).limit(info.offset + info.size)
        buf.get(bs)
        heldAudio.add(Held(bs, info.presentationTimeUs, info.flags))
        heldAudioBytes += info.size
    }

    /** Flush held audio into the freshly opened segment (chronological, rebased
     *  against the segment's own origin; samples older than the origin are
     *  dropped). */
    private fun flushHeldAudioLocked() {
        if (heldAudio.isEmpty()) return
        val track = audioTrack
        if (track < 0) { droppedAudio += heldAudio.size; heldAudio.clear(); heldAudioBytes = 0; return }
        val info = MediaCodec.BufferInfo()
        var flushed = 0
        for (h in heldAudio) {
            if (h.ptsUs < originUs) { droppedAudio++; continue }   // predates the segment
            // The offset is 0 because the held bytes are wrapped as a whole array.
            info.set(0, h.data.size, h.ptsUs, h.flags)
            if (writeLocked(track, ByteBuffer.wrap(h.data), info)) { audioFrames++; flushed++ }
        }
        Log.i(TAG, "flushed $flushed held audio samples (${heldAudio.size - flushed} predated the segment origin)")
        heldAudio.clear(); heldAudioBytes = 0
    }

    private fun openLocked(): Boolean {
        val vf = videoFormat ?: return false
        var made: MediaMuxer? = null
        return try {
            // The number is consumed even when opening fails, so a retry writes the next partNN
            // name. %02d gives part01, and part100 past 99.
            segmentIndex++
            val f = File(dir, "part%02d.mp4".format(segmentIndex))
            val mux = MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { made = it }
            videoTrack = mux.addTrack(vf)
            audioTrack = if (wantAudio) audioFormat?.let { mux.addTrack(it) } ?: -1 else -1
            // MediaMuxer only accepts addTrack before start(), so every track must be added above.
            mux.start()
            muxer = mux
            open = true
            originUs = -1
            lastFile = f.absolutePath
            Log.i(TAG, "segment $segmentIndex open: ${f.name} (video track $videoTrack, audio track $audioTrack)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "openSegment failed: ${e.message}", e)
            lastError = "segment-open:${e.message}"
            // The muxer made before the failure is freed, closing its output file.
            try { made?.release() } catch (_: Exception) {}
            open = false
            false
        }
    }

    private fun closeLocked() {
        val mux = muxer ?: return
        // The muxer is cleared before stop(), so a failing stop is never retried and a second
        // close returns early.
        muxer = null
        open = false
        try {
            mux.stop()
        } catch (e: Exception) {
            Log.e(TAG, "muxer stop failed: ${e.message}", e)
            // Only the first error is kept.
            if (lastError.isEmpty()) lastError = "muxer-stop:${e.message}"
        }
        try {
            mux.release()
        } catch (e: Exception) {
            // Release failures are ignored.
        }
        // Integer division gives whole megabytes, so 2_500_000 bytes shows as 2. The byte and
        // frame totals span all segments since begin().
        Log.i(TAG, "segment $segmentIndex closed: $lastFile (${bytes / 1000000} MB, $videoFrames video / $audioFrames audio samples)")
    }

    /** Rebase PTS to the segment-local timeline and write; the caller's PTS is restored afterwards. */
    private fun writeLocked(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
        val savedPts = info.presentationTimeUs
        return try {
            // For example, 5_040_000 - 5_000_000 gives 40_000 µs within the segment.
            info.presentationTimeUs = savedPts - originUs
            (buf as Buffer).position(info.offset)
            (buf as Buffer).limit(info.offset + info.size)
            muxer!!.writeSampleData(track, buf, info)
            bytes += info.size
            true
        } catch (e: Exception) {
            Log.e(TAG, "writeSampleData failed: ${e.message}")
            lastError = "write-failed:${e.message}"
            false
        } finally {
            // The caller's PTS is restored even when the write throws.
            info.presentationTimeUs = savedPts
        }
    }
}
