package unnamed;

/**
 * Stack of ints (last in, first out). When full, a push drops the oldest entry, so it keeps the
 * most recent capacity entries.
 */
final class ActionQueue {
    private final int[] items;
    private int top;
    int count;

    ActionQueue(int capacity) {
        items = new int[capacity];
    }

    final void push(int value) {
        items[top] = value;
        // top is the slot the next push writes. It wraps around, so when full the oldest entry is
        // overwritten.
        top = (top + 1) % items.length;
        if (count < items.length) {
            count++;
        }
    }

    final int pop() {
        if (count > 0) {
            count--;
        }
        // With count 0 this still steps back and returns a stale slot, so callers check count
        // first.
        top = (top + items.length - 1) % items.length;
        return items[top];
    }

    final int peek() {
        return items[(top + items.length - 1) % items.length];
    }
}
