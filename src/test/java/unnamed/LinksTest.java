package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 23: the social links of the menu's third row go to platformRequest. */
public class LinksTest {

    @Test
    public void socialItemsOpenTheirUrls() throws Exception {
        MenuPath.toMenu();
        MenuPath.tap(15);
        MenuPath.tap(16);
        assertEquals(1, GameController.currentState);
        assertTrue(TestHost.REQUESTS.contains(Utils.localize("SOCIALNET_2")));
        assertTrue(TestHost.REQUESTS.contains(Utils.localize("SOCIALNET_1")));
        assertEquals(2, TestHost.REQUESTS.size());
    }
}
