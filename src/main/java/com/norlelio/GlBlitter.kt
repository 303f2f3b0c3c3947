package com.norlelio

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * GlBlitter — the shared GL fast path.
 *
 * One EGL14 context shared with Godot's GL context owns a single blit
 * program + fullscreen quad (no per-frame GL resource creation). Each
 * output Surface gets its own window EGLSurface; blit() draws a Godot
 * texture into it (one glDrawArrays) and swaps in non-blocking mode.
 *
 * Threading: acquireTarget() must run on Godot's GL (render) thread; it
 * uses Godot's current display/context to create the shared context and
 * saves+restores the current surfaces/context around its own
 * eglMakeCurrent. blit() does the same save+restore.
 */
object GlBlitter {
    private const val TAG = "NorleLioBlit"

    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
    private var cfg: EGLConfig? = null
    private var program = 0
    private var vbo = 0
    private var uFlip = -1

    /** One output: the window EGLSurface created for the caller's Surface,
     *  its size at creation, and a label for logging. */
    class Target(
        @JvmField val eglSurface: EGLSurface,
        @JvmField val w: Int,
        @JvmField val h: Int,
        @JvmField val label: String
    ) {
        /**
         * Volatile, so a write made by release() on another thread is seen by blit's check.
         */
        @Volatile @JvmField var alive = true
    }

    private val targets = mutableListOf<Target>()

    private fun err() = Integer.toHexString(EGL14.eglGetError())

