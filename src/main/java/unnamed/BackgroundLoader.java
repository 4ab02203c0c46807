/*
 * Holds the static state of a background URL loader and the run() step that moves its worker
 * through states. run() takes runGuard and then urlQueue and decides from the queue: it finishes
 * once the queue is closed and empty, and otherwise moves a waiting worker to loading and starts
 * it. startLoading() then bumps wakeCount and notifies whatever thread waits on lockObject.
 * getState and setState share the class monitor, and state 2 can never be left once reached.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Shared state for a background download worker.  run() advances the worker
// state under the queue locks and wakes the waiting thread.
//
public final class BackgroundLoader implements Runnable
{
    static boolean disabled = false;

    private static boolean backgroundMode = true;
    private static int connectCount = 2;
    private static int globalConnectCount = 2;
    private static long requestTimeout = 5L;
    private static long connectTimeout = 1L;
    private static int globalRequestTimeout = 1;
    private static int globalConnectTimeout = 5;

    private static boolean loadingStarted = false;

    private static volatile Image slideImage = null;
    private static volatile String slideError = null;
    private static volatile boolean slideWriteReady = false;

    private static int slideCursor = 0;
    
    private static final int[] downloadActive =
    {
        0, 0, 0, 0
    };

    private static int connectedCount = 0;
    private static int downloadCount = 0;

    private static long lastUpdate = 0L;
    private static long lastRenderTime = 0L;

    private static long animStartTime = 0L;

    private static int pendingTasks = 0;
    private static int activeTasks = 0;
    private static int failedTasks = 0;

    private static boolean stopRequested = false;
    private static String pendingUrl = null;

    private static String cacheKey = null;
    private static int activeDownloads = 0;
    private static int totalDownloads = 0;

    private static final int[] progress =
    {
        -1, -1
    };

    /**
     * Worker state: -1 before any run, 1 while loading, 2 finished; getState and setState both
     * synchronize on the class, so reads see the latest write.
     */
    private static int workerState = -1;

    private static volatile boolean wakeSignal = false;

    /**
     * Counts startLoading calls; run() only starts loading while this is zero, so repeated runs in
     * state 1 do not wake the worker again.
     */
    private static volatile int wakeCount = 0;

    /**
     * Monitor a worker thread waits on; wakeWorker notifies one waiter through it.
     */
    private static final Object lockObject = new Object();

    private static int requestType = -1;

    private static final Vector urlQueue = new Vector();
    /**
     * Set when no more URLs will be queued; with an empty queue it makes run() finish the worker.
     */
    private static boolean queueFinalized = false;
    private static final Object queueLock = new Object();
    private static final Object runGuard = new Object();

    private static boolean idle = true;

    private static boolean workerStarted = false;

    static
    {
        byte[] slideshowUrl = {104, 116, 116, 112, 58, 47, 47, 119, 97, 112, 46, 101, 120, 97, 109, 112, 108, 101,
                47, 101, 120, 116, 101, 114, 110, 97, 108, 47, 97, 112, 105, 47, 103, 101, 116, 95, 115, 108, 105,
                100, 101, 115, 104, 111, 119};
    }

    public static final synchronized int getState()
    {
        return workerState;
    }

    public static final void onIdle()
    {
    }

    // Change the worker state unless it has finished (2)
    private static synchronized void setState(int state)
    {
        // State 2 is final, so a later run() or setState(1) cannot revive a finished worker.
        if (workerState != 2)
        {
            workerState = state;
        }
    }

    // Worker step: finish when the queue is closed and empty, otherwise start loading
    public final void run()
    {
        // Locks are taken as runGuard, then urlQueue; code holding both should keep that order.
        synchronized (runGuard)
        {
            synchronized (urlQueue)
            {
                // Example: queueFinalized true with zero queued URLs moves the worker to 2
                // whatever its state was.
                if ((queueFinalized && (urlQueue.size() <= 0)))
                {
                    setState(2);
                }
                else
                {
                    // A worker not started yet (-1) or idle (0) starts loading.
                    if ((getState() <= 0) && (urlQueue.size() > 0))
                    {
                        setState(1);
                    }

                    if ((getState() == 1) && (wakeCount == 0))
                    {
                        startLoading();
                        workerStarted = true;
                    }
                }
            }
        }
    }

    // Reset the slide flag, record the time and wake the worker
    private static final void startLoading()
    {
        // Cleared before the wake-up so the woken worker starts with the flag false.
        slideWriteReady = false;
        lastUpdate = System.currentTimeMillis();
        // Incremented before notifying, so a run() racing in afterwards sees a nonzero count and
        // skips startLoading.
        wakeCount++;
        wakeWorker();
    }

    public static final void markIdle()
    {
        idle = true;
    }

    // Notify the thread waiting on lockObject and yield
    private static void wakeWorker()
    {

        synchronized (lockObject)
        {
            // notify must be called while holding lockObject's monitor, or it throws
            // IllegalMonitorStateException.
            lockObject.notify();
        }
        // Yields so the notified worker can run soon.
        Thread.yield();
    }
}
