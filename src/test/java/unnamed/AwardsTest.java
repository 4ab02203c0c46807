/*
 * Brings the game to its menu, gives award 1 and opens the awards grid (state 24), where only that
 * award is earned. It then taps the award's icon, expects its text, and leaves to state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An award earned in play shows as earned in the grid (24), and a tap shows its text. */
public class AwardsTest {

    @Test
    public void earnedAwardShowsAndItsTextOpens() throws Exception {
        MenuPath.toMenu();
        GameController.giveAward(1);
        TestHost.frames(110);
        MenuPath.tap(13);
        assertEquals(24, GameController.currentState);
        assertTrue(RaceGame.instance.awards[1]);
        assertFalse(RaceGame.instance.awards[2]);

        Object screen = MenuPath.get(GameController.class, null, "awardsScreen");
        Sprite icons = (Sprite) MenuPath.get(AwardsScreen.class, screen, "awardsMap");
        // Tapping four pixels in from icon 1's offset puts the tap inside that icon.
        TestHost.tap(icons.getOffsetX(1) + 4, icons.getOffsetY(1) + 4);
        TestHost.frames(2);
        // The hovered index and the text menu are private fields, read through MenuPath.get.
        assertEquals(1, ((Integer) MenuPath.get(AwardsScreen.class, screen, "hoveredIndex")).intValue());
        MenuView text = (MenuView) MenuPath.get(AwardsScreen.class, screen, "menu");
        assertNotNull(text);
        assertEquals("Award 1 text", text.items[text.items.length - 1].text);

        TestHost.key(-7);
        assertEquals(1, GameController.currentState);
    }
}
