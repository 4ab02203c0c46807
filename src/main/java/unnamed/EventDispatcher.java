/*
 * Watches the current language name for each of two slots and queues an entry when it changes.
 * pollAll compares the selected name with the last one stored for each active slot and, while ads
 * are active, queues a type-0 entry. dispatch queues type-1 entries that carry an event. Each
 * entry is an Object triple of type, slot index and data, held in a shared Vector, and the first
 * enqueue starts the one worker thread.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher extends Thread implements EventListener {

    /**
     * Every per-slot array has two entries, indexed by the slot number that pollAll, enqueue and
     * dispatch use.
     */
    private final static boolean[] active = new boolean[2];
    private final static boolean[] ready = new boolean[2];

    private final static String label =
            new String(new byte[]{83, 65, 114, 116, 99, 108, 115});

    private final static String[] names = new String[2];
    private final static String[] values = new String[2];
    private final static int[] lastSeen = new int[2];
    private final static boolean[] sent = new boolean[2];
    private final static boolean[] pending = new boolean[2];
    private final static int[][] stats = new int[2][];
    private final static Sound[] handlers = new Sound[2];
    private final static int[][] counters = new int[2][];
    private final static boolean[] done = new boolean[2];

    private final static Object lock = new Object();

    private final static Vector queue = new Vector();
    private static EventDispatcher worker = null;

    private int kind = -1;
    private int slot = 0;
    private static boolean wakeRequested = false;

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = new StringBuffer().append("SARTEN").append(i).toString();
        }
        for (int i = 0; i < lastSeen.length; i++) {
            lastSeen[i] = -1;
        }
        // Each counters row holds three ints, and the third starts at -1; pollAll also locks on
        // the row of the slot it checks.
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new int[3];
            counters[i][2] = -1;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new int[3];
        }
    }

    private EventDispatcher(int kind, int slot) {
        super();

        this.kind = kind;
        this.slot = slot;
    }

    static final void pollAll() {
        for (int i = 0; i < counters.length; i++) {
            if (!active[i]) {
                continue;
            }

            // Locking the slot's own row keeps the compare and store of values[i] together for
            // that slot.
            synchronized (counters[i]) {
                String current = Localization.getLanguageNames()[
                        Localization.getLanguageIndex()];
                final String last = values[i];

                // A null name never replaces the stored value, and because values starts as null,
                // the first non-null name always counts as a change.
                if (current != null && !current.equals(last)) {
                    values[i] = current;

                    if (AppContext.adsActive() && active[i]) {
                        enqueue(0, i, null);
                    }
                }
            }
        }
    }

    private static final void enqueue(int type, int index, Object data) {
        // The queue lock covers both the append and the worker check, so two callers cannot both
        // see worker as null and start two threads.
        synchronized (queue) {
            queue.addElement(new Object[]{
                        new Integer(type),
                        new Integer(index),
                        data
                    });

            // start the worker thread on first use
            if (worker == null) {
                worker = new EventDispatcher(-1, index);
                worker.start();
                Thread.yield();
            }
        }
    }

    static final void flushPending() {
    }

    public final void run() {
        synchronized (lock) {
        }
    }

    public final void dispatch(Object event) {
        try {
            // kind is fixed at construction; the worker that enqueue creates uses -1, which
            // matches no case, so dispatch on it does nothing.
            switch (kind) {
                case 2: {
                    ready[slot] = true;
                    return;
                }
                case 1: {
                    return;
                }
                case 0: {
                    if (event != null) {
                        enqueue(1, slot, event);
                    }

                    sent[slot] = false;
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
