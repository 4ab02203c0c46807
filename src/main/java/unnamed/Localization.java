package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Property and localization string table. Loads key/value entries from
 * resources and stored data, applies configuration values and handles
 * language selection.
 */
public final class Localization {
    private static final byte[] emptyBytes = {};
    private static final String emptyString = new String(emptyBytes);
    static final String keyZero = new StringBuffer().append(emptyString).append(0).toString();
    static final String keyOne = new StringBuffer().append(emptyString).append(1).toString();
    public static final String keyTwo = new StringBuffer().append(emptyString).append(2).toString();
    public static final String keyThree = new StringBuffer().append(emptyString).append(3).toString();
    public static final String keyFour = new StringBuffer().append(emptyString).append(4).toString();
    public static final String keyFive = new StringBuffer().append(emptyString).append(5).toString();
    public static final String keySix = new StringBuffer().append(emptyString).append(6).toString();
    public static final String keySeven = new StringBuffer().append(emptyString).append(7).toString();
    public static final String keyOneAlt;
    public static final String keyTen;
    public static final String keyEleven;
    public static final String keyTwelve;
    public static final String keyThirteen;
    static final String keyFourteen;
    public static final String keyFifteen;
    public static final String keySeventeen;
    static final String keyEighteen;
    public static final String keyNineteen;
    static final String keyTwentyOne;
    static final String keyTwentyTwo;
    static final String keyTwentyFive;
    static final String keyTwentySix;
    static final String keyTwentySeven;
    public static final String keyTwentyNine;
    public static final String keyThirty;
    public static final String keyThirtyOne;
    public static final String keyThirtyTwo;
    public static final String keyThirtyThree;
    public static final String keyThirtyFour;
    public static final String keyThirtyFive;
    public static final String keyThirtySix;
    static final String keyThirtySeven;
    public static final String keyThirtyNine;
    private static byte[] blankBytes;
    private static final Hashtable properties;
    private static final String[][] languageTable;
    private static int currentLanguage;
    private static String resourcePrefix;
    private static boolean prefixSelected;
    private static boolean binaryMode;
    private static char newlineChar;
    private static boolean loaded;
    private static String[] cachedNames;
    static Object languageEntries;

    public static final String getString(String key) {
        return (String) properties.get(key);
    }

