package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** A hint pack bought with vitamins from the shop; with too few vitamins it is refused. */
public class ShopTest {

    /** Taps the first pack twice (select, buy), then the left soft key confirms. */
    static void buyFirstPack(Object shop, int dialog) throws Exception {
        Sprite s = (Sprite) MenuPath.get(ShopScreen.class, shop, "shopLayout");
        Method h = ShopScreen.class.getDeclaredMethod("getSectionHeight", int.class);
        h.setAccessible(true);
        // Where paint draws pack 0 (frame 47 at point 0 of frame 10, first row of page 0).
        short[] p = s.getPointData(10, 0);
        int x = ((Integer) MenuPath.get(ShopScreen.class, shop, "scrollOffset")).intValue() + s.getWidth(14) + p[0]
                + s.getOffsetX(47) + s.getWidth(47) / 2;
        int y = (GameController.screenHeight - ((Integer) h.invoke(shop, 1)).intValue() >> 1) + 2 * s.getHeight(0)
                + s.getHeight(8) + p[1] + s.getOffsetY(47) + s.getHeight(47) / 2;
        TestHost.tap(x, y);
        TestHost.tap(x, y);
        TestHost.frames(2);
        assertEquals(dialog, MenuPath.get(ShopScreen.class, null, "screenState"));
        TestHost.key(-6);
        TestHost.frames(2);
    }

    @Test
    public void packBoughtWithVitaminsAndRefusedWithoutThem() throws Exception {
        MenuPath.toMenu();
        MenuPath.tap(0);
        assertEquals(23, GameController.currentState);
        TestHost.frames(20);
        Object shop = GameController.shopScreen;
        int price = Integer.parseInt(((String[]) MenuPath.get(ShopScreen.class, shop, "itemPrices"))[0]);
        String[] packs = (String[]) RaceGame.instance.names.clone();
        RaceGame.instance.coins = 0;
        RaceGame.instance.version = (short) (price + 4);

        buyFirstPack(shop, 1);
        assertEquals("vitamins paid", 4, RaceGame.instance.version);
        int more = 0;
        for (int i = 0; i < packs.length; i++) {
            more += Integer.parseInt(RaceGame.instance.names[i]) - Integer.parseInt(packs[i]);
        }
        assertTrue("hints added", more > 0);

        // 4 vitamins are too few: the "neov" dialog (5), and confirming it buys nothing.
        packs = (String[]) RaceGame.instance.names.clone();
        buyFirstPack(shop, 5);
        assertEquals(4, RaceGame.instance.version);
        assertArrayEquals(packs, RaceGame.instance.names);
        assertEquals(23, GameController.currentState);
    }
}
