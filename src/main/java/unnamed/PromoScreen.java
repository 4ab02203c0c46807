package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Promo page with headline, optional image, description text, buy/demo link buttons, a timed
 * slideshow and a back button. setSize builds every part and a first layout; paint redoes
 * the layout from measured heights and grows itself and its parent to fit.
 */
public final class PromoScreen extends Widget implements Listener {

    // ---- Screen data ----
    private PromoData data;
    private GImage backgroundStrip;
    private AnimSheet headlineText;
    private GImage descriptionBlock;
    private AnimSheet descriptionText;

    // ---- Buttons ----
    private UrlButton demoButton;
    private UrlButton buyButton;
    private TouchButton backButton;

    // ---- Slideshow data ----
    private GImage[] slides;
    private long lastSlideTime;

    // ---- Layout state (recomputed each setSize) ----
    private int contentTop;      // Y for description image
    private int bottomY;         // content after description
    private int buttonRowY;      // Y for buy/demo buttons
    private int demoButtonY;     // Y for demo button
    private int slidesY;         // Y for slideshow
    private int backButtonY;     // Y for back button
    private int contentBottom;   // total content height

    public PromoScreen(PromoData data) {
        super(0, 0);
        this.data = data;
        backgroundStrip = AnimatedImage.loadFromAnimation(13, 0);
    }

