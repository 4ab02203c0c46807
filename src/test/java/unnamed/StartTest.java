package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet starts on its own thread and a first run reaches the main menu. */
public class StartTest {

    private static void await(int state) throws InterruptedException {
        for (int i = 0; i < 600 && GameController.currentState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameController.currentState);
        Thread.sleep(300);
    }

    private static void press(int key) throws InterruptedException {
        TestHost.display().keyPressed(key);
        Thread.sleep(150);
        TestHost.display().keyReleased(key);
        Thread.sleep(300);
    }

    @Test
    public void firstRunGoesFromLogosToMainMenu() throws Exception {
        TestHost.device();
        Main midlet = new Main();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await(38);
        await(20);
        press(-5);
        await(22);
        press(-5);
        press(-6);
        assertNotNull(RaceGame.instance);
        press(-7);
        await(1);
        midlet.destroyApp(true);
    }
}
