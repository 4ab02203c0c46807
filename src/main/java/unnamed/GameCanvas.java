/*
 * Full-screen canvas that turns pointer, key and visibility callbacks into static input state that
 * game code reads while painting. Pointer events are offered first to GameController and then to
 * AppContext, and they are recorded only if neither claims them. Callbacks latch presses and
 * releases into pending flags, and paint promotes these to per-frame flags for a single
 * GameController.paint call. paint also counts how many frames the pointer is held and, when
 * cheats are allowed, sets hintVisible; a key sequence toggles cheatEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    /**
     * pointerX/Y hold the latest position and touchX/Y the press point; dragX/Y hold the signed
     * net movement since the press, and dragDistance holds the sum of absolute moves, so 5 right
     * then 5 left gives dragX 0 and dragDistance 10.
     */
    public static int pointerX,
            pointerY,
            dragDistance,
            touchX,
            touchY,
            dragX,
            dragY;

    /**
     * Pointer callbacks set these and the next paint consumes them, so a press and release that
     * both happen between frames are reported in the same frame.
     */
    private static boolean pressPending = false,
            releasePending = false;

    public static boolean pointerDown,
            pressedThisFrame,
            releasedThisFrame,
            hintVisible = false,
            upHeld,
            downHeld,
            leftHeld,
            rightHeld,
            fireHeld,
            anyKeyHeld,
            cheatEnabled,
            painting;

    private static int flashTimer,
            heldFrames;

    private static Command okCommand = new Command(" ", 4, 1), backCommand = new Command(" ", 1, 2);

    public static int keyMask;

    /**
     * Each soft key has a second code, and either code maps the left key to mask 32 and the right
     * key to mask 64.
     */
    private static int leftSoftKey = -6,
            leftSoftKeyAlt = -11,
            rightSoftKey = -7,
            rightSoftKeyAlt = -12,
            sequenceIndex = 0;

    private static int[] keySequence = {55, 49, 51};

    public GameCanvas() {
        super();
        setFullScreenMode(true);

    }

    /**
     * serviceRepaints waits until the queued paint has run, so the frame is drawn before redraw
     * returns.
     */
    public final void redraw() { 
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        painting = true;

        // Promoting the flags here and clearing them after drawing makes each press or release
        // read true during one frame's paint only.
        pressedThisFrame = pressPending;
        
        if (pressedThisFrame) {
            pressPending = false;
        }

        releasedThisFrame = releasePending;
        if (releasedThisFrame) {
            releasePending = false;
        }

        if(pressedThisFrame) {                 
                new StringBuffer().append(GameController.frameCounter).append(" stylusPressed").toString();
        }

         if(releasedThisFrame) {           
                new StringBuffer().append(GameController.frameCounter).append(" stylusReleased").toString();
        }

        // Painting errors are printed and passed to showException instead of leaving paint, so the
        // resets below still run; the outer catch also covers an exception thrown by the inner
        // handler.
        try {
            try {
                GameController.paint(g);
                GameController.endPaint(g);

                // red corner markers while the key sequence toggle is on
                if (cheatEnabled && GameController.cheatsAllowed) {
                    g.setColor(0xFF0000);
                    int w = getWidth(),
                            h = getHeight();

                    g.fillRect(0, 0, 10, 10);
                    g.fillRect(w - 10, 0, 10, 10);
                    g.fillRect(0, h - 10, 10, 10);
                    g.fillRect(w - 10, h - 10, 10, 10);
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                GameController.showException(ex1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            GameController.showException(ex);
        }

        releasedThisFrame = false;
        pressedThisFrame = false;

        if (flashTimer > 0) {
            flashTimer--;
        }

        if (pointerDown) {
            heldFrames++;
        } else {
            heldFrames = 0;
        }

        // After more than 100 held frames with under 100 pixels of total movement, for example 120
        // frames and a dragDistance of 40, hintVisible becomes true; without cheats it keeps its
        // old value.
        if (GameController.cheatsAllowed) {
            hintVisible = (heldFrames > 100 && dragDistance < 100);
        }

        painting = false;
    }

    /**
     * These commands are turned into soft-key presses, so they go through the same mapping as
     * physical keys.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            keyPressed(leftSoftKey);
        } else if (c == backCommand) {
            keyPressed(rightSoftKey);
        }
    }

    /**
     * Main.paused keeps onPause and onResume from being called twice when the platform repeats a
     * hide or show notification.
     */
    protected final void hideNotify() {
        if (!Main.paused) {
            Main.paused = true;
            GameController.onPause();
        }
    }

    protected final void showNotify() {
        if (Main.paused) {
            Main.paused = false;
            GameController.onResume();
        }
    }

    /**
     * Action codes are 0 for press, 2 for drag and 1 for release; a claimed event returns early
     * and leaves position, drag totals and latches unchanged.
     */
    protected final void pointerPressed(int x, int y) {
        if (GameController.handleAdPointer(0, x, y)) {
            return;
        }
        if (AppContext.handlePointer(0, x, y)) {
            return;
        }

        touchY = pointerY = y;
        touchX = pointerX = x;

        dragDistance = dragX = dragY = 0;

        pointerDown = true;
        pressPending = true;
    }

    protected final void pointerDragged(int x, int y) {
        if (GameController.handleAdPointer(2, x, y)) {
            return;
        }
        if (AppContext.handlePointer(2, x, y)) {
            return;
        }

        // Deltas are taken against the previous position before it is overwritten, so a move from
        // (10,10) to (13,6) adds 3 to dragX, -4 to dragY and 7 to dragDistance.
        dragY += (y - pointerY);
        dragX += (x - pointerX);

        dragDistance += Math.abs(x - pointerX) + Math.abs(y - pointerY);

        pointerY = y;
        pointerX = x;
    }

    protected final void pointerReleased(int x, int y) {
        if (GameController.handleAdPointer(1, x, y)) {
            return;
        }
        if (AppContext.handlePointer(1, x, y)) {
            return;
        }
         
        pointerDown = false;
        releasePending = true;
    }

    protected final void keyPressed(int keyCode) {
        final int gameAction = getGameAction(keyCode);

          
        new StringBuffer().append("keyPressed ").append(keyCode).append(" ").append(gameAction).toString();
        

         // Tracks the digit keys 7, 1, 3 in order. Any other key resets the progress, and a
         // completed sequence toggles the markers only while cheats are allowed.
         if(keySequence[sequenceIndex] == keyCode) {
            sequenceIndex++;
            if(sequenceIndex == keySequence.length) {
                sequenceIndex = 0;
                if(GameController.cheatsAllowed) {
                    cheatEnabled = !cheatEnabled;
                }
            }
        } else {
            sequenceIndex = 0;
        }

        switch (gameAction) {
            case UP: {
                upHeld = true;
                break;
            }
            case DOWN: {
                downHeld = true;
                break;
            }
            case LEFT: {
                leftHeld = true;
                break;
            }
            case RIGHT: {
                rightHeld = true;
                break;
            }
            case FIRE: {
                fireHeld = true;
            }
        }

        anyKeyHeld = (upHeld || downHeld || leftHeld || rightHeld || fireHeld);

        // keyMask takes one value: soft keys win, then directions and fire as 1 to 16, then digits
        // as 128 plus the digit, so 0x35 gives 133. A digit reaches that case only if the device
        // maps it to no game action, and any other key leaves keyMask unchanged.
        if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt) {
            keyMask = 32;
        } else if (keyCode == rightSoftKey || keyCode == rightSoftKeyAlt) {
            keyMask = 64;
        } else {
            switch (gameAction) {
                case UP: {
                    keyMask = 1;
                    break;
                }
                case DOWN: {
                    keyMask = 2;
                    break;
                }
                case LEFT: {
                    keyMask = 4;
                    break;
                }
                case RIGHT: {
                    keyMask = 8;
                    break;
                }
                case FIRE: {
                    keyMask = 16;
                    break;
                }
                default: {
                    switch (keyCode) {
                        case 0x31:
                            keyMask = 129;
                            break;
                        case 0x32:
                            keyMask = 130;
                            break;
                        case 0x33:
                            keyMask = 131;
                            break;
                        case 0x34:
                            keyMask = 132;
                            break;
                        case 0x35:
                            keyMask = 133;
                            break;
                        case 0x36:
                            keyMask = 134;
                            break;
                        case 0x37:
                            keyMask = 135;
                            break;
                        case 0x38:
                            keyMask = 136;
                            break;
                        case 0x39:
                            keyMask = 137;
                            break;
                        case 0x30:
                            keyMask = 128;
                    }
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // keyMask is cleared on every release even if another key is still held, while the held
        // flags are cleared per action.
        keyMask = 0;

        final int gameAction = getGameAction(keyCode);

         
        new StringBuffer().append("keyReleased ").append(keyCode).append(" ").append(gameAction).toString();
        

        switch (gameAction) {
            case UP: {
                upHeld = false;
                break;
            }
            case DOWN: {
                downHeld = false;
                break;
            }
            case LEFT: {
                leftHeld = false;
                break;
            }
            case RIGHT: {
                rightHeld = false;
                break;
            }
            case FIRE: {
                fireHeld = false;
            }
        }

        anyKeyHeld = (upHeld || downHeld || leftHeld || rightHeld || fireHeld);
    }

    public final void sizeChanged(int width, int height) {
        GameController.updateScreenSize();
    }
}
