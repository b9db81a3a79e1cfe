package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.util.Log;
import android.widget.SectionIndexer;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.views.holders.ViewHolder;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base of the artist, album and song lists. The rows are fetched from the service on a
 * PagingThread: the count and the first rows on updateSongList, further pages when a row that is
 * not loaded yet is asked for. The first getInitialOffset() rows belong to the subclass (such as
 * "All songs"). Sections for the fast scroller come from getSectionCounts(): section 0 covers the
 * initial rows (label " "), then one section per title index, A to Z and "#".
 */
public abstract class MusicPagingAdapter extends DownloadServerBackedAdapter<ZumoSong> implements SectionIndexer
{
    private static final String TAG = MusicPagingAdapter.class.getSimpleName();

    private static final int PAGE_SIZE = 50;
    /**
     * Lists up to this size are fetched whole with getAllSongs, so subclasses whose sections are
     * built from the items (updateSections) have them all.
     */
    private static final int FULL_LOAD_LIMIT = 2000;
    private static final String[] INDEX_LABELS = {
        " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
        "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    /** The loaded rows (without the initial offset); null entries are not loaded yet. */
    private ZumoSong[] mSongs = new ZumoSong[0];
    /** Bumped on every reload so pages of an older list are dropped. */
    private int mGeneration = 0;
    private String[] mSections;
    private int[] mSectionStarts;
    private int[] mSectionSizes;

    private final PagingThread mPagingThread = new PagingThread();

    protected MusicPagingAdapter(DownloadFilterListActivity activity)
    {
        super(activity);
        mPagingThread.start();
    }

    protected MusicPagingAdapter(DownloadFilterListActivity activity, boolean refreshServers)
    {
        super(activity, refreshServers);
        mPagingThread.start();
    }

    /** Counts per title index (27: A to Z, then symbols). */
    protected abstract long[] getSectionCounts() throws RemoteException;

    /** The whole list in one call. */
    protected abstract List<ZumoSong> getAllSongs() throws RemoteException;

    protected abstract List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException;

    protected abstract int getSongCount() throws RemoteException;

    /** Rows reserved at the top of the list for the subclass. */
    protected int getInitialOffset()
    {
        return 0;
    }

    /** Called on the paging thread once a new list is in, before the sections are read. */
    protected void updateSections()
    {
    }

    public synchronized int getCount()
    {
        return getInitialOffset() + mSongs.length;
    }

    /** The item at a list position as the subclass gives it (see getItem(int, ViewHolder)). */
    public ZumoSong getItem(int position)
    {
        return getItem(position, null);
    }

    /** The loaded item at a list position, or null. */
    private synchronized ZumoSong getLoadedItem(int position)
    {
        int index = position - getInitialOffset();
        return (index >= 0 && index < mSongs.length) ? mSongs[index] : null;
    }

    /**
     * The item at a list position; when it is not loaded yet its page is requested and null is
     * returned (the row shows empty until the page arrives).
     */
    public ZumoSong getItem(int position, ViewHolder holder)
    {
        ZumoSong song = getLoadedItem(position);
        int index = position - getInitialOffset();
        if (song == null && index >= 0 && index < getCount() - getInitialOffset()) {
            mPagingThread.requestPage(index / PAGE_SIZE);
        }
        return song;
    }

    public void updateSongList()
    {
        updateSongList(false);
    }

    /**
     * Reloads the list on the paging thread. With showDialog the window's progress indicator is
     * shown while loading.
     */
    public void updateSongList(boolean showDialog)
    {
        if (showDialog) {
            getActivity().setProgressBarIndeterminateVisibility(true);
        }
        mPagingThread.requestReload(showDialog);
    }

    /** Stops the paging thread. */
    public void onDestroy()
    {
        mPagingThread.quit();
    }

    public synchronized Object[] getSections()
    {
        return mSections;
    }

    public synchronized int getPositionForSection(int section)
    {
        if (mSectionStarts == null || mSectionStarts.length == 0) {
            return 0;
        }
        section = Math.max(0, Math.min(section, mSectionStarts.length - 1));
        return mSectionStarts[section];
    }

    public synchronized int getSectionForPosition(int position)
    {
        if (mSectionStarts == null) {
            return 0;
        }
        // The section holding the position; empty sections share their start with the next one.
        for (int i = 0; i < mSectionStarts.length; i++) {
            if (position < mSectionStarts[i] + mSectionSizes[i]) {
                return i;
            }
        }
        return mSectionStarts.length - 1;
    }

    /** Builds the section table from the initial offset and the per-section counts. */
    private synchronized void setSectionCounts(long[] counts)
    {
        if (counts == null) {
            mSections = null;
            mSectionStarts = null;
            mSectionSizes = null;
            return;
        }
        int n = counts.length + 1;
        mSections = new String[n];
        mSectionStarts = new int[n];
        mSectionSizes = new int[n];
        mSections[0] = INDEX_LABELS[0];
        mSectionSizes[0] = getInitialOffset();
        int start = mSectionSizes[0];
        for (int i = 1; i < n; i++) {
            mSections[i] = (i < INDEX_LABELS.length) ? INDEX_LABELS[i] : " ";
            mSectionStarts[i] = start;
            mSectionSizes[i] = (int) counts[i - 1];
            start += mSectionSizes[i];
        }
    }

    private synchronized void setSongs(ZumoSong[] songs)
    {
        mSongs = songs;
        mGeneration++;
    }

    private synchronized void setPage(int generation, int offset, List<ZumoSong> page)
    {
        if (generation != mGeneration || page == null) {
            return;
        }
        for (int i = 0; i < page.size() && offset + i < mSongs.length; i++) {
            mSongs[offset + i] = page.get(i);
        }
    }

    /**
     * Runs the reloads and page fetches one at a time off the UI thread, and tells the list of
     * each change on the UI thread.
     */
    class PagingThread extends Thread
    {
        private static final int RELOAD = -1;
        private static final int RELOAD_WITH_DIALOG = -2;

        private final LinkedList<Integer> mRequests = new LinkedList<Integer>();
        private final Set<Integer> mLoadedPages = new HashSet<Integer>();
        private boolean mQuit = false;

        PagingThread()
        {
            super("MusicPagingThread");
            setDaemon(true);
        }

        synchronized void requestReload(boolean showDialog)
        {
            // A pending reload is replaced, keeping its progress indicator to hide.
            showDialog |= mRequests.contains(RELOAD_WITH_DIALOG);
            mRequests.clear();
            mRequests.add(showDialog ? RELOAD_WITH_DIALOG : RELOAD);
            notify();
        }

        synchronized void requestPage(int page)
        {
            if (!mLoadedPages.contains(page) && !mRequests.contains(page)) {
                mRequests.add(page);
                notify();
            }
        }

        /** A new list is in place: only its first page is loaded. */
        synchronized void newList()
        {
            mLoadedPages.clear();
            mLoadedPages.add(0);
        }

        synchronized void quit()
        {
            mQuit = true;
            notify();
        }

        private synchronized Integer nextRequest() throws InterruptedException
        {
            while (!mQuit && mRequests.isEmpty()) {
                wait();
            }
            if (mQuit) {
                return null;
            }
            Integer request = mRequests.removeFirst();
            if (request >= 0) {
                mLoadedPages.add(request);
            } else {
                mLoadedPages.clear();
            }
            return request;
        }

        @Override
        public void run()
        {
            try {
                Integer request;
                while ((request = nextRequest()) != null) {
                    if (request < 0) {
                        reload(request == RELOAD_WITH_DIALOG);
                        continue;
                    }
                    try {
                        loadPage(request);
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading music page " + request, e);
                        synchronized (this) {
                            mLoadedPages.remove(request);
                        }
                        continue;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Paging thread interrupted");
            }
        }

        /**
         * Fetches the count and the first rows here; the new list is put in place on the UI
         * thread, where the list reads it, and its sections are built there.
         */
        private void reload(final boolean showDialog)
        {
            ZumoSong[] songs = null;
            boolean whole = false;
            try {
                if (getZumoService() != null) {
                    int count = Math.max(0, getSongCount());
                    songs = new ZumoSong[count];
                    whole = count <= FULL_LOAD_LIMIT;
                    List<ZumoSong> loaded = whole ? getAllSongs() : getSongPage(PAGE_SIZE, 0);
                    for (int i = 0; loaded != null && i < loaded.size() && i < count; i++) {
                        songs[i] = loaded.get(i);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading music list", e);
                songs = null;
            }
            final ZumoSong[] newSongs = songs;
            final boolean haveAll = whole;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (newSongs != null) {
                        setSongs(newSongs);
                        newList();
                        try {
                            // Subclass sections read the items, so they are built only from a
                            // whole list.
                            if (haveAll) {
                                updateSections();
                            }
                            setSectionCounts(getSectionCounts());
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading music sections", e);
                        }
                        notifyDataSetChanged();
                    }
                    if (showDialog) {
                        getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                }
            });
        }

        private void loadPage(int page) throws RemoteException
        {
            int generation;
            synchronized (MusicPagingAdapter.this) {
                generation = mGeneration;
            }
            setPage(generation, page * PAGE_SIZE, getSongPage(PAGE_SIZE, page * PAGE_SIZE));
        }
    }
}
