/*
 * Shows the list of photo albums and opens a photo grid for the tapped row. onZumoCreate builds
 * the PhotoAlbumListAdapter and wires item clicks to onItemClickImpl. onResume sets the title,
 * registers for the photo-sync broadcast and reloads the adapter, and onPause unregisters that
 * same receiver, so broadcasts are handled only between those two calls. Dialogs, the options menu
 * and activity results are handed to the shared manager classes.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.elrador.api.R;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.photos.PhotoAlbumListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;

public class PhotoAlbumListActivity extends ZumoListActivity
    implements
        Refreshable,
        ActivityInfo {

    private static final String TAG = PhotoAlbumListActivity.class.getSimpleName();

    private PhotoAlbumListAdapter mPhotoAlbumListAdapter;
    /**
     * Only ever assigned null in this class, so the server id extra sent to the grid is null.
     */
    private String mServerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable indeterminate progress indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mServerId = null;
    }

    @Override
    protected void onZumoCreate() {
        // refresh, called from onResume and from the broadcast receiver, dereferences this
        // adapter, so it has to exist before either of them runs.
        mPhotoAlbumListAdapter = new PhotoAlbumListAdapter(this);
        setListAdapter(mPhotoAlbumListAdapter);
        // Explicitly set the focusable flag.
        getListView().setFocusable(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });
    }

    @Override
    protected void onZumoStart() {
    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver call in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mOnPhotoAlbumsChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Resources res = getResources();
        setTitle(res.getString(R.string.photos));

        // Register notification from sync service that photos has changed.
        final IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        registerReceiver(mOnPhotoAlbumsChanged, intentFilter);

        // Kick off building the photo album view.
        refresh();
    }

    /**
     * Reloads the album list whenever the sync service broadcasts the photo-sync action while the
     * activity is resumed.
     */
    private BroadcastReceiver mOnPhotoAlbumsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };

    /**
     * Builds the launch intent for PhotoGridActivity. For example, tapping position 3 adds
     * String.valueOf of item 3's file id as the album id, while position 0 leaves that extra out,
     * so the grid reads a null album id and titles itself as the library.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(view.getContext(), PhotoGridActivity.class);
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", mServerId);
        // The first row passes no album id, so the grid shows the whole library.
        if (position != 0) {
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId", String.valueOf(mPhotoAlbumListAdapter.getItem(position).getFileId()));
        }
        startActivity(intent);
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
     * Delegates entirely to the adapter's updatePhotoAlbumList; no state of the activity changes
     * here.
     */
    public void refresh() {
        mPhotoAlbumListAdapter.updatePhotoAlbumList();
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
