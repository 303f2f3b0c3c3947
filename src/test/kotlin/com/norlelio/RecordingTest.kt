/*
 * Tests recording through the plugin. startRecording writes Godot's source texture, frame by
 * frame, into numbered MP4 parts inside a set_ folder, and pushed audio goes to an AAC encoder
 * registered with ShadowMediaCodec. That encoder copies its input into pcm, so the PCM the
 * recorder produces can be checked byte by byte. Frames drawn with frames() drive the recorder,
 * and drawUntil waits for the stats to read idle after a stop. The cases are normal start and
 * stop, turning stereo float into mono 16-bit samples with silence padding, a missing audio
 * encoder, the disk reserve, and a failed surface bind.
 */
package com.norlelio

import android.media.MediaCrypto
import android.opengl.EGL14
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.norlelio.stubs.stubEglConfig
import com.norlelio.stubs.stubGl10
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class RecordingTest : GodotTestBase() {

    private lateinit var dir: File
    /** What the AAC encoder is fed, and the format it is configured with. */
    private val pcm = ByteArrayOutputStream()
    /**
     * Captured when the AAC codec is configured; while aacFails is set, configure throws instead.
     */
    private var aacFormat: MediaFormat? = null
    private var aacFails = false

    @Before
    fun recorder() {
        dir = File(host.filesDir, "rec")
        disk(dir, 1L shl 30)
        plugin.setSourceTexture(5, 1280, 720)
        // Input and output buffers are 1 shl 16 = 65536 bytes. process passes the input through
        // unchanged, so pcm holds exactly what the recorder fed.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    val bytes = ByteArray(input.remaining()).also { input.get(it) }
                    // Tests read pcm under the same lock.
                    synchronized(pcm) { pcm.write(bytes) }
                    output.put(bytes)
                }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    check(!aacFails) { "no AAC encoder" }
                    aacFormat = format
                }
            }))
    }

    /**
     * Positional arguments: folder, 640x360, 30 fps, an encoder setting, MIME type, segment
     * seconds, reserve in MB, audio on or off, sample rate, and a last setting.
     */
    private fun start(segment: Int = 30, reserveMb: Int = 64, audio: Boolean = false, rate: Int = 48000) =
        plugin.startRecording(dir.path, 640, 360, 30, 1000, "video/avc", segment, reserveMb, audio, rate, 128)

    /**
     * Interleaved left and right floats, 4 bytes each, in native byte order; pass the samples as
     * L, R pairs.
     */
    private fun stereo(vararg samples: Float): ByteArray =
        ByteBuffer.allocate(samples.size * 4).order(ByteOrder.nativeOrder()).apply { samples.forEach { putFloat(it) } }.array()

    @Test
    fun recordingWritesTheTextureIntoPartsAndComesBackToIdle() {
        val answer = start(segment = 10)
        // The answer is ok, the new set_ folder, the encoder name and sizeRate=true, joined by
        // colons.
        assertTrue(answer, Regex("ok:${dir.path}/set_\\d{8}_\\d{6}:stub\\.encoder\\.avc:sizeRate=true").matches(answer))
        assertEquals("already-recording", start())
        assertTrue(plugin.isRecording())
        // While recording, opening a recording is refused.
        assertEquals("busy-recording", plugin.openRecording(dir.path))
        frames(15)
        assertTrue(plugin.getRecorderStats().startsWith("rec|"))
        assertTrue(plugin.stopRecording("user").startsWith("REC STOP: "))
        assertFalse(plugin.isRecording())
        drawUntil { plugin.getRecorderStats().startsWith("idle") }
        // Once idle, the counters read 0, and the stop reason user is kept.
        assertEquals("idle|0|0|0|0||user|0", plugin.getRecorderStats())
        assertEquals(15, SegmentMuxer.videoFrames)
        // split(":")[1] is the set_ folder. The lower bound is 15 × (1_000_000 / 8 / 30) = 15 ×
        // 4166 = 62490 bytes.
        assertTrue(File(answer.split(":")[1], "part01.mp4").length() >= 15 * (1_000_000 / 8 / 30))
        // segment = 10 was asked for, yet the log is expected to read segment 30s.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("segment 30s") })
        assertEquals("not-recording", plugin.stopRecording("again"))
    }

    @Test
    fun pushedStereoFloatBecomesMonoPcmOnTheVideoClock() {
        // 96000 Hz is asked for, yet the encoder is expected to be set to 48000 Hz mono.
        start(audio = true, rate = 96000)
        plugin.pushRecorderAudio(stereo(0.25f, 0.25f), 1, 0)
        Thread.sleep(300)
        frames(1)
        // The single sample pushed before any frame is missing from what was fed. The three
        // samples here become mono values: (0.5 + 1.0) / 2 = 0.75, times 32767, is 24575; (2 + 2)
        // / 2 = 2 clips to 32767; and -2 clips to -32768.
        plugin.pushRecorderAudio(stereo(0.5f, 1.0f, 2f, 2f, -2f, -2f), 3, 30000)
        drawUntil { synchronized(pcm) { pcm.size() } >= (24000 + 3) * 2 }
        val fed = synchronized(pcm) { pcm.toByteArray() }
        assertEquals(48000, aacFormat!!.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(1, aacFormat!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        assertEquals((24000 + 3) * 2, fed.size)
        // 48000 bytes are 24000 silent 16-bit samples, or 0.5 s at 48000 Hz, padded ahead of the
        // pushed samples; the log records this as 24000 padded.
        assertTrue(fed.take(48000).all { it == 0.toByte() })
        val mono = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(24575).putShort(32767).putShort(-32768).array()
        assertArrayEquals(mono, fed.copyOfRange(48000, 48006))
        plugin.stopRecording("user")
        drawUntil { plugin.getRecorderStats().startsWith("idle") }
        assertTrue(SegmentMuxer.audioFrames > 0)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("REC STOP") && it.msg.contains("audio 0.5s (24003 samples) | 24000 padded") })
    }

    @Test
    fun aRecordingWithoutItsAudioEncoderGoesOnVideoOnly() {
        // Configuring AAC throws, yet the recording still starts and records video only, with
        // audio-off as its reason.
        aacFails = true
        assertTrue(start(audio = true).startsWith("ok:"))
        frames(5)
        assertTrue(plugin.getRecorderStats().endsWith("|audio-off|0"))
        plugin.stopRecording("user")
        drawUntil { plugin.getRecorderStats().startsWith("idle") }
        assertEquals("idle|0|0|0|0||audio-off|0", plugin.getRecorderStats())
        assertEquals(5, SegmentMuxer.videoFrames)
    }

    @Test
    fun theReserveIsKeptFreeBeforeAndWhileRecording() {
        disk(dir, 10L shl 20)
        // 10 MiB free is below the 64 MB reserve, so the start is refused with the free figure in
        // whole MB.
        assertEquals("no-space:10MB", start(reserveMb = 64))
        disk(dir, 1L shl 30)
        assertTrue(start(reserveMb = 64).startsWith("ok:"))
        frames(3)
        // Free space dropping below the reserve during a recording stops it with disk-full,
        // without any stopRecording call.
        disk(dir, 10L shl 20)
        drawUntil { plugin.getRecorderStats().startsWith("idle") }
        assertEquals("idle|0|0|0|0||disk-full|0", plugin.getRecorderStats())
    }

    @Test
    fun aPassWhoseEncoderSurfaceFailedToBindStillStops() {
        val godot = Triple(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), EGL14.eglGetCurrentContext())
        plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
        assertTrue(start().startsWith("ok:"))
        // With no context current at the first frame, the encoder surface fails to bind, and the
        // reason egl-init-failed is kept after the stop. The new start at the end shows that the
        // failure does not block a later recording.
        EGL14.eglMakeCurrent(EGL14.EGL_NO_DISPLAY, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        frames(1)
        EGL14.eglMakeCurrent(godot.first, godot.second, godot.second, godot.third)
        frames(3)
        plugin.stopRecording("user")
        drawUntil { plugin.getRecorderStats().startsWith("idle") }
        assertEquals("idle|0|0|0|0||egl-init-failed|0", plugin.getRecorderStats())
        assertTrue(start().startsWith("ok:"))
    }
}
