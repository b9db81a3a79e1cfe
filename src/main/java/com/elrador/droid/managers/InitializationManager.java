package com.elrador.droid.managers;

import android.content.Context;
import android.util.Log;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.SyncSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.db.Database;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.Storage;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferManager;
import com.elrador.utils.FileUtils;

import java.io.File;

/**
 * The InitializationManager is responsible for bringing up and tearing down the settings, database,
 * sync and transfer components.
 */
public class InitializationManager {
  private static final String TAG = InitializationManager.class.getSimpleName();

  /**
   * Number of initializeDBComponents calls not yet matched by a destroy. Settings and the database
   * are set up when it goes from 0 to 1 and torn down when it returns to 0.
   */
  private static int dbInitCount = 0;
  private static Context savedContext;
  /**
   * A flag, not a count. It is true while sync and push were started here and not yet shut down.
   */
  private static boolean authedInitCount = false;

  public static Context getSavedContext() {
    return savedContext;
  }

  public static void initializeSettings(Context context) {
    Settings.init(context);
  }

  /**
   * Sync start is checked on every call, not only the first, so a call made after sign-in starts
   * sync even when the database is already up.
   */
  public static synchronized void initializeDBComponents(Context context) {
    if (dbInitCount == 0) {
      savedContext = context;
      // initialize settings
      initializeSettings(context);

      // set up database
      Database.setupDatabase(context);
    }

    // increase the usage count
    dbInitCount++;

    //If we are authenticated now and we weren't the last time, start up the sync components.
    if (AuthenticationManager.getInstance().isAuthenticated() && !authedInitCount) {
      // startup the sync manager
      SyncManager.getInstance().startupAsync();

      // start the listening for push messages
      PushHandler.getHandler().startupAsync();

      //remember that they were authenticated.
      authedInitCount = true;
    }
  }

  public static void destroyDBComponents() {
    // don't kill the download manager
    destroyDBComponents(false, false);
  }

  /**
   * force zeroes the count whatever callers remain. Without force, an unmatched call takes the
   * count below zero, and nothing is torn down until it comes back to zero.
   */
  public static synchronized void destroyDBComponents(boolean force, boolean killDownloads) {
    // see if we have to bring the system down hard
    if (force) {
      dbInitCount = 0;
    } else {
      dbInitCount--;
    }

    if (dbInitCount == 0) {
      ZumoManager.getInstance().clearServerCache();
      RemoteFile.clearFileCache();
      VideoNode.clearNodeCache();
      CombinedAggregateNode.clearNodeCache();

      // kill the work queue
      RunnableManager.shutdown();

      // if the user was authenticated reset the sync manager
      // also check if the user had been authenticated previously
      // (we don't want to issue shutdown not in the initialized state)
      if (AuthenticationManager.getInstance().isAuthenticated() && authedInitCount) {
        // shutdown the download manager
        TransferManager.getDefaultInstance().shutdown(killDownloads);

        // stop the listening for push messages
        PushHandler.getHandler().shutdown();

        // shutdown the sync manager
        SyncManager.getInstance().shutdown();

        // reset the authentication flag
        authedInitCount = false;
      }

      // kill the database
      Database.closedownDatabase();
    }
  }

  /**
   * Files, database and settings are removed before the forced teardown closes the database.
   * Called from signout while credentials are still held, so the teardown also stops transfers,
   * killing downloads, and stops push and sync.
   */
  public static synchronized void clearUserData() {
    // clear out user cache directory
    deleteCacheFiles();

    // clear out album art cache
    deleteAlbumArtFiles();

    // clear out the temporary capture area
    deleteTemporaryCaptureFiles();

    // purge database
    Database.delete(ZumoDroid.getAppContext());

    // clear out server/sync/update settings
    ServerSettings.clearServerSettings();
    SyncSettings.clearSyncSettings();
    UpdateSettings.clearUpdateSettings();

    // clear out the other components
    destroyDBComponents(true, true);
  }

  /**
   * A failed delete is only logged; the caller gets no result.
   */
  public static void deleteCacheFiles() {
    // clear out user cache directory
    File cacheDir = Storage.getStorageDirectory(Storage.StorageType.Cache);
    if (!FileUtils.deleteDir(cacheDir)) {
      Log.w(TAG, "Unable to delete user cache.");
    } else {
      Log.i(TAG, "User cache successfully purged.");
    }
  }

  public static void deleteAlbumArtFiles() {
    // clear out album art cache directory
    File albumArtDirectory = Storage.getStorageDirectory(Storage.StorageType.AlbumArt);
    if (!FileUtils.deleteDir(albumArtDirectory)) {
      Log.w(TAG, "Unable to delete user album art.");
    } else {
      Log.i(TAG, "User album art successfully purged.");
    }
  }

  public static void deleteTemporaryUploads() {
    File uploads = Storage.getStorageDirectory(Storage.StorageType.Uploads);
    if (!FileUtils.deleteDir(uploads)) {
      Log.w(TAG, "Unable to delete temporary upload files.");
    } else {
      Log.i(TAG, "Temporary upload files successfully purged.");
    }
  }

  public static void deleteTemporaryCaptureFiles() {
    File capture = Storage.getStorageDirectory(Storage.StorageType.Capture);
    if (!FileUtils.deleteDir(capture)) {
      Log.w(TAG, "Unable to delete temporary capture files.");
    } else {
      Log.i(TAG, "Temporary capture files successfully purged.");
    }
  }
}
