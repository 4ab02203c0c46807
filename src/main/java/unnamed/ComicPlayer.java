/*
 * Plays scripted comic strips, where a static byte script of opcodes decides which panels of a
 * loaded comic sprite are visible, highlighted, in front or focused, and which speech bubble
 * shows. seekToComic finds a comic's load marker and runs the script until a pause. paintScene
 * draws the current state each frame and scrolls toward the target offset. isDone resumes the
 * script on input 16 and reports when it has run off the end. The panel state arrays, the bubble
 * and the view offsets are shared between interpreter and painter, and loadComic resizes the
 * arrays for each comic.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ComicPlayer {
	/**
	 * Localized texts and sound names that the script refers to by index; both are filled while
	 * the script array is built.
	 */
	private static Vector localizedStrings;
	private static Vector soundNames;
	public static boolean pressToContinue;
	/**
	 * Instruction stream where each opcode byte is followed by its operand bytes; each comic's
	 * section starts with 127 and the comic number.
	 */
	private static final byte[] script;
	/**
	 * Full 1200x800 comic size after scaling, used by centerView to keep the view offset on the
	 * comic.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private Sprite animation;
	private boolean[] panelVisible;
	private boolean[] highlighted;
	private boolean[] frontLayer;
	/**
	 * Per-panel byte set by opcode 6; loadComic resets each entry to -1.
	 */
	private byte[] frameStates;
	/**
	 * Focused panel, or -1 for none; paintScene skips the tiled overlay on this panel.
	 */
	private int selectedPanel;
	/**
	 * Current draw offset, eased toward targetX/targetY during paintScene.
	 */
	private int offsetX;
	private int offsetY;
	private int targetX;
	private int targetY;
	private MenuView bubble;
	/**
	 * Direction bits for the cloud panel behind the bubble; 0 means no panel is drawn.
	 */
	private int flags;
	private Sprite cloud;
	private int pc;
	private boolean fullScreen = true;
	/**
	 * Set after a comic loads so the next centerView jumps straight to its target instead of
	 * scrolling.
	 */
	private boolean needsRecenter;

	/**
	 * Returns the new element's position as a byte so it can sit in the script as an operand.
	 */
	private static byte internLocalized(String key) {
		localizedStrings.addElement(Utils.localize(key));
		return (byte)(localizedStrings.size() - 1);
	}

	private static byte internSound(String name) {
		soundNames.addElement(name);
		return (byte)(soundNames.size() - 1);
	}

	final void seekToComic(int comic) {
		int start = -1;
		// Screens of at least 1200x760 show whole comics at full scale; smaller ones scale down
		// and frame only the focused panel.
		this.fullScreen = GameController.screenWidth >= 1200 && GameController.screenHeight >= 760;
		int index = 0;

		while(true) {
			if(index < script.length) {
				// A marker of 127 as the last byte would read past the end. Operand bytes that
				// equal 127 can also match here.
				if(script[index] != 127 || script[index + 1] != comic) {
					++index;
					continue;
				}

				// start points at the 127 opcode itself, so runScript begins by loading the comic.
				start = index;
			}

			this.pc = start;
			this.runScript();
			return;
		}
	}

	final void paintScene(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);

		int i;
		// The frame count is half the groupRanges length, the same count loadComic uses to size
		// the state arrays.
		for(i = 0; i < this.animation.groupRanges.length >> 1; ++i) {
			if(!this.frontLayer[i] && panelVisible[i]) {
				this.animation.draw(graphics, i, this.offsetX, this.offsetY, 0, 0);
			}
		}

		for(i = 0; i < this.animation.groupRanges.length >> 1; ++i) {
			if(highlighted[i]) {
				int x = this.animation.getOffsetX(i);
				int y = this.animation.getOffsetY(i);
				int w = this.animation.getWidth(i);
				int h = this.animation.getHeight(i);
				int left = this.offsetX + x;
				int top = this.offsetY + y;
				graphics.setColor(0);
				// Four 2-pixel black bars frame the panel just outside its bounds.
				graphics.fillRect(left - 2, top - 2, w + 2 + 2, 2);
				graphics.fillRect(left - 2, top + h, w + 2 + 2, 2);
				graphics.fillRect(left - 2, top, 2, h);
				graphics.fillRect(left + w, top, 2, h);
				if(i != this.selectedPanel) {
					// Highlighted panels other than the focused one get a tiled overlay from
					// common sprite frame 1.
					GameController.commonSprites.drawTiled(graphics, 1, this.offsetX + x, this.offsetY + y, w, h, 0);
				}
			}
		}

		// Front panels are drawn last so they cover the others and the highlight frames.
		for(i = 0; i < this.animation.groupRanges.length >> 1; ++i) {
			if(this.frontLayer[i] && panelVisible[i]) {
				this.animation.draw(graphics, i, this.offsetX, this.offsetY, 0, 0);
			}
		}

		if(this.bubble != null) {
			// The bubble is stored in comic coordinates; shift it to screen space while drawing.
			this.bubble.originX += this.offsetX;
			this.bubble.originY += this.offsetY;
			if(this.flags != 0) {
				Renderer.drawPanel(this.cloud, graphics, this.bubble.originX, this.bubble.originY, this.bubble.width, this.bubble.height, this.flags, true);
			}

			this.bubble.paint(graphics);
			// Frame 13 is drawn above the bubble while it is not at the top; a true result from
			// draw with a ready click queues input 1 and consumes the click.
			if(!this.bubble.atTop && this.cloud.draw(graphics, 13, this.bubble.originX + (this.bubble.width >> 1), this.bubble.originY - 4, 0, 33) && GameController.clickReady) {
				GameController.clickReady = false;
				GameController.pendingInput = 1;
				GameController.markDirty();
			}

			// Likewise frame 14 below the bubble queues input 2 while it is not at the bottom.
			if(!this.bubble.atBottom && this.cloud.draw(graphics, 14, this.bubble.originX + (this.bubble.width >> 1), this.bubble.originY + this.bubble.height + 4, 0, 1) && GameController.clickReady) {
				GameController.clickReady = false;
				GameController.pendingInput = 2;
				GameController.markDirty();
			}

			// Restores comic coordinates so the bubble does not drift further on every frame.
			this.bubble.originX -= this.offsetX;
			this.bubble.originY -= this.offsetY;
		}

		// Keeps requesting repaints until the offset reaches the target, passing a step of 30 to
		// moveToward.
		if(this.targetX != this.offsetX || this.targetY != this.offsetY) {
			this.offsetX = Utils.moveToward(this.offsetX, this.targetX, 30);
			this.offsetY = Utils.moveToward(this.offsetY, this.targetY, 30);
			GameController.markDirty();
		}

		if(pressToContinue) {
			GameController.drawCenteredText(graphics, Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE"));
			GameController.markDirty();
		}

		// A ready click hides the prompt and queues input 16, the value isDone treats as continue.
		if(GameController.clickReady) {
			pressToContinue = false;
			GameController.pendingInput = 16;
		}

	}

	final boolean isDone() {
		// Input 16 clears the bubble and runs the script to its next pause; the method returns
		// true only if that run reached the end, otherwise it falls through to false.
		switch(GameController.inputKeys) {
		case 16:
			this.bubble = null;
			this.runScript();
			if(this.pc >= script.length) {
				return true;
			}
		default:
			return false;
		}
	}

	/**
	 * Executes opcodes from pc until a pause or the end; each case advances pc past its own
	 * operands, and non-pausing opcodes keep the loop going.
	 */
	private void runScript() {
		int done = 0;

		while(true) {
			// Running past the end switches the game to state 1 and stops.
			if(this.pc >= script.length) {
				GameController.setState(1);
				done = 1;
			} else {
				byte index;
				// Opcodes: 0 pause, 1/2 hide/show panel, 3 sound cue, 4 speech bubble,
				// 6 highlight panel, 7 bring panel to front, 8 focus panel, 9 end, 127 load comic.
				switch(script[this.pc++]) {
				case 0:
					GameController.markDirty();
					done = 1;
					break;
				case 1:
					this.panelVisible[script[this.pc++]] = false;
					break;
				case 2:
					this.panelVisible[script[this.pc++]] = true;
					break;
				case 3:
					String sound = (String)soundNames.elementAt(script[this.pc++]);
					System.out.println(new StringBuffer().append("play ").append(sound).toString());
					break;
				case 4:
					// Operands are the panel whose point data places the bubble and the index of
					// its text.
					byte frame = script[this.pc++];
					String text = (String)localizedStrings.elementAt(script[this.pc++]);
					MenuItem item = new MenuItem(GameController.fontTitle, text, 0);
					this.bubble = new MenuView(new MenuItem[]{item});
					short[] bounds;
					// Point data gives two corners, and the box uses the smaller coordinates and
					// absolute sizes. Example: {100, 50, 40, 90} gives x 40, y 50, width 60,
					// height 40, and flags 8|16 = 24.
					if((bounds = this.animation.getPointData(frame, 0)) != null) {
						int boxWidth = Math.abs(bounds[2] - bounds[0]);
						int boxHeight = Math.abs(bounds[3] - bounds[1]);
						short first = bounds[0];
						short second = bounds[2];
						int boxX = first < second?first:second;
						first = bounds[1];
						second = bounds[3];
						int boxY = first < second?first:second;
						this.bubble.setBounds(boxX, boxY, boxWidth, boxHeight);
						// The bubble shrinks to its content when the text is shorter than the box.
						if(this.bubble.totalHeight < this.bubble.height) {
							this.bubble.height = this.bubble.totalHeight;
						}

						this.flags = 0;
						// Bit 8 or 4 records whether the first corner lies right or left of the
						// second; bit 32 or 16 records whether it lies below or above.
						this.flags |= bounds[0] > bounds[2]?8:4;
						this.flags |= bounds[1] > bounds[3]?32:16;
					} else {
						// Without point data the bubble takes its own layout size, is centered on
						// the panel and gets no cloud panel.
						this.bubble.layout();
						this.flags = 0;
						int centerX = this.animation.getOffsetX(frame) + (this.animation.getWidth(frame) >> 1);
						int centerY = this.animation.getOffsetY(frame) + (this.animation.getHeight(frame) >> 1);
						int left = centerX - (this.bubble.width >> 1);
						int top = centerY - (this.bubble.height >> 1);
						this.bubble.originX = left;
						this.bubble.originY = top;
					}
					break;
				case 5:
				default:
					// Opcode 5 and unknown bytes do nothing and consume no operand.
					done = 0;
					break;
				case 6:
					index = script[this.pc++];
					this.highlighted[index] = true;
					// Operand pair: the panel index, then the state byte stored for that panel.
					this.frameStates[index] = script[this.pc++];
					break;
				case 7:
					this.frontLayer[script[this.pc++]] = true;
					break;
				case 8:
					// -1 drops focus without moving the view.
					this.selectedPanel = script[this.pc++];
					if(this.selectedPanel >= 0) {
						this.panelVisible[this.selectedPanel] = true;
						this.centerView();
					}
					break;
				case 9:
					Utils.collectGarbage();
					// Pushes pc past the end so the next loop iteration finishes the script.
					this.pc = Integer.MAX_VALUE;
					break;
				case 127:
					index = script[this.pc++];
					this.loadComic(index);
					// loadComic reset all panel state; this flag makes the first focus after it
					// snap instead of scroll.
					this.needsRecenter = true;
				}
			}

			if(done != 0) {
				return;
			}
		}
	}

	/**
	 * Loads the comic sprite and the cloud sprite scaled to the screen, then resets the per-panel
	 * state.
	 */
	private void loadComic(int comic) {
		GameController.showBusy();
		this.animation = null;
		this.cloud = null;
		this.animation = Sprite.load(new StringBuffer().append("/comics").append(comic).toString(), false);
		int maxWidth = 0;
		int maxHeight = 0;

		for(int i = 0; i < this.animation.groupRanges.length >> 1; ++i) {
			maxWidth = Math.max(maxWidth, this.animation.getWidth(i));
			maxHeight = Math.max(maxHeight, this.animation.getHeight(i));
		}

		// Scale is fixed point with 1024 as 1.0. Example: on 800x480 with a largest panel of
		// 1200x800, the margin is 24, the space 776x456, the candidates 662 and 583, so scale 583,
		// scaledWidth 683 and scaledHeight 455.
		int scale = 1024;
		if(!this.fullScreen) {
			int margin = Math.min(GameController.screenWidth, GameController.screenHeight) / 20;
			int availableWidth = GameController.screenWidth - margin;
			int availableHeight = GameController.screenHeight - margin;
			scale = Math.min((availableWidth << 10) / maxWidth, (availableHeight << 10) / maxHeight);
			if(scale > 1024) {
				scale = 1024;
			}
		}

		this.animation.markAllUsed(true);
		this.animation.loadSprites(true, scale, 1024, true, 0);
		this.animation.rescale(scale, 1024);
		this.scaledWidth = scale * 1200 / 1024;
		this.scaledHeight = scale * 800 / 1024;
		// cloud was cleared above, so it is reloaded for every comic at the same scale over 3072.
		if(this.cloud == null) {
			this.cloud = Sprite.load("/oblako2", scale, 3072, false);
			this.cloud.rescale(scale, 3072);
		}

		int count = this.animation.groupRanges.length >> 1;
		this.panelVisible = new boolean[count];
		this.highlighted = new boolean[count];
		this.frontLayer = new boolean[count];
		this.frameStates = new byte[count];

		for(int i = 0; i < count; ++i) {
			this.frameStates[i] = -1;
		}

		this.selectedPanel = -1;
		GameController.hideBusy();
	}

	/**
	 * Sets the scroll target so the framed bounds are centered on screen, then limits it so the
	 * comic stays on screen.
	 */
	private void centerView() {
		short[] bounds;
		Sprite.resetBounds(bounds = new short[4]);
		int i;
		// Full screen frames the union of all panels, otherwise only the selected panel.
		// resetBounds is expected to seed bounds so the union grows.
		if(this.fullScreen) {
			for(i = 0; i < this.animation.groupRanges.length >> 1; ++i) {
				this.animation.getBounds(i, 0, Integer.MAX_VALUE, bounds);
			}
		} else {
			this.animation.getBounds(this.selectedPanel, 0, Integer.MAX_VALUE, bounds);
		}

		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		int centeredX = GameController.screenWidth - width >> 1;
		int centeredY = GameController.screenHeight - height >> 1;
		this.targetX = centeredX - bounds[0];
		this.targetY = centeredY - bounds[1];
		this.targetX = clamp(this.targetX, GameController.screenWidth - this.scaledWidth, 0);
		this.targetY = clamp(this.targetY, GameController.screenHeight - this.scaledHeight, 0);
		if(this.needsRecenter) {
			this.needsRecenter = false;
			this.offsetX = this.targetX;
			this.offsetY = this.targetY;
		}

	}

	/**
	 * min is screen size minus comic size. If the comic fits (min >= 0) it is centered at min/2,
	 * so 800 - 683 = 117 gives 58. Otherwise value is kept within min..0, so with min -400 a value
	 * of -500 becomes -400 and 20 becomes 0.
	 */
	private static int clamp(int value, int min, int max) {
		if(min >= 0) {
			return min >> 1;
		} else if(value < min) {
			return min;
		} else {
			return value > 0?0:value;
		}
	}

	static {
		// The vectors must exist before the script array is built, because building it calls
		// internSound and internLocalized in order.
		localizedStrings = new Vector();
		soundNames = new Vector();
		pressToContinue = true;
		script = new byte[]{127, 1, 6, 0, 0, 6, 3, 1, 6, 7, 1, 8, 0, 3, internSound("come_in"), 0, 2, 1, 4, 1, internLocalized("aElliot1"), 0, 2, 2, 4, 0, internLocalized("aIntern1"), 0, 4, 1, internLocalized("aElliot2"), 0, 4, 0, internLocalized("aIntern2"), 0, 8, 3, 2, 4, 2, 5, 2, 6, 0, 4, 4, internLocalized("aElliot3"), 0, 4, 3, internLocalized("aIntern3"), 0, 8, 7, 2, 8, 4, 8, internLocalized("aElliot4"), 0, 1, 8, 3, internSound("come_out"), 0, 9, 127, 2, 6, 0, 0, 6, 4, 0, 6, 8, 0, 6, 12, 1, 6, 14, 1, 8, 0, 2, 2, 0, 2, 1, 2, 3, 0, 8, 4, 2, 6, 2, 5, 2, 7, 4, 5, internLocalized("bTurk1"), 0, 4, 5, internLocalized("bTurk2"), 0, 8, 8, 0, 7, 9, 2, 9, 4, 9, internLocalized("bBoom1"), 0, 1, 9, 7, 10, 2, 10, 4, 10, internLocalized("bBoom2"), 0, 1, 10, 7, 11, 2, 11, 4, 11, internLocalized("bBoom3"), 0, 1, 11, 8, 12, 2, 13, 0, 4, 13, internLocalized("bTurk3"), 0, 4, 12, internLocalized("bintern1"), 0, 8, 14, 2, 16, 2, 15, 4, 14, internLocalized("bintern2"), 0, 9, 127, 3, 6, 0, 0, 6, 3, 0, 6, 4, 0, 6, 5, 1, 6, 6, 1, 6, 7, 1, 6, 8, 1, 6, 9, 1, 6, 10, 2, 6, 11, 2, 6, 12, 2, 6, 13, 2, 6, 17, 2, 8, 0, 0, 2, 1, 0, 2, 2, 4, 2, internLocalized("cJD1"), 0, 8, 3, 4, 3, internLocalized("cCarla1"), 0, 8, 4, 0, 4, 4, internLocalized("cJD2"), 0, 8, 5, 0, 4, 5, internLocalized("cElliot1"), 0, 8, 6, 0, 4, 6, internLocalized("cElliot2"), 0, 8, 7, 0, 8, 8, 0, 4, 8, internLocalized("cElliot3"), 0, 8, 9, 4, 9, internLocalized("cElliot4"), 0, 8, 10, 4, 10, internLocalized("cElliot5"), 0, 8, 11, 4, 11, internLocalized("cJD3"), 0, 8, 12, 0, 8, 13, 2, 14, 0, 2, 15, 2, 16, 0, 8, -1, 1, 16, 1, 14, 1, 15, 7, 18, 2, 18, 0, 1, 18, 8, 17, 0, 9};
	}
}
