public class VisualEngine
{
	// files to load by level
	public static int	smLevelBackground	= -1;
	
	/**
	 * Starts at -1 so the first loadBackgroundObjects call always differs and loads tiles.
	 */
	public static int	smLoadedLevelBackground	= -1;
	
	// SPRITES
	
	// resources
	
	private static SpriteObject	smCageAnimal;
	
	// ui sprites
	private static SpriteObject	smChargeMeterBottom;
	private static SpriteObject	smChargeMeterTop;
	private static SpriteObject	smChargeMeterTopUnloaded;


	// pickups and level objects

	private static SpriteObject	smBananaBox;
	private static SpriteObject	smBreakableBox;
	private static SpriteObject		smFruitSprites;
	
	private static SpriteObject		smRoundObstacleSprites;
	
	private static SpriteObject		smTrampolineUp;
	private static SpriteObject		smTrampolineDown;
	private static SpriteObject		smTrampolineRight;
	private static SpriteObject		smTrampolineLeft;
	
	private static SpriteObject	smPowerupHudIcon;
	private static SpriteObject	smPowerupHudNumbers;
	private static SpriteObject	smPowerupGlue;
	private static SpriteObject	smPowerupBeans;
	private static SpriteObject	smPowerupBeansCan;
	private static SpriteObject	smPowerupAntiGrav;
	private static SpriteObject	smPowerupHeads;
	
	private static SpriteObject	smTrackPegPlate;
	private static SpriteObject	smTrackCog;

	private static SpriteObject		smFanParticle;
	private static SpriteObject		smFanLeaf;
	private static SpriteObject		smFanLeafEnd;
	
	private static SpriteObject	smBabyPanda;
	private static SpriteObject	smBabyPandaCollected;
	
	private static SpriteObject	smQuickgameTimeBar;
	
	private static SpriteObject	smGlueSprite;
	
	private static SpriteObject	smWaterEdge;
	
	private static SpriteObject	smRopeEnds;
	
	private static SpriteObject	smValve;
	private static SpriteObject	smValveTimer;
	private static SpriteObject	smValveFlow;
	private static SpriteObject	smValveWheel;
	private static SpriteObject	smBorderTiles;
	
	public static SpriteObject 		smTutorialArrow;
	public static SpriteObject		smTutorialPressKey;
	public static SpriteObject		smHudNumbers;
	public static SpriteObject		smHudNumbersRed;
	
	public static int smHudShakeTimer = 0;
	public static int smHudShakeParticlesTimer = 0;
	public static int smHudShakeParticlesTimer2 = 0;
	public static int smScreenWidth;
	public static int smScreenHeight;
	
	// background sprites	
	private static int[] 		BACKGROUND_TILES = {196674, 196656, 196687, 196668, 196695, 196695};
	private static SpriteObject 		smBackgroundTiles;
	
	// plate, pegs and level objects

	private static SpriteObject	smPeg;
	
	private static SpriteObject	smRobotPeg;	
	private static SpriteObject	smRobotPegDamaged;	
	private static SpriteObject		smPegFalling;
	private static SpriteObject		smPegHilight;
	public static SpriteObject		smSwitch;
	public static SpriteObject      smSwitchToggle;
	public static SpriteObject      smSwitchOnOffPeg;
	public static SpriteObject		smPegCheckpoint;	
	public static SpriteObject		smGoalCage;
	private static SpriteObject		smDangerObject;
	
	private static SpriteObject	smHudArrowGreen;
	private static SpriteObject smHudArrowRed;
	
	// hippo sprites
	private static SpriteObject	smHippoHead;
	private static SpriteObject	smHippoBody;
	private static SpriteObject	smHippoPeg;
	private static SpriteObject	smHippoGrass;
	private static SpriteObject	smHippoFlowers;
	
	// gorilla sprites
	private static SpriteObject	smGorillaSprite;
	private static SpriteObject	smGorillaSpriteAngry;
	
