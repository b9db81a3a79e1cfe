package com.elrador.app;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's shared scheduler for one-time and periodic background work. shutdown() stops it; the
 * next getInstance() builds a new one.
 */
public class RunnableManager {
    private static final int POOL_SIZE = 3;

    private static RunnableManager instance;

    // Daemon threads, so pending work never keeps a JVM host (tests, the start command) alive.
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(POOL_SIZE,
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RunnableManager");
                    t.setDaemon(true);
                    return t;
                }
            });
    private final Map<Long, ScheduledFuture<?>> periodic = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    private final AtomicLong nextId = new AtomicLong(1);

    public static synchronized RunnableManager getInstance() {
        if (instance == null)
            instance = new RunnableManager();
        return instance;
    }

    /** Cancels all waiting work and interrupts running work. */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    public Future<?> scheduleOneTimeTask(Runnable r) {
        return executor.submit(r);
    }

    public Future<?> scheduleOneTimeTask(Runnable r, long delayMs) {
        return executor.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    /** With an owner, r runs on that activity's UI thread, and not at all once it is finishing. */
    public Future<?> scheduleOneTimeTask(Runnable r, long delayMs, Activity owner) {
        return executor.schedule(onOwner(r, owner), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs r every periodMs after initialDelayMs; returns an id (> 0) for unregisterRunnable. */
    public long registerRunnable(Runnable r, long initialDelayMs, long periodMs) {
        long id = nextId.getAndIncrement();
        periodic.put(id, executor.scheduleWithFixedDelay(r, initialDelayMs, periodMs, TimeUnit.MILLISECONDS));
        return id;
    }

    /** Runs r every periodMs, first after one period; on owner's UI thread when owner is given. */
    public long registerRunnable(Runnable r, long periodMs, Activity owner) {
        return registerRunnable(onOwner(r, owner), periodMs, periodMs);
    }

    public void unregisterRunnable(long id) {
        ScheduledFuture<?> f = periodic.remove(id);
        if (f != null)
            f.cancel(false);
    }

    private static Runnable onOwner(final Runnable r, final Activity owner) {
        if (owner == null)
            return r;
        return new Runnable() {
            public void run() {
                if (!owner.isFinishing())
                    owner.runOnUiThread(r);
            }
        };
    }
}
