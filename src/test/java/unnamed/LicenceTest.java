package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The licence check runs at start and is refused, so the game is a trial and stops at level 3. */
public class LicenceTest {

    @Test
    public void refusedLicenceMeansTrial() throws Exception {
        MenuPath.toMenu();
        Object status = null;
        // The status can arrive after the menu is up, so it is polled up to 200 times 100 ms, 20 s
        // in all.
        for (int i = 0; i < 200 && (status = Localization.getObject(new String(AppContext.statusKey))) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("the licence check stored no status", status);
        assertFalse(AppContext.isActivated());
        assertTrue(AppContext.isTrial());

        // continue from the fourth level (index 3): the trial gate opens the library's exit screen
        int line = -1;
        // line ends on the index of the fourth name starting with "E"; with "E" at 0, 3, 5 and 9
        // it is 9. This needs at least four such names.
        for (int e = 0; e < 4; line++) {
            if (RaceGame.instance.levelNames[line + 1].startsWith("E")) {
                e++;
            }
        }
        RaceGame.instance.level = line;
        // the main menu's play / continue item
        MenuPath.tap(6);
        // State 41 is the trial's exit screen.
        assertEquals(41, GameController.currentState);
    }
}
