package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import stubs.StubServer;

/** The social links of the menu's third row and, signed in, its web link go to platformRequest. */
public class LinksTest {

    /**
     * Runs after every test, even a failed one, so no later test finds StubServer still running.
     */
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void socialItemsAndTheWebLinkOpenTheirUrlsBesideTheShop() throws Exception {
        AccountTest.startOnline();
        AccountTest.logIn();
        MenuPath.tap(15);
        MenuPath.tap(16);
        // signed in, the web link (item 1) is shown in the top-right corner; the shop keeps its own
        MenuPath.tap(1);
        assertEquals(1, GameController.currentState);
        assertTrue(TestHost.REQUESTS.contains(Utils.localize("SOCIALNET_2")));
        assertTrue(TestHost.REQUESTS.contains(Utils.localize("SOCIALNET_1")));
        assertTrue(TestHost.REQUESTS.contains(RaceGame.instance.getExtraUrl()));
        // Exactly three requests, the two social links and the extra URL, so the web link opens
        // nothing of the shop's.
        assertEquals(3, TestHost.REQUESTS.size());
        // Item 0 is the shop, which changes the state to 23 rather than sending a request.
        MenuPath.tap(0);
        assertEquals(23, GameController.currentState);
    }
}