	private static SpriteObject	smShark;
	private static SpriteObject	smSharkFin;
	private static SpriteObject	smSharkTeeth;	
	private static SpriteObject	smSharkTeethHud;
	
	// boss sprites
	private static SpriteObject smRobotAmmoUp;
	private static SpriteObject smRobotAmmoDown;
	
	private static SpriteObject smRobotArms;
	private static SpriteObject smRobotHead;
	private static SpriteObject smRobotBody;
	private static SpriteObject smRobotAttack;
	private static SpriteObject smRobotAttackClosed;
	
	private static char[][] smGameOverCharArray;
	private static String smGameOverText;
	
	// score card sprites
	private static SpriteObject smTextBoxSprites; 
	private static SpriteObject smScoreCardSprites; 
	
	public static SpriteObject 	smLineOrnament1;
	public static SpriteObject 	smLineOrnament2;
	public static SpriteObject 	smScorecardCollectAll;
	
	private static SpriteObject smTickerBoxLeft;
	private static SpriteObject smTickerBoxCenter;
	private static SpriteObject smTickerBoxRight;
	
	public static SpriteObject 	smAchievementTextBox;
	public static SpriteObject 	smAchievementLineOrnament1;
	public static SpriteObject 	smAchievementLineOrnament2;
	
	private static SpriteObject	smNavigationAidPlate;
	private static SpriteObject	smNavigationAidArrows;
	
	public static SpriteObject smCollectBananas;
	public static SpriteObject smCollectPandas;

	/**
	 * -1 never matches a valid background, so the first step 0 always loads the animal.
	 */
	private static int smLoadedAnimal = -1;

