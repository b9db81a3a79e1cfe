/*
 * Backs a list of photo albums whose first row is a fixed "photo library" entry and whose later
 * rows are remote albums at index position - 1. Album rows show a cover thumbnail. A thumbnail
 * comes from the shared SoftDrawableCache if it is there; otherwise the row requests a download
 * through TransferManager, handled by an ImageRequestHandler. On success, the handler decodes the
 * cached file, stores the drawable in the memory cache and posts it to the UI thread. Each view
 * holder remembers its latest handler, so a recycled row ignores images that belong to an album it
 * no longer shows.
 */
package com.elrador.droid.adapters.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.utils.SoftDrawableCache;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoAlbumListAdapter extends BaseAdapter {
	public static final int PHOTO_LIBRARY_ITEM_INDEX = 0;
	/**
	 * Number of fixed rows before the albums; it offsets every album index.
	 */
	public static final int FIXED_ITEMS_COUNT        = 1;
	
	private static final int ITEM_VIEW_TYPE_PHOTO_LIBRARY = 0;
	private static final int ITEM_VIEW_TYPE_PHOTO_ALBUM   = 1;
	private static final int ITEM_VIEW_TYPE_COUNT         = 2;
	
	private static String TAG = "PhotoAlbumListAdapter";

	private List<PhotoAlbum>   mRemotePhotoAlbums;
	private LayoutInflater     mLayoutInflater;
	private ZumoListActivity   activity;
	/**
	 * The library row uses one view that is inflated once and returned for every call at position
	 * 0, so it is never recycled into album rows.
	 */
	private View               mPhotoLibraryItemView;
	private ImageView          mPhotoLibraryItemImage;
	private TextView           mPhotoLibraryItemNameText;
	private SoftDrawableCache  mDrawableCache;

	public PhotoAlbumListAdapter(ZumoListActivity activityParam) {
		activity                  = activityParam;
		mLayoutInflater           = (LayoutInflater) activityParam.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		mDrawableCache            = SoftDrawableCache.getInstance();
		mPhotoLibraryItemView     = mLayoutInflater.inflate(R.layout.photo_album_list_item, null);
		mPhotoLibraryItemImage    = (ImageView) mPhotoLibraryItemView.findViewById(
				R.id.photo_album_image);
		mPhotoLibraryItemNameText = (TextView)  mPhotoLibraryItemView.findViewById(
				R.id.photo_album_name_text);
		mPhotoLibraryItemImage.setImageResource(R.drawable.photo_library);
		// Synchronized list, because the album list is cleared and refilled by
		// updatePhotoAlbumList while the adapter reads it.
		mRemotePhotoAlbums        = Collections.synchronizedList(
				new ArrayList<PhotoAlbum>());
		updatePhotoAlbumList();
	}
	
	public void updatePhotoAlbumList() {
		// Replaces the whole album list and then notifies the list view so that counts and rows
		// are recomputed.
		mRemotePhotoAlbums.clear();
		mRemotePhotoAlbums.addAll(PhotoAlbum.getAllPhotoAlbums());
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mRemotePhotoAlbums.size() + FIXED_ITEMS_COUNT;
	}

	@Override
	public PhotoAlbum getItem(int position) {
		// Row 0 and out-of-range positions have no album. For example, with 3 albums, positions
		// 1..3 map to indices 0..2 and position 4 returns null.
		if (position == PHOTO_LIBRARY_ITEM_INDEX) {
			return null;
		} else if (mRemotePhotoAlbums == null ||
				   position < 1 || 
				   position >= FIXED_ITEMS_COUNT + mRemotePhotoAlbums.size())
		{
			return null;
		}
		return mRemotePhotoAlbums.get(position - FIXED_ITEMS_COUNT);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = null;
		if (position == PHOTO_LIBRARY_ITEM_INDEX) {
			// The label is the library string followed by two spaces and the photo count in
			// parentheses, for example "<label>  (12)".
			mPhotoLibraryItemNameText.setText(
					activity.getResources().getString(R.string.photo_library) +
					"  (" + PhotoAlbum.getPhotoCount() + ")");
			retView = mPhotoLibraryItemView;
		} else if (position >= FIXED_ITEMS_COUNT + mRemotePhotoAlbums.size()) {
			Log.e(TAG, "Impossible event: position >= photo album size");
			retView = null;
		} else {
			PhotoAlbumViewHolder viewHolder;
			if (convertView == null) { 
				// New album rows store their holder in the tag so that recycled views can find it
				// again.
				convertView = mLayoutInflater.inflate(R.layout.photo_album_list_item, null); 
				viewHolder  = createViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PhotoAlbumViewHolder)convertView.getTag();
			}
			
			populateItemView(position, viewHolder);
			retView = convertView;
		}
		return retView;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Separate view types keep the library row's single view from being handed back as a
		// convertView for album rows.
		return (position == PHOTO_LIBRARY_ITEM_INDEX)
			? ITEM_VIEW_TYPE_PHOTO_LIBRARY
			: ITEM_VIEW_TYPE_PHOTO_ALBUM;
	}

	private PhotoAlbumViewHolder createViewHolder(View itemView) {
		return new PhotoAlbumViewHolder(
				(ImageView)itemView.findViewById(R.id.photo_album_image),
				(TextView)itemView.findViewById(R.id.photo_album_name_text),
                (ProgressBar)itemView.findViewById(R.id.photo_album_progress));
	}
	
	private void populateItemView(int position, PhotoAlbumViewHolder viewHolder) {
		PhotoAlbum photoAlbum = mRemotePhotoAlbums.get(position - FIXED_ITEMS_COUNT);
		RemoteFile photo = photoAlbum.getCoverImage();

		viewHolder.setAlbumNameText(photoAlbum.getName() + "  (" + photoAlbum.getNumPhotos() + ")");
		// Clears the old request first, so that a download still running for this recycled row can
		// no longer update it.
		viewHolder.mRequestHandler = null;
		Drawable cachedDrawable =
				mDrawableCache.get(photo.getId(), ZDConstants.THUMBNAIL_KEY);
		if (cachedDrawable != null) {
			viewHolder.setAlbumImageDrawable(cachedDrawable);
			viewHolder.setProgressVisibility(View.GONE);
			viewHolder.setAlbumImageVisibility(View.VISIBLE);
		} else {
			// If the thumbnail file is already on disk, the image view stays visible instead of a
			// spinner, but the load still goes through the async path to decode it.
			if (thumbnailPhotoIsCached(photo)) {
				viewHolder.setProgressVisibility(View.GONE);
				viewHolder.setAlbumImageVisibility(View.VISIBLE);
			} else {
				viewHolder.setAlbumImageVisibility(View.GONE);
				viewHolder.setProgressVisibility(View.VISIBLE);
			}
			getThumbnailPhotoAsync(photo, viewHolder);
		}
	}
	
	private boolean thumbnailPhotoIsCached(RemoteFile photo) {
		CachedFile cachedFile =
				CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
		return cachedFile.isCached();
	}
	
	private void getThumbnailPhotoAsync(RemoteFile photo, PhotoAlbumViewHolder viewHolder) {
		CachedFile cachedFile =
				CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
		// The handler is stored on the holder before the download starts, so the identity check in
		// run always sees it.
		ImageRequestHandler handler = new ImageRequestHandler(cachedFile, viewHolder);
		viewHolder.mRequestHandler = handler;
		TransferManager.getDefaultInstance()
				.downloadFile(cachedFile,
							  TransferManager.TransferRequestType.UI,
							  handler);
	}

	private class PhotoAlbumViewHolder {
		private ImageView   mPhotoAlbumImageView;
		private TextView    mPhotoAlbumNameTextView;
		private ProgressBar mProgressBar;
		/**
		 * The latest request for this row; compared by identity before a finished image is
		 * applied.
		 */
		private ImageRequestHandler mRequestHandler;
		
		PhotoAlbumViewHolder(ImageView photoAlbumImageView, TextView photoAlbumNameTextView, 
				ProgressBar progressBar) {
			mPhotoAlbumImageView    = photoAlbumImageView;
			mPhotoAlbumNameTextView = photoAlbumNameTextView;
			mProgressBar            = progressBar;
		}
		
		public synchronized void setAlbumImageDrawable(Drawable drawable) {
			// The setters lock the holder so that updates from different threads do not
			// interleave.
			mPhotoAlbumImageView.invalidate();
			mPhotoAlbumImageView.setImageDrawable(drawable);
		}
		
		public synchronized void setAlbumNameText(String name) {
			mPhotoAlbumNameTextView.setText(name);
		}
		
		public synchronized void setAlbumImageVisibility(int visibility) {
			mPhotoAlbumImageView.setVisibility(visibility);
		}
		
        public synchronized void setProgressVisibility(int visibility) {
        	mProgressBar.setVisibility(visibility);
        }
	}
	
	protected class ImageRequestHandler implements SyncTask.SyncTaskListener,
												   Runnable {
		private CachedFile         mCachedFile;
		private PhotoAlbumViewHolder mViewHolder;

		public ImageRequestHandler(CachedFile cachedFile, PhotoAlbumViewHolder viewHolder) {
			mCachedFile = cachedFile;
			mViewHolder = viewHolder;
		}
		
		@Override
		public void run() {
			BitmapDrawable drawable = null;
			File cachePath = mCachedFile.getCachePath();
			// If the file is missing or cannot be decoded, nothing is cached or shown.
			if (cachePath != null && cachePath.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(cachePath.getPath());
				if (bitmap != null) {
					drawable = new BitmapDrawable(bitmap);
				}
			}

			if (drawable != null) {
				// The drawable is cached by the file's local id, which is the same key
				// populateItemView looks up with photo.getId().
				mDrawableCache.put(mCachedFile.getLocalFileId(),
						ZDConstants.THUMBNAIL_KEY, drawable);
				final Drawable threadDrawable = drawable;
				activity.runOnUiThread(new Runnable() {
					public void run () {
						// Applies the image only if this row has not been reused for another album
						// since the request started.
						if (mViewHolder.mRequestHandler == ImageRequestHandler.this) {
							setAlbumImageDrawable(threadDrawable);
						}
					}
				});
			} // TODO: Handle else case
		}

		/**
		 * Shows the image and hides the spinner together, so the row never shows both.
		 */
		public void setAlbumImageDrawable(Drawable drawable) {
			mViewHolder.setAlbumImageDrawable(drawable);
			mViewHolder.setProgressVisibility(View.GONE);
			mViewHolder.setAlbumImageVisibility(View.VISIBLE);
		}
		
		@Override
		public void onTaskDidFinish(SyncTask task, boolean success) {
			// A failed download leaves the row unchanged; only success triggers decoding.
			if (success) {
				this.run();
			}
		}

		@Override
		public void onTaskWasCancelled(SyncTask task) {
		}
	}
}
