package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race (4) from the mini-games menu: left by back and yes, then driven to the finish. */
public class RaceTest {

    /** Fire on the selected card, then start at the slider's level. */
    private static void start() throws Exception {
        TestHost.key(-5);
        TestHost.frames(12);
        TestHost.key(-6);
        assertEquals(4, GameController.currentState);
    }

    @Test
    public void leaveThenFinish() throws Exception {
        MenuPath.toMiniGame('r', 2, 0);
        assertEquals(4, GameController.currentState);
        TestHost.frames(2);
        TestHost.key(-5);
        TestHost.key(-7);
        TestHost.key(-6);
        assertEquals(27, GameController.currentState);

        start();
        Object race = MenuPath.get(GameController.class, null, "raceScreen");
        // "Go!" waits for a key; then the car drives on its own, slowed by what it hits.
        TestHost.frames(20);
        TestHost.key(-5);
        for (int i = 0; i < 5000 && !((Boolean) MenuPath.get(RaceScreen.class, race, "raceCompleted")).booleanValue(); i++) {
            TestHost.frame();
        }
        assertTrue("reached the finish", ((Boolean) MenuPath.get(RaceScreen.class, race, "raceCompleted")).booleanValue());
        // The car brakes 5 a frame from the speed it reached; fire leaves once it stands.
        for (int i = 0; i < 1000 && ((Integer) MenuPath.get(RaceScreen.class, race, "raceCarSpeed")).intValue() > 0; i++) {
            TestHost.frame();
        }
        TestHost.key(-5);
        assertEquals(27, GameController.currentState);
    }
}
