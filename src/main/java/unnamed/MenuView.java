/*
 * A vertical menu of MenuItem objects that sizes itself on screen, scrolls or pages through its
 * items, and turns key and pointer input into a chosen index. setBounds() (directly or through
 * layout()) must run before paint() and update(), because it fills totalHeight, height and, in
 * paged mode, pageBounds, which paint, moveFocus and clampPage all read. Each frame update()
 * consumes GameController.inputKeys and returns -1 while nothing is chosen, -2 for key 64, or the
 * focused index once the press animation ends. paint() draws the items, eases scrollOffset toward
 * the focused item and applies drag scrolling. A static table keyed by a hash of the item texts
 * restores the last chosen index when an equal menu is built again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable, optionally paged list of MenuItems. Handles its own input
 * (update()) and drawing (paint()), with smooth scrolling, a press
 * animation on the selected item and remembering the last chosen item
 * per menu.
 */
final class MenuView {
    /**
     * Index of the focused item; a negative value means no focus, so up and down scroll the list
     * instead and selection keys are ignored.
     */
    int focusIndex;
    private boolean moved;
    int originX;
    int originY;
    int width;
    int height;
    int itemSpacing;
    int highlightColor;
    boolean paged;
    boolean showMarkers = true;
    boolean recordPositions;
    int firstVisible;
    int lastVisible;
    short[] itemTops;
    boolean atTop = true;
    boolean atBottom = true;
    MenuItem[] items;
    int totalHeight;
    private int scrollOffset;
    private int scrollVelocity;
    private boolean followFocus = true;
    /**
     * -1 while idle; after a selection it counts the frames of the press animation, and update()
     * returns the choice once it passes 20.
     */
    private int pressCounter = -1;
    /**
     * In paged mode page p covers items pageBounds[p] up to but not including pageBounds[p + 1],
     * so there are length - 1 pages.
     */
    private byte[] pageBounds;
    int pageIndex;
    /**
     * When 0 or more and GameController.otherHelpOpen is set, clampPage forces this page; any page
     * key resets it to -1.
     */
    public static int pendingPage = -1;
    /**
     * Flat list of (hash, index) pairs, one pair per distinct set of menu texts.
     */
    private static int[] positionMemory = new int[0];

    MenuView(MenuItem[] items) {
        this.items = items;
        // Starts on the index last chosen in a menu with the same texts, else 0.
        focusIndex = lookupSavedIndex(items);
        resetShakeAmount();
    }

    static void resetShakeAmount() {
        // The press animation takes 100 from this on each frame after its tenth, ending at 1024 -
        // 10 * 100 = 24.
        GameController.shakeMotion.amount = 1024;
    }

    static void clearShakeAmount() {
        GameController.shakeMotion.amount = 0;
    }

    final void layout() {
        int maxItem = 0;
        for (int idx = 0; idx < items.length; idx++) {
            if (items[idx].text != null) {
                maxItem = Math.max(maxItem, items[idx].font.measure(items[idx].text));
            }
        }
        // Width is the widest text plus lineSpacing, kept between a third and seven eighths of the
        // screen; e.g. screen 240, text 100, spacing 10 gives clamp(110, 80, 210) = 110 and
        // originX = (240 - 110) >> 1 = 65.
        int menuWidth = Utils.clamp(maxItem + GameController.lineSpacing, GameController.screenWidth / 3, GameController.screenWidth - (GameController.screenWidth >> 3));
        int menuHeight = GameController.screenHeight - (GameController.screenHeight >> 3);
        originX = GameController.screenWidth - menuWidth >> 1;
        originY = GameController.screenHeight - menuHeight >> 1;
        setBounds(originX, originY, menuWidth, menuHeight);
    }

