// The host's part under Robolectric, which stands in for Android here: the stand-in backend started
// and ApiHandler pointed at it, media info for the song URLs, ObbeRixService created with its binder
// handed to bindService and its start commands delivered, and started activities launched.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.observables.ObservableObject;
import com.obberix.smb.services.ObbeRixService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {

    public static StubBackend backend;
    public static ServiceController<ObbeRixService> service;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** A fresh app process against a fresh backend. */
    public static StubBackend start() throws Exception {
        Field musicController = MusicController.class.getDeclaredField("sInstance");
        musicController.setAccessible(true);
        musicController.set(null, null);
        SiffHelper.handleResetEverything(RuntimeEnvironment.getApplication());
        ObservableObject.getInstance().deleteObservers();
        ApiHandler.ApiAuthToken = "notset";
        ApiHandler.ApiSessionToken = "notset";
        backend = new StubBackend(0);
        ApiHandler.initializeNewApiService(backend.baseUrl());
        // every song streams for four minutes and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ObbeRixService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbeRixService.class), service.get().onBind(null));
        return backend;
    }

    /** Launches the activity that the app last started, as Android would, and the services it started. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getName() + " to be started, was " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        deliverStartedServices();
        return controller.get();
    }

    /** Ends the process: the launched activities destroyed (their image loads cancelled), the backend stopped. */
    public static void stop() {
        for (ActivityController<?> controller : launched)
            controller.pause().stop().destroy();
        launched.clear();
        backend.stop();
        backend = null;
    }

    private static void deliverStartedServices() {
        // Robolectric records bindService's intent beside startService's: one start command a batch
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (!started && intent.getComponent().getClassName().equals(ObbeRixService.class.getName())) {
                service.withIntent(intent).startCommand(0, 1);
                started = true;
            }
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }
}
