package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** The player's way from the start to the main menu, and taps on its items. */
final class MenuPath {

    private MenuPath() {
    }

    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits until MicroEmulator's event thread has delivered the input posted so far. */
    static void sync() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(Main.instance).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    /** TestHost.key, with each half delivered before its frame. */
    static void key(int code) throws InterruptedException {
        TestHost.display().keyPressed(code);
        sync();
        TestHost.frame();
        TestHost.display().keyReleased(code);
        sync();
        TestHost.frame();
    }

    /** TestHost.tap, with each half delivered before its frame. */
    static void tapAt(int x, int y) throws InterruptedException {
        TestHost.display().pointerPressed(x, y);
        sync();
        TestHost.frame();
        TestHost.display().pointerReleased(x, y);
        sync();
        TestHost.frame();
    }

    /** First run: language (fire), name (fire types a letter, left soft confirms), sound: no. */
    static void toMenu() throws Exception {
        TestHost.start();
        key(-5);
        TestHost.frames(25);
        key(-5);
        key(-6);
        key(-7);
        TestHost.frames(3);
    }

    /** Level 1 marked cleared, then replayed from the level list (book, state 10). */
    static void replayFirstLevel() throws Exception {
        RaceGame.instance.cleared[0] = true;
        tap(8);
        key(-5);
        TestHost.frames(25);
    }

    /** Taps a main menu item by its id, opening its row first when it is a sub-item. */
    static void tap(int itemId) throws Exception {
        MenuRow[] rows = (MenuRow[]) get(MainMenu.class, get(GameController.class, null, "mainMenuScreen"),
                "menuRows");
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].itemIds.length; i++) {
                if (rows[r].itemIds[i] == itemId) {
                    if (i > 0 && !rows[r].expanded) {
                        tapAt(rows[r].xs[0] + 2, rows[r].ys[0] + 2);
                        TestHost.frames(6);
                    }
                    tapAt(rows[r].xs[i] + 2, rows[r].ys[i] + 2);
                    TestHost.frames(11);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }
}
