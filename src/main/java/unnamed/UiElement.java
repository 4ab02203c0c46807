/*
 * Contract for a visual element that can build menus, dialogs and lists that return Sound objects,
 * can be moved and painted, and reports visibility, enabled state and hit tests at a point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface UiElement {
    Sound createMenu(String title, String text, MenuCommand[] commands, int index, CommandHandler handler);
    Sound createDialog(String title, String text, MenuCommand[] commands, boolean flag, MenuCommand primaryCommand, MenuCommand secondaryCommand, CommandHandler handler);
    Sound createList(String title, String text, ListEntry[] entries, MenuCommand primaryCommand, MenuCommand secondaryCommand, CommandHandler handler);

    void moveTo(int x, int y);
    void paint(Graphics graphics);

    void setVisible(boolean flag);
    boolean isEnabled();
    boolean hitTest(int x, int y);
    boolean isVisible();
}
