package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and runs the game loop on its own thread. */
public final class Main extends MIDlet implements Runnable {

    public static Main instance;
    public static GameCanvas gameCanvas;
    /** Set while the application is hidden or paused. */
    public static boolean paused;
    /** Ads and slideshow flag; cleared by any purchase. */
    public static boolean loaded;
    private static Thread loop;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        // Only the first start builds the canvas and loop thread; later starts can only end a
        // pause.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            (loop = new Thread(this)).start();
            Display.getDisplay(this).setCurrent(gameCanvas);
        } else if (paused) {
            // Resumed after pauseApp: what was shown stays current (setting the canvas again hides
            // it once more in MicroEmulator), so no showNotify ends the pause.
            paused = false;
            GameController.onResume();
        }
    }

    protected void pauseApp() {
        if (!paused) {
            paused = true;
            GameController.onPause();
        }
    }

    public void destroyApp(boolean unconditional) {
        // A null loop ends run after its current frame.
        loop = null;
        notifyDestroyed();
    }

    public void run() {
        GameController.initGame();
        while (loop != null) {
            long start = System.currentTimeMillis();
            GameController.update();
            gameCanvas.redraw();
            GameController.flushFrameAndResume();
            // Aims at 40 ms per frame (25 fps); a frame that overran still sleeps 1 ms.
            Utils.sleep(Math.max(1L, 40L - (System.currentTimeMillis() - start)));
        }
    }

    static InputStream openResource(String name) {
        return AppSupport.openResource(name);
    }

    static InputStream openResourceUnchecked(String name) {
        return AppSupport.openResource(name);
    }
}
