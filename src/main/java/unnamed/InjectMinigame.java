/*
 * Runs a two-phase timed minigame. In the grab phase, rows of items scroll down three lanes and
 * the player grabs each lane's own item as it crosses a band near gridY, counting the score text
 * down from the level's target. Reaching zero switches to an aiming phase, where a wobbling marker
 * is stopped over a target image and scored by its distance. update handles input, scrolling,
 * timers and phase changes, while render draws and, in the grab phase, also resolves grabs, so
 * lane flags set in update are used up by the next render. loadLevel must run first, because it
 * loads the sprite and builds the grid that both phases use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class InjectMinigame 
{

    /**
     * Of the 256 - voidThreshold non-empty draws in randomCell, this many give the lane's own
     * item; the rest are spread over the three kinds by modulo 3.
     */
    private int ownItemRate;

    /**
     * Amount the grab phase counts down from; resetGrid writes it to GameController.scoreText, and
     * the phase is won when that text parses to zero or less.
     */
    private int targetScore;

    /**
     * Consecutive correct grabs; it raises the per-grab amount up to a cap at five and is zeroed
     * by a wrong grab.
     */
    private int streak;
    
    /**
     * Row scroll position in 1/256 pixel units, kept between minus one row height and zero; each
     * time it reaches zero, a row height is taken off and a fresh row is generated above the
     * others.
     */
    private int scrollOffset;
    
    /**
     * Same fixed-point scheme as scrollOffset, but wrapped by the height of background tile frame
     * 1.
     */
    private int backgroundScroll;
    
    /**
     * Added to both scroll positions on each update, in 1/256 pixels, after scaling by scaleValue.
     */
    private int scrollSpeed;
    
    private int cellSize;
    
    /**
     * Stays at -1 while waiting for the stab press; from 0 it counts rendered frames, which drives
     * the shake (at 3 and 4), freezes the marker (above 0) and scores once it is past 10.
     */
    private int stabState;
    
    /**
     * Seconds allowed for the grab phase; the timer starts at minus this many thousand
     * milliseconds, and time is up when elapsed reaches zero.
     */
    private int timeLimit;
    
    /**
     * Random byte values below this give an empty cell.
     */
    private int voidThreshold;
   
    /**
     * Row index of the topmost drawn row; it is decremented each time a row scrolls in, and rows
     * are read downward from it.
     */
    private int nextRow;
    
    private int rowCount;
    
    /**
     * Left edge of the lanes in the grab phase; the aiming phase overwrites it, and gridY, with
     * the background image position.
     */
    private int gridX;
    
    /**
     * Grab-band centre: a row counts as in the band when its top lies around this line.
     */
    private int gridY;
    
    private boolean aiming;
    
    private boolean timedOut;

    /**
     * Set when the score reaches zero; the next key press after delayTicks either starts the
     * aiming phase or pops state 27.
     */
    private boolean grabWon;
    
    /**
     * Continue presses in the aiming phase; the first two each restart aiming and the third moves
     * to the next level.
     */
    private int pressCount;
    
    private Sprite targetSprite;
    
    private Sprite backgroundSprite;
    
    /**
     * Six columns per row: 0 to 2 hold each lane's item (-1 empty, else 0 to 2), and 3 to 5 hold
     * that item's state (0 untouched, 1 grabbed right, 2 grabbed wrong, 3 missed).
     */
    private CounterMap grid;

    private String message;

    private String subMessage;
    
    /**
     * One flag per lane, set by keys or touch and cleared at the end of each grab-phase render, so
     * a grab only counts in the frame it happens.
     */
    private boolean[] grabbed;
    
    private int animTick;
    
    /**
     * Size that scaleValue maps to from baseHeight: the screen width, or 480 on screens at least
     * 1100 pixels high.
     */
    private int scale;
    
    private int baseHeight;
    
    /**
     * Updates to ignore after a win or timeout, so that a held key does not skip the message at
     * once.
     */
    private int delayTicks;

    /**
     * Static and never reset, so once it is set it applies to every later instance too.
     */
    private static boolean largeScreen = false;
    
    /**
     * Four values per level slot: grab time in seconds, fill percentage, unscaled scroll speed and
     * target score; the 40 values give ten slots.
     */
    private static int[] levelParams = 
    {
            60, 55, 1300, 1000, 80, 60, 1300, 2500,
            80, 60, 1300, 3200, 90, 65, 1300, 4700,
            95, 70, 1300, 6000, 100, 75, 1300, 8200,
            100, 80, 1500, 12600, 110, 80, 1800, 17900,
            120, 85, 2000, 23800, 120, 85, 2000, 25000
    };

    InjectMinigame() 
    {
        this.grabbed = new boolean[3];
        this.ownItemRate = 25;
    }
    
   	private int scaleValue(int i) 
    {
        // Scales a value given for the 800-high layout: with scale 480, 1300 becomes 780.
        return (i * scale) / baseHeight;
    }


    final void loadLevel() 
    {
        // Four parameters per slot; for example, slot 2 reads entries 8 to 11.
        int index = MiniGamesMenu.slotIndex << 2;
        this.timeLimit = levelParams[index];
        // Turns the fill percentage into a byte threshold: 55 gives 256 - 14080/100 = 116, so
        // about 45 percent of cells are empty.
        this.voidThreshold = 256 - ((levelParams[index + 1] << 8) / 100);
        this.scrollSpeed = levelParams[index + 2];
        this.targetScore = levelParams[index + 3];

        this.scale = GameController.screenHeight < 1100 ? GameController.screenWidth : 480;
        this.baseHeight = 800;

        this.scrollSpeed = scaleValue(this.scrollSpeed);
        // The sprite is kept across levels, so only the first call loads it.
        if (this.targetSprite == null) 
        {
            this.targetSprite = Sprite.load("/ukol",
                    GameController.wifiFlag ? 320 : this.scale, this.baseHeight, true);
        }
        new StringBuffer()
                .append("timeLimit ").append(this.timeLimit)
                .append(" voidProb ").append(this.voidThreshold)
                .append(" scrollSpeed ").append(this.scrollSpeed)
                .append(" score ").append(GameController.scoreText)
                .toString();
        resetGrid();
        new StringBuffer().append("/minigames/inject/").append(MiniGamesMenu.slotIndex).toString();
    }

    private void resetGrid() 
    {
        // The band sits one frame 3 height above the bottom, where renderGrabPhase tiles frame 3;
        // the lanes are centred horizontally.
        this.gridY = GameController.screenHeight - this.targetSprite.getHeight(3);
        this.gridX = (GameController.screenWidth - this.targetSprite.getWidth(0)) >> 1;
        this.cellSize = this.targetSprite.getWidth(0) / 3;
        this.backgroundScroll = 0;
        this.scrollOffset = 0;
        this.nextRow = 0;
        // Example: with screen height 800 and row height 100, this gives 8 + 1 = 9 rows.
        this.rowCount = Utils.ceilDiv(GameController.screenHeight,
                this.targetSprite.getHeight(0)) + 1;
        this.grid = new CounterMap(6, this.rowCount);
        // The first three indexes are filled with -1, the value randomCell uses for an empty cell,
        // before any rows are generated.
        this.grid.fillRow(0, (byte) -1);
        this.grid.fillRow(1, (byte) -1);
        this.grid.fillRow(2, (byte) -1);
        // With 9 rows, only rows 0 to 2 are generated here; the others are filled by update as
        // they scroll in.
        for (int i = 0; i < this.rowCount - 6; i++) 
        {
            fillRow(this.nextRow + i);
        }
        // The negative start means the countdown is over when elapsed time reaches zero, which
        // update checks.
        GameController.timer.start(this.timeLimit * -1000);
        GameController.scoreText = Integer.toString(this.targetScore);
        this.streak = 0;
        this.message = null;
        this.subMessage = null;
        this.grabWon = false;
        this.timedOut = false;
        // Clearing aiming here is also how an aiming-phase timeout returns to a fresh grab phase.
        this.aiming = false;
    }

    private void fillRow(int row) 
    {
        // Columns 3 to 5 are reset to untouched, so a reused row index starts fresh.
        this.grid.setValue(0, row, (byte) randomCell(0));
        this.grid.setValue(1, row, (byte) randomCell(1));
        this.grid.setValue(2, row, (byte) randomCell(2));
        this.grid.setValue(3, row, (byte) 0);
        this.grid.setValue(4, row, (byte) 0);
        this.grid.setValue(5, row, (byte) 0);
    }

    private int randomCell(int lane) 
    {
    	int i;
        // With voidThreshold 116, draws 0 to 115 are empty, 116 to 140 give the lane's own item,
        // and 141 to 255 give i2 % 3.
        if ((i = Utils.nextNonNegativeInt() & 0xff) < this.voidThreshold) 
        {
            return -1;
        }
        int i2;
        // Of the rest, the first ownItemRate values give the lane's own item, so matches come up more
        // often than 1 in 3.
        if ((i2 = i - this.voidThreshold) < this.ownItemRate) 
        {
            return lane;
        }
        return i2 % 3;
    }

    final void render(Graphics gfx) 
    {
        if (this.aiming) 
        {
            int shipX;
            int shipY;
            gfx.setColor(8421520);
            gfx.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            int shake = 0;
            // Shake happens only on the 3rd and 4th frames after the stab.
            if (this.stabState > 2 && this.stabState < 5) 
            {
                shake = Utils.randomInRange(-2, 2);
            }
            // Large backgrounds are centred; otherwise a 480 by 800 layout is centred.
            this.gridX = largeScreen
                    ? (GameController.screenWidth - this.backgroundSprite.getWidth(0)) >> 1
                    : (GameController.screenWidth - 480) >> 1;
            this.gridY = largeScreen
                    ? (GameController.screenHeight - this.backgroundSprite.getHeight(0)) >> 1
                    : (GameController.screenHeight - 800) >> 1;
            // A background wider than the screen is aligned to the screen's right edge instead.
            if (this.backgroundSprite.getWidth(0) > GameController.screenWidth) 
            {
                this.gridX = largeScreen
                        ? GameController.screenWidth - this.backgroundSprite.getWidth(0)
                        : GameController.screenWidth - 480;
            }
            this.backgroundSprite.draw(gfx, 0, this.gridX + shake, this.gridY, 0, 0);
            // Point 1 of frame 0 is the target's anchor inside the background.
            short[] ss = this.backgroundSprite.getPointData(0, 1);
            if (largeScreen) 
            {
                shipX = this.gridX;
                shipY = this.gridY;
            } 
            else 
            {
                shipX = GameController.screenWidth - this.backgroundSprite.getWidth(0);
                shipY = (GameController.screenHeight - this.backgroundSprite.getHeight(0)
                        + (ss[1] / 2)) >> 1;
            }
            shipX += ss[0];
            shipY += ss[1];
            // wifiFlag overrides both layouts with the plain background position plus the anchor.
            if (GameController.wifiFlag) 
            {
                shipX = this.gridX + ss[0];
                shipY = this.gridY + ss[1];
            }
            this.targetSprite.draw(gfx, 10, shipX + shake, shipY, 0, 0);
            // Two cosine pairs at different rates add up to a wandering offset; each cosine is
            // shifted right by 8 and then multiplied by amplitudes sized for the 800-high layout.
            int tick = this.animTick >> 7;
            int radialOffsetX1 = (Utils.cosDegrees(((tick * 13) / 8) + 70) >> 8);
            int radialOffsetY1 = (Utils.cosDegrees((((tick) << 4) / 8) + 20) >> 8);
            int radialOffsetX2 = (Utils.cosDegrees(((tick * 25) / 8) + 30) >> 8);
            int radialOffsetY2 = (Utils.cosDegrees(((tick * 21) / 8) + 10) >> 8);
            int amplitudeX = scaleValue(64);
            int amplitudeY = scaleValue(80);
            int offsetX = (radialOffsetX1 * amplitudeX) >> 8;
            int offsetY = (radialOffsetY1 * amplitudeY) >> 8;
            int offsetX2 = (radialOffsetX2 * amplitudeX) >> 8;
            int offsetY2 = (radialOffsetY2 * amplitudeY) >> 8;

            int jitterX = 0;
            int jitterY = 0;
            // Extra jitter is added only while waiting for the stab.
            if (this.stabState < 0) 
            {
                jitterX = Utils.randomInRange(-2, 2);
                jitterY = Utils.randomInRange(-2, 2);
            }
            int motionX = offsetX + offsetX2 + jitterX;
            int motionY = offsetY + offsetY2 + jitterY;
            this.targetSprite.draw(gfx, 11, shipX + motionX + shake, shipY + motionY,
                    this.stabState >= 0 ? 1 : 0, 0);
            // Once stabbed, 500 >> 10 is 0, so the marker stops where it was; a set message also
            // stops it.
            int animShift = this.stabState > 0 ? 10 : 0;
            if (this.message == null) 
            {
                this.animTick += 500 >> animShift;
            }
            // Scores once, because setting message to empty blocks re-entry. Distance is converted
            // back to 800-high units at 5 points each: 20 px at scale 480 is 33 units, giving 1000
            // - 165 = 835. Beyond 200 units the score goes negative.
            if (this.stabState > 10 && this.message == null) 
            {
                int dx = motionX;
                int dy = motionY;
                int distance = Utils.isqrt(dx * dx + dy * dy);
                int score = 1000 - (((distance * this.baseHeight) / this.scale) * 5);
                this.message = "";
                GameController.scoreText = Utils.formatPadded(GameController.scoreText, score, 0);
                String bonus = new StringBuffer().append("+").append(score).toString();
                int labelX = shipX
                        - GameController.fontScore.measure(bonus)
                        - (GameController.screenWidth >> 4);
                Effect.setImage(Effect.STRINGBUBLE, labelX, shipY, 0, 0, 60, null, 0, bonus, null);
                // Point data 0 is used as a polygon in background coordinates, so the marker
                // position is made relative to gridX and gridY; inside gives award 33 with a
                // sound, outside gives award 34.
                if (!Utils.pointInPolygon(this.backgroundSprite.getPointData(0, 0),
                                shipX + motionX - this.gridX, shipY + motionY - this.gridY)) 
                {
                    GameController.giveAward(34);
                } 
                else 
                {
                    GameController.giveAward(33);
                    GameController.playSound("stab_good_1");
                }
            }
            if (this.stabState >= 0) 
            {
                this.stabState++;
            }
            
            GameController.drawCenteredText(gfx, this.message);
            if (this.pressCount > 2) 
            {
                String hint = Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE");
                GameController.drawCenteredText(gfx, hint);            }
            
            GameController.markDirty();
            // A touch below the top panel acts as key 16 on the next update.
            if (GameCanvas.pressedThisFrame
                    && GameCanvas.pointerY >= GameController.getPanelHeight()) 
            {
                GameController.pendingInput = 16;
            }
            
            GameController.drawTopBar(gfx, true);
        } 
        else 
        {
            renderGrabPhase(gfx);
            GameController.drawTopBar(gfx, true);
        }
    }

    final void update() 
    {
        // Goes straight to the next level, once for each time the flag is set.
        if (GameCanvas.cheatEnabled) 
        {
            GameCanvas.cheatEnabled = false;
            GameController.nextLevel();
            return;
        }

        if (this.aiming) 
        {
            // Only the wait before the stab is timed; once stabbed, the timer is ignored.
            if (this.stabState < 0) 
            {
                if (GameController.timer.getElapsedMillis() >= 0) 
                {
                    this.message = Utils.localize("timeOver");
                    // After a timeout, any key restarts the whole level from the grab phase.
                    if (GameController.inputKeys != 0) 
                    {
                        resetGrid();
                        return;
                    }
                } 
                else 
                {
                    Stopwatch stopwatch;
                    if ((stopwatch = GameController.timer)
                            .update(System.currentTimeMillis())) 
                    {
                        GameController.timer.toString();
                    }
                }
            }
            switch (GameController.inputKeys) 
            {
            	case 64: 
                {
                    GameController.showMessage(Utils.localize("toMenu"), 100);
                    return;
                }
            	case 16: 
                {
                    // The first press stabs and later presses continue. Starting from pressCount
                    // 0, presses 1 and 2 begin new attempts through activate and press 3 calls
                    // nextLevel, for three stabs in all.
                    if (this.stabState < 0) 
                    {
                        GameController.playSound("stab");
                        this.stabState = 0;
                        return;
                    }
                    if (++this.pressCount < 3) 
                    {
                        activate();
                        return;
                    }
                    GameController.nextLevel();
                }
                break;
            }
            return;
        }
        // Post-decrement: a value of 15 skips the next 15 updates.
        if (this.delayTicks-- > 0) { return; }
        if (this.timedOut) 
        {
            if (GameController.inputKeys != 0) { resetGrid(); }
            return;
        }
        if (this.grabWon) 
        {
            if (GameController.inputKeys != 0) 
            {
                // If state 27 lies underneath, a win returns there instead of starting the aiming
                // phase.
                if (GameController.peekState() == 27) 
                {
                    GameController.popState();
                    return;
                }
                this.pressCount = 0;
                activate();
            }
            return;
        }
        // Example with row height 100 and speed 780: the first update makes the offset 780, so
        // 25600 is taken off (-24820), row 0 is generated and nextRow becomes -1; the next row
        // arrives 32 updates later.
        this.scrollOffset += this.scrollSpeed;
        if (this.scrollOffset >= 0) 
        {
            this.scrollOffset -= this.targetSprite.getHeight(0) << 8;
            fillRow(this.nextRow);
            this.nextRow--;
        }
        this.backgroundScroll += this.scrollSpeed;
        if (this.backgroundScroll >= 0) 
        {
            this.backgroundScroll -= this.targetSprite.getHeight(1) << 8;
        }
        if (!this.timedOut && !this.grabWon) 
        {
            Stopwatch stopwatch;
            if ((stopwatch = GameController.timer).update(System.currentTimeMillis())) 
            {
                GameController.timer.toString();
            }
            // The win is checked before the timeout, so reaching zero on the last tick still wins.
            if (Utils.parseIntOrZero(GameController.scoreText) <= 0) 
            {
                GameController.scoreText = "0";
                this.grabWon = true;
                this.message = Utils.localize("injWin");
                this.subMessage = Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE");
                this.delayTicks = 15;
                GameController.markDirty();
                return;
            }
            if (GameController.timer.getElapsedMillis() >= 0) 
            {
                this.timedOut = true;
                this.message = Utils.localize("timeOver");
                this.delayTicks = 15;
                GameController.markDirty();
                return;
            }
        }
        int ch2 = GameController.inputKeys;
        if (ch2 == 64) 
        {
            GameController.showMessage(Utils.localize("toMenu"), 100);
            return;
        }
        // Keys 129 to 131 grab lanes 0 to 2 for the next renderGrabPhase pass.
        if (ch2 != 129) 
        {
            if (ch2 != 130) 
            {
                if (ch2 == 131) 
                {
                    this.grabbed[2] = true;
                    return;
                }
                return;
            }
            this.grabbed[1] = true;
            return;
        }
        this.grabbed[0] = true;
    }

    private void renderGrabPhase(Graphics g) 
    {
        g.setColor(9346741);
        g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);

        int gridWidth = this.cellSize * 3;
        int column = 0;
        // A touch inside the lane strip is mapped to a lane by its x position; the hit box runs
        // from gridY down.
        if (GameCanvas.pressedThisFrame
                && Sprite.hitTest(this.gridX, this.gridY, gridWidth, GameController.screenHeight)
                && (column = (GameCanvas.pointerX - this.gridX) / this.cellSize) >= 0
                && column < this.grabbed.length) 
        {
            this.grabbed[column] = true;
        }
        renderLayer(g, 0);
        renderLayer(g, 1);
        renderLayer(g, 2);
        // Hit checks run only on frames with a grab, with null graphics because layers 3 and 4
        // draw nothing. The wrong-grab pass runs only if no correct grab happened in any lane this
        // frame.
        if (this.grabbed[0] || this.grabbed[1] || this.grabbed[2]) 
        {
            if (!renderLayer(null, 3)) 
            {
                renderLayer(null, 4);
            }
        }

        // Frame 3 is tiled along the bottom edge, then frame 2 is drawn centred on it.
        int posX = 0;
        while (posX < GameController.screenWidth) 
        {
            this.targetSprite.draw(g, 3, posX, GameController.screenHeight, 0, 32);
            posX += this.targetSprite.getWidth(3);
        }
        this.targetSprite.draw(g, 2, GameController.screenCenterX,
                GameController.screenHeight, 0, 33);
        if (this.message != null) 
        {
            GameController.drawCenteredText(g, this.message);
            GameController.drawCenteredText(g, this.subMessage);
            // While a message shows, a ready click is turned into key 16 for update.
            if (GameController.clickReady) 
            {
                GameController.pendingInput = 16;
            }
        }
        for (int i = 0; i < this.grabbed.length; i++) 
        {
            this.grabbed[i] = false;
        }
        GameController.markDirty();
    }

    /**
     * Layer 0 tiles the scrolling background, 1 draws the lane rows and 2 draws the items; 3 and 4
     * only test grabs and change item states, and return whether any grab matched.
     */
    private boolean renderLayer(Graphics g, int layer) 
    {
        byte frameIndex;
        boolean triggered = false;
        int frameWidth = this.cellSize >> 1;
        int frameHeight = this.targetSprite.getHeight(0);
        int hitTop = this.gridY - (frameHeight >> 1);
        int hitBottom = hitTop + frameHeight;
        int hitPadding = this.targetSprite.getHeight(4) >> 1;
        // Drawing starts one row above the scroll position, at row nextRow, and moves down one row
        // index per row height.
        int drawY = (this.scrollOffset >> 8) - frameHeight;
        int rowNumber = this.nextRow;
        if (layer == 0) 
        {
            int tileH = this.targetSprite.getHeight(1);
            int tileW = this.targetSprite.getWidth(1);
            int y = (this.backgroundScroll >> 8) - tileH;
            while (y < GameController.screenHeight) 
            {
                int x = 0;
                while (x < GameController.screenWidth) 
                {
                    this.targetSprite.draw(g, 1, x, y, 0, 0);
                    x += tileW;
                }
                y += tileH;
            }
            return false;
        }
        while (drawY < GameController.screenHeight) 
        {
            if (layer == 1) 
            {
                this.targetSprite.draw(g, 0, this.gridX, drawY, 0, 0);
            } 
            else 
            {
                int baseX = this.gridX + frameWidth;
                int column = 0;
                while (column < 3) 
                {
                    if ((frameIndex = this.grid.getValue(column, rowNumber)) >= 0) 
                    {
                        byte slotState = this.grid.getValue(column + 3, rowNumber);
                        int frameStart = 4;
                        boolean inBand = drawY >= (hitTop - hitPadding) && drawY < hitBottom;
                        boolean pastBand = drawY >= hitBottom;
                        // Items grabbed right use frames 7 to 9; all others use 4 to 6, picked by
                        // item kind.
                        if (slotState == 1) 
                        {
                            frameStart = 7;
                        }
                        int animFrame = frameStart + frameIndex;
                        // Items grabbed wrong shake 0 to 3 px sideways.
                        int fallOffset = 
                                	(slotState == 2 ? Utils.nextNonNegativeInt() & 3: 0);
                        if (layer == 2) 
                        {
                            this.targetSprite.draw(g, animFrame, baseX + fallOffset,
                                    (drawY + frameHeight) - 10, 0, 1);
                        } 
                        else 
                        {
                            // Only untouched items inside the band of a grabbed lane count.
                            if (this.grabbed[column] && inBand && slotState == 0) 
                            {
                                if (layer == 3) 
                                {
                                    if (frameIndex == column) 
                                    {
                                        triggered = true;
                                        switch (Utils.nextNonNegativeInt() % 3 + 1) 
                                        {
                                        case 1:
                                            GameController.playSound("grab_right_1");
                                            break;
                                        case 2:
                                            GameController.playSound("grab_right_2");
                                            break;
                                        case 3:
                                            GameController.playSound("grab_right_3");
                                            break;
                                        }
                                        this.grid.setValue(column + 3, rowNumber, (byte) 1);
                                        this.streak++;
                                        // Per grab: 110 for the first in a row, then 120, rising
                                        // to 150 from the fifth on.
                                        int delta = 100 + (Math.min(this.streak, 5) * 10);
                                        GameController.scoreText = Utils.formatPadded(
                                                GameController.scoreText, -delta, 0);
                                        String str = new StringBuffer().append("").append(delta)
                                                .toString();
                                        Effect.setImage(Effect.STRINGBUBLE, baseX - ((GameController.fontScore
                                                .measure(str)) >> 1), drawY, 0, 0, 25, null, 0,
                                                str, null);
                                    }
                                } 
                                else if (layer == 4 && frameIndex != column) 
                                {
                                    triggered = true;
                                    switch (Utils.nextNonNegativeInt() % 3 + 1) 
                                    {
                                    case 1:
                                        GameController.playSound("grab_wrong_1");
                                        break;
                                    case 2:
                                        GameController.playSound("grab_wrong_2");
                                        break;
                                    case 3:
                                        GameController.playSound("grab_wrong_3");
                                        break;
                                    }
                                    this.grid.setValue(column + 3, rowNumber, (byte) 2);
                                    this.streak = 0;
                                }
                            }
                            // A lane's own item that passes the band untouched is marked missed,
                            // so it can no longer be grabbed; this runs in both hit layers.
                            if (frameIndex == column && pastBand && slotState == 0) 
                            {
                                this.grid.setValue(column + 3, rowNumber, (byte) 3);
                            }
                        }
                    }
                    column++;
                    baseX += this.cellSize;
                }
            }
            drawY += frameHeight;
            rowNumber++;
        }
        return triggered;
    }

    private void activate() 
    {
        Utils.collectGarbage();
        this.stabState = -1;
        this.aiming = true;
        this.message = null;
        this.subMessage = null;
        // About 21 seconds to stab; update shows the time-over message once elapsed reaches zero.
        GameController.timer.start(-20999);
        // From here the score text collects the stab score instead of counting down.
        GameController.scoreText = "0";
        if (this.backgroundSprite == null) 
        {
            // Small screens without wifiFlag keep the 480 by 800 layout; every other case sets
            // largeScreen for centring.
            if (GameController.screenHeight <= 900 && !GameController.wifiFlag) 
            {
                this.backgroundSprite = Sprite.load("/zhopa1");
            } 
            else 
            {
                if (GameController.wifiFlag) 
                {
                    this.backgroundSprite = Sprite.load("/zhopa", 320, this.baseHeight, true);
                    this.backgroundSprite.rescale(320, this.baseHeight);
                } 
                else 
                {
                    this.backgroundSprite = Sprite.load("/zhopa");
                }
                largeScreen = true;
            }
        }
        // The tutorial dialogs are queued only when markTutorialOnce(29) returns true.
        if (GameScreen.markTutorialOnce(29)) 
        {
            GameController.queueDialog(Utils.localize("mini6a"));
            GameController.queueDialog(Utils.localize("mini6b"));
            GameController.queueDialog(Utils.localize("mini6c"));
        }
    }
}
