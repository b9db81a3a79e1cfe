/*
 * Shows photos full screen in a ZDGallery, starting from a chosen photo in either an album or a
 * folder, with a fading overlay that shows the album name and a photo count. onCreate reads the
 * launch extras and builds the overlay. onZumoStart creates the PhotoGalleryAdapter and points it
 * at the album or the folder, and refresh repeats that choice when the photo-sync broadcast
 * arrives between onResume and onPause. Public setters and size getters expose the overlay and
 * gallery to other code. A long press offers share and download, and the options menu toggles the
 * gallery's slide show.
 */
package com.elrador.droid.activities.photos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.IconInfo;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.photos.PhotoGalleryAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.widgets.ZDGallery;
import com.elrador.file.PhotoAlbum;

public class PhotoGalleryActivity extends ZumoActivity
    implements
        Refreshable,
        ActivityInfo {

    private static final String TAG = PhotoGalleryActivity.class.getSimpleName();

    /** Gallery view - A ZDGallery that displays the photo gallery */
    private ZDGallery mGalleryView;

    private RelativeLayout mGalleryControlsLayout;
    private ZoomControls mZoomControls;

    private TextView mPhotoCountText;
    private TextView mPhotoAlbumText;
    /**
     * Id of the single options menu item, shared by onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private static final int MENU_SLIDE_SHOW = 0;

    /**
     * Album and photo ids arrive as strings and are used only when no folder id was passed; a null
     * album id gives the library title in the overlay.
     */
    private String  mPhotoAlbumId;
    private String  mPhotoId;
    private String  mServerId;
    /**
     * Photo to start at within the folder; it is used only together with mParentFileId.
     */
    private long    mStartFileId;
    /**
     * Any value other than Long.MIN_VALUE selects the folder form of setPhotoAlbum in onZumoStart
     * and refresh.
     */
    private long    mParentFileId;
    
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    
    /** Photo Gallery adapter */
    private PhotoGalleryAdapter mPhotoGalleryAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features have to be requested before setContentView below, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        // Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
        // while photos or a slide show are on screen.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;        
        getWindow().setAttributes(attrs);
        
        setContentView(R.layout.photo_gallery);
        
        // Grab the bundle of parameters from our caller.
        Bundle bundle = getIntent().getExtras();      
        // With no extras at all, both file ids keep the field default of 0 rather than
        // Long.MIN_VALUE, so onZumoStart takes the folder branch with a parent id of 0.
        if (bundle != null) {
            // Long.MIN_VALUE marks a missing id. For example, a launch from PhotoGridActivity
            // passes no FolderFileId, so mParentFileId becomes Long.MIN_VALUE and the album form
            // of setPhotoAlbum is used.
            mStartFileId    = bundle.getLong("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", Long.MIN_VALUE);
            mParentFileId   = bundle.getLong("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId", Long.MIN_VALUE);
            mServerId       = bundle.getString("com.elrador.droid.activities.PhotoGalleryActivity.ServerId");
            mPhotoAlbumId   = bundle.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId");
            mPhotoId        = bundle.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId");
        }
        
        // The overlay fades in over FADE_IN_DURATION and out over FADE_OUT_DURATION. Both animations are reused for
        // every toggle.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(ZDConstants.FADE_IN_DURATION);

        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(ZDConstants.FADE_OUT_DURATION);
                
        // Create the gallery controls overlay and add it to the window.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added with addContentView, so it sits above the gallery
        // layout instead of replacing it.
        mGalleryControlsLayout = (RelativeLayout) inflater.inflate(R.layout.photo_gallery_controls, null);
        this.getWindow().addContentView(mGalleryControlsLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        mPhotoCountText = (TextView) mGalleryControlsLayout.findViewById(R.id.photo_gallery_count_text);
        
        mPhotoAlbumText = (TextView) mGalleryControlsLayout.findViewById(R.id.photo_gallery_album_text);
        // The album title is set once here; the count line is changed later through
        // setGalleryCountTitle.
        mPhotoAlbumText.setText(getGalleryAlbumTitle(mPhotoAlbumId, mServerId));
        
        mZoomControls = (ZoomControls) mGalleryControlsLayout.findViewById(R.id.photo_gallery_zoom_controls);
        // Zoom controls start hidden, and nothing in this class makes them visible.
        mZoomControls.setVisibility(View.GONE);
    }

    @Override
    protected void onZumoCreate() {

    }
    
    @Override
    protected void onZumoStart() {

        // The adapter is created here rather than in onCreate. refresh and both context menu
        // handlers dereference it, so they depend on this method having run.
        mPhotoGalleryAdapter = new PhotoGalleryAdapter(this);
        
        mGalleryView = (ZDGallery) findViewById(R.id.photo_gallery);
        mGalleryView.setAdapter(mPhotoGalleryAdapter);
        mGalleryView.setFocusable(true);
        
        // A tap on a photo toggles the overlay and opens nothing.
        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGalleryControls();
            }
        });
        // A long press on a photo opens its share / download menu.
        registerForContextMenu(mGalleryView);
        
        // Folder mode is chosen when a folder id was passed; otherwise the album id and starting
        // photo id go to the adapter as received.
        if (mParentFileId != Long.MIN_VALUE) {
            mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);            
        } else {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
    }

    /**
     * Returns the album's name, or the library string when photoAlbumId is null, or null when the
     * album lookup finds nothing; TextView.setText treats that null as empty text.
     */
    private String getGalleryAlbumTitle(String photoAlbumId, String serverId) {
        String title = null;

        if (photoAlbumId != null) {
            PhotoAlbum photoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);
            if (photoAlbum != null) {
                title = photoAlbum.getName();
            }
        } else {
            title = getResources().getString(R.string.photo_library);
        }

        return title;
    }
    
    /**
     * Replaces the count line of the overlay; the caller supplies the finished text.
     */
    public void setGalleryCountTitle(String newTitle) {
        mPhotoCountText.setText(newTitle);
    }
    
    public ZDGallery getGallery() {
        return mGalleryView;
    }
    
    /**
     * View sizes read 0 until the gallery has been laid out, unlike the screen getters below,
     * which read the display.
     */
    public int getGalleryWidth() {
        return mGalleryView.getWidth();
    }

    public int getGalleryHeight() {
        return mGalleryView.getHeight();
    }

    /**
     * Display size in pixels for the current orientation.
     */
    public int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    public int getScreenHeight() {
        return getWindowManager().getDefaultDisplay().getHeight();
    }
    
    // Toggles the overlay controls with a fade.
    private void showGalleryControls() {
        
        // isShown is false if the overlay or any ancestor is not visible. After
        // onConfigurationChanged hides the overlay, the next tap therefore fades it back in.
        if (mGalleryControlsLayout.isShown()) {

            mGalleryControlsLayout.startAnimation(mFadeOutAnimation);
            mGalleryControlsLayout.setVisibility(View.INVISIBLE);
            
        } else {
            mGalleryControlsLayout.startAnimation(mFadeInAnimation);
            mGalleryControlsLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Pairs with the registration in onResume, so photo-sync broadcasts are handled only while the
     * activity is in front.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mOnPhotosChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();        

        // Register notification from sync service that photos has changed.
        final IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        // Unlike the album list and grid screens, no refresh runs on resume; the adapter is loaded
        // in onZumoStart and reloaded only by this receiver.
        registerReceiver(mOnPhotosChanged, intentFilter);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        
        // Hides the overlay without animation before the new configuration is applied.
        mGalleryControlsLayout.setVisibility(View.INVISIBLE);
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Reruns the adapter setup with the same launch ids, so the gallery follows the sync service's
     * changes.
     */
    private BroadcastReceiver mOnPhotosChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);

            // Kick off building the album view.
            refresh();
        }
    };
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The position indexes the gallery adapter. The cast holds because this class registers
        // the context menu only for the ZDGallery, which is an AdapterView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoFile photoFile = mPhotoGalleryAdapter.getItem(info.position);
        
        Resources res = getResources();
        // Fixed word that String.format substitutes into the share and download string resources.
        String title = "Photo";
        
        menu.setHeaderIcon(IconInfo.getIconForFile(photoFile));
        menu.setHeaderTitle(photoFile.getFileName());
        
        // These ids must match the cases in onContextItemSelected.
        menu.add(Menu.NONE, ZDConstants.PHOTO_GALLERY_SHARE_ACTION_ID, 0, String.format(res.getString(R.string.photo_gallery_share_photo), title));
        menu.add(Menu.NONE, ZDConstants.PHOTO_GALLERY_DOWNLOAD_ACTION_ID, 0, String.format(res.getString(R.string.photo_gallery_download_photo), title));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result;
        
        // The photo is looked up before the switch, so it is fetched even for ids that the
        // superclass handles.
        ZumoFile selectedPhoto = mPhotoGalleryAdapter.getItem(info.position);
        
        switch (item.getItemId()) {
            case ZDConstants.PHOTO_GALLERY_SHARE_ACTION_ID:
                // Sharing is not implemented.
                result = true;
                break;
                
            case ZDConstants.PHOTO_GALLERY_DOWNLOAD_ACTION_ID:
                // Download the photo
                downloadPhoto(selectedPhoto);
                result = true;
                break;
                
            default:
                // Other context menu ids get the default handling of the superclass.
                result = super.onContextItemSelected(item);
                break;
        }
        
        return result;
    }
    
    /**
     * A null photo is ignored. A RemoteException from the service call is logged and not rethrown.
     */
    public void downloadPhoto(ZumoFile photo) {
        if (photo != null) {
            try {
                getZumoService().downloadFile(photo, true, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download file " + photo, e);
            }
        }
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
        // Items are added in onPrepareOptionsMenu.
        return true;
    }

    /**
     * Runs each time the menu opens. Clearing first leaves a single MENU_SLIDE_SHOW item whose
     * label reads start or stop, depending on the gallery's current slide show state.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Resources res = getResources();
        menu.clear();

        if (!mGalleryView.getSlideShowState()) {
            menu.add(Menu.NONE, MENU_SLIDE_SHOW, Menu.NONE, res.getString(R.string.photo_gallery_slide_show_start));
        } else {
            menu.add(Menu.NONE, MENU_SLIDE_SHOW, Menu.NONE, res.getString(R.string.photo_gallery_slide_show_stop));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other ids lets the framework keep looking for a handler.
        switch (item.getItemId()) {
        case MENU_SLIDE_SHOW:
            mGalleryView.toggleSlideShowState();
            break;
            
        default:
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    /**
     * Mirrors the branch in onZumoStart and relies on the adapter created there.
     */
    public void refresh() {
        if (mParentFileId != Long.MIN_VALUE) {
            mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);            
        } else {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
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
