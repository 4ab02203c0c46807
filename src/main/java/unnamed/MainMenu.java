package unnamed;

import javax.microedition.lcdui.Graphics;

// Main menu UI: stacked icon rows with expand/collapse, touch hit-testing,
// and key handling.  Each MenuRow holds multiple menu items (sprite frames)
// positioned relative to a screen anchor.  The selected row can expand to
// show sub-items above it (stacking effect).
//
final class MainMenu
{
	/**
	 * Eight fixed slots filled by loadLayout: five bottom columns, two top-right single items, and
	 * help.
	 */
	private MenuRow[] menuRows;
	/**
	 * The item id is handed back only after pendingFrames counts down, so the selection effect can
	 * play first.
	 */
	private int pendingResult;       // action code returned once animation frames expire
	private int pendingFrames;       // countdown frames before returning pendingResult
	Sprite menuSprites;
	int selectedRow;

	// Highlight overlays built from menu sprite frames
	private PaddedSprite cornerHighlight;
	private PaddedSprite playHighlight;
	private PaddedSprite columnHighlight;
	private PaddedSprite defaultHighlight;

	MainMenu()
	{
		this.menuRows = new MenuRow[8];
	}

	// Calculate menu row screen positions, load the menu sprites and overlays
	final void loadLayout()
	{
		int frameSize = 600;
		// Screens wider than 1000 pixels load the menu sheet at the larger frame size.
		if (GameController.screenWidth > 1000)
		{
			frameSize = 800;
		}
		this.menuSprites = Sprite.load("/menu", GameController.screenHeight, frameSize, true);

		// The gap is the screen width divided by 128, for example 3 pixels at 480.
		int spacing = GameController.screenWidth >> 7;
		int centerX = GameController.screenCenterX - (this.menuSprites.getWidth(6) >> 1);
		// Starts two narrow columns left of the centered wide column, so column 2 ends up
		// centered.
		int startX = centerX - ((spacing + this.menuSprites.getWidth(4)) << 1);
		int baseY = GameController.screenHeight - this.menuSprites.getHeight(6) - spacing;
		int colWidth = spacing + this.menuSprites.getWidth(4);

		this.menuRows[0] = new MenuRow(this, new int[] { 5, 8, 9, 10, 11 }, startX, baseY);
		startX += colWidth;
		this.menuRows[1] = new MenuRow(this, new int[] { 4, 12, 13 }, startX, baseY);
		startX += colWidth;
		this.selectedRow = 2;
		this.menuRows[2] = new MenuRow(this, new int[] { 6 }, startX, baseY);
		startX += spacing + this.menuSprites.getWidth(6);

		// Row 3's sub-items depend on the account URL (buildExtraUrl), the server session
		// (ErrorMessages.isReady) and the SOC_ENABLE string. Item 18 is added while the session is
		// ready; item 17 needs the URL, an http one while the session is ready.
		if ((!("".equals(RaceGame.instance.buildExtraUrl())) && RaceGame.instance.buildExtraUrl() != null
			&& RaceGame.instance.buildExtraUrl().startsWith("http://")) || (!(ErrorMessages.isReady())))
		{
			if (ErrorMessages.isReady())
			{
				if (Utils.localize("SOC_ENABLE").equals("1"))
				{
					this.menuRows[3] = new MenuRow(this, new int[] { 3, 15, 16, 17, 18 }, startX, baseY);
				}
				else
				{
					this.menuRows[3] = new MenuRow(this, new int[] { 3, 17, 18 }, startX, baseY);
				}
			}
			else if ((RaceGame.instance.buildExtraUrl() != null) && (!(RaceGame.instance.buildExtraUrl().equals(""))))
			{
				if (Utils.localize("SOC_ENABLE").equals("1"))
				{
					this.menuRows[3] = new MenuRow(this, new int[] { 3, 15, 16, 17 }, startX, baseY);
				}
				else
				{
					this.menuRows[3] = new MenuRow(this, new int[] { 3, 17 }, startX, baseY);
				}
			}
			else if (Utils.localize("SOC_ENABLE").equals("1"))
			{
				this.menuRows[3] = new MenuRow(this, new int[] { 3, 15, 16 }, startX, baseY);
			}
			else
			{
				this.menuRows[3] = new MenuRow(this, new int[] { 3 }, startX, baseY);
			}
		}
		else if (Utils.localize("SOC_ENABLE").equals("1"))
		{
			this.menuRows[3] = new MenuRow(this, new int[] { 3, 15, 16, 18 }, startX, baseY);
		}
		else
		{
			this.menuRows[3] = new MenuRow(this, new int[] { 3, 18 }, startX, baseY);
		}

		startX += colWidth;
		this.menuRows[4] = new MenuRow(this, new int[] { 2 }, startX, baseY);
		// Row 5 (item 0, the shop) stands in the top-left corner and row 6 (item 1, the link) in the
		// top-right one; drawMenu skips item 1 while there is no extra URL.
		this.menuRows[5] = new MenuRow(this, new int[] { 0 }, 0, 0);
		this.menuRows[6] = new MenuRow(this, new int[] { 1 }, GameController.screenWidth - this.menuSprites.getWidth(1), 0);

		int helpX = GameController.screenWidth - this.menuSprites.getWidth(7) - spacing;
		int helpY = GameController.screenHeight - this.menuSprites.getHeight(7) - spacing;
		// On screens 240 pixels tall or less, help sits above the last column rather than in the
		// bottom-right corner.
		if (GameController.screenHeight <= 240)
		{
			helpX = startX + this.menuSprites.getWidth(4) - this.menuSprites.getWidth(7);
			helpY = baseY - this.menuSprites.getHeight(7);
		}
		this.menuRows[7] = new MenuRow(this, new int[] { 7 }, helpX, helpY);

		// Highlight pixels are copied from menu frames 0, 6, 2 and 14, padded with 0xFFFFFF.
		this.cornerHighlight = new PaddedSprite(this.menuSprites.getFrameImage(0, 0), 16777215);
		this.playHighlight = new PaddedSprite(this.menuSprites.getFrameImage(6, 0), 16777215);
		this.columnHighlight = new PaddedSprite(this.menuSprites.getFrameImage(2, 0), 16777215);
		this.defaultHighlight = new PaddedSprite(this.menuSprites.getFrameImage(14, 0), 16777215);
	}

