package com.norlelio

import android.graphics.SurfaceTexture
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
        EglBridge.setSourceTexture(3, 8, 8)
        val surface = Surface(SurfaceTexture(0))
        EglBridge.publishSurface(surface)
        draw(1)
        StubEGL14.attach(surface, 320, 240)
        draw(2)
        val window = StubEGL14.windowOf(surface)!!
        assertEquals(0, window.frames)
        EglBridge.publishSurface(surface)
        draw(2)
        assertEquals(2, window.frames)
        surface.release()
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
        plugin.onGLSurfaceCreated(stubGl10, stubEglConfig)
        draw(2)
        assertEquals(3, StubEGL14.windowOf(surface)!!.frames)
        assertEquals(2, ShadowLog.getLogs().count { it.msg.startsWith("EGL LINK UP: surface 320x240") })
    }
}