    final void setBounds(int x, int y, int w, int h) {
        // Starting at -itemSpacing counts one gap fewer than items: three visible items of height
        // 20 with spacing 4 give -4 + 3 * 24 = 68.
        totalHeight = -itemSpacing;
        for (int i = 0; i < items.length; i++) {
            MenuItem item;
            (item = items[i]).setWidth(w);
            if (!item.hidden) {
                totalHeight += item.height + itemSpacing;
            }
        }
        if (paged) {
            // split the items into pages that each fit into the given height
            pageBounds = new byte[items.length << 1];
            int idx = 0;
            int start = 0;
            idx++;
            pageBounds[0] = 0;
            while (start < items.length) {
                // Each page adds visible heights until the total reaches h; last advances only
                // past items that fit and can take focus. With h = 50, heights 20 and spacing 4
                // the totals are 20, 44, 68, so the page ends at 2.
                int slot = idx++;
                int cursor = start;
                int used = -itemSpacing;
                int first = cursor;
                int last = cursor;
                for (; cursor < items.length; cursor++) {
                    if (!items[cursor].hidden) {
                        if ((used += itemSpacing + items[cursor].height) <= h && !items[cursor].noFocus) {
                            last = cursor + 1;
                        }
                        if (used >= h) {
                            break;
                        }
                    }
                }
                // A page where nothing fits still takes one item, so start always advances and the
                // loop ends.
                if (last == first) {
                    last = first + 1;
                }
                start = last;
                pageBounds[slot] = (byte) last;
            }
            // Trims the array to page count + 1 bounds.
            pageBounds = Utils.resizeBytes(pageBounds, idx);
            clampPage();
        }
        // Content shorter than the area shrinks the area and centres it: h = 100 with total 68
        // moves y down by 16 and sets h to 68.
        if (totalHeight < h) {
            y += h - totalHeight >> 1;
            h = totalHeight;
        }
        originX = x;
        originY = y;
        width = w;
        height = h;
        if (recordPositions) {
            // Only allocated when positions are recorded; paint() fills it with each drawn item's
            // top.
            itemTops = new short[items.length];
        }
    }

    final void setItemDisabled(int index, boolean disabled) {
        items[index].disabled = disabled;
    }

