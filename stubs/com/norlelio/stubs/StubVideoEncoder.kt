// Stand-in for the device's hardware video encoder, on top of Robolectric's pass-through
// MediaCodec: createInputSurface() gives a Surface that EGL (StubEGL14) can draw into, and each
// swap onto it becomes one output sample of that codec, stamped with the swap's presentation time.
package com.norlelio.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@Implements(MediaCodec::class)
class StubVideoEncoder : ShadowMediaCodec() {

    @RealObject private lateinit var codec: MediaCodec
    private var framesSinceKey = -1
    @Volatile private var syncRequested = false
    @Volatile private var lastPtsUs = 0L

    @Implementation
    fun createInputSurface(): Surface {
        val format = codec.inputFormat
        val fps = format.getInteger(MediaFormat.KEY_FRAME_RATE)
        val perKey = fps * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
        val frameBytes = format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / fps
        val surface = Surface(SurfaceTexture(0))
        StubEGL14.attach(surface, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)) { ns ->
            val key = framesSinceKey < 0 || framesSinceKey + 1 >= perKey || syncRequested
            framesSinceKey = if (key) 0 else framesSinceKey + 1
            if (key) syncRequested = false
            lastPtsUs = ns / 1000
            queue(frameBytes, lastPtsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        }
        return surface
    }

    @Implementation
    fun signalEndOfInputStream() = queue(0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    @Implementation
    fun setParameters(params: Bundle) {
        // Only a sync-frame request is honoured; MediaCodec also takes other parameters here, such
        // as a new video bit rate, which this ignores.
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true
    }

    /** One sample into the pass-through codec; dropped when every input buffer is taken. */
    private fun queue(size: Int, ptsUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(0)
        if (index < 0) return
        val buf = codec.getInputBuffer(index)!!
        val n = minOf(size, buf.capacity())
        // Samples hold only zeros, each of bit rate / 8 / frame rate bytes (4,000,000 bps at 30
        // fps gives 16666), where a hardware encoder gives compressed frames.
        buf.clear(); buf.put(ByteArray(n))
        codec.queueInputBuffer(index, 0, n, ptsUs, flags)
    }

    companion object {
        private val VIDEO_TYPES = mapOf(
            MediaFormat.MIMETYPE_VIDEO_AVC to (CodecProfileLevel.AVCProfileHigh to CodecProfileLevel.AVCLevel52),
            MediaFormat.MIMETYPE_VIDEO_HEVC to (CodecProfileLevel.HEVCProfileMain to CodecProfileLevel.HEVCMainTierLevel52))

        /** Registers the encoder for each video type and lists it in MediaCodecList. */
        fun install() {
            for ((type, level) in VIDEO_TYPES) {
                addEncoder(type, CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("stub.encoder.${type.substringAfter('/')}").setIsEncoder(true).setIsHardwareAccelerated(true)
                    .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = level.first; this.level = level.second }))
                        .setMediaFormat(MediaFormat.createVideoFormat(type, 3840, 2160)).build())
                    .build())
            }
        }
    }
}
