package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's "c" line plays its comic (25), and taps lead on to the next line. */
public class ComicTest {

    @Test
    public void comicPlaysBetweenLevelsAndTheCampaignGoesOn() throws Exception {
        // The line before the comic is done: the campaign moves on to it.
        int comic = MenuPath.toCampaignLine("c\t1");
        assertEquals(25, GameController.currentState);

        // At most 30 taps, each at the screen centre; the loop stops as soon as the state changes.
        for (int i = 0; i < 30 && GameController.currentState == 25; i++) {
            TestHost.tap(GameController.screenCenterX, GameController.screenCenterY);
        }
        assertTrue("left the comic", GameController.currentState != 25);
        // The campaign advanced past the comic's line, and the level played is the saved one.
        assertTrue(RaceGame.instance.saveSlot > comic);
        assertEquals(RaceGame.instance.saveSlot, RaceGame.instance.level);
    }
}