    final void paint(Graphics graphics) {
        int oldScroll = scrollOffset;
        int y = originY + scrollOffset;
        int first;
        int last;
        // Paged mode draws only the current page, centred vertically, ignoring scrollOffset.
        if (paged) {
            first = pageBounds[pageIndex];
            last = pageBounds[pageIndex + 1];
            int total = -itemSpacing;
            for (int idx = first; idx < last; idx++) {
                if (!items[idx].hidden) {
                    total += itemSpacing + items[idx].height;
                }
            }
            y = originY + (height - total >> 1);
        } else {
            first = 0;
            last = items.length;
        }
        if (recordPositions) {
            firstVisible = first;
            lastVisible = last;
        }
        for (int idx = first; idx < last; idx++) {
            if (!items[idx].hidden) {
                if (recordPositions) {
                    itemTops[idx] = (short) y;
                }
                int ih = items[idx].height;
                // Moves scrollOffset by a step from Utils.moveToward toward the offset that brings
                // the focused item fully into view, top-aligned when it is taller than the area;
                // the adjust is recomputed every frame.
                if (idx == focusIndex && followFocus) {
                    int adjust = 0;
                    if (ih >= height) {
                        adjust = originY - y;
                    } else {
                        if (y < originY) {
                            adjust = originY - y;
                        }
                        if (y + ih > originY + height) {
                            adjust = originY + height - (y + ih);
                        }
                    }
                    if (adjust != 0) {
                        scrollOffset = Utils.moveToward(scrollOffset, scrollOffset + adjust, 60);
                        GameController.markDirty();
                    }
                }
                // Only items overlapping the area are drawn; partly visible ones are clipped to it
                // and the clip is reset to the full screen afterwards.
                if (y + ih >= originY && y <= originY + height) {
                    int clipped;
                    if ((clipped = y >= originY && y + ih <= originY + height ? 0 : 1) != 0) {
                        graphics.setClip(originX, originY, width, height);
                    }
                    if (moved && idx == focusIndex && pressCounter >= 0) {
                        int inset = width >> 4;
                        Effect.drawSlider(graphics, originX + inset, y + ih, width - inset - inset, pressCounter, 15);
                    }
                    // A tap takes focus only if it lands inside both the item and the menu area,
                    // the item is enabled and the menu has focus; it stores 16, the select case of
                    // update(), in pendingInput.
                    if (GameController.clickReady && Sprite.hitTest(originX, y, width, ih) && Sprite.hitTest(originX, originY, width, height) && !items[idx].disabled && focusIndex >= 0) {
                        GameController.clickReady = false;
                        focusIndex = idx;
                        GameController.pendingInput = 16;
                        GameController.markDirty();
                    }
                    // Separator drawn in the gap under every item except the last.
                    if (itemSpacing != 0 && highlightColor >= 0 && idx != items.length - 1) {
                        graphics.setColor(highlightColor);
                        int inset = width >> 4;
                        graphics.fillRect(originX + inset, y + ih, width - inset - inset, itemSpacing);
                    }
                    items[idx].paint(graphics, originX, y, width);
                    if (showMarkers && items[idx].disabled) {
                        GameController.commonSprites.drawTiled(graphics, 0, originX, y, width, ih, 0);
                    }
                    y += ih + itemSpacing;
                    if (clipped != 0) {
                        graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
                    }
                } else {
                    // Items out of view still advance y so later positions stay correct.
                    y += ih + itemSpacing;
                }
            }
        }
        // Drag scrolling applies only to an unpaged list taller than the area by more than 15
        // pixels.
        if (!paged && totalHeight > height + 15) {
            if (GameCanvas.pointerDown) {
                scrollOffset += GameCanvas.dragY;
                scrollVelocity = GameCanvas.dragY;
                GameCanvas.dragY = 0;
                // Dragging stops focus-follow so it does not pull the list back; moveFocus turns
                // it on again.
                followFocus = false;
            } else if (scrollVelocity != 0) {
                scrollOffset += scrollVelocity;
                scrollVelocity = Utils.moveToward(scrollVelocity, 0, 30);
                GameController.markDirty();
            }
            // Offset ranges from height - totalHeight (bottom shown) to 0 (top shown); atTop and
            // atBottom allow 4 pixels of slack.
            scrollOffset = Utils.clamp(scrollOffset, height - totalHeight, 0);
            atTop = scrollOffset > -4;
            atBottom = scrollOffset < height - totalHeight + 4;
        }
        if (oldScroll != scrollOffset) {
            GameController.markDirty();
        }
    }

    /**
     * The sign of step gives the direction; focus moves to the next visible, enabled item and the
     * method returns after that one move, or leaves focus unchanged at the list end.
     */
    private void moveFocus(int step) {
        if (focusIndex < 0) {
            // Without focus the step becomes scroll velocity: step 1 gives -32, clamped to a sixth
            // of the height either way.
            scrollVelocity = -step << 5;
            scrollVelocity = Utils.clamp(scrollVelocity, -height / 6, height / 6);
            return;
        }
        int idx = focusIndex;
        int dir = step > 0 ? 1 : -1;
        while (step != 0) {
            idx += dir;
            if (idx < 0 || idx >= items.length) {
                return;
            }
            if (items[idx].hidden || items[idx].disabled) {
                continue;
            }
            step -= dir;
            focusIndex = idx;
            if (!paged) {
                followFocus = true;
                return;
            }
            // The page is the one before the first bound above focusIndex.
            for (int page = 0; page < pageBounds.length; page++) {
                if (focusIndex < pageBounds[page]) {
                    pageIndex = page - 1;
                    return;
                }
            }
            break;
        }
    }

