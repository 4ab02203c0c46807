package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An unlocked card starts its game at the chosen difficulty; a locked one is not bought. */
public class MiniGamesMenuTest {

    @Test
    public void unlockedCardStartsAtTheChosenLevelAndALockedOneStaysLocked() throws Exception {
        MenuPath.toMenu();
        // The campaign's "m<TAB>m" line unlocks match-3, card 1 of "vmriqp".
        MiniGamesMenu.markKeyPressed('m');
        MenuPath.tap(9);
        assertEquals(27, GameController.currentState);

        // Card 0 ('v') is locked: fire offers the unlock purchase (28), which is answered unpaid
        // and returns to the menu still locked.
        TestHost.display().keyPressed(-5);
        TestHost.sync();
        TestHost.frame();
        assertEquals(28, GameController.currentState);
        TestHost.display().keyReleased(-5);
        TestHost.frames(12);
        assertEquals(27, GameController.currentState);
        assertTrue(MiniGamesMenu.keyMask != 63);

        // Right to card 1, fire, then right twice to difficulty 2 and the left soft key: state 3
        // with slotIndex 2.
        TestHost.key(-4);
        TestHost.key(-5);
        TestHost.frames(12);
        TestHost.key(-4);
        TestHost.key(-4);
        TestHost.key(-6);
        assertEquals(3, GameController.currentState);
        assertEquals(2, MiniGamesMenu.slotIndex);

        // Leaving the game (tutorial, back, yes) returns to the mini-games menu.
        TestHost.frames(2);
        // Fire closes the tutorial, back asks to leave, the left soft key answers yes.
        TestHost.key(-5);
        TestHost.key(-7);
        TestHost.key(-6);
        assertEquals(27, GameController.currentState);
    }
}
