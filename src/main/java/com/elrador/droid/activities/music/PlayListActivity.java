/*
 * Shows the playlists as a list, with a download-filter header above it, a download footer and the
 * base class's now-playing bar below it. onCreate builds the layout, but mPlayListAdapter stays
 * null until onZumoCreate creates it and loads the data, so the lifecycle and refresh paths check
 * for null first. Row clicks open SongListActivity, and the context menu plays, shuffles,
 * downloads or deletes a playlist through the service. toggleDownloadMode switches between normal
 * browsing and multi-select download mode by swapping the footer's visibility and the context-menu
 * registration.
 */
package com.elrador.droid.activities.music;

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
import android.widget.AdapterView;
import android.widget.Button;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.PlayListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.Storage;

import java.util.List;
import java.util.Set;

/**
 * Playlist view
 */
public class PlayListActivity extends NowPlayingMusicListActivity implements ActivityInfo,
        DownloadSelectionCapable {
    private static final String TAG = PlayListActivity.class.getSimpleName();
    private PlayListAdapter mPlayListAdapter;

    /**
     * Fixed number of songs assumed per playlist by isDownloadAllowed, which has no particular
     * playlist to size; downloadPlaylist uses the real track count instead.
     */
    private static final int NUMBER_OF_SONGS_PER_PLAYLIST = 100;

    /**
     * Root layout holding the list and the footer, with the now-playing view appended in onCreate.
     */
    private ViewGroup mContentView;
    /**
     * Download and cancel bar, visible only while the adapter is in download selection mode.
     */
    private ViewGroup mFooterView;
    private Button mDownloadButton;
    private Button mCancelButton;

    /**
     * Notification from the media library that the playlist has changed
     */
    private BroadcastReceiver mOnMusicPlaylistsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume for the sync-music action and unregistered in onPause, so it
            // only fires while the activity is in the foreground.
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);

            // Does nothing if the broadcast arrives before onZumoCreate has created the adapter.
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        // Must run first: the base onCreate inflates the now-playing view that getNowPlayingView
        // returns and that is added to mContentView below.
        super.onCreate(icicle);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create a resizable container for the list and set the footer view up
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_download_list, null);
        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);

        // Download button
        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        // Get the player view from the base class
        View nowPlayingView = getNowPlayingView();

        // Add the now playing view below the list
        mContentView.addView(nowPlayingView);

        // Download selection listener
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each selected id is used directly as the adapter index. After all downloads are
                // requested, toggleDownloadMode leaves selection mode, which hides the footer and
                // restores the context menu.
                Set<Long> ids = mPlayListAdapter.getItemIdsSelectedForDownload();
                for (Long id : ids) {
                    ZumoPlaylist playlist = mPlayListAdapter.getItem(id.intValue());
                    downloadPlaylist(playlist);
                }
                toggleDownloadMode();
            }
        });

        // Cancel button
        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleDownloadMode();
            }
        });

        // Sets the inflated layout as content before getListView is called, so the header and the
        // context menu attach to that layout's list.
        setContentView(mContentView);

        // The header occupies list position 0, so list positions run one ahead of adapter rows,
        // and the click and context-menu handlers look items up by id rather than position.
        getListView().addHeaderView(getDownloadFilterView());

        Resources res = getResources();
        setTitle(res.getString(R.string.playlists));

        // Register for context menu for this list
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        // From here on mPlayListAdapter is non-null, and the null guards in onPause, onResume,
        // onKeyDown and refresh start passing.
        mPlayListAdapter = new PlayListAdapter(this);
        setListAdapter(mPlayListAdapter);
        mPlayListAdapter.startListeningToServerStatus();

        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });

        // Initial load of the playlists and the server list, now that an adapter exists to receive
        // them.
        refresh();
    }

    @Override
    protected void onPause() {
        // Paired with the registerReceiver in onResume; both listeners are stopped here so that no
        // refresh runs while the activity is paused.
        unregisterReceiver(mOnMusicPlaylistsChanged);
        if (mPlayListAdapter != null) {
            mPlayListAdapter.stopListeningToServerStatus();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The base onResume re-attaches the music player callback and shows or hides the
        // now-playing bar to match the current playback state.
        super.onResume();

        // Register for updates to the music library
        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicPlaylistsChanged, intentFilter);

        // Null on a resume before onZumoCreate. Otherwise this restarts the server-status
        // listening that onPause stopped.
        if (mPlayListAdapter != null) {
            mPlayListAdapter.startListeningToServerStatus();
        }
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        // The adapter gets the click first and returns true if it consumed it. Only an unconsumed
        // click opens the playlist, looked up by row id.
        boolean handled = mPlayListAdapter.onItemClick(view, position, id);

        if (!handled) {
            // Not handled by the adapter, so open the playlist
            openPlaylist(mPlayListAdapter.getItem((int) id));
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // In selection mode, Back leaves the mode and returns true, so the activity is not closed.
        // Every other case goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mPlayListAdapter != null)
                && (mPlayListAdapter.getDownloadSelectionMode())) {
            toggleDownloadMode();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Start the song list view and pass it the playlist id/server id that we
     * want to view
     */
    private void openPlaylist(ZumoPlaylist playlist) {
        // A null playlist, such as an id with no matching row, opens nothing. The current
        // downloaded filter is passed on so the song list shows the same subset. Any result comes
        // back through onActivityResult.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setClass(this, SongListActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId", playlist.getPlaylistId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", playlist.getServerId());
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void toggleDownloadMode() {
        // Flips the mode. Entering it shows the footer and unregisters the context menu so a long
        // press cannot open it during multi-select; leaving it does the reverse.
        boolean currentMode = mPlayListAdapter.getDownloadSelectionMode();

        if (currentMode) {
            mFooterView.setVisibility(View.GONE);
            mPlayListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mPlayListAdapter.setDownloadSelectionMode(true);
            unregisterForContextMenu(getListView());
        }
    }

    @Override
    public boolean isDownloadAllowed() {
        // If we are in the downloaded mode, disable downloads
        boolean downloaded = mPlayListAdapter.getDownloadedFilter();
        // NUMBER_OF_SONGS_PER_PLAYLIST × Storage.MIN_SONG_DOWNLOAD_SIZE bytes is 500 MiB.
        return !downloaded && checkDownloadAllowedForSize(NUMBER_OF_SONGS_PER_PLAYLIST * Storage.MIN_SONG_DOWNLOAD_SIZE);
    }

    /**
     * Start the song player activity and tell it to play the given playlist
     */
    private void playPlaylist(ZumoPlaylist playlist, boolean shuffle) {
        if (playlist != null) {
            Intent intent = new Intent(this, SongPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", playlist.getServerId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId", playlist.getPlaylistId());
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            // These flags bring an existing player activity to the front instead of stacking a new
            // one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The shuffle extra is added only when shuffle is requested; for normal play it is
            // left out entirely.
            if (shuffle) {
                intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Send a message to download all songs in the playlist
     */
    private void downloadPlaylist(ZumoPlaylist playlist) {
        if (playlist != null) {
            // Make sure there's enough space for this playlist
            if (checkObjectDownloadable(playlist.getName(),
                    playlist.getTrackCount() * Storage.MIN_SONG_DOWNLOAD_SIZE)) {
                try {
                    getZumoService().downloadSongsByPlaylist(playlist, null);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to download playlist " + playlist, e);
                }
            }
        }
    }

    /**
     * Delete the downloaded copies of all songs in this playlist.
     */
    private void deleteDownload(ZumoPlaylist playlist) {
        if (playlist != null) {
            try {
                // Get a list of all of the downloaded songs
                List<ZumoSong> playlistSongs = getZumoService().getPlaylistSongs(playlist, true);
                // Each song is deleted with its own service call. A RemoteException partway
                // through stops the remaining deletions and skips the refresh.
                for (ZumoSong playlistSong : playlistSongs) {
                    getZumoService().deleteDownloadedFile(playlistSong.getServerId(),
                            playlistSong.getFileId());
                }
                // Refreshes once, after all deletions, so the list reflects the removed downloads.
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete downloaded playlist " + playlist, e);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Looked up by row id, as in the click handler. If no playlist is found, no items are
        // added.
        ZumoPlaylist playlist = mPlayListAdapter.getItem((int) info.id);
        if (playlist == null) {
            return;
        }
        Resources res = getResources();
        final String fileType = res.getString(R.string.playlist);
        menu.setHeaderIcon(R.drawable.music_playlists);
        menu.setHeaderTitle(playlist.getName());
        // Item ids must match the cases in onContextItemSelected. Only one of
        // download or delete is offered, depending on the downloaded filter.
        menu.add(0, ZDConstants.SONG_LIST_PLAY_ACTION_ID, 0, res
                .getString(R.string.music_list_play_all));
        menu.add(0, ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID, 0, res
                .getString(R.string.music_list_shuffle));
        if (getDownloadedFilter()) {
            menu.add(0, ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID, 0, String.format(
                    res.getString(R.string.file_list_delete_download), fileType));
        } else {
            menu.add(0, ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID, 0, String.format(
                    res.getString(R.string.file_list_download_file), fileType));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The same id lookup as when the menu was built. The playlist can be null, and each
        // handler below then does nothing.
        ZumoPlaylist playlist = mPlayListAdapter.getItem((int) info.id);

        switch (item.getItemId()) {
        case ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID:
            downloadPlaylist(playlist);
            return true;

        case ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID:
            deleteDownload(playlist);
            return true;

        case ZDConstants.SONG_LIST_PLAY_ACTION_ID:
            playPlaylist(playlist, false);
            return true;

        case ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID:
            playPlaylist(playlist, true);
            return true;

        default:
            // Ids not handled above go to the default handling, which returns its own result.
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Hooks to help with loading dialogs when we need them
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog creation and preparation, keyed by dialog id, are handled by DialogManager.
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    /**
     * Set up the options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        // Returning true keeps the options menu shown after MenuManager has adjusted it.
        return true;
    }

    /**
     * Populate the options menu for this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        return true;
    }

    /**
     * Handle selection of an options menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results, including the one from the song list opened with request code 0, are passed to
        // ActivityResultManager.
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void refresh() {
        // Refresh the playlists and the server list
        if (mPlayListAdapter != null) {
            // Called from the broadcast receiver, onZumoCreate and deleteDownload. It reloads both
            // the playlists and the server list, and does nothing before the adapter exists.
            mPlayListAdapter.updatePlaylistList();
            // Fire off an update to the server list adapter to update our list
            // of
            // servers.
            mPlayListAdapter.refreshServers();
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        // Tells callers of the Refreshable interface that this list shows music content.
        return Refreshable.RefreshType.Music;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
}
