/*
 * Transfer notification drawn with a custom layout holding an icon, a text line, a progress bar
 * and a percentage label. Creation builds an ongoing notification with that layout. Prepare sets
 * the click intent and resets progress to zero. Each update scales the current transfer's byte
 * counts onto a 0–10000 bar and a whole percentage. Subclasses supply the texts and icons through
 * the overridable getters.
 */
package com.elrador.sync.transfers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.services.R;

public class ProgressBarTransferNotification extends TransferNotification {

    public ProgressBarTransferNotification(String queueName, TransferNotificationType type,
            Context context, PendingIntent intent, PendingIntent finishedIntent) {
        super(queueName, type, context, intent, finishedIntent);
    }

    @Override
    protected Notification onCreateNotification(UserTransfer currentTransfer, int queueSize) {
        Notification retNotification = new Notification(getIcon(), getStartedTicker(currentTransfer),
                System.currentTimeMillis());
        // The ongoing flag stops the user from dismissing the notification while transfers run.
        retNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        RemoteViews contentView = new RemoteViews(getContext().getPackageName(),
                R.layout.notification_progress_bar_item);
        contentView.setImageViewResource(R.id.notification_icon, getIcon());
        retNotification.contentView = contentView;

        return retNotification;
    }

    @Override
    protected void onPrepareNotification(Notification notification, UserTransfer currentTransfer,
            int queueSize) {
        notification.contentIntent = getPendingIntent();

        notification.contentView.setTextViewText(R.id.notification_text,
                getDescription());

        // A maximum of 10000 gives the bar hundredth-of-a-percent steps, while the label shows
        // whole percentages.
        notification.contentView.setProgressBar(
                R.id.notification_progress_bar, 10000, 0, false);
        notification.contentView.setTextViewText(
                R.id.notification_progress_text, "0%");
    }

    @Override
    protected boolean onUpdateNotification(Notification notification, UserTransfer currentTransfer,
            long completedForCurrent, long totalForCurrent) {
        // Worked example: 2500 of 10000 bytes gives 2500 on the bar and 25%. Division is done in
        // double, so a zero total yields NaN for 0/0, which casts to 0, or Infinity otherwise,
        // which casts to Integer.MAX_VALUE.
        int integerProgress = (int)(((double)completedForCurrent /
                (double)totalForCurrent) * 10000);
        int integerPercent = (int)(((double)completedForCurrent /
                (double)totalForCurrent) * 100);

        // Update calls getDescriptionText directly, while prepare and queue change use the
        // parent's getDescription.
        notification.contentView.setTextViewText(R.id.notification_text,
                getDescriptionText());

        notification.contentView.setProgressBar(
                R.id.notification_progress_bar, 10000, integerProgress, false);
        notification.contentView.setTextViewText(
                R.id.notification_progress_text, String.valueOf(integerPercent) + "%");

        return true;
    }

    @Override
    protected boolean onUpdatedNotificationIntent(Notification notification) {
        notification.contentIntent = getPendingIntent();
        return true;
    }

    @Override
    protected boolean onQueueChangedNotification(Notification notification, int queueSize) {
        notification.contentView.setTextViewText(R.id.notification_text,
                getDescription());
        return true;
    }

}