	// Render all menu rows with expanding sub-menus
	final void drawMenu(Graphics g)
	{
		int rowCount = this.menuRows.length;
		// Without wifiFlag the last row, help, is not drawn.
		if (!GameController.wifiFlag)
		{
			rowCount--;
		}

		for (int row = 0; row < rowCount; row++)
		{
			// A row whose first item is 3 with no sub-items is hidden, as is item 1 when there is
			// no extra URL.
			if (((this.menuRows[row].itemIds[0] == 1) && (RaceGame.instance.getExtraUrl() == null))
				|| ((this.menuRows[row].itemIds[0] == 3) && (this.menuRows[row].itemIds.length == 1)))
			{
				continue;
			}

			if (this.menuRows[row] != null)
			{
				MenuRow mr = this.menuRows[row];
				int baseX = mr.xs[0];
				int curY = mr.ys[0];

				// Move sub-items toward their stacked positions above the row

				for (int i = 1; i < mr.itemIds.length; i++)
				{
					if (mr.expanded)
					{
						// Expanded sub-items stack upward, each frame height plus 1 above the one
						// before; collapsed ones tuck in 1 pixel apart under the head item.
						curY -= mr.owner.menuSprites.getHeight(mr.itemIds[i]) + 1;
					}
					else
					{
						curY++;
					}

					if ((mr.xs[i] != baseX) || (mr.ys[i] != curY))
					{
						// Redraws are requested while an item is still moving, at up to 40 pixels
						// per axis each frame.
						GameController.markDirty();
					}
					mr.xs[i] = Utils.moveToward(mr.xs[i], baseX, 40);
					mr.ys[i] = Utils.moveToward(mr.ys[i], curY, 40);
				}

				Sprite.margin = 10;
				// Drawn from last to first so the head item ends up on top.
				for (int i = mr.itemIds.length - 1; i >= 0; i--)
				{
					int itemId = mr.itemIds[i];
					if (!(mr.owner.menuSprites.draw(g, itemId, mr.xs[i], mr.ys[i], 0, 0)))
					{
						continue;
					}

					// draw returning true with clickReady set counts as a tap on that item:
					// it is selected and fed in as select key 16.
					if (GameController.clickReady)
					{
						mr.owner.selectedRow = row;
						mr.selected = i;
						GameController.pendingInput = 16;
						GameController.markDirty();
					}
				}
				Sprite.margin = 0;
			}
		}
	}

