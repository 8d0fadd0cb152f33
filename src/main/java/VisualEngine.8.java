import javax.microedition.lcdui.Graphics;

/**
 * Static renderer for level selection, text boxes, valves and the shark. World positions are 8.8
 * fixed point (>> 8) and are scaled to screen by 96/128 before the camera is subtracted, so world
 * 200 becomes screen 150.
 */
public class VisualEngine
{
	
	/**
	 * Shared across frames, so every user must empty it after drawing or text piles up.
	 */
	private static StringBuffer smStrBuffer;
	public static int smScreenWidth, smScreenHeight;
	
	// common objects
	private static SpriteObject smValve;
	private static SpriteObject smValveTimer;
	private static SpriteObject smValveFlow;
	
	private static SpriteObject smHudArrowGreen;
	
	private static SpriteObject smShark;
	private static SpriteObject smSharkFin;
	private static SpriteObject smSharkTeeth;
	
	// Level selection variables
	public static SpriteObject smLevelSelCloseupArea, smLevelSelYouAreHere;
	private static SpriteObject smLevelSelIconLevelBoss, smLevelSelIconNormal, smLevelSelIconLevelSpecial;
	public static SpriteObject smLevelSelPressed;
	public static SpriteObject smScrollRightAnimations, smScrollLeftAnimations;
	
	public static String[] smAreaLabels;
			
	private static String smTextLocked, smTextLevel, smTextUnlocked, smTextCompleted, smTextPerfect;
	
