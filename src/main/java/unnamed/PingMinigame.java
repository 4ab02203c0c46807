/*
 * Runs a one-player paddle game against a computer opponent on a 100 by 100 fixed-point field
 * drawn inside a screen margin, with the player's paddle near the bottom and the opponent's near
 * the top. init must run first: it sets the pixel scale, loads sprites and calls resetRound, which
 * reads six per-level values from speedTable by MiniGamesMenu.slotIndex. update steps a small
 * state machine and, in S_WAIT, moves the ball, the player and the opponent and tests for hits;
 * paint draws that state and advances the animation frames. The first side to three goals wins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class PingMinigame {
	/**
	 * Holds one of the S_ constants; update returns early in every state except S_WAIT, so only
	 * that state runs the physics.
	 */
	private int state = 0;
	/**
	 * Ticks during which update ignores input after a goal or win; set to 20 there, so the message
	 * stays up before a touch can dismiss it.
	 */
	private int pauseTimer = 0;

	private int unitsPerPixelX;
	private int unitsPerPixelY;
	private int marginX;
	private int marginY;

	private Sprite sprites;
	/**
	 * Paddle size, 11 field units in fixed point; halfPaddle is the half-width used for hit tests
	 * and wall clamping, and quarterPaddle the dead zone inside which the opponent does not
	 * accelerate toward the ball.
	 */
	private int paddleHeight;
	private int halfPaddle;
	private int quarterPaddle;
	private int paddleX;
	private int paddleTargetY;
	private int paddleVelocity;
	/**
	 * Player animation index: 1 swing, started on a hit or by the touch that starts play, 2 while
	 * moving, 3 while still; enemyAnim uses 4, 5 and 6 the same way.
	 */
	private int paddleAnim;
	private int paddleFrame;
	private int enemyX;
	private int enemyY;
	private int enemyVelocity;
	private int enemyAnim;
	private int enemyFrame;
	private int ballFrame;
	private int ballX;
	private int ballY;
	private int ballAngle;
	private int ballSpeed;
	// six values per level: ball speed, ball speed increment, enemy accel, enemy max speed, paddle accel,
	// paddle max speed
	private static int[] speedTable = new int[] {
			Utils.fixedDivide(6, 4),
			Utils.fixedDivide(1, 10),
			Utils.fixedDivide(1, 9),
			Utils.fixedDivide(5, 5),
			Utils.fixedDivide(8, 8),
			Utils.fixedDivide(6, 4),

			Utils.fixedDivide(7, 4),
			Utils.fixedDivide(1, 9),
			Utils.fixedDivide(2, 9),
			Utils.fixedDivide(6, 5),
			Utils.fixedDivide(8, 8),
			Utils.fixedDivide(6, 4),

			Utils.fixedDivide(8, 4),
			Utils.fixedDivide(1, 9),
			Utils.fixedDivide(3, 9),
			Utils.fixedDivide(6, 5),
			Utils.fixedDivide(7, 8),
			Utils.fixedDivide(7, 4),

			Utils.fixedDivide(8, 4),
			Utils.fixedDivide(1, 8),
			Utils.fixedDivide(4, 9),
			Utils.fixedDivide(7, 5),
			Utils.fixedDivide(6, 8),
			Utils.fixedDivide(8, 4),

			Utils.fixedDivide(9, 4),
			Utils.fixedDivide(1, 8),
			Utils.fixedDivide(5, 9),
			Utils.fixedDivide(7, 5),
			Utils.fixedDivide(5, 8),
			Utils.fixedDivide(8, 4),

			Utils.fixedDivide(9, 4),
			Utils.fixedDivide(1, 8),
			Utils.fixedDivide(6, 9),
			Utils.fixedDivide(8, 5),
			Utils.fixedDivide(4, 8),
			Utils.fixedDivide(9, 4),

			Utils.fixedDivide(10, 4),
			Utils.fixedDivide(1, 7),
			Utils.fixedDivide(7, 9),
			Utils.fixedDivide(8, 5),
			Utils.fixedDivide(3, 8),
			Utils.fixedDivide(9, 4),

			Utils.fixedDivide(10, 4),
			Utils.fixedDivide(1, 7),
			Utils.fixedDivide(8, 9),
			Utils.fixedDivide(9, 5),
			Utils.fixedDivide(3, 8),
			Utils.fixedDivide(9, 4),

			Utils.fixedDivide(11, 4),
			Utils.fixedDivide(1, 6),
			Utils.fixedDivide(9, 9),
			Utils.fixedDivide(9, 5),
			Utils.fixedDivide(2, 8),
			Utils.fixedDivide(10, 4),

			Utils.fixedDivide(12, 4),
			Utils.fixedDivide(1, 6),
			Utils.fixedDivide(9, 9),
			Utils.fixedDivide(10, 5),
			Utils.fixedDivide(2, 8),
			Utils.fixedDivide(10, 4),
	};

	private int speedIncrement = Utils.fixedDivide(1, 6);
	private int maxX;
	private int maxY;
	private int paddleAccel = Utils.fixedDivide(1, 4);
	private int paddleMaxSpeed = Utils.fixedDivide(6, 2);
	private int enemyAccel = Utils.fixedDivide(1, 4);
	private int enemyMaxSpeed = Utils.fixedDivide(4, 2);
	private int playerGoals;
	private int enemyGoals;

	private Sprite backgroundSprite;
	private Sprite scoreSprite;
	/**
	 * Frame of the player's score animation; paint restarts it at 0 when playerGoals differs from
	 * lastPlayerGoals, the count it last drew.
	 */
	private int playerGoalTick;
	private int lastPlayerGoals;
	private int enemyGoalTick;
	private int lastEnemyGoals;

	final void init() {
		marginX = 20;
		marginY = 20;
		// Field units per screen pixel, so dividing a field coordinate by this gives pixels; with
		// a 240-wide screen and 20px margins, 100/200 gives 0.5.
		unitsPerPixelX = Utils.fixedDivide(100, GameController.screenWidth - (marginX << 1));
		unitsPerPixelY = Utils.fixedDivide(100, GameController.screenHeight - (marginY << 1));

		// sprites are scaled against a 1280x800 reference along the tighter screen axis
		int hScale = 100 * GameController.screenWidth / 1280;
		int vScale = 100 * GameController.screenHeight / 800;
		// For a 320 by 240 screen hScale is 25 and vScale 30, so width is the tighter axis and
		// Sprite.load receives 320 and 1280.
		int screenW = hScale < vScale ? GameController.screenWidth : GameController.screenHeight;
		int screenH = hScale < vScale ? 1280 : 800;

		backgroundSprite = Sprite.load("/raceA", screenW, screenH, true);
		sprites = Sprite.load("/ping05", screenW, screenH, true);
		scoreSprite = Sprite.load("/ping_points", screenW, screenH, true);
		enemyGoals = 0;
		playerGoals = 0;

		// Positions are fixed-point field units from 0 to 100 on each axis, so the paddle spans 11
		// units whatever the screen size.
		paddleHeight = Utils.intToFixed(11);
		halfPaddle = paddleHeight >> 1;
		quarterPaddle = paddleHeight >> 2;
		maxX = Utils.intToFixed(100);
		maxY = Utils.intToFixed(100);

		resetRound();

		state = S_START;
		String desc = "/minigames/ping/" + MiniGamesMenu.slotIndex;
	}

	/**
	 * Centres both paddles, puts the opponent at y 2 and the player at y 98, stops them, and
	 * serves the ball from one paddle height above the player's paddle within 60 degrees of
	 * straight up.
	 */
	private void resetRound() {
		paddleX = Utils.intToFixed(50);
		paddleTargetY = Utils.intToFixed(98);
		enemyX = Utils.intToFixed(50);
		enemyY = Utils.intToFixed(2);
		enemyVelocity = 0;
		paddleVelocity = 0;
		paddleAnim = 3;
		enemyAnim = 6;
		enemyFrame = 0;
		paddleFrame = 0;
		ballX = Utils.intToFixed(50);
		ballY = paddleTargetY - paddleHeight;
		ballAngle = 270 + Utils.randomInRange(-60, 60);
		// Six entries per level and ten levels, so slotIndex must be 0 to 9; slotIndex 2, for
		// example, reads entries 12 to 17.
		int i = MiniGamesMenu.slotIndex * 6;
		ballSpeed = speedTable[i++];
		speedIncrement = speedTable[i++];
		enemyAccel = speedTable[i++];
		enemyMaxSpeed = speedTable[i++];
		paddleAccel = speedTable[i++];
		paddleMaxSpeed = speedTable[i];
	}

	final void paint(Graphics g) {
		int pH = Utils.fixedToInt(Utils.fixedDivide(paddleHeight, unitsPerPixelY));

		backgroundSprite.drawTiled(g, 11, 0, 0, GameController.screenWidth, GameController.screenHeight, 0);
		RaceScreen.drawLayer(backgroundSprite, g, null, marginX, 0, true, 0);
		RaceScreen.drawLayer(backgroundSprite, g, null, marginX, 0, true, 1);
		RaceScreen.drawLayer(backgroundSprite, g, null, GameController.screenWidth - marginX, 0, false, 0);
		RaceScreen.drawLayer(backgroundSprite, g, null, GameController.screenWidth - marginX, 0, false, 1);
		// Ball and paddles are drawn in field-relative pixels, which this translate shifts into
		// the margin until it is undone after the opponent.
		g.translate(marginX, marginY);

		// ball
		int x = Utils.fixedToInt(Utils.fixedDivide(ballX, unitsPerPixelX));
		int y = Utils.fixedToInt(Utils.fixedDivide(ballY, unitsPerPixelY));
		sprites.draw(g, 0, x, y, ballFrame, 0);
		ballFrame++;
		if (ballFrame >= sprites.getFrameCount(0)) {
			ballFrame = 0;
		}

		// paddle
		x = Utils.fixedToInt(Utils.fixedDivide(paddleX, unitsPerPixelX));
		y = Utils.fixedToInt(Utils.fixedDivide(paddleTargetY, unitsPerPixelY));
		sprites.draw(g, paddleAnim, x, y + (pH >> 1), paddleFrame, 0);
		paddleFrame++;
		if (paddleFrame >= sprites.getFrameCount(paddleAnim)) {
			paddleFrame = 0;
		}

		// opponent
		x = Utils.fixedToInt(Utils.fixedDivide(enemyX, unitsPerPixelX));
		y = Utils.fixedToInt(Utils.fixedDivide(enemyY, unitsPerPixelY));
		sprites.draw(g, enemyAnim, x, y + (pH >> 1), enemyFrame, 0);
		enemyFrame++;
		if (enemyFrame >= sprites.getFrameCount(enemyAnim)) {
			enemyFrame = 0;
		}

		g.translate(-marginX, -marginY);

		// prompts
		switch (state) {
			case S_START:
				GameController.fontNormal.drawString(g, Utils.localize("tapToStart"), GameController.screenCenterX,
						GameController.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case S_ENEMY_GOAL:
				GameController.fontNormal.drawString(g, Utils.localize("pingEnemyGoal"), GameController.screenCenterX,
						GameController.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case S_PLAYER_GOAL:
				GameController.fontNormal.drawString(g, Utils.localize("pingPlayerGoal"), GameController.screenCenterX,
						GameController.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case S_ENEMY_WIN:
				GameController.fontNormal.drawString(g, Utils.localize("pingEnemyWin") + " "
						+ Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE"), GameController.screenCenterX,
						GameController.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case S_PLAYER_WIN:
				GameController.fontNormal.drawString(g, Utils.localize("pingPlayerWin") + " "
						+ Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE"), GameController.screenCenterX,
						GameController.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				break;
		}

		// score
		if (lastPlayerGoals != playerGoals) {
			lastPlayerGoals = playerGoals;
			playerGoalTick = 0;
		}
		if (lastEnemyGoals != enemyGoals) {
			lastEnemyGoals = enemyGoals;
			enemyGoalTick = 0;
		}
		// Score sprites are anchored at half the width of animation 0 and the screen's bottom
		// edge; 0 to 3 player goals use animations 1 to 4 and opponent goals 5 to 8.
		int xc = scoreSprite.getWidth(0) >> 1;
		int yc = GameController.screenHeight;
		scoreSprite.draw(g, 0, xc, yc, 0, 0);
		scoreSprite.draw(g, 1 + lastPlayerGoals, xc, yc, playerGoalTick, 0);
		scoreSprite.draw(g, 5 + lastEnemyGoals, xc, yc, enemyGoalTick, 0);
		// Score animations play once and hold on their last frame, bounded by the frame counts of
		// animations 1 and 5.
		if (scoreSprite.getFrameCount(1) - 1 > playerGoalTick) {
			playerGoalTick++;
		}
		if (scoreSprite.getFrameCount(5) - 1 > enemyGoalTick) {
			enemyGoalTick++;
		}

		GameController.markDirty();

	}

	// game mechanics
	private static final int S_START = 0x0;
	private static final int S_WAIT = 0x1;
	private static final int S_PLAYER_GOAL = 0x2;
	private static final int S_ENEMY_GOAL = 0x3;
	private static final int S_PLAYER_WIN = 0x4;
	private static final int S_ENEMY_WIN = 0x5;

	/**
	 * One tick: cheat and menu input first, then the waiting states, then in S_WAIT the ball, the
	 * player's paddle and the opponent in that order.
	 */
	final void update() {
		// handle generic controls
		if (GameCanvas.cheatEnabled) {
			GameCanvas.cheatEnabled = false;
			GameController.nextLevel();
			return;
		}
		if (GameController.inputKeys == 64) {
			// show menu
			GameController.showMessage(Utils.localize("toMenu"), 100);
			return;
		}

		if (state == S_START || state == S_ENEMY_GOAL || state == S_PLAYER_GOAL) {
			if (pauseTimer > 0) {
				pauseTimer--;
				return;
			}
			if (GameCanvas.anyKeyHeld || GameCanvas.pointerDown) {
				paddleAnim = 1;
				paddleFrame = sprites.getFrameCount(1) >> 1;
				state = S_WAIT;
			}
			return;
		} else if (state == S_PLAYER_WIN || state == S_ENEMY_WIN) {
			if (pauseTimer > 0) {
				pauseTimer--;
				return;
			}
			if (GameCanvas.anyKeyHeld || GameCanvas.pointerDown) {
				if (state == S_PLAYER_WIN) {
					GameController.nextLevel();
				} else if (state == S_ENEMY_WIN) {
					enemyGoals = 0;
					playerGoals = 0;
					state = S_START;
				}
			}
			return;
		}

		// Angles are in degrees, with cos driving x and sin driving y; 270 moves the ball toward
		// smaller y, which is toward the opponent.
		ballX += Utils.fixedMultiply(ballSpeed, Utils.cosDegrees(ballAngle));
		ballY += Utils.fixedMultiply(ballSpeed, Utils.sinDegrees(ballAngle));
		// Side walls mirror the angle about the vertical, e.g. 300 becomes -120, normalised below
		// to 240. Top and bottom are open: a goal counts only once the ball is over four paddle
		// heights, 44 units, past the edge.
		if (ballX < 0 || ballX > maxX || ballY < 0 || ballY > maxY) {
			if (ballX < 0) {
				ballX = 0;
				ballAngle = 180 - ballAngle;
			} else if (ballX > maxX) {
				ballX = maxX;
				ballAngle = 180 - ballAngle;
			} else if (ballY < -(paddleHeight << 2)) {
				resetRound();
				state = S_PLAYER_GOAL;
				playerGoals++;
				pauseTimer = 20;
				// The third goal ends the match; giveAward is called for a win without conceding
				// and for a win at slotIndex 9 or above.
				if (playerGoals >= 3) {
					state = S_PLAYER_WIN;
					GameController.playSound("win_ping");
					if (enemyGoals == 0) {
						GameController.giveAward(38);
					}
					if (MiniGamesMenu.slotIndex >= 9) {
						GameController.giveAward(39);
					}
				} else {
					GameController.playSound("goal_1");
				}
			} else if (ballY > maxY + (paddleHeight << 2)) {
				resetRound();
				state = S_ENEMY_GOAL;
				enemyGoals++;
				pauseTimer = 20;
				if (enemyGoals >= 3) {
					state = S_ENEMY_WIN;
					GameController.playSound("x_goal_3");
				} else {
					GameController.playSound("x_goal_1");
				}
			}
			// Keeps the angle within 0 to 359, so the opponent's angle above 180 test means the
			// ball is heading up toward it.
			while (ballAngle < 0) {
				ballAngle += 360;
			}
			while (ballAngle >= 360) {
				ballAngle -= 360;
			}
		}
		boolean accelLeft = false;
		boolean accelRight = false;
		if (GameCanvas.pointerDown) {

			// paddle follows the touch point
			int pX = Utils.fixedMultiply(unitsPerPixelX, Utils.intToFixed(GameCanvas.pointerX - marginX));
			int pY = Utils.fixedMultiply(unitsPerPixelY, Utils.intToFixed(GameCanvas.pointerY - marginY));
			// If this tick's velocity would carry the paddle past the touch point, it snaps there
			// and stops; otherwise a touch in the lower half, y 50 to 100, steers toward it.
			if (paddleVelocity < 0 && paddleX + paddleVelocity < pX || paddleVelocity > 0 && paddleX + paddleVelocity > pX) {
				paddleX = pX;
				paddleVelocity = 0;
			} else if (pX >= 0 && pX <= Utils.intToFixed(100) && pY >= (Utils.intToFixed(100)) >> 1 && pY <= Utils.intToFixed(100)) {
				accelLeft = pX < paddleX;
				accelRight = pX > paddleX;
			}

		}
		// Starting from rest adds two steps of paddleAccel at once; with no input the paddle slows
		// by paddleAccel per tick and stops at 0 without reversing.
		if (GameCanvas.leftHeld || accelLeft) {
			if (paddleVelocity == 0) {
				paddleVelocity -= paddleAccel;
			}
			paddleVelocity -= paddleAccel;
		} else if (GameCanvas.rightHeld || accelRight) {
			if (paddleVelocity == 0) {
				paddleVelocity += paddleAccel;
			}
			paddleVelocity += paddleAccel;
		} else if (paddleVelocity > 0) {
			paddleVelocity -= paddleAccel;
			if (paddleVelocity < 0) {
				paddleVelocity = 0;
			}
		} else if (paddleVelocity < 0) {
			paddleVelocity += paddleAccel;
			if (paddleVelocity > 0) {
				paddleVelocity = 0;
			}
		}
		paddleX += paddleVelocity;
		if (paddleX - halfPaddle < 0) {
			paddleX = halfPaddle;
			paddleVelocity = -(paddleVelocity >> 1);
		}
		if (paddleX + halfPaddle > maxX) {
			paddleX = maxX - halfPaddle;
			paddleVelocity = -(paddleVelocity >> 1);
		}
		if (paddleVelocity < -paddleMaxSpeed) {
			paddleVelocity = -paddleMaxSpeed;
		}
		if (paddleVelocity > paddleMaxSpeed) {
			paddleVelocity = paddleMaxSpeed;
		}

		// The swing plays until paint wraps its frame counter to 0, then the paddle goes idle;
		// otherwise the animation follows whether it moves.
		if (paddleAnim == 1 && paddleFrame == 0) {
			paddleAnim = 3;
			paddleFrame = 0;
		}
		if (paddleAnim != 1) {
			if (paddleAnim != 2 && paddleVelocity != 0) {
				paddleAnim = 2;
				paddleFrame = 0;
			} else if (paddleAnim != 3 && paddleVelocity == 0) {
				paddleAnim = 3;
				paddleFrame = 0;
			}
		}

		// collision detection paddle - ball
		int dX = Math.abs(ballX - paddleX);
		int dY = Math.abs(ballY - paddleTargetY);
		// A return needs the ball above the paddle line, within half a paddle horizontally and one
		// paddle height vertically; once below the line it cannot be returned.
		if (dX < halfPaddle && dY < paddleHeight && ballY < paddleTargetY) {
			// bounce angle depends on where the ball hits the paddle
			int da = Utils.fixedToInt(Utils.fixedDivide(60 * (ballX - paddleX), halfPaddle));
			// da maps the hit offset onto -60 to 60 degrees: a centre hit goes straight up at 270,
			// and a hit a quarter paddle right of centre gives about 30, so 300.
			if (da < -60) {
				da = -60;
			}
			if (da > 60) {
				da = 60;
			}
			ballAngle = 270 + da;
			// Moving the ball one paddle height above the paddle makes dY fail the hit test, so
			// one return is not counted twice.
			ballY = paddleTargetY - paddleHeight;

			GameController.playSound("hit_1");
			ballSpeed += speedIncrement;
			if (ballSpeed > Utils.intToFixed(5)) {
				ballSpeed = Utils.intToFixed(5);
			}
			if (paddleAnim != 1) {
				paddleAnim = 1;
				paddleFrame = sprites.getFrameCount(1) >> 1;
			}
		}
		// Check the next 4 frames
		int dxx = Utils.fixedMultiply(ballSpeed, Utils.cosDegrees(ballAngle)) << 2;
		int dyy = Utils.fixedMultiply(ballSpeed, Utils.sinDegrees(ballAngle)) << 2;
		dX = Math.abs((ballX + dxx) - paddleX);
		dY = Math.abs((ballY + dyy) - paddleTargetY);
		// Projects the ball four ticks ahead, the shift multiplying the step by 4, and starts the
		// swing at frame 2 when it would then be near the paddle.
		if (dX < halfPaddle && dY < halfPaddle && ballY < paddleTargetY) {
			paddleAnim = 1;
			paddleFrame = 2;
		}

		// opponent tries to lock to ball
		if (ballAngle > 180 && enemyX - quarterPaddle > ballX) {
			// The opponent accelerates only while the ball heads up toward it and is over a
			// quarter paddle off centre, with no doubled first step; otherwise it slows to a stop.
			enemyVelocity -= enemyAccel;
		} else if (ballAngle > 180 && enemyX + quarterPaddle < ballX) {
			enemyVelocity += enemyAccel;
		} else if (enemyVelocity > 0) {
			enemyVelocity -= enemyAccel;
			if (enemyVelocity < 0) {
				enemyVelocity = 0;
			}
		} else if (enemyVelocity < 0) {
			enemyVelocity += enemyAccel;
			if (enemyVelocity > 0) {
				enemyVelocity = 0;
			}
		}
		enemyX += enemyVelocity;
		if (enemyX - halfPaddle < 0) {
			enemyX = halfPaddle;
			enemyVelocity = -(enemyVelocity >> 1);
		}
		if (enemyX + halfPaddle > maxX) {
			enemyX = maxX - halfPaddle;
			enemyVelocity = -(enemyVelocity >> 1);
		}
		if (enemyVelocity < -enemyMaxSpeed) {
			enemyVelocity = -enemyMaxSpeed;
		}
		if (enemyVelocity > enemyMaxSpeed) {
			enemyVelocity = enemyMaxSpeed;
		}
		if (enemyAnim == 4 && enemyFrame == 0) {
			enemyAnim = 6;
			enemyFrame = 0;
		}
		if (enemyAnim != 4) {
			if (enemyAnim != 5 && enemyVelocity != 0) {
				enemyAnim = 5;
				enemyFrame = 0;
			} else if (enemyAnim != 6 && enemyVelocity == 0) {
				enemyAnim = 6;
				enemyFrame = 0;
			}
		}

		// collision detection opponent - ball
		dX = Math.abs(ballX - enemyX);
		dY = Math.abs(ballY - enemyY);
		// The opponent's test uses half a paddle on both axes and, unlike the player's, ignores
		// which side of the paddle the ball is on.
		if (dX < halfPaddle && dY < halfPaddle) {
			// bounce angle depends on where the ball hits the opponent
			int da = Utils.fixedToInt(Utils.fixedDivide(60 * (ballX - enemyX), halfPaddle));
			// Angle 90 minus da sends the ball down, mirrored so a hit right of centre still goes
			// right: da 30 gives 60.
			if (da < -60) {
				da = -60;
			}
			if (da > 60) {
				da = 60;
			}
			ballAngle = 90 - da;
			ballY = enemyY + halfPaddle;
			GameController.playSound("hit_1");
			if (enemyAnim != 4) {
				enemyAnim = 4;
				enemyFrame = sprites.getFrameCount(4) >> 1;
			}
		}
		// Check the next 4 frames
		dxx = Utils.fixedMultiply(ballSpeed, Utils.cosDegrees(ballAngle)) << 2;
		dyy = Utils.fixedMultiply(ballSpeed, Utils.sinDegrees(ballAngle)) << 2;
		dX = Math.abs((ballX + dxx) - enemyX);
		dY = Math.abs((ballY + dyy) - enemyY);
		if (dX < halfPaddle && dY < halfPaddle) {
			enemyAnim = 4;
			enemyFrame = 2;
		}

	}
}
