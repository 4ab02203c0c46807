package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Profiles are created, selected, renamed and deleted through the profiles menu (31) and its rows. */
public class ProfilesTest {

    /** Name entry (22): the name as typed and shown, then the left soft key. */
    static void enterName(String name) {
        // Up to 50 frames for the name entry (22) to open.
        for (int i = 0; i < 50 && GameController.currentState != 22; i++) {
            TestHost.frame();
        }
        assertEquals(22, GameController.currentState);
        // The name is set directly instead of typed; markDirty makes the next frame draw it before
        // the confirm.
        NameInputScreen.nameBeingEdited = name;
        GameController.markDirty();
        TestHost.frame();
        // input(32) is the left soft key that confirms the name.
        TestHost.input(32);
    }

    /** The profiles menu: the settings' first row. */
    static void profiles() throws Exception {
        MenuPath.tap(2);
        MenuPath.row(0);
        assertEquals(31, GameController.currentState);
    }

    @Test
    public void createSelectRenameDelete() throws Exception {
        MenuPath.toMenu();
        String first = ProfileData.names()[0];
        assertEquals(1, ProfileData.names().length);

        // one profile: "new" and "rename"; new asks for the name
        profiles();
        MenuPath.row(0);
        enterName("Bob");
        assertArrayEquals(new String[]{first, "Bob"}, ProfileData.names());
        assertEquals("Bob", RaceGame.instance.saveSuffix());

        // a name that is taken, or left empty, is refused: the entry stays open; back leaves it
        profiles();
        MenuPath.row(0);
        enterName("Bob");
        // An empty name after the taken one: both are refused and the entry stays at state 22.
        enterName("");
        assertEquals(22, GameController.currentState);
        assertArrayEquals(new String[]{first, "Bob"}, ProfileData.names());
        TestHost.key(-7);
        // Coins saved under the profile just made, so the two profiles can be told apart after
        // selecting.
        RaceGame.instance.coins = 7;
        GameController.saveAll();

        // more profiles: new, delete, rename, select; select (33) lists the names
        profiles();
        MenuPath.row(3);
        assertEquals(33, GameController.currentState);
        MenuPath.row(0);
        assertEquals(31, GameController.currentState);
        assertEquals(first, RaceGame.instance.saveSuffix());
        // The first profile has its own coins, 0, not the 7 saved under the other one.
        assertEquals(0, RaceGame.instance.coins);
        MenuPath.row(3);
        MenuPath.row(1);
        assertEquals(7, RaceGame.instance.coins);

        // rename: name entry, then the rename worker (47) moves the saves and opens the menu
        MenuPath.row(2);
        enterName("Zed");
        // The rename worker runs apart from the frames: up to 200 waits of 50 ms for the main menu
        // (state 1).
        for (int i = 0; i < 200 && GameController.currentState != 1; i++) {
            Thread.sleep(50);
            TestHost.frame();
        }
        assertEquals(1, GameController.currentState);
        assertArrayEquals(new String[]{first, "Zed"}, ProfileData.names());
        assertEquals("Zed", RaceGame.instance.saveSuffix());
        assertEquals(7, RaceGame.instance.coins);
        assertNull(MenuPath.get(GameController.class, null, "lastError"));

        // delete asks (32), yes deletes (34): the first profile left is selected
        int id = RaceGame.instance.getStoreId();
        TestHost.frames(10);
        profiles();
        MenuPath.row(1);
        assertEquals(32, GameController.currentState);
        TestHost.key(-6);
        TestHost.frames(3);
        assertEquals(31, GameController.currentState);
        assertArrayEquals(new String[]{first}, ProfileData.names());
        assertEquals(first, RaceGame.instance.saveSuffix());
        // The deleted profile's store, "ps" plus its id, no longer opens.
        assertNull(NetworkUtil.openReader("ps" + id));
    }
}
