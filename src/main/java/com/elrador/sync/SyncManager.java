package com.elrador.sync;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.sync.files.CleanCacheSyncTask;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.PhotoSyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Manager to take care of synchronization requests.
 * 
 * Tasks added to the SyncManager are done in a best effort manner.  Any number of events
 * may cause the task to never receive an update.
 */
public class SyncManager {
    private static final String TAG = SyncManager.class.getSimpleName();
    private static final int SERVER_VALIDATION = 10 * 60 * 1000; // 10 minutes
    private static final int SHUTDOWN_TIMEOUT = 1000;
    
    private static SyncManager instance;

    private boolean isRunning = false;
    /**
     * Keyed by task equality, so an equal task added while one is tracked is merged rather than
     * submitted twice. Null before startup and after shutdown.
     */
    private Map<SyncTask, Future<?>> taskList;
    private Map<Priority, ExecutorService> threadPools;
    private long connectionCheckId = -1L;
    
    
    /**
     * Create a singleton instance of the SyncManager.
     * 
     */
    public static synchronized SyncManager getInstance() {
        if( instance == null ) {
            instance = new SyncManager();
        }
        return instance;
    }
    
    private SyncManager() {}
    
    /**
     * If the task is already in the queue, then requesting to add it again will 
     * add the new task's listeners to the queued task.
     */
    public synchronized boolean add(SyncTask task){
        // Returns false when not running, otherwise true. An equal tracked task is not submitted
        // again. The passed task's listeners move onto the tracked one unless the passed task
        // reports cancelled.
        Log.d(TAG, "Add task=" + task + ", isRunning=" + isRunning());
        
        if( !isRunning() ) {
            return false;
        }
        /*
         * if it's not in our list then we need to add it.
         * If it's in our list then we need to see if it's already cancelled
         *      If it is not, then add our listeners to the existing task.
         *      If it is, then only log a warning.
         */
        Future<?> future = taskList.get(task);
        if( future == null ) {
            Priority priority = task.getPriority();
            future = threadPools.get(priority).submit(task);
            taskList.put(task, future);
        } else {
            if( !task.isCancelled() ) {
                //	Add our listeners to the existing task
                Set<SyncTask> tasks = taskList.keySet();
                // Walks the keys to reach the stored instance, since the passed task may be a
                // separate but equal object.
                for( SyncTask t : tasks ) {
                    if( t.equals(task) ) {
                        for( SyncTask.SyncTaskListener l : task.getListeners() ) {
                            t.addListener(l);
                        }
                        break;
                    }
                }
            } else {
                Log.w(TAG, "Adding to a task that's already cancelled: " + task);
                
            }
        }
        return future != null;
    }
    
    /**
     * Remove the task from the task queue.
     * 
     * @param task        The task to remove
     * @param mayInterruptIfRunning If the task is currently active, interrupt it
     * @return true if the task is cancelled and will not be run
     */
    public synchronized boolean cancel(SyncTask task, boolean mayInterruptIfRunning) {
        Log.d(TAG, "Cancel Task=" + task + ", mayInterruptIfRunning="
                + mayInterruptIfRunning);
        
        if( !isRunning() ) {
            return false;
        }
        
    	Future<?> future = taskList.get(task);
    	if( future == null ) {
    		return false;
    	} 
    	
    	boolean wasCancelled = future.cancel(mayInterruptIfRunning);
    	// The listeners of the stored instance are notified. taskFinished removes it, so an equal
    	// task can be added afterwards.
    	if( wasCancelled ) {
    	    //  Find the *real* task in case 'task' is just an equal copy
    	    Set<SyncTask> tasks = taskList.keySet();
    	    for( SyncTask t : tasks ) {
    	        if( t.equals(task) ) {
    	            //	Trigger callbacks
                    t.wasCancelled();
                    taskFinished(t, false);
                    break;
                }
    	    }
    	}
    	return wasCancelled;
    }
    
    public void startupAsync() {
    	(new Thread(new Runnable() {
			@Override
			public void run() {
				startup();
			}
		})).start();
    }
    