	public static int smCameraX, smCameraY;
	
	
	public static final void drawLevelSelection(Graphics g)
	{
		int moveAnimThreshold = 250;
		
		drawLevelSelectionBackground(g);
		
		int selState = GameEngine.smLevelSelectionState;
		int selStateTimer = GameEngine.smLevelSelectionStateTimer;
		int selArea = GameEngine.smLevelSelectionArea;
		int selLevel = GameEngine.smLevelSelectionLevel;
		
		drawLevelSelectionIcons(g);

		// The centred marker and area name only show in state 0, once the move animation timer
		// reaches 250.
		if(selState == 0 && GameEngine.smLevelSelectionMoveAnimTimer >= moveAnimThreshold)
		{
			smLevelSelYouAreHere.draw(g, smScreenWidth/2, smScreenHeight/2);
			
			// draw text
			if( selArea <= 4 && GameEngine.areaLocked(selArea) )
			{
				GameEngine.smSelectionImageFont.drawString(g, smTextLocked, smScreenWidth >> 1, smScreenHeight * 14 / 20, Graphics.HCENTER);
			}
			else
			{
				GameEngine.smSelectionImageFont.drawString(g, smAreaLabels[selArea], smScreenWidth >> 1, smScreenHeight * 14 / 20, Graphics.HCENTER);
			}
		}
		
		drawClouds(g);
		
		// draw camera fly animation in
		if( selState == 2 || selState == 3 )
		{
			int closeUpX;
			
			int moveAnimSmoothThreshold = 1000 >> 1;
			int moveAnimSmoothThresholdSq = moveAnimSmoothThreshold * moveAnimSmoothThreshold;

			closeUpX = smScreenWidth >> 1;
			int closeUpY = smScreenHeight >> 1;
			
			// smooth out moving in
			if( selStateTimer < moveAnimSmoothThreshold )
			{
				int param;
				
				// to offScreen region
				param = moveAnimSmoothThreshold - selStateTimer;
				param *= param;
				param = Util.smoothStep(param, 0, moveAnimSmoothThresholdSq);

				// Param is a 0..1024 fraction. At 0 the area is at -W/2, fully off the left edge;
				// at 1024 it is at W/2, the centre.
				closeUpX += -smScreenWidth + (smScreenWidth * param >> 10);
		
				smLevelSelCloseupArea.setAnimation(selArea, 0, false);
				smLevelSelCloseupArea.draw(g, closeUpX, closeUpY);
			}
		}
		

		// closeUp
		if( selState == 1 || selState == 4 )
		{
			int closeUpX;
			
			int moveAnimSmoothThreshold = 500;
			int moveAnimSmoothThresholdSq = moveAnimSmoothThreshold * moveAnimSmoothThreshold;

			closeUpX = smScreenWidth >> 1;
			int closeUpY = smScreenHeight >> 1;
			
			// smooth out moving in
			if( selStateTimer < moveAnimSmoothThreshold )
			{
				int param;
				
				// to offScreen region
				param = selStateTimer;
				param *= param;
				param = Util.smoothStep(param, 0, moveAnimSmoothThresholdSq);

				closeUpX += -smScreenWidth + (smScreenWidth * param >> 10);
			}
	
			smLevelSelCloseupArea.setAnimation(selArea, 0, false);
			smLevelSelCloseupArea.draw(g, closeUpX, closeUpY);
			
			// The shake window is 350..650, so shakeTimer runs -100..200. The amplitude scales
			// with shakeTimer, reaching about 3 px at 650.
			if( selStateTimer > 350 && selStateTimer < 650 )
			{
				// X shaking
				int maxShake = 300;
				int shakeTimer = selStateTimer - 450;
				int shakeX = 3 * 1024 * shakeTimer / maxShake;
				int sincos = Util.getSin( shakeX );

				sincos = sincos * 5 * shakeTimer / maxShake;
				closeUpX += sincos >> 12;
			}

			int indexStart, indexEnd, indexStep;
			// check whether to iterate down or up
			if( Util.getCollisionBoxValue(smLevelSelCloseupArea, 9, 2) < Util.getCollisionBoxValue(smLevelSelCloseupArea, 0, 2) )
			{
				indexStart = 9;
				indexEnd = -1;
				indexStep = -1;
			}
			else
			{
				// iterate from first to last level
				indexStart = 0;
				indexEnd = 10;
				indexStep = 1;
			}
			
			// iterate through levels to show
			for(int it=indexStart; it != indexEnd; it += indexStep)
			{
				int x, y;
				
				x = Util.getCollisionBoxValue(smLevelSelCloseupArea, it, 1);
				y = Util.getCollisionBoxValue(smLevelSelCloseupArea, it, 2);
				
				SpriteObject iconToUse = smLevelSelIconNormal;
				
				// Icons 0..5 are normal, 6..8 special and 9 the boss.
				if( it > 5 )
				{
					iconToUse = smLevelSelIconLevelSpecial;
				}
				if( it == 9 )
				{
					iconToUse = smLevelSelIconLevelBoss;
				}
				
				byte grade = GameEngine.smLevelRanks[GameEngine.getCurrentLevel(selArea, it) ];
				boolean levelLocked = false;

				if( !GameEngine.smLevelUnlocked[GameEngine.getCurrentLevel(selArea, it) ] )
				{
					levelLocked = true;
				}

				// The icon sprites are shared by all levels, so the frame must be set on every
				// pass. Frames: 3 locked, 0 grade 5, 2 grade 0, 1 any other grade.
				if( levelLocked )
				{
					iconToUse.setAnimationFrame(3);
				}
				else if( grade == 5 )
				{
					iconToUse.setAnimationFrame(0);
				}
				else if( grade == 0 )
				{
					iconToUse.setAnimationFrame(2);
				}
				else
				{
					iconToUse.setAnimationFrame(1);
				}
				
				if( it == GameEngine.smLevelSelectionShakeId && GameEngine.smLevelSelectionShakeTime > 0 )
				{
					int sinusX;
					int shakeMaxTime = 256;
					sinusX = GameEngine.smLevelSelectionShakeTime;
					
					// A shakeTime of 256 gives an angle of 2048. The offset is at most 2 px.
					sinusX = 1024 * 2 * sinusX / shakeMaxTime;
					
					x += (Util.getSin(sinusX) * 2) >> 12;
				}
				
				iconToUse.draw(g, closeUpX + x, closeUpY + y);
				
				// crown
				if( GameEngine.smLevelCompleteWithCrown[ GameEngine.getCurrentLevel(selArea, it) ] )
				{
					// Frame 4 is the crown, drawn over the icon just drawn.
					iconToUse.setAnimationFrame(4);
					iconToUse.draw(g, closeUpX + x, closeUpY + y);
				}
			}
			
			// draw YouAreHere icon, this one is also pressable
			int x = Util.getCollisionBoxValue(smLevelSelCloseupArea, selLevel, 1);
			int y = Util.getCollisionBoxValue(smLevelSelCloseupArea, selLevel, 2);
			
			if( selState == 4 )
			{
				// pressed state
				smLevelSelPressed.draw(g, closeUpX + x, closeUpY + y);
			}
			else
			{
				smLevelSelYouAreHere.draw(g, closeUpX + x, closeUpY + y);
			}
			
			// draw text of selected level
			byte grade = GameEngine.smLevelRanks[ GameEngine.getCurrentLevel(selArea, selLevel) ];
			
			int textY = smScreenHeight * 7 / 10;
			
			// selLevel is zero-based, so level index 0 shows as "1/10".
			smStrBuffer.append(smTextLevel).append(" ").append(selLevel+1).append("/").append(10);
			GameEngine.smSelectionImageFont.drawString(g, smStrBuffer.toString(), smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			
			smStrBuffer.delete(0, smStrBuffer.length());
			
			textY += GameEngine.smSelectionImageFont.getHeight();

			
			// An unlocked level with a grade other than 0, 1 or 5 gets no status line.
			if( !GameEngine.smLevelUnlocked[ GameEngine.getCurrentLevel(selArea, selLevel)] )
			{
				GameEngine.smSelectionImageFont.drawString(g, smTextLocked, smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			}
			else if( grade == 0 )
			{
				GameEngine.smSelectionImageFont.drawString(g, smTextUnlocked, smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);				
			}
			else if( grade == 1 )
			{
				GameEngine.smSelectionImageFont.drawString(g, smTextCompleted, smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);				
			}
			else if( grade == 5 )
			{
				GameEngine.smSelectionImageFont.drawString(g, smTextPerfect, smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);				
			}
		}
		
		
		
		smScrollLeftAnimations.draw(g, 8, smScreenHeight >> 1);
		smScrollRightAnimations.draw(g, smScreenWidth - 8, smScreenHeight >> 1);
	}

	/**
	 * x and y are the centre of the box. The frame sprite must provide animations 0..3 (bottom,
	 * top, right, left edges) and 4..7 (corners).
	 */
	public static final void drawTextBoxBackground(Graphics g, int x, int y, int w, int h, SpriteObject frame, int bgColor)
    {
		int borderW, borderH, borderTileW, borderTileH;
		
		// determine frame sizes
		frame.setAnimation(7, 0, false);
		borderW = frame.getWidth() - frame.getPivotX();
		borderH = frame.getHeight() - frame.getPivotY();
		
		frame.setAnimation(1, 0, false);
		borderTileW = frame.getWidth();
		
		frame.setAnimation(3, 0, false);
		borderTileH = frame.getHeight();
		
		// determine drawing size
		w = (((w-borderW-borderW) / borderTileW)+1)*borderTileW+borderW+borderW;
		h = (((h-borderH-borderH) / borderTileH)+1)*borderTileH+borderH+borderH;
		

        x = x - (w >> 1);
		y = y - (h >> 1);
		
		// draw background
		g.setColor(bgColor);
		// The background is filled first so the frame is drawn over it.
		g.fillRect(x, y, w, h);
		
		// draw frame
		int width, height;
		
		// draw top edge
		frame.setAnimation(1, 0, false);
        width = frame.getWidth();
		
		for(int dx=borderW;dx < w-borderW;dx+=width)
		{
			frame.draw(g, x+dx, y);
		}
		
		// draw bottom edge
		frame.setAnimation(0, 0, false);
        width = frame.getWidth();
		
		for(int dx=borderW;dx < w-borderW;dx+=width)
		{
			frame.draw(g, x+dx, y+h);
		}
		
		// draw left edge        
        frame.setAnimation(3, 0, false);
        height = frame.getHeight();
		
		for(int dy=borderH;dy < h-borderH;dy += height)
		{
			frame.draw(g, x, y+dy);
		}
		
		// draw right edge        
        frame.setAnimation(2, 0, false);
        height = frame.getHeight();
		
		for(int dy=borderH;dy < h-borderH;dy += height)
		{
			frame.draw(g, x+w, y+dy);
		}
		
		// draw corners
		frame.setAnimation(7, 0, false);
		frame.draw(g, x, y);

		frame.setAnimation(6, 0, false);
		frame.draw(g, x+w, y);

		frame.setAnimation(5, 0, false);
		frame.draw(g, x, y+h);
		
		frame.setAnimation(4, 0, false);
		frame.draw(g, x+w, y+h);
    }
	
	public static final void drawPowerup(Graphics g)
	{
		int dx, dy;
		int stickyOutPosition = 55, stickyAngle;
		
		if( GameEngine.smPlayerState == 3 ) // sticky
		{
			// Multiplication binds before the shift, so the radius swings 55 +/- 15.
			stickyOutPosition += 15 * Util.getCos(GameEngine.smTimer) >> 12;
			stickyAngle = GameEngine.getStickyPowerupAngle();
			dx = stickyOutPosition * Util.getCos(stickyAngle) >> 12;
			dy = stickyOutPosition * Util.getSin(stickyAngle) >> 12;
			
			dx += GameEngine.smPlayerX >> 8;
			dy += GameEngine.smPlayerY >> 8;
			
			// The offset is added in world units before scaling, so the 55 radius shows as about
			// 41 px.
			dx = (dx * 96 >> 7) - smCameraX;
			dy = (dy * 96 >> 7) - smCameraY;
			
			// The angle is passed scaled by 256.
			drawArrowIndicator(g, smHudArrowGreen, dx,dy, stickyAngle << 8);
		}
	}
	
	private static final void drawValveBackground(Graphics g, GameObject valve)
	{
		// Fills the static GameObject.smBoundingBox* fields read below, so it must come first.
		valve.getBoundingBox();
		int x, y, w, h;
		x = ((GameObject.smBoundingBoxX * 96) >> 7) - smCameraX;
		y = ((GameObject.smBoundingBoxY * 96) >> 7) - smCameraY;
		
		w = (GameObject.smBoundingBoxW * 96) >> 7;
		h = (GameObject.smBoundingBoxH * 96) >> 7;
		
		// draw water flowing if water is free
		if( GameEngine.smWaterStoppedTimer == 0 && valve.getBoolean(256) && isVisibleOnScreen(x-w, y-h, w+w,h+GameEngine.smLevelHeight) )
		{
			int waterLevel, waterStartLevel;
			int waterOffsetY;
			int drawX, drawY;
			int drawMaxY;
			int lifeTimer;
			int timerDiff;
			int timerMax;
			int sin;
			
			// draw clipped flow
			g.setClip(x, y, w, smScreenHeight - y);
			
			waterStartLevel = (valve.mPosY >> 8) * 96 >> 7;
			
			drawMaxY = (smScreenHeight >> 1) + ((GameEngine.smLevelHeight * 96) >> 7);
			
			timerMax = 5 * 1000;
			lifeTimer = valve.mLifeTimer;
			timerDiff = lifeTimer;
			if( timerDiff > timerMax )
			{
				timerDiff = timerMax;
			}
			
			// animate water
			waterOffsetY = (smValveFlow.getHeight()*3/4);
			waterOffsetY = -waterOffsetY + (lifeTimer>>4) % (waterOffsetY);
			// The scroll only starts after the stream has fully extended.
			if( timerDiff < timerMax )
			{
				waterOffsetY = 0;
			}
			
			waterLevel = (valve.mPosY >> 8) * 96 >> 7;
			// Extends linearly over 5000 timer units. For example, start 100, max 400 and
			// timerDiff 2500 give 250.
			waterLevel = waterLevel + ((drawMaxY - waterLevel) * timerDiff / timerMax);
			
			drawY = 0;
			drawX = x + (w >> 1);
			
			for(int dy=waterLevel;dy > waterStartLevel;dy-=smValveFlow.getHeight() * 3/4)
			{
				smValveFlow.draw(g, drawX, dy - smCameraY + waterOffsetY + drawY);
				sin = Util.getSin(lifeTimer + (dy << 2));
				// The sway computed here applies to the next segment up, within +/- 2 px.
				drawY = sin >> 11;
			}
			
			// Restores the full-screen clip so later drawing is not cut to the valve column.
			g.setClip(0, 0, smScreenWidth, smScreenHeight);
		}
		
		// draw valve image itself
		if( isVisibleOnScreen(x, y, w, h) )
		{
			int animationID = 0;
			
			if( GameEngine.smWaterStoppedTimer == 0 && valve.getBoolean(256) )
			{
				// Advances one frame every 100 units of smTimer while water runs.
				animationID = GameEngine.smTimer / 100 % smValve.getFrameCount();
			}
			
			smValve.setAnimationFrame(animationID);
			smValve.draw(g, x + (w >> 1), y + (h >> 1));
		}
	}
	
	private static final void drawWaterSwitchBackground(Graphics g, GameObject valve)
	{
		valve.getBoundingBox();
		int x, y, w, h;
		x = ((GameObject.smBoundingBoxX * 96) >> 7) - smCameraX;
		y = ((GameObject.smBoundingBoxY * 96) >> 7) - smCameraY;
		
		w = (GameObject.smBoundingBoxW * 96) >> 7;
		h = (GameObject.smBoundingBoxH * 96) >> 7;
		
		// draw valve image itself
		if( isVisibleOnScreen(x, y, w, h) )
		{
			int animationID = 0;
			
			// The opposite of the valve: this one animates only while the water is stopped.
			if( GameEngine.smWaterStoppedTimer != 0 && valve.getBoolean(256) )
			{
				animationID = GameEngine.smTimer / 100 % smValve.getFrameCount();
			}
			
			smValveTimer.setAnimationFrame(animationID);
			smValveTimer.draw(g, x + (w >> 1), y + (h >> 1));
		}
	}
	
	private static final void drawShark(Graphics g, GameObject shark, boolean backgroundPass)
	{
		int x, y;
		int amountX, amountY;
		
		// States 0 and 1 draw only the fin, and only in the background pass. States 4 and 5 draw
		// nothing.
		if( GameEngine.smSharkState == 4 || GameEngine.smSharkState == 5 || GameEngine.smSharkState == 0 || GameEngine.smSharkState == 1 )
		{
			if( GameEngine.smSharkState == 0 || GameEngine.smSharkState == 1 )		
			{
				if( backgroundPass )
				{
					// The fin sinks by the largest of these amounts, up to its full height. For
					// example, at x 25 with a 20 px fin, the left border gives (50-25)*20/50 = 10.
					int amount = 0;
					int leftThreshold = 50, rightThreshold = 50;
					int enterTimeThreshold = 15;		// time spent on entering
					int potentialAmount;
					int wallDist;
					int timeThreshold;
					
					if( (shark.mPosX >> 8) < leftThreshold )
					{
						// close to left border
						if( amount < (potentialAmount = ((leftThreshold - (shark.mPosX >> 8)) * smSharkFin.getHeight() / leftThreshold)) )
						{
							amount = potentialAmount;
						}
					}
					
					wallDist = (GameEngine.smLevelWidth - (shark.mPosX >> 8)) - 32;
					if( wallDist < rightThreshold )
					{
						// close to right border
						if( amount < (potentialAmount = ((rightThreshold - wallDist) * smSharkFin.getHeight() / rightThreshold)) )
						{
							amount = potentialAmount;
						}
					}
					
					if( GameEngine.smSharkState == 0 )
					{
						// entering threshold
						if( GameEngine.smSharkStateTimer < enterTimeThreshold )
						{
							if( amount < (potentialAmount = ((enterTimeThreshold - GameEngine.smSharkStateTimer) * smSharkFin.getHeight() / enterTimeThreshold)) )
							{
								amount = potentialAmount;
							}
						}
					}
					
					if( GameEngine.smSharkState == 1 )
					{
						// entering threshold
						timeThreshold = GameEngine.smSharkStateGoalTime > 0 ? GameEngine.smSharkStateGoalTime : 1;  

						if( amount < (potentialAmount = (GameEngine.smSharkStateTimer * smSharkFin.getHeight() / timeThreshold)) )
						{
							amount = potentialAmount;
						}
					}
					
					// draw fin
					smSharkFin.setAnimationFrame(GameEngine.smSharkMovingLeft ? 0 : 1);
					smSharkFin.draw(g, ((shark.mPosX >> 8) * 96 >> 7) - smCameraX, ((shark.mPosY >> 8) * 96 >> 7) + amount  - smCameraY);
				}
			}
			
			return;
		}
		
		// draw shark
		x = ((shark.mPosX >> 8) * 96 >> 7) - smCameraX;
		y = ((shark.mPosY >> 8) * 96 >> 7) - smCameraY;
		
		amountX = 0;
		amountY = 0;
		
		int waterAmount;
		
		if( GameEngine.smSharkState == 3 ) // charging
		{
			// wiggle
			x += Util.getRandom(5) - 2;
			y += Util.getRandom(2) - 1;
			
			amountX += Util.getRandom(5) - 2;
		}
		
		// floating
		
		waterAmount = Util.getSin( GameEngine.smSharkStateTimer << 5 ) * 13 >> 12;
		// The absolute value means bobbing only lifts the shark, by 0..13 px.
		amountY -= Math.abs(waterAmount);
		
		if( backgroundPass )
		{
			smShark.setAnimationFrame(0);
			smShark.draw(g, x, y);
			
			// draw teeth
			int teethIt = 0;
			// Value 5 of box 0 is the tooth count. Bits 0..5 of smSharkTeethsLeft are the back
			// teeth, and each bit also picks the tooth frame.
			for(int it=0, iteratorCount = Util.getCollisionBoxValue(smShark, 0, 5);it < iteratorCount; it++)
			{
				if( (GameEngine.smSharkTeethsLeft & (1 << teethIt)) != 0 )
				{
					smSharkTeeth.setAnimationFrame(teethIt);
					
					int drawX, drawY;
					drawX = x + Util.getCollisionBoxValue(smShark, it, 1);
					drawY = y + Util.getCollisionBoxValue(smShark, it, 2);
					
					smSharkTeeth.draw(g, drawX, drawY);
				}
				// next tooth
				teethIt++;
			}
			
			// draw eyes
			if( GameEngine.smSharkState == 3 || GameEngine.smTimer % (1000 + GameEngine.smSharkStateHpLeft * 500) < 250 )
			{
				smShark.setAnimationFrame(2);
				
				smShark.draw(g, x, y);
			}
		}
		
		// draw shark and teeth
		if( !backgroundPass || (backgroundPass && !GameEngine.smLevelHasShark || GameEngine.smSharkSwallowedPeg == null) )
		{
			// Front teeth use bits 6 and up. They are drawn before body frame 1 so the body
			// overlaps them, and they share its wiggle and bob.
			int teethIt = 6;
			smShark.setAnimationFrame(1);
			
			// draw teeth
			for(int it=0, iteratorCount = Util.getCollisionBoxValue(smShark, 0, 5);it < iteratorCount; it++)
			{
				if( (GameEngine.smSharkTeethsLeft & (1 << teethIt)) != 0 )
				{
					smSharkTeeth.setAnimationFrame(teethIt);
					
					int drawX, drawY;
					drawX = x + amountX + Util.getCollisionBoxValue(smShark, it, 1);
					drawY = y + amountY + Util.getCollisionBoxValue(smShark, it, 2);
					
					smSharkTeeth.draw(g, drawX, drawY);
				}
				
				// next tooth
				teethIt++;
			}
			
			smShark.draw(g, x+amountX, y+amountY);
		}
	}
	
	
	/**
	 * Sets smShark's current frame as a side effect. Ids 6 and up are read from frame 1, re-based
	 * to 0.
	 */
	public static final int getSharkTeethX(int toothID)
	{
		int screenX;
		boolean redTooth;
		
		redTooth = toothID >= 6;
		
		screenX = ((GameEngine.smSharkObject.mPosX >> 8) * 96 >> 7) - smCameraX;
		
		smShark.setAnimationFrame(redTooth ? 1 : 0);
		if( redTooth )
		{
			toothID -= 6;
		}
		screenX += Util.getCollisionBoxValue(smShark, toothID, 1);
		
		return screenX;
	}
	
	public static final int getSharkTeethY(int toothID)
	{
		int screenY;
		int amountY = 0;
		boolean redTooth;
		
		redTooth = toothID >= 6;
		
		screenY = ((GameEngine.smSharkObject.mPosY >> 8) * 96 >> 7) - smCameraY;
		
		if( redTooth )
		{
			int waterAmount;
			
			// Only teeth 6 and up get the bob offset.
			waterAmount = Util.getSin( GameEngine.smSharkStateTimer << 5 ) * 9 >> 12;
			amountY -= Math.abs(waterAmount);
		}
		
		smShark.setAnimationFrame(redTooth ? 1 : 0);
		if( redTooth )
		{
			toothID -= 6;
		}
		screenY += amountY;
		screenY += Util.getCollisionBoxValue(smShark, toothID, 2);
		
		return screenY;
	}
	
	
}