    /**
     * In the idle branch keys 1 and 2 move focus, 4 and 8 change page or move focus, 16 and 32
     * start the press animation, and 64 returns -2.
     */
    final int update() {
        if (pressCounter < 0) {
            if (GameController.stepMotion(GameController.shakeMotion, 30, 30, 40, 40, 8, 8)) {
                GameController.markDirty();
            }
            if (paged) {
                switch (GameController.inputKeys) {
                    case 4:
                        pageIndex--;
                        pendingPage = -1;
                        break;
                    case 8:
                        pageIndex++;
                        pendingPage = -1;
                        break;
                }
                if (GameController.inputKeys != 0) {
                    clampPage();
                }
            } else {
                switch (GameController.inputKeys) {
                    case 4:
                        moveFocus(-50);
                        moved = true;
                        break;
                    case 8:
                        moveFocus(50);
                        moved = true;
                        break;
                }
            }
            switch (GameController.inputKeys) {
                case 1:
                    moveFocus(-1);
                    moved = true;
                    break;
                case 2:
                    moveFocus(1);
                    moved = true;
                    break;
                case 16:
                case 32:
                    // Items without text cannot be chosen; starting the press only arms
                    // pressCounter, and the index comes back 21 calls later.
                    if (focusIndex >= 0 && items[focusIndex].text != null) {
                        saveIndex(items, focusIndex);
                        pressCounter = 0;
                        if (GameController.wifiFlag && GameController.currentState == 2) {
                            GameController.playSound("select");
                        }
                    }
                    return -1;
                case 64:
                    if (focusIndex >= 0) {
                        saveIndex(items, focusIndex);
                        return -2;
                    }
                    break;
            }
            return -1;
        } else {
            GameController.markDirty();
            moved = true;
            // pressCounter runs 1 to 20 returning -1, and at 21 the focused index is returned and
            // the menu goes idle again.
            if (++pressCounter > 20) {
                pressCounter = -1;
                return focusIndex;
            } else {
                if (pressCounter > 10) {
                    GameController.shakeMotion.amount -= 100;
                }
                return -1;
            }
        }
    }

    private void clampPage() {
        if (paged) {
            // Valid pages are 0 to length - 2; focus is then kept inside the chosen page.
            pageIndex = Utils.clamp(pageIndex, 0, pageBounds.length - 2);
            if (pendingPage >= 0 && GameController.otherHelpOpen) {
                pageIndex = pendingPage;
            }
            if (focusIndex >= 0) {
                focusIndex = Utils.clamp(focusIndex, pageBounds[pageIndex], pageBounds[pageIndex + 1] - 1);
            }
            atTop = pageIndex == 0;
            atBottom = pageIndex >= pageBounds.length - 2;
        }
    }

    /**
     * A sum of text hash codes, so item order does not matter and null texts are skipped.
     */
    private static int computeHash(MenuItem[] items) {
        int hash = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].text != null) {
                hash += items[i].text.hashCode();
            }
        }
        return hash;
    }

    private static int lookupSavedIndex(MenuItem[] items) {
        if (positionMemory == null) {
            return 0;
        }
        int hash = computeHash(items);
        // positionMemory holds (hash, index) pairs
        for (int i = 0; i < positionMemory.length; i++) {
            int saved;
            // The increments here and in the for statement step over whole pairs; a saved index no
            // longer within the menu is ignored.
            if (positionMemory[i++] == hash && (saved = positionMemory[i]) < items.length) {
                return saved;
            }
        }
        return 0;
    }

    /**
     * Updates the pair for this hash if present, else appends a new pair.
     */
    private static void saveIndex(MenuItem[] items, int index) {
        int hash = computeHash(items);
        if (positionMemory != null) {
            for (int i = 0; i < positionMemory.length; i++) {
                if (positionMemory[i++] == hash) {
                    positionMemory[i] = index;
                    return;
                }
            }
        }
        (positionMemory = Utils.resizeInts(positionMemory, positionMemory.length + 2))[positionMemory.length - 2] = hash;
        positionMemory[positionMemory.length - 1] = index;
    }
}
