/*
 * Shows the news icon with a blinking unread counter and, on click, replaces the root widget with
 * the news window. The counter label is rebuilt from the feed's unread count every 30 s in the
 * layered paint and during the first 100 ms of each 1250 ms cycle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NewsScreen extends BaseScreen implements Listener, Focusable {
	private int lastRefresh = 0;
	private AnimatedImage logoImage;
	private GImage badge;
	private AnimSheet counterLabel;

	public final void onClick(int x, int y) {
		Log.main.log("EVENT_OPEN_NEWS triggered");
		hide();
		Window window = (Window)super.target.findWidget("ID_WINDOW_NEWS");
		window.onShow(true);
		super.target.setRoot(window);
	}

	public final void paint(Graphics graphics) {
		int phase;
		// Example: at 2600 ms the phase is 100, so there is no refresh and no badge.
		if((phase = Clock.getMillis() % 1250) < 100) {
			this.setCounter(Log.newsFeed.countUnread());
		}

		this.logoImage.draw(graphics, 0, 0, 0);
		// The badge and counter only show in the later part of each cycle, and only when there
		// are unread items.
		if(phase > 500 && Log.newsFeed.countUnread() != 0) {
			// The badge sits at 80% and 75% of the logo size.
			this.badge.draw(graphics, (int)(this.logoImage.getWidth() * 0.8F), (int)(this.logoImage.getHeight() * 0.75F), 0);
			this.counterLabel.setSize(Device.getInstance().getScreenWidth(), Device.getInstance().getScreenHeight());
			this.counterLabel.draw(graphics);
		}

	}

	public final void paint(Graphics graphics, int layer) {
		// Refreshes at most every 30 s, then draws at the root node position and undoes the
		// translation.
		if(Clock.elapsedSince(this.lastRefresh) >= 30000) {
			this.lastRefresh = Clock.getMillis();
			this.setCounter(Log.newsFeed.countUnread());
		}

		graphics.translate(super.rootNode.x, super.rootNode.y);
		this.paint(graphics);
		graphics.translate(-super.rootNode.x, -super.rootNode.y);
	}

	public NewsScreen(String name, WidgetCanvas canvas) {
		super.rootNode.label = name;
		super.target = canvas;
		this.logoImage = AnimatedImage.loadFromAnimation(9, 0);
		this.setSize(this.logoImage.getWidth(), this.logoImage.getHeight());
		this.badge = AnimatedImage.loadFromAnimation(10, 0);
		this.setCounter(0);
		super.messageListeners.put("CLICK", new ArgMessageListener(this));
	}

	public final void setCounter(int count) {
		this.counterLabel = new AnimSheet(String.valueOf(count), FontFactory.create(Device.getInstance().getFontId()), 26, 25, 16, 16, 96);
	}
}
