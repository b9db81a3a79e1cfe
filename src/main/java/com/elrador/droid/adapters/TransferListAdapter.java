/*
 * Lists transfer items fetched from the service and keeps each row's progress display current.
 * reloadData replaces the item list and posts notifyDataSetChanged to the UI thread. getView binds
 * a new or recycled row holder and records the binding in two maps: one from item to the holders
 * showing it, and one from holder to item. updateViewForItem uses the first map to find the rows
 * for an item and posts the new progress level and text to each. Both maps are touched only inside
 * synchronized(this) blocks, since progress updates and view binding may run on different threads.
 */
package com.elrador.droid.adapters;

import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.IconInfo;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.utils.SafeRunnable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransferListAdapter extends BaseAdapter {
    private final static String TAG = TransferListAdapter.class.getSimpleName();
 
    /**
     * Owner activity, used for resources, the service connection and posting work to the UI
     * thread.
     */
    private TransferListActivity mActivity;
    private List<ZumoTransferItem> mTransferItems;
    /**
     * Item to the holders currently bound to it, kept as a list so updateViewForItem can reach
     * each one.
     */
    private Map<ZumoTransferItem, List<SubtitledListItemViewHolder>> mViewHolderMap;
    /**
     * Reverse of mViewHolderMap, so a recycled holder can be unhooked from the item it showed
     * before.
     */
    private Map<SubtitledListItemViewHolder, ZumoTransferItem> mTransferItemMap;

    public TransferListAdapter(TransferListActivity activity) {
        mActivity = activity;
        mViewHolderMap = new HashMap<ZumoTransferItem, List<SubtitledListItemViewHolder>>();
        mTransferItemMap = new HashMap<SubtitledListItemViewHolder, ZumoTransferItem>();

        // Loads items at construction; if the service call fails, the list stays null and getCount
        // reports 0.
        reloadData();
    }

    @Override
    public int getCount() {
        // Null until the first successful reload.
        return (mTransferItems == null) ? 0 : mTransferItems.size();
    }

    @Override
    public ZumoTransferItem getItem(int position) {
        // Positions past the end give null, which getView turns into a null view.
        return position >= mTransferItems.size() ? null : mTransferItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ZumoTransferItem transferItem = getItem(position);

        if (null == transferItem) {
            return null;
        } else {
            final SubtitledListItemViewHolder viewHolder;

            // New rows get a ClipDrawable background over a solid aqua color; its level later sets
            // how much of the row width is filled, acting as a progress bar behind the text.
            if (convertView == null) {
                viewHolder = new SubtitledListItemViewHolder(mActivity);

                ClipDrawable clip = new ClipDrawable(
                    new ColorDrawable(
                        mActivity.getResources().getColor(
                            R.color.transfer_manager_aqua_blue)),
                    Gravity.LEFT, ClipDrawable.HORIZONTAL);

                viewHolder
                    .getView()
                        .setBackgroundDrawable(clip);
            } else {
                // Recycled views carry their holder in the tag. The level is reset to 0 so the
                // previous item's progress is not shown before new counts arrive.
                viewHolder = (SubtitledListItemViewHolder) convertView.getTag();
                viewHolder
                    .getView()
                        .getBackground()
                            .setLevel(0);

                // Unhooks the holder from the item it showed before, so updates for that item no
                // longer touch this row.
                synchronized(this) {
                    ZumoTransferItem oldItem = mTransferItemMap.get(viewHolder);
                    List<SubtitledListItemViewHolder> transfers = mViewHolderMap.get(oldItem);
    
                    if (transfers != null) {
                        transfers.remove(viewHolder);
                    }
                }
            }

            // Records the new binding in both directions; an item's holder list is created on
            // first use.
            synchronized(this) {
                mTransferItemMap.put(viewHolder, transferItem);
                List<SubtitledListItemViewHolder> transfers = mViewHolderMap.get(transferItem);
    
                if (transfers == null) {
                    transfers = new LinkedList<SubtitledListItemViewHolder>();
                    mViewHolderMap.put(transferItem, transfers);
                }
    
                transfers.add(viewHolder);
            }

            // Runs after registration so that the RUNNING branch's call to updateViewForItem finds
            // this holder in mViewHolderMap.
            populateItemView(position, viewHolder);

            return viewHolder.getView();
        }
    }

    public void updateViewForItem(ZumoTransferItem transferItem, final long completed, final long total) {
        // The lookup relies on ZumoTransferItem equality; when the item is in the list, the stored
        // copy gets the new counts so later binds show them.
        int index = (mTransferItems == null) ? -1 : mTransferItems.indexOf(transferItem);

        if (-1 != index) {
            // update our internal list as well
            ZumoTransferItem internalTransferItem = mTransferItems.get(index);
            
            internalTransferItem.setCompleted(completed);
            internalTransferItem.setTotal(total);
        }

        final List<SubtitledListItemViewHolder> transfers;

        // Copies the holder list under the lock, so the loop below can run without it while
        // getView edits the original.
        synchronized(this) {
            List<SubtitledListItemViewHolder> current = mViewHolderMap.get(transferItem);
            transfers = (current == null) ? null : new LinkedList<SubtitledListItemViewHolder>(current);
        }

        if (transfers != null) {
            final Resources res = mActivity.getResources();
            // Integer percent, with total 0 giving 0; e.g. completed 512 of total 2048 gives 51200
            // / 2048 = 25.
            final int percentage = (total == 0) ? 0 : (int)((100 * completed) / total);

            final String progressText;
            
            // Music groups count songs and other items count bytes formatted by
            // LocalizedFormatHelper; both formats take completed, total and percentage in that
            // order.
            if (transferItem.isMusicGroup()) {
                progressText = String.format(
                                    res.getString(
                                        R.string.song_progress_completion_total_format),
                                    completed,
                                    total,
                                    percentage);
            } else {
                progressText = String.format(
                                    res.getString(
                                        R.string.file_progress_completion_total_format),
                                    LocalizedFormatHelper.formatSizeInBytes(completed),
                                    LocalizedFormatHelper.formatSizeInBytes(total),
                                    percentage);
            }
            
            // Each row is updated on the UI thread. ClipDrawable levels run from 0 to 10000, so 25
            // percent becomes level 2500 and fills the left quarter of the row.
            for (final SubtitledListItemViewHolder viewHolder : transfers) {
                mActivity.runOnUiThread(new SafeRunnable() {
                    public void safeRun() {
                        viewHolder
                            .getView()
                                .getBackground()
                                    .setLevel(100 * percentage);
                        
                        viewHolder
                            .getSubtitleText()
                                .setText(progressText);
                    }
                });
            }
        }
    }

    public void reloadData() {
        try {
            // On RemoteException the previous list stays and the error is only logged.
            mTransferItems = mActivity.getZumoService().getTransferItems(true);
        } catch (RemoteException e) {
            Log.e(TAG, "error loading transfer items from service", e);
        }

        // Posted, so reloadData can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds the whole row on every bind because holders are recycled. The right frame's tag
     * holds the accessory view currently added to it, so the accessory is replaced only when the
     * needed type differs.
     */
    private void populateItemView(int position, SubtitledListItemViewHolder viewHolder) {
        ZumoTransferItem transfer = getItem(position);

        viewHolder
            .getImage()
                .setImageResource(getIconForTransfer(transfer));

        viewHolder
            .getMainText()
                .setText(transfer.getFriendlyName());

        viewHolder
            .getSubtitleText()
                .setText(getStatusNameForTransfer(transfer));

        // A finished transfer shows a fixed check image on the right and an azure subtitle.
        if (transfer.getStatus() == TaskStatus.SUCCEEDED) {
            Object tag = viewHolder.getRightFrame().getTag();

            // Removes the previous accessory, such as a progress bar, before adding the image.
            if (!(tag instanceof ImageView)) {
                if (tag instanceof View) {
                    viewHolder
                        .getRightFrame()
                            .removeView((View) tag);
                }

                ImageView rightImage = new ImageView(mActivity);

                // 32dp converted to pixels
                final float scale = mActivity.getResources().getDisplayMetrics().density;
                // 32dp in pixels, truncated; e.g. density 2.0 gives a 64 by 64 box.
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (32 * scale), (int) (32 * scale));
                
                rightImage.setLayoutParams(layoutParams);
                
                rightImage.setImageDrawable(
                    mActivity
                        .getResources()
                            .getDrawable(
                                R.drawable.server_downloaded));

                viewHolder
                    .getRightFrame()
                        .addView(rightImage);
                
                viewHolder
                    .getRightFrame()
                        .setTag(rightImage);
            }

            viewHolder.showRightFrame();

            viewHolder
                .getSubtitleText()
                    .setTextColor(
                        mActivity
                            .getResources()
                                .getColor(R.color.azure_blue));
        } else if (transfer.getStatus() == TaskStatus.RUNNING) {
            Object tag = viewHolder.getRightFrame().getTag();

            // A running transfer shows an indeterminate spinner in the same 32dp box.
            if (!(tag instanceof ProgressBar)) {
                if (tag instanceof View) {
                    viewHolder
                        .getRightFrame()
                            .removeView((View) tag);
                }

                ProgressBar rightProgress = new ProgressBar(mActivity);
                rightProgress.setIndeterminate(true);

                // 32dp converted to pixels
                final float scale = mActivity.getResources().getDisplayMetrics().density;
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (32 * scale), (int) (32 * scale));
                
                rightProgress.setLayoutParams(layoutParams);
                
                viewHolder
                    .getRightFrame()
                        .addView(rightProgress);
                
                viewHolder
                    .getRightFrame()
                        .setTag(rightProgress);
            }

            viewHolder.showRightFrame();

            viewHolder
                .getSubtitleText()
                    .setTextColor(
                        mActivity
                            .getResources()
                                .getColor(R.color.medium_gray));

            // Fills the progress straight away from the item's stored counts instead of waiting
            // for the next update.
            updateViewForItem(transfer, transfer.getCompleted(), transfer.getTotal());
        } else {
            // Other statuses hide the frame; the last accessory view stays inside it for reuse.
            viewHolder.hideRightFrame();

            viewHolder
                .getSubtitleText()
                    .setTextColor(
                        mActivity
                            .getResources()
                                .getColor(R.color.medium_gray));

        }
    }

    /**
     * Returns a drawable id, or -1 for null. Music groups take the most specific icon in order:
     * playlist, then album, then artist, else song. Other items get their icon from IconInfo by
     * file.
     */
    public int getIconForTransfer(ZumoTransferItem transfer) {
        if (null == transfer) {
            return -1;
        } else if (transfer.isMusicGroup()) {
            if (transfer.isPlaylist()) {
                return R.drawable.music_playlists;
            } else if (!StringUtils.isEmpty(transfer.getAlbum())) {
                return R.drawable.music_albums;
            } else if (!StringUtils.isEmpty(transfer.getArtist())) {
                return R.drawable.music_artists;
            } else {
                return R.drawable.music_songs;
            }
        } else {
            return IconInfo.getIconForFile(transfer.getFile());
        }
    }
    
    /**
     * Null for a null item, otherwise the item's own status string.
     */
    public String getStatusNameForTransfer(ZumoTransferItem transferItem) {
        return (null == transferItem)
                ? null
                : transferItem.getStatusString();
    }
}