	/**
	 * Each index is one step of a staged load, so callers can spread loading across frames. Steps
	 * 8 and 17 to 19 read GameEngine level flags, so those flags must be set before those steps
	 * run. Fields behind a null check are loaded once and kept for later calls.
	 */
	public static final void loadSprites( int index )
	{
		switch( index )
		{
			case 0 :
			{
				// Indexed by smLevelBackground, so the value must be 0 to 5 here; the -1 start
				// value would throw.
				int[] BACKGROUND_ANIMALS = {196701, 196665, 196657, 196765, 196773, 196773};
				
				// reload the cage animal when the level background changed
				if( smLoadedAnimal != smLevelBackground )
				{					
					// freeSprite always returns null, so the cage animal is loaded again for the
					// new background.
					smCageAnimal 			= freeSprite( smCageAnimal);
	
					if( smCageAnimal == null )
					{
						smCageAnimal = loadSpriteObject( BACKGROUND_ANIMALS[smLevelBackground] );
					}
	
					smLoadedAnimal = smLevelBackground;
				}
					
				break;
			}
	
			case 1 :
			{
				createAlphaImages();
					
				loadBackgroundObjects();
				
				if( smFruitSprites == null  )
				{
					smFruitSprites			= loadSpriteObject( R.drawable.P5FRUITS );
				}
				
				break;
			}
			
			case 2 :
			{
				smTutorialArrow = loadSpriteObject(new int[]{R.drawable.P5TUTORIALARROWUP,R.drawable.P5TUTORIALARROWRIGHT,R.drawable.P5TUTORIALARROWLEFT,R.drawable.P5TUTORIALARROWDOWN});
				smTutorialPressKey = loadSpriteObject(R.drawable.P5PRESSAKEY);
				
				break;
			}			
	
			case 3 :
			{
				smChargeMeterBottom 	= loadSpriteObject( R.drawable.P5CHARGEMETERBOTTOM );
				smChargeMeterTop 		= loadSpriteObject( R.drawable.P5CHARGEMETERTOP );
				smChargeMeterTopUnloaded 		= loadSpriteObject( R.drawable.P5CHARGEMETERTOPUNLOADED );
	
				if( smBananaBox == null )
				{
					smBananaBox 			= loadSpriteObject( R.drawable.P5LEVEL02BANANABOX );
				}
				
				break;
			}
	
			case 4 :
			{
				smBreakableBox 			= loadSpriteObject( R.drawable.P5LEVEL02BREAKABLEBOX );
	
				smRoundObstacleSprites 	= loadSpriteObject( R.drawable.P5LEVEL02BLACKHOLEWHITEHOLE );
				
				break;
			}
	
			case 5 :
			{
				smPowerupHudIcon 	= loadSpriteObject( R.drawable.P5HUDPOWERUP );
				smPowerupHudNumbers = loadSpriteObject( R.drawable.P5HUDNUMBERSPOWERUPS );
				smPowerupGlue 		= loadSpriteObject( R.drawable.P5LEVEL02GLUE );
				smPowerupBeans 		= loadSpriteObject( R.drawable.P5LEVEL4POWERUP );
				smPowerupBeansCan 	= loadSpriteObject( R.drawable.P5POWERUPBEANSCAN );
				smPowerupAntiGrav 	= loadSpriteObject( R.drawable.P5LEVEL3ANTIGRAVPOWERUP );
				smPowerupHeads		= loadSpriteObject( R.drawable.P5LEVEL05POWERUP );
				
				break;
			}
			
			case 6 :
			{
				smTrampolineUp = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPUP1A,R.drawable.P5LEVEL01TRAMPUP2,R.drawable.P5LEVEL01TRAMPUP3,R.drawable.P5LEVEL01TRAMPUP4,R.drawable.P5LEVEL01TRAMPUP5});
				smTrampolineDown = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPDOWN1A,R.drawable.P5LEVEL01TRAMPDOWN2,R.drawable.P5LEVEL01TRAMPDOWN3,R.drawable.P5LEVEL01TRAMPDOWN4,R.drawable.P5LEVEL01TRAMPDOWN5});
				smTrampolineLeft = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPLEFT1A,R.drawable.P5LEVEL01TRAMPLEFT2,R.drawable.P5LEVEL01TRAMPLEFT3,R.drawable.P5LEVEL01TRAMPLEFT4,R.drawable.P5LEVEL01TRAMPLEFT5});
				smTrampolineRight = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPRIGHT1A,R.drawable.P5LEVEL01TRAMPRIGHT2,R.drawable.P5LEVEL01TRAMPRIGHT3,R.drawable.P5LEVEL01TRAMPRIGHT4,R.drawable.P5LEVEL01TRAMPRIGHT5});
				
				break;
			}
	
			case 7 :
			{
				loadRigidBodySprites();
				
				// peg sprites
				if( smPeg == null )
				{
					smPeg 			= loadSpriteObject( R.drawable.P5PEG );
				}
				
				smRobotPeg 				= loadSpriteObject( R.drawable.P5LEVEL05ROBOTPEG );
				smRobotPegDamaged 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTPEGDAMAGED );
				
				break;
			}
			
			case 8 :
			{
				// Picks the falling peg art by GameEngine.smLevelHasShark, so that flag must be
				// set before this step.
				smPegFalling 	= loadSpriteObject( GameEngine.smLevelHasShark?R.drawable.P5PEGFALLING:R.drawable.P5PEGFALLINGNOSHARK );
				
				// sprite for highlighted peg 
				smPegHilight 			= loadSpriteObject( R.drawable.P5LEVEL02PEGHILITE );
				
				break;
			}
			
			case 9 :
			{
				smGlueSprite 			= loadSpriteObject( R.drawable.P5GLUE );
				smBabyPanda 			= loadSpriteObject( R.drawable.P5LEVEL02PANDA3 );
				smBabyPandaCollected 	= loadSpriteObject( R.drawable.P5LEVEL01PANDACOLLECTABLE );
				smQuickgameTimeBar 		= loadSpriteObject( R.drawable.P5TIMEBAR );
				smWaterEdge 			= loadSpriteObject(new int[]{R.drawable.P5LEVEL02WATEREDGE1,R.drawable.P5LEVEL02WATEREDGE2,R.drawable.P5LEVEL02RIVERFLOOR});
					
				break;
			}
			
			case 10 :
			{
				smRopeEnds 				= loadSpriteObject( R.drawable.P5LEVEL03ROPEENDS );
				smValve 				= loadSpriteObject( R.drawable.P5LEVEL04PIPETAP );
				smValveTimer 			= loadSpriteObject( R.drawable.P5LEVEL04PIPETAPCONTROL );
				smValveFlow 			= loadSpriteObject( R.drawable.P5LEVEL04FLOWINGWATEREFFECT );
				smValveWheel 			= loadSpriteObject( R.drawable.P5LEVEL04PIPETAPWHEEL );
					
				break;
			}
			
			case 11 :
			{
				if( smHudNumbers == null )
				{
					smHudNumbers = loadSpriteObject( R.drawable.P5HUDNUMBERS );
				}
				
				smHudNumbersRed			= loadSpriteObject( R.drawable.P5NUMBERSRED );
				smBorderTiles 			= loadSpriteObject( R.drawable.P5LEVEL02BORDERTILES );
				smSwitch 				= loadSpriteObject( R.drawable.P5LEVEL02SWITCH );
				smSwitchToggle 			= loadSpriteObject( R.drawable.P5LEVEL03MULTISWITCHTOGGLEANIM );
				smSwitchOnOffPeg 		= loadSpriteObject( R.drawable.P5LEVEL02ONOFFPEG );
					
				break;
			}
			
			case 12 :
			{
				if( smPegCheckpoint == null )
				{
					smPegCheckpoint = loadSpriteObject( R.drawable.P5LEVEL03CHECKPOINTPEGS );
					// Set only on first load; reset() rewinds it again for each new attempt.
					smPegCheckpoint.setAnimation( 0, 1, false );
				}
				
				smFanParticle 			= loadSpriteObject( R.drawable.P5LEVEL03FANWIND );
				smFanLeaf 				= loadSpriteObject( R.drawable.P5LEVEL03FANLEAF );
				smFanLeafEnd 			= loadSpriteObject( R.drawable.P5LEVEL03FANLEAFEND );
					
				break;
			}
			
			case 13 :
			{
				smTrackCog 				= loadSpriteObject( R.drawable.P5LEVEL03CIRCULARTRACKCOG );
				smTrackPegPlate 		= loadSpriteObject( R.drawable.P5LEVEL03TRACKPEGPLATE );
				
				if( smHudArrowGreen == null )
				{
					smHudArrowGreen = loadSpriteObject( R.drawable.P5HUDARROWGREEN );
				}
	
				smHudArrowRed = loadSpriteObject( R.drawable.P5HUDARROWRED );
					
				break;
			}
			
			case 14 :
			{
				smTextBoxSprites = loadSpriteObject(new int[]{R.drawable.P5HUDTEXTBOXTUTORIAL, R.drawable.P5HUDTEXTBOXBROWN, R.drawable.P5HUDTEXTBOXBRONZE, R.drawable.P5HUDTEXTBOXSILVER,
						R.drawable.P5HUDTEXTBOXGOLD, R.drawable.P5HUDTEXTBOXPLATINUM, R.drawable.P5HUDTEXTBOXRAINBOW, R.drawable.P5HUDTEXTBOXBLUE});

				smScoreCardSprites = loadSpriteObject(new int[]{R.drawable.P5SCORECARDTUTORIAL, R.drawable.P5SCORECARDBROWN, R.drawable.P5SCORECARDBRONZE, R.drawable.P5SCORECARDSILVER,
						R.drawable.P5SCORECARDGOLD, R.drawable.P5SCORECARDPLATINUM, R.drawable.P5SCORECARDRAINBOW, R.drawable.P5SCORECARDBLUE});
					
				break;
			}
			
			case 15 :
			{
				smLineOrnament1 	= loadSpriteObject( R.drawable.P5SCORECARDLINEORNAMENT1 );
				smLineOrnament2 	= loadSpriteObject( R.drawable.P5SCORECARDLINEORNAMENT2 );
				smScorecardCollectAll 	= loadSpriteObject( R.drawable.P5SCORECARDCOLLECTALL );
				
				smAchievementTextBox = loadSpriteObject(new int[]{R.drawable.P5ACHIEVEMENTALL, R.drawable.P5ACHIEVEMENTCROWN, R.drawable.P5ACHIEVEMENTGEM,
						R.drawable.P5ACHIEVEMENTGIFT, R.drawable.P5ACHIEVEMENTLEAF, R.drawable.P5ACHIEVEMENTSTAR,
						R.drawable.P5ACHIEVEMENTTROPHY, R.drawable.P5ACHIEVEMENTWOOD});
					
				break;
			}
			
			case 16 :
			{
				smAchievementLineOrnament1 	= loadSpriteObject( R.drawable.P5ACHIEVEMENTLINEORNAMENT1 );
				smAchievementLineOrnament2 	= loadSpriteObject( R.drawable.P5ACHIEVEMENTLINEORNAMENT2 );
				
				smTickerBoxLeft = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXLEFT);
				smTickerBoxCenter = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXCENTER);
				smTickerBoxRight = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXRIGHT);
					
				break;
			}
			
			case 17 :
			{
				// Loads or frees hippo art by whether the level has a hippo object, so nothing
				// stays loaded from an earlier level.
				if( GameEngine.smHippoObject != null )
				{
					smHippoHead 		= loadSpriteObject( new int[]{R.drawable.P5HUDHIPPOHEAD} );
					smHippoBody 		= loadSpriteObject( new int[]{R.drawable.P5LEVEL02HIPPOBODY} );
					smHippoPeg 			= loadSpriteObject(new int[]{R.drawable.P5HIPPODEFAULTPEG});
		
					smHippoGrass 		= loadSpriteObject( new int[]{R.drawable.P5LEVEL02HIPPOGRASS} );
					smHippoFlowers 		= loadSpriteObject( new int[]{R.drawable.P5LEVEL05HIPPOFLOWERS} );
				}
				else
				{
					smHippoHead 		= freeSprite( smHippoHead );
					smHippoBody 		= freeSprite( smHippoBody );
					smHippoPeg 			= freeSprite( smHippoPeg );
		
					smHippoGrass 		= freeSprite( smHippoGrass );
					smHippoFlowers 		= freeSprite( smHippoFlowers );
				}
					
				break;
			}
			
			case 18 :
			{
				if( GameEngine.smLevelHasGorilla )
				{
					smGorillaSprite 	= loadSpriteObject( new int[]{R.drawable.P5LEVEL02GORILLANORMAL,R.drawable.P5LEVEL5GORILLANORMAL} );
					smGorillaSpriteAngry= loadSpriteObject( new int[]{R.drawable.P5LEVEL02GORILLAANGRY,R.drawable.P5LEVEL5GORILLAANGRY} );
				}
				else
				{
					smGorillaSprite 	= freeSprite( smGorillaSprite );
					smGorillaSpriteAngry= freeSprite( smGorillaSpriteAngry);
				}
				
				if( GameEngine.smLevelHasShark )
				{
					smShark 			= loadSpriteObject( 196746 );
					smSharkFin 			= loadSpriteObject( R.drawable.P5LEVEL02SHARKFIN );
					smSharkTeeth		= loadSpriteObject( R.drawable.P5LEVEL02TEETH );
					smSharkTeethHud		= loadSpriteObject( R.drawable.P5LEVEL02TEETHHUD );
				}
				else
				{
					smShark = freeSprite( smShark );
					smSharkFin = freeSprite( smSharkFin );
					smSharkTeeth = freeSprite( smSharkTeeth );
					smSharkTeethHud = freeSprite( smSharkTeethHud );
				}
					
				break;
			}
			
			case 19 :
			{
				// The hard boss branch loads the arms and leaves the case early, so the easy boss
				// check below runs only when there is no hard boss.
				if( GameEngine.smLevelHasHardBoss )
				{
					smRobotArms	= loadSpriteObject( R.drawable.P5LEVEL05ROBOTARMS );
					smRobotAmmoUp 			= loadSpriteObject( R.drawable.P5LEVEL05AMMOMETERUP );
					smRobotAmmoDown 		= loadSpriteObject( R.drawable.P5LEVEL05AMMOMETERDOWN );
					
					smRobotAttack = loadSpriteObject(R.drawable.P5LEVEL05ROBOTATTACK);				
					smRobotAttackClosed = loadSpriteObject( R.drawable.P5LEVEL05ROBOTATTACK4NSEW );
					
					smRobotBody 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTBODY );
					smRobotHead 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTHEAD );
					
					break;
				}
				else
				{
					// Frees every boss sprite, arms included; the easy boss check below may load
					// the arms again.
					smRobotAmmoUp = freeSprite( smRobotAmmoUp );
					smRobotAmmoDown = freeSprite( smRobotAmmoDown );
					smRobotAttack = freeSprite( smRobotAttack );
					smRobotAttackClosed = freeSprite( smRobotAttackClosed );
					smRobotBody = freeSprite( smRobotBody );
					smRobotHead = freeSprite( smRobotHead );
					smRobotArms	= freeSprite( smRobotArms );
				}
				
				if( GameEngine.smLevelHasEasyBoss )
				{
					smRobotArms	= loadSpriteObject( R.drawable.P5LEVEL05ROBOTARMS );
				}
				else
				{
					smRobotArms	= freeSprite( smRobotArms );
				}
					
				break;
			}
			
			case 20 :
			{
				if( smDangerObject == null )
				{
					smDangerObject 			= loadSpriteObject( R.drawable.P5LEVEL05FANCDANGERSIGN );
				}
	
				if( smGoalCage == null )
				{
					smGoalCage = loadSpriteObject( R.drawable.P5GOALCAGE );
				}
					
				break;
			}
			
			case 21 :
			{
				smGameOverText = Toolkit.getText( 224 );
				
				// Text more than 4 pixels narrower than the screen stays one line; wider text is
				// split to that width and each line is kept as a char array.
				if( GameEngine.smSelectionImageFont.stringWidth( smGameOverText ) > Toolkit.getScreenWidth()-4 )
				{
					String[] arrayLines = MenuObject.splitString( smGameOverText, GameEngine.smSelectionImageFont, Toolkit.getScreenWidth()-4 );
					smGameOverCharArray = new char[arrayLines.length][];
						
					for( int jj = 0; jj < arrayLines.length; ++jj )
					{
						smGameOverCharArray[jj] = new char[arrayLines[jj].length()];
						arrayLines[jj].getChars( 0, arrayLines[jj].length(), smGameOverCharArray[jj], 0 );
					}
				}
				else
				{
					// A single row holding the whole text, so drawing code can always loop over
					// rows.
					smGameOverCharArray = new char[1][smGameOverText.length()];
					smGameOverText.getChars( 0, smGameOverText.length(), smGameOverCharArray[0], 0 );
				}
	
				break;
			}
			
			case 22 :
			{
				if( smCollectBananas == null )
				{
					smCollectBananas = loadSpriteObject( R.drawable.P5COLLECTBANANAS );
				}
				
				smCollectPandas = loadSpriteObject( R.drawable.P5COLLECTPANDAS );
				smNavigationAidPlate		= loadSpriteObject( R.drawable.P5NAVIGATIONAIDPLATE );	
				smNavigationAidArrows		= loadSpriteObject( R.drawable.P5NAVIGATIONAIDARROWS );	
				
				break;
			}
		}
	}

	public static final void loadBackgroundObjects()
	{
		// Quick games always use background 1, and a hard boss forces 5. The boss check comes
		// second, so it wins when both apply.
		if( GameEngine.smQuickGame )
		{
			smLevelBackground = 1;
		}
		
		if( GameEngine.smLevelHasHardBoss )
		{
			smLevelBackground = 5;
		}
		
		// Tiles are swapped only when the background changes; the old set is freed before the new
		// one loads.
		if( smLoadedLevelBackground != smLevelBackground )
		{
			smBackgroundTiles 		= freeSprite( smBackgroundTiles );
			smBackgroundTiles = loadSpriteObject( BACKGROUND_TILES[smLevelBackground] );
			smLoadedLevelBackground = smLevelBackground;
		}
	}

	public static final SpriteObject loadSpriteObject( int resourceID )
	{
		// Wraps one id in a one-element array so both overloads build the sprite the same way.
		return loadSpriteObject( new int[] { resourceID } );
	}
	
	public static final SpriteObject loadSpriteObject( int[] resourceIDs )
	{
		return new SpriteObject( DavinciUtilities.loadAnimations( resourceIDs ), true );
	}
	
	/**
	 * Always returns null, so callers write field = freeSprite(field) to release and clear in one
	 * step. A null argument is ignored.
	 */
	public static final SpriteObject freeSprite( SpriteObject object )
	{
		if( object != null )
		{
			object.freeResources();
		}
		
		return( null );
	}

	public static final void reset()
	{
		smHudShakeTimer = 0;
		// The drive stops before updateCamera(0), so the camera is placed with no time step and no
		// leftover motion.
		stopCameraDrive();
		ParticleSystem.resetEffects();
		updateCamera(0);
		
		if( smPegCheckpoint != null )
		{
			smPegCheckpoint.setAnimation( 0, 1, false );
		}
	}
	
	public static final void logicUpdate( int t )
	{
		// Velocities have 8 fraction bits. Dropping them and multiplying by 4 gives a look-ahead
		// in pixels, e.g. 1280 becomes 5, then 20.
		int mxp 	= GameEngine.smPlayerVelocityX>>8;
		int myp 	= GameEngine.smPlayerVelocityY>>8;
		mxp 	= mxp<<2;
		myp 	= myp<<2;
	
		// The look-ahead is capped at 3/8 of the screen each way; on a 240 pixel wide screen that
		// is 90.
		int mx = smScreenWidth*3/8;
		int	my = smScreenHeight*3/8;
		
		if( mxp > mx )
		{
			mxp = mx;
		}
	
		if( mxp < -mx )
		{
			mxp = -mx;
		}
		
		if( myp > my )
		{
			myp = my;
		}
	
		if( myp < -my )
		{
			myp = -my;
		}
		
		// In game states 1 and 3 the target is left as it was, but the camera below still moves
		// toward it.
		if( GameEngine.smGameState != 1 && GameEngine.smGameState != 3 )
		{
			
			// This extra quarter screen is added after the cap, so the horizontal look-ahead can
			// go past 3/8 of the width.
			if( GameEngine.smHippoObject != null && GameEngine.smPlayerCirclingCenter.getBoolean( 1024 ) && GameEngine.smPlayerState == 1 )
			{
				mxp += smScreenWidth/4;
			}
			
			// target position scaled by 96/128
			setCameraTarget( ( ( GameEngine.smPlayerX >> 8 ) + mxp)*96>>7, ( ( GameEngine.smPlayerY >> 8 ) + myp)*96>>7, smScreenWidth>>1, smScreenHeight>>1 );
		}
		
		// The HUD shake timer stops at 0, while the two particle timers stop at -1.
		smHudShakeTimer 		= Math.max( smHudShakeTimer - t, 0 );
		smHudShakeParticlesTimer= Math.max( smHudShakeParticlesTimer - t, -1 );
		smHudShakeParticlesTimer2= Math.max( smHudShakeParticlesTimer2 - t, -1 );

		// Not null checked, so step 12 of loadSprites must have run before the first update.
		smPegCheckpoint.logicUpdate( t );
		
		// Runs after the target is set, so the camera follows this frame's target.
		updateCamera(t);
		ParticleSystem.updateEffects( t );

	}


	
	
}
