/*
 * Fills a photo grid for a ZumoActivity. setPhotoAlbum loads either one album's photos or all
 * photos, starts album updates through PhotoAlbum.updateIfNecessary with a
 * PhotoAlbumRequestHandler, and counts pending updates to drive the activity's indeterminate
 * progress bar and, when the list is empty, a progress dialog. getView binds each cell through a
 * view holder: a drawable-cache hit is shown directly, otherwise a thumbnail download goes through
 * TransferManager, and its ImageRequestHandler decodes the file, caches the drawable and applies
 * it on the UI thread only if the cell still waits for that file. A load generation number lets
 * handlers from an earlier load leave the current list and count alone.
 */
package com.elrador.droid.adapters.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrador.api.R;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.utils.SoftDrawableCache;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferManager;

import java.io.File;
import java.util.List;

public class PhotoGridAdapter
    extends BaseAdapter
{
    private static final String TAG = PhotoGridAdapter.class.getSimpleName();

    /**
     * Every cell uses the same layout, so there is exactly one view type.
     */
    private static final int ITEM_VIEW_TYPE_PHOTO = 0;
    private static final int ITEM_VIEW_TYPE_COUNT = 1;

    private ZumoActivity activity;
    private LayoutInflater mLayoutInflater;
    /**
     * Shared decoded thumbnails keyed by file id plus the thumbnail key; checked before any
     * download.
     */
    private SoftDrawableCache mDrawableCache;

    private List<RemoteFile> mRemotePhotos;
    private PhotoAlbum mRemotePhotoAlbum;
    /**
     * Album updates still pending for the current load; the progress bar is hidden when a
     * finishing handler brings it to zero or below.
     */
    private Integer mProgressShownCount;

    /**
     * Raised each time the count is cleared for a new load, so updates of an earlier load are known.
     */
    private volatile int mLoadGeneration;

    /**
     * List size recorded by getCount; populateItemView skips binding when the current size
     * differs.
     */
    private int mLastGetCount;

    public PhotoGridAdapter(ZumoActivity activity) {
        this.activity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        mDrawableCache = SoftDrawableCache.getInstance();

        mProgressShownCount = 0;
    }

    public void setPhotoAlbum(String photoAlbumId, String serverId) {
        if(photoAlbumId == null) {
            processAllPhotoAlbums();
        } else {
            processPhotoAlbum(photoAlbumId, serverId);
        }
    }

    private void processPhotoAlbum(String photoAlbumId, String serverId) {
        // The list is set and observers notified before the update starts, so photos already known
        // show at once.
        mRemotePhotoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);
        mRemotePhotos = mRemotePhotoAlbum.getPhotos();
        notifyDataSetChanged();

        // Must come before the handler is built: the handler records mLoadGeneration when
        // constructed, so clearing first gives it the new generation.
        clearProgressShownCount();
        
        PhotoAlbumRequestHandler handler =
            new PhotoAlbumRequestHandler(mRemotePhotoAlbum, false);
        boolean isUpdating = mRemotePhotoAlbum.updateIfNecessary(handler);
        
        // A true result counts one pending update and turns on the activity's spinner.
        if (isUpdating) {
            incrementProgressShownCount();
            activity.setProgressBarIndeterminateVisibility(true);
            
            // The blocking dialog appears only when there is nothing to show yet; the handler is
            // marked so that it dismisses the dialog when it finishes.
            if (mRemotePhotos.size() == 0) {
                DialogManager.setMessage(activity, R.string.dialog_photo_album_load_message);
                DialogManager.showDialog(activity, DialogManager.DialogType.PROGRESS);
                handler.setDialogShown(true);
            }
        }
    }

    private void processAllPhotoAlbums() {
        // All-photos mode has no single album; each updating album's handler is built with
        // addPhotos true, so its photos are appended to this list.
        mRemotePhotoAlbum = null;
        mRemotePhotos = PhotoAlbum.getAllPhotos();
        notifyDataSetChanged();

        List<PhotoAlbum> photoAlbumList = PhotoAlbum.getAllPhotoAlbums();

        clearProgressShownCount();
        
        boolean dialogAlreadyShown = false;
        for (PhotoAlbum photoAlbum : photoAlbumList) {
            RemoteFile file = photoAlbum.getRemoteFile();
            
            // Only update albums that have no known children yet.
            if ((file == null) || (file.getNumChildren() <= 0L)) {
                PhotoAlbumRequestHandler handler =
                    new PhotoAlbumRequestHandler(photoAlbum, true);
                boolean isUpdating = photoAlbum.updateIfNecessary(handler);

                if (isUpdating) {
                    incrementProgressShownCount();
                    activity.setProgressBarIndeterminateVisibility(true);
                    
                    // Several albums may start updating, but only the first shows the dialog and
                    // owns its dismissal; e.g. three updating albums on an empty list give a count
                    // of 3 and one dialog.
                    if (mRemotePhotos.size() == 0  && !dialogAlreadyShown) {
                        DialogManager.setMessage(activity,
                            R.string.dialog_photo_album_load_message);
                        DialogManager.showDialog(activity, DialogManager.DialogType.PROGRESS);
                        handler.setDialogShown(true);
                        dialogAlreadyShown = true;
                    }
                }
            }
        }
    }

    
    public synchronized int getCount() {
        if (mRemotePhotos == null) {
            return 0;
        }
        mLastGetCount = mRemotePhotos.size();
        return mLastGetCount;
    }

    public synchronized RemoteFile getItem(int position) {
        return ((mRemotePhotos == null) || (position >= mRemotePhotos.size()))
            ? null : mRemotePhotos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
            ViewGroup parent) {
        PhotoGridViewHolder photoGridHolder;
        View view = convertView;

        // New cells are inflated and keep their holder in the view tag; recycled cells take the
        // holder back from that tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.photo_grid_item, null);
            photoGridHolder = createViewHolder(view);
            view.setTag(photoGridHolder);
        }
        else {
            photoGridHolder = (PhotoGridViewHolder) view.getTag();
        }

        populateItemView(position, photoGridHolder);

        return view;
    }

    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_PHOTO;
    }

    private PhotoGridViewHolder createViewHolder(View v) {
        PhotoGridViewHolder photoGridHolder =
            new PhotoGridViewHolder(
                (ImageView) v.findViewById(R.id.photo_grid_image),
                (ProgressBar) v.findViewById(R.id.photo_grid_progress));

        return photoGridHolder;
    }

    private synchronized void populateItemView(int position, PhotoGridViewHolder viewHolder) {
        // Runs under the adapter lock, the same lock PhotoAlbumRequestHandler.run holds while
        // changing the list, and skips binding if the size differs from the last getCount.
        if ((position >= mRemotePhotos.size()) || (mLastGetCount != mRemotePhotos.size())) {
            Log.w(TAG, "The near impossible has occurred: mLastGetCount = " + mLastGetCount
                    + " mRemotePhotos.size() = " + mRemotePhotos.size());
        }
        else {
            RemoteFile photo = mRemotePhotos.get(position);

            Drawable drawable = mDrawableCache.get(photo.getId(), ZDConstants.THUMBNAIL_KEY);

            if (drawable != null) {
                // Clearing the pending file makes any download still running for this recycled
                // cell ignore its result.
                viewHolder.mPendingFile = null;
                viewHolder.setPhotoImageDrawable(drawable);
                viewHolder.setProgressVisibility(View.GONE);
                viewHolder.setPhotoVisibility(View.VISIBLE);
            }
            else {
                // Without a decoded drawable, a thumbnail already on disk shows the (empty) photo
                // view rather than the progress bar, since its decode should follow quickly.
                if (thumbnailPhotoIsCached(photo)) {
                    viewHolder.setProgressVisibility(View.GONE);
                    viewHolder.setPhotoVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.setPhotoVisibility(View.GONE);
                    viewHolder.setProgressVisibility(View.VISIBLE);
                }

                // Removes the recycled cell's previous picture before the new one is fetched.
                viewHolder.setPhotoImageDrawable(null);
                getThumbnailPhotoAsync(photo, viewHolder);
            }
        }
    }

    private boolean thumbnailPhotoIsCached(RemoteFile photo) {
        CachedFile cachedFile = CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
        return cachedFile.isCached();
    }

    private void getThumbnailPhotoAsync(RemoteFile photo, PhotoGridViewHolder viewHolder) {
        CachedFile cachedFile = CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
        // Set before the download starts so the handler can later check that this cell still waits
        // for this file.
        viewHolder.mPendingFile = cachedFile;

        TransferManager.getDefaultInstance().downloadFile(
            cachedFile, TransferManager.TransferRequestType.UI, new ImageRequestHandler(cachedFile, viewHolder));
    }

    private class PhotoGridViewHolder {
        private ImageView mPhotoImageView;
        private ProgressBar mProgressBar;
        /**
         * The thumbnail this cell waits for; results are applied only when this reference still
         * matches the handler's own file.
         */
        private CachedFile mPendingFile;

        public PhotoGridViewHolder(ImageView photoImageView, ProgressBar progressBar) {
            mPhotoImageView = photoImageView;
            mProgressBar = progressBar;
        }

        public synchronized Drawable getPhotoImageDrawable() {
            return mPhotoImageView.getDrawable();
        }

        public synchronized void setPhotoImageDrawable(Drawable drawable) {
            mPhotoImageView.setImageDrawable(drawable);
        }

        public synchronized void setPhotoVisibility(int visibility) {
            mPhotoImageView.setVisibility(visibility);
        }

        public synchronized void setProgressVisibility(int visibility) {
            mProgressBar.setVisibility(visibility);
        }

        public synchronized void invalidatePhotoImageView() {
            mPhotoImageView.invalidate();
        }
    }

    /**
     * Listener for an album update: on success it merges the album's photos into the list, and in
     * every case it lowers the pending count and closes the dialog it owns.
     */
    protected class PhotoAlbumRequestHandler
        implements SyncTask.SyncTaskListener, Runnable
    {
        private boolean mDialogShown;
        private PhotoAlbum mPhotoAlbum;
        private boolean mAddPhotos;
        /**
         * Taken from mLoadGeneration when the handler is built; a different value later means a
         * newer load has started.
         */
        private final int mGeneration = mLoadGeneration;
        /**
         * Set only by finishWithoutUpdate so a failure followed by a cancel callback lowers the
         * count once.
         */
        private boolean mFinished;

        PhotoAlbumRequestHandler(PhotoAlbum photoAlbum, boolean addPhotos) {
            mPhotoAlbum = photoAlbum;
            mAddPhotos = addPhotos;
        }

        public boolean getDialogShown() {
            return mDialogShown;
        }

        public void setDialogShown(boolean value) {
            mDialogShown = value;
        }

        public void run() {
            if (mPhotoAlbum != null) {
                synchronized (PhotoGridAdapter.this) {
                    // In all-albums mode photos are appended. Otherwise the list is replaced with
                    // the album's current photos.
                    // An update of an earlier load leaves the list to the current load.
                    if (mAddPhotos && (mGeneration == mLoadGeneration)) {
                        mRemotePhotos.addAll(mPhotoAlbum.getPhotos());
                    }
                    else if (!mAddPhotos && (mGeneration == mLoadGeneration)) {
                        Log.w(TAG, "Reinitializing/clearing photo list of size: " +
                            mRemotePhotos.size());
                        mRemotePhotos = mPhotoAlbum.getPhotos();
                    }

                    // notifyDataSetChanged and view changes are posted to the UI thread. E.g. with
                    // a count of 2, the first finished update drops it to 1 and keeps the spinner;
                    // the second drops it to 0 and hides it.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (PhotoGridAdapter.this) {
                                notifyDataSetChanged();

                                // Updates of an earlier load are not counted, because
                                // clearProgressShownCount reset the count for them.
                                if (((mGeneration == mLoadGeneration)
                                        ? decrementProgressShownCount()
                                        : getProgressShownCount()) <= 0) {
                                    activity.setProgressBarIndeterminateVisibility(false);
                                }

                                // Only the handler that showed the dialog dismisses it.
                                if (getDialogShown()) {
                                    DialogManager.dismissDialog(
                                        activity, DialogManager.DialogType.PROGRESS);
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onTaskDidFinish(SyncTask task, boolean success) {
            // Failed or cancelled tasks leave the list untouched but still end the progress display.
            if (success) {
                // Success applies the photos synchronously on the thread delivering the callback;
                // run itself posts the UI work.
                run();
            }
            else {
                finishWithoutUpdate();
            }
        }

        @Override
        public void onTaskWasCancelled(SyncTask task) {
            finishWithoutUpdate();
        }

        private void finishWithoutUpdate() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (PhotoGridAdapter.this) {
                        if (mFinished) {
                            return;
                        }
                        mFinished = true;
                        // Same count rule as in run: a handler from an earlier load only reads the
                        // count, so it cannot lower the current load's count.
                        if (((mGeneration == mLoadGeneration)
                                ? decrementProgressShownCount()
                                : getProgressShownCount()) <= 0) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                        if (getDialogShown()) {
                            DialogManager.dismissDialog(
                                activity, DialogManager.DialogType.PROGRESS);
                        }
                    }
                }
            });
        }
    }

    /**
     * Download listener for one cell's thumbnail: decodes the downloaded file, stores the drawable
     * in the shared cache and shows it if the cell has not been rebound meanwhile.
     */
    protected class ImageRequestHandler
        implements SyncTask.SyncTaskListener, Runnable
    {
        private CachedFile mCachedFile;
        private PhotoGridViewHolder mViewHolder;

        public ImageRequestHandler(CachedFile cachedFile, PhotoGridViewHolder viewHolder) {
            mCachedFile = cachedFile;
            mViewHolder = viewHolder;
        }

        public void run() {
            // A missing cache path or an undecodable file leaves the drawable null; the cell then
            // gets no picture but its progress bar is still hidden.
            BitmapDrawable drawable = null;
            File file = mCachedFile.getCachePath();
            if (file != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    drawable = new BitmapDrawable(bitmap);
                }
            }

            if (drawable != null) {
                mDrawableCache.put(
                    mCachedFile.getLocalFileId(), ZDConstants.THUMBNAIL_KEY, drawable);
            }

            final Drawable threadDrawable = drawable;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Reference comparison: a cell rebound to another photo holds a different
                    // CachedFile, so this result is dropped.
                    if (mViewHolder.mPendingFile == mCachedFile) {
                        setPhotoImageDrawable(threadDrawable);
                    }
                }
            });
        }

        public void setPhotoImageDrawable(Drawable drawable) {
            mViewHolder.setPhotoImageDrawable(drawable);
            mViewHolder.setProgressVisibility(View.GONE);
            mViewHolder.setPhotoVisibility(View.VISIBLE);
            mViewHolder.invalidatePhotoImageView();
        }

        @Override
        public void onTaskDidFinish(SyncTask task, boolean success) {
            // A failed or cancelled download leaves the cell as populateItemView set it, with its
            // progress bar or empty photo view.
            if (success) {
                run();
            }
        }

        @Override
        public void onTaskWasCancelled(SyncTask task) {
            // Noop
        }
    }

    private void clearProgressShownCount() {
        // The generation is raised before the count is reset, so older handlers stop decrementing.
        // E.g. load A starts two updates, load B resets and starts one (count 1); A's handler then
        // only reads 1 and leaves the spinner on.
        mLoadGeneration++;
        synchronized(mProgressShownCount) {
            mProgressShownCount = 0;
        }
    }

	private int getProgressShownCount() {
        synchronized(mProgressShownCount) {
            return mProgressShownCount;
        }
    }

    private int incrementProgressShownCount() {
        synchronized(mProgressShownCount) {
            return ++mProgressShownCount;
        }
    }

    private int decrementProgressShownCount() {
        synchronized(mProgressShownCount) {
            return --mProgressShownCount;
        }
    }

    /**
     * Draws the small spinner drawable over the cell's current picture; both drawables must be
     * BitmapDrawables for the casts to succeed.
     */
    protected void overlayThumbnailSpinner(PhotoGridViewHolder viewHolder) {
        BitmapDrawable overlayDrawable = overlayBitmapDrawable(
            (BitmapDrawable)activity.getResources().
            getDrawable(R.drawable.photo_spinner_small),
            (BitmapDrawable)viewHolder.getPhotoImageDrawable());
        viewHolder.setPhotoImageDrawable(overlayDrawable);
    }

    /**
     * If either drawable is null the other is returned unchanged, so two nulls give null.
     */
    private BitmapDrawable overlayBitmapDrawable(BitmapDrawable src, BitmapDrawable dst) {
        BitmapDrawable newDrawable = null;

        if (src == null) {
            newDrawable = dst;
        }
        else if (dst == null) {
            newDrawable = src;
        }
        else {
            Bitmap srcBitmap = src.getBitmap();
            Bitmap dstBitmap = dst.getBitmap();

            Bitmap newBitmap = overlayBitmap(srcBitmap, dstBitmap);
            newDrawable = new BitmapDrawable(newBitmap);
        }

        return newDrawable;
    }

    /**
     * The result takes dst's size and config; dst is drawn at the origin and src on top of it at
     * the origin, so a larger src is clipped to dst's bounds.
     */
    private Bitmap overlayBitmap(Bitmap src, Bitmap dst) {
        Bitmap newBitmap = null;

        if (src == null) {
            newBitmap = dst;
        }
        else if (dst == null) {
            newBitmap = src;
        }
        else {
            newBitmap = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), dst.getConfig());

            Canvas canvas = new Canvas(newBitmap);

            canvas.drawBitmap(dst, new Matrix(), null);
            canvas.drawBitmap(src, new Matrix(), null);
        }

        return newBitmap;
    }
}
