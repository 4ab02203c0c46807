/*
 * Marks levels 0 and 2 cleared directly in RaceGame.instance.cleared, then opens the level list.
 * It checks that level 1 is disabled and that focus skips it. Fire then starts level 0 in free
 * play, and that replay is counted as one attempt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level list (book, 10) offers only cleared levels, and one is replayed in free play. */
public class LevelListTest {

    @Test
    public void aClearedLevelIsReplayed() throws Exception {
        MenuPath.toMenu();
        RaceGame.instance.cleared[0] = true;
        RaceGame.instance.cleared[2] = true;
        MenuPath.tap(8);
        assertEquals(10, GameController.currentState);
        MenuView book = (MenuView) MenuPath.get(GameController.class, null, "currentMenu");
        assertFalse(book.items[0].disabled);
        assertTrue("an uncleared level is locked", book.items[1].disabled);

        // down and up step over the locked level
        TestHost.key(-2);
        // Row 1 is disabled, so one -2 from row 0 lands on row 2, and one -1 returns to row 0.
        assertEquals(2, book.focusIndex);
        TestHost.key(-1);
        assertEquals(0, book.focusIndex);

        TestHost.key(-5);
        TestHost.frames(25);
        assertEquals(2, GameController.currentState);
        assertTrue(((Boolean) MenuPath.get(GameController.class, null, "freePlay")).booleanValue());
        assertNotNull(RaceGame.instance.game);
        assertEquals(0, GameController.currentLevelIndex());
        assertEquals("the replay counts as an attempt", 1, RaceGame.instance.attempts[0]);
    }
}
