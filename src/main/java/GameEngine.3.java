public class GameEngine
{
	
	// Static
	
	static public int	smQuickGameGoal				= 0;
	static public boolean	smQuickGame				= false;
				
	/**
	 * Bit flags: 1 and 4 come from the environment flags, and 2 is set when the level has baby
	 * pandas.
	 */
	static public int		smLevelSettings			= 0x00000000;

	/**
	 * Goal position in pixels at the tile centre.
	 */
	static public int		smGoalX						= 0;
	static public int		smGoalY						= 0;
	static public int		smCurrentLevel				= 0;
	static public int		smLevelTilesWidth			= 0;
	static public int		smLevelTilesHeight			= 0;
	static public int		smLevelWidth				= 0;
	static public int		smLevelHeight				= 0;
	static public byte[]	smLevelTiles				= null;
	static public int	smFruitCount				= 0;
	static public int		smBabyPandasLevel			= 0;
	static public int		smBabyPandasCount			= 0;
	static public int		smBabyPandasCollected		= 0;
	static public int		smWaterTimer				= 0;
	static public int		smWaterTimerGoal			= 0;
	static public boolean	smLevelHasShark				= false;
	static public GameObject	smSharkObject		= null;
	static public int	smMoverCount						= 0;
	/**
	 * 24 ints per mover. Slot 0 is the kind (0 linear, 1 platform, 2 rope) and slot 23 is the id.
	 */
	static public int[]		smMoverData					= null;
	/**
	 * Indexed by mover id, holding that mover's base index in smMoverData.
	 */
	static public int[]		smMoverLinks					= null;
	/**
	 * Player position in 8-bit fixed point, that is pixels times 256.
	 */
	static public int	smPlayerX					= 0;
	static public int	smPlayerY					= 0;
	static public int	smPlayerOldX					= 0;
	static public int	smPlayerOldY					= 0;
	static public int		smGorillaStartX				= 0;
	static public int		smGorillaStartY				= 0;
	static public int		smGorillaEndX				= 0;
	static public int		smGorillaEndY				= 0;
	static public int		smGorillaMoveLeftRightTime	= 0;
	static public boolean	smLevelHasGorilla			= false;
	static public GameObject	smHippoObject		= null;
	static public int		smHippoStartX				= 0;
	static public int		smHippoStartY				= 0;
	static public int		smHippoEndX					= 0;
	static public int		smHippoEndY					= 0;
	static public int			smHippoTimer			= 0;
	static public GameObject[]	smHippoPegs				= new GameObject[4];
	static public int		smHardBossPositionX			= 0;
	static public int		smHardBossPositionY			= 0;
	static public boolean	smLevelHasHardBoss			= false;	
	static public boolean	smLevelHasEasyBoss			= false;
	static public GameObject	smRobotArmLeft			= null;
	/**
	 * x,y pairs in pixels, at most 6 pairs.
	 */
	static public int[]			smRobotWaypointsLeft	= null;
	static public GameObject	smRobotArmRight			= null;
	static public int[]			smRobotWaypointsRight	= null;

	/**
	 * Parses level levelId from data into the static state above and adds its objects through
	 * ObjectManager. Every record is read from one running offset, so each case must consume
	 * exactly its record's bytes, or every later record is misread.
	 */
	public static final void loadLevel(byte[] data, int levelId)
	{
		smLevelSettings = 0;
		
		smFruitCount 				= 0;
		// Pad records that ask for their tracks to be drawn turn this on.
		VisualEngine.smDrawMoverTracks	= false;
		int tile 					= 0;
		int x 						= 0;
		int y 						= 0;
		int	i 						= 0;
		smBabyPandasCount 			= 0;
		smBabyPandasLevel 			= 0;
		smBabyPandasCollected 		= 0;
		smLevelHasShark 			= false;
		smHippoObject 				= null;
		smLevelHasGorilla 			= false;
		int hardBossPegLeft 		= 0;
		int hardBossPegRight 		= 0;
		int hardBossPegTop 			= 0;
		int hardBossPegBottom 		= 0;

		resetRobot();

		smWaterTimer = 1;
		
		Debugger.verbose("------");
		Debugger.verbose("Load level " + smCurrentLevel);
		
		int plainsLevelBase = 0;
		
		// Skip first byte
		plainsLevelBase++;
		int numTiles = 0;
		int width = 0;
		int height = 0;
		int numObjects = 0;
		
		//Find right level data offset
		plainsLevelBase += levelId * 4;
		
		// The table after the skipped byte holds one 4-byte big-endian offset per level, counted
		// from the end of that entry. For levelId 2 the entry sits at byte 9, so a stored 100 puts
		// the level data at 9 + 4 + 100 = 113.
		plainsLevelBase += ((data[plainsLevelBase + 3] & 0xff) | ((data[plainsLevelBase + 2] & 0xff) << 8) | ((data[plainsLevelBase + 1] & 0xff) << 16) | ((data[plainsLevelBase] & 0xff) << 24)) + 4;
		
		byte[]	rawdata = data;

		//Read level data
		//Width
		width = (rawdata[plainsLevelBase++] & 0xff) << 8;
		width |= (rawdata[plainsLevelBase++] & 0xff);
		smLevelTilesWidth = width;
		
		//Height
		height = (rawdata[plainsLevelBase++] & 0xff) << 8;
		height |= (rawdata[plainsLevelBase++] & 0xff);
		smLevelTilesHeight = height;
		
		smLevelWidth = smLevelTilesWidth * 32;
		smLevelHeight = smLevelTilesHeight * 32;
		
		//Number of tiles
		numTiles = smLevelTilesWidth * smLevelTilesHeight;
		// One byte per tile, row length smLevelTilesWidth.
		smLevelTiles = new byte[numTiles];
		
		
		//Tile type data
		for (tile = 0; tile < numTiles; tile++)
			smLevelTiles[tile] = rawdata[plainsLevelBase++];
		
		//Cleanup from previous level

		
		// BREAKABLE BLOCKS >>		
		int tmpTab = 0;
		
		if (VisualEngine.smBreakableBoxes != null) VisualEngine.smBreakableBoxes = null;

		// The box count is the sum of two bytes, each read signed. A count of zero leaves the
		// array null, and the sort at the end is then skipped.
		tmpTab = rawdata[plainsLevelBase++];
		tmpTab += rawdata[plainsLevelBase++];
		if (tmpTab > 0)
			VisualEngine.smBreakableBoxes = new GameObject[tmpTab];

		// << BREAKABLE BLOCKS
		
		// MOVERS >>
		int numMovers = 0;
		smMoverCount = 0;
		// The mover count is the sum of four signed bytes, not a big-endian value.
		numMovers = rawdata[plainsLevelBase++];
		numMovers += rawdata[plainsLevelBase++];
		numMovers += rawdata[plainsLevelBase++];
		numMovers += rawdata[plainsLevelBase++];

		smMoverCount = numMovers;
		
		if (numMovers > 0)
		{
			initMovers(numMovers);
		}

		// << MOVERS
		
		numObjects = (rawdata[plainsLevelBase++] & 0xff) << 8;
		numObjects |= rawdata[plainsLevelBase++] & 0xff;
		
		i = 0;

		int	objectType			= 0;
		GameObject	tempObject	= null;
		
		while (i != numObjects)
		{
			objectType = rawdata[plainsLevelBase++];
			switch(objectType)
			{
				case 0: // level attributes
				
					//Initializing player
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					// Only the low byte is scaled to pixels, and the high byte is ORed in without
					// that scaling. With a zero high byte, tile 5 gives 160.
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					
					//Set player start position
					smPlayerX = ((x + 16) << 8);
					smPlayerY = ((y + 16) << 8);
					smPlayerOldX = smPlayerX;
					smPlayerOldY = smPlayerY;
					
					//Read goal position
					int goalX = 0;
					int goalY = 0;
					goalX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					goalX |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					goalY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					goalY |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					smGoalX = goalX;
					smGoalY = goalY;

					
					//Read level environment flags
					byte environmentFlags = rawdata[plainsLevelBase++];
					
					// Environment bit 1 maps to settings bit 4 and bit 0 to settings bit 1. Baby
					// pandas add bit 2.
					if(((environmentFlags >> 1) & 1) != 0)
					{
						smLevelSettings |= 4;
					}
					if((environmentFlags & 1) != 0)
					{
						smLevelSettings |= 1;
					}
					
					Debugger.verbose("OBJECTTYPE_LEVEL_ATTRIBUTES");
					break;
				
				case 1: // goal pad
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					// Offsets are signed bytes in pixels, from -128 to 127 around the tile centre.
					x += rawdata[plainsLevelBase++];
					y += rawdata[plainsLevelBase++];
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					break;
				
				case 2: // moving goal pad
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					byte offsetX = rawdata[plainsLevelBase++];
					byte offsetY = rawdata[plainsLevelBase++];
					byte moverId = rawdata[plainsLevelBase++];
					byte shouldRender = rawdata[plainsLevelBase++];
					x += offsetX;
					y += offsetY;
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.mLinkedMover = moverId;
					if(shouldRender != 0)
					{
						tempObject.setBoolean(128, true);
						VisualEngine.smDrawMoverTracks = true;
					}
					break;

				case 3: // switched goal pad
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					x += rawdata[plainsLevelBase++];
					y += rawdata[plainsLevelBase++];
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.setBoolean(16, true);
					break;			
				
				case 4: // moving switched goal pad
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					offsetX = rawdata[plainsLevelBase++];
					offsetY = rawdata[plainsLevelBase++];
					moverId = rawdata[plainsLevelBase++];
					shouldRender = rawdata[plainsLevelBase++];
					byte switchId = rawdata[plainsLevelBase++];
					x += offsetX;
					y += offsetY;
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.mLinkedMover = moverId;
					// Bit 0 of the render byte sets flag 8, and bit 1 turns on track drawing.
					tempObject.setBoolean(8, ((shouldRender & 1) == 1));
					if(((shouldRender >> 1) & 1) != 0)
					{
						tempObject.setBoolean(128, true);
						VisualEngine.smDrawMoverTracks = true;
					}
					tempObject.mLinkedSwitch = switchId;
					break;
									
				case 5: // round obstacle
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					int smallRadius = 32;
					x += rawdata[plainsLevelBase++]; //x offset
					y += rawdata[plainsLevelBase++]; //y offset
					moverId = rawdata[plainsLevelBase++];
					tempObject = ObjectManager.addObject((byte) 2, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = smallRadius;
					tempObject.mElasticity = 256;
					tempObject.mLinkedMover = moverId;
					tempObject.mLifeTimer = 250;
					Debugger.verbose("OBJECTTYPE_ROUND_OBSTACLE");
					break;
				
				case 6: // rect obstacle
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					int w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					int h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					byte floorObstacle = rawdata[plainsLevelBase++];
					
					tempObject = ObjectManager.addObject((byte) 3, x, y);
					
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					
					tempObject.setBoolean(4, ((floorObstacle & 1) == 1));
					Debugger.verbose("OBJECTTYPE_RECT_OBSTACLE");

					break;
				
				case 7: // breakable rect block
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					byte breakType = rawdata[plainsLevelBase++];
					
					tempObject = ObjectManager.addObject((byte) 98, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					tempObject.mWidth = 45;
					tempObject.mHeight = 45;
					tempObject.mTypeData = 1 + (breakType * 3);
					// Boxes fill the array from its last slot down, so the number of type 7 and
					// type 9 records must equal the count read before the movers.
					tmpTab--;
					VisualEngine.smBreakableBoxes[tmpTab] = tempObject;	
					
					Debugger.verbose("OBJECTTYPE_BREAKABLE_RECT_BLOCK");
					break;

				case 8: // banana
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					tempObject = ObjectManager.addObject((byte) 100, x ,y);
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					smFruitCount++;
					Debugger.verbose("OBJECTTYPE_BANANA");
					break;
					
				case 9: // banana box
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					
					tempObject = ObjectManager.addObject((byte) 99, x, y);
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					tempObject.mWidth = 45;
					tempObject.mHeight = 45;
					tempObject.mTypeData = 8;
					
					smFruitCount += 5;

					tmpTab--;
					VisualEngine.smBreakableBoxes[tmpTab] = tempObject;	
					Debugger.verbose("OBJECTTYPE_BANANA_BOX");
					
					break;
								
				case 10: // trampoline
					int trampolinetype = 0;
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					trampolinetype = rawdata[plainsLevelBase++];
					// The object type is the trampoline byte plus 4.
					tempObject = ObjectManager.addObject((byte) (trampolinetype + 4), x ,y);
					tempObject.mElasticity = 640;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					//trampolines follow bg layer
					tempObject.setBoolean(2, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					Debugger.verbose("OBJECTTYPE_TRAMPOLINE");
					break;
					
				
				case 11: // spike
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					tempObject = ObjectManager.addObject((byte) 8, x ,y);
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					Debugger.verbose("OBJECTTYPE_SPIKE");
					break;

				case 12: // spike area
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					tempObject = ObjectManager.addObject((byte) 9, x ,y);
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					Debugger.verbose("OBJECTTYPE_SPIKE_AREA");
					break;

				case 13: // left-right rope
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					int x2Param = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x2Param |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					int y2Param = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y2Param |= (rawdata[plainsLevelBase++] & 0xff) * 32;

					// Vertically aligned?
					if(x == x2Param)
					{
						// Offset to tile center
						x += 16;
						x2Param += 16;
					}
					
					// First point leftmost
					if(x2Param < x)
					{
						int tmpx = x2Param;
						int tmpy = y2Param;
						x2Param = x;
						y2Param = y;
						x = tmpx;
						y = tmpy;
					}

					// If not aligned vertically, expand width to cover tile.
					if(x != x2Param)
						x2Param += 32;
					
					tempObject = ObjectManager.addObject((byte) 10, x ,y);
					tempObject.mCollisionType = 2;
					// Width and height hold the second endpoint in 8-bit fixed point, not a size.
					tempObject.mWidth = x2Param << 8;
					tempObject.mHeight = y2Param << 8;
					Debugger.verbose("OBJECTTYPE_LEFT_RIGHT_ROPE");
					break;

				case 14: // fan
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					byte facingDirection = rawdata[plainsLevelBase++];
					
					tempObject = ObjectManager.addObject((byte) 11, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					tempObject.mTypeData = facingDirection;
					
					Debugger.verbose("OBJECTTYPE_FAN");
					break;

				case 15: // valve
					
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					
					tempObject = ObjectManager.addObject((byte) 12, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					Debugger.verbose("OBJECTTYPE_VALVE");
					
					break;
					
				case 16: // water switch
					
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 13, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					Debugger.verbose("OBJECTTYPE_WATERSWITCH");
					break;
					
					
				case 17: // vertical navigation aid
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					int pathPos = rawdata[plainsLevelBase++];
					
					tempObject = ObjectManager.addObject((byte) 60, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					tempObject.setBoolean(2, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					tempObject.mTypeData = pathPos;
					tempObject.mLifeTimer = 1000;
					Debugger.verbose("OBJECTTYPE_NAVIGATION_AID_VERTICAL");
					
					break;
					
				case 18: // horizontal navigation aid
					
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					pathPos = rawdata[plainsLevelBase++];
					
					tempObject = ObjectManager.addObject((byte) 61, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					tempObject.setBoolean(2, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					tempObject.mTypeData = pathPos;
					tempObject.mLifeTimer = 1000;
					Debugger.verbose("OBJECTTYPE_NAVIGATION_AID_HORIZONTAL");
					
					break;

				case 19:
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;

					tempObject = ObjectManager.addObject((byte) 35, x, y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					tempObject.mTypeData = 0;
					break;

				case 21:
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					// The mask clears the low bit, so sizes round down to an even tile count: 5
					// tiles become 4, which is 128 pixels.
					w |= (rawdata[plainsLevelBase++] & 0xfe) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xfe) * 32;
					byte typeData = rawdata[plainsLevelBase++];

					tempObject = ObjectManager.addObject((byte) 62, x, y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					tempObject.setBoolean(2, true);
					tempObject.setBoolean(8, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					tempObject.mTypeData = typeData;
					break;
					
				case 22: // parrot
					// Parrots are not loaded, skip their data
					plainsLevelBase += 4;
					Debugger.verbose("OBJECTTYPE_PARROT");
					break;
				case 23: // gorilla
					
					int startX = 0;
					int startY = 0;
					int endX = 0;
					int endY = 0;
					byte movementTime = 0;						
					
					startX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					startX |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					startY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					startY |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 32;
					endX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					endX |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					endY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					endY |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 32;
					movementTime = rawdata[plainsLevelBase++];

					int gorillaRadius = 32;
					
					// Start and end Y point at the bottom of the tile, and the gorilla centre is
					// lifted by its radius so it rests on that line.
					tempObject = ObjectManager.addObject((byte) 65, startX, startY - gorillaRadius);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = gorillaRadius;

					// The reset runs before the path fields are set, and updateGorilla runs after
					// them, so the first update sees this level's path.
					resetGorilla();
					smGorillaStartX = startX;
					smGorillaStartY = startY;
					smGorillaEndX = endX;
					smGorillaEndY = endY;
					// Precedence gives (movementTime * 500) | 1, so the time is odd and at least 1
					// even for a zero byte. A byte of 2 gives 1001.
					smGorillaMoveLeftRightTime = movementTime * 500 | 1;
					
					// Initiate gorilla
					updateGorilla(tempObject);					
					
					smLevelHasGorilla = true;
					Debugger.verbose("OBJECTTYPE_GORILLA");
					break;
				case 24: // shark
					
					int sharkRadius = 30;
					
					// The shark record has no payload. The shark starts at the level centre, which
					// relies on the size read from the header.
					tempObject = ObjectManager.addObject((byte) 66, smLevelWidth >> 1, smLevelHeight >> 1);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = sharkRadius;
					
					smSharkObject = tempObject;
					smLevelHasShark = true;

					resetShark();
					
					// Initiate shark
					updateShark(tempObject);
					
					Debugger.verbose("OBJECTTYPE_SHARK");
					break;					
				case 25: // hippo
					
					startX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					startX |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					startY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					startY |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 32;
					endX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					endX |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					endY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					endY |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 32;

					smHippoStartX = startX;
					smHippoStartY = startY;
					smHippoEndX = endX;
					smHippoEndY = endY;
					// The timer starts at -1. Four pegs flagged 1024 are created at the hippo's
					// start position.
					smHippoTimer = -1;

					tempObject = ObjectManager.addObject((byte) 67, smHippoStartX, smHippoStartY);
					tempObject.mCollisionType = 1;								
					tempObject.mRadius = 60;
					
					smHippoObject = tempObject;
					
					for(int j=0; j<4;j++)
					{
						smHippoPegs[j] = ObjectManager.addObject((byte) 1, smHippoStartX, smHippoStartY);
						smHippoPegs[j].mCollisionType = 1;
						smHippoPegs[j].mRadius = 16;
						smHippoPegs[j].setBoolean(1024, true);
					}
					
					// Initiate hippo
					updateHippo(tempObject);					
					
					//background object
					tempObject.setBoolean(2, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					
					Debugger.verbose("OBJECTTYPE_HIPPO");
					break;
				case 26: // robot
				case 27: // hard robot
					
					// Add robot arms
					GameObject robotA = ObjectManager.addObject((byte) 68, 0, 0);
					robotA.mCollisionType = 3;
					robotA.mRadius = 30;
					smRobotArmLeft = robotA;
			
					robotA = ObjectManager.addObject((byte) 68, 0, 0);
					robotA.mCollisionType = 4;
					robotA.mRadius = 30;
					smRobotArmRight = robotA;
										
					if(objectType == 26)
					{							
						byte numberOfWaypointsLeft = 0;
						
						numberOfWaypointsLeft = rawdata[plainsLevelBase++];
						// At most 6 waypoints per arm are stored, as x,y pairs at the tile centre:
						// tile 3 gives 112.
						if(numberOfWaypointsLeft > 6)
							numberOfWaypointsLeft = 6;
						
						smRobotWaypointsLeft = new int[numberOfWaypointsLeft * 2];
						
						for (x = 0; x < numberOfWaypointsLeft; x++)
						{
							smRobotWaypointsLeft[x*2] = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							smRobotWaypointsLeft[x*2] |= (rawdata[plainsLevelBase++] & 0xff);
							smRobotWaypointsLeft[x*2] *= 32;
							smRobotWaypointsLeft[x*2] += 16;
							
							smRobotWaypointsLeft[x*2 + 1] = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							smRobotWaypointsLeft[x*2 + 1] |= (rawdata[plainsLevelBase++] & 0xff);
							smRobotWaypointsLeft[x*2 + 1] *= 32;
							smRobotWaypointsLeft[x*2 + 1] += 16;
						}
						
						byte numberOfWaypointsRight = 0;
										
						numberOfWaypointsRight = rawdata[plainsLevelBase++];
						if(numberOfWaypointsRight > 6)
							numberOfWaypointsRight = 6;
						
						smRobotWaypointsRight = new int[numberOfWaypointsRight * 2];
						
						for (x = 0; x < numberOfWaypointsRight; x++)
						{
							smRobotWaypointsRight[x*2] = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							smRobotWaypointsRight[x*2] |= (rawdata[plainsLevelBase++] & 0xff);
							smRobotWaypointsRight[x*2] *= 32;
							smRobotWaypointsRight[x*2] += 16;
							
							smRobotWaypointsRight[x*2 + 1] = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							smRobotWaypointsRight[x*2 + 1] |= (rawdata[plainsLevelBase++] & 0xff);
							smRobotWaypointsRight[x*2 + 1] *= 32;
							smRobotWaypointsRight[x*2 + 1] += 16;
						}
						smLevelHasEasyBoss = true;
					}
					else
					{
						smHardBossPositionX = ((rawdata[plainsLevelBase++] & 0xff) << 8);
						smHardBossPositionX |= (rawdata[plainsLevelBase++] & 0xff);
						smHardBossPositionX *= 32;
						smHardBossPositionY = ((rawdata[plainsLevelBase++] & 0xff) << 8);
						smHardBossPositionY |= (rawdata[plainsLevelBase++] & 0xff);
						smHardBossPositionY *= 32;
						smHardBossPositionY += 16;
						
						// Pegs sit 90 pixels left and right of the boss position and carry flag
						// 32768.
						int peg_x_dist = 90;

						// Add pegs
						GameObject pegObject = ObjectManager.addObject((byte) 1, smHardBossPositionX - peg_x_dist, smHardBossPositionY);
						pegObject.mCollisionType = 1;
						pegObject.mRadius = 16;
						pegObject.setBoolean(32768, true);
						
						pegObject = ObjectManager.addObject((byte) 1, smHardBossPositionX + peg_x_dist, smHardBossPositionY);
						pegObject.mCollisionType = 1;
						pegObject.mRadius = 16;
						pegObject.setBoolean(32768, true);
												
						// These four bounds are kept until the object loop ends and are then
						// passed to markPegsBoss in 8-bit fixed point: tile 10 gives 320, then
						// 81920.
						hardBossPegLeft = ((rawdata[plainsLevelBase++] & 0xff) << 8);
						hardBossPegLeft |= (rawdata[plainsLevelBase++] & 0xff);
						hardBossPegLeft *= 32;
						hardBossPegTop = (rawdata[plainsLevelBase++] & 0xff) << 8;
						hardBossPegTop |= (rawdata[plainsLevelBase++] & 0xff);
						hardBossPegTop *= 32;
						hardBossPegRight = ((rawdata[plainsLevelBase++] & 0xff) << 8);
						hardBossPegRight |= (rawdata[plainsLevelBase++] & 0xff);
						hardBossPegRight *= 32;
						hardBossPegBottom = (rawdata[plainsLevelBase++] & 0xff) << 8;
						hardBossPegBottom |= (rawdata[plainsLevelBase++] & 0xff);
						hardBossPegBottom *= 32;
						
						smLevelHasHardBoss = true;
					}
					Debugger.verbose("OBJECTTYPE_ROBOT");
					break;
				case 28: // sticky glue

					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 32, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_STICKY_GLUE");

					break;

				case 29: // beans

					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 33, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_BEANS");

					break;
					
				case 30: // no gravity

					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 34, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_NO_GRAVITY");

					break;

				case 31: // linear mover
					// Movers take slots from the end of smMoverData, 24 ints each. The id read
					// below maps to its slot base through smMoverLinks, so ids must stay below
					// that array's length.
					if(numMovers > 0)
					{
						numMovers--;
						// Each mover uses 24 ints in smMoverData
						int moverBase = numMovers * 24;					
											
						smMoverData[moverBase + 0] = 0;
	
						smMoverData[moverBase + 16] = 0;

						int moverID = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 23] = moverID;
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;

						smMoverData[moverBase + 1] = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 3] = rawdata[plainsLevelBase++];
						
						if(smMoverData[moverBase + 3] == 0)
							smMoverData[moverBase + 3] = 1;
						
						smMoverData[moverBase + 2] = rawdata[plainsLevelBase++];
						if(smMoverData[moverBase + 2] == 0)
							smMoverData[moverBase + 2] = 1;
						
						// Slots 3 and 2 are forced to at least 1 before slot 2 is scaled. A byte
						// of 3 gives 150.
						smMoverData[moverBase + 2] *= 50;

						int numWaypoints = rawdata[plainsLevelBase++];
						
						// Only five x,y pairs fit, in slots 4 to 13.
						if (numWaypoints > 5)
							numWaypoints = 5;
							
						for (int waypoint = 0; waypoint < numWaypoints; waypoint++)
						{
							int xpos = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							xpos |= (rawdata[plainsLevelBase++] & 0xff);
							xpos *= 32;
							xpos += 16;
							int ypos = ((rawdata[plainsLevelBase++] & 0xff) << 8);
							ypos |= (rawdata[plainsLevelBase++] & 0xff);
							ypos *= 32;
							ypos += 16;
							
							smMoverData[moverBase + 4 + (waypoint * 2)] = xpos;
							smMoverData[moverBase + 5 + (waypoint * 2)] = ypos;
						}
						
						// Slot 18 starts at -1, and slots 19 and 20 start at the first waypoint.
						smMoverData[moverBase + 18] = -1;
						smMoverData[moverBase + 19] = smMoverData[moverBase + 4];
						smMoverData[moverBase + 20] = smMoverData[moverBase + 5];
						
						// Calculate movement range
						int bbminx = 0x7fffffff;
						int bbminy = 0x7fffffff;
						int bbmaxx = 0x80000000;
						int bbmaxy = 0x80000000;

						for(int wp = 0; wp < numWaypoints; wp++)
						{
							bbminx = Math.min(smMoverData[moverBase + 4 + (wp * 2)], bbminx);
							bbminy = Math.min(smMoverData[moverBase + 5 + (wp * 2)], bbminy);
							bbmaxx = Math.max(smMoverData[moverBase + 4 + (wp * 2)], bbmaxx);
							bbmaxy = Math.max(smMoverData[moverBase + 5 + (wp * 2)], bbmaxy);
						}

						smMoverData[moverBase + 21] = bbmaxx - bbminx;
						smMoverData[moverBase + 22] = bbmaxy - bbminy;
					}
					break;				
				
				case 32: // platform mover
					if(numMovers > 0)
					{
						numMovers--;
						int moverBase = numMovers * 24;								
						
						for (int mov = 0; mov < 24; mov++)
							smMoverData[moverBase + mov] = 0;
											
						smMoverData[moverBase + 0] = 1;
	
						smMoverData[moverBase + 16] = 0;

						int moverID = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 23] = moverID;
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;

						smMoverData[moverBase + 3] = rawdata[plainsLevelBase++];
						
						// Multiplying by 32 and shifting right by 3 is the byte times 4, with its
						// sign kept: 5 gives 20.
						smMoverData[moverBase + 14] = (rawdata[plainsLevelBase++] * 32) >> 3;
						smMoverData[moverBase + 15] = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 10] = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 11] = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 12] = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 13] = rawdata[plainsLevelBase++];

						smMoverData[moverBase + 21] = 0;
						smMoverData[moverBase + 22] = 0;
						
					}
					break;
					
				case 34: // copy an existing mover and advance it
				{
					int srcMoverId = rawdata[plainsLevelBase++];
					int dstMoverId = rawdata[plainsLevelBase++];

					int ticks = rawdata[plainsLevelBase++];
					
					numMovers--;
					int moverBase = numMovers * 24;					
					
					// The source is the slot whose id equals the second byte. If several slots
					// match, the last one copied wins. The copy then takes the first byte as its
					// id.
					for(int ct = 0; ct < smMoverCount; ct++)
					{
						int srcMoverBase = ct * 24;
						if(dstMoverId == smMoverData[srcMoverBase + 23])
						{
							for(int copyConst = 0; copyConst < 24; copyConst++)
								smMoverData[moverBase + copyConst] = smMoverData[srcMoverBase + copyConst];
						}
					}
					
					smMoverData[moverBase + 23] = srcMoverId;
					
					// Each call advances the copy by one step of 100, so the copy starts ticks
					// steps ahead of its source.
					for(int tl = 0; tl < ticks; tl++)
						updateMover(100, moverBase);
					break;
				}
					
				case 33: // rope mover
					if(numMovers > 0)
					{
						numMovers--;
						int moverBase = numMovers * 24;					
						
						for (int mov = 0; mov < 24; mov++)
							smMoverData[moverBase + mov] = 0;
											
						smMoverData[moverBase + 0] = 2;
	
						int moverID = rawdata[plainsLevelBase++];
						smMoverData[moverBase + 23] = moverID;
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;
						
						// For a rope mover, slot 3 is the byte times 4, slot 14 is the negated
						// byte times 4, and slot 16 is the byte times 100.
						smMoverData[moverBase + 3] = rawdata[plainsLevelBase++] << 2;
						smMoverData[moverBase + 14] = -rawdata[plainsLevelBase++];						
						smMoverData[moverBase + 14] *= 32;
						smMoverData[moverBase + 14] >>= 3;

						smMoverData[moverBase + 15] = 0;
						smMoverData[moverBase + 10] = 0;
						smMoverData[moverBase + 11] = 0;
						smMoverData[moverBase + 12] = 0;
						smMoverData[moverBase + 13] = 0;
						smMoverData[moverBase + 16] = rawdata[plainsLevelBase++] * 100;

						smMoverData[moverBase + 21] = 0;
						smMoverData[moverBase + 22] = 0;
						
					}
					break;					
					
				case 35: // mover switch
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32 + 16;
					x += rawdata[plainsLevelBase++];
					y += rawdata[plainsLevelBase++];
					int instaMover = rawdata[plainsLevelBase++];
					moverId = rawdata[plainsLevelBase++];
					switchId = rawdata[plainsLevelBase++];
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.mTypeData = instaMover;
					tempObject.mLinkedMover = moverId;
					tempObject.mLinkedSwitch = switchId;
					tempObject.setBoolean(64, true);
					// Bit 0 of the last byte of the record sets flag 512.
					tempObject.setBoolean(512, ((rawdata[plainsLevelBase++] & 1) !=0));
					break;
					
					
				case 36: // slime platform

					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					w = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					w |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					h = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					h |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					
					// The eight coordinate bytes are read whether or not the slime is added, so
					// the next record still starts at the right byte.
					if(getTutorialCompleted(256) == false)
					{
						// Slime rect
						tempObject = ObjectManager.addObject((byte) 63, x ,y);
						tempObject.mCollisionType = 0;
						tempObject.mWidth = w;
						tempObject.mHeight = h;
					}
					break;
				
				// Baby panda
				case 20:
					x = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					x |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					y = ((rawdata[plainsLevelBase++] & 0xff) << 8);
					y |= (rawdata[plainsLevelBase++] & 0xff) * 32;
					
					tempObject = ObjectManager.addObject((byte) 36, x, y);
					tempObject.mCollisionType = 0;
					
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					tempObject.mTypeData = 0;
					
					// Level has baby pandas
					smLevelSettings |= 2;
					
					// Baby panda was added
					smBabyPandasCount++;
					smBabyPandasLevel++;
					break;
									
				default:
					// Record lengths depend on the type, so an unknown type leaves no way to find
					// the next record, and loading stops here.
					throw new IllegalArgumentException("objectType == " + objectType + " not supported");					
			}
			
			i++;
		}

		// Set camera to player
		VisualEngine.setCameraPosition((((smPlayerX >> 8) * 96) >> 7), (((smPlayerY >> 8) * 96) >> 7), VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);
		VisualEngine.updateCamera(1);

		// Set water level
		smWaterTimerGoal = ((smLevelHeight * 700) / 32);
		
		if(smLevelHasHardBoss)
			ObjectManager.markPegsBoss(hardBossPegLeft << 8, hardBossPegTop << 8, hardBossPegRight << 8, hardBossPegBottom << 8);
		
		// Add goal, except in quick game, shark and hard boss levels
		if(GameEngine.smQuickGame == false && 
			GameEngine.smLevelHasShark == false && 
			GameEngine.smLevelHasHardBoss == false)
		{
			// The final goal uses the position from the level attributes record and is flagged
			// 4096.
			tempObject = ObjectManager.addObject((byte) 1, smGoalX, smGoalY);
			tempObject.mCollisionType = 1;
			tempObject.mRadius = 16;
			tempObject.setBoolean(4096, true);
		}
		
		ObjectManager.startPreLevelCameraDrive();

		if(GameEngine.smQuickGame)
		{
			// Both tables are indexed against the length of QUICK_GAME_TIME_IN_LEVEL, so both must
			// be at least that long. Levels past the end reuse the last entry.
			int numBananas = Tuner.QUICK_GAME_BANANAS_IN_LEVEL[Math.min(smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length-1)];
			
			// Add bananas
			for(int banana = 0; banana < numBananas; banana++)
			{
				ObjectManager.spawnBanana();
			}
			
			smQuickGameGoal = Tuner.QUICK_GAME_BANANAS_REQUIRED_IN_LEVEL[Math.min(GameEngine.smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length-1)];
		}
		
		// Sort breakable boxes by descending y position
		if(VisualEngine.smBreakableBoxes != null)
		{			
			int length = VisualEngine.smBreakableBoxes.length;

			boolean swap = false;
			
			// Passes repeat until one makes no exchange. Here swap being true means the pass found
			// the array in order.
			while(swap == false)
			{
				swap = true;
				
				for(int sortIndex = 0; sortIndex < length - 1; sortIndex++)
				{
					if(VisualEngine.smBreakableBoxes[sortIndex].mPosY < VisualEngine.smBreakableBoxes[sortIndex+1].mPosY)
					{						
						GameObject tempSort = VisualEngine.smBreakableBoxes[sortIndex];

						VisualEngine.smBreakableBoxes[sortIndex] = VisualEngine.smBreakableBoxes[sortIndex+1];
						VisualEngine.smBreakableBoxes[sortIndex+1] = tempSort;						
						swap = false;
					}
				}
			}
		}

		Debugger.verbose("Level loaded");
		Debugger.verbose("------");
	}
}
