/*
 * Drives a secondary presentation display from Godot in one of two exclusive modes. In video mode,
 * an ExoPlayer loops a local file, muted, inside a Presentation. In mirror mode, a SurfaceView's
 * surface is published to EglBridge so Godot's shared GL texture is drawn onto it. Each mode's
 * entry point tears down the other mode on the UI thread before building its own. texModeWanted
 * lets onMainResume and a DisplayManager listener rebuild mirror output after it is lost.
 * Recording, storage and texture calls are forwarded to SurfaceRecorder and AudioEncoder, and
 * Godot's render-thread GL hooks drive EglBridge and SurfaceRecorder every frame.
 */
package com.norlelio

import android.app.Presentation
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class PresentationPlugin(godot: Godot) : GodotPlugin(godot) {

    private val TAG = "NorleLioPresentation"
    private val VIDEO_MIME = "video/mp4"

    /**
     * Video-mode state, written only inside UI-thread runnables; a null presentation makes the
     * next playOnHdmi build a new one.
     */
    private var presentation: Presentation? = null
    private var player: ExoPlayer? = null
    /**
     * -1 means no video presentation exists.
     */
    private var currentDisplayId = -1

    override fun getPluginName(): String = "NorleLioPresentation"

    /**
     * texture_output_ready carries the surface width and height from surfaceChanged;
     * texture_output_lost comes from surfaceDestroyed.
     */
    override fun getPluginSignals(): MutableSet<SignalInfo> = mutableSetOf(
        SignalInfo("texture_output_ready", Integer::class.java, Integer::class.java),
        SignalInfo("texture_output_lost")
    )

    @UsedByGodot
    fun getDisplayInfo(): String {
        // Diagnostic string; e.g. displays 0 and 2 where only 2 is a presentation display give
        // "all=[0:…; 2:…] presentation=[2:…]".
        val act = activity ?: return "no-activity"
        val dm = act.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val all = dm.displays.joinToString("; ") { "${it.displayId}:${it.name}" }
        val pres = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .joinToString("; ") { "${it.displayId}:${it.name}" }
        return "all=[$all] presentation=[$pres]"
    }

    @UsedByGodot
    fun playOnHdmi(path: String): String {
        // The result is returned before the UI runnable runs, so "ok" only means a target display
        // was found; failures inside the runnable are just logged.
        val act = activity ?: return "no-activity"
        val dm = act.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val presentationDisplays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (presentationDisplays.isEmpty()) {
            return "no-presentation-display"
        }
        // The first presentation display is always the target.
        val targetDisplay = presentationDisplays[0]

        act.runOnUiThread {
            try {
                // Leaving mirror mode first — otherwise the mirror Presentation would
                // stay up on the HDMI display.
                if (texModeWanted || texPresentation != null) {
                    texModeWanted = false
                    EglBridge.publishSurface(null)
                    texPresentation?.dismiss()
                    texPresentation = null
                    texDisplayId = -1
                }
                // Tear down anything on a stale display before recreating.
                if (presentation == null || currentDisplayId != targetDisplay.displayId) {
                    presentation?.dismiss()
                    player?.release()
                    // Cleared at once, so a failed build below leaves no dismissed or released
                    // object behind; the new player is kept from its build on, for release.
                    presentation = null; player = null

                    val p = Presentation(act, targetDisplay)
                    // The player is built against the presentation's context, i.e. the secondary
                    // display.
                    val exo = ExoPlayer.Builder(p.context).build().also { player = it }
                    exo.volume = 0f  // mute
                    // REPEAT_MODE_ONE loops the single item indefinitely.
                    exo.repeatMode = Player.REPEAT_MODE_ONE

                    val playerView = PlayerView(p.context).apply {
                        useController = false
                        // ZOOM fills the screen and crops whatever overflows the aspect ratio.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        setBackgroundColor(Color.BLACK)
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        this.player = exo
                    }

                    val root = FrameLayout(p.context).apply {
                        setBackgroundColor(Color.BLACK)
                        addView(playerView)
                    }
                    p.setContentView(root)
                    p.show()

                    presentation = p
                    currentDisplayId = targetDisplay.displayId
                    Log.i(TAG, "HDMI presentation created on ${targetDisplay.name} (${targetDisplay.displayId})")
                }

                // path is treated as a local filesystem path; setMediaItem replaces any previously
                // playing item.
                val mediaItem = MediaItem.fromUri(Uri.fromFile(File(path)))
                player?.setMediaItem(mediaItem)
                player?.prepare()
                player?.playWhenReady = true
                Log.i(TAG, "HDMI playing: $path")
            } catch (e: Exception) {
                Log.e(TAG, "playOnHdmi failed: ${e.message}", e)
            }
        }
        return "ok:${targetDisplay.displayId}:${targetDisplay.name}"
    }

    // --- Texture mode (SurfaceView EGL renderer) ---

    private var texModeWanted = false
    private var texPresentation: Presentation? = null
    private var texDisplayId = -1
    /**
     * Non-null while registered; registerDisplayListener uses it to avoid stacking listeners.
     */
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * Mirror Godot's shared GL texture onto the first presentation display,
     * through a SurfaceView whose surface is handed to the EGL bridge.
     */
    @UsedByGodot
    fun startTextureOutput(): String {
        // Also re-entered from onMainResume and onDisplayAdded when mirror output is wanted but
        // absent.
        val act = activity ?: return "no-activity"
        val dm = act.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val pres = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (pres.isEmpty()) return "no-presentation-display"

        val target = pres[0]
        // The mode is read on the calling thread for the return string; the presentation itself is
        // built later on the UI thread.
        val mode = target.mode
        texModeWanted = true

        act.runOnUiThread {
            try {
                // Video mode is torn down unconditionally so both presentations never share the
                // display.
                player?.release(); presentation?.dismiss()
                player = null; presentation = null

                // An existing mirror presentation on the same display is kept, so repeated calls
                // are cheap.
                if (texPresentation == null || texDisplayId != target.displayId) {
                    texPresentation?.dismiss()
                    // show() leads to the surface callbacks, which publish the surface and emit
                    // texture_output_ready.
                    texPresentation = buildTexPresentation(target)?.also { it.show() }
                    texDisplayId = target.displayId
                    Log.i(TAG, "texture presentation created on ${target.name} (${target.displayId})")
                }
                registerDisplayListener(dm)
            } catch (e: Exception) {
                Log.e(TAG, "startTextureOutput failed: ${e.message}", e)
            }
        }
        return "ok:${target.displayId}:${target.name}:${mode.physicalWidth}x${mode.physicalHeight}@${target.refreshRate}"
    }

    /** Tear texture output down and stop re-creating it on display add. */
    @UsedByGodot
    fun stopTextureOutput() {
        // Cleared before posting, so a display-add or resume arriving meanwhile does not rebuild
        // the output.
        texModeWanted = false
        // The surface is withdrawn from the bridge at once, ahead of the dismiss on the UI thread.
        EglBridge.publishSurface(null)
        activity?.runOnUiThread {
            texPresentation?.dismiss()
            texPresentation = null
            texDisplayId = -1
            unregisterDisplayListener()
        }
    }

    /** Rebind which GL texture the render path blits. */
    @UsedByGodot
    fun setSourceTexture(glId: Int, width: Int, height: Int) {
        // Both the mirror path and the recorder read the same texture and size.
        EglBridge.setSourceTexture(glId, width, height)
        SurfaceRecorder.setSourceTexture(glId, width, height)
    }

    /** Start composite output capture; reserveMb is passed on in bytes. */
    @UsedByGodot
    fun startRecording(
        baseDir: String, width: Int, height: Int,
        fps: Int, bitrateKbps: Int, mime: String,
        segmentSeconds: Int, reserveMb: Int,
        audioEnabled: Boolean, audioRate: Int, audioBitrateKbps: Int
    ): String = SurfaceRecorder.start(
        baseDir, width, height, fps, bitrateKbps, mime,
        segmentSeconds, reserveMb * 1024L * 1024L,
        audioEnabled, audioRate, audioBitrateKbps
    )

    /** Feed PCM audio to the recorder's audio encoder. */
    @UsedByGodot
    fun pushRecorderAudio(pcm: ByteArray, frames: Int, padFrames: Int) {
        // Forwards straight to the encoder; frames and padFrames are passed through unchanged.
        AudioEncoder.push(pcm, frames, padFrames)
    }

    @UsedByGodot
    fun stopRecording(reason: String): String = SurfaceRecorder.stop(reason)

    @UsedByGodot
    fun getRecorderStats(): String = SurfaceRecorder.stats()

    @UsedByGodot
    fun isRecording(): Boolean = SurfaceRecorder.isRecording()

    @UsedByGodot
    fun getFreeMb(path: String): Int {
        // A negative byte count passes through as -1; otherwise integer division floors, e.g. 1.5
        // MiB gives 1.
        val b = SurfaceRecorder.freeBytes(path)
        return if (b < 0) -1 else (b / (1024L * 1024L)).toInt()
    }

    @UsedByGodot
    fun getTotalMb(path: String): Int {
        val b = SurfaceRecorder.totalBytes(path)
        return if (b < 0) -1 else (b / (1024L * 1024L)).toInt()
    }

    /** Open a saved recording in an external video player via a FileProvider URI. */
    @UsedByGodot
    fun openRecording(path: String): String = handOff(path, share = false)

    /** Hand a saved recording to the OS share sheet. */
    @UsedByGodot
    fun shareRecording(path: String): String = handOff(path, share = true)

    private fun handOff(path: String, share: Boolean): String {
        // Returns a status string in every case; "ok" is returned only after startActivity
        // succeeds.
        val act = activity ?: return "no-activity"
        // Refuse while a recording is running.
        if (SurfaceRecorder.isRecording()) return "busy-recording"
        val file = File(path)
        if (!file.exists()) return "missing-file"

        // Built from the package name, so the manifest's provider authority must use the same
        // pattern.
        val authority = "${act.packageName}.fileprovider"
        val uri = try {
            FileProvider.getUriForFile(act, authority, file)
        } catch (e: IllegalArgumentException) {
            // Path not covered by the FileProvider configuration.
            Log.e(TAG, "FileProvider rejected $path: ${e.message}")
            return "not-shareable"
        }

        // SEND carries the file as an EXTRA_STREAM attachment; VIEW sets it as data with the fixed
        // mp4 type.
        val intent = if (share) {
            Intent(Intent.ACTION_SEND).apply {
                type = VIDEO_MIME
                putExtra(Intent.EXTRA_STREAM, uri)
            }
        } else {
            Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, VIDEO_MIME) }
        }
        // The chosen handler needs explicit read permission on the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser wrapper carries the read grant as well.
        val launch = if (share) Intent.createChooser(intent, "Share recording")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            else intent
        // Set so the launched intent starts in a task of its own.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            act.startActivity(launch)
            Log.i(TAG, "handed off ${file.name} (${if (share) "share" else "view"}) as $uri")
            "ok"
        } catch (e: ActivityNotFoundException) {
            // No installed app can handle the intent.
            Log.w(TAG, "no handler for ${file.name}: ${e.message}")
            "no-player"
        } catch (e: Exception) {
            Log.e(TAG, "handOff failed: ${e.message}", e)
            "launch-failed"
        }
    }

    /** Tell the EGL bridge and the recorder whether to flip the output vertically. */
    @UsedByGodot
    fun setOutputFlipY(flip: Boolean) {
        // Keeps the displayed image and the recording in the same orientation.
        EglBridge.setFlipY(flip)
        SurfaceRecorder.setFlipY(flip)
    }

    /**
     * activity!! throws if the activity is gone; both callers run this inside a try that logs the
     * failure.
     */
    private fun buildTexPresentation(display: Display): Presentation {
        val pres = Presentation(activity!!, display)
        val sv = SurfaceView(pres.context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {}
                // surfaceChanged can fire several times, e.g. on resize; each call republishes the
                // surface and re-emits the size.
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    EglBridge.publishSurface(holder.surface)
                    emitSignal("texture_output_ready", width, height)
                }
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    EglBridge.publishSurface(null)
                    emitSignal("texture_output_lost")
                }
            })
        }
        val layout = FrameLayout(pres.context).apply {
            setBackgroundColor(Color.BLACK)
            addView(sv, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        pres.setContentView(layout)
        return pres
    }

    /**
     * Returns early if already registered, so repeated startTextureOutput calls add no duplicate
     * listeners.
     */
    private fun registerDisplayListener(dm: DisplayManager) {
        if (displayListener != null) return
        val l = object : DisplayManager.DisplayListener {
            // Runs on the main looper; startTextureOutput then posts its own UI work.
            override fun onDisplayAdded(displayId: Int) {
                // Auto re-mirror only while the user still wants texture output.
                if (texModeWanted && texPresentation == null) {
                    Log.i(TAG, "display $displayId added — rebuilding texture output")
                    startTextureOutput()
                }
            }
            override fun onDisplayRemoved(displayId: Int) {
                // Only the mirrored display matters here; texModeWanted stays true, so a later
                // re-add rebuilds output.
                if (displayId == texDisplayId) {
                    Log.i(TAG, "display $displayId removed — texture output down")
                    EglBridge.publishSurface(null)
                    texPresentation = null
                    texDisplayId = -1
                }
            }
            override fun onDisplayChanged(displayId: Int) {}
        }
        displayListener = l
        dm.registerDisplayListener(l, Handler(Looper.getMainLooper()))
    }

    private fun unregisterDisplayListener() {
        // Does nothing when no listener is registered.
        val l = displayListener ?: return
        (activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.unregisterDisplayListener(l)
        displayListener = null
    }

    // --- GL hooks, called on Godot's render thread ---

    override fun onGLSurfaceCreated(gl: javax.microedition.khronos.opengles.GL10, config: javax.microedition.khronos.egl.EGLConfig) {
        // Every GL consumer is told the Godot context was recreated, with GlBlitter first.
        GlBlitter.onGodotContextRecreated()
        EglBridge.onGodotContextRecreated()
        SurfaceRecorder.onGodotContextRecreated()
    }

    override fun onGLDrawFrame(gl: javax.microedition.khronos.opengles.GL10) {
        // Called once per Godot frame: the mirror is drawn first, then the recorder.
        EglBridge.drawFrame()
        SurfaceRecorder.drawFrame()
    }

    override fun onMainResume() {
        super.onMainResume()
        // Restores mirror output lost while paused, for example after the display was removed.
        if (texModeWanted && texPresentation == null) {
            startTextureOutput()
        }
    }

    override fun onMainDestroy() {
        super.onMainDestroy()
        // The listener is released with the activity; mirror state is otherwise left as is.
        unregisterDisplayListener()
    }

    @UsedByGodot
    fun stopHdmi() {
        // Posted to the UI thread like the other presentation work.
        activity?.runOnUiThread {
            try {
                player?.release()
                presentation?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, "stopHdmi failed: ${e.message}", e)
            }
            // References are cleared even if release or dismiss threw, so the next playOnHdmi
            // rebuilds from scratch.
            player = null
            presentation = null
            currentDisplayId = -1
        }
    }
}
