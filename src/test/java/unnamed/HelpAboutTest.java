/*
 * Walks help, about and the level pause menu's help through MenuPath taps and TestHost keys,
 * checking GameController.currentState after each step. Its second half needs the level started by
 * MenuPath.replayFirstLevel, because other help is reached from that level's pause menu. The test
 * ends back in that same level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (15/14) and about (16) from the menu, other help (44/43) from a level's pause menu. */
public class HelpAboutTest {

    @Test
    public void helpPagesAboutAndOtherHelpOpenAndReturn() throws Exception {
        MenuPath.toMenu();
        MenuPath.tap(11);
        assertEquals(15, GameController.currentState);
        // Fire followed by 22 frames moves from state 15 to page 14; each -7 then steps back one
        // screen, from 14 to 15 and then to the menu (1).
        TestHost.key(-5);
        TestHost.frames(22);
        assertEquals(14, GameController.currentState);
        TestHost.key(-7);
        assertEquals(15, GameController.currentState);
        TestHost.key(-7);
        assertEquals(1, GameController.currentState);

        MenuPath.tap(10);
        assertEquals(16, GameController.currentState);
        MenuView about = (MenuView) MenuPath.get(GameController.class, null, "currentMenu");
        assertEquals("Version " + AppContext.getVersionCode(), about.items[1].text);
        TestHost.key(-7);
        assertEquals(1, GameController.currentState);

        MenuPath.replayFirstLevel();
        assertEquals(2, GameController.currentState);
        GameScreen level = RaceGame.instance.game;
        // The level's pause menu (back) has help as its last row.
        TestHost.key(-7);
        MenuPath.row(3);
        assertEquals(44, GameController.currentState);
        assertTrue(GameController.otherHelpOpen);
        TestHost.key(-5);
        TestHost.frames(22);
        assertEquals(43, GameController.currentState);
        TestHost.key(-7);
        assertEquals(44, GameController.currentState);
        TestHost.key(-7);
        assertEquals("back to the level", 2, GameController.currentState);
        // The same GameScreen instance shows the level was resumed rather than reloaded.
        assertSame(level, RaceGame.instance.game);
        assertFalse(GameController.otherHelpOpen);
    }
}
