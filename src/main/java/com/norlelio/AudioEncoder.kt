package com.norlelio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * REC-time AAC-LC encoder. Feeds the audio track of SegmentMuxer from its own
 * feeder and drain threads.
 *
 * Shape:
 *   push(chunk)   — non-blocking enqueue of a float-stereo chunk + how many
 *                   leading frames are silence pre-padding.
 *   feeder thread — pulls chunks, downmixes stereo→mono, converts float→16-bit PCM,
 *                   timestamps it in the shared PTS origin, queues codec input.
 *   drain thread  — drains encoder output into the muxer; publishes the AAC format.
 *
 * PTS origin: basePtsUs = (first fed chunk's System.nanoTime() − SurfaceRecorder.videoOriginNs()) / 1000,
 * so audio and video live on one clock. The logical sample clock then advances by frames
 * written; wall-clock time only sets the origin. A full queue drops chunks (counted)
 * instead of blocking the caller.
 */
object AudioEncoder {

    private const val TAG = "NorleLioRec"
    private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
    private const val QUEUE_CAP = 64

    /**
     * pcm holds interleaved float L,R pairs, 8 bytes per frame; frames may claim more than pcm
     * holds, and feed() trims to the bytes present.
     */
    private class Chunk(val pcm: ByteArray, val frames: Int, val padFrames: Int)

    private val queue = ArrayBlockingQueue<Chunk>(QUEUE_CAP)
    private var codec: MediaCodec? = null
    private var feeder: Thread? = null
    private var drainThread: Thread? = null
    @Volatile private var running = false
    @Volatile private var stopping = false

    // PTS bookkeeping; the sample counters are written by the feeder thread only
    @Volatile private var sampleRate = 48000
    @Volatile private var basePtsUs = -1L
    @Volatile private var samplesWritten = 0L
    @Volatile private var pendingPadFrames = 0   // silence deferred while codec input was full

    // stats / first-error
    @Volatile var lastError: String = ""
        private set
    @Volatile var droppedChunks = 0
        private set
    @Volatile var paddedFrames = 0L
        private set
    val isRunning: Boolean get() = running

    fun summary(): String = String.format(
        "audio %.1fs (%d samples) | %d padded | %d chunks dropped%s",
        if (sampleRate > 0) samplesWritten.toDouble() / sampleRate else 0.0, samplesWritten,
        paddedFrames, droppedChunks, if (lastError.isEmpty()) "" else " | $lastError")

    /** Builds the codec and the feeder/drain threads. Returns "ok" or an error tag. */
    fun start(rate: Int, bitrateKbps: Int): String {
        if (running) return "already-running"
        // Rates outside 8000..48000 fall back to 48000 rather than failing start().
        sampleRate = if (rate in 8000..48000) rate else 48000
        basePtsUs = -1L
        samplesWritten = 0L
        pendingPadFrames = 0
        droppedChunks = 0
        paddedFrames = 0L
        lastError = ""
        stopping = false
        queue.clear()
        try {
            // Mono: the feeder downmixes the stereo input as (L,R)/2.
            val format = MediaFormat.createAudioFormat(MIME, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768)
            }
            // Stored at once, so release() frees it if configure or start throws.
            val c = MediaCodec.createEncoderByType(MIME).also { codec = it }
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            running = true
            startFeeder()
            startDrain()
            Log.i(TAG, "REC AUDIO: AAC-LC mono ${sampleRate}Hz ${bitrateKbps}kbps")
            return "ok"
        } catch (e: Exception) {
            Log.e(TAG, "audio start failed: ${e.message}", e)
            lastError = "audio-start:${e.message}"
            release()
            return "audio-start-failed:${e.message}"
        }
    }

    /** Non-blocking — a full queue drops the chunk (counted). */
    fun push(f32Stereo: ByteArray, frames: Int, padFrames: Int) {
        if (!running || stopping) return
        // A dropped chunk writes no frames, so the sample clock does not advance for it.
        if (!queue.offer(Chunk(f32Stereo, frames, padFrames))) droppedChunks++
    }

    /** The feeder finishes the queue and then queues AAC EOS. */
    fun signalStop() { stopping = true }

    fun release() {
        // Clearing running first ends the feeder loop; the interrupt wakes it out of its poll.
        running = false
        stopping = false
        try { feeder?.interrupt() } catch (_: Exception) {}
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        // The drain loop exits once it reads codec as null.
        codec = null
        feeder = null
        drainThread = null
        queue.clear()
    }

    private fun startFeeder() {
        feeder = Thread({
            try {
                while (running) {
                    // The 50 ms timeout lets the loop recheck running and stopping while the queue
                    // is idle.
                    val chunk = queue.poll(50, TimeUnit.MILLISECONDS)
                    if (chunk == null) {
                        // Stop with an empty queue: leave the loop and queue EOS.
                        if (stopping) break
                        continue
                    }
                    feed(chunk)
                    // After a stop, the last queued chunk ends the loop without waiting out
                    // another poll timeout.
                    if (stopping && queue.isEmpty()) break
                }
                queueEos()
            } catch (e: InterruptedException) {
                // release() — normal
            } catch (e: Exception) {
                Log.e(TAG, "audio feed failed: ${e.message}", e)
                if (lastError.isEmpty()) lastError = "audio-feed:${e.message}"
                queueEos()
            }
        }, "NorleLioRecAudioFeed").apply { start() }
    }

    private fun feed(chunk: Chunk) {
        val videoOrigin = SurfaceRecorder.videoOriginNs()
        // The chunk is dropped before the origin is set, so no frames or time are counted for it.
        if (videoOrigin <= 0L) return
        // Origin: the first chunk anchors the audio clock to the shared video origin.
        if (basePtsUs < 0L) {
            // Example: nanoTime 1_250_000_000 with a video origin of 1_000_000_000 gives basePtsUs
            // 250_000 (250 ms).
            basePtsUs = (System.nanoTime() - videoOrigin) / 1000L
            Log.i(TAG, "REC AUDIO ORIGIN: +%.1f ms after video t0".format(basePtsUs / 1000.0))
        }
        // Silence pre-padding: the chunk's own pad plus previously deferred frames,
        // capped per feed.
        val padTotal = chunk.padFrames + pendingPadFrames
        pendingPadFrames = 0
        if (padTotal > 0) {
            // At 48000 Hz the cap is 24000 frames. pendingPadFrames is already zero, so frames
            // beyond the cap are not carried to the next feed.
            val pad = minOf(padTotal, sampleRate / 2)  // max 0.5 s silence per feed
            // Two bytes per mono 16-bit frame.
            writePcm(ByteArray(pad * 2), pad)          // zeros == mono-16 silence
            paddedFrames += pad
            Log.w(TAG, "audio gap — padded $pad frames of silence (${"%.1f".format(pad * 1000.0 / sampleRate)} ms)")
        }
        // Each stereo float frame is 8 bytes, so a short pcm array limits frames.
        val frames = minOf(chunk.frames, chunk.pcm.size / 8)
        if (frames <= 0) return
        writePcm(toMono16(chunk.pcm, frames), frames)
    }

    /** (L,R) f32 pairs → average → mono s16le. */
    private fun toMono16(f32Stereo: ByteArray, frames: Int): ByteArray {
        // The float input must be in native byte order.
        val src = ByteBuffer.wrap(f32Stereo).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val out = ByteArray(frames * 2)
        var o = 0
        for (i in 0 until frames) {
            val l = src.get(i * 2)
            val r = src.get(i * 2 + 1)
            // Example: l=0.5, r=1.0 gives 0.75 × 32767 = 24575 after truncation. The clamps cover
            // inputs beyond ±1.0.
            var s = (((l + r) * 0.5f) * 32767f).toInt()
            if (s > 32767) s = 32767
            if (s < -32768) s = -32768
            // Low byte first, for little-endian 16-bit PCM.
            out[o++] = (s and 0xFF).toByte()
            out[o++] = ((s shr 8) and 0xFF).toByte()
        }
        return out
    }

    /** Queue mono PCM into the codec, stamping PTS from the logical sample clock. If no
     *  input buffer frees up within 100 ms the remainder is deferred as silence
     *  pre-padding (the clock must not jump — timestamps come from samplesWritten). */
    private fun writePcm(pcm: ByteArray, frames: Int) {
        val c = codec ?: return
        var offset = 0
        while (offset < pcm.size) {
            val idx = try {
                c.dequeueInputBuffer(100_000)  // 100 ms
            } catch (e: Exception) {
                Log.e(TAG, "dequeueInputBuffer: ${e.message}")
                return
            }
            if (idx < 0) {
                // Encoder input full for 100 ms — defer the rest as silence
                val remainingFrames = (pcm.size - offset) / 2
                pendingPadFrames += remainingFrames
                // Counted as a drop even though the time is kept as silence.
                droppedChunks++
                Log.w(TAG, "no audio input buffer — $remainingFrames frames deferred as silence")
                return
            }
            val buf = c.getInputBuffer(idx) ?: return
            buf.clear()
            // One input buffer may take only part of pcm; the loop queues the rest in later
            // buffers.
            val n = minOf(buf.capacity(), pcm.size - offset)
            buf.put(pcm, offset, n)
            // Multiplying before dividing keeps precision. Example: 48000 samples at 48000 Hz
            // gives basePtsUs + 1_000_000.
            val pts = basePtsUs + samplesWritten * 1_000_000L / sampleRate
            c.queueInputBuffer(idx, 0, n, pts, 0)
            samplesWritten += n / 2
            offset += n
        }
    }

    private fun queueEos() {
        val c = codec ?: return
        try {
            val idx = c.dequeueInputBuffer(500_000)
            if (idx >= 0) {
                // basePtsUs is still -1 if no chunk was ever fed; the clamp keeps the EOS PTS
                // non-negative.
                val pts = basePtsUs.coerceAtLeast(0L) + samplesWritten * 1_000_000L / sampleRate
                c.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                Log.i(TAG, "audio EOS queued after $samplesWritten samples")
            } else {
                Log.w(TAG, "no input buffer for audio EOS")
            }
        } catch (e: Exception) {
            Log.w(TAG, "audio EOS failed: ${e.message}")
        }
    }

    private fun startDrain() {
        drainThread = Thread({
            val info = MediaCodec.BufferInfo()
            var stopSeenNs = 0L   // nanotime when stopping was first seen — bounds the wait for EOS
            try {
                while (true) {
                    val c = codec ?: break
                    val index = c.dequeueOutputBuffer(info, 10_000)
                    if (stopping) {
                        if (stopSeenNs == 0L) stopSeenNs = System.nanoTime()
                        else if (System.nanoTime() - stopSeenNs > 5_000_000_000L) {
                            Log.w(TAG, "no audio EOS 5 s after stop — giving up")
                            if (lastError.isEmpty()) lastError = "audio-eos-timeout"
                            break
                        }
                    }
                    when {
                        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The muxer gets the format before maybeOpen so the audio track can be
                            // added.
                            SegmentMuxer.publishAudioFormat(c.outputFormat)
                            SegmentMuxer.maybeOpen()
                            Log.i(TAG, "audio format: ${c.outputFormat}")
                        }
                        index >= 0 -> {
                            val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            val out = c.getOutputBuffer(index)
                            // Codec-config buffers are skipped; the published output format
                            // carries that data.
                            if (out != null && !isConfig && info.size > 0) {
                                SegmentMuxer.writeAudio(out, info)
                            }
                            // The buffer goes back to the codec before the EOS check, so it is
                            // returned on the final buffer too.
                            c.releaseOutputBuffer(index, false)
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.i(TAG, "audio drain saw EOS")
                                break
                            }
                        }
                        // INFO_TRY_AGAIN_LATER: timeout, loop re-checks `stopping`
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "audio drain failed: ${e.message}", e)
                if (lastError.isEmpty()) lastError = "audio-drain:${e.message}"
            }
            Log.i(TAG, "REC AUDIO DONE: ${summary()}")
            // Reached on EOS, on timeout, on a null codec and after an exception.
            SurfaceRecorder.onAudioDrainFinished()
        }, "NorleLioRecAudioDrain").apply { start() }
    }
}
