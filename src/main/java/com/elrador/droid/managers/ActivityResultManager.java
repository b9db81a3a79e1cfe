package com.elrador.droid.managers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.sync.TransferManager;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.net.URI;

/**
 * Manage things around ActivityResults.
 */
public class ActivityResultManager {
  private static final String TAG = ActivityResultManager.class.getSimpleName();

  /**
   * State of the last opened file, shared by all activities. activityResult reads and clears it on
   * every result, whatever the request or result code.
   */
  private static ZumoFile lastOpenedZumoFile;
  private static File lastOpenedFile;
  private static long lastOpenedModificationTime;

  public static ZumoFile getLastOpenedZumoFile() {
    return lastOpenedZumoFile;
  }

  public static void setLastOpenedZumoFile(ZumoFile file) {
    lastOpenedZumoFile = file;
  }

  public static File getLastOpenedFile() {
    return lastOpenedFile;
  }

  public static void setLastOpenedFile(File file) {
    lastOpenedFile = file;
  }

  public static long getLastOpenedModificationTime() {
    return lastOpenedModificationTime;
  }

  public static void setLastOpenedModificationTime(long time) {
    lastOpenedModificationTime = time;
  }

  public static void resetLastState() {
    ActivityResultManager.setLastOpenedFile(null);
    ActivityResultManager.setLastOpenedZumoFile(null);
    ActivityResultManager.setLastOpenedModificationTime(0);
  }

  /**
   * The modification check for the last opened file runs before any upload. The request codes
   * select file pick, image pick, video pick, image capture and video capture. Other codes
   * and non-OK results upload nothing.
   */
  public static void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // check for modified files
    if (ActivityResultManager.getLastOpenedZumoFile() != null) {
      checkSync(activity, ActivityResultManager.getLastOpenedZumoFile(), ActivityResultManager.getLastOpenedFile(), ActivityResultManager.getLastOpenedModificationTime());
    }

    // Cleared before the result code is checked, so a cancelled or failed result still forgets the
    // opened file.
    ActivityResultManager.resetLastState();

