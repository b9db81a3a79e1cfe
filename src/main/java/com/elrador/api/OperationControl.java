package com.elrador.api;

import com.elrador.exceptions.RequestCancelled;

/**
 * OperationControl allows the caller to control (currently just cancel) an ongoing operation. For
 * example, an operation may call continueOperation() periodically and stop itself if the caller has
 * decided to cancel it,
 */
public interface OperationControl {

  /**
   * Allows the operation to continue, or throws a RequestCancelled exception if the operation has been
   * cancelled by the caller.
   *
   * @param count the next operation number (set by the caller)
   * @throws RequestCancelled if the operation has been cancelled
   */
  public void continueOperation(long count) throws RequestCancelled;

  /**
   * @return the milliseconds the operation should wait between continueOperation calls
   */
  public long getInterval();

}
