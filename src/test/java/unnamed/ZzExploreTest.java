package unnamed;

import org.junit.Test;

public class ZzExploreTest {
    static void show(String what) throws Exception {
        System.out.println("EXPLORE " + what + ": state " + GameController.currentState + " dialog " + (MenuPath.get(GameController.class, null, "dialogMenu") != null) + " slot " + RaceGame.instance.saveSlot + " free " + MenuPath.get(GameController.class, null, "freePlay"));
    }
    @Test
    public void explore() throws Exception {
        MenuPath.toMenu();
        RaceGame.instance.cleared[0] = true;
        MenuPath.tap(8); show("book");
        MenuView m0 = (MenuView) MenuPath.get(GameController.class, null, "currentMenu");
        System.out.println("EXPLORE focus " + m0.focusIndex + " items " + m0.items.length + " dis0 " + m0.items[0].disabled + " data " + m0.items[0].data);
        TestHost.key(-5); show("fire"); TestHost.frames(25); show("level");
        System.out.println("EXPLORE medals " + RaceGame.instance.medals[0] + " store " + RaceGame.instance.store + " line " + RaceGame.instance.levelNames[RaceGame.instance.saveSlot]);
        TestHost.frames(5); show("level+5");
        GameController.setState(44); show("44");
        MenuView m = (MenuView) MenuPath.get(GameController.class, null, "currentMenu");
        System.out.println("EXPLORE focus " + m.focusIndex + " items " + m.items.length);
        TestHost.key(-2); TestHost.key(-5); TestHost.frames(25); show("fire in 44");
        TestHost.key(-7); TestHost.frames(3); show("back");
        TestHost.key(-7); TestHost.frames(3); show("back");
        javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(Main.instance);
        System.out.println("EXPLORE paused before " + Main.paused);
        d.setCurrent(new javax.microedition.lcdui.Form("x")); Thread.sleep(300); TestHost.frames(2);
        System.out.println("EXPLORE paused " + Main.paused + " playing " + RaceGame.instance.store.isPlaying());
        d.setCurrent(Main.gameCanvas); Thread.sleep(300); TestHost.frames(2);
        System.out.println("EXPLORE paused " + Main.paused);
        TestHost.key(-7); TestHost.frames(3); show("back (resume)");
        System.out.println("EXPLORE playing " + RaceGame.instance.store.isPlaying());
        org.microemu.MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
        System.out.println("EXPLORE paused " + Main.paused);
        int c = 0; while (!RaceGame.instance.levelNames[c].startsWith("c")) c++;
        MenuPath.get(GameController.class, null, "freePlay");
        java.lang.reflect.Field f = GameController.class.getDeclaredField("freePlay"); f.setAccessible(true); f.set(null, Boolean.FALSE);
        RaceGame.instance.saveSlot = c - 1;
        GameController.nextLevel(); show("comic");
        for (int i = 0; i < 30 && GameController.currentState == 25; i++) { TestHost.key(-5); TestHost.frames(2); }
        show("after comic");
    }
}
