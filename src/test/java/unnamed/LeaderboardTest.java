package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import stubs.StubServer;

/** Job 20: a score submitted for "scrubs1" shows in the table, through the game's client and the stand-in. */
public class LeaderboardTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void submittedScoreShowsWithItsRank() throws Exception {
        AccountTest.startOnline();
        AccountTest.logIn();
        // a level result stores the total of the best scores as "scrubs1" (GameController '=' line)
        RaceGame.instance.setIntValue("scrubs1", 1234);
        // the level list's left soft key submits it (fetchRecordRank), then the menu
        MenuPath.tap(8);
        assertEquals(10, GameController.currentState);
        TestHost.key(-6);
        assertEquals(1, GameController.currentState);
        // the leaderboard's left soft key downloads the table (fetchRecordTable)
        MenuPath.tap(12);
        assertEquals(36, GameController.currentState);
        TestHost.key(-6);
        String[][] rows = (String[][]) MenuPath.get(GameController.class, null, "scrubsData");
        assertEquals(1, rows.length);
        assertArrayEquals(new String[] {"1", "player", "1234"}, new String[] {rows[0][0], rows[0][1], rows[0][2]});

        // a better score updates the same record
        RaceGame.instance.setIntValue("scrubs1", 2000);
        int[] rank = RaceGame.instance.fetchRecordRank("scrubs1");
        assertEquals(1, rank[1]);
        assertEquals("2000", RaceGame.instance.fetchRecordTable("scrubs1", 0, 3, 3, 3)[0][2]);
    }
}
