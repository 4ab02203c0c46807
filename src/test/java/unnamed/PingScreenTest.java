package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Job 9: the 'v' game (state 6) started from the mini-games menu, rallied to a win and left. */
public class PingScreenTest {

    @Test
    public void ralliesToAWinAndReturnsToTheMenu() throws Exception {
        TestHost.rms = new MemoryRecordStoreManager();
        MenuPath.toMenu();
        // The campaign's "m v" line is what unlocks card 0.
        MiniGamesMenu.markKeyPressed('v');
        // Main menu item 9, the mini-games menu.
        GameController.setState(27);
        // Left to card 0, fire, then left to difficulty 1 and the left soft key to start.
        for (int i = 0; i < 6; i++) {
            TestHost.key(-3);
        }
        TestHost.key(-5);
        TestHost.frames(12);
        for (int i = 0; i < 10; i++) {
            TestHost.key(-3);
        }
        assertEquals(0, MiniGamesMenu.slotIndex);
        TestHost.key(-6);
        assertEquals(6, GameController.currentState);
        // The first visit shows the "mini1" tutorial; a key closes it.
        TestHost.key(-5);

        Object game = MenuPath.get(GameController.class, null, "pingScreen");
        System.out.println("DBG state " + GameController.currentState + " dialog " + MenuPath.get(GameController.class, null, "dialogMenu") + " q " + MenuPath.get(GameController.class, null, "dialogQueue") + " h " + GameController.screenHeight + " slot " + MiniGamesMenu.slotIndex);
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
            if (i % 200 == 0) System.out.println("DBG " + i + " st " + GameController.currentState + " x " + x + " serving " + serving + " y " + (((Integer) MenuPath.get(PingScreen.class, game, "ballY")).intValue() >> 8) + " px " + MenuPath.get(PingScreen.class, game, "paddleX") + " ptr " + GameCanvas.pointerX + " down " + GameCanvas.pointerDown + " dlg " + MenuPath.get(GameController.class, null, "dialogMenu") + " score " + GameController.scoreText + " t " + GameController.timer.getElapsedMillis());
        }
        assertEquals("0", GameController.scoreText);
        assertTrue("won without a miss: award 22", RaceGame.instance.bestTimes[22]);

        TestHost.display().pointerReleased(GameController.screenCenterX, y);
        TestHost.frames(20);
        TestHost.tap(GameController.screenCenterX, GameController.screenCenterY);
        TestHost.frame();
        assertEquals(27, GameController.currentState);
    }
}
