package com.elrador.droid.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.activities.FileListActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A file the files screen opened in an outside viewer: when the viewer returns, a changed file is
 * offered for upload and an unchanged one is not.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ActivityResultManagerTest {

    /** Opens a local copy as FileListActivity.startExternalViewer does, then returns from the viewer. */
    private Activity returnFromViewer(boolean change) throws Exception {
        Activity activity = Robolectric.buildActivity(FileListActivity.class).create().get();
        File file = File.createTempFile("opened", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
        FileWriter w = new FileWriter(file);
        w.write("first");
        w.close();
        file.setLastModified(1000000000000L);

        ContentValues cv = new ContentValues();
        cv.put("file_id", 7L);
        cv.put("server_id", "server");
        cv.put("file_name", file.getName());
        ActivityResultManager.setLastOpenedFile(file);
        ActivityResultManager.setLastOpenedZumoFile(new ZumoFile(cv));
        ActivityResultManager.setLastOpenedModificationTime(file.lastModified());

        if (change) {
            w = new FileWriter(file);
            w.write("edited");
            w.close();
            file.setLastModified(1000000005000L);
        }
        ActivityResultManager.activityResult(activity, 2, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void changedFileIsOfferedForUploadUnchangedIsNot() throws Exception {
        Activity activity = returnFromViewer(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ActivityResultManager.getLastOpenedZumoFile());

        returnFromViewer(true);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.upload_changes_title),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(ActivityResultManager.getLastOpenedZumoFile());
    }
}
