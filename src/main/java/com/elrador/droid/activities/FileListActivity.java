/*
 * Shows a browsable list of remote files and folders, starting at the service's super root, with
 * the adapter holding the current directory and the category filters. onCreate builds the views
 * and footer, and onZumoCreate creates the adapter, points it at the root and wires item clicks.
 * From then on every refresh, back press and folder click goes through
 * mFileListAdapter.setCurrentDirectory. A tap on a file opens it by category: photos go to the
 * gallery, songs to the player, videos through ActivityHelper, and other files are downloaded and
 * handed to an external viewer. The broadcast receiver and the transfer callback are registered in
 * onResume and removed in onPause, and both trigger list reloads.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.FileCategory;
import com.elrador.constants.IconInfo;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.adapters.FileListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceDownloadCallback;
import com.elrador.droid.services.IZumoServiceFixedThumbnailCallback;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.utils.MIMEHelper;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Most of the capability interfaces are answered from the adapter's current directory, so their
 * results change whenever the user moves to another folder.
 */
public class FileListActivity extends ZumoListActivity implements Refreshable,
        ActivityInfo, DownloadSelectionCapable, ListFilterCapable, UploadCapable {

    private static final String TAG = FileListActivity.class.getSimpleName();

    private TextView mTitleText;
    private FileListAdapter mFileListAdapter;
    /**
     * Set in onCreate and cleared at the end of the first refresh(). While it is true, refresh()
     * uses the adapter's directory as it is instead of reloading it from the service.
     */
    private boolean mFirstRefresh;

    /**
     * Footer with the download and cancel buttons. It is shown only while download-selection mode
     * is on, and toggleDownloadMode switches its visibility.
     */
    private ViewGroup mFooterView;
    private Button mDownloadButton;
    private Button mCancelButton;
    private ViewGroup mContentView;

    /**
     * Service-side callback registered as a global transfer listener, so any change to a transfer
     * item reloads this list, whichever file it concerns.
     */
    private IZumoServiceTransferCallback mTransferCallback =
            new IZumoServiceTransferCallback.Stub() {
        // Progress updates are ignored. Only changes to the set of transfer items cause a reload.
        public void onTransferProgress(ZumoTransferItem transferItem, long transferred, long total)
                throws RemoteException {
        }

        public void onTransferItemChanged() {
            // The stub can be invoked on a binder thread, and refresh() touches the adapter and
            // views, so the call is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    FileListActivity.this.refresh();
                }
            });
        }
    };

    /**
     * Does nothing while the service is not bound. A failed remote call is only logged, so the
     * list then simply gets no transfer-driven refreshes.
     */
    private void registerTransferCallback() {
        IZumoService zumoDroidService = getZumoService();
        if (zumoDroidService != null) {
            try {
                zumoDroidService.registerGlobalTransferCallback(mTransferCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not register transfer callback", e);
            }
        }
    }

    /**
     * Mirror of registerTransferCallback. It also does nothing when the service is null, and a
     * RemoteException is logged and otherwise ignored.
     */
    private void removeTransferCallback() {
        IZumoService zumoDroidService = getZumoService();
        if (zumoDroidService != null) {
            try {
                zumoDroidService.removeGlobalTransferCallback(mTransferCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove transfer callback", e);
            }
        }

    }

    /**
     * Builds only the views here. The adapter is created later in onZumoCreate, so handlers set up
     * here must not run before then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request an indeterminate progress indicator in the title
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the custom layout for the list with footer
        // We need to do this to get our custom list features
        mContentView = (ViewGroup) ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_download_list, null);
        // The footer and its buttons come from the inflated layout, so the layout must define
        // these ids or the casts and listener setup below fail.
        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);

        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
        mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);

        // Downloads every entry selected in selection mode, then leaves that mode. This relies on
        // the footer being visible only after the adapter exists.
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Set<Long> selected = mFileListAdapter.getItemIdsSelectedForDownload();
                // Each selected id is used as a list position for getItem, so it must be an index
                // into the adapter's current items.
                for (Long position : selected) {
                    ZumoFile file = mFileListAdapter.getItem(position.intValue());
                    downloadFile(file);
                }
                // Leaving the mode hides the footer and re-enables the context menu. A download
                // from the footer therefore always ends selection.
                toggleDownloadMode();
            }
        });

        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileListActivity.this.toggleDownloadMode();
            }
        });

        // The inflated view becomes the whole content view, so the custom title bar and footer
        // appear together with the list.
        setContentView(mContentView);

        // The first refresh after creation must not reload the directory from the service. See
        // refresh().
        mFirstRefresh = true;
        // Long press opens the context menu by default. toggleDownloadMode removes it during
        // selection and restores it afterwards.
        registerForContextMenu(getListView());
    }

    /**
     * Called once the service is available, because getZumoService() is dereferenced directly
     * here. The adapter starts at the super root.
     */
    @Override
    protected void onZumoCreate() {

        mFileListAdapter = new FileListAdapter(this);
        try {
            // If fetching the super root fails, the failure is only logged, and the adapter is
            // still attached with whatever directory it had.
            mFileListAdapter.setCurrentDirectory(getZumoService().getSuperRoot(), true, false);
        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't set root directory to FileListAdapter", e);
        }
        setListAdapter(mFileListAdapter);

        // Paired with stopListeningToServerStatus in onStop and restarted in onZumoStart, so the
        // adapter listens only while the activity is started.
        mFileListAdapter.startListeningToServerStatus();

        // Set up the list
        getListView().setFocusable(true);
        // Multiple choice mode lets selection mode mark several rows at once. Ordinary taps still
        // reach onItemClickImpl.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FileListActivity.this.onItemClickImpl(parent, view, position, id);
            }
        });

        // Registers the transfer listener as soon as the service exists. onResume registers it
        // again on every resume.
        registerTransferCallback();
    }

    /**
     * Resumes server-status listening, if the adapter already exists, and reloads the list.
     * refresh() itself checks both the adapter and the service.
     */
    @Override
    protected void onZumoStart() {
        if (mFileListAdapter != null) {
            mFileListAdapter.startListeningToServerStatus();
        }
        refresh();
    }

    /**
     * Undoes what onResume set up. The receiver must be unregistered exactly once per
     * registration, or unregisterReceiver throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mOnFileSystemChanged);
        removeTransferCallback();
        super.onPause();
    }

    /**
     * Stops the adapter's server-status listening while the activity is not visible. onZumoStart
     * turns it back on.
     */
    @Override
    protected void onStop() {
        if (mFileListAdapter != null) {
            mFileListAdapter.stopListeningToServerStatus();
        }
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Listen for broadcast intents that fire on file operations (upload, download, delete)
        IntentFilter filter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
        // Registered on every resume and unregistered in onPause, so sync broadcasts are handled
        // only while the screen is in the foreground.
        registerReceiver(mOnFileSystemChanged, filter);

        // The transfer callback follows the same resume/pause pairing as the receiver.
        registerTransferCallback();
    }

    /**
     * Reloads the current directory when a sync broadcast concerns it. A broadcast without extras
     * is logged and otherwise ignored.
     */
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            boolean requestFromServerPush = false;
            boolean stopFileSync = true;


            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing extras default to fileId -1, a null serverId and no server push, and
                // each of these feeds refreshRequired below.
                long fileId = bundle.getLong("com.elrador.file.RemoteFile.fileId", -1);
                String serverId = bundle.getString("com.elrador.file.RemoteFile.serverId");
                requestFromServerPush = bundle.getBoolean(
                        "com.elrador.droid.sync.PushHandler.serverPush", false);
                // A broadcast from a server push keeps file sync running (stopFileSync false). Any
                // other broadcast asks setCurrentDirectory to stop it.
                stopFileSync = !requestFromServerPush;

                // Broadcasts that arrive before onZumoCreate has created the adapter are dropped.
                if (FileListActivity.this.mFileListAdapter == null) return;

                ZumoFile currentDir = mFileListAdapter.getCurrentDirectory();
                
                
                // When a reload is needed, the same directory object is passed back to the adapter
                // with the flag computed above.
                if (refreshRequired(currentDir, fileId, serverId)){
                    mFileListAdapter.setCurrentDirectory(currentDir, true, stopFileSync);
                }
            }
        }

        
        // Decides whether a broadcast touches the visible directory. Example: with directory id 42
        // on server "a", a broadcast for file 42 on "a" returns true, one for file 7 returns
        // false, and one with no file id returns true.
        private boolean refreshRequired(ZumoFile currentDir, long fileId, String serverId) {
            
            // With no current directory there is nothing to reload.
            if (currentDir == null)
                return false;

            // A directory whose parent id is -1 is reloaded on every broadcast, whatever file the
            // broadcast names.
            if (currentDir.getParentFileId() == -1)
                return true;
            
            // A broadcast that names no file is treated as a change that may affect any folder.
            if (fileId == -1)
                return true;

            // StringUtils.equals is null-safe, so a null server id on both sides counts as a
            // match.
            if (currentDir.getFileId() == fileId
                    && StringUtils.equals(currentDir.getServerId(), serverId))
                return true;
            
            return false;
            
        }

    };

    /**
     * Back first leaves download-selection mode, then climbs one directory. Only at the top level,
     * or before the adapter exists, does it fall through to the default behaviour, which normally
     * finishes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is intercepted only once the adapter exists. Any other key, or Back before
        // onZumoCreate, goes straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFileListAdapter != null) {
            if (mFileListAdapter.getDownloadSelectionMode()) {
                toggleDownloadMode();
                handled = true;
            } 
            else {
                // A null parent marks the top of the tree. Anywhere else, Back moves the adapter
                // up one level and consumes the key.
                ZumoFile parent = mFileListAdapter.getParentDirectory();
                if (parent == null) {
                    // We at top level of folder, default back button behavior
                    handled = super.onKeyDown(keyCode, event);
                } else {
                    mFileListAdapter.setCurrentDirectory(parent, true, false);
                    handled = true;
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Handles a tap after the adapter has declined it: it navigates into folders, opens photos in
     * the gallery, and opens any other file by category.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        // The adapter gets the first chance at the tap. When it reports the tap handled, nothing
        // is opened.
        boolean isHandled = mFileListAdapter.onItemClick(view, position, id);
        if (isHandled) {
            return;
        }
        ZumoFile file = mFileListAdapter.getItem(position);
        String fileName = file.getFileName();

        // The tap stops here when checkFileAvailability reports false for the file.
        if (!checkFileAvailability(file, fileName)) return;

        if (file.isDirectory()) {
            // View this folder
            mFileListAdapter.setCurrentDirectory(file, true, false);
            
        } else if (file.getCategory().equals(FileCategory.Photo)) {
            // The gallery receives the folder and server of the current directory, plus the tapped
            // file's id as the starting photo.
            Intent intent = new Intent(this, PhotoGalleryActivity.class);
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId",
                    getCurrentDirectory().getFileId());
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId",
                    file.getFileId());
            intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId",
                    getCurrentDirectory().getServerId());
            startActivity(intent);
        } else {
            // Open the file
            openFile(file);
        }
    }

    /**
     * Resolves a string resource and passes it to the CharSequence overload, so both forms update
     * the custom title bar.
     */
    public void setTitle(int title) {
        setTitle(getResources().getString(title));
    }

    @Override
    public void setTitle(CharSequence title) {
        // mTitleText is only assigned in onCreate, so a title set before then goes only to the
        // window title.
        if (null != mTitleText) {
            mTitleText.setText(title);
        }
        super.setTitle(title);
    }

    /**
     * Dialog creation and preparation are both delegated to DialogManager, so the dialogs it shows
     * for this activity are built and updated there.
     */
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is registered only on the list view, so menuInfo always carries the
        // long-pressed position.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoFile file = mFileListAdapter.getItem(info.position);
        Resources res = getResources();

        // When the file fails the availability check, the menu stays empty. Folders also get no
        // entries, because everything below applies only to files.
        if (!checkFileAvailability(file, file.getFileName())) return;

        super.onCreateContextMenu(menu, v, menuInfo);
        if (!file.isDirectory()) {

            menu.setHeaderIcon(IconInfo.getIconForFile(file));
            menu.setHeaderTitle(file.getFileName());

            // Outside the user-downloaded root, a downloadable file offers "download". Everything
            // else, including non-downloadable files outside that root, offers "delete download".
            // Item ids must match onContextItemSelected.
            if (!RemoteFile.isUserDownloadedRoot(
                    mFileListAdapter.getCurrentDirectory())
                    && mFileListAdapter.isItemDownloadable(file)) {
                if (mFileListAdapter.isItemDownloadable(file)) {
                    menu.add(0, ZDConstants.FILE_LIST_DOWNLOAD_ACTION_ID,
                            0, res.getString(R.string.file_list_download_file));
                }
            } else {
                menu.add(0, ZDConstants.FILE_LIST_DELETE_DL_ACTION_ID,
                        0, res.getString(R.string.file_list_delete_download));
            }

            // Photos additionally offer opening the full file through an external viewer instead
            // of the preview.
            if (file.getCategory() == FileCategory.Photo) {
                menu.add(0, ZDConstants.FILE_LIST_OPEN_ORIGINAL_ACTION_ID,
                        0, res.getString(R.string.file_list_open_original));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoFile selectedOptionFile =
                mFileListAdapter.getItem(menuInfo.position);

        // Handles the three ids added in onCreateContextMenu. Any other id is passed to the
        // superclass.
        switch (item.getItemId()) {
            case ZDConstants.FILE_LIST_DELETE_DL_ACTION_ID:
                deleteDownload(selectedOptionFile);
                return true;
            case ZDConstants.FILE_LIST_DOWNLOAD_ACTION_ID:
                downloadFile(selectedOptionFile);
                return true;
            case ZDConstants.FILE_LIST_OPEN_ORIGINAL_ACTION_ID:
                openFileExternally(selectedOptionFile);
                return true;
        }
        return super.onContextItemSelected(item);

    }

    /**
     * Menu contents come from MenuManager. Returning true lets the options menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    /**
     * MenuManager adjusts the items before each display, for example from the capability checks
     * this activity implements.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }


    // Filterable interface methods:

    public void showFilterDialog() {
        // The adapter keeps one flag per FileCategory ordinal. The dialog shows five of them in a
        // fixed order.
        Resources res = getResources();
        boolean[] filterValues = mFileListAdapter.getFileCategoryFilters();
        // The order of this array must match the options array and the switch in onClick, or the
        // checkboxes will show and change the wrong categories.
        boolean[] filterSlice = new boolean[] {
                filterValues[FileCategory.Document.ordinal()],
                filterValues[FileCategory.Music.ordinal()],
                filterValues[FileCategory.Video.ordinal()],
                filterValues[FileCategory.Photo.ordinal()],
                filterValues[FileCategory.Other.ordinal()]
        };

        String[] options = {
                res.getString(R.string.filter_menu_show_documents),
                res.getString(R.string.filter_menu_show_music),
                res.getString(R.string.filter_menu_show_video),
                res.getString(R.string.filter_menu_show_photos),
                res.getString(R.string.filter_menu_show_other)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filter);
        builder.setMultiChoiceItems(options, filterSlice, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Maps a dialog row back to its category ordinal. For example, row 3 maps to
                // Photo.ordinal(), and any index above 3 maps to Other.
                int filterType = 0;
                switch (which) {
                    case 0:
                        filterType = FileCategory.Document.ordinal();
                        break;
                    case 1:
                        filterType = FileCategory.Music.ordinal();
                        break;
                    case 2:
                        filterType = FileCategory.Video.ordinal();
                        break;
                    case 3:
                        filterType = FileCategory.Photo.ordinal();
                        break;
                    default:
                        filterType = FileCategory.Other.ordinal();
                        break;
                }
                // Each checkbox change updates the adapter's filter at once, but the list is only
                // reloaded when the dialog is dismissed.
                onFilterChanged(filterType, isChecked);
            }
        });

        AlertDialog dialog = builder.create();
        // Dismissing the dialog, by any means, reloads the list so that all the filter changes
        // take effect together.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                FileListActivity.this.refresh();
            }
        });
        dialog.show();
    }

    /**
     * Switches the footer, the adapter's selection mode and the context menu together, so the
     * three always agree.
     */
    public void toggleDownloadMode() {
        boolean curDownloadMode = mFileListAdapter.getDownloadSelectionMode();
        if (curDownloadMode) {
            mFooterView.setVisibility(View.GONE);
            mFileListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mFileListAdapter.setDownloadSelectionMode(true);
            // During selection a long press must not open the context menu, so the menu is
            // unregistered until the mode ends.
            unregisterForContextMenu(getListView());
        }
    }

    /**
     * The category argument is a FileCategory ordinal, the index into the adapter's filter array.
     */
    public void onFilterChanged(int category, boolean value) {
        mFileListAdapter.setFileCategoryFilter(category, value);
    }

    /**
     * Results, including FILE_VIEW_REQUEST_CODE from startExternalViewer, are passed to
     * ActivityResultManager after the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ActivityResultManager.activityResult(this, requestCode, resultCode, intent);
    }

    /**
     * Chooses how to open a file from its category. A null file, or a category not listed below,
     * does nothing.
     */
    public void openFile(ZumoFile file) {
        if (file == null) {
            return;
        }

        FileCategory fileCategory = file.getCategory();

        // send intent to open a file in correct application
        switch (fileCategory) {
            case Document:
            case Other:
                openFileExternally(file);
                break;
            case Music:
                // check if song is drm protected
                try {
                    // A song flagged as DRM-protected gets an error alert instead of the player.
                    // The break below skips the player launch.
                    ZumoSong song = getZumoService().getSongByFile(file);
                    if (song != null && song.isDrmProtected()) {
                        DialogManager.setTitle(this, R.string.dialog_error_drm_title);
                        DialogManager.setMessage(this, R.string.dialog_error_drm_message,
                                SongTextHelper.getTitleText(this, song));
                        DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
                        break;
                    }
                } catch (Exception e) {
                    // Any failure of the DRM lookup, including a missing service, is only logged,
                    // and the player is launched anyway.
                    Log.e(TAG, "Could not check DRM status of song " + file, e);
                }

                // music category open the songplayer
                Intent intent = new Intent(this, SongPlayerActivity.class);
                // The player receives the file's id, name, server and parent id. Inside the
                // downloaded root, the parent id and a download filter are replaced below.
                intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId",
                        file.getFileId());
                intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongNameFile",
                        file.getFileName());
                intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId",
                        file.getServerId());
                intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId",
                        file.getParentFileId());
                if (RemoteFile.isUserDownloadedRoot(getCurrentDirectory())) {
                    // Inside the "Downloaded" root, hand the song the root file id (1)
                    // as its parent.
                    intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", 1L);

                    // Also ask the player to filter on downloaded songs.
                    intent.putExtra("com.elrador.droid.activities.music.DownloadFilter",
                            true);
                }
                // These flags bring an existing player instance forward and reuse it, rather than
                // stacking a new one for each song.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case Video:

                // Video launching, including any download, is handled by ActivityHelper.
                ActivityHelper.launchVideo(this, file);
                break;

            case Photo:
                // A tapped photo normally goes to the gallery in onItemClickImpl. This path shows
                // the fixed-size thumbnail in an external viewer instead.
                openPreviewExternally(file);
                break;
            default:
                break;
        }
    }

    /**
     * Asks ZumoManager for a public link and opens a send chooser with a ready-made subject and
     * body. A null file is ignored.
     */
    public void shareFile(ZumoFile file) {
        if (file == null) return;

        try {
            ZumoManager zumoManager = ZumoManager.getInstance();
            String upPublicUrl = zumoManager.shareFile(file);
            // A missing link is turned into a RemoteServerException, so it ends up in the same
            // alert as a failure reported by shareFile.
            if (null == upPublicUrl) {
                // public url could not be determined
                throw new RemoteServerException("Could not share file");
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            // For a folder named "Trips", the subject becomes "Sharing a Folder with You: Trips"
            // and the body starts "Here's the folder: Trips".
            String shareText = "File";
            if (file.isDirectory()) shareText = "Folder";

            String emailBody = "Here's the " + shareText.toLowerCase() + ": "
                    + file.getFileName()
                    + "\n\n\t" + upPublicUrl
                    + "\n\n-------------------------------------------------"
                    + "\nShared with ZumoDrive.com";

            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing a " + shareText
                    + " with You: " + file.getFileName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(sendIntent);

        } catch (RemoteServerException e) {
            // Only RemoteServerException is caught here. Any other exception from shareFile or
            // startActivity propagates to the caller.
            DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
        }

    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. It is passed to the size checks in isDownloadAllowed and
     * downloadFile.
     */
    private static final long MAX_NYI_DOWNLOAD_SIZE = 5 * 1024 * 1024;
    public boolean isDownloadAllowed() {
        // Download is only allowed for files (with a root folder, with file size < 5 mb [NYI])
        ZumoFile currentDir = getCurrentDirectory();
        // The current directory must have a non-empty server id, and the size check must pass. A
        // null current directory would throw here.
        return !StringUtils.isEmpty(currentDir.getServerId())
                && checkDownloadAllowedForSize(MAX_NYI_DOWNLOAD_SIZE);
    }

    public boolean isFilterAllowed() {
        ZumoFile currentDir = getCurrentDirectory();
        // The platform is checked only when one has been set. The literal comes first, so a null
        // platform yields false instead of throwing.
        return currentDir.hasSetServerPlatform() && 
                "Downloaded".equals(
                        currentDir.getServerPlatform());
    }
    
    /**
     * Starts a download with no callback, so completion is not handled here. Once the download
     * starts, the list updates through the global transfer callback or sync broadcasts.
     */
    public void downloadFile(final ZumoFile file) {

        // A null file, or one that fails checkFileDownloadable against the 5 MB limit, is skipped
        // silently.
        if ((file == null) || !checkFileDownloadable(file, file.getFileName(),
                MAX_NYI_DOWNLOAD_SIZE))
        return;

        try {
            // The true flag differs from openFileExternally, which passes false together with a
            // callback.
            getZumoService().downloadFile(file, true, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download file " + file, e);
        }
    }

    public void deleteDownload(final ZumoFile file) {
        if (file != null) {
            try {
                getZumoService().deleteDownloadedFile(file.getServerId(), file.getFileId());
                // The list reloads right after the delete request is sent. If the call throws, it
                // is only logged and no reload happens.
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to remove download" + file, e);
            }
        }
    }

    /**
     * Downloads a file and tries to open an application to view it.
     *
     * @param zumoFile
     *            the file to open
     */
    protected void openFileExternally(final ZumoFile zumoFile) {
        // DialogManager holds shared dialog state, so it is reset before the progress message and
        // cancel listener are configured.
        DialogManager.reset();
        DialogManager.setMessage(this, R.string.dialog_file_list_open_file_message);
        // Cancelling the progress dialog cancels the download that was started for this file.
        DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    getZumoService().cancelFileDownload(zumoFile, false);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to cancel download of file " + zumoFile, e);
                }
            }
        });
        // The progress dialog is shown before the download is requested. It stays up until the
        // download finishes or is cancelled, or the user cancels it.
        DialogManager.showDialog(this, DialogManager.DialogType.PROGRESS);
        try {
            getZumoService().downloadFile(zumoFile, false, new IZumoServiceDownloadCallback.Stub() {
                public void onDownloadDidFinish(String serverId, long fileId, final Uri path) {
                    // Completion can arrive off the UI thread, so the dialog dismissal and the
                    // viewer launch run there.
                    runOnUiThread(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            DialogManager.dismissDialog(FileListActivity.this,
                                    DialogManager.DialogType.PROGRESS);
                            // A null path, such as the one a cancellation produces, only dismisses
                            // the dialog.
                            if (path != null) {
                                sendToExternalViewer(zumoFile, path);
                            }
                        }
                    });
                }

                // A cancellation reuses the finish path with a null Uri, so it closes the dialog
                // without opening anything.
                public void onDownloadWasCancelled(String serverId, long fileId) {
                    onDownloadDidFinish(serverId, fileId, null);
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download file " + zumoFile, e);
        }
    }

    /**
     * Works like openFileExternally but requests the service's fixed thumbnail instead of the full
     * file, and cancelling the dialog cancels that thumbnail request.
     */
    protected void openPreviewExternally(final ZumoFile zumoFile) {
        DialogManager.reset();
        DialogManager.setMessage(this, R.string.dialog_file_list_open_file_message);
        DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    getZumoService().cancelFixedThumbnailForFile(zumoFile, false);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to cancel download of file " + zumoFile, e);
                }
            }
        });
        DialogManager.showDialog(this, DialogManager.DialogType.PROGRESS);
        
        try {
            getZumoService().getFixedThumbnailForFile(zumoFile, false,
                    new IZumoServiceFixedThumbnailCallback.Stub() {

                        public void onThumbnailDidFinish(String serverId, long fileId,
                                boolean lowRes, Uri path) {
                            // Dismisses the progress dialog and passes the thumbnail to
                            // sendToExternalViewer, which returns early on a null path.
                            DialogManager.dismissDialog(FileListActivity.this,
                                    DialogManager.DialogType.PROGRESS);
                            sendToExternalViewer(zumoFile, path);
                        }

                        // A cancelled thumbnail is routed through the finish path with a null Uri,
                        // so only the dialog is closed.
                        public void onThumbnailCancelled(String serverId, long fileId,
                                boolean lowRes) {
                            onThumbnailDidFinish(serverId, fileId, lowRes ,null);
                        }
                        
                    });
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download file " + zumoFile, e);
        }
    }
    
    /**
     * Posts startExternalViewer to the UI thread. A null file or path is dropped before anything
     * is posted.
     */
    private void sendToExternalViewer(final ZumoFile file, final Uri path) {
        if (file == null || path == null) return;
        
        runOnUiThread(new Runnable() {
            
            public void run() {
                startExternalViewer(file, path);
            }
        });
    }
    
    /**
     * Opens the Uri in whatever app handles ACTION_VIEW for the file's MIME type, and records
     * local files for onActivityResult.
     */
    private void startExternalViewer(ZumoFile zumoFile, Uri path) {
        if (zumoFile == null || path == null) return;
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The viewer is granted write permission on the Uri along with the view intent.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String mimeType = MIMEHelper.getMimeType(zumoFile);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        intent.setDataAndType(path, mimeType);
        // The Uri path is only used as a File when URIHelper says it is a file Uri and the file
        // exists. Other Uris skip the extras below.
        File pathFile = new File(path.getPath());

        // For an existing local file, pass on its info so it can be handled once back here
        if (URIHelper.isFile(path) && pathFile.exists()) {
            intent.putExtra("com.elrador.file.RemoteFile.fileId", zumoFile.getFileId());
            intent.putExtra("com.elrador.file.RemoteFile.serverId", zumoFile.getServerId());
            // The file's last-modified time at the moment it is opened travels with the intent and
            // is also stored for onActivityResult.
            intent.putExtra("com.elrador.file.RemoteFile.lastModified", pathFile.lastModified());
            
            // Also remember the opened file for onActivityResult
            ActivityResultManager.setLastOpenedFile(pathFile);
            ActivityResultManager.setLastOpenedZumoFile(zumoFile);
            ActivityResultManager.setLastOpenedModificationTime(pathFile.lastModified());
            
        }
        
        // The request code lets onActivityResult pass the result to ActivityResultManager together
        // with the file recorded above.
        try {
            startActivityForResult(intent, ZDConstants.FILE_VIEW_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // With no app for this type, an alert is shown. Any file recorded above remains set in
            // ActivityResultManager.
            Log.w(TAG, "Could not find application to open file.");
            DialogManager.setTitle(this, R.string.dialog_application_not_found_title);
            DialogManager.setMessage(this, R.string.dialog_application_not_found_message);
            DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
        } catch (SecurityException ex) {
            // A SecurityException from starting the viewer is logged, and no dialog is shown.
            Log.e(TAG, "Unable to delete temporary file.", ex);
        }
    }

    /**
     * Reloads the current directory and the server list. It does nothing until both the adapter
     * and the service exist.
     */
    public void refresh() {
        if ((mFileListAdapter != null) && (getZumoService() != null)) {
            Log.i(TAG, "Refreshing file list...");
            
            ZumoFile currDir = mFileListAdapter.getCurrentDirectory();
            
            // Before the first refresh, or with no current directory, the adapter's own directory
            // object is used as is.
            if (currDir != null && !mFirstRefresh) {
                // This currentDir may be stale, so let's reload. However, if refresh is called
                // during the first onResume, lets not, as we'll get an exception thrown from the
                // sync service.
                try {
                    long currId = currDir.getFileId();
                    String currServerId = currDir.getServerId();
                    // The directory is fetched again by server id and file id. If the call throws,
                    // the old object is kept and used below.
                    currDir = getZumoService().getFileById(currServerId, currId);
                    
                } catch (RemoteException e) {
                    Log.e(TAG, "Error reloading currentDir " + currDir + " from db", e);
                }
            }
            
            // Resetting the adapter's directory reloads the list. A null currDir is passed through
            // unchanged.
            mFileListAdapter.setCurrentDirectory(currDir, true, false);
            mFileListAdapter.refreshServers();
            // Cleared only when a refresh actually runs, so a refresh attempted before the service
            // exists still counts as the first.
            mFirstRefresh = false;
        }
    }

    /**
     * Identifies this screen as a file view for callers that handle different refresh types.
     */
    public RefreshType refreshType() {
        return RefreshType.Files;
    }

    /**
     * Lets the tab host identify this activity as the file tab.
     */
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.FILE_ACTIVITY;
    }

    /**
     * Uploads go into the current folder, so only a folder of a server takes them (not the super
     * root, the drive root or the downloaded root, which have no server id).
     */
    public boolean isUploadAllowed() {
        return mFileListAdapter != null && getCurrentDirectory() != null
                && StringUtils.isNotEmpty(getCurrentDirectory().getServerId());
    }

    /**
     * Valid only after onZumoCreate has created the adapter. Before that, mFileListAdapter is null
     * and this call throws.
     */
    public ZumoFile getCurrentDirectory() {
        return mFileListAdapter.getCurrentDirectory();
    }
}
