/*
 * Finds the cached thumbnails for a file and builds sync tasks that fetch album art.
 * getExistingThumbnails returns album art for music whose artist and album are both known, and
 * per-file thumbnails otherwise. getExistingThumbnailUris maps that list to URIs, and the
 * album-art task factory picks a square target size from a low-resolution flag.
 */
package com.elrador.droid.utils;

import android.net.Uri;

import com.elrador.api.ZumoFileBase;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.FileCategory;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ThumbnailHelper {
	
	public static List<? extends ArbitraryThumbnail> getExistingThumbnails(ZumoFileBase media) {
		// Music items of other types, or with an empty artist or album, fall through to the
		// per-file lookup below.
		if (media.getCategory() == FileCategory.Music) {
			String artist = null;
			String album = null;
			
			if (media instanceof ZumoSong) {
				artist = ((ZumoSong) media).getArtist();
				album = ((ZumoSong) media).getAlbum();
			} else if (media instanceof SongInfo) {
				artist = ((SongInfo) media).getArtist();
				album = ((SongInfo) media).getAlbum();
			}
			
			// isEmpty treats null and "" alike, so a song with an album but a null artist uses
			// per-file thumbnails.
			if (!StringUtils.isEmpty(album) && !StringUtils.isEmpty(artist)) {				
				return AlbumArt.getAllForSong(artist, album);
			}
		}
		return Thumbnail.getAllForFile(media);
	}
	
	public static List<Uri> getExistingThumbnailUris(ZumoFileBase media) {
		List<? extends ArbitraryThumbnail> thumbnails = getExistingThumbnails(media);
		// Sized to the thumbnail count; the URIs keep the order of the returned list.
		List<Uri> uris = new ArrayList<Uri>(thumbnails.size());
 		for (ArbitraryThumbnail thumbnail : thumbnails) {
			uris.add(thumbnail.getThumbUri());
		}
		return uris;
	}
	
	public static ThumbnailSyncTask getAlbumArtSyncTask(ZumoSong song, boolean lowRes) {
		// Passes a null listener to the three-argument overload.
		return getAlbumArtSyncTask(song, lowRes, null);
	}
	
	public static ThumbnailSyncTask getAlbumArtSyncTask(ZumoSong song, boolean lowRes, SyncTask.SyncTaskListener listener) {
		int desiredWidth;
		int desiredHeight;
		// Width and height always match: 200 by 200 when lowRes, otherwise 650 by 650.
		if (lowRes) {
			desiredHeight = desiredWidth = 200;
		}
		else {
			desiredHeight = desiredWidth = 650;
		}
		return new ThumbnailSyncTask(song, desiredWidth, desiredHeight, listener);
	}
}
