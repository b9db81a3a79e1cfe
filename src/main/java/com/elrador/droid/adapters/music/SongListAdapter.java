/*
 * Lists songs for a music screen, either from a playlist's track list or filtered by artist and/or
 * album, on top of the paging behaviour of MusicPagingAdapter. The base class pulls pages through
 * getSongPage, totals through getSongCount and section data through updateSections,
 * getSectionCounts and getSections; getView and populateItemView then render each row from those
 * results. When a playlist is set, its track ids are held locally and only the song details are
 * fetched from the service. refreshPlaylist, getSongPage and getSongCount all lock the adapter, so
 * a playlist swap never happens in the middle of reading its tracks.
 */
package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends MusicPagingAdapter {
	private static final String TAG = SongListAdapter.class.getSimpleName();
	private final String mArtistName;
	private final String mAlbumName;
	/**
	 * Non-null means playlist mode; refreshPlaylist can replace it, so it is read under the
	 * adapter lock.
	 */
	private ZumoPlaylist mPlaylist;
	/**
	 * Built by updateSections only when browsing one artist across all albums; null otherwise,
	 * which sends getSectionCounts and getSections back to their fallbacks.
	 */
	private String [] mSectionHeaders;
	private long [] mSectionCounts;

	public SongListAdapter(DownloadFilterListActivity activityParams,
			String artistName, String albumName, ZumoPlaylist playlist)
	{
		super(activityParams);
		mArtistName = artistName;
		mAlbumName  = albumName;
		mPlaylist   = playlist;
		updateSongList(true);
	}	

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reloads the same playlist (same server and playlist id) under the current downloaded filter.
	 * If the call fails, the error is logged and the old playlist stays in place.
	 */
	public synchronized void refreshPlaylist() {
		if (mPlaylist != null) {
			try {
				Log.w(TAG, "Refreshing playlist");
				mPlaylist = getZumoService().getPlaylistWithTracksById(
						mPlaylist.getServerId(), mPlaylist.getPlaylistId(), getDownloadedFilter());
			} catch (Exception e) {
				Log.e(TAG, "Failed to refresh playlist", e);
			}
		}
	}
	
	@Override
	protected List<ZumoSong> getSongPage(int size, int offset)
			throws RemoteException {
		// In playlist mode, the slice of track ids at [offset, offset+size) is copied under the
		// lock and then resolved in one service call. For example, with size 20, offset 10 and 25
		// tracks, ids 10..24 fill slots 0..14 and slots 15..19 keep the default 0.
		if (mPlaylist != null) {
			long[] trackArray = new long[size];
			String serverId;
			synchronized (this) {
				serverId = mPlaylist.getServerId();
				for (int curTrack = 0; 
					 curTrack < size && curTrack+offset < mPlaylist.getTracks().size(); 
					 curTrack++)
				{
					trackArray[curTrack] = (Long) mPlaylist.getTracks().get(curTrack+offset);
				}
			}
			return getZumoService().getSongsByIds(serverId, trackArray);
		} else {
			return getZumoService().getSongs(
					mArtistName, mAlbumName, getDownloadedFilter(), size, offset);
		}
	}

	@Override
	protected List<ZumoSong> getAllSongs() throws RemoteException {
		// Passing -1, -1 as size and offset is how the unpaged query is asked for here.
		return mPlaylist != null
				? getZumoService().getPlaylistSongs(mPlaylist, getDownloadedFilter())
				: getZumoService().getSongs(mArtistName, mAlbumName, getDownloadedFilter(), -1, -1);
	}

	@Override
	protected void updateSections() {
		mSectionHeaders = null;
		mSectionCounts = null;
		// Sections are built only when an artist is given and no album is, so the songs are
		// grouped by album.
		if (mArtistName == null || mAlbumName != null)
			return;
		
		List<String> sectionHeaders = new ArrayList<String>();
		// The leading single-space header is the entry that populateItemView recognises and never
		// shows.
		sectionHeaders.add(" ");
		List<Long> sectionCounts = new ArrayList<Long>();
		
		long curSectionCount = 1;
		// With no songs, both arrays stay null.
		int count = getCount() - getInitialOffset();
		if (count == 0)
			return;
		
		// Runs of consecutive songs with the same album text become one section. For example,
		// albums A, A, B give headers [" ", "A", "B"] and counts [2, 1], because the count resets
		// to 0 on a change and is then incremented for the new song.
		String curHeader = SongTextHelper.getAlbumText(getActivity(), getItem(0));
		for (int i = 1; i < count; i++) {
			String nextHeader = SongTextHelper.getAlbumText(getActivity(), getItem(i));
			if (!curHeader.equals(nextHeader)) {
				sectionHeaders.add( curHeader);
				sectionCounts .add(curSectionCount);
				curHeader = nextHeader;
				curSectionCount = 0;
			}
			curSectionCount++;
		}
		sectionHeaders.add( curHeader);
		sectionCounts .add(curSectionCount);
		
		mSectionHeaders = sectionHeaders.toArray(new String[sectionHeaders.size()]);
		mSectionCounts = new long[sectionCounts.size()];
		for (int i = 0; i < mSectionCounts.length; i++) {
			mSectionCounts[i] = sectionCounts.get(i);
		}
	}

	@Override
	protected long[] getSectionCounts() throws RemoteException {
		// Uses the album counts when they exist; otherwise it asks the service for counts by title
		// index.
		return mSectionCounts != null
				? mSectionCounts
				: getZumoService().getSongCountsByTitleIndex(mArtistName, mAlbumName, getDownloadedFilter());
	}

	@Override
	public Object[] getSections() {
		// Any filter or playlist without computed headers turns off sections; only the unfiltered
		// list uses the superclass sections.
		return mSectionHeaders != null
				? mSectionHeaders
				: (mPlaylist != null || mArtistName != null || mAlbumName != null)
					? null
					: super.getSections();
	}
	
	@Override
	protected int getSongCount() throws RemoteException {
		if (mPlaylist != null) {
			synchronized (this) {
				return mPlaylist.getTrackCount();
			}
		} else {
			return (int)getZumoService().getSongCount(mArtistName, mAlbumName, getDownloadedFilter());
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// This must match the holder class chosen in getView, so that recycled views are of the
		// right kind.
		return (mArtistName != null && mAlbumName != null)
			? 0 // If we specify both artist and album, only the song title is shown.
			: 1; // Otherwise the album and/or the artist name is shown on a 2nd line.
	}
	
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the current count yield no view.
		if (position >= getCount())
			return null;
		
		ListItemViewHolder<ZumoSong> viewHolder;
		
		if (convertView == null) {
			if (mArtistName != null && mAlbumName != null)
				viewHolder = new ListItemViewHolder<ZumoSong>(getActivity());
			else
				viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
		} else {
			// A recycled view is expected to carry its holder as its tag.
			viewHolder = (ListItemViewHolder<ZumoSong>)convertView.getTag();
		}
		
		populateItemView(position, viewHolder);
		
		return viewHolder.getView();
	}

	private void populateItemView(int position, ListItemViewHolder<ZumoSong> viewHolder) {
		ZumoSong song = getItem(position, viewHolder);
		Object [] sectionHeaders = getSections();
		if (sectionHeaders != null) {
			int section = getSectionForPosition(position);
			int sectionPos = getPositionForSection(section);
			String header = sectionHeaders[section].toString();
			// A header is shown only on the first row of its section, and never for the
			// single-space placeholder.
			if (sectionPos != position || (header.length() == 1 && header.charAt(0) == ' '))
				viewHolder.hideHeader();
			else {
				viewHolder.showHeader();
				viewHolder.getHeaderText().setText(
						sectionHeaders[section].toString());
			}
		} else
			viewHolder.hideHeader();
		
		viewHolder.getImage().setImageResource(R.drawable.music_songs);
		viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(((R.color.opaque_black))));
		// A song that is not loaded yet leaves a blank row with no check box and no checkmark.
		if (song == null) {
			viewHolder.getMainText().setText("");
			viewHolder.hideCheckBox();
			viewHolder.hideCheckmark();
			if (viewHolder instanceof SubtitledListItemViewHolder) {
				((SubtitledListItemViewHolder<ZumoSong>)viewHolder).getSubtitleText().setText("");
			}						
			return;
		}
		
		viewHolder.getMainText().setText(SongTextHelper.getTitleText(getActivity(), song));
		if (getDownloadSelectionMode()) {
			// Songs the user has already downloaded cannot be selected, so they are greyed out
			// with no check box.
			if (isItemDownloadable(song)) {
				viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
				viewHolder.showCheckBox();
			} else {						
				viewHolder.hideCheckBox();
				viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
			}
		} else
			viewHolder.hideCheckBox();

		if (viewHolder instanceof SubtitledListItemViewHolder) {
			SubtitledListItemViewHolder<ZumoSong> subViewHolder = 
					(SubtitledListItemViewHolder<ZumoSong>)viewHolder;
			String tmpAlbumName  = SongTextHelper.getAlbumText(getActivity(), song);
			String tmpArtistName = SongTextHelper.getArtistText(getActivity(), song);
			
			// The subtitle shows whatever the filter leaves open: artist and album, artist only,
			// album only, or nothing.
			if (mArtistName == null && mAlbumName == null) {
				subViewHolder.getSubtitleText().setText(tmpArtistName + " - " + tmpAlbumName);
			} else if (mArtistName == null) {
				subViewHolder.getSubtitleText().setText(tmpArtistName);
			} else if (mAlbumName == null) {
				subViewHolder.getSubtitleText().setText(tmpAlbumName);
			} else {
				subViewHolder.getSubtitleText().setText("");
			}
		}

		// The checkmark needs the file to be both cached locally and downloaded by the user.
		if (song.isFileCached() && song.isUserDownloaded()) {
			viewHolder.showCheckmark();
		} else {
			viewHolder.hideCheckmark();
		}
		if (song.isDrmProtected()) {
			viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
		} else {
			// Outside downloaded-only mode, a song is greyed out when its server is known, is
			// unreachable, and has no local copy to play.
			if (!getDownloadedFilter()) {
				LocalServerStatus server = (LocalServerStatus) getServers().get(song.getServerId());
				if (server != null) {
					if (!server.isReachable() && !song.isFileCached()) {
						viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
					}
				}
			}
		}
	}

	@Override
	public boolean isItemDownloadable(int position) {
		return isItemDownloadable(getItem(position, null));
	}
	
	public boolean isItemDownloadable(ZumoSong song) {
		// Missing songs and songs already downloaded by the user both count as not downloadable.
		if (song == null)
			return false;
		return !song.isUserDownloaded();
	}
}
