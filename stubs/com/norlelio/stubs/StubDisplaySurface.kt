// Stand-in for the HDMI display and its compositor: plugHdmiDisplay() adds a 1920x1080 external
// presentation display named HDMI; a SurfaceView that is attached to a display's window gets a
// valid Surface of that display's size, and its holder's callbacks run surfaceCreated/
// surfaceChanged; once detached (the presentation dismissed or the display gone)
// surfaceDestroyed runs and the Surface is released.
package com.norlelio.stubs

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSurfaceView

/** Plugs in an HDMI presentation display; returns its display id. */
fun plugHdmiDisplay(): Int {
    val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
    val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
    shadowOf(dm.getDisplay(id)).apply { setFlags(Display.FLAG_PRESENTATION); setName("HDMI") }
    return id
}

@Implements(SurfaceView::class)
class StubDisplaySurface : ShadowSurfaceView() {

    @RealObject private lateinit var view: SurfaceView
    @Volatile private var shown: Surface? = null
    private val holder: SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface? = shown
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        val mode = view.display.mode
        val surface = Surface(SurfaceTexture(0))
        StubEGL14.attach(surface, mode.physicalWidth, mode.physicalHeight)
        shown = surface
        for (cb in fakeSurfaceHolder.callbacks.toList()) {
            cb.surfaceCreated(holder)
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, mode.physicalWidth, mode.physicalHeight)
        }
    }

    @Implementation
    fun onDetachedFromWindow() {
        val surface = shown ?: return
        for (cb in fakeSurfaceHolder.callbacks.toList()) cb.surfaceDestroyed(holder)
        shown = null
        surface.release()
    }
}
