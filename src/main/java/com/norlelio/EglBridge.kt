package com.norlelio

import android.util.Log
import android.view.Surface

/**
 * Wiring layer between the source GL texture and GlBlitter. Owns:
 *   - the target surface (passed in with publishSurface()).
 *   - the source GL texture id (passed in via setSourceTexture()).
 *   - lazy (re)acquisition of the EGL target when the published surface
 *     changes.
 *   - the per-frame draw call (called on the GL thread).
 *
 * The split keeps GlBlitter focused on EGL plumbing.
 */
object EglBridge {

    private const val TAG = "NorleLioEglBridge"

    // Surface publishing (UI thread → GL thread handoff)
    private val lock = Any()
    private var pendingSurface: Surface? = null
    /**
     * Bumped on every publish, including the same surface again, which forces a reacquire.
     */
    private var generation: Int = 0

    // GL-thread state.
    private var target: GlBlitter.Target? = null
    /**
     * -1 never equals a generation, which starts at 0 and only increases, so the first drawFrame
     * takes the acquire path.
     */
    private var boundGeneration: Int = -1
    // Generation whose acquire failed: keeps drawFrame from retrying acquire
    // every frame for the same surface.
    private var failedGeneration: Int = -1
    @Volatile private var texId: Int = 0
    @Volatile private var texW: Int = 0
    @Volatile private var texH: Int = 0

    // Default true; setFlipY() overrides it.
    @Volatile private var flipY: Boolean = true

    // Stats counters, reset whenever a new target is acquired.
    private var statFrames = 0
    private var statSwapNs = 0L
    private var statMarkNs = 0L

    /**
     * Pass null on destroy (the GL thread will release the EGL surface
     * on the next frame).
     */
    fun publishSurface(s: Surface?) {
        val gen: Int
        // The lock keeps surface and generation paired for the snapshot in drawFrame.
        synchronized(lock) {
            pendingSurface = s
            gen = ++generation
        }
        Log.i(TAG, "surface published: ${s != null} (gen $gen)")
    }

    fun setSourceTexture(id: Int, w: Int, h: Int) {
        texId = id
        texW = w
        texH = h
        Log.i(TAG, "source texture set: id=$id ${w}x${h}")
    }

    fun setFlipY(flip: Boolean) { flipY = flip }

    /**
     * Drops the current target and the generation bookkeeping so the next
     * drawFrame() acquires a fresh target.
     */
    fun onGodotContextRecreated() {
        target = null
        // -1 matches no generation, so the next drawFrame reacquires even without a new publish.
        boundGeneration = -1
        failedGeneration = -1
    }

    /**
     * MUST be called from the GL thread that has the source GL context
     * current.
     */
    fun drawFrame() {
        // 1) reacquire EGL surface if the seat changed since last frame
        val genSnapshot: Int
        val surfaceSnapshot: Surface?
        synchronized(lock) {
            genSnapshot = generation
            surfaceSnapshot = pendingSurface
        }
        // The old target is released before any new acquire.
        if (genSnapshot != boundGeneration) {
            GlBlitter.release(target)
            target = null
            // Recorded even when the surface is null, invalid or fails to acquire, so acquire is
            // not retried until the next publish.
            boundGeneration = genSnapshot
            if (surfaceSnapshot != null && surfaceSnapshot.isValid
                && genSnapshot != failedGeneration) {
                target = GlBlitter.acquireTarget(surfaceSnapshot, "projector")
                if (target == null) {
                    failedGeneration = genSnapshot
                } else {
                    Log.i(TAG, "EGL LINK UP: surface ${target!!.w}x${target!!.h}")
                    statFrames = 0; statSwapNs = 0; statMarkNs = System.nanoTime()
                }
            }
        }
        val t = target ?: return
        // The dead target is released here and no reacquire happens until the next publish.
        if (!t.alive) {
            GlBlitter.release(t)
            target = null
            return
        }

        // 2) blit current source texture into the projector surface
        val swapNs = GlBlitter.blit(t, texId, flipY)
        // A negative value means no swap happened; the frame is left out of the stats.
        if (swapNs < 0L) {
            return
        }

        // Stats, logged every ~5 s.
        statFrames++
        statSwapNs += swapNs
        val now = System.nanoTime()
        if (now - statMarkNs >= 5_000_000_000L) {
            // Example: 300 frames over 5.0 s logs 60.0 fps. statFrames is at least 1 here, so the
            // average never divides by zero.
            val dt = (now - statMarkNs) / 1_000_000_000.0
            Log.i(TAG, "blit %.1f fps, swap avg %.2f ms, tex=%d %dx%d -> %dx%d"
                .format(statFrames / dt, statSwapNs / 1e6 / statFrames,
                        texId, texW, texH, t.w, t.h))
            statFrames = 0; statSwapNs = 0; statMarkNs = now
        }
    }
}
