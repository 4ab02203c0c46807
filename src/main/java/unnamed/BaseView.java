/*
 * Abstract base for views: subclasses supply event handling, refresh, update and a description,
 * while the defaults report disabled, claim no key masks and look up no text.
 */
package unnamed;

public abstract class BaseView {
    String title = null;
    String[] extras = null;

    public abstract boolean handleEvent(int eventCode, ErrorMessages messages);

    public abstract void refresh();

    public boolean isEnabled() {
        return false;
    }

    public boolean isKeyHandled(int keyMask) {
        return false;
    }

    public abstract void update();

    public abstract String describe();

    public String lookupText(int key) {
        return null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title stays null until a subclass or same-package code sets it.
     */
    protected void setTitle(String title) {
        this.title = title;
    }
}
