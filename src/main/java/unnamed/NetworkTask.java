package unnamed;

/** The background worker: runs the posted account actions one by one on the selected profile. */
final class NetworkTask extends Thread {
    static final Object uiLock = new Object();
    static final Object dataLock = new Object();
    /** The version written ahead of an uploaded backup; a newer backup is not restored. */
    static final int dataVersion = 1;
    private static NetworkTask worker;

    /** The library's keys; entry 2 is set by ErrorMessages.initialize. */
    final ValueHolder[] entries = {new ValueHolder(), new ValueHolder(), new ValueHolder()};

    private NetworkTask() {
    }

    /**
     * Only the first call starts the worker; later calls return without effect.
     */
    static void init(int vmDetected, int debugLevel) {
        if (worker == null) {
            (worker = new NetworkTask()).start();
        }
    }

    static NetworkTask getKeys() {
        return worker;
    }

    public final void run() {
        while (true) {
            Object[] job;
            // Jobs run in posting order; the worker waits while the queue is empty, and an
            // interrupt ends it.
            synchronized (Scheduler.queue) {
                while (Scheduler.queue.isEmpty()) {
                    try {
                        Scheduler.queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = (Object[]) Scheduler.queue.elementAt(0);
                Scheduler.queue.removeElementAt(0);
            }
            // A job is {Integer action, argument}. With no profile selected it is dropped unrun,
            // and a failure is only printed so the loop keeps serving later jobs.
            try {
                if (ProfileData.getInstance() != null) {
                    ProfileData.getInstance().dispatch(((Integer) job[0]).intValue(), job[1], null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
