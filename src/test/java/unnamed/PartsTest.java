package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's body parts (8): every row of each board gets its column's part, then on. */
public class PartsTest {

    static Object game;

    static int get(String name) throws Exception {
        return ((Integer) MenuPath.get(PartsGame.class, game, name)).intValue();
    }

    @Test
    public void everyPartInPlaceMovesOn() throws Exception {
        // The returned index stays the value of saveSlot while the parts level runs.
        int parts = MenuPath.toCampaignLine("m\tc");
        assertEquals(8, GameController.currentState);
        TestHost.frames(2);
        TestHost.key(-5);
        game = MenuPath.get(GameController.class, null, "partsScreen");
        int[][] placed = (int[][]) MenuPath.get(PartsGame.class, game, "placed");

        // This walk of the arrow keys visits all twelve rows of a board, then turns the page.
        String walk = "DDDDDUUUURDRDUUUUUR";
        // At most three passes of the walk; the loop stops as soon as saveSlot moves past this
        // level.
        for (int i = 0; i < walk.length() * 3 && RaceGame.instance.saveSlot == parts; i++) {
            int page = get("cursorPage");
            int row = get("targetRow");
            // placed[row][page] holds the page number once the row has its column's part.
            if (placed[row][page] != page) {
                // Fire picks the row; the arrows choose the tray slot showing this column's part.
                TestHost.key(-5);
                int[] order = (int[]) MenuPath.get(PartsGame.class, game, "partOrder");
                // The tray shows partOrder[0..2]; slot 2 is taken when neither of the first two
                // matches.
                int slot = order[0] == page ? 0 : order[1] == page ? 1 : 2;
                for (int k = get("partIndex"); k != slot; k += k < slot ? 1 : -1) {
                    // Right (-4) raises partIndex and left (-3) lowers it, one step per key.
                    TestHost.key(k < slot ? -4 : -3);
                }
                TestHost.key(-5);
                assertEquals(page, placed[row][page]);
            }
            // U, D, L and R map to the keys -1, -2, -3 and -4.
            TestHost.key(-1 - "UDLR".indexOf(walk.charAt(i % walk.length())));
        }
        assertTrue("the campaign went on", RaceGame.instance.saveSlot > parts);
    }
}
