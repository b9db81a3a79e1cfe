package com.elrador.droid.adapters.music;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;

import java.util.List;

/**
 * Lists playlists under the downloaded filter. Each row shows the playlist's server and its track
 * count.
 */
public class PlayListAdapter extends DownloadServerBackedAdapter<ZumoIdentifiable>
{
	// Tag
	private static final String TAG = PlayListAdapter.class.getSimpleName();

	// View Types
	private static final int ITEM_VIEW_TYPE_PLAYLIST = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	// Playlists
	private List<ZumoPlaylist> mRemotePlaylists;

	// Create the adapter and load the playlists
	public PlayListAdapter(DownloadFilterListActivity activity)
	{
		super(activity);
		updatePlaylistList();
	}

	// Gather the Playlist Information from the service
	public synchronized void updatePlaylistList()
	{
		try
		{
			// The list is replaced as a whole. If the call fails, the previous list is kept.
			mRemotePlaylists = getZumoService().getPlaylists(getDownloadedFilter());
			notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Log.w(TAG, "Could not get playlists", e);
		}
	}

	// Get the count
	@Override
	public synchronized int getCount()
	{
		// Before the first successful load the list is null and the adapter reports no rows.
		return (mRemotePlaylists == null) ? 0 : mRemotePlaylists.size();
	}

	// Playlist Handling
	@Override
	public synchronized ZumoPlaylist getItem(int i)
	{
		// A position outside the list yields null instead of throwing.
		return ((mRemotePlaylists == null) || (i < 0) || (i >= mRemotePlaylists.size())) ? null : mRemotePlaylists.get(i);
	}

	// Item ID
	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/*
	 * Every playlist item is enabled.
	 */
	@Override
	public boolean isEnabled(int i)
	{
		return true;
	}

	// Call in to update the view with playlist info.
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		// If the position is off the end then we just don't do anything
		if (position >= mRemotePlaylists.size()) { return null; }

		// Get the View Holder
		SubtitledListItemViewHolder holder = null;
		if (convertView == null)
		{
			// Make a new holder
			holder = new SubtitledListItemViewHolder<ZumoIdentifiable>(getActivity());

			// We want an arrow to display on the right
			holder.showArrow();
		}
		else
		{
			// Reclaim the holder
			holder = (SubtitledListItemViewHolder)convertView.getTag();
		}

		// Populate the View
		populateItemView(position, holder);

		// Return the view
		return holder.getView();
	}

	// Types
	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	// Item View Type
	@Override
	public int getItemViewType(int position)
	{
		// Every row uses the same playlist layout.
		return ITEM_VIEW_TYPE_PLAYLIST;
	}

	// Lazy populate the contexts of the passed view.
	private void populateItemView(int i, SubtitledListItemViewHolder holder)
	{
		final ZumoPlaylist playlist = mRemotePlaylists.get(i);
		// The playlist's server id may match no known server, so the server may be null.
		final LocalServerStatus server = (LocalServerStatus) getServers().get(playlist.getServerId());

		// Set the image and the playlist name
		holder.getImage().setImageResource(R.drawable.music_playlists);
		holder.getMainText().setText(playlist.getName());

		// Show Downloading Status or not
    	if (getDownloadSelectionMode())
    	{
            holder.getCheckBox().setChecked(getDownloadStateForPosition(i));
        	holder.showCheckBox();
    	}
    	else
    	{
    		holder.hideCheckBox();
    	}

		// Show the name of the server
		if (server != null)
		{
			// A playlist is grayed out when its server is unreachable, except in downloaded mode.
			if ((server.isReachable() == true) || (getDownloadedFilter() == true))
			{
				holder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
			}
			else
			{
				holder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
			}
			holder.getSubtitleText().setText(server.getName());
		}
		else
		{
			holder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
			holder.getSubtitleText().setText("");
		}

		// Add the playlist count text to the server name
		String plTrackContext = getActivity().getResources().getString(R.string.playlist_track_count, playlist.getTrackCount());
		// The track count is appended to whatever the subtitle holds. With no server, the subtitle
		// therefore begins with " - ".
		holder.getSubtitleText().setText(holder.getSubtitleText().getText() + " - " + plTrackContext);
	}
}
