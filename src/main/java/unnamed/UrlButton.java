/*
 * A button that passes its URL to platformRequest when clicked and logs a message instead of
 * throwing if the request fails. Its size is always 202 by 34.
 */
package unnamed;

final class UrlButton extends Button {

	// --- внутренние поля ---
	private String url;

        public final void onClick(int x, int y) {
          try {
            Log.midlet.platformRequest(url);
          } catch (Exception e) {
            Log.main.log("UrlButton::onClick: cannot connect to " + url);
          }
        }

        public UrlButton(int width, int height, GImage left, GImage center, GImage right, AnimSheet label, GImage icon,
          int iconX, int iconY, String url) {
          super(202, 34, left, center, right, label, icon, iconX, iconY);
          this.url = url;
        }
}
