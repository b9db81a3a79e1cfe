/*
 * Progress-bar notification for photo-gallery downloads that shows completed and total counts
 * while running and when done.
 */
package com.elrador.sync.transfers;

import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;

public class PhotoGalleryTransferNotification extends ProgressBarTransferNotification {

    public PhotoGalleryTransferNotification(String queueName, TransferNotificationType type,
            Context context, PendingIntent intent, PendingIntent finishedIntent) {
        super(queueName, type, context, intent, finishedIntent);
    }

    @Override
    protected String getDescriptionText() {
        // Running text and finished title share one format, filled with the completed count and
        // then the total.
        return getContext().getResources().getString(
                R.string.photo_gallery_download_progress_notification_format,
                getCompleted(), getTotal());
    }

    @Override
    protected String getFinishedTitle() {
        return getContext().getResources().getString(
                R.string.photo_gallery_download_progress_notification_format,
                getCompleted(), getTotal());
    }

    @Override
    protected String getFinishedDescription() {
        // The total only selects which plural string is used; the string receives no format
        // arguments.
        return getContext().getResources().getQuantityString(
                R.plurals.download_completed, getTotal());
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.stat_sys_download;
    }

    @Override
    protected int getFinishedIcon() {
        return android.R.drawable.stat_sys_download_done;
    }

}
