package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pong (5, PingMinigame) from the mini-games menu: three lost goals restart, a 3-0 wins. */
public class PongTest {

    private static int value(Object game, String name) throws Exception {
        return ((Integer) MenuPath.get(PingMinigame.class, game, name)).intValue();
    }

    /** Holds the finger under the ball (or away from it) until the match ends; the final state. */
    private static int play(Object game, boolean follow) throws Exception {
        int y = GameController.screenHeight - 25;
        // One press is held for the whole match; after it, only drags move the finger.
        TestHost.display().pointerPressed(GameController.screenCenterX, y);
        // A state of 4 or more ends the match: 4 is a player win and 5 an enemy win, as asserted
        // below.
        for (int i = 0; i < 6000 && value(game, "state") < 4; i++) {
            // The ball's x is taken as 0..100 and mapped to 20..screenWidth - 20; e.g. width 240:
            // 50 gives 20 + 50 * 200 / 100 = 120.
            int ball = Utils.fixedToInt(value(game, "ballX"));
            // Not following, the finger goes to the far side: 100 when the ball is left of 50,
            // else 0.
            int field = follow ? ball : ball < 50 ? 100 : 0;
            TestHost.display().pointerDragged(20 + field * (GameController.screenWidth - 40) / 100, y);
            TestHost.sync();
            TestHost.frame();
        }
        return value(game, "state");
    }

    @Test
    public void lostMatchRestartsAndAWinReturnsToTheMenu() throws Exception {
        MenuPath.toMiniGame('p', 5, 0);
        assertEquals(5, GameController.currentState);
        TestHost.frames(2);
        TestHost.key(-5);
        Object game = MenuPath.get(GameController.class, null, "pingMinigameScreen");

        // A fixed seed for the serve angles: some angles reach the paddle that moves away.
        Utils.random.setSeed(1);
        assertEquals("enemy wins", 5, play(game, false));
        assertEquals(3, value(game, "enemyGoals"));
        TestHost.frames(25);
        // 25 frames after a loss the goals are back to 0, still in state 5.
        assertEquals("the match restarts", 0, value(game, "enemyGoals"));
        assertEquals(5, GameController.currentState);

        assertEquals("player wins", 4, play(game, true));
        assertTrue("3-0: award 38", RaceGame.instance.awards[38]);
        TestHost.frames(25);
        assertEquals(27, GameController.currentState);
    }
}
