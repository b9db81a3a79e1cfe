/*
 * Lets the user browse a tree of combined aggregate nodes from the service, one directory at a
 * time. setCurrentDirectory fetches a directory's children synchronously and shows them, then asks
 * the service to refresh that directory. The CombinedAggregateNodeRequestHandler it creates is
 * called back when the refresh ends; it reloads the children if the same directory is still open
 * and swaps them in on the UI thread. getView binds rows in two layouts and requests thumbnails
 * through a ThumbnailManager whose pending requests are cleared whenever the child list is
 * replaced. mCurrentDir and mCurrentFiles are guarded by the adapter's monitor, which the handler
 * also takes.
 */
package com.elrador.droid.adapters.combinedaggr;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.CombinedAggregateNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter for ZumoService combined aggregate nodes.
 *
 */
public class CombinedAggrListAdapter extends ServerBackedAdapter {

    /**
     * Full month name, day, year and a 12-hour clock with AM/PM marker, used for file subtitles.
     */
    private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";
    
    private final static String TAG = CombinedAggrListAdapter.class.getSimpleName();

    /**
     * Loads row thumbnails; its pending requests are cleared each time the child list is replaced.
     */
    private final ThumbnailManager<ZumoCombinedAggregate> thumbnailRequests;

    /**
     * Directory being shown; null until the first successful setCurrentDirectory.
     */
    private ZumoCombinedAggregate mCurrentDir;
    /**
     * Children of mCurrentDir in display order.
     */
    private List<ZumoCombinedAggregate> mCurrentFiles;
    
    /**
     * Left, top, right and bottom padding in pixels for directory images, in setPadding order.
     */
    private final int[] framedPadding;
    /**
     * Both are reused by formatTime, which overwrites the calendar's time on each call.
     */
    private final SimpleDateFormat mSimpleDateFormat;
    private final Calendar mCalendar;

