package com.solmevio.matty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which starts no service by itself: shared
 * storage is mounted, each service the app asks for is started (one instance a class), the audio
 * cache's binding is answered, and the media player knows every sound. The app's statics are
 * cleared first, as a new process would have them.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so that service() and start() reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each command gets a new id, as the platform would give.
     */
    private int startId;

    Host() {
        // The singleton keeps receivers registered by an earlier test. Clearing it makes
        // getInstance build a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 3000 ms long with no preparation delay, so prepare completes
        // at once and no sound file has to exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Binding to the cache service is answered with the binder of the same instance that
        // service() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // create() runs only onCreate. Commands are delivered later, through start().
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Gives the intent to its service, as startService would.
     */
    void start(Intent intent) {
        // Flags 0, like a plain first delivery rather than a redelivery or retry.
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Records the app's local broadcasts of those actions.
     */
    List<Intent> listen(String... actions) {
        // The list stays live: broadcasts keep arriving in it after it is returned.
        List<Intent> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // The app's broadcasts carry the default category, and a filter must hold every category
        // of an intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Runs the main thread and starts what the app asked for until the condition holds, for ten
     * seconds at most.
     */
    boolean runUntil(BooleanSupplier condition) {
        // Wall-clock deadline: the looper's clock only moves when idleFor is called.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starting one service can queue more, so the queue is drained until empty.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists the cache's binding there too: that one is answered, not started.
                if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                    start(intent);
            }
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // Moves the looper clock 10 ms so delayed posts (timers, fades) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
