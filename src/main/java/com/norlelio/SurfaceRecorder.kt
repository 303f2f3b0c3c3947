package com.norlelio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.StatFs
import android.util.Log
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SurfaceRecorder - records Godot's composed texture by blitting it, on Godot's GL thread,
 * into the input surface of a hardware video encoder. A drain thread moves the encoded
 * output into SegmentMuxer and rolls over to a new segment at the first keyframe after
 * the segment interval has elapsed.
 *
 * Call threads:
 *   drawFrame / onGodotContextRecreated      GL thread
 *   start / stop / stats / free/totalBytes   caller thread
 *   muxer writes                             drain thread "NorleLioRecDrain"
 */
object SurfaceRecorder {
    private const val TAG = "NorleLioRec"

    // ---- handoff Surface --------------------------------------------------
    private val lock = Any()
    private var pendingSurface: Surface? = null   // set by start(), consumed by GL thread
    @Volatile private var releasePending = false  // set once the files are finalized, consumed by GL thread
    @Volatile private var stopRequested = false   // set by stop(), consumed by GL thread (EOS)
    private var generation = 0
    private var boundGeneration = -1
    private var failedGeneration = -1             // don't retry EGL init on a dead surface

    // ---- GL-thread state --------------------------------------------------
    private var target: GlBlitter.Target? = null
    @Volatile private var flipY = true            // flip vertically when blitting
    @Volatile private var texId = 0               // source texture to blit
    @Volatile private var texW = 0
    @Volatile private var texH = 0

    // ---- capture metrics (written on the GL thread) ----
    private var statFrames = 0
    private var statSwapNs = 0L
    private var statSwapMaxNs = 0L
    private var statMarkNs = 0L
    private var runStartNs = 0L
    private var runFrames = 0
    private var runSwapNs = 0L
    private var runSwapMaxNs = 0L

    // ---- encoder / mux (caller thread + drain thread) ----------------------
    private var codec: MediaCodec? = null
    private var drainThread: Thread? = null
    private var outDir: File? = null
    private var segmentSeconds = 300
    /**
     * Default reserve is 512 MiB (536,870,912 bytes).
     */
    private var reserveBytes = 512L * 1024 * 1024
    @Volatile private var audioWanted = false
    @Volatile private var lastError = ""
    @Volatile private var eosSignalled = false

    // Origin of the video timestamps (system nanos); 0 until an encoder target is bound.
    @Volatile private var startNs = 0L

    // ---- file rollover ----------------------------------------------------
    @Volatile private var rollRequested = false

    // ---- audio ------------------------------------------------------------
    private const val AUDIO_FORMAT_TIMEOUT_NS = 3_000_000_000L
    @Volatile private var videoDrainDone = false
    @Volatile private var audioDrainDone = true
    private val doneLock = Any()
    private var finished = false

    // Video samples arriving before the mux is open are held here (bounded) and
    // replayed the instant the mux opens.
    private const val STASH_MAX_BYTES = 4 shl 20
    private var stashBytes = 0
    private val stash = ArrayList<Stashed>()
    private class Stashed(val data: ByteArray, val ptsUs: Long, val flags: Int)

    // ---- disk stats -------------------------------------------------------
    fun freeBytes(path: String): Long = statOf(path)?.availableBytes ?: -1L
    fun totalBytes(path: String): Long = statOf(path)?.totalBytes ?: -1L
    private fun statOf(path: String): StatFs? {
        var f: File? = File(path)
        while (f != null) {
            // Walks up to the nearest existing ancestor, because the target directory may not
            // exist yet. Returns null if no ancestor exists, which callers see as -1.
            if (f.exists()) return try { StatFs(f.absolutePath) }
            catch (e: Exception) { Log.w(TAG, "StatFs(${f.absolutePath}) failed: ${e.message}"); null }
            f = f.parentFile
        }
        return null
    }

    // ---- public surface ---------------------------------------------------
    fun isRecording(): Boolean = codec != null && !stopRequested

    /** The recording clock origin (system nanos). 0 until the encoder target is bound. */
    fun videoOriginNs(): Long = startNs

