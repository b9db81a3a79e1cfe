/*
 * Shows a transfer queue's progress as a status-bar notification and, once the queue is empty, a
 * separate one-time "finished" notification. The static factory picks a subclass from the
 * notification type, and the caller then drives the lifecycle: onTransferStarted creates and posts
 * the ongoing notification, onTransferUpdated and onTransferQueueChanged let subclass hooks decide
 * whether to repost it, and onTransferFinished counts results. The remaining, completed and error
 * counters and the cached Notification are shared by all these steps. The ongoing notification is
 * posted under a tag plus an id; the finished one is posted under the id alone, so each can be
 * cancelled on its own.
 */
package com.elrador.sync.transfers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.MotoUtils;

/**
 * This class represents a single Transfer Notification. We maintain a counter for
 * how many are queued, completed, and total for reporting purposes. The class
 * also provides notification hooks such as onTransferStarted and onTransferFinished,
 * which give the extending classes a chance to modify the Notification.
 */
public class TransferNotification {

    private String queueName;
    private TransferNotificationType type;
    private Context context;
    private PendingIntent pendingIntent;
    private PendingIntent finishedPendingIntent;
    private Notification notification;

    private int numRemaining;
    private int numCompleted;
    private int numErrors;

    /**
     * This is a specialized function for creating a Transfer Notification given
     * the requested type of Transfer Notification that you want.
     */
    public static TransferNotification createTransferNotification(
            String queueName,
            TransferNotificationType type,
            Context context,
            PendingIntent intent,
            PendingIntent finishedIntent) {
        // Every branch of the switch assigns this, so the null start is never returned.
        TransferNotification notification = null;

        // For old and un-defined notifications
        if (type == null) {
            // A switch on a null enum throws NullPointerException, so null becomes DEFAULT here;
            // the instance then stores DEFAULT, which feeds into getTag, hashCode and equals.
            type = TransferNotificationType.DEFAULT;
        }

        // Any type without its own case falls through to the base class.
        switch (type) {
            case PROGRESSBAR:
                notification = new ProgressBarTransferNotification(queueName, type, 
                        context, intent, finishedIntent);
                break;

            case MUSIC:
                notification = new MusicTransferNotification(queueName, type, 
                        context, intent, finishedIntent);
                break;

            case PHOTOGALLERY:
                notification = new PhotoGalleryTransferNotification(queueName, type, 
                        context, intent, finishedIntent);
                break;
                
            case FILEMANAGER:
                notification = new FileManagerTransferNotification(queueName, type, 
                        context, intent, finishedIntent);
                break;
                
            case DEFAULT:
            default:
                notification = new TransferNotification(queueName, type, context, intent, finishedIntent);
                break;
        }

        return notification;
    }
    
    public TransferNotification (
            String queueName,
            TransferNotificationType type,
            Context context,
            PendingIntent intent,
            PendingIntent finishedIntent) {
        this.queueName = queueName;
        this.type = type;
        setContext(context);
        setPendingIntent(intent);
        setFinishedPendingIntent(finishedIntent);
    }

    /**
     * Copies the context and intents of another notification and refreshes the
     * current notification if one is shown.
     * 
     * @param other
     */
    public void updateNotification(TransferNotification other) {
        // The new intents are stored before the refresh so that onUpdatedNotificationIntent puts
        // the new pending intent on the notification.
        setContext(other.getContext());
        setPendingIntent(other.getPendingIntent());
        setFinishedPendingIntent(other.getFinishedPendingIntent());
        
        // Nothing is posted when no ongoing notification exists; in the base class the hook always
        // returns true, so a shown notification is always reposted.
        if (notification != null) {
            if (onUpdatedNotificationIntent(notification)) {
                getNotificationManager().notify(getTag(), getId(), notification);
            }
        }
    }

    public final void onTransferStarted(UserTransfer userTransfer, int numRemaining) {
        this.numRemaining = numRemaining;

        // The notification is created once per run and then reused, while onPrepareNotification
        // runs on every start so the title and description reflect the new remaining count.
        if (notification == null) {
            notification = onCreateNotification(userTransfer, numRemaining);
        }

        onPrepareNotification(notification, userTransfer, numRemaining);
        getNotificationManager().notify(getTag(), getId(), notification);
    }

