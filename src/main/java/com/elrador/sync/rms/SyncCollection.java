package com.elrador.sync.rms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.SyncResults;

import java.util.List;

/**
 * Base class for syncing collections and the entries that map media items to them.
 */
public abstract class SyncCollection<T extends SyncResults<V>, V extends ZumoCollection> 
                    extends SyncBase<T> {
    private final static String TAG = SyncCollection.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    /**
     * Field initializers run after the SyncBase constructor returns, so this batch uses the
     * mContext and mResolver that constructor set.
     */
    final BatchOperation mDeleteBatchOperation = new BatchOperation(mContext, mResolver);

    public SyncCollection(Uri contentUri, Context context, T results, SyncType syncType) {
        super(contentUri, context, results, syncType);
    }
    
    @Override
    public void process() {
        try {
            List<V> collections;
            long lsync = 0;
            boolean update = false;
            
            // A 200 applies the results. A 205 is a content reset that wipes this server's rows.
            // Any other status is only logged.
            if (mStatus == 200L) {
                update = true;
                
                collections = mResults.getResults();
                
                if (collections != null) {
                    processCollection(collections);
                    lsync = mResults.getLastSynced();
                }
            } else if (mStatus == 205L) {
                Log.w(TAG, "Rx content reset for " + mServerId + " - " + mSyncType);

                removeAllItems(mResolver, mServerId);
            } else {
                Log.e(TAG, "sync Error: " + mStatus + " while syncing " + mSyncType + 
                      " from " + mServerId);
            }
            
            // The sync time is written only for a 200, and it is 0 when the results list was null.
            if (update) {
                updateSyncTimeColumn(lsync);
            }
        }
        catch (SyncException se) {
            // A SyncException ends this pass without being rethrown, so the caller gets no sign of
            // it.
            Log.e(TAG, "SyncException during " + mSyncType + " for server " + mServerId + 
                  ": " + se);
        }
    }

    /**
     * Order matters here. All lookups run before any delete executes, queued deletes run next,
     * then inserts, and item mappings come last so the new collection rows already exist.
     */
    protected void processCollection(List<V> collections) {
        for (V c : collections) {
            // See if we already have this collection

            Long id = getRMSCollectionId(mContext, c.getServerId(), c.getCollectionId());

            // If the collection still exists, resync it
            if (!c.isDeleted()) {

                // A collection that is already present is not updated in place. Its row is deleted
                // and a fresh one is inserted.
                if (id == null) {
                    //Add collection
                    addCollection(c);
                } else {
                    // When we're getting a change notification to something that we already have, just
                    // clobber the current entry and reinsert.
                	removeCollection(id);
                	addCollection(c);
                }
            } else {

                // If the collection doesn't exist anymore, remove it
                if (id != null) {
                    removeCollection(id);
                }
            }
        }

        // removeCollection only queues operations, and nothing is deleted until this runs.
        mDeleteBatchOperation.execute();
        
        bulkInsert(mContentUri);
        
        for (V c : collections) {
            if (!c.isDeleted()) {
                addCollectionItems(c);                
            }
        }
    }

    
    protected abstract void addCollection(V c);

    /**
     * The row is addressed by its _id under mContentUri.
     */
    protected void removeCollection(long id) {
        Uri duri = ContentUris.withAppendedId(mContentUri, id);
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(duri);
        mDeleteBatchOperation.add(b.build());
    }
    
    /**
     * Create the entries that map media items to this collection
     * 
     * @param collection the collection to whose items should be connected
     */
    protected abstract void addCollectionItems(V collection);

    /**
     * Remove the entries that map media items to this collection
     * 
     * @param collection the collection to whose items should be disconnected
     */
    protected abstract void removeCollectionItems(V collection);
    
    /**
     * This function looks base on the collection id and uri (mContentUri), to 
     * see if we already have a collection item in RMS with this id.
     * 
     * @param context the context whose content resolver is queried
     * @param serverId the id of the server to whom the collection belongs
     * @param collectionId the unique id of the specific collection
     * @return the _ID of that object in RMS (or null if we don't have it)
     */
    protected Long getRMSCollectionId(Context context, String serverId, long collectionId) {
        // Only the first matching row is used. A null return means no match or a null cursor.
        final String[] proj = new String[]{"_id"};
        final String where = "remote_server_id" + 
                                " = ? AND " + getCollectionIdColumnName() + " = ?";
        final String[] whereArgs = new String[]{serverId, 
                                                String.valueOf(collectionId)};
        Long id = null;
        Cursor c = null;
        
        try {
            c = context.getContentResolver().query(mContentUri, proj, where, whereArgs, null);
            if (c != null && c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));    
            }
        } finally {
            // The cursor is closed even when the query or the read throws.
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return id;
    }

    /**
     * Helper function to get the column name holding the collection id, used for
     * finding a collection in the content provider.
     * @return the column name to be used for searching
     */
    protected abstract String getCollectionIdColumnName();

    @Override
    protected abstract String getSyncColumn();

    @Override
    protected abstract int removeAllItems(ContentResolver resolver, String serverId);
    
    @Override
    protected void bulkInsert(Uri uri) {
        final int mNumItems = mItemsToInsert.size();
        // An empty list makes no provider call. Clearing afterwards keeps the next pass from
        // inserting the same rows again.
        if (mNumItems > 0) {
            
            ContentValues[] cv = new ContentValues[mNumItems];
            
            mItemsToInsert.toArray(cv);
            
            mResolver.bulkInsert(uri, cv);
            
            mItemsToInsert.clear();
        }
    }

    @Override
    protected void bulkDelete() {
        // Nothing, all deletion is via content provider operations
    }
    
    @Override
    protected void bulkUpdate() {
   	 // Nothing to do here
    }
}
