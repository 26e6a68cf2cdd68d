package com.bralevio.v2.rc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sollavo.core.player.PacedAudioTrack;
import com.sollavo.core.push.PushMessagingService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the backend stand-in, points the app at it and runs the
 * app from its launcher activity under Robolectric, as a phone would, until it rests; then takes
 * the steps given in -Dsteps (separated by ";"): tap:&lt;id name or text&gt;, type:&lt;id name&gt;=&lt;text or seek bar step&gt;,
 * scroll:&lt;view id or text&gt; (down by its height), back, allow (the permissions asked), launch (the
 * icon again), wait:&lt;seconds&gt;, shot:&lt;file.png&gt;, alarm (the next alarm set rings),
 * notification:&lt;action title&gt; (a shown notification's action), push:&lt;key=value,...&gt; (a push
 * message's notification tapped); "{base}" in a step is the stand-in's base URL. At the end it
 * writes -Dshot (default target/screen.png) and prints the texts shown. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// audio plays in real time, as on a phone (Robolectric's own AudioTrack takes it all at once)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = PacedAudioTrack.class)
public class StartApp {

    private static BackendStandIn server;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Toast toast;
    /** the frame each step draws into, kept while the screen keeps its size */
    private Bitmap frame;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendStandIn.start(0, new File("stubs/backend/data.json"),
                Files.createTempDirectory("uploads").toFile());
        System.setProperty("sollavo.server.url", server.baseUrl());
        System.setProperty("sollavo.triton.url", server.baseUrl());
        System.setProperty("sollavo.probe.url", server.baseUrl() + "/images/probe.png");
        // media files play for a nominal length (the voice message's preview)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the microphone gives its samples in real time, as a phone's does (a tone)
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (4000 * Math.sin(i * 0.06));
                }
                return size;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Fresco's native memory needs its .so, which this machine lacks: images get Java buffers
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // a phone: it can call and text
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // and the YouTube app (the stand-in in stubs/) plays videos
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, launchers.get(0).activityInfo.name);
        // the manifest's content providers start with the app, as on a phone (Firebase's among them)
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        open(main, null);
        rest();
        String steps = System.getProperty("steps", "").replace("{base}", server.baseUrl());
        for (String step : steps.split(";")) {
            if (step.isBlank()) {
                continue;
            }
            String[] s = step.trim().split(":", 2);
            System.out.println("step: " + step.trim());
            switch (s[0]) {
                case "tap":
                    // a text is often a label inside the view that takes the tap (a tab, a row)
                    View target = find(s[1]);
                    while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                        target = (View) target.getParent();
                    }
                    if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                        // a row of a list (a ListView's rows take item clicks)
                        AdapterView<?> list = (AdapterView<?>) target.getParent();
                        int row = list.getPositionForView(target);
                        list.performItemClick(target, row, list.getItemIdAtPosition(row));
                    } else if (!target.hasOnClickListeners()) {
                        // a view that reads the touch itself (the ±30 s jumps): a finger's press and release
                        long now = SystemClock.uptimeMillis();
                        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                    } else {
                        target.performClick();
                    }
                    break;
                case "type":
                    String[] field = s[1].split("=", 2);
                    if (find(field[0]) instanceof SeekBar) {
                        ((SeekBar) find(field[0])).setProgress(Integer.parseInt(field[1]));
                    } else {
                        ((EditText) find(field[0])).setText(field[1]);
                    }
                    break;
                case "scroll":
                    // a list or scroll view moved down by its own height
                    View scrolled = find(s[1]);
                    scrolled.scrollBy(0, scrolled.getHeight());
                    break;
                case "allow":
                    // the system's question for the permissions the screen asked, answered "Allow"
                    ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                    shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(asked.requestedPermissions);
                    top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                    break;
                case "launch":
                    // the app left (its screens closed) and its icon tapped again
                    while (!stack.isEmpty()) {
                        stack.pop().pause().stop().destroy();
                    }
                    open(main, null);
                    break;
                case "back":
                    top().onBackPressed();
                    break;
                case "wait":
                    // as long in real time, for the app's background work (a stream loading)
                    for (long ms = 0; ms < Double.parseDouble(s[1]) * 1000; ms += 100) {
                        tick(100);
                    }
                    break;
                case "shot":
                    shot(s[1]);
                    break;
                case "alarm":
                    // the time of the next alarm set comes: it rings
                    ShadowAlarmManager alarms = shadowOf((AlarmManager) ApplicationProvider.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
                    alarms.getScheduledAlarms().forEach(a -> System.out.println("alarm set: " + new Date(a.triggerAtTime)));
                    if (alarms.peekNextScheduledAlarm() != null) {
                        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                    }
                    break;
                case "notification":
                    // an action of a notification shown, by its title
                    for (Notification n : shadowOf((NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
                        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                            System.out.println("notification action: " + a.title);
                            if (s[1].contentEquals(a.title)) {
                                a.actionIntent.send();
                            }
                        }
                    }
                    break;
                case "push":
                    // a data message (key=value pairs, split by ",") as Firebase hands it over; its notification tapped
                    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "push-" + startId);
                    for (String pair : s[1].split(",")) {
                        push.putExtra(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                    }
                    Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(push);
                    List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                    shown.get(shown.size() - 1).contentIntent.send();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            rest();
        }
        shot(System.getProperty("shot", "target/screen.png"));
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void open(Intent intent, Activity caller) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
        if (caller != null) {
            shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
        }
        stack.push(screen.setup());
        System.out.println("screen: " + cls.getSimpleName());
    }

    /** Runs the app's main thread and its background work until the screen stops changing. */
    private void rest() throws Exception {
        String last = null;
        int same = 0;
        for (int i = 0; i < 300 && same < 10; i++) {
            String now = tick(20);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    /** 100 ms of the app's time (and pause ms of real time for its background work); the texts shown. */
    private String tick(long pause) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(pause);
        Application app = ApplicationProvider.getApplicationContext();
        Intent next = shadowOf(app).getNextStartedActivity();
        // a screen started for a result knows its caller, which gets the result when it finishes
        ShadowActivity.IntentForResult asked;
        Activity caller = null;
        while (next != null && (asked = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            caller = asked.intent.filterEquals(next) ? top() : caller;
        }
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            open(next, caller);
        } else if (next != null) {
            // for another app (a dialer, a browser); a result asked of it comes back cancelled, as after back
            System.out.println("hands on: " + next.toUri(0));
            if (caller != null) {
                shadowOf(caller).receiveResult(next, Activity.RESULT_CANCELED, null);
            }
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // the services the app starts (the player) run, each once, taking every start
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (command.getComponent() != null) {
                Class<? extends Service> cls = Class.forName(command.getComponent().getClassName()).asSubclass(Service.class);
                services.computeIfAbsent(cls, c -> Robolectric.buildService(c).create())
                        .withIntent(command).startCommand(0, ++startId);
            }
        }
        while (top().isFinishing() && stack.size() > 1) {
            Activity done = top();
            stack.pop().pause().stop().destroy();
            if (done.getCallingActivity() != null) {
                shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            stack.peek().resume();
        }
        // a finished screen under the top goes too, as on a phone (the splash screen)
        for (ActivityController<? extends Activity> screen : new ArrayList<>(stack)) {
            if (screen != stack.peek() && screen.get().isFinishing()) {
                stack.remove(screen);
                screen.pause().stop().destroy();
            }
        }
        // a frame, as the phone draws one: animations (a drawer opening) go on while drawn
        View screen = top().getWindow().getDecorView();
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
                frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            }
            screen.draw(new Canvas(frame));
        }
        return texts(screen, new StringBuilder()).toString();
    }

    private View find(String what) {
        // the newest window first: a dialog, menu or popup over the screen, then the screen
        for (View root : windows()) {
            int id = top().getResources().getIdentifier(what, "id", top().getPackageName());
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null || !view.isShown()) {
                view = withText(root, what);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + what);
    }

    private List<View> windows() {
        WindowManagerGlobal manager = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        String[] names = manager.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = manager.getRootView(names[i]);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A shown view with this text (or, for an icon, this description). */
    private static View withText(View view, String text) {
        if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        StringBuilder shown = texts(root, new StringBuilder());
        // windows over the screen (dialogs, menus, popups), drawn where they are
        List<View> overlays = windows();
        overlays.removeIf(view -> stack.stream().anyMatch(screen -> screen.get().getWindow().getDecorView() == view));
        for (int i = overlays.size() - 1; i >= 0; i--) {
            View overlay = overlays.get(i);
            int[] at = new int[2];
            overlay.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            overlay.draw(canvas);
            canvas.restore();
            texts(overlay, shown);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + "\ntexts shown:\n" + shown);
    }
}
