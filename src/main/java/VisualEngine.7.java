import javax.microedition.lcdui.Graphics;

public class VisualEngine 
{	
	// background
	public static int smLevelBackground=-1;
	
	private static final int[] BACKGROUND_COLORS=
	{
		0xE1E3AF,
		0xDEEA84,
		0xA3E44C,
		0xA3E44C,
		0xFAFAFE,
		0xE1E3AF
	};
	
	// screen size
	public static int smScreenWidth;
	public static int smScreenHeight;
	
	private static SpriteObject smPowerupBeansCan;
	private static SpriteObject smBabyPandaCollected;
	private static SpriteObject smGlueSprite;
	
	// level border
	private static SpriteObject smBorderTiles;
	private static int smBorderColor=0x715426;
	
	// monkey animation
	private static SpriteObject smMonkey;
	
	// background sprites
	private static SpriteObject smBackgroundTiles;
	
	// robot
	private static SpriteObject smRobotPegDamaged;
	private static SpriteObject smRobotHead;
	private static SpriteObject smRobotBody;
	private static SpriteObject smRobotAttack;
	
	// selection screen
	public static SpriteObject smLevelSelBackground;
	
	// map icons
	public static SpriteObject smMapArea02Locked;
	public static SpriteObject smMapArea03Locked;
	public static SpriteObject smMapArea04Locked;
	public static SpriteObject smMapArea05Locked;
	
	// camera position
	public static int smCameraX;
	public static int smCameraY;
	
	// shaking camera
	public static int smCameraShakeTime;
	
	// animation id in the low 16 bits, animation frame in the high 16 bits
	private static final int[] ANIMS=
	{
		4,
		3,
		((1<<16)|3),
		2,
		((1<<16)|2)
	};
	
	// level selection map position
	static int smMapX;
	static int smMapY;
	
	public final static void drawBackground(Graphics g,int worldX,int worldY)
	{
		// 0xXX RR GG BB
		int colorBegin=0xA2E1FB;
		// smLevelBackground must be 0 to 5 before drawing. Its initial value of -1 would index out
		// of bounds.
		int colorEnd=BACKGROUND_COLORS[smLevelBackground];
		
		// World units are scaled by 96/128 = 0.75 for display. For example, 1280 becomes 960. The
		// level height must be nonzero because the lerps below divide by it.
		int maxTileHeight=(GameEngine.smLevelHeight*96)>>7;
		int screenYMin=smCameraY;
		
		if(screenYMin<0)
		{
			screenYMin=0;
		}
		
		// The gradient spans only the visible part of the sky. The top is clamped at 0 and the
		// bottom at the level bottom.
		int screenYMax=screenYMin+smScreenHeight;
		if(screenYMax>maxTileHeight)
		{
			screenYMax=maxTileHeight;
		}
		
		final int beginR=(colorBegin&0xFF0000)>>16;
		final int beginG=(colorBegin&0x00FF00)>>8;
		final int beginB=(colorBegin&0x0000FF);
		
		final int endR=(colorEnd&0xFF0000)>>16;
		final int endG=(colorEnd&0x00FF00)>>8;
		final int endB=(colorEnd&0x0000FF);
		
		// lerp color at
		// screenYMin
		int r=(beginR+(((endR-beginR)*screenYMin)/maxTileHeight))&0xff;
		int green=(beginG+(((endG-beginG)*screenYMin)/maxTileHeight))&0xff;
		int b=(beginB+(((endB-beginB)*screenYMin)/maxTileHeight))&0xff;
		
		int color1=(r<<16)|(green<<8)|(b);
		
		// lerp color at
		// screenYMax
		r=(beginR+(((endR-beginR)*screenYMax)/maxTileHeight))&0xff;
		green=(beginG+(((endG-beginG)*screenYMax)/maxTileHeight))&0xff;
		b=(beginB+(((endB-beginB)*screenYMax)/maxTileHeight))&0xff;
		
		int color2=(r<<16)|(green<<8)|(b);
		
		// The whole screen gets the gradient, even when the level bottom is above the screen
		// bottom.
		drawGradientRect(g,0,0,smScreenWidth,smScreenHeight,color1,color2,5);
	}
	
