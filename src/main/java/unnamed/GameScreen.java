package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The campaign level. A location is a scene of tagged objects (SpriteInfo) read from "/loc/<n>"
 * and drawn from the sprite pack "/loc/<n>_", whose group 0 is the background and group i + 1
 * object i. The player taps the vitamins and the objects the task slots ask for. The counters of
 * the whole level are static; the scene, its tasks and the inventory belong to the instance.
 */
final class GameScreen {
    /** Play time without a tap after which the janitor comes, in milliseconds. */
    private static final int JANITOR_MILLIS = 30000;
    /** Points for each object found. */
    private static final int OBJECT_POINTS = 100;

    /** Set when the level's time ran out; the level then can only restart or be left. */
    static boolean failed;
    /** The level's vitamin target. */
    static int vitaminTarget;
    static String scoreText = "0";
    static String vitaminText = "0";
    static Stopwatch playTimer = new Stopwatch();
    /** Counts up from minus the level's limit; time is out when it reaches 0. */
    static Stopwatch timeLeftTimer = new Stopwatch();
    static boolean hasTimeLimit;
    /** Times the janitor came because the player was idle. */
    static int janitorCount;
    /** Taps that hit neither a vitamin nor an asked-for object. */
    static int clicksCount;
    /** One bit per tutorial already shown. */
    static int shownTutorials;
    private static int score;
    private static int vitamins;

    // The sequence line's fields (GameController.loadCurrentLevel). No caller implies a rule for
    // difficulty: it is kept, not used.
    int difficulty;
    int taskSlots;
    int randomCount;
    String collectTag;
    int timeLimitLevel;
    int extraTime;
    String statusText;
    boolean flashlightOn;
    boolean idleDisabled;
    boolean noTint;
    String hintText;
    int locationIndex = -1;
    /** Set when the game state was loaded: the tasks were restored and the story was seen. */
    boolean stateLoaded;

    private Sprite art;
    private SpriteInfo[] objects;
    /** Object indexes the tasks of this line ask for. */
    private int[] tasks;
    /** The open tasks shown in the task slots. */
    private int[] slots = new int[0];
    private int slotCount;
    private int openCount;
    /** Item numbers, from objects tagged "I<n>". */
    private int[] inventory;
    private int vitaminLocation = -1;
    private short[] vitaminX;
    private short[] vitaminY;
    private boolean[] vitaminTaken;
    private int lastTapMillis;
    private String message;
    private MenuView pauseMenu;

    /** Marks a tutorial as shown; true only the first time. */
    static boolean markTutorialOnce(int tutorial) {
        // An int shift uses only the low five bits, so tutorial must be 0 to 31; 32 would share
        // tutorial 0's bit.
        if ((shownTutorials & 1 << tutorial) != 0) {
            return false;
        }
        shownTutorials |= 1 << tutorial;
        return true;
    }

    /** Clears the counters of a level at its "E" line. */
    static void resetGameState() {
        // failed, hasTimeLimit, timeLeftTimer, vitaminTarget and shownTutorials are not touched
        // here.
        score = 0;
        vitamins = 0;
        scoreText = "0";
        vitaminText = "0";
        janitorCount = 0;
        clicksCount = 0;
        playTimer.start(0);
    }

    /**
     * Draws a one-row panel width wide: frame first is the left end, first + 1 the middle
     * (tiled), first + 2 the right end.
     */
    static void drawPanel(Graphics g, int x, int y, Sprite panel, int first, int width, int frame) {
        int left = panel.getWidth(first);
        int right = panel.getWidth(first + 2);
        // The tiled middle is drawn first and the ends over it; the right end is anchored at x +
        // width.
        panel.drawTiled(g, first + 1, x + left, y, width - left - right, panel.getHeight(first + 1), frame);
        panel.draw(g, first, x, y, frame, Graphics.LEFT | Graphics.TOP);
        panel.draw(g, first + 2, x + width, y, frame, Graphics.RIGHT | Graphics.TOP);
    }

