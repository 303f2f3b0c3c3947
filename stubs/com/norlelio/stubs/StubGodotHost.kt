// Stand-in for the game's Godot host activity (GodotActivity in an exported game): an Activity
// that is a GodotHost and owns the Godot instance, whose onCreate loads the manifest's plugins.
package com.norlelio.stubs

import android.app.Activity
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost

class StubGodotHost : Activity(), GodotHost {
    private val engine by lazy { Godot(this) }
    override fun getActivity(): Activity = this
    override fun getGodot(): Godot = engine
}