    public CombinedAggrListAdapter(ZumoListActivity activity) {
        super(activity);

        thumbnailRequests = new ThumbnailManager<ZumoCombinedAggregate>(activity);
        
        // padding for the non-default image
        framedPadding = new int[4];
        final float scale = activity.getResources().getDisplayMetrics().density;
        
        // E.g. density 2.0 gives 10, 33, 16 and 25, since 24.6 rounds up.
        framedPadding[0] = Math.round(scale * 5.0f);
        framedPadding[1] = Math.round(scale * 16.5f);
        framedPadding[2] = Math.round(scale * 8.0f);
        framedPadding[3] = Math.round(scale * 12.3f);
        
        // A loaded thumbnail switches to CENTER_CROP, replacing whatever scale type
        // populateItemView set for the placeholder.
        thumbnailRequests.setOnImageLoadedDelegate(
            thumbnailRequests
                .new OnImageLoadedDelegate() {
                            
                    @Override
                    public void onImageLoaded(
                        ZumoCombinedAggregate  file,
                        FlexImageView<ZumoCombinedAggregate> image,
                        Uri imagePath
                        ) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            );
        
        mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
        mCalendar = Calendar.getInstance();
        
        // Opens the super root with a dialog and a refresh allowed; on RemoteException the adapter
        // starts empty with no current directory.
        try {
            setCurrentDirectory(
                getZumoService().getCombinedAggregateSuperRoot(),
                true,
                false
                );
        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't set root directory to CombinedAggregateListAdapter", e);
        }
    }

    public synchronized String getCurrentDirectoryName() {
        return (null == mCurrentDir) ? null : mCurrentDir.getFileName();
    }

    public synchronized ZumoCombinedAggregate getCurrentDirectory() {
        return mCurrentDir;
    }

    /**
     * showDialog chooses a progress dialog over a toast while an empty directory loads; skipUpdate
     * true skips the refresh request, so only the children the service already has are shown.
     */
    public synchronized void setCurrentDirectory (
            ZumoCombinedAggregate node,
            boolean showDialog,
            boolean skipUpdate
        ) {
        // Only non-null directory nodes can become the current directory
        if (node == null || !node.isNode()) {
            return;
        }
        
        try {
            // Children are fetched before any field changes; if this call throws, the outer catch
            // logs it and the previous directory stays.
            List<ZumoCombinedAggregate> files = getZumoService().getCombinedAggregateNodes(node);
            mCurrentDir = node;
            mCurrentFiles = files;
            // Pending thumbnails belong to rows of the old list.
            thumbnailRequests.clearAllThumbnailRequests();
            notifyDataSetChanged();
            
            String title = mCurrentDir.getFileName();
            
            // A nameless node gets an empty title.
            getActivity().setTitle( (title == null) ? "" : title);
            
            final CombinedAggregateNodeRequestHandler handler =
                new CombinedAggregateNodeRequestHandler(mCurrentDir);
            
            boolean isUpdating;
            try {
                // ask the service to refresh the node if needed; the handler is called back when done
                isUpdating = skipUpdate
                    ? false
                    : getZumoService() 
                        .updateCombinedAggregateIfNecessary(
                                node,
                                handler
                            );
            } catch (Exception e) {
                // a failed refresh check does not stop the directory change
                Log.w(
                    TAG,
                    "Could not check whether we're updating the given file",
                    e
                    );
                isUpdating = false;
            }
            // Loading feedback appears only when a refresh is pending and nothing is listed yet;
            // with children present and a refresh pending, the spinner is left as it was.
            if (isUpdating) {
                if (mCurrentFiles.size() == 0) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    if (showDialog) {
                        DialogManager.setMessage(getActivity(), R.string.dialog_file_list_load_message);
                        DialogManager.showDialog(getActivity(), DialogManager.DialogType.PROGRESS);
                        // Marks the handler as owner of the dialog, so its callback dismisses it.
                        handler.setDialogShown(true);
                    } else {
                        DialogManager.displayToast(getActivity(),
                            Toast.LENGTH_SHORT,
                            R.string.dialog_generic_loading
                            );
                    }
                }
            } else {
                // nothing is being refreshed, so clear the activity spinner
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not set current directory to " + node, e);
        }
    }

    /**
     * Asks the service on each call; null when there is no directory or the call fails.
     */
    public synchronized ZumoCombinedAggregate getParentDirectory() {
        if (null == mCurrentDir) {
            return null;
        } else {
            try {
                return getZumoService().getCombinedAggregateNodeParent(mCurrentDir);
            } catch (Exception e) {
                Log.w(TAG, "Could not get parent of file " + mCurrentDir, e);
                return null;
            }
        }
    }

    @Override
    public synchronized int getCount() {
        return (mCurrentFiles == null) ? 0 : mCurrentFiles.size();
    }

    @Override
    public synchronized ZumoCombinedAggregate getItem(int position) {
        // Positions past the end give null.
        return position >= mCurrentFiles.size() ? null : mCurrentFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two row layouts: type 0 is the plain holder, type 1 the subtitled one.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // In the super root every row is type 1, so it can show a server name; elsewhere a node
        // whose relative path is null or empty is type 0 and all else type 1. E.g. a directory
        // node without a relative path gives 0, a file gives 1.
        ZumoCombinedAggregate node = mCurrentFiles.get(position);
        
        return (CombinedAggregateNode.isSuperRoot(mCurrentDir))
            ? 1 
            : (node.isNode() && StringUtils.isEmpty(node.getRelativePath())) 
                ? 0
                : 1;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        if (position >= mCurrentFiles.size()) {
            return null;
        } else {
            ZumoCombinedAggregate node = mCurrentFiles.get(position);
            ListItemViewHolder<ZumoCombinedAggregate> viewHolder;

            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    viewHolder = new ListItemViewHolder<ZumoCombinedAggregate>(getActivity());
                } else {
                    viewHolder = new SubtitledListItemViewHolder<ZumoCombinedAggregate>(getActivity());
                }

                // The folder frame image is set once when the holder is created; rows only show or
                // hide it later.
                viewHolder
                    .getImageFrame()
                        .setImageResource(R.drawable.video_node_folder);
            } else {
                viewHolder = (ListItemViewHolder<ZumoCombinedAggregate>) convertView.getTag();

                // If the holder's image was last asked for a different node, its pending thumbnail
                // request is cancelled before rebinding.
                if ( node == null || !node.equals(viewHolder.getImage().getFile())) {
                    thumbnailRequests.cancelRequest(viewHolder.getImage());
                }
            }

            populateItemView(node, position, viewHolder);
            
            return viewHolder.getView();
        }
    }

    private void populateItemView(
        ZumoCombinedAggregate node,
        int position,
        ListItemViewHolder<ZumoCombinedAggregate> viewHolder
    ) {
        // Every attribute is reset on each bind because holders are reused across nodes.
        viewHolder.getMainText().setText(node.getFileName());

        viewHolder
            .getImage()
                .setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // use the same colors (black), until specified otherwise
        viewHolder
            .getMainText()
                .setTextColor(
                    getActivity()
                        .getResources()
                            .getColor(R.color.opaque_black));
        
        // display download checkmark for any downloaded nodes 
        LocalServerStatus server = (LocalServerStatus) getServers().get(node.getServerId());
        
        // The checkmark needs the node to be both cached and user-downloaded; cached alone is not
        // enough.
        if (node.isFileCached() && node.isUserDownloaded()) {
            viewHolder.showCheckmark();
        } else {
            viewHolder.hideCheckmark();
        }

        // if the server is unreachable and the node is not cached, show in "gray"
        if (server != null && !server.isReachable() && !node.isFileCached()) {
            viewHolder
                .getMainText()
                    .setTextColor(
                        getActivity()
                            .getResources()
                                .getColor(R.color.medium_gray));
        }
        
        int fallbackImageId = R.drawable.video_node_file;

        // Padding is reset first, so a holder last used for a directory loses the framed padding
        // when it shows a file.
        viewHolder
            .getImage()
                .setPadding(0, 0, 0, 0);

        // Directory images get the framed padding and stretch to fill it; files keep CENTER_INSIDE
        // until a thumbnail loads.
        if (node.isNode()) {
            viewHolder
                .getImage()
                    .setPadding(
                        framedPadding[0],
                        framedPadding[1],
                        framedPadding[2],
                        framedPadding[3]
                    );
            viewHolder
                .getImage()
                    .setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // The same fallback id is given for directories and files.
        viewHolder
            .getImage()
                .setDefaultImageId(fallbackImageId);

        // Only subtitled holders have subtitle text; plain holders skip it below.
        SubtitledListItemViewHolder<ZumoCombinedAggregate> subViewHolder = null;
        
        if (viewHolder instanceof SubtitledListItemViewHolder) {
            subViewHolder = (SubtitledListItemViewHolder<ZumoCombinedAggregate>) viewHolder;
        }
        
        thumbnailRequests.requestThumbnail(node, viewHolder.getImage());
        
        // Subtitle choice: super root children show their server's name, or nothing if the server
        // is unknown; nodes show their relative path; files show their last-modified time. The
        // arrow and image frame appear only in the first two cases.
        if (CombinedAggregateNode.isSuperRoot(mCurrentDir)) {
            if (subViewHolder != null) {
                if (server != null) {
                    subViewHolder
                        .getSubtitleText()
                            .setText(server.getName());
                } else {
                    subViewHolder
                        .getSubtitleText()
                            .setText("");
                }
            }
            
            viewHolder.showArrow();
            viewHolder.showImageFrame();
        } else if (node.isNode()) {
            if (subViewHolder != null) {
                subViewHolder
                    .getSubtitleText()
                        .setText(node.getRelativePath());
            }
            
            viewHolder.showArrow();
            viewHolder.showImageFrame();
        } else {
            if (subViewHolder != null) {
                subViewHolder
                    .getSubtitleText()
                        .setText(formatTime(node.getLastModified()));
            }
            
            viewHolder.hideArrow();
            viewHolder.hideImageFrame();
        }
    }

    /**
     * Milliseconds since the epoch, formatted in the default time zone through the shared
     * calendar.
     */
    private String formatTime(long ms) {
        mCalendar.setTimeInMillis(ms);
        return mSimpleDateFormat.format(mCalendar.getTime());
    }

    @Override
    public void finalize() throws Throwable {
        // Stops pending thumbnail work when the adapter is finalized.
        if (null != thumbnailRequests) {
            thumbnailRequests.stopAllThumbnailRequests();
        }
        
        super.finalize();
    }

    /**
     * Callback for one refresh request, bound to the directory that was current when it was
     * created. It is also a Runnable, so a successful finish can reload the children by calling
     * run directly.
     */
    protected class CombinedAggregateNodeRequestHandler extends IZumoServiceCallback.Stub implements Runnable {
        /**
         * True when setCurrentDirectory showed the progress dialog for this request; cleared once
         * the dialog is dismissed.
         */
        private boolean mDialogShown;

        private final ZumoCombinedAggregate oldCombinedAggregate;

        public CombinedAggregateNodeRequestHandler(ZumoCombinedAggregate oldCombinedAggregate) {
            this.oldCombinedAggregate = oldCombinedAggregate;
        }

        public boolean getDialogShown() {
            return mDialogShown;
        }

        public void setDialogShown(boolean value) {
            mDialogShown = value;
        }

        @Override
        public void run() {
            // Holds the adapter lock while comparing the directory and fetching, so
            // setCurrentDirectory cannot switch directories midway.
            synchronized(CombinedAggrListAdapter.this) {
                // only refresh if the user is still in the directory this request was made for
                if (
                    oldCombinedAggregate != null &&
                    oldCombinedAggregate.equals(mCurrentDir)
                ) {
                    try {
                        final List<ZumoCombinedAggregate> files =
                            getZumoService().getCombinedAggregateNodes(mCurrentDir);
                        thumbnailRequests.clearAllThumbnailRequests();
                        // The callback may arrive off the UI thread, so the list swap and UI
                        // changes are posted.
                        getActivity().runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    synchronized(CombinedAggrListAdapter.this) {
                                        // The list is swapped on the UI thread, and only if the
                                        // directory has not changed meanwhile.
                                        if (oldCombinedAggregate.equals(mCurrentDir)) {
                                            mCurrentFiles = files;
                                            notifyDataSetChanged();
                                        }
                                        // The spinner and the dialog are cleared even if the
                                        // directory changed in the meantime.
                                        getActivity().setProgressBarIndeterminateVisibility(false);
    
                                        if (getDialogShown()) {
                                            DialogManager.dismissDialog(getActivity(),
                                                DialogManager.DialogType.PROGRESS
                                                );
                                            setDialogShown(false);
                                        }
                                    }
                                }
                            }
                            );
                    } catch (Exception e) {
                        // A failed reload keeps the old list and leaves the spinner and dialog as
                        // they were.
                        Log.w(TAG, "Could not refresh children of " + mCurrentDir, e);
                    }
                }
            }
        }

        @Override
        public void onTaskDidFinish(boolean success) throws RemoteException {
            // Success reloads the children through run; failure only clears the loading feedback.
            if (success) {
                run();
            } else {
                postLoadingFinished();
            }
        }

        @Override
        public void onTaskWasCancelled() throws RemoteException {
            // clears any loading feedback shown for this request
            postLoadingFinished();
        }

        /**
         * The spinner is cleared only while this request's directory is still current, since it
         * may otherwise belong to a later request; the dialog is dismissed whenever this handler
         * showed it.
         */
        private void postLoadingFinished() {
            getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        synchronized(CombinedAggrListAdapter.this) {
                            if (oldCombinedAggregate != null && oldCombinedAggregate.equals(mCurrentDir)) {
                                getActivity().setProgressBarIndeterminateVisibility(false);
                            }
                            if (getDialogShown()) {
                                DialogManager.dismissDialog(getActivity(),
                                    DialogManager.DialogType.PROGRESS
                                    );
                                setDialogShown(false);
                            }
                        }
                    }
                }
                );
        }
    }

}