    if (resultCode == Activity.RESULT_OK) {
      // let the TransferManager upload a new file
      switch (requestCode) {
        case ZDConstants.FILE_PICK_REQUEST_CODE: {
          uploadFile(activity, ActivityResultManager.getFilePickActivityResult(activity, data));
          break;
        }

        case ZDConstants.IMAGE_PICK_REQUEST_CODE: {
          uploadFile(activity, ActivityResultManager.getImagePickActivityResult(activity, data));
          break;
        }

        case ZDConstants.VIDEO_PICK_REQUEST_CODE: {
          uploadFile(activity, ActivityResultManager.getVideoPickActivityResult(activity, data));
          break;
        }

        case ZDConstants.IMAGE_CAPTURE_REQUEST_CODE: {
          uploadFile(activity, ActivityResultManager.getImageCaptureActivityResult(activity, data));
          break;
        }

        case ZDConstants.VIDEO_CAPTURE_REQUEST_CODE: {
          uploadFile(activity, ActivityResultManager.getVideoCaptureActivityResult(activity, data));
          break;
        }
      }
    }
  }

  /**
   * A file that came back from an outside viewer with another modification time than when it was
   * opened is offered for upload; on yes it is uploaded over the original on its server.
   */
  private static void checkSync(final Activity activity, final ZumoFile zumoFile, final File file, long startTime) {
    if (file == null || !file.isFile() || file.lastModified() == startTime) {
      return;
    }
    Log.i(TAG, "Opened file changed: " + file.getAbsolutePath());
    DialogManager.setTitle(activity, R.string.upload_changes_title);
    DialogManager.setMessage(activity, R.string.upload_changes_message, zumoFile.getFileName());
    DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          TransferManager.getDefaultInstance().uploadFile(file, RemoteFile.getByFile(zumoFile));
        } catch (Exception e) {
          Log.e(TAG, "Could not upload changes of " + zumoFile, e);
        }
      }
    });
    DialogManager.showDialog(activity, DialogManager.DialogType.QUERY);
  }

  /**
   * The upload goes into the folder of the screen that offered it (see UploadCapable). When the
   * result intent has no data or no URI, a null file is passed straight on to the TransferManager.
   */
  private static void uploadFile(Activity activity, File file) {
    ZumoFile folder = (activity instanceof UploadCapable) ? ((UploadCapable) activity).getCurrentDirectory() : null;
    TransferManager.getDefaultInstance().uploadFileToFolder(file, folder);
  }

  private static File getFilePickActivityResult(Activity activity, Intent data) {
    File result = null;

    if (data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        String mimeType = data.getType();

        // A content-scheme URI, what pickers mostly return, is looked up through its DATA column
        // as a picked image is. Otherwise only absolute, hierarchical file-scheme URIs become a
        // File: URI.create throws on a malformed string, and the File constructor throws
        // IllegalArgumentException for any other URI.
        result = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            ? new File(getPathFromImageUri(activity, uri)) : new File(URI.create(uri.toString()));
        Log.i(TAG, "Selected file: " + uri + "  path: " + result.getAbsolutePath() + "  size: " + result.length() + "  mime-type: " + mimeType);
      }
    }
    return result;
  }

  private static String getFilePickActivityResultPath(Activity activity, Intent data) {
    File uploadThis = getFilePickActivityResult(activity, data);
    return uploadThis != null ? uploadThis.getAbsolutePath() : null;
  }

  private static File getImagePickActivityResult(Activity activity, Intent data) {
    File result = null;

    if (data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        String mimeType = data.getType();

        // The content URI is turned into a filesystem path through the MediaStore DATA column.
        result = new File(getPathFromImageUri(activity, uri));
        Log.i(TAG, "Selected file: " + uri + "  path: " + result.getAbsolutePath() + "  size: " + result.length() + "  mime-type: " + mimeType);
      }
    }
    return result;
  }

  private static File getVideoPickActivityResult(Activity activity, Intent data) {
    File result = null;

    if (data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        String mimeType = data.getType();

        result = new File(getPathFromVideoUri(activity, uri));
        Log.i(TAG, "Selected file: " + uri + "  path: " + result.getAbsolutePath() + "  size: " + result.length() + "  mime-type: " + mimeType);
      }
    }
    return result;
  }

  private static File getImageCaptureActivityResult(Activity activity, Intent data) {
    // The intent is not used. The capture is read from a fixed file name in the uploads directory.
    // MenuManager.uploadNewPhoto has the capture written into the uploads directory.
    File result = Storage.getStorageDirectory(Storage.StorageType.Uploads);

    // the captured image is stored in a fixed temporary file; give it a timestamped name
    File src = new File(result.getAbsolutePath(), "tmp_image_capture.jpg");
    // The new name has the form image-<timestamp>.jpg in the same directory, so the rename stays
    // inside one directory.
    File dst = FileUtils.createTimeStampFile(result, "image-", ".jpg");

    try {
      if (src.renameTo(dst)) {
        result = dst;
      } else {
        Log.e(TAG, "Could not rename image file with timestamp.");
        // On a failed rename the file keeps its temporary name and is still returned for upload.
        return src;
      }
    } catch (SecurityException se) {
      Log.e(TAG, "Could not rename image file.", se);
      result = src;
    }

    Log.i(TAG, "Image capture file: " + result.getAbsolutePath() + "  size: " + result.length());
    return result;
  }

  private static File getVideoCaptureActivityResult(Activity activity, Intent data) {
    File result = null;

    if (data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        String mimeType = data.getType();

        result = new File(getPathFromVideoUri(activity, uri));
        Log.i(TAG, "Video capture uri: " + uri + "  path: " + result.getAbsolutePath() + "  size: " + result.length() + "  mime-type: " + mimeType);
      }
    }
    return result;
  }

  /**
   * Expects the query to return at least one row. managedQuery hands the cursor to the activity's
   * lifecycle, so it is not closed here.
   */
  private static String getPathFromImageUri(Activity activity, Uri uri) {
    String[] proj = {MediaStore.Images.Media.DATA};

    Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

    cursor.moveToFirst();

    return cursor.getString(columnIndex);
  }

  /**
   * Same lookup as getPathFromImageUri, against the video DATA column.
   */
  private static String getPathFromVideoUri(Activity activity, Uri uri) {
    String[] proj = {MediaStore.Video.Media.DATA};

    Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

    cursor.moveToFirst();

    return cursor.getString(columnIndex);
  }
}
