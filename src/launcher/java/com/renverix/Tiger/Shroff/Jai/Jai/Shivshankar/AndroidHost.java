package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part under Robolectric, which runs no service by itself: creates the app's
 * services once each, answers the screen's bindService calls with their binders, and hands every
 * started intent (PendingIntents sent included) to its service, waiting for IntentService workers.
 */
public final class AndroidHost {
    private static final String PACKAGE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private Intent lastDelivered;

    public AndroidHost() {
        // Each run is a new process: LocalBroadcastManager's instance would hand this run's
        // broadcasts to the receivers of an earlier run's services and screens too, and the cache
        // registry and the manager's playlist would still hold that run's data
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
            Audio608077_PlaylistManager.setCurrentPlaylist(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        bindable(new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(PACKAGE + ".audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /**
     * The one instance of a service of the app, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and delivers started intents until nothing is left to do.
     */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /**
     * Robolectric lists bound intents among the started ones: the screen binds AudioService with
     * its START action and AudioCacheService with no action, and binds with a PLAY intent it has
     * just started. Those are binds, not starts.
     */
    private boolean isBind(Intent intent) {
        String action = intent.getAction();
        String type = intent.getComponent().getClassName();
        return intent == lastDelivered
                || (type.equals(AudioService.class.getName()) && (PACKAGE + ".audio.action.START").equals(action))
                || (type.equals(AudioCacheService.class.getName()) && action == null);
    }

    private void deliver(Intent intent) {
        if (isBind(intent)) {
            return;
        }
        lastDelivered = intent;
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the app until the condition holds; fails after the timeout.
     */
    public void runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
