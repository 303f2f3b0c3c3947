/*
 * Tests the path by which EglBridge projects Godot's texture onto a published Surface. The Surface
 * is attached through StubEGL14, frames are drawn by calling EglBridge.drawFrame directly, and the
 * window's frame counter and the plugin's logs are checked. One test shows that a bind which
 * failed while no EGL context was current is not retried until the Surface is published again, and
 * that a released target costs one failed swap and is then dropped. The other shows that
 * onGLSurfaceCreated binds the already published Surface again on a recreated context.
 */
package com.norlelio

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.view.Surface
import com.norlelio.stubs.StubEGL14
import com.norlelio.stubs.stubEglConfig
import com.norlelio.stubs.stubGl10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EglBridgeTest : GodotTestBase() {

    private fun draw(n: Int) = repeat(n) { EglBridge.drawFrame() }

    @Test
    fun aFailedAcquireWaitsForTheNextPublishAndADeadTargetIsDropped() {
        // Saves Godot's current display, draw surface and context, so they can be made current
        // again after they are cleared below.
        val godot = Triple(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), EGL14.eglGetCurrentContext())
        EglBridge.setSourceTexture(3, 8, 8)
        val surface = Surface(SurfaceTexture(0)).also { StubEGL14.attach(it, 320, 240) }
        val window = StubEGL14.windowOf(surface)!!
        plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
        // With no context current, the bind at the next draw fails.
        EGL14.eglMakeCurrent(EGL14.EGL_NO_DISPLAY, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EglBridge.publishSurface(surface)
        draw(1)
        EGL14.eglMakeCurrent(godot.first, godot.second, godot.second, godot.third)
        // Godot's context is current again, yet neither frame reaches the window, because the
        // failed bind waits for the next publish.
        draw(2)
        assertEquals(0, window.frames)
        EglBridge.publishSurface(surface)
        draw(2)
        assertEquals(2, window.frames)
        surface.release()
        // Of these three draws only the first tries to swap and fails, so exactly one failure is
        // logged and the window stays at 2 frames.
        draw(3)
        assertEquals(2, window.frames)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.startsWith("projector: eglSwapBuffers failed 0x300d") })
        assertTrue(ShadowLog.getLogsForTag("NorleLioBlit").last().msg.startsWith("projector: target released"))
    }

    @Test
    fun aRecreatedGodotContextRebindsTheSameSurface() {
        EglBridge.setSourceTexture(3, 8, 8)
        val surface = Surface(SurfaceTexture(0)).also { StubEGL14.attach(it, 320, 240) }
        EglBridge.publishSurface(surface)
        draw(1)
        // Stands for Godot recreating its context: 1 frame before and 2 after reach the same
        // window, which makes 3, with a link-up logged for each bind.
        plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
        draw(2)
        assertEquals(3, StubEGL14.windowOf(surface)!!.frames)
        assertEquals(2, ShadowLog.getLogs().count { it.msg.startsWith("EGL LINK UP: surface 320x240") })
    }
}
