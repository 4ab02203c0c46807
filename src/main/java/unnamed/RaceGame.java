/*
 * Keeps the game's saved progress and reacts to store results and purchase state changes.
 * readState and writeState stream the same fields in the same order, so a field added to one must
 * go into the other at the same position. seen is not stored and is rebuilt empty on load. Several
 * saved values live in static fields of GameController, MiniGamesMenu and Main rather than in this
 * object. onPurchaseStateChanged reaches refreshPurchases through the static instance, so register
 * must run before any purchase callback.
 */
package unnamed;

import java.io.IOException;

// Saved game state and purchase handling.
public class RaceGame extends ErrorMessages
{
   /**
    * Set by register and null until then.
    */
   public static RaceGame instance = null;
    
	String[] levelNames;
	GameScreen game = null;
	long lastPlayed;
	 int saveSlot = -1;
	 int level;
	boolean[] bonusFlags;
	 boolean[] cleared;
	 short coins;
	 byte[] stars;
	 byte[] attempts;
	 int[] scores;
	 boolean[] started;
	 boolean[] seen;
	 boolean[] vitaminMedals;
	 short trophies;
	 boolean[] ranked;
	boolean[] completed;
	 boolean[] unlocked;
	 short score;
	int lives;
	short version = 0;
	 boolean[] awards;
	 String[] names;
	 int mapPosition;
	
	/**
	 * Copies each non-null text into GameController. gameOverFlag is set only when both exitTitle
	 * and exitUrl are null. The method always ends by switching GameController to state 41.
	 */
	protected final void onResult(String musicTrack, String exitTitle, String exitUrl, String exitMessage)   {
    if(musicTrack != null)    {
        GameController.aboutLines = new String[1];
        GameController.aboutLines[0] = musicTrack;
    	}
    	
    	if(exitTitle != null || exitUrl != null)    {
        GameController.exitTitle = exitTitle;
        GameController.exitUrl = exitUrl;
        GameController.gameOverFlag = false;
    	}    else    
        GameController.gameOverFlag = true;
    
    if(exitMessage != null)    
        GameController.exitMessage = exitMessage;
    
    GameController.setState(41);
}

/**
 * Keys 1 to 3, and every key other than 0, are always accepted. Key 0 is refused only once keyMask
 * equals 63, the value onPurchaseStateChanged stores when item 0 reports state 0.
 */
protected final boolean isValidKey(final int key)
{
	if(key == 1 || key == 2 || key == 3)
		return true;
	
	if(key == 0) {
		if(MiniGamesMenu.keyMask == 63)
			return false;
	}

	return true;
}

final protected void register()
{
	instance = this;
}

protected final void readState(final CacheReader in)  throws IOException {
	MiniGamesMenu.keyMask = in.readShort();
	this.version = in.readShort();
	GameController.languageId = in.readLanguage();
	
	this.lastPlayed = in.readLong();
	this.saveSlot = in.readUnsignedByte();
	// Byte 255 is the -1 written while no slot is chosen.
	if(this.saveSlot == 255) this.saveSlot = -1;
	// Only one byte is stored, so level comes back in the range 0 to 255.
	this.level = in.readUnsignedByte();
	this.coins = in.readShort();
	
	this.names = Utils.readStrings(in);
	this.cleared = Utils.readBooleans(in);
	this.stars = Utils.readBytes(in);
	this.attempts = Utils.readBytes(in);
	this.scores = Utils.readInts(in);
	this.started = Utils.readBooleans(in);
	// seen is not part of the save. It is recreated all false with the length of started, so
	// started must be read first.
	this.seen = new boolean[this.started.length];
	this.unlocked = Utils.readBooleans(in);
	MiniGamesMenu.keysPressed = in.readInt();
	this.awards = Utils.readBooleans(in);
	this.vitaminMedals = Utils.readBooleans(in);
	this.trophies = in.readShort();
	this.ranked = Utils.readBooleans(in);
	this.completed = Utils.readBooleans(in);
	this.score = in.readShort();
	this.lives = in.readByte();
	
	this.bonusFlags = Utils.readBooleans(in);
	
	Main.loaded = in.readBoolean();
}


protected final void writeState(final CacheWriter out) throws IOException
{
	out.writeShort(MiniGamesMenu.keyMask);
	out.writeShort(this.version);
	out.writeLanguage(GameController.languageId);
	
	out.writeLong(this.lastPlayed);
	// writeByte keeps the low eight bits, so a saveSlot of -1 is stored as 255 and mapped back by
	// readState.
	out.writeByte(this.saveSlot);
	out.writeByte(this.level);
	out.writeShort(this.coins);
	
	Utils.writeStrings(out, this.names);
	Utils.writeBooleans(out, this.cleared);
	Utils.writeBytes(out, this.stars);
	Utils.writeBytes(out, this.attempts);
	Utils.writeInts(out, this.scores);
	Utils.writeBooleans(out, this.started);
	// seen is skipped here, matching readState, which rebuilds it instead of reading it.
	Utils.writeBooleans(out, this.unlocked);
	out.writeInt(MiniGamesMenu.keysPressed);
	Utils.writeBooleans(out, this.awards);
	Utils.writeBooleans(out, this.vitaminMedals);
	out.writeShort(this.trophies);
	Utils.writeBooleans(out, this.ranked);
	Utils.writeBooleans(out, this.completed);
	out.writeShort(this.score);
	out.writeByte(this.lives);
	
	Utils.writeBooleans(out, this.bonusFlags);
	
	out.writeBoolean(Main.loaded);
}



/**
 * Items 1 to 3 with state 0 only clear Main.loaded. Item 0 with state 0 sets keyMask to 63, clears
 * Main.loaded and refreshes purchases. Item 0 with state 2 resets keyMask to 0 and refreshes, but
 * only if keyMask was 63. Any other item or state changes nothing.
 */
protected final void onPurchaseStateChanged(final int item, final int state)
{
	System.out.println("onPurchaseStateChanged");
	
	if(item == 1 || item == 2 || item == 3)
	{
		if(state == 0)
		{
			Main.loaded = false;
		}
	}
	
	if(item == 0)
	{
		if(state == 0)
		{
			MiniGamesMenu.keyMask = 63;
			Main.loaded = false;
			instance.refreshPurchases();
		}
		else if(state == 2)
		{
			if(MiniGamesMenu.keyMask == 63)
			{
				MiniGamesMenu.keyMask = 0;
				instance.refreshPurchases();
			}
		}
	}
}
	
}
