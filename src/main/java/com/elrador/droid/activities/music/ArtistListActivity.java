/*
 * Lists music artists and routes each one to its actions. A tap opens the artist's albums, a long
 * press offers play, shuffle, download and delete, and a multi-select mode downloads several
 * artists at once. onCreate builds the layout, filter header and footer, while onZumoCreate
 * creates the adapter that the other handlers read. Selection mode lives in the adapter and is
 * flipped by toggleDownloadMode, which also swaps the footer and the context menu. While the
 * activity is resumed, a music-sync broadcast reloads the list.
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
import com.elrador.droid.adapters.music.ArtistListAdapter;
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

public class ArtistListActivity extends NowPlayingMusicListActivity implements ActivityInfo, DownloadSelectionCapable {

    private final static String TAG = ArtistListActivity.class.getSimpleName();
    /**
     * Estimated number of songs per artist; multiplied by Storage.MIN_SONG_DOWNLOAD_SIZE it gives
     * the space each artist download is checked against, in both isDownloadAllowed and
     * downloadArtist.
     */
    private static final int NUMBER_OF_SONGS_PER_ARTIST = 30;

    /**
     * Created in onZumoCreate and nulled in onDestroy; onKeyDown, refresh and onDestroy check it
     * for null, while the other handlers expect it to be set.
     */
    private ArtistListAdapter mArtistListAdapter;

    private ViewGroup mContentView;

    private Button mDownloadButton;
    private Button mCancelButton;

    /**
     * Holds the Download and Cancel buttons and is visible only while the adapter is in download
     * selection mode.
     */
    private ViewGroup mFooterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.artists));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_download_list, null);

        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        View nowPlaying = getNowPlayingView();
        // The now-playing bar is appended after the inflated layout's existing children.
        mContentView.addView(nowPlaying);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads every artist checked in selection mode and then leaves the mode; an
                // empty selection just leaves it. A RemoteException for one artist is logged
                // inside downloadArtist, so the rest of the batch still runs.
                Set<Long> ids = mArtistListAdapter.getItemIdsSelectedForDownload();
                for (Long id : ids) {
                    ZumoSong song = mArtistListAdapter.getItem(id.intValue());
                    downloadArtist(song);
                }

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
        // The list view comes from the content view, so the filter header can only be added after
        // setContentView.
        getListView().addHeaderView(getDownloadFilterView());

        // Long press opens the artist menu; toggleDownloadMode unregisters it during selection and
        // registers it again afterwards.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        mArtistListAdapter = new ArtistListAdapter(this);
        setListAdapter(mArtistListAdapter);

        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }

        });
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver is registered exactly when it
        // is removed here and no reload runs while the activity is in the background.
        unregisterReceiver(mOnMusicArtistsChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicArtistsChanged, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if onZumoCreate never ran; otherwise it is released and nulled so
        // later refresh calls do nothing.
        if (mArtistListAdapter != null) {
            mArtistListAdapter.onDestroy();
        }
        mArtistListAdapter = null;
        super.onDestroy();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        // The adapter gets the first chance at the click and only an unhandled click opens the
        // artist. The item is looked up by id because position also counts the filter header row
        // added in onCreate.
        boolean handled = mArtistListAdapter.onItemClick(view, position, id);

        if (!handled) {
            openArtist(mArtistListAdapter.getItem((int) id));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed;

        // In selection mode Back only leaves the mode instead of closing the activity; the null
        // check covers keys that arrive before the adapter exists or after onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK && mArtistListAdapter != null
                && mArtistListAdapter.getDownloadSelectionMode()) {
            toggleDownloadMode();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    private void openArtist(ZumoSong artist) {
        // Rows without an artist name are ignored, as in downloadArtist and the context menu.
        if (artist == null || artist.getArtist() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, AlbumListActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", artist.getArtist());
        // The current filter is passed on so the album list opens with the same choice; starting
        // for a result lets the filter chosen there come back through onActivityResult.
        intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());

        startActivityForResult(intent, 0);
    }

    @Override
    public void toggleDownloadMode() {
        // Current mode and the desired mode will not be the same
        boolean currentMode = mArtistListAdapter.getDownloadSelectionMode();
        // Each call flips the mode. Entering shows the footer and unregisters the context menu so
        // long presses open nothing while selecting, and leaving reverses both steps.
        if (currentMode) {
            mFooterView.setVisibility(View.GONE);
            mArtistListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mArtistListAdapter.setDownloadSelectionMode(true);
            unregisterForContextMenu(getListView());
        }
    }

    /**
     * The size limit is NUMBER_OF_SONGS_PER_ARTIST × Storage.MIN_SONG_DOWNLOAD_SIZE bytes.
     * Downloading is never offered while the downloaded-only filter is on.
     */
    @Override
    public boolean isDownloadAllowed() {
        // 150 MB
        return !mArtistListAdapter.getDownloadedFilter() &&
                checkDownloadAllowedForSize(NUMBER_OF_SONGS_PER_ARTIST * Storage.MIN_SONG_DOWNLOAD_SIZE);
    }

    private void playArtist(ZumoSong artist, boolean shuffle) {
        Intent intent = new Intent(this, SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", artist.getArtist());
        intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
        // These flags bring an existing player activity to the front instead of stacking a new
        // one; the shuffle extra is added only when asked for, so without it the player gets no
        // shuffle flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (shuffle) {
            intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        }
        startActivity(intent);
    }

    private void downloadArtist(ZumoSong artist) {
        if (artist == null || artist.getArtist() == null) {
            return;
        }

        // The request is judged against the same per-artist size estimate used in
        // isDownloadAllowed, and a false result cancels only this artist.
        if (!checkObjectDownloadable(SongTextHelper.getArtistText(this, artist),
                NUMBER_OF_SONGS_PER_ARTIST * Storage.MIN_SONG_DOWNLOAD_SIZE)) {
            return;
        }

        try {
            getZumoService().downloadSongsGroup(artist.getArtist(), null, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download artist " + artist, e);
        }
    }

    private void deleteDownload(ZumoSong artist) {
        if (artist == null) {
            return;
        }

        // Songs are fetched in pages of 100 from the downloaded-only query and deleted page by
        // page. Example: 250 downloaded songs give pages of 100, 100 and 50, then an empty page
        // that ends the loop.
        final int songLimit = 100;
        int songOffset = 0;

        try {
            List<ZumoSong> songs = getZumoService().getSongs(artist.getArtist(), null, true, songLimit,
                    songOffset);

            while (songs.size() > 0) {
                for (ZumoSong song : songs) {
                    getZumoService().deleteDownloadedFile(song.getServerId(), song.getFileId());
                }

                // Deleted songs drop out of the downloaded-only query, so the offset stays put.
                songs = getZumoService().getSongs(artist.getArtist(), null, true, songLimit, songOffset);
            }

            // The list reloads only if every call succeeded; a RemoteException skips the reload.
            refresh();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to delete downloaded artist " + artist, e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Uses the same id lookup as onItemClickImpl; a row with no artist gets only what the
        // superclass added.
        ZumoSong artist = mArtistListAdapter.getItem((int) info.id);


        if (artist == null || artist.getArtist() == null) {
            return;
        }

        Resources res = getResources();

        String fileType = res.getString(R.string.artist);

        menu.setHeaderIcon(R.drawable.music_artists);
        menu.setHeaderTitle(SongTextHelper.getArtistText(this, artist));
        // The item ids must match the cases in onContextItemSelected.
        menu.add(0, ZDConstants.SONG_LIST_PLAY_ACTION_ID,
                0, res.getString(R.string.music_list_play_all));
        menu.add(0, ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID,
                0, res.getString(R.string.music_list_shuffle));

        // download and/or delete options, depending on downloaded state
        try {
            // With the downloaded-only filter on, delete is offered without asking the service.
            // Otherwise the service decides: download if some songs are missing and delete if any
            // are present, so a partly downloaded artist gets both and a null service gets
            // neither.
            if (getDownloadedFilter()) {
                menu.add(0,
                        ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID, 0, String.format(
                        res.getString(R.string.file_list_delete_download), fileType));
            } else if (getZumoService() != null) {
                if (!getZumoService().hasAllSongsDownloaded(artist.getArtist(),
                        null)) {
                    menu.add(0, ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID, 0,
                            String.format(res.getString(R.string.file_list_download_file), fileType));
                }

                if (getZumoService().hasAnySongsDownloaded(artist.getArtist(),
                        null)) {
                    menu.add(0, ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID, 0, String.format(res
                            .getString(R.string.file_list_delete_download), fileType));
                }
            }
        } catch (Exception e) {
            // A failed check is only logged; play and shuffle stay in the menu.
            Log.w(TAG, "Error checking database for downloaded status", e);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        ZumoSong artist = mArtistListAdapter.getItem((int) info.id);

        switch (item.getItemId()) {
        case ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID:
            downloadArtist(artist);
            return true;

        case ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID:
            deleteDownload(artist);
            return true;

        case ZDConstants.SONG_LIST_PLAY_ACTION_ID:
            playArtist(artist, false);
            return true;

        case ZDConstants.SONG_LIST_SHUFFLE_ACTION_ID:
            playArtist(artist, true);
            return true;

        default:
            return super.onContextItemSelected(item);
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
        MenuManager.createOptionsMenu(this, menu);
        // Building, selection and preparation of the options menu are delegated to MenuManager
        // with this activity; returning true lets the menu show.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results from a started list go to the superclass first and then to
        // ActivityResultManager.
        ActivityResultManager.activityResult(this, requestCode, resultCode, intent);
    }

    @Override
    public void refresh() {
        if (mArtistListAdapter != null) {
            // Reloads the adapter's artist list; this does nothing once onDestroy has nulled the
            // adapter.
            mArtistListAdapter.updateSongList();
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Music;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }

    /**
     * Registered only between onResume and onPause for the music-sync action; each broadcast
     * reloads the list.
     */
    private BroadcastReceiver mOnMusicArtistsChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };
}
