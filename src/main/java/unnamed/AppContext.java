package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The platform library's frame: screen size, app codes, settings bundle, profile store, licence
 * status and the per-frame hooks the game calls.
 */
final class AppContext {
    /** The one instance: the device (uid) and the display that shows library forms. */
    static final AppContext device = new AppContext();

    static int screenWidth;
    static int screenHeight;
    static boolean largeFont;
    private static boolean offline;
    private static int appNumber;
    private static boolean started;

    // filled by Localization.applyConfig
    static String productName;
    static int gameId;
    static int portId;
    static int prodId;
    static int provId;
    static String langId;
    static boolean smsJava;
    static boolean langFlag;
    static String configG;
    static String configH;

    /** The prefix of the plain settings resource that Localization.setLanguage reads. */
    static final String settingsPrefix = "/settings";
    static int defaultSize;
    static final ValueHolder stepCounter = new ValueHolder();
    static final ValueHolder cipher = new ValueHolder();
    static final ValueHolder keyProvider = new ValueHolder();

    // Licence. The original values of these keys and URLs are not known: the URLs and names are
    // left blank; the table keys under which the check stores its results are distinct bytes so
    // that they do not clash with the settings entry of the blank key.
    static final byte[] licenceKey = {};
    static final byte[] statusKey = {1};
    static final byte[] okKey = {2};
    static final byte[] markerRecord = {};
    static final byte[] emptyRecord = {0};
    static final byte[] expectedDigest = {};
    static final byte[] urlPrefix = {};
    static final byte[] versionUrl = {};
    static final byte[] headerName = {};
    static final byte[] headerValue = {};
    static final byte[] propertyName = {};
    static final byte[] idProperty = {};
    static final byte[] checkKey = {};
    static final byte[][] keyNames = {{}, {}, {}, {}, {5}};
    static final String testParamName = "";
    static final String testParamValue = "";
    static String userId = "";
    static String storeName;
    static final String storeValue = "";

    private AppContext() {
    }

    /**
     * Reads the settings, computes the device fingerprint and loads the profile registry; the
     * store class (the game's profile) is made with Class.newInstance.
     */
    static void init(int width, int height, Object parent, boolean offline, int frameDelay, int mode, int appNumber, Class storeClass) {
        screenWidth = width;
        screenHeight = height;
        // Large font when the shorter screen side is at least 480 px.
        largeFont = Math.min(width, height) >= 480;
        AppContext.offline = offline;
        AppContext.appNumber = appNumber;
        defaultSize = frameDelay;
        ProfileData.storeClass = storeClass;
        // Order: licence check, then the settings bundle, then the profile registry. storeClass is
        // set above, before loadEntries needs it.
        AppSupport.checkLicense(licenceKey);
        Localization.loadBundle(settingsPrefix, false);
        ProfileData.loadEntries();
    }

    /** On the first main menu: the account library and, in the background, the licence check. */
    static void start() {
        // Only the first call does anything.
        if (started) {
            return;
        }
        started = true;
        ErrorMessages.initialize(1, 0);
        AppSupport.start();
    }

    static void update() {
        NetworkUtil.now = System.currentTimeMillis();
    }

    static void draw(Graphics g) {
        AppSupport.paintOverlay(g);
    }

    /** A pointer event while a library dialog is open is the library's. */
    static boolean handlePointer(int type, int x, int y) {
        // Reports only whether a dialog is open; the event type and coordinates are not used.
        return NetworkUtil.dialogOpen;
    }

    static void shutdown() {
        // Saves only when a profile is loaded.
        if (ProfileData.getInstance() != null) {
            ProfileData.getInstance().persist();
        }
    }

    static MIDlet getMidlet() {
        return Main.instance;
    }

    static AppContext getDisplay() {
        return device;
    }

    /** Shows a form of text fields; the holder gets the fields on OK and null on cancel. */
    final void showForm(String title, Object icon, Label[] fields, DialogButton ok, DialogButton cancel, ValueHolder holder) {
        // The title icon is not passed on; from the buttons only the labels are.
        NetworkUtil.showForm(title, null, null, fields, ok.label, cancel.label, holder);
    }

    final String getUid() {
        return storeName;
    }

    static void onLanguageChanged() {
    }

    // ---- codes sent to the servers

    static String getAppCode() {
        return "" + appNumber;
    }

    static int getGameId() {
        return gameId;
    }

    static String getLanguage() {
        // The language index must lie within the names array.
        return Localization.getLanguageNames()[Localization.getLanguageIndex()];
    }

    static String getVersionCode() {
        String version = getMidlet() == null ? null : getMidlet().getAppProperty("MIDlet-Version");
        // Empty string when there is no midlet or it has no version property.
        return version == null ? "" : version;
    }

    static int getBuildPort() {
        return portId;
    }

    static int getBuildProduct() {
        return prodId;
    }

    static String getExtraParams() {
        return "";
    }

    static int getSeed() {
        // A new Random each call.
        return new Random().nextInt();
    }

    static byte[] decodeKey(int code, byte[] key) {
        return key;
    }

    // ---- switches

    static boolean isOnlineEnabled() {
        return !offline;
    }

    static boolean isOnline() {
        // Online needs both the online switch and the account library to be ready.
        return isOnlineEnabled() && ErrorMessages.isReady();
    }

    static boolean isSupportEnabled() {
        return Localization.getString("SPRTURL") != null;
    }

    static boolean useExtraUrl() {
        return ErrorMessages.extraUrlSuffix != null;
    }

    static boolean showsExtraLine() {
        return isSupportEnabled();
    }

    static boolean adsActive() {
        return Main.loaded;
    }

    // ---- licence and trial

    static int baseCode() {
        return appNumber;
    }

    static String hostName() {
        return System.getProperty("microedition.platform");
    }

    static String hashSuffix() {
        return getAppCode();
    }

    /**
     * Activated only when the licence check stored the server's acceptance: the status and the
     * confirmation both hold the negated base code. A refusal, a failure or no check at all
     * leaves the game a trial.
     */
    static boolean isActivated() {
        try {
            // Any exception, such as a missing entry or one of another type, counts as not
            // activated.
            return ((ScrambledInt) Localization.getObject(new String(statusKey))).decode() == -baseCode()
                    && ((ScrambledInt) Localization.getObject(new String(okKey))).decode() == -baseCode();
        } catch (Exception e) {
            return false;
        }
    }

    static boolean isTrial() {
        return !isActivated();
    }

    /** The trial ends at this level: the library's exit screen is shown. */
    static void showTrialLimit() {
        // Needs a loaded profile; with none the call throws.
        ProfileData.getInstance().onResult(null, null, null, null);
    }
}
