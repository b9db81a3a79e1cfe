package com.elrador.droid.adapters.music;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrador.api.R;
import com.elrador.droid.activities.music.AlbumListActivity;
import com.elrador.droid.activities.music.ArtistListActivity;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.activities.music.PlayListActivity;
import com.elrador.droid.activities.music.SongListActivity;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.ListProgressItemViewHolder;
import com.elrador.droid.views.holders.MusicListMetricsViewHolder;
import com.elrador.droid.views.holders.ViewHolder;

/**
 * The Music List Adapter, used to show the Main Music sections (e.g. Artists, Songs)
 */
public class MusicListAdapter extends BaseAdapter
{
	// Tag
	private static final String TAG = MusicListAdapter.class.getSimpleName();

	// Activity Reference
	private final DownloadFilterListActivity activity;

	// Serverside music information
	private long mTotalSongs;
	private long mDuration;
	private long mDownloadedTotalSongs;
	private long mDownloadedDuration;
	/**
	 * This stays non-null while a refresh thread is running, which keeps a second one from
	 * starting.
	 */
	private Thread mRefreshSongMetricsThread;

	// Music Syncing (assume it is not)
	private boolean mIsMusicSyncing;

	// Whether or not the song metrics are cached
	private boolean mIsSongMetricsCached;

	// For each music list item, determines section to display and activity to start when item is clicked.
	private static final MusicListItem[] MUSIC_LIST_ENTRIES = new MusicListItem[] { 
		new MusicListItem(R.string.artists, R.drawable.music_artists, ArtistListActivity.class),
		new MusicListItem(R.string.albums, R.drawable.music_albums, AlbumListActivity.class),
		new MusicListItem(R.string.songs, R.drawable.music_songs, SongListActivity.class),
		new MusicListItem(R.string.playlists, R.drawable.music_playlists, PlayListActivity.class),
		new MusicListItem(R.string.metrics_format, 0, null, MusicListAdapter.METRICS_ITEM),
		new MusicListItem(R.string.syncing_in_progress, 0, null, MusicListAdapter.PROGRESS_ITEM) };

	// View Types
	private static final int LIST_ITEM = 0;
	private static final int METRICS_ITEM = 1;
	/**
	 * The view types must stay below the 3 returned by getViewTypeCount.
	 */
	private static final int PROGRESS_ITEM = 2;

	public MusicListAdapter(DownloadFilterListActivity activity)
	{
		// Set the reference to the Activity
		this.activity = activity;

		// Set music syncing to false
		mIsMusicSyncing = false;

		// Metrics are not cached yet
		mIsSongMetricsCached = false;

		// Setup the song data
		mTotalSongs = 0;
		mDuration = 0;
		mDownloadedTotalSongs = 0;
		mDownloadedDuration = 0;

		// Do this in a thread
		refreshSongMetrics();
	}

	/*
	 * Gets the total number of sections in the music list
	 */
	@Override
	public int getCount()
	{
		// Optional rows are hidden by shrinking the count. This relies on the metrics and
		// sync-progress entries being the last two in MUSIC_LIST_ENTRIES; reordering the array
		// would hide the wrong rows.
		int count = MUSIC_LIST_ENTRIES.length;
		if (!mIsMusicSyncing)
		{
			count--;
		}
		if (!mIsSongMetricsCached)
		{
			count--;
		}
		return count;
	}

	/*
	 * Handles the view types: list items, metrics and sync progress.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount()
	{
		// One type each for LIST_ITEM, METRICS_ITEM and PROGRESS_ITEM.
		return 3;
	}

	/*
	 * Determines the view type from the item's entry.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int i)
	{
		// Positions map one-to-one onto MUSIC_LIST_ENTRIES indices.
		final MusicListItem item = MUSIC_LIST_ENTRIES[i];
		return item.viewType;
	}

	/*
	 * Handles getting the name of item.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	@Override
	public String getItem(int i)
	{
		final MusicListItem item = MUSIC_LIST_ENTRIES[i];

		String name = null;
		if (item.viewType == METRICS_ITEM)
		{
			// Downloading filter state
			boolean downloadFilter = activity.getDownloadedFilter();

			// Since it is a metrics item, find out the total songs and duration of the music collection
			long totalSongs = downloadFilter ? mDownloadedTotalSongs : mTotalSongs;
			// The metrics row shows either the whole collection or only downloaded songs,
			// following the activity's filter.
			long duration = downloadFilter ? mDownloadedDuration : mDuration;

			// Plurals are not used, therefore one song is the same as two songs langauge-wise.
			name = activity.getResources().getString(item.labelId, totalSongs, LocalizedFormatHelper.timeStringSeconds(activity, duration, 12, 3));
		}
		else
		{
			name = activity.getResources().getString(item.labelId);
		}
		return name;
	}

	/*
	 * Get the class of the activity intent to be fired from the item
	 */
	public Class<?> getIntentClass(int i)
	{
		final MusicListItem item = MUSIC_LIST_ENTRIES[i];
		return item.intentClass;
	}

