/*
 * Tracks which image views are waiting for which file's thumbnail, asks a remote service to
 * produce thumbnail files and shows the decoded images when the service calls back.
 * requestThumbnail keys each file by server id and file id and checks a per-instance cache of
 * known thumbnail URIs first. Otherwise it groups views under the key in the requests map and
 * sends one service request per new key, passing this object as the callback. onThumbnailDidFinish
 * records the URI, decodes the file and hands the image to the waiting views through displayImage,
 * which posts to the UI thread. cancelRequest drops a view and cancels the service request once no
 * view for that key remains.
 */
package com.elrador.droid.views.thumbnails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.app.RunnableManager;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoServiceFixedThumbnailCallback;
import com.elrador.droid.utils.URIHelper;
import com.elrador.utils.LRUCache;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends the service callback stub so the manager itself can be handed to the service as the
 * receiver of finished and cancelled notifications.
 */
@SuppressWarnings("rawtypes")
public class ThumbnailManager<T extends ZumoIdentifiable> extends IZumoServiceFixedThumbnailCallback.Stub {

    private static final String TAG = ThumbnailManager.class.getSimpleName();

    private Activity activity;
    private ZumoServiceHandler serviceHandler;
    /**
     * Optional; when set it is called on the UI thread after a view's drawable has been replaced.
     */
    private ThumbnailManager<T>.OnImageLoadedDelegate imageLoadedDelegate;
    /**
     * Sent with every service request and cancel, and also decides whether the shared drawable
     * cache is used at all.
     */
    private boolean lowResThumbs;
    /**
     * Static, so it is shared by every manager; keyed by the thumbnail's file path and only ever
     * filled with low-res drawables.
     */
    private static LRUCache<String, Drawable> drawableCache = new LRUCache<String, Drawable>(50);

    /**
     * A key is present while a service request for it is outstanding. The outer map is concurrent
     * so contains and the early check in onThumbnailDidFinish can read it without the lock, but
     * the inner HashSets are plain and are only changed inside synchronized methods.
     */
    private Map<MapKey, Set<FlexImageView<T>>> requests = new ConcurrentHashMap<MapKey, Set<FlexImageView<T>>>();
    /**
     * Remembers URIs the service has already produced, so a later request for the same file skips
     * the service entirely.
     */
    private LRUCache<MapKey, Uri> thumbPathCache = new LRUCache<MapKey, Uri>(200);

    /**
     * The activity doubles as the service handler; the caller picks the thumbnail resolution.
     */
    public ThumbnailManager(ZumoActivity activity, boolean lowResThumbs) {
        this.activity = activity;
        this.serviceHandler = activity;
        this.lowResThumbs = lowResThumbs;
    }

    /**
     * List screens always use low-res thumbnails.
     */
    public ThumbnailManager(ZumoListActivity activity) {
        this.activity = activity;
        this.serviceHandler = activity;
        this.lowResThumbs = true;
    }

