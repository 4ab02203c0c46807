package unnamed;

import java.lang.reflect.Field;

/** The player's way from the start to the main menu, and taps on its items. */
final class MenuPath {

    private MenuPath() {
    }

    /**
     * o is null for a static field; the field is made accessible, so private ones can be read too.
     */
    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** First run: language (fire), name (fire types a letter, left soft confirms), sound: no. */
    static void toMenu() throws Exception {
        TestHost.start();
        TestHost.key(-5);
        TestHost.frames(25);
        TestHost.key(-5);
        TestHost.key(-6);
        TestHost.key(-7);
        TestHost.frames(3);
    }

    /** From the start, the campaign goes on into its first sequence line equal to line; returns its index. */
    static int toCampaignLine(String line) throws Exception {
        toMenu();
        int index = 0;
        // A line that no name equals runs past the array's end and throws.
        while (!RaceGame.instance.levelNames[index].equals(line)) {
            index++;
        }
        // One before the line's index, so the following nextLevel moves into that line.
        RaceGame.instance.saveSlot = index - 1;
        GameController.nextLevel();
        return index;
    }

    /**
     * From the start, the mini-games menu (27) with that card unlocked: right to the card, fire,
     * right to the difficulty, then the left soft key starts the game.
     */
    static void toMiniGame(char card, int cardSteps, int levelSteps) throws Exception {
        toMenu();
        // Unlocks the card before the mini-games menu is opened.
        MiniGamesMenu.markKeyPressed(card);
        // Item 9 opens the mini-games menu (state 27).
        tap(9);
        for (int i = 0; i < cardSteps; i++) {
            TestHost.key(-4);
        }
        TestHost.key(-5);
        TestHost.frames(12);
        for (int i = 0; i < levelSteps; i++) {
            TestHost.key(-4);
        }
        TestHost.key(-6);
    }

    /**
     * From the main menu, the campaign's first level played to its result table: the sequence from
     * its start, then all found (nextLevel, as GameScreen does), and the "=" line scores it.
     */
    static void playFirstLevel() {
        // Two nextLevel calls from slot 0: the first starts the level's sequence, the second ends
        // it as found.
        RaceGame.instance.saveSlot = 0;
        GameController.nextLevel();
        GameController.nextLevel();
    }

    /** A row of the menu on screen: up to the first row, down to that one, then fire. */
    static void row(int row) throws Exception {
        // Four presses up reach the first row only when the cursor is at most four rows below it;
        // then row presses down.
        for (int i = 0; i < 4 + row; i++) {
            TestHost.key(i < 4 ? -1 : -2);
        }
        TestHost.key(-5);
        TestHost.frames(22);
    }

    /** Level 1 marked cleared, then replayed from the level list (book, state 10). */
    static void replayFirstLevel() throws Exception {
        RaceGame.instance.cleared[0] = true;
        tap(8);
        TestHost.key(-5);
        TestHost.frames(25);
    }

    /** Taps a main menu item by its id, opening its row first when it is a sub-item. */
    static void tap(int itemId) throws Exception {
        MenuRow[] rows = (MenuRow[]) get(MainMenu.class, get(GameController.class, null, "mainMenuScreen"),
                "menuRows");
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].itemIds.length; i++) {
                if (rows[r].itemIds[i] == itemId) {
                    // A sub-item (i > 0) can be tapped only after the row's first item has
                    // expanded it.
                    if (i > 0 && !rows[r].expanded) {
                        // Two pixels inside the item's top-left corner, so the tap lands on the
                        // item and not on its edge.
                        TestHost.tap(rows[r].xs[0] + 2, rows[r].ys[0] + 2);
                        TestHost.frames(6);
                    }
                    TestHost.tap(rows[r].xs[i] + 2, rows[r].ys[i] + 2);
                    TestHost.frames(11);
                    return;
                }
            }
        }
        // Fails at once when no row holds the id, instead of tapping nothing.
        throw new AssertionError("no menu item " + itemId);
    }
}
