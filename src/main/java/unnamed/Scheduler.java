package unnamed;

import java.util.Vector;

/** The queue of account actions the NetworkTask runs through ErrorMessages.dispatch. */
final class Scheduler {
    static final Vector queue = new Vector();

    private Scheduler() {
    }

    static void post(byte type, Object args) {
        synchronized (queue) {
            // Each entry is {Integer type, args}; notifyAll wakes every thread waiting on the
            // queue.
            queue.addElement(new Object[]{new Integer(type), args});
            queue.notifyAll();
        }
    }
}
