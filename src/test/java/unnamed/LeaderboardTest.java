package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.StubServer;

/** A score submitted for "scrubs1" shows in the table, through the game's client and the stand-in. */
public class LeaderboardTest {

    @After
    public void tearDown() {
        // Stopped after every test, so the next test can start it again.
        StubServer.stop();
    }

    @Test
    public void submittedScoreShowsWithItsRank() throws Exception {
        AccountTest.startOnline();
        AccountTest.logIn();
        // the first level played: its "=" line shows the result table
        MenuPath.playFirstLevel();
        assertTrue(GameController.levelCompleted);
        // the total of the best scores, "scrubs1", as a level result stores it
        RaceGame.instance.setIntValue("scrubs1", 1234);
        // the result table's left soft key asks (after the award popup), yes submits it (40,
        // fetchRecordRank) and goes on
        for (int i = 0; i < 3 && MenuPath.get(GameController.class, null, "dialogMenu") == null; i++) {
            TestHost.key(-6);
        }
        // A second left soft key press answers yes.
        TestHost.key(-6);
        TestHost.frames(3);
        assertFalse(GameController.levelCompleted);
        // the next line, body parts (8), is left for the menu (tutorial, back, yes)
        assertEquals(8, GameController.currentState);
        TestHost.frames(2);
        TestHost.key(-5);
        TestHost.key(-7);
        TestHost.key(-6);
        TestHost.frames(20);
        assertEquals(1, GameController.currentState);
        // the leaderboard's left soft key downloads the table (fetchRecordTable)
        MenuPath.tap(12);
        assertEquals(36, GameController.currentState);
        TestHost.key(-6);
        String[][] rows = (String[][]) MenuPath.get(GameController.class, null, "scrubsData");
        assertEquals(1, rows.length);
        // One row: rank, player name and score.
        assertArrayEquals(new String[] {"1", "player", "1234"}, new String[] {rows[0][0], rows[0][1], rows[0][2]});

        // a better score updates the same record
        RaceGame.instance.setIntValue("scrubs1", 2000);
        int[] rank = RaceGame.instance.fetchRecordRank("scrubs1");
        // Element 1 holds the rank, still 1 with a single record.
        assertEquals(1, rank[1]);
        assertEquals("2000", RaceGame.instance.fetchRecordTable("scrubs1", 0, 3, 3, 3)[0][2]);
    }
}
