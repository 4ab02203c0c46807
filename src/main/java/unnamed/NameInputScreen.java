/*
 * Shows an on-screen keyboard for typing a profile name and then applies it. init loads the
 * keyboard sprites and seeds the static name text. paint draws the panel and keys, turns a click
 * on a key into a cursor position plus pending key 16, and recomputes nameRefused. handleKeys then
 * edits or confirms the name using that cursor and flag, so it depends on paint having run since
 * the last click.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NameInputScreen 
{

    private int keyScreenWidth;
    private int keyScreenHeight;
    private Font2 keyFont;
    private String[] keyRows;
    private Sprite sprites;
    private int keyCursorX;
    private int keyCursorY;
    private boolean keyIsActive = false;
    /**
     * Stays true until the first typed key, which clears the name before appending, so typing over
     * an existing name replaces it rather than extending it.
     */
    private boolean keyStartInput;
    private boolean nameRefused;
    static String nameBeingEdited = "vkText";

    public final void init(String[] rows, Font2 font) 
    {
        this.keyRows = rows;
        this.keyFont = font;
        this.keyStartInput = true;
        this.keyScreenWidth = Main.gameCanvas.getWidth();
        this.keyScreenHeight = Main.gameCanvas.getHeight();
        // Percent of the 1024 by 600 reference on each axis; the smaller one picks the axis to
        // scale by. For example, 800 by 480 gives 78 and 80, so scaling uses width 800 against
        // 1024.
        int widthRatio = (100 * GameController.screenWidth) / 1024;
        int heightRatio = (100 * GameController.screenHeight) / 600;
        int scaleW;
        int scaleH;
        if (widthRatio < heightRatio) {
            scaleW = GameController.screenWidth;
            scaleH = 1024;
        } else {
            scaleW = GameController.screenHeight;
            scaleH = 600;
        }
        // Screens at or above the reference size load the keyboard sprites unscaled
        if (scaleW >= scaleH) {
            scaleW = 0;
            scaleH = 0;
        }
        // Screens 900 or more pixels wide use a fixed 480 by 800 size instead.
        this.sprites = Sprite.load("/vk",
                GameController.screenWidth < 900 ? scaleW : 480,
                GameController.screenWidth < 900 ? scaleH : 800, true);
        if (GameController.creatingProfile || GameController.firstLaunch) {
            nameBeingEdited = Utils.localize("Enter_Name");
        } else {
            nameBeingEdited = ProfileData.names()[ProfileData.getCurrentIndex()];
        }
    }

    public final void paint(Graphics g) {
        GameController.drawSplash(g);
        byte trackFrame = 10;
        byte trackStartFrame = 9;
        int rowStride = this.sprites.getWidth(12);
        int columnStride = this.sprites.getHeight(12);
        // The panel is one key wider than the first row, and every row is centred against the
        // first row.
        int panelWidth = (this.keyRows[0].length() * rowStride) + rowStride;
        int panelHeight = (this.keyRows.length * columnStride)
                + this.sprites.getHeight(trackFrame);
        int panelY = (this.keyScreenHeight - panelHeight) >> 1;
        // The name track spans the width minus four track-frame widths and is centred.
        int trackSpan = this.keyScreenWidth - (this.sprites.getWidth(trackFrame) << 2);
        int trackStartX = (this.keyScreenWidth - trackSpan) >> 1;
        int trackEndX = trackStartX + trackSpan
                - this.sprites.getWidth(trackFrame);
        GameController.drawFrame(g,
                (this.keyScreenWidth - panelWidth) >> 1, panelY,
                panelWidth, panelHeight, this.sprites, 0, false, false);
        // The track frame is drawn at every one-pixel step between the ends, then the two end caps
        // go on top.
        for (int i = trackStartX; i < trackEndX; ++i) {
            this.sprites.draw(g, trackFrame, i,
                    panelY - (this.sprites.getHeight(trackFrame) >> 1), 0, 0);
        }
        this.sprites.draw(g, trackStartFrame, trackStartX,
                panelY - (this.sprites.getHeight(trackFrame) >> 1), 0, 0);
        this.sprites.draw(g, 11, trackEndX + this.sprites.getWidth(trackFrame) - 1,
                panelY - (this.sprites.getHeight(trackFrame) >> 1), 0, 0);
        this.keyFont.drawString(g, nameBeingEdited,
                trackStartX + (trackSpan >> 1), panelY, 3);

        for (int j = 0; j < this.keyRows.length; ++j) {
            int count = this.keyRows[j].length();
            // Shorter rows are shifted by half their missing keys: a row two keys shorter than the
            // first starts one key further right.
            int baseX = ((this.keyScreenWidth - panelWidth + rowStride) >> 1)
                    + ((rowStride * (this.keyRows[0].length() - count)) >> 1);
            int lineY = (panelY
                    + (this.sprites.getHeight(trackFrame) >> 1)
                    + (this.sprites.getHeight(trackFrame) >> 2));
            for (int k = 0; k < count; ++k) {
                int cellX = baseX + (rowStride * k);
                int cellY = lineY + (columnStride * j);
                if ((j == this.keyCursorY) && (k == this.keyCursorX) && this.keyIsActive) {
                    this.sprites.draw(g, 13, cellX, cellY, 0, 0);
                } else {
                    this.sprites.draw(g, 12, cellX, cellY, 0, 0);
                }
                char symbol = this.keyRows[j].charAt(k);
                // The delete key '<' is drawn with frame 15 instead of text.
                if (symbol == '<') {
                    this.sprites.draw(g, trackStartFrame + 6, cellX, cellY, 0, 0);
                } else {
                    this.keyFont.drawString(g,
                            this.keyRows[j].substring(k, k + 1),
                            cellX + (rowStride >> 1),
                            cellY + (columnStride >> 1), 3);
                }
                // A click on a key moves the cursor there and queues key 16, so handleKeys types
                // that key.
                if (GameController.clickReady
                        && Sprite.hitTest(cellX, cellY, rowStride, columnStride)) {
                    this.keyCursorX = k;
                    this.keyCursorY = j;
                    GameController.pendingInput = 16;
                }
            }
        }
        // nameRefused is true when the name duplicates a stored name, is still the
        // prompt, or is empty; that hides the left button, and handleKeys refuses the left key.
        nameRefused = nameBeingEdited.equals(Utils.localize("Enter_Name"))
                || nameBeingEdited.equals("");
        for (int i = 0; i < ProfileData.names().length; ++i) {
            if (nameBeingEdited.equals(ProfileData.names()[i])) {
                nameRefused = true;
            }
        }
        // -1 hides a button; the right button is hidden on first launch.
        int leftButton = nameRefused ? -1 : 0;
        int rightButton = GameController.firstLaunch ? -1 : 1;
        GameController.drawButtons(g, leftButton, rightButton);
    }

    public final boolean handleKeys() 
    {
        switch (GameController.inputKeys) 
    	{
        	case 16: 
        	{
	            this.keyIsActive = true;
	            // Setting inputKeys to -1 uses up the press.
	            GameController.inputKeys = -1;
	            if (!GameController.wifiFlag) 
	            {
	                GameController.playSound("touch");
	            }
	            // Uses the cursor paint set; before any click it is the first key.
	            char character = this.keyRows[this.keyCursorY].charAt(this.keyCursorX);
	            // Delete clears the prompt as a whole and otherwise drops the last character; an
	            // empty name stays empty. It leaves keyStartInput set, so typing after a delete on
	            // an existing name still starts over: "Bob", delete, then "a" gives "a".
	            if (character == '<')
	            {
	                if (nameBeingEdited.equals(Utils.localize("Enter_Name"))) {
	                    nameBeingEdited = "";
	                } else if (nameBeingEdited.length() > 0) {
	                    nameBeingEdited = nameBeingEdited.substring(0, nameBeingEdited.length() - 1);
	                }
	            } 
	            else 
	            {
	                // '_' types a space, but not as the first character, where '^' marks it to be
	                // skipped; if keyStartInput is still set, the name is cleared anyway.
	                if (character == '_') {
	                    character = ' ';
	                    if (nameBeingEdited.length() == 0
	                            || nameBeingEdited.equals(Utils.localize("Enter_Name"))) {
	                        character = '^';
	                    }
	                }
	                // The name stops growing at 20 characters.
	                if (nameBeingEdited.length() < 20)
	                {
	                    if (this.keyStartInput) 
	                    {
	                        this.keyStartInput = false;
	                        nameBeingEdited = "";
	                    }
	                    if (character != '^') 
	                    {
	                        nameBeingEdited = new StringBuffer()
	                                .append(nameBeingEdited).append(character).toString();
	                    }
	                }
	            }
	            GameController.markDirty();
	            break;
        	}
        
        	case 32: 
        	{
	            // Confirm does nothing while the last paint found the name refused.
	            if (this.nameRefused) {
	                break;
	            }
	            if (!GameController.wifiFlag) {
	                GameController.playSound("touch");
	            }
	            // A new profile is created, its score zeroed and saved; if this is also the first
	            // launch, the block below then starts the game.
	            if (GameController.creatingProfile) {
	                ProfileData.create(nameBeingEdited);
	                GameController.resetProfile();
	                RaceGame.instance.setIntValue("score", 0);
	                RaceGame.instance.persist();
	                GameController.creatingProfile = false;
	            } else {
	                // Plain rename with no start pending goes to state 47, whose worker saves the name and
	                // opens the menu.
	                if (!GameController.firstLaunch) {
	                    Utils.collectGarbage();
	                    GameController.setState(47);
	                    return false;
	                }
	                ProfileData.updateEntry(nameBeingEdited);
	            }
	            // First launch: after the entry is saved, the profile is reset with score 0,
	            // persisted, and the game starts.
	            if (GameController.firstLaunch) {
	                GameController.resetProfile();
	                RaceGame.instance.setIntValue("score", 0);
	                GameController.firstLaunch = false;
	                RaceGame.instance.persist();
	                GameController.startGame();
	            }
	            return true;
	        }

        	// Back leaves the screen, except on first launch, where it only removes the key
        	// highlight.
        	case 64:
        		if (!GameController.firstLaunch) {
        			if (!GameController.wifiFlag) {
        				GameController.playSound("touch");
        			}
        			return true;
        		}
        		// otherwise falls through and releases the key like case 0
            
        	case 0:
        		this.keyIsActive = false;
        		GameController.markDirty();
        		break;
        
        	default:
        		break;
       	}
        // Edits, refused confirms and other keys return false.
        return false;
    }
}