	// Handle queued input; returns the chosen item id once its effect delay ends, else -1
	final int handleKeys()
	{
		// Countdown before returning pending result (allows last animation to finish)
		if (pendingFrames > 0 && --pendingFrames == 0)
		{
			Effect.resetAll();
			return pendingResult;
		}

		if (GameController.inputKeys == 0)
		{
			return -1;
		}

		MenuRow cur = this.menuRows[this.selectedRow];
		switch (GameController.inputKeys)
		{
			case  16:
			{
				if (cur.itemIds.length <= 1)
				{
					spawnHighlight(cur);
				}
				else
				{
					spawnHighlight(cur);
					// Selecting the head of a multi-item row toggles the row open and closes all
					// others, and no result is queued.
					if (cur.selected == 0)
					{
						this.menuRows[this.selectedRow].expanded = !this.menuRows[this.selectedRow].expanded;
						int i = 0;
						while (i < this.menuRows.length)
						{
							if (i != this.selectedRow)
							{
								// menuRows has no null slots after loadLayout; before that this
								// would throw.
								this.menuRows[i].expanded = false;
							}
							++i;
						}
						break;
					}
				}

				// Normal select: play effect, trigger pending result after delay
				pendingResult = cur.itemIds[cur.selected];
				pendingFrames = 10;
				break;
			}
			case  64:
			{
				// Select the last row and trigger its current item
				this.selectedRow = this.menuRows.length - 1;
				spawnHighlight(this.menuRows[this.selectedRow]);
				pendingResult = this.menuRows[this.selectedRow].itemIds[this.menuRows[this.selectedRow].selected];
				pendingFrames = 10;
				GameController.markDirty();
			}
		}
		this.selectedRow = Utils.clamp(this.selectedRow, 0, this.menuRows.length - 1);
		MenuRow sel = this.menuRows[this.selectedRow];
		sel.selected = Utils.clamp(sel.selected, 0, sel.itemIds.length - 1);

		// A collapsed row always falls back to its head item.
		if (sel.expanded)
		{
			return -1;
		}

		sel.selected = 0;
		return -1;
	}

	// Spawn particle effect over the selected item's label
	private void spawnHighlight(MenuRow mr)
	{
		// The selected item's frame id picks which highlight sprite the effect uses.
		int frameIndex = mr.itemIds[mr.selected];
		int baseX = mr.xs[mr.selected];
		int curY = mr.ys[mr.selected];

		PaddedSprite highlight;
		switch (frameIndex)
		{
			case 2:
			case 3:
			case 4:
			case 5:
				highlight = this.columnHighlight;
				break;

			case 0:
			case 1:
				highlight = this.cornerHighlight;
				break;

			case 6:
				highlight = this.playHighlight;
				break;

			default:
				highlight = this.defaultHighlight;
				break;
		}
		// The pixels are centered on the item's x and shifted up by the padding, since xs holds
		// centers.
		Effect.setPixels(261, highlight.pixels,
			baseX - (highlight.paddedWidth >> 1), curY - highlight.padding,
			highlight.paddedWidth, highlight.paddedHeight, 0, 0);
	}
}
