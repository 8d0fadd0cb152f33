public class GameEngine 
	{
	
	public static boolean	smCheatsEnabled						= false;
	
	public static int		smPowerupHatWorn					= -1;
	public static int		smShootLevelPlayerCanJumpCounter;

	public static boolean	smBackgroundIsDrawn					= false;		
	public static boolean	smDrawApeMenuBackground				= true;		
	public static boolean	smEndSoundPlayed					= false;
	public static int		smLastGoalParticleTime				= 0;
	
	public static boolean smWardrobeIntroShown		= false;
	public static int smSelectedWardrobePowerup;
	public static boolean smQuickGame = false;
	public static int smQuickGameGoal = 0;
	
	public static int smQuickGameTimeLeft;
	public static int smQuickGameTimeLimit;
	public static int smQuickGameTimeElapsed;
	public static int smQuickGameStage;
	public static int smQuickGameHighscore;
	/**
	 * Five record slots. Index 0 is the one compared against when a quick game ends.
	 */
	public static int[] smQuickGameRecordTable = new int[5];
	public static boolean smQuickGameAllowNewJump = false;
	
	public static boolean smDrawBlankScreen;
	public static int smQuickGameFiveToGoTimer;
	private static int			smKeys;
	private static int			smKeysHold;
	private static int			smKeysReleased;
	private static int			smKeyPressTimesLevel;
	public static int			smLevelSettings;

	public static int	            	smGoalX;
	public static int	            	smGoalY;
	public static int			smGoalFreeSpaceBelow;
	public static int			smGoalDroppingTime;
	public static boolean			smGoalDropParticlesDropped;
	private static int	smPressedSK		= -1;
	public static int 		smGameState;
	private static int 		smNextGameState;
	public static int 		smAccumulatedTime;
	public static int 		smStateTime;
	public static int				smTimer;
	public static boolean			smUpdateSoftKeys;
	public static boolean			smNoNeedToLoad;
	

	public static int					smCurrentLevel;

	public static ImageFont			smTextImageFont;
	public static ImageFont			smSelectionImageFont;
	public static ImageFont			smTitleBarImageFont;
	
	public static int	smHudFullTimer;

	// Level variables
	public static int 	smLevelTilesWidth;
	public static int 	smLevelTilesHeight;
	public static int 	smLevelWidth;
	public static int 	smLevelHeight;
	
	public static byte[] smLevelTiles;
	public static long smCurrentTime;
	public static long smPrevTime;

	// Fruit data
	public static int	smHighestCombo;
	public static int	smFruitCount;
	public static int	smFruitsCollected;
	public static int	smFruitsCollectedNoDelay;
	public static int   smBabyPandasLevel;
	public static int   smBabyPandasCount;		
	public static int   smBabyPandasCollected;	
	public static byte	POWERUP_TYPE_NONE = -1;
	public static int	      smPowerupData1;
	public static int		  smPowerupData2;
	public static int		  smPowerupData3;
	public static byte        smPowerupCollected;
	public static int         smPowerupAnimationTimer;

	public static int smChargeMeterCount;

	public static GameObject		smTargetPeg;
	
	public static int	smWaterTimer;
	public static int	smWaterTimerGoal;
	public static int	smWaterStoppedTimer;

	// Tutorials & outro
	public static boolean smIntroShown;
	public static boolean smOutroShown;
	public static int				smLevelSelectionShakeId;
	public static int				smLevelSelectionShakeTime;

	// Level selection
	public static int				smLevelSelectionState;
	public static int				smLevelSelectionStateTimer;
	public static int				smLevelSelectionArea;
	public static int				smLevelSelectionAreaOld;
	public static int				smLevelSelectionMoveAnimTimer;
	public static int				smLevelSelectionLevel;
	// Full game variables
	public static byte[]			smLevelRanks						= new byte[50];
	public static boolean[]			smLevelCompleteWithCrown			= new boolean[50];
	/**
	 * Level 0 starts unlocked. These three arrays and smLevelRanks each hold 50 slots, one per
	 * level index.
	 */
	public static boolean[]			smLevelUnlocked						= new boolean[50];
	static { smLevelUnlocked[0] = true; }

	// Shark state variables
	public static boolean			smLevelHasShark;
	public static byte				smSharkState;
	public static int				smSharkStateHpLeft;
	public static int				smSharkStateTimer;
	public static int	smSharkTimer;
	public static int	smSharkStateGoalTime;
	public static boolean			smSharkMovingLeft;
	public static int				smStoredSharkTime;
	public static int				smSharkTeethsLeft;
	public static GameObject		smSharkObject;
	public static GameObject		smSharkSwallowedPeg;
	public static int				smSharkSwallowedPegTimer;
	
	
	public static String			smQuickGameLevelCompleteString;
	public static String			smQuickGameLevelStartsString;
	public static String			smQuickGameFiveToGo;
	private static ImageFont		smSimpleImageFont;

	private ILicenseManager		mLicenseManager;
	private boolean		mFreeTrialMode			= false;
	private int			mDemoTimeLimit;

	public static int smMoverCount;
	public static int[] smMoverData;
	/**
	 * Fixed room for 32 links.
	 */
	public static int[] smMoverLinks = new int[32];	
	private static byte[] smDis;
	private static byte[] smQuickGameDis;
	public static int smPlayerState;
	public static int smPlayerStateTimer;
	public static int smCirclingTouchPointX;
	public static int smCirclingTouchPointY;
	public static GameObject smPlayerCirclingCenter;
	public static int smPlayerCirclingTimer;
	public static int smPlayerHoldRopeTimer;
	public static boolean smPlayerRopeMovingLeft;
	public static int smPlayerLastHoldRotatingDot;
	public static int smFruitsStored = 0;
	public static byte smPowerupStored;
	public static byte smPowerupOpened;
	public static int smPlayerFanFieldX;
	public static int smPlayerFanFieldY;
	public static int smPlayerX;
	public static int smPlayerY;
	public static int smPlayerOldX;
	public static int smPlayerOldY;
	private static boolean smPlayerHasHitWall;
	private static int smPlayerBumperBouncesInARow;
	private static int smPlayerBananasInARowNoGravity;
	public static int smPlayerCollisionX;
	public static int smPlayerCollisionY;
	public static int smPlayerOldCollisionX;
	public static int smPlayerOldCollisionY;
	public static int smPlayerVelocityX;
	public static int smPlayerVelocityY;
	public static int smPlayerAngle;
	/**
	 * Stored scaled by 256, so the value is 100 * 256 = 25600.
	 */
	public static int smPlayerAngleVelocity = 100 * 256;
	public static int smPlayerAngleVelocitySpeedUp;
	public static int smPlayerAngleVelocityExtra;
	public static boolean smPlayerCanJump;
	public static boolean smPlayerJumpedOnLastFrame;
	public static GameObject smPlayerStartObject;
	public static byte smPlayerCollectedBananasJump;
	public static boolean smPlayerRotatingCCW;
	/**
	 * Thirty slots for rigid body entities.
	 */
	public static int[] smRigidBodyItems = new int[30]; // rigid body entities

	// Predefined x, y pairs for the body / player objects,
	// relative to the pivot at 0, 0
	public static final int[] RIGID_BODY_LOCATIONS =
	{
		0, 7,
		-4, 6,
		4, 6,
		-3, -4,
		3, -4,
	};
	
	/**
	 * Five lengths, one for each of the five x, y pairs in RIGID_BODY_LOCATIONS, so both tables
	 * must keep the same count.
	 */
	private static final int[] RIGID_BODY_LENGTHS = { 30, 30, 24, 24, 13 };
	public static int smGravityX;
	public static int smGravityY;
	public static int smGorillaStartX;
	public static int smGorillaStartY;
	public static int smGorillaEndX;
	public static int smGorillaEndY;
	public static boolean smGorillaSeenPlayer = false;
	public static int smGorillaMoveLeftRightTime;
	public static int smGorillaMoveTimer;
	public static int smGorillaIdleTimer;
	public static boolean smGorillaMovingLeft;
	public static boolean smLevelHasGorilla;
	public static GameObject smHippoObject;
	public static int smHippoStartX;
	public static int smHippoStartY;
	public static int smHippoEndX;
	public static int smHippoEndY;
	public static int smHippoTimer;
	public static GameObject[] smHippoPegs = new GameObject[4];
	public static int smPandaCount;
	public static int[] smPandaData = new int[8 * 5];
	
	// ACHIEVEMENT SYSTEM
	
	// These are the goal achievement counts
	public static final int[] ACHIEVEMENT_GOAL_COUNTS = { 
		250,
		1,
		10,
		1,
		1,
		1,
		1,
		1,
		1,
		50,
		10,
		3000,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		};	
	
	// These are lookup table for the achievements to match up all the strings
	private static final int[] ACHIEVEMENT_TEXT_IDS = {
			72,
			73,
			74,
			76,
			75,
			77,
			78,
			79,
			80,
			81,
			82,
			83,
			84,
			85,
			86,
			87,
			88,
			89,
			90,
			91,
			71,
			70,
			69,
			67,
			68,
			66,
			65,
			64,
			63,
			62,
			61,
			60,
			59,
			58,
			57,
			56,
			55,
			54,
			53,
			52,
			};
	

	public static MenuObject smTextBox;
	public static int smTextboxWidth;
	public static int smTextboxHeight;
	/**
	 * Twenty slots, matching the twenty entries of ACHIEVEMENT_GOAL_COUNTS. ACHIEVEMENT_TEXT_IDS
	 * holds forty, twice that count.
	 */
	public static int[] smAchievementStatistics = new int[20];
	public static int smAchievementsPending;
	public static int smPostGameVisibleAchievement;
	public static int smAchievementAnimTimer;
	public static int smAchievementIconVisibleTimer;
	public static String smUnlockedAchievementName;
	public static int smAchievementObjectTypes;
	private static String[]				smAchievementTexts;
	private static Ticker				smAchievementTitleTicker;
	private static int					smLastSoftkeySK 		= -1;
	private static int 					smCurrentAchievement;
	private static int 					smAchievementTravelTime;
	
	
	public static GameObject				smRobotArmLeft;
	public static int				smRobotArmLeftWaypoint;
	public static int[]				smRobotWaypointsLeft;
	private static int				smRobotArmLeftTargetX;
	private static int				smRobotArmLeftTargetY;
	
	public static GameObject				smRobotArmRight;
	public static int				smRobotArmRightWaypoint;
	public static int[]				smRobotWaypointsRight;
	private static int				smRobotArmRightTargetX;
	private static int				smRobotArmRightTargetY;	
	public static int smHardRobotShakeTimer;
	public static int smHardBossPositionX;
	public static int smHardBossPositionY;
	public static boolean smLevelHasHardBoss;
	public static boolean smLevelHasEasyBoss;
	
	public static int smHardBossPegLeft;
	
	public static int smRobotHardState;
	public static int smRobotHardStateTimer;
	public static int smRobotShotTimes;
	public static int smRobotShootingTimer;
	
	private static int smRobotHandState;
	private static int smRobotHandStateGoalTime;
	private static int smRobotHandStateTimer;
	private static int smRobotHandIdleTimer;
	
	private static final boolean[]			ROBOT_LEFT_HAND	= 
	{ 
		true, true,
		true, false,
	};
	
	private static final boolean[]			ROBOT_RIGHT_HAND	= 
	{
		false, true,
		false, true,
	};
	private static boolean smRobotRightHandActionDone;
	private static boolean smRobotLeftHandActionDone;
	
	private static int smTickerClosingTime;
	public static byte smTickerBoxState;
	public static int smTutorialTimer;
	public static int smTickerScrollingTimer;
	public static boolean smTickerScrollingLeft;
	public static int smTickerScrollingOffset;
	public static boolean smTickerTimedClosing;
	public static String smTickerText;
	public static int smTickerTextLength;
	public static int smTickerTextTimer;
	public static int smTutorialsCompletedThisLevel;
	public static int smTutorialsCompleted;
	
	public boolean newAreaUnlocked;
	
	public GameEngine()
	{
		// Initialize
		VisualEngine.init();
		Util.initializeTables();

		ObjectManager.initialize();
		
		// Enable sprite filtering
		SpriteObject.setFiltering(true);				
	}
	
	/**
	 * True for states 1, 3, 5, 6, 11, 12 and 14 to 18. Every other state, negatives included, gets
	 * no text box background.
	 */
	public static final boolean drawTextboxBackground(int state)
	{		
		switch (state)
		{
		case 1:
		case 3:
		case 5:
		case 6:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			return true;	
			
		default:
			return false;
		}
	}

	
	/**
	 * Returns 0 only once after smNoNeedToLoad is set, clearing the flag as it does so. Later
	 * calls return 100 again.
	 */
	public int getLoadingCount()
	{
		if(smNoNeedToLoad)
		{
			smNoNeedToLoad = false;
			return 0;
		}
		return 100;
	}
	
	/**
	 * State 0 loads the quick game strings. Every other state loads a sprite batch one lower, so
	 * state 1 loads batch 0.
	 */
	public void load(int loadingState)
	{
		if (loadingState == (int)0)
		{
			// Load Quick Game strings
			if (smQuickGame)
			{
				smQuickGameLevelCompleteString = Toolkit.getText(231);
				smQuickGameLevelStartsString = Toolkit.getText(230);					
				smQuickGameFiveToGo = Toolkit.getText(232);
			}
		}
		else
		{
			VisualEngine.loadSprites(loadingState - 1);
		}
	}
	
	/**
	 * Order matters here. State 0 is applied right away with updateGameState(false) rather than
	 * waiting to be queued, and level data is loaded before smDis or smQuickGameDis is read.
	 */
	public static final void reset()
	{			
		smAchievementIconVisibleTimer = 0;
		smTickerBoxState = 0;
		smKeyPressTimesLevel = 0;
				
		// Reset visual engine
		smTutorialsCompletedThisLevel = 0;
		VisualEngine.reset();
		smTimer = 0;
		
		// Here we reset timers / variables that change only when game state changes
		changeGameState(0);
		updateGameState(false);
		resetTimer();
		
		// Reset objects		
		ObjectManager.reset();
		
		loadLevelData();
		
		// Load tiles & set offset
		byte[] dis = smDis;

		// A quick game takes its tiles from smQuickGameDis and restarts the five-to-go timer.
		// Otherwise smDis is used.
		if (smQuickGame)
		{
			smQuickGameFiveToGoTimer = 0;
			
			dis = smQuickGameDis;
		}				
		
		loadLevel(dis, smCurrentLevel);

		// Find player start object & reset player
		smPlayerStartObject = ObjectManager.findNearestRotationPoint(smPlayerX, smPlayerY, null);			
		resetPlayer();
		resetPandas();
		
		// Pending achievements are cleared only at quick game stage 1. Any other stage keeps them.
		if(smQuickGameStage == 1)
			smAchievementsPending = 0; // reset achievement here
	}
	
	/**
	 * Only queues the state. Nothing changes until updateGameState runs.
	 */
	public static final void changeGameState(int newState)
	 {
		smNextGameState = newState;
	 }
	
	
	/**
	 * Applies the state queued by changeGameState: builds any text box the new state needs, then
	 * commits smNextGameState into smGameState and sets smNextGameState back to -1.
	 */
	private static final void updateGameState(boolean newGameState)
	{		
		// Reset what needs to be reset
		switch (smNextGameState)
		{
		// Builds the finish evaluation text box.
		case 1:
			{
				// Showing finish evaluation box
				smTextBox = new MenuObject();
				
				smTextBox.setScreen(1, 10, 3);
				smTextBox.setStyle(2);
				
				int ix = 0;
				smTextBox.setItem(++ix, 1, Toolkit.getText(100) , null, -1);
				smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smLineOrnament1, -1);
				String[] params = {"" + smFruitCount, "" + smFruitsCollected};
                smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(101), params), null, -1);
                if (smHighestCombo > 0)
                {
                	String[] params2 = {"" + smHighestCombo};
                	smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(102), params2), null, -1);
                }
                smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smLineOrnament2, -1);
                // Also true when the level has no fruit, since 0 >= 0.
                if (smFruitsCollected >= smFruitCount)
                	smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smScorecardCollectAll, -1);
                // Total shown is stored + collected + highest combo. For example, 10 + 5 + 3 = 18.
                String[] params3 = {"" + (smFruitsStored + smFruitsCollected + smHighestCombo)};
                smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(103), params3), null, -1);
				
				smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);			
				
				// Box is 70% of the screen width and 75% of its height. Multiplying before
				// dividing keeps integer precision: a 240 x 320 screen gives 168 x 240.
				smTextboxWidth = (VisualEngine.smScreenWidth * 70) / 100;
				smTextboxHeight = (VisualEngine.smScreenHeight * 75) / 100;
				
				
				smTextBox.setSize(smTextboxWidth, smTextboxHeight);
			}
			
			break;
			
		// Built only in a quick game. Otherwise this state just takes effect with no box and no
		// save.
		case 2:
			if (smQuickGame)
			{
				// Showing highscore box
				smTextBox = new MenuObject();
				
				smTextBox.setScreen(1, 10, 3);
				smTextBox.setStyle(2);
				
				int ix = 0;
				smTextBox.setItem(++ix, 1, Toolkit.getText(19) , null, -1);
								
				smTextBox.setItem(++ix, 1, "", null, -1);
				
				smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smLineOrnament1, -1);	
				
				String[] params0 = {""+smQuickGameHighscore};
				smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(107), params0), null, -1);
				
				String[] params2 = {""+smQuickGameStage};
				smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(106), params2), null, -1);
				
				smTextBox.setItem(++ix, 1, "", null, -1);
				
				smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smLineOrnament2, -1);

				// Strictly greater than the top entry counts as a new record, so tying it shows
				// the other text. The table is read before saveQuickGameScore below stores this
				// score.
				if (smQuickGameHighscore > smQuickGameRecordTable[0])
				{
					smTextBox.setItem(++ix, 1, Toolkit.getText(104), null, -1);
				}
				else
				{
					// Because this branch runs only when the score does not beat the record, the
					// max is always smQuickGameRecordTable[0].
					String[] params = {""+Math.max(smQuickGameHighscore, smQuickGameRecordTable[0])};
                    smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(105), params), null, -1);
				}
				
				smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);			
						
				smTextboxWidth = (VisualEngine.smScreenWidth * 70) / 100;
				smTextboxHeight = (VisualEngine.smScreenHeight * 75) / 100;
										
				smTextBox.setSize(smTextboxWidth, smTextboxHeight);				
				
				// Runs after the record check above, so the comparison sees the record as it was
				// before this run.
				saveQuickGameScore(smQuickGameHighscore);
				saveGame();
			}
			break;
			
		default:
			break;
		}						
		
		// Entering any state clears the blank screen flag and restarts smStateTime from 0.
		smDrawBlankScreen = false;
		smStateTime = 0;
		smGameState = smNextGameState;
		// -1 marks that no state change is queued.
		smNextGameState = -1;			
		
		resetKeys();
		// Soft keys are refreshed only when asked. reset passes false, so a reset leaves them as
		// they were.
		if (newGameState) updateSoftKeys();
	}

	
}
