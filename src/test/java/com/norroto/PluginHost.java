/*
 * Plays Godot's app process in tests. The constructor builds a Robolectric activity registered as
 * the launcher and clears Godot's per-process statics by reflection. It then lets Godot's
 * initEngine load the plugins and calls each plugin's onMainCreate and onMainResume. After
 * construction, tests reach plugins through plugin(name) and play Android's part with
 * runStartedServices and idle. Godot asks for the activity and itself through the two public
 * fields. Build one host per test before any plugin call.
 */
package com.norroto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.norroto.live.ScreenBroadcastService;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Godot's app's part under Robolectric: a launcher activity, Godot's own instance and plugin
 * registry loading both plugins from the manifest, and onMainCreate/onMainResume as Godot's
 * activity calls them.
 */
public final class PluginHost implements GodotHost {
    public final Activity activity;
    public final Godot godot;
    /**
     * The one service instance that runStartedServices reuses between intents; it is null until
     * the first service start.
     */
    private ServiceController<ScreenBroadcastService> service;
    /**
     * Counts start ids so that each startCommand gets the next one (1, 2, 3 …), as Android numbers
     * them.
     */
    private int startId;

    public PluginHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The launcher entry that the game's own manifest declares.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on this activity lets a lookup of the package's launch intent
        // resolve to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Each host is a new start of the app's process: Robolectric keeps static fields between
        // tests, so Godot's per-process instance and plugin registry are cleared first.
        try {
            // Clearing the instance makes getInstance below build a Godot for this host's
            // activity.
            Godot.class.getMethod("access$setINSTANCE$cp", Godot.class).invoke(null, (Object) null);
            Field registry = GodotPluginRegistry.class.getDeclaredField("instance");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflective failure stops the host at once, so no test runs against another test's
            // statics.
            throw new IllegalStateException(e);
        }
        godot = Godot.Companion.getInstance(activity);
        try {
            godot.initEngine(this, List.of(), Set.of());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // The engine's native library is built for Android devices only; the plugins are
            // already loaded by then.
            System.out.println("Godot engine native library not available here: " + e);
        }
        // Each loaded plugin gets the two lifecycle calls once, in Godot's order, so it has an
        // activity before the first test call.
        for (GodotPlugin p : GodotPluginRegistry.getPluginRegistry().getAllPlugins()) {
            p.onMainCreate(activity);
            p.onMainResume();
        }
    }

    /** Runs the services that the plugins started as Android would, on one live instance. */
    public ScreenBroadcastService runStartedServices() {
        Intent intent;
        // Takes the intents queued by startService in order until none are left.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            // A new service is built only for the first intent or after the last one stopped
            // itself. Otherwise the intent goes to the live instance, so a start and a later stop
            // intent reach the same service.
            if (service == null || shadowOf(service.get()).isStoppedBySelf())
                service = Robolectric.buildService(ScreenBroadcastService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Null when no service was ever started.
        return service == null ? null : service.get();
    }

    /** Runs what was posted to the main thread. */
    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @SuppressWarnings("unchecked")
    public <T extends GodotPlugin> T plugin(String name) {
        // The cast is unchecked: asking for the wrong type fails with ClassCastException at the
        // caller's assignment.
        return (T) GodotPluginRegistry.getPluginRegistry().getPlugin(name);
    }

    @Override public Activity getActivity() { return activity; }
    @Override public Godot getGodot() { return godot; }
}
