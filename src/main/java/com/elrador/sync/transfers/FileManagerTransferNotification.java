/*
 * Download notification for file-manager transfers that names the current file while it runs and
 * shows a count once finished. It records the latest transfer from each parent callback before
 * delegating, so that getDescriptionText, which the parent's update path calls, can read the
 * file's friendly name.
 */
package com.elrador.sync.transfers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;

public class FileManagerTransferNotification extends ProgressBarTransferNotification {

    /**
     * Must be assigned before each super call, because the parent may build the description text
     * during that same call.
     */
    private UserTransfer currTransfer;

    public FileManagerTransferNotification(String queueName, TransferNotificationType type,
            Context context, PendingIntent intent, PendingIntent finishedIntent) {
        super(queueName, type, context, intent, finishedIntent);
    }

    @Override
    protected Notification onCreateNotification(UserTransfer currentTransfer, int queueSize) {
        this.currTransfer = currentTransfer;
        return super.onCreateNotification(currentTransfer, queueSize);
    }

    @Override
    protected void onPrepareNotification(Notification notification, UserTransfer currentTransfer,
            int queueSize) {
        this.currTransfer = currentTransfer;
        super.onPrepareNotification(notification, currentTransfer, queueSize);
    }

    @Override
    protected boolean onUpdateNotification(Notification notification, UserTransfer currentTransfer,
            long completedForCurrent, long totalForCurrent) {
        this.currTransfer = currentTransfer;
        return super.onUpdateNotification(notification, currentTransfer, completedForCurrent, totalForCurrent);
    }

    @Override
    protected String getDescriptionText() {
        // Until a callback has supplied a transfer, the description stays an empty string.
        String retStr = "";

        if(currTransfer != null)
            retStr = getContext().getResources().getString(
                    R.string.filemanager_download_notification_text,
                    currTransfer.getFriendlyName());
        return retStr;
    }

    @Override
    protected String getFinishedTitle() {
        return getQueueName();
    }

    @Override
    protected String getFinishedDescription() {
        // The completed count both selects the plural form and fills the format argument; for
        // example, 3 completed picks the plural form showing 3.
        return getContext().getResources().getQuantityString(
                R.plurals.filemanager_download_complete_notification_text,
                getCompleted(), getCompleted());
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
