// Stand-in for the GPU's EGL (android.opengl.EGL14, EGLExt), which Robolectric leaves empty: the
// EGL_NO_* handles, a current display/context/surface as on Godot's GL thread, Godot's config and
// shared contexts, window surfaces of the size that attach() gave their Surface, and swaps that
// hand each frame to that Surface's owner. (It replaces Robolectric's ShadowEGL14, one shadow a class.)
package com.norlelio.stubs

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLObjectHandle
import android.opengl.EGLSurface
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Keeps EGL state in memory and draws nothing. Every thread starts with a fixed display, surface
 * and context already current, whereas Android's EGL reports EGL_NO_* until eglMakeCurrent. A swap
 * only counts a frame and hands its time to the callback given by attach(); that time is the
 * stamped one, or the clock's if none was stamped.
 */
@Implements(EGL14::class)
class StubEGL14 {

    /** A Surface that EGL may draw into: its size and what each swap hands on (presentation ns). */
    class Window(val w: Int, val h: Int, val onFrame: (Long) -> Unit) {
        @Volatile var frames = 0
    }

    private class Current(val display: EGLDisplay, val draw: EGLSurface, val read: EGLSurface, val ctx: EGLContext)

    companion object {
        private const val GODOT_CONFIG_ID = 7
        private val nextHandle = AtomicLong(1000)
        private val windows = ConcurrentHashMap<Surface, Window>()
        private val eglSurfaces = ConcurrentHashMap<Long, Surface>()
        private val stamps = ConcurrentHashMap<Long, Long>()
        private val godot by lazy {
            Current(handle(EGLDisplay::class.java, 1), handle(EGLSurface::class.java, 2),
                handle(EGLSurface::class.java, 2), handle(EGLContext::class.java, 3))
        }
        private val current = ThreadLocal.withInitial { godot }
        private val error = ThreadLocal.withInitial { EGL14.EGL_SUCCESS }

        private fun <T : EGLObjectHandle> handle(type: Class<T>, h: Long): T =
            ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, h))

        /**
         * Only failures set the code, so a later successful call leaves an earlier error for
         * eglGetError, whereas EGL records EGL_SUCCESS after each successful call.
         */
        private fun fail(code: Int): Boolean { error.set(code); return false }

        /** Registers [surface] as a window of [w]x[h]; [onFrame] gets each swap's time in ns. */
        fun attach(surface: Surface, w: Int, h: Int, onFrame: (Long) -> Unit = {}) {
            windows[surface] = Window(w, h, onFrame)
        }

        fun windowOf(surface: Surface): Window? = windows[surface]

        internal fun stamp(s: EGLSurface, ns: Long): Boolean {
            if (!eglSurfaces.containsKey(s.nativeHandle)) return fail(EGL14.EGL_BAD_SURFACE)
            stamps[s.nativeHandle] = ns
            return true
        }

        @JvmStatic @Implementation
        fun _nativeClassInit() {
            EGL14.EGL_NO_DISPLAY = handle(EGLDisplay::class.java, 0)
            EGL14.EGL_NO_CONTEXT = handle(EGLContext::class.java, 0)
            EGL14.EGL_NO_SURFACE = handle(EGLSurface::class.java, 0)
        }

        @JvmStatic @Implementation
        fun eglQueryContext(dpy: EGLDisplay, ctx: EGLContext, attribute: Int, value: IntArray, offset: Int): Boolean {
            // Only EGL_CONFIG_ID is answered, as 7 for any context; EGL also answers the client
            // type, client version and render buffer.
            if (attribute != EGL14.EGL_CONFIG_ID) return fail(EGL14.EGL_BAD_ATTRIBUTE)
            value[offset] = GODOT_CONFIG_ID
            return true
        }

        @JvmStatic @Implementation
        fun eglChooseConfig(dpy: EGLDisplay, attribs: IntArray, attribsOffset: Int, configs: Array<EGLConfig?>,
                            configsOffset: Int, size: Int, num: IntArray, numOffset: Int): Boolean {
            // A config is found only by EGL_CONFIG_ID 7, and the other attributes are not matched
            // as EGL would match them.
            val i = attribs.indexOf(EGL14.EGL_CONFIG_ID)
            val match = i >= 0 && attribs[i + 1] == GODOT_CONFIG_ID && size > 0
            if (match) configs[configsOffset] = handle(EGLConfig::class.java, GODOT_CONFIG_ID.toLong())
            num[numOffset] = if (match) 1 else 0
            return true
        }

        @JvmStatic @Implementation
        fun eglCreateContext(dpy: EGLDisplay, config: EGLConfig, share: EGLContext, attribs: IntArray, offset: Int): EGLContext =
            handle(EGLContext::class.java, nextHandle.incrementAndGet())

        @JvmStatic @Implementation
        fun eglGetCurrentDisplay(): EGLDisplay = current.get().display

        @JvmStatic @Implementation
        fun eglGetCurrentContext(): EGLContext = current.get().ctx

        @JvmStatic @Implementation
        fun eglGetCurrentSurface(readdraw: Int): EGLSurface =
            if (readdraw == EGL14.EGL_READ) current.get().read else current.get().draw

        @JvmStatic @Implementation
        fun eglCreateWindowSurface(dpy: EGLDisplay, config: EGLConfig, win: Any?, attribs: IntArray, offset: Int): EGLSurface {
            if (win !is Surface || !win.isValid) {
                fail(EGL14.EGL_BAD_NATIVE_WINDOW)
                return EGL14.EGL_NO_SURFACE
            }
            // A Surface nobody sized has a SurfaceTexture's default buffer of 1x1.
            windows.putIfAbsent(win, Window(1, 1) {})
            val h = nextHandle.incrementAndGet()
            eglSurfaces[h] = win
            return handle(EGLSurface::class.java, h)
        }

        @JvmStatic @Implementation
        fun eglQuerySurface(dpy: EGLDisplay, surface: EGLSurface, attribute: Int, value: IntArray, offset: Int): Boolean {
            val win = eglSurfaces[surface.nativeHandle]?.let { windows[it] } ?: return fail(EGL14.EGL_BAD_SURFACE)
            when (attribute) {
                EGL14.EGL_WIDTH -> value[offset] = win.w
                EGL14.EGL_HEIGHT -> value[offset] = win.h
                else -> return fail(EGL14.EGL_BAD_ATTRIBUTE)
            }
            return true
        }

        @JvmStatic @Implementation
        fun eglMakeCurrent(dpy: EGLDisplay, draw: EGLSurface, read: EGLSurface, ctx: EGLContext): Boolean {
            // Neither the display nor the context is checked, unlike EGL, which rejects an unknown
            // context with EGL_BAD_CONTEXT.
            val known = { s: EGLSurface -> s == EGL14.EGL_NO_SURFACE || s == godot.draw || eglSurfaces.containsKey(s.nativeHandle) }
            if (!known(draw) || !known(read)) return fail(EGL14.EGL_BAD_SURFACE)
            current.set(Current(dpy, draw, read, ctx))
            return true
        }

        @JvmStatic @Implementation
        fun eglSwapBuffers(dpy: EGLDisplay, surface: EGLSurface): Boolean {
            val s = eglSurfaces[surface.nativeHandle]
            val win = s?.let { windows[it] }
            if (s == null || win == null || !s.isValid) return fail(EGL14.EGL_BAD_SURFACE)
            win.frames++
            win.onFrame(stamps.remove(surface.nativeHandle) ?: System.nanoTime())
            return true
        }

        @JvmStatic @Implementation
        fun eglDestroySurface(dpy: EGLDisplay, surface: EGLSurface): Boolean {
            stamps.remove(surface.nativeHandle)
            return eglSurfaces.remove(surface.nativeHandle) != null || fail(EGL14.EGL_BAD_SURFACE)
        }

        @JvmStatic @Implementation
        fun eglDestroyContext(dpy: EGLDisplay, ctx: EGLContext): Boolean = true

        @JvmStatic @Implementation
        fun eglSwapInterval(dpy: EGLDisplay, interval: Int): Boolean = true

        @JvmStatic @Implementation
        fun eglGetError(): Int = error.get().also { error.set(EGL14.EGL_SUCCESS) }
    }
}

/** EGLExt's presentation time: stamps the next swap of that surface. */
@Implements(EGLExt::class)
class StubEGLExt {
    companion object {
        @JvmStatic @Implementation
        fun eglPresentationTimeANDROID(dpy: EGLDisplay, surface: EGLSurface, time: Long): Boolean =
            StubEGL14.stamp(surface, time)
    }
}
