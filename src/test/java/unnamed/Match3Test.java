package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Match-3 (3) from the mini-games menu, played by swaps that make runs until "solved". */
public class Match3Test {

    static Object board;
    static Method swap, find;

    static int get(String name) throws Exception {
        Object v = MenuPath.get(Match3Board.class, board, name);
        // Boolean fields read as 1 or 0, so "solved" + "timeOver" can be summed in the loop's
        // condition.
        return v instanceof Boolean ? ((Boolean) v).booleanValue() ? 1 : 0 : ((Integer) v).intValue();
    }

    static void tap(Tile t) throws Exception {
        int w = get("cellWidth"), h = get("cellHeight");
        // The board is centred: offset (screen - cell * count) >> 1, plus the tile's position and
        // half a cell to hit its middle. E.g. width 240 with 8 columns of 28: (240 - 224) >> 1 =
        // 8.
        TestHost.tap((get("screenWidth") - w * get("columns") >> 1) + t.x + w / 2,
                (get("screenHeight") - h * get("rows") >> 1) + t.y + h / 2);
    }

    /** Frames until no swap or clear animates (at most 100). */
    static void settle() throws Exception {
        for (int n = 0; n < 100 && (get("swapStep") >= 0 || get("clearTimer") >= 0); n++) {
            TestHost.frame();
        }
    }

    static boolean makesRun(int i, int j) throws Exception {
        // The probe swaps back after counting, so the board is left as it was before the real
        // taps.
        swap.invoke(board, i, j);
        int runs = ((Integer) find.invoke(board, false)).intValue();
        swap.invoke(board, i, j);
        return runs >= 3;
    }

    @Test
    public void swapsThatMakeRunsSolveTheLevel() throws Exception {
        // A fixed seed for the boards: a board can be left without moves, which waits for a key.
        Utils.random.setSeed(1);
        MenuPath.toMiniGame('m', 1, 1);
        assertEquals("level 2: 3600 points in 120 s", 1, MiniGamesMenu.slotIndex);
        TestHost.frames(2);
        TestHost.key(-5);
        board = MenuPath.get(GameController.class, null, "matchScreen");
        Tile[] tiles = (Tile[]) MenuPath.get(Match3Board.class, board, "tiles");
        (swap = Match3Board.class.getDeclaredMethod("swapTiles", int.class, int.class)).setAccessible(true);
        (find = Match3Board.class.getDeclaredMethod("findMatches", boolean.class)).setAccessible(true);
        int cols = get("columns");

        // The first tile of the next row is no neighbour of the row's last one: it is selected instead.
        settle();
        // Tiles cols - 1 and cols are next to each other in the array, but not on the board.
        tap(tiles[cols - 1]);
        tap(tiles[cols]);
        assertEquals(-1, get("swapStep"));
        assertEquals(cols, get("selectedIndex"));
        tap(tiles[cols]);
        // Fire during a swap leaves the swap to end.
        tap(tiles[0]);
        tap(tiles[1]);
        TestHost.key(-5);
        settle();
        assertEquals(-1, get("swapStep"));

        // At most 20000 frames; the loop also ends on time over, which the "solved" assert then
        // reports.
        for (int n = 0; n < 20000 && get("solved") + get("timeOver") == 0; n++) {
            TestHost.frame();
            // No move while a swap or clear animates or the board has no moves.
            if (get("swapStep") >= 0 || get("clearTimer") >= 0 || get("noMoves") == 1) {
                continue;
            }
            // The first swap of two neighbours that makes a run, tapped as the player does.
            for (int i = 0, j; i < tiles.length; i++) {
                // i % cols < cols - 1 keeps the right neighbour in the same row; i + cols < length
                // keeps the lower one on the board. j holds whichever neighbour made the run, as
                // the evaluation stops at the first true check.
                if (i % cols < cols - 1 && makesRun(i, j = i + 1) || i + cols < tiles.length && makesRun(i, j = i + cols)) {
                    tap(tiles[i]);
                    tap(tiles[j]);
                    break;
                }
            }
        }
        assertEquals("solved", 1, get("solved"));
        assertEquals("0", GameController.scoreText);
        TestHost.frames(20);
        TestHost.key(-5);
        assertEquals("the win returns to the menu", 27, GameController.currentState);
    }
}
