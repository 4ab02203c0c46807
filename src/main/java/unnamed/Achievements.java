package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The local per-profile store: typed values, achievement bytes, scores per table and the game's
 * own state, kept in RMS; the session parameters; the payment API.
 */
public abstract class Achievements {
    /**
     * The one score table this profile has. getTableIds returns this array itself, so writing into
     * it changes it for every profile.
     */
    private static final String[] tableIds = {"scrubs1"};

    /**
     * Keys carry a one-letter type prefix ("i", "b", "s"), so one name can hold an int, a boolean
     * and a string side by side.
     */
    private final Hashtable values = new Hashtable();
    private final Hashtable scores = new Hashtable();
    final Hashtable params = new Hashtable();
    private byte[] achievementFlags = new byte[0];
    private int storeId = -1;
    String name;

    // ---- hooks the game's profile implements

    protected abstract void readState(CacheReader in) throws IOException;

    protected abstract void writeState(CacheWriter out) throws IOException;

    protected abstract void register();

    protected abstract boolean isValidKey(int key);

    protected abstract void onPurchaseStateChanged(int item, int state);

    // ---- typed values, kept apart by type; the third argument saves the store at once

    public final int getInt(String key, int defaultValue) {
        // A value stored under the same name with another type has a different prefix and is not
        // found here. A missing key gives the default.
        Object value = values.get("i" + key);
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public final void setInt(String key, int value, boolean save) {
        put("i" + key, new Integer(value), save);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get("b" + key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    public final void setBoolean(String key, boolean value, boolean save) {
        put("b" + key, new Boolean(value), save);
    }

    public final String getString(String key) {
        Object value = values.get("s" + key);
        // Null when unset. setString with a null value removes the key.
        return value instanceof String ? (String) value : null;
    }

    public final void setString(String key, String value, boolean save) {
        put("s" + key, value, save);
    }

    /**
     * Only the map change is locked. persist runs outside this lock, takes NetworkTask.dataLock,
     * and locks values again inside writeExtras.
     */
    private void put(String key, Object value, boolean save) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
        if (save) {
            persist();
        }
    }

    /** Session parameters, kept in memory only; null removes one. */
    public final String getParam(String key) {
        return (String) params.get(key);
    }

    public final void setParam(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    // ---- achievements and scores

    public final byte[] getAchievementFlags() {
        return achievementFlags;
    }

    /** Merges the flags in: a bit set on either side stays set. Gives the merged flags. */
    public byte[] mergeAchievementFlags(byte[] data) {
        byte[] merged = new byte[Math.max(data.length, achievementFlags.length)];
        for (int i = 0; i < merged.length; i++) {
            // The shorter array counts as zeros past its end. Example: {0x05} merged with {0x02,
            // 0x80} gives {0x07, 0x80}.
            merged[i] = (byte) ((i < data.length ? data[i] : 0) | (i < achievementFlags.length ? achievementFlags[i] : 0));
        }
        // The stored array is replaced, not changed in place, so arrays handed out earlier by
        // getAchievementFlags keep the old bits.
        return achievementFlags = merged;
    }

    public final int getIntValue(String table) {
        Object value = scores.get(table);
        // A table never set reads 0.
        return value == null ? 0 : ((Integer) value).intValue();
    }

    public void setIntValue(String table, int value) {
        // Kept in memory only until the next persist.
        scores.put(table, new Integer(value));
    }

    public final String[] getTableIds() {
        return tableIds;
    }

    public final int getStoreId() {
        return storeId;
    }

    public final void setStoreId(int id) {
        storeId = id;
    }

    /** The profile name: shown in the records and the suffix of the game's record names. */
    public final String saveSuffix() {
        return name;
    }

    public final String getGuestName() {
        return name;
    }

    // ---- saving: record "pe<id>" holds flags, values and scores; "ps<id>" the game's state

    protected final void writeState(CacheWriter out, boolean full) throws IOException {
        // The full flag is not passed on; the game's hook always writes the same state.
        writeState(out);
    }

    protected final void writeExtras(CacheWriter out) throws IOException {
        synchronized (values) {
            // Per value: UTF key, type byte (0 int, 1 boolean, 2 string), then the value.
            // readExtras must read in the same order.
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                Object value = values.get(key);
                out.writeUTF(key);
                if (value instanceof Integer) {
                    out.writeByte(0);
                    out.writeInt(((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    out.writeByte(1);
                    out.writeBoolean(((Boolean) value).booleanValue());
                } else {
                    out.writeByte(2);
                    out.writeUTF((String) value);
                }
            }
        }
        // Then the score count and, per table, its UTF name and int value.
        out.writeInt(scores.size());
        for (Enumeration keys = scores.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeInt(((Integer) scores.get(key)).intValue());
        }
    }

    protected final void readExtras(CacheReader in) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            // Any type byte other than 0 or 1 is read as a string.
            int type = in.readByte();
            // Read entries are added to the map. Keys already in memory but absent from the record
            // stay.
            values.put(key, type == 0 ? (Object) new Integer(in.readInt()) : type == 1 ? (Object) new Boolean(in.readBoolean()) : in.readUTF());
        }
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            scores.put(key, new Integer(in.readInt()));
        }
    }

    public final void persist() {
        synchronized (NetworkTask.dataLock) {
            // The achievement flags: one per award of the game's profile (RaceGame.awards), which
            // a new profile has by its first save.
            boolean[] awards = ((RaceGame) this).awards;
            // The flags only grow to the award count. A longer array is kept as it is.
            if (awards != null && achievementFlags.length < awards.length) {
                achievementFlags = Utils.resizeBytes(achievementFlags, awards.length);
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CacheWriter out = new CacheWriter(bytes);
                // Layout of "pe": the flag count, the flags, then writeExtras.
                out.writeInt(achievementFlags.length);
                out.write(achievementFlags);
                writeExtras(out);
                out.close();
                // "pe" is written before "ps". An IOException in either is printed and the rest of
                // the save is skipped.
                NetworkUtil.writeRecord("pe" + storeId, bytes.toByteArray());
                bytes = new ByteArrayOutputStream();
                out = new CacheWriter(bytes);
                writeState(out, false);
                out.close();
                NetworkUtil.writeRecord("ps" + storeId, bytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads the flags, values and scores; false when the profile has none saved. */
    final boolean loadExtras() {
        CacheReader in = NetworkUtil.openReader("pe" + storeId);
        if (in == null) {
            return false;
        }
        try {
            // If the record is cut short, the flags may already be replaced when readExtras fails;
            // the method then returns false.
            byte[] flags = new byte[in.readInt()];
            in.readFully(flags);
            achievementFlags = flags;
            readExtras(in);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            NetworkUtil.close(in);
        }
    }

    /** Reads everything persist wrote; the game's state is read after register(). */
    final void load() {
        // The result is ignored. A missing "pe" record leaves the flags, values and scores as they
        // were.
        loadExtras();
        CacheReader in = NetworkUtil.openReader("ps" + storeId);
        if (in != null) {
            try {
                readState(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                NetworkUtil.close(in);
            }
        }
    }

    final void deleteSaved() {
        Utils.deleteRecordStore("pe" + storeId);
        Utils.deleteRecordStore("ps" + storeId);
    }

    // ---- library statics

    static void loadProfiles() {
        ProfileData.loadEntries();
    }

    /** Drops the session of the current profile. */
    static void clearSessionParams() {
        if (ProfileData.getInstance() != null) {
            // Only the session params are cleared; values and scores stay.
            ProfileData.getInstance().params.clear();
        }
    }

    /** Runs the loader in the background. */
    static void runInBackground(RemoteDataLoader loader) {
        new Thread(loader).start();
    }

    // ---- payments: premium SMS through AppSupport.sendSms

    /** SMS payments are on when the config sets Sms_Java and the settings name the "sms" number. */
    public static boolean isPaymentAvailable() {
        return AppContext.smsJava && Localization.getString("sms") != null;
    }

    public static boolean isPaymentOptionAvailable(int option) {
        return isPaymentAvailable() && ProfileData.getInstance() != null && ProfileData.getInstance().isValidKey(option);
    }

    /** Sends the option's SMS; only a sent SMS counts as paid. */
    public final boolean sendPayment(int option) {
        // The SMS is sent only when payment is available for this option. Otherwise the state goes
        // to 1 with nothing sent.
        boolean paid = isPaymentOptionAvailable(option)
                && AppSupport.sendSms(Localization.getString("sms"), AppContext.getAppCode() + " " + option);
        // State 0 means paid and 1 not paid. The hook is called either way.
        onPurchaseStateChanged(option, paid ? 0 : 1);
        return paid;
    }

    public final void refreshPurchases() {
        persist();
    }
}
