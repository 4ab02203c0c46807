package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buying vitamins by SMS in the shop ends unpaid (no SMS can be sent). */
public class ShopSmsTest {

    @Test
    public void smsPurchaseEndsUnpaid() throws Exception {
        MenuPath.toMenu();
        // SMS payments are on by the settings: Sms_Java and the "sms" number
        assertTrue(RaceGame.isPaymentOptionAvailable(1));
        RaceGame.instance.version = 3;
        int keyMask = MiniGamesMenu.keyMask;

        GameController.setState(23);
        TestHost.frames(5);
        for (int i = 0; i < 5 && !Integer.valueOf(3).equals(MenuPath.get(ShopScreen.class, null, "screenState")); i++) {
            TestHost.input(32);
        }
        assertEquals("buy vitamins by SMS, state " + GameController.currentState, 3, MenuPath.get(ShopScreen.class, null, "screenState"));
        TestHost.input(32);
        TestHost.frames(5);

        assertEquals(0, MenuPath.get(ShopScreen.class, null, "screenState"));
        assertEquals("vitamins", 3, RaceGame.instance.version);
        assertEquals(keyMask, MiniGamesMenu.keyMask);
        assertEquals(23, GameController.currentState);
    }
}
