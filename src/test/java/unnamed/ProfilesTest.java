package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 18: profiles are created, selected, renamed and deleted through the profile menu states. */
public class ProfilesTest {

    /** Name entry (22): the name as typed, then the left soft key. */
    static void enterName(String name) {
        for (int i = 0; i < 50 && GameController.currentState != 22; i++) {
            TestHost.frame();
        }
        assertEquals(22, GameController.currentState);
        NameInputScreen.nameBeingEdited = name;
        TestHost.input(32);
    }

    @Test
    public void createSelectRenameDelete() throws Exception {
        MenuPath.toMenu();
        String first = ProfileData.names()[0];
        assertEquals(1, ProfileData.names().length);

        // profiles menu (31), row "new": what GameController does for that row, then name entry
        GameController.creatingProfile = true;
        GameController.saveAll();
        GameController.setState(22);
        enterName("Bob");
        assertArrayEquals(new String[]{first, "Bob"}, ProfileData.names());
        assertEquals("Bob", RaceGame.instance.saveSuffix());
        RaceGame.instance.coins = 7;
        GameController.saveAll();

        // select (33): the list of names, the first one picked
        GameController.setState(33);
        TestHost.frames(3);
        ProfileData.select(0);
        assertEquals(first, RaceGame.instance.saveSuffix());
        assertEquals(0, RaceGame.instance.coins);
        ProfileData.select(1);
        assertEquals(7, RaceGame.instance.coins);

        // rename (menu row 2): name entry, then the rename worker (47) moves the saves
        GameController.creatingProfile = false;
        GameController.setState(22);
        enterName("Zed");
        // state 47 shows the busy screen until its worker has moved the saves and opened the menu
        for (int i = 0; i < 200 && GameController.currentState != 1; i++) {
            Thread.sleep(50);
            TestHost.frame();
        }
        assertEquals(1, GameController.currentState);
        assertArrayEquals(new String[]{first, "Zed"}, ProfileData.names());
        assertEquals("Zed", RaceGame.instance.saveSuffix());
        assertEquals(7, RaceGame.instance.coins);
        assertNull(MenuPath.get(GameController.class, null, "lastError"));

        // delete (32 asks, 34 deletes): the first profile left is selected
        int id = RaceGame.instance.getStoreId();
        TestHost.frames(10);
        GameController.setState(32);
        TestHost.frames(3);
        for (int i = 0; i < 5 && GameController.currentState == 32; i++) {
            TestHost.input(16);
        }
        TestHost.frames(3);
        assertArrayEquals(new String[]{first}, ProfileData.names());
        assertEquals(first, RaceGame.instance.saveSuffix());
        assertNull(NetworkUtil.openReader("ps" + id));
    }
}