    /**
     * Launch a batch of synchronization tasks to get all of the data that the server has.
     */
    public synchronized void startup() {
        // threadPools doubles as the started flag. Nothing starts until authenticated, so this
        // must be called again after login.
        Log.i(TAG, "Starting up... TaskList=" + taskList);
        
        //  Check our internal variables.  If they aren't null, we are already started.
        if( threadPools != null ) {
            return;
        }
        
        if( !AuthenticationManager.getInstance().isAuthenticated() ) {
            return;
        }

        //	Create our thread pools.  Each priority will get its own pool and
        //	its own number of threads from that priority.
        taskList = new ConcurrentHashMap<SyncTask, Future<?>>();
        threadPools = new ConcurrentHashMap<Priority, ExecutorService>();
        // HIGH, MEDIUM and LOW get 4, 2 and 1 threads, 7 in all. They run at minimum priority and
        // as daemons so they don't keep the process alive.
        for( final Priority priority : Priority.values() ) {
            //	Add a factory to set the priority of the threads lower
            final ThreadFactory factory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					final Thread thread = new Thread(r, "SyncManager"
							+ " Task(" + priority + ")");
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.setDaemon(true);
					return thread;
				}
            };
            threadPools.put(priority, Executors.newFixedThreadPool(priority.getThreadCount(), 
                                                                   factory));
        }
        // Set before the startup tasks are queued, because add returns false while not running.
        isRunning = true;

        //	Add tasks that should always be running
        if( ServerSettings.includeZumoDrive() ) {
            syncMetadata( ZumoManager.getInstance().getZumoDrive(), FileCategory.values() );
        }

        //	This task finds any new / updated local servers
        new LocalServerInfoSyncTask().enqueue();
        
        //  Check if our client needs to be updated
        new ClientUpdateSyncTask().enqueue();
        
        //  This task removes any lost files from cache
        new CleanCacheSyncTask().enqueue();

        //  This task checks the status of our local servers by polling
        connectionCheckId = RunnableManager.getInstance().registerRunnable( new SafeRunnable() {
            @Override
            public void safeRun() {
                new LocalServerConnectionValidationTask().enqueue();
            }
        }, SERVER_VALIDATION, SERVER_VALIDATION );
    }
    
    /**
     * Stops all currently executing tasks.
     */
    public synchronized void shutdown() {
        Log.i(TAG, "Shutting down... TaskList=" + taskList);
        
        //  If we aren't running, then why do anything else?
        if( threadPools == null ) {
            return;
        }
        
        //  This prevents new tasks from being added but retains any cleanup references
        isRunning = false;
        // From here on, add and cancel return false.
        final Map<SyncTask, Future<?>> trackedTasks = taskList;
        taskList = null;
        
        //	start the shutdown process
        for( ExecutorService executor : threadPools.values() ) {
            // Running and queued tasks may still finish; only new submissions are refused.
            executor.shutdown();
        }
        
        //	stop validating local server connections
        if( connectionCheckId > 0L ) {
            RunnableManager.getInstance().unregisterRunnable(connectionCheckId);
        }
        connectionCheckId = -1L;
        
        //	Give each task a moment to clean up
        try {
            // A fixed one-second grace period. Pools still running after it are forced down with
            // shutdownNow, which interrupts workers and returns tasks that never started.
            Thread.sleep(SHUTDOWN_TIMEOUT);
        } catch( InterruptedException ex ) {
            //	do nothing
        }
        
        //	Some tasks still aren't stopping, so get the list of tasks that didn't finish
        List<SyncTask> tasksNotComplete = new LinkedList<SyncTask>();
        for( ExecutorService executor : threadPools.values() ) {
        	if( !executor.isTerminated() ) {
        		List<Runnable> tasks = executor.shutdownNow();
        		if( tasks != null ) {
        			for( Runnable task : tasks ) {
        				if( task instanceof SyncTask ) {
        					tasksNotComplete.add( (SyncTask)task );
        				}
        				for( Map.Entry<SyncTask, Future<?>> entry : trackedTasks.entrySet() ) {
        					if( entry.getValue() == task ) {
        						tasksNotComplete.add( entry.getKey() );
        						break;
        					}
        				}
        			}
        		}
        	}
        }

        threadPools = null;
        
        // notify intermediate tasks that they were cancelled
        for( SyncTask task : tasksNotComplete ) {
            // Only tasks returned by shutdownNow are told here.
            task.wasCancelled();
        }
    }

    public boolean isRunning() {
    	return isRunning;
    }
    
    void taskStarted(SyncTask task) {
    	Log.d(TAG, "Started sync task: " + task);
    }
    
    void taskFinished(SyncTask task, boolean success) {
    	Log.d(TAG, "Finished sync task: " + task + ", success? " + success);
    	// Removal is by equality, so any equal task clears the entry.
    	taskList.remove(task);
	}
    
    public void syncMetadata(ZumoServer server, 
                             FileCategory[] categories) {
        // Duplicate categories collapse into one.
        Set<FileCategory> newCategories = new HashSet<FileCategory>();
        for (final FileCategory category : categories) {
            newCategories.add(category);
        }
        syncMetadata(server, newCategories);
    }

    public void syncMetadata(ZumoServer server, 
                             List<String> strings) {
        Set<FileCategory> categories = new HashSet<FileCategory>();
        // valueOf throws for a null or unknown name, and the rest of the list is skipped.
        for (final String category : strings) {
            categories.add(FileCategory.valueOf(category));
        }
        syncMetadata(server, categories);
    }

    public void syncMetadata(ZumoServer server,
                             Set<FileCategory> categories ) {
        final List<SyncTask> list = new LinkedList<SyncTask>();

        Log.d(TAG, "Resyncing metadata for categories: " + categories + ", server=" + server);
        // An empty set queues nothing. Video is skipped for the drive server, and Document never
        // produces a task.
        if( categories.contains(FileCategory.Music) ) {
            list.add(new MusicSyncTask(server));
        }
        if( categories.contains(FileCategory.Video) && 
            !server.isZumoDrive() ) {
            list.add(new VideoSyncTask(server));
        }
        if( categories.contains(FileCategory.Photo) ) {
            list.add(new PhotoSyncTask(server));
        }
        if( categories.contains(FileCategory.Document) ) {
            //  documents have no sync task
        }

        for( SyncTask task : list ) {
            task.enqueue();
        }
    }
    
    /**
     * Priorities of the Task
     */
    public enum Priority
    {
    	/**
    	 * Thread count per pool.
    	 */
    	HIGH    (4),
    	MEDIUM  (2),
    	LOW     (1),
    	// Thumbnails get a pool of their own, so a long list of them never holds up other work.
    	THUMBNAIL (2);
        
        /** Number of threads to use for the priority */
        int numThreads;
        
        Priority( int nThreads ) {
        	numThreads = nThreads;
        }
        
        private int getThreadCount() {
        	return numThreads;
        }
    }
}