    /**
     * "idle|0|0|0|0||<lastError>|0"                                        when not recording
     * "rec|<sec>|<bytes>|<bytesPerSec>|<segment>|<dir>|<lastError>|<audio>"  while recording
     */
    fun stats(): String {
        // The idle line still carries lastError, so the failure reason stays readable after a pass
        // ends.
        if (codec == null) return "idle|0|0|0|0||$lastError|0"
        val sec = if (runStartNs > 0L) (System.nanoTime() - runStartNs) / 1e9 else 0.0
        val size = SegmentMuxer.bytes
        // The rate is withheld for the first half second, where a tiny elapsed time would inflate
        // it.
        val bytesPerSec = if (sec > 0.5) (size / sec).toLong() else 0L
        return "rec|%.1f|%d|%d|%d|%s|%s|%d".format(
            sec, size, bytesPerSec, SegmentMuxer.segmentIndex, outDir?.absolutePath ?: "", lastError,
            if (SegmentMuxer.hasAudioTrack()) 1 else 0)
    }

    /**
     * Open one recording pass of [w]x[h] into [baseDir]/set_<timestamp>. Returns
     * "ok:<dir>:<encoderInfo>" or "<error>". If [audioEnabled] but audio cannot be
     * started, the pass records video only.
     */
    fun start(baseDir: String, w: Int, h: Int, fps: Int, bitrateKbps: Int, mime: String,
              segmentSecs: Int, reserve: Long, audioEnabled: Boolean,
              audioRate: Int, audioBitrateKbps: Int): String {
        if (codec != null) return "already-recording"
        lastError = ""
        eosSignalled = false; releasePending = false; stopRequested = false
        rollRequested = false; videoDrainDone = false; finished = false
        // Segments shorter than 30 s are raised to 30. For example, 10 becomes 30.
        this.segmentSeconds = if (segmentSecs < 30) 30 else segmentSecs
        this.reserveBytes = reserve; audioWanted = audioEnabled
        // A video-only pass counts audio as already drained, so the video drain alone can finalize
        // the files.
        audioDrainDone = !audioEnabled
        startNs = 0L

        val free = freeBytes(baseDir)
        // A negative free value means the size is unknown and does not block the start.
        if (free >= 0L && free < reserve) return "no-space:${free / (1024 * 1024)}MB"

        val encProbe = describeEncoder(mime, w, h, fps)

        return try {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val dir = File(baseDir, "set_$stamp")
            if (!dir.exists() && !dir.mkdirs()) return "mkdir-failed:${dir.absolutePath}"
            outDir = dir
            SegmentMuxer.begin(dir, audioEnabled)

            val format = MediaFormat.createVideoFormat(mime, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // One keyframe per second gives rollover a cut point within about a second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            }
            // Stored at once, so hardRelease() frees it if configure or start throws.
            val enc = MediaCodec.createEncoderByType(mime).also { codec = it }
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = enc.createInputSurface()
            enc.start()

            // Audio failure degrades to a video-only recording.
            if (audioEnabled) {
                val probe = AudioEncoder.start(audioRate, audioBitrateKbps)
                if (probe != "ok") {
                    Log.w(TAG, "audio unavailable ($probe) — recording video only")
                    audioWanted = false; audioDrainDone = true; lastError = "audio-off"
                    // Begin the pass again without audio, matching audioWanted = false.
                    SegmentMuxer.begin(dir, false)
                }
            }
            // The generation bump tells the GL thread a new surface is waiting to be bound.
            synchronized(lock) { pendingSurface = surface; generation++ }
            startDrain()

            Log.i(TAG, "REC START: ${dir.absolutePath}")
            Log.i(TAG, "REC ENCODER: $encProbe, ${bitrateKbps}kbps, segment ${this.segmentSeconds}s, " +
                "reserve ${reserve / 1048576}MB, free ${free / 1048576}MB, audio=" +
                if (audioWanted) "${audioRate}Hz/${audioBitrateKbps}kbps" else "off")
            "ok:${dir.absolutePath}:$encProbe"
        } catch (e: Exception) {
            Log.e(TAG, "start failed: ${e.message}", e)
            // Frees whatever was created before the failure. The set directory stays on disk.
            hardRelease()
            "start-failed:${e.message}"
        }
    }

    /**
     * Graceful end: EOS is signalled from the GL thread (it owns the surface), the
     * drain thread finalizes the muxer. Returns immediately with a summary string;
     * the authoritative end state arrives via stats() once the files are closed.
     */
    fun stop(reason: String = ""): String {
        if (codec == null) return "not-recording"
        // An earlier error is kept. The stop reason is recorded only if nothing else was.
        if (reason.isNotEmpty() && lastError.isEmpty()) lastError = reason
        stopRequested = true
        AudioEncoder.signalStop()
        val sec = if (runStartNs > 0L) (System.nanoTime() - runStartNs) / 1e9 else 0.0
        val size = SegmentMuxer.bytes
        // Example: 1800 frames fed in 60 s gives 30.0 fps.
        val fps = if (sec > 0.0) runFrames / sec else 0.0
        val summary = String.format(
            "REC STOP: %s | %.1fs, %d segments | fed %d frames (%.1f fps) | swap avg %.2f ms max %.2f ms | %.1f MB (%.1f MB/min)%s%s",
            outDir?.absolutePath ?: "?", sec, SegmentMuxer.segmentIndex, runFrames, fps,
            if (runFrames > 0) (runSwapNs / 1e6 / runFrames) else 0.0,
            runSwapMaxNs / 1e6, size / 1e6, if (sec > 0.0) (size / 1e6 / (sec / 60.0)) else 0.0,
            if (audioWanted) " | ${AudioEncoder.summary()}" else " | audio off",
            if (lastError.isEmpty()) "" else " | $lastError")
        Log.i(TAG, summary)
        return summary
    }

    // ---- GL thread --------------------------------------------------------

    fun setFlipY(flip: Boolean) { flipY = flip }

    /** The composed texture to blit each frame. */
    fun setSourceTexture(id: Int, w: Int, h: Int) { texId = id; texW = w; texH = h }

    /** Godot's context was recreated: forget the old target so the surface is bound again. */
    fun onGodotContextRecreated() {
        // The old target is dropped without a release call. Clearing both generation markers
        // forces a fresh bind attempt on the same surface in the new context.
        target = null
        boundGeneration = -1; failedGeneration = -1
    }

    /** Binds the handoff Surface when it changes, blits the source texture into the
     *  encoder surface, signals EOS once stop was requested and releases everything
     *  after the files are finalized. */
    fun drawFrame() {
        val (gen, surf) = synchronized(lock) { generation to pendingSurface }

        if (gen != boundGeneration) {
            GlBlitter.release(target); target = null
            boundGeneration = gen
            // failedGeneration keeps a surface whose EGL init already failed from being retried on
            // every frame.
            if (surf != null && surf.isValid && gen != failedGeneration) {
                target = GlBlitter.acquireTarget(surf, "encoder")
                if (target == null) {
                    failedGeneration = gen
                    lastError = "egl-init-failed"
                } else {
                    val now = System.nanoTime()
                    // Video timestamps are measured from this bind, so the first blitted frame is
                    // near 0.
                    startNs = now
                    runStartNs = now
                    runFrames = 0; runSwapNs = 0; runSwapMaxNs = 0
                    statFrames = 0; statSwapNs = 0; statSwapMaxNs = 0; statMarkNs = now
                }
            }
        }

        if (releasePending) {
            releasePending = false
            GlBlitter.release(target); target = null
            // Bumping the generation while releasing and clearing pendingSurface, and marking that
            // generation as bound, stops the next drawFrame from seeing a changed generation and
            // trying to bind a surface again.
            boundGeneration = synchronized(lock) { pendingSurface?.release(); pendingSurface = null; ++generation }
            // The codec and audio encoder are freed here on the GL thread, only after the EGL
            // target on the encoder surface has been released. Until then codec stays non-null, so
            // start() keeps answering "already-recording".
            hardRelease()
            return
        }

        // EOS goes through the input surface, so it is signalled from the thread that owns the
        // surface. Nothing more is blitted after the stop request. It is signalled even
        // without a live target or a texture, so the drain can still finalize the files.
        if (stopRequested) {
            if (!eosSignalled) {
                eosSignalled = true
                try { codec?.signalEndOfInputStream(); Log.i(TAG, "EOS signalled after $runFrames frames") }
                catch (e: Exception) { Log.w(TAG, "signalEndOfInputStream: ${e.message}") }
            }
            return
        }

        val t = target ?: return
        // A dead target is dropped. Later frames return early here until a new surface generation
        // arrives.
        if (!t.alive) {
            GlBlitter.release(t); target = null
            return
        }
        if (texId == 0) return
        val swapNs = GlBlitter.blit(t, texId, flipY, System.nanoTime() - startNs)
        // A negative result means the blit failed. Such frames are not counted.
        if (swapNs < 0L) return
        // Counters are written from THIS thread only; the stats() read tolerates
        // torn values (they are a health lens, not an invariant).
        statFrames++; statSwapNs += swapNs; if (swapNs > statSwapMaxNs) statSwapMaxNs = swapNs
        runFrames++; runSwapNs += swapNs; if (swapNs > runSwapMaxNs) runSwapMaxNs = swapNs
        val now = System.nanoTime()
        // Log a health line every 5 s, then restart that window's counters.
        if (now - statMarkNs >= 5_000_000_000L) {
            Log.i(TAG, "blit %.1f fps · swap avg %.2f ms (max %.2f) · seg %d · %d video / %d audio · %.1f MB · tex=%d %dx%d -> %dx%d".format(
                statFrames / ((now - statMarkNs) / 1e9), statSwapNs / 1e6 / statFrames,
                statSwapMaxNs / 1e6, SegmentMuxer.segmentIndex, SegmentMuxer.videoFrames,
                SegmentMuxer.audioFrames, SegmentMuxer.bytes / 1e6,
                texId, texW, texH, t.w, t.h))
            statFrames = 0; statSwapNs = 0; statSwapMaxNs = 0; statMarkNs = now
        }
    }

    // ---- drain thread (sole owner of the muxer) ---------------------------

    private fun stashVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Samples that would push the stash past 4 MiB (4 shl 20 = 4,194,304 bytes) are dropped,
        // not queued.
        if (stashBytes + info.size > STASH_MAX_BYTES) return
        val copy = ByteArray(info.size)
        // The sample is copied out because the codec buffer is released right after. Position and
        // limit select exactly the bytes of this sample.
        buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(copy)
        stash.add(Stashed(copy, info.presentationTimeUs, info.flags))
        stashBytes += info.size
    }

