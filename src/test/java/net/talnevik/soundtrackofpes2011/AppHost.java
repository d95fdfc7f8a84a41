/*
 * Handles Android's service plumbing for the tests under Robolectric. install resets the static
 * state and registers the bound services. startScreen then builds the activity and calls settle,
 * which loops: it idles the main looper, takes the next started intent and skips it if it equals a
 * bind intent. Any other intent goes to startCommand, after which worker loopers are idled and an
 * IntentService that stopped itself is destroyed. The static services map is the one registry of
 * live ServiceControllers, shared by service() and startCommand; it and the bind list outlive a
 * test, so install must run first in each test.
 */
package net.talnevik.soundtrackofpes2011;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part of running the app under Robolectric, shared by the start and the tests: it creates
 * the services the app binds and starts, hands each started intent to its service, idles the
 * services' worker threads and the main looper so broadcasts arrive, runs AsyncTasks in place, and
 * gives MediaPlayer the media info of every data source (a track of TRACK_MILLIS).
 */
final class AppHost {
    /**
     * Every MediaPlayer data source reports this duration, with no preparation delay (the second
     * MediaInfo argument).
     */
    static final int TRACK_MILLIS = 3000;

    /**
     * Keyed by service class, so at most one controller per class exists at a time.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Bind intents are compared by filter equality, so settle can tell them apart when Robolectric
     * lists them among the started services.
     */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Never reset, so start ids keep rising across services and tests.
     */
    private static int startId;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the host up for one test; the bound services are created at once, as Android would on bind. */
    static void install() {
        services.clear();
        // The playlist manager keeps its last playlist in a static field, so it is cleared to keep
        // one test's playlist out of the next.
        Audio227071_PlaylistManager.setLastPlaylist(null);
        // The executor runs tasks right away on the calling thread, so a task's background work is
        // done by the time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindIntents.clear();
        // AudioService is registered for its action intent through bindable, and below for a bind
        // by component alone, using onBind(null).
        AudioService audioService = bindable(AudioService.class, "net.talnevik.soundtrackofpes2011.audio.action.START");
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audioService.onBind(null));
        // A null action registers an intent that carries only the component.
        bindable(AudioCacheService.class, null);
    }

    /** Opens the screen as the launcher would and lets its start-up flow run to the end. */
    static ActivityController<Audio227071> startScreen() {
        install();
        // setup drives the activity through create, start, post-create, resume and visible before
        // settle runs the rest of its start-up.
        ActivityController<Audio227071> controller = Robolectric.buildActivity(Audio227071.class).setup();
        settle();
        return controller;
    }

    /** Lets the app bind the service with an intent of this action, as its code builds it. */
    private static <T extends Service> T bindable(Class<T> serviceClass, String action) {
        T service = service(serviceClass);
        // Reuses a service created earlier in the same test, so several registrations share one
        // instance.
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            service = controller.get();
        }
        // The app's own bind intent has to equal this one by filter equality for the shadow to
        // return this binder.
        Intent intent = new Intent(action, null, app(), serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /** Hands the intent to its service (created on first use) without waiting for its worker. */
    static Service startCommand(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                // The first start creates the controller with this intent, so the service is
                // created before its first start command.
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until every worker looper has run what was posted to it. */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped because settle idles it itself, and loopers whose thread
            // has ended are skipped too.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Runs the app until it is quiet: every started intent reaches its service, and an IntentService
     * that stopped itself after its queue ran dry is destroyed, so the next start creates it anew.
     * Robolectric lists the intents the app binds with among the started ones: those are no starts.
     */
    static void settle() {
        // Capped at 200 rounds, so services that keep starting each other fail the test instead of
        // hanging it.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            // With no start waiting, workers may still post work that starts more services, so
            // they are idled and the list is checked again before returning.
            if (intent == null) {
                idleWorkers();
                shadowOf(Looper.getMainLooper()).idle();
                // peek does not remove the intent, so the next round's getNextStartedService still
                // takes it.
                if (shadowOf(app()).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // Bind intents show up in the started list; delivering them would run onStartCommand
            // on a service that is only bound.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = startCommand(intent);
            if (service instanceof IntentService) {
                idleWorkers();
                // Destroying the stopped IntentService and dropping its controller makes the next
                // start build a fresh instance.
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(service.getClass()).destroy();
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }
}
