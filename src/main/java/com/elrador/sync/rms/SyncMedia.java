package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.sync.SyncResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Syncs media rows for one server. Deleted items are removed, items whose file id already has a
 * row are updated by row id, and the rest are inserted.
 */
public abstract class SyncMedia<T extends SyncResults<V>,V extends ZumoMedia> extends SyncBase<T> {
    private final static String TAG = SyncMedia.class.getSimpleName();
    
    private static final boolean LOCAL_LOGV = false;
 
    /**
     * Maps remote_file_id to the local _id. It is filled by getExistingMediaItems, read by update,
     * and emptied at the end of processItems.
     */
    HashMap<Long, Long> mFileIdToRowIdMap = new HashMap<Long, Long>();
    /**
     * Built after the SyncBase constructor returns, so it uses the mContext and mResolver that
     * constructor set.
     */
    final BatchOperation mUpdateBatchOperation = new BatchOperation(mContext, mResolver);
    
    List<V> mMediaToBeDeleted;
    List<V> mMediaToBeInserted;
    List<V> mMediaToBeUpdated;
    
    public SyncMedia(Uri contentUri, Context context, T results, SyncType syncType) {
        super(contentUri, context, results, syncType);
    }
    
    @Override
    public void process() {
        try {
            List<V> mediaItems;
            long lsync = 0;
            boolean update = false;
            
            if (mStatus == 200L) {
                update = true;
                
                mediaItems = mResults.getResults();
                
                if (mediaItems != null) {
                    processItems(mediaItems);
                    lsync = mResults.getLastSynced();
                }
            } else if (mStatus == 205L) {
                Log.w(TAG, "Rx content reset for " + mServerId + " - " + mSyncType);
                
                removeAllItems(mResolver, mServerId);
            } else {
                Log.e(TAG, "sync Error: " + mStatus + " while syncing " + mSyncType + " from " + mServerId);
            }
            
            // The sync time is written only for a 200, and it is 0 when the results list was null.
            if (update) {
                updateSyncTimeColumn(lsync);
            }
        }
        catch (SyncException se) {
            Log.e(TAG, "SyncException during " + mSyncType + " for server " + mServerId + ": " + se);
        }
    }

    /**
     * preProcessItems must come first, because it builds the three lists and fills
     * mFileIdToRowIdMap, which update depends on. Deletes, inserts and updates are then each
     * flushed in one call.
     */
    protected void processItems(List<V> media) {
        preProcessItems(media);
        
        for (V m : mMediaToBeDeleted) {
            remove(m);
        }
        
        for (V m : mMediaToBeInserted) {
            add(m);
        }
        
        for (V m : mMediaToBeUpdated) {
            update(m);
        }
        
        bulkDelete();
        bulkInsert(mContentUri);
        bulkUpdate();
        
        // Clearing the map matters. preProcessItems makes new lists, but the map would otherwise
        // carry row ids into the next call.
        mMediaToBeDeleted.clear();
        mMediaToBeUpdated.clear();
        mMediaToBeInserted.clear();
        mFileIdToRowIdMap.clear();
    }
    
    /**
     * Only the file id is kept. The row is removed in bulkDelete by server id plus file id.
     */
    protected void remove(V source) {
        mItemsToDelete.add(source.getFileId());
    }
    
    protected void add(V media) {
        ContentValues cv = convertItem(media);
        mItemsToInsert.add(cv);
    }

    protected void update(V media) {
        ContentValues cv = convertItem(media);
        final Long rowId = mFileIdToRowIdMap.get(media.getFileId());

        // An item with no row id in the map is skipped without any write.
        if (rowId != null) {
            final Uri uri = ContentUris.withAppendedId(mContentUri, rowId);
            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(uri);
            b.withValues(cv);

            mUpdateBatchOperation.add(b.build());
        }
    }
    

    protected abstract ContentValues convertItem(V media);

    @Override
    protected void bulkDelete() {
        final int size = mItemsToDelete.size();
        // All items share the same server ID, so a single statement deletes them all.
        if (size > 0) {
            // All ids go into one statement. For example, three ids give "remote_server_id = ? AND
            // remote_file_id IN ( ?, ?, ?)" with four args, the server id first.
            StringBuilder selection = new StringBuilder(1024);
            
            // Add server ID and 1st id to delete
            String[] selectionArgs = new String[size + 1];
            selection.append("remote_server_id" + 
                    " = ? AND " + "remote_file_id" + " IN ( ?");
            selectionArgs[0] = mServerId;
            selectionArgs[1] = String.valueOf(mItemsToDelete.get(0));
            
            // Add the rest of the ids
            for (int i = 1; i < size; i++) {
                selection.append(", ?");
                selectionArgs[i+1] = String.valueOf(mItemsToDelete.get(i));
            }
            
            selection.append(')');
            
            mResolver.delete(mContentUri, selection.toString(), selectionArgs);
            
            // Clearing stops the same ids from being deleted again on the next pass.
            mItemsToDelete.clear();
        }
    }
    
