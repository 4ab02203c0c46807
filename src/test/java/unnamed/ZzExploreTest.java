package unnamed;

import org.junit.Test;

public class ZzExploreTest {
    @Test
    public void explore() throws Exception {
        MenuPath.toMenu();
        MiniGamesMenu.markKeyPressed('p');
        MenuPath.tap(9);
        for (int i = 0; i < 5; i++) MenuPath.key(-4);
        MenuPath.key(-5);
        TestHost.frames(12);
        MenuPath.key(-6);
        System.out.println("EXPLORE state " + GameController.currentState + " slot " + MiniGamesMenu.slotIndex);
        TestHost.frames(2);
        MenuPath.key(-5); // tutorial
        Object pm = MenuPath.get(GameController.class, null, "pingMinigameScreen");
        int py = GameController.screenHeight - 25;
        TestHost.display().pointerPressed(GameController.screenCenterX, py); MenuPath.sync();
        int last = -1;
        for (int i = 0; i < 6000 && GameController.currentState == 5; i++) {
            int st = ((Integer) MenuPath.get(PingMinigame.class, pm, "state")).intValue();
            if (st != last) { System.out.println("EXPLORE i " + i + " st " + st + " p " + MenuPath.get(PingMinigame.class, pm, "playerGoals") + " e " + MenuPath.get(PingMinigame.class, pm, "enemyGoals")); last = st; }
            int bx = Utils.fixedToInt(((Integer) MenuPath.get(PingMinigame.class, pm, "ballX")).intValue());
            int px = 20 + bx * (GameController.screenWidth - 40) / 100;
            TestHost.display().pointerDragged(px, py); MenuPath.sync();
            TestHost.frame();
            if (i % 300 == 0) System.out.println("EXPLORE ball " + bx + "," + Utils.fixedToInt(((Integer) MenuPath.get(PingMinigame.class, pm, "ballY")).intValue()) + " speed " + MenuPath.get(PingMinigame.class, pm, "ballSpeed") + " enemyX " + Utils.fixedToInt(((Integer) MenuPath.get(PingMinigame.class, pm, "enemyX")).intValue()) + " pad " + Utils.fixedToInt(((Integer) MenuPath.get(PingMinigame.class, pm, "paddleX")).intValue()));
        }
        System.out.println("EXPLORE end " + GameController.currentState);
    }
}