    /** Replay held video samples into the just-opened segment muxer. */
    private fun flushStash() {
        if (stash.isEmpty()) return
        val info = MediaCodec.BufferInfo()
        for (s in stash) {
            // Offset 0 because the copy holds only the sample's bytes.
            info.set(0, s.data.size, s.ptsUs, s.flags)
            // Replayed samples never trigger a segment cut.
            SegmentMuxer.writeVideo(ByteBuffer.wrap(s.data), info, false)
        }
        Log.i(TAG, "flushed ${stash.size} held video frames (${stashBytes / 1024} KB)")
        stash.clear(); stashBytes = 0
    }

    private fun startDrain() {
        val t = Thread({
            val info = MediaCodec.BufferInfo()
            var segStartNs = System.nanoTime()
            var formatNs = 0L
            var diskCheckNs = 0L
            var eosWaitNs = 0L
            stash.clear(); stashBytes = 0
            try {
                while (true) {
                    // A null codec means the encoder has been released, so the loop ends.
                    val enc = codec ?: break
                    // The 10 ms timeout (10_000 µs) keeps the loop ticking when no output arrives,
                    // so the EOS, audio, disk and rollover checks below still run.
                    val idx = enc.dequeueOutputBuffer(info, 10_000)
                    // Repeated on every pass because stopRequested is also set inside this loop
                    // (disk-full, write failure) without going through stop().
                    if (stopRequested) AudioEncoder.signalStop()
                    if (eosSignalled) {
                        if (eosWaitNs == 0L) eosWaitNs = System.nanoTime()
                        else if (System.nanoTime() - eosWaitNs > 5_000_000_000L) {
                            Log.w(TAG, "no EOS 5 s after signal — finalizing anyway")
                            if (lastError.isEmpty()) lastError = "eos-timeout"
                            break
                        }
                    }
                    // Audio-timeout policy: if audio was wanted but no format arrived
                    // within 3 s of the first video format, drop audio (log) and open
                    // the mux video-only — the encode pipeline must not stall on audio.
                    if (!SegmentMuxer.isOpen && formatNs > 0L &&
                        System.nanoTime() - formatNs > AUDIO_FORMAT_TIMEOUT_NS) {
                        // Audio-timeout fallback: the video samples stashed so far are replayed
                        // into the now-open video-only mux.
                        if (SegmentMuxer.dropAudioAndOpen()) { lastError = "audio-timeout"; flushStash() }
                    }
                    // Disk watchdog: every 2 s, stop once free space falls below the reserve.
                    val nowNs = System.nanoTime()
                    if (nowNs - diskCheckNs > 2_000_000_000L) {
                        val dir = outDir
                        if (dir != null && !stopRequested) {
                            val free = freeBytes(dir.absolutePath)
                            if (free >= 0L && free < reserveBytes) {
                                Log.w(TAG, "storage floor hit (${free / (1024 * 1024)}MB free) — stopping")
                                lastError = "disk-full"; stopRequested = true
                            }
                        }
                        diskCheckNs = nowNs
                    }
                    // Rollover: request a keyframe once the interval elapses, then cut at
                    // the FIRST keyframe sample after that. Never cut inside a GOP.
                    if (!rollRequested && !stopRequested && SegmentMuxer.isOpen &&
                        (nowNs - segStartNs) / 1_000_000_000L >= segmentSeconds) {
                        rollRequested = true
                        try { enc.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
                        catch (e: Exception) { Log.w(TAG, "request sync frame: ${e.message}") }
                    }

                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        formatNs = System.nanoTime()
                        SegmentMuxer.publishVideoFormat(enc.outputFormat)
                        Log.i(TAG, "encoder format: ${enc.outputFormat}")
                        if (SegmentMuxer.maybeOpen()) flushStash()
                        continue
                    }
                    if (idx >= 0) {
                        val buf: ByteBuffer? = enc.getOutputBuffer(idx)
                        // Codec-config buffers are skipped. The format is handed to the muxer from
                        // the output format instead.
                        val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        if (buf != null && !isConfig && info.size > 0) {
                            if (!SegmentMuxer.isOpen) {
                                stashVideo(buf, info)
                            } else {
                                // The audio drain may have opened the mux: held samples go first.
                                flushStash()
                                // Cuts only at a keyframe while a roll is pending. With
                                // KEY_I_FRAME_INTERVAL = 1, one should follow within about a
                                // second even if the sync request fails.
                                val cut = rollRequested && isKey
                                if (!SegmentMuxer.writeVideo(buf, info, cut)) {
                                    lastError = SegmentMuxer.lastError.ifEmpty { "write-failed" }
                                    stopRequested = true
                                } else if (cut) {
                                    // The next interval is timed from the actual cut, not from the
                                    // request.
                                    segStartNs = System.nanoTime(); rollRequested = false
                                }
                            }
                        }
                        // Every dequeued buffer must go back, including config, empty and stashed
                        // ones. Otherwise the encoder runs out of output buffers and stalls.
                        enc.releaseOutputBuffer(idx, false)   // render=false
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(TAG, "drain saw EOS")
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "drain failed: ${e.message}", e)
                if (lastError.isEmpty()) lastError = "drain:${e.message}"
            }
            // Set before finishIfBothDone so that the audio side's call can finalize if it
            // finishes last.
            videoDrainDone = true
            finishIfBothDone()
        }, "NorleLioRecDrain")
        t.start()
        drainThread = t
    }

    /** Called by the audio side once its drain has finished. */
    fun onAudioDrainFinished() {
        audioDrainDone = true
        finishIfBothDone()
    }

    /** Finalizes the files once both the video and the audio drain are done. */
    private fun finishIfBothDone() {
        // Both the video and the audio drain can call this. The lock plus the finished flag make
        // SegmentMuxer.finish() run exactly once, from whichever drain ends last.
        synchronized(doneLock) {
            if (finished || !videoDrainDone || !audioDrainDone) return
            finished = true
            SegmentMuxer.finish()
            // A muxer error is recorded only if no earlier reason exists.
            if (lastError.isEmpty() && SegmentMuxer.lastError.isNotEmpty()) lastError = SegmentMuxer.lastError
            Log.i(TAG, "REC FILES DONE: ${outDir?.absolutePath} — ${SegmentMuxer.segmentIndex} segment(s), " +
                "${SegmentMuxer.videoFrames} video frames, ${SegmentMuxer.audioFrames} audio samples, " +
                "%.1f MB".format(SegmentMuxer.bytes / 1e6) +
                (if (SegmentMuxer.droppedAudio > 0) " | ${SegmentMuxer.droppedAudio} audio samples dropped" else "") +
                if (lastError.isEmpty()) "" else " | $lastError")
            // The drain threads never touch EGL. The GL thread sees this flag on its next
            // drawFrame and does the teardown.
            releasePending = true
        }
    }

    private fun hardRelease() {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        AudioEncoder.release()
        drainThread = null; stash.clear(); stashBytes = 0
        stopRequested = false; eosSignalled = false; rollRequested = false
    }

    private fun describeEncoder(mime: String, w: Int, h: Int, fps: Int): String =
        try {
            val list = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
            // Reports the first matching encoder in list order.
            val info = list.codecInfos.firstOrNull { ci ->
                ci.isEncoder && ci.supportedTypes.any { it.equals(mime, true) } }
            if (info == null) "no-encoder-for-$mime"
            else {
                val caps = info.getCapabilitiesForType(mime)
                val sized = caps.videoCapabilities.areSizeAndRateSupported(w, h, fps.toDouble())
                "${info.name}:sizeRate=$sized"
            }
        } catch (e: Exception) { "caps-query-failed:${e.message}" }
}