    public static final String getString(String key, String defaultValue) {
        String value;
        if ((value = Localization.getString(key)) == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public static int getInt(String key, int defaultValue) {
        return NetworkUtil.parseInt(getString(key), defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value;
        if ((value = Localization.getString(key)) == null) {
            return defaultValue;
        } else if (!"1".equals(value) && !"true".equals(value)) {
            return false;
        } else {
            return true;
        }
    }

    public static final Object getObject(Object key) {
        return properties.get(key);
    }

    public static final void putString(String key, String value) {
        properties.put(key, value);
    }

    public static final void putEntry(Object key, Object value) {
        properties.put(key, value);
    }

    public static final Hashtable getAll() {
        return properties;
    }

    public static final String[] getLanguageNames() {
        String[] names = new String[languageTable[0].length];
        System.arraycopy(languageTable[0], 0, names, 0, names.length);
        return names;
    }

    public static final int getLanguageIndex() {
        return currentLanguage;
    }

    public static final void setLanguage(int language) {
        synchronized (properties) {
            if (language == -1) {
                language = currentLanguage;
            }
            if (language < 0 || language >= languageTable[0].length) {
                throw new IllegalArgumentException(new StringBuffer().append("wrong ind ").append(language).toString());
            }
            if (loaded && language == currentLanguage) {
            } else {
                String suffix = !hasLanguages() ? null : new StringBuffer().append("_").append(languageTable[0][language]).toString();
                openAndRead(NetworkUtil.decodeString(blankBytes, true), suffix, "", null, true);
                if (!loaded) {
                    putString(AppContext.storeName, AppContext.storeValue);
                }
                loaded = true;
                currentLanguage = language;
                AppContext.onLanguageChanged();
                try {
                    if (resourcePrefix != null) {
                        openAndRead(new StringBuffer().append(resourcePrefix).append(prefixSelected ? languageTable[0][language] : "").toString(), hasLanguages() && !prefixSelected ? new StringBuffer().append("_").append(languageTable[0][language]).toString() : null, null, null, false);
                        // The settings just read are configuration too (PNAME, LANG_ID, Sms_Java).
                        applyConfig();
                    }
                } finally {
                    EventDispatcher.pollAll();
                }
            }
        }
    }

    private static boolean hasLanguages() {
        if (languageTable[0] != null && languageTable[0].length > 1) {
            return true;
        } else {
            return false;
        }
    }

    private Localization() {
    }

    static final void loadBundle(String prefix, boolean languageInPath) {
        synchronized (properties) {
            resourcePrefix = prefix;
            prefixSelected = languageInPath;
            properties.clear();
            openAndRead(NetworkUtil.decodeString(blankBytes, true), null, null, "", true);
            String found;
            if ((found = getString("lib.props_f")) != null) {
                String stopKey = "";
                openAndRead(found, null, null, stopKey, false);
            }
            loadStoredStrings(new String(new byte[]{}));
            AppContext.stepCounter.setValue(getInt(new String(new byte[]{}), AppContext.defaultSize) / 3);
            byte[][] entries = (byte[][]) languageEntries;
            for (int i = 0; i < entries.length; i++) {
                entries[i] = NetworkUtil.toBytes(NetworkUtil.decodeString(entries[i], false), true);
            }
            applyConfig();
        }
    }

    private static final void applyConfig() {
        AppContext.productName = getString("PNAME");
        AppContext.gameId = getInt("GAME_ID", 0);
        AppContext.portId = getInt("PORT_ID", 0);
        AppContext.prodId = getInt("PROD_ID", 0);
        AppContext.provId = getInt("PROV_ID", 0);
        AppContext.langId = getString("LANG_ID");
        AppContext.smsJava = getInt("Sms_Java", 0) > 0;
        AppContext.langFlag = getBoolean("", false);
        AppContext.configG = getString("", AppContext.configG);
        AppContext.configH = getString("", AppContext.configH);
        String first;
        if ((first = getString("")) != null && first.length() > 0) {
            newlineChar = first.charAt(0);
        }
        try {
            Long.parseLong(getString(NetworkUtil.decodeString(new byte[]{}, true)));
        } catch (Exception ex) {
        }
        String langList;
        if ((langList = getString("lang_list")) != null) {
            languageTable[0] = Utils.split(langList, ',');
            languageTable[1] = Utils.split(getString("lang_names"), ',');
            languageTable[2] = Utils.split(getString("df_usage"), ',');
        } else {
            languageTable[1] = new String[]{AppContext.langId == null ? "" : AppContext.langId};
            languageTable[0] = languageTable[1];
            languageTable[2] = new String[]{getBoolean("", false) ? "1" : "0"};
        }
        String sys;
        if (hasLanguages() && (sys = NetworkUtil.systemLocale()) != null) {
            for (int i = 0; i < languageTable[0].length; i++) {
                if (languageTable[0][i].equalsIgnoreCase(sys)) {
                    currentLanguage = i;
                    break;
                }
            }
        }
    }

    private static void openAndRead(String path, String suffix, String startKey, String stopKey, boolean encrypted) {
        InputStream stream;
        if ((stream = Main.openResource(path)) != null) {
            try {
                readEntries(new DataInputStream(stream), suffix, startKey, stopKey, encrypted);
            } finally {
                NetworkUtil.close(stream);
            }
        } else {
            throw new RuntimeException(new StringBuffer().append("no file ").append(path).toString());
        }
    }

    private static final void readEntries(DataInputStream stream, String suffix, String startKey, String stopKey, boolean encrypted) {
        synchronized (properties) {
            try {
                CacheReader reader = new CacheReader(stream);
                int waiting = startKey != null ? 1 : 0;
                while (true) {
                    int skipped = 0;
                    String line = binaryMode ? reader.readUTF() : reader.readLine();
                    if (!binaryMode && line == null) {
                        break;
                    }
                    if (encrypted) {
                        line = NetworkUtil.decodeString(NetworkUtil.transform(line, AppContext.cipher.getKey(), false), false);
                    }
                    int indexOf;
                    if ((indexOf = line.indexOf(58)) == -1) {
                        continue;
                    }
                    String key = line.substring(0, indexOf);
                    String value = line.substring(Math.min(indexOf + 2, line.length()), line.length());
                    if (suffix != null) {
                        if (key.endsWith(suffix)) {
                            key = key.substring(0, key.length() - suffix.length());
                        } else {
                            skipped = 1;
                        }
                    }
                    if (waiting != 0 && startKey != null && startKey.equals(key)) {
                        waiting = 0;
                    }
                    if (waiting == 0 && skipped == 0) {
                        properties.put(key, value);
                    }
                    if (stopKey != null && stopKey.equals(key)) {
                        break;
                    }
                }
            } catch (EOFException ex) {
            } catch (Exception e) {
            }
        }
    }

    static final void writeState(CacheWriter writer) throws IOException {
        writer.writeInt(currentLanguage);
    }

    static final void readState(CacheReader reader) throws IOException {
        if ((currentLanguage = reader.readInt()) >= languageTable[0].length) {
            currentLanguage = 0;
        }
    }

    private static final void loadStoredStrings(String name) {
        try {
            String stored;
            if ((stored = NetworkUtil.readStored(name)) != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(NetworkUtil.toBytes(stored, false)));
                try {
                    while (true) {
                        Localization.putString(input.readUTF(), input.readUTF());
                    }
                } catch (Exception endOfData) {
                    NetworkUtil.close(input);
                }
            }
        } catch (Exception ex) {
        }
    }

    static final String getText(String key) {
        String text;
        if (newlineChar != '\u0000' && (text = Localization.getString(key)) != null) {
            return text.replace(newlineChar, '\n');
        } else {
            return Localization.getString(key);
        }
    }

    static final boolean isLoaded() {
        return loaded;
    }

    static final ScrambledInt[] getCachedEntries() {
        ScrambledInt[] fallback = ScrambledInt.createArray(6, 6);
        try {
            return (ScrambledInt[]) languageEntries;
        } catch (Throwable ex) {
            return fallback;
        }
    }

    static final String[] getStringNames() {
        if (cachedNames == null) {
            byte[][] bs;
            cachedNames = new String[(bs = HashUtil.getStringBytes()).length];
            for (int i = 0; i < cachedNames.length; i++) {
                cachedNames[i] = new String(bs[i]);
            }
        }
        return cachedNames;
    }

    static {
        new StringBuffer().append(emptyString).append(8).toString();
        keyOneAlt = new StringBuffer().append(emptyString).append(1).toString();
        keyTen = new StringBuffer().append(emptyString).append(10).toString();
        keyEleven = new StringBuffer().append(emptyString).append(11).toString();
        keyTwelve = new StringBuffer().append(emptyString).append(12).toString();
        keyThirteen = new StringBuffer().append(emptyString).append(13).toString();
        keyFourteen = new StringBuffer().append(emptyString).append(14).toString();
        keyFifteen = new StringBuffer().append(emptyString).append(15).toString();
        new StringBuffer().append(emptyString).append(16).toString();
        keySeventeen = new StringBuffer().append(emptyString).append(17).toString();
        keyEighteen = new StringBuffer().append(emptyString).append(18).toString();
        keyNineteen = new StringBuffer().append(emptyString).append(19).toString();
        new StringBuffer().append(emptyString).append(20).toString();
        keyTwentyOne = new StringBuffer().append(emptyString).append(21).toString();
        keyTwentyTwo = new StringBuffer().append(emptyString).append(22).toString();
        new StringBuffer().append(emptyString).append(23).toString();
        new StringBuffer().append(emptyString).append(24).toString();
        keyTwentyFive = new StringBuffer().append(emptyString).append(25).toString();
        keyTwentySix = new StringBuffer().append(emptyString).append(26).toString();
        keyTwentySeven = new StringBuffer().append(emptyString).append(27).toString();
        new StringBuffer().append(emptyString).append(28).toString();
        keyTwentyNine = new StringBuffer().append(emptyString).append(29).toString();
        keyThirty = new StringBuffer().append(emptyString).append(30).toString();
        keyThirtyOne = new StringBuffer().append(emptyString).append(31).toString();
        keyThirtyTwo = new StringBuffer().append(emptyString).append(32).toString();
        keyThirtyThree = new StringBuffer().append(emptyString).append(33).toString();
        keyThirtyFour = new StringBuffer().append(emptyString).append(34).toString();
        keyThirtyFive = new StringBuffer().append(emptyString).append(35).toString();
        keyThirtySix = new StringBuffer().append(emptyString).append(36).toString();
        keyThirtySeven = new StringBuffer().append(emptyString).append(37).toString();
        new StringBuffer().append(emptyString).append(38).toString();
        keyThirtyNine = new StringBuffer().append(emptyString).append(39).toString();
        blankBytes = new byte[]{};
        properties = new Hashtable();
        languageTable = new String[3][];
        currentLanguage = 0;
        resourcePrefix = null;
        prefixSelected = false;
        binaryMode = true;
        newlineChar = '\u0000';
        loaded = false;
        cachedNames = null;
        languageEntries = new byte[][]{};
    }

    // The library's texts are numbered entries of the settings.
    static final String KEY_TITLE = keyZero;
    static final String KEY_OK = keyOne;
    static final String KEY_CANCEL = keyFour;
    static final String KEY_ERROR = keyFive;
    static final String KEY_ERROR_CODE = keySix;
    static final String KEY_LOGIN = keySeven;
    static final String KEY_PASSWORD = keyThirteen;
    static final String KEY_PASSWORD_REPEAT = keyEighteen;
    static final String KEY_EMAIL = keyNineteen;
    static final String KEY_PHONE = keyTwentyOne;
    static final String KEY_LOGIN_HEADER = keyTwentyTwo;
    static final String KEY_REGISTER_HEADER = keyTwentyFive;
    static final String KEY_CODE_HEADER = keyTwentySix;
    static final String KEY_LOGIN_REQUIRED = keyTwentySeven;
    static final String KEY_PASSWORD_MISMATCH = keyTwentyNine;
    static final String KEY_LOGIN_INFO = keyThirty;
    static final String KEY_CHANGE_LOGIN = keyThirtyOne;
}
