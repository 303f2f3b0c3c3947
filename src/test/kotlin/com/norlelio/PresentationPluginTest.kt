/*
 * Tests the plugin's calls one by one, as Godot makes them, on Robolectric. They cover signal
 * registration, listing displays, video playback on an HDMI presentation, and the texture output
 * that follows a display as it comes and goes. They also cover the blit into that output, disk
 * figures, handing recordings to other apps, calls made without an activity, and the oldest-first
 * file order. HDMI displays are plugged in with plugHdmiDisplay, posted work runs through idle(),
 * and signals are read from StubGodotPlugin's list.
 */
package com.norlelio

import android.app.Presentation
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norlelio.stubs.StubEGL14
import com.norlelio.stubs.StubGodotPlugin
import com.norlelio.stubs.stubEglConfig
import com.norlelio.stubs.plugHdmiDisplay
import com.norlelio.stubs.stubGl10
import java.io.File
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class PresentationPluginTest : GodotTestBase() {

    /**
     * Signals emitted through Godot, each recorded as text such as texture_output_ready(1920,
     * 1080).
     */
    private val emitted get() = StubGodotPlugin.emitted

    @Test
    fun godotCreatesThePluginFromTheManifestAndRegistersItsSignals() {
        // The plugin name comes first, then each signal, qualified with that name.
        plugin.onRegisterPluginWithGodotNative()
        assertEquals(listOf("NorleLioPresentation", "NorleLioPresentation.texture_output_ready",
            "NorleLioPresentation.texture_output_lost"), StubGodotPlugin.registered)
    }

    @Test
    fun displayInfoListsAllAndPresentationDisplays() {
        // The built-in display 0 has no presentation flag, so only the plugged HDMI display is
        // listed under presentation.
        assertEquals("all=[0:Built-in screen] presentation=[]", plugin.getDisplayInfo())
        val id = plugHdmiDisplay()
        assertEquals("all=[0:Built-in screen; $id:HDMI] presentation=[$id:HDMI]", plugin.getDisplayInfo())
    }

    @Test
    fun playOnHdmiLoopsAMutedZoomedVideoUntilStopped() {
        // With no presentation display nothing is shown, and the call answers with this text.
        assertEquals("no-presentation-display", plugin.playOnHdmi("/v/clip.mp4"))
        val id = plugHdmiDisplay()
        assertEquals("ok:$id:HDMI", plugin.playOnHdmi("/v/clip.mp4"))
        val pres = ShadowDialog.getLatestDialog() as Presentation
        val view = find(pres.window!!.decorView, PlayerView::class.java)!!
        val player = view.player!!
        assertEquals(id, pres.display.displayId)
        // A plain path becomes a file: Uri.
        assertEquals(Uri.parse("file:///v/clip.mp4"), player.currentMediaItem!!.localConfiguration!!.uri)
        // Volume 0 mutes the video, REPEAT_MODE_ONE loops the one item, and RESIZE_MODE_ZOOM fills
        // the display by cropping.
        assertEquals(0f, player.volume)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue(player.playWhenReady)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        plugin.stopHdmi()
        assertFalse(pres.isShowing)
    }

    @Test
    fun textureOutputFollowsTheDisplaySurfaceAndComesBackWithTheDisplay() {
        plugin.onRegisterPluginWithGodotNative()
        assertEquals("no-presentation-display", plugin.startTextureOutput())
        val id = plugHdmiDisplay()
        // Only the part up to @ is checked.
        assertTrue(plugin.startTextureOutput().startsWith("ok:$id:HDMI:1920x1080@"))
        idle()
        // The ready signal comes only after the posted surface work runs, and it carries the
        // display's size rather than a source size.
        assertEquals(listOf("texture_output_ready(1920, 1080)"), emitted)
        ShadowDisplayManager.removeDisplay(id); idle()
        assertEquals("texture_output_lost()", emitted.last())
        // The output comes back on a newly plugged display without another call to
        // startTextureOutput.
        plugHdmiDisplay(); idle(); idle()
        assertEquals("texture_output_ready(1920, 1080)", emitted.last())
        plugin.stopTextureOutput(); idle()
        assertEquals("texture_output_lost()", emitted.last())
        plugHdmiDisplay(); idle(); idle()
        // After stopTextureOutput a new display brings nothing back: the list stays at ready,
        // lost, ready, lost.
        assertEquals(4, emitted.size)
    }

    @Test
    fun mirrorIsRebuiltOnResumeAndLeftForGoodByVideoPlayback() {
        plugin.onRegisterPluginWithGodotNative()
        val first = plugHdmiDisplay()
        val second = plugHdmiDisplay()
        // Both displays are plugged in before the output starts, so it is still on the first
        // display when that display is removed.
        plugin.startTextureOutput(); idle()
        ShadowDisplayManager.removeDisplay(first); idle()
        // Resuming rebuilds the output on the remaining display, which is the second one.
        host.godot.onResume(host); idle()
        assertEquals("texture_output_ready(1920, 1080)", emitted.last())
        assertEquals(second, ShadowDialog.getLatestDialog().let { (it as Presentation).display.displayId })
        // Playing a video takes over and ends the output, and the later resume and plug below do
        // not bring it back.
        plugin.playOnHdmi("/v/clip.mp4"); idle()
        assertEquals("texture_output_lost()", emitted.last())
        host.godot.onResume(host); plugHdmiDisplay(); idle(); idle()
        assertEquals("texture_output_lost()", emitted.last())
    }

    @Test
    fun eachFrameBlitsTheSourceTextureIntoTheMirror() {
        plugHdmiDisplay()
        plugin.startTextureOutput(); idle()
        val pres = ShadowDialog.getLatestDialog() as Presentation
        // The Surface of the SurfaceView in the presentation is the StubEGL14 window that the blit
        // draws into.
        val mirror = StubEGL14.windowOf(find(pres.window!!.decorView, SurfaceView::class.java)!!.holder.surface)!!
        plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
        // While the source is texture 0 with a 0x0 size, no frame reaches the output.
        plugin.setSourceTexture(0, 0, 0)
        frames(2)
        assertEquals(0, mirror.frames)
        plugin.setSourceTexture(5, 1280, 720)
        plugin.setOutputFlipY(false)
        frames(3)
        assertEquals(3, mirror.frames)
        // The output keeps the display's 1920x1080, whatever the source size.
        assertEquals(1920 to 1080, mirror.w to mirror.h)
    }

    @Test
    fun freeAndTotalMbAreWholeMegabytesOrMinusOne() {
        val dir = File(host.filesDir, "rec")
        // 1.5 GiB plus 4096 bytes is 1610616832 bytes, and dividing by 1048576 gives 1536 after
        // truncation. Total is 2 GiB, which gives 2048. The not/yet path under the registered
        // folder does not exist, yet it still gets the folder's figure.
        disk(dir, 1_610_612_736L + 4096, 2L shl 30)
        assertEquals(1536, plugin.getFreeMb(File(dir, "not/yet").path))
        assertEquals(2048, plugin.getTotalMb(dir.path))
        // A relative path with no registered figures answers -1 for both calls.
        assertEquals(-1, plugin.getFreeMb("no/such/relative/dir"))
        assertEquals(-1, plugin.getTotalMb("no/such/relative/dir"))
    }

    @Test
    fun recordingsAreHandedToAPlayerOrTheShareSheet() {
        val file = File(host.filesDir, "part01.mp4").apply { writeText("mp4") }
        // The content Uri that the app's FileProvider is expected to give for a file under
        // filesDir.
        val uri = Uri.parse("content://studio.cu.pvj.fileprovider/filesRoot/part01.mp4")
        assertEquals("ok", plugin.openRecording(file.path))
        val view = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        assertEquals("video/mp4", view.type)
        // The read grant lets the receiving app open the content Uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("ok", plugin.shareRecording(file.path))
        val chooser = shadowOf(host).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("missing-file", plugin.openRecording(File(host.filesDir, "none.mp4").path))
        val outside = File.createTempFile("part", ".mp4")
        // A temp file lies outside the shared files root, so no content Uri can be made for it.
        assertEquals("not-shareable", plugin.shareRecording(outside.path))
        // With checkActivities on, an intent that no activity handles makes startActivity fail,
        // which the plugin reports as no-player.
        shadowOf(host.application).checkActivities(true)
        assertEquals("no-player", plugin.openRecording(file.path))
    }

    @Test
    fun withoutAnActivityTheCallsAnswerNoActivity() {
        // Built on a Godot that never went through onCreate, so every call checked here answers
        // no-activity.
        val orphan = PresentationPlugin(Godot(host))
        assertEquals("no-activity", orphan.getDisplayInfo())
        assertEquals("no-activity", orphan.playOnHdmi("/v/clip.mp4"))
        assertEquals("no-activity", orphan.startTextureOutput())
        assertEquals("no-activity", orphan.openRecording("/v/clip.mp4"))
    }

    @Test
    fun filesAreOrderedOldestFirst() {
        val dir = File(host.filesDir, "parts").apply { mkdirs() }
        val files = listOf(3000L, 1000L, 2000L, 1000L).mapIndexed { i, t ->
            File(dir, "f$i").apply { writeText("$i"); setLastModified(t) }
        }
        // f1 and f3 both have time 1000 and keep their input order.
        assertEquals(listOf("f1", "f3", "f2", "f0"), files.sortedWith(LastModifiedComparator()).map { it.name })
    }
}
