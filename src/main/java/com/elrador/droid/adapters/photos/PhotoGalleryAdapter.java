/*
 * Backs a photo gallery for PhotoGalleryActivity. The folder-based setPhotoAlbum fetches the
 * folder's photo list from the activity's Zumo service, optionally moves the gallery selection to
 * a given file, then notifies observers. getView reuses either the convertView or a view from a
 * three-entry cache keyed by position, asks the ThumbnailManager for the image and prefetches the
 * neighbouring photos' previews. When the ThumbnailManager reports a loaded image, the registered
 * delegate reveals it and tells the gallery if it belongs to the selected item or the one after
 * it.
 */
package com.elrador.droid.adapters.photos;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.views.holders.PhotoGalleryViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.utils.LRUCache;

import java.util.List;

public class PhotoGalleryAdapter extends BaseAdapter {
	private static final String TAG = "PhotoGalleryAdapter";

	private PhotoGalleryActivity mActivity;
    private List<ZumoFile> mRemotePhotos;
    /**
     * Built views keyed by adapter position, holding at most three (see the constructor); cleared
     * on every setPhotoAlbum because a position would otherwise map to a view of the previous
     * album's photo.
     */
    private LRUCache<Integer, View> mViewCache;
    private ThumbnailManager<ZumoFile> mThumbnailManager;
    private ThumbnailManager<ZumoFile>.OnImageLoadedDelegate mImageLoadedDelegate;

    /**
     * List size seen by the last getCount; getView compares it with the current size to spot a
     * list that changed after the widget last asked for the count.
     */
    private int mLastGetCount;

    public PhotoGalleryAdapter(PhotoGalleryActivity activity) {
        mActivity = activity;
        mViewCache = new LRUCache<Integer, View>(3);
        mThumbnailManager = new ThumbnailManager<ZumoFile>(activity, false);

        // Runs for each image the ThumbnailManager finishes; the image view's tag is the view
        // holder, set in getView when the holder is created.
        mImageLoadedDelegate = mThumbnailManager.new OnImageLoadedDelegate() {
			@Override
			public void onImageLoaded(ZumoFile remoteFile, FlexImageView<ZumoFile> imageView, Uri imageUri) {

				 // If we loaded the image - show it.
				PhotoGalleryViewHolder<ZumoFile> photoGalleryViewHolder = (PhotoGalleryViewHolder<ZumoFile>)imageView.getTag();
				if (photoGalleryViewHolder != null) {
					photoGalleryViewHolder.showImage();
				    photoGalleryViewHolder.hideProgressBar();
				}

				// indexOf gives -1 for a file no longer in the list, which matches no position;
				// e.g. with item 4 selected, images for positions 4 or 5 both signal
				// onCurrentImageLoaded.
				int targetView = mRemotePhotos.indexOf(remoteFile);
				int selectedItem = mActivity.getGallery().getSelectedItemPosition();
				if ((targetView == selectedItem) || (targetView == selectedItem+1)) {
					mActivity.getGallery().onCurrentImageLoaded();
				}
			}

        };
        mThumbnailManager.setOnImageLoadedDelegate(mImageLoadedDelegate);
    }

    /**
     * Set photo album based on folder ID.
     */
    public void setPhotoAlbum(long folderId, long selectFileId, String serverId) {
    	// Cleared before the list is replaced so no cached view of the old album survives under
    	// the same position.
    	mViewCache.clear();
    	processFolderPhotoAlbum(folderId, serverId);

    	// If no file ID was passed in, don't bother updating selection.
    	if (selectFileId != Long.MIN_VALUE) {
    		// Runs after processFolderPhotoAlbum because the index lookup searches the newly
    		// loaded list.
    		setGallerySelection(selectFileId, serverId);
    	}

    	notifyDataSetChanged();
    }

    public void setPhotoAlbum(String photoAlbumId, String selectPhotoId, String serverId) {
    	mViewCache.clear();
    	if(photoAlbumId == null) {
    		processAllPhotoAlbums();
    	} else {
    		processPhotoAlbum(photoAlbumId, serverId);
    	}

    	if (selectPhotoId != null) {
    		setGallerySelection(selectPhotoId, serverId);
    	}

    	notifyDataSetChanged();
    }

    private void processPhotoAlbum(String photoAlbumId, String serverId) {
	}

    /**
     * Process the photo album based on the folder ID.
     * @param folderId
     */
    private void processFolderPhotoAlbum(long folderId, String serverId) {
    	try {
    		// Resolves the folder first, then lists its children of the photo category, passing
    		// the enum's ordinal. On RemoteException the list keeps its previous value and only a
    		// log entry is written.
    		ZumoFile remoteFolderFile = mActivity.getZumoService().getFileById(serverId, folderId);
			mRemotePhotos = mActivity.getZumoService().listWithType(remoteFolderFile, FileCategory.Photo.ordinal());
	    	notifyDataSetChanged();
		} catch (RemoteException e) {
			Log.e(TAG, "Error getting the list of photos", e);
		}
    }

    private void processAllPhotoAlbums() {
	}

	@Override
    public synchronized int getCount() {
        if (mRemotePhotos == null) {
            return 0;
        }
        mLastGetCount = mRemotePhotos.size();
        return mLastGetCount;
    }

