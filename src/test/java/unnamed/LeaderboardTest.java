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
        // the level result stores the total as "scrubs1" (GameController '=' line), state 40 submits it
        RaceGame.instance.setIntValue("scrubs1", 1234);
        int[] rank = RaceGame.instance.fetchRecordRank("scrubs1");
        assertEquals(1, rank[1]);
        String[][] rows = RaceGame.instance.fetchRecordTable("scrubs1", 0, 3, 3, 3);
        assertEquals(1, rows.length);
        assertArrayEquals(new String[] {"1", "player", "1234"}, new String[] {rows[0][0], rows[0][1], rows[0][2]});

        // a better score updates the same record
        RaceGame.instance.setIntValue("scrubs1", 2000);
        assertEquals(rank[0], RaceGame.instance.fetchRecordRank("scrubs1")[0]);
        rows = RaceGame.instance.fetchRecordTable("scrubs1", 0, 3, 3, 3);
        assertEquals(1, rows.length);
        assertEquals("2000", rows[0][2]);
    }
}
