/*
 * Signs in, confirms sign-out from the files tab's menu and checks the local database file before
 * and after. The app is then followed back to its main activity and on to the intro.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;

import com.elrador.droid.activities.ZumoMainActivity;

/** Sign out from the tabs' menu asks first, wipes the local data and goes back to the intro. */
public class SignOutTest extends AppJobTest {
    @Test
    public void signOutConfirmedWipesDataAndShowsTheIntro() throws Exception {
        Activity tabs = harness.signInToTabs();
        Activity files = harness.startCurrentTab(tabs);
        File db = harness.app.getDatabasePath("ZumoDroidDB");
        // The database exists once signed in, which gives the wipe a baseline to check against.
        assertTrue(db.exists());

        files.onOptionsItemSelected(AppHarness.menuItem(files, "Sign out"));
        AppHarness.idle();
        AlertDialog confirm = AppHarness.waitForDialog("Sign out");
        assertEquals(Arrays.asList("Sign out", "Sign out and sign in as another user?", "OK", "Cancel"),
                AppHarness.texts(confirm));
        // While the question is showing, nothing has been deleted yet.
        assertTrue(db.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        // Deleted only after OK is pressed.
        assertFalse(db.exists());
        final Activity main = harness.followApp();
        assertTrue(main instanceof ZumoMainActivity);
        // Advances the clock 3000 ms before polling for the intro's Next button.
        AppHarness.idleFor(3000);
        AppHarness.waitFor("the intro", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.intro_screen_next_button) != null;
            }
        });
    }
}