    /**
     * The notification is null here if no transfer has started; the base hook ignores it and
     * returns false.
     */
    public final void onTransferUpdated(UserTransfer userTransfer, long current, long total) {
        if (onUpdateNotification(notification, userTransfer, current, total)) {
            getNotificationManager().notify(getTag(), getId(), notification);
        }
    }

    public final void onTransferFinished(UserTransfer userTransfer, boolean status, int numRemaining) {
        this.numRemaining = numRemaining;
        // Each finish counts as completed whether or not it failed. For example, three transfers
        // with one failure report remaining 2, 1, then 0, leaving completed 3 and errors 1, which
        // selects the "with errors" ticker.
        numCompleted++;
        if (!status) {
            numErrors++;
        }

        // Only show the finished notification once no items are remaining.
        if (this.numRemaining == 0) {
            Notification finishedNotification = new Notification(
                getFinishedIcon(), 
                getFinishedTicker(),
                System.currentTimeMillis());

            // Auto-cancel removes the finished notification when the user taps it.
            finishedNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            finishedNotification.setLatestEventInfo(context, 
                getFinishedTitle(), 
                getFinishedDescription(),
                finishedPendingIntent);

            // This is posted with no tag, so it is a different entry from the tagged ongoing one
            // and is not removed by reset; clearOneTimeNotification removes it.
            getNotificationManager().notify(getId(), finishedNotification);
            
            // The reset must come after the notification is built, because the finished title,
            // ticker and description read the counters it clears.
            reset();
        }
    }

    /**
     * You need to call this directly to indicate that the size of the transfer
     * queue has changed.
     * 
     * @param numRemaining
     */
    public final void onTransferQueueChanged(int numRemaining) {
        this.numRemaining = numRemaining;
        
        // The hook is skipped at zero because the block below cancels the notification anyway.
        if (notification != null && this.numRemaining > 0) {
            if (onQueueChangedNotification(notification, numRemaining)) {
                getNotificationManager().notify(getTag(), getId(), notification);
            }
        }
        
        // If there are no more items, go back to the initial state.
        if (this.numRemaining == 0) {
            // An emptied queue clears the counters and the ongoing notification without posting a
            // finished notification.
            reset();
        }
    }
    
    /**
     * Clears the counters and cancels the ongoing notification.
     */
    public final void reset() {
        numErrors = 0;
        numCompleted = 0;
        numRemaining = 0;
        
        if (notification != null) {
            // The tag and id match those used by notify, so only the ongoing entry is cancelled.
            getNotificationManager().cancel(getTag(), getId());
            notification = null;
        }
    }

    public final void clearOneTimeNotification() {
        // This cancels by id with no tag, matching the finished notification posted in
        // onTransferFinished.
        getNotificationManager().cancel(getId());
    }

    /**
     * Create the Notification.  Do as little work as possible.  Classes can override
     * this to provide custom behavior.
     * 
     * @param userTransfer
     * @param numberRemaining
     * @return Notification
     */
    protected Notification onCreateNotification(UserTransfer userTransfer, int numberRemaining) {
        Notification notification = new Notification(
            getIcon(), 
            getStartedTicker(userTransfer),
            System.currentTimeMillis());

        // An ongoing event cannot be swiped away by the user, and only-alert-once keeps repeated
        // notify calls from alerting again.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        return notification;
    }

    /**
     * Update the notification and place the intent.
     * 
     * @param notification
     * @param userTransfer
     * @param numRemaining
     */
    protected void onPrepareNotification(Notification notification, UserTransfer userTransfer,
            int numRemaining) {
        notification.setLatestEventInfo(context,
            getTitle(),
            getDescription(),
            pendingIntent);
    }

    /**
     * Return TRUE if updating, otherwise return FALSE.
     * If you do update, implement this in the subclass.  Pass on this function if
     * you do not have any implementation.
     */
    protected boolean onUpdateNotification(Notification notification,
            UserTransfer userTransfer,
            long current,
            long total) {
        // Returning false means progress updates never repost the notification unless a subclass
        // overrides this.
        return false;
    }

    protected boolean onUpdatedNotificationIntent(Notification notification) {
        notification.setLatestEventInfo(context,
            getTitle(), 
            getDescription(),
            pendingIntent);

        return true;
    }

