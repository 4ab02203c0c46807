package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Settings (17) turn the sound off and on again, and the language (20) loads its texts.
 * The library's language table comes from the hidden settings bundle, so one language is shipped.
 */
public class SettingsTest {

    @Test
    public void soundAndLanguage() throws Exception {
        MenuPath.toMenu();
        assertEquals("Sound on?", Utils.localize("soundq"));
        MenuPath.tap(2);
        assertEquals(17, GameController.currentState);
        TestHost.key(-2);
        TestHost.key(-5);
        TestHost.frames(22);
        assertFalse("sound off", SoundPlayer.enabled);
        TestHost.key(-6);
        assertTrue("the sound question's yes turns it on", SoundPlayer.enabled);
        assertEquals(1, GameController.currentState);

        MenuPath.tap(2);
        TestHost.key(-2);
        TestHost.key(-5);
        TestHost.frames(22);
        assertEquals(20, GameController.currentState);
        Utils.strings.put("soundq", "?");
        TestHost.key(-5);
        TestHost.frames(22);
        assertEquals(1, GameController.currentState);
        assertEquals("en", GameController.languageId);
        assertEquals("Sound on?", Utils.localize("soundq"));
    }
}
