package io.priredex.device;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.ITvInputManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.IBinder;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

import io.priredex.ui.RemoteKeyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TV itself (device side, not the app): it installs apps, starts the app's
 * activities as the system would, sends remote keys to the top window, pushes config files
 * through the app's provider, and reads the screen back as text or a PNG.
 * Every intent the app starts is printed; one for this app's own activities is launched.
 */
public final class Tv {

    private static final String PORT = "priredex.servers.port";
    static final String AUTHORITY = "io.priredex.ui.config";
    private static final String PKG = "io.priredex.ui";

    final PrintStream out;
    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();

    private static Servers servers;
    private AccessibilityService remoteKeys;
    private ServiceController<? extends DreamService> dreamService;
    private IDreamService dream;
    private String front;   // the other app on screen, whose time there the system records

    public Tv(PrintStream out) {
        this.out = out;
        // The outside hosts: one fresh servers stand-in a TV, reached through https routing.
        try {
            if (servers != null) servers.stop();
            servers = new Servers();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(PORT, String.valueOf(servers.port()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Loopback() : null);
        } catch (Error alreadySet) {
            // set by an earlier TV in this process; it reads the port each time
        }
        // The TV's input service must stand before anything asks for it.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, new TvInputs());
        app = RuntimeEnvironment.getApplication();
        // A TV has no touch screen: its windows start out of touch mode, so focus shows.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Frames come at the display's pace, so animations run only as the clock runs.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The system's dream manager, which hosts a screensaver's window in its dream activity.
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, new IDreamManager.Default() {
            @Override
            public void startDreamActivity(Intent intent) {
                new Handler(Looper.getMainLooper()).post(() -> open(DreamActivity.class, intent));
            }

            @Override
            public void finishSelf(IBinder token, boolean immediate) {
                // Both the token and immediate are ignored here: every DreamActivity on the stack
                // is finished, whereas Android's dream manager ends only the dream that the token
                // names.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
                        if (c.get() instanceof DreamActivity) c.get().finish();
                });
            }
        });
        // The TV's own live-channels app, which shows the tuner's channels.
        ComponentName liveTv = install("com.google.android.tv", "Live Channels", true);
        IntentFilter channels = new IntentFilter(Intent.ACTION_VIEW);
        channels.addCategory(Intent.CATEGORY_DEFAULT);
        channels.addDataScheme(ContentResolver.SCHEME_CONTENT);
        channels.addDataAuthority("android.media.tv", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(liveTv, channels);
    }

    public Application app() {
        return app;
    }

    /** The servers stand-in this TV's requests go to. */
    public Servers servers() {
        return servers;
    }

    /** Sends every https request to the servers stand-in on this machine, as /host/path. */
    private static final class Loopback extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            int port = Integer.parseInt(System.getProperty(PORT));
            return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
        }
    }

    /** Opens the last TMDB approval link on screen, as the user's phone would. */
    public void approve() throws IOException {
        Matcher link = Pattern.compile("https://www\\.themoviedb\\.org/authenticate/\\w+").matcher(text());
        String last = null;
        while (link.find()) last = link.group();
        if (last == null) {
            out.println("no approval link on screen");
            return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(last).openConnection();
        out.println("approve " + last + ": HTTP " + c.getResponseCode());
        c.disconnect();
        settle();
    }

    /** Every intent the app has started so far, in order. */
    public List<Intent> started() {
        settle();
        return started;
    }

    /** The activity on top, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Puts a launchable TV app on the device. */
    public void install(String pkg, String label) {
        install(pkg, label, false);
        out.println("installed " + pkg + " (" + label + ")");
    }

    private ComponentName install(String pkg, String label, boolean system) {
        PackageManager pm = app.getPackageManager();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = ai;
        info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(pm).installPackage(info);
        // A plain icon, one colour per app.
        shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.HSVToColor(
                new float[] {Math.floorMod(pkg.hashCode(), 360), 0.6f, 0.8f})));
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = ai;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        // Streaming apps open their own web links to titles.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(component, links);
        return component;
    }

    /** Writes a file through the app's ConfigProvider, as `adb shell content write` does. */
    public void push(File file, String name) throws IOException {
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + name);
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "w");
             OutputStream target = new FileOutputStream(fd.getFileDescriptor())) {
            target.write(Files.readAllBytes(file.toPath()));
        }
        out.println("pushed " + name);
    }

    /** Starts one of the app's activities, with string extras (integers where they parse). */
    public void start(String activity, String... extras) {
        Intent intent = new Intent().setClassName(PKG, activity.contains(".") ? activity : PKG + "." + activity);
        for (String extra : extras) {
            int eq = extra.indexOf('=');
            String key = extra.substring(0, eq), value = extra.substring(eq + 1);
            if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(intent);
        settle();
    }

    /** The HOME button: the launcher comes to the top and gets the HOME intent. */
    public void home() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(PKG, PKG + ".HomeActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    public void back() {
        key(KeyEvent.KEYCODE_BACK, false);
    }

    /** Turns on the app's accessibility key filter, as the TV's accessibility settings do. */
    public void enableRemoteKeys() {
        remoteKeys = Robolectric.setupService(RemoteKeyService.class);
        settle();
    }

    /** Starts a screensaver as Android does when the TV idles: bind, attach a window, dream. */
    public void dream(String name) throws ReflectiveOperationException, RemoteException {
        wake();
        Intent intent = new Intent(DreamService.SERVICE_INTERFACE).setClassName(PKG, PKG + "." + name);
        dreamService = Robolectric.buildService(Class.forName(PKG + "." + name).asSubclass(DreamService.class), intent).create();
        dream = IDreamService.Stub.asInterface(dreamService.get().onBind(intent));
        dream.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        settle();
        out.println("dreaming: " + name);
    }

    /** Ends the screensaver, as a key press or the system does. */
    public void wake() throws RemoteException {
        if (dream == null) return;
        dream.detach();
        looper(dreamService::destroy);
        dream = null;
        dreamService = null;
        settle();
    }

    /** Presses a remote key on the top window; {@code hold} keeps it down for 600 ms. */
    public void key(int code, boolean hold) {
        long at = SystemClock.uptimeMillis();
        View window = topRoot();
        // An enabled accessibility key filter sees every key first and may keep it.
        if (remoteKeys != null && filter(new KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))) {
            filter(new KeyEvent(at, at, KeyEvent.ACTION_UP, code, 0));
            settle();
            return;
        }
        dispatch(window, new KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0));
        // A held key here is one press and one release 600 ms apart, with no repeated ACTION_DOWN
        // events between them, unlike Android, which sends repeats while a key stays down.
        if (hold) idle(600);
        // The release goes where the press went; if another window took the focus meanwhile,
        // it arrives canceled, as Android's input dispatcher sends it.
        int flags = topRoot() == window ? 0 : KeyEvent.FLAG_CANCELED;
        long up = SystemClock.uptimeMillis();
        dispatch(window, new KeyEvent(at, up, KeyEvent.ACTION_UP, code, 0, 0, -1, 0, flags));
        settle();
    }

    /** Types text into the focused field of the top window. */
    public void type(String text) {
        View focused = topRoot().findFocus();
        if (!(focused instanceof EditText)) {
            out.println("no text field has focus");
            return;
        }
        EditText field = (EditText) focused;
        field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), text);
        settle();
    }

    /** Runs the clock and the main looper on for {@code ms}, letting background work finish. */
    public void idle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        long drawn = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() < end) {
            drain();
            long step = Math.min(50, end - SystemClock.uptimeMillis());
            looper(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)));
            drain();
            // The screen is drawn once a second, as a display would keep drawing it: views that
            // start work when drawn see their draw.
            if (SystemClock.uptimeMillis() - drawn >= 1000) {
                drawn = SystemClock.uptimeMillis();
                try {
                    shot(null);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        settle();
    }

    /** Saves the top screen, its dialogs and popovers included, as a PNG. */
    public Bitmap shot(File file) throws IOException {
        settle();
        List<View> roots = visibleRoots();
        Rect screen = screen();
        Bitmap result = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFF000000);
        for (View root : roots) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            Bitmap layer = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(((ViewRootImpl) root.getParent()).mSurface, null, layer, copied -> { },
                    new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            Rect at = new Rect();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, root.getWidth(),
                    root.getHeight(), screen, lp.x, lp.y, at, root.getLayoutDirection());
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Math.round(lp.dimAmount * 255) << 24);
            canvas.drawBitmap(layer, at.left, at.top, null);
        }
        if (file != null) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            try (OutputStream png = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            out.println("saved " + file);
        }
        return result;
    }

    /** The text on screen: every shown TextView, and what painted views say for their focus. */
    public String text() {
        settle();
        StringBuilder text = new StringBuilder();
        for (View root : visibleRoots()) collect(root, text);
        return text.toString();
    }

    private void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(view.isFocused() ? "[focus] " : "").append(((TextView) view).getText()).append('\n');
        } else if (view.isFocused() && view.getAccessibilityNodeProvider() == null) {
            CharSequence about = view.getContentDescription();
            text.append("[focus] ").append(about != null ? about : view.getClass().getSimpleName()).append('\n');
        }
        AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
        if (provider != null) {
            AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
            for (int i = 0; host != null && i < host.getChildCount(); i++) {
                AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(virtualId(host.getChildId(i)));
                if (node != null && node.isFocused()) text.append("[focus] ").append(node.getText()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    private static int virtualId(long nodeId) {
        return (int) (nodeId >> 32);
    }

    // ---- the system's part -------------------------------------------------------------------

    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved != null)
                component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        if (component == null) return;
        // The system records when another app comes to the front and when it leaves it.
        String pkg = component.getPackageName();
        if (front != null && !front.equals(pkg)) usage(front, UsageEvents.Event.ACTIVITY_PAUSED);
        if (!pkg.equals(PKG) && !pkg.equals(front)) usage(pkg, UsageEvents.Event.ACTIVITY_RESUMED);
        front = pkg.equals(PKG) ? null : pkg;
        // An activity of another package is never opened here, only recorded as that app coming to
        // the front, whereas Android would start it and put it on top.
        if (front != null) return;
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.println("no such activity: " + component.getClassName());
            return;
        }
        // A single-task launcher already running comes back to the top with the new intent.
        for (int i = 0; i < stack.size(); i++) {
            ActivityController<? extends Activity> c = stack.get(i);
            // Only a class named HomeActivity is brought back as a single task here, whatever
            // launch mode the manifest gives; Android decides this by the activity's launch mode.
            if (c.get().getClass() != type || !type.getSimpleName().equals("HomeActivity")) continue;
            boolean onTop = i == stack.size() - 1;
            while (stack.size() > i + 1) finish(stack.get(stack.size() - 1));
            if (onTop) looper(() -> c.pause().newIntent(intent).resume());
            else {
                c.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
                looper(() -> c.restart().newIntent(intent).resume());
            }
            return;
        }
        open(type, intent);
    }

    private void usage(String pkg, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis(), type);
    }

    /** Puts a new activity on top of the stack, the one below paused and hidden. */
    private void open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) looper(below::pause);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
        stack.add(next);
        looper(next::setup);
        if (below != null) {
            looper(below::stop);
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
    }

    private void finish(ActivityController<? extends Activity> c) {
        stack.remove(c);
        looper(() -> c.pause().stop().destroy());
    }

    /** Runs what is due, prints started intents, and launches the app's own ones. */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            drain();
            looper(() -> shadowOf(Looper.getMainLooper()).idle());
            Intent intent = shadowOf(app).getNextStartedActivity();
            boolean finished = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    finish(c);
                    finished = true;
                    if (wasTop && !stack.isEmpty()) {
                        ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
                        now.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
                        looper(() -> now.restart().resume());
                    }
                }
            }
            // Only the top activity's window shows; those under it are hidden, as a full-screen
            // activity hides them on a TV (a recreated one among them too).
            for (ActivityController<? extends Activity> c : stack)
                c.get().getWindow().getDecorView().setVisibility(c == stack.get(stack.size() - 1) ? View.VISIBLE : View.INVISIBLE);
            if (intent == null && !finished) return;
            if (intent != null) {
                started.add(intent);
                out.println("intent: " + intent.toInsecureString() + extras(intent.getExtras()));
                launch(intent);
            }
        }
    }

    private static String extras(Bundle extras) {
        if (extras == null || extras.isEmpty()) return "";
        StringBuilder s = new StringBuilder(" extras:");
        for (String key : extras.keySet()) s.append(' ').append(key).append('=').append(extras.get(key));
        return s.toString();
    }

    private boolean filter(KeyEvent event) {
        try {
            Method onKeyEvent = AccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
            onKeyEvent.setAccessible(true);
            return (Boolean) onKeyEvent.invoke(remoteKeys, event);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void dispatch(View root, KeyEvent event) {
        if (root == null || !root.isAttachedToWindow()) return;
        if (root.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) return;
        // Unclaimed arrows move the focus, as the window's input stage does.
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            default: return;
        }
        View focused = root.findFocus();
        // With nothing focused, an arrow gives the window its default focus.
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    private View topRoot() {
        List<View> roots = visibleRoots();
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    /** The windows on screen, bottom first: the top activity's and any opened above it. */
    @SuppressWarnings("unchecked")
    private List<View> visibleRoots() {
        List<View> shown = new ArrayList<>();
        try {
            Field field = WindowManagerGlobal.class.getDeclaredField("mRoots");
            field.setAccessible(true);
            for (ViewRootImpl root : new ArrayList<>((List<ViewRootImpl>) field.get(WindowManagerGlobal.getInstance()))) {
                View view = root.getView();
                if (view != null && view.getVisibility() == View.VISIBLE) shown.add(view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return shown;
    }

    private Rect screen() {
        return new Rect(0, 0, app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Runs the main looper. Frames here come only as the clock runs, so when the app recreates
     * an activity, Robolectric's controller can't give the new window its focus at once and
     * throws; the activity itself is whole by then, and the looper goes on.
     */
    private static void looper(Runnable run) {
        try {
            run.run();
        } catch (NullPointerException e) {
            // Only the one thrown inside the controller's own recreate: past the JDK's frames, the
            // controller's code, called from its recreate.
            StackTraceElement[] at = e.getStackTrace();
            int i = 0;
            while (i < at.length && at[i].getClassName().startsWith("java.")) i++;
            String controller = ActivityController.class.getName();
            if (i + 1 >= at.length || !at[i].getClassName().equals(controller)
                    || !at[i + 1].getClassName().equals(controller) || !at[i + 1].getMethodName().equals("recreate")) throw e;
        }
    }

    /**
     * Waits (10 s at most) until the app's background threads have had nothing to run for
     * 20 ms, long enough for a thread just handed work to wake.
     */
    private static void drain() {
        long give = System.currentTimeMillis() + 10_000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 20 && System.currentTimeMillis() < give) {
            if (busy()) quiet = System.currentTimeMillis();
            pause(2);
        }
    }

    /** Whether a worker thread of the app is running or about to (not parked, not asleep). */
    private static boolean busy() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null) group = group.getParent();
        Thread[] threads = new Thread[group.activeCount() + 16];
        int n = group.enumerate(threads);
        for (int i = 0; i < n; i++) {
            String name = threads[i].getName();
            Thread.State state = threads[i].getState();
            if ((name.startsWith("pool-") || name.startsWith("Thread-") || name.startsWith("tmdb-"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
