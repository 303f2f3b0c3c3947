// The start: plays Godot's part for the NorleLioPresentation plugin under Robolectric, with the
// stand-ins of stubs/. Run with: mvn -q test-compile exec:exec [-Dexample.video=... -Dexample.out=...
// -Dexample.seconds=35 -Dexample.fps=30 -Dexample.segment=30]
package com.norlelio.example

import android.app.Presentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.norlelio.LastModifiedComparator
import com.norlelio.PresentationPlugin
import com.norlelio.stubs.StubGodotHost
import com.norlelio.stubs.StubGodotPlugin
import com.norlelio.stubs.StubVideoEncoder
import com.norlelio.stubs.plugHdmiDisplay
import com.norlelio.stubs.stubEglConfig
import com.norlelio.stubs.stubGl10
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sin
import kotlin.system.exitProcess
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

/**
 * Runs GodotRun through JUnitCore so that Robolectric's runner builds the Android environment,
 * prints each failure's stack trace, and exits with 0 only when every test passed and with 1
 * otherwise.
 */
fun main() {
    val result = JUnitCore.runClasses(GodotRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Number of ShadowLog entries already printed, so that each log line is printed once over the
 * whole run.
 */
private var logged = 0

/** Prints a call and its answer, then what the plugin logged meanwhile. */
private fun <T> call(what: String, block: () -> T): T =
    block().also { println("$what -> ${if (it == Unit) "done" else it}"); pluginLog() }

/**
 * ShadowLog keeps every entry of the run, so drop(logged) skips what earlier calls printed, and
 * only tags that begin with NorleLio are printed; logged then takes the full size, so entries with
 * other tags are also skipped next time.
 */
private fun pluginLog() {
    val logs = ShadowLog.getLogs()
    logs.drop(logged).filter { it.tag.startsWith("NorleLio") }.forEach { println("  log ${it.tag}: ${it.msg}") }
    logged = logs.size
}

/**
 * Runs every task queued on the paused main looper, such as posted display and presentation work,
 * then prints any plugin logs that those tasks wrote.
 */
private fun idle() { shadowOf(Looper.getMainLooper()).idle(); pluginLog() }

/**
 * Depth-first search that checks the view itself before its children, in child order, and returns
 * the first view of the given class, or null when no view matches.
 */
private fun <T : View> find(v: View, type: Class<T>): T? = when {
    type.isInstance(v) -> type.cast(v)
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
    else -> null
}

/** Godot's part, run by Robolectric's runner (Android's host here). */
@RunWith(RobolectricTestRunner::class)
class GodotRun {
    @Test
    fun run() {
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // number.
        val fps = Integer.getInteger("example.fps", 30)
        val seconds = Integer.getInteger("example.seconds", 35)
        val segment = Integer.getInteger("example.segment", 30)
        val video = System.getProperty("example.video", "clip.mp4")
        StubVideoEncoder.install()

        // 1. The host activity and Godot, whose registry creates the plugin from the manifest.
        val host = Robolectric.buildActivity(StubGodotHost::class.java).setup().get()
        host.godot.onCreate(host)
        // If the registry has no plugin of that name, getPlugin gives null and the cast throws,
        // which ends the run.
        val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("NorleLioPresentation") as PresentationPlugin
        println("plugin from Godot's registry: ${plugin.pluginName} (${plugin.javaClass.name})")
        plugin.onRegisterPluginWithGodotNative()
        println("registered with Godot: ${StubGodotPlugin.registered}")
        // orEmpty plus ifBlank sends both a missing and an empty example.out to a recordings
        // folder under the app's files dir.
        val out = System.getProperty("example.out").orEmpty().ifBlank { File(host.filesDir, "recordings").path }

        // 2. Displays, before and after an HDMI presentation display is plugged in.
        call("getDisplayInfo()") { plugin.getDisplayInfo() }
        // Called before any HDMI display exists, so the printed answer is the refusal that the
        // plugin gives without a presentation display.
        call("playOnHdmi($video)") { plugin.playOnHdmi(video) }
        // Declared var because step 10 replaces it with the id of the display that is plugged back
        // in.
        var hdmi = plugHdmiDisplay()
        call("getDisplayInfo()") { plugin.getDisplayInfo() }

        // 3. The looping muted video on the HDMI display.
        call("playOnHdmi($video)") { plugin.playOnHdmi(video) }
        // The presentation is shown through posted work, so the looper must run before
        // getLatestDialog can return it.
        idle()
        val pres = ShadowDialog.getLatestDialog() as Presentation
        // The !! chain stops the run at once if the presentation has no window, holds no
        // PlayerView, or the view has no player.
        val player = find(pres.window!!.decorView, PlayerView::class.java)!!.player!!
        println("  player: item=${player.currentMediaItem?.localConfiguration?.uri} volume=${player.volume} " +
            "repeatMode=${player.repeatMode} playWhenReady=${player.playWhenReady} on display ${pres.display.displayId}:${pres.display.name}")
        call("stopHdmi()") { plugin.stopHdmi() }
        // Runs the posted dismiss before isShowing is read.
        idle()
        println("  presentation showing: ${pres.isShowing}")

        // 4. The texture mirror on the HDMI display.
        call("startTextureOutput()") { plugin.startTextureOutput() }
        idle()
        // The source size matches the 1280x720 that step 7 records at.
        call("setSourceTexture(7, 1280, 720)") { plugin.setSourceTexture(7, 1280, 720) }
        call("setOutputFlipY(true)") { plugin.setOutputFlipY(true) }

        // 5. Godot's render thread.
        val rendering = AtomicBoolean(true)
        // Godot's render loop: onGLSurfaceCreated runs once on this thread before any frame, then
        // frames are drawn until the test thread clears rendering. 1000L / fps is whole
        // milliseconds, so at 30 fps each sleep is 33 ms and the loop runs a little faster than
        // fps.
        val renderThread = Thread({
            plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
            while (rendering.get()) {
                plugin.onGLDrawFrame(stubGl10)
                Thread.sleep(1000L / fps)
            }
        }, "GodotRender").apply { start() }

        // 6. Disk space of the output folder, as the machine has it.
        val outDir = File(out).apply { mkdirs() }
        // ShadowStatFs reports only the numbers registered for a path, so the machine's real
        // total, free and usable bytes are turned into counts of ShadowStatFs blocks here.
        ShadowStatFs.registerStats(outDir, (outDir.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (outDir.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (outDir.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        call("getFreeMb($out)") { plugin.getFreeMb(out) }
        call("getTotalMb($out)") { plugin.getTotalMb(out) }

        // 7. Recording, with the game's audio: a 440 Hz stereo tone, one chunk a frame.
        call("startRecording(...)") {
            // Arguments as RecordingTest names them: folder, 1280x720, fps, an encoder setting,
            // the MIME type, segment length, a 64 MB reserve, audio on at 48000 Hz, then a last
            // setting.
            plugin.startRecording(out, 1280, 720, fps, 4000, "video/avc", segment, 64, true, 48000, 128)
        }
        // A second start while recording prints the plugin's already-recording answer.
        call("startRecording(...)") {
            plugin.startRecording(out, 1280, 720, fps, 4000, "video/avc", segment, 64, true, 48000, 128)
        }
        val earlier = File(host.filesDir, "earlier.mp4").apply { createNewFile() }
        // Made while a recording runs, so the printed answer shows how openRecording treats a
        // request while busy.
        call("openRecording(${earlier.name})") { plugin.openRecording(earlier.path) }
        // Samples per video frame: at 30 fps, 48000 / 30 = 1600 frames, and each frame holds two
        // 4-byte floats, so every chunk is 12800 bytes. t counts samples across chunks, so the
        // sine carries on without a jump in phase.
        val frames = 48000 / fps
        var t = 0L
        // 35 s at 30 fps is 1050 chunks, paced by the sleep below; this runs longer than the 30 s
        // segment, so the listing in step 8 can show more than one part.
        for (frame in 1..seconds * fps) {
            val pcm = ByteBuffer.allocate(frames * 8).order(ByteOrder.nativeOrder())
            repeat(frames) { val s = (0.5 * sin(2 * Math.PI * 440 * t++ / 48000)).toFloat(); pcm.putFloat(s).putFloat(s) }
            plugin.pushRecorderAudio(pcm.array(), frames, 0)
            // Every 5 s of frames, which is 150 chunks at 30 fps, the stats and the recording
            // state are printed.
            if (frame % (5 * fps) == 0) {
                call("getRecorderStats()") { plugin.getRecorderStats() }
                call("isRecording()") { plugin.isRecording() }
            }
            Thread.sleep(1000L / fps)
        }

        // 8. Stop, then the files once the recorder is idle again.
        call("stopRecording(user)") { plugin.stopRecording("user") }
        // stopRecording returns before the recorder has drained, so the stats are polled every 100
        // ms until they begin with idle; there is no time limit.
        while (!plugin.getRecorderStats().startsWith("idle")) Thread.sleep(100)
        call("getRecorderStats()") { plugin.getRecorderStats() }
        // walk() also searches subfolders, where the set_ folder from startRecording's answer
        // sits. The oldest part comes first, and parts[0] below throws if no part was written.
        val parts = File(out).walk().filter { it.isFile && it.name.startsWith("part") }.sortedWith(LastModifiedComparator()).toList()
        parts.forEach { println("  ${it.path} ${it.length()} bytes") }

        // 9. Handing a part to a player and to the share sheet.
        val started = shadowOf(host)
        call("openRecording(${parts[0].name})") { plugin.openRecording(parts[0].path) }
        started.nextStartedActivity?.let { println("  started ${it.action} ${it.data}") }
        call("shareRecording(${parts[0].name})") { plugin.shareRecording(parts[0].path) }
        started.nextStartedActivity?.let {
            // Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent, and that
            // intent carries the file's Uri in EXTRA_STREAM.
            val send = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            println("  started ${it.action} with ${send.action} ${send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
        }
        // A file that does not exist, so the plugin answers missing-file.
        call("openRecording(missing.mp4)") { plugin.openRecording(File(out, "missing.mp4").path) }

        // 10. The HDMI cable pulled and plugged back in, then the mirror stopped.
        call("removeDisplay($hdmi)") { ShadowDisplayManager.removeDisplay(hdmi) }
        idle()
        hdmi = call("addDisplay()") { plugHdmiDisplay() }
        // The second pass runs any work that the first pass queued, so the texture output is
        // rebuilt on the new display.
        idle(); idle()
        // Gives the render thread time to draw into the rebuilt texture output before the display
        // info is printed.
        Thread.sleep(500)
        call("getDisplayInfo()") { plugin.getDisplayInfo() }
        call("stopTextureOutput()") { plugin.stopTextureOutput() }
        idle()
        // The render loop stops only after the texture output is stopped; join waits until its
        // last frame has finished.
        rendering.set(false)
        renderThread.join()
    }
}
