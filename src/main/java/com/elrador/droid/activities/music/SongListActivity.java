/*
 * Shows a list of songs for an artist, an album or a saved playlist, chosen from intent extras,
 * and lets the user open a song in the player or download and delete downloads. onCreate reads the
 * extras and builds the views and footer buttons, and onZumoCreate loads the playlist through the
 * Zumo service and builds the SongListAdapter that most other methods use. Between onResume and
 * onPause the activity listens for music sync broadcasts and lets the adapter track server status.
 * A download selection mode shows the footer and turns off the context menu, and
 * toggleDownloadMode switches both together. Dialogs, options menus and activity results are
 * handed to manager classes.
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
import com.elrador.api.ZumoFileBase;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.SongListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.Storage;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SongListActivity extends NowPlayingMusicListActivity implements ActivityInfo, DownloadSelectionCapable {
	private static final String TAG = "SongListActivity";

	private ViewGroup mContentView;
	private ViewGroup mFooterView;
	private Button mDownloadButton;
	private Button mCancelButton;

	private SongListAdapter mSongListAdapter;

	/**
	 * A null artist or album, not an empty one, decides which title branch createWindowTitle
	 * takes.
	 */
	private String mArtistName;
	private String mAlbumName;
	
	/**
	 * Stays 0 when the extra is missing, because getLong defaults to 0, so no playlist is looked
	 * up.
	 */
	private long mPlaylistId;
	private String mServerId;
	
	/**
	 * Any sync broadcast reloads the playlist, the songs and the servers through refresh; it only
	 * receives while registered, from onResume to onPause.
	 */
	private BroadcastReceiver mOnMusicSongsChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver received intent: " + intent);
			refresh();
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Without extras the names stay null and the id stays 0, so the window is titled with the
		// generic songs string and no playlist is loaded.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mArtistName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
			mAlbumName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.AlbumName");
			mPlaylistId = extras.getLong("com.elrador.droid.activities.SongPlayerActivity.PlaylistId");
			mServerId = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ServerId");
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mContentView = (ViewGroup) inflater.inflate(R.layout.list_download_list, null);

		mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);

		mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        // The now-playing view is added last, after the layout's own children such as the footer.
        View nowPlaying = getNowPlayingView();
        mContentView.addView(nowPlaying);

		// Each selected id is used as the adapter position of its song, and selection mode is left
		// after every selected song has been handed to downloadSong.
		mDownloadButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Set<Long> ids = mSongListAdapter.getItemIdsSelectedForDownload();
				for (Long id : ids) {
					ZumoSong song = mSongListAdapter.getItem(id.intValue());
					downloadSong(song);
				}

				toggleDownloadMode();
			}
		});

		mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
		mCancelButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					SongListActivity.this.toggleDownloadMode();
				}
			});

        setContentView(mContentView);
        // Because the filter header sits at list position 0, item handlers look songs up by
        // adapter id rather than by list position.
        getListView().addHeaderView(getDownloadFilterView());
	}

	@Override
	protected void onZumoCreate() {
		ZumoPlaylist playlist = null;
		try {
			// Only a positive id triggers a lookup; on failure the error is logged and playlist
			// stays null, so the title and adapter fall back to artist and album.
			if (mPlaylistId > 0) {
				playlist = getZumoService().getPlaylistWithTracksById(mServerId, mPlaylistId, getDownloadedFilter());
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to find playlist by server " + mServerId + ", id " + mPlaylistId, e);
		}

		setTitle(createWindowTitle(playlist));
		mSongListAdapter = new SongListAdapter(this, mArtistName, mAlbumName, playlist);
		setListAdapter(mSongListAdapter);

		// For updating download status of songs
		mSongListAdapter.startListeningToServerStatus();

		getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The song is opened only when the adapter does not consume the click itself and
        		// the song passes the availability check.
        		if (mSongListAdapter.onItemClick(view, position, id) == false) {
        			// The id already excludes the header row, so it serves directly as the adapter
        			// position.
        			ZumoSong zumoSong = mSongListAdapter.getItem((int)id);
        			if (checkFileAvailability(zumoSong, SongTextHelper.getTitleText(SongListActivity.this, zumoSong))) {
        				openSong(zumoSong, (int)id);
        			}
        		}
        	}
        });
        registerForContextMenu(getListView());
	}
	

	/**
	 * Back leaves download selection mode instead of closing the activity; the null check covers a
	 * key press before the adapter exists.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
		 && mSongListAdapter != null
		 && mSongListAdapter.getDownloadSelectionMode() == true) {
        	toggleDownloadMode();
        	handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	

	/**
	 * A playlist name wins; otherwise null fields pick the pattern and empty ones become the
	 * unknown labels, e.g. artist "" with album "B" gives the unknown-artist string + " - B",
	 * while artist "A" with a null album gives "A - " plus the all-songs string.
	 */
	private String createWindowTitle(ZumoPlaylist playlist) {
		String title;

		if (playlist != null) {
			title = playlist.getName();
		} else {
			String tmpAlbumName = StringUtils.isEmpty(mAlbumName) ? getResources().getString(R.string.unknown_album) : mAlbumName;
			String tmpArtistName = StringUtils.isEmpty(mArtistName) ? getResources().getString(R.string.unknown_artist) : mArtistName;

			if (mArtistName == null) {
				if (mAlbumName == null) {
					title = getResources().getString(R.string.songs);
				} else {
					title = tmpAlbumName;
				}
			} else {
				if (mAlbumName == null) {
					title = tmpArtistName + " - " + getResources().getString(R.string.all_songs);
				} else {
					title = tmpArtistName + " - " + tmpAlbumName;
				}
			}
		}
		
		return title;
	}


	@Override
	protected void onPause() {
		// Undoes the registration made in onResume, so the two must stay paired.
		unregisterReceiver(mOnMusicSongsChanged);
		if (mSongListAdapter != null) {
			mSongListAdapter.stopListeningToServerStatus();
		}

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
		registerReceiver(mOnMusicSongsChanged, intentFilter);
		if (mSongListAdapter != null) {
			mSongListAdapter.startListeningToServerStatus();
		}
	}

	@Override
	protected void onDestroy() {
		if (mSongListAdapter != null) {
			mSongListAdapter.onDestroy();
		}
		// Cleared so refresh and later null checks treat the adapter as gone.
		mSongListAdapter = null;
		super.onDestroy();
	}

	@Override
	protected boolean checkFileAvailability (ZumoFileBase file, String filename) {
		boolean rc = false;
		ZumoSong song = null;

		if (file instanceof ZumoSong) {
			song = (ZumoSong)file;
		}

		if (song != null && song.isDrmProtected()) {
			DialogManager.setTitle(this, R.string.dialog_error_drm_title);
			DialogManager.setMessage(this, R.string.dialog_error_drm_message,
					SongTextHelper.getTitleText(this, song));
			DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
		
	    } else {
			rc = super.checkFileAvailability(file, filename);
	    }
		return rc;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu info id is used as the adapter position, as in the item click handler.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ZumoSong song = mSongListAdapter.getItem((int)info.id);

	    // When the song is missing or unavailable nothing is added, so the menu stays empty.
	    if (song != null && checkFileAvailability(song, SongTextHelper.getTitleText(this, song))) {
			Resources res = getResources();
			String fileType = res.getString(R.string.song);

			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderIcon(R.drawable.music_songs);
			menu.setHeaderTitle(SongTextHelper.getTitleText(this, song));
			// A downloadable song gets a download item; any other song is offered deletion of its
			// downloaded copy.
			if (mSongListAdapter.isItemDownloadable(song)) {
				// Menu ids must match the cases in onContextItemSelected.
				menu.add(0, ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID, 0, String.format(res.getString(R.string.file_list_download_file), fileType));
			} else {
				menu.add(0, ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID, 0, res.getString(R.string.file_list_delete_download));
			}
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	ZumoSong selectedSong = mSongListAdapter.getItem((int)(info.id));

    	// Each case must use the same ids that onCreateContextMenu adds, or the selection falls
    	// through to the parent.
    	switch (item.getItemId()) {
        case ZDConstants.SONG_LIST_DOWNLOAD_ACTION_ID:
        	downloadSong(selectedSong);
        	break;
        case ZDConstants.SONG_LIST_DELETE_DL_ACTION_ID:
        	deleteDownload(selectedSong);
        	break;
        default:
            return super.onContextItemSelected(item);
    	}

    	return true;
    }
	
	
	/**
	 * The adapter position travels as the song offset, along with the list filters, so the player
	 * can rebuild the same list; the flags bring an existing player to the front instead of
	 * stacking another.
	 */
	public void openSong(ZumoSong song, int id) {
		if (song != null) {
			Intent intent = new Intent(this, SongPlayerActivity.class);
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", mAlbumName);
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId", mPlaylistId);
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongOffset", id);
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", song.getFileId());
			intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", song.getServerId());
			intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());

			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}
	

	/**
	 * The context menu is unregistered while selecting so that long presses do not open it, and
	 * registered again on leaving.
	 */
	public void toggleDownloadMode() {
		boolean currentMode = mSongListAdapter.getDownloadSelectionMode();
		if (currentMode) {
			mFooterView.setVisibility(View.GONE);
			mSongListAdapter.setDownloadSelectionMode(false);
			registerForContextMenu(getListView());
		} else {
			mFooterView.setVisibility(View.VISIBLE);
			mSongListAdapter.setDownloadSelectionMode(true);
			unregisterForContextMenu(getListView());
		}
	}
	
	/**
	 * Downloads are allowed only when the list is not limited to downloaded songs and storage
	 * passes the check for the minimum song size.
	 */
	public boolean isDownloadAllowed() {
		return  (mSongListAdapter.getDownloadedFilter() == false)
		 	 && checkDownloadAllowedForSize(Storage.MIN_SONG_DOWNLOAD_SIZE);
	}

	/**
	 * A null song or one that fails the downloadable check is skipped; a service error is only
	 * logged.
	 */
	public void downloadSong(ZumoSong song) {
		if (song != null) {
			if (checkFileDownloadable(song, SongTextHelper.getTitleText(this, song), Storage.MIN_SONG_DOWNLOAD_SIZE)) {
				try {
					getZumoService().downloadSong(song, null);
				} catch (RemoteException e) {
					Log.e(TAG, "Failed to download song " + song, e);
				}
			}
		}
	}

	public void deleteDownload(ZumoSong song) {
		if (song != null) {
			try {
				getZumoService().deleteDownloadedFile(song.getServerId(), song.getFileId());
				// Reloads the list only after the service call returns without throwing.
				refresh();
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to delete downloaded song " + song, e);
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
		MenuManager.createOptionsMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuManager.optionsItemSelected(this,item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuManager.prepareOptionsMenu(this, menu);
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultManager.activityResult(this, requestCode, resultCode, data);
	}
	

	/**
	 * Does nothing before the adapter exists or after onDestroy has cleared it.
	 */
	public void refresh() {
		if (mSongListAdapter != null) {
			mSongListAdapter.refreshPlaylist();
			mSongListAdapter.updateSongList();
			mSongListAdapter.refreshServers();
		}
	}

	public Refreshable.RefreshType refreshType() {
		return Refreshable.RefreshType.Music;
	}

	public ZumoTabActivity.ActivityType getActivityType() {
		return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
	}

}