	/*
	 * Handles getting the ID
	 */
	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/*
	 * An item is enabled only if it takes the user to a different activity; the
	 * 'banner' items that only display information are not.
	 */
	@Override
	public boolean isEnabled(int i)
	{
		// The metrics and progress rows have no intent class, so they cannot be clicked.
		return getIntentClass(i) != null;
	}

	/*
	 * Get a View for the Music List, created based on the item's view type.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int i, View convertView, ViewGroup p)
	{
		// Data List
		final MusicListItem item = MUSIC_LIST_ENTRIES[i];

		// View
		ViewHolder holder = null;
		if (convertView != null)
		{
			// Android only recycles a view of the same type, so the tag's holder matches the
			// branch taken below.
			holder = (ViewHolder)convertView.getTag();
		}

		// Handle the Metrics View
		if (item.viewType == METRICS_ITEM)
		{
			// Get a new instance if necessary
			if (holder == null)
			{
				holder = new MusicListMetricsViewHolder(activity);
			}

			// Cast it to a MusicListMetricsViewHolder
			MusicListMetricsViewHolder metricsHolder = (MusicListMetricsViewHolder)holder;

			// Handle the text
			metricsHolder.getText().setText(getItem(i));
		}
		else if (item.viewType == PROGRESS_ITEM)
		{
			// Get a new instance if necessary
			if (holder == null)
			{
				holder = new ListProgressItemViewHolder(activity);
			}

			// Cast it to a ListProgressItemViewHolder
			ListProgressItemViewHolder metricsHolder = (ListProgressItemViewHolder)holder;

			// Handle the text
			metricsHolder.getText().setText(getItem(i));
		}
		else
		{
			// Get a new instance if necessary
			if (holder == null)
			{
				holder = new ListItemViewHolder(activity);
			}

			// Cast it to a ListItemViewHolder
			ListItemViewHolder listItemHolder = (ListItemViewHolder)holder;
			listItemHolder.getImage().setImageResource(item.imageId);
			listItemHolder.getMainText().setText(item.labelId);
			listItemHolder.showArrow();
		}
		// Each holder keeps its root view, so the tag lookup above works when the view is reused.
		return holder.getView();
	}

	/*
	 * This allows you to re-cache the song metrics from the server, it is run in a separate thread
	 * so that you can do this quickly.
	 */
	public synchronized void refreshSongMetrics()
	{
		// Calls made while a refresh is still running are ignored rather than queued.
		if (mRefreshSongMetricsThread == null)
		{
			mRefreshSongMetricsThread = new Thread()
			{
				@Override
				public void run()
				{
					// If any service call throws, the displayed metrics and flags stay as they
					// were.
					try
					{
						// This represents the runnable
						final class SongMetricsRunnable implements Runnable
						{
							long totalSongs;
							long duration;
							long downloadedTotalSongs;
							long downloadedDuration;
							boolean isSongMetricsCached;
							boolean isMusicSyncing;

							@Override
							public void run()
							{
								// This runs on the UI thread through runOnUiThread. The fields the
								// adapter reads are therefore only written there, and
								// notifyDataSetChanged is called there too.
								mTotalSongs = totalSongs;
								mDuration = duration;
								mDownloadedTotalSongs = downloadedTotalSongs;
								mDownloadedDuration = downloadedDuration;
								mIsSongMetricsCached = isSongMetricsCached;
								mIsMusicSyncing = isMusicSyncing;
								notifyDataSetChanged();
							}
						}

						// Runnable
						final SongMetricsRunnable r = new SongMetricsRunnable();

						// Find out how large the current collection is
						r.totalSongs = activity.getZumoService().getTotalSongs(false);
						// The false argument covers the whole collection, and the true calls below
						// cover downloaded songs only.
						r.duration = activity.getZumoService().getTotalSongDuration(false);

						// Do it for downloaded
						r.downloadedTotalSongs = activity.getZumoService().getTotalSongs(true);
						r.downloadedDuration = activity.getZumoService().getTotalSongDuration(true);

						// Mark the metrics as cached and find out if music is syncing
						r.isSongMetricsCached = true;
						// The sync-progress row appears only while this is true.
						r.isMusicSyncing = activity.getZumoService().isMusicSyncTaskDoingWork();

						// Set it to null
						mRefreshSongMetricsThread = null;

						// Re-set the information
						activity.runOnUiThread(r);
					}
					catch (Exception e)
					{
						Log.w(TAG, "Could not get song count and duration", e);

						// Set it to null so a later refresh can start
						mRefreshSongMetricsThread = null;
					}
				}
			};

			// Start the thread
			mRefreshSongMetricsThread.start();
		}
	}

	/**
	 * Wrapper struct for items used to build Music List Adapter.
	 */
	private static class MusicListItem
	{
		int labelId;
		int imageId;
		Class<?> intentClass;
		int viewType;

		public MusicListItem(int labelId, int imageId, Class<?> intentClass)
		{
			// Entries built without an explicit type are plain navigation rows.
			this(labelId, imageId, intentClass, LIST_ITEM);
		}

		public MusicListItem(int labelId, int imageId, Class<?> intentClass, int viewType)
		{
			this.labelId = labelId;
			this.imageId = imageId;
			this.intentClass = intentClass;
			this.viewType = viewType;
		}
	}
}
