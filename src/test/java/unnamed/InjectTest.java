package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's inject (7): grab items in their own lanes, then three stabs go on. */
public class InjectTest {

    static boolean flag(Object game, String name) throws Exception {
        return ((Boolean) MenuPath.get(InjectMinigame.class, game, name)).booleanValue();
    }

    @Test
    public void grabThenStabMovesOn() throws Exception {
        // The line number is kept so the end check can see that the campaign moved past it.
        int inject = MenuPath.toCampaignLine("m\ti");
        assertEquals(7, GameController.currentState);
        TestHost.frames(2);
        TestHost.key(-5);
        Object game = MenuPath.get(GameController.class, null, "injectScreen");

        // Keys 1 to 3 grab the three lanes; only an item in its own lane counts.
        for (int i = 0; i < 3000 && !flag(game, "grabWon"); i++) {
            assertTrue("time left", !flag(game, "timedOut"));
            // Cycles through keys 1, 2 and 3, up to 3000 presses; timedOut must never be set
            // before grabWon.
            TestHost.key('1' + i % 3);
        }
        // Grabbing adds nothing to the score.
        assertEquals("0", GameController.scoreText);
        TestHost.frames(16);
        TestHost.key(-5);
        assertTrue("aim phase", flag(game, "aiming"));
        // Its tutorial (three pages), then stab, look, again: the third stab's next press goes on.
        TestHost.frames(2);
        TestHost.key(-5);
        TestHost.key(-5);
        TestHost.key(-5);
        // For each stab: one press, 15 frames to look, then a press to go on.
        for (int stab = 0; stab < 3; stab++) {
            TestHost.key(-5);
            TestHost.frames(15);
            TestHost.key(-5);
        }
        assertTrue("the campaign went on", RaceGame.instance.saveSlot > inject);
    }
}
