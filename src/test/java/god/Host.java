/*
 * Building a Host gives every MediaPlayer source a length of SOUND_MS, clears Picasso's singleton
 * and creates one MusicService whose binder answers bindService. open() then starts GodActivity on
 * top of it. pump and advance run the main looper and deliver queued startService intents: those
 * for MusicService to the one shared instance, others to newly built services. The nested shadows
 * stand in for the media session service, the wallpaper service, MediaController and MediaPlayer
 * chaining; Session answers both the session side and the controller side through one
 * InvocationHandler.
 */
package god;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part that Robolectric leaves out, for the start and the tests: it creates, binds and
 * starts services as Android does, keeps the wallpaper, opens activities that the app starts, runs an in-process media
 * session service, gives every sound a length and starts a chained MediaPlayer at completion.
 */
public final class Host {
    /** Length of every sound, in ms. */
    public static final int SOUND_MS = 1000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single MusicService for the test; pump hands it every MusicService start intent, so its
     * state carries across starts.
     */
    public final MusicService service;
    /**
     * Null for a Host made by service().
     */
    public ActivityController<GodActivity> screen;
    /**
     * Incremented before each start command, so the first start gets 1.
     */
    private int startId;

    private Host() {
        // MediaInfo(SOUND_MS, 0): each source lasts 1000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        // Clears the cached Picasso instance so this test builds one for its own application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // BIND_AUTO_CREATE creates the service for the screen's bindService.
        service = Robolectric.buildService(MusicService.class).create().get();
        // Binding to MusicService then returns this service's binder instead of creating another
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
    }

    /** The host alone: MusicService created, no screen. */
    public static Host service() {
        return new Host();
    }

    /** Opens the launcher activity with MusicService created, bound and started. */
    public static Host open() {
        Host host = new Host();
        // setup() runs the activity through create, start and resume; pump then delivers the
        // service work this starts.
        host.screen = Robolectric.buildActivity(GodActivity.class).setup();
        host.pump();
        return host;
    }

    public GodActivity activity() {
        return screen.get();
    }

    /** Runs what is due on the main thread and hands each started service its intent. */
    public void pump() {
        // Handling one start intent may post more work or start more services, so the looper is
        // idled again after each one; the loop ends when no started service is left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                startService(intent);
            }
        }
    }

    private void startService(Intent intent) {
        // Each such service is a new instance, created and given one start command with startId 1.
        Robolectric.buildService(Host.<Service>typeOf(intent), intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> typeOf(Intent intent) {
        try {
            // Expects an explicit intent: the component's class name picks the class to build.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the clock on, then hands on what that started. */
    public void advance(long millis) {
        // Runs every main-thread task due within the span, then hands on any services those tasks
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Opens the activity that the app started last. */
    public Activity openStarted() {
        // Takes an intent from the queue of started activities and builds and resumes that
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Host.<Activity>typeOf(intent), intent).setup().get();
        pump();
        return activity;
    }

    /** The system's media session service, in process: controllers reach the session's callbacks. */
    @Implements(MediaSessionManager.class)
    public static class SessionService extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
            // Each new session gets its own Session; the app's callback stub receives what
            // controllers send.
            return new Session(callback).session;
        }
    }

    /**
     * The system's wallpaper service: keeps the resource last set. (Robolectric's own shadow
     * names a class that android-all 35 lacks and does not load.)
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static so tests can read the last wallpaper set; the resetter sets it back to 0 between
         * tests.
         */
        public static int resource;

        @Implementation
        protected int setResource(int resource, int which) {
            WallpaperService.resource = resource;
            return 1;
        }

        @Resetter
        public static void reset() {
            resource = 0;
        }
    }

    /** Lets the framework MediaController talk to its session instead of to fields of a shadow. */
    @Implements(MediaController.class)
    public static class PlainMediaController {
    }

    /** A MediaPlayer whose chained next player starts when it completes, as on a device. */
    @Implements(MediaPlayer.class)
    public static class ChainedMediaPlayer extends ShadowMediaPlayer {
        /**
         * The player set last through setNextMediaPlayer; null when none is chained.
         */
        private MediaPlayer next;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            this.next = next;
        }

        @Override
        public void invokeCompletionListener() {
            // The next player starts before the completion listener runs, so the listener already
            // sees it playing.
            if (next != null) {
                next.start();
            }
            super.invokeCompletionListener();
        }
    }

    /**
     * One handler behind two proxies: ISession for the service side and ISessionController for the
     * controller side, so state set through one is read through the other.
     */
    private static final class Session implements InvocationHandler {
        private final MediaSession.CallbackStub callback;
        /**
         * CopyOnWriteArrayList lets a callback unregister while the list is being walked without a
         * ConcurrentModificationException.
         */
        private final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        private final Binder binder = new Binder();
        private MediaMetadata metadata;
        private PlaybackState state;
        /**
         * The proxies are built in field initialisers, before callback is assigned; callback is
         * only read when a call arrives.
         */
        final ISession session = proxy(ISession.class);
        private final ISessionController controller = proxy(ISessionController.class);

        Session(MediaSession.CallbackStub callback) {
            this.callback = callback;
        }

        private <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            switch (name) {
                case "asBinder":
                    return binder;
                case "getController":
                    return controller;
                case "getPackageName":
                    return pkg;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "registerCallback":
                    // The callback is the second argument of registerCallback.
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // Matched by binder identity rather than by object.
                    controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    // Each registered controller hears about the new metadata, as it would from
                    // the system service.
                    for (ISessionControllerCallback c : controllers) c.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged(state);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback c : controllers) c.onSessionDestroyed();
                    return null;
                case "sendMediaButton":
                    callback.onMediaButtonFromController(pkg, Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
            }
            // The first argument is kept and the pid and uid go after it. Example: play(pkg) finds
            // onPlay with 3 parameters and passes (pkg, pid, uid); sendCustomAction(pkg, action,
            // extras) finds onCustomAction with 5 and passes (pkg, pid, uid, action, extras).
            if (proxy == controller && method.getReturnType() == void.class) {
                // play -> onPlay, sendCustomAction -> onCustomAction, skipToQueueItem -> onSkipToTrack
                String target = name.equals("skipToQueueItem") ? "SkipToTrack" : name.replaceFirst("^send", "");
                target = "on" + Character.toUpperCase(target.charAt(0)) + target.substring(1);
                for (Method m : MediaSession.CallbackStub.class.getMethods()) {
                    if (m.getName().equals(target) && m.getParameterCount() == args.length + 2) {
                        Object[] forwarded = new Object[args.length + 2];
                        forwarded[0] = args[0];
                        forwarded[1] = Process.myPid();
                        forwarded[2] = Process.myUid();
                        System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                        return m.invoke(callback, forwarded);
                    }
                }
            }
            // Any other call, or one with no matching callback, gets false, 0, 0L or null
            // according to its return type.
            Class<?> type = method.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }
    }
}
