/*
 * Runs a two-page shop of 21 items. loadResources reads the layouts and item records. paint draws
 * the item panels and picks up taps, and update turns the queued input codes into a selection, a
 * purchase or a payment. The two cooperate through fields: drawItem sets selectedItem and
 * needsRefresh or queues input 16, and update then builds the hint popup or the buy dialog. The
 * static screenState selects the mode for both: 0 browsing, 1 confirming a purchase, 3 buying
 * balance, 4 sending a payment, 5 balance too low. loadResources must run before the first paint
 * or update, since both read the layouts and tables it fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen
{
	private Sprite shopLayout;

	private Sprite shopDescLayout;

	private Sprite freeLayout;

	/**
	 * A 1-based choice from the free menu, used both as the payment option number and as
	 * vitaminNames index plus one. It is static, so it outlives this instance, and it is set back
	 * to 1 after every payment attempt.
	 */
	private static int pendingFreeBonus = 1;

	/**
	 * Set by loadResources when payment option 2 is available; no shown code sets it back to
	 * false, so it stays on for later instances.
	 */
	private static boolean freeBonusUnlocked = false;

	/**
	 * While true, drawDialog skips the framed dialog, paint draws the free menu, and a second tap
	 * on an item queues nothing.
	 */
	private boolean freeMenuOpen = false;

	private String[] multiplierLabels = { "x5", "x10", "x30" };

	/**
	 * 21 records of 6 bytes each, read through getItemValue.
	 */
	private byte[] itemData;

	private String[] itemPrices;

	private byte[] itemTypes;

	/**
	 * One highlight image per item index, drawn behind the item while it is selected.
	 */
	private PaddedSprite[] itemImages;

	/**
	 * Hint popup for selectedItem; update rebuilds it when needsRefresh is set, and paint drops it
	 * whenever no item is selected.
	 */
	private MenuView popup;

	private MenuView dialog;

	/**
	 * Static, so the mode persists across instances and is shared by paint, update and drawDialog.
	 */
	private static int screenState;

	/**
	 * One-shot flag: update sets it after a paid top-up, and the next paint clears it and starts
	 * the effect over the balance.
	 */
	private static boolean showEffect;

	/**
	 * Index of the item just bought; drawItem plays the star effect on it once and resets it to
	 * -1.
	 */
	private int effectItem = -1;

	/**
	 * Reset to 0 at the start of each paint; each drawItem call takes the next index, so the order
	 * of calls in paint fixes which item each panel slot shows.
	 */
	private int drawIndex;

	private int selectedItem;

	private boolean needsRefresh;

	private int scrollOffset;

	/**
	 * 0 means idle; any positive value is the current frame of the bonus button's press animation,
	 * which update advances.
	 */
	private int clickCount;

	/**
	 * Negative values count up as a pause; from 0 upward it is the frame of the frame-19 overlay
	 * on the bonus button.
	 */
	private int idleTimer;

	private int page;

	/**
	 * The array length sets how many options the free menu stacks.
	 */
	private static String[] freeMultiplierLabels = { " x 100", " x 300", " x 1000" };

	/**
	 * Each line is parsed as an amount by update, at index pendingFreeBonus - 1.
	 */
	private static String[] vitaminNames = Utils.localizedLines("VNumber");

	final void loadResources()
	{
		int index;
		this.shopLayout = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/shop").toString());
		this.shopDescLayout = Sprite.load(new StringBuffer().append(GameController.resolutionSuffix()).append("/shopdesc").toString());
		// Screens at least 500 wide load the free-menu layout with default arguments; smaller
		// screens pass extra loading arguments.
		if(GameController.screenWidth >= 500)
		{
			this.freeLayout = Sprite.load("/shopfree");
		}
		else
		{
			this.freeLayout = Sprite.load("/shopfree", 1, 2, true);
		}

		this.loadItemData();
		this.selectedItem = -1;
		this.clickCount = 0;
		// Starting at -20 gives update 20 calls before the idle overlay first plays.
		this.idleTimer = -20;
		this.page = 0;
		// The first paint starts from this offset, and paint then slides it toward the page
		// target.
		this.scrollOffset = this.shopLayout.getWidth(14) + this.shopLayout.getWidth(0);
		PaddedSprite sharedImage = new PaddedSprite(this.shopLayout.getFrameImage(47, 0), 16777215);
		// 21 slots, one per item index 0..20.
		this.itemImages = new PaddedSprite[8 + 12 + 1];
		int slot = 0;

		// Indices 0-11 all share the highlight built from frame 47.
		for(index = 0; index < 3 * 4; ++index)
		{
			this.itemImages[slot++] = sharedImage;
		}

		// Indices 12-16 get their own images; frameForIndex maps slot 12 to 4, so these use frames
		// 51-55.
		for(index = 0; index < 2 + 3; ++index)
		{
			this.itemImages[slot] = new PaddedSprite(this.shopLayout.getFrameImage(47 + frameForIndex(slot), 0), 16777215);
			++slot;
		}

		// Slot 17 maps to frame 56, and that one image is shared by indices 17-20.
		PaddedSprite lastImage = new PaddedSprite(this.shopLayout.getFrameImage(47 + frameForIndex(slot), 0), 16777215);

		for(index = 0; index < 4; ++index)
		{
			this.itemImages[slot++] = lastImage;
		}

		this.selectedItem = -1;
		this.needsRefresh = true;
		if(RaceGame.isPaymentAvailable() && RaceGame.isPaymentOptionAvailable(2))
		{
			freeBonusUnlocked = true;
		}
	}

	private void loadItemData()
	{
		if(GameController.altItems)
		{
			this.itemData = Utils.readResource("/items");
		}
		else
		{
			this.itemData = Utils.readResource("/items1");
		}

		this.itemPrices = new String[3 * 7];
		this.itemTypes = new byte[3 * 7];
		int offset = 0;

		// each record is 6 bytes: four hint amounts, the item type and the price
		for(int item = 0; item < 3 * 7; ++item)
		{
			this.itemTypes[item] = this.itemData[offset + 4];
			this.itemPrices[item] = Integer.toString(this.itemData[offset + 5] & 255);
			offset += 6;
		}

		// The price byte holds at most 255, so item 16's larger price is set here, depending on
		// the same altItems switch.
		if(GameController.altItems)
		{
			this.itemPrices[16] = "480";
		}
		else
		{
			this.itemPrices[16] = "600";
		}

	}

	/**
	 * Returns field 0-3 (hint amounts), 4 (type) or 5 (price) of an item as an unsigned value
	 * 0-255.
	 */
	private int getItemValue(int item, int field)
	{
		return this.itemData[item * 6 + field] & 255;
	}

	/**
	 * Builds leadingSlots + 4 + trailingSlots rows. Each nonzero hint amount fills row
	 * leadingSlots + n as "amount hintN", e.g. amounts 3,0,1,0 give lines at rows 0 and 2 when
	 * leadingSlots is 0. Callers fill the leading rows themselves.
	 */
	private MenuView createHintDialog(int item, int leadingSlots, int trailingSlots)
	{
		MenuItem[] items = new MenuItem[leadingSlots + 4 + trailingSlots];
		MenuItem blank;
		// One shared blank row with zero height and spacing fills every unused slot, so zero
		// amounts and trailing slots take no room.
		blank = new MenuItem(null, 0, GameController.fontTitle, "", 0);
		blank.spacing = 0;
		blank.height = 0;

		int index;
		for(index = 0; index < items.length; ++index)
		{
			items[index] = blank;
		}

		int amount;
		String text;
		for(index = 0; index < 4; ++index)
		{
			if((amount = this.getItemValue(item, index)) != 0)
			{
				text = new StringBuffer().append(amount).append(" ").append(Utils.localize(new StringBuffer().append("hint").append(index + 1).toString())).toString();
				items[leadingSlots + index] = new MenuItem(null, 0, GameController.fontTitle, text, 0);
				items[leadingSlots + index].spacing = 0;
			}
		}

		return new MenuView(items);
	}

	final void paint(Graphics graphics)
	{
		GameController.drawBackground(graphics);
		// Once screenState is nonzero, the modal dialog owns input.
		boolean dialogOpen = screenState != 0;
		if(!dialogOpen)
		{
			// Run before any item is drawn so the arrows and bonus button get first claim on a
			// tap; each clears clickReady when it takes it. They are drawn again at the end so
			// they appear on top.
			this.drawPageToggle(null);
			this.drawBonusButton(null);
		}

		this.drawIndex = 0;

		boolean savedClick = GameController.clickReady;

		// Clearing clickReady stops taps from reaching items under an open dialog; the saved value
		// is put back after the grid.
		if(dialogOpen)
		{
			GameController.clickReady = false;
		}

		// Sprite.margin is static; it is set for the grid draws only and reset to 0 after them.
		Sprite.margin = this.shopLayout.getWidth(47) >> 3;
		int targetX = 0;
		// Every x below is relative to scrollOffset, so changing that one value slides both pages
		// together. Each column is centered vertically: screenHeight 320 and a section height of
		// 280 give y = 20.
		int firstX = this.scrollOffset + this.shopLayout.getWidth(14);

		// first page: multiplier boosters
		int y = GameController.screenHeight - this.getSectionHeight(1) >> 1;
		int halfWidth = this.shopLayout.getWidth(8);
		this.shopLayout.draw(graphics, 0, firstX, y, 0, 0);
		this.shopLayout.draw(graphics, 1, firstX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(0);
		this.shopLayout.draw(graphics, 2, firstX, y, 0, 0);
		this.shopLayout.draw(graphics, 3, firstX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(0);

		// Each of the three rows shows its multiplier label at both ends and four items.
		for(int row = 0; row < 3; ++row)
		{
			this.shopLayout.draw(graphics, 14, firstX, y, row, 0);
			this.shopLayout.draw(graphics, 15, firstX + halfWidth + halfWidth, y, row, 0);
			short[] leftPoints = this.shopLayout.getPointData(14, 0);
			GameController.fontTitle.drawString(graphics, this.multiplierLabels[row], firstX + leftPoints[0], y + leftPoints[1], 3);
			short[] rightPoints = this.shopLayout.getPointData(15, 0);
			GameController.fontTitle.drawString(graphics, this.multiplierLabels[row], firstX + halfWidth + halfWidth + rightPoints[0], y + rightPoints[1], 3);
			this.shopLayout.draw(graphics, 8, firstX, y, 0, 0);
			this.shopLayout.draw(graphics, 9, firstX + halfWidth, y, 0, 0);
			int itemRowY = y + this.shopLayout.getHeight(8);
			this.shopLayout.draw(graphics, 10, firstX, itemRowY, row, 0);
			this.shopLayout.draw(graphics, 11, firstX + halfWidth, itemRowY, row, 0);
			y = itemRowY + this.shopLayout.getHeight(10);
			if(row != 2)
			{
				this.shopLayout.draw(graphics, 12, firstX, y, 0, 0);
				this.shopLayout.draw(graphics, 13, firstX + halfWidth, y, 0, 0);
			}

			short[] itemPoints = this.shopLayout.getPointData(10, 0);
			// The last two items mirror the first two about the column center, using the same
			// point offsets subtracted from the right edge.
			this.drawItem(graphics, firstX + itemPoints[0], itemRowY + itemPoints[1]);
			this.drawItem(graphics, firstX + itemPoints[2], itemRowY + itemPoints[3]);
			this.drawItem(graphics, firstX + halfWidth + halfWidth - itemPoints[2], itemRowY + itemPoints[3]);
			this.drawItem(graphics, firstX + halfWidth + halfWidth - itemPoints[0], itemRowY + itemPoints[1]);
			if(row != 2)
			{
				y += this.shopLayout.getHeight(12);
			}
		}

		this.shopLayout.draw(graphics, 4, firstX, y, 0, 0);
		this.shopLayout.draw(graphics, 5, firstX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(4);

		for(int row = 0; row < 5; ++row)
		{
			this.shopLayout.draw(graphics, 6, firstX, y, 0, 0);
			this.shopLayout.draw(graphics, 7, firstX + halfWidth, y, 0, 0);
			y += this.shopLayout.getHeight(6);
		}

		int firstPageX = firstX + this.shopLayout.getWidth(0);
		// The target is firstPageX minus scrollOffset, which does not depend on scrollOffset, so
		// update-by-update stepping settles with firstPageX at screenCenterX.
		if(this.page == 0)
		{
			targetX = firstPageX - this.scrollOffset;
		}

		int secondX = firstPageX + this.shopLayout.getWidth(0) + this.shopLayout.getWidth(14);
		// The extra 200 pixels separate the second page from the first while the strip slides.
		secondX += 200;

		// second page, first column
		y = GameController.screenHeight - this.getSectionHeight(2) >> 1;
		halfWidth = this.shopLayout.getWidth(20);
		this.shopLayout.draw(graphics, 20, secondX, y, 0, 0);
		this.shopLayout.draw(graphics, 21, secondX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(20);

		for(int row = 0; row < 2; ++row)
		{
			this.shopLayout.draw(graphics, 22, secondX, y, 0, 0);
			this.shopLayout.draw(graphics, 23, secondX + halfWidth, y, 0, 0);
			short[] itemPoints = this.shopLayout.getPointData(22, 0);
			this.drawItem(graphics, secondX + itemPoints[0], y + itemPoints[1]);
			this.drawItem(graphics, secondX + halfWidth + halfWidth - itemPoints[0], y + itemPoints[1]);
			y += this.shopLayout.getHeight(22);
		}

		this.shopLayout.draw(graphics, 24, secondX + halfWidth, y, 0, 8);
		this.shopLayout.draw(graphics, 25, secondX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(24);

		for(int row = 0; row < 6; ++row)
		{
			this.shopLayout.draw(graphics, 26, secondX + halfWidth, y, 0, 8);
			this.shopLayout.draw(graphics, 27, secondX + halfWidth, y, 0, 0);
			y += this.shopLayout.getHeight(26);
		}

		int thirdX = secondX + this.shopLayout.getWidth(28) + this.shopLayout.getWidth(28);
		// On page 1, the point thirdX settles at screen center instead.
		if(this.page == 1)
		{
			targetX = thirdX - this.scrollOffset;
		}

		// second page, second column
		y = GameController.screenHeight - this.getSectionHeight(3) >> 1;
		halfWidth = this.shopLayout.getWidth(28);
		this.shopLayout.draw(graphics, 28, thirdX, y, 0, 0);
		this.shopLayout.draw(graphics, 29, thirdX + halfWidth, y, 0, 0);
		short[] headerPoints = this.shopLayout.getPointData(28, 0);
		// The header item drawn here is index 16, the one with the overridden price.
		this.drawItem(graphics, thirdX + headerPoints[0], y + headerPoints[1]);
		y += this.shopLayout.getHeight(28);

		for(int row = 0; row < 2; ++row)
		{
			this.shopLayout.draw(graphics, 30, thirdX, y, 0, 0);
			this.shopLayout.draw(graphics, 31, thirdX + halfWidth, y, 0, 0);
			short[] itemPoints = this.shopLayout.getPointData(30, 0);
			this.drawItem(graphics, thirdX + itemPoints[0], y + itemPoints[1]);
			this.drawItem(graphics, thirdX + halfWidth + halfWidth - itemPoints[0], y + itemPoints[1]);
			y += this.shopLayout.getHeight(30);
		}

		this.shopLayout.draw(graphics, 32, thirdX + halfWidth, y, 0, 8);
		this.shopLayout.draw(graphics, 33, thirdX + halfWidth, y, 0, 0);
		y += this.shopLayout.getHeight(32);

		for(int row = 0; row < 6; ++row)
		{
			this.shopLayout.draw(graphics, 34, thirdX + halfWidth, y, 0, 8);
			this.shopLayout.draw(graphics, 35, thirdX + halfWidth, y, 0, 0);
			y += this.shopLayout.getHeight(34);
		}

		Sprite.margin = 0;
		// A tap still unclaimed after every item was tested landed on empty space, so it clears
		// the selection.
		if(GameController.clickReady)
		{
			this.selectedItem = -1;
			this.popup = null;
		}

		if(dialogOpen)
		{
			GameController.clickReady = savedClick;
		}

		int oldOffset = this.scrollOffset;
		// Moves scrollOffset toward its target with a step argument of 30, and requests a repaint
		// while it still changes.
		this.scrollOffset = Utils.moveToward(this.scrollOffset, GameController.screenCenterX - targetX, 30);
		if(this.scrollOffset != oldOffset)
		{
			GameController.markDirty();
		}

		// The shown balance is the sum of coins and version; a purchase spends from both.
		String balance = Integer.toString(RaceGame.instance.coins + RaceGame.instance.version);
		int iconGap = this.shopLayout.getWidth(46) >> 2;
		int textWidth = GameController.fontNormal.measure(balance);
		// The panel is never narrower than "000" plus the end caps and coin icon, so small
		// balances do not shrink it.
		int panelWidth = Math.max(textWidth, GameController.fontNormal.measure("000")) + ((this.shopLayout.getWidth(43) + iconGap << 1) + this.shopLayout.getWidth(46) + iconGap);
		GameScreen.drawPanel(graphics, 0, 0, this.shopLayout, 43, panelWidth, 0);
		int iconX = this.shopLayout.getWidth(43) + iconGap;
		int centerY = this.shopLayout.getHeight(43) >> 1;
		this.shopLayout.draw(graphics, 46, iconX, centerY, 0, 2);
		int textX = panelWidth - this.shopLayout.getWidth(43) - iconGap;
		GameController.fontNormal.drawString(graphics, balance, textX, centerY, Graphics.RIGHT | Graphics.VCENTER);
		if(showEffect)
		{
			showEffect = false;
			Effect.setEffects(Effect.BLOODFIRE, 3, textX - textWidth, centerY - (textWidth >> 1), textWidth, textWidth, 0, 0, 45);
		}

		if(this.freeMenuOpen)
		{
			this.drawFreeMenu(graphics);
		}

		if(this.selectedItem < 0)
		{
			this.popup = null;
		}

		if(this.popup != null)
		{
			int popupWidth = this.popup.width + (this.shopDescLayout.getWidth(0) << 1);
			int popupHeight = this.shopDescLayout.getHeight(0);
			int centerX = GameController.screenCenterX;
			// The popup's center sits half its height above the screen bottom, so its panel is
			// flush with the bottom edge.
			int popupCenterY = GameController.screenHeight - (popupHeight >> 1);
			GameScreen.drawPanel(graphics, centerX - (popupWidth >> 1), popupCenterY - (popupHeight >> 1), this.shopDescLayout, 0, popupWidth, 0);
			this.popup.originX = centerX - (this.popup.width >> 1);
			this.popup.originY = popupCenterY - (this.popup.height >> 1);
			this.popup.paint(graphics);
		}

		if(!dialogOpen)
		{
			this.drawPageToggle(graphics);
			this.drawBonusButton(graphics);
		}

		// The dialog is drawn last so it covers the grid and the balance panel.
		if(screenState != 0)
		{
			this.drawDialog(graphics);
		}

	}

	private void drawFreeMenu(Graphics graphics)
	{
		// Options are stacked with a gap of one eighth of the option height. With a height of 64
		// the gap is 8 and the menu is 3 * 72 - 8 = 208 tall.
		int gap = this.freeLayout.getHeight(2) >> 3;
		int menuWidth = this.freeLayout.getWidth(2);
		int menuHeight = (this.freeLayout.getHeight(2) + gap) * freeMultiplierLabels.length - gap;
		int x = GameController.screenWidth - menuWidth >> 1;
		int y = GameController.screenHeight - menuHeight >> 1;
		this.freeLayout.draw(graphics, 2, x, y, 0, 0);

		for(int option = 0; option < freeMultiplierLabels.length; ++option)
		{
			// Tapping option n closes the menu, selects free bonus n + 1, and queues input 32 in
			// state 3, so the next update runs the payment for that option.
			if(this.freeLayout.draw(graphics, 2 + option, x, y, 0, 0) && GameController.clickReady)
			{
				System.out.println(new StringBuffer().append("free menu clicked ").append(option).toString());
				this.freeMenuOpen = false;
				screenState = 3;
				GameController.pendingInput = 32;
				GameController.markDirty();
				pendingFreeBonus = option + 1;
			}

			y += this.freeLayout.getHeight(2) + gap;
		}

	}

	private void drawPageToggle(Graphics graphics)
	{
		// Sprite.margin is set to half the arrow width for these draws only.
		Sprite.margin = this.shopLayout.getWidth(41) >> 1;
		int y = GameController.screenHeight - GameController.getButtonHeight() >> 1;
		// Page 0 shows only the right-edge arrow and page 1 only the left one, so the page stays
		// in 0..1.
		if(this.page == 0 && this.shopLayout.draw(graphics, 42, GameController.screenWidth, y, 0, 8) && GameController.clickReady)
		{
			++this.page;
			GameController.clickReady = false;
			GameController.markDirty();
		}
		else if(this.page == 1 && this.shopLayout.draw(graphics, 41, 0, y, 0, 4) && GameController.clickReady)
		{
			--this.page;
			GameController.clickReady = false;
			GameController.markDirty();
		}

		Sprite.margin = 0;
	}

	private void drawBonusButton(Graphics graphics)
	{
		// The button appears only when payment option 1 is available. A tap queues input 32 with a
		// 6-step input delay and starts the press animation.
		if(RaceGame.isPaymentAvailable() && RaceGame.isPaymentOptionAvailable(1))
		{
			int y = GameController.screenHeight - this.shopLayout.getHeight(18);
			if(this.shopLayout.draw(graphics, 18, 0, y, this.clickCount, 0) && GameController.clickReady)
			{
				GameController.clickReady = false;
				GameController.pendingInput = 32;
				GameController.inputDelay = 6;
				++this.clickCount;
			}

			if(this.idleTimer >= 0)
			{
				this.shopLayout.draw(graphics, 19, 0, y, this.idleTimer, 0);
			}
		}

		// Soft buttons are drawn even when the bonus button is hidden.
		GameController.drawButtons(graphics, -1, 1);
	}

	/**
	 * Indices 0-11 cycle through offsets 0-3 (frames 47-50); higher indices map to index - 8, so
	 * 12 gives 4 and 20 gives 12.
	 */
	private static int frameForIndex(int index)
	{
		return index < 3 * 4 ? index & 3 : index - 8;
	}

	private void drawItem(Graphics graphics, int x, int y)
	{
		this.shopLayout.draw(graphics, 16, x, y, 0, 0);
		int frame = 47 + frameForIndex(this.drawIndex);
		int bounce = 0;
		// (1000 + frameCounter) >> 4 changes every 16 frames, and its hashed low byte picks at
		// most one index 0..20 to bounce.
		if((Utils.hashMix(1000 + GameController.frameCounter >> 4) & 255) == this.drawIndex)
		{
			bounce = -Utils.triangleWave(GameController.frameCounter, 2);
			GameController.markDirty();
		}

		if(this.drawIndex == this.selectedItem)
		{
			PaddedSprite highlight = this.itemImages[this.drawIndex];
			int imageX = x + this.shopLayout.getOffsetX(frame);
			int imageY = y + this.shopLayout.getOffsetY(frame);
			Effect.drawRGB(graphics, highlight.pixels, highlight.paddedWidth, imageX - highlight.padding, imageY - highlight.padding, highlight.paddedHeight);
		}

		// The first tap on an item selects it and asks update for a new hint popup. A second tap
		// on the selected item queues input 16, which opens the buy dialog unless the free menu is
		// open.
		if(this.shopLayout.draw(graphics, frame, x, y + bounce, 0, 0) && GameController.clickReady)
		{
			if(this.selectedItem != this.drawIndex)
			{
				this.selectedItem = this.drawIndex;
				this.needsRefresh = true;
			}
			else if(!this.freeMenuOpen)
			{
				GameController.pendingInput = 16;
			}

			GameController.clickReady = false;
		}

		if(this.drawIndex == this.effectItem)
		{
			this.effectItem = -1;
			Effect.setEffects(Effect.STAR, 3, x + this.shopLayout.getOffsetX(frame), y + this.shopLayout.getOffsetY(frame), this.shopLayout.getWidth(frame), this.shopLayout.getHeight(frame), 0, 0, 50);
		}

		// The item type byte is used directly as the frame of the type badge.
		this.shopLayout.draw(graphics, 36, x, y, this.itemTypes[this.drawIndex], 0);
		this.shopLayout.draw(graphics, 17, x, y, 0, 0);
		short[] pricePoints = this.shopLayout.getPointData(17, 0);
		GameController.fontTitle.drawString(graphics, this.itemPrices[this.drawIndex], x + pricePoints[0], y + pricePoints[1], 3);
		// Must stay last, so every frame drawn above belongs to the same index.
		++this.drawIndex;
	}

	/**
	 * Returns the total used to center sections 1-3 vertically; any other section gives 0.
	 */
	private int getSectionHeight(int section)
	{
		switch(section)
		{
			case 1:
				return 2 * this.shopLayout.getHeight(0) + 3 * (this.shopLayout.getHeight(8) + this.shopLayout.getHeight(10) + this.shopLayout.getHeight(12)) + this.shopLayout.getHeight(4) + 4 * this.shopLayout.getHeight(6);
			case 2:
				return this.shopLayout.getHeight(20) + 2 * this.shopLayout.getHeight(22) + this.shopLayout.getHeight(24) + 4 * this.shopLayout.getHeight(26);
			case 3:
				return this.shopLayout.getHeight(28) + 2 * this.shopLayout.getHeight(30) + this.shopLayout.getHeight(32) + 4 * this.shopLayout.getHeight(34);
			default:
				return 0;
		}
	}

	final boolean update()
	{
		if(screenState != 0)
		{
			if(screenState == 1)
			{
				switch(GameController.inputKeys)
				{
					// Confirming a purchase adds the item's four hint amounts to the names
					// entries, with Utils.formatPadded at width 2.
					case 32:
						String[] names = RaceGame.instance.names;
						StringBuffer itemCode = new StringBuffer();

						for(int index = 0; index < names.length; ++index)
						{
							names[index] = Utils.formatPadded(names[index], this.getItemValue(this.selectedItem, index), 2);
							if(index != 0)
							{
								itemCode.append('_');
							}

							itemCode.append(Utils.formatPadded("0", this.getItemValue(this.selectedItem, index), 2));
						}

						// The price is taken from version first and any shortfall from coins.
						// Version 50, coins 200 and price 120 leave version -70, then coins 130
						// and version 0.
						RaceGame.instance.version -= Utils.parseIntOrZero(this.itemPrices[this.selectedItem]);
						if(RaceGame.instance.version < 0)
						{
							RaceGame.instance.coins += RaceGame.instance.version;
							RaceGame.instance.version = 0;
						}

						this.effectItem = this.selectedItem;
						// Each purchase raises score, and award 20 is given once score reaches its
						// threshold.
						if(++RaceGame.instance.score >= GameController.awardThreshold(20))
						{
							GameController.giveAward(20);
						}

						GameController.saveAll();
						screenState = 0;
						new StringBuffer().append("/bonuses/buybonus/").append(itemCode.toString()).toString();
						break;
					case 64:
						screenState = 0;
						break;
					default:
						break;
				}
			}
			else if(screenState != 3 && (screenState != 5 || !RaceGame.isPaymentAvailable() || !RaceGame.isPaymentOptionAvailable(1)))
			{
				// Reached in states 4 and 5 when payment option 1 is unavailable; any key then
				// dismisses the low-balance message.
				if(screenState == 5 && GameController.inputKeys != 0)
				{
					screenState = 0;
				}
			}
			else
			{
				int option;
				boolean paid;
				// State 3, or state 5 with payment option 1 available: input 32 attempts a payment
				// and input 64 cancels.
				switch(GameController.inputKeys)
				{
					case 32:
						// State 4 and the sending message are shown before the blocking payment
						// call; every outcome below sets the state back to 0 within this same
						// call.
						this.dialog = createMessageDialog(Utils.localize("sendingSms"));
						screenState = 4;
						Main.gameCanvas.redraw();
						Main.gameCanvas.redraw();
						if(freeBonusUnlocked)
						{
							// A payment counts as made only if the chosen option is available and
							// sendPayment returns true.
							if(RaceGame.isPaymentOptionAvailable(option = pendingFreeBonus))
							{
								if(RaceGame.instance.sendPayment(option))
								{
									Main.loaded = false;
									BackgroundLoader.markIdle();
									paid = true;
								}
								else
								{
									paid = false;
								}
							}
							else
							{
								paid = false;
							}

							if(paid)
							{
								// The amount credited is parsed from the vitaminNames line for the
								// chosen option, and becomes 0 when it does not parse.
								RaceGame.instance.version += Utils.parseIntOrZero(vitaminNames[pendingFreeBonus - 1]);
								String suffix = vitaminNames[pendingFreeBonus - 1];
								if(pendingFreeBonus == 1)
								{
									suffix = "";
								}

								new StringBuffer().append("/buy_vitamin").append(suffix).toString();
								if(RaceGame.instance.game == null)
								{
									new StringBuffer().append("/buy_vitamin_main").append(suffix).toString();
								}
								else
								{
									new StringBuffer().append("/buy_vitamin_apteka").append(suffix).append("/level").append(GameController.currentLevelIndex()).toString();
								}

								showEffect = true;
								screenState = 0;
								pendingFreeBonus = 1;
								RaceGame.instance.persist();
							}
							else
							{
								// A failed or unavailable payment still resets the chosen option
								// to 1.
								screenState = 0;
								pendingFreeBonus = 1;
							}
						}
						else
						{
							if(Utils.localizeInt("FRPY", 0) > 0)
							{
								Utils.sleep(500L);
								paid = Utils.randomInRange(0, 100) < 80;
							}
							else if(RaceGame.isPaymentOptionAvailable(1))
							{
								if(RaceGame.instance.sendPayment(1))
								{
									Main.loaded = false;
									BackgroundLoader.markIdle();
									paid = true;
								}
								else
								{
									paid = false;
								}
							}
							else
							{
								paid = false;
							}

							if(paid)
							{
								// The default top-up uses payment option 1 and credits a fixed
								// 100.
								RaceGame.instance.version += 100;
								if(RaceGame.instance.game != null)
								{
									new StringBuffer().append("/buy_vitamin_apteka/level").append(GameController.currentLevelIndex()).toString();
								}

								showEffect = true;
								screenState = 0;
								RaceGame.instance.persist();
							}
							else
							{
								screenState = 0;
							}
						}

						GameController.markDirty();
						break;
					case 64:
						// Cancelling also closes the free menu.
						this.freeMenuOpen = false;
						screenState = 0;
						break;
					default:
						break;
				}
			}

			return false;
		}
		else
		{
			// Browsing mode: the dialog is dropped, and the button animations advance here rather
			// than in paint.
			this.dialog = null;
			++this.idleTimer;
			if(this.idleTimer >= 0)
			{
				GameController.markDirty();
			}

			// After the overlay's last frame, a new pause of 200-300 updates starts.
			if(this.idleTimer >= this.shopLayout.getFrameCount(19))
			{
				this.idleTimer = -Utils.randomInRange(200, 300);
			}

			if(this.clickCount > 0)
			{
				++this.clickCount;
				if(this.clickCount >= this.shopLayout.getFrameCount(18))
				{
					this.clickCount = 0;
				}

				GameController.markDirty();
			}

			// The popup is built here rather than in paint, at most once per change of selection.
			if(this.needsRefresh && this.selectedItem >= 0)
			{
				this.needsRefresh = false;
				this.popup = this.createHintDialog(this.selectedItem, 0, 0);
				this.popup.layout();
				GameController.markDirty();
			}

			switch(GameController.inputKeys)
			{
				// Input 16 comes only from a second tap on the selected item, so selectedItem is
				// valid here.
				case 16:
					if(this.freeMenuOpen)
					{
						return false;
					}

					// Affordability compares the item's price against coins plus version together.
					boolean tooExpensive = RaceGame.instance.coins + RaceGame.instance.version < Utils.parseIntOrZero(this.itemPrices[this.selectedItem]);
					String template = Utils.localize(tooExpensive ? "neov" : "buyThis1");
					String message = Utils.replacePercent(template, '%', this.itemPrices[this.selectedItem]);
					// A low balance with payment option 1 available shows rows message, offer and
					// item image before the hints. Otherwise the rows are message and image.
					if(tooExpensive && RaceGame.isPaymentAvailable() && RaceGame.isPaymentOptionAvailable(1))
					{
						String offer = Utils.localize("buyVitamins");
						this.dialog = this.createHintDialog(this.selectedItem, 3, 1);
						this.dialog.items[0] = new MenuItem(GameController.fontTitle, message, 0);
						this.dialog.items[1] = new MenuItem(GameController.fontTitle, offer, 0);
						this.dialog.items[2] = new MenuItem(this.shopLayout, 47 + frameForIndex(this.selectedItem));
					}
					else
					{
						this.dialog = this.createHintDialog(this.selectedItem, 2, 1);
						this.dialog.items[0] = new MenuItem(GameController.fontTitle, message, 0);
						this.dialog.items[1] = new MenuItem(this.shopLayout, 47 + frameForIndex(this.selectedItem));
					}

					this.dialog.layout();
					// State 5 lets the buy key start a top-up; state 1 confirms the purchase.
					screenState = tooExpensive ? 5 : 1;
					this.popup = null;
					GameController.markDirty();
					return false;
				case 32:
					// With the bonus unlocked and the menu closed, the first input 32 opens the
					// free menu. Otherwise a top-up prompt is shown in state 3.
					if(this.freeMenuOpen || !freeBonusUnlocked)
					{
						this.dialog = createMessageDialog(Utils.localize("buyVitamins"));
					}
					else
					{
						this.freeMenuOpen = true;
						this.dialog = createMessageDialog("");
					}

					screenState = 3;
					this.popup = null;
					GameController.markDirty();
					return false;
				case 64:
					if(GameController.hasSavedGame)
					{
						GameController.playMusic(GameController.musicPlaylist[0]);
						GameController.questionPending = true;
					}
					// The only path where update returns true.
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * A one-row dialog, laid out before it is returned.
	 */
	private static MenuView createMessageDialog(String text)
	{
		MenuView view;
		(view = new MenuView(new MenuItem[] { new MenuItem(GameController.fontTitle, text, 0) })).layout();
		return view;
	}

	private void drawDialog(Graphics graphics)
	{
		int x = this.dialog.originX;
		int y = this.dialog.originY;
		int width = this.dialog.width;
		int height = this.dialog.height;
		// The frame is drawn half a scroll-sprite width outside the dialog on every side.
		int border = GameController.scrollSprites.getWidth(0) >> 1;
		if(!this.freeMenuOpen)
		{
			GameController.drawFrame(graphics, x - border, y - border, width + border + border, height + border + border, GameController.scrollSprites, 0, true, false);
			this.dialog.paint(graphics);
		}

		// States 1 and 3 show both soft buttons, hiding the first one while the free menu is open.
		// State 5 shows the first button only when a top-up is possible.
		switch(screenState)
		{
			case 1:
			case 3:
				GameController.drawButtons(graphics, this.freeMenuOpen ? -1 : 0, 2);
				break;
			case 5:
				GameController.drawButtons(graphics, RaceGame.isPaymentAvailable() && RaceGame.isPaymentOptionAvailable(1) ? 0 : -1, 2);
		}

	}
}