    private fun ensureContext(): Boolean {
        if (ctx != EGL14.EGL_NO_CONTEXT) return true
        display = EGL14.eglGetCurrentDisplay()
        val current = EGL14.eglGetCurrentContext()
        if (display == EGL14.EGL_NO_DISPLAY || current == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "no current EGL display/context (not on the GL thread?)")
            return false
        }
        // Share with whatever config Godot is actually living on — hardcoding
        // a config could disagree with the context we're sharing with.
        val configId = IntArray(1)
        EGL14.eglQueryContext(display, current, EGL14.EGL_CONFIG_ID, configId, 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(
            EGL14.EGL_CONFIG_ID, configId[0],
            EGL14.EGL_NONE), 0, configs, 0, 1, n, 0)
        // eglChooseConfig can report zero matches. configs[0] is only read when n shows a match.
        cfg = if (n[0] >= 1) configs[0] else null
        if (cfg == null) {
            Log.e(TAG, "no EGLConfig for Godot's EGL_CONFIG_ID ${configId[0]}")
            return false
        }
        // Passing Godot's current context as share_context puts Godot's textures in this context's
        // namespace, so blit() can sample a Godot texture id directly. The client version must be
        // one Godot's config supports.
        ctx = EGL14.eglCreateContext(display, cfg, current, intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE), 0)
        if (ctx == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "eglCreateContext failed 0x${err()}")
            return false
        }
        Log.i(TAG, "shared context up on Godot's config id ${configId[0]}")
        return true
    }

    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) {
            Log.e(TAG, "shader compile failed: ${GLES20.glGetShaderInfoLog(s)}")
            GLES20.glDeleteShader(s)
            return 0
        }
        return s
    }

    private fun buildGl(): Boolean {
        val vs = compile(GLES20.GL_VERTEX_SHADER, """
            attribute vec2 aPos;
            attribute vec2 aUv;
            uniform float uFlip;
            varying vec2 vUv;
            void main() {
                vUv = vec2(aUv.x, mix(aUv.y, 1.0 - aUv.y, uFlip));
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, """
            precision mediump float;
            uniform sampler2D uTex;
            varying vec2 vUv;
            void main() { gl_FragColor = texture2D(uTex, vUv); }
        """)
        if (vs == 0 || fs == 0) return false
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        // Locations are fixed before linking so that blit() can use attribute indices 0 and 1
        // without querying them.
        GLES20.glBindAttribLocation(program, 0, "aPos")
        GLES20.glBindAttribLocation(program, 1, "aUv")
        GLES20.glLinkProgram(program)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0)
        // The linked program keeps its compiled code, so the shader objects can be deleted whether
        // or not the link succeeded.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        if (ok[0] == 0) {
            Log.e(TAG, "program link failed: ${GLES20.glGetProgramInfoLog(program)}")
            program = 0
            return false
        }
        uFlip = GLES20.glGetUniformLocation(program, "uFlip")
        // Two triangles, interleaved (pos.xy, uv.xy), full NDC screen.
        val verts = floatArrayOf(
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f)
        // 16 floats at 4 bytes each is 64 bytes. The position is rewound to 0 so that glBufferData
        // reads from the first float.
        val buf = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(verts).also { it.position(0) }
        val ids = IntArray(1); GLES20.glGenBuffers(1, ids, 0); vbo = ids[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verts.size * 4, buf, GLES20.GL_STATIC_DRAW)

        GLES20.glUseProgram(program)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0)
        return true
    }

    /**
     * Create a window EGLSurface for [surface] on the shared context and
     * register it as a target. Builds the shared context and GL objects on
     * first use. Returns null if any step fails.
     */
    fun acquireTarget(surface: Surface, label: String): Target? {
        val prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        val prevCtx = EGL14.eglGetCurrentContext()
        if (!ensureContext()) return null
        var t: Target? = null
        try {
            val windowSurface = EGL14.eglCreateWindowSurface(display, cfg, surface, intArrayOf(
                EGL14.EGL_NONE), 0)
            if (windowSurface == EGL14.EGL_NO_SURFACE) {
                Log.e(TAG, "$label: eglCreateWindowSurface failed 0x${err()}")
                return null
            }
            if (!EGL14.eglMakeCurrent(display, windowSurface, windowSurface, ctx)) {
                Log.e(TAG, "$label: eglMakeCurrent failed 0x${err()}")
                EGL14.eglDestroySurface(display, windowSurface)
                return null
            }
            // GL objects are built once, on the first surface made current. They live in the
            // shared context, so every later target reuses them. A failed build leaves program at
            // 0, so the next call tries again.
            if (program == 0 && !buildGl()) {
                EGL14.eglDestroySurface(display, windowSurface)
                return null
            }
            val bufW = IntArray(1); EGL14.eglQuerySurface(display, windowSurface, EGL14.EGL_WIDTH, bufW, 0)
            val bufH = IntArray(1); EGL14.eglQuerySurface(display, windowSurface, EGL14.EGL_HEIGHT, bufH, 0)
            // Non-blocking swaps.
            EGL14.eglSwapInterval(display, 0)
            // This state belongs to the shared context, not to Godot's, and blit() never changes
            // it. Setting it here keeps Godot's state untouched.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            GLES20.glDisable(GLES20.GL_CULL_FACE)
            t = Target(windowSurface, bufW[0], bufH[0], label)
            targets.add(t)
            Log.i(TAG, "$label: target up, ${bufW[0]}x${bufH[0]} (${targets.size} live)")
        } finally {
            // Runs on every exit, including the early null returns inside the try, so Godot's own
            // surfaces and context are rebound before control returns to it.
            EGL14.eglMakeCurrent(display, prevDraw, prevRead, prevCtx)
        }
        return t
    }

    /**
     * Blit texture [texId] to target [t] and swap (non-blocking).
     * [flipY] flips the V texture coordinate. Returns the duration of
     * eglSwapBuffers in ns, or -1 when the target is (or just became)
     * dead or [texId] is 0.
     *
     * @param presentationTimeNs when >= 0, stamps this swap via
     *        EGLExt.eglPresentationTimeANDROID.
     */
    fun blit(t: Target, texId: Int, flipY: Boolean, presentationTimeNs: Long = -1L): Long {
        if (!t.alive || texId == 0) return -1L
        val prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        val prevCtx = EGL14.eglGetCurrentContext()
        if (!EGL14.eglMakeCurrent(display, t.eglSurface, t.eglSurface, ctx)) {
            Log.w(TAG, "${t.label}: eglMakeCurrent lost the surface")
            t.alive = false
            EGL14.eglMakeCurrent(display, prevDraw, prevRead, prevCtx)
            return -1L
        }
        // The viewport uses the size queried when the target was created, not the surface's
        // current size.
        GLES20.glViewport(0, 0, t.w, t.h)
        GLES20.glUseProgram(program)
        GLES20.glUniform1f(uFlip, if (flipY) 1f else 0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        // Stride 16 is one vertex of 4 floats at 4 bytes each. The UV pair therefore starts at
        // byte offset 8, after pos.xy.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8)
        // The vertex order bottom-left, bottom-right, top-left, top-right forms two triangles as a
        // strip covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The timestamp applies to the next eglSwapBuffers, so it must be set before the swap.
        if (presentationTimeNs >= 0L) {
            EGLExt.eglPresentationTimeANDROID(display, t.eglSurface, presentationTimeNs)
        }
        // Only the swap call is timed, not the draw commands before it.
        val t0 = System.nanoTime()
        val ok = EGL14.eglSwapBuffers(display, t.eglSurface)
        val dt = System.nanoTime() - t0
        // Read the swap's error before eglMakeCurrent overwrites it.
        val swapErr = if (!ok) err() else ""
        EGL14.eglMakeCurrent(display, prevDraw, prevRead, prevCtx)
        if (!ok) {
            // The target is gone; stop trying on it (release() is still
            // the owner's call).
            Log.w(TAG, "${t.label}: eglSwapBuffers failed 0x$swapErr")
            // Once alive is false, later blits return -1 at the first check. The surface stays
            // registered until release().
            t.alive = false
            return -1L
        }
        return dt
    }

    /** Unregister an output and destroy its EGLSurface. */
    fun release(t: Target?) {
        if (t == null) return
        t.alive = false
        targets.remove(t)
        // After onGodotContextRecreated, display is EGL_NO_DISPLAY and the surface has already
        // been destroyed. A late release then only unregisters the target.
        if (display != EGL14.EGL_NO_DISPLAY && t.eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, t.eglSurface)
        }
        Log.i(TAG, "${t.label}: target released (${targets.size} live)")
    }

    /**
     * Godot's GL context was recreated: drop every target, the shared
     * context and the GL objects. The next acquireTarget() rebuilds them
     * against the new context.
     */
    fun onGodotContextRecreated() {
        targets.forEach { t ->
            t.alive = false
            if (display != EGL14.EGL_NO_DISPLAY && t.eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, t.eglSurface)
            }
        }
        targets.clear()
        if (display != EGL14.EGL_NO_DISPLAY && ctx != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, ctx)
        }
        // Clearing ctx makes ensureContext recreate the context against Godot's new one. Zeroing
        // program makes acquireTarget run buildGl again.
        ctx = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
        cfg = null
        program = 0
        vbo = 0
    }
}
