/*
 * Lists albums for an optional artist, with each album represented by a ZumoSong. The list sits
 * above a now-playing view, has a download-filter header, and has a footer used in multi-select
 * download mode. Tapping an album opens SongListActivity unless the adapter treats the tap as a
 * download selection. The context menu plays, shuffles, downloads or deletes an album's downloads
 * through the Zumo service. A receiver registered between onResume and onPause reloads the list on
 * the sync-music broadcast. Toggling download mode switches the footer on and the context menu
 * off, or the reverse, so the two are never active together.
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
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.AlbumListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.Storage;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AlbumListActivity extends NowPlayingMusicListActivity implements
        ActivityInfo, DownloadSelectionCapable {
    private static final String TAG = AlbumListActivity.class.getSimpleName();

    /**
     * Fixed per-album estimate: it is multiplied by Storage.MIN_SONG_DOWNLOAD_SIZE to get the
     * space needed for one album.
     */
    private static final int NUMBER_OF_SONGS_PER_ALBUM = 13;

    private ViewGroup mContentView;
    private AlbumListAdapter mAlbumListAdapter;
    /**
     * Stays null when the intent has no artist extra. It drives the title and is passed to the
     * adapter and to every intent and download started here.
     */
    private String mArtistName;
    private ViewGroup mFooterView;
    private Button mDownloadButton;
    private Button mCancelButton;

    /**
     * Registered in onResume and unregistered in onPause. Each sync-music broadcast triggers a
     * full refresh.
     */
    private BroadcastReceiver mOnMusicAlbumsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.list_download_list, null);

        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);

        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);
        View v = getNowPlayingView();

        // The now-playing view is appended to the root layout after the footer has been looked up.
        mContentView.addView(v);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Each selected id is used as an adapter index, and each album found is downloaded
                // separately. Afterwards download mode is switched off, which hides the footer
                // again.
                Set<Long> selectedIds = mAlbumListAdapter.getItemIdsSelectedForDownload();

                for (Long id : selectedIds) {
                    ZumoSong song = mAlbumListAdapter.getItem(id.intValue());
                    downloadAlbum(song);
                }
                toggleDownloadMode();
            }
        });

        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleDownloadMode();
            }
        });

        // The header is added after setContentView, because getListView needs the content view to
        // be set first.
        setContentView(mContentView);

        // Add the download filter view at the top
        getListView().addHeaderView(getDownloadFilterView());

        // Look at bundle info
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            mArtistName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");

        // Null means no artist was given, so the generic "albums" title is used. An empty name
        // gets the unknown_album title, and any other value is shown as it is.
        if (mArtistName == null) {
            setTitle(getResources().getString(R.string.albums));
        } else if (StringUtils.isEmpty(mArtistName)) {
            setTitle(getResources().getString(R.string.unknown_album));
        } else {
            setTitle(mArtistName);
        }
    }

    @Override
    protected void onZumoCreate() {
        mAlbumListAdapter = new AlbumListAdapter(this, mArtistName);
        setListAdapter(mAlbumListAdapter);

        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });

        // Registered here and switched off or on again by toggleDownloadMode.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoStart() {
    }

    @Override
    protected void onPause() {
        // Balances the registerReceiver call in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mOnMusicAlbumsChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicAlbumsChanged, intentFilter);
    }

    @Override
    protected void onDestroy() {
        if (mAlbumListAdapter != null) {
            // Clearing the field makes refresh, which the receiver can still call, do nothing
            // after destruction.
            mAlbumListAdapter.onDestroy();
        }
        mAlbumListAdapter = null;
        super.onDestroy();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view,
            int position, long id) {

        // Returns true when the tap landed on the download selection control, and then no album is
        // opened.
        boolean downloadClicked = mAlbumListAdapter.onItemClick(view,
                position, id);
        if (!downloadClicked) {
            // regular album click - go to song list
            ZumoSong album = mAlbumListAdapter.getItem((int) id);
            openAlbum(album);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While selecting albums for download, Back leaves download mode instead of
                // leaving the activity.
                if (mAlbumListAdapter != null && mAlbumListAdapter.getDownloadSelectionMode()) {
                    toggleDownloadMode();
                    consumed = true;
                } else {
                    consumed = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    //
    // private
    //

    private void openAlbum(ZumoSong album) {
        if (album != null) {
            Intent intent = new Intent();
            intent.setClass(this, SongListActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", album.getAlbum());
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            // The result comes back through onActivityResult to ActivityResultManager.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Each call flips the mode, so callers must call it exactly once per switch. The download
     * button, the cancel button and Back each call it once.
     */
    public void toggleDownloadMode() {
        boolean isDownloadMode = mAlbumListAdapter.getDownloadSelectionMode();

        if (isDownloadMode) {
            mFooterView.setVisibility(ViewGroup.GONE);
            mAlbumListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else {
            mFooterView.setVisibility(ViewGroup.VISIBLE);
            mAlbumListAdapter.setDownloadSelectionMode(true);
            unregisterForContextMenu(getListView());
        }
    }

    public boolean isDownloadAllowed() {
        // Downloads are refused while the list is filtered to downloaded items. Otherwise the
        // answer is the inherited check for one album's estimated size.
        return !mAlbumListAdapter.getDownloadedFilter()
                && checkDownloadAllowedForSize(NUMBER_OF_SONGS_PER_ALBUM * Storage.MIN_SONG_DOWNLOAD_SIZE);
    }

    private void playAlbum(ZumoSong album, boolean shuffle) {
        Intent intent = new Intent(this, SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", album.getAlbum());
        intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing player activity forward instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The shuffle extra is only added when shuffling; its absence means normal order.
        if (shuffle) {
            intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        }
        startActivity(intent);
    }

    private void downloadAlbum(ZumoSong album) {
        // Albums with no album name are skipped, because the service request is keyed by artist
        // and album name.
        if (album != null && album.getAlbum() != null) {
            String albumText = SongTextHelper.getAlbumText(this, album);
            // The album text labels the prompt or message if the estimated size cannot be
            // downloaded.
            if (checkObjectDownloadable(
                    albumText,
                    NUMBER_OF_SONGS_PER_ALBUM * Storage.MIN_SONG_DOWNLOAD_SIZE)) {
                try {
                    // mArtistName may be null when no artist was given.
                    getZumoService().downloadSongsGroup(mArtistName,
                            album.getAlbum(), null);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to download album " + album
                            + ", artist=" + mArtistName, e);
                }
            }
        }
    }

    /**
     * Deletes every downloaded song of the album. For example, with 230 downloaded songs the pages
     * hold 100, 100 and 30 songs, then an empty page ends the loop.
     */
    private void deleteDownload(ZumoSong album) {

        // A null album is ignored. A remote failure stops the loop and is only logged, so songs
        // already deleted stay deleted.
        if (album != null) {
            // delete each song from this album one by one
            try {
                List<ZumoSong> songs = null;

                // Deletes in pages of 100 until a page comes back empty.
                int pageSize = 100;
                int offset = 0;

                songs = getZumoService().getSongs(album.getArtist(), album.getAlbum(), true, pageSize, offset);
                while (songs.size() > 0) {
                    for (ZumoSong song : songs) {
                        getZumoService().deleteDownloadedFile(song.getServerId(), song.getFileId());
                    }

                    // Deleted songs drop out of the downloaded-only query, so the offset stays put.
                    songs = getZumoService().getSongs(album.getArtist(), album.getAlbum(), true, pageSize, offset);
                }

                // Refresh the list of albums since the downloaded status might change
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete downloaded album " + album, e);
            }
        }
    }

    //
    // Album context menu
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The row id is used as the adapter index, as in onItemClickImpl.
        ZumoSong album = mAlbumListAdapter.getItem((int) info.id);

        if (album != null && album.getAlbum() != null) {
            Resources res = getResources();
            String fileType = res.getString(R.string.album);

            menu.setHeaderIcon(R.drawable.music_albums);
            menu.setHeaderTitle(SongTextHelper.getAlbumText(this, album));
            // The ids must match the cases in onContextItemSelected.
            menu.add(0, ZDConstants.SONG_LIST_PLAY_ACTION_ID,
                    0, res.getString(R.string.music_list_play_all));
            menu.add(0, ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID,
                    0, res.getString(R.string.music_list_shuffle));
            try {
                // With the downloaded filter on, every listed album has downloads, so only the
                // delete item is offered. Otherwise download is offered unless all songs are
                // downloaded, and delete is offered if any song is.
                if (getDownloadedFilter()) {
                    menu.add(0,
                            ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID,
                            0,
                            String.format(
                                    res.getString(R.string.file_list_delete_download),
                                    fileType));
                } else if (getZumoService() != null) {
                    if (!getZumoService().hasAllSongsDownloaded(album.getArtist(), album.getAlbum())) {
                        menu.add(
                                0,
                                ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID,
                                0,
                                String.format(res.getString(R.string.file_list_download_file), fileType));
                    }
                    if (getZumoService().hasAnySongsDownloaded(album.getArtist(), album.getAlbum())) {
                        menu.add(0,
                                ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID,
                                0,
                                String.format(
                                        res.getString(R.string.file_list_delete_download),
                                        fileType));
                    }
                }
            } catch (Exception e) {
                // On failure the play and shuffle items added earlier remain, so the menu still
                // opens.
                Log.w(TAG, "Error checking database for downloaded status", e);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Looks the album up the same way onCreateContextMenu did, so the action applies to the
        // album shown in the menu header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoSong album = mAlbumListAdapter.getItem((int) info.id);

        switch (item.getItemId()) {
            case ZDConstants.SONG_LIST_PLAY_ACTION_ID:
                playAlbum(album, false /* shuffle */);
                break;

            case ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID:
                playAlbum(album, true /* shuffle */);
                break;

            case ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID:
                downloadAlbum(album);
                break;

            case ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID:
                deleteDownload(album);
                break;

            default:
                // Ids not handled here go to the superclass. Handled actions return true to mark
                // the selection as used.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //
    // Dialogs
    //

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    //
    // Menus
    //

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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    //
    // Refreshable
    //

    public void refresh() {
        // Null before onZumoCreate and after onDestroy. It reloads the adapter's songs, and it is
        // also called after a delete and on each sync-music broadcast.
        if (mAlbumListAdapter != null) {
            mAlbumListAdapter.updateSongList();
        }
    }

    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Music;
    }

    //
    // ActivityInfo
    //

    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
}
