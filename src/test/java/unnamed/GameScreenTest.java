package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign level (GameScreen) played through GameController on the shipped /seq. */
public class GameScreenTest {

    /**
     * Runs a no-argument method that need not be public, so the tests can read GameScreen's
     * private layout values.
     */
    private static Object call(Class c, Object o, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static GameScreen game() {
        return RaceGame.instance.game;
    }

    /** First run: language, name (fire types a letter) and sound question, up to the main menu. */
    @BeforeClass
    public static void startGame() throws Exception {
        TestHost.start();
        TestHost.frames(5);
        // Each pendingInput is set before the frames that process it; 30 frames let each screen
        // settle before the next one.
        GameController.pendingInput = 16;
        TestHost.frames(30);
        TestHost.input(16);
        GameController.pendingInput = 32;
        TestHost.frames(30);
        GameController.pendingInput = 16;
        TestHost.frames(30);
        // State 1 is the main menu; every test in this class starts from here.
        assertEquals(1, GameController.currentState);
    }

    /** A new campaign from the main menu's Play, started at the given /seq line, up to the play. */
    private static void play(int line) throws Exception {
        if (GameController.levelCompleted) {
            // A result table left open by the test before: back leaves it.
            GameController.pendingInput = 64;
            TestHost.frames(3);
        }
        // Every campaign store under this suffix is deleted so Play starts a new campaign instead
        // of continuing a saved one.
        String suffix = RaceGame.instance.saveSuffix();
        String[] slots = {"c", "r"};
        for (int i = 0; i < slots.length; i++) {
            Utils.deleteRecordStore(slots[i] + "_" + suffix);
        }
        // Covers the "h" and "i" stores with indexes 0 to 39.
        for (int i = 0; i < 40; i++) {
            Utils.deleteRecordStore("h" + i + "_" + suffix);
            Utils.deleteRecordStore("i" + i + "_" + suffix);
        }
        GameController.resetProfile();
        // Chooses the /seq line the new campaign starts on.
        RaceGame.instance.level = line;
        menuPlay();
    }

    /** Play (or continue) from the main menu; through the map and the story, up to the play. */
    private static void menuPlay() throws Exception {
        GameController.setState(1);
        TestHost.frame();
        Method action = GameController.class.getDeclaredMethod("handleMainMenuAction", int.class);
        action.setAccessible(true);
        // Item 6 is the main menu's play / continue, the same item LicenceTest taps.
        action.invoke(null, 6);
        TestHost.frames(10);
        // State 13 is the map; fire is pressed up to 10 times to get through the map and the
        // story.
        for (int i = 0; i < 10 && GameController.currentState == 13; i++) {
            GameController.pendingInput = 16;
            TestHost.frames(5);
        }
        // State 2 is the level in play.
        assertEquals(2, GameController.currentState);
        // Messages queued by a mini-game left before (its tutorial) are closed.
        for (int i = 0; i < 10 && (MenuPath.get(GameController.class, null, "dialogMenu") != null
                || ((java.util.Vector) MenuPath.get(GameController.class, null, "dialogQueue")).size() > 0); i++) {
            GameController.pendingInput = 16;
            TestHost.frames(2);
        }
        // A question left open would take the next taps, so it is answered before returning.
        for (int i = 0; i < 20 && GameController.questionPending; i++) {
            GameController.pendingInput = 16;
            TestHost.frames(5);
        }
        assertFalse(GameController.questionPending);
    }

    /** Taps a scene point given per mille of the play area, as GameScreen places things. */
    private static void tapAt(int x, int y) throws Exception {
        int top = ((Integer) call(GameScreen.class, game(), "playTop")).intValue();
        int h = ((Integer) call(GameScreen.class, game(), "playHeight")).intValue();
        // Per mille to pixels, for example x 500 on a 240 wide screen gives 120, and y 500 with
        // top 40 and height 280 gives 40 + 140 = 180.
        TestHost.tap(x * GameController.screenWidth / 1000, top + y * h / 1000);
    }

    private static SpriteInfo object(int index) throws Exception {
        return ((SpriteInfo[]) MenuPath.get(GameScreen.class, game(), "objects"))[index];
    }

    private static int objectIndex(String tag) {
        return game().findObjectByTag(tag);
    }

    private static void tapObject(int index) throws Exception {
        SpriteInfo o = object(index);
        tapAt(o.originX, o.originY);
    }

    /**
     * Taps what the first task slot asks for until the play moves on from this line; gives the
     * number of objects found (a vitamin lying over an object takes the tap instead).
     */
    private static int findAll() throws Exception {
        GameScreen game = game();
        // saveSlot holds the current /seq line, so a change in it means the play has moved on.
        int line = RaceGame.instance.saveSlot;
        int score = Integer.parseInt(GameScreen.scoreText);
        // The loop stops after 30 taps at most, or when the play leaves state 2.
        for (int i = 0; i < 30 && RaceGame.instance.saveSlot == line && GameController.currentState == 2; i++) {
            if (GameController.questionPending) {
                GameController.pendingInput = 16;
                TestHost.frames(5);
                continue;
            }
            tapObject(((int[]) MenuPath.get(GameScreen.class, game, "slots"))[0]);
            TestHost.frames(2);
        }
        // Each object found is worth 100, so a score going from 0 to 400 gives 4.
        return (Integer.parseInt(GameScreen.scoreText) - score) / 100;
    }

    /** Taps the first slot's object until it is found (a vitamin lying over it goes first). */
    private static int findOne() throws Exception {
        int index = ((int[]) MenuPath.get(GameScreen.class, game(), "slots"))[0];
        // Up to three taps, so a vitamin lying over the object can take the first tap.
        for (int i = 0; i < 3 && !object(index).dead; i++) {
            tapObject(index);
        }
        assertTrue(object(index).dead);
        return index;
    }

    /** Pause menu row: up to the first row, then down to the given one, and confirm. */
    private static void pauseMenuRow(int row) {
        GameController.pendingInput = 64;
        TestHost.frames(2);
        // Three presses of 1 move up to the first row, then row presses of 2 move down to the
        // wanted row.
        for (int i = 0; i < 3 + row; i++) {
            GameController.pendingInput = i < 3 ? 1 : 2;
            TestHost.frame();
        }
        GameController.pendingInput = 16;
        TestHost.frames(30);
    }

    private static int[] inventory() throws Exception {
        return (int[]) MenuPath.get(GameScreen.class, game(), "inventory");
    }

    @Test
    public void levelZeroIsPlayedToTheResultAndGoesOnToAMiniGame() throws Exception {
        play(0);
        assertEquals(0, game().locationIndex);
        // Four objects at 100 each; the score check below expects "400".
        assertEquals(4, findAll());
        assertTrue(GameController.levelCompleted);
        assertTrue(RaceGame.instance.cleared[0]);
        assertEquals("400", GameScreen.scoreText);
        assertEquals(400, RaceGame.instance.scores[0]);
        assertTrue("no janitor: award 15", RaceGame.instance.awards[15]);
        assertTrue("no wrong tap: award 17", RaceGame.instance.awards[17]);
        assertFalse("no vitamins, no medal", RaceGame.instance.vitaminMedals[0]);
        assertNotNull(MenuPath.get(GameController.class, null, "currentMenu"));
        // Back leaves the result table: the next line is the body-parts mini-game.
        GameController.pendingInput = 64;
        TestHost.frames(3);
        assertEquals(8, GameController.currentState);
    }

    @Test
    public void allVitaminsOfTheTargetEarnTheMedal() throws Exception {
        play(1);
        assertEquals(8, GameScreen.vitaminTarget);
        short[] x = (short[]) MenuPath.get(GameScreen.class, game(), "vitaminX");
        short[] y = (short[]) MenuPath.get(GameScreen.class, game(), "vitaminY");
        assertEquals(8, x.length);
        for (int i = 0; i < x.length; i++) {
            tapAt(x[i], y[i]);
        }
        assertEquals("8", GameScreen.vitaminText);
        findAll();
        assertTrue(GameController.levelCompleted);
        assertTrue(RaceGame.instance.vitaminMedals[0]);
        // Each of the 8 vitamins gives one star and one coin.
        assertEquals(8, RaceGame.instance.stars[0]);
        assertEquals(8, RaceGame.instance.coins);
        assertTrue(RaceGame.instance.awards[1]);
    }

    @Test
    public void aOneSlotLineRunsOutOfTimeAndTheLevelRestarts() throws Exception {
        // Level 2 has no time limit; its one-slot line ("unlocked21") has a clock of its own.
        play(17);
        assertFalse(GameScreen.hasTimeLimit);
        assertEquals(3, findAll());
        assertTrue(GameScreen.hasTimeLimit);
        // The elapsed time stays negative while time is left, so this means more than 20 s remain
        // on the line's clock.
        assertTrue(GameScreen.timeLeftTimer.getElapsedMillis() < -20000);
        for (int i = 0; i < 20 && GameController.questionPending; i++) {
            GameController.pendingInput = 16;
            TestHost.frames(5);
        }
        // The clock is moved on to its end.
        GameScreen.timeLeftTimer.start(0);
        TestHost.frames(2);
        assertTrue(GameScreen.failed);
        assertNotNull("the time-out question", MenuPath.get(GameController.class, null, "dialogMenu"));
        // Yes: state 18 restarts the level from its start.
        GameController.pendingInput = 32;
        TestHost.frames(3);
        assertEquals(2, GameController.currentState);
        assertFalse(GameScreen.failed);
        // Attempts are counted by level index, and level 2 is index 2.
        assertEquals(1, RaceGame.instance.attempts[2]);
        assertEquals("0", GameScreen.scoreText);
        assertEquals(18, RaceGame.instance.saveSlot);
        assertFalse(GameScreen.hasTimeLimit);
    }

    @Test
    public void playAfterLeavingAtTheMapStartsTheNextLevelAfresh() throws Exception {
        play(1);
        assertEquals(4, findAll());
        // Back leaves the result table; the two mini-games are won, then the map (13) is left.
        GameController.pendingInput = 64;
        TestHost.frames(3);
        GameController.nextLevel();
        GameController.nextLevel();
        assertEquals(13, GameController.currentState);
        menuPlay();
        assertEquals(1, game().locationIndex);
        assertEquals("0", GameScreen.scoreText);
        assertEquals(Integer.valueOf(1), MenuPath.get(GameScreen.class, game(), "vitaminLocation"));
    }

    @Test
    public void pauseMenuRestartsFromTheLevelStart() throws Exception {
        play(1);
        findOne();
        assertEquals("100", GameScreen.scoreText);
        GameController.pendingInput = 64;
        TestHost.frames(2);
        assertFalse(game().isPlaying());
        // Back resumes; then the second row, restart.
        GameController.pendingInput = 64;
        TestHost.frames(2);
        assertTrue(game().isPlaying());
        pauseMenuRow(1);
        assertEquals(2, GameController.currentState);
        assertTrue(game().isPlaying());
        assertEquals("0", GameScreen.scoreText);
        assertEquals(1, RaceGame.instance.attempts[0]);
        // The restart brings the play back to the line at which level 0's play begins.
        assertEquals(2, RaceGame.instance.saveSlot);
        for (int i = 0; i < 5; i++) {
            assertFalse(object(i).dead);
        }
    }

    @Test
    public void leavingToTheMenuAndContinuingRestoresTheLevel() throws Exception {
        play(1);
        int a = findOne();
        int b = findOne();
        short[] x = (short[]) MenuPath.get(GameScreen.class, game(), "vitaminX");
        short[] y = (short[]) MenuPath.get(GameScreen.class, game(), "vitaminY");
        boolean[] taken = (boolean[]) MenuPath.get(GameScreen.class, game(), "vitaminTaken");
        // findOne may already have taken vitamin 0 if it lay over an object, so the next one is
        // used then.
        int vitamin = taken[0] ? 1 : 0;
        tapAt(x[vitamin], y[vitamin]);
        assertTrue(taken[vitamin]);
        // A tap on a corner with no vitamin is a miss.
        int[] corners = {50, 50, 950, 50, 50, 950, 950, 950};
        // Moves on to the next corner whenever a vitamin lies within 80 per mille of the current
        // one, then checks every vitamin again; this assumes at least one corner is clear.
        int corner = 0;
        for (int i = 0; i < x.length; i++) {
            if (Math.abs(x[i] - corners[corner]) < 80 && Math.abs(y[i] - corners[corner + 1]) < 80) {
                corner += 2;
                i = -1;
            }
        }
        tapAt(corners[corner], corners[corner + 1]);
        String vitamins = GameScreen.vitaminText;
        int[] tasks = (int[]) MenuPath.get(GameScreen.class, game(), "tasks");
        // Pause, third row: leave to the menu (the campaign is saved).
        pauseMenuRow(2);
        assertEquals(1, GameController.currentState);
        // The static state is cleared, so the values below can only come from the saved slot.
        GameScreen.resetGameState();
        // Play continues: a new GameScreen is loaded from the saved slot, without the story.
        menuPlay();
        GameScreen game = game();
        assertTrue(game.stateLoaded);
        assertTrue(object(a).dead);
        assertTrue(object(b).dead);
        assertEquals("200", GameScreen.scoreText);
        assertEquals(vitamins, GameScreen.vitaminText);
        // The one corner miss is the only wrong tap counted.
        assertEquals(1, GameScreen.clicksCount);
        assertTrue(((boolean[]) MenuPath.get(GameScreen.class, game, "vitaminTaken"))[vitamin]);
        int[] restored = (int[]) MenuPath.get(GameScreen.class, game, "tasks");
        assertEquals(tasks.length, restored.length);
        for (int i = 0; i < tasks.length; i++) {
            assertEquals(tasks[i], restored[i]);
        }
        // Four objects in all, less the two found before leaving.
        assertEquals(2, findAll());
        assertTrue(GameController.levelCompleted);
    }

    @Test
    public void storyLinesShowHiddenObjectsTakeItemsAndOpenLocks() throws Exception {
        // Level 1: location 1, then the checkpoint, then location 2 where "tren6" shows the key.
        play(7);
        assertEquals(1, game().locationIndex);
        assertEquals(4, findAll());
        assertEquals(2, game().locationIndex);
        int key = objectIndex("I7");
        assertTrue(object(key).visible);
        // The inventory is null until an item is first taken; after the key is used up it is an
        // empty array instead.
        assertNull(inventory());
        for (int i = 0; i < 20 && GameController.questionPending; i++) {
            GameController.pendingInput = 16;
            TestHost.frames(5);
        }
        tapObject(key);
        assertEquals(1, inventory().length);
        assertEquals(7, inventory()[0]);
        // These frames run the "klad1" line that moves the play back to location 1.
        TestHost.frames(2);
        // "klad1" back in location 1 uses the key up, and the objects found there before come
        // back from the checkpoint.
        assertEquals(1, game().locationIndex);
        assertEquals(0, inventory().length);
        int dead = 0;
        for (int i = 0; i < 6; i++) {
            dead += object(i).dead ? 1 : 0;
        }
        assertEquals(4, dead);
        assertEquals(3, findAll());
        assertTrue(GameController.levelCompleted);

        // Level 2: the locker "l21" cannot be taken until the line with "unlocked21".
        play(17);
        int locker = objectIndex("l21");
        // While inactive, the locker is not found by a tap.
        assertFalse(object(locker).active);
        tapObject(locker);
        assertFalse(object(locker).dead);
        assertEquals(3, findAll());
        assertTrue(object(locker).active);
        // The one object left on this line is the locker.
        assertEquals(1, findAll());
        assertFalse("the line's clock ended with it", GameScreen.hasTimeLimit);
        assertTrue(object(locker).dead);
        assertTrue(GameController.levelCompleted);
    }
}