    /**
     * Return TRUE if the description changed, otherwise return FALSE.
     * If you do change the description, implement this in the subclass.  Pass on
     * this function if you do not have any implementation.
     */
    protected boolean onQueueChangedNotification(Notification notification, int numberRemaining) {
        // The text is rebuilt from the current counters, so the new remaining count shows;
        // returning true makes the caller repost.
        notification.setLatestEventInfo(context,
            getTitle(),
            getDescription(),
            pendingIntent);
        
        return true;
    }

    /********************
     * Getters and Setters
     ********************/

    public final PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    private final void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public final PendingIntent getFinishedPendingIntent() {
        return finishedPendingIntent;
    }

    private final void setFinishedPendingIntent(PendingIntent finishedPendingIntent) {
        this.finishedPendingIntent = finishedPendingIntent;
    }

    protected final NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected final int getRemaining() {
        return numRemaining;
    }

    protected final int getCompleted() {
        return numCompleted;
    }

    public final int getErrors() {
        return numErrors;
    }

    protected final int getTotal() {
        // The total is derived rather than stored; for example, 2 remaining plus 3 completed gives
        // 5.
        return numRemaining + numCompleted;
    }

    protected final String getTag() {
        // This uses TransferNotification.class rather than getClass, so the tag depends only on
        // the type, for example "TransferNotification_MUSIC" for every music notification.
        return TransferNotification.class.getSimpleName() + "_" + getType();
    }

    protected final int getId() {
        // Because hashCode depends only on queue name and type, two instances with the same queue
        // and type share an id and tag and therefore update the same status-bar entry.
        return this.hashCode();
    }

    protected int getIcon() {
        return R.drawable.status_download_icon;
    }

    protected int getFinishedIcon() {
        return getIcon();
    }

    private final void setContext(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    public final TransferNotificationType getType() {
        return this.type;
    }
    
    public final String getQueueName() {
        return this.queueName;
    }

    protected String getTitle() {
        // The result has the form "queueName :: " followed by the localized downloading string.
        return String.format("%s :: %s",
                             getQueueName(),
                             getContext().getResources().getString(R.string.downloading));
    }

    protected final String getDescription() {
        // When data saver is on and the connection is mobile, the waiting-for-wifi text replaces
        // the normal text; since this method is final, subclasses change the text through
        // getDescriptionText.
        return MotoUtils.isDataSaverOn(context) && ZumoDroid.isConnectingOverMobile() ?
                getContext().getResources().getString(R.string.download_waiting_for_wifi) :
                getDescriptionText();
    }

    protected String getDescriptionText() {
        // The remaining count both selects the plural form and fills the format argument.
        return getContext().getResources()
                   .getQuantityString(
                       R.plurals.downloading_status_format,
                       getRemaining(),
                       getRemaining());
    }

    protected final String getStartedTicker(UserTransfer UserTransfer) {
        // The userTransfer argument must be non-null because its friendly name is read directly.
        return getContext().getResources().getString(R.string.download_starting, UserTransfer.getFriendlyName());
    }

    protected String getFinishedTitle() {
        return String.format("%s :: %s",
                                    getQueueName(),
                                    getContext().getResources().getQuantityString(R.plurals.download_completed,
                                        getCompleted()));
    }

    protected String getFinishedDescription() {
        return getContext().getResources().getQuantityString(R.plurals.download_completed_status_format,
                    getCompleted(),
                    getCompleted());
    }

    protected final String getFinishedTicker() {
        // The ticker chooses between two plural resources based on whether any errors were
        // counted, using the completed count to pick the plural form.
        if (getErrors() == 0) {
            return getContext().getResources().getQuantityString(R.plurals.download_completed,
                getCompleted());
        }

        return getContext().getResources().getQuantityString(
            R.plurals.download_completed_with_errors,
            getCompleted());
    }

    /********************
     * Overrides
     ********************/

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only queue name and type are hashed, which keeps hashCode consistent with equals and
        // fixes the notification id for a queue.
        result = prime * result + ((queueName == null) ? 0 : queueName.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Using instanceof rather than a class comparison lets different subclasses compare equal
        // when their queue name and type match.
        if (!(obj instanceof TransferNotification))
            return false;
        TransferNotification other = (TransferNotification) obj;
        if (queueName == null) {
            if (other.queueName != null)
                return false;
        }
        else if (!queueName.equals(other.queueName))
            return false;
        // Enum constants are singletons, so a reference comparison is enough, and two null types
        // also compare equal.
        if (type != other.type)
            return false;
        return true;
    }
}
