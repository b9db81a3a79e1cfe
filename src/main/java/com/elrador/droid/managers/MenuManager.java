/*
 * Builds and handles the options menu shared by the app's activities. createOptionsMenu adds the
 * fixed items once. prepareOptionsMenu rebuilds the download, upload and filter items each time
 * the menu is shown, based on what the activity implements and currently allows.
 * optionsItemSelected turns a chosen item into an action. Upload sub-menu items are routed by
 * group id rather than item id, because their ids reuse the main menu's small numbers (new photo
 * is 0, like home). Upload actions start capture or pick activities with request codes from
 * ZDConstants, and the activity's result handling must match those codes.
 */
package com.elrador.droid.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.configuration.DebugSettings;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;

import java.io.File;

public class MenuManager {

    private static final String TAG = MenuManager.class.getSimpleName();

    // Main menu items

    private static final int MENU_HOME = 0;
    /**
     * These ids, with MENU_HOME above, must stay distinct from one another, because every item
     * outside the upload group is told apart only by a switch on them.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_UPLOAD = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_CHANGE_USER = 4;
    private static final int MENU_DOWNLOAD = 5;
    private static final int MENU_FILTER = 6;
    private static final int MENU_TRANSFERS = 7;

    // Upload Sub-menu items

    private static final int MENU_UPLOAD_NEW_PHOTO = 0;
    /**
     * Sub-menu ids overlap main-menu ids (0 is both home and new photo, 1 both refresh and new
     * video), so they are only meaningful once the group check has picked the upload branch.
     */
    private static final int MENU_UPLOAD_NEW_VIDEO = 1;
    private static final int MENU_UPLOAD_PHOTO_FROM_GALLERY = 3;
    private static final int MENU_UPLOAD_VIDEO_FROM_GALLERY = 4;

    // Used to make the change user menu item last in the list
    // when using the native menus.
    private static final int MENU_CHANGE_USER_ORDER = 999;

    /**
     * Id that uploadSubmenuItemSelected maps to a combined photo-and-video gallery pick.
     */
    private static final int MENU_UPLOAD_FROM_GALLERY = 2;

    /**
     * Id that uploadSubmenuItemSelected maps to choosing a file from the device.
     */
    private static final int MENU_UPLOAD_FROM_DEVICE = 5;

