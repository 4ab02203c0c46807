/*
 * Runs a mobile game as one static controller: each tick update() turns queued taps and keys into
 * inputKeys and passes them to the open dialog or to the handler of currentState, while paint()
 * redraws that state only when dirtyCount asks for it, and endPaint() closes the frame. setState()
 * is the one switch between numbered screens; it releases the screen objects and sprites the new
 * state does not use before building the new one, and pushes states 1, 10 and 27 on a stack that
 * popState() returns to. Campaign flow comes from levelNames, tab-separated lines read from /seq:
 * loadCurrentLevel() walks them from saveSlot, turning location lines into play in state 2 and
 * command lines into level starts, results, map choices, comics and minigames. Progress lives in
 * RaceGame.instance and in record stores named by a prefix plus the profile suffix, written and
 * read by saveSlot() and loadSlot() with matching bit masks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game controller: state machine, input, rendering and save slots. */
final class GameController {

    private static int counter = 0;
    /**
     * Set in initGame from the localized items value; when true, the alternative time and vitamin
     * tables and the alternative starting item values in resetProfile are used.
     */
    public static boolean altItems = false;
    /** Cleared after the first start-up check of the profile. */
    public static boolean firstLaunch = true;
    /** True when the name screen creates an additional profile. */
    public static boolean creatingProfile = false;
    /** Logo shown during start-up. */
    private static Image logoImage = null;
    private static int spareCounter = 0;
    /**
     * True after state 36 downloaded the scrubs table, so that re-entering state 36 shows
     * scrubsData instead of the stored table; a failed download and leaving with the back key
     * clear it.
     */
    private static boolean scrubsLoaded = false;
    /** True when the campaign was entered from the main menu. */
    private static boolean playingFromMenu = false;
    /** Score column texts of the scrubs table. */
    private static String[] scrubLabels;
    /**
     * Set by giveAward; together with levelCompleted and an empty award queue it makes
     * checkNewAward open the generic new-award notice.
     */
    private static boolean newAwardFlag = false;
    /** Set when the current campaign level has been completed. */
    public static boolean levelCompleted = false;
    /** True while the award popup waits for the player. */
    private static boolean awardPending = false;
    /**
     * Opened in the browser when state 44 selects the entry one past the last OtherHelp line.
     */
    private static String helpUrl = "http://www.youtube.com/watch?v=VH28dJr7sl4";
    /**
     * Set when state 44 is entered and cleared when that screen is left by the back key or by a
     * selection.
     */
    public static boolean otherHelpOpen = false;
    /**
     * Rows of rank, name and two score parts, as read by showScrubs.
     */
    private static String[][] scrubsData;
    /**
     * Set from the localized SP value; together with payment options 2 and 3 it picks the
     * alternate texts of the buy menu in state 45.
     */
    private static boolean spFlag = false;
    public static boolean hasSavedGame = false;
    /**
     * Selects the layout of state 41: when set only one button is drawn and only the back key
     * acts, otherwise both buttons are drawn and the left key also opens exitUrl.
     */
    public static boolean gameOverFlag = false;
    /**
     * Opened after exitUrl, or alone on the back key, when state 41 ends the application.
     */
    public static String exitMessage = null;
    public static String exitTitle = null;
    public static String exitUrl = null;
    /** Replacement lines for the about screen. */
    public static String[] aboutLines = null;
    /**
     * Read in loadSplash; the ad banner is built only when the localized service flag equals 1.
     */
    private static boolean adEnabled = false;
    /**
     * Created once and then reused; hasAdBanner limits its drawing and input handling to the main
     * menu.
     */
    private static AdBanner adBanner = null;
    /**
     * Adds left button 5 to the about screen.
     */
    private static boolean sprtFlag = false;
    /**
     * Makes the first entry into the main menu call AppContext.start once.
     */
    private static boolean firstRunFlag = true;
    /**
     * Set from the localized CHT value.
     */
    public static boolean cheatsAllowed = false;
    /**
     * Set to true in initGame before the fonts are chosen; drawBubbleMenu also uses it to place
     * decoration 26 further right.
     */
    public static boolean smallFontMode = false;
    /**
     * Set from the localized WIFI value.
     */
    static boolean wifiFlag;
    /** Time limits in minutes per level. */
    private static byte[] timeLimits = {0, 0, 0, 0, 6, 5, 0, 5, 4, 5, 3, 4, 5, 4, 4, 5, 3, 2, 4, 0, 2, 5, 5, 4,
            0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed like timeLimits by level index; a 0 entry means the 'E' command starts no countdown
     * for that level.
     */
    private static byte[] timeLimitsAlt = {0, 0, 0, 0, 0, 0, 0, 0, 9, 8, 6, 6, 8, 7, 9, 8, 9, 8, 8, 0, 8, 9, 10, 9,
            0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by level index; entries 5, 6 and 19 are 0 in both vitamin tables, matching the rows
     * drawBook shows without a vitamin medal.
     */
    private static byte[] vitaminTargetsAlt = {10, 10, 12, 12, 20, 0, 0, 10, 20, 20, 20, 20, 15, 15, 15, 20, 20, 20, 15, 0, 25, 25,
            25, 25, 10, 10, 0, 10, 15, 15, 15, 15, 15};
    /** Vitamins needed per level. */
    private static byte[] vitaminTargets = {8, 8, 8, 8, 14, 0, 0, 10, 13, 13, 13, 13, 11, 15, 9, 11, 9, 13, 9, 0, 13, 13, 13, 11,
            9, 7, 0, 7, 11, 9, 9, 7, 11};
    /**
     * Both point at one of the two table pairs above, chosen by altItems in initGame; each 'E'
     * command reads them by level index.
     */
    private static byte[] vitaminTargetTable;
    private static byte[] timeLimitTable;
    static boolean soundStarted;
    /**
     * 24 and 18 on screens up to 600 wide, 48 and 24 on wider ones.
     */
    static int lineHeight;
    static int smallLineHeight;
    /** Maximum drag distance that still counts as a tap. */
    static int tapThreshold;
    /**
     * When set, paint shows only this text across the top and the next update waits four seconds
     * and ends the application.
     */
    private static String lastError;
    private static SoundPlayer soundPlayer;
    /**
     * Set by onResume and consumed by flushFrameAndResume, which restarts the music if it stopped.
     */
    private static boolean musicResumePending;
    /**
     * Maps a sound file name, without its folder, to its index in the player.
     */
    private static Hashtable soundIndexMap;
    /**
     * -1 when no sound is queued for this frame.
     */
    private static int pendingSound;
    public static String[] musicPlaylist;
    /**
     * Index of the looping track last started, or -1 when none.
     */
    private static int currentMusic;
    /**
     * Reset to 0 by every completed setState and advanced by endPaint, so it counts frames since
     * the current state was entered; updateMap relies on that.
     */
    static int frameCounter;
    static int screenWidth;
    static int screenHeight;
    static int screenCenterX;
    static int screenCenterY;
    /**
     * Input for the current tick. Values used here: 1 and 2 from the bubble-menu arrows, 4 and 8
     * from the book page arrows, 16 from a map tap, 32 and 64 from the left and right soft
     * buttons. Handlers write -100 to hide a key from later code in the same tick.
     */
    static int inputKeys;
    /**
     * Set by taps detected while painting and moved into inputKeys by the next update.
     */
    static int pendingInput;
    /**
     * Ticks left before pendingInput is delivered; set to 15 after a soft-button or back-panel
     * tap.
     */
    static int inputDelay;
    /**
     * True for the frame in which a short tap was released; controls that act on it clear it, and
     * endPaint clears it in any case.
     */
    static boolean clickReady;
    public static int currentState;
    /**
     * Holds the states 1, 10 and 27 that setState pushes, with room for ten entries.
     */
    private static ActionQueue stateStack;
    /**
     * While true paint draws only the loading animation.
     */
    private static boolean busyFlag;
    /**
     * Language code whose suffixed keys loadTranslation copies over the base strings.
     */
    static String languageId;
    /**
     * True until the first language choice or start-up load finishes, so state 20 knows whether to
     * continue start-up or just save and return to the menu.
     */
    private static boolean startupFlag;
    static Font2 fontNormal;
    static Font2 fontTitle;
    static Font2 fontDigits;
    static Font2 fontDigitsRed;
    private static Font2 fontDigitsPink;
    static Font2 fontDigitsBlack;
    static Font2 fontDigitsBig;
    static Font2 fontScore;
    static Sprite commonSprites;
    private static Sprite buttonSprites;
    static Sprite effectSprites;
    static Sprite iconSprites;
    private static Sprite awSprites;
    private static Sprite awSpritesAlt;
    static Sprite scrollSprites;
    private static Sprite pauseSprites;
    private static Sprite loadingSprites;
    private static Sprite bookSprites;
    private static Sprite helpSprites;
    /**
     * Padded pixels of button frame 0, faded out over a tapped soft button.
     */
    private static PaddedSprite buttonHighlight;
    /**
     * Line height of the normal font plus a full or half extra line, computed in initGame.
     */
    static int lineSpacing;
    private static MainMenu mainMenuScreen;
    private static Match3Board matchScreen;
    private static PingScreen pingScreen;
    private static InjectMinigame injectScreen;
    private static PartsGame partsScreen;
    private static RaceScreen raceScreen;
    private static PingMinigame pingMinigameScreen;
    private static Renderer questionScreen;
    private static ComicPlayer comicScreen;
    private static MiniGamesMenu miniGamesScreen;
    static ShopScreen shopScreen;
    public static AwardsScreen awardsScreen;
    /**
     * The top bar shows its text only while its elapsed time is negative; showDialog and nextLevel
     * clear the text.
     */
    static Stopwatch timer;
    static Stopwatch secondTimer;
    /**
     * Drawn in the score box of the full top bar when not null.
     */
    static String scoreText;
    private static NameInputScreen nameScreen;
    private static Sprite backStripe;
    private static Sprite splashSprite;
    /**
     * One motion per group of the splash sprite; drawSplash adds each x offset to its group.
     */
    private static Motion[] splashMotions;
    private static Image splashImage;
    /**
     * Integer.MIN_VALUE means no state: a dialog without a confirm state is an info dialog, and
     * setState ignores that value.
     */
    private static int dialogConfirmState;
    private static int dialogCancelState;
    private static MenuView dialogMenu;
    /**
     * Texts waiting to be shown one at a time by updateDialog.
     */
    private static Vector dialogQueue;
    /**
     * Offset added to dialogs and bubble menus; stepMotion pulls it back to zero each tick.
     */
    static Motion shakeMotion;
    /**
     * Position saved by moveMenu so a shaken menu can be put back after painting.
     */
    private static int savedMenuX;
    private static int savedMenuY;
    /** Number of frames still to repaint. */
    private static int dirtyCount;
    /**
     * Counts ticks a key has been held; see repeatKey.
     */
    private static int keyRepeatCount;
    /**
     * Text above the title plate of the level list, set to the total score.
     */
    private static String topBarText;
    private static MenuView currentMenu;
    /**
     * busyStart is the time before which the loading screen is not redrawn, busyLast the time of
     * the last redraw.
     */
    private static long busyStart;
    private static long busyLast;
    /**
     * Snapshot of Utils.strings taken by ensureStrings, used for story pages and quiz texts.
     */
    private static Hashtable translationTable;
    /** True when a level is played from the level list instead of the campaign. */
    private static boolean freePlay;
    /**
     * Set when play starts from the menu or level list, so loadCurrentLevel restores saved data
     * for the first playable line; cleared once that line is loaded.
     */
    private static boolean levelChangeFlag;
    /**
     * Set by restartFromCheckpoint so the next loaded location restores the level-start saves
     * instead of the current ones.
     */
    private static boolean replayFlag;
    /**
     * True while a story page or result menu covers the game in state 2.
     */
    static boolean questionPending;
    /**
     * Seed given to Utils.random before a location is loaded; see loadCurrentLevel for how it is
     * built.
     */
    static long levelSeed;
    /**
     * Start time for the fast-vitamins award; 0 skips that check, and each 'E' command resets it
     * to 0.
     */
    static long levelTimeStart;
    private static Sprite mapBackground;
    private static Sprite mapLevelsLit;
    private static Sprite mapLevelsDone;
    private static Sprite mapLevelsLocked;
    private static Sprite mapBase;
    /**
     * Top-left corner of the visible map area, in map pixels.
     */
    private static int mapScrollX;
    private static int mapScrollY;
    /**
     * Point the map centers on while mapFollow is true, taken each frame from the marker of the
     * current position.
     */
    private static int mapFocusX;
    private static int mapFocusY;
    /**
     * Cleared by dragging the map and set again by initMap.
     */
    private static boolean mapFollow;
    /** Map positions of the selectable destinations. */
    private static int mapTargetA;
    /**
     * -1 when the map offers fewer than two destinations.
     */
    private static int mapTargetB;
    /** Sequence indexes of the selectable destinations. */
    private static int mapLevelA;
    /**
     * -1 when the map offers fewer than two destinations.
     */
    private static int mapLevelB;
    /** Reference resolutions as width, height pairs. */
    private static int[] screenSizes;
    /**
     * Particle frames, loaded in a smaller set for screens under 400 high.
     */
    private static Sprite snowSprites;
    /** Snow particles: x << 4, y << 4, vx, vy per entry. */
    private static short[] particleData;
    /**
     * Single-row menu used as a sliding award notice; null when none is shown.
     */
    private static MenuView awardPopup;
    /**
     * Frames the current notice has been painted.
     */
    private static int awardTimer;
    /**
     * Awards granted but not yet announced.
     */
    private static ActionQueue awardQueue;
    /** Two parameters per award. */
    private static int[] awardParams;
    private static Sprite topPanelSprites;
    /**
     * Padded pixels of panel frame 1, faded out over the tapped back button.
     */
    private static PaddedSprite highlightPanel;
    /**
     * loadTranslation compares its language argument with this string by reference, so only this
     * exact object selects the marker mode.
     */
    private static String translationMarker;
    /**
     * Key prefix at which marker mode stops loading.
     */
    private static String aboutMarker;

    static {
        Camera.enabled = true;
        Sprite.debug = false;
        Sprite.enabled = true;
        soundStarted = true;
        pendingSound = -1;
        musicPlaylist = new String[]{"music_1", "music_2", "music_3", "music_4"};
        currentMusic = -1;
        // Depth of the stack of return states.
        stateStack = new ActionQueue(10);
        startupFlag = true;
        timer = new Stopwatch();
        secondTimer = new Stopwatch();
        byte[] order = {4, 0, 1, 2, 3};
        dialogQueue = new Vector();
        shakeMotion = new Motion();
        // Seven width, height pairs; resolutionSuffix maps pair n to a resource folder.
        screenSizes = new int[]{1280, 800, 1024, 600, 960, 640, 854, 480, 800, 480, 480, 320, 400, 240};
        // Twelve particles of four shorts each.
        particleData = new short[48];
        awardQueue = new ActionQueue(10);
        translationMarker = "_SO";
        aboutMarker = "ABOUT";
        byte[] property = {119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115,
                109, 115, 46, 115, 109, 115, 99};
    }

    /** Logs an exception and stores its message for on-screen display. */
    static void showException(Exception e) {
        e.printStackTrace();
        lastError = e.toString();
    }

    /** Returns the index of text in the array, or -1. */
    private static int indexOfString(String[] values, String text) {
        // A null text would throw here; null entries in values are allowed.
        for (int i = 0; i < values.length; i++) {
            if (text.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Loads the sounds named in the list resource into a new player. */
    private static void loadSounds(String[] ignored) {
        soundIndexMap = new Hashtable();
        // An older player is released before the new one is built so their resources are not held
        // at the same time.
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
            Utils.collectGarbage();
        }
        // Lines before the first line starting with '[' are skipped, lines starting with '[' are
        // never entries, and every other later line names one sound file.
        String[] lines = Utils.readStringArray("/sounds_list");
        String[] paths = new String[8];
        int count = 0;
        boolean inSection = false;
        for (int i = 0; i < lines.length; i++) {
            String entry = lines[i];
            if (entry.startsWith("[")) {
                inSection = true;
            } else if (inSection) {
                // Capacity starts at 8 and doubles when full.
                if (count >= paths.length) {
                    paths = Utils.resizeStrings(paths, paths.length << 1);
                }
                paths[count] = "/sounds/" + entry;
                // The lookup key is the part after the last slash: the line sfx/touch is loaded
                // from /sounds/sfx/touch and played by the name touch. A repeated name keeps the
                // index of its last line.
                int slash = entry.lastIndexOf('/');
                if (slash >= 0) {
                    entry = entry.substring(slash + 1);
                }
                soundIndexMap.put(entry, new Integer(count));
                count++;
            }
        }
        // Trimmed to the entry count so the player gets no empty slots.
        String[] trimmed = Utils.resizeStrings(paths, count);
        for (int i = 0; i < trimmed.length; i++) {
            new StringBuffer().append("loading ").append(trimmed[i]).toString();
        }
        soundPlayer = new SoundPlayer(trimmed, 2, true);
    }

    /** Queues a named sound; the lowest index queued in a frame wins. */
    static void playSound(String name) {
        // Without a player every call is ignored. Only one sound is kept per frame: if touch has
        // index 3 and exit index 1, queuing both keeps 1. Nothing is heard until flushPendingSound
        // runs.
        if (soundPlayer != null) {
            Integer index = (Integer) soundIndexMap.get(name);
            if (index == null) {
                new StringBuffer().append("not loaded ").append(name).toString();
                return;
            }
            int slot = index.intValue();
            if (pendingSound == -1 || slot < pendingSound) {
                pendingSound = slot;
                new StringBuffer().append("play ").append(name).append(" ").append(index).toString();
            }
        }
    }

    /** Plays the queued sound once. */
    private static void flushPendingSound() {
        if (pendingSound < 0) {
            return;
        }
        if (soundPlayer != null) {
            // Played once; music uses a loop count of -1 instead.
            soundPlayer.play(pendingSound, 1);
        }
        // Cleared even without a player, so a queued sound never carries into the next frame.
        pendingSound = -1;
    }

    /** Returns the index of a sound name, or -1. */
    private static int soundIndex(String name) {
        // soundIndexMap is created by loadSounds, which must have run first.
        Integer index = (Integer) soundIndexMap.get(name);
        if (index == null) {
            return -1;
        }
        return index.intValue();
    }

    /** Starts a looping music track; a playlist name picks a random playlist track. */
    public static void playMusic(String name) {
        if (soundPlayer == null) {
            return;
        }
        new StringBuffer().append("playMusic ").append(name).toString();
        // A playlist name means any playlist track: one is drawn from musicPlaylist, so asking for
        // music_1 may start music_3.
        boolean random = indexOfString(musicPlaylist, name) >= 0;
        if (random) {
            name = musicPlaylist[Utils.randomInRange(0, musicPlaylist.length)];
        }
        // If the track last started is any playlist track, a playlist request leaves it running,
        // so the music does not change between campaign locations. This checks currentMusic, not
        // whether the track is still audible.
        if (currentMusic >= 0 && random) {
            for (int i = 0; i < musicPlaylist.length; i++) {
                if (currentMusic == soundIndex(musicPlaylist[i])) {
                    return;
                }
            }
        }
        int index = soundIndex(name);
        if (index < 0) {
            return;
        }
        // A track already playing is not restarted.
        if (soundPlayer.isPlaying(index)) {
            return;
        }
        // Everything is stopped before the new track starts; a count of -1 loops it.
        soundPlayer.stop(true);
        soundPlayer.play(index, -1);
        currentMusic = index;
    }

    static void queueDialog(String text) {
        dialogQueue.addElement(text);
    }

    static void showMessage(String text, int confirmState) {
        // Integer.MIN_VALUE as cancel state means cancelling only closes the dialog.
        showDialog(text, confirmState, Integer.MIN_VALUE);
    }

    /** Opens a message dialog; the states are entered on confirm and on cancel. */
    private static void showDialog(String text, int confirmState, int cancelState) {
        // Both states are read by updateDialog; a confirm state of Integer.MIN_VALUE makes an info
        // dialog that any key closes.
        dialogConfirmState = confirmState;
        dialogCancelState = cancelState;
        MenuItem[] items = new MenuItem[1];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem(null, -1, fontNormal, text, lineSpacing);
        }
        (dialogMenu = new MenuView(items)).layout();
        // Clearing the timer text hides the countdown in the top bar while the dialog is open.
        timer.text = null;
        // Clearing busyFlag lets paint reach drawDialog instead of stopping at the loading screen.
        busyFlag = false;
        dirtyCount = 1;
    }

    private static boolean drawDialog(Graphics g) {
        // With nothing open but texts queued, true still skips the frame until updateDialog opens
        // the next dialog.
        if (dialogMenu == null) {
            return dialogQueue.size() != 0;
        }
        drawSplash(g);
        int x = dialogMenu.originX + shakeMotion.x;
        int y = dialogMenu.originY + shakeMotion.y;
        int w = dialogMenu.width;
        int h = dialogMenu.height;
        // The frame is grown by half the scroll frame width on each side around the shaken menu.
        int border = scrollSprites.getWidth(0) >> 1;
        drawFrame(g, x - border, y - border, w + border + border, h + border + border, scrollSprites, 0, true, false);
        // The shift and restore pair moves the menu items with the shake offset for this paint
        // only.
        moveMenu(dialogMenu, false);
        dialogMenu.paint(g);
        moveMenu(dialogMenu, true);
        // Info dialogs show only right button 3; confirm dialogs show left button 0 and right
        // button 1.
        if (dialogConfirmState == Integer.MIN_VALUE) {
            drawButtons(g, -1, 3);
        } else {
            drawButtons(g, 0, 1);
        }
        return true;
    }

    /** Handles the open dialog or opens the next queued one; true while a dialog is active. */
    private static boolean updateDialog() {
        if (dialogMenu == null) {
            if (dialogQueue.size() == 0) {
                return false;
            }
            // Queued texts open as info dialogs, oldest first, one per tick.
            String text = (String) dialogQueue.elementAt(0);
            showDialog(text, Integer.MIN_VALUE, Integer.MIN_VALUE);
            dialogQueue.removeElementAt(0);
            return true;
        }
        // Each tick settles the shake further and asks for a repaint while it still moves.
        if (stepMotion(shakeMotion, 30, 30, 40, 40, 8, 8)) {
            dirtyCount = 1;
        }
        if (dialogConfirmState == Integer.MIN_VALUE) {
            if (inputKeys == 0) {
                return true;
            }
            dialogMenu = null;
            // Only a cancel state of -1 is entered here, and setState(-1) ends the application.
            if (dialogCancelState == -1) {
                setState(dialogCancelState);
            }
            dirtyCount = 1;
            return true;
        }
        // Keys 4, 16 and 32 confirm, 8 and 64 cancel, and any other key keeps the dialog open.
        switch (inputKeys) {
            case 4:
            case 16:
            case 32:
                dialogMenu = null;
                // The loading screen is shown while the confirmed state builds.
                showBusy();
                setState(dialogConfirmState);
                dirtyCount = 1;
                break;
            case 8:
            case 64:
                dialogMenu = null;
                // Declining the sound question, whose confirm state is 19, silences everything
                // already playing.
                if (dialogConfirmState == 19 && soundPlayer != null) {
                    soundPlayer.stopAll();
                }
                // A cancel state of Integer.MIN_VALUE is ignored by setState, so the dialog just
                // closes.
                setState(dialogCancelState);
                dirtyCount = 1;
                break;
            default:
                break;
        }
        return true;
    }

    /** Applies the shake offset to a menu, or restores its saved position. */
    static void moveMenu(MenuView menu, boolean restore) {
        // Calls must come in pairs, false then true: only one saved position is kept, so a nested
        // pair would lose the outer one.
        if (restore) {
            menu.originX = savedMenuX;
            menu.originY = savedMenuY;
            return;
        }
        savedMenuX = menu.originX;
        savedMenuY = menu.originY;
        menu.originX += shakeMotion.x;
        menu.originY += shakeMotion.y;
    }

    static void popState() {
        // Pops the top state and enters it; entering 1, 10 or 27 pushes it again.
        setState(stateStack.pop());
    }

    static int peekState() {
        return stateStack.peek();
    }

    /** Switches to a state, releasing resources of the others and loading its own. */
    static void setState(int state) {
        // The loop lets states 19 and 26 do their work and then continue as state 1 without a
        // recursive call.
        while (true) {
            // Integer.MIN_VALUE means no state and is ignored; dialogs without a cancel state rely
            // on this.
            if (state == Integer.MIN_VALUE) {
                return;
            }
            new StringBuffer().append("setState ").append(state).toString();
            // A trace is printed when a switch happens during painting.
            if (GameCanvas.painting) {
                Utils.printTrace();
            }
            // -1 ends the application.
            if (state == -1) {
                if (soundPlayer != null && SoundPlayer.enabled) {
                    playSound("exit");
                    flushPendingSound();
                    // The three-second wait lets the exit sound play before shutdown.
                    Utils.sleep(3000L);
                }
                AppContext.shutdown();
                Main.instance.destroyApp(true);
                return;
            }
            // 30 opens the extra link and then shows the main menu.
            if (state == 30) {
                openUrl(RaceGame.instance.getExtraUrl());
                setState(1);
                return;
            }
            // 100 means back: it re-enters the state on top of the stack; the map's back-to-menu
            // dialog uses it.
            if (state == 100) {
                popState();
                return;
            }
            // Loading screen for the time the new state takes to build; when not already busy it
            // also clears currentMenu, so every menu is rebuilt below.
            showBusy();
            switch (state) {
                case 1:
                case 10:
                case 27:
                    // Only these screens become return points for popState and nextLevel.
                    stateStack.push(state);
                    new StringBuffer().append("push ").append(state).toString();
                    break;
                default:
                    break;
            }
            if (state == 4 || state == 7) {
                currentState = 29;
            }
            if (currentState == 4 || currentState == 7) {
                currentState = 29;
            }
            currentState = 0;
            // The listed states keep the splash sprites and the main menu; every other state drops
            // them and collects garbage if any was held.
            switch (state) {
                case 1:
                case 10:
                case 17:
                case 22:
                case 24:
                case 27:
                case 28:
                case 31:
                case 32:
                case 33:
                case 34:
                    break;
                default: {
                    boolean hadSplash = splashSprite != null || mainMenuScreen != null || splashImage != null;
                    splashSprite = null;
                    mainMenuScreen = null;
                    splashImage = null;
                    if (hadSplash) {
                        System.gc();
                    }
                    break;
                }
            }
            // Each screen object survives only when its own state is entered, so at most one
            // minigame is held at a time; questionScreen stays for states 2 and 21, and the shop
            // for 2, 14, 15, 23, 43 and 44.
            if (state != 3) {
                matchScreen = null;
            }
            if (state != 4) {
                raceScreen = null;
            }
            if (state != 5) {
                pingMinigameScreen = null;
            }
            if (state != 6) {
                pingScreen = null;
            }
            if (state != 7) {
                injectScreen = null;
            }
            if (state != 8) {
                partsScreen = null;
            }
            if (state != 21 && state != 2) {
                questionScreen = null;
            }
            if (state != 25) {
                comicScreen = null;
            }
            if (state != 13) {
                releaseMap();
            }
            if (state != 22) {
                nameScreen = null;
            }
            if (state != 27 && state != 28) {
                miniGamesScreen = null;
            }
            if (state != 23 && state != 2 && state != 14 && state != 15 && state != 44 && state != 43) {
                shopScreen = null;
            }
            if (state != 24) {
                awardsScreen = null;
            }
            // Book sprites are freed outside the book-style states, help sprites outside the help
            // states.
            if (state != 10 && state != 14 && state != 15 && state != 44 && state != 43 && state != 16 && state != 41
                    && state != 36) {
                bookSprites = null;
            }
            if (state != 14 && state != 15 && state != 44 && state != 43) {
                helpSprites = null;
            }
            boolean needsPanel = false;
            // The top panel is needed only by states 3 to 8 and 21.
            switch (state) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 21:
                    needsPanel = true;
                    break;
                default:
                    break;
            }
            if (!needsPanel) {
                releasePanel();
            }
            // Garbage is collected after releasing so the loads below can reuse the freed memory.
            System.gc();
            // Sprites are reloaded only when missing, so moving between book screens keeps them.
            if ((state == 10 || state == 14 || state == 15 || state == 44 || state == 43 || state == 16 || state == 41
                    || state == 36) && bookSprites == null) {
                bookSprites = Sprite.load("/book", screenWidth, 1280, false);
            }
            if ((state == 14 || state == 15 || state == 44 || state == 43) && helpSprites == null) {
                helpSprites = Sprite.load("/help", screenWidth, 1280, true);
            }
            if (needsPanel) {
                initPanel();
            }
            switch (state) {
                case 1:
                    // BackgroundLoader.onIdle runs only once Main.loaded is set.
                    if (Main.loaded) {
                        BackgroundLoader.onIdle();
                    }
                    playingFromMenu = false;
                    loadSplash();
                    if (firstRunFlag) {
                        AppContext.start();
                        firstRunFlag = false;
                    }
                    if (mainMenuScreen == null) {
                        (mainMenuScreen = new MainMenu()).loadLayout();
                    }
                    playMusic("music_menu");
                    break;
                case 3:
                    // Each minigame state marks the background loader idle, builds its screen and
                    // starts its music; markTutorialOnce returns true the first time for its
                    // number, and the queued help text then appears as a dialog before play.
                    BackgroundLoader.markIdle();
                    markDirty();
                    (matchScreen = new Match3Board()).startLevel();
                    playMusic("music_match");
                    if (GameScreen.markTutorialOnce(24)) {
                        queueDialog(Utils.localize("mini4"));
                    }
                    break;
                case 4:
                    BackgroundLoader.markIdle();
                    (raceScreen = new RaceScreen()).initRace();
                    playMusic("music_race");
                    if (GameScreen.markTutorialOnce(23)) {
                        queueDialog(Utils.localize("mini3"));
                    }
                    break;
                case 5:
                    BackgroundLoader.markIdle();
                    (pingMinigameScreen = new PingMinigame()).init();
                    playMusic("music_ping");
                    if (GameScreen.markTutorialOnce(27)) {
                        queueDialog(Utils.localize("mini7"));
                    }
                    break;
                case 6:
                    BackgroundLoader.markIdle();
                    (pingScreen = new PingScreen()).init();
                    playMusic("music_ping");
                    if (GameScreen.markTutorialOnce(21)) {
                        queueDialog(Utils.localize("mini1"));
                    }
                    break;
                case 7:
                    BackgroundLoader.markIdle();
                    (injectScreen = new InjectMinigame()).loadLevel();
                    playMusic("music_race");
                    if (GameScreen.markTutorialOnce(26)) {
                        queueDialog(Utils.localize("mini6"));
                    }
                    break;
                case 8:
                    BackgroundLoader.markIdle();
                    (partsScreen = new PartsGame()).init();
                    if (GameScreen.markTutorialOnce(22)) {
                        queueDialog(Utils.localize("mini2"));
                    }
                    break;
                case 10:
                    if (Main.loaded) {
                        BackgroundLoader.onIdle();
                    }
                    showLevelList();
                    break;
                case 13:
                    initMap();
                    break;
                case 15:
                    showHelpCategories("helpCat");
                    break;
                case 41:
                case 16:
                    showAbout("about", state);
                    break;
                case 17: {
                    // The language entry is appended only when LNGS lists languages.
                    String[] items = Utils.localizedLines("settingsMenu");
                    String[] extended = new String[items.length + 1];
                    if (Utils.localizeWithDefault("LNGS", null) != null) {
                        for (int i = 0; i < items.length; i++) {
                            extended[i] = items[i];
                        }
                        extended[extended.length - 1] = Utils.localize("settingsLang");
                        items = extended;
                    }
                    setMenuItems(items, null);
                    currentMenu.layout();
                    break;
                }
                case 18:
                    // restartFromCheckpoint ends in loadCurrentLevel, which calls setState itself,
                    // so returning here keeps that state instead of overwriting it with 18.
                    restartFromCheckpoint();
                    return;
                case 19:
                    // Sound is switched on and the loop runs again as state 1.
                    SoundPlayer.enabled = true;
                    state = 1;
                    continue;
                case 20:
                    // The names shown come from the comma-separated LNGSN value; state 20 uses the
                    // same selection index into LNGS, so both lists must be in the same order.
                    setMenuItems(Utils.localizedCsv("LNGSN"), null);
                    currentMenu.itemSpacing = 1;
                    currentMenu.layout();
                    break;
                case 21:
                    BackgroundLoader.markIdle();
                    loadQuiz();
                    playMusic("music_ping");
                    if (GameScreen.markTutorialOnce(25)) {
                        queueDialog(Utils.localize("mini5"));
                    }
                    break;
                case 22:
                    (nameScreen = new NameInputScreen()).init(Utils.localizedLines("chars"), fontNormal);
                    break;
                case 23:
                    if (shopScreen == null) {
                        (shopScreen = new ShopScreen()).loadResources();
                    }
                    break;
                case 24:
                    if (awardsScreen == null) {
                        (awardsScreen = new AwardsScreen()).load();
                    }
                    break;
                case 26:
                    // Starts over: the unsuffixed stores are deleted, the profile reset and saved,
                    // and the loop continues as state 1.
                    clearSaves();
                    resetProfile();
                    saveAll();
                    state = 1;
                    continue;
                case 27:
                    if (Main.loaded) {
                        BackgroundLoader.onIdle();
                    }
                    (miniGamesScreen = new MiniGamesMenu()).initMenu();
                    playMusic("music_menu");
                    break;
                case 31: {
                    // Two or more profiles select the longer option list, which update maps to
                    // four choices.
                    String[] profileOptions = Utils.localizedLines(
                            ProfileData.names().length > 1 ? "More_profile_menu" : "One_profile_menu");
                    setMenuItems(profileOptions, null);
                    currentMenu.layout();
                    break;
                }
                case 32:
                    // Yes enters 34, which deletes the profile, and no returns to 31.
                    showDialog(Utils.localize("Delete_profile_Q"), 34, 31);
                    break;
                case 33:
                    saveAll();
                    setMenuItems(ProfileData.names(), null);
                    currentMenu.layout();
                    break;
                case 34: {
                    // Every store of the selected profile is removed: p_, c_, r_ and one h and one
                    // i store per sequence line, named by line index.
                    Utils.deleteRecordStore("p_" + RaceGame.instance.saveSuffix());
                    Utils.deleteRecordStore("c_" + RaceGame.instance.saveSuffix());
                    Utils.deleteRecordStore("r_" + RaceGame.instance.saveSuffix());
                    if (RaceGame.instance.levelNames != null) {
                        for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
                            Utils.deleteRecordStore("h" + i + "_" + RaceGame.instance.saveSuffix());
                            Utils.deleteRecordStore("i" + i + "_" + RaceGame.instance.saveSuffix());
                        }
                    }
                    ProfileData.delete();
                    break;
                }
                case 36: {
                    // Downloaded records are shown when state 36 re-enters itself after a fetch;
                    // otherwise showScrubs reads the stored table.
                    String[][] records = null;
                    if (scrubsLoaded) {
                        showBusy();
                        records = scrubsData;
                    }
                    showScrubs(records);
                    break;
                }
                case 44:
                    otherHelpOpen = true;
                    showOtherHelp(Utils.localizedLines("OtherHelpCat"));
                    break;
                // The buy menu uses the alternate texts only when payment options 2 and 3 are both
                // available and SP is set.
                case 45: {
                    String[] items = Utils.localizedLines(
                            RaceGame.isPaymentOptionAvailable(2) && RaceGame.isPaymentOptionAvailable(3) && spFlag ? "buyVit_x1_3_f" : "buyVit_x1_3");
                    setMenuItems(items, null);
                    currentMenu.layout();
                    break;
                }
                case 47:
                    // The backup task runs on its own thread while update keeps the loading screen
                    // up in state 47.
                    new Thread(new BackupTask()).start();
                    break;
                default:
                    break;
            }
            // Reaching here commits the switch: frame counting restarts, one repaint is requested,
            // input is cleared so the key that caused the switch does not act on the new screen,
            // and the loading screen is removed.
            currentState = state;
            frameCounter = 0;
            markDirty();
            resetInput();
            hideBusy();
            return;
        }
    }

    /** Clears all queued input. */
    static void resetInput() {
        // Both the game's queues and the canvas pointer flags are cleared, so a half-finished tap
        // is dropped as well.
        pendingInput = 0;
        inputKeys = 0;
        clickReady = false;
        GameCanvas.pointerDown = false;
        GameCanvas.releasedThisFrame = false;
        GameCanvas.pressedThisFrame = false;
    }

    private static void loadSplash() {
        Sprite.enabled = false;
        if (splashSprite == null) {
            splashSprite = Sprite.load("/splash", screenHeight, 800, false);
        }
        // One motion per group, since groupRanges holds a start and an end per group.
        splashMotions = new Motion[splashSprite.groupRanges.length >> 1];
        for (int i = 0; i < splashMotions.length; i++) {
            splashMotions[i] = new Motion();
        }
        // Groups from 6 on are the ones drawSplash places with motion offsets.
        for (int i = 6; i < splashSprite.groupRanges.length >> 1; i++) {
            splashMotions[i].y = 1000;
        }
        if (splashImage == null) {
            // The combined splash image comes from the folder matching the screen resolution.
            splashImage = Sprite.loadImage(resolutionSuffix() + "/splash_combined", null, 0);
            // The banner is built once, after the splash image, because its position is derived
            // from that image: a sixth of its width and half its height in from the bottom-right
            // corner.
            if (adEnabled && adBanner == null) {
                AdCallback callback = new AdCallback();
                (adBanner = AdBanner.create(Main.instance, AppContext.getGameId(), AppContext.getVersionCode(),
                        AppContext.getLanguage(), 0, 0,
                        Localization.getLanguageNames()[Localization.getLanguageIndex()], null,
                        screenWidth - (splashImage.getWidth() / 3 >> 1), screenHeight - (splashImage.getHeight() >> 1),
                        36, callback))
                        .setLabels(new String[]{Utils.localize("kdBack"), Utils.localize("ucWap")});
            }
        }
        Sprite.enabled = true;
    }

    static boolean drawSplash(Graphics g) {
        // Background and snow are drawn even when no splash image is loaded; the result is false
        // either way.
        drawBackground(g);
        if (splashImage == null) {
            return false;
        }
        drawSnow(g);
        int width = splashImage.getWidth();
        // Anchor 33 is HCENTER plus BOTTOM, centering the image on the bottom edge, nudged right
        // by a 128th of its width.
        g.drawImage(splashImage, screenCenterX + (width >> 7), screenHeight, 33);
        // Groups 6 and up are placed relative to the center of group 4 and shifted by their own
        // motion.
        int offset = splashSprite.getOffsetX(4) + (splashSprite.getWidth(4) >> 1);
        int baseX = screenCenterX - offset;
        for (int i = 6; i < splashSprite.groupRanges.length >> 1; i++) {
            splashSprite.draw(g, i, baseX + splashMotions[i].x, 2, 0, 0);
        }
        return false;
    }

    static void drawBackground(Graphics g) {
        // Only the main menu and the minigames menu tile the stripe; every other state gets a flat
        // fill.
        boolean useStripe = currentState == 1 || currentState == 27;
        if (backStripe != null && useStripe) {
            backStripe.drawTiled(g, 0, 0, 0, screenWidth, screenHeight, 0);
            return;
        }
        g.setColor(10268366);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Springs a motion back towards the origin; true when it moved. */
    static boolean stepMotion(Motion motion, int stepX, int stepY, int maxSpeedX, int maxSpeedY,
            int dampingX, int dampingY) {
        // The position is first pulled toward zero by up to 30 through moveToward; the size of
        // that pull is added to the velocity, which is clamped to plus or minus 40 and eased
        // toward zero by 8, and the new position is the pulled position plus that velocity.
        short prevX = motion.x;
        short prevY = motion.y;
        int targetX = Utils.moveToward(motion.x, 0, 30);
        int targetY = Utils.moveToward(motion.y, 0, 30);
        motion.vx = (short) Utils.clamp(motion.vx + targetX - prevX, -40, 40);
        motion.vy = (short) Utils.clamp(motion.vy + targetY - prevY, -40, 40);
        motion.vx = (short) Utils.moveToward(motion.vx, 0, 8);
        motion.vy = (short) Utils.moveToward(motion.vy, 0, 8);
        motion.x = (short) (targetX + motion.vx);
        motion.y = (short) (targetY + motion.vy);
        // True while moving, so callers repaint until the shake has settled.
        return prevX != motion.x || prevY != motion.y;
    }

    /** Reads the screen size and recomputes its center. */
    static void updateScreenSize() {
        screenWidth = Main.gameCanvas.getWidth();
        screenHeight = Main.gameCanvas.getHeight();
        System.out.println("initWH " + screenWidth + " " + screenHeight);
        screenCenterX = screenWidth >> 1;
        screenCenterY = screenHeight >> 1;
    }

    /** Start-up: logos, translations, fonts, sprites, sounds and the first state. */
    static void initGame() {
        updateScreenSize();
        System.out.println(">>>>>>>>>>> HCLib.init");
        AppContext.init(screenWidth, screenHeight, null, false, 40, 1, 232, RaceGame.class);
        System.out.println(">>>>>>>>>>> ServerAd.init");
        Localization.setLanguage(-1);
        // State 38 makes paint draw the logo images while they are shown.
        currentState = 38;
        String[] logoPaths = {"/prov.png", "/prov2.png", "/abc_logo.png", "/hero_logo.png"};
        for (int i = 0; i < logoPaths.length; i++) {
            try {
                // The third logo is scaled to the screen height against an 800-pixel reference: a
                // 400 by 200 logo becomes 240 by 120 on a 480-high screen.
                if (i == logoPaths.length - 2) {
                    ImageScaler scaler = new ImageScaler(0);
                    int logoWidth = (logoImage = Image.createImage("/abc_logo.png")).getWidth() * screenHeight / 800;
                    int logoHeight = logoImage.getHeight() * screenHeight / 800;
                    logoImage = scaler.scaleImage(logoImage, logoWidth, logoHeight, 0, 0);
                } else {
                    logoImage = Image.createImage(logoPaths[i]);
                }
            } catch (IOException e) {
                logoImage = null;
            }
            if (logoImage != null) {
                // Each logo is painted once, held for two seconds and released before the next one
                // loads.
                Main.gameCanvas.redraw();
                Utils.sleep(2000L);
                logoImage = null;
                Utils.collectGarbage();
            }
        }
        if (loadingSprites == null) {
            // Loading animation size depends on width: up to 500, up to 860, or wider.
            loadingSprites = Sprite.load((screenWidth <= 500 ? "/05" : screenWidth <= 860 ? "/075" : "/1") + "loading");
        }
        showBusy();
        // Translations load before the flags below, which all read localized values.
        Utils.strings = Utils.loadTable(null, "/translate", ':');
        cheatsAllowed = Utils.localize("CHT").equals("1");
        smallFontMode = true;
        wifiFlag = Utils.localize("WIFI").equals("1");
        spFlag = Utils.localize("SP").equals("1");
        if (backStripe == null) {
            backStripe = Sprite.load("/back_stripe", screenHeight, 800, false);
        }
        if (screenWidth <= 600) {
            lineHeight = 24;
            smallLineHeight = 18;
            tapThreshold = 20;
        } else {
            lineHeight = 48;
            smallLineHeight = 24;
            tapThreshold = 64;
        }
        if (screenWidth >= 600 && !smallFontMode) {
            fontNormal = new Font2("/fonts/font1", 3158112);
            fontTitle = new Font2("/fonts/fontt1", -1);
            if (screenWidth > 900) {
                fontDigits = new Font2("/fonts/fontd1");
                fontDigitsRed = new Font2("/fonts/fontd1", ColorFilter.redTint);
                fontDigitsPink = new Font2("/fonts/fontd1", 16711680);
                fontDigitsBlack = new Font2("/fonts/fontd1", 0);
                (fontDigitsBig = new Font2("/fonts/font3d")).spacing = -2;
            } else {
                fontDigits = new Font2("/fonts/fontd2");
                fontDigitsRed = new Font2("/fonts/fontd2", ColorFilter.redTint);
                fontDigitsPink = new Font2("/fonts/fontd2", 16711680);
                fontDigitsBlack = new Font2("/fonts/fontd2", 0);
                (fontDigitsBig = new Font2("/fonts/fontd3")).spacing = -1;
            }
            fontTitle.spacing = 2;
            fontNormal.adjustOffsets(-2, 1);
            fontScore = new Font2("/fonts/score1");
        } else if (screenWidth > 400) {
            fontNormal = new Font2("/fonts/font2", 3158112);
            fontTitle = new Font2("/fonts/font3", 3158112);
            fontDigits = new Font2("/fonts/fontd4");
            fontDigitsRed = new Font2("/fonts/fontd4", ColorFilter.redTint);
            fontDigitsPink = new Font2("/fonts/fontd4", 16711680);
            fontDigitsBlack = new Font2("/fonts/fontd4", 0);
            fontDigitsBig = fontDigits;
            fontTitle.spacing = 2;
            fontNormal.adjustOffsets(-1, 1);
            fontScore = new Font2("/fonts/score2");
        } else {
            fontNormal = new Font2("/fonts/font3", 3158112);
            fontTitle = new Font2("/fonts/font4", 0);
            fontDigits = new Font2("/fonts/fontd4");
            fontDigitsRed = new Font2("/fonts/fontd4", ColorFilter.redTint);
            fontDigitsPink = new Font2("/fonts/fontd4", 16711680);
            fontDigitsBlack = new Font2("/fonts/fontd4", 0);
            fontDigitsBig = fontDigits;
            fontNormal.adjustOffsets(-1, 1);
            fontTitle.spacing = 1;
            fontScore = new Font2("/fonts/score3");
        }
        fontNormal.addOutline(12632319);
        fontDigits.addOutline(16777088);
        fontDigitsPink.addOutline(16711680);
        fontDigitsBlack.addOutline(0);
        fontScore.addOutline(255);
        // Icons are scaled from the height capped at 600 against 800; icon frame 4 becomes the '^'
        // glyph of the title font, aligned to its baseline, and the glyphs are sorted again after
        // adding it.
        Sprite icons = Sprite.load("/icons", Utils.clamp(screenHeight, 0, 600), 800, false);
        Image caretImage = icons.getFrameImage(4, 0);
        fontTitle.addGlyph('^', caretImage, 1, fontTitle.lineHeight - caretImage.getHeight(), caretImage.getWidth() + 2);
        fontTitle.sortGlyphs();
        lineSpacing = fontNormal.lineHeight;
        // Spacing is the normal line height doubled on screens over 500 high and one and a half
        // times otherwise: 20 becomes 40 or 30.
        lineSpacing += screenHeight > 500 ? lineSpacing : lineSpacing >> 1;
        loadCommonSprites();
        adEnabled = Utils.localize("YC_SERVICE_ENABLED").equals("1");
        sprtFlag = Utils.localize("SPRT").equals("1");
        loadSounds(null);
        if (snowSprites == null) {
            snowSprites = Sprite.load(screenHeight < 400 ? "/back_small" : "/back_medium");
        }
        splashMotions = new Motion[1];
        // altItems is set here and picks both tables for the rest of the session.
        timeLimitTable = (altItems = Utils.localizeInt("items", 0) == 1) ? timeLimitsAlt : timeLimits;
        vitaminTargetTable = altItems ? vitaminTargetsAlt : vitaminTargets;
        // With a language list (LNGS), a known languageId loads that language and starts at once,
        // and a failed load returns leaving state 38; an unknown one opens the picker in state 20.
        if (Utils.localizeWithDefault("LNGS", null) != null) {
            if (languageId != null) {
                try {
                    loadTranslation("/translate", true, languageId);
                    loadAwardParams();
                    startGame();
                    startupFlag = false;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            setState(20);
            return;
        }
        // Without a list the built-in LANG_ID is used; with no profile yet a PLAYER profile is
        // made, reset and saved with a zero score, and the name screen follows.
        languageId = Utils.localize("LANG_ID");
        loadAwardParams();
        if (RaceGame.instance == null) {
            ProfileData.create("PLAYER");
            resetProfile();
            RaceGame.instance.setIntValue("score", 0);
            RaceGame.instance.persist();
            creatingProfile = false;
            setState(22);
            return;
        }
        startGame();
    }

    static void startGame() {
        // A negative saveSlot on the first launch while online makes the stores of this profile be
        // deleted and the profile reset before play.
        if (RaceGame.instance.saveSlot < 0 && firstLaunch && AppContext.isOnline()) {
            Utils.deleteRecordStore("p_" + RaceGame.instance.saveSuffix());
            Utils.deleteRecordStore("c_" + RaceGame.instance.saveSuffix());
            Utils.deleteRecordStore("r_" + RaceGame.instance.saveSuffix());
            if (RaceGame.instance.levelNames != null) {
                for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
                    Utils.deleteRecordStore("h" + i + "_" + RaceGame.instance.saveSuffix());
                    Utils.deleteRecordStore("i" + i + "_" + RaceGame.instance.saveSuffix());
                }
            }
            resetProfile();
        }
        // Confirming the sound question enters 19, which enables sound and opens the menu;
        // cancelling enters 1 with sound left as it is.
        firstLaunch = false;
        showDialog(Utils.localize("soundq"), 19, 1);
    }

    static void onPause() {
        System.out.println("paused()");
        if (soundPlayer != null) {
            // Sounds stop while paused, and during play in state 2 the game's pause menu is
            // opened.
            soundPlayer.stopAll();
        }
        if (RaceGame.instance != null && currentState == 2 && RaceGame.instance.game != null) {
            RaceGame.instance.game.openPauseMenu();
        }
    }

    /** Requests a repaint and a music restart after an interruption. */
    static void onResume() {
        dirtyCount = 1;
        musicResumePending = true;
    }

    static void markDirty() {
        dirtyCount = 1;
    }

    static void paint(Graphics g) {
        if (lastError != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, g.getFont().getHeight());
            g.setColor(16711680);
            g.drawString(lastError, 0, 0, 20);
            return;
        }
        // During start-up the logo is drawn centered on black; the code below still runs.
        if (currentState == 38 && logoImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // While busy only the loading animation is drawn, plus a waiting text in state 46.
        if (busyFlag) {
            drawBackground(g);
            if (loadingSprites != null) {
                loadingSprites.draw(g, 0, screenCenterX, screenCenterY, frameCounter, 3);
                if (currentState == 46) {
                    drawCenteredText(g, Utils.localize("csh_waiting"));
                }
            }
            return;
        }
        // Pointer activity forces a repaint so presses and drags are shown.
        if (GameCanvas.pressedThisFrame || GameCanvas.releasedThisFrame
                || GameCanvas.pointerDown && (GameCanvas.dragX != 0 || GameCanvas.dragY != 0)) {
            dirtyCount = 1;
        }
        // Post-decrement: with dirtyCount at 1 this frame draws and the following ones skip until
        // something asks again.
        if (dirtyCount-- <= 0) {
            return;
        }
        // Taps are recognised before drawing because buttons, arrows and map markers hit-test
        // while they draw and read clickReady.
        clickReady |= GameCanvas.releasedThisFrame && GameCanvas.dragDistance < tapThreshold;
        if (GameCanvas.releasedThisFrame) {
            new StringBuffer().append(frameCounter).append(" stylusDpix ").append(GameCanvas.dragDistance)
                    .append(" click ").append(clickReady).toString();
        }
        // An open dialog, or a queued one not yet opened, replaces the state drawing and the award
        // notice.
        if (drawDialog(g)) {
            return;
        }
        if (!Camera.enabled) {
            Camera.screenGraphics = g;
            Camera.screenX = 0;
            Camera.screenY = 0;
        }
        switch (currentState) {
            case 1:
                drawSplash(g);
                mainMenuScreen.drawMenu(g);
                // While the ad banner is showing it covers the rest of the frame, including what
                // AppContext.draw would add.
                if (hasAdBanner()) {
                    adBanner.draw(g, 0);
                    if (adBannerShowing()) {
                        return;
                    }
                }
                break;
            case 2:
                if (RaceGame.instance.game != null) {
                    RaceGame.instance.game.render(g);
                }
                // The story or result overlay is drawn only while the game is playing or absent;
                // with no game the background stands in behind it.
                if (RaceGame.instance.game == null || RaceGame.instance.game.isPlaying()) {
                    if (questionPending) {
                        if (RaceGame.instance.game == null) {
                            drawBackground(g);
                        }
                        if (questionScreen != null) {
                            questionScreen.paint(g);
                        }
                        if (currentMenu != null) {
                            drawBubbleMenu(g, currentMenu, false);
                            // The result menu gets left button 4 only after a completed level with
                            // feature 2 on, and right button 0.
                            drawButtons(g, levelCompleted && ErrorMessages.hasFeature(2L) ? 4 : -1, 0);
                        }
                    }
                }
                if (RaceGame.instance.game != null) {
                    RaceGame.instance.game.drawOverlay(g);
                }
                break;
            case 3:
                matchScreen.paint(g);
                break;
            case 4:
                raceScreen.paint(g);
                break;
            case 5:
                pingMinigameScreen.paint(g);
                break;
            case 6:
                pingScreen.paint(g);
                // While the background loader reports state 1 these screens keep repainting every
                // frame.
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 7:
                injectScreen.render(g);
                break;
            case 8:
                partsScreen.paint(g);
                break;
            case 10:
            case 14:
            case 15:
            case 16:
            case 36:
            case 41:
            case 43:
            case 44:
                drawBook(g);
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 13:
                drawMap(g);
                drawButtons(g, -1, 2);
                break;
            case 17:
            case 20:
            case 31:
            case 33:
            case 45:
                drawSplash(g);
                moveMenu(currentMenu, false);
                drawBubbleMenu(g, currentMenu, false);
                moveMenu(currentMenu, true);
                if (currentState != 20) {
                    drawButtons(g, currentState != 17 && currentState != 31 && currentState != 33 && currentState != 45
                            ? 0 : -1, 2);
                }
                break;
            case 21:
                drawBackground(g);
                questionScreen.paint(g);
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 22:
                nameScreen.paint(g);
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 23:
                shopScreen.paint(g);
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 24:
                awardsScreen.render(g);
                if (Main.loaded && BackgroundLoader.getState() == 1) {
                    dirtyCount = 1;
                }
                break;
            case 25:
                comicScreen.paintScene(g);
                break;
            case 27:
                miniGamesScreen.paintMenu(g);
                break;
            case 28:
                drawBackground(g);
                drawCenteredText(g, Utils.localize("sendingSms"));
                break;
            case 29:
                // State 29 is a plain black screen.
                g.setColor(0);
                g.fillRect(0, 0, Main.gameCanvas.getWidth(), Main.gameCanvas.getHeight());
                break;
            default:
                break;
        }
        // The award notice slides up to 4 pixels above the bottom during its first 15 frames,
        // slides down 8 pixels a frame after frame 90 unless it waits for the player, and is
        // dropped after frame 100; it keeps the frame dirty the whole time.
        if (awardPopup != null) {
            if (awardTimer < 15) {
                awardPopup.originY = Utils.moveToward(awardPopup.originY, screenHeight - awardPopup.height - 4, 20);
            }
            if (awardTimer > 90 && !awardPending) {
                awardPopup.originY += 8;
            }
            commonSprites.drawTiled(g, 0, awardPopup.originX, awardPopup.originY, awardPopup.width, awardPopup.height, 0);
            awardPopup.paint(g);
            if (++awardTimer > 100 && !awardPending) {
                awardPopup = null;
            }
            dirtyCount = 1;
        }
        AppContext.draw(g);
    }

    /** Finishes a frame: effects on top and frame counter. */
    static void endPaint(Graphics g) {
        Camera.screenGraphics = null;
        // Clearing here limits a tap to the one frame in which it was released.
        clickReady = false;
        Effect.render(g, 0, 0);
        frameCounter++;
    }

    /** Lets a held key through on the first frame and every fourth frame after it. */
    private static int repeatKey(int keys) {
        // Releasing the key resets the counter, so the next press fires at once.
        if (keys == 0) {
            keyRepeatCount = 0;
            return 0;
        }
        // keyRepeatCount is incremented after the test. The first call passes (count 0), the call at
        // count 4 is held back by the != 5 check, and then calls at counts 8, 12, 16 … pass. So a
        // held key fires on frame 1, then on frames 9, 13, 17 and so on.
        if ((keyRepeatCount++ & 3) == 0 && keyRepeatCount != 5) {
            return keys;
        }
        return 0;
    }

    /** Main game-loop tick. */
    static void update() {
        AppContext.update();
        // A stored error ends the application after it has been visible for four seconds.
        if (lastError != null) {
            Utils.sleep(4000L);
            Main.instance.destroyApp(true);
            return;
        }
        // While the delay set by a button tap runs, pendingInput waits; the tap becomes inputKeys
        // once the delay reaches zero.
        if (inputDelay > 0) {
            inputDelay--;
        } else {
            inputKeys = pendingInput;
            pendingInput = 0;
        }
        // Held keys from the canvas count only when no tap is queued, paced by repeatKey.
        if (inputKeys == 0) {
            inputKeys = repeatKey(GameCanvas.keyMask);
        }
        if (GameCanvas.anyKeyHeld) {
            markDirty();
        }
        // A dialog takes the whole tick, so the state below does not react to the same key.
        if (updateDialog()) {
            return;
        }
        switch (currentState) {
            case 1:
                if (hasAdBanner()) {
                    // With the banner up, the back key closes it instead of asking to exit.
                    if (inputKeys == 64 && adBannerShowing()) {
                        adBanner.close();
                        break;
                    }
                    adBanner.update();
                }
                if (!adBannerShowing()) {
                    // Back on the main menu asks to exit; its confirm state -1 ends the
                    // application.
                    if (inputKeys == 64) {
                        showMessage(Utils.localize("exitFromGame"), -1);
                        return;
                    }
                    int action;
                    // handleKeys returns a negative value when nothing was chosen.
                    if ((action = mainMenuScreen.handleKeys()) >= 0) {
                        handleMainMenuAction(action);
                    }
                }
                break;
            case 2: {
                // After a completed level, the back key continues with the next level.
                if (inputKeys == 64 && levelCompleted) {
                    // -100 hides the key from the game and overlay code later in this tick.
                    inputKeys = -100;
                    newAwardFlag = false;
                    levelCompleted = false;
                    awardPending = false;
                    nextLevel();
                    break;
                }
                if (inputKeys == 32 && levelCompleted) {
                    inputKeys = -100;
                    // The left key asks to send the score: %ss% in the text is replaced by the
                    // total score, so with level scores 10 and 25 it reads 35. The text must
                    // contain %ss%. Confirming enters state 40.
                    String question = Utils.localize("SendScoreQ");
                    int marker = question.indexOf("%ss%");
                    showMessage(question.substring(0, marker) + Utils.sumInts(RaceGame.instance.scores)
                            + question.substring(marker + "%ss%".length()), 40);
                    return;
                }
                // While the generic award notice waits, choice 0 from it opens the awards screen.
                if (levelCompleted && awardPending) {
                    int choice = awardPopup.update();
                    inputKeys = -100;
                    if (choice == 0) {
                        newAwardFlag = false;
                        awardPending = false;
                        questionScreen = null;
                        currentMenu = null;
                        setState(24);
                        markDirty();
                        break;
                    }
                }
                if (RaceGame.instance.game != null) {
                    RaceGame.instance.game.update();
                }
                // The overlay is updated only while the game is playing and no level result is
                // open.
                if (RaceGame.instance.game != null && !RaceGame.instance.game.isPlaying() || levelCompleted) {
                    break;
                }
                updateStoryOverlay();
                break;
            }
            case 3:
                matchScreen.update();
                break;
            case 4:
                raceScreen.update();
                break;
            case 5:
                pingMinigameScreen.update();
                break;
            case 6:
                pingScreen.update();
                break;
            case 7:
                injectScreen.update();
                break;
            case 8:
                partsScreen.handleInput();
                break;
            case 10: {
                // The canvas cheat flag marks every level cleared and unlocked, and the list is
                // rebuilt.
                if (GameCanvas.cheatEnabled) {
                    GameCanvas.cheatEnabled = false;
                    for (int i = 0; i < RaceGame.instance.cleared.length; i++) {
                        RaceGame.instance.cleared[i] = true;
                    }
                    for (int i = 0; i < RaceGame.instance.unlocked.length; i++) {
                        RaceGame.instance.unlocked[i] = true;
                    }
                    setState(10);
                    break;
                }
                // The left button fetches the ranking and returns to the menu, also when the fetch
                // fails.
                if (inputKeys == 32) {
                    try {
                        showBusy();
                        RaceGame.instance.fetchRecordRank("scrubs1");
                        setState(1);
                    } catch (GameException e) {
                        setState(1);
                    }
                    break;
                }
                int level;
                // The list returns -1 for no choice, -2 for back and otherwise the index of the
                // chosen level.
                if ((level = currentMenu.update()) != -1) {
                    if (level == -2) {
                        setState(1);
                        break;
                    }
                    BackgroundLoader.markIdle();
                    markDirty();
                    startFreeLevel(level);
                }
                break;
            }
            case 13:
                updateMap();
                break;
            case 14:
                currentMenu.update();
                // Back from a help page returns to the categories.
                if (inputKeys == 64) {
                    setState(15);
                }
                break;
            case 15:
                currentMenu.update();
                if (inputKeys == 64) {
                    currentMenu = null;
                    // Back returns to play when help was opened from a running campaign game,
                    // otherwise to the last stacked state.
                    if (RaceGame.instance.game != null && playingFromMenu) {
                        setState(2);
                    } else {
                        popState();
                    }
                }
                // Select opens the page for the focused category: setState runs first because it
                // clears currentMenu, and showHelpPage then builds the page menu.
                if (inputKeys == 16) {
                    int page = currentMenu.focusIndex;
                    setState(14);
                    showHelpPage("help", page);
                }
                break;
            case 16:
            case 36: {
                // On the scrubs screen the left button with feature 2 opens the records page in a
                // browser when a link is built, otherwise downloads the table and re-enters state
                // 36 to show it; a failed download shows the stored table.
                if (inputKeys == 32 && currentState == 36) {
                    if (ErrorMessages.hasFeature(2L)) {
                        String url;
                        if ((url = RaceGame.instance.buildRecordsUrl("scrubs1", 0, 3, 3, 3)) != null) {
                            AppSupport.openBrowser(url);
                            return;
                        }
                        try {
                            scrubsLoaded = true;
                            scrubsData = RaceGame.instance.fetchRecordTable("scrubs1", 0, 3, 3, 3);
                            hideBusy();
                            setState(36);
                        } catch (GameException e) {
                            hideBusy();
                            scrubsLoaded = false;
                            setState(36);
                            if (e.isCancelled()) {
                                System.out.println("User Canceled!");
                            }
                        }
                    }
                    break;
                }
                // On the about screen the left button opens the launch link and ends the
                // application.
                if (inputKeys == 32 && currentState == 16) {
                    AppSupport.openBrowser(ErrorMessages.buildLaunchUrl());
                    setState(-1);
                    break;
                }
                currentMenu.update();
                // Back drops any downloaded table and returns to the main menu.
                if (inputKeys == 64) {
                    scrubsLoaded = false;
                    currentMenu = null;
                    setState(1);
                }
                break;
            }
            case 17: {
                int choice;
                // -2 is back; every other value, including -1, goes to handleSettings, which
                // ignores values it does not know.
                if ((choice = currentMenu.update()) == -2) {
                    setState(1);
                    break;
                }
                handleSettings(choice);
                break;
            }
            case 20: {
                int selected = currentMenu.update();
                // The back key does nothing here, -1 means no choice, and a -2 choice ends the
                // application.
                if (inputKeys != 64 && selected != -1) {
                    if (selected == -2) {
                        setState(-1);
                        break;
                    }
                    // The selection indexes LNGS, the list of language codes behind the names
                    // shown from LNGSN.
                    languageId = Utils.localizedCsv("LNGS")[selected];
                    try {
                        loadTranslation("/translate", true, languageId);
                    } catch (Exception e) {
                    }
                    showBusy();
                    loadAwardParams();
                    Localization.setLanguage(selected);
                    // During start-up the choice continues start-up: a new PLAYER profile and the
                    // name screen, or startGame for an existing profile. Later it only saves and
                    // returns to the menu.
                    if (startupFlag) {
                        if (RaceGame.instance == null) {
                            ProfileData.create("PLAYER");
                            resetProfile();
                            RaceGame.instance.setIntValue("score", 0);
                            RaceGame.instance.persist();
                            creatingProfile = false;
                            setState(22);
                        } else {
                            startGame();
                        }
                    } else {
                        ensureStrings();
                        RaceGame.instance.persist();
                        setState(1);
                    }
                    startupFlag = false;
                }
                break;
            }
            case 21:
                questionScreen.update();
                break;
            case 22:
                if (nameScreen.handleKeys()) {
                    setState(1);
                }
                break;
            case 23:
                if (shopScreen.update()) {
                    setState(1);
                }
                break;
            case 24:
                // Left asks to sync awards through state 39; back continues the campaign after a
                // completed level and otherwise returns to the menu.
                if (inputKeys == 32) {
                    showMessage(Utils.localize("AwsiQ"), 39);
                    break;
                }
                if (inputKeys == 64 && levelCompleted) {
                    levelCompleted = false;
                    nextLevel();
                    break;
                }
                if (inputKeys == 64) {
                    setState(1);
                    break;
                }
                awardsScreen.handleInput();
                break;
            case 25:
                // The campaign goes on once the comic has ended.
                if (comicScreen.isDone()) {
                    nextLevel();
                }
                break;
            case 27:
                miniGamesScreen.update();
                break;
            case 28:
                // A successful promo unlocks all six minigame bits (63) and saves; the minigames
                // menu opens in both cases.
                if (checkPromoReward()) {
                    MiniGamesMenu.keyMask = 63;
                    RaceGame.instance.persist();
                }
                setState(27);
                break;
            case 31: {
                int choice;
                if ((choice = currentMenu.update()) != -1) {
                    if (choice == -2) {
                        setState(1);
                        break;
                    }
                    // With one profile there are two choices, 0 and 1; with more there are four,
                    // where 1 asks to delete and 3 switches profile. creatingProfile tells the
                    // name screen whether to make a new profile.
                    if (ProfileData.names().length < 2) {
                        if (choice == 0) {
                            creatingProfile = true;
                            // The current profile is saved before a new one is created.
                            saveAll();
                            setState(22);
                            break;
                        }
                        if (choice == 1) {
                            creatingProfile = false;
                            setState(22);
                        }
                        break;
                    }
                    if (choice == 0) {
                        creatingProfile = true;
                        saveAll();
                        setState(22);
                        break;
                    }
                    if (choice == 1) {
                        setState(32);
                        break;
                    }
                    if (choice == 2) {
                        creatingProfile = false;
                        setState(22);
                        break;
                    }
                    if (choice == 3) {
                        setState(33);
                    }
                }
                break;
            }
            case 33: {
                int pick;
                if ((pick = currentMenu.update()) != -1) {
                    if (pick == -2) {
                        setState(31);
                        break;
                    }
                    // The chosen profile becomes current and the profile menu opens again.
                    ProfileData.select(pick);
                    setState(31);
                }
                break;
            }
            case 34:
                setState(31);
                break;
            case 37:
                try {
                    showBusy();
                    // Awards set on the server are copied into the local flags; a failure still
                    // returns to the menu.
                    RaceGame.instance.syncAll();
                    byte[] flags = RaceGame.instance.getAchievementFlags();
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i] == 1) {
                            RaceGame.instance.awards[i] = true;
                        }
                    }
                    setState(1);
                } catch (GameException e) {
                    setState(1);
                }
                break;
            case 39:
                showBusy();
                try {
                    byte[] flags = RaceGame.instance.fetchAchievements();
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i] == 1) {
                            RaceGame.instance.awards[i] = true;
                        }
                    }
                    hideBusy();
                    setState(24);
                } catch (GameException e) {
                    hideBusy();
                    setState(24);
                }
                break;
            case 40:
                try {
                    showBusy();
                    // The result of sending the score is not checked; play continues with the next
                    // level in both cases.
                    RaceGame.instance.fetchRecordRank("scrubs1");
                } catch (GameException e) {
                }
                hideBusy();
                newAwardFlag = false;
                levelCompleted = false;
                awardPending = false;
                nextLevel();
                break;
            case 41:
                // The back key opens exitMessage if set and ends the application, whether or not
                // gameOverFlag is set.
                if (gameOverFlag && inputKeys == 64 || !gameOverFlag && inputKeys == 64) {
                    if (exitMessage != null) {
                        AppSupport.openBrowser(exitMessage);
                    }
                    setState(-1);
                    return;
                }
                if (!gameOverFlag && inputKeys == 32) {
                    AppSupport.openBrowser(exitUrl);
                    if (exitMessage != null) {
                        AppSupport.openBrowser(exitMessage);
                    }
                    setState(-1);
                    return;
                }
                currentMenu.update();
                break;
            case 43:
                currentMenu.update();
                if (inputKeys == 64) {
                    setState(44);
                }
                break;
            case 44:
                currentMenu.update();
                if (inputKeys == 64) {
                    currentMenu = null;
                    setState(2);
                    MenuView.pendingPage = -1;
                    otherHelpOpen = false;
                }
                if (inputKeys == 16) {
                    // Item 0 is the picture, so focusIndex minus one is the OtherHelp line index,
                    // and the index one past the last line opens helpUrl; pendingPage records the
                    // page currently shown.
                    int index = currentMenu.focusIndex - 1;
                    MenuView.pendingPage = currentMenu.pageIndex;
                    otherHelpOpen = false;
                    if (index == Utils.localizedLines("OtherHelp").length) {
                        AppSupport.openBrowser(helpUrl);
                        break;
                    }
                    setState(43);
                    showHelpLine(Utils.localizedLines("OtherHelp"), index);
                }
                break;
            case 46:
                // States 46 and 47 only keep the loading screen up until another part of the
                // program changes state.
                showBusy();
                break;
            case 47:
                showBusy();
                break;
            default:
                break;
        }
        // Run on every tick not taken by a dialog, so awards granted anywhere get announced.
        checkNewAward();
    }

    static void flushFrame() {
        flushPendingSound();
        Effect.detachPixels();
    }

    /** Like flushFrame, and restarts the music after a resume. */
    static void flushFrameAndResume() {
        flushPendingSound();
        Effect.detachPixels();
        // After a resume a stopped track is restarted: a playlist track is replaced by a new
        // random playlist pick, with currentMusic cleared first so playMusic does not return
        // early, and any other track loops again.
        if (soundPlayer != null && musicResumePending) {
            musicResumePending = false;
            if (currentMusic < 0 || soundPlayer.isPlaying(currentMusic)) {
                return;
            }
            for (int i = 0; i < musicPlaylist.length; i++) {
                if (currentMusic == soundIndex(musicPlaylist[i])) {
                    currentMusic = -1;
                    playMusic(musicPlaylist[0]);
                    return;
                }
            }
            soundPlayer.play(currentMusic, -1);
        }
    }

    /** Draws the book-style screens: level list, help, about and scrubs. */
    private static void drawBook(Graphics g) {
        g.setColor(6311984);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = currentMenu.originX;
        int y = currentMenu.originY;
        // The frame spans the screen minus the menu's left offset on both sides, so the pages sit
        // centered.
        int w = screenWidth - (currentMenu.originX << 1);
        int h = currentMenu.height;
        int border = bookSprites.getWidth(0);
        drawFrame(g, x - border, y - border, w + border + border, h + border + border, bookSprites, 0, true, true);
        if (currentState == 10) {
            // The level list has a title plate a 32nd of the width in from the left, with the
            // total score above it.
            int titleX = x + (w >> 5);
            bookSprites.draw(g, 21, titleX, y, 0, 32);
            if (topBarText != null) {
                fontTitle.drawString(g, topBarText, titleX + (bookSprites.getWidth(21) >> 1), y - 4, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        // Sprite.margin is set only around the page arrows and reset to 0 after them.
        Sprite.margin = bookSprites.getWidth(22) >> 2;
        // Arrows appear only while there is more to scroll, a quarter of the height above the
        // bottom; a tap on the left one queues 4 and on the right one 8.
        if (!currentMenu.atTop && bookSprites.draw(g, 22, x, y + h - (h >> 2), 0, 10) && clickReady) {
            if (currentState == 2) {
                playSound("touch");
            }
            pendingInput = 4;
            dirtyCount = 1;
        }
        if (!currentMenu.atBottom && bookSprites.draw(g, 23, x + w, y + h - (h >> 2), 0, 2) && clickReady) {
            if (currentState == 2) {
                playSound("touch");
            }
            pendingInput = 8;
            dirtyCount = 1;
        }
        Sprite.margin = 0;
        drawFrame(g, x, y, w, h, bookSprites, 12, true, false);
        // The two-column screens, level list and scrubs, get a spine down the middle.
        if (currentState == 10 || currentState == 36) {
            int spineWidth = bookSprites.getWidth(26);
            int spineX = x + (w - spineWidth >> 1);
            bookSprites.drawTiled(g, 26, spineX, y, spineWidth, h, 0);
            bookSprites.draw(g, 25, spineX, y, 0, 4);
            bookSprites.draw(g, 27, spineX, y + h, 0, 4);
        }
        currentMenu.paint(g);
        if (currentState == 36) {
            // The right column of the scrubs table shows scrubLabels for the visible rows.
            for (int row = currentMenu.firstVisible; row < currentMenu.lastVisible; row++) {
                int labelX = screenCenterX + (bookSprites.getWidth(26) >> 1) + 2;
                int labelY = currentMenu.itemTops[row] + (currentMenu.items[row].height >> 1);
                fontTitle.drawString(g, scrubLabels[row], labelX, labelY, Graphics.VCENTER);
            }
        }
        if (currentState == 10) {
            // Each visible level row shows three medals, completed, ranked and vitamins, in the
            // plain or tinted sprite. Rows 5, 6 and 19 get no vitamin medal; their vitamin targets
            // are 0. The row index is used directly as the level index.
            int gap = awSprites.getWidth(0) >> 2;
            for (int row = currentMenu.firstVisible; row < currentMenu.lastVisible; row++) {
                int iconX = screenCenterX + (bookSprites.getWidth(26) >> 1) + 2;
                int iconY = currentMenu.itemTops[row] + (currentMenu.items[row].height >> 1);
                Sprite first = RaceGame.instance.completed[row] ? awSprites : awSpritesAlt;
                first.draw(g, 1, iconX, iconY, 0, 2);
                int secondX = iconX + (gap + first.getWidth(1));
                Sprite second = RaceGame.instance.ranked[row] ? awSprites : awSpritesAlt;
                second.draw(g, 2, secondX, iconY, 0, 2);
                int thirdX = secondX + (gap + second.getWidth(2));
                boolean hasVitamins;
                switch (row) {
                    case 5:
                    case 6:
                    case 19:
                        hasVitamins = false;
                        break;
                    default:
                        hasVitamins = true;
                        break;
                }
                if (hasVitamins) {
                    Sprite third = RaceGame.instance.vitaminMedals[row] ? awSprites : awSpritesAlt;
                    third.draw(g, 0, thirdX, iconY, 0, 2);
                }
            }
        }
        // Buttons by screen: the about screen adds left button 5 with sprtFlag, the exit screen
        // uses left 0 and right 1 or only right 0, the scrubs screen adds left 5 with feature 2,
        // and all others show right button 2.
        if (currentState == 16) {
            drawButtons(g, sprtFlag ? 5 : -1, 2);
        }
        if (currentState == 41 && gameOverFlag) {
            drawButtons(g, -1, 0);
            return;
        }
        if (currentState == 41 && !gameOverFlag) {
            drawButtons(g, 0, 1);
            return;
        }
        drawButtons(g, currentState == 36 && ErrorMessages.hasFeature(2L) ? 5 : -1, 2);
    }

    private static void setMenuItems(String[] labels, int[] prices) {
        MenuItem[] items = new MenuItem[labels.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem(iconSprites, -1, fontNormal, labels[i], lineSpacing);
        }
        currentMenu = new MenuView(items);
    }

    /** Shows the loading screen; repaints start after 400 ms. */
    static void showBusy() {
        // Repeated calls keep the first start time.
        if (busyFlag) {
            return;
        }
        busyFlag = true;
        long now = System.currentTimeMillis();
        busyLast = now;
        busyStart = now;
        // The first repaint of the loading screen is held back 400 ms, so short loads do not flash
        // it.
        busyStart = now + 400L;
        refreshBusy();
        // currentMenu is dropped, so code that shows the loading screen must build any menu after
        // it.
        currentMenu = null;
    }

    static void hideBusy() {
        busyFlag = false;
    }

    /** Repaints the loading screen at most every 100 ms. */
    static void refreshBusy() {
        if (!busyFlag) {
            return;
        }
        long now = System.currentTimeMillis();
        // Nothing is redrawn before busyStart, and after that at most once per 100 ms, so long
        // loops can call this on every step.
        if (now < busyStart) {
            return;
        }
        if (now < busyLast + 100L) {
            return;
        }
        busyLast = now;
        Main.gameCanvas.redraw();
    }

    private static void handleMainMenuAction(int action) {
        // Action numbers come from MainMenu.handleKeys; 3 to 5 and 14 do nothing here.
        switch (action) {
            case 0:
                setState(23);
                return;
            case 1:
                try {
                    // Browser actions stop all sound first and ignore any failure.
                    soundPlayer.stopAll();
                    AppSupport.openBrowser(RaceGame.instance.getExtraUrl());
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                setState(17);
                return;
            case 6:
                // Campaign start: a profile is made, or rebuilt when its suffix is empty, then
                // play resumes at the saved level with levelChangeFlag set so loadCurrentLevel
                // restores the saved game.
                BackgroundLoader.markIdle();
                soundPlayer.stopAll();
                if (RaceGame.instance == null) {
                    ProfileData.create("PLAYER");
                    resetProfile();
                    RaceGame.instance.setIntValue("score", 0);
                    RaceGame.instance.persist();
                } else if (RaceGame.instance.saveSuffix() == null || RaceGame.instance.saveSuffix().equals("")
                        || RaceGame.instance.saveSuffix().equals(" ")) {
                    ProfileData.ensure("PLAYER");
                    resetProfile();
                    RaceGame.instance.setIntValue("score", 0);
                    RaceGame.instance.persist();
                }
                Utils.sleep(100L);
                RaceGame.instance.saveSlot = RaceGame.instance.level;
                freePlay = false;
                levelChangeFlag = true;
                replayFlag = false;
                playingFromMenu = true;
                RaceGame.instance.game = null;
                Utils.collectGarbage();
                loadCurrentLevel();
                return;
            case 7:
                showDialog(Utils.localize("exitFromGame"), -1, Integer.MIN_VALUE);
                return;
            case 8:
                setState(10);
                return;
            case 9:
                setState(27);
                return;
            case 10:
                setState(16);
                return;
            case 11:
                setState(15);
                return;
            case 12:
                setState(36);
                return;
            case 13:
                setState(24);
                return;
            case 14:
                return;
            case 15:
                try {
                    soundPlayer.stopAll();
                    openUrl(Utils.localize("SOCIALNET_2"));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 16:
                try {
                    soundPlayer.stopAll();
                    openUrl(Utils.localize("SOCIALNET_1"));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 17:
                try {
                    soundPlayer.stopAll();
                    openUrl(RaceGame.instance.buildExtraUrl());
                    return;
                } catch (Exception e) {
                    return;
                }
            case 18:
                // State 37 syncs awards with the server on the next tick.
                setState(37);
                break;
            default:
                break;
        }
    }

    private static void handleSettings(int choice) {
        switch (choice) {
            // 0 opens the profiles, 1 turns sound off and asks the sound question again through
            // startGame, and 2 opens the language list when languages exist.
            case 0:
                setState(31);
                return;
            case 1:
                SoundPlayer.enabled = false;
                if (soundPlayer != null) {
                    soundPlayer.stop(true);
                    currentMusic = -1;
                }
                startGame();
                return;
            case 2:
                if (Utils.localizeWithDefault("LNGS", null) != null) {
                    setState(20);
                }
                break;
            default:
                break;
        }
    }

    /** Draws the four corner pieces around a rectangle. */
    static void drawCorners(Graphics g, int x, int y, int w, int h, int size) {
        // The corners sit on a rectangle grown by half the size on each side: for x 10, w 100 and
        // size 20 they go at left 0 and at 120.
        int left = x - (size >> 1);
        int top = y - (size >> 1);
        int width = w + size;
        int height = h + size;
        commonSprites.draw(g, 2, left, top, 0, 0);
        commonSprites.draw(g, 3, left + width, top, 0, 0);
        commonSprites.draw(g, 4, left, top + height, 0, 0);
        commonSprites.draw(g, 5, left + width, top + height, 0, 0);
    }

    static void loadCommonSprites() {
        // Each set loads only when missing, so repeated calls reuse what is already loaded.
        if (commonSprites == null) {
            (commonSprites = Sprite.load("/common")).cutAll();
        }
        if (buttonSprites == null) {
            buttonSprites = Sprite.load("/buttons", 3, screenWidth <= 480 ? 4 : 3, true);
            buttonHighlight = new PaddedSprite(buttonSprites.getFrameImage(0, 0), 16777200);
        }
        if (effectSprites == null) {
            effectSprites = Sprite.load("/effects");
        }
        if (iconSprites == null) {
            iconSprites = Sprite.load("/icons", 1, screenWidth < 600 ? 2 : 1, false);
        }
        if (awSprites == null) {
            awSprites = Sprite.load("/aw", screenHeight, 1600, false);
            // drawBook uses this tinted copy for medals that are not earned.
            awSpritesAlt = Sprite.load("/aw", ColorFilter.altTint, true, screenHeight, 1600, false);
        }
        if (pauseSprites == null) {
            pauseSprites = Sprite.load("/pause", 1, screenWidth <= 400 ? 2 : 1, true);
        }
        if (scrollSprites == null) {
            String scrollPath = resolutionSuffix() + "/scroll";
            scrollSprites = Sprite.load(scrollPath, ColorFilter.scrollFilter, true, 0, 0, false);
        }
    }

    static void drawCenteredText(Graphics g, String text) {
        // Null or empty text draws nothing.
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        int top = fontNormal.lineHeight;
        fontNormal.measure(text);
        // Text with a '~' goes near the top, one line down; in state 46 the title font is used
        // below center with a percentage line; other text sits at the center, or 30 pixels lower
        // for the press-to-continue prompt.
        if (text.indexOf("~") != -1) {
            fontNormal.drawString(g, text, screenCenterX, top, Graphics.HCENTER | Graphics.VCENTER);
        } else if (currentState == 46) {
            fontTitle.drawString(g, text, screenCenterX, screenCenterY + 30, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fontNormal.drawString(g, text, screenCenterX,
                    text.equals(Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE")) ? screenCenterY + 30 : screenCenterY, 3);
        }
        if (currentState == 46) {
            fontTitle.drawString(g, Integer.toString(0) + "%", screenCenterX, screenCenterY + 60, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static int getButtonHeight() {
        return buttonSprites.getHeight(0);
    }

    /** Draws the soft buttons in the bottom corners; -1 hides a button. A tap queues 32 (left) or 64 (right). */
    static void drawButtons(Graphics g, int leftButton, int rightButton) {
        // Hit-testing happens in the draw call: a button acts only when it reports a hit, a tap
        // was released this frame and no earlier tap is still delayed. It consumes the tap, queues
        // 32 for the left or 64 for the right button and blocks further taps for 15 ticks.
        if (leftButton >= 0 && buttonSprites.draw(g, leftButton, 0, screenHeight, 0, 0) && clickReady
                && inputDelay <= 0) {
            clickReady = false;
            pendingInput = 32;
            inputDelay = 15;
            if (soundPlayer != null) {
                playButtonSound(leftButton);
            }
            // The fade effect is laid over the tapped button, offset by the highlight padding.
            int rippleY = screenHeight + buttonSprites.getOffsetY(leftButton);
            Effect.setPixels(Effect.FADEOUT, buttonHighlight.pixels, 0 - buttonHighlight.padding, rippleY - buttonHighlight.padding,
                    buttonHighlight.paddedWidth, buttonHighlight.paddedHeight, 0, 0);
        }
        // Anchor 8 aligns the right button to the right edge.
        if (rightButton >= 0 && buttonSprites.draw(g, rightButton, screenWidth, screenHeight, 0, 8) && clickReady
                && inputDelay <= 0) {
            clickReady = false;
            pendingInput = 64;
            inputDelay = 15;
            if (soundPlayer != null) {
                playButtonSound(rightButton);
            }
            int rippleX = screenWidth - buttonSprites.getWidth(rightButton);
            int rippleY = screenHeight + buttonSprites.getOffsetY(rightButton);
            Effect.setPixels(Effect.FADEOUT, buttonHighlight.pixels, rippleX - buttonHighlight.padding,
                    rippleY - buttonHighlight.padding, buttonHighlight.paddedWidth, buttonHighlight.paddedHeight, 0, 0);
        }
    }

    private static void playButtonSound(int buttonId) {
        // Button sounds play only in state 2: button 2 plays backward, 3 next page, any other
        // touch.
        switch (buttonId) {
            case 2:
                if (currentState == 2) {
                    playSound("backward");
                    return;
                }
                break;
            case 3:
                if (currentState == 2) {
                    playSound("next_page");
                    return;
                }
                break;
            default:
                if (currentState == 2) {
                    playSound("touch");
                }
                break;
        }
    }

    /** Builds the help category list from the localized keys prefix0, prefix1, ... */
    private static void showHelpCategories(String prefix) {
        // The count comes from the key prefix plus Count and must be at least 1, since item 0 is
        // replaced below.
        String[] labels = new String[Utils.localizeInt(prefix + "Count", 0)];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Utils.localizeWithDefault(prefix + i, null);
        }
        MenuItem[] items = new MenuItem[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = new MenuItem(null, 0, fontNormal, labels[i], lineSpacing);
        }
        // Item 0 becomes the help picture and is disabled, so focus starts on item 1.
        items[0] = new MenuItem(helpSprites, 0, fontNormal, null, helpSprites.getHeight(0) + fontNormal.lineHeight);
        (currentMenu = new MenuView(items)).setItemDisabled(0, true);
        currentMenu.showMarkers = false;
        currentMenu.focusIndex = 1;
        currentMenu.itemSpacing = 1;
        currentMenu.highlightColor = 0;
        // The menu fills seven eighths of the screen, centered: 800 by 480 gives 700 by 420 at 50,
        // 30.
        int w = screenWidth - (screenWidth >> 3);
        int h = screenHeight - (screenHeight >> 3);
        int x = screenWidth - w >> 1;
        int y = screenHeight - h >> 1;
        currentMenu.setBounds(x, y, w, h);
        dirtyCount = 1;
    }

    private static void showOtherHelp(String[] entries) {
        String[] lines;
        // With the extra line every category entry is shown; without it the array is one shorter
        // and the last entry is left out, since slot 0 is the picture.
        if (AppContext.showsExtraLine()) {
            lines = new String[entries.length + 1];
        } else {
            lines = new String[entries.length];
        }
        lines[0] = "";
        for (int i = 1; i < lines.length; i++) {
            lines[i] = entries[i - 1];
        }
        MenuItem[] items = new MenuItem[lines.length];
        items[0] = new MenuItem(helpSprites, 0, fontNormal, null, helpSprites.getHeight(0) + fontNormal.lineHeight);
        for (int i = 1; i < lines.length; i++) {
            items[i] = new MenuItem(null, 0, fontNormal, lines[i], lineSpacing);
        }
        (currentMenu = new MenuView(items)).setItemDisabled(0, true);
        currentMenu.showMarkers = false;
        currentMenu.focusIndex = 1;
        currentMenu.itemSpacing = 1;
        currentMenu.highlightColor = 0;
        currentMenu.paged = true;
        int w = screenWidth - (screenWidth >> 3);
        int h = screenHeight - (screenHeight >> 3);
        int x = screenWidth - w >> 1;
        int y = screenHeight - h >> 1;
        currentMenu.setBounds(x, y, w, h);
        dirtyCount = 1;
    }

    private static void showHelpLine(String[] lines, int index) {
        // One text page under the picture; focusIndex -1 means nothing can be selected.
        MenuItem[] items = new MenuItem[2];
        items[0] = new MenuItem(helpSprites, 0, fontNormal, null, helpSprites.getHeight(0) + fontNormal.lineHeight);
        items[1] = new MenuItem(null, 0, fontNormal, lines[index], lineSpacing);
        (currentMenu = new MenuView(items)).focusIndex = -1;
        currentMenu.itemSpacing = fontNormal.lineHeight >> 1;
        currentMenu.highlightColor = -1;
        currentMenu.paged = true;
        int w = screenWidth - (screenWidth >> 3);
        int h = screenHeight - (screenHeight >> 3);
        int x = screenWidth - w >> 1;
        int y = screenHeight - h >> 1;
        currentMenu.setBounds(x, y, w, h);
        dirtyCount = 1;
    }

    /** Whether a help entry belongs to the given section (1: 1-8, 2: 9-15, 3: 16 and up). */
    private static boolean inRange(int section, int itemIndex) {
        // Item 0 is the picture and belongs to no section.
        if (itemIndex == 0) {
            return false;
        }
        if (section == 1) {
            return itemIndex > 0 && itemIndex < 9;
        }
        if (section == 2) {
            return itemIndex >= 9 && itemIndex < 16;
        }
        if (section == 3) {
            return itemIndex >= 16;
        }
        return false;
    }

    /** Builds a help page; entries outside the section are disabled. */
    private static void showHelpPage(String prefix, int section) {
        // Flags come from the keys ending in a: 'i' puts the picture and the title on separate
        // rows, 'n' turns the marker on.
        String[] labels = new String[Utils.localizeInt(prefix + "Count", 0)];
        String[] flags = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Utils.localizeWithDefault(prefix + i, null);
            flags[i] = Utils.localizeWithDefault(prefix + i + "a", "");
        }
        // Eight spare rows cover the extra row of each 'i' entry, so at most eight entries may
        // carry it; unused rows are the shared zero-height blank.
        MenuItem[] items = new MenuItem[labels.length + 8];
        MenuItem blank = new MenuItem(fontTitle, "", 0);
        blank.align = 0;
        blank.height = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = blank;
        }
        int slot = 0;
        // With three labels and 'i' on label 1 the rows are label 0, picture 1, title 1, label 2,
        // then blanks. Rows outside the section are disabled.
        for (int i = 0; i < labels.length; i++) {
            if (flags[i].indexOf('i') >= 0) {
                items[slot] = new MenuItem(helpSprites, i, null, null, 0);
                items[slot].markerOn = true;
                items[slot].align = 4;
                items[slot].disabled = !inRange(section, i);
                slot++;
                items[slot] = new MenuItem(null, 0, fontTitle, labels[i], 0);
                items[slot].align = 4;
                items[slot].disabled = !inRange(section, i);
                slot++;
            } else {
                items[slot] = new MenuItem(helpSprites, i, fontTitle, labels[i], 0);
                items[slot].align = 4;
                if (flags[i].indexOf('n') >= 0) {
                    items[slot].markerOn = true;
                }
                items[slot].disabled = !inRange(section, i);
                slot++;
            }
        }
        (currentMenu = new MenuView(items)).focusIndex = -1;
        currentMenu.itemSpacing = fontTitle.lineHeight >> 1;
        currentMenu.highlightColor = -1;
        currentMenu.paged = true;
        int w = screenWidth - (screenWidth >> 3);
        int h = screenHeight - (screenHeight >> 3);
        int x = screenWidth - w >> 1;
        int y = screenHeight - h >> 1;
        currentMenu.setBounds(x, y, w, h);
        dirtyCount = 1;
    }

    /** Builds the about page; "{0}" in the second line is replaced by the version. */
    private static void showAbout(String key, int state) {
        String[] lines;
        if (state == 41 && aboutLines != null) {
            lines = aboutLines;
        } else {
            lines = Utils.localizedLines(key);
        }
        if (state == 16 || aboutLines == null) {
            // Text after {0} is dropped: Version {0} with version code 12 becomes Version 12. The
            // second line must contain {0}.
            lines[1] = lines[1].substring(0, lines[1].indexOf("{0}")) + AppContext.getVersionCode();
        }
        // Online builds end the last line with a period.
        if (AppContext.isOnline()) {
            lines[lines.length - 1] = lines[lines.length - 1] + ".";
        }
        MenuItem[] items = new MenuItem[lines.length];
        MenuItem blank = new MenuItem(fontTitle, "", 0);
        blank.align = 0;
        blank.height = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = blank;
        }
        int slot = 0;
        for (int i = 0; i < lines.length; i++) {
            items[slot] = new MenuItem(null, 0, fontTitle, lines[i], 0);
            items[slot].align = 2;
            slot++;
        }
        (currentMenu = new MenuView(items)).focusIndex = -1;
        currentMenu.itemSpacing = fontTitle.lineHeight >> 1;
        currentMenu.highlightColor = -1;
        currentMenu.paged = true;
        int w = screenWidth - (screenWidth >> 3);
        int h = screenHeight - (screenHeight >> 3);
        int x = screenWidth - w >> 1;
        int y = screenHeight - h >> 1;
        currentMenu.setBounds(x, y, w, h);
        dirtyCount = 1;
    }

    /** Builds the scrubs table; with no records the stored ones are used. */
    private static void showScrubs(String[][] records) {
        if (records == null) {
            records = ProfileData.loadScrubs("scrubs1", true);
        }
        String[] entries = new String[records.length];
        scrubLabels = new String[entries.length];
        for (int i = 0; i < records.length; i++) {
            // Each record is rank, name and two parts joined for the right column: 1, PLAYER, 120
            // and pts give 1. PLAYER on the left and 120pts on the right.
            entries[i] = records[i][0] + ". " + records[i][1];
        }
        MenuItem[] items;
        // At least three rows, padded with empty labels.
        if (entries.length <= 3) {
            items = new MenuItem[3];
        } else {
            items = new MenuItem[entries.length];
        }
        scrubLabels = new String[items.length];
        MenuItem blank = new MenuItem(fontTitle, "", 0);
        blank.align = 0;
        blank.height = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = blank;
        }
        int slot = 0;
        for (int i = 0; i < items.length; i++) {
            String label;
            if (i > entries.length - 1) {
                label = null;
            } else {
                label = entries[i];
            }
            if (label == null) {
                label = "";
                scrubLabels[i] = "";
            } else {
                scrubLabels[i] = records[i][2] + records[i][3];
            }
            items[slot] = new MenuItem(null, 0, fontTitle, label, lineSpacing);
            items[slot].align = 2;
            slot++;
        }
        (currentMenu = new MenuView(items)).itemSpacing = 1;
        currentMenu.paged = true;
        // The list fits inside the book margins and takes half that width minus 10, filling the
        // left column: a 700-wide area gives 340.
        int h = screenHeight - (bookSprites.getHeight(24) << 1);
        int y = screenHeight - h >> 1;
        int w = screenWidth - (bookSprites.getWidth(23) << 1);
        int x = screenWidth - w >> 1;
        int columnWidth = (w >> 1) - 10;
        currentMenu.recordPositions = true;
        currentMenu.setBounds(x, y, columnWidth, h);
        dirtyCount = 1;
    }

    static void resetProfile() {
        // RaceGame.instance must exist; the sequence loads first because bonusFlags is sized by
        // it.
        ensureSequence();
        RaceGame.instance.lives = 0;
        RaceGame.instance.lastPlayed = System.currentTimeMillis();
        RaceGame.instance.level = 0;
        RaceGame.instance.saveSlot = 0;
        RaceGame.instance.coins = 0;
        // Starting item values differ with altItems.
        RaceGame.instance.names = altItems ? new String[]{"10", "25", "15", "10"} : new String[]{"10", "15", "10", "15"};
        // 32 per-level slots, 11 map positions and 48 award flags; every per-level array shares
        // the length of cleared.
        RaceGame.instance.cleared = new boolean[32];
        RaceGame.instance.stars = new byte[RaceGame.instance.cleared.length];
        RaceGame.instance.attempts = new byte[RaceGame.instance.cleared.length];
        RaceGame.instance.scores = new int[RaceGame.instance.cleared.length];
        RaceGame.instance.started = new boolean[11];
        RaceGame.instance.seen = new boolean[11];
        RaceGame.instance.bonusFlags = new boolean[RaceGame.instance.levelNames.length];
        RaceGame.instance.unlocked = new boolean[40];
        GameScreen.shownTutorials = 0;
        MiniGamesMenu.keysPressed = 0;
        RaceGame.instance.awards = new boolean[48];
        RaceGame.instance.vitaminMedals = new boolean[RaceGame.instance.cleared.length];
        RaceGame.instance.trophies = 0;
        RaceGame.instance.ranked = new boolean[RaceGame.instance.cleared.length];
        RaceGame.instance.completed = new boolean[RaceGame.instance.cleared.length];
        RaceGame.instance.score = 0;
    }

    /** Deletes the record stores without a profile suffix. */
    private static void clearSaves() {
        Utils.deleteRecordStore("p");
        Utils.deleteRecordStore("c");
        Utils.deleteRecordStore("r");
        for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
            Utils.deleteRecordStore("h" + i);
            Utils.deleteRecordStore("i" + i);
        }
    }

    /** Saves the profile and the current game, except in free play. */
    static void saveAll() {
        // Free play writes nothing, so replaying a cleared level leaves the campaign save as it
        // was.
        if (!freePlay) {
            System.out.println("SaveAll");
            RaceGame.instance.persist();
            if (RaceGame.instance.game != null) {
                // 56 is bits 8, 16 and 32: inventory, object states and game state.
                saveSlot("c", 56);
            }
        }
    }

    /** Writes the selected parts (bits 4, 8, 16, 32) into the record name_profile. */
    public static void saveSlot(String slotName, int fields) {
        new StringBuffer().append("save ").append(slotName).append(" ").append(Integer.toBinaryString(fields)).toString();
        try {
            // Parts are written in bit order 4, 8, 16, 32 and loadSlot reads them in that order,
            // so a slot must be read with the mask it was written with. Bits 8, 16 and 32 need a
            // running game. Errors are printed and the record is then not written.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CacheWriter out = new CacheWriter(bytes);
            if ((fields & 4) != 0) {
                out.writeByte(RaceGame.instance.mapPosition);
                Utils.writeBooleans(out, RaceGame.instance.bonusFlags);
            }
            if ((fields & 8) != 0) {
                RaceGame.instance.game.saveInventory(out);
            }
            if ((fields & 0x10) != 0) {
                RaceGame.instance.game.saveObjectStates(out);
            }
            if ((fields & 0x20) != 0) {
                RaceGame.instance.game.save(out);
            }
            out.close();
            NetworkUtil.close(bytes);
            // For suffix s, slot c is stored as c_s.
            NetworkUtil.writeRecord(slotName + "_" + RaceGame.instance.saveSuffix(), bytes.toByteArray());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** Reads the parts written by saveSlot. */
    private static void loadSlot(String slotName, int fields) {
        new StringBuffer().append("load ").append(slotName).append(" ").append(Integer.toBinaryString(fields)).toString();
        CacheReader in = NetworkUtil.openReader(slotName + "_" + RaceGame.instance.saveSuffix());
        try {
            if ((fields & 4) != 0) {
                RaceGame.instance.mapPosition = in.readByte();
                RaceGame.instance.bonusFlags = Utils.readBooleans(in);
            }
            if ((fields & 8) != 0) {
                RaceGame.instance.game.loadInventory(in);
            }
            if ((fields & 0x10) != 0) {
                RaceGame.instance.game.loadObjectStates(in);
            }
            if ((fields & 0x20) != 0) {
                RaceGame.instance.game.load(in);
            }
            // Task flags are refreshed after loading so they match the restored objects.
            if (RaceGame.instance.game != null) {
                RaceGame.instance.game.refreshTaskFlags();
            }
            NetworkUtil.close(in);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void ensureSequence() {
        // Loaded once per profile object; resetProfile and the level helpers rely on it.
        if (RaceGame.instance.levelNames != null) {
            return;
        }
        RaceGame.instance.levelNames = Utils.readStringArray("/seq");
    }

    private static void ensureStrings() {
        // Takes the Utils.strings table the first time one is needed.
        if (translationTable != null) {
            return;
        }
        translationTable = Utils.strings;
    }

    /** Builds the free-play level list from the "E" lines of the sequence. */
    private static void showLevelList() {
        ensureSequence();
        // Only lines starting with E are levels; the menu has one row per E line, labelled by the
        // localized fourth tab field.
        int count = 0;
        for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
            if (RaceGame.instance.levelNames[i].startsWith("E")) {
                count++;
            }
        }
        MenuItem[] items = new MenuItem[count];
        int slot = 0;
        for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
            if (RaceGame.instance.levelNames[i].startsWith("E")) {
                String label = Utils.localize(Utils.fieldAt(RaceGame.instance.levelNames[i], 3, '\t'));
                items[slot++] = new MenuItem(null, 0, fontNormal, label, lineSpacing);
            }
        }
        (currentMenu = new MenuView(items)).itemSpacing = 1;
        currentMenu.paged = true;
        int h = screenHeight - (bookSprites.getHeight(24) << 1);
        int y = screenHeight - h >> 1;
        int w = screenWidth - (bookSprites.getWidth(23) << 1);
        int x = screenWidth - w >> 1;
        int columnWidth = (w >> 1) - 10;
        currentMenu.recordPositions = true;
        currentMenu.setBounds(x, y, columnWidth, h);
        // Row i is enabled only when level i is cleared.
        for (int i = 0; i < items.length; i++) {
            currentMenu.setItemDisabled(i, !RaceGame.instance.cleared[i]);
        }
        topBarText = Integer.toString(Utils.sumInts(RaceGame.instance.scores));
    }

    /** Number of "E" lines up to the sequence index, minus one. */
    private static int levelIndexOf(int sequenceIndex) {
        // For lines E, tab location, =, E, tab location, index 1 gives 0 and index 4 gives 1; an
        // index before the first E gives -1.
        int count = -1;
        for (int i = 0; i <= sequenceIndex; i++) {
            if (RaceGame.instance.levelNames[i].startsWith("E")) {
                count++;
            }
        }
        return count;
    }

    /** Starts the given level in free play. */
    private static void startFreeLevel(int level) {
        int number = level;
        int i;
        // Finds the (level+1)-th E line: level 1 stops at the second one. saveSlot points at that
        // E line, whose command resets the level state before play; if level exceeds the count,
        // saveSlot ends at the length and loadCurrentLevel opens the level list.
        for (i = 0; i < RaceGame.instance.levelNames.length; i++) {
            if (RaceGame.instance.levelNames[i].startsWith("E")) {
                if (--number < 0) {
                    break;
                }
            }
        }
        RaceGame.instance.saveSlot = i;
        int levelIndex = levelIndexOf(RaceGame.instance.saveSlot);
        // Each attempt changes the level seed built in loadCurrentLevel.
        RaceGame.instance.attempts[levelIndex]++;
        freePlay = true;
        levelChangeFlag = true;
        replayFlag = false;
        RaceGame.instance.game = null;
        new StringBuffer().append("/Levelstart/Free_level").append(levelIndex).toString();
        loadCurrentLevel();
    }

    /** Advances to the next sequence entry. */
    static void nextLevel() {
        timer.text = null;
        // A minigame started from the minigames menu returns to it.
        if (stateStack.peek() == 27) {
            popState();
            return;
        }
        // In free play a level ends at its = line and returns to the stacked state.
        if (freePlay && RaceGame.instance.levelNames[RaceGame.instance.saveSlot].startsWith("=")) {
            popState();
            return;
        }
        if (!freePlay) {
            // In the campaign a completed step saves its checkpoint objects, while after a failure
            // the object states go to this line's h slot unconditionally; the line is then marked
            // solved.
            if (!GameScreen.failed) {
                saveCheckpoint();
            } else {
                saveSlot("h" + RaceGame.instance.saveSlot, 16);
            }
            markSolved();
        }
        RaceGame.instance.saveSlot++;
        loadCurrentLevel();
        if (!freePlay) {
            // level records the line reached after loadCurrentLevel skipped solved lines and ran
            // commands.
            RaceGame.instance.level = RaceGame.instance.saveSlot;
            saveAll();
        }
    }

    /** Latest earlier "=" or "h" line for the current location, or -1. */
    private static int findCheckpoint() {
        int location = RaceGame.instance.game.locationIndex;
        // Searches backwards from the line before saveSlot; the location number starts at the
        // third character.
        for (int i = RaceGame.instance.saveSlot - 1; i >= 0; i--) {
            String line = RaceGame.instance.levelNames[i];
            if (line.length() != 0) {
                switch (line.charAt(0)) {
                    case '=':
                    case 'h':
                        if (location == Utils.parseIntRange(line, 2, line.length())) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    private static void markSolved() {
        // E lines stay unmarked so a level start is not skipped when resuming.
        if (RaceGame.instance.levelNames[RaceGame.instance.saveSlot].startsWith("E")) {
            return;
        }
        RaceGame.instance.bonusFlags[RaceGame.instance.saveSlot] = true;
    }

    /** Saves the object states when the current "=" or "h" line belongs to the loaded location. */
    private static void saveCheckpoint() {
        String line = RaceGame.instance.levelNames[RaceGame.instance.saveSlot];
        if (!line.startsWith("=") && !line.startsWith("h")) {
            return;
        }
        if (RaceGame.instance.game == null) {
            return;
        }
        // Here the location number is read after the first tab.
        int location = Utils.parseIntRange(line, line.indexOf('\t') + 1, line.length());
        if (location == RaceGame.instance.game.locationIndex) {
            saveSlot("h" + RaceGame.instance.saveSlot, 16);
        }
    }

    /** Map position of the first tab-prefixed line from the given index, or -1. */
    private static int findMapIndex(int from) {
        for (int i = from; i < RaceGame.instance.levelNames.length; i++) {
            String line = RaceGame.instance.levelNames[i];
            // The location number follows the leading tab.
            if (line.startsWith("\t")) {
                return Utils.parseIntRange(line, 1, line.length());
            }
        }
        return -1;
    }

    private static int findSequenceIndex(String prefix) {
        // First line with the prefix, or -1.
        for (int i = 0; i < RaceGame.instance.levelNames.length; i++) {
            if (RaceGame.instance.levelNames[i].startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /** Restarts from the previous level start and reloads the saved map state. */
    private static void restartFromCheckpoint() {
        // The running game is dropped so loadCurrentLevel builds a fresh one.
        if (RaceGame.instance.game != null) {
            RaceGame.instance.game = null;
            Utils.collectGarbage();
        }
        int index = RaceGame.instance.saveSlot;
        int found;
        // Walks back from the line before saveSlot to the nearest E line: from 7 with an E at 3 it
        // stops at 3.
        while (true) {
            if (index-- < 0) {
                found = -1;
                break;
            }
            if (RaceGame.instance.levelNames[index].startsWith("E")) {
                found = index;
                break;
            }
        }
        RaceGame.instance.saveSlot = found;
        int levelIndex = levelIndexOf(RaceGame.instance.saveSlot);
        // One more attempt changes the seed, so the restart is not laid out identically.
        RaceGame.instance.attempts[levelIndex]++;
        // Map position and bonus flags come back from r with bit 4, and replayFlag makes the next
        // location load its r or checkpoint data.
        loadSlot("r", 4);
        replayFlag = true;
        loadCurrentLevel();
    }

    /** Records the collected vitamins of the current level and grants the related awards. */
    private static void recalcVitamins(int collected) {
        new StringBuffer().append("recalcVitaminsSumm ").append(collected).toString();
        int levelIndex = levelIndexOf(RaceGame.instance.saveSlot);
        // Only an improvement on the stored best counts: a best of 5 and 8 collected gives 3 coins
        // and a best of 8; collecting 4 changes nothing.
        if (collected > RaceGame.instance.stars[levelIndex]) {
            int gain = collected - RaceGame.instance.stars[levelIndex];
            RaceGame.instance.stars[levelIndex] = (byte) collected;
            RaceGame.instance.coins += gain;
        }
        // Collecting at least the level's vitamin target earns the medal. The stored best only
        // grows, and coins rise by the improvement alone.
        if (collected >= GameScreen.vitaminTarget) {
            giveAward(1);
            RaceGame.instance.vitaminMedals[levelIndex] = true;
            if (levelTimeStart != 0L) {
                long elapsed = System.currentTimeMillis() - levelTimeStart;
                int award = 2;
                // Award 2 needs the medal within the first number of d2, in seconds, after
                // levelTimeStart.
                if (elapsed <= awardParams[award + award] * 1000) {
                    giveAward(2);
                }
            }
            // Award 3 needs vitamin medals on 21 of the first 24 levels.
            if (Utils.countTrueRange(RaceGame.instance.vitaminMedals, 0, 24) >= 21) {
                giveAward(3);
            }
        }
    }

    static int currentLevelIndex() {
        return levelIndexOf(RaceGame.instance.saveSlot);
    }

    /** Interprets the current sequence line: a playable location or a command ('=', 'E', 'M', 'c', 'h', 'm'). */
    private static void loadCurrentLevel() {
        int levelIndex;
        String[] fields;
        // Each pass handles one line; a locked 'a' line continues the loop with the next line.
        while (true) {
            ensureSequence();
            // Past the end of the sequence the level list opens.
            if (RaceGame.instance.saveSlot >= RaceGame.instance.levelNames.length) {
                setState(10);
                return;
            }
            questionPending = true;
            // Empty lines are skipped.
            while (RaceGame.instance.levelNames[RaceGame.instance.saveSlot].length() == 0) {
                RaceGame.instance.saveSlot++;
            }
            // In the campaign lines already solved are skipped, saving any checkpoint on the way;
            // after a failure they are not skipped.
            if (!freePlay && !GameScreen.failed) {
                while (RaceGame.instance.bonusFlags[RaceGame.instance.saveSlot]) {
                    new StringBuffer().append(RaceGame.instance.saveSlot).append(" ... solved").toString();
                    saveCheckpoint();
                    RaceGame.instance.saveSlot++;
                }
            }
            String line = RaceGame.instance.levelNames[RaceGame.instance.saveSlot];
            levelIndex = levelIndexOf(RaceGame.instance.saveSlot);
            // Trial builds stop at level index 3.
            if (AppContext.isTrial() && levelIndex >= 3) {
                AppContext.showTrialLimit();
                return;
            }
            new StringBuffer().append(RaceGame.instance.saveSlot).append(" ").append(line).toString();
            // A non-null first field marks a command line, handled by the switch after the loop;
            // otherwise the fields describe a location: 1 location, 2 difficulty, 3 task slots, 4
            // random count, 5 collect tag, 6 status letters, 7 hint and story key.
            if ((fields = Utils.split(line, '\t'))[0] != null) {
                // The load of a continued level (levelChangeFlag) is meant for the saved line when
                // it is playable, and in free play for the playable line after the "E" line. Any
                // other command ends it.
                levelChangeFlag &= freePlay && fields[0].charAt(0) == 'E';
                break;
            }
            // Without a location only the story part below runs.
            if (fields[1] == null) {
                questionPending = true;
            } else {
                boolean changed = RaceGame.instance.game == null;
                if (RaceGame.instance.game == null) {
                    RaceGame.instance.game = new GameScreen();
                }
                GameScreen game = RaceGame.instance.game;
                game.difficulty = Utils.parseIntOrZero(fields[2]);
                game.taskSlots = Utils.parseIntOrZero(fields[3]);
                game.randomCount = Utils.parseIntOrZero(fields[4]);
                game.collectTag = fields[5];
                game.timeLimitLevel = 0;
                // A single task slot sets time-limit level 20 with extra time 4.
                if (game.taskSlots == 1) {
                    game.timeLimitLevel = 20;
                    game.extraTime = 4;
                }
                game.statusText = fields[6];
                // Status letters: f turns the flashlight on, j disables idle, a ties the line to
                // the l2 line being solved.
                game.flashlightOn = game.statusText != null && game.statusText.indexOf('f') >= 0;
                game.idleDisabled = game.statusText != null && game.statusText.indexOf('j') >= 0;
                // The first three levels are drawn without tint, and level 0 has idle disabled.
                game.noTint = levelIndex <= 2;
                game.hintText = Utils.localizeWithDefault(fields[7], null);
                game.showMessage(game.hintText);
                if (levelIndex == 0) {
                    game.idleDisabled = true;
                }
                // An a line is skipped until the line starting with l2 is solved.
                if (game.statusText != null && game.statusText.indexOf("a") >= 0
                        && !RaceGame.instance.bonusFlags[findSequenceIndex("l2")]) {
                    RaceGame.instance.saveSlot++;
                    continue;
                }
                int location = Utils.parseIntOrZero(fields[1]);
                if (location != game.locationIndex) {
                    changed = true;
                }
                // Seed is lastPlayed plus a hash of the location shifted left by 8 plus the
                // attempt count; a restart adds one attempt and so changes the layout, while
                // reloading without one repeats it.
                levelSeed = RaceGame.instance.lastPlayed + Utils.hashMix(location << 8)
                        + RaceGame.instance.attempts[levelIndex];
                new StringBuffer().append("seed ").append(levelSeed).toString();
                Utils.random.setSeed(levelSeed);
                game.loadLocation(location);
                playMusic("music_1");
                // A location right after an E line starts a level: vitamins are placed with seed 0
                // on level 0, so its layout is the same each time, and with levelSeed otherwise.
                boolean levelStart = RaceGame.instance.levelNames[RaceGame.instance.saveSlot - 1].startsWith("E");
                if (levelStart) {
                    if (levelIndex == 0) {
                        Utils.random.setSeed(0L);
                    } else {
                        Utils.random.setSeed(levelSeed);
                    }
                    game.placeVitamins(GameScreen.vitaminTarget);
                }
                // A campaign replay reads r with bits 4, 8 and 16; a free-play replay or resume
                // reads the checkpoint objects and, at a level start, the inventory saved there; a
                // campaign resume reads the full c slot; a plain move to another location saves
                // the profile and reads checkpoint objects, plus the c inventory in the campaign.
                if (replayFlag && !freePlay) {
                    loadSlot("r", 28);
                } else if (replayFlag && freePlay) {
                    loadSlot("h" + findCheckpoint(), 16);
                    if (levelStart) {
                        loadSlot("i" + RaceGame.instance.saveSlot, 8);
                    }
                } else if (levelChangeFlag) {
                    if (freePlay) {
                        loadSlot("h" + findCheckpoint(), 16);
                        if (levelStart) {
                            loadSlot("i" + RaceGame.instance.saveSlot, 8);
                        }
                    } else {
                        loadSlot("c", 56);
                    }
                } else if (changed) {
                    RaceGame.instance.persist();
                    loadSlot("h" + findCheckpoint(), 16);
                    if (!freePlay) {
                        loadSlot("c", 8);
                    }
                }
                // A fresh campaign level start snapshots the inventory into the i slot of this
                // line and map, inventory and objects into r, which restartFromCheckpoint reads
                // back.
                if (!freePlay && levelStart && !replayFlag) {
                    saveSlot("i" + RaceGame.instance.saveSlot, 8);
                    saveSlot("r", 28);
                }
                levelChangeFlag = false;
                replayFlag = false;
                // Level 0 refreshes its fixed tasks; other levels fill their task slots.
                if (levelIndex == 0) {
                    game.refreshTasks();
                } else {
                    game.fillTaskSlots();
                }
                if (levelStart && !freePlay && !replayFlag) {
                    new StringBuffer().append("/levelstart/Camp_level").append(levelIndex).toString();
                }
            }
            showBusy();
            String story = fields[7];
            // Story pages come from the translation keys story0 to story19 and show only in the
            // campaign when the game did not restore a saved state; no page found means no
            // overlay.
            if (story != null && !freePlay && !RaceGame.instance.game.stateLoaded) {
                ensureStrings();
                boolean found = false;
                String[] pages = new String[20];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = Utils.lookup(translationTable, story + i, null);
                    found |= pages[i] != null;
                }
                if (found) {
                    if (questionScreen == null) {
                        questionScreen = new Renderer();
                    }
                    questionScreen.start(pages, null);
                    questionPending = true;
                } else {
                    questionPending = false;
                }
            } else {
                questionPending = false;
            }
            // Some story keys adjust the world: K-tagged objects show from level 10 on, tren6
            // reveals object I7, klad1 removes inventory item 7, unlocked21 unlocks object l21.
            if (story != null) {
                RaceGame.instance.game.setTaggedVisible('K', levelIndex >= 10);
                if (story.equals("tren6")) {
                    int index = RaceGame.instance.game.findObjectByTag("I7");
                    RaceGame.instance.game.setObjectVisible(index, true);
                    RaceGame.instance.game.refreshTaskFlags();
                }
                if (story.equals("klad1")) {
                    RaceGame.instance.game.removeInventoryItem(7);
                }
                if (story.equals("unlocked21")) {
                    int index = RaceGame.instance.game.findObjectByTag("l21");
                    RaceGame.instance.game.setObjectLocked(index, false);
                }
            }
            // The shop is kept ready for state 2, which setState leaves it in place for.
            if (shopScreen == null) {
                (shopScreen = new ShopScreen()).loadResources();
            }
            setState(2);
            markDirty();
            return;
        }
        switch (fields[0].charAt(0)) {
            case '=':
                // An = line closes a level: it is cleared, and levelCompleted makes state 2 wait
                // for continue or send score.
                RaceGame.instance.cleared[levelIndex] = true;
                levelCompleted = true;
                if (RaceGame.instance.game != null) {
                    playSound("complete");
                    new StringBuffer().append("/levelsolved/Camp_level").append(levelIndex).toString();
                    // Score and vitamins are read back from the game's displayed texts.
                    int score = Utils.parseIntOrZero(GameScreen.scoreText);
                    int vitamins = Utils.parseIntOrZero(GameScreen.vitaminText);
                    recalcVitamins(vitamins);
                    // A better score raises the stored best, updates the scrubs1 total and checks
                    // awards 8, 9 and 10 against their thresholds.
                    if (RaceGame.instance.scores[levelIndex] < score) {
                        RaceGame.instance.scores[levelIndex] = score;
                        int total = Utils.sumInts(RaceGame.instance.scores);
                        RaceGame.instance.setIntValue("scrubs1", total);
                        if (total >= awardThreshold(8)) {
                            giveAward(8);
                        }
                        if (total >= awardThreshold(9)) {
                            giveAward(9);
                        }
                        if (total >= awardThreshold(10)) {
                            giveAward(10);
                        }
                    }
                    // Award 6 for finishing within the d6 threshold in seconds, 15 for no janitor
                    // (plus the ranked medal), 17 for zero clicks (plus the completed medal), and
                    // 18 when the longest run of completed levels reaches its threshold.
                    if (GameScreen.playTimer.getElapsedMillis() < awardThreshold(6) * 1000) {
                        giveAward(6);
                    }
                    if (GameScreen.janitorCount == 0) {
                        giveAward(15);
                        RaceGame.instance.ranked[levelIndex] = true;
                    }
                    if (GameScreen.clicksCount == 0) {
                        giveAward(17);
                        RaceGame.instance.completed[levelIndex] = true;
                        if (Utils.longestTrueRun(RaceGame.instance.completed) >= awardThreshold(18)) {
                            giveAward(18);
                        }
                    }
                    saveAll();
                    questionPending = true;
                    Utils.collectGarbage();
                    // Seven-row result menu: title, play time, level score, total score, vitamins,
                    // coins and clicks.
                    MenuItem[] rows = new MenuItem[7];
                    rows[0] = new MenuItem(null, 0, fontNormal, Utils.localize("levelComplete"), lineSpacing);
                    rows[1] = new MenuItem(iconSprites, 0, fontNormal, GameScreen.playTimer.toString(), 0);
                    rows[2] = new MenuItem(iconSprites, 1, fontNormal, GameScreen.scoreText, 0);
                    rows[3] = new MenuItem(iconSprites, 2, fontNormal,
                            Integer.toString(Utils.sumInts(RaceGame.instance.scores)), 0);
                    rows[4] = new MenuItem(iconSprites, 3, fontNormal, Integer.toString(vitamins), 0);
                    rows[5] = new MenuItem(iconSprites, 4, fontNormal, Integer.toString(RaceGame.instance.coins), 0);
                    rows[6] = new MenuItem(iconSprites, 5, fontNormal, Integer.toString(GameScreen.clicksCount), 0);
                    (currentMenu = new MenuView(rows)).focusIndex = -1;
                    currentMenu.itemSpacing = 1;
                    currentMenu.highlightColor = 0;
                    currentMenu.layout();
                    int width = rows[0].width;
                    // Rows under the title take its width, with twice a sixth of it as each
                    // margin: a 300-pixel title gives 100 on each side.
                    int margin = width / 6;
                    for (int i = 1; i < rows.length; i++) {
                        MenuItem row = rows[i];
                        row.marginLeft = margin + margin;
                        row.marginRight = margin + margin;
                        row.width = width;
                    }
                    break;
                }
                // Without a game there is no result to show, and the sequence moves on.
                nextLevel();
                break;
            case 'E': {
                GameScreen.resetGameState();
                GameScreen.failed = false;
                int timeLimit;
                // Minutes become a negative millisecond start for the countdown: 5 gives -300999
                // and hasTimeLimit true; 0 stays 0, meaning no limit.
                if ((timeLimit = timeLimitTable[levelIndex]) > 0) {
                    timeLimit = -timeLimit * 60000 - 999;
                }
                GameScreen.timeLeftTimer.start(timeLimit);
                GameScreen.vitaminTarget = vitaminTargetTable[levelIndex];
                GameScreen.hasTimeLimit = timeLimit < 0;
                levelTimeStart = 0L;
                nextLevel();
                break;
            }
            case 'M': {
                if (freePlay) {
                    nextLevel();
                    return;
                }
                markSolved();
                // A second character after M lets cleared destinations be offered too.
                boolean includeCleared = fields[0].length() > 1;
                questionPending = false;
                // With a single field the destination is the next tab line from here; otherwise
                // each field names a line prefix, and up to two destinations whose following level
                // is not cleared fill A, then B.
                if (fields.length == 1) {
                    mapLevelA = RaceGame.instance.saveSlot;
                    mapTargetA = findMapIndex(mapLevelA);
                    mapTargetB = -1;
                    mapLevelB = -1;
                } else {
                    mapTargetA = -1;
                    mapLevelA = -1;
                    mapTargetB = -1;
                    mapLevelB = -1;
                    for (int i = 1; i < fields.length; i++) {
                        int sequenceIndex = findSequenceIndex(fields[i]);
                        int mapIndex = findMapIndex(sequenceIndex);
                        if (includeCleared || !RaceGame.instance.cleared[levelIndexOf(sequenceIndex + 1)]) {
                            if (mapLevelA == -1) {
                                mapLevelA = sequenceIndex;
                                mapTargetA = mapIndex;
                            } else if (mapLevelB == -1) {
                                mapLevelB = sequenceIndex;
                                mapTargetB = mapIndex;
                            }
                        }
                    }
                }
                // With no destination left the sequence moves on.
                if (mapLevelA < 0) {
                    nextLevel();
                    return;
                }
                // setState runs before the flags are set; the map reads seen and started while
                // drawing, and only the current position starts out seen.
                setState(13);
                for (int i = 0; i < RaceGame.instance.seen.length; i++) {
                    RaceGame.instance.seen[i] = false;
                }
                RaceGame.instance.seen[RaceGame.instance.mapPosition] = true;
                new StringBuffer().append("map ").append(RaceGame.instance.mapPosition).append(" ").append(mapTargetA)
                        .append(" ").append(mapTargetB).toString();
                break;
            }
            // The comic number is the second field; when the comic ends, update calls nextLevel.
            case 'c':
                (comicScreen = new ComicPlayer()).seekToComic(Utils.parseIntOrZero(fields[1]));
                ComicPlayer.pressToContinue = true;
                setState(25);
                break;
            // h lines only mark checkpoints for saveCheckpoint and findCheckpoint; here the
            // sequence moves on.
            case 'h':
                nextLevel();
                break;
            case 'm':
                // The letter after m picks the minigame: c parts (also award 37), i inject, m
                // match, p ping minigame, q quiz, r race, v ping. Free play skips minigames.
                if (!freePlay) {
                    questionPending = false;
                    showBusy();
                    char mode = fields[1].charAt(0);
                    MiniGamesMenu.markKeyPressed(mode);
                    MiniGamesMenu.entryMode = 2;
                    switch (mode) {
                        case 'c':
                            setState(8);
                            giveAward(37);
                            break;
                        case 'i':
                            setState(7);
                            break;
                        case 'm':
                            setState(3);
                            break;
                        case 'p':
                            setState(5);
                            break;
                        case 'q':
                            setState(21);
                            break;
                        case 'r':
                            setState(4);
                            break;
                        case 'v':
                            setState(6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                nextLevel();
                break;
            default:
                nextLevel();
                break;
        }
        markDirty();
    }

    /** Updates the story text or result menu shown over the game; false when none is shown. */
    private static boolean updateStoryOverlay() {
        // The story renderer runs first and is dropped once finished; a result menu closes on
        // select or back.
        if (!questionPending) {
            return false;
        }
        if (questionScreen != null) {
            questionScreen.update();
            if (questionScreen.isFinished()) {
                questionScreen = null;
                questionPending = false;
                dirtyCount = 1;
            }
        }
        if (currentMenu != null) {
            currentMenu.update();
            if (inputKeys == 16 || inputKeys == 64) {
                currentMenu = null;
                questionPending = false;
                dirtyCount = 1;
            }
        }
        return true;
    }

    private static void initMap() {
        // Map sprites come in three tints for lit, done and locked positions; the view starts at
        // the bottom-left and follows the current position.
        mapBackground = Sprite.load(sizeSuffix() + "/karta", 1);
        mapLevelsLit = Sprite.load(sizeSuffix() + "/karta2", 1);
        mapLevelsDone = Sprite.load(sizeSuffix() + "/karta2", ColorFilter.highlightTint, 1);
        mapLevelsLocked = Sprite.load(sizeSuffix() + "/karta2", ColorFilter.midTint, 1);
        mapBase = Sprite.load(sizeSuffix() + "/karta_back", 1);
        mapFocusX = 0;
        mapFocusY = mapBase.getHeight(0);
        mapFollow = true;
    }

    private static void releaseMap() {
        mapBase = null;
        mapLevelsLocked = null;
        mapLevelsDone = null;
        mapLevelsLit = null;
        mapBackground = null;
    }

    /** Draws the map; dragging scrolls it, otherwise it follows the selected position. */
    private static void drawMap(Graphics g) {
        int mapWidth = mapBase.getWidth(0);
        int mapHeight = mapBase.getHeight(0);
        // A drag moves the view by the pointer delta, which is consumed, and stops following.
        if (GameCanvas.pointerDown) {
            mapScrollX -= GameCanvas.dragX;
            mapScrollY -= GameCanvas.dragY;
            mapFollow = false;
            GameCanvas.dragY = 0;
            GameCanvas.dragX = 0;
            mapScrollX = Utils.clamp(mapScrollX, 0, mapWidth - screenWidth);
            mapScrollY = Utils.clamp(mapScrollY, 0, mapHeight - screenHeight);
        }
        if (mapFollow) {
            // Following moves at most 15 pixels a frame toward centering the focus.
            int targetX = Utils.clamp(mapFocusX - screenCenterX, 0, mapWidth - screenWidth);
            int targetY = Utils.clamp(mapFocusY - screenCenterY, 0, mapHeight - screenHeight);
            mapScrollX = Utils.moveToward(mapScrollX, targetX, 15);
            mapScrollY = Utils.moveToward(mapScrollY, targetY, 15);
        }
        // A map smaller than the screen is centered: 600 wide on an 800 screen gives scroll -100,
        // drawn from x 100.
        if (mapWidth < screenWidth) {
            mapScrollX = mapWidth - screenWidth >> 1;
        }
        if (mapHeight < screenHeight) {
            mapScrollY = mapHeight - screenHeight >> 1;
        }
        int x = -mapScrollX;
        int y = -mapScrollY;
        mapBase.draw(g, 0, x, y, 0, 0);
        // Positions 0 to 10 use frame 10 minus the position. Seen positions blink every 16 frames
        // and keep repainting; a tap on any marker selects it and queues 16.
        for (int i = 0; i < 11; i++) {
            if (RaceGame.instance.started[i] || RaceGame.instance.seen[i]) {
                mapBackground.draw(g, 10 - i, x, y, 0, 0);
            }
            Sprite marker;
            if (RaceGame.instance.seen[i]) {
                marker = (frameCounter & 0x10) == 0 ? mapLevelsDone : mapLevelsLit;
            } else if (RaceGame.instance.started[i]) {
                marker = mapLevelsLit;
            } else {
                marker = mapLevelsLocked;
            }
            if (marker != null && marker.draw(g, 10 - i, x, y, 0, 0) && clickReady) {
                RaceGame.instance.mapPosition = i;
                pendingInput = 16;
            }
            if (RaceGame.instance.seen[i]) {
                dirtyCount = 1;
            }
        }
        mapBackground.draw(g, 11, x, y, 0, 0);
        // The focus for the next frame is the marker of the current position.
        int frame = 10 - RaceGame.instance.mapPosition;
        mapFocusX = mapLevelsLit.getOffsetX(frame);
        mapFocusY = mapLevelsLit.getOffsetY(frame);
    }

    private static void updateMap() {
        // The marker moves to the destinations 50 frames after entry, or 5 when the sequence is at
        // its start; frameCounter counts from state entry.
        int delay = 50;
        if (RaceGame.instance.saveSlot == 0) {
            delay = 5;
        }
        if (frameCounter < delay) {
            return;
        }
        if (frameCounter == delay) {
            RaceGame.instance.seen[RaceGame.instance.mapPosition] = false;
            if (mapTargetB >= 0) {
                RaceGame.instance.seen[mapTargetB] = true;
                RaceGame.instance.started[mapTargetB] = true;
                RaceGame.instance.mapPosition = mapTargetB;
            }
            // A is set last, so it is the selected position when both exist.
            if (mapTargetA >= 0) {
                RaceGame.instance.seen[mapTargetA] = true;
                RaceGame.instance.started[mapTargetA] = true;
                RaceGame.instance.mapPosition = mapTargetA;
            }
            dirtyCount = 1;
        }
        switch (inputKeys) {
            // Select or left on a destination continues from its line; nextLevel then advances
            // past it.
            case 16:
            case 32:
                playSound("map_click");
                flushPendingSound();
                if (RaceGame.instance.mapPosition == mapTargetA) {
                    RaceGame.instance.saveSlot = mapLevelA;
                    showBusy();
                    nextLevel();
                    return;
                }
                if (RaceGame.instance.mapPosition == mapTargetB) {
                    RaceGame.instance.saveSlot = mapLevelB;
                    showBusy();
                    nextLevel();
                    return;
                }
                break;
            case 64:
                // Back asks whether to go to the menu; confirming enters 100, which returns to the
                // stacked state.
                showDialog(Utils.localize("toMenu"), 100, Integer.MIN_VALUE);
                break;
            default:
                break;
        }
        RaceGame.instance.mapPosition = Utils.clamp(RaceGame.instance.mapPosition, 0, 10);
    }

    /** Draws a nine-part frame from frames first .. first + 8; shadow adds the parts first + 9 .. first + 11. */
    static void drawFrame(Graphics g, int x, int y, int w, int h, Sprite frames, int first, boolean fit,
            boolean shadow) {
        // Frames first to first+8 are the nine parts in reading order: corners 0, 2, 6 and 8,
        // edges 1, 3, 5 and 7, center 4.
        int minWidth = frames.getWidth(first) + frames.getWidth(first + 2);
        int minHeight = frames.getHeight(first) + frames.getHeight(first + 6);
        // fit grows a too-small box to the corner sizes around its center: width 20 with a minimum
        // of 50 becomes 50 with x moved left by 15.
        if (fit) {
            if (w < minWidth) {
                x += w - minWidth >> 1;
                w = minWidth;
            }
            if (h < minHeight) {
                y += h - minHeight >> 1;
                h = minHeight;
            }
        }
        int topHeight = frames.getHeight(first + 1);
        int bottomCornerHeight = frames.getHeight(first + 6);
        int topLeftWidth = frames.getWidth(first);
        int topRightWidth = frames.getWidth(first + 2);
        int leftWidth = frames.getWidth(first + 3);
        int rightWidth = frames.getWidth(first + 5);
        int bottomLeftWidth = frames.getWidth(first + 6);
        int bottomHeight = frames.getHeight(first + 7);
        int bottomRightWidth = frames.getWidth(first + 8);
        int bodyHeight = h - topHeight - bottomCornerHeight;
        // shadow caps the body at the height of the left edge frame and fills the rest with parts
        // first+9 to first+11.
        if (shadow) {
            bodyHeight = Math.min(bodyHeight, frames.getHeight(first + 3));
            int restHeight = h - topHeight - bottomCornerHeight - bodyHeight;
            frames.drawTiled(g, first + 10, x + leftWidth, y + topHeight + bodyHeight, w - leftWidth - rightWidth,
                    restHeight, 0);
            frames.drawTiled(g, first + 9, x, y + topHeight + bodyHeight, leftWidth, restHeight, 0);
            frames.drawTiled(g, first + 11, x + w - rightWidth, y + topHeight + bodyHeight, rightWidth, restHeight, 0);
        }
        frames.drawTiled(g, first + 4, x + leftWidth, y + topHeight, w - leftWidth - rightWidth, bodyHeight, 0);
        frames.drawTiled(g, first + 1, x + topLeftWidth, y, w - topLeftWidth - topRightWidth, topHeight, 0);
        frames.drawTiled(g, first + 7, x + bottomLeftWidth, y + h - bottomHeight, w - bottomLeftWidth - bottomRightWidth,
                bottomHeight, 0);
        frames.drawTiled(g, first + 3, x, y + topHeight, leftWidth, bodyHeight, 0);
        frames.drawTiled(g, first + 5, x + w - rightWidth, y + topHeight, rightWidth, bodyHeight, 0);
        // Corners are drawn last, over the edges; anchors 8, 32 and 40 align them right, bottom,
        // and both.
        frames.draw(g, first, x, y, frameCounter, 0);
        frames.draw(g, first + 2, x + w, y, frameCounter, 8);
        frames.draw(g, first + 6, x, y + h, frameCounter, 32);
        frames.draw(g, first + 8, x + w, y + h, frameCounter, 40);
    }

    /** Builds the quiz from the keys qCount, q0.., q0_1..q0_4. */
    private static void loadQuiz() {
        questionScreen = null;
        questionScreen = new Renderer();
        ensureStrings();
        // Each question gets the {RE16} prefix; answers are four per question at slot 4i+j-1, and
        // missing keys stay null.
        int count = Utils.lookupInt(translationTable, "qCount", 0);
        String[] questions = new String[count];
        String[] answers = new String[count << 2];
        int slot = 0;
        for (int i = 0; i < questions.length; i++) {
            questions[i] = Utils.lookup(translationTable, "q" + i, null);
            if (questions[i] != null) {
                questions[i] = "{RE16}" + questions[i];
            }
            for (int j = 1; j <= 4; j++) {
                answers[slot++] = Utils.lookup(translationTable, "q" + i + "_" + j, null);
            }
        }
        questionScreen.start(questions, answers);
    }

    /** Draws a menu inside a speech bubble; for the current menu also the scroll arrows. */
    static void drawBubbleMenu(Graphics g, MenuView menu, boolean decorated) {
        int padX = pauseSprites.getWidth(13) >> 2;
        int padY = pauseSprites.getHeight(20) >> 1;
        int menuX = menu.originX;
        int menuY = menu.originY;
        int menuWidth = menu.width;
        int menuHeight = menu.height;
        int x = menuX - padX;
        int w = menuWidth + (padX + padX);
        int top = menuY - padY;
        int h = menuHeight + (padY + padY);
        int y = top + (padY >> 2);
        int border = pauseSprites.getWidth(0);
        // Outer frame with shadow from pause frames 0 on, inner frame from 12 on, top ornament 21.
        drawFrame(g, x - border, y - border, w + border + border, h + border + border, pauseSprites, 0, true, true);
        if (decorated) {
            pauseSprites.draw(g, 29, x + w, y + (h >> 1), 0, 0);
        }
        drawFrame(g, x, y, w, h, pauseSprites, 12, true, false);
        pauseSprites.draw(g, 21, x + (w >> 1), y, 0, 0);
        menu.paint(g);
        if (menu == currentMenu) {
            // For the active menu, arrows from the resolution folder scroll it: up queues 1 and
            // down 2, each consuming the tap.
            Sprite arrows = Sprite.load(resolutionSuffix() + "/oblako");
            if (!menu.atTop && arrows.draw(g, 13, menu.originX + (menu.width >> 1), menu.originY - 4, 0, 33)
                    && clickReady) {
                clickReady = false;
                pendingInput = 1;
                dirtyCount = 1;
            }
            if (!menu.atBottom && arrows.draw(g, 14, menu.originX + (menu.width >> 1),
                    menu.originY + menu.height + 4, 0, 1) && clickReady) {
                clickReady = false;
                pendingInput = 2;
                dirtyCount = 1;
            }
        }
        if (decorated) {
            pauseSprites.draw(g, 22, x, y, 0, 0);
            pauseSprites.draw(g, 23, x + w, y, 0, 0);
            pauseSprites.draw(g, 24, x, y + h / 6, 0, 0);
            pauseSprites.draw(g, 25, x, y + (h >> 1), 0, 0);
            pauseSprites.draw(g, 26, smallFontMode ? x + w + 40 : x + w + 20, y + (h >> 1), 0, 0);
            pauseSprites.draw(g, 27, x, y + h, 0, 0);
            pauseSprites.draw(g, 28, x + (w >> 1), y + h, 0, 0);
        }
    }

    /** Resource folder of the reference resolution closest to the screen. */
    static String resolutionSuffix() {
        // Nearest pair by width plus height difference, ties keeping the earlier pair: 900 by 540
        // is nearest 854 by 480 at distance 106 and uses /x060.
        int closest = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < screenSizes.length; i += 2) {
            int w = screenSizes[i];
            int h = screenSizes[i + 1];
            int distance = Math.abs(screenWidth - w) + Math.abs(screenHeight - h);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = i >> 1;
            }
        }
        switch (closest) {
            case 0:
                return "/x100";
            case 1:
            case 2:
                return "/x075";
            case 3:
            case 4:
                return "/x060";
            case 5:
                return "/x0375";
            case 6:
                return "/x025";
            default:
                return null;
        }
    }

    static String sizeSuffix() {
        if (screenWidth <= 500) {
            return "/05";
        } else if (screenWidth <= 860) {
            return "/075";
        } else {
            return "/1";
        }
    }

    /** Spawns and moves the drifting background particles. */
    static void drawSnow(Graphics g) {
        // Every 16th frame one particle spawns in the first free slot, a slot being free when x
        // and y are both 0.
        if ((frameCounter & 0xf) == 0) {
            int spawnX = Utils.randomInRange(0, screenWidth);
            int spawnY = Utils.randomInRange(0, screenHeight);
            int dx = Utils.randomInRange(-384, 384);
            int dy = Utils.randomInRange(-384, 384);
            short[] particles = particleData;
            for (int i = 0; i < particles.length; i += 4) {
                if (particles[i] == 0 && particles[i + 1] == 0) {
                    // Positions are kept in 1/16 pixel and fit a short for coordinates up to 2047.
                    particles[i] = (short) (spawnX << 4);
                    particles[i + 1] = (short) (spawnY << 4);
                    int length;
                    // The random direction is scaled to length 10: dx 300 and dy 400 give length
                    // 500 and velocity 6, 8, about half a pixel a frame.
                    if ((length = Utils.isqrt(dx * dx + dy * dy)) == 0) {
                        length++;
                    }
                    particles[i + 2] = (short) (dx * 10 / length);
                    particles[i + 3] = (short) (dy * 10 / length);
                    break;
                }
            }
        }
        short[] particles = particleData;
        // Particles within a 32nd of the smaller side of an edge are nudged back, then jittered by
        // random bits and clamped to plus or minus 40.
        int margin = Math.min(screenWidth, screenHeight) >> 5;
        int maxX = screenWidth - margin;
        int maxY = screenHeight - margin;
        int frame = 0;
        for (int i = 0; i < particles.length; i += 4) {
            if (particles[i] != 0 || particles[i + 1] != 0) {
                snowSprites.draw(g, frame, particles[i] >> 4, particles[i + 1] >> 4, 0, 3);
                frame++;
                if (frame >= snowSprites.groupRanges.length >> 1) {
                    frame = 0;
                }
                particles[i] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                int px = particles[i] >> 4;
                int py = particles[i + 1] >> 4;
                if (px < margin) {
                    particles[i + 2]++;
                }
                if (py < margin) {
                    particles[i + 3]++;
                }
                if (px > maxX) {
                    particles[i + 2]--;
                }
                if (py > maxY) {
                    particles[i + 3]--;
                }
                int random = Utils.nextNonNegativeInt();
                if ((random & 0x201) != 0) {
                    particles[i + 2]++;
                }
                if ((random & 0x402) != 0) {
                    particles[i + 2]--;
                }
                if ((random & 0x804) != 0) {
                    particles[i + 3]++;
                }
                if ((random & 0x30) != 0) {
                    particles[i + 3]--;
                }
                particles[i + 2] = (short) Utils.clamp(particles[i + 2], -40, 40);
                particles[i + 3] = (short) Utils.clamp(particles[i + 3], -40, 40);
            }
        }
        // Snow asks for a repaint every frame while it is drawn.
        dirtyCount = 1;
    }

    static int awardThreshold(int index) {
        return awardParams[index + index];
    }

    static int awardCount(int index) {
        return awardParams[index + index + 1];
    }

    /** Reads up to two numbers from each of the localized keys d0 .. d40. */
    private static void loadAwardParams() {
        awardParams = new int[82];
        for (int index = 0; index < 41; index++) {
            String text = Utils.localize("d" + index);
            int length = text.length();
            int written = 0;
            int searchPos = 0;
            // The first two digit runs of each text are taken: in 90 s, 2 times gives 90 and 2;
            // missing numbers stay 0.
            while (written < 2) {
                int start = Utils.indexOfDigit(text, searchPos, length);
                if (start < 0) {
                    break;
                }
                int digits = Utils.digitRunLength(text, start, length);
                awardParams[index + index + written] = Utils.parseIntRange(text, start, start + digits);
                searchPos = start + digits;
                written++;
            }
        }
        for (int index = 0; index < 41; index++) {
            new StringBuffer().append("awardParam ").append(index).append(" ").append(awardParams[index + index])
                    .append(" ").append(awardParams[index + index + 1]).toString();
        }
    }

    /** Grants an award once and queues its popup; having awards 1 to 39 grants award 40. */
    static void giveAward(int award) {
        new StringBuffer().append("giveAward ").append(award).toString();
        // Each award is granted once; the flags are merged into the stored achievement flags, the
        // award queued for its notice, and award 40 follows once 1 to 39 are all held.
        if (RaceGame.instance.awards[award]) {
            return;
        }
        RaceGame.instance.awards[award] = true;
        byte[] flags = RaceGame.instance.getAchievementFlags();
        for (int i = 0; i < flags.length; i++) {
            if (RaceGame.instance.awards[i]) {
                flags[award] = 1;
            }
        }
        RaceGame.instance.mergeAchievementFlags(flags);
        awardQueue.push(award);
        newAwardFlag = true;
        for (int i = 1; i < 40; i++) {
            if (!RaceGame.instance.awards[i]) {
                return;
            }
        }
        giveAward(40);
        newAwardFlag = true;
    }

    static void markRanked() {
        int levelIndex = levelIndexOf(RaceGame.instance.saveSlot);
        RaceGame.instance.ranked[levelIndex] = true;
        // Award 16 once the number of ranked levels reaches the second number of d16.
        if (Utils.countTrue(RaceGame.instance.ranked) >= awardCount(16)) {
            giveAward(16);
        }
    }

    /** Opens the popup for the next queued award. */
    private static void checkNewAward() {
        if (awardPopup != null) {
            return;
        }
        String label;
        // After a completed level with new awards and an empty queue, a generic notice opens and
        // waits for the player, its text losing the last character; otherwise each queued award
        // gets its own notice.
        if (newAwardFlag && levelCompleted && awardQueue.count == 0) {
            label = Utils.localize("newAward").substring(0, Utils.localize("newAward").length() - 1);
            awardPending = true;
        } else {
            if (awardQueue.count == 0) {
                return;
            }
            int award = awardQueue.pop();
            label = Utils.localize("newAwardShort") + " " + Utils.localize("aw" + award);
        }
        MenuItem item = new MenuItem(iconSprites, 1, fontTitle, label, 0);
        (awardPopup = new MenuView(new MenuItem[]{item})).layout();
        // The notice starts below the bottom edge and slides in while painting.
        awardPopup.originY = screenHeight;
        awardTimer = 0;
    }

    private static void initPanel() {
        if (topPanelSprites == null) {
            // The panel is scaled to the width clamped to 480 through 850.
            int panelWidth = Utils.clamp(screenWidth, 480, 850);
            (topPanelSprites = Sprite.load("/panel", panelWidth, 850, true)).rescale(panelWidth, 850);
            highlightPanel = new PaddedSprite(topPanelSprites.getFrameImage(1, 0), 16777215);
        }
    }

    private static void releasePanel() {
        topPanelSprites = null;
        highlightPanel = null;
    }

    static int getPanelHeight() {
        return topPanelSprites.getHeight(1);
    }

    /** Draws the top panel with the back button, the score and the clock. */
    static void drawTopBar(Graphics g, boolean full) {
        int panelHeight = topPanelSprites.getHeight(0);
        int padding = panelHeight / 10;
        if (full) {
            topPanelSprites.drawTiled(g, 0, 0, 0, screenWidth, panelHeight, 0);
        } else {
            // The short form shows only the lowest quarter: an 80-pixel panel is drawn from y -60.
            topPanelSprites.drawTiled(g, 0, 0, (panelHeight >> 2) - panelHeight, screenWidth, panelHeight, 0);
        }
        // Panel frame 1 is the back button: a tap queues 64 with the same 15-tick delay as a soft
        // button.
        if (topPanelSprites.draw(g, 1, 0, 0, 0, 0) && clickReady) {
            clickReady = false;
            dirtyCount = 1;
            if (currentState == 2) {
                playSound("touch");
            }
            Effect.setPixels(Effect.FADEOUT, highlightPanel.pixels, 0 - highlightPanel.padding, 0 - highlightPanel.padding,
                    highlightPanel.paddedWidth, highlightPanel.paddedHeight, 0, 0);
            pendingInput = 64;
            inputDelay = 15;
        }
        // The score box is 25 digit widths, centered; the clock box is 2.5 panel heights wide at
        // the right, so 80 gives 200.
        int scoreWidth = fontDigits.measure("0") * 25;
        int clockWidth = (panelHeight << 1) + (panelHeight >> 1);
        if (full) {
            int scoreX = screenWidth - scoreWidth >> 1;
            GameScreen.drawPanel(g, scoreX, 0, topPanelSprites, 9, scoreWidth, 0);
            if (scoreText != null) {
                fontDigits.shiftOffsets(padding);
                fontDigits.drawString(g, scoreText, scoreX + scoreWidth - topPanelSprites.getWidth(11),
                        0 + (panelHeight >> 1), 10);
                fontDigits.shiftOffsets(-padding);
            }
        }
        int clockX = screenWidth - clockWidth;
        int centerX = clockX + (clockWidth >> 1);
        int centerY = 0 + (panelHeight >> 1);
        g.setClip(clockX, 0, clockWidth, panelHeight);
        topPanelSprites.draw(g, 28, centerX, centerY, 0, 3);
        // The countdown text shows while the timer's elapsed time is still negative.
        if (timer.text != null && timer.getElapsedMillis() < 0) {
            fontDigitsBig.shiftOffsets(padding);
            fontDigitsBig.drawString(g, timer.text, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            fontDigitsBig.shiftOffsets(-padding);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GameScreen.drawPanel(g, clockX, 0, topPanelSprites, 15, clockWidth, 0);
    }

    /** Reads a UTF string, or a CR LF terminated byte line when utf is false. */
    private static String readLine(DataInputStream stream, boolean utf) throws IOException {
        // readUTF throws EOFException at the end of the stream; loadTranslation catches it.
        if (utf) {
            return stream.readUTF();
        }
        StringBuffer buffer = new StringBuffer();
        try {
            byte value;
            // Line mode reads bytes up to CR and skips the byte after it; the end of the stream
            // ends the line quietly, and an empty result is null.
            while ((value = stream.readByte()) != 13) {
                buffer.append((char) value);
            }
            stream.readByte();
        } catch (Exception e) {
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }

    /** Loads "key: value" lines; with a language only the keys ending in _language are taken, without the suffix. */
    private static void loadTranslation(String path, boolean append, String lang) throws IOException {
        InputStream input = Main.openResource(path);
        DataInputStream stream = new DataInputStream(input);
        String suffix = null;
        // The marker is compared by reference, so only translationMarker itself selects the marker
        // mode.
        if (lang != null && lang != translationMarker) {
            suffix = "_" + lang;
        }
        try {
            String line;
            while ((line = readLine(stream, true)) != null) {
                int colon = line.indexOf(":");
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                // The value starts two characters after the colon, skipping the separating space:
                // title: Game gives Game.
                String value = line.substring(colon + 2, line.length());
                if (lang != null && lang != translationMarker) {
                    // Language mode keeps only keys ending in the language suffix and stores them
                    // without it: with lang de, title_de replaces title; other keys are skipped.
                    if (key.endsWith(suffix)) {
                        Utils.strings.put(key.substring(0, key.length() - (lang.length() + 1)), value);
                    }
                    continue;
                }
                // Marker mode loads all keys up to the first one starting with ABOUT.
                if (lang == translationMarker && key.startsWith(aboutMarker)) {
                    break;
                }
                Utils.strings.put(key, value);
            }
        } catch (EOFException e) {
        } finally {
            stream.close();
        }
        System.gc();
    }

    private static boolean openUrl(String url) {
        boolean opened = false;
        Utils.collectGarbage();
        try {
            // platformRequest returns true when the platform needs the application to exit before
            // handling the request; on false the call waits one second, and a failure gives false.
            if (!(opened = Main.instance.platformRequest(url))) {
                Utils.sleep(1000L);
            }
        } catch (Exception e) {
        }
        return opened;
    }

    private static boolean hasAdBanner() {
        return adBanner != null && currentState == 1;
    }

    private static boolean adBannerShowing() {
        return hasAdBanner() && adBanner.isShowing();
    }

    /** Forwards a pointer event (0, 1 or 2) to the ad banner; true while the banner is showing. */
    public static boolean handleAdPointer(int type, int x, int y) {
        if (!hasAdBanner()) {
            return false;
        }
        switch (type) {
            case 0:
                adBanner.pointerPressed(x, y);
                break;
            case 1:
                adBanner.pointerReleased(x, y);
                break;
            case 2:
                adBanner.pointerDragged(x, y);
                break;
            default:
                break;
        }
        return adBanner.isShowing();
    }

    public static final byte[] readAll(DataInputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        // Reads until the end of the stream in 4 KB chunks.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** With FRPY set succeeds with an 80% chance; otherwise applies a bought unlock. */
    static boolean checkPromoReward() {
        // With FRPY set, waits half a second and succeeds when a draw from Utils.randomInRange(0,
        // 100) is below 80.
        if (Utils.localizeInt("FRPY", 0) > 0) {
            Utils.sleep(500L);
            if (Utils.randomInRange(0, 100) < 80) {
                return true;
            }
            return false;
        }
        // Otherwise payment option 0 is tried; success unlocks all minigame bits and saves, and
        // both outcomes return false after opening the minigames menu.
        if (RaceGame.isPaymentOptionAvailable(0)) {
            if (!RaceGame.instance.sendPayment(0)) {
                setState(27);
                return false;
            }
            MiniGamesMenu.keyMask = 63;
            Main.loaded = false;
            BackgroundLoader.markIdle();
            RaceGame.instance.persist();
            setState(27);
        }
        return false;
    }
}
