package unnamed;

/** A value handed from one thread to another: a dialog's result, a key or a counter. */
public final class ValueHolder {
    private Object value;
    /**
     * Separate from value, so that a null result still counts as set.
     */
    private boolean set;
    private int key;

    public ValueHolder() {
    }

    public final synchronized void setValue(Object value) {
        this.value = value;
        this.set = true;
        notifyAll();
    }

    /**
     * Blocks until setValue. An interrupt returns null, which looks the same as a null value being
     * set.
     */
    public final synchronized Object waitValue() {
        while (!set) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return value;
    }

    final int getKey() {
        return key;
    }
}
