/*
 * Shows the photos of one album in a grid, or of the whole library when no album id is passed, and
 * opens PhotoGalleryActivity at the tapped photo. onCreate reads the album and server ids from the
 * launch extras. onZumoStart builds the PhotoGridAdapter, sets the window title and registers the
 * context menu. onResume registers for the photo-sync broadcast and reloads the adapter, and
 * onPause unregisters it. Dialogs, the options menu and activity results go through the shared
 * manager classes.
 */
package com.elrador.droid.activities.photos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.IconInfo;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.photos.PhotoGridAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;

public class PhotoGridActivity extends ZumoActivity
    implements
        Refreshable,
        ActivityInfo {

    /**
     * Prefix of the window title when no album id was passed.
     */
    private static final String PHOTO_GRID_LIBRARY_TITLE = "Photo Library";

    private static final String TAG = PhotoGridActivity.class.getSimpleName();

    private PhotoGridAdapter mPhotoGridAdapter;

    /**
     * Null when the album list launches this screen from its first row.
     */
    private String mPhotoAlbumId;
    private String mServerId;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Enable indeterminate progress indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Both features are requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.photo_grid_view);

        // Grab the bundle of parameters from our caller.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPhotoAlbumId   = bundle.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId");
            mServerId       = bundle.getString("com.elrador.droid.activities.PhotoGalleryActivity.ServerId");
        }
    }

    @Override
    protected void onZumoCreate() {

    }

    @Override
    protected void onZumoStart() {
        mPhotoGridAdapter = new PhotoGridAdapter(this);

        GridView gridView = (GridView) findViewById(R.id.photo_grid_view);
        gridView.setAdapter(mPhotoGridAdapter);
        // refresh repeats this same call with the same ids.
        mPhotoGridAdapter.setPhotoAlbum(mPhotoAlbumId, mServerId);

        // Explicitly set the focusable flag.
        gridView.setFocusable(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });

        // Built once here, so the count in the title does not change on later refreshes.
        setTitle(createWindowTitle(mPhotoAlbumId, mServerId));

        registerForContextMenu(gridView);
    }

    /**
     * Joins the album name and its photo count; an album named Trip with 12 photos gives Trip
     * (12). With no album id it uses the library prefix and the total from
     * PhotoAlbum.getPhotoCount.
     */
    private String createWindowTitle(String photoAlbumId, String serverId) {
        String windowTitle = null;

        if (photoAlbumId != null) {
            PhotoAlbum photoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);
            windowTitle = photoAlbum.getName() + " (" + photoAlbum.getNumPhotos() + ")";
        } else {
            windowTitle = PHOTO_GRID_LIBRARY_TITLE + " (" + PhotoAlbum.getPhotoCount() + ")";
        }

        return windowTitle;
    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(mOnPhotosChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();        

        // Register notification from sync service that photos has changed.
        final IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        registerReceiver(mOnPhotosChanged, intentFilter);

        // Kick off building the photo grid.
        refresh();
    }

    private BroadcastReceiver mOnPhotosChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);

            // When sync indicates photo changes are completed, refresh.
            refresh();
        }
    };

    /**
     * Opens the gallery at the tapped photo in the same album, passing this activity's ids. No
     * FolderFileId is sent, so the gallery leaves its folder id at Long.MIN_VALUE and uses the
     * album and photo ids.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        RemoteFile photo = mPhotoGridAdapter.getItem(position);

        // Go to the selected image.
        Intent intent = new Intent(view.getContext(), PhotoGalleryActivity.class);
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId", mPhotoAlbumId);
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId", String.valueOf(photo.getFileId()));
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", mServerId);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The RemoteFile is converted to a ZumoFile only for the header icon lookup.
        RemoteFile  photo = mPhotoGridAdapter.getItem(info.position);
        ZumoFile photoFile = photo.asZumoFile();
        
        Resources res = getResources();
        // String.format substitutes this word into the share and download string resources.
        String title = "Photo";
        
        menu.setHeaderIcon(IconInfo.getIconForFile(photoFile));
        menu.setHeaderTitle(photo.getFileName());

        // These ids must match the cases in onContextItemSelected.
        menu.add(Menu.NONE, ZDConstants.PHOTO_GRID_SHARE_ACTION_ID, 0, String.format(res.getString(R.string.photo_grid_share_photo), title));
        menu.add(Menu.NONE, ZDConstants.PHOTO_GRID_DOWNLOAD_ACTION_ID, 0, String.format(res.getString(R.string.photo_grid_download_photo), title));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result;

        // The photo is fetched before the switch, even for ids that the superclass handles.
        RemoteFile selectedPhoto = mPhotoGridAdapter.getItem(info.position);
        
        switch (item.getItemId()) {
            case ZDConstants.PHOTO_GRID_SHARE_ACTION_ID:
                // Sharing is not implemented.
                result = true;
                break;

            case ZDConstants.PHOTO_GRID_DOWNLOAD_ACTION_ID:
                // Download the photo
                downloadPhoto(selectedPhoto);
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * A null photo is ignored. Unlike onItemClickImpl, the server id comes from the photo itself
     * and not from this activity.
     */
    public void openPhoto(RemoteFile photo) {
        if (photo != null) {
            // Go to the selected image.
            Intent intent = new Intent(this, PhotoGalleryActivity.class);
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId", mPhotoAlbumId);
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId", String.valueOf(photo.getFileId()));
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", photo.getServerId());
            startActivity(intent);
        }
    }

    public void downloadPhoto(RemoteFile photo) {
        // Downloading from the grid is not implemented.
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the gallery, this screen builds the shared options menu from MenuManager.
        MenuManager.createOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    /**
     * Reloads the adapter with the launch ids; the window title keeps the value built in
     * onZumoStart.
     */
    public void refresh() {
        mPhotoGridAdapter.setPhotoAlbum(mPhotoAlbumId, mServerId);
    }

    /**
     * Reports this screen as a photos view to code using the Refreshable and ActivityInfo
     * interfaces.
     */
    public RefreshType refreshType() {
        return RefreshType.Photos;
    }

    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.PHOTO_ACTIVITY;
    }
}