    @Override
    protected void bulkInsert(Uri uri) {
        final int size = mItemsToInsert.size();
        
        if (size > 0) {
            ContentValues[] cv = new ContentValues[size];
            
            mItemsToInsert.toArray(cv);
            
            mResolver.bulkInsert(uri, cv);
            
            mItemsToInsert.clear();
        }
    }
    

    @Override
    protected void bulkUpdate() {
        // Runs every update queued by update() as one batch.
        mUpdateBatchOperation.execute();
    }
    
    /*
     * This function looks for existing items, and determines the breakdown of the items
     * into three buckets:
     *  
     *  items that should be removed    --> mMediaToBeDeleted
     *  items that already exist        --> mMediaToBeUpdated
     *  items that don't exist yet      --> mMediaToBeInserted
     */
    private void preProcessItems(List<V> items) {
        mMediaToBeDeleted = new ArrayList<V>();
        List<V> addOrUpdateItems = new ArrayList<V>();
        
        for (V item : items) {
            if (item.isDeleted()) {
                // Items that should be removed
                mMediaToBeDeleted.add(item);
            } else {
                // Add this to one batch, which will be checked against currently existing rows
                addOrUpdateItems.add(item);
            }
        }
        
        // Separate out the update vs insert lists
        mMediaToBeUpdated = getExistingMediaItems(addOrUpdateItems);
        // removeAll matches by equals. The update list holds the same instances, so each is
        // removed even under identity equality.
        addOrUpdateItems.removeAll(mMediaToBeUpdated);
        
        // Remaining (unprocessed) items should be added
        mMediaToBeInserted = new ArrayList<V>();
        mMediaToBeInserted.addAll(addOrUpdateItems);
        
        Log.i(TAG, "MediaToBeDeleted: " + mMediaToBeDeleted.size() + ", MediaToBeUpdated: " +
                mMediaToBeUpdated.size() + ", MediaToBeInserted: " + mMediaToBeInserted.size());
    }

    /*
     * Returns a subset of the passed in items. This will only return the items that already
     * exist in the db (i.e. we want to perform an update operation on these).
     * 
     * Also fills out mFileIdToRowIdMap so that update() can quickly find which row
     * should be updated.
     * 
     * @param items list of items that we want to see if already exist.
     * @return a subset of the items that already exist
     */
    private List<V> getExistingMediaItems(List<V> items) {
        final List<V> existingItems = new ArrayList<V>();
        
        // Null or empty input returns an empty list without querying.
        if (items != null && items.size() > 0) {
            // Construct a selection and selection args list to find the remote ids within
            // the given items that already exist
            final String[] projection = new String[]{
                    "remote_server_id",
                    "remote_file_id",
                    "_id"
            };
            final StringBuilder selection = new StringBuilder(1024);
            final String[] selectionArgs = new String[items.size() + 1];

            selection.append("remote_server_id"
                    + " = ? AND "
                    + "remote_file_id"
                    + " IN ( ?");
            selectionArgs[0] = mServerId;
            selectionArgs[1] = String.valueOf(items.get(0).getFileId());

            // Create full selection statement (WHERE a = ? AND b IN (id1, id2, id3...)
            for (int i = 1; i < items.size(); i++) {
                selection.append(", ?");
                selectionArgs[i + 1] = String.valueOf(items.get(i).getFileId());
            }

            selection.append(')');

            // Query the db and parse out the remote file id and row id
            Cursor cursor = null;

            try {
                cursor = mResolver.query(mContentUri, projection, selection.toString(),
                        selectionArgs, null);

                if (cursor != null && cursor.moveToFirst()) {
                    final int fileIdIdx = cursor
                            .getColumnIndex("remote_file_id");
                    final int idIdx = cursor
                            .getColumnIndex("_id");

                    // For each file id, add an entry to the file id -> row id hashmap
                    do {
                        // If several rows share a file id, the last one read wins.
                        mFileIdToRowIdMap.put(cursor.getLong(fileIdIdx), cursor.getLong(idIdx));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            // Now use the hashmap to find the subset of items that indeed already exist by 
            // iterating through the passed in items
            for (V item : items) {
                // Membership is by file id only, so duplicate input items with one id all land in
                // the update list.
                if (mFileIdToRowIdMap.containsKey(item.getFileId())) {
                    existingItems.add(item);
                }
            }
        }
        
        return existingItems;
    }
    
    @Override
    protected abstract String getSyncColumn();
    
    @Override
    protected abstract int removeAllItems(ContentResolver resolver, String serverId);

}
