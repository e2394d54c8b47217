package com.ixlerel.dev21732.app674041;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

/**
 * Does the host's part for the screens under Robolectric, which creates no service itself: it
 * creates the app's bound services and hands their binders to the screens' binds, and runs the
 * services that the screens start.
 */
public final class TestHost {

    // The services of the last bindServices(); their receivers stay registered with the static
    // LocalBroadcastManager until they are destroyed.
    private static final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();

    private TestHost() {
    }

    /**
     * Creates AudioService and AudioCacheService and hands their binders to later binds. The
     * services of an earlier call are destroyed first.
     */
    public static AudioService bindServices() {
        // Otherwise the earlier services' receivers would still be registered and answer a second
        // time.
        destroyServices();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(audio);
        services.add(cache);
        // The binders are taken with a null intent, which relies on these services' onBind not
        // reading it.
        host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return audio.get();
    }

    /** Destroys the services that bindServices() created. */
    public static void destroyServices() {
        for (ServiceController<?> service : services) {
            try {
                // A controller left over from an earlier test may throw on destroy. The failure is
                // ignored so that the list is still cleared.
                service.destroy();
            } catch (RuntimeException alreadyGone) {
                // a service of an earlier test, whose application is gone
            }
        }
        services.clear();
    }

    /**
     * Runs each IntentService started so far (the playlist managers, the cache workers and the
     * ringtone service) on this thread, delivering their broadcasts; other started services are
     * skipped. Returns the intents it took.
     */
    public static java.util.List<Intent> runStartedServices() throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        java.util.List<Intent> started = new java.util.ArrayList<>();
        // This idle lets posts from the screens finish starting their services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read until empty, so services started by a running service also run in this
        // call.
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            started.add(intent);
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Other services are taken off the queue and returned, but never created.
            if (IntentService.class.isAssignableFrom(service)) {
                @SuppressWarnings("unchecked")
                IntentService running = Robolectric.buildService((Class<? extends IntentService>) service, intent)
                        .create().get();
                // onHandleIntent is protected, hence reflection. getDeclaredMethod finds it only
                // if the service class itself declares it, else it throws NoSuchMethodException.
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(running, intent);
            }
            // Each service's local broadcasts reach their receivers before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }
}