    public synchronized ZumoFile getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return ((mRemotePhotos == null) || (position >= mRemotePhotos.size()))
            ? null : mRemotePhotos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public synchronized View getView(int position, View convertView,
            ViewGroup parent) {
        PhotoGalleryViewHolder<ZumoFile> viewHolder;
        View view = convertView;

        // The title uses a 1-based position, e.g. position 0 of 12 photos gives "(1 of 12)"; it is
        // set before any cache lookup, so cache hits update it too.
        mActivity.setGalleryCountTitle("(" + (position + 1) + " of " + mRemotePhotos.size() + ")");

        if (convertView == null) {
        	// If it's null, attempt to retrieve from cache.
        	view = mViewCache.get(position);
            if (view == null) {

            	// Cache miss, let's create it again!
            	viewHolder = new PhotoGalleryViewHolder<ZumoFile>(mActivity);
            	viewHolder.getImage().setTag(viewHolder);
            	view = viewHolder.getView();
            }
            else {
            	// There's a valid view here - make sure to show the view.
            	viewHolder = (PhotoGalleryViewHolder<ZumoFile>)view.getTag();

            	// A cached view returns early and skips populateItemView, so no new load is
            	// requested; if its image is already visible the gallery is told here instead of
            	// by the delegate.
            	if(viewHolder.getImage().getVisibility() == View.VISIBLE){
            		mActivity.getGallery().onCurrentImageLoaded();
            	}

            	return view;
            }
        }
        else {
        	// This convertView already exists.
            viewHolder = (PhotoGalleryViewHolder<ZumoFile>)convertView.getTag();
            view = convertView;
            // The recycled view now shows this position, so any older cache entry for it is
            // dropped before the put below.
            mViewCache.invalidate(position);
        }

        mViewCache.put(position, view);

        // Skips binding when the list size changed since getCount, since the widget's positions
        // may not match the list any more.
        if ((position >= mRemotePhotos.size()) || (mLastGetCount != mRemotePhotos.size())) {
            Log.w(TAG, "The near impossible has occurred: mLastGetCount = " + mLastGetCount
                    + " mRemotePhotos.size() = " + mRemotePhotos.size());
        }
        else {
        	populateItemView(position, viewHolder);
        }

        return view;
    }

    /**
     * Requests the shown photo, then warms the preview cache for its neighbours; e.g. position 3
     * of 10 prefetches 4 and 2, position 0 only 1, and neighbours whose preview is cached are
     * skipped.
     */
    private void populateItemView(int position, PhotoGalleryViewHolder<ZumoFile> viewHolder) {
    	if ((mRemotePhotos != null) && (position < mRemotePhotos.size())) {
            ZumoFile photo = mRemotePhotos.get(position);

            // Request the image for the gallery.
            mThumbnailManager.requestThumbnail(photo, viewHolder.getImage());

            try {
            	// Check to see if the next item exists.
            	if (position + 1 < mRemotePhotos.size()) {
            		ZumoFile photoToBeLoaded = mRemotePhotos.get(position+1);
            		if(!photoToBeLoaded.isPreviewCached()) {
	            		// Download the next file (to cache it).
	            		mActivity.getZumoService().getFixedThumbnailForFile(photoToBeLoaded, false, null);
            		}
            	}

            	// Check to see if the previous item exists.
            	if (position - 1 >= 0) {
            		ZumoFile photoToBeLoaded = mRemotePhotos.get(position-1);
            		if(!photoToBeLoaded.isPreviewCached()) {
	            		// Download the previous file (to cache it).
	            		mActivity.getZumoService().getFixedThumbnailForFile(photoToBeLoaded, false, null);
            		}
            	}
            }
            catch (Exception e) {
            	// A failed prefetch is only logged; the main thumbnail request has already been
            	// made.
            	Log.i(TAG, "Error trying to download the next photo", e);
            }
        }
    }

    private boolean previewPhotoIsCached(ZumoFile photo) {
    	return photo.isFileCached();
    }

    public int getPhotoIndex(ZumoFile photo) {
        // Matching goes through indexOf, so it depends on ZumoFile.equals; -1 means no list or no
        // match.
        return (mRemotePhotos == null) ? -1 : mRemotePhotos.indexOf(photo);
    }

    public void setGallerySelection(long fileId, String serverId) {
    	ZumoFile remoteZumoFile = null;

    	// A failed lookup is logged and leaves the selection unchanged, as does a file that is not
    	// in the current list.
    	try {
    		remoteZumoFile = mActivity.getZumoService().getFileById(serverId, fileId);
    	} catch(Exception e) {
    		Log.w(TAG, "Could not find file by serverId="+serverId+", fileId="+fileId, e);
    	}
    	if (remoteZumoFile != null){
    		int index = getPhotoIndex(remoteZumoFile);
    		if(index >= 0) {
	    		mActivity.getGallery().setSelection(index, false);
    		}
    	}
    }

    public void setGallerySelection(String photoId, String serverId) {
    	if(photoId != null) {
	    	ZumoFile remoteZumoFile = null;

	    	try {
	    		// A non-numeric photoId makes Long.valueOf throw, which this catch also handles by
	    		// logging.
	    		remoteZumoFile = mActivity.getZumoService().getFileById(serverId, Long.valueOf(photoId));
	    	} catch(Exception e) {
	    		Log.w(TAG, "Could not find file by serverId="+serverId+", fileId="+photoId, e);
	    	}
	    	if (remoteZumoFile != null){
	    		int index = getPhotoIndex(remoteZumoFile);
	    		if(index >= 0) {
		    		mActivity.getGallery().setSelection(index, false);
	    		}
	    	}
    	}
    }
}
