package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The main menu's rows open and lead to their screens; back asks "exit?" and yes quits. */
public class MainMenuTest {

    @Test
    public void everyEntryOpensItsScreenAndBackOnTheMenuQuits() throws Exception {
        MenuPath.toMenu();
        assertEquals(1, GameController.currentState);
        // item id -> state: level list, mini-games, about, help, leaderboard, awards, settings
        int[][] entries = {{8, 10}, {9, 27}, {10, 16}, {11, 15}, {12, 36}, {13, 24}, {2, 17}};
        for (int i = 0; i < entries.length; i++) {
            MenuPath.tap(entries[i][0]);
            assertEquals("item " + entries[i][0], entries[i][1], GameController.currentState);
            // Back (-7), then three frames for the screen to return to the main menu (state 1)
            // before the next entry.
            TestHost.key(-7);
            TestHost.frames(3);
            assertEquals("back from " + entries[i][1], 1, GameController.currentState);
        }

        // Back on the main menu itself only asks "exit?": the MIDlet stays undestroyed until the
        // left soft key (-6) answers yes.
        TestHost.key(-7);
        TestHost.frames(2);
        assertFalse(((Boolean) MenuPath.get(MIDlet.class, Main.instance, "destroyed")).booleanValue());
        TestHost.display().keyPressed(-6);
        TestHost.sync();
        TestHost.frame();
        assertTrue("yes quits", ((Boolean) MenuPath.get(MIDlet.class, Main.instance, "destroyed")).booleanValue());
    }
}