    /** Turns every transparent pixel next to an opaque one into the opaque colour. */
    static void addOutline(int[] pixels, int width, int height, int color) {
        // Testing a copy keeps outline pixels set in this pass from counting as opaque, which
        // would grow the outline across the image.
        int[] source = new int[pixels.length];
        System.arraycopy(pixels, 0, source, 0, pixels.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // The unsigned shift gives alpha 0..255; any nonzero alpha counts as opaque.
                if (source[i] >>> 24 != 0) {
                    continue;
                }
                // The x bounds keep the left and right tests from wrapping into the neighbouring
                // row.
                if (x > 0 && source[i - 1] >>> 24 != 0 || x < width - 1 && source[i + 1] >>> 24 != 0
                        || y > 0 && source[i - width] >>> 24 != 0 || y < height - 1 && source[i + width] >>> 24 != 0) {
                    // Alpha bits in color are ORed into the forced 0xFF.
                    pixels[i] = 0xFF000000 | color;
                }
            }
        }
    }

    /** Shows a line of text over the task bar until the next tap; null shows nothing. */
    void showMessage(String text) {
        message = text;
        GameController.markDirty();
    }

    /**
     * Loads the location's objects, unless it is the one already loaded: its objects keep their
     * states from one sequence line to the next. Its art is tinted unless noTint. Each line starts
     * with no tasks picked.
     */
    void loadLocation(int location) {
        // Reloading the same location would reset the states of its objects, so it is skipped.
        if (objects == null || location != locationIndex) {
            String[] lines = Utils.readStringArray("/loc/" + location);
            art = Sprite.load("/loc/" + location + "_", noTint ? null : ColorFilter.midTint, true, 0, 0, false);
            objects = new SpriteInfo[lines.length];
            // A record is "tag<TAB>name<TAB>x<TAB>y<TAB>flags"; x and y are per mille of the play
            // area, flags 'h' hidden and 'l' locked at start.
            for (int i = 0; i < lines.length; i++) {
                String[] fields = Utils.split(lines[i], '\t');
                SpriteInfo o = new SpriteInfo();
                o.tag = fields[0];
                o.name = fields[1];
                o.originX = (short) Utils.parseIntOrZero(fields[2]);
                o.originY = (short) Utils.parseIntOrZero(fields[3]);
                // A null flags field leaves the object shown and open.
                o.visible = fields[4] == null || fields[4].indexOf('h') < 0;
                o.active = fields[4] == null || fields[4].indexOf('l') < 0;
                o.owner = art;
                // Group 0 of the pack is the background, so object i draws group i + 1.
                o.kind = (byte) (i + 1);
                objects[i] = o;
            }
            locationIndex = location;
        }
        // Until refreshTasks or fillTaskSlots picks tasks, there are no slots and openCount stays
        // 0.
        tasks = null;
        stateLoaded = false;
        pauseMenu = null;
        message = null;
        // Idle time counts from the start of the line, in play time.
        lastTapMillis = playTimer.getElapsedMillis();
        // A line with a time-limit level (one task slot) runs on a clock of its own of
        // timeLimitLevel + extraTime seconds, which ends with the line.
        if (timeLimitLevel > 0) {
            hasTimeLimit = true;
            // timeLimitLevel 20 with extraTime 5 starts at -25999 ms; update ends the line when
            // this reaches 0.
            timeLeftTimer.start(-(timeLimitLevel + extraTime) * 1000 - 999);
        }
        refreshTaskFlags();
    }

    /** Places the level's vitamins at random spots of the current location. */
    void placeVitamins(int count) {
        vitaminLocation = locationIndex;
        vitaminX = new short[count];
        vitaminY = new short[count];
        vitaminTaken = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Per mille, so each vitamin stays about 5% inside each edge of the play area.
            vitaminX[i] = (short) Utils.randomInRange(50, 950);
            vitaminY[i] = (short) Utils.randomInRange(50, 950);
        }
        GameController.levelTimeStart = System.currentTimeMillis();
    }

    /** Level 0: the tasks are the first matching objects in the location's order. */
    void refreshTasks() {
        // After a load, tasks holds the saved ones, and picking again would replace them.
        if (!stateLoaded) {
            pickTasks(false);
        }
        refreshTaskFlags();
    }

    /** The tasks are matching objects picked at random. */
    void fillTaskSlots() {
        if (!stateLoaded) {
            pickTasks(true);
        }
        refreshTaskFlags();
    }

    /** Picks randomCount (0: all) of the objects not yet found whose tag starts with collectTag. */
    private void pickTasks(boolean random) {
        int[] found = new int[objects.length];
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            SpriteInfo o = objects[i];
            // A null collectTag matches nothing; objects already found are never picked again.
            if (!o.dead && collectTag != null && o.tag != null && o.tag.startsWith(collectTag)) {
                found[count++] = i;
            }
        }
        if (random) {
            // The shuffle comes before the cut below, so the tasks are a random subset.
            Utils.shuffleRange(found, 0, count);
        }
        // randomCount 3 of 5 matches keeps the first 3; 0, or 5 or more, keeps all 5.
        if (randomCount > 0 && randomCount < count) {
            count = randomCount;
        }
        tasks = Utils.resizeInts(found, count);
    }

    /** Works out the open tasks (shown, not found, not locked) and fills the slots with them. */
    void refreshTaskFlags() {
        openCount = 0;
        slotCount = 0;
        if (tasks == null) {
            return;
        }
        // slots only grows; entries from slotCount on are stale.
        if (slots.length < tasks.length) {
            slots = new int[tasks.length];
        }
        for (int i = 0; i < tasks.length; i++) {
            SpriteInfo o = objects[tasks[i]];
            if (o.visible && !o.dead && o.active) {
                openCount++;
                // taskSlots of 0 or less shows every open task. openCount counts open tasks beyond
                // the slots too, so the line does not end while any is left.
                if (taskSlots <= 0 || slotCount < taskSlots) {
                    slots[slotCount++] = tasks[i];
                }
            }
        }
    }

    void setTaggedVisible(char tag, boolean visible) {
        for (int i = 0; i < objects.length; i++) {
            // Only the first character of the tag is compared.
            if (objects[i].tag != null && objects[i].tag.charAt(0) == tag) {
                objects[i].visible = visible;
            }
        }
    }

    /** Index of the object with this tag, or -1. */
    int findObjectByTag(String tag) {
        for (int i = 0; i < objects.length; i++) {
            // Objects with a null tag never match; tag itself must not be null.
            if (tag.equals(objects[i].tag)) {
                return i;
            }
        }
        return -1;
    }

    void setObjectVisible(int index, boolean visible) {
        objects[index].visible = visible;
    }

    /** Sets an object's lock: false opens it. */
    void setObjectLocked(int index, boolean locked) {
        objects[index].active = !locked;
    }

    void removeInventoryItem(int item) {
        if (inventory == null) {
            return;
        }
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == item) {
                // Only the first copy of item is removed; an item not held leaves the inventory
                // unchanged.
                int[] rest = new int[inventory.length - 1];
                System.arraycopy(inventory, 0, rest, 0, i);
                System.arraycopy(inventory, i + 1, rest, i, rest.length - i);
                inventory = rest;
                return;
            }
        }
    }

    private void addInventoryItem(int item) {
        int size = inventory == null ? 0 : inventory.length;
        // Duplicates are kept; each find adds one entry.
        inventory = Utils.resizeInts(inventory == null ? new int[0] : inventory, size + 1);
        inventory[size] = item;
    }

    /**
     * Opens the pause menu: resume, restart, leave to the menu, help. After a time-out, no
     * resume. The result table is left only by its own key.
     */
    void openPauseMenu() {
        if (pauseMenu != null || GameController.levelCompleted) {
            return;
        }
        String[] labels = Utils.localizedLines("pauseMenu");
        // After a time-out the first label, resume, is dropped; the labels are expected in the
        // order the switch in update reads them.
        int first = failed ? 1 : 0;
        MenuItem[] items = new MenuItem[labels.length - first];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem(null, -1, GameController.fontNormal, labels[first + i], GameController.lineSpacing);
        }
        (pauseMenu = new MenuView(items)).itemSpacing = 1;
        pauseMenu.layout();
        GameController.markDirty();
    }

    /** False while the pause menu is open. */
    boolean isPlaying() {
        return pauseMenu == null;
    }

    /** True while taps go to the scene: no menu, overlay, result table or time-out. */
    private boolean accepting() {
        return pauseMenu == null && !failed && !GameController.levelCompleted && !GameController.questionPending;
    }

    void update() {
        if (pauseMenu != null) {
            int choice = pauseMenu.update();
            // -2 closes the menu the same way resume does.
            if (choice == -2) {
                pauseMenu = null;
                GameController.markDirty();
            } else if (choice >= 0) {
                pauseMenu = null;
                GameController.markDirty();
                // the rows are 0 resume, 1 restart, 2 leave to the menu, 3 help (44, whose back
                // returns here); after a time-out, resume is left out
                switch (failed ? choice + 1 : choice) {
                    case 1:
                        GameController.setState(18);
                        break;
                    case 2:
                        // The game is saved before going to the menu state.
                        GameController.saveAll();
                        GameController.setState(100);
                        break;
                    case 3:
                        GameController.setState(44);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // No clocks, idle check or tasks are updated while the result table or a question is up.
        if (GameController.levelCompleted || GameController.questionPending) {
            return;
        }
        if (failed) {
            // A time-out does nothing else here. The menu is reopened every update, so closing it
            // only brings it back, and it has no resume.
            openPauseMenu();
            return;
        }
        long now = System.currentTimeMillis();
        boolean redraw = playTimer.update(now);
        if (hasTimeLimit) {
            redraw |= timeLeftTimer.update(now);
            if (timeLeftTimer.getElapsedMillis() >= 0) {
                failed = true;
                // The message goes on to state 18, the same state restart uses.
                GameController.showMessage(Utils.localize("timeOver"), 18);
                return;
            }
        }
        if (redraw) {
            GameController.markDirty();
        }
        if (GameController.inputKeys == 64) {
            openPauseMenu();
            return;
        }
        // The reset below spaces janitor visits at least 30 s apart while the player stays idle.
        if (!idleDisabled && playTimer.getElapsedMillis() - lastTapMillis > JANITOR_MILLIS) {
            janitorCount++;
            lastTapMillis = playTimer.getElapsedMillis();
            showMessage(Utils.localize("janitor"));
        }
        // setObjectVisible and setObjectLocked do not refresh the slots; this call picks up their
        // changes every update.
        refreshTaskFlags();
        if (openCount == 0) {
            // A line's own clock ends with it: hasTimeLimit is cleared when this line had a time
            // limit.
            hasTimeLimit &= timeLimitLevel == 0;
            GameController.nextLevel();
        }
    }

    private int playTop() {
        return GameController.fontNormal.lineHeight + 4;
    }

    private int playHeight() {
        // The task bar is at least two text lines high, or a button's height if that is more.
        int bar = Math.max(GameController.getButtonHeight(), GameController.fontNormal.lineHeight << 1);
        return GameController.screenHeight - bar - playTop();
    }

    /**
     * Draws the scene with its top bar and task bar, and takes the scene's taps: a vitamin, an
     * object a slot asks for, or a miss.
     */
    void render(Graphics g) {
        int w = GameController.screenWidth;
        int top = playTop();
        int h = playHeight();
        g.setClip(0, 0, w, GameController.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, w, GameController.screenHeight);
        art.drawTiled(g, 0, 0, top, w, h, 0);
        int hit = -1;
        for (int i = 0; i < objects.length; i++) {
            SpriteInfo o = objects[i];
            // draw's true result is taken as the hit; a later object overrides an earlier one, so
            // the one drawn on top wins.
            if (o.visible && !o.dead && o.owner.draw(g, o.kind, o.originX * w / 1000, top + o.originY * h / 1000,
                    GameController.frameCounter, Graphics.HCENTER | Graphics.VCENTER)) {
                hit = i;
            }
        }
        int vitaminHit = -1;
        // Vitamins show only in the location they were placed in.
        if (vitaminX != null && vitaminLocation == locationIndex) {
            for (int i = 0; i < vitaminX.length; i++) {
                if (!vitaminTaken[i] && GameController.iconSprites.draw(g, 3, vitaminX[i] * w / 1000, top + vitaminY[i] * h / 1000, 0, Graphics.HCENTER | Graphics.VCENTER)) {
                    vitaminHit = i;
                }
            }
        }
        if (flashlightOn) {
            // Only a square around the last touch stays lit.
            int r = h >> 2;
            int x = GameCanvas.pointerX - r;
            int y = GameCanvas.pointerY - r;
            g.setColor(0);
            // The four rects frame the square, with sizes clamped at 0. drawBars comes after and
            // paints over any part that strays into the bars.
            g.fillRect(0, top, w, Math.max(0, y - top));
            g.fillRect(0, y + r + r, w, Math.max(0, top + h - y - r - r));
            g.fillRect(0, y, Math.max(0, x), r + r);
            g.fillRect(x + r + r, y, Math.max(0, w - x - r - r), r + r);
        }
        drawBars(g, top, top + h);
        // clickReady is cleared so one tap acts once; taps on the bars are left for the buttons.
        if (GameController.clickReady && accepting() && GameCanvas.pointerY >= top && GameCanvas.pointerY < top + h) {
            GameController.clickReady = false;
            lastTapMillis = playTimer.getElapsedMillis();
            message = null;
            // A vitamin is taken before any object under it.
            if (vitaminHit >= 0) {
                vitaminTaken[vitaminHit] = true;
                vitaminText = Integer.toString(++vitamins);
                GameController.playSound("touch");
            } else if (hit >= 0 && inSlots(hit)) {
                objects[hit].dead = true;
                score += OBJECT_POINTS;
                scoreText = Integer.toString(score);
                String tag = objects[hit].tag;
                if (tag.charAt(0) == 'I') {
                    // A tag "I7" adds item 7.
                    addInventoryItem(Utils.parseIntRange(tag, 1, tag.length()));
                }
                GameController.playSound("touch");
                refreshTaskFlags();
            } else {
                clicksCount++;
            }
            // Each find is saved at once: a change of location reads the inventory back from it.
            if (vitaminHit >= 0 || hit >= 0 && objects[hit].dead) {
                GameController.saveAll();
            }
            GameController.markDirty();
        }
    }

    private boolean inSlots(int object) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] == object) {
                return true;
            }
        }
        return false;
    }

    /** The top bar (score, vitamins of the target, inventory, clock) and the task slots below. */
    private void drawBars(Graphics g, int top, int barTop) {
        Font2 font = GameController.fontNormal;
        int w = GameController.screenWidth;
        int barHeight = GameController.screenHeight - barTop;
        g.setColor(0x303030);
        g.fillRect(0, 0, w, top);
        g.fillRect(0, barTop, w, barHeight);
        int y = top >> 1;
        int x = 2;
        GameController.iconSprites.draw(g, 1, x, y, 0, Graphics.LEFT | Graphics.VCENTER);
        x += GameController.iconSprites.getWidth(1) + 2;
        x += font.drawString(g, scoreText, x, y, Graphics.LEFT | Graphics.VCENTER) + 8;
        GameController.iconSprites.draw(g, 3, x, y, 0, Graphics.LEFT | Graphics.VCENTER);
        x += GameController.iconSprites.getWidth(3) + 2;
        x += font.drawString(g, vitaminText + "/" + vitaminTarget, x, y, Graphics.LEFT | Graphics.VCENTER) + 8;
        if (inventory != null) {
            for (int i = 0; i < inventory.length; i++) {
                x += font.drawString(g, Utils.localize("item" + inventory[i]), x, y, Graphics.LEFT | Graphics.VCENTER) + 8;
            }
        }
        // A timed line shows the time left, otherwise the play time.
        String clock = (hasTimeLimit ? timeLeftTimer : playTimer).toString();
        font.drawString(g, clock, w - 2, y, Graphics.RIGHT | Graphics.VCENTER);
        GameController.iconSprites.draw(g, 0, w - 4 - font.measure(clock), y, 0, Graphics.RIGHT | Graphics.VCENTER);
        // Each slot shows the object's picture and name.
        if (slotCount > 0) {
            int side = barHeight;
            // Squares of the bar's height stay free at both ends: width 240 and bar 40 give 3
            // slots 53 pixels each.
            int slotWidth = (w - side - side) / slotCount;
            int slotY = barTop + (barHeight >> 1);
            for (int i = 0; i < slotCount; i++) {
                SpriteInfo o = objects[slots[i]];
                int slotX = side + slotWidth * i + 2;
                o.owner.draw(g, o.kind, slotX, slotY, 0, Graphics.LEFT | Graphics.VCENTER);
                // A name with no localized text is shown as it is.
                font.drawString(g, Utils.localizeWithDefault(o.name, o.name), slotX + o.owner.getWidth(o.kind) + 2,
                        slotY, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /** Draws what lies over the result table and story: the message, the pause button and menu. */
    void drawOverlay(Graphics g) {
        if (message != null) {
            GameController.fontNormal.drawString(g, message, GameController.screenWidth >> 1, playTop() + playHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (accepting()) {
            GameController.drawButtons(g, -1, 2);
        }
        if (pauseMenu != null) {
            GameController.drawBubbleMenu(g, pauseMenu, false);
        }
    }

    void saveInventory(DataOutputStream out) throws IOException {
        Utils.writeInts(out, inventory);
    }

    void loadInventory(DataInputStream in) throws IOException {
        inventory = Utils.readInts(in);
    }

    /** Per object one byte: 1 shown, 2 found, 4 locked. */
    void saveObjectStates(DataOutputStream out) throws IOException {
        // The count is written as a short; more than 32767 objects would not read back.
        out.writeShort(objects.length);
        for (int i = 0; i < objects.length; i++) {
            SpriteInfo o = objects[i];
            // The lock is stored inverted, so a 0 bit means open.
            out.writeByte((o.visible ? 1 : 0) | (o.dead ? 2 : 0) | (o.active ? 0 : 4));
        }
    }

    void loadObjectStates(DataInputStream in) throws IOException {
        // States apply by index, so the same location must be loaded first, with at least count
        // objects; objects past count keep their state.
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // readByte is signed, but only the low three bits are tested.
            int flags = in.readByte();
            SpriteInfo o = objects[i];
            o.visible = (flags & 1) != 0;
            o.dead = (flags & 2) != 0;
            o.active = (flags & 4) == 0;
        }
    }

    /** The level's counters and clocks, this line's tasks and the level's vitamins. */
    void save(DataOutputStream out) throws IOException {
        // The fields must be read in this same order by load.
        out.writeInt(score);
        out.writeInt(vitamins);
        out.writeInt(playTimer.getElapsedMillis());
        out.writeBoolean(hasTimeLimit);
        out.writeInt(timeLeftTimer.getElapsedMillis());
        out.writeInt(vitaminTarget);
        out.writeInt(janitorCount);
        out.writeInt(clicksCount);
        Utils.writeInts(out, tasks);
        out.writeInt(vitaminLocation);
        Utils.writeShorts(out, vitaminX);
        Utils.writeShorts(out, vitaminY);
        Utils.writeBooleans(out, vitaminTaken);
    }

    void load(DataInputStream in) throws IOException {
        score = in.readInt();
        scoreText = Integer.toString(score);
        vitamins = in.readInt();
        vitaminText = Integer.toString(vitamins);
        playTimer.start(in.readInt());
        hasTimeLimit = in.readBoolean();
        timeLeftTimer.start(in.readInt());
        vitaminTarget = in.readInt();
        janitorCount = in.readInt();
        clicksCount = in.readInt();
        tasks = Utils.readInts(in);
        vitaminLocation = in.readInt();
        vitaminX = Utils.readShorts(in);
        vitaminY = Utils.readShorts(in);
        vitaminTaken = Utils.readBooleans(in);
        // Idle time counts from the load.
        lastTapMillis = playTimer.getElapsedMillis();
        // loadLocation clears stateLoaded and tasks, so load has to run after it for the saved
        // tasks to survive.
        stateLoaded = true;
    }
}
