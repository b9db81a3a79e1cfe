package com.elrador.sync;

import android.util.Log;

import com.elrador.constants.TaskStatus;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a prioritized task implementation that can be enqueued with the
 * SyncManager.
 */
public abstract class SyncTask implements Runnable, Comparable<SyncTask> {
    private static final String TAG = SyncTask.class.getSimpleName();

    /**
     * Interface for a SyncTask listener.
     */
    public static interface SyncTaskListener {

        /**
         * Called when the task is finished.
         * 
         * @param task The completed task.
         * @param success Whether the task completed successfully.
         */
        public void onTaskDidFinish(SyncTask task, boolean success);

        /**
         * Called when the task has been cancelled.
         * 
         * @param task The cancelled task.
         */
        public void onTaskWasCancelled(SyncTask task);
    }

    private boolean hasSentCancelNotification = false;

    private Set<SyncTaskListener> listeners = Collections.synchronizedSet(new HashSet<SyncTaskListener>());

    private volatile TaskStatus status;

    /** The RemoteServerException the last execute() threw, or null. */
    private volatile RemoteServerException failingException;

    /**
     * Creates a SyncTask with the given listener attached.
     * 
     * @param listener The listener to register.
     */
    public SyncTask(SyncTaskListener listener) {
        // Null is skipped, so the no-argument constructor starts with no listeners.
        if (listener != null)
            listeners.add(listener);
        status = TaskStatus.QUEUED;
    }

    /**
     * Creates a SyncTask without a listener.
     */
    public SyncTask() {
        this(null);
    }

    /**
     * Abstract method to get the priority of the task
     * 
     * @return The priority of the SyncTask.
     */
    public abstract SyncManager.Priority getPriority();

    @Override
    public int compareTo(SyncTask o) {
        // Lower ordinal sorts first, so in natural ordering a task whose Priority constant is
        // declared earlier comes ahead. Equal priorities give 0, so this method sets no order
        // between them.
        return getPriority().ordinal() == o.getPriority().ordinal() ? 0 : getPriority().ordinal() < o.getPriority()
                .ordinal() ? -1 : 1;
    }

    @Override
    public void run() {
        boolean success = false;
        SyncManager.getInstance().taskStarted(this);
        status = TaskStatus.RUNNING;
        failingException = null;
        try {
            try {
                success = execute();
            } catch (RequestCancelled e) {
                // Cancellation skips notifyCompletion, and the finally block still reports success
                // as false to the manager.
                status = TaskStatus.CANCELLED;
                notifyCancellation();
                return;
            } catch (InterruptedException e) {
                status = TaskStatus.CANCELLED;
                notifyCancellation();
                return;
            } catch (Exception e) {
                // Any other exception is logged and leaves success false, so the task ends FAILED
                // and listeners get onTaskDidFinish with false.
                Log.e(getClass().getSimpleName(), "Exception running task", e);
                if (e instanceof RemoteServerException)
                    failingException = (RemoteServerException) e;
            }
            status = (success ? TaskStatus.SUCCEEDED : TaskStatus.FAILED);
            notifyCompletion(success);
        } finally {
            // The manager is told only after listeners have been notified
            SyncManager.getInstance().taskFinished(this, success);
        }
    }

    /**
     * Runs the task.
     * 
     * @return True if successful.
     * @throws Exception Thrown if the task fails or is interrupted.
     */
    public abstract boolean execute() throws Exception;

    public Set<SyncTaskListener> getListeners() {
        return listeners;
    }

    public void addListener(SyncTaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncTaskListener listener) {
        listeners.remove(listener);
    }

    public boolean enqueue() {
        return SyncManager.getInstance().add(this);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // The status is set before the manager call, so isCancelled() is already true. This method
        // itself notifies no listeners.
        status = TaskStatus.CANCELLED;
        return SyncManager.getInstance().cancel(this, mayInterruptIfRunning);
    }

    /** Notifies listeners of a cancellation and sets the status */
    protected void wasCancelled() {
        status = TaskStatus.CANCELLED;
        notifyCancellation();
    }

    public boolean isCancelled() {
        return status == TaskStatus.CANCELLED;
    }

    public boolean isCompleted() {
        // A cancelled task counts as not completed.
        return status == TaskStatus.FAILED || status == TaskStatus.SUCCEEDED;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public RemoteServerException getFailingException() {
        return failingException;
    }

    private Set<SyncTaskListener> listenersSnapshot() {
        synchronized (listeners) {
            return new HashSet<SyncTaskListener>(listeners);
        }
    }

    /**
     * Calls task completion on all listeners
     * 
     * @param success The status of the task.
     */
    protected void notifyCompletion(boolean success) {
        for (SyncTaskListener listener : listenersSnapshot()) {
            // A listener that throws is logged, and the remaining listeners are still called.
            try {
                listener.onTaskDidFinish(this, success);
            } catch (Exception e) {
                Log.e(TAG, "Exception calling callback: " + e);
            }
        }
    }

    /**
     * Calls task cancellation on all listeners, at most once
     */
    protected void notifyCancellation() {
        boolean shouldNotify = false;
        // The flag is checked and set under the lock so that run() and wasCancelled() together
        // notify listeners at most once. The callbacks themselves run outside the lock.
        synchronized (this) {
            if (!hasSentCancelNotification) {
                shouldNotify = true;
                hasSentCancelNotification = true;
            }
        }
        if (shouldNotify) {
            for (SyncTaskListener listener : listenersSnapshot()) {
                try {
                    listener.onTaskWasCancelled(this);
                } catch (Exception e) {
                    Log.e(TAG, "Exception calling callback: " + e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public int hashCode() {
        // The class alone feeds the hash, so it does not change with the status.
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SyncTask other = (SyncTask) obj;
        // Equality depends on the class and the cancelled and completed flags, so a fresh copy
        // matches a queued or running task of its class.
        if (isCancelled() != other.isCancelled())
            return false;
        if (isCompleted() != other.isCompleted())
            return false;
        return true;
    }
}
