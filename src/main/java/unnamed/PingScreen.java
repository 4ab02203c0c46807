package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 'v' mini-game: a rally against the walls. The paddle at the bottom returns the ball, and each
 * return counts down the hits still needed in scoreText. None left is "solved"; the clock running
 * out first is "timeOver". Either ends with a tap or key, which goes to the next level.
 */
final class PingScreen {
    // Three values per level: seconds, hits needed, ball speed in 1/800 of the screen height per
    // tick.
    private static int[] levelParams = {
        60, 5, 14,
        60, 6, 16,
        60, 7, 18,
        60, 8, 20,
        60, 9, 22,
        75, 10, 24,
        75, 11, 26,
        75, 12, 28,
        90, 13, 30,
        90, 14, 32
    };

    private Sprite sprites;
    private int top;
    private int radius;
    private int halfPaddle;
    private int halfPaddleHeight;
    private int paddleX;
    private int paddleY;
    private int paddleSpeed;
    // Ball position and velocity in 1/256 pixels.
    private int ballX;
    private int ballY;
    private int vx;
    private int vy;
    private int speed;
    private int misses;
    private boolean serving;
    private boolean solved;
    private boolean timeOver;

    final void init() {
        // slotIndex picks the level's triple; only levels 0..9 exist in the table.
        int base = MiniGamesMenu.slotIndex * 3;
        // The stopwatch starts at minus the time limit, so the time is over once elapsed reaches 0.
        GameController.timer.start(-levelParams[base] * 1000);
        // Counts up from 0 and gives the solve time that award 21 is checked against.
        GameController.secondTimer.start(0);
        // scoreText holds, as text, the hits still needed.
        GameController.scoreText = Integer.toString(levelParams[base + 1]);

        // The sprites are scaled against the 1280x800 design along the tighter screen axis.
        int hScale = 100 * GameController.screenWidth / 1280;
        int vScale = 100 * GameController.screenHeight / 800;
        // E.g. 640x480: hScale 50 and vScale 60, so the sprites scale by 640 against 1280.
        int screenSide = hScale < vScale ? GameController.screenWidth : GameController.screenHeight;
        int designSide = hScale < vScale ? 1280 : 800;
        sprites = Sprite.load("/ping_v", screenSide, designSide, true);
        radius = sprites.getWidth(0) >> 1;
        halfPaddle = sprites.getWidth(1) >> 1;
        halfPaddleHeight = sprites.getHeight(1) >> 1;

        // Ball speed in 1/256 pixels per tick: level 0 on a 480-pixel-high screen gives (14 << 8)
        // * 480 / 800 = 2150, about 8.4 pixels.
        speed = (levelParams[base + 2] << 8) * GameController.screenHeight / 800;
        // The paddle moves 1.5 times the ball speed in whole pixels (2150 * 3 >> 9 = 12), and at
        // least 1.
        paddleSpeed = Math.max(1, speed * 3 >> 9);
        top = GameController.getPanelHeight();
        paddleX = GameController.screenCenterX;
        // halfPaddleHeight << 2 is twice the paddle height above the bottom edge.
        paddleY = GameController.screenHeight - (halfPaddleHeight << 2);
        ballX = paddleX << 8;
        // The shift applies to the whole difference, (paddleY - halfPaddleHeight - radius) << 8,
        // which sets the ball on the paddle.
        ballY = paddleY - halfPaddleHeight - radius << 8;
        misses = 0;
        serving = true;
        solved = false;
        timeOver = false;
    }

