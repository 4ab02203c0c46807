/*
 * Runs the race mini-game: three lanes scroll toward the player while the car changes lane, jumps
 * and hits generated obstacles. initRace loads the sprites, derives a scale from the tile width,
 * places the car and reads the level's parameters. update runs the timers, keys and level end each
 * tick. paint draws the frame and also advances speed, collisions, scrolling and jump physics.
 * Rows are generated as they reach the top of the view into raceOccupancy, whose columns 0 to 2
 * hold lane contents and columns 3 to 5 the animation state of a struck obstacle. Row numbers
 * decrease as the car moves up the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Race mini-game screen.
final class RaceScreen {

	/**
	 * Holds the road, car and obstacle frames; its frame numbers are used as fixed ids throughout.
	 */
	private Sprite activeTileShader;
	private Sprite activeSpriteB;
	private int tileWidth;
	private int tileHeight;
	private int halfTileWidth;
	private int halfTileHeight;
	/**
	 * Its viewY decreases every frame by the distance the car covers.
	 */
	private Camera trackView;
	/**
	 * Target lane, 0 to 2, chosen by input; carLane is derived from carX instead.
	 */
	private int racePrimaryLane;
	private int carLane;
	private int carRow;
	/**
	 * Computed with the same formula as carRow, so both collision lookups in paint read the same
	 * cell.
	 */
	private int probeRow;
	private int finishRow;
	private int startRow;
	/**
	 * Track x of the centre of racePrimaryLane, toward which carX slides.
	 */
	private int racePrimaryLaneTargetX;
	private int carY;
	private int carX;
	/**
	 * Ramps to 275 at the start and gains 30 on each boost. The speed bar is full at 500.
	 */
	private int raceCarSpeed;
	/**
	 * Jump height and velocity in scaled units; drawCar turns the height into pixels with
	 * scaled(...) >> 5.
	 */
	private int raceCarJumpOffset;
	private int raceJumpVelocity;
	private boolean raceCarAirborne;
	/**
	 * Drawing offset that pushes the car down after a crash. It decays by 10 per frame once the
	 * car is clear, and values above 6 shake the view.
	 */
	private int raceCarCrashOffset;
	private byte[] raceSpeedBarLevels;
	private int raceCarStateId;
	private int raceCarAnimFrame;
	/**
	 * Counts down to the next speed boost and is reset to 160 on any contact.
	 */
	private int raceBoostTimer;
	private CounterMap raceOccupancy;
	private int raceTrackLength;
	/**
	 * Both thresholds are compared with a random roll from 0 to 1023 in generateCell.
	 */
	private int raceObstacleThreshold;
	private int raceSparseThreshold;
	/**
	 * Rows whose number is a multiple of this become full barrier rows.
	 */
	private int raceEventDistance;
	/**
	 * Sideways slide speed per frame on the ground; raceAirSpeed is used while airborne.
	 */
	private int raceMoveSpeed;
	private int raceAirSpeed;
	// Per level: time limit in seconds, track length in rows, obstacle threshold, barrier distance
	private static int[] raceLevelParams = {120, 150, 100, 149, 120, 200, 200, 190, 130, 300, 250, 149, 90, 300, 250, 59, 90, 400,
			300, 39, 80, 400, 350, 26, 95, 500, 400, 27, 90, 500, 450, 25, 105, 600, 500, 30, 100, 600, 500, 25};
	/**
	 * Counts crashes in this run, for awards 28 and 29.
	 */
	private int raceCarCrashCount;
	/**
	 * Ratio of tileWidth to 110 in 8.8 fixed point: 256 for a 110-pixel tile, 128 for a 55-pixel
	 * tile.
	 */
	private int raceScale;
	private boolean raceUpToSpeed;
	private boolean raceCompleted;
	private boolean raceFailed;
	private String raceMessageText;
	private int raceMessageTimer;
	/**
	 * Cell values used for low rolls; raceDenseSequence is used for the rest, where its zeros
	 * leave a cell empty.
	 */
	private byte[] raceSparseSequence = {12, 1};
	private byte[] raceDenseSequence = {17, 15, 0, 0};
	/**
	 * Last row whose contents drawTrack generated, so each new top row is filled only once.
	 */
	private int raceTrackDirtyRow;

	/**
	 * Scales a tile-110 value to the loaded tiles. With raceScale 128, 275 becomes 137.
	 */
	private int scaled(int value)
	{
		return value * this.raceScale >> 8;
	}
	
	final void initRace()
	{
		Utils.random.setSeed( System.currentTimeMillis() );
		this.activeTileShader = Sprite.load("/raceA", GameController.wifiFlag ? 320 : GameController.screenWidth, 1000, true);
		this.activeSpriteB = Sprite.load("/raceB", GameController.wifiFlag ? 320 : GameController.screenWidth, 800, true);
		this.tileWidth = this.activeTileShader.getWidth(11);
		this.tileHeight = this.activeTileShader.getHeight(11);
		this.halfTileWidth = this.tileWidth >> 1;
		this.halfTileHeight = this.tileHeight >> 1;
		// A 55-pixel tile gives (55 << 8) / 110 = 128, which selects the slower slide speeds
		// below.
		this.raceScale = (this.tileWidth << 8) / 110;
		
		if(this.raceScale <= 128)
		{
			this.raceMoveSpeed = 20;
			this.raceAirSpeed = 10;
		}
		else
		{
			this.raceMoveSpeed = 25;
			this.raceAirSpeed = 15;
		}	

		final int viewWidth = this.tileWidth * 5;
		final int viewHeight = GameController.screenHeight;
		// Rows that fit in the view plus a margin of 10.
		final int rowCount = viewHeight / this.tileHeight + 10;
		this.raceOccupancy = new CounterMap(6, rowCount);
		this.trackView = new Camera(viewWidth, viewHeight);
		this.trackView.invalidateAll();
		this.trackView.fillDirtyRects(0);
		
		this.trackView.viewY = this.scaled(982839);
		this.trackView.updateScroll();
		this.trackView.fillDirtyRects(0);
		// Puts the car one and a quarter tiles above the bottom edge of the view.
		this.carY = this.trackView.viewY + viewHeight - this.tileHeight - (this.tileHeight >> 2);
		this.setLane(1);
		// Snaps carX to the lane centre so the car does not slide in at the start.
		this.carX = this.racePrimaryLaneTargetX;
		this.raceCarSpeed = 0;
		this.raceBoostTimer = 160;
		
		// Each level has four entries. slotIndex 2 reads index 8: a 130 second limit, 300 rows,
		// threshold 250 and barrier distance 149.
		final int paramIndex = MiniGamesMenu.slotIndex << 2;
		// The timer starts at minus the time limit and counts up; update fails the race once it
		// reaches 0.
		GameController.timer.start(raceLevelParams[paramIndex] * -1000);
		GameController.secondTimer.start(0);
		this.raceTrackLength = raceLevelParams[paramIndex + 1];
		this.raceObstacleThreshold = raceLevelParams[paramIndex + 2];
		this.raceEventDistance = raceLevelParams[paramIndex + 3];
		// With a threshold of 250, rolls 1 to 82 pick from the sparse sequence.
		this.raceSparseThreshold = this.raceObstacleThreshold / 3;
		
		this.carRow = this.carY / this.tileHeight;
		// The finish row is one view height above the car's starting row, and the start row lies
		// raceTrackLength rows before it. Because rows decrease as the car advances, "start"
		// marks the far end of the run.
		this.finishRow = this.carRow - this.trackView.height / this.tileHeight;
		this.startRow = this.finishRow - this.raceTrackLength;
		
		this.raceFailed = false;
		this.raceCompleted = false;
		this.raceUpToSpeed = false;
		this.raceMessageText = Utils.localize("raceStart");
		this.raceMessageTimer = 15;
		this.raceCarCrashCount = 0;
		new StringBuffer().append("/minigames/race/").append(MiniGamesMenu.slotIndex).toString();
	}
	
	// Picks the content of one lane cell of a row: -1 outside the track, 127 for a full barrier row
	private byte generateCell(final int row)
	{
		// Rows from finishRow toward the car's starting area, and rows at or beyond startRow, stay
		// outside the obstacle range.
		if(row >= this.finishRow)
			return -1;
		
		if(row <= this.startRow)
			return -1;
		
		if(row % this.raceEventDistance == 0)
		{
			return 127;
		}
		
		// Example with threshold 250: roll 50 gives 12 and roll 51 gives 1; roll 200 gives 17 and
		// roll 201 gives 15; rolls 202 and 203 give 0. Roll 0 and rolls above 250 give 0.
		int roll = Utils.nextNonNegativeInt() & 0x3FF;
		if(roll > this.raceObstacleThreshold)
		{
			roll = -1;
		}
		
		return roll <= 0 ? 0 :
			roll < this.raceSparseThreshold ?
					this.raceSparseSequence[roll % this.raceSparseSequence.length] :
						this.raceDenseSequence[roll % this.raceDenseSequence.length];
	}


	/**
	 * 17, 12 and 1 weigh 2 and hit even while jumping. A barrier (127) weighs 1 and can be jumped.
	 * 15, empty and -1 weigh 0 and never count as a crash.
	 */
	private static int collisionWeight(final int cell)
	{
		if(cell == 17)
		{
			return 2;
		}
		
		if(cell == 12)
			return 2;
			
		if(cell == 1)
			return 2;
			
		if(cell == 127)
			return 1;
			
		return 0;
	}


	/**
	 * Draws a vertical strip of frame 19, or 27 for the second layer, in steps of that frame's
	 * height. Pass 0 draws the base; pass 1 draws scattered decorations over it.
	 */
	static void drawLayer(final Sprite sprite, final Graphics g, final Camera camera, final int x, final int y, final boolean firstLayer, final int pass)
	{
		final int frame = firstLayer ? 19 : 27;
		final int step = sprite.getHeight(frame);
		
		// Here y is the view top, so rowY lands on multiples of step in track coordinates, and the
		// hash picks the same decoration for a track row every frame.
		int top = y - ( (camera == null) ? 0 : camera.viewY) % step;
		int bottom = y + GameController.screenHeight;
		
		if(pass == 1)
		{
			// Starting 64 steps higher lets a tall decoration that begins above the view still
			// reach into it.
			top -= step << 6;
			bottom += step << 2;
		}	

		int nextFree = top;
		
		for(int rowY = top; rowY < bottom; rowY += step)
		{
			if(pass == 0)
			{
				sprite.draw(g, camera, frame, x, rowY, 0, 0);
			}
			else if(pass == 1 && rowY >= nextFree)
			{
				final int hash = Utils.hashMix(rowY + (firstLayer ? 500 : 0)) & 0x3FF;
				
				// About 51 of 1024 rows get a decoration: frames 20 to 26, or 28 to 34 on the
				// second layer.
				if(hash <= 50)
				{
					int decoration = hash % 7 + 20;
					
					if(!firstLayer)
					{
						decoration += 8;
					}
					
					sprite.draw(g, camera, decoration, x, rowY, 0, 0);
					// Skip the rows covered by the decoration just drawn
					nextFree = rowY + sprite.getHeight(decoration) / step * step;
				}
			}
		}
	}

	/**
	 * top and bottom are track y values. Only the row containing top is generated, so rows are
	 * filled one at a time as they scroll in at the top.
	 */
	private void drawTrack(final Graphics g, final Camera camera, final int x, final int y, final int top, final int bottom, final int pass)
	{
		int row = top / this.tileHeight;
		int rowY = row * this.tileHeight;
		
		// Fill a newly reached row with obstacles
		if(this.raceTrackDirtyRow != row)
		{
			this.raceTrackDirtyRow = row;
			
			// -1 in columns 3 to 5 marks an obstacle that has not been triggered yet.
			this.raceOccupancy.setValue(3, row, (byte)-1);
			this.raceOccupancy.setValue(4, row, (byte)-1);
			this.raceOccupancy.setValue(5, row, (byte)-1);
			// Three separate rolls let each lane differ. A barrier row still gets 127 in every
			// lane, because the barrier test does not depend on the roll.
			this.raceOccupancy.setValue(0, row, this.generateCell(row));
			this.raceOccupancy.setValue(1, row, this.generateCell(row));
			this.raceOccupancy.setValue(2, row, this.generateCell(row));
			
			if(this.raceOccupancy.getValue(0, row) != 127)
			{
				int leftBlocked = 0;
				int middleBlocked = 0;
				int rightBlocked = 0;
				
				// Looks at the new row and the two rows below it, which are nearer the car.
				// Example: left blocked at row+1, middle at row, right at row+2 sums to 3, so the
				// new row is emptied. 15 has weight 0 and never counts.
				for(int ahead = 0; ahead < 3; ++ahead)
				{
					if(collisionWeight(this.raceOccupancy.getValue(0, row + ahead)) != 0)
					{
						leftBlocked = 1;
					}
					
					if(collisionWeight(this.raceOccupancy.getValue(1, row + ahead)) != 0)
					{
						middleBlocked = 1;
					}
					
					if(collisionWeight(this.raceOccupancy.getValue(2, row + ahead)) != 0)
					{
						rightBlocked = 1;
					}
				}
				
				// Keep the road passable: clear the row when every lane is blocked
				if(leftBlocked + middleBlocked + rightBlocked >= 3)
				{
					this.raceOccupancy.setValue(0, row, (byte)0);
					this.raceOccupancy.setValue(1, row, (byte)0);
					this.raceOccupancy.setValue(2, row, (byte)0);
				}
			}
		}
		
		// Visible rows plus two for partly shown rows at both ends.
		int rowsLeft = (bottom - top) / this.tileHeight + 2;
		
		while(rowsLeft-- > 0)
		{
			// Lanes occupy tile columns 1 to 3 of the five-tile-wide view.
			int laneX = this.tileWidth;
			
			for(int lane = 0; lane < 3; ++lane)
			{
				if(pass == 0)
				{
					this.activeTileShader.draw(g, camera, 11, x + laneX, y + rowY, 0, 0);
				}
				else if(pass == 1)
				{
					// Frames 10 and 16 mark the start and finish rows on the middle lane while
					// carRow is above startRow.
					if(row == this.startRow && lane == 1 && this.carRow > this.startRow)
					{
						this.activeTileShader.draw(g, 10, x + laneX + this.halfTileWidth, y + rowY, GameController.frameCounter, 0);
					}
					
					if(row == this.finishRow && lane == 1 && this.carRow > this.startRow)
					{
						this.activeTileShader.draw(g, 16, x + laneX + this.halfTileWidth, y + rowY, GameController.frameCounter, 0);
					}
					
					// Columns lane+3 hold -1 until the car triggers the obstacle, then a frame
					// counter that grows by one per draw.
					final byte cell = this.raceOccupancy.getValue(lane, row);
					if(cell >= 0)
					{
						final int cellX = laneX + this.halfTileWidth;
						int cellY = rowY + this.halfTileHeight;
						
						switch(cell)
						{
							case 1:
							{
								if(this.raceOccupancy.getValue(lane, row + 1) <= 0)
								{
									cellY += (y + rowY >> 3) - this.halfTileHeight;
								}
								
								final byte state = this.raceOccupancy.getValue(lane + 3, row);
								// The lane check uses the animated car lane (carLane)
								// rather than the target lane, so an obstacle triggers only where
								// the car actually is.
								if(state < 0 && lane == this.carLane && Math.abs(this.carRow - row) < 3)
								{
									this.raceOccupancy.setValue(lane + 3, row, (byte)0);
								}
								
								if(state >= 0)
								{
									this.activeTileShader.draw(g, 0, x + cellX, y + cellY, state, 0);
									this.raceOccupancy.increment(lane + 3, row);
									break;
								}
								
								this.activeTileShader.draw(g, 1, x + cellX, y + cellY, GameController.frameCounter, 0);
								break;
							}
							case 12:
							{
								final byte state = this.raceOccupancy.getValue(lane + 3, row);
								
								// Triggers within one row of the car; case 1 uses three rows, and
								// cases 15 and 17 need the exact row.
								if(state < 0 && lane == this.carLane && Math.abs(this.carRow - row) < 2)
								{
									this.raceOccupancy.setValue(lane + 3, row, (byte)0);
								}
								
								if(state >= 0)
								{
									// Clamped so the hit animation holds its last frame.
									final int frame = Math.min(state, this.activeTileShader.getFrameCount(13) - 1);
									this.activeTileShader.draw(g, 13, x + cellX, y + cellY - 30, frame, 0);
									this.raceOccupancy.increment(lane + 3, row);
									break;
								}
								
								this.activeTileShader.draw(g, 12, x + cellX, y + cellY - 30, GameController.frameCounter, 0);
								break;
							}
							case 15:
							{
								final byte state = this.raceOccupancy.getValue(lane + 3, row);
								
								// Only while the car is not in the air; once triggered, frame 14
								// replaces 15 and never advances.
								if(state < 0 && this.raceCarJumpOffset <= 0 && lane == this.carLane && row == this.carRow)
								{
									this.raceOccupancy.setValue(lane + 3, row, (byte)0);
								}
								
								if(state >= 0)
								{
									this.activeTileShader.draw(g, 14, x + cellX, y + cellY, 0, 0);
									break;
								}
								
								this.activeTileShader.draw(g, 15, x + cellX, y + cellY, 0, 0);
								break;
							}
							case 17:
							{
								final byte state = this.raceOccupancy.getValue(lane + 3, row);
								
								if(state < 0 && lane == this.carLane && row == this.carRow)
								{
									this.raceOccupancy.setValue(lane + 3, row, (byte)0);
								}
								
								if(state >= 0)
								{
									final int frame = Math.min(state, this.activeTileShader.getFrameCount(18) - 1);
									this.activeTileShader.draw(g, 18, x + cellX, y + cellY, frame, 0);
									this.raceOccupancy.increment(lane + 3, row);
									break;
								}
								
								this.activeTileShader.draw(g, 17, x + cellX, y + cellY, GameController.frameCounter, 0);
								break;
							}
							case 127:
								// One barrier sprite per row, drawn when the loop reaches lane 2,
								// at that lane's left edge.
								if(lane == 2)
								{
									this.activeTileShader.draw(g, 9, x + laneX, y + rowY, GameController.frameCounter, 0);
								}
								break;
							default:
								break;
						}
					}
				}
				
				laneX += this.tileWidth;
			}
			rowY += this.tileHeight;
			++row;
		}
	}
	
	private void setLane(final int lane)
	{
		if (this.racePrimaryLane != lane)
		{
			GameController.playSound("change");
		}
		
		this.racePrimaryLane = Utils.clamp(lane, 0, 2);
		// Lane 1 with a 55-pixel tile gives 55 + 55 + 27 = 137.
		this.racePrimaryLaneTargetX = this.tileWidth + this.tileWidth * this.racePrimaryLane + (this.tileWidth >> 1);
	}
	
	private void jump()
	{
		// Because a jump needs the car grounded, a second jump cannot start in mid-air.
		if(!this.isGrounded())
			return;
		
		GameController.playSound("jump");	
		this.raceJumpVelocity = 120;
		
		this.raceCarAirborne = true;
	}

	final void paint(final Graphics g)
	{
		final boolean hasMessage = this.raceMessageText != null;
		g.setColor(0);
		g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
		
		final int left;
		// Centres the five-tile track on screen; Camera.screenX is shared static state read by
		// paintTiles.
		Camera.screenX = left = GameController.screenWidth - this.trackView.width >> 1;
		Camera.screenY = 0;
		
		// Shake the view after a crash
		if(this.raceCarCrashOffset > 6)
		{
			Camera.screenX += Utils.randomInRange(-1, 1);
		}
		
		final int carScreenX = left + this.carX - this.trackView.viewX;
		final int carScreenY = 0 + this.carY - this.trackView.viewY;
		// A tap below the panel on the car sprite jumps. Elsewhere it moves one lane toward the
		// tap, but only when the tap is more than half a tile from the target lane's centre.
		if(GameCanvas.pressedThisFrame && !hasMessage && GameCanvas.pointerY > GameController.getPanelHeight())
		{
			if(this.drawCar(g, carScreenX, carScreenY, -1))
			{
				this.jump();
			}
			else
			{
				final int pointerOffset = GameCanvas.pointerX - left - this.racePrimaryLaneTargetX;
				
				if(Math.abs(pointerOffset) > this.tileWidth >> 1)
				{
					this.setLane(this.racePrimaryLane + (pointerOffset > 0 ? 1 : -1));
				}
			}
		}
		
		this.carX = Utils.moveToward(this.carX, this.racePrimaryLaneTargetX, this.isGrounded() ? this.raceMoveSpeed : this.raceAirSpeed);
		
		final int viewTop = this.trackView.viewY;
		final int viewBottom = viewTop + this.trackView.height;
		// A null Graphics with the camera draws into trackView's buffer, which trackView.paintTiles
		// puts on the screen below. This also generates the new rows before they are drawn.
		this.drawTrack(null, this.trackView, 0, 0, viewTop, viewBottom, 0);
		
		drawLayer(this.activeTileShader, null, this.trackView, this.tileWidth, viewTop, true, 0);
		drawLayer(this.activeTileShader, null, this.trackView, this.tileWidth, viewTop, true, 1);
		drawLayer(this.activeTileShader, null, this.trackView, this.tileWidth << 2, viewTop, false, 0);
		drawLayer(this.activeTileShader, null, this.trackView, this.tileWidth << 2, viewTop, false, 1);
		
		g.setClip(left, 0, this.trackView.width, this.trackView.height);
		this.trackView.paintTiles(g, Camera.screenX, Camera.screenY);
		g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		
		// Shadow first, then obstacles, then the car, so the car is drawn over obstacles and its
		// shadow under them.
		this.drawCar(g, carScreenX, carScreenY, 0);
		// With no camera, obstacles are drawn straight to the screen; -viewTop turns track y into
		// screen y. One extra tile keeps sprites from the row just below the view.
		this.drawTrack(g, null, left, 0 - viewTop, viewTop, viewBottom + this.tileHeight, 1);
		this.drawCar(g, carScreenX, carScreenY, 1);
		
		if(!hasMessage)
		{
			// Gains 5 per frame, so reaching 275 takes 55 frames. raceUpToSpeed then lets update
			// start the countdown.
			if(!this.raceUpToSpeed && this.raceCarSpeed < 275)
			{
				this.raceCarSpeed = Utils.moveToward(this.raceCarSpeed, 275, 5);
				
				if(this.raceCarSpeed >= 275)
				{
					this.raceUpToSpeed = true;
				}
			}
			
			// Lane centres sit at tileWidth * (lane + 1) + half, so with 55-pixel tiles a carX of
			// 137 gives (137 - 55) / 55 = 1.
			this.carLane = (this.carX - this.tileWidth) / this.tileWidth;
			this.carRow = (this.carY + (this.tileHeight >> 2)) / this.tileHeight;
			this.probeRow = (this.carY + (this.tileHeight >> 2)) / this.tileHeight;
			final byte cell = this.raceOccupancy.getValue(this.carLane, this.carRow);
			final byte cellAhead = this.raceOccupancy.getValue(this.carLane, this.probeRow);
			final int weight = Math.max(collisionWeight(cell), collisionWeight(cellAhead));
			
			if(weight == 0)
			{
				this.raceCarCrashOffset = Utils.moveToward(this.raceCarCrashOffset, 0, 10);
			}
			else if(this.raceCarJumpOffset <= 0 || weight >= 2)
			{
				// Counted once per contact: the offset is set below and only decays while the car
				// is clear.
				if(this.raceCarCrashOffset == 0)
				{
					++this.raceCarCrashCount;
					
					if(this.raceCarCrashCount >= GameController.awardThreshold(29))
					{
						GameController.giveAward(29);
					}
					
					switch(cell)
					{
						case 1:
							GameController.playSound("crash_1");
							break;
						case 12:
							GameController.playSound("crash_2");
							break;
						case 15:
							GameController.playSound("crash_3");
							break;
						case 17:
							GameController.playSound("crash_4");
							break;
						case 127:
							GameController.playSound("crash_5");
							break;
						default:
							break;
					}
					
					if(this.raceCarSpeed > 25)
					{
						this.raceCarSpeed -= 25;
					}
					
					// At speed 275 a crash drops speed to 250, giving an offset of 7, which is
					// above 6 and shakes the view.
					this.raceCarCrashOffset = this.raceCarSpeed >> 5;
				}
				
				this.raceBoostTimer = 160;
			}
			
			// Until the far end is passed, speed gains 30 every 161 ticks without contact. Past
			// it, speed falls by 5 per frame and the end awards are given once.
			if(this.carRow > this.startRow)
			{
				--this.raceBoostTimer;
				
				if(this.raceBoostTimer < 0)
				{
					this.raceBoostTimer = 160;
					this.raceCarSpeed += 30;
					
					if(this.raceCarSpeed > 500)
					{
						GameController.playSound("speed1");
					}
					else
					{
						GameController.playSound("speed");
					}
				}
			}
			else
			{
				this.raceCarSpeed = Utils.moveToward(this.raceCarSpeed, 0, 5);
				
				if(!this.raceCompleted)
				{
					this.raceCompleted = true;
					
					// secondTimer measures the race from when speed first reached 275, for award
					// 27.
					if(GameController.secondTimer.getElapsedMillis() <= GameController.awardThreshold(27) * 1000)
					{
						GameController.giveAward(27);
					}
					
					if(this.raceCarCrashCount == 0)
					{
						GameController.giveAward(28);
					}
					
					if(MiniGamesMenu.slotIndex >= 9)
					{
						GameController.giveAward(30);
					}
				}
			}
			
			// At speed 275 and raceScale 256 the track scrolls 275 >> 4 = 17 pixels per frame.
			final int distance = this.scaled(this.raceCarSpeed) >> 4;
			this.trackView.viewY -= distance;
			this.carY -= distance;
			this.trackView.updateScroll();
			this.trackView.fillDirtyRects(0);
			
			// After a jump the height runs 120, 230, 330 and so on, peaking at 780 after 12 ticks.
			// Below zero the velocity is pushed back and damped by a quarter, giving a small
			// bounce until isGrounded zeroes both.
			this.raceCarJumpOffset += this.raceJumpVelocity;
			
			if(this.raceCarJumpOffset > 0)
			{
				this.raceJumpVelocity -= 10;
			}
			else if(this.raceCarJumpOffset < 0)
			{
				this.raceCarAirborne = false;
				this.raceJumpVelocity -= this.raceCarJumpOffset >> 2;
				this.raceJumpVelocity -= this.raceJumpVelocity >> 2;
			}
			
			if(this.isGrounded())
			{
				this.raceJumpVelocity = 0;
				this.raceCarJumpOffset = 0;
			}
		}
		
		// Speed bar
		final int segmentHeight = this.activeSpriteB.getHeight(7);
		// Fits as many segments as possible between the panel and the bottom, with 5 pixels spare
		// at each end.
		final int segments = (GameController.screenHeight - GameController.getPanelHeight() - 5 - 5) / segmentHeight;
		
		final int barBottom = 5 + GameController.getPanelHeight() + segments * segmentHeight;
		int segmentY = barBottom - segmentHeight;
		
		// With 20 segments, speed 275 lights 11 of them.
		int litSegments = this.raceCarSpeed * segments / 500;
		
		if(litSegments > segments)
		{
			litSegments = segments;
		}
		
		if(this.raceSpeedBarLevels == null || this.raceSpeedBarLevels.length < segments)
		{
			this.raceSpeedBarLevels = new byte[segments];
		}	

		final int maxLevel = this.activeSpriteB.getFrameCount(7) - 1;
		
		for(int segment = 0; segment < litSegments; ++segment)
		{
			// Lit segments brighten one level per frame. The loop stops at a segment that has just
			// turned on, so new segments light one per frame from the bottom.
			if(this.raceSpeedBarLevels[segment] < maxLevel && ++this.raceSpeedBarLevels[segment] == 1)
			{
				break;
			}
		}
		
		for(int segment = litSegments; segment < segments; ++segment)
		{
			if(this.raceSpeedBarLevels[segment] > 0)
			{
				--this.raceSpeedBarLevels[segment];
			}
		}
		
		for(int segment = 0; segment < segments; ++segment)
		{
			// Splits the bar into four bands of frames 7 to 10; with 20 segments, segments 0 to 4
			// use frame 7.
			final int frame = (segment << 2) / segments + 7;
			int level = this.raceSpeedBarLevels[segment];
			
			if(this.raceCarSpeed >= 450 && level != 0)
			{
				// At 450 and above, lit segments cycle through levels 1 to 4, with pairs of
				// neighbouring segments in the same phase.
				level = 1 + (Integer.MAX_VALUE - GameController.frameCounter + (segment >> 1) & 3);
			}
			
			this.activeSpriteB.draw(g, frame, 5, segmentY, level, 0);
			segmentY -= segmentHeight;
		}
		
		this.activeSpriteB.draw(g, 1, 5, segmentY, 0, 0);
		this.activeSpriteB.draw(g, 0, 5 + (this.activeSpriteB.getWidth(7) >> 1), GameController.screenHeight, 0, Graphics.HCENTER | Graphics.BOTTOM);
		
		if(this.raceCarSpeed >= 500)
		{
			final int flameHeight = this.activeSpriteB.getHeight(2);
			// Flames overlap by an eighth of their height, and each is one frame ahead of the one
			// above, at half the frame rate.
			final int flameStep = flameHeight - (flameHeight >> 3);
			
			int flameFrame = 0;
			
			for(int flameY = GameController.getPanelHeight(); flameY < GameController.screenHeight; flameY += flameStep)
			{
				this.activeSpriteB.draw(g, 2, 5, flameY, GameController.frameCounter + flameFrame++ >> 1, 0);
			}
		}
		
		// Track progress indicator
		final int trackWidth = this.activeSpriteB.getWidth(3);
		final int trackX = GameController.screenWidth - 5 - trackWidth;
		
		this.activeSpriteB.drawTiled(g, 3, trackX, 5, trackWidth, GameController.screenHeight - 5 - 5, 0);
		this.activeSpriteB.draw(g, 5, trackX, 5, 0, 0);
		this.activeSpriteB.draw(g, 4, trackX, GameController.screenHeight - 5, 0, 32);
		
		// 0 when carY is at finishRow and the full bar height when it reaches startRow. With a
		// 300-pixel bar, a 150-row track and the car 75 rows past finishRow, the marker is 150
		// pixels up.
		final int progress = (this.finishRow * this.tileHeight - this.carY) * (GameController.screenHeight - 5 - 5) / (this.finishRow - this.startRow) / this.tileHeight;
		final int markerY = GameController.screenHeight - 5 - progress;
		this.activeSpriteB.draw(g, 6, trackX + (trackWidth >> 1) - 1, markerY, 0, 3);
		
		if(this.raceMessageText != null)
		{
			GameController.drawCenteredText(g, this.raceMessageText);
			
			// Sets pendingInput to 16, the same value update compares inputKeys with to continue.
			if(GameController.clickReady)
			{
				GameController.pendingInput = 16;
			}
		}
		
		if(this.raceCompleted && this.raceCarSpeed == 0)
		{
			GameController.drawCenteredText(g, Utils.localize("raceWin"));
			GameController.drawCenteredText(g, Utils.localize("PRESS_ON_SCREEN_TO_CONTINUE"));
			
			if(GameController.clickReady)
			{
				GameController.pendingInput = 16;
			}
		}
		
		GameController.drawTopBar(g, false);
	}
	
	// A negative pass only tests whether the car sprite was hit; 0 draws the shadow, 1 the car
	private boolean drawCar(final Graphics g, final int x, final int y, final int pass)
	{
		// Only the hit test in the negative pass can return true; passes 0 and 1 always return
		// false.
		final int shadowOffset = this.activeTileShader.getHeight(4) >> 3;
		
		if(pass < 0)
		{
			return this.activeTileShader.draw(g, 4, x, y + shadowOffset, 0, 0);
		}
		
		if(pass == 0)
		{
			// At height 780 with raceScale 256, the shadow moves 48 + 8 pixels right and 24 down
			// while the car rises 24.
			this.activeTileShader.draw(g, 6, x + (this.scaled(this.raceCarJumpOffset) >> 4) + 8, y + (this.scaled(this.raceCarJumpOffset) >> 5), 0, 1);
		}
		
		final int carDrawY = y - (this.scaled(this.raceCarJumpOffset) >> 5) + this.raceCarCrashOffset;
		
		if(pass == 1)
		{
			// Priority runs crash (2) over airborne (5) over steering (7 or 8) over the default
			// (4). Steering shows only when the car is more than 16 pixels from its target.
			int anim = 4;
			
			if(Math.abs(this.carX - this.racePrimaryLaneTargetX) > 16)
			{
				if(this.carX > this.racePrimaryLaneTargetX)
				{
					anim = 7;
				}
				
				if(this.carX < this.racePrimaryLaneTargetX)
				{
					anim = 8;
				}
			}
			
			if(this.raceCarAirborne)
			{
				anim = 5;
			}
			
			if(this.raceCarCrashOffset > 0)
			{
				anim = 2;
			}
			
			if(this.raceCarStateId != anim)
			{
				this.raceCarStateId = anim;
				this.raceCarAnimFrame = 0;
			}
			
			int frame = this.raceCarAnimFrame++;
			// After the crash frames run out, frame 4 is drawn while raceCarStateId stays 2, so
			// the frame counter keeps counting.
			if(anim == 2 && this.raceCarAnimFrame > this.activeTileShader.getFrameCount(2) - 1)
			{
				anim = 4;
			}
			
			if(anim == 7)
			{
				frame = Math.min(frame, this.activeTileShader.getFrameCount(7) - 1);
			}
			
			if(anim == 8)
			{
				frame = Math.min(frame, this.activeTileShader.getFrameCount(8) - 1);
			}
			
			// Frame 3 is drawn under the car once the far end is passed.
			if(this.carRow <= this.startRow)
			{
				this.activeTileShader.draw(g, 3, x, carDrawY + shadowOffset, frame, 0);
			}
			
			this.activeTileShader.draw(g, anim, x, carDrawY + shadowOffset, frame, 0);
		}
		
		return false;
	}

	final void update()
	{
		GameController.markDirty();
		
		// Ends the race at once by stopping the car and marking it complete.
		if(GameCanvas.cheatEnabled)
		{
			GameCanvas.cheatEnabled = false;
			this.raceCarSpeed = 0;
			this.raceCompleted = true;
			this.raceUpToSpeed = true;
		}
		
		if(this.raceFailed)
		{
			// After a timeout the message stays for at least 16 ticks; then input 16 restarts the
			// same level through initRace.
			if(this.raceMessageTimer-- < 0 && GameController.inputKeys == 16)
			{
				this.initRace();
			}
			
			return;
		}
		
		// The countdown runs only between reaching speed and finishing.
		if(this.raceUpToSpeed && !this.raceCompleted && !this.raceFailed)
		{
			if(GameController.timer.update(System.currentTimeMillis() ))
			{
				GameController.timer.toString();
			}
			
			if(GameController.timer.getElapsedMillis() >= 0)
			{
				this.raceFailed = true;
				this.raceMessageText = Utils.localize("timeOver");
				this.raceMessageTimer = 15;
			}
			
			GameController.secondTimer.update(System.currentTimeMillis() );
		}
		
		if(this.raceCompleted && this.raceCarSpeed == 0 && GameController.inputKeys == 16)
		{
			GameController.nextLevel();
			return;
		}

		if(this.raceMessageText != null)
		{
			if(this.raceMessageTimer-- < 0 && GameController.inputKeys != 0)
			{
				this.raceMessageText = null;
				// Clears fireHeld so the key that dismisses the message does not also jump.
				GameCanvas.fireHeld = false;
			}
		}
		
		if(GameController.inputKeys == 64)
		{
			GameController.showMessage(Utils.localize("toMenu"), 100);
			return;
		}
		
		// Each held flag is cleared after use, so one press moves one lane. Left wins over right,
		// and right wins over fire.
		if(GameCanvas.leftHeld)
		{
			GameCanvas.leftHeld = false;
			this.setLane(this.racePrimaryLane - 1);
		}
		else if(GameCanvas.rightHeld)
		{
			GameCanvas.rightHeld = false;
			this.setLane(this.racePrimaryLane + 1);
		}
		else if(GameCanvas.fireHeld)
		{
			GameCanvas.fireHeld = false;
			this.jump();
		}
	}
	
	private boolean isGrounded()
	{
		// Both height and velocity must be within 9 of zero.
		if( (Math.abs(this.raceCarJumpOffset) < 10) && (Math.abs(this.raceJumpVelocity) < 10) )
		{
			return true;
		}
		
		return false;
	}
}
