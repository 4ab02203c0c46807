/*
 * Runs a match-three minigame: startLevel sets the countdown, score target, grid orientation,
 * sprites and a random board with at least one legal swap. update then handles keys, timers and
 * end states, while paint handles touch, draws the board and advances the swap, clear, drop and
 * hint animations. The two share the tiles array and the index, timer and flag fields, many of
 * which use -1 for idle. processMatches scores runs, lowers the remaining score and starts the
 * clear; once dropped tiles settle, paint calls it again so cascades score too. startLevel must
 * run before update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class Match3Board {
    /**
     * Canvas size in pixels, read from the game canvas; paint centres the board in it, while the
     * GameController sizes pick the orientation and size the board layer.
     */
    private int screenWidth, screenHeight;
    /**
     * Size of one cell, taken from frame 8 of the box sprite; every tile's x and y are multiples
     * of these.
     */
    private int cellWidth, cellHeight;
    /**
     * Either 8x5 or 5x8, chosen in startLevel from the screen's aspect.
     */
    private int columns, rows;
    private int tileTypeCount;

    private Sprite tileSprites;
    private Sprite boxSprite;
    private Sprite boomSprite;
    private Sprite boomAltSprite;

    /**
     * Stored row-major, index = row * columns + col; tiles[i].x and y always hold the pixel
     * position of slot i, even after dropTiles moves Tile objects between slots.
     */
    private Tile[] tiles;
    /**
     * Index of the first tile of a swap, or -1; while set, that tile is hidden from the board
     * layer and drawn pulsing by paint, and selectedColumn and selectedRow mirror it for drags and
     * arrow keys.
     */
    private int selectedIndex;
    private int swapIndex;
    private int selectedColumn;
    private int selectedRow;
    /**
     * swapStep is -1 when idle, otherwise the frame count of the swap animation; clearTimer below
     * is -1 when idle, otherwise the frame count of the clear and drop animation.
     */
    private int swapStep;
    private int clearTimer;
    /**
     * Set when a scoring pass cleared 4 or more tiles; it adds 15 frames of jitter before the
     * burst. The three flags after it mark states that block board input.
     */
    private boolean bigMatch;
    private boolean noMoves;
    private boolean timeOver;
    private boolean solved;

    /**
     * Counts up once per update from a negative start; at 0 it sets off the hint burst, which ends
     * once it exceeds hintThreshold.
     */
    private int hintTimer;
    private int hintThreshold;
    private int cursorX, cursorY;
    private boolean cursorVisible;

    /**
     * One triple per level slot, read at slotIndex * 3: seconds allowed, number of tile types,
     * points to earn. Slot 3, for example, gives 180 s, 5 types and 4100 points.
     */
    private static int[] levelParams = {
        120, 3, 8000,
        120, 4, 3600,
        120, 4, 4700,
        180, 5, 4100,
        210, 5, 4700,
        210, 5, 5250,
        180, 6, 3800,
        180, 6, 4300,
        240, 7, 4500,
        240, 7, 5000
    };

    /**
     * Buffers handed to Utils.countRecent when checking award 25.
     */
    private long[] matchTimes = new long[20];
    private int[] matchIds = new int[20];
    private PaddedSprite scoreLabel;
    /**
     * hintCounter counts timer ticks down to the next hint; hintIndex is the tile to flash, or -1,
     * and paint resets it after drawing the label once.
     */
    private int hintCounter;
    private int hintIndex;
    /**
     * Indexed by tile type; 10 entries cover the largest type count in levelParams, which is 7.
     */
    private int[] colorCounts = new int[10];

    /**
     * Rebuilds all state for the level in MiniGamesMenu.slotIndex; the cell size comes from the
     * loaded box sprite, so the sprites must load before the grid is laid out.
     */
    final void startLevel() {
        int base = MiniGamesMenu.slotIndex * 3;
        // The countdown starts at minus the level's seconds in ms, so update declares time over
        // once elapsed time passes 0; slot 0 starts at -120000.
        GameController.timer.start(-levelParams[base] * 1000);
        GameController.secondTimer.start(0);
        tileTypeCount = levelParams[base + 1];
        // scoreText holds the points still to earn and goes down with each match.
        GameController.scoreText = Integer.toString(levelParams[base + 2]);

        int sw = GameController.screenWidth;
        int sh = GameController.screenHeight - 40;
        // Compares the screen to 1280x800 in percent; when the width fits worse the board goes
        // portrait. A 480x840 screen gives sh 800, wRatio 37 and hRatio 100, so 5 columns by 8
        // rows; 1280x800 gives 100 against 95 and keeps 8x5.
        int wRatio = sw * 100 / 1280;
        int hRatio = sh * 100 / 800;
        int resW = sw, resH = 1280;
        columns = 8;
        rows = 5;

        if (wRatio < hRatio) {
            resW = sh; resH = 800; columns = 5; rows = 8;
        }

        screenWidth = ((Displayable) Main.gameCanvas).getWidth();
        screenHeight = ((Displayable) Main.gameCanvas).getHeight();
        tileSprites = Sprite.load("/match3", resW, resH, false);
        boxSprite = Sprite.load("/match3box_new", resW, resH, false);
        boomSprite = Sprite.load("/match3boom", resW, resH, false);
        boomAltSprite = Sprite.load("/match3boom", new ColorFilter(64, 256, 0, 240, 0, 240, 256, 0), true, resW, resH, false);

        scoreLabel = new PaddedSprite();
        scoreLabel.initialize(tileSprites.getFrameImage(4, 0), 0xFFFFFF, false);

        resetHint();
        GameController.loadCommonSprites();

        cellWidth = boxSprite.getWidth(8);
        cellHeight = boxSprite.getHeight(8);

        boardLayer = new Camera(GameController.screenWidth, GameController.screenHeight);
        rebuildLayer();

        tiles = new Tile[columns * rows];
        swapIndex = -1;
        selectedIndex = -1;

        // Regenerates the whole board until some swap gives a run, which also leaves candidate
        // flags set for hints.
        do {
            for (int i = 0; i < tiles.length; i++) {
                Tile t = new Tile();
                t.type = (byte) Utils.randomInRange(0, tileTypeCount);
                t.visible = true;
                tiles[i] = t;
            }
        } while (!hasPossibleMove());

        // layout tiles in grid
        int idx = 0;
        int py = 0;
        for (int r = 0; r < rows; r++) {
            int px = 0;
            for (int c = 0; c < columns; c++) {
                tiles[idx].x = (short) px;
                tiles[idx].y = (short) py;
                px += cellWidth;
                idx++;
            }
            py += cellHeight;
        }

        // Draw positions start at the grid slots, so nothing is animated yet.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].drawX = tiles[i].x;
            tiles[i].drawY = tiles[i].y;
        }

        clearTimer = -1;
        swapStep = -1;
        cursorX = cursorY = 0;
        solved = false;
        timeOver = false;
        noMoves = false;

        resetTileStates();
        // Runs already present in the random board are scored and cleared here as if the player
        // had made them.
        processMatches();

        StringBuffer sb = new StringBuffer();
        sb.append("/minigames/match3/").append(MiniGamesMenu.slotIndex).toString();
    }

    /**
     * Puts the next hint 14 or more timer ticks away and drops any pending hint.
     */
    private void resetHint() {
        hintCounter = Utils.randomInRange(14, 16);
        hintIndex = -1;
    }

    private Camera boardLayer;

    /**
     * Called after every change to tile visibility, type or position: marks the whole board layer
     * for redraw and fills it with the backdrop colour paint also clears the screen with.
     */
    private void rebuildLayer() {
        boardLayer.invalidateAll();
        boardLayer.fillDirtyRects(0xB9CAE0);
    }

    /**
     * Ends a hint burst by showing its tiles again, then schedules the next burst 50 to 100
     * updates away and picks how long it will last.
     */
    private void resetTileStates() {
        for (int i = 0; i < tiles.length; i++) {
            Tile t = tiles[i];
            if (t.exploding) {
                t.exploding = false;
                t.visible = true;
            }
        }
        rebuildLayer();
        hintTimer = -Utils.randomInRange(50, 100);
        hintThreshold = Utils.randomInRange(25, 40);
    }

    /**
     * Toggles selection: with a tile already selected it only deselects, so callers wanting a
     * different tile call it twice. Resetting frameCounter restarts the highlight pulse.
     */
    private void clickTile(int col, int row) {
        GameController.playSound("click_eye");
        if (selectedIndex >= 0) {
            tiles[selectedIndex].visible = true;
            selectedIndex = -1;
            return;
        }
        selectedIndex = row * columns + col;
        selectedColumn = col;
        selectedRow = row;
        tiles[selectedIndex].visible = false;
        GameController.frameCounter = 0;
    }

    /**
     * Handles taps and drags only when no animation or end state is active, draws the board layer,
     * then draws and advances the swap and clear animations, so it changes game state as well as
     * drawing.
     */
    final void paint(Graphics g) {
        g.setColor(0xB9CAE0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int offsetX = (screenWidth - cellWidth * columns) >> 1;
        int offsetY = (screenHeight - cellHeight * rows) >> 1;

        // While busy, one is taken off hintTimer against the one update adds, so a burst does not
        // begin during animations or end states when both run once per frame.
        boolean busy = swapStep >= 0 || clearTimer >= 0 || noMoves || timeOver || solved;
        if (busy) {
            hintTimer--;
        }

        // handle touch
        if (!busy && GameCanvas.pressedThisFrame) {
            cursorVisible = false;
            // Division truncates toward zero, so a touch up to one cell left of or above the board
            // would give column or row 0; the touchX and touchY checks reject it.
            int col = (GameCanvas.touchX - offsetX) / cellWidth;
            int row = (GameCanvas.touchY - offsetY) / cellHeight;
            if (GameCanvas.touchX >= offsetX && GameCanvas.touchY >= offsetY && col >= 0 && col < columns && row >= 0 && row < rows) {
                int newIdx = row * columns + col;
                if (selectedIndex < 0) {
                    clickTile(col, row);
                } else if ((newIdx == selectedIndex - 1 || newIdx == selectedIndex + 1) && row == selectedRow ||
                           newIdx == selectedIndex - columns || newIdx == selectedIndex + columns) {
                    // Both tiles leave the board layer because paint draws them while they turn.
                    resetTileStates();
                    swapIndex = newIdx;
                    tiles[selectedIndex].visible = false;
                    tiles[swapIndex].visible = false;
                    swapStep = 0;
                } else if (newIdx == selectedIndex) {
                    tiles[selectedIndex].visible = true;
                    selectedIndex = -1;
                } else {
                    // A tap on a cell that is not adjacent deselects, then selects the new cell.
                    clickTile(col, row);
                    clickTile(col, row);
                }
                rebuildLayer();
            }
            // Marking busy keeps the release code below from acting in this frame.
            busy = true;
        }

        if (!busy && GameCanvas.releasedThisFrame && selectedIndex >= 0) {
            cursorVisible = false;
            // The drag is pointerX/Y minus touchX/Y; under half a cell in both axes it counts as a
            // tap, which restores the tile to the layer but keeps the selection.
            int dx = GameCanvas.pointerX - GameCanvas.touchX;
            int dy = GameCanvas.pointerY - GameCanvas.touchY;
            int threshold = cellWidth >> 1;
            if (Math.abs(dx) <= threshold && Math.abs(dy) <= threshold) {
                tiles[selectedIndex].visible = true;
                rebuildLayer();
            } else {
                int nc = selectedColumn;
                int nr = selectedRow;
                // Horizontal movement wins: with cellWidth 64 and threshold 32, a drag of dx 40,
                // dy -50 targets the right neighbour, and only one step is taken.
                if (dx > threshold) nc++;
                else if (dx < -threshold) nc--;
                else if (dy > threshold) nr++;
                else if (dy < -threshold) nr--;

                // A drag off the board edge does nothing.
                if (inBounds(nc, nr)) {
                    resetTileStates();
                    swapIndex = nr * columns + nc;
                    tiles[selectedIndex].visible = false;
                    tiles[swapIndex].visible = false;
                    swapStep = 0;
                    rebuildLayer();
                }
            }
        }

        // random hint explode
        if (hintTimer == 0) {
            // When hintTimer reaches 0, random tiles are hidden from the layer and marked
            // exploding; the same tile may be picked twice.
            int count = Utils.randomInRange(1, 5);
            while (count-- > 0) {
                Tile t = tileAt(Utils.randomInRange(0, columns), Utils.randomInRange(0, rows));
                t.exploding = true;
                t.visible = false;
            }
            rebuildLayer();
        }

        // The board frame lies under all tile drawing; pass 1 draws frame 0 of every visible tile
        // before pass 2 draws frame 1 and the type, so no tile's frame 0 covers a neighbour's
        // face.
        drawTilePass(boardLayer, offsetX, offsetY, 0);
        drawBoardFrame(boardLayer, offsetX, offsetY);
        drawTilePass(boardLayer, offsetX, offsetY, 1);
        drawTilePass(boardLayer, offsetX, offsetY, 2);
        boardLayer.paintTiles(g, 0, 0);

        // explode animation
        if (hintTimer >= 0) {
            // Each exploding tile starts 20 frames before the next; its rot is half of hintTimer
            // minus its delay, floored at 0. At hintTimer 40 the delays 30, 10 and -10 give rot 5,
            // 15 and 25.
            int delay = 30;
            for (int i = 0; i < tiles.length; i++) {
                Tile t = tiles[i];
                if (!t.exploding) continue;
                int rad = hintTimer - delay;
                if (rad < 0) rad = 0;
                delay -= 20;
                drawTile(g, t.type, offsetX + t.drawX, offsetY + t.drawY, rad >> 1, 0, 0);
            }
            // Past hintThreshold the burst ends and hintTimer turns negative again.
            if (hintTimer > hintThreshold) resetTileStates();
            GameController.markDirty();
        }

        // match clear animation
        if (clearTimer >= 0) {
            clearTimer++;
            // A big match jitters until clearTimer reaches 15 before bursting; animEnd is the last
            // burst frame, so with 8 burst frames a big match bursts at 15 to 22.
            int animStart = bigMatch ? 15 : 0;
            int animEnd = animStart + boomSprite.getFrameCount(0) - 1;

            for (int i = 0; i < tiles.length; i++) {
                Tile t = tiles[i];
                if (!t.matched) continue;
                int jx = 0, jy = 0;
                if (clearTimer < animStart) {
                    jx += Utils.randomInRange(-1, 2);
                    jy += Utils.randomInRange(-1, 2);
                }
                if (clearTimer >= animStart && clearTimer <= animEnd) {
                    int fr = clearTimer - animStart;
                    (bigMatch ? boomAltSprite : boomSprite).draw(g, 0,
                        offsetX + t.drawX, offsetY + t.drawY + 4, fr, 0);
                } else {
                    drawTile(g, t.type, offsetX + t.drawX + jx, offsetY + t.drawY + jy, 0, 0, 0);
                }
            }

            // At the last burst frame the columns are compacted; moved and new tiles come back
            // flagged matched so the loop below slides them.
            if (clearTimer == animEnd) {
                dropTiles();
                rebuildLayer();
            }

            // Slides every matched tile 48 px per frame toward its slot. moving counts tiles out
            // of place before this frame's step, so the clear ends one frame after the last
            // arrival; processMatches then scores any cascade and may restart clearTimer.
            if (clearTimer > animEnd) {
                int moving = 0;
                for (int i = 0; i < tiles.length; i++) {
                    Tile t = tiles[i];
                    if (!t.matched) continue;
                    if (t.drawX != t.x || t.drawY != t.y) moving++;
                    t.drawX = (short) Utils.moveToward(t.drawX, t.x, 48);
                    t.drawY = (short) Utils.moveToward(t.drawY, t.y, 48);
                }
                if (moving == 0) {
                    for (int i = 0; i < tiles.length; i++) {
                        tiles[i].visible = true;
                        tiles[i].matched = false;
                    }
                    rebuildLayer();
                    clearTimer = -1;
                    processMatches();
                }
            }
            GameController.markDirty();
        }

        // selected tile highlight
        if (selectedIndex >= 0) {
            if (swapIndex < 0) {
                Tile t = tiles[selectedIndex];
                // The selected tile pulses: its shadow offset follows triangleWave of frameCounter
                // halved.
                drawTile(g, t.type, offsetX + t.drawX, offsetY + t.drawY, 0, 0,
                    Utils.triangleWave(GameController.frameCounter >> 1, 2));
                GameController.markDirty();
            } else {
                // swap animation
                Tile t0 = tiles[selectedIndex];
                Tile t1 = tiles[swapIndex];
                // Both tiles turn about their midpoint. sinDegrees and cosDegrees results are
                // shifted right 16, so they are scaled by 65536; at ang 90 each tile sits on its
                // own cell, at 270 on the other's.
                int midX = (t0.drawX + t1.drawX) >> 1;
                int midY = (t0.drawY + t1.drawY) >> 1;
                int ox0 = t0.drawX - midX;
                int oy0 = t0.drawY - midY;
                int ox1 = t1.drawX - midX;
                int oy1 = t1.drawY - midY;

                // Step 0 draws ang 30 and each frame adds 30; step 4 gives 150, where types are
                // swapped, and step 10 gives 330, where a failed swap ends.
                int ang = 30 + swapStep * 30;
                int cosA = Utils.cosDegrees(ang);
                int sinA = Utils.sinDegrees(ang);

                int rx0 = (ox0 * sinA - oy0 * cosA) >> 16;
                int ry0 = (oy0 * sinA + ox0 * cosA) >> 16;
                int rx1 = (ox1 * sinA - oy1 * cosA) >> 16;
                int ry1 = (oy1 * sinA + ox1 * cosA) >> 16;

                int swapDist = Math.abs(selectedIndex - swapIndex);
                // Index distance 1 means a horizontal pair, drawn with shade 2 after step 2; a
                // vertical pair gets shade 1.
                int swapRot = swapDist == 1 ? 2 : 1;

                drawTile(g, t0.type, offsetX + midX + rx0, offsetY + midY + ry0, 0, swapStep > 2 ? swapRot : 0, 1);
                drawTile(g, t1.type, offsetX + midX + rx1, offsetY + midY + ry1, 0, swapStep > 2 ? swapRot : 0, 1);
                GameController.markDirty();
                swapStep++;

                if (ang < 150) { /* waiting */ }
                else if (ang < 180) {
                    // swap the types and look for matches; swap back on a miss
                    byte tmp = t0.type;
                    t0.type = t1.type;
                    t1.type = tmp;
                    int matches = processMatches();
                    // processMatches judged the trial board, not the restored one, so its noMoves
                    // result is discarded.
                    noMoves = false;
                    if (matches <= 0) {
                        GameController.playSound("missmach");
                        tmp = t0.type;
                        t0.type = t1.type;
                        t1.type = tmp;
                    } else {
                        swapStep = -1;
                        swapIndex = selectedIndex = -1;
                    }
                } else if (ang >= 330) {
                    // The failed swap ends: both tiles return to the layer and the selection
                    // clears.
                    swapStep = -1;
                    swapIndex = selectedIndex = -1;
                    t1.visible = true;
                    t0.visible = true;
                    rebuildLayer();
                }
            }
        }

        // cursor
        if (cursorVisible) {
            GameController.drawCorners(g, offsetX + cursorX * cellWidth, offsetY + cursorY * cellHeight,
                cellWidth, cellHeight, 5);
        }

        GameController.drawTopBar(g, true);

        // end screens
        if (solved) {
            if (GameCanvas.releasedThisFrame) GameController.pendingInput = 16;
            GameController.drawCenteredText(g, Utils.localize("solved"));
        } else if (timeOver) {
            if (GameCanvas.releasedThisFrame) GameController.pendingInput = 16;
            GameController.drawCenteredText(g, Utils.localize("timeOver"));
        } else if (noMoves) {
            if (GameCanvas.releasedThisFrame) GameController.pendingInput = 16;
            // The text shakes by 0 or 1 px per axis; after frame 60 it slides left by a doubling
            // amount, 32 px at frame 65, and at frame 70 pendingInput becomes 16 if nothing is
            // pending.
            int sx = Utils.nextNonNegativeInt() & 1;
            int sy = Utils.nextNonNegativeInt() & 1;
            if (GameController.frameCounter > 60) sx -= 1 << (GameController.frameCounter - 60);
            if (GameController.frameCounter == 70 && GameController.pendingInput == 0) GameController.pendingInput = 16;
            g.translate(sx, sy);
            GameController.drawCenteredText(g, Utils.localize("noMoves"));
            g.translate(-sx, -sy);
            GameController.markDirty();
        }

        // hint score label
        if (hintIndex >= 0) {
            PaddedSprite ls = scoreLabel;
            // Subtraction binds before >>, so the label is centred in tile frame 1: width 60 and
            // paddedWidth 40 give 10. It is also lowered by one eighteenth of that frame's height.
            int lx = offsetX + tiles[hintIndex].x + (tileSprites.getWidth(1) - ls.paddedWidth >> 1);
            int ly = offsetY + tiles[hintIndex].y + (tileSprites.getHeight(1) - ls.paddedHeight >> 1) + tileSprites.getHeight(1) / 18;
            Effect.setPixels(Effect.FADEOUT, ls.pixels, lx, ly, ls.paddedWidth, ls.paddedHeight, 0, 0, 7);
            hintIndex = -1;
        }
    }

    private Tile tileAt(int col, int row) {
        return inBounds(col, row) ? tiles[row * columns + col] : null;
    }

    /**
     * Counts tiles in runs of 3 or more, marking them matched when mark is set. Each run scan
     * clears checked on its tiles, even for runs under 3, so later cells of that run are not
     * scanned again. A tile whose row and column runs both qualify is counted once: a plus of 3 by
     * 3 gives 5.
     */
    private int findMatches(boolean mark) {
        for (int i = 0; i < tiles.length; i++) tiles[i].checked = true;
        int total = 0;
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (tiles[idx].checked) {
                    int h = countRowRun(c, r, false);
                    int v = countColumnRun(c, r, false);
                    if (h >= 3) total += h;
                    if (v >= 3) total += v;
                    if (h >= 3 && v >= 3) total--;
                    if (mark && h >= 3) countRowRun(c, r, true);
                    if (mark && v >= 3) countColumnRun(c, r, true);
                }
                idx++;
            }
        }
        return total;
    }

    /**
     * Scores the board as it stands: on a hit it plays sounds, lowers the remaining score, may
     * solve the level and starts the clear; with no hit it sets noMoves. Returns the count from
     * findMatches.
     */
    private int processMatches() {
        int matches = findMatches(true);
        if (matches > 0) {
            for (int i = 0; i < colorCounts.length; i++) colorCounts[i] = 0;
            for (int i = 0; i < tiles.length; i++)
                if (tiles[i].matched) colorCounts[tiles[i].type]++;

            int colorsUsed = 0;
            int maxMatch = 0;
            for (int i = 0; i < colorCounts.length; i++) {
                if (colorCounts[i] != 0) colorsUsed++;
                if (colorCounts[i] > maxMatch) maxMatch = colorCounts[i];
            }

            // The sound follows the largest count of one type among matched tiles, so runs of 3 in
            // two different types still play mach3.
            if (maxMatch <= 3) GameController.playSound("mach3");
            else if (maxMatch == 4) GameController.playSound("mach4");
            else GameController.playSound("mach5");

            int pts;
            // Runs of one type give matches*10*(matches-2): 3 tiles give 30, 4 give 80. Mixed
            // types give matches*5*(matches*10-45)/10: 6 tiles give 45.
            if (colorsUsed <= 1) pts = matches * 10 * (matches - 2);
            else pts = matches * 5 * (matches * 10 - 45) / 10;

            // Points come off the remaining score; reaching 0 or below solves the level, giving
            // award 24 on slot 9 and award 26 if secondTimer is within awardThreshold(26) seconds,
            // both only the first time.
            GameController.scoreText = Utils.formatPadded(GameController.scoreText, -pts, 0);
            resetHint();

            if (Integer.parseInt(GameController.scoreText) <= 0) {
                GameController.scoreText = "0";
                if (!solved) {
                    solved = true;
                    if (MiniGamesMenu.slotIndex >= 9) GameController.giveAward(24);
                    if (GameController.secondTimer.getElapsedMillis() <= GameController.awardThreshold(26) * 1000)
                        GameController.giveAward(26);
                }
            }

            GameController.playSound("score");
            clearTimer = 0;
            bigMatch = matches >= 4;
            // Matched tiles leave the board layer; paint draws them through the clear animation.
            for (int i = 0; i < tiles.length; i++) tiles[i].visible = !tiles[i].matched;
            rebuildLayer();
        } else {
            bigMatch = false;
            // Only without a run is the board checked for a legal swap, which also refreshes the
            // hint candidates.
            noMoves = !hasPossibleMove();
            if (noMoves) GameController.frameCounter = 0;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("recalcField ").append(matches).toString();
        // Award 25 goes when Utils.countRecent, fed the two buffers, a window of awardCount(25)
        // seconds in ms and this match count, reaches awardThreshold(25).
        if (matches > 0 && Utils.countRecent(matchTimes, matchIds, GameController.awardCount(25) * 1000, matches) >= GameController.awardThreshold(25))
            GameController.giveAward(25);
        return matches;
    }

    private boolean inBounds(int col, int row) {
        return col >= 0 && col < columns && row >= 0 && row < rows;
    }

    /**
     * Walks left while the type matches, then right across the run, clearing checked on each tile
     * and marking it matched if asked; returns the run length. inBounds is tested before each
     * read, so an index stepped past the row's ends is never read. Row A A A B called at col 1
     * returns 3.
     */
    private int countRowRun(int col, int row, boolean mark) {
        int idx = row * columns + col;
        byte type = tiles[idx].type;
        do {
            col--;
            idx--;
        } while (inBounds(col, row) && tiles[idx].type == type);
        col++;
        idx++;
        int startCol = col;
        do {
            tiles[idx].checked = false;
            if (mark) tiles[idx].matched = true;
        } while (inBounds(++col, row) && tiles[++idx].type == type);
        return col - startCol;
    }

    /**
     * Same walk down a column: idx moves by columns per row and is read only after inBounds
     * passes.
     */
    private int countColumnRun(int col, int row, boolean mark) {
        int idx = row * columns + col;
        byte type = tiles[idx].type;
        do {
            row--;
            idx -= columns;
        } while (inBounds(col, row) && tiles[idx].type == type);
        row++;
        idx += columns;
        int startRow = row;
        do {
            tiles[idx].checked = false;
            if (mark) tiles[idx].matched = true;
        } while (inBounds(col, ++row) && tiles[idx += columns].type == type);
        return row - startRow;
    }

    /**
     * Exchanges only types; positions and flags stay with their slots.
     */
    private void swapTiles(int a, int b) {
        byte tmp = tiles[a].type;
        tiles[a].type = tiles[b].type;
        tiles[b].type = tmp;
    }

    /**
     * Tries every neighbour swap on types alone, undoing each, and reports whether any gives a run
     * of 3 or more. For each such pair one tile, chosen at random, becomes a hint candidate.
     */
    private boolean hasPossibleMove() {
        for (int i = 0; i < tiles.length; i++) tiles[i].candidate = false;
        boolean found = false;
        // below is always i + columns; the last row is skipped as it has nothing below.
        for (int r = 0, i = 0, below = columns; r < rows - 1; r++) {
            for (int c = 0; c < columns; c++, i++, below++) {
                swapTiles(i, below);
                int m = findMatches(false);
                swapTiles(i, below);
                // m covers the whole board, so a run that already exists before the trial swap
                // also makes the pair count.
                if (m >= 3) {
                    found = true;
                    if ((Utils.nextNonNegativeInt() & 1) == 0) tiles[i].candidate = true;
                    else tiles[below].candidate = true;
                }
            }
        }
        // The inner loop stops one column short and the outer increment steps past the row's last
        // cell: with 8 columns row 0 tries (0,1) to (6,7) and row 1 starts at (8,9).
        for (int r = 0, i = 0, next = 1; r < rows; r++, i++, next++) {
            for (int c = 0; c < columns - 1; c++, i++, next++) {
                swapTiles(i, next);
                int m = findMatches(false);
                swapTiles(i, next);
                if (m >= 3) {
                    found = true;
                    if ((Utils.nextNonNegativeInt() & 1) == 0) tiles[i].candidate = true;
                    else tiles[next].candidate = true;
                }
            }
        }
        return found;
    }

    /**
     * Compacts each column bottom-up: unmatched tiles move down over cleared ones, and the cleared
     * Tile objects rise to the top slots and are reused as new tiles.
     */
    private void dropTiles() {
        for (int col = 0; col < columns; col++) {
            int gap = 0;
            for (int row = rows - 1; row >= 0; row--) {
                int idx = row * columns + col;
                Tile t = tiles[idx];
                if (t.matched) {
                    gap++;
                } else if (gap != 0) {
                    // gap cleared tiles lie between t and below. The two trade slots and x/y,
                    // keeping x/y equal to the slot's grid position; t keeps drawX/drawY, so it
                    // slides from where it was, and the matched flag makes paint move it.
                    int below = idx + gap * columns;
                    Tile b = tiles[below];
                    tiles[idx] = b;
                    tiles[below] = t;
                    b.visible = false;
                    t.visible = false;
                    t.matched = true;
                    t.matched = true;
                    short tmp;
                    tmp = t.x; t.x = b.x; b.x = tmp;
                    tmp = t.y; t.y = b.y; b.y = tmp;
                }
            }
            // The top gap slots hold the cleared tiles; each gets a random type and starts gap
            // cells above its slot, so with gap 2 it falls two rows.
            for (int row = gap - 1; row >= 0; row--) {
                int idx = row * columns + col;
                Tile t = tiles[idx];
                t.type = (byte) Utils.randomInRange(0, tileTypeCount);
                t.drawX = t.x;
                t.drawY = (short) (t.y - gap * cellHeight);
            }
        }
    }

    /**
     * Draws three tileSprites frames, all 4 px below y: frame 0 shifted by +shadow, then frame 1,
     * 2 or 3 picked by shade, then frame 5 + type with rot, both shifted by -shadow, so shadow
     * separates frame 0 from the rest.
     */
    private void drawTile(Graphics g, byte type, int x, int y, int rot, int shade, int shadow) {
        int frame1;
        switch (shade) {
            case 1: frame1 = 2; break;
            case 2: frame1 = 3; break;
            default: frame1 = 1;
        }
        tileSprites.draw(g, 0, x + shadow, y + 4, 0, 0);
        tileSprites.draw(g, frame1, x - shadow, y + 4 - shadow, 0, 0);
        tileSprites.draw(g, type + 5, x - shadow, y + 4 - shadow, rot, 0);
    }

    /**
     * Draws one layer of all tiles into the board layer at their drawX/drawY, skipping invisible
     * ones; passes are drawn in order so every tile's pass 1 lies under every tile's pass 2.
     */
    private void drawTilePass(Camera cam, int ox, int oy, int pass) {
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Tile t = tiles[idx];
                switch (pass) {
                    case 1:
                        if (t.visible) tileSprites.draw(cam, 0, ox + t.drawX, oy + t.drawY + 4, 0, 0);
                        break;
                    case 2:
                        if (t.visible) {
                            tileSprites.draw(cam, 1, ox + t.drawX, oy + t.drawY + 4, 0, 0);
                            tileSprites.draw(cam, 5 + t.type, ox + t.drawX, oy + t.drawY + 4, 0, 0);
                        }
                        break;
                }
                idx++;
            }
        }
    }

    /**
     * Draws the frame into the layer on a grid offset by half a cell. Inside cells use frame 8 and
     * the bottom row 7; the right column uses 12, with 11, 13 and 14 at its top, second-last and
     * last rows. The left column adds 1, 0 and 3 on top, 5 and 6 at its last two rows, else 4; top
     * middle cells add 2.
     */
    private void drawBoardFrame(Camera cam, int ox, int oy) {
        int cw = boxSprite.getWidth(8);
        int ch = boxSprite.getHeight(8);
        // With a 64x64 cell: edgeX -2, x0 30, y0 10 + 32 = 42.
        int edgeX = -(cw >> 5);
        int y0 = ch / 6;
        int x0 = (cw >> 1) + edgeX;
        y0 += ch >> 1;

        int y = oy + y0;
        for (int r = 0; r < rows; r++) {
            int x = ox + x0;
            for (int c = 0; c < columns; c++) {
                int frame = 8;
                if (r == 0 && c != 0 && c != columns - 1) boxSprite.draw(cam, 2, x, y, 0, 32);
                if (r == rows - 1) frame = 7;
                if (c == 0) {
                    if (r == 0) {
                        boxSprite.draw(cam, 1, x, y, 0, 32);
                        boxSprite.draw(cam, 0, x, y, 0, 40);
                        boxSprite.draw(cam, 3, x, y, 0, 8);
                    } else if (r == rows - 2) {
                        boxSprite.draw(cam, 5, x, y, 0, 8);
                    } else if (r == rows - 1) {
                        boxSprite.draw(cam, 6, x, y, 0, 8);
                    } else {
                        boxSprite.draw(cam, 4, x, y, 0, 8);
                    }
                } else if (c == columns - 1) {
                    frame = 12;
                    if (r == 0) {
                        boxSprite.draw(cam, 9, x, y, 0, 32);
                        boxSprite.draw(cam, 10, x, y, 0, 40);
                        frame = 11;
                    }
                    if (r == rows - 2) frame = 13;
                    if (r == rows - 1) frame = 14;
                }
                boxSprite.draw(cam, frame, x, y, 0, 0);
                x += cw;
            }
            y += ch;
        }

        // Frames 15 and 16 sit on the left and right edges, half way down the board.
        boxSprite.draw(cam, 15, ox + edgeX, oy + (cellHeight * rows >> 1), 0, 0);
        boxSprite.draw(cam, 16, ox + edgeX + cellWidth * columns, oy + (cellHeight * rows >> 1), 0, 0);
    }

    /**
     * Handles timers, keys and end states; it returns early on solved, time over or no moves, so
     * the countdown and moves stop in those states.
     */
    final void update() {
        hintTimer++;
        if (hintTimer == 0) GameController.markDirty();

        if (GameCanvas.cheatEnabled) {
            GameCanvas.cheatEnabled = false;
            GameController.nextLevel();
            return;
        }

        // On solved or time over, any key after frame 15 moves to the next level.
        if (timeOver || solved) {
            if (GameController.inputKeys != 0 && GameController.frameCounter > 15)
                GameController.nextLevel();
            return;
        }

        // Any key after frame 15 reshuffles: every tile marked matched and hidden runs the full
        // clear, and dropTiles then refills each column with gap equal to rows.
        if (noMoves) {
            if (GameController.inputKeys != 0 && GameController.frameCounter > 15) {
                resetTileStates();
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i].matched = true;
                    tiles[i].visible = false;
                }
                clearTimer = 0;
                noMoves = false;
                rebuildLayer();
                GameController.markDirty();
            }
            return;
        }

        // update timers
        Stopwatch pt = GameController.timer;
        // Each time the timer update reports true the hint countdown steps; when it runs out, up
        // to 200 random picks seek a candidate set by hasPossibleMove, and none may be found.
        if (pt.update(System.currentTimeMillis())) {
            GameController.timer.toString();
            GameController.markDirty();

            hintCounter--;
            if (hintCounter <= 0) {
                resetHint();
                int attempts = 200;
                do {
                    if (attempts-- <= 0) break;
                    int pick = Utils.randomInRange(0, tiles.length);
                    if (tiles[pick].candidate) {
                        hintIndex = pick;
                        break;
                    }
                } while (true);
            }

            // The timer started negative, so a positive elapsed value means the level's seconds
            // are used up.
            if (GameController.timer.getElapsedMillis() > 0 && !timeOver) {
                timeOver = true;
                GameController.frameCounter = 0;
            }
        }
        GameController.secondTimer.update(System.currentTimeMillis());

        int keys = GameController.inputKeys;
        // inputKeys is compared whole, so only a lone key acts; 1, 2, 4 and 8 move the cursor up,
        // down, left and right.
        switch (keys) {
            case 1: moveCursor(0, -1); break;
            case 2: moveCursor(0, 1); break;
            case 4: moveCursor(-1, 0); break;
            case 8: moveCursor(1, 0); break;
            case 16:
                // A swap under way keeps its selection until its animation ends.
                if (swapStep >= 0) break;
                clickTile(cursorX, cursorY);
                cursorVisible = true;
                break;
            case 64:
                GameController.showMessage(Utils.localize("toMenu"), 100);
                break;
        }
    }

    /**
     * The first arrow press only reveals the cursor. With no selection the cursor moves, clamped
     * to the board; with one, the arrow picks the neighbour to swap with and the cursor moves onto
     * it.
     */
    private void moveCursor(int dx, int dy) {
        if (!cursorVisible) {
            cursorVisible = true;
            return;
        }
        if (selectedIndex < 0) {
            cursorX += dx;
            cursorY += dy;
            cursorX = Utils.clamp(cursorX, 0, columns - 1);
            cursorY = Utils.clamp(cursorY, 0, rows - 1);
            return;
        }
        // timeOver and solved need no check, since update returns before reading keys in those
        // states.
        boolean busy = swapStep >= 0 || clearTimer >= 0 || noMoves;
        if (busy) return;

        int nc = dx + selectedColumn;
        int nr = dy + selectedRow;
        if (!inBounds(nc, nr)) return;

        swapIndex = nr * columns + nc;
        resetTileStates();
        tiles[selectedIndex].visible = false;
        tiles[swapIndex].visible = false;
        swapStep = 0;
        rebuildLayer();
        cursorX = nc;
        cursorY = nr;
    }
}