	public final static void drawBossBackground(Graphics g)
	{
		// screen center
		int centerX=smScreenWidth>>1;
		int centerY=smScreenHeight>>1;
		
		int playerX;
		int playerY;
		
		if(GameEngine.smLevelHasHardBoss)
		{
			// boss position on screen
			playerX=((GameEngine.smHardBossPositionX*96)>>7)-smCameraX;
			playerY=((GameEngine.smHardBossPositionY*96)>>7)-smCameraY;
			
			if(GameEngine.smHardRobotShakeTimer>0)
			{
				playerX+=Util.getRandom(3)-1;
				playerY+=Util.getRandom(3)-1;
			}
		}
		else
		{
			// Without a hard boss, the player's offset from the level center is mapped to a
			// quarter of the screen and mirrored. A player at the right edge puts the background
			// at centerX-centerSizeX.
			int centerSizeX=centerX/2;
			int centerSizeY=centerY/2;
			
			// level center
			int levelCenterX=((GameEngine.smLevelWidth*96)>>7)>>1;
			int levelCenterY=((GameEngine.smLevelHeight*96)>>7)>>1;
			
			// player offset to level center
			// [-levelCenterX,levelCenterX]
			int playerOffsetToCenterX=(((GameEngine.smPlayerX>>8)*96)>>7)-levelCenterX;
			// [-levelCenterY,levelCenterY]
			int playerOffsetToCenterY=(((GameEngine.smPlayerY>>8)*96)>>7)-levelCenterY;
			
			// scale [-levelCenter,levelCenter] to [-centerSize,centerSize]
			playerX=centerX-((centerSizeX*playerOffsetToCenterX)/levelCenterX);
			playerY=centerY-((centerSizeY*playerOffsetToCenterY)/levelCenterY);
		}
		
		if(GameEngine.smLevelHasHardBoss)
		{
			// draw robot body
			if(smRobotBody!=null)
			{
				smRobotBody.draw(g,playerX,playerY);
			}
			
			// draw robot head
			if(smRobotHead!=null)
			{
				smRobotHead.draw(g,playerX,playerY);
			}
			
			// draw attack at the first collision box
			int explosionOffsetX;
			int explosionOffsetY;
			
			// Each collision box of the robot body marks one attack spot. Column 1 is the x offset
			// and column 2 the y offset. Without a body sprite the attack is drawn at the body
			// origin.
			explosionOffsetX=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,0,1)):0;
			explosionOffsetY=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,0,2)):0;
			
			if(GameEngine.smRobotShootingTimer<750)
			{
				explosionOffsetX+=Util.getRandom(3)-1;
			}
			
			if(smRobotAttack!=null)
			{
				smRobotAttack.draw(g,playerX+explosionOffsetX,playerY+explosionOffsetY);
			}
			
			// draw attack at the second collision box
			explosionOffsetX=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,1,1)):0;
			explosionOffsetY=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,1,2)):0;
			
			if(GameEngine.smRobotShootingTimer<750)
			{
				explosionOffsetX+=Util.getRandom(3)-1;
			}
			
			if(smRobotAttack!=null)
			{
				smRobotAttack.draw(g,playerX+explosionOffsetX,playerY+explosionOffsetY);
			}
			
			// robot fires
			if(GameEngine.smLevelHasHardBoss && smRobotBody!=null && GameEngine.smRobotShootingTimer<0)
			{
				int shots=2;
				++GameEngine.smRobotShotTimes;
				
				// Every third volley has four shots instead of two.
				if((GameEngine.smRobotShotTimes%3)==0)
				{
					shots+=2;
				}
				
				for(int i=0;i<shots;++i)
				{
					// i&1 alternates the shots between the two attack boxes.
					int p1X=Util.getCollisionBoxValue(smRobotBody,i&1,1);
					int p1Y=Util.getCollisionBoxValue(smRobotBody,i&1,2);
					
					// Adding the camera back turns screen coordinates into scaled world
					// coordinates.
					GameEngine.robotShoots(playerX+p1X+smCameraX,playerY+p1Y+smCameraY,-2+Util.getRandom()%4,5+Util.getRandom()%2);
				}
				
				GameEngine.smRobotShootingTimer=2500+Util.getRandom(5000);
			}
			
			// draw damaged pegs
			int objectCount=ObjectManager.getObjectCount();
			GameObject[] levelObjects=ObjectManager.getObjects();
			
			for(int i=0;i<objectCount;++i)
			{
				GameObject o=levelObjects[i];
				
				// Only type 1 objects with both flags 8192 and 16384 set get the damaged sprite.
				// That sprite must be loaded whenever the level has a hard boss.
				if(o.mType==1 && o.getBoolean(8192) && o.getBoolean(16384))
				{
					int vX=((o.mPosX>>8)*96)>>7;
					int vY=((o.mPosY>>8)*96)>>7;
					
					vX-=smCameraX;
					vY-=smCameraY;
					
					// draw broken peg
					smRobotPegDamaged.draw(g,vX,vY);
				}
			}
		}
	}
	
	public final static void drawLevelEdges(Graphics g,int boundMinX,int boundMinY,int boundMaxX,int boundMaxY,boolean drawTopBottom,boolean drawLeftRight)
	{
		g.setColor(smBorderColor);
		
		int offsetX=0;
		int offsetY=0;
		
		int mapX=smBorderTiles.getWidth()>>1;
		int mapY=smBorderTiles.getHeight()>>1;
		
		int posX=smCameraX;
		int posY=smCameraY;
		
		if(smCameraShakeTime>0)
		{
			posX+=Util.getRandom(3)-1;
			posY+=Util.getRandom(3)-1;
		}
		
		int minX=boundMinX;
		int minY=boundMinY;
		int maxX=boundMaxX;
		int maxY=boundMaxY;
		
		// left
		if(drawLeftRight && minX<0)
		{
			g.fillRect(0,0,-minX,smScreenHeight);
			smBorderTiles.setAnimationFrame(7);
			
			// A negative modulo start makes the tiles scroll with the camera. Stepping by half a
			// sprite makes tiles overlap by half.
			offsetY=-(posY%mapY);
			
			for(;offsetY<smScreenHeight;offsetY+=mapY)
			{
				smBorderTiles.draw(g,-minX,offsetY);
			}
		}
		
		// top
		if(drawTopBottom && minY<0)
		{
			g.fillRect(0,0,smScreenWidth,-minY);
			smBorderTiles.setAnimationFrame(1);
			
			offsetX=-(posX%mapX);
			
			for(;offsetX<smScreenWidth;offsetX+=mapX)
			{
				smBorderTiles.draw(g,offsetX,-minY);
			}
			
			// top left corner
			if(minX<0)
			{
				// Corners are drawn after the edge strips so that they cover the strip ends.
				smBorderTiles.setAnimationFrame(0);
				smBorderTiles.draw(g,-minX,-minY);
			}
		}
		
		// right
		if(drawLeftRight && maxX<smScreenWidth)
		{
			g.fillRect(maxX,0,smScreenWidth-maxX,smScreenHeight);
			smBorderTiles.setAnimationFrame(3);
			
			offsetY=-(posY%mapY);
			
			for(;offsetY<smScreenHeight;offsetY+=mapY)
			{
				smBorderTiles.draw(g,maxX,offsetY);
			}
			
			// top right corner
			if(minY<0)
			{
				smBorderTiles.setAnimationFrame(2);
				smBorderTiles.draw(g,maxX,-minY);
			}
		}
		
		// bottom
		if(maxY<smScreenHeight)
		{
			g.fillRect(0,maxY,smScreenWidth,smScreenHeight-maxY);
			smBorderTiles.setAnimationFrame(5);
			
			offsetX=-(posX%mapX);
			
			for(;offsetX<smScreenWidth;offsetX+=mapX)
			{
				smBorderTiles.draw(g,offsetX,maxY);
			}
			
			// bottom left corner
			if(minX<0)
			{
				smBorderTiles.setAnimationFrame(6);
				smBorderTiles.draw(g,-minX,maxY);
			}
			
			// bottom right corner
			if(maxX<smScreenWidth)
			{
				smBorderTiles.setAnimationFrame(4);
				smBorderTiles.draw(g,maxX,maxY);
			}
		}
	}
	
	public final static void drawTilemap(Graphics g)
	{
		// draw tile map parts on screen
		drawTileMap(g,0,0,smScreenWidth,smScreenHeight,smCameraX,smCameraY);
	}
	
	public static void drawTileMap(Graphics g,int screenX,int screenY,int screenWidth,int screenHeight,int mapCornerX,int mapCornerY)
	{
		int tileX=mapCornerX/24;
		int tileY=mapCornerY/24;
		
		// The +2 covers the partial tiles at both screen edges.
		int maxTileX=tileX+(screenWidth/24)+2;
		int maxTileY=tileY+(screenHeight/24)+2;
		
		// For example, a map corner at 50 gives tileX 2 and offset -2, so the first column starts
		// 2 pixels left of screenX.
		int offset=tileX*24-mapCornerX;
		
		int drawX=screenX;
		int drawY=tileY*24-mapCornerY;
		
		int tileIndex;
		byte tileSpriteID;
		
		int clipOffset=-offset;
		
		for(int y=tileY;y<maxTileY;++y,drawY+=24,drawX=screenX)
		{
			tileIndex=(y*GameEngine.smLevelTilesWidth)+tileX;
			
			for(int x=tileX;x<maxTileX;++x,++tileIndex,drawX+=24)
			{
				// Indexes outside the tile array are skipped, so a camera left of or above the map
				// is allowed.
				if(tileIndex<0 || tileIndex>=GameEngine.smLevelTiles.length)
				{
					continue;
				}
				
				tileSpriteID=GameEngine.smLevelTiles[tileIndex];
				
				// Tile 0 is empty. Tile n uses sprite frame n-1.
				if(tileSpriteID>0)
				{
					smBackgroundTiles.setAnimationFrame(tileSpriteID-1);
					smBackgroundTiles.draw(g,drawX-clipOffset,drawY);
				}
			}
		}
	}
	
	// draw physics object
	public final static void drawRigidBodyPiece(Graphics g,int index)
	{
		// interpolate the player position by the time accumulated since the last logic step
		final int threadSleep=GameEngine.smAccumulatedTime;
		
		// no interpolation outside the running game state
		final int updateRate = GameEngine.smGameState != 0 ? 0 : threadSleep;
		
		// speed*accumulated/33 scales one step's motion by the elapsed part of a step. For
		// example, speed 330 with 11 accumulated gives 110.
		final int speedX=GameEngine.smPlayerX-GameEngine.smPlayerOldX;
		final int speedY=GameEngine.smPlayerY-GameEngine.smPlayerOldY;
		final int interpolatedOffsetX=(speedX*updateRate)/33;
		final int interpolatedOffsetY=(speedY*updateRate)/33;
		
		// Each piece takes 6 ints in smRigidBodyItems. Slots 0 and 1 hold its position, and slots
		// 4 and 5 hold its offset from the player.
		final int px=GameEngine.smRigidBodyItems[(index*6)+0]*96>>7;
		final int py=GameEngine.smRigidBodyItems[(index*6)+1]*96>>7;
		
		int x=px-(smCameraX<<8);
		int y=py-(smCameraY<<8);
		
		final int headingBaseX=x;
		final int headingBaseY=y;
		
		final int ux=(((GameEngine.smPlayerX+interpolatedOffsetX+GameEngine.smRigidBodyItems[(index*6)+4])*96)>>7)-(smCameraX<<8);
		final int uy=(((GameEngine.smPlayerY+interpolatedOffsetY+GameEngine.smRigidBodyItems[(index*6)+5])*96)>>7)-(smCameraY<<8);
		
		final int pX=headingBaseX-ux>>8;
		final int pY=headingBaseY-uy>>8;
		
		if(index==0)
		{
			// first piece is moved back along its direction to the player
			int len=Util.sqrtApproximate(pX,pY);
			// This clamp keeps the division below from dividing by zero when the piece sits
			// exactly on the player.
			if(len==0)
			{
				len=1;
			}
			
			// 4096 is 16 pixels in 8.8 fixed point. It pulls the first piece 16 pixels toward the
			// player.
			final int offsetX=(pX*4096)/len;
			final int offsetY=(pY*4096)/len;
			
			x-=offsetX;
			y-=offsetY;
		}
		else
		{
			x=ux;
			y=uy;
		}
		
		// The >>8 then <<8 drops the low 8 bits of the angle.
		int angle=(Util.atan2(pY,pX)>>8);
		
		// ANIMS has 5 entries, so index must be 0 to 4.
		smMonkey.setAnimation((ANIMS[index]&0xFFFF),0,false);
		smMonkey.setAnimationFrame((ANIMS[index]>>16));
		SpriteObject.setRotation(angle<<8);
		
		// draw monkey
		smMonkey.draw(g,x>>8,y>>8);
		// Rotation is shared by all sprites, so reset it before anything else is drawn.
		SpriteObject.setRotation(0);
		
		// draw glue that sticks the monkey
		if(GameEngine.smPowerupCollected==32 && index!=0)
		{
			smGlueSprite.setAnimationFrame(index);
			smGlueSprite.draw(g,headingBaseX>>8,headingBaseY>>8);
		}
		
		// draw collected panda on monkey
		if(index>=1 && 5-GameEngine.smBabyPandasCollected<=index)
		{
			smBabyPandaCollected.draw(g,headingBaseX>>8,headingBaseY>>8);
		}
		
		// draw beans can on monkey
		if(index==3 && GameEngine.smPowerupCollected==33)
		{
			smPowerupBeansCan.draw(g,headingBaseX>>8,headingBaseY>>8);
		}
	}
	
	private static void drawClouds(Graphics g)
	{
		
	}
	
	// fill the screen with the ocean color
	private static void drawOcean(Graphics g)
	{
		g.setColor(0x2686E3);
		g.fillRect(0,0,smScreenWidth,smScreenHeight);
	}
	
	// draw level icons
	public final static void drawLevelSelectionIcons(Graphics g)
	{
		for(int i=0;i<4;++i)
		{
			SpriteObject s=null;
			
			switch(i)
			{
				case 0:
				{
					s=smMapArea02Locked;
				}break;
				
				case 1:
				{
					s=smMapArea03Locked;
				}break;
				
				case 2:
				{
					s=smMapArea04Locked;
				}break;
				
				case 3:
				{
					s=smMapArea05Locked;
				}break;
			}

			if(s!=null)
			{
				// Icons use the same offset as the background, so they stay on the map.
				s.draw(g,-smMapX+(smScreenWidth>>1),-smMapY+(smScreenHeight>>1));
			}
		}
	}
	
	// draw level selection background
	public final static void drawLevelSelectionBackground(Graphics g)
	{
		drawOcean(g);
		
		final int state=GameEngine.smLevelSelectionState;
		final int animTime=GameEngine.smLevelSelectionStateTimer;
		
		final int area=GameEngine.smLevelSelectionArea;
		final int level=GameEngine.smLevelSelectionLevel;
		
		int tx=Util.getCollisionBoxValue(smLevelSelBackground,area,1);
		int ty=Util.getCollisionBoxValue(smLevelSelBackground,area,2);
		
		// move to another island
		final int moveTime=250;
		
		if(state==0 && GameEngine.smLevelSelectionMoveAnimTimer<moveTime)
		{
			final int t=GameEngine.smLevelSelectionMoveAnimTimer;
			
			final int sx=Util.getCollisionBoxValue(smLevelSelBackground,GameEngine.smLevelSelectionAreaOld,1);
			final int sy=Util.getCollisionBoxValue(smLevelSelBackground,GameEngine.smLevelSelectionAreaOld,2);
			
			int deltaX=tx-sx;
			int deltaY=ty-sy;
			
			final int toT=Util.smoothStep(t,0,moveTime);
			
			// toT is used as a 10-bit fraction of the path.
			tx=sx+((deltaX*toT)>>10);
			ty=sy+((deltaY*toT)>>10);
			
			// |1 keeps the distance nonzero for the divisions below.
			int distance=Util.sqrtApproximate(deltaX,deltaY)|1;
			deltaX<<=8;
			deltaY<<=8;
			
			// These form a direction vector in 8.8 fixed point. The swing offsets the path along
			// it, peaking halfway.
			final int ux=deltaX/distance;
			final int uy=deltaY/distance;
			
			// sideways swing along the path
			final int swing=Util.getSin((t<<10)/2/moveTime)*Math.min(smScreenWidth,smScreenHeight)>>12>>5;
			
			tx-=(ux*swing)>>8;
			ty-=(uy*swing)>>8;
		}
		
		smMapX=tx;
		smMapY=ty;
		
		// draw the map passing by
		smLevelSelBackground.draw(g,-smMapX+(smScreenWidth>>1),-smMapY+(smScreenHeight>>1));
	}
}