    public final void paint(Graphics g) {
        // The parent and this widget are resized to the height worked out by the previous paint,
        // so a height change shows one frame late.
        parent.setSize(parent.getWidth(), contentBottom);
        super.setSize(getWidth(), contentBottom);

        // Background
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The background strip is tiled down the whole height, one strip height per step.
        for (int y = 0; y < getHeight(); y += backgroundStrip.getHeight()) {
            backgroundStrip.draw(g, 0, y, 0);
        }

        // Headline
        headlineText.draw(g);

        // Description image
        if (descriptionBlock != null) {
            int dx = Math.max(0, (getWidth() - descriptionBlock.getWidth()) / 2);
            descriptionBlock.draw(g, dx, contentTop, 0);
        }

        // Description text
        bottomY = contentTop + (descriptionBlock != null ? descriptionBlock.getHeight() : 0) + 4;
        descriptionText.setPosition(14, bottomY);
        descriptionText.draw(g);

        // Buy / Demo buttons
        final int BUTTON_H = 38;
        // Uses the description's actual height, not the estimate from setSize, so the buttons follow
        // the text.
        buttonRowY = bottomY + descriptionText.getHeight() + 20;

        int buyX, demoX;
        // Two 200-pixel buttons, a 16-pixel gap and margins make 432; wider screens put both on
        // one centered row. Width 632 gives buyX 100 and demoX 316.
        if (getWidth() > 432) {
            buyX = (getWidth() - 432) / 2;
            // With no buy button, demo takes the buy slot, so a lone button is never pushed right.
            demoX = buyButton != null ? buyX + 200 + 16 : buyX;
            demoButtonY = buttonRowY;
        } else {
            // On narrow screens the buttons stack at x 15, with demo one button height plus 16
            // below buy.
            demoX = buyX = 15;
            demoButtonY = buttonRowY;
            if (buyButton != null) {
                demoButtonY = buttonRowY + BUTTON_H + 16;
            }
        }
        // Children are only moved if setSize added them; an absent button stays absent.
        if (getChild("BTN_BUY") != null) {
            removeChild("BTN_BUY");
            addChild("BTN_BUY", buyButton, buyX, buttonRowY);
        }
        if (getChild("BTN_DEMO") != null) {
            removeChild("BTN_DEMO");
            addChild("BTN_DEMO", demoButton, demoX, demoButtonY);
        }

        // Slideshow
        slidesY = demoButtonY + 34 + 12;
        if (slides != null) {
            // The back button sits below the tallest slide, so it does not jump as slides of
            // different heights change.
            int maxH = slides[0].getHeight();
            for (int i = 1; i < slides.length; i++) {
                maxH = Math.max(maxH, slides[i].getHeight());
            }
            backButtonY = slidesY + maxH + 8;

            // Advance slide every second
            Calendar cal = Calendar.getInstance();
            long now = cal.getTime().getTime();
            long elapsed = now - lastSlideTime;
            // Each slide shows for one second; after a full cycle the start time is reset and
            // elapsed wraps, so idx stays inside the array. Three slides at 3500 ms elapsed wrap
            // to 500, which is slide 0.
            if (elapsed >= 1000 * slides.length) {
                lastSlideTime = now;
                elapsed %= (1000 * slides.length);
            }
            int idx = (int)(elapsed / 1000);
            int sx = Math.max(0, (getWidth() - slides[idx].getWidth()) / 2);
            slides[idx].draw(g, sx, slidesY, 0);
        } else {
            backButtonY = slidesY + 8;
        }

        // Back button
        removeChild("BACK");
        // Removed and re-added each paint so the back button follows the new slideshow height.
        addChild("BACK", backButton, 16, backButtonY);

        // 40 is the back button height and 4 the bottom margin; the next paint applies this value.
        contentBottom = backButtonY + 40 + 4;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;

        BitmapFont fHeadline = FontFactory.load("YCHeadlineRed/1");
        // Loaded only for its effect on the font cache; the result is not used.
        FontFactory.load("YCDate/1");
        BitmapFont fMain = FontFactory.load("YCMain/1");
        BitmapFont fTiny = FontFactory.load("Droid_Sans_w/Droid Sans_w");

        // Headline
        String headline = data.title != null ? data.title : data.fallbackTitle;
        int headlineH = AnimSheet.measure(headline, fHeadline, getWidth());
        headlineText = new AnimSheet(headline, fHeadline, 16, 10, getWidth(), headlineH + 10, 2);

        // Description image
        // The image, or the text when there is none, starts below the headline.
        contentTop = headlineH + 10 + 8;
        if (data.imageUrl != null && !data.imageUrl.equals("")) {
            descriptionBlock = DownloadableImage.create(
                data.imageUrl, data.imageName, 128, 40);
        }
        bottomY = contentTop + (descriptionBlock != null ? descriptionBlock.getHeight() : 0) + 4;

        // Description text
        int descriptionH = 16 + AnimSheet.measure(data.description, fMain, getWidth() - 16);
        descriptionText = new AnimSheet(data.description, fMain, 14, bottomY,
                                    getWidth() - 16, descriptionH, 2);

        // Buy / Demo buttons
        final int BUTTON_H = 38;
        final int BUTTON_W = 200;
        final int GAP = 16;
        // First estimate; paint recomputes the row once the description's drawn height is known.
        buttonRowY = bottomY + descriptionH + 20;
        // Distance from the button row to the slideshow
        int slideOffset = 38;

        // Cleared so a resize with no buy or demo text leaves no old button behind.
        buyButton = null;
        demoButton = null;

        if (data.buyText != null && !data.buyText.equals("")) {
            GImage left = AnimatedImage.loadFromAnimation(0, 0);
            GImage center = AnimatedImage.loadFromAnimation(1, 0);
            GImage right = AnimatedImage.loadFromAnimation(2, 0);
            AnimSheet label = new AnimSheet(data.buyText, fTiny, 26, 7, 154, 30, 32);
            GImage icon = AnimatedImage.loadFromAnimation(3, 0);
            buyButton = new UrlButton(202, 34,
                left, center, right, label, icon,
                8, -15, data.buyUrl);
        }

        if (data.demoText != null && !data.demoText.equals("")) {
            GImage left = AnimatedImage.loadFromAnimation(0, 0);
            GImage center = AnimatedImage.loadFromAnimation(1, 0);
            GImage right = AnimatedImage.loadFromAnimation(2, 0);
            AnimSheet label = new AnimSheet(data.demoText, fTiny, 16, 2, 154, 30, 96);
            GImage icon = AnimatedImage.loadFromAnimation(4, 0);
            demoButton = new UrlButton(202, 34,
                left, center, right, label, icon,
                0, -17, data.demoUrl);
        }

        // Uses 416 where paint uses 432, so at widths 417 to 432 the first layout puts the
        // buttons on one row and the first paint stacks them.
        if (getWidth() > 416) {
            int btnX = (getWidth() - 416) / 2;
            if (buyButton != null) {
                addChild("BTN_BUY", buyButton, btnX, buttonRowY);
            }
            demoButtonY = buttonRowY;
            btnX += BUTTON_W + GAP;
            if (demoButton != null) {
                addChild("BTN_DEMO", demoButton, btnX, buttonRowY);
            }
        } else {
            if (buyButton != null) {
                addChild("BTN_BUY", buyButton, 15, buttonRowY);
                demoButtonY = buttonRowY + BUTTON_H + 16;
            } else {
                demoButtonY = buttonRowY;
            }
            if (demoButton != null) {
                addChild("BTN_DEMO", demoButton, 15, demoButtonY);
            }
            // Stacked buttons need more room before the slideshow.
            slideOffset = 88;
        }

        // Slideshow
        if (data.slideUrlTemplate != null && !data.slideUrlTemplate.equals("")) {
            slides = new DownloadableImage[data.slideCount];
            for (int i = 0; i < data.slideCount; i++) {
                // The slide number i+1 replaces '#', so slide 10 gets "10".
                String number = String.valueOf(i + 1);
                String url = NetworkUtil.replace(data.slideUrlTemplate, "#", number);
                String cacheKey = NetworkUtil.replace(data.slideKeyTemplate, "#", number);
                slides[i] = DownloadableImage.create(url, cacheKey, 32, 32);
            }
            slidesY = buttonRowY + slideOffset + 12;
            // Only the first slide's height is used here; paint later uses the tallest
            // slide.
            backButtonY = slidesY + slides[0].getHeight() + 8;
        } else {
            // With no slideshow, slidesY keeps its last value, which is 0 on the first call.
            backButtonY = slidesY + 8;
        }

        // Back button
        backButton = new TouchButton(80, 40,
            AnimatedImage.loadFromAnimation(0, 0),
            AnimatedImage.loadFromAnimation(1, 0),
            AnimatedImage.loadFromAnimation(2, 0),
            new AnimSheet("Назад", fTiny, 4, 2, 56, 30, 96));
        addChild("BACK", backButton, 16, backButtonY);

        contentBottom = backButtonY + 40 + 4;
    }
}
