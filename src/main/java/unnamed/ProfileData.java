package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The profile registry: the names and store ids of the profiles and the selected one, kept in the
 * record "profiles". Each profile is a store of the class AppContext.init was given.
 */
final class ProfileData {
    /**
     * Must name a class with a public no-argument constructor that extends ErrorMessages;
     * createStore fails otherwise.
     */
    static Class storeClass;
    private static String[] names = new String[0];
    private static int[] ids = new int[0];
    private static int current = -1;
    private static int nextId = 0;
    private static boolean loaded;
    private static ErrorMessages instance;

    private ProfileData() {
    }

    /**
     * Any reflection failure comes back as a RuntimeException that keeps only the message of the
     * cause.
     */
    static ErrorMessages createStore() {
        try {
            return (ErrorMessages) storeClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static ErrorMessages getInstance() {
        return instance;
    }

    static String[] names() {
        loadEntries();
        return names;
    }

    static int getCurrentIndex() {
        return current;
    }

    /** Reads the registry once and selects the profile that was selected last. */
    static void loadEntries() {
        if (loaded) {
            return;
        }
        // Set before the read, so a missing or broken record is not read again on later calls.
        loaded = true;
        CacheReader in = NetworkUtil.openReader("profiles");
        if (in == null) {
            return;
        }
        int selected = -1;
        try {
            int count = in.readInt();
            String[] readNames = new String[count];
            int[] readIds = new int[count];
            for (int i = 0; i < count; i++) {
                readNames[i] = in.readUTF();
                readIds[i] = in.readInt();
            }
            selected = in.readInt();
            nextId = in.readInt();
            // Both arrays are replaced only after the whole record has been read. A record cut
            // short leaves the registry empty instead of half filled.
            names = readNames;
            ids = readIds;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NetworkUtil.close(in);
        }
        if (names.length > 0) {
            // A stored index outside the list falls back to the first profile.
            select(selected < 0 || selected >= names.length ? 0 : selected);
        }
    }

    /**
     * The layout is count, then a name and an id per profile, then the selected index and nextId.
     * loadEntries reads it back in exactly this order. A failed write is only printed.
     */
    private static void saveEntries() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CacheWriter out = new CacheWriter(bytes);
            out.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(ids[i]);
            }
            out.writeInt(current);
            out.writeInt(nextId);
            out.close();
            NetworkUtil.writeRecord("profiles", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a profile of that name and selects it; the caller resets and saves it. */
    static void create(String name) {
        loadEntries();
        ErrorMessages store = createStore();
        // nextId is saved with the registry and only grows, so an id freed by delete is never
        // handed out again.
        store.setStoreId(nextId++);
        store.name = name;
        names = Utils.resizeStrings(names, names.length + 1);
        ids = Utils.resizeInts(ids, ids.length + 1);
        // The new profile is always the last entry.
        current = names.length - 1;
        names[current] = name;
        ids[current] = store.getStoreId();
        instance = store;
        store.register();
        saveEntries();
    }

    /** Loads the saved profile at that index and makes it the game's profile. */
    static void select(int index) {
        // index must lie within names; the profile's saved values are loaded under its id.
        ErrorMessages store = createStore();
        store.setStoreId(ids[index]);
        store.name = names[index];
        current = index;
        instance = store;
        store.register();
        store.load();
        saveEntries();
    }

    /** Deletes the selected profile and its saves, then selects the first one left. */
    static void delete() {
        if (instance == null) {
            return;
        }
        instance.deleteSaved();
        // current must be a valid index here. The arrays shrink by exactly that one entry, and the
        // others keep their order.
        String[] keptNames = new String[names.length - 1];
        int[] keptIds = new int[ids.length - 1];
        for (int i = 0, j = 0; i < names.length; i++) {
            if (i != current) {
                keptNames[j] = names[i];
                keptIds[j++] = ids[i];
            }
        }
        names = keptNames;
        ids = keptIds;
        current = -1;
        instance = null;
        if (names.length > 0) {
            // select saves the registry itself; only the empty case needs its own save.
            select(0);
        } else {
            saveEntries();
        }
    }

    /** Renames the selected profile. */
    static void updateEntry(String name) {
        // Needs a selected profile: with none, current is -1 and instance is null.
        names[current] = name;
        instance.name = name;
        saveEntries();
    }

    /** Makes sure a profile is selected and carries that name. */
    static void ensure(String name) {
        if (instance == null) {
            create(name);
        } else {
            updateEntry(name);
        }
    }

    /** The local records of a table: rank, profile name and score of each profile, best first. */
    static String[][] loadScrubs(String table, boolean sorted) {
        loadEntries();
        String[][] rows = new String[names.length][];
        int[] values = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // The selected profile is read from the live store, including values not yet saved.
            // The others are read from their saved extras.
            ErrorMessages store = instance;
            if (i != current) {
                store = createStore();
                store.setStoreId(ids[i]);
                store.loadExtras();
            }
            values[i] = store.getIntValue(table);
            // Columns are rank, name, score and an empty fourth cell; the rank is filled in below.
            rows[i] = new String[]{"", names[i], "" + values[i], ""};
        }
        // Exchange sort, highest score first. For example, scores 5, 9, 7 become 9, 7, 5 with
        // ranks 1, 2, 3. Unsorted rows keep registry order.
        for (int i = 0; sorted && i < rows.length; i++) {
            for (int j = i + 1; j < rows.length; j++) {
                if (values[j] > values[i]) {
                    int v = values[i];
                    values[i] = values[j];
                    values[j] = v;
                    String[] r = rows[i];
                    rows[i] = rows[j];
                    rows[j] = r;
                }
            }
        }
        for (int i = 0; i < rows.length; i++) {
            rows[i][0] = "" + (i + 1);
        }
        return rows;
    }
}
