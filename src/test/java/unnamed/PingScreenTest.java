package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 9: the 'v' game (state 6) started from the mini-games menu, rallied to a win and left. */
public class PingScreenTest {

    private static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void ralliesToAWinAndReturnsToTheMenu() throws Exception {
        TestHost.start();
        MiniGamesMenu.slotIndex = 0;
        MiniGamesMenu.markKeyPressed('v');
        GameController.setState(27);
        TestHost.frame();
        // Card 0 is selected: confirm it, wait for the difficulty slider, then start.
        GameController.pendingInput = 16;
        TestHost.frames(12);
        GameController.pendingInput = 32;
        TestHost.frame();
        assertEquals(6, GameController.currentState);
        // The first visit shows the "mini1" tutorial; any key closes it.
        TestHost.frame();
        GameController.pendingInput = 16;
        TestHost.frame();

        Object game = get(GameController.class, null, "pingScreen");
        int y = GameController.screenHeight - 5;
        boolean down = false;
        int pressedAt = 0;
        for (int i = 0; i < 5000 && !"0".equals(GameController.scoreText); i++) {
            // The finger keeps the paddle under the ball; a fresh tap serves a resting ball.
            int x = ((Integer) get(PingScreen.class, game, "ballX")).intValue() >> 8;
            boolean serving = ((Boolean) get(PingScreen.class, game, "serving")).booleanValue();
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
        assertTrue("no miss: award 22", RaceGame.instance.bestTimes[22]);

        TestHost.display().pointerReleased(GameController.screenCenterX, y);
        TestHost.frames(20);
        TestHost.tap(GameController.screenCenterX, GameController.screenCenterY);
        assertEquals(27, GameController.currentState);
    }
}