    /**
     * The lowResThumbs parameter shadows the field; this call's value is what decides whether the
     * decoded drawable goes through the shared cache.
     */
    @Override
    public void onThumbnailDidFinish(String serverId, long fileId, boolean lowResThumbs, Uri thumbnailUri) {
        MapKey key = getKey(serverId, fileId);
        // Only local file uris can be loaded
        if ( key == null || thumbnailUri == null || !URIHelper.isFile(thumbnailUri) ) {
            String error = "Invalid thumbnail, can't load, File=" + key + ", path=" + thumbnailUri;
            Log.w(TAG, error);
            return;
        }
        // The URI is cached even when no view is waiting any more, so a later request for the same
        // file is served from the file without asking the service.
        synchronized (this) {
            // Store thumbnailUri into the cache
            thumbPathCache.put(key, thumbnailUri);
        }
        // Check to see if the thumbnail is currently still being requested
        if (!requests.containsKey(key)) {
            Log.w(TAG, "Our thumbnail request is no longer present...");
            return;
        }
        Log.d(TAG, "Thumbnail Finished for File=" + key + ", Path=" + thumbnailUri);
        // Decoding runs outside the lock so a slow decode does not block request or cancel calls;
        // the view set is therefore read again under the lock afterwards, since views may have
        // joined or left meanwhile.
        Drawable drawable = loadDrawable(key, thumbnailUri, lowResThumbs);

        // The drawable wasn't null!  So lets set it
        if (drawable != null) {
            Set<FlexImageView<T>> images;
            synchronized (this) {
                images = requests.get(key);
                if (images != null) {
                    for (FlexImageView<T> image : images) {
                        displayImage(key, image, drawable, thumbnailUri);
                    }
                    // The key is removed only after every waiting view has been given the
                    // drawable, so a request arriving before this point joins the set instead of
                    // sending a new one.
                    requests.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be decoded or decoding runs out of memory; the
     * OutOfMemoryError is caught so one oversized thumbnail does not end the process.
     */
    private static Drawable loadDrawable(MapKey key, final Uri path, boolean lowResThumbs) {
        // Try loading the drawable from the cache first, if we can't, decode from the file
        Drawable drawable = getDrawableFromCache(path, lowResThumbs);
        if ( drawable == null ) {
            Log.d(TAG, "Thumbnail isn't in cache, need to decode for file " + key );
            File thumbFile = new File(path.getPath());
            if (thumbFile != null && thumbFile.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getPath());
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(bitmap);
                        storeDrawableInCache(path, drawable, lowResThumbs);
                    }
                } catch( OutOfMemoryError e ) {
                    Log.e(TAG, "Failed to decode file... we're out of memory!");
                }
            }
        }
        return drawable;
    }

    /**
     * Views can be reused for another file, so the view's current file is compared with the
     * request key both now and again on the UI thread, because it may change between posting and
     * running; a mismatch is only logged and the view is left as it is.
     */
    private synchronized void displayImage(MapKey key, final FlexImageView<T> image, final Drawable drawable, final Uri path) {
        if (image == null || key == null) {
            // Without an image or a key we can't verify the image, so skip it.
            return;
        }
        final MapKey imgKey = getKey(image.getFile());
        if (!key.equals(imgKey)) {
            Log.w(TAG, "Files don't match! Req=" + key + " Img=" + imgKey);
        } else {
            final MapKey request = key;
            activity.runOnUiThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                        final MapKey imgKey = getKey(image.getFile());
                        if (!request.equals(imgKey)) {
                            Log.w(TAG, "Files don't match! Req=" + request + " Img=" + imgKey);
                        } else {
                            Log.d(TAG, "Setting thumbnail for File=" + imgKey);
                            image.setImageDrawable(drawable);
                            if (imageLoadedDelegate != null) {
                                imageLoadedDelegate.onImageLoaded(image.getFile(), image, path);
                            }
                        }
                }
            });
        }
    }

    /**
     * Always returns null for high-res lookups, which forces a fresh decode each time.
     */
    private static Drawable getDrawableFromCache(Uri path, boolean lowResThumbs) {
        Drawable drawable = null;
        if (path != null && lowResThumbs) {
            synchronized (drawableCache) {
                drawable = drawableCache.get(path.getPath());
            }
        }
        return drawable;
    }

    /**
     * Mirrors the lookup rule: only low-res drawables with a path are stored; the returned flag is
     * ignored by the callers shown.
     */
    private static boolean storeDrawableInCache(Uri path, Drawable drawable, boolean lowResThumbs) {
        boolean stored = false;
        if (path != null && drawable != null && lowResThumbs) {
            synchronized (drawableCache) {
                drawableCache.put(path.getPath(), drawable);
            }
            stored = true;
        }
        return stored;
    }

    /**
     * Affects every manager; thumbPathCache is untouched, so the next request for a known file
     * decodes it from disk again.
     */
    public static void clearDrawableCache() {
        drawableCache.clear();
    }

    /**
     * Only logged; the requests entry for the key stays in place.
     */
    @Override
    public void onThumbnailCancelled(String serverId, long fileId, boolean lowResThumbs) {
        Log.d(TAG, "Thumbnail Cancelled, File=" + getKey(serverId, fileId));
    }

    /**
     * Iterates over a copy because cancelRequest(image) removes views from the live set. For a set
     * of two matching views A and B, A is simply removed (size 2), then B is the last one, so the
     * service request is cancelled and the key removed. Views whose file has since changed are
     * skipped, leaving their entry behind.
     */
    private synchronized void cancelRequest(MapKey key) {
        Set<FlexImageView<T>> images = requests.get(key);
        if (key != null && images != null) {
            for (FlexImageView<T> image : new HashSet<FlexImageView<T>>(images)) {
                final MapKey imgKey = getKey(image.getFile());
                // If we found the image, and it matches, lets cancel it
                if (key.equals(imgKey)) {
                    cancelRequest(image);
                }
            }
        }
    }

    /**
     * Removes one view from its file's waiting set; only when it is the last view is the service
     * told to cancel.
     */
    @SuppressWarnings({ "unchecked", "null" })
    public synchronized void cancelRequest(FlexImageView<T> image) {
        if (image == null || image.getFile() == null) {
            // Don't allow nulls in the set!
            return;
        }
        T file = image.getFile();
        MapKey key = getKey(file);
        Set<FlexImageView<T>> images = requests.get(key);
        if (images == null || !images.contains(image)) {
            // Nothing to remove!
            return;
        }
        // We have found something to cancel, lets do so
        if (images.size() > 1) {
            images.remove(image);
        } else {
            // Ok, its the last view, lets cancel it...
            try {
                Log.d(TAG, "Cancelling Thumb for File=" + key);
                // The first matching instanceof branch wins, so ZumoFile serves as the fallback
                // for any file that is none of the earlier types.
                if (file instanceof ZumoCombinedAggregate) {
                    serviceHandler.getZumoService().cancelFixedThumbnailForCombinedAggregate((ZumoCombinedAggregate) file, lowResThumbs);
                } else if (file instanceof ZumoPhoto) {
                    serviceHandler.getZumoService().cancelFixedThumbnailForPhoto((ZumoPhoto) file, lowResThumbs);
                } else if (file instanceof ZumoSong) {
                    serviceHandler.getZumoService().cancelFixedThumbnailForSong((ZumoSong) file, lowResThumbs);
                } else if (file instanceof ZumoVideo) {
                    serviceHandler.getZumoService().cancelFixedThumbnailForVideo((ZumoVideo) file, lowResThumbs);
                } else if (file instanceof ZumoFile) {
                    serviceHandler.getZumoService().cancelFixedThumbnailForFile((ZumoFile) file, lowResThumbs);
                } else {
                    // For unrecognised types the view and key stay in requests.
                    return; // Nothing to cancel
                }
                // The key is removed only after the service call returns; if it throws, the entry
                // and its last view remain.
                requests.remove(key);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to cancel thumbnail for file: " + file);
            } catch (Exception  e) {
                Log.w(TAG, "Serious Error in failing to cancel thumbnail for file: " + file);
            }
        }
    }

    /**
     * The file is assigned to the view before anything else so the key checks in displayImage
     * compare against this file; a request still pending for the view's previous file is not
     * cancelled here.
     */
    public synchronized void requestThumbnail(T file, final FlexImageView<T> image) {
        try {
            final MapKey key = getKey(file);
            Log.d(TAG, "Requesting Thumb for File=" + key);
            image.setFile(file);

            // A hit means the service has already produced this thumbnail.
            final Uri cachedPath = thumbPathCache.get(key);
            if ( cachedPath != null ) {
                Drawable cachedImage = getDrawableFromCache(cachedPath, lowResThumbs);
                if ( cachedImage == null ) {
                    // Decoding from disk is pushed off the calling thread; displayImage then posts
                    // the result to the UI thread.
                    RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            Drawable drawable = loadDrawable(key, cachedPath, lowResThumbs);
                            displayImage(key, image, drawable, cachedPath);
                        }
                    });
                } else {
                    displayImage(key, image, cachedImage, cachedPath);
                }
            } else {
                // Only the first view for a key triggers a service call: with two views requesting
                // (s, 7), the first creates the set and sends the request, the second is just
                // added, and the callback fills both.
                boolean newRequest = false;
                // We haven't seen this file before, so lets request the thumbnail
                Set<FlexImageView<T>> value = requests.get(key);
                if (value == null) {
                    // We haven't seen this request before, lets make a new set
                    value = new HashSet<FlexImageView<T>>();
                    requests.put(key, value);
                    newRequest = true;
                }
                value.add(image);
                if (newRequest) {
                    boolean sent = false;
                    try {
                        // This is a new request, lets send the file
                        if (file instanceof ZumoCombinedAggregate) {
                            serviceHandler.getZumoService().getFixedThumbnailForCombinedAggregate((ZumoCombinedAggregate) file, lowResThumbs, this);
                        } else if (file instanceof ZumoPhoto) {
                            serviceHandler.getZumoService().getFixedThumbnailForPhoto((ZumoPhoto) file, lowResThumbs, this);
                        } else if (file instanceof ZumoSong) {
                            serviceHandler.getZumoService().getFixedThumbnailForSong((ZumoSong) file, lowResThumbs, this);
                        } else if (file instanceof ZumoVideo) {
                            serviceHandler.getZumoService().getFixedThumbnailForVideo((ZumoVideo) file, lowResThumbs, this);
                        } else if (file instanceof ZumoFile) {
                            serviceHandler.getZumoService().getFixedThumbnailForFile((ZumoFile) file, lowResThumbs, this);
                        }
                        sent = true;
                    } finally {
                        // If the service call threw, the freshly added entry is dropped so the
                        // next request for this file sends again; the exception itself is then
                        // logged by the outer catch.
                        if (!sent) {
                            requests.remove(key);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed to get thumbnail for file: " + file, e);
        } catch (Exception e) {
            Log.w(TAG, "Serious Error in failing to get thumbnail for file: " + file);
        }
    }

    /**
     * True while a service request for the file is outstanding. A null file gives a null key,
     * which ConcurrentHashMap rejects with a NullPointerException.
     */
    public boolean contains(T file) {
        MapKey key = getKey(file);
        return requests.containsKey(key);
    }

    private MapKey getKey(T file) {
        return (file == null) ? null : new MapKey(file.getServerId(), file.getFileId());
    }

    private MapKey getKey(String serverId, long fileId) {
        return new MapKey(serverId, fileId);
    }

    /**
     * Only forgets local bookkeeping; nothing is cancelled at the service, and later callbacks for
     * these keys find no entry and return after caching the URI.
     */
    public synchronized void clearAllThumbnailRequests() {
        Log.d(TAG,"Clearing all thumbnail requests");
        requests.clear();
    }

    /**
     * Cancels each key at the service, then clears whatever is left in finally, even if a cancel
     * threw. Iterating the live key set while keys are removed is allowed because
     * ConcurrentHashMap iterators are weakly consistent.
     */
    public synchronized void stopAllThumbnailRequests() {
        Log.d(TAG,"Stopping all thumbnail requests");
        try {
            Set<MapKey> files = getAllRequests();
            for ( MapKey file : files ) {
                cancelRequest(file);
            }
        } finally {
            clearAllThumbnailRequests();
        }
    }

    // TODO Return T rather than MapKey
    private Set<MapKey> getAllRequests() {
        // A live view of the map's keys, not a copy.
        return requests.keySet();
    }

    public void setOnImageLoadedDelegate(ThumbnailManager<T>.OnImageLoadedDelegate delegate) {
        this.imageLoadedDelegate = delegate;
    }

    /**
     * Non-static inner class so T is bound to the owning manager; instances are created through a
     * manager reference.
     */
    public abstract class OnImageLoadedDelegate {
        public abstract void onImageLoaded(T obj, FlexImageView<T> image, Uri uri);
    }

    /**
     * Value key that treats two files as the same when both server id and file id match, whatever
     * their concrete type.
     */
    private static class MapKey implements ZumoIdentifiable {

        private String serverId;
        private long fileId;

        public MapKey(String serverId, long fileId) {
            this.serverId = serverId;
            this.fileId = fileId;
        }

        @Override
        public String getServerId() {
            return serverId;
        }

        @Override
        public long getFileId() {
            return fileId;
        }

        @Override
        public String toString() {
            return "(" + getServerId() + ", " + getFileId() + ")";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            // Folds the 64-bit fileId into an int by xoring its halves; for fileId 5 this gives 31
            // + 5 = 36, then 31 * 36 = 1116 plus the serverId hash.
            int result = prime + (int) (fileId ^ (fileId >>> 32));
            result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (this == obj) {
                result = true;
            } else if (obj == null) {
                result = false;
            } else if (!(obj instanceof MapKey)) {
                result = false;
            } else {
                MapKey other = (MapKey) obj;
                if (fileId != other.fileId) {
                    result = false;
                } else if (serverId == null) {
                    result = (other.serverId == null);
                } else {
                    result = serverId.equals(other.serverId);
                }
            }

            return result;
        }
    }
}
