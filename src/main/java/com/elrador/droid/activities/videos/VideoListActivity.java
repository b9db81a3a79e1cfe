/*
 * Shows a browsable list of video directories and files through a VideoListAdapter, and lets the
 * user open directories, play files, and download or delete downloaded copies. onCreate builds the
 * views, but the adapter is only created later in onZumoCreate, so the receiver, onPause,
 * onResume, onKeyDown and refresh check it for null first. onResume registers a file sync
 * receiver, resumes server status listening and refreshes the list; onPause undoes the first two.
 * Download selection mode swaps the context menu for a footer with Download and Cancel buttons.
 * Dialogs, options menus and activity results are handed to manager classes.
 */
package com.elrador.droid.activities.videos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.IconInfo;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.videos.VideoListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * refreshType, getActivityType and toggleDownloadMode return the fixed values and behaviour that
 * the three implemented interfaces ask for.
 */
public class VideoListActivity extends ZumoListActivity implements Refreshable,
ActivityInfo,
DownloadSelectionCapable {

    private static final String TAG = VideoListActivity.class.getSimpleName();

    private ViewGroup mContentView;
    private ViewGroup mFooterView;
    private Button mDownloadButton;
    private Button mCancelButton;

    private TextView mTitleText;
    private VideoListAdapter mVideoListAdapter;
    /**
     * Set true in onCreate and cleared by the first refresh; while true, refresh uses the
     * adapter's directory as it is instead of reloading it from the service.
     */
    private boolean mFirstRefresh;
    
    /** Reloads the current directory when a file sync broadcast concerns it (or all files) */
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing file id defaults to -1, which refreshRequired treats as a refresh of
                // whatever directory is shown.
                long fileId = bundle.getLong("com.elrador.file.RemoteFile.fileId", -1);
                String serverId = bundle.getString("com.elrador.file.RemoteFile.serverId");
                boolean pushed = bundle.getBoolean("com.elrador.droid.sync.PushHandler.serverPush", false);
                if (mVideoListAdapter != null) {
                    ZumoVideo currentDir = mVideoListAdapter.getCurrentDirectory();
                    if (refreshRequired(currentDir, fileId, serverId)) {
                        // The third argument is false for broadcasts flagged as server pushes and
                        // true for all others.
                        mVideoListAdapter.setCurrentDirectory(currentDir, true, !pushed);
                    }
                }
            }
        }

        // Any broadcast without a file id (-1) refreshes whatever directory is shown; otherwise
        // both file id and server id must match (the Downloaded root's empty id may come as null).
        // Nothing is refreshed while no directory is set.
        private boolean refreshRequired(ZumoVideo currentDir, long fileId, String serverId) {
            return (currentDir != null) && ((fileId == -1) || ((currentDir.getFileId() == fileId) && StringUtils.equals(StringUtils.defaultString(currentDir.getServerId()), StringUtils.defaultString(serverId))));
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_download_list, null);
        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
        mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected id is passed to getItem as a list position, so the adapter's ids
                // and positions must match; for example, id 3 downloads the item at position 3.
                Set<Long> ids = mVideoListAdapter.getItemIdsSelectedForDownload();
                for (Long id : ids) {
                    ZumoVideo video = mVideoListAdapter.getItem(id.intValue());
                    downloadVideo(video);
                }
                // Leaving selection mode after queuing hides the footer again and restores the
                // context menu.
                toggleDownloadMode();
            }            
        });

        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDownloadMode();                
            }            
        });

        setContentView(mContentView);

        mFirstRefresh = true;

        // The context menu starts enabled because selection mode is off at creation;
        // toggleDownloadMode switches it off and on again.
        registerForContextMenu(this.getListView());
    }


    @Override
    protected void onZumoCreate() {
        // The adapter and click listener are set here rather than in onCreate, so no list
        // interaction is wired until this callback runs.
        mVideoListAdapter = new VideoListAdapter(this);
        setListAdapter(mVideoListAdapter);
        mVideoListAdapter.startListeningToServerStatus();
        getListView().setFocusable(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });
    }

    @Override
    protected void onZumoStart() {}

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume; Android throws if a receiver that is not
        // registered is unregistered.
        unregisterReceiver(mOnFileSystemChanged);
        if (mVideoListAdapter != null) {
            mVideoListAdapter.stopListeningToServerStatus();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        IntentFilter filter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
        registerReceiver(mOnFileSystemChanged, filter);
        
        if (mVideoListAdapter != null) {
            mVideoListAdapter.startListeningToServerStatus();
        }
        // Reloads on every resume, so changes made while the activity was paused show up.
        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back first leaves download selection mode, then climbs to the parent directory. It falls
        // through to the default handling only at the top level or before the adapter exists.
        if (keyCode == KeyEvent.KEYCODE_BACK && mVideoListAdapter != null) {
            if (mVideoListAdapter.getDownloadSelectionMode()) {
                toggleDownloadMode();
                handled = true;

            } else {

                ZumoVideo parentDir = mVideoListAdapter.getParentDirectory();
                if (parentDir == null) {
                    // With no parent directory the list is at its top level, and Back gets the
                    // default activity handling.
                    handled = super.onKeyDown(keyCode, event);

                } else {
                    mVideoListAdapter.setCurrentDirectory(parentDir, true, false);
                    handled = true;
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
    

    protected void onItemClickImpl(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The adapter gets the first chance at the click; only clicks it leaves unhandled, and
        // only items that pass checkFileAvailability, are opened.
        boolean handled = mVideoListAdapter.onItemClick(view, position, id);
        if (!handled) {
            ZumoVideo zumoVideo = mVideoListAdapter.getItem(position);
            if (checkFileAvailability(zumoVideo, zumoVideo.getFileName())) {
                openItem(zumoVideo);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string and goes through the CharSequence overload, so the custom title bar
        // and the window title always get the same text.
        setTitle(getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title bar view is only set partway through onCreate, so a title set before then
        // reaches the window title alone.
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
        super.setTitle(title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // DialogManager runs after the default preparation so it can adjust the dialog last.
        DialogManager.prepareDialog(this, id, dialog);
     
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Items that fail checkFileAvailability get no menu at all, and directories (isNode) get
        // only the header icon and title.
        ZumoVideo zumoVideo = mVideoListAdapter.getItem(info.position);
        if (checkFileAvailability(zumoVideo, zumoVideo.getFileName())) {
            Resources res = getResources();
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderIcon(IconInfo.VIDEO.getCachedIcon());
            menu.setHeaderTitle(zumoVideo.getFileName());
            if (!zumoVideo.isNode()) {
                if (RemoteFile.isUserDownloadedRoot(mVideoListAdapter.getCurrentDirectory()) || !mVideoListAdapter.isItemDownloadable(zumoVideo)) {
                    // Item ids must match the cases in onContextItemSelected.
                    menu.add(Menu.NONE, ZDConstants.FILE_LIST_DELETE_DL_ACTION_ID, Menu.NONE, res.getString(R.string.file_list_delete_download));
                } else {
                    // This check repeats the condition already settled by the if above, so on this
                    // branch it is always true.
                    if (mVideoListAdapter.isItemDownloadable(zumoVideo)) {
                        menu.add(Menu.NONE, ZDConstants.FILE_LIST_DOWNLOAD_ACTION_ID, Menu.NONE, res.getString(R.string.file_list_download_file));
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoVideo selectedItem = mVideoListAdapter.getItem(info.position);
        switch (item.getItemId()) {

        case ZDConstants.FILE_LIST_DOWNLOAD_ACTION_ID:
            // Both actions return true so the event is not passed on to the superclass.
            downloadVideo(selectedItem);
            return true;

        case ZDConstants.FILE_LIST_DELETE_DL_ACTION_ID:
            deleteDownload(selectedItem);
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        // Returning true lets the options menu be shown whatever items MenuManager added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        // Returning true keeps the menu shown after MenuManager prepares it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first; ActivityResultManager then handles the result by request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void toggleDownloadMode() {
        // Footer visibility, adapter mode and context menu registration are always changed
        // together, so they stay in step in both directions.
        boolean currentMode = mVideoListAdapter.getDownloadSelectionMode();
        if (currentMode) {
            mFooterView.setVisibility(View.GONE);
            mVideoListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(this.getListView());
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mVideoListAdapter.setDownloadSelectionMode(true);
            // Long presses get no context menu during selection, so they cannot start a single
            // download or delete in the middle of a batch.
            unregisterForContextMenu(this.getListView());
        }
    }

    public boolean isDownloadAllowed() {
        ZumoVideo video = getCurrentDirectory();
        
        // Requires the current directory to have a non-empty server id. The size argument is
        // Storage.MIN_VIDEO_DOWNLOAD_SIZE, the same limit downloadVideo uses.
        return !StringUtils.isEmpty(video.getServerId()) && checkDownloadAllowedForSize(Storage.MIN_VIDEO_DOWNLOAD_SIZE);
    }



    public void downloadVideo(final ZumoVideo zumoVideo) {
        // Null videos are ignored, and checkFileDownloadable must pass for the file's name at
        // Storage.MIN_VIDEO_DOWNLOAD_SIZE before the service is asked.
        if (zumoVideo != null && checkFileDownloadable(zumoVideo, zumoVideo.getFileName(), Storage.MIN_VIDEO_DOWNLOAD_SIZE)) {
            try {
                // A RemoteException is only logged; the user is not told that the download failed.
                getZumoService().downloadVideo(zumoVideo, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download video " + zumoVideo, e);
            }
        }
    }

    public void deleteDownload(ZumoVideo video) {
        if (video != null) {
            try {
                getZumoService().deleteDownloadedFile(video.getServerId(), video.getFileId());
                // The list is only refreshed after the delete call returns without a
                // RemoteException, so the item disappears once the service has accepted it.
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete downloaded video " + video, e);
            }
        }
    }

    
    public void refresh() {
        if (mVideoListAdapter != null) {
            Log.i(TAG, "Refreshing file list...");
            ZumoVideo currentDir = mVideoListAdapter.getCurrentDirectory();
            // On the first refresh, or with no directory set, the adapter's directory is used as
            // it is; otherwise it is reloaded from the service by server id and file id.
            if ((currentDir != null) && !mFirstRefresh) {
                try {
                    currentDir = getZumoService().getVideoNodeById(currentDir.getServerId(), currentDir.getFileId());
                } catch (Exception e) {
                    // The assignment never happens on failure, so the directory held before the
                    // call is kept and shown.
                    Log.e(TAG, "Error reloading currentDir " + currentDir + " from db", e);
                }
            }
            
            // The directory is always reset, even if it is null, and then the server list is
            // refreshed.
            mVideoListAdapter.setCurrentDirectory(currentDir, true, false);
            mVideoListAdapter.refreshServers();
            // Cleared only inside the adapter check, so a refresh that runs before onZumoCreate
            // still counts as the first one later.
            mFirstRefresh = false;
        }

    }

    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Videos;
    }

    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.VIDEO_ACTIVITY;
    }

    public ZumoVideo getCurrentDirectory() {
        // Goes straight to the adapter without a null check, so it needs onZumoCreate to have run;
        // isDownloadAllowed relies on this.
        return mVideoListAdapter.getCurrentDirectory();
    }

    private void openItem(ZumoVideo zumoVideo) {
        // Nodes are directories and are opened inside this list; all other items are handed to
        // ActivityHelper.launchVideo to play.
        if (zumoVideo.isNode()) {
            mVideoListAdapter.setCurrentDirectory(zumoVideo, true, false);
        } else {
            ActivityHelper.launchVideo(this, zumoVideo);
        }
    }


}
