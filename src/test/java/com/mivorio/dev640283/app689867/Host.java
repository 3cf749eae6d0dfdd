package com.mivorio.dev640283.app689867;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the phone that Robolectric leaves out: it runs the services the app starts and
 * hands the bound services' binders to the app, and lets threads and the main looper finish.
 */
final class Host {

    /**
     * One instance per service class, shared by the app's binds and the tests until start() clears
     * it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across tests, as the system's do.
     */
    private static int startId;

    private Host() {
    }

    /** Makes AudioService and AudioCacheService bindable, as the system would. */
    static void start() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        AudioService audio = service(AudioService.class);
        // AudioService is matched by component; the cache is matched by the plain intent that the
        // screens bind with.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Created but not started; starts arrive through settle().
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Delivers started services' intents and idles the main looper for about a second, giving
     * background threads time between rounds.
     */
    static void settle() {
        settle(null);
    }

    /**
     * As settle(), until done holds (about ten seconds at most).
     */
    static void settle(BooleanSupplier done) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // With no condition, exactly 40 rounds (about 40 × 25 ms); otherwise up to 400 rounds,
        // always at least one, before checking. Running out is silent, so the caller's assertions
        // report it.
        for (int i = 0; done == null ? i < 40 : i < 400 && (i == 0 || !done.getAsBoolean()); i++) {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    // Robolectric lists each bind as a start too, and the system starts nothing
                    // for it. The screens bind the cache with this plain intent; AudioService's
                    // bind action START does nothing there.
                    continue;
                }
                try {
                    // A component naming no class is a test setup error, not a skip.
                    Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Runs work posted to the main thread, including pending broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time to move on between rounds.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
