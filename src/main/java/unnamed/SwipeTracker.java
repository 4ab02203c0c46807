/*
 * Tracks a pointer gesture and a decaying offset from pointer events. onPointer stores only the
 * latest position and a pending state, and update, called once per frame, turns that into mode,
 * per-frame deltas, a smoothed velocity and offsetX/offsetY. After mode 2, entering mode 0 adds
 * the velocity to the offset once, and the offset then shrinks by 7/8 each frame. The is* methods
 * read mode and offset.
 */
package unnamed;

public final class SwipeTracker {
    private static boolean sensing = true;
    private static boolean flickEnabled = true;
    private static boolean locked = false;
    private static int dragThreshold = 10;
    private static int mode = -1;
    private static int prevMode;
    private static int lastX = 0;
    private static int lastY = 0;
    private static int velocityX = 0;
    private static int velocityY = 0;
    private static int deltaX = 0;
    private static int deltaY = 0;
    public static int prevX;
    public static int prevY;
    public static int startX;
    public static int startY;
    public static int offsetX;
    public static int offsetY;
    private static long holdStart = 0L;
    private static int lastState = -1;
    private static int gestureState = -1;
    private static long pressTime = -1L;
    private static long lastTime;
    private static boolean wasDragging = false;

    /**
     * gestureState -1 or -2 means nothing is pending, and -2 follows a handled state 1; while it
     * is -2 or 1, a state-2 event within dragThreshold of the stored point on both axes is
     * dropped, so from (100,100) a move to (105,108) is ignored but a move to (112,100) is kept.
     */
    public static final void onPointer(final int x, final int y, final int state) {
        switch (gestureState) {
            case -2: {
                // small drags below the threshold are ignored
                if (flickEnabled && state == 2 && Math.abs(x - lastX) < dragThreshold && Math.abs(y - lastY) < dragThreshold) {
                    return;
                }
                lastX = x;
                lastY = y;
                gestureState = state;
                return;
            }
            case -1: {
                lastX = x;
                lastY = y;
                gestureState = state;
                return;
            }
            case 0: {
                lastX = x;
                lastY = y;
                if (state == 2) {
                    gestureState = 1;
                    return;
                }
                gestureState = state;
                return;
            }
            case 1: {
                if (flickEnabled && state == 2 && Math.abs(x - lastX) < dragThreshold && Math.abs(y - lastY) < dragThreshold) {
                    return;
                }
                lastX = x;
                lastY = y;
                if (state == 2) {
                    gestureState = 1;
                    return;
                }
                gestureState = state;
                return;
            }
            case 2: {
                lastX = x;
                lastY = y;
                if (state == 1) {
                    gestureState = 2;
                    return;
                }
                gestureState = state;
                return;
            }
        }
    }

    /**
     * Uses last update's mode: outside mode 0, delta is the previous point minus the latest, so x
     * 50 to 40 gives deltaX 10; in mode 0 every position snaps to the latest point.
     */
    public static final void update() {
        lastTime = System.currentTimeMillis();

        if (mode != 0) {
            startX = prevX;
            startY = prevY;
            deltaX = startX - lastX;
            deltaY = startY - lastY;
            prevX = lastX;
            prevY = lastY;
        } else {
            startX = prevX = lastX;
            startY = prevY = lastY;
        }

        if (gestureState != -1 && gestureState != -2) {
            prevMode = mode;

            switch (gestureState) {
                case 0: {
                    mode = 0;
                    break;
                }
                case 1: {
                    velocityX = 0;
                    velocityY = 0;
                    mode = 1;
                    break;
                }
                case 2: {
                    mode = 2;
                    // Velocity adds the delta and then loses a third, truncating: from 0 with
                    // deltaX 9 it becomes 6, then 10, and under a steady delta it settles at twice
                    // that delta.
                    velocityX += deltaX;
                    velocityY += deltaY;
                    velocityX -= velocityX / 3;
                    velocityY -= velocityY / 3;
                    break;
                }
            }

            // Pending 0 and 1 are used up here, while 2 stays pending and keeps feeding velocity
            // each frame until onPointer replaces it.
            if (gestureState == 0) {
                gestureState = -1;
            }
            if (gestureState == 1) {
                gestureState = -2;
            }
        } else if (mode == 0) {
            prevMode = mode;
        }

        if (!sensing) {
            return;
        }

        // offsets decay each frame
        if (offsetX != 0) {
            offsetX = offsetX * 7 / 8;
        }
        if (offsetY != 0) {
            offsetY = offsetY * 7 / 8;
        }

        if (isDragging()) {
            wasDragging = false;
            if (pressTime == -1L) {
                pressTime = lastTime;
            }
            if (isMoving() && lastTime - pressTime > 70L) {
                offsetY = 0;
                offsetX = 0;
            }
        } else if (isFlinging()) {
            wasDragging = true;
            offsetY = 0;
            offsetX = 0;
        } else if (isSettling()) {
            // wasDragging is set only in mode 2, so velocity is added once on the settling update;
            // if both axes are then under 15 the offset is dropped, otherwise it decays from
            // there.
            if (wasDragging) {
                offsetX += velocityX;
                offsetY += velocityY;
                if (Math.abs(offsetX) < 15 && Math.abs(offsetY) < 15) {
                    offsetX = 0;
                    offsetY = 0;
                }
            } else {
                offsetX = 0;
                offsetY = 0;
            }
            pressTime = -1L;
        }
    }

    public static final boolean isMoving() {
        return offsetX != 0 || offsetY != 0;
    }

    public static final boolean isDragging() {
        return mode == 1;
    }

    public static final boolean isFlinging() {
        return mode == 2;
    }

    public static final boolean isSettling() {
        return mode == 0 && prevMode != 0;
    }
}
