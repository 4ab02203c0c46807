/*
 * Shows news as a vertical stack of NewsTab widgets above a tiled header strip and a footer
 * button, and handles scrolling, click routing, showing and closing. setSize lays out the header
 * row at tabBarY with the footer below it, and setPages builds tabs from NewsItems. paint clamps
 * the scroll, draws the tabs clipped to the list area, then draws the header and the footer. A
 * click inside the footer goes to the footer; any other click goes to the tab under it, in that
 * tab's coordinates. Loops over pages lock the vector itself, while setPages locks the window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Window extends BaseScreen implements Listener, Focusable {
    /**
     * The list area used for clipping and scrolling ends 18 pixels below this row.
     */
    private int tabBarY;
    private int footerY;
    /**
     * Pixels by which the tab stack is moved up; scroll and paint clamp it to between 0 and
     * totalHeight minus the list height.
     */
    private int scrollOffset = 0;
    private AnimatedImage headerTile = null;
    private ThreePartPanel footerWidget = null;
    private Vector pages;
    /**
     * When true, setSize resizes the NEWS_PAGE popup instead of the tabs.
     */
    private boolean newsPageOpen = false;

    protected final void onLeave(boolean exiting) {
        newsPageOpen = false;
    }

    /**
     * Always returns true. Closes NEWS_PAGE, hides every page and this window, and clears the
     * target's root.
     */
    public final boolean close() {
        newsPageOpen = false;
        removeChild("NEWS_PAGE");

        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    page.hide();
                }
            }
        }

        hide();
        // Expects ID_WINDOW_LOGO to be a NewsScreen in the target, or the cast fails.
        NewsScreen expandButton = (NewsScreen) super.target.findWidget("ID_WINDOW_LOGO");
        expandButton.onShow(false);
        super.target.setRoot(null);

        return true;
    }

    public final void onClick(int x, int y) {
        // Footer bounds are inclusive, and the point is passed on in footer-local coordinates.
        if (footerWidget != null && x >= footerWidget.rootNode.x && x <= footerWidget.rootNode.x + footerWidget.getWidth() && y >= footerWidget.rootNode.y && y <= footerWidget.rootNode.y + footerWidget.getHeight()) {
            footerWidget.onClick(x - footerWidget.rootNode.x, y - footerWidget.rootNode.y);
        } else {
            int idx = tabIndexAt(y);
            if (pages != null && idx != -1) {
                NewsTab tabToSelect = (NewsTab)pages.elementAt(idx);
                // The tab receives y relative to its own top.
                int tabTop = tabTopAt(y);
                tabToSelect.onClick(x, y - tabTop);
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        int totalHeight;
        int maxScroll;
        int listTop = tabBarY + 18;
        totalHeight = totalHeight();
        // Pulls scrollOffset back when the stack has shrunk: listTop 200, total 300 and offset 150
        // give 150-(200-150) = 100, which is total minus the list height.
        if (totalHeight > 0 && scrollOffset > 0 &&
            (maxScroll = (scrollOffset + listTop > totalHeight) ? Math.max(0, scrollOffset - (listTop - (totalHeight - scrollOffset))) : scrollOffset) != scrollOffset) {
            scrollOffset = maxScroll;
        }

        // Tabs are clipped to the list area so they never draw over the header or the footer.
        graphics.setClip(0, 0, getWidth(), tabBarY + 18);
        int y = -scrollOffset;
        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    // Translating and then translating back lets each tab paint from its own
                    // origin.
                    graphics.translate(0, y);
                    page.paint(graphics);
                    graphics.translate(0, -y);
                    y += page.getHeight();
                }
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
        // The header strip is drawn only while no NEWS_PAGE child is open; tiles step by their
        // width minus one, so neighbours overlap by one pixel.
        if (findChild("NEWS_PAGE") == null) {
            graphics.setColor(0xCAC3C3);
            graphics.fillRect(0, tabBarY + 18, getWidth(), getHeight() - tabBarY - 18);
            for (int tx = 0; tx < getWidth(); tx += headerTile.getWidth() - 1) {
                headerTile.draw(graphics, tx, tabBarY, 0);
            }
        }

        // The footer is always painted, which relies on setSize having built it.
        graphics.translate(footerWidget.rootNode.x, footerWidget.rootNode.y);
        footerWidget.paint(graphics);
        graphics.translate(-footerWidget.rootNode.x, -footerWidget.rootNode.y);
    }

    private Widget findChild(String label) {
        Node n = getChild(label);
        // Returns the child node's scene, or null when no child has that label.
        return n != null ? n.scene : null;
    }

    private int totalHeight() {
        int sum = 0;
        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    sum += page.getHeight();
                }
            }
        }
        return sum;
    }

    /**
     * Walks the same layout as paint, with inclusive edges, so a y on the border between two tabs
     * picks the upper one; returns -1 when y lies on no tab.
     */
    private int tabIndexAt(int screenY) {
        int y = -scrollOffset;
        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    if (screenY >= y && screenY <= y + page.getHeight()) {
                        return i;
                    }
                    y += page.getHeight();
                }
            }
        }
        return -1;
    }

    /**
     * Same walk as tabIndexAt but returns the hit tab's top; it returns 0 when no tab is hit,
     * which onClick never uses because it checks the index first.
     */
    private int tabTopAt(int screenY) {
        int y = -scrollOffset;
        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    if (screenY >= y && screenY <= y + page.getHeight()) {
                        return y;
                    }
                    y += page.getHeight();
                }
            }
        }
        return 0;
    }

    /**
     * dy is a signed pixel delta. Negative scrolls up, floored at 0; positive is capped at
     * totalHeight minus the list height.
     */
    public final boolean scroll(int dy) {
        if (dy <= 0) {
            scrollOffset = Math.max(0, scrollOffset + dy);
        } else {
            int totalHeight = totalHeight();
            int listHeight = tabBarY + 18;
            // Example: total 300, list height 200, offset 90 and dy 20 give min(100, 110) = 100.
            int maxScroll = totalHeight - listHeight;
            if (maxScroll < 0) maxScroll = 0;
            scrollOffset = Math.min(maxScroll, scrollOffset + dy);
        }
        return true;
    }

    public Window(String name, WidgetCanvas target) {
        this.rootNode.label = name;
        super.target = target;
        // Loaded before setSize, which reads its height.
        headerTile = AnimatedImage.loadFromAnimation(13, 0);
        setSize(target.getWidth(), target.getHeight());
        messageListeners.put("CLICK", new ArgMessageListener(this));
    }

    /**
     * Lays out from the bottom: e.g. height 320, footer 40, header 20 gives tabBarY 256 and
     * footerY 280. The footer widget is rebuilt on every call.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        BitmapFont font = FontFactory.create(Device.getInstance().getFontId());
        int footerHeight = AnimatedImage.loadFromAnimation(1, 0).getHeight();
        int headerHeight = headerTile.getHeight();
        tabBarY = height - footerHeight - 4 - headerHeight;
        footerY = tabBarY + headerHeight + 4;

        String footerLabel = Log.main.labels[0];
        footerWidget = new ActionButton(this, getWidth() - 16, footerHeight,
                AnimatedImage.loadFromAnimation(0, 0),
                AnimatedImage.loadFromAnimation(1, 0),
                AnimatedImage.loadFromAnimation(2, 0),
                new AnimSheet(footerLabel, font, 2, 2, getWidth() - 8 - 2, footerHeight - 6, 96));
        footerWidget.setPosition(14, footerY);

        // Tabs are laid out 60 pixels high, the same step setPages uses when it shifts the scroll.
        if (pages != null) {
            if (newsPageOpen) {
                // The popup is the parent of the NEWS_PAGE scene, and the footer is hidden while
                // the popup is shown.
                NewsScreen popup = (NewsScreen)findChild("NEWS_PAGE").parent;
                popup.setSize(width - 54, height);
                footerWidget.hide();
            } else {
                synchronized (pages) {
                    for (int i = 0; i < pages.size(); ++i) {
                        NewsTab page = (NewsTab)pages.elementAt(i);
                        if (page != null) {
                            page.setSize(width, 60);
                        }
                    }
                }
            }
        }
    }

    public final synchronized void setPages(Vector newsItems, boolean append) {
        // A non-append call with null clears the tabs; otherwise a null or empty batch changes
        // nothing.
        if (!append && newsItems == null) {
            pages = null;
        }
        if (newsItems == null || newsItems.size() == 0) {
            return;
        }
        if (!append) {
            pages = null;
        }
        if (!append) {
            scrollOffset = 0;
        } else if (pages != null) {
            // Appended tabs go on top, so the offset grows by 60 per item to keep the current view
            // in place: 3 items add 180.
            scrollOffset += newsItems.size() * 60;
        }
        if (pages == null) {
            pages = new Vector();
        }
        for (int i = 0; i < newsItems.size(); ++i) {
            NewsItem item = (NewsItem)newsItems.elementAt(i);
            StringBuffer sb = new StringBuffer();
            sb.append("TAB").append(i).toString();
            Widget child = new NewsTab(this, item);
            // Each tab is inserted at index 0, so the last item of the batch ends up first.
            pages.insertElementAt(child, 0);
            child.messageListeners.put("CLICK", new TabClickListener(this));
        }
    }

    /**
     * Notifies enterTransition listeners, then makes the node visible and refreshes each tab.
     */
    public final void onShow(boolean refresh) {
        notifyListeners(enterTransition, null);
        rootNode.visible = true;
        if (pages != null) {
            synchronized (pages) {
                for (int i = 0; i < pages.size(); ++i) {
                    NewsTab page = (NewsTab)pages.elementAt(i);
                    page.refresh();
                }
            }
        }
    }

    public final void hide() {
        notifyListeners(exitTransition, null);
        rootNode.visible = false;
    }
}
