package com.elrador.droid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;

import stubs.StandIns;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.app.Application;
import android.app.TabActivity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrador.configuration.BrandSettings;
import com.elrador.droid.services.ZumoService;

/**
 * Test helper: serves a folder of sample media through the stand-ins in stubs/, points the app's
 * account domain setting at them, and does the host's part of running the app under Robolectric
 * (a supported device model, handing the service's binder to bindService, starting the activity
 * an intent names, running the main looper).
 */
public class AppHarness {
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    public final File folder;
    public final StandIns standIns;
    public final Application app;
    private Activity current;
    private final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    public AppHarness() throws Exception {
        this(Files.createTempDirectory("media").toFile());
        SampleMedia.write(folder);
    }

    public AppHarness(File folder) throws Exception {
        this(folder, new File("stubs/stubs.properties"));
    }

    /** Over a folder, with the stand-ins reading this config file (see config()). */
    public AppHarness(File folder, File config) throws Exception {
        this.folder = folder;
        standIns = StandIns.start(0, 0, 0, folder, config);
        app = RuntimeEnvironment.getApplication();
        BrandSettings.setCurrentDomain(StandIns.HOST + ":" + standIns.accountPort());
        ShadowBuild.setProduct("targa_vzw");
        // The system creates a bound service and hands its binder to the client.
        ZumoService service = Robolectric.buildService(ZumoService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, ZumoService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZumoService.class), binder);
    }

    public void stop() {
        standIns.stop();
    }

    /** Starts the app on its launcher activity and lets the splash pass. */
    public Activity launch() throws Exception {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = start(main);
        idleFor(3000);
        return a;
    }

    /** From the launcher: intro, sign in with the given account; returns the main activity. */
    public Activity signIn(String email, String password) throws Exception {
        final Activity main = launch();
        waitFor("intro", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.intro_screen_next_button) != null;
            }
        });
        main.findViewById(R.id.intro_screen_next_button).performClick();
        idle();
        main.findViewById(R.id.intro_signin_button).performClick();
        idle();
        type(main, R.id.signin_email_edit, email);
        type(main, R.id.signin_password_edit, password);
        main.findViewById(R.id.signin_confirm_button).performClick();
        idle();
        return main;
    }

    /** Signs in with the stand-in's user and follows the app to its tabs. */
    public Activity signInToTabs() throws Exception {
        final Activity main = signIn(EMAIL, PASSWORD);
        waitFor("the tabs", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return follow(main);
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        current = c.get();
        controllers.put(current, c);
        idle();
        return current;
    }

    /** Starts the activity that the given one asked for last; null when it asked for none. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(50);
        }
    }

    /** Waits for a visible view showing exactly this text, in the activity's window. */
    public static View waitForText(final Activity a, final String text) throws Exception {
        final View[] found = new View[1];
        waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                found[0] = findText(a.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of a window, top to bottom. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public static void click(Activity a, String text) throws Exception {
        waitForText(a, text).performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The sample folder, written afresh in a temporary directory. */
    public static File sampleFolder() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        SampleMedia.write(dir);
        return dir;
    }

    /** A copy of stubs/stubs.properties in a temporary directory, with these "key=value" lines winning. */
    public static File config(String... lines) throws Exception {
        File f = new File(Files.createTempDirectory("stubs").toFile(), "stubs.properties");
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File("stubs/stubs.properties").toPath()), "ISO-8859-1"));
        for (String line : lines) {
            text.append('\n').append(line);
        }
        Files.write(f.toPath(), text.toString().getBytes("ISO-8859-1"));
        return f;
    }

    /** Waits for the app's latest dialog to be showing with this title. */
    public static AlertDialog waitForDialog(final String title) throws Exception {
        try {
            waitFor("the dialog \"" + title + "\"", new Callable<Boolean>() {
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d instanceof AlertDialog && d.isShowing()
                            && texts(d).contains(title);
                }
            });
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError(e.getMessage() + "; the latest dialog: "
                    + (d == null ? null : texts(d) + (d.isShowing() ? "" : " (not showing)")));
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The visible texts of a dialog: title, message, buttons. */
    public static List<String> texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** Starts the activity the app (its application context) asked for last; null when none. */
    public Activity followApp() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** The options menu item with this title, as the activity builds and prepares its menu. */
    public static MenuItem menuItem(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title + " on " + a.getClass().getSimpleName());
    }

    /** Starts the content activity of the tab host's current tab (Robolectric's TabHost starts none). */
    public Activity startCurrentTab(Activity tabs) throws Exception {
        TabHost host = ((TabActivity) tabs).getTabHost();
        return start(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
    }

    /** Starts the activity a tab of the tab host shows (the tab widget's part). */
    public Activity openTab(Activity tabs, String tag) throws Exception {
        TabHost.TabSpec spec = shadowOf(((TabActivity) tabs).getTabHost()).getSpecByTag(tag);
        return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
    }

    /** Mounts external storage with room to spare (the system's part of downloading). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    /** The list position of the row showing this text. */
    public static int row(final Activity a, final String text) throws Exception {
        final int[] pos = {-1};
        waitFor("row \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                ListView l = ((ListActivity) a).getListView();
                for (int i = 0; i < l.getChildCount() && pos[0] < 0; i++) {
                    if (findText(l.getChildAt(i), text) != null) {
                        pos[0] = l.getFirstVisiblePosition() + i;
                    }
                }
                return pos[0] >= 0;
            }
        });
        return pos[0];
    }

    public static void clickRow(Activity a, String text) throws Exception {
        int p = row(a, text);
        ListView l = ((ListActivity) a).getListView();
        l.performItemClick(l.getChildAt(p - l.getFirstVisiblePosition()), p, l.getItemIdAtPosition(p));
        idle();
    }

    /** Long-presses a row and returns the context menu shown for it. */
    public static AlertDialog longPressRow(Activity a, String text) throws Exception {
        int p = row(a, text);
        ListView l = ((ListActivity) a).getListView();
        l.showContextMenuForChild(l.getChildAt(p - l.getFirstVisiblePosition()));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the item showing this text in a menu or list dialog. */
    public static void choose(AlertDialog d, String text) {
        ListView l = d.getListView();
        for (int i = 0; i < l.getChildCount(); i++) {
            if (findText(l.getChildAt(i), text) != null) {
                l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + texts(d.getWindow().getDecorView()));
    }

    /** The user leaves an activity started here (back): the system pauses, stops and destroys it. */
    public void leave(Activity a) {
        a.finish();
        controllers.remove(a).pause().stop().destroy();
        idle();
    }

    /**
     * Runs the main looper while the clock runs on its own for ms, as it does on a device while
     * an animation (a gallery's fling) plays; the paused test clock alone would never end one.
     */
    public static void runClock(long ms) throws Exception {
        final long end = SystemClock.uptimeMillis() + ms;
        Thread clock = new Thread() {
            public void run() {
                while (SystemClock.uptimeMillis() < end) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        clock.start();
        while (clock.isAlive()) {
            idle();
        }
        idle();
    }
}
