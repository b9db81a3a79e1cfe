/*
 * Base for list screens that need the bound Zumo service. It connects through the shared
 * ZumoServiceConnection in onCreate, releases its share in onDestroy, and reports each lifecycle
 * step to ZumoDroid. Two synchronized flags record whether the activity is created and started,
 * and subclasses get onZumoCreate and onZumoStart on the UI thread only while the matching flag is
 * set and a service handle exists. Helpers check storage, free space, video network policy and
 * server reachability before a download or open, and show an alert when they refuse.
 */
package com.elrador.droid.activities;

import android.app.ListActivity;
import android.os.Bundle;

import com.elrador.api.R;
import com.elrador.api.ZumoFileBase;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.Storage;

/**
 * Base ListActivity that binds to the Zumo service and calls onZumoCreate /
 * onZumoStart once the service is connected.
 */
abstract public class ZumoListActivity extends ListActivity implements ZumoServiceHandler,
    ZumoServiceConnection.Listener {

  /**
   * Tracked so that onZumoCreate / onZumoStart are only called once the Service is bound.
   */
  private boolean activityStarted = false;
  
  /**
   * Set in onCreate and cleared only in onDestroy; it gates onZumoCreate.
   */
  private boolean activityCreated = false;

  /**
   * ServiceConnection Listener that then makes sure to call onZumoCreate in this Activity
   */
  @Override
  public final synchronized void onZumoServiceConnected() {
  
    // This callback can arrive off the UI thread, because connectService may call back from a new
    // thread, so both notifications are posted to the UI thread. Create is posted first, so
    // onZumoCreate runs before onZumoStart.
    notifySubclassCreate();
    notifySubclassStart();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    
    setActivityCreated(true);
    setActivityStarted(false);

    // The connection counts this call, so each onCreate is balanced by the disconnectService in
    // onDestroy.
    ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
  }

  @Override
  protected void onDestroy() {

    // The flags are cleared before disconnecting, so a late service callback finds both false and
    // notifies nothing.
    setActivityStarted(false);
    setActivityCreated(false);

    ZumoServiceConnection.getInstance().disconnectService();

    super.onDestroy();
  }

  @Override
  protected void onResume() {

    super.onResume();

    ZumoDroid.getInstance().activityResumed(this);
  }

  @Override
  protected void onPause() {

    super.onPause();
    ZumoDroid.getInstance().activityPaused(this);
  }

  /**
   * This stuff needed in subclasses which are all this Activity,
   * 
   * - put it here to make it easy for everyone.
   */
  @Override
  protected final void onStart() {
    
    super.onStart();
    ZumoDroid.getInstance().activityStarted(this);

    // The flag is set before notifying, so onZumoStart runs now if the service is already
    // connected; otherwise it runs when onZumoServiceConnected arrives.
    setActivityStarted(true);

    notifySubclassStart();
  }

  @Override
  protected void onStop() {
  
    super.onStop();
    // Once the activity has stopped, a connection arriving later does not trigger onZumoStart
    // until the next onStart.
    setActivityStarted(false);
    ZumoDroid.getInstance().activityStopped(this);
  }

  private synchronized boolean getActivityCreated() {

    return activityCreated;
  }

  private synchronized void setActivityStarted(boolean started) {

    activityStarted = started;
  }

  private synchronized boolean getActivityStarted() {

    return activityStarted;
  }

  private void notifySubclassCreate() {

    if (getActivityCreated() && getZumoService() != null) {

      runOnUiThread(new Runnable() {

        @Override
        public void run() {

          ZumoListActivity.this.onZumoCreate();
        }
      });
    }
  }

  private void notifySubclassStart() {

    if (getActivityStarted() && getZumoService() != null) {

      runOnUiThread(new Runnable() {

        @Override
        public void run() {

          ZumoListActivity.this.onZumoStart();
        }
      });
    }
  }

  private synchronized void setActivityCreated(boolean created) {

    activityCreated = created;
  }

  /**
   * Remote accessor to get our Service object.
   */
  @Override
  public IZumoService getZumoService() {

    // Null until the shared connection has bound, and null again after it unbinds.
    return ZumoServiceConnection.getInstance().getZumoService();
  }

  protected abstract void onZumoCreate();

  protected abstract void onZumoStart();
  
  /**
   * With no file name no dialog appears, so callers get only the boolean.
   */
  protected boolean checkDownloadAllowedForSize(long size) {
    return checkFileDownloadable(null, null, size);
  }
  
  protected boolean checkObjectDownloadable(String fileName, long size) {
    return checkFileDownloadable(null, fileName, size);
  }
  
  protected boolean checkFileDownloadable(ZumoFileBase file, String fileName, long size) {
    if (!Storage.isExternalStorageAvailable()) {
      if (fileName != null) {
        DialogManager.setTitle(this, R.string.dialog_error_no_media_storage_title);
        DialogManager.setMessage(this, R.string.dialog_error_no_media_storage_message, fileName);
        DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
      }
      return false;
    }
    
    // The smaller of the two sizes is tested, and a file size of zero or less is ignored. For
    // example, size 500 with file size 300 tests 300, and with file size 0 tests 500.
    long maxFileSize = size;
    if (file != null && file.getFileSize() > 0) {
      // Max file size should be the smaller between the size and file.getFileSize
      maxFileSize = Math.min(size, file.getFileSize());
    }
    
    // Equality also fails: with 300 bytes needed and 300 available, the download is refused.
    if (maxFileSize >= Storage.getAvailableExternalStorageSize()) {
      if (fileName != null) {
        DialogManager.setTitle(this, R.string.dialog_error_media_storage_not_enough_title);
        DialogManager.setMessage(this, R.string.dialog_error_media_storage_not_enough_message, fileName);
        DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
      }
      return false;
    }
    
    // Video downloads may be disallowed over the mobile network
    if (file != null && 
        file.getCategory() == FileCategory.Video && 
        DeviceUtils.shouldDisallowVideoOverMobileNetwork()) {
      // This alert is shown whether or not a file name was given, unlike the storage alerts.
      DialogManager.setTitle(this, R.string.video_download_wifi_required_title);
      DialogManager.setMessage(this, R.string.video_download_wifi_required_message);
      DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
      return false;
    }
    
    return true;
  }
  
  /**
   * Returns false without a dialog when the list adapter is missing or not server-backed;
   * otherwise it looks up the file's server among the adapter's servers.
   */
  protected boolean checkFileAvailability(ZumoFileBase file, String fileTitle) {
    
    if (getListAdapter() == null) {
    
      return false;
    }

    if (!(getListAdapter() instanceof ServerBackedAdapter)) {
    
      return false;
    }
        
    LocalServerStatus server = (LocalServerStatus) ((ServerBackedAdapter) getListAdapter()).getServers().get(file
        .getServerId());

    if (server == null) {
      // unknown server -- let the operation be attempted
      return true;
    }

    // A cached file can still be opened while its server is unreachable. Only an unreachable
    // server with an uncached file is refused, and the alert names the file title and the server.
    if (!server.isReachable() && !file.isFileCached()) {
      
      DialogManager.setTitle(this, R.string.dialog_error_resource_unavailable_title);
      DialogManager.setMessage(this, R.string.dialog_error_resource_unavailable_message,
          fileTitle, server.getName());
      DialogManager.showDialog(this, DialogManager.DialogType.ALERT);

      return false;
    } else {

      return true;  // server is reachable or the file is cached -- no problem
    }
  }
}