    final void paint(Graphics g) {
        GameController.drawBackground(g);
        sprites.draw(g, 1, paddleX, paddleY, 0, Graphics.HCENTER | Graphics.VCENTER);
        sprites.draw(g, 0, ballX >> 8, ballY >> 8, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameController.drawTopBar(g, true);

        if (solved) {
            // While the result shows, a released tap posts input 16, the same as the serve tap.
            if (GameCanvas.releasedThisFrame) GameController.pendingInput = 16;
            GameController.drawCenteredText(g, Utils.localize("solved"));
        } else if (timeOver) {
            if (GameCanvas.releasedThisFrame) GameController.pendingInput = 16;
            GameController.drawCenteredText(g, Utils.localize("timeOver"));
        } else if (serving) {
            // A tap below the top bar serves.
            if (GameCanvas.pressedThisFrame && GameCanvas.pointerY >= GameController.getPanelHeight()) {
                GameController.pendingInput = 16;
            }
            GameController.drawCenteredText(g, Utils.localize("tapToStart"));
        }
        GameController.markDirty();
    }

    final void update() {
        if (GameCanvas.cheatEnabled) {
            GameCanvas.cheatEnabled = false;
            GameController.nextLevel();
            return;
        }

        // Input is ignored until more than 15 frames after the game ended, since frameCounter was
        // reset at that moment.
        if (solved || timeOver) {
            if (GameController.inputKeys != 0 && GameController.frameCounter > 15)
                GameController.nextLevel();
            return;
        }

        // Input 64 shows the toMenu message, and the ball does not move this tick.
        if (GameController.inputKeys == 64) {
            GameController.showMessage(Utils.localize("toMenu"), 100);
            return;
        }

        if (GameController.timer.update(System.currentTimeMillis())) {
            GameController.timer.toString();
            GameController.markDirty();
        }
        GameController.secondTimer.update(System.currentTimeMillis());
        // Elapsed reaches 0 once the limit is used up; this comes before any movement, so no
        // return counts after the time is over.
        if (GameController.timer.getElapsedMillis() >= 0) {
            timeOver = true;
            GameController.frameCounter = 0;
            return;
        }

        // The paddle follows the touch point, or moves with the left and right keys.
        if (GameCanvas.pointerDown) {
            paddleX = GameCanvas.pointerX;
        } else if (GameCanvas.leftHeld) {
            paddleX -= paddleSpeed;
        } else if (GameCanvas.rightHeld) {
            paddleX += paddleSpeed;
        }
        // Clamped so the whole paddle stays on screen, whether moved by pointer or keys.
        paddleX = Utils.clamp(paddleX, halfPaddle, GameController.screenWidth - halfPaddle);

        int paddleTop = paddleY - halfPaddleHeight;
        if (serving) {
            // The ball rests on the paddle until a tap or key serves it upward.
            ballX = paddleX << 8;
            ballY = paddleTop - radius << 8;
            if (GameController.inputKeys == 16) {
                serving = false;
                // Horizontal speed is random between -speed/2 and speed/2; vertical is always the
                // full speed upward.
                vx = Utils.randomInRange(-speed >> 1, speed >> 1);
                vy = -speed;
            }
            // The ball does not move on a serving tick.
            return;
        }

        // The bottom before the move lets a return be caught even when one tick carries the ball
        // past the paddle's top edge.
        int oldBottom = (ballY >> 8) + radius;
        ballX += vx;
        ballY += vy;
        // The ball is put back at the wall and reversed, so it cannot stay outside.
        if (ballX < radius << 8) {
            ballX = radius << 8;
            vx = -vx;
        } else if (ballX > GameController.screenWidth - radius << 8) {
            ballX = GameController.screenWidth - radius << 8;
            vx = -vx;
        }
        // The ball bounces under the top bar, not off the screen top; there is no wall at the
        // bottom.
        if (ballY < top + radius << 8) {
            ballY = top + radius << 8;
            vy = -vy;
        }

        // A ball crossing the paddle's top edge within its width is returned, angled by where it
        // hits; each return counts one hit off scoreText.
        int bottom = (ballY >> 8) + radius;
        int dx = (ballX >> 8) - paddleX;
        // Only a falling ball is returned, so each crossing counts once.
        if (vy > 0 && oldBottom <= paddleTop && bottom >= paddleTop && Math.abs(dx) <= halfPaddle + radius) {
            ballY = paddleTop - radius << 8;
            vy = -speed;
            // vx runs from -speed at the left edge to +speed at the right: dx of half (halfPaddle
            // + radius) gives speed / 2.
            vx = speed * dx / (halfPaddle + radius);
            GameController.playSound("hit_1");
            // Counts one hit off; the parse then checks whether none are left.
            GameController.scoreText = Utils.formatPadded(GameController.scoreText, -1, 0);
            if (Integer.parseInt(GameController.scoreText) <= 0) {
                GameController.scoreText = "0";
                solved = true;
                GameController.frameCounter = 0;
                GameController.playSound("win_ping");
                // Award 21 for solving within awardThreshold(21) seconds, 22 for no missed ball,
                // 23 for solving slot 9, the last level.
                if (GameController.secondTimer.getElapsedMillis() <= GameController.awardThreshold(21) * 1000) {
                    GameController.giveAward(21);
                }
                if (misses == 0) {
                    GameController.giveAward(22);
                }
                if (MiniGamesMenu.slotIndex >= 9) {
                    GameController.giveAward(23);
                }
            }
        } else if (ballY >> 8 > GameController.screenHeight + radius) {
            // A missed ball is served again; only the time is lost.
            misses++;
            // The clock keeps running and scoreText is kept, so a miss costs only time.
            serving = true;
            GameController.playSound("x_goal_1");
        }
    }
}
