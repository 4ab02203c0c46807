/*
 * Shows six mini-game cards in a horizontal carousel, lets the player pick one and a level, then
 * switches the game to that mini-game's controller state. update moves through the states: 0
 * browses with drag, fling and arrow keys; 1 spreads the neighbouring cards apart for ten frames;
 * 2 is a level slider; 3 launches. paintMenu draws the current state and also turns taps into
 * selection changes. Unlock bits come from keysPressed | keyMask, and locked games are drawn with
 * tinted sheets. Scroll position, selection and slotIndex are static, so they persist across menu
 * instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class MiniGamesMenu {

	private int itemWidth;
	private int itemHeight;
	private int gap;
	private Sprite heroBackSprite;
	private Sprite selBackSprite;
	private Sprite emoSprite;
	/** emo sheet tinted with ColorFilter.selectTint, drawn for locked games */
	private Sprite emoSelSprite;
	private Sprite gamesSprite;
	/** mini_games sheet tinted with ColorFilter.selectTint, drawn for locked games */
	private Sprite gamesSelSprite;
	private int[] itemX;
	private int itemY;
	/** scroll position (px) */
	private static int scrollX;
	/**
	 * Position the scroll eases toward, or -1 when no key-driven scroll is running.
	 */
	private static int scrollTarget;
	private int maxScroll;
	/**
	 * Last drag delta, reused as the fling speed after release and decayed by 30 per update.
	 */
	private int scrollVelocity;
	private String[] labels;
	private static int selection;
	/**
	 * Frames since entering state 1, counted up to 10. paintMenu pushes the cards apart by gap
	 * times this value.
	 */
	private int idleTimer;
	/**
	 * Highest level index on the slider, so positions run from 0 to slotCount (ten positions with
	 * 9).
	 */
	private int slotCount = 9;
	static int keysPressed;
	static int keyMask = 0;
	/**
	 * Bit i set means game i is drawn and played as unlocked.
	 */
	private int unlocked;
	/**
	 * Second emo frame drawn for each game, on top of frame 0.
	 */
	private byte[] emoFrames = {3, 3, 3, 3, 5, 3};

	static int slotIndex;
	static int entryMode;
	private int state = 0;

	/** collects the letters of "vmriqp"; once all six are set, award 19 is given */
	static void markKeyPressed(char key) {
		// A char outside the string gives -1, and 1 << -1 sets bit 31, which the test against 63
		// ignores. Once all six bits are set, every later call calls giveAward(19) again.
		final int idx = "vmriqp".indexOf(key);
		final int bitMask = 1 << idx;
		if (((keysPressed |= bitMask) & 63) == 63) {
			GameController.giveAward(19);
		}
	}

	final void initMenu() {
		// Read once here, so letters collected later take effect at the next initMenu.
		this.unlocked = keysPressed | keyMask;
		final String[] minigamesMenu = Utils.localizedLines("minigamesMenu");
		this.labels = new String[minigamesMenu.length];
		// Card order differs from the order of the localized lines; only six labels are filled.
		labels[0] = minigamesMenu[3];
		labels[1] = minigamesMenu[0];
		labels[2] = minigamesMenu[1];
		labels[3] = minigamesMenu[4];
		labels[4] = minigamesMenu[6];
		labels[5] = minigamesMenu[2];

		// Layout scales by whichever axis is tighter against the 1280 by 800 design. For 480 by
		// 320, scaleX 37 is below scaleY 40, so 480 and 1280 are used. That gives cards of 150 by
		// 225, gap 10, itemX 5, 165, 325 and so on, and maxScroll 480.
		final int scaleX = 100 * GameController.screenWidth / 1280;
		final int scaleY = 100 * GameController.screenHeight / 800;
		final int screenSide = scaleX < scaleY ? GameController.screenWidth : GameController.screenHeight;
		final int designSide = scaleX < scaleY ? 1280 : 800;
		final String suffix = GameController.resolutionSuffix();
		final String emoSheetPath = new StringBuffer().append("/emo").append(suffix.substring(2)).toString();
		heroBackSprite = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/mini_back_hero").toString());
		selBackSprite = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/mini_back_sel").toString());
		gamesSprite = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/mini_games").toString());
		gamesSelSprite = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/mini_games").toString(), ColorFilter.selectTint, true, 0, 0, false);
		emoSprite = Sprite.load(new StringBuffer().append(emoSheetPath).append("/emo").toString(), false);
		emoSelSprite = Sprite.load(new StringBuffer().append(emoSheetPath).append("/emo").toString(), ColorFilter.selectTint, false, 0, 0, false);
		// The plain emo sheet is marked only for unlocked games, with frames 0 and emoFrames[i].
		// The tinted sheet is marked for the locked ones. This matches what paintMenu draws from
		// each sheet.
		for (int i = 0; i < 6; i++) {
			if ((this.unlocked >> i & 1) != 0) {
				emoSprite.markUsed(i, 0, 1);
				final byte frame = this.emoFrames[i];
				emoSprite.markUsed(i, frame, frame + 1);
			}
		}
		emoSprite.loadSprites(true, 0, 0, false, 0);

		for (int i = 0; i < 6; i++) {
			if ((this.unlocked >> i & 1) == 0) {
				emoSelSprite.markUsed(i, 0, 1);
				final byte frame = this.emoFrames[i];
				emoSelSprite.markUsed(i, frame, frame + 1);
			}
		}
		emoSelSprite.loadSprites(true, 0, 0, false, 0);
		// For 480 by 320 this is 56 * 1440 / 5120 = 15.
		emoOffsetX = 56 * (screenSide * 3) / (designSide << 2);
		emoOffsetY = heroBackSprite.getHeight(9);
		itemWidth = 400 * screenSide / designSide;
		itemHeight = 600 * screenSide / designSide;
		itemX = new int[6];
		itemY = GameController.screenHeight - itemHeight >> 1;
		gap = (GameController.screenWidth - itemWidth * 3) / 3;
		int i = 0;
		while (i < 6) {
			itemX[i] = (gap >> 1) + (gap + itemWidth) * i;
			i++;
		}
		// Three steps past the start let the last three cards fill the view.
		maxScroll = (itemWidth + gap) * 3;
		// Resets idleTimer and enters browsing.
		setState(0);
	}

	final void paintMenu(Graphics g) {
		GameController.drawBackground(g);
		GameController.drawSnow(g);
		final Graphics g2 = g;
		final MiniGamesMenu minigamesMenu = this;

		for (int index = 0; index < 6; index++) {
			// In states 1 to 3, cards left of the selection slide left and cards right of it slide
			// right, by one gap per idle frame, up to ten gaps.
			int offset = -MiniGamesMenu.scrollX;
			if (minigamesMenu.state != 0) {
				if (index < MiniGamesMenu.selection) {
					offset = offset + -minigamesMenu.gap * minigamesMenu.idleTimer;
				}

				if (index > MiniGamesMenu.selection) {
					offset = offset + minigamesMenu.gap * minigamesMenu.idleTimer;
				}
			}

			// Cards entirely off-screen are skipped; the translate is undone after each drawn
			// card.
			if (offset + minigamesMenu.itemX[index] + minigamesMenu.itemWidth < 0 || offset + minigamesMenu.itemX[index] > GameController.screenWidth) {
				continue;
			}

			g2.translate(offset, 0);
			Sprite back = minigamesMenu.heroBackSprite;
			if (MiniGamesMenu.selection == index) {
				back = minigamesMenu.selBackSprite;
			}
			GameController.drawFrame(g2, minigamesMenu.itemX[index], minigamesMenu.itemY, minigamesMenu.itemWidth, minigamesMenu.itemHeight, back, 0, false, false);

			Sprite emo = minigamesMenu.emoSprite;

			if ((minigamesMenu.unlocked >> index & 1) == 0) {
				emo = minigamesMenu.emoSelSprite;
			}

			// Frame 0 and then the game's emo frame are drawn at the same spot, both taken from
			// the plain or the tinted sheet.
			emo.draw(g2, index, minigamesMenu.itemX[index] + (minigamesMenu.itemWidth >> 1) - minigamesMenu.emoOffsetX, minigamesMenu.itemY + minigamesMenu.itemHeight - minigamesMenu.emoOffsetY, 0, 32);
			emo.draw(g2, index, minigamesMenu.itemX[index] + (minigamesMenu.itemWidth >> 1) - minigamesMenu.emoOffsetX, minigamesMenu.itemY + minigamesMenu.itemHeight - minigamesMenu.emoOffsetY, minigamesMenu.emoFrames[index], 32);

			final int fw = minigamesMenu.gamesSprite.getWidth(6) >> 1;
			final int fh = minigamesMenu.gamesSprite.getHeight(6) >> 1;
			Sprite games = minigamesMenu.gamesSprite;
			if ((minigamesMenu.unlocked >> index & 1) == 0) {
				games = minigamesMenu.gamesSelSprite;
			}
			games.draw(g2, 6, minigamesMenu.itemX[index] + minigamesMenu.itemWidth + minigamesMenu.emoOffsetY, minigamesMenu.itemY + minigamesMenu.itemHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
			games.draw(g2, index, minigamesMenu.itemX[index] + minigamesMenu.itemWidth - fw + minigamesMenu.emoOffsetY, minigamesMenu.itemY + minigamesMenu.itemHeight - fh, 0, Graphics.HCENTER | Graphics.VCENTER);

			g2.translate(-offset, 0);
		}

		final int doubleLeft = minigamesMenu.gamesSprite.getWidth(7) << 1;
		final int middleWidth;
		// The header of frames 7, 8 and 9 is centred as if frame 9 were as wide as frame 7.
		final int headerX = GameController.screenWidth - (doubleLeft + (middleWidth = minigamesMenu.gamesSprite.getWidth(8))) >> 1;
		minigamesMenu.gamesSprite.draw(g2, 7, headerX, 0, 0, 0);
		int partX = headerX + minigamesMenu.gamesSprite.getWidth(7);
		minigamesMenu.gamesSprite.draw(g2, 8, partX, 0, 0, 0);
		partX += minigamesMenu.gamesSprite.getWidth(8);
		minigamesMenu.gamesSprite.draw(g2, 9, partX, 0, 0, 0);

		GameController.fontNormal.drawString(g2, minigamesMenu.labels[MiniGamesMenu.selection], GameController.screenCenterX, GameController.screenWidth == 480 ? -5 : 0, Graphics.HCENTER);

		// Level slider overlay: a title frame with the level number, bar frames 10 to 12, and knob
		// 13 placed at slotIndex / slotCount of the bar width.
		if (state == 2) {
			GameController.commonSprites.drawTiled(g2, 0, 0, 0, GameController.screenWidth, GameController.screenHeight, 0);
			final int barWidth = gamesSprite.getWidth(11);
			final int barX = GameController.screenWidth - barWidth >> 1;
			final int barY = 3 * GameController.screenHeight >> 2;
			final int barHeight = gamesSprite.getHeight(11);
			final int stepWidth;
			final int halfStep = (stepWidth = barWidth / slotCount) >> 1;
			final int titleHalf = gamesSprite.getHeight(14) >> 1;
			gamesSprite.draw(g2, 14, GameController.screenCenterX, barY - titleHalf, 0, 0);
			GameController.fontScore.drawString(g2, String.valueOf(MiniGamesMenu.slotIndex + 1), GameController.screenCenterX, barY - titleHalf, Graphics.HCENTER | Graphics.VCENTER);
			gamesSprite.draw(g2, 10, barX, barY, 0, Graphics.RIGHT);
			gamesSprite.draw(g2, 11, barX, barY, 0, 0);
			gamesSprite.draw(g2, 12, barX + barWidth, barY, 0, 0);
			final int knobX = barX + MiniGamesMenu.slotIndex * barWidth / slotCount;
			gamesSprite.draw(g2, 13, knobX, barY, 0, Graphics.HCENTER);
			final int hitX = GameController.screenWidth - barWidth >> 1;

			if (GameCanvas.pointerDown || GameController.clickReady) {
				g2.setColor(16711680);
				// Ten hit boxes, each one step wide and centred on a knob position, let a press or
				// tap pick a level directly. With barWidth 270 each step is 30, and slot 3 covers
				// barX + 75 to barX + 105.
				for (int slot = 0; slot < 10; slot++) {
					if (Sprite.isInside(GameCanvas.pointerX, GameCanvas.pointerY, hitX + stepWidth * slot - halfStep, barY, stepWidth, barHeight, 0)) {
						MiniGamesMenu.slotIndex = slot;
						break;
					}
				}
			}
		}

		final int step = itemWidth + gap;
		if (GameController.clickReady && state == 0 && GameCanvas.pointerY >= itemY && GameCanvas.pointerY < itemY + itemHeight) {
			// The tapped card is (pointerX + scrollX) / step, clamped to 0..5. With step 160 and
			// scrollX 160, a tap at x 100 gives 260 / 160 = 1. Tapping the already selected card
			// sets pendingInput to 16, the value update treats as select.
			final int hit = Utils.clamp((GameCanvas.pointerX + MiniGamesMenu.scrollX) / step, 0, 5);
			if (MiniGamesMenu.selection == hit) {
				GameController.pendingInput = 16;
			}

			MiniGamesMenu.selection = hit;
		}

		GameController.drawButtons(g2, 0, 2);
		GameController.markDirty();

	}

	final int update() {

		final MiniGamesMenu minigamesMenu = this;
		if (minigamesMenu.state == 0) {
			final int step = itemWidth + minigamesMenu.gap;
			// While pressed, the drag delta moves the strip directly and is kept as velocity.
			// dragX is zeroed so each delta is applied only once.
			if (GameCanvas.pointerDown) {
				minigamesMenu.scrollVelocity = GameCanvas.dragX;
				MiniGamesMenu.scrollX = MiniGamesMenu.scrollX - GameCanvas.dragX;
				GameCanvas.dragX = 0;
			} else {
				if (minigamesMenu.scrollVelocity != 0) {
					MiniGamesMenu.scrollX -= minigamesMenu.scrollVelocity;
				}

				// Past either end the overshoot halves on every update, pulling the strip back.
				// Velocity decays faster there because moveToward also runs again below.
				if (MiniGamesMenu.scrollX < 0) {
					MiniGamesMenu.scrollX /= 2;
					minigamesMenu.scrollVelocity = Utils.moveToward(scrollVelocity, 0, 30);
				} else if (MiniGamesMenu.scrollX > minigamesMenu.maxScroll) {
					MiniGamesMenu.scrollX = minigamesMenu.maxScroll + (MiniGamesMenu.scrollX - minigamesMenu.maxScroll >> 1);
					minigamesMenu.scrollVelocity = Utils.moveToward(scrollVelocity, 0, 30);
				}
			}

			minigamesMenu.scrollVelocity = Utils.moveToward(scrollVelocity, 0, 30);

			if (GameController.inputKeys == 4 && MiniGamesMenu.selection > 0) {
				MiniGamesMenu.selection--;
			}

			if (GameController.inputKeys == 8 && MiniGamesMenu.selection < 5) {
				MiniGamesMenu.selection++;
			}

			// Keeps the selected card among the three visible slots: the view scrolls left so the
			// card's edge starts the view, or right so the card becomes the third. Selecting card
			// 4 at scrollX 0 gives a target of 645 - 5 - 320 = 320.
			if (GameController.inputKeys == 4 || GameController.inputKeys == 8) {
				if (MiniGamesMenu.scrollX > itemX[MiniGamesMenu.selection] - (gap >> 1)) {
					MiniGamesMenu.scrollTarget = itemX[MiniGamesMenu.selection] - (gap >> 1);
				}

				if (MiniGamesMenu.scrollX < itemX[MiniGamesMenu.selection] - (gap >> 1) - (step << 1)) {
					MiniGamesMenu.scrollTarget = itemX[MiniGamesMenu.selection] - (gap >> 1) - (step << 1);
				}
			}

			if (GameController.inputKeys == 16 || GameController.inputKeys == 32) {
				"vmriqp".charAt(MiniGamesMenu.selection);
				// An unlocked game is scrolled to the middle slot and the menu enters state 1. A
				// locked game opens state 28 only when payment and option 0 are available.
				if ((unlocked >> MiniGamesMenu.selection & 1) != 0) {
					MiniGamesMenu.scrollTarget = itemX[MiniGamesMenu.selection] - (gap >> 1) - (minigamesMenu.itemWidth + minigamesMenu.gap);
					minigamesMenu.setState(1);
				} else if (RaceGame.isPaymentAvailable() && RaceGame.isPaymentOptionAvailable(0)) {
					GameController.setState(28);
				}
			}

			if (GameController.inputKeys == 64) {
				GameController.setState(1);
			}
		}

		// The ease ends, with the target reset to -1, once scrollX lands exactly on it.
		if (MiniGamesMenu.scrollTarget != -1) {
			if (MiniGamesMenu.scrollTarget != MiniGamesMenu.scrollX) {
				final int diff = MiniGamesMenu.scrollTarget - MiniGamesMenu.scrollX;
				final int dir = diff < 0 ? -1 : 1;
				int speed = diff / 3;
				if (speed == 0) {
					speed = dir;
				}
				MiniGamesMenu.scrollX += speed; // a third of the remaining distance, at least 1px
			} else {
				MiniGamesMenu.scrollTarget = -1;
			}
		}

		if (minigamesMenu.state == 2) {
			// The level moves by one per key and is clamped to 0..slotCount.
			if (GameController.inputKeys == 4 && --MiniGamesMenu.slotIndex < 0) {
				MiniGamesMenu.slotIndex = 0;
			}

			if (GameController.inputKeys == 8 && ++MiniGamesMenu.slotIndex > minigamesMenu.slotCount) {
				MiniGamesMenu.slotIndex = minigamesMenu.slotCount;
			}

			if (GameController.inputKeys == 64) {
				minigamesMenu.setState(0);
			}

			// Fire launches the chosen game through setState(3).
			if (GameController.inputKeys == 32) {
				if (minigamesMenu.state == 2) {
					minigamesMenu.setState(3);
				} else if (minigamesMenu.state == 0) {
					minigamesMenu.setState(1);
				}
			}
		}

		// After ten frames in state 1, the slider opens through setState(2).
		if (minigamesMenu.state != 0) {
			if (minigamesMenu.idleTimer < 10) {
				minigamesMenu.idleTimer++;
			} else if (minigamesMenu.state != 2) {
				minigamesMenu.setState(2);
			}
		}

		// Returns -1 on every path.
		return -1;
	}

	/**
	 * States 0 and 1 restart idleTimer. State 2 opens the slider with slotCount 9 for every game
	 * except 4; game 4 skips the slider, records state 3 and goes to controller state 21. State 3
	 * maps the selection to a controller state (0 to 6, 1 to 3, 2 to 4, 3 to 7, 5 to 5) and leaves
	 * this.state unchanged.
	 */
	private void setState(int s) {
		switch (s) {
			case 0:
			case 1:
				idleTimer = 0;
				break;
			case 2:
				switch (MiniGamesMenu.selection) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
						slotCount = 9;
						this.state = s;
						return;
					case 4:
						this.state = 3;
						GameController.setState(21);
						return;
					default:
						setState(3);
						return;
				}

			case 3:
				switch (MiniGamesMenu.selection) {
					case 0:
						GameController.setState(6);
						return;
					case 1:
						GameController.setState(3);
						return;
					case 2:
						GameController.setState(4);
						return;
					case 3:
						GameController.setState(7);
						return;
					case 4:
						return;
					case 5:
						GameController.setState(5);
						break;
				}

				return;
			default:
				break;
		}

		state = s;
	}

/** offsets of the emo image on a card; emoOffsetY also shifts the game badges right */
private int emoOffsetX;
	private int emoOffsetY;
}
