// Stand-in for Godot's native engine side of a plugin: GodotPlugin's register and emit natives,
// the render thread that emitted signals are queued on and its GL objects, and the plugin
// registry that lives as long as the app's process. Registration succeeds and is recorded; each
// emitted signal is printed with its arguments and recorded.
package com.norlelio.stubs

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** What Godot's render thread hands to the GL hooks: its GL (unused by the plugin) and config. */
val stubGl10: GL10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
val stubEglConfig: EGLConfig = object : EGLConfig() {}

@Implements(GodotPlugin::class)
class StubGodotPlugin {
    companion object {
        /** "plugin", "plugin.signal" for each registration. */
        val registered = CopyOnWriteArrayList<String>()
        /** "signal(arg, ...)" for each emitted signal. */
        val emitted = CopyOnWriteArrayList<String>()

        @JvmStatic @Implementation
        fun nativeRegisterSingleton(name: String, obj: Any): Boolean = registered.add(name)

        @JvmStatic @Implementation
        fun nativeRegisterMethod(singleton: String, name: String, ret: String, params: Array<String>) {}

        @JvmStatic @Implementation
        fun nativeRegisterSignal(plugin: String, signal: String, paramTypes: Array<String>) {
            registered.add("$plugin.$signal")
        }

        @JvmStatic @Implementation
        fun nativeEmitSignal(plugin: String, signal: String, args: Array<Any?>) {
            val line = "$signal(${args.joinToString()})"
            println("[$plugin] signal $line")
            emitted.add(line)
        }

        /** A new app process (each test is one): no registrations, and no plugin registry yet. */
        fun reset() {
            registered.clear(); emitted.clear()
            ReflectionHelpers.setStaticField(GodotPluginRegistry::class.java, "instance", null)
        }
    }
}

/** Godot's render thread runs what is queued on it; here, at once on the caller's thread. */
@Implements(Godot::class)
class StubGodotRenderThread {
    @Implementation
    fun runOnRenderThread(action: Runnable) = action.run()
}
