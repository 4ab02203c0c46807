package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import stubs.StubServer;

/**
 * The account against the stand-in server (stubs/), through the game's own client
 * (ErrorMessages on the RaceGame profile) and the library's login form.
 */
public class AccountTest {

    /**
     * The stand-in, reached as the HTTP proxy, and the online settings in the record store that
     * Localization.loadStoredStrings reads (writeUTF key, writeUTF value); then the game from its
     * start to the main menu, where it asks for the sign-in (AppContext.start).
     */
    static void startOnline() throws Exception {
        // The accounts "player" and "1" share the same password as their name, so one text in
        // every field of the form signs in.
        int port = StubServer.start(0);
        StubServer.addUser("player", "player");
        // the preset credentials: the settings value of the blank key (all the credential keys are blank)
        StubServer.addUser("1", "1");
        // The HTTP proxy points at the local server, so the example URLs are answered on this
        // machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // A new in-memory record store per test, so no profile or setting leaks between tests.
        TestHost.rms = new MemoryRecordStoreManager();
        TestHost.device();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // the blank key is the one entry all the hidden switch keys read
        String[] entries = {"url_users", "http://accounts.example/api", "url_sess", "http://accounts.example/session",
            "", "1"};
        // Each key is written before its value with writeUTF, the order loadStoredStrings reads.
        for (int i = 0; i < entries.length; i++) {
            out.writeUTF(entries[i]);
        }
        RecordStore store = RecordStore.openRecordStore("", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        MenuPath.toMenu();
    }

    static Form answered;

    /** Waits for the next library form; puts the text in its fields (if any) and presses OK or Cancel. */
    static int answerForm(String text, boolean ok) throws Exception {
        Displayable current = null;
        // Polls up to 200 x 50 ms, about 10 s. The form answered last is skipped, so the call
        // waits for a new one.
        for (int i = 0; i < 200 && (!((current = Display.getDisplay(Main.instance).getCurrent()) instanceof Form)
                || current == answered); i++) {
            Thread.sleep(50);
        }
        assertTrue("a form is shown", current instanceof Form && current != answered);
        Form form = (Form) current;
        int fields = 0;
        for (int i = 0; i < form.size(); i++) {
            // Every text field gets the same text; the login form has two, user and password.
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                fields++;
            }
        }
        // getCommands is not public, so it is reached through reflection. Index 0 is OK and 1 is
        // Cancel.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command button = (Command) ((Vector) commands.invoke(form)).elementAt(ok ? 0 : 1);
        answered = form;
        TestHost.display().commandAction(button, form);
        return fields;
    }

    /** The logged-in flag: the profile's value under the blank key the client uses for it. */
    static boolean loggedIn() throws InterruptedException {
        // Polls up to 200 x 50 ms for the flag, then reads it once more for the result.
        for (int i = 0; i < 200 && !RaceGame.instance.getBoolean("", false); i++) {
            Thread.sleep(50);
        }
        return RaceGame.instance.getBoolean("", false);
    }

    /**
     * The sign-in the game asks for on its first main menu, answered with the password; back to the
     * game, where the sound question follows (no).
     */
    static void logIn() throws Exception {
        assertEquals(2, answerForm("player", true));
        assertTrue("logged in", loggedIn());
        backToTheGame();
    }

    static void backToTheGame() throws Exception {
        // Waits for the game canvas to be shown and unpaused again before the key press that
        // answers the sound question.
        for (int i = 0; i < 200 && (Main.paused || Display.getDisplay(Main.instance).getCurrent() != Main.gameCanvas);
                i++) {
            Thread.sleep(50);
        }
        TestHost.frames(2);
        TestHost.key(-7);
        assertEquals(1, GameController.currentState);
    }

    /** Runs a client call off the test thread, as the game's worker does, so the test can answer its forms. */
    static Thread inBackground(Runnable call) {
        // Not joined here; the caller joins with its own timeout.
        Thread t = new Thread(call);
        t.start();
        return t;
    }

    @Before
    public void setUp() throws Exception {
        startOnline();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void wrongPasswordRefusedLoginThenSync() throws Exception {
        // "wrong" goes into both fields, so this login is refused.
        assertEquals(2, answerForm("wrong", true));
        // the refusal is an alert (no fields), then the login form again
        assertEquals(0, answerForm(null, true));
        assertFalse(RaceGame.instance.getBoolean("", false));
        assertEquals(2, answerForm("player", true));
        assertTrue("logged in", loggedIn());
        backToTheGame();

        // the sign-in the worker runs at each start, once signed in: refused (1002), and the caller hears of it
        try {
            RaceGame.instance.dispatch(1, null, null);
            fail("no error");
        } catch (GameException e) {
            assertEquals(1002, e.code);
        }

        // an award earned in play: the first level finished with no wrong tap (award 17); its
        // popup opens the awards (24), whose left soft key loads the server's awards (39)
        MenuPath.playFirstLevel();
        assertTrue(RaceGame.instance.awards[17]);
        // Frames run until the award popup is pending, at most 1000; markDirty makes every frame
        // redraw.
        for (int i = 0; i < 1000 && !((Boolean) MenuPath.get(GameController.class, null, "awardPending")).booleanValue();
                i++) {
            GameController.markDirty();
            TestHost.frame();
        }
        TestHost.key(-5);
        TestHost.frames(25);
        TestHost.key(-6);
        TestHost.key(-6);
        TestHost.frames(3);
        assertEquals(24, GameController.currentState);

        // another profile signed in to the same account gets the award from the server
        ProfileData.create("second");
        // A new profile starts with no award flags until it syncs.
        assertArrayEquals(new byte[0], RaceGame.instance.getAchievementFlags());
        Thread sync = inBackground(() -> RaceGame.instance.syncAll());
        // syncAll blocks on the login form, so it is answered from this thread while the sync runs
        // on another.
        answerForm("player", true);
        sync.join(10000);
        assertFalse(sync.isAlive());
        assertEquals(1, RaceGame.instance.getAchievementFlags()[17]);
    }
}
