/*
 * Saves a profile with set coins, level, an award, a solved sequence entry and a named int value,
 * then loads the game's classes again under a second class loader so every static starts fresh.
 * That restart shares the first run's record store manager, so the new RaceGame reads back what
 * saveAll wrote. The test also checks that the sound question is drawn and that Play in the main
 * menu continues from the saved progress.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/** Progress, vitamins, awards and the current level survive a restart (RMS). */
public class SaveContinueTest {

    /** The game's classes loaded afresh (new statics), sharing the emulator and its record stores. */
    static ClassLoader restartedGame() {
        // Both the game's classes and TestHost's location are listed, so the new loader can define
        // its own TestHost and game classes.
        URL[] urls = {Main.class.getProtectionDomain().getCodeSource().getLocation(),
            TestHost.class.getProtectionDomain().getCodeSource().getLocation()};
        // Names under "unnamed." are defined by this loader instead of the parent, which gives
        // them separate statics. Any other name goes to the parent, so the emulator and JUnit
        // classes are shared. findLoadedClass stops a second request from defining the same class
        // twice.
        return new URLClassLoader(urls, SaveContinueTest.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                Class c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
    }

    @Test
    public void progressSurvivesRestart() throws Exception {
        MenuPath.toMenu();
        String name = RaceGame.instance.saveSuffix();
        RaceGame.instance.coins = 42;
        RaceGame.instance.level = 5;
        RaceGame.instance.awards[3] = true;
        RaceGame.instance.bonusFlags[5] = true;
        RaceGame.instance.setIntValue("scrubs1", 1234);
        GameController.saveAll();

        // The new TestHost gets the current record store manager before start runs, so its first
        // load finds the saved records.
        ClassLoader game = restartedGame();
        Class host = game.loadClass("unnamed.TestHost");
        Field rms = host.getDeclaredField("rms");
        rms.setAccessible(true);
        rms.set(null, TestHost.rms);
        java.lang.reflect.Method start = host.getDeclaredMethod("start");
        start.setAccessible(true);
        start.invoke(null);
        // the sound question is on screen as soon as it opens: its two buttons in the bottom corners
        Field display = host.getDeclaredField("DISPLAY");
        display.setAccessible(true);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) display.get(null))
                .getDisplayImage()).getImage();
        // A pixel near the bottom-left button differs from one at the top, so something was drawn
        // there.
        assertTrue(screen.getRGB(2, 217) != screen.getRGB(88, 2));

        Class raceGame = game.loadClass("unnamed.RaceGame");
        assertTrue(raceGame != RaceGame.class);
        Object profile = raceGame.getField("instance").get(null);
        assertEquals(name, raceGame.getMethod("saveSuffix").invoke(profile));
        // coins comes back as a Short, so the saved 42 is compared as a short.
        assertEquals(Short.valueOf((short) 42), MenuPath.get(raceGame, profile, "coins"));
        assertEquals(Integer.valueOf(5), MenuPath.get(raceGame, profile, "level"));
        assertTrue(((boolean[]) MenuPath.get(raceGame, profile, "awards"))[3]);
        assertTrue("solved sequence entries", ((boolean[]) MenuPath.get(raceGame, profile, "bonusFlags"))[5]);
        assertEquals(Integer.valueOf(1234), raceGame.getMethod("getIntValue", String.class).invoke(profile, "scrubs1"));
        java.lang.reflect.Method names = game.loadClass("unnamed.ProfileData").getDeclaredMethod("names");
        names.setAccessible(true);
        assertEquals(1, ((String[]) names.invoke(null)).length);

        // Play in the main menu continues the campaign after the solved entry
        Class controller = game.loadClass("unnamed.GameController");
        java.lang.reflect.Method play = controller.getDeclaredMethod("handleMainMenuAction", int.class);
        play.setAccessible(true);
        // Menu action 6 is Play. With sequence entry 5 solved, the campaign resumes at slot 6.
        play.invoke(null, 6);
        assertEquals(Integer.valueOf(6), MenuPath.get(raceGame, profile, "saveSlot"));
    }
}
