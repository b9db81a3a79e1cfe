package com.elrador.filesystem;

import android.util.Log;

import com.elrador.file.RemoteFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that provides a lock for accessing a specific RemoteFile.
 */
public class FileLock {

  private static final String TAG = FileLock.class.getSimpleName();

  private RemoteFile file = null;
  private String lockId = NOT_LOCKED;
  private boolean acquired = false;
  private String fileHandle = null;

  // used for file moves
  private static Lock moveLock = null;

  /**
   * Created lazily under the class monitor so every caller shares one instance.
   */
  public static Lock getMoveLock() {
    synchronized(FileLock.class) {
      if (moveLock == null) {
        moveLock = new ReentrantLock();
      }
    }
    return moveLock;
  }

  /**
   * Both maps use the key "serverId-fileId". An entry exists only while some FileLock holds that
   * file.
   */
  private static Map<String, Object> writeLocks = Collections
      .synchronizedMap(new HashMap<String, Object>());

  private static Map<String, Thread> writeThreads = Collections
      .synchronizedMap(new HashMap<String, Thread>());

  public static final String NOT_LOCKED = null;

  /**
   * How long to wait before checking for lock being available again.
   */
  private static final int TIMEOUT = 1000;

  public static boolean isLocked(RemoteFile file) {
    if (file != null) {
      return writeLocks.get(String.format("%s-%d", file.getServerId(), file.getFileId())) != null;
    }
    return false;
  }

  public static void forceUnlock(RemoteFile file) {
    if (file != null) {
      String key = String.format("%s-%d", file.getServerId(), file.getFileId());
      writeLocks.remove(key);
      writeThreads.remove(key);
    }
  }

  /**
   * Resets fields only. A held entry stays in the shared maps until release() or forceUnlock().
   */
  public void clear() {
    file = null;
    lockId = NOT_LOCKED;
    fileHandle = null;
    acquired = false;
  }

  /**
   * Creates a lock for file f.
   */
  public FileLock(RemoteFile f) {
    this(f, null);
  }

  /**
   * Creates a lock for file f with file handle fh.
   */
  public FileLock(RemoteFile f, String fh) {
    file = f;
    fileHandle = fh;
  }

  /**
   * Acquires the lock.
   */
  public void acquire() {
    acquire( false );
  }

  public void acquire( boolean noLog ) {

    if (file != null) {
      
      String currentId = String.format("%s-%d", file.getServerId(), file.getFileId());

      Object lock;
      Thread owner;
      // Check and claim happen under one monitor, so two threads can't both register the same key.
      synchronized (FileLock.class) {
        lock = writeLocks.get(currentId);
        owner = writeThreads.get(currentId);
        if (lock == null) {
          if (fileHandle != null) {
            lock = fileHandle;
          } else {
            lock = new Object();
          }
          lockId = currentId;
          acquired = true;
          writeLocks.put(currentId, lock);
          owner = Thread.currentThread();
          writeThreads.put(currentId, owner);
        }

      }

      // Someone else registered the key. A matching handle or owning thread counts as acquired,
      // but lockId stays unset, so release() here leaves the holder's entry in place.
      if (lockId == NOT_LOCKED) {
        if ((fileHandle != null && lock.equals(fileHandle))
            || owner == Thread.currentThread()) {
          // This transfer has its own lock
          acquired = true;
        } else {
          // Wait, without giving up, until the current holder releases
          // the lock, then try to acquire it again.
          try {
            synchronized (lock) {
              do {
                // The timed wait also notices removals made without notifyAll, such as
                // forceUnlock(). Acquire is retried afterwards because another waiter may claim
                // first.
                lock.wait(TIMEOUT);
              } while (writeLocks.containsKey(currentId));
            }
            this.acquire(noLog);
          } catch (InterruptedException e) {
            // On interrupt this returns without the lock, and acquired stays false.
            Log.d(TAG, "Lock interrupted", e );
          }
        }
      }
    }
  }

  /**
   * Tries to acquire the lock.
   */
  public void tryAcquire() {
    if (file != null) {
      // The key is free under this monitor, so the nested acquire() never waits.
      synchronized (FileLock.class) {
        if (!isLocked()) {
          acquire();
        }
      }
    }
  }

  /**
   * @return true if locked else false
   */
  public boolean isLocked() {
    return file != null && isLocked(file);
  }

  /**
   * Releases the lock.
   */
  public void release() {
    // Only the instance that registered the key removes it and wakes threads waiting on its lock
    // object.
    if (isAcquiredHere() && lockId != NOT_LOCKED && file != null) {
      Object lock = writeLocks.remove(lockId);
      writeThreads.remove(lockId);
      if (lock != null) {
        synchronized (lock) {
          lock.notifyAll();
        }
      }
      lockId = NOT_LOCKED;
      acquired = false;
    }
  }

  /**
   * @return true if lock is acquired (locked) from this class else false
   */
  public boolean isAcquiredHere() {
    return lockId != NOT_LOCKED;
  }

  /**
   * @return true if this lock is acquired (locked) else false
   */
  public boolean isAcquired() {
    return acquired;
  }
}
