/*
 * Shows a scrollable image of awards that can be dragged with inertia, marks locked ones with an
 * overlay, and lets a tap pick one whose text then fills a menu in the bottom bar. load must run
 * first: it loads the sprite maps and sizes the bar and the visible area that render and
 * handleInput both read. render moves and clamps the content offset, draws, and on a tap sets
 * hoveredIndex and menuOpen. handleInput turns those into a MenuView that the next render paints,
 * and reports key 64 as leaving the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AwardsScreen {
    private Sprite interfaceMap;
    private Sprite miscMap;
    private Sprite awardsMap;
    private int selectedRow;
    private int scrollOffset;
    private int viewWidth;
    private int viewHeight;
    private int contentX;
    private int contentY;
    /**
     * Last drag step per frame, reused as scrolling speed once the pointer is released.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Index of the selected award, or -1 while none is selected; only a tap in render sets it.
     */
    private int hoveredIndex = -1;
    private int bottomBarHeight;
    private Font2 textStyle;
    private MenuView menu;
    private boolean menuOpen;

    final void load() {
        this.interfaceMap = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/interface").toString(), false);

        // Frames 12 to 21 of the interface map are marked before loadSprites(0) is called; render
        // and handleInput later draw or measure frames 12, 13, 19 and 21 of this map.
        for (int frame = 12; frame <= 21; ++frame) {
            this.interfaceMap.markUsed(frame, 0, Integer.MAX_VALUE);
        }

        this.interfaceMap.loadSprites(0);
        this.miscMap = Sprite.load("/awards_misc", 1, 2, false);
        this.awardsMap = Sprite.load(new StringBuffer().append(GameController.sizeSuffix()).append("/awards").toString(), 1);
        // Award 0 is always unlocked here, and render never lets a tap select it.
        RaceGame.instance.awards[0] = true;
        int barHeight = this.interfaceMap.getHeight(13) + this.interfaceMap.getHeight(19);
        this.textStyle = GameController.fontTitle;
        // The bar holds the heights of frames 13 and 19 plus four text lines (lineHeight << 2).
        this.bottomBarHeight = barHeight + (this.textStyle.lineHeight << 2);
        // If the awards image and the bar together are shorter than the screen, the bar grows to
        // fill the rest: screen 320, image 240, bar 50 gives 290 < 320, so the bar becomes 80 and
        // viewHeight 240, leaving no vertical scroll room.
        if (this.awardsMap.getHeight(0) + this.bottomBarHeight < GameController.screenHeight) {
            this.bottomBarHeight = GameController.screenHeight - this.awardsMap.getHeight(0);
        }

        this.scrollOffset = 0;
        this.selectedRow = 0;
        this.viewWidth = GameController.screenWidth;
        this.viewHeight = GameController.screenHeight - this.bottomBarHeight;
    }

    final void render(Graphics graphics) {
        // While the pointer is held inside the view, content moves against the drag and that step
        // is kept as velocity; dragX and dragY are zeroed so the same step is not applied twice.
        if (GameCanvas.pointerDown && Sprite.hitTest(0, 0, this.viewWidth, this.viewHeight)) {
            this.contentX -= GameCanvas.dragX;
            this.contentY -= GameCanvas.dragY;
            this.velocityX = GameCanvas.dragX;
            this.velocityY = GameCanvas.dragY;
            GameCanvas.dragY = 0;
            GameCanvas.dragX = 0;
        } else {
            // keep scrolling with the last drag speed while it decays
            if (this.velocityX != 0) {
                this.contentX -= this.velocityX;
                GameController.markDirty();
            }

            if (this.velocityY != 0) {
                this.contentY -= this.velocityY;
                GameController.markDirty();
            }

            this.velocityX = Utils.moveToward(this.velocityX, 0, 30);
            this.velocityY = Utils.moveToward(this.velocityY, 0, 30);
        }

        int contentWidth = this.awardsMap.getWidth(0);
        int contentHeight = this.awardsMap.getHeight(0);
        // The offset is held between 0 and the part of the image that does not fit in the view.
        this.contentX = Utils.clamp(this.contentX, 0, contentWidth - this.viewWidth);
        this.contentY = Utils.clamp(this.contentY, 0, contentHeight - this.viewHeight);
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = 0;
        // A tap counts only inside the view; clickReady is cleared below once the tap selects an
        // award.
        boolean tapped = GameController.clickReady
                && Sprite.hitTest(0, 0, this.viewWidth, this.viewHeight);

        for (int index = 0; index < this.awardsMap.groupRanges.length >> 1; ++index) {
            // Centers are in screen space, after subtracting the content offset.
            int centerX = this.awardsMap.getOffsetX(index) - this.contentX + (this.awardsMap.getWidth(index) >> 1);
            int centerY = this.awardsMap.getOffsetY(index) - this.contentY + (this.awardsMap.getHeight(index) >> 1);
            if (RaceGame.instance.awards[index]) {
                if (this.awardsMap.draw(graphics, index, -this.contentX, -this.contentY, 0, 0)
                        && tapped && index != 0) {
                    // When draw returns true for a tapped unlocked award other than 0, it gets a
                    // preset distance of half the squared line height, which passes the check
                    // below. A later locked award whose center is nearer still replaces it. With
                    // lineHeight 20 the preset is 200 and the threshold 400.
                    bestDistance = GameController.lineHeight * GameController.lineHeight >> 1;
                    bestIndex = index;
                }
            } else if (tapped) {
                // locked awards are picked by the nearest center to the pointer
                int offsetX = GameCanvas.pointerX - centerX;
                int offsetY = GameCanvas.pointerY - centerY;
                // Squared distance avoids a square root; against lineHeight squared it means
                // within lineHeight pixels, e.g. within 20 pixels of the center for lineHeight 20.
                int distance = offsetX * offsetX + offsetY * offsetY;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }

            if (!RaceGame.instance.awards[index]) {
                // Each locked award gets overlay frame 0 drawn at its center.
                this.miscMap.draw(graphics, 0, centerX, centerY, 0, 3);
            }
        }

        // A tap selects only when the best candidate lies within lineHeight; clearing clickReady
        // keeps the same tap from being used again.
        if (tapped && bestDistance < GameController.lineHeight * GameController.lineHeight) {
            this.hoveredIndex = bestIndex;
            this.menuOpen = true;
            GameController.clickReady = false;
        }

        if (this.hoveredIndex >= 0) {
            int index = this.hoveredIndex;
            // Unlocked awards get corners around their whole image; locked ones get a 36-pixel
            // square, 18 on each side of the center.
            if (RaceGame.instance.awards[index]) {
                GameController.drawCorners(graphics, this.awardsMap.getOffsetX(index) - this.contentX,
                        this.awardsMap.getOffsetY(index) - this.contentY,
                        this.awardsMap.getWidth(index), this.awardsMap.getHeight(index), 18);
            } else {
                GameController.drawCorners(graphics, this.awardsMap.getOffsetX(index) - this.contentX + (this.awardsMap.getWidth(index) >> 1) - 18,
                        this.awardsMap.getOffsetY(index) - this.contentY + (this.awardsMap.getHeight(index) >> 1) - 18, 36, 36, 0);
            }
        }

        // The bar is drawn after the awards, so it covers any part of the image below the view.
        GameController.drawFrame(graphics, 0, GameController.screenHeight - this.bottomBarHeight, GameController.screenWidth, this.bottomBarHeight,
                this.interfaceMap, 12, true, false);
        if (this.menu != null) {
            this.menu.paint(graphics);
        }

        // Anchor 40 equals Graphics.BOTTOM | Graphics.RIGHT, placing frame 21 against the screen's
        // lower right corner.
        this.interfaceMap.draw(graphics, 21, GameController.screenWidth, GameController.screenHeight, 0, 40);
        GameController.drawButtons(graphics, ErrorMessages.hasFeature(1L) ? 4 : -1, 1);
    }

    final boolean handleInput() {
        if (this.menuOpen && this.hoveredIndex >= 0) {
            // The text is the localized lines under "aw" plus the index, with the string under "d"
            // plus the index added as the last entry; for award 3 the keys are "aw3" and "d3".
            String[] lines = Utils.localizedLines(new StringBuffer().append("aw").append(this.hoveredIndex).toString());
            String[] texts = Utils.resizeStrings(lines, lines.length + 1);
            texts[texts.length - 1] = Utils.localize(new StringBuffer().append("d").append(this.hoveredIndex).toString());
            MenuItem[] items = new MenuItem[texts.length];

            for (int i = 0; i < items.length; ++i) {
                items[i] = new MenuItem(this.textStyle, texts[i], 0);
            }

            this.menu = new MenuView(items);
            this.menu.itemSpacing = 1;
            this.menu.focusIndex = -1;
            int margin = this.interfaceMap.getHeight(13);
            // The menu sits inside the bottom bar, ten margins in from each side and one margin in
            // from the bar's top and bottom, where the margin is the height of interface frame 13.
            this.menu.setBounds(margin * 10, GameController.screenHeight - this.bottomBarHeight + margin,
                    GameController.screenWidth - margin * 20, this.bottomBarHeight - margin - margin);
            GameController.markDirty();
        }

        // Key 64 leaves the screen; after a level's result (levelCompleted) it clears that flag
        // and goes on with nextLevel.
        if (GameController.inputKeys == 64 && GameController.levelCompleted) {
            GameController.levelCompleted = false;
            GameController.nextLevel();
            return true;
        }

        if (GameController.inputKeys == 64) {
            return true;
        }

        // Any other key leaves the screen open.
        return false;
    }
}
