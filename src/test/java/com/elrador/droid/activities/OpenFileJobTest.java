/*
 * Opens four kinds of file from the Files tab and checks the intent each click starts: a PDF goes
 * to a VIEW intent with its MIME type, a song to SongPlayerActivity, a video to
 * VideoPlayerActivity and a photo to PhotoGalleryActivity. The extras are compared with the file
 * ids held by the list rows, found with item. The backs between steps return to Home Media's top
 * listing before the next open.
 */
package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppJobTest;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.activities.videos.VideoPlayerActivity;

/** Opening a file starts the viewer (with its MIME type), song player, video player or gallery. */
public class OpenFileJobTest extends AppJobTest {
    @Test
    public void openADocumentASongAVideoAndAPhoto() throws Exception {
        FileListActivity files = (FileListActivity) harness.filesTab();
        open(files, "Home Media", "Documents", "report.pdf");
        Intent view = waitForStarted(files);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a local copy; its bytes must equal the served document.
        assertArrayEquals(bytes(new File(harness.folder, "Documents/report.pdf")), bytes(new File(view.getData().getPath())));
        back(files);

        open(files, "Music", "Artist One", "First Album", "01 Morning.mp3");
        Intent song = waitForStarted(files);
        assertEquals(SongPlayerActivity.class.getName(), song.getComponent().getClassName());
        // The song's id extra must equal the id of the row that was clicked; -1 is the default if
        // the extra is missing.
        assertEquals(item(files, "01 Morning.mp3").getFileId(),
                song.getLongExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", -1));
        assertEquals("stub-1", song.getStringExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId"));
        back(files);
        // Three backs climb from First Album to Home Media so Videos can be opened.
        back(files);
        back(files);

        open(files, "Videos", "clip.mp4");
        Intent video = waitForStarted(files);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video player gets the whole ZumoFile as a parcelable, not just its id.
        ZumoFile clip = video.getParcelableExtra("com.elrador.droid.activities.video.zumo_file");
        assertEquals(item(files, "clip.mp4").getFileId(), clip.getFileId());
        back(files);

        open(files, "Photos", "Holiday", "sea.jpg");
        Intent photo = waitForStarted(files);
        assertEquals(PhotoGalleryActivity.class.getName(), photo.getComponent().getClassName());
        // The gallery gets the folder being shown, Holiday, plus the tapped photo to start on.
        assertEquals(files.getCurrentDirectory().getFileId(),
                photo.getLongExtra("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId", -1));
        assertEquals(item(files, "sea.jpg").getFileId(),
                photo.getLongExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", -1));
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Returns the ZumoFile behind the row named name. Throws AssertionError with that name so a
     * missing row fails the test clearly.
     */
    static ZumoFile item(Activity a, String name) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            ZumoFile f = (ZumoFile) list.getItemAtPosition(i);
            if (name.equals(f.getFileName())) {
                return f;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
