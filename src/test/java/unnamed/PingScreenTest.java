package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The 'v' game (state 6) started from the mini-games menu, rallied to a win and left. */
public class PingScreenTest {

    @Test
    public void ralliesToAWinAndReturnsToTheMenu() throws Exception {
        // A fresh in-memory store, so saved progress from another test does not carry into this
        // one.
        TestHost.rms = new MemoryRecordStoreManager();
        MenuPath.toMenu();
        assertEquals(1, GameController.currentState);
        // The campaign's "m v" line is what unlocks card 0.
        MiniGamesMenu.markKeyPressed('v');
        // Main menu item 9, the mini-games menu.
        GameController.setState(27);
        // Left to card 0, fire, then left to difficulty 1 and the left soft key to start.
        for (int i = 0; i < 6; i++) {
            // Six lefts reach card 0 from any card.
            TestHost.key(-3);
        }
        TestHost.key(-5);
        TestHost.frames(12);
        // Ten lefts go past the lowest difficulty, leaving slotIndex at 0.
        for (int i = 0; i < 10; i++) {
            TestHost.key(-3);
        }
        assertEquals(0, MiniGamesMenu.slotIndex);
        TestHost.key(-6);
        assertEquals(6, GameController.currentState);
        // Fire closes the "mini1" tutorial of a first visit; with none up, it serves.
        TestHost.key(-5);

        Object game = MenuPath.get(GameController.class, null, "pingScreen");
        // The finger stays 5 px above the bottom of the screen.
        int y = GameController.screenHeight - 5;
        boolean down = false;
        int pressedAt = 0;
        for (int i = 0; i < 5000 && !"0".equals(GameController.scoreText); i++) {
            // The finger keeps the paddle under the ball; a fresh tap serves a resting ball.
            int x = ((Integer) MenuPath.get(PingScreen.class, game, "ballX")).intValue() >> 8;
            boolean serving = ((Boolean) MenuPath.get(PingScreen.class, game, "serving")).booleanValue();
            if (!down) {
                TestHost.display().pointerPressed(x, y);
                down = true;
                pressedAt = i;
            } else if (serving && i - pressedAt > 2) {
                TestHost.display().pointerReleased(x, y);
                down = false;
            } else {
                TestHost.display().pointerDragged(x, y);
            }
            TestHost.frame();
        }
        assertEquals("0", GameController.scoreText);
        assertTrue("won without a miss: award 22", RaceGame.instance.awards[22]);

        // Lifts the finger the loop left down.
        TestHost.display().pointerReleased(GameController.screenCenterX, y);
        TestHost.frames(20);
        TestHost.tap(GameController.screenCenterX, GameController.screenCenterY);
        TestHost.frame();
        assertEquals(27, GameController.currentState);
    }
}
