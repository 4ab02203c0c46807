/*
 * Plays the first level into state 2, then pauses and resumes it three ways: hiding the canvas
 * behind an empty Form, showing the canvas again, and calling pauseApp and startApp through the
 * emulator's MIDlet access. After each step, Main.paused and the level's isPlaying are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hiding the canvas pauses a level (pause menu), showing it resumes; pauseApp pauses, startApp resumes. */
public class PauseTest {

    @Test
    public void hideShowAndPauseApp() throws Exception {
        MenuPath.toMenu();
        MenuPath.replayFirstLevel();
        assertEquals(2, GameController.currentState);
        Display display = Display.getDisplay(Main.instance);

        // The sleep before the frame gives the display switch time to reach the game before it is
        // checked.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        TestHost.frame();
        assertTrue(Main.paused);
        assertFalse("the level's pause menu is open", RaceGame.instance.game.isPlaying());

        display.setCurrent(Main.gameCanvas);
        Thread.sleep(300);
        TestHost.frame();
        assertFalse(Main.paused);
        // Showing the canvas clears Main.paused, but the level's pause menu stays open until back
        // (-7) closes it.
        TestHost.key(-7);
        assertTrue("back resumes the level", RaceGame.instance.game.isPlaying());
        assertEquals(2, GameController.currentState);

        // pauseApp is called directly, without hiding the canvas.
        MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
        assertTrue(Main.paused);
        // The host resumes the MIDlet with startApp: the pause ends, and a later hide pauses again.
        MIDletBridge.getMIDletAccess(Main.instance).startApp();
        assertFalse(Main.paused);
        TestHost.key(-7);
        assertTrue(RaceGame.instance.game.isPlaying());
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        TestHost.frame();
        assertFalse("paused again", RaceGame.instance.game.isPlaying());
    }
}
