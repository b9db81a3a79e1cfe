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
import android.app.Application;
import android.app.ListActivity;
import android.app.TabActivity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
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
    public StandIns standIns;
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
        mountStorage();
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

    /** Destroys and recreates the activity with its saved state, as on rotation. */
    public Activity recreate(Activity a) {
        ActivityController<? extends Activity> c = controllers.remove(a);
        c.recreate();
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

    /**
     * Runs the main looper, its clock moving on as a device's does (timers, layout frames), while
     * the app's own threads work, until the condition holds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idleFor(20);
            Thread.sleep(20);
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
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title + " on " + a.getClass().getSimpleName());
    }

    /** Opens the activity's options menu as the system does and picks the item with this title. */
    public static void menu(Activity a, String title) {
        a.onOptionsItemSelected(menuItem(a, title));
        idle();
    }

    /** Starts the content activity of the tab host's current tab. */
    public Activity startCurrentTab(Activity tabs) throws Exception {
        return openTab(tabs, ((TabActivity) tabs).getTabHost().getCurrentTabTag());
    }

    /** Starts the activity a tab of the tab host shows (the tab widget's part: Robolectric's TabHost starts none). */
    public Activity openTab(Activity tabs, String tag) throws Exception {
        ((TabActivity) tabs).getTabHost().setCurrentTabByTag(tag);
        idle();
        TabHost.TabSpec spec = shadowOf(((TabActivity) tabs).getTabHost()).getSpecByTag(tag);
        return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
    }

    /** Signs in and opens the Files tab; returns its screen once the home server shows online. */
    public Activity filesTab() throws Exception {
        Activity files = openTab(signInToTabs(), "filesTab");
        waitForText(files, "Online");
        return files;
    }

    /** The device's external storage: mounted, with 4 GB free (Robolectric's is removed and full). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    /** The row of the activity's list, below its headers, that shows this text (waits for it). */
    public static View row(Activity a, final String text) throws Exception {
        final ListView list = ((ListActivity) a).getListView();
        final View[] row = new View[1];
        waitFor("row \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = list.getHeaderViewsCount(); i < list.getChildCount() && row[0] == null; i++) {
                    if (findText(list.getChildAt(i), text) != null) {
                        row[0] = list.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Taps the list row that shows this text. */
    public static void clickRow(Activity a, String text) throws Exception {
        ListView list = ((ListActivity) a).getListView();
        View v = row(a, text);
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the rows with these texts one after the other (folders, then maybe a file). */
    public static void open(Activity a, String... rows) throws Exception {
        for (String text : rows) {
            clickRow(a, text);
        }
    }

    /** Long-presses a row and returns the context menu shown for it. */
    public static AlertDialog longPressRow(Activity a, String text) throws Exception {
        ((ListActivity) a).getListView().showContextMenuForChild(row(a, text));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the item with this title in a menu or list dialog. */
    public static void choose(AlertDialog d, String text) {
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + texts(d));
    }

    /** Long-presses the list row that shows this text and picks this item of its context menu. */
    public static void contextMenu(Activity a, String rowText, String item) throws Exception {
        choose(longPressRow(a, rowText), item);
    }

    /** The texts of the list's rows, one string per row ("name | subtitle ..."). */
    public static List<String> rows(Activity a) {
        idleFor(100);
        ListView list = ((ListActivity) a).getListView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return out;
    }

    /** The first text of each list row: the names the list shows. */
    public static List<String> names(Activity a) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(a)) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    public static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The user leaves an activity started here (back): the system pauses, stops and destroys it. */
    public void leave(Activity a) {
        a.finish();
        controllers.remove(a).pause().stop().destroy();
        idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent waitForStarted(final Activity a) throws Exception {
        waitFor("an activity started by " + a.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    private int[] ports;

    /** The home computer going off: the stand-ins stop. */
    public void stopStandIns() {
        ports = new int[] {standIns.accountPort(), standIns.homePort(), standIns.pushPort()};
        standIns.stop();
    }

    /** ... and on again: the stand-ins start on the same ports. */
    public void startStandInsAgain() throws Exception {
        standIns = StandIns.start(ports[0], ports[1], ports[2], folder, new File("stubs/stubs.properties"));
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
