/*
 * Drives SegmentMuxer directly with hand-built samples. After begin, the muxer waits for the video
 * format, and also for the audio format when audio is on, before maybeOpen opens a part. Audio
 * that arrives before a part's first video sample is held, within a limit, and anything older than
 * that video sample is dropped. A video sample written with the cut flag starts the next part.
 * dropAudioAndOpen gives up on audio and opens without an audio track.
 */
package com.norlelio

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SegmentMuxerTest {

    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "set").apply { mkdirs() }
    private val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)
    private val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1)

    private fun sample(size: Int) = ByteBuffer.wrap(ByteArray(size))
    /**
     * Offset 0, the given size and presentation time, and the key-frame flag when key is true.
     */
    private fun at(ptsUs: Long, size: Int = 10, key: Boolean = false) = MediaCodec.BufferInfo().apply {
        set(0, size, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    @Test
    fun partsRollAtCutsAndHeldAudioFollowsEachPartsFirstVideoSample() {
        SegmentMuxer.begin(dir, true)
        SegmentMuxer.publishVideoFormat(video)
        // With audio on, the muxer waits for both formats before it opens.
        assertFalse(SegmentMuxer.maybeOpen())
        SegmentMuxer.publishAudioFormat(audio)
        assertTrue(SegmentMuxer.maybeOpen())
        // Both audio samples are held, since no video has been written yet.
        assertFalse(SegmentMuxer.writeAudio(sample(10), at(900)))
        assertFalse(SegmentMuxer.writeAudio(sample(10), at(1100)))
        val first = at(1000, 100, key = true)
        // The first video at 1000 releases the held audio: 900 is older and is dropped, while 1100
        // is written, which makes 1 written and 1 dropped. The video's own time stays 1000.
        assertTrue(SegmentMuxer.writeVideo(sample(100), first, false))
        assertEquals(1000, first.presentationTimeUs)
        assertEquals(1 to 1, SegmentMuxer.audioFrames to SegmentMuxer.droppedAudio)
        assertTrue(SegmentMuxer.writeAudio(sample(10), at(1200)))
        // The cut flag with a key frame starts part02.
        assertTrue(SegmentMuxer.writeVideo(sample(100), at(5000, 100, key = true), true))
        assertEquals(2, SegmentMuxer.segmentIndex)
        // 4000 is older than part02's first video at 5000, so it is dropped, and the dropped count
        // rises to 2.
        assertFalse(SegmentMuxer.writeAudio(sample(10), at(4000)))
        assertEquals(2, SegmentMuxer.droppedAudio)
        SegmentMuxer.finish()
        assertEquals(listOf("part01.mp4", "part02.mp4"), dir.list()!!.sorted())
        // part01 holds 100 bytes of video plus the 10-byte audio samples at 1100 and 1200, which
        // is 120 bytes; part02 holds its 100 bytes of video, and the total is 220.
        assertEquals(120L, File(dir, "part01.mp4").length())
        assertEquals(100L, File(dir, "part02.mp4").length())
        assertEquals(220L, SegmentMuxer.bytes)
    }

    @Test
    fun heldAudioIsBoundedAndDroppedWhenItsFormatNeverComes() {
        SegmentMuxer.begin(dir, true)
        SegmentMuxer.publishVideoFormat(video)
        // Three held samples of 30000 bytes each go past the hold limit, so one is dropped.
        repeat(3) { SegmentMuxer.writeAudio(sample(30_000), at(it.toLong(), 30_000)) }
        assertEquals(1, SegmentMuxer.droppedAudio)
        // Giving up drops the two held samples as well, which makes 3, records audio-timeout and
        // opens with video only, so later audio is refused.
        assertTrue(SegmentMuxer.dropAudioAndOpen())
        assertEquals(3, SegmentMuxer.droppedAudio)
        assertEquals("audio-timeout", SegmentMuxer.lastError)
        assertFalse(SegmentMuxer.hasAudioTrack())
        assertTrue(SegmentMuxer.writeVideo(sample(10), at(0, key = true), false))
        assertFalse(SegmentMuxer.writeAudio(sample(10), at(1)))

        // Without audio, dropAudioAndOpen answers false, and the video format alone is enough to
        // open part 1.
        SegmentMuxer.begin(dir, false)
        SegmentMuxer.publishVideoFormat(video)
        assertFalse(SegmentMuxer.dropAudioAndOpen())
        assertTrue(SegmentMuxer.maybeOpen())
        assertEquals(1, SegmentMuxer.segmentIndex)
        SegmentMuxer.finish()
    }
}
