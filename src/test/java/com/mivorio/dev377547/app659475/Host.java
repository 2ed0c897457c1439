package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part under Robolectric, which only records startService and bindService:
 * delivers each started intent to its service (created once), hands the bound services' binders
 * to their connections, and stands in for the audio device (every data source plays for a minute).
 * The start command and the tests share it.
 */
public final class Host {
    /** Length in ms of every track the stand-in audio device plays. */
    public static final int TRACK_MS = 60000;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /**
     * Call first: the audio device, mounted external storage, and the binders of the services the
     * screens bind. Also drops the broadcast manager, a static singleton that would let earlier
     * tests' screens listen in.
     */
    public static void install() {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Robolectric matches a bind by the intent's filter: one entry per action the app binds with. */
    private static void bind(Class<? extends Service> cls, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, cls);
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            Intent intent = new Intent("com.mivorio.dev377547.app659475." + action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Has a test's subclass of a service take the intents that name the service. */
    public static void serve(Class<? extends Service> cls, Class<? extends Service> subclass) {
        services.put(cls.getName(), Robolectric.buildService(subclass).create());
    }

    /** Runs what is due on the main thread and delivers every started intent, until none is left. */
    public static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        int startId = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Delivers and lets background threads work until the condition holds; false after the time. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Delivers for a while, for work that has no condition to wait on. */
    public static void settle(long ms) {
        await(() -> false, ms);
    }
}