    /**
     * Adds the items every activity shows. All use order 0 except logout, whose order of 999
     * places it after the rest.
     */
    public static void createOptionsMenu(Activity activity, Menu menu) {
        menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.menu_refresh);
        menu.add(0, MENU_TRANSFERS, 0, R.string.transfer_manager_menu_title).setIcon(R.drawable.menu_transfer_status);
        menu.add(0, MENU_CHANGE_USER, MENU_CHANGE_USER_ORDER, R.string.logout).setIcon(R.drawable.menu_exit);
    }

    /**
     * Runs each time the menu is about to show, so it first removes the three conditional items
     * and then re-adds only those the activity allows now. Without the removal, repeated calls
     * would add duplicate items or keep one that is no longer allowed.
     */
    public static void prepareOptionsMenu(Activity activity, Menu menu) {

        menu.removeItem(MENU_DOWNLOAD);
        menu.removeItem(MENU_UPLOAD);
        menu.removeItem(MENU_FILTER);

        // The instanceof test runs first, so the cast only happens on activities that implement
        // the interface.
        if (activity instanceof DownloadSelectionCapable &&
                ((DownloadSelectionCapable)activity).isDownloadAllowed()) {

            menu.add(0, MENU_DOWNLOAD, 0, R.string.download).setIcon(R.drawable.menu_download);
        }

        // Upload needs all three at once: the activity implements UploadCapable, the debug setting
        // enables uploads, and the activity allows uploads now.
        if (activity instanceof UploadCapable &&
                DebugSettings.enableUploads() &&
                ((UploadCapable)activity).isUploadAllowed()) {

            // setIcon on a SubMenu returns that SubMenu, so upload is the object the sub-menu
            // items are added to.
            SubMenu upload = menu.addSubMenu(0, MENU_UPLOAD, 0, R.string.upload).setIcon(R.drawable.menu_upload);
            upload.setHeaderTitle(R.string.choose_upload_header);
            // This group is what optionsItemSelected routes on, so every sub-menu item must use it.
            upload.add(ZDConstants.MENU_UPLOAD_GROUP, MENU_UPLOAD_NEW_PHOTO, 0, R.string.upload_new_photo);
            upload.add(ZDConstants.MENU_UPLOAD_GROUP, MENU_UPLOAD_NEW_VIDEO, 0, R.string.upload_new_video);
            upload.add(ZDConstants.MENU_UPLOAD_GROUP, MENU_UPLOAD_PHOTO_FROM_GALLERY, 0, R.string.upload_photo_from_gallery);
            upload.add(ZDConstants.MENU_UPLOAD_GROUP, MENU_UPLOAD_VIDEO_FROM_GALLERY, 0, R.string.upload_video_from_gallery);
        }

        // Same pattern as download: filter appears only for ListFilterCapable activities that
        // currently allow it.
        if (activity instanceof ListFilterCapable &&
                ((ListFilterCapable) activity).isFilterAllowed()) {

            menu.add(0, MENU_FILTER, 0, R.string.filter).setIcon(R.drawable.menu_filter);
        }

    }

    /**
     * Both public overloads read the activity's service and pass it along, so that logout can call
     * signout on it.
     */
    public static boolean optionsItemSelected(ZumoListActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity.getZumoService(), item);
    }

    public static boolean optionsItemSelected(ZumoActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity.getZumoService(), item);
    }

    /**
     * Returns whether the item was handled. Upload group items are checked before the id switch
     * because their ids collide with main ids, and they always return true. The upload parent
     * item, which only opens the sub-menu, and any unknown id return false, so the framework can
     * process them further.
     */
    private static boolean optionsItemSelected(Activity activity, IZumoService service, MenuItem item) {
        boolean present = true;
        // Example: the new-photo item has id 0, the same as home; only this group check sends it
        // to the upload handler instead of home().
        if (item.getGroupId() == ZDConstants.MENU_UPLOAD_GROUP) {
            uploadSubmenuItemSelected(activity, item);
        }
        else {
            switch (item.getItemId()) {
                case MENU_HOME:
                    home(activity);
                    break;
                case MENU_REFRESH:
                    refresh(activity);
                    break;
                case MENU_SETTINGS:
                    settings(activity);
                    break;
                case MENU_CHANGE_USER:
                    changeUser(activity, service);
                    break;
                case MENU_DOWNLOAD:
                    downloadMode(activity);
                    break;
                case MENU_FILTER:
                    filter(activity);
                    break;
                case MENU_TRANSFERS:
                    transfers(activity);
                    // falls through: the transfers item is reported as not consumed
                case MENU_UPLOAD:
                default:
                    present = false;
            }
        }
        return present;
    }

    /**
     * Every upload group item reaches here, including ids with no case below, so the
     * temporary-upload cleanup runs even when nothing is launched.
     */
    private static void uploadSubmenuItemSelected(Activity activity, MenuItem item) {

        // Clear out leftover temporary upload files before starting a new upload.
        InitializationManager.deleteTemporaryUploads();

        switch (item.getItemId()) {

            case MENU_UPLOAD_NEW_PHOTO:
                uploadNewPhoto(activity);
                break;
            case MENU_UPLOAD_NEW_VIDEO:
                uploadNewVideo(activity);
                break;
            case MENU_UPLOAD_FROM_GALLERY:
                uploadMediaFromGallery(activity);
                break;
            case MENU_UPLOAD_PHOTO_FROM_GALLERY:
                uploadPhotoFromGallery(activity);
                break;
            case MENU_UPLOAD_VIDEO_FROM_GALLERY:
                uploadVideoFromGallery(activity);
                break;
            case MENU_UPLOAD_FROM_DEVICE:
                uploadFileFromDevice(activity);
                break;
        }
    }

    /**
     * Opens the tab activity with an extra naming the tab to show. That tab is the caller's own
     * activity type when it implements ActivityInfo, otherwise the file tab. CLEAR_TOP closes any
     * activities above an existing tab activity in the task instead of stacking another copy on
     * top.
     */
    private static void home(Activity activity) {
        // Send the user to Home.
        ZumoTabActivity.ActivityType type = ZumoTabActivity.ActivityType.FILE_ACTIVITY;
        if (activity instanceof ActivityInfo) {
            type = ((ActivityInfo) activity).getActivityType();
        }

        Intent i = new Intent(activity, ZumoTabActivity.class);
        i.putExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome", type.getTabId());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);

    }

    /**
     * Does nothing unless the activity is Refreshable. For activities that hold a service, it
     * first asks the service to refresh connections. A null service or a RemoteException only
     * skips that step; the toast and the activity's own refresh still run.
     */
    private static void refresh(Activity activity) {
        if (activity instanceof Refreshable) {

            // Try to force an immediate reconnect when the user presses the refresh button
            if (activity instanceof ZumoServiceHandler) {
                IZumoService service = ((ZumoServiceHandler) activity).getZumoService();
                if (service != null) {
                    try {
                        Log.d(TAG, "Force refresh connections");
                        service.refreshConnections();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Could not refresh connections", e);
                    }
                }
            }

            // The toast fills the format string's placeholder with the label resource of the
            // activity's refresh type.
            Resources res = activity.getResources();
            Refreshable.RefreshType refreshType = ((Refreshable) activity).refreshType();
            Toast.makeText(activity,
                           String.format(res.getString(R.string.toast_refresh_notification),
                                         res.getString(refreshType.getResourceId())),
                           Toast.LENGTH_LONG).show();
            ((Refreshable) activity).refresh();
        }
    }

    private static void settings(Activity activity) {
    }

    /**
     * Every capture uses the same file name in the uploads directory, so a new capture overwrites
     * the previous one.
     */
    private static void uploadNewPhoto(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture app writes the photo to a temporary file in the uploads storage directory.
        File dir = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        File tmp = new File(dir.getAbsolutePath(), "tmp_image_capture.jpg");
        Uri fileUri = Uri.fromFile(tmp);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // allow FLAG_GRANT_WRITE_URI_PERMISSION so we can give permission to the capture app
        // to write to the directory.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Log.i(TAG, "Image capture Uri: " + fileUri.toString());

        // The result handler must use the same request code to find the photo at this file.
        activity.startActivityForResult(intent, ZDConstants.IMAGE_CAPTURE_REQUEST_CODE);
    }

    /**
     * No output location is given, so the capture app saves the video where it chooses and returns
     * it with the video request code.
     */
    private static void uploadNewVideo(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);

        activity.startActivityForResult(intent, ZDConstants.VIDEO_CAPTURE_REQUEST_CODE);
    }

    /**
     * The pick methods differ only in MIME type and request code; the request code tells the
     * result handler which kind of media came back.
     */
    private static void uploadPhotoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        activity.startActivityForResult(intent, ZDConstants.IMAGE_PICK_REQUEST_CODE);
    }

    private static void uploadVideoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        activity.startActivityForResult(intent, ZDConstants.VIDEO_PICK_REQUEST_CODE);
    }

    // use the default media picker.
    private static void uploadMediaFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*, images/*");
        activity.startActivityForResult(intent, ZDConstants.MEDIA_PICK_REQUEST_CODE);
    }

    private static void uploadFileFromDevice(Activity activity) {
        // TODO: Add code to start a media file browsing activity.
    }

    /**
     * Sets the shared query dialog's title, message and confirm listener, then shows it. signout
     * is called only when the user confirms. Any exception from it, including one from a null
     * service captured here, is logged rather than thrown.
     */
    private static void changeUser(final Activity activity, final IZumoService zumoService) {
        DialogManager.setTitle(activity, R.string.dialog_change_user_title);
        DialogManager.setMessage(activity, R.string.dialog_change_user_message);
        DialogManager.setQueryClickListener(
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        zumoService.signout();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not log out of ZumoService", e);
                    }
                }
            }
        );
        DialogManager.showDialog(activity, DialogManager.DialogType.QUERY);
    }

    /**
     * Each call flips the mode; whether the item is there to press is decided by isDownloadAllowed
     * in prepareOptionsMenu.
     */
    private static void downloadMode(Activity activity) {
        if (activity instanceof DownloadSelectionCapable) {
            ((DownloadSelectionCapable) activity).toggleDownloadMode();
        }
    }

    /**
     * Reached only through the filter item, which prepareOptionsMenu adds only for
     * ListFilterCapable activities, so the cast holds for menus built here.
     */
    private static void filter(Activity activity) {
        ((ListFilterCapable) activity).showFilterDialog();
    }

    /**
     * Starts the transfer list by action string alone, so the activity that answers is whichever
     * one declares that action in its intent filter.
     */
    private static void transfers(Activity activity) {
        Intent intent = new Intent("com.elrador.droid.activities.ListTransfers");
        activity.startActivity(intent);
    }
}
