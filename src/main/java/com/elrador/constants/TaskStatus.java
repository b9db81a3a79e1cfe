package com.elrador.constants;

/**
 * State of a SyncTask. ZumoTransferItem parcels the ordinal, so both sides of the binder need
 * this order: add constants only at the end.
 */
public enum TaskStatus {
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED
}
