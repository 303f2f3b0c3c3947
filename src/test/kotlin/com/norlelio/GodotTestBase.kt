/*
 * Sets up Godot's side for every test. Before each test it clears StubGodotPlugin's records,
 * installs the encoder, builds the host activity, runs Godot's onCreate and takes the plugin from
 * the registry. After each test it stops the recorder and draws frames until the recorder reports
 * idle, because the recorder is shared across the process. The remaining helpers run the main
 * looper, register disk sizes for a folder, and draw frames the way Godot's render thread does.
 */
package com.norlelio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.norlelio.stubs.StubGodotHost
import com.norlelio.stubs.StubGodotPlugin
import com.norlelio.stubs.StubVideoEncoder
import com.norlelio.stubs.stubGl10
import java.io.File
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Godot's part, as the example plays it: the host activity, Godot's registry, the plugin. */
abstract class GodotTestBase {
    lateinit var host: StubGodotHost
    lateinit var plugin: PresentationPlugin

    @Before
    fun godot() {
        // Cleared before the registry creates the plugin, so each test starts with empty lists of
        // registered names and emitted signals.
        StubGodotPlugin.reset()
        StubVideoEncoder.install()
        host = Robolectric.buildActivity(StubGodotHost::class.java).setup().get()
        host.godot.onCreate(host)
        plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("NorleLioPresentation") as PresentationPlugin
    }

    /** The recorder is a process-wide object: each test leaves it idle. */
    @After
    fun recorderIdle() {
        SurfaceRecorder.stop()
        // Stopping alone does not bring the recorder back to idle; rendered frames let it finish.
        drawUntil { SurfaceRecorder.stats().startsWith("idle") }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * free is registered both as free and as available space. With ShadowStatFs's block size of
     * 4096, 1 GiB free becomes 262144 blocks, and total defaults to 4 GiB.
     */
    fun disk(dir: File, free: Long, total: Long = 4L shl 30) {
        dir.mkdirs()
        val block = ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(dir, (total / block).toInt(), (free / block).toInt(), (free / block).toInt())
    }

    /** Godot's render thread: frames at 30 fps. */
    fun frames(n: Int) = repeat(n) { plugin.onGLDrawFrame(stubGl10); Thread.sleep(33) }

    /**
     * done is checked before each frame of about 33 ms. After the time limit the loop just returns
     * without failing, and the caller's next assertion reports the problem.
     */
    fun drawUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done() && System.nanoTime() < end) frames(1)
    }

    fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }
}
