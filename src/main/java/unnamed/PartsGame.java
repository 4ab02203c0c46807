/*
 * Runs a matching minigame: a board shows three columns of twelve part positions, and the player
 * fills each position with one of three part variants. init must run first; it scales the layout
 * to the screen, builds outlined tray images for all 36 variant frames, and empties the board.
 * paint both draws and consumes pointer presses: it picks the nearest part under the pointer, then
 * offers that row's three variants in a side tray in shuffled order. handleInput and moveCursor do
 * the same through keys and a navigation table. A choice is stored in placed, and checkSolved then
 * scores the board, counting a cell correct when its variant equals its column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PartsGame {


    /**
     * Frames 0 to 35 are the part variants, indexed variant * 12 + row. Frame 36 is drawn once per
     * column behind the parts.
     */
    private Sprite chastityPack;

    private Sprite interfacePack;

    /**
     * Horizontal centre of frame variant * 12 + 4 for each variant. Subtracting it from a column's
     * x lines that variant's frames up on the column.
     */
    private int columnCenters[] = new int[3];

    /**
     * Read from the bounds of frame 12 and used to centre the board vertically.
     */
    private int itemHeight;

    /**
     * placed[row][col] holds the chosen variant 0 to 2 for each of 12 rows and 3 columns, or -1
     * while the cell is empty.
     */
    private int[][] placed;

    /**
     * Board column and row whose variants the tray offers. Both are -1 when nothing is selected,
     * and the code checks either one for that state.
     */
    private int selectedColumn = -1;

    private int selectedRow = -1;

    /**
     * Variant shown in each tray slot. It is reshuffled on every new selection, so slot order
     * gives no hint.
     */
    private int partOrder[] = new int[]{0, 1, 2};

    /**
     * Set when a key moves the cursor and cleared by a pointer pick. It hides the keyboard marker
     * and the slot highlight.
     */
    private boolean cursorVisible;

    private String[] columnNames;

    private boolean solved;

    /**
     * Number of cells, out of 36, whose variant equals their column. It is shown in the
     * wrong-answer message.
     */
    private int correctCount = 0;

    private boolean showWrong;

    /**
     * Set by checkSolved only when every cell holds variant 2.
     */
    private boolean allCorrect;

    /**
     * Given in 1280x800 reference pixels and rescaled in init.
     */
    private int topMargin = 50;

    private int trayX;

    private int trayY;

    private int trayWidth;

    private int trayHeight;

    private int slotX;

    private int slotY0;

    private int slotY1;

    private int slotY2;

    private int slotWidth;

    private int slotHeight;

    /**
     * Gap around the slots, derived as tray width minus slot height.
     */
    private int slotPadding;

    private Image slotImages[] = null;

    private Font2 font;

    /**
     * Squared pointer distance to the nearest hit part in the current paint, or Integer.MAX_VALUE
     * when nothing was hit.
     */
    private int bestDist;

    private int cursorX;

    private int cursorY;

    private int cursorCol;

    private int cursorRow;

    /**
     * Board column the keyboard cursor is in, clamped to 0..2.
     */
    private int cursorPage;

    /**
     * Board row the keyboard cursor points at, read from stepTable.
     */
    private int targetRow;

    /**
     * Tray slot 0 to 2 highlighted for keyboard choice while a part is selected.
     */
    private int partIndex;
 
    /**
     * Keyboard grid of 6 rows by 3 cells. Each cell names the board row the cursor lands on, and
     * moveCursor treats neighbouring cells that repeat a row as one target.
     */
    private static byte[][] stepTable = new byte[][]{
                new byte[]{11, 11, 11},
                new byte[]{7, 4, 8},
                new byte[]{9, 4, 10},
                new byte[]{5, 4, 6},
                new byte[]{2, 2, 3},
                new byte[]{0, 0, 1}
        };

    final void init() {
        if (GameController.screenWidth >= 600) {
            this.font = new Font2("/fonts/font2", 0x6E4C48);
        } else if (GameController.screenWidth >= 400) {
            this.font = new Font2("/fonts/font3", 0x6E4C48);
        } else {
            this.font = new Font2("/fonts/font3", 0x6E4C48);
        }

        // The smaller percentage ratio against 1280x800 decides which screen axis scales the art.
        // Example: at 640x480, ratioX is 50 and ratioY is 60, so the width and 1280 are used and
        // topMargin becomes 25.
        int ratioX = 100 * GameController.screenWidth / 1280;
        int ratioY = 100 * GameController.screenHeight / 800;
        int chosenDim = ratioX < ratioY ? GameController.screenWidth : GameController.screenHeight;
        int chosenRes = ratioX < ratioY ? 1280 : 800;

        System.out.println(new StringBuffer().append("kMul: ").append(ratioX < ratioY ? ratioX : ratioY).toString());

        this.interfacePack = Sprite.load("/parts_interface", null, true, chosenDim, chosenRes, true);
        this.chastityPack = Sprite.load("/chastitela", null, true, chosenDim, chosenRes, true);
        this.topMargin = this.topMargin * chosenDim / chosenRes;
        // The tray sits against the right edge and takes the width of frame 0.
        this.trayWidth = this.interfacePack.getWidth(0);
        this.trayX = GameController.screenWidth - this.trayWidth;
        this.slotWidth = this.interfacePack.getWidth(9);
        this.slotHeight = this.interfacePack.getHeight(9);
        this.slotPadding = this.trayWidth - this.slotHeight;
        // Three slots and four gaps: above, between and below them.
        this.trayHeight = this.slotHeight * 3 + (this.slotPadding << 2);
        // Centres the tray vertically in the space below topMargin.
        this.trayY = this.topMargin + (GameController.screenHeight - this.topMargin - this.trayHeight >> 1);
        this.slotX = this.trayX + this.slotPadding;
        this.slotY0 = this.trayY + this.slotPadding;
        this.slotY1 = this.slotY0 + this.slotHeight + this.slotPadding;
        this.slotY2 = this.slotY1 + this.slotHeight + this.slotPadding;
        this.slotImages = new Image[36];

        ImageScaler scaler = new ImageScaler(0);

        // Largest image that fits in a slot, leaving padding on both sides plus 10 more pixels.
        int maxW = this.slotWidth - (this.slotPadding << 1) - 10;
        int maxH = this.slotHeight - (this.slotPadding << 1) - 10;
        
        for (int i = 0; i < 36; i++) {
            int ih;
            int nh;
            int pixels[];
            // An image at or above the limit in either axis is shrunk by a single percentage,
            // which keeps its aspect ratio. Example: a 200x80 frame with limits 100x90 gives 50
            // and 112 percent, so 50 is used and the image becomes 100x40.
            boolean needScale = this.chastityPack.getWidth(i) >= maxW
                    || this.chastityPack.getHeight(i) >= maxH;
            if (needScale) {
                int scaleW = maxW * 100 / this.chastityPack.getWidth(i);
                int scaleH = maxH * 100 / this.chastityPack.getHeight(i);
                int scale = scaleW < scaleH ? scaleW : scaleH;
                nh = this.chastityPack.getWidth(i) * scale / 100;
                ih = this.chastityPack.getHeight(i) * scale / 100;
                pixels = scaler.scale(this.chastityPack.getFrameImage(i, 0), nh, ih, 0, 0);
            } else {
                nh = this.chastityPack.getWidth(i);
                ih = this.chastityPack.getHeight(i);
                pixels = new int[nh * ih];
                this.chastityPack.getFrameImage(i, 0).getRGB(pixels, 0, nh, 0, 0, nh, ih);
            }
            
            int margin = 5;

            // Adds 5 pixels on each side to make room for the outline, so width and height each
            // grow by 10.
            int temp[] = Sprite.padPixels(pixels, nh, ih, margin);
            nh += margin << 1;
            ih += margin << 1;

            // The copy gets the outline, is combined with the unoutlined pixels by
            // Sprite.alphaBlend, and becomes the slot image.
            int[] outlineTransparent = new int[temp.length];

            System.arraycopy(temp, 0, outlineTransparent, 0, outlineTransparent.length);
            GameScreen.addOutline(outlineTransparent, nh, ih, 0xC9EDF0);
            Sprite.alphaBlend(outlineTransparent, temp);
            this.slotImages[i] = Image.createRGBImage(outlineTransparent, nh, ih, true);
        }
        
        // Each variant's reference point is the centre of its row-4 frame, i * 12 + 4.
        for (int i = 0; i < this.columnCenters.length; i++) {
            int offset = i * 12 + 4;
            this.columnCenters[i] = this.chastityPack.getOffsetX(offset)
                    + (this.chastityPack.getWidth(offset) >> 1);
        }
        
        this.itemHeight = this.chastityPack.bounds[12][3];
        this.placed = new int[12][];
        
        // Every cell starts at -1, which checkSolved never counts as correct.
        for (int i = 0; i < this.placed.length; i++) {
            this.placed[i] = new int[]{-1, -1, -1};
        }
        
        this.columnNames = Utils.localizedLines("partsNames");
        Utils.shuffle(this.partOrder);

        new StringBuffer().append("/minigames/parts/").append(MiniGamesMenu.slotIndex).toString();
    } 
        
    final void paint(Graphics g) {
        g.setColor(0xA5A5A0);
        g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
        int floorY = 3 * GameController.screenHeight / 4;
        // The floor is tiled from three quarters of the screen height down to the bottom.
        this.interfacePack.drawTiled(g, 12, 0, floorY, GameController.screenWidth, GameController.screenHeight - floorY, 0);
        GameController.drawFrame(g, this.trayX, this.trayY, this.trayWidth, this.trayHeight, this.interfacePack, 0, false, false);
        this.interfacePack.draw(g, 9, this.slotX, this.slotY0, 0, 0);
        this.interfacePack.draw(g, 9, this.slotX, this.slotY1, 0, 0);
        this.interfacePack.draw(g, 9, this.slotX, this.slotY2, 0, 0);

        int colWidth = this.interfacePack.getWidth(11);
        int canvasWidth = GameController.screenWidth - this.trayWidth;
        int groupWidth = colWidth << 1;
        // Columns are colWidth apart and startX is the first column's centre, so the middle column
        // sits at the centre of the area left of the tray.
        int startX = canvasWidth - groupWidth >> 1;
        int centerY = GameController.screenHeight - this.itemHeight >> 1;
        this.bestDist = 0x7fffffff; // Integer.MAX_VALUE
        // A press can start a pick only when no part is already selected.
        boolean canPick = GameCanvas.pressedThisFrame && this.selectedColumn < 0;
        
        for (int col = 0; col < 3; col++) {
            this.interfacePack.draw(g, 11, startX, centerY, 0, 1);
            this.interfacePack.draw(g, 13, startX, centerY, 0, 1);
            this.chastityPack.draw(g, 36, startX, centerY, 0, 1);

            // Raised to 20 while the parts are hit-tested and drawn, and reset to 0 before the
            // label is drawn.
            Sprite.margin = 20;

            for (int row = 0; row < 12; row++) {

                // Parts over the board
                int part = this.placed[row][col];
                int offX = startX - this.columnCenters[0];
                // This call, with a null Graphics, is used only for its boolean result. Hit
                // testing always uses the row's variant-0 frame aligned on this column.
                boolean hit = this.chastityPack.draw((Graphics) null, row, offX, centerY, 0, 0);

                if (hit && canPick) {

                    // pick the part closest to the pointer
                    int dx = GameCanvas.pointerX
                            - (offX + centerX(this.chastityPack, row));
                    int dy = GameCanvas.pointerY
                            - (centerY + centerY(this.chastityPack, row));
                    int d = dx * dx + dy * dy;

                    if (d < this.bestDist) {
                        this.bestDist = d;
                        this.selectedColumn = col;
                        this.selectedRow = row;
                        Utils.shuffle(this.partOrder);
                    } 

                } 

                // Cursor position if over this part
                if (this.cursorPage == col && this.targetRow == row) {
                    // The keyboard marker goes to the centre of the cell the cursor targets.
                    this.cursorX = offX + centerX(this.chastityPack, row);
                    this.cursorY = centerY + centerY(this.chastityPack, row);
                }

                // Current part placed
                if (part >= 0) {
                    // A placed variant is drawn with its own frame, shifted by that variant's
                    // centre so it lines up with this column.
                    offX = startX - this.columnCenters[part];
                    this.chastityPack.draw(g, part * 12 + row, offX,
                            centerY, 0, 0);
                }
            }

            Sprite.margin = 0;
            // The label background is frame 15 tiled across the text width and clipped to it, with
            // frames 14 and 16 as end caps. Anchor 3 centres the text both ways.
            int nameW = this.font.measure(this.columnNames[col]) >> 1;
            g.setClip(startX - nameW, 0, nameW << 1, GameController.screenHeight);

            for (int x = startX - nameW; x < startX + nameW; x += this.interfacePack.getWidth(15)) {
                this.interfacePack.draw(g, 15, x, centerY, 0, 0);
            }

            g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
            this.interfacePack.draw(g, 14, startX - nameW, centerY, 0, 0);
            this.interfacePack.draw(g, 16, startX + nameW, centerY, 0, 0);
            this.font.drawString(g, this.columnNames[col], startX, centerY + (this.interfacePack.getHeight(15) >> 1), 3);
            startX += colWidth;
        }//end col loop
        // A successful pick consumes the press. Otherwise the tray code below would see it as a
        // press outside the slots and cancel the new selection.
        if (this.bestDist != 0x7fffffff) {
            this.cursorVisible = false;
            GameCanvas.pressedThisFrame = false;
        }

        if (this.selectedRow >= 0 && this.selectedColumn >= 0) {
            Graphics fg = g;
            int _selectedRow = this.selectedRow;
            int drawAt = selectedRow;
            boolean slotHit[] = new boolean[]{
                Sprite.hitTest(this.slotX, this.slotY0, this.slotWidth, this.slotHeight),
                Sprite.hitTest(this.slotX, this.slotY1, this.slotWidth, this.slotHeight),
                Sprite.hitTest(this.slotX, this.slotY2, this.slotWidth, this.slotHeight)
            };

            // A press outside all three slots cancels the selection.
            if (GameCanvas.pressedThisFrame && !slotHit[0] && !slotHit[1] && !slotHit[2]) {
                selectedRow = -1;
                selectedColumn = -1;
                GameController.markDirty();
            } else {
                int[] slotY = {this.slotY0, slotY1, this.slotY2};
                for (int slot = 0; slot < 3; slot++) {
                    // Example: with partOrder {2, 0, 1} and row 5, the slots show frames 29, 5 and
                    // 17.
                    int num = partOrder[slot] * 12 + _selectedRow;
                    
                    if (cursorVisible && slot == partIndex) {
                        interfacePack.draw(fg, 10, slotX, slotY[slot], 0, 20);
                        drawAt = num;
                    }
                    
                    fg.drawImage(slotImages[num], slotX + (slotWidth >> 1), slotY[slot] + (slotHeight >> 1), 3);
                    
                    // Choosing a slot stores its variant, scores the board, clears the selection
                    // and consumes the press.
                    if (slotHit[slot] && GameCanvas.pressedThisFrame) {
                        placed[_selectedRow][selectedColumn] = partOrder[slot];
                        checkSolved();
                        selectedRow = -1;
                        selectedColumn = -1;
                        GameCanvas.pressedThisFrame = false;
                        GameController.markDirty();
                    }
                }

                // While a part is still selected, frame 17 marks it on the board. The empty loop
                // reduces drawAt to its row (29 becomes 5), so drawAt / 12 is 0 and the offset
                // matches the variant-0 frame used for hit testing in the selected column.
                if (selectedRow != -1) {
                    for (; drawAt >= 12; drawAt -= 12) {
                    }

                    colWidth = this.interfacePack.getWidth(11);
                    int baseX = GameController.screenWidth - this.trayWidth;
                    startX = baseX - (colWidth << 1) >> 1;
                    int offX = startX - (columnCenters[drawAt / 12] - selectedColumn * colWidth);
                    int offY = GameController.screenHeight - itemHeight >> 1;
                    // Shifts by the frame's anchor and then by half its size to reach the frame's
                    // centre.
                    int x = offX - chastityPack.getAnchorX(drawAt, 4);
                    int y = offY - chastityPack.getAnchorY(drawAt, 16);
                    x += chastityPack.getWidth(drawAt) >> 1;
                    y += chastityPack.getHeight(drawAt) >> 1;
                    interfacePack.draw(fg, 17, x, y, 0, 0);
                }
            }
        } else if (cursorVisible) {
            interfacePack.draw(g, 17, cursorX, cursorY, 0, 0);
        }

        if (solved) {
            GameController.drawCenteredText(g, Utils.localize("levelComplete"));
        }

        if (showWrong) {
            // The PartsWrong text must contain (%good%) and, after it, (%all%); these are replaced
            // by correctCount and 36. Example: "Right (%good%) of (%all%)" becomes "Right 20 of
            // 36".
            GameController.drawCenteredText(g, new StringBuffer().append(Utils.localize("PartsWrong").
                    substring(0, Utils.localize("PartsWrong").indexOf("(%good%)"))).
                    append(correctCount).append(Utils.localize("PartsWrong").substring(Utils.localize("PartsWrong").indexOf("(%good%)") + "(%good%)".length(), Utils.localize("PartsWrong").indexOf("(%all%)"))).
                    append(36).append(Utils.localize("PartsWrong").substring(Utils.localize("PartsWrong").indexOf("(%all%)") + "(%all%)".length(), Utils.localize("PartsWrong").length())).toString());
        }
    }

    /**
     * Scores all 36 cells in one pass. solved needs every cell to equal its column, so any empty
     * cell keeps it false and shows the wrong-count message. allCorrect needs every cell to be 2,
     * and then resets GameController.frameCounter. Award 35 is given only when every cell is
     * filled and none matches its column.
     */
    private void checkSolved() {
        solved = true;
        allCorrect = true;
        showWrong = false;
        boolean allWrong = true;
        correctCount = 0;

        for (int row = 0; row < placed.length; row++) {
            for (int col = 0; col < placed[0].length; col++) {
                int part = placed[row][col];
                if (part != col) {
                    solved = false;
                } else {
                    correctCount++;
                } 
                if (part != 2) {
                    allCorrect = false;
                } 
                if (part < 0 || part == col) {
                    allWrong = false;
                } 
            }
        }

        if (allCorrect) {
            GameController.frameCounter = 0;
        }
        
        if (!solved) {
            showWrong = true;
        }
        
        if (allWrong) {
            GameController.giveAward(35);
        }
    }

    /**
     * Centre of the frame's box, from its offset plus half its width, relative to the draw
     * position.
     */
    private static int centerX(Sprite spr, int frame) {
        return spr.getOffsetX(frame) + (spr.getWidth(frame) >> 1);
    }

    private static int centerY(Sprite spr, int frame) {
        return spr.getOffsetY(frame) + (spr.getHeight(frame) >> 1);
    }

    /**
     * A pending cheat skips the level, and a solved board waits 300 ms before advancing. inputKeys
     * is compared as a whole value, so only one exactly matching key value acts.
     */
    final void handleInput() {
        if (GameCanvas.cheatEnabled) {
            GameCanvas.cheatEnabled = false;
            GameController.nextLevel();
            return;
        }

        if (solved) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
            GameController.nextLevel();
            return;
        }

        switch (GameController.inputKeys) {
            case 0x01:
                // 0x01 and 0x02 step the cursor to the previous or next row; 0x04 and 0x08 step it
                // to the previous or next cell.
                moveCursor(0, -1);
                return;
            case 0x02:
                moveCursor(0, 1);
                return;
            case 0x04:
                moveCursor(-1, 0);
                return;
            case 0x08:
                moveCursor(1, 0);
                return;
            case 0x10:

                // select part or option
                if (selectedRow < 0) {
                    selectedColumn = cursorPage;
                    selectedRow = targetRow;
                    Utils.shuffle(partOrder);
                } else {
                    placed[selectedRow][selectedColumn] = partOrder[partIndex];
                    checkSolved();
                    selectedRow = -1;
                    selectedColumn = -1;
                    GameController.markDirty();
                }

                break;
            case 0x40:
                GameController.setState(100);
                break;
        }
    }

    /**
     * With a part selected, dx and dy both step the tray highlight, clamped to 0..2. Otherwise the
     * cursor walks stepTable and repeats the step while the new cell names the same board row as
     * the one it left. Example: moving down from [1][1] (row 4) passes [2][1] and [3][1], which
     * are also 4, and stops at [4][1], row 2.
     */
    private void moveCursor(int dx, int dy) {
        byte lastRow;
        do {
            if (selectedRow >= 0) {
                partIndex += dx;
                partIndex += dy;
                partIndex = Utils.clamp(partIndex, 0, 2);
                return;
            }
            lastRow = stepTable[cursorRow][cursorCol];
            int col = cursorCol + dx;
            int row = cursorRow + dy;
            // Moving past the top or bottom does nothing and leaves cursorVisible unchanged.
            if (row < 0 || row >= stepTable.length) {
                return;
            }
            // Stepping past the left or right edge wraps to the other side and changes board
            // column, and setting lastRow to -1 ends the repeat at once. Because cursorPage is
            // clamped, at column 0 or 2 the cell still wraps but the page stays.
            if (col < 0) {
                col = stepTable[row].length - 1;
                cursorPage--;
                lastRow = -1;
            }
            if (col >= stepTable[0].length) {
                col = 0;
                cursorPage++;
                lastRow = -1;
            }
            cursorPage = Utils.clamp(cursorPage, 0, 2);
            cursorCol = col;
            cursorRow = row;
        } while ((int) stepTable[cursorRow][cursorCol] == lastRow);
        // The cursor's new target row is set and the keyboard marker is shown.
        targetRow = stepTable[cursorRow][cursorCol];
        cursorVisible = true;
    } 
}
