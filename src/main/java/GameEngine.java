/*
 * Runs the gameplay of a physics jumping game in which the player swings around pegs. It parses
 * packed level data into objects and movers, steps the player, movers, bosses, water and ticker
 * each frame, and keeps progress, achievements and tutorial hints. Almost all state is static and
 * shared with other classes. logicUpdate is the per-frame entry: it first commits a state queued
 * by changeGameState, then consumes the soft keys and key bits recorded by keyEventOccurred,
 * clamps the frame time and dispatches on smGameState, while updatePhysics turns that time into
 * fixed 33 ms steps. saveGame and loadGame write and read the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly every member is static, so other classes read and write gameplay state straight through
 * the class. Only the license fields and newAreaUnlocked belong to an instance.
 */
public class GameEngine 
	{
	
    /*
     * cheats enabled
     */
    /** GLOBALS **/
    // Cheat mode
	public static boolean	smCheatsEnabled						= false;
	
    /**
     * Index of the currently worn powerup hat, -1 when none is worn.
     */
	public static int		smPowerupHatWorn					= -1;
	/**
	 * Counts wall bounces in levels with setting bit 4. resolveCollisionReflection grants a new
	 * jump on the sixth bounce and restarts the count at 0. A beans-hat press in quick game also
	 * clears it.
	 */
	public static int		smShootLevelPlayerCanJumpCounter;

	/**
	 * When true, a touched banana skips the combo, achievement and fruit effect. Instead it moves
	 * to a new random spot inside the screen bounds, so the banana is never used up.
	 */
	public static boolean	smBackgroundIsDrawn					= false;		
	public static boolean	smDrawApeMenuBackground				= true;		
    /*
     * whether the end sound has been played
     */
	public static boolean	smEndSoundPlayed					= false;
    /*
     * countdown until the next goal particle effect is spawned
     */
	public static int		smLastGoalParticleTime				= 0;
	
	/**
	 * Saved and restored with the progress record and cleared by resetRecords.
	 */
	public static boolean smWardrobeIntroShown		= false;
	/**
	 * Wardrobe cursor: an index into Tuner.POWERUPS and Tuner.POWERUP_PRICES, and the bit index
	 * into smPowerupOpened. updateWardrobe wraps it at both ends and sets it back to 0 when the
	 * wardrobe is left.
	 */
	public static int smSelectedWardrobePowerup;
    /*
     * quick game mode
     */
	// flag for quick game mode
    /**
     * Quick game mode
     */
	public static boolean smQuickGame = false;
	// Static
	public static int smQuickGameGoal = 0;
	
    /*
     * time left for quick game mode
     */
	public static int smQuickGameTimeLeft;
	/**
	 * Upper bound of the quick game clock: the level time from Tuner.QUICK_GAME_TIME_IN_LEVEL
	 * minus 1000 ms per stage after the first. A 30000 ms level therefore gives 28000 ms at stage
	 * 3. Banana bonuses never push smQuickGameTimeLeft above it.
	 */
	public static int smQuickGameTimeLimit;
    /*
     * elapsed time
     */
	public static int smQuickGameTimeElapsed;
    /*
     * current quick game stage
     */
	public static int smQuickGameStage;
    /*
     * highscore of quick game mode
     */
	public static int smQuickGameHighscore;
	/**
	 * Five record slots. Index 0 is the one compared against when a quick game ends.
	 */
    // Quick game
	public static int[] smQuickGameRecordTable = new int[5];
	/**
	 * Set when the player drops out of the level bottom in quick game and wraps to the top.
	 * Cleared whenever a jump starts.
	 */
	public static boolean smQuickGameAllowNewJump = false;
	
    /*
     * ui draw blank screen (when restarting, avoids showing the last
     * screen for one frame)
     */
	public static boolean smDrawBlankScreen;
    /*
     * timer of the five-to-go countdown animation
     */
	public static int smQuickGameFiveToGoTimer;
    /*
     * private keys variable
     * this holds all game-keys as a bit mask
     */
	// bits for pressed keys
    /** INPUT HANDLING **/
    // Key handling
	private static int			smKeys;
	/**
	 * Bits stay set while the key is held, unlike smKeys, which is cleared by whatever code
	 * consumes a press. The cheat checks read bit 0x20 here.
	 */
	private static int			smKeysHold;
	/**
	 * Bits are set on release and cleared by the next press of the same key.
	 */
	private static int			smKeysReleased;
	/**
	 * Counts jump presses that cut the pre-level camera drive short. The first-level intro hint
	 * appears only while it is 0, and reset sets it back to 0.
	 */
	private static int			smKeyPressTimesLevel;
	/**
	 * Bit flags: 1 and 4 come from the environment flags, and 2 is set when the level has baby
	 * pandas.
	 */
	// flags for level settings
	public static int			smLevelSettings;

	/**
	 * Goal centre in whole level pixels, not 24.8, read as a tile centre from the level attributes
	 * record. updateGoal and collideGoal compare it with player positions shifted right by 8.
	 */
	public static int	            	smGoalX;
	public static int	            	smGoalY;
	/**
	 * Pixels of free fall below the goal cage, measured by updateGoal when the cage breaks. It is
	 * also the base of smGoalDroppingTime.
	 */
	public static int			smGoalFreeSpaceBelow;
    /*
     * duration of the goal dropping
     */
	public static int			smGoalDroppingTime;
	public static boolean			smGoalDropParticlesDropped;
    /*
     * private softkey variable
     * this holds the last softkey pressed
     */
	private static int	smPressedSK		= -1;
    /*
     * current game state
     */
	public static int 		smGameState;
    /*
     * next game state, applied on the next logic update
     */
	private static int 		smNextGameState;
	/**
	 * Milliseconds not yet used by fixed 33 ms physics steps. The remainder carries into the next
	 * frame, so the step count keeps pace with real time.
	 */
	public static int 		smAccumulatedTime;
    /*
     * time spent in current state and total time
     */
	public static int 		smStateTime;
	/**
	 * Milliseconds since the last reset, also advanced while the level selection runs. It drives
	 * the robot arm bob and, modulo 5, the kind of a respawned banana.
	 */
	public static int				smTimer;
    /*
     * softkeys have to be updated on next logic update
     */
	public static boolean			smUpdateSoftKeys;
    /*
     * level data does not have to be loaded again
     */
	public static boolean			smNoNeedToLoad;
	

    /*
     * current level
     * indicating current level when in ingame mode
     * area = smCurrentLevel / 10
     * level = smCurrentLevel % 10
     */
    /** LEVEL **/
	public static int					smCurrentLevel;

    /**
     * Default image fonts, set by setImageFonts
     */
	public static ImageFont			smTextImageFont;
	public static ImageFont			smSelectionImageFont;
	public static ImageFont			smTitleBarImageFont;
	
	// timer to show particles on the HUD bar when full
	public static int	smHudFullTimer;

	// Level variables
	public static int 	smLevelTilesWidth;
	public static int 	smLevelTilesHeight;
	// width of level
	public static int 	smLevelWidth;
	// height of level
	public static int 	smLevelHeight;
	
	/**
	 * One byte per tile, width times height entries, copied in the order they appear in the level
	 * data.
	 */
	public static byte[] smLevelTiles;
    /*
     * last time of level time, used to calculate delta time
     */
	public static long smCurrentTime;
    /** PLAYER - TIME **/
	public static long smPrevTime;

	// Fruit data
    /*
     * highest combo
     */
	public static int	smHighestCombo;
    /*
     * number of fruits to collect in current level
     */
	// The number of fruits in the current level
	public static int	smFruitCount;
    /*
     * number of fruits collected
     */
	// the number of collected fruits
    /**
     * Number of fruits collected in this level
     */
	public static int	smFruitsCollected;
	/**
	 * Raised the moment a banana is touched, while smFruitsCollected only rises in
	 * collectScoreObject. The quick game five-to-go trigger uses this count.
	 */
	public static int	smFruitsCollectedNoDelay;
	/**
	 * Baby pandas placed by the loader. Unlike smBabyPandasCount, it is not lowered when pandas
	 * are delivered.
	 */
	public static int   smBabyPandasLevel;
	/**
	 * Baby pandas still required before the goal opens. updateGoal subtracts the carried ones when
	 * the player circles the goal peg.
	 */
	public static int   smBabyPandasCount;		
	// the number of collected baby pandas. These can affect the gravity fields.
	public static int   smBabyPandasCollected;	
    /*
     * marker for no powerup stored
     */
    /**
     * Marks an empty powerup slot.
     */
	public static byte	POWERUP_TYPE_NONE = -1;
    /** PLAYER - POWERUP **/
	public static int	      smPowerupData1;
	/**
	 * While the monkey is stuck to a surface (player state 3), these hold the surface normal in
	 * 8-bit fixed point. They are cleared on jumping off. smPowerupData1 holds the remaining uses
	 * or flying time.
	 */
	public static int		  smPowerupData2;
	public static int		  smPowerupData3;
	// the id of the powerup hat that is collected
	public static byte        smPowerupCollected;
	/**
	 * Milliseconds since the last powerup-active particle; a new one is emitted after more than
	 * 100 ms.
	 */
	public static int         smPowerupAnimationTimer;

	/**
	 * Bananas collected since the hat was last used. The hat becomes usable at 5. Dropped fruits
	 * lower it, but never below 0.
	 */
	public static int smChargeMeterCount;

	// peg to which the player should rotate if possible
	public static GameObject		smTargetPeg;
	
    /** RISING WATER **/
	public static int	smWaterTimer;
	/**
	 * Milliseconds for the rising water to reach the top: level height * 700 / 32, which is 700 ms
	 * per tile row. A 20-row (640 px) level gives 14000 ms.
	 */
	public static int	smWaterTimerGoal;
	/**
	 * Remaining pause of the rising water in ms. Each water switch adds 5000. When it runs out,
	 * updateWater resets the valves.
	 */
	public static int	smWaterStoppedTimer;

	// Tutorials & outro
	public static boolean smIntroShown;
	/**
	 * Saved with progress. The last wardrobe powerup can only be unlocked once this is true.
	 */
	public static boolean smOutroShown;
	/**
	 * Level index on the selection page that shakes after a locked level was confirmed;
	 * smLevelSelectionShakeTime counts the shake down in ms.
	 */
	public static int				smLevelSelectionShakeId;
	public static int				smLevelSelectionShakeTime;

	// Level selection
    /*
     * level selection state
     */
	public static int				smLevelSelectionState;
    /*
     * level selection state timer
     */
	public static int				smLevelSelectionStateTimer;
	/**
	 * Selected map entry 0..5. Entry 5 leaves the selection when confirmed and has no levels.
	 */
	public static int				smLevelSelectionArea;
	public static int				smLevelSelectionAreaOld;
	/**
	 * Milliseconds since the selection cursor last moved; reset on each left or right press.
	 */
	public static int				smLevelSelectionMoveAnimTimer;
	/**
	 * Selected level 0..9 inside the area; wraps at both ends on the level page.
	 */
	public static int				smLevelSelectionLevel;
	// Full game variables
    /*
     * rankings of levels
     */
	public static byte[]			smLevelRanks						= new byte[50];
    /*
     * flags of levels which have been completed with the crown
     */
	public static boolean[]			smLevelCompleteWithCrown			= new boolean[50];
    /*
     * unlocked flags of levels
     */
	public static boolean[]			smLevelUnlocked						= new boolean[50];
	static { smLevelUnlocked[0] = true; }

	// Shark state variables
	public static boolean			smLevelHasShark;
	/**
	 * Shark state, using the constants local to updateShark: 0 move, 1 rise, 2 jump, 3 eat, 5 move
	 * once.
	 */
	public static byte				smSharkState;
    /**
     * Used as the life counter for this boss.
     */
	public static int				smSharkStateHpLeft;
	/**
	 * Counted in updateShark calls, each a 33 ms tick, not in milliseconds. smSharkStateGoalTime
	 * uses the same unit.
	 */
	public static int				smSharkStateTimer;
	/**
	 * Total shark time in ms, 33 added per update. getWaterHeight uses it to pick the water phase
	 * of a shark level.
	 */
	public static int	smSharkTimer;
	public static int	smSharkStateGoalTime;
	public static boolean			smSharkMovingLeft;
	/**
	 * Move ticks that were left when the shark reached a wall. They are restored once the
	 * move-once state ends.
	 */
	public static int				smStoredSharkTime;
	/**
	 * One bit per tooth for ten teeth. Two random set bits are cleared each time the shark eats a
	 * peg.
	 */
	public static int				smSharkTeethsLeft;
	// the shark object
	public static GameObject		smSharkObject;
	/**
	 * Falling peg the shark caught. It sinks by 1320 (about 5 px) per tick until the jump arc
	 * ends, when this is cleared.
	 */
	public static GameObject		smSharkSwallowedPeg;
	/**
	 * Ticks since the shark last caught a peg; reset when an arc ends.
	 */
	public static int				smSharkSwallowedPegTimer;
	
	
	/**
	 * Quick game texts, fetched by load at step 0 and only when quick game is on.
	 */
	public static String			smQuickGameLevelCompleteString;
	public static String			smQuickGameLevelStartsString;
	public static String			smQuickGameFiveToGo;
	/**
	 * Set only through setImageFonts.
	 */
	private static ImageFont		smSimpleImageFont;

    /**
     * License information manager
     */
	private ILicenseManager		mLicenseManager;
	/**
	 * Both set by setLicenseManager together with the license manager.
	 */
	private boolean		mFreeTrialMode			= false;
	private int			mDemoTimeLimit;

    /*
     * number of moving objects in current level (ex.: elevators, etc.)
     */
	public static int smMoverCount;
    /*
     * moving object data array
     */
    /*
     * description of array data:
     * 
     * m = data chunk size (=24 slots)
     * n = number of movers (n >= 0)
     * 
     * data position:
     * [0]  = type                    0 = path, 1 = circle, 2 = wobble
     * [1]  = path type               0 = linear, otherwise smooth, &0x100 = flipX
     * [2]  = path pause              1000 = 1 second
     * [3]  = speed                   path speed or circle/wobble speed
     * [4]  = x start position        or mover center x for circle and wobble
     * [5]  = y start position        or mover center y for circle and wobble
     * [6]  = x position 1            only for path
     * [7]  = y position 1            only for path
     * [8]  = x position 2            only for path
     * [9]  = y position 2            only for path
     * [10] = horizontal wobble speed only for circle
     * [11] = horizontal wobble dist. only for circle
     * [12] = vertical wobble speed   only for circle
     * [13] = vertical wobble dist.   only for circle
     * [14] = radius                  for circle and wobble
     * [15] = circle radius change speed
     * [16] = state timer             negative value = pause
     * [17] = path part time length   time between two path fractions
     * [18] = current path fraction
     * [19] = current x           (relative to GameObject start pos)
     * [20] = current y           (relative to GameObject start pos)
     *
     * 
     * link information array
     * has 32 elements
     * each element holds the data offset of the mover a GameObject is linked to
     */
	public static int[] smMoverData;
	/**
	 * Maps a mover id from the level data (0..31) to the offset of that mover's 24 ints in
	 * smMoverData. initMovers clears every entry to 0.
	 */
	public static int[] smMoverLinks = new int[32];	
    /*
     * level data
     */
	private static byte[] smDis;
	/**
	 * Level data for quick game, fetched once by loadLevelData; smDis holds the normal levels.
	 */
	private static byte[] smQuickGameDis;
	// the current state of the player
	public static int smPlayerState;
	// how long the player is in the current state
	public static int smPlayerStateTimer;
	// the point where the player starting circling on the current circling peg
	public static int smCirclingTouchPointX;
	public static int smCirclingTouchPointY;
	// the object around which the player is rotating when state is circling
	public static GameObject smPlayerCirclingCenter;
	// the time that the player has been circling around a peg
	public static int smPlayerCirclingTimer;
	// the time that the player has been holding on to a rope
	public static int smPlayerHoldRopeTimer;
	// used to animate the monkey under the rope
	public static boolean smPlayerRopeMovingLeft;
	/**
	 * Unique id of the last peg or rope grabbed. The same object cannot be grabbed again until the
	 * player holds a different one.
	 */
	public static int smPlayerLastHoldRotatingDot;
    /*
     * number of fruits stored in hat of player (inventory)
     */
	// bank
	public static int smFruitsStored = 0;
    /*
     * currently powerup in hat of player
     */
	// inventory
	public static byte smPowerupStored;
	/**
	 * One bit per Tuner.POWERUPS index for hats unlocked in the wardrobe. loadGame always sets bit
	 * 0.
	 */
	public static byte smPowerupOpened;
	/**
	 * Fan push gathered from fan collisions during a step. calculateGravityField adds it to
	 * gravity and zeroes it, so a fan only acts on steps where the player touches it.
	 */
	public static int smPlayerFanFieldX;
	public static int smPlayerFanFieldY;
	/**
	 * Player position in 24.8 fixed-point level pixels, so 12 << 8 means 12 px.
	 */
	public static int smPlayerX;
	public static int smPlayerY;
	public static int smPlayerOldX;
	public static int smPlayerOldY;
    /*
     * whether or not the player has hit a wall during level completion (for achievements)
     */
	private static boolean smPlayerHasHitWall;
	/**
	 * Bumper hits in a row, reset by touching pegs, ropes or rectangles. The fifth counts
	 * achievement 3.
	 */
	private static int smPlayerBumperBouncesInARow;
	/**
	 * Bananas in a row with the no-gravity hat (34). The 25th counts achievement 4.
	 */
	private static int smPlayerBananasInARowNoGravity;
	/**
	 * Point used for collisions. It differs from smPlayerX/Y only while circling, where it leaves
	 * out the up-and-down bob.
	 */
	public static int smPlayerCollisionX;
	public static int smPlayerCollisionY;
	public static int smPlayerOldCollisionX;
	public static int smPlayerOldCollisionY;
	/**
	 * Velocity in 24.8 pixels per 256 ms: each step adds velocity * ms >> 8 to the position. A
	 * speed of 50 * 256 therefore moves about 6.4 px in a 33 ms step.
	 */
	public static int smPlayerVelocityX;
	public static int smPlayerVelocityY;
	/**
	 * Angle shifted left by 8; smPlayerAngle >> 8 is what goes to getSin and getCos.
	 */
	public static int smPlayerAngle;
	/**
	 * Base turn rate while circling. Each step the angle grows by rate * ms >> 8, so 25600 turns
	 * 3300 in a 33 ms step, about 12.9 units after >> 8.
	 */
	public static int smPlayerAngleVelocity = 100 * 256;
	// the amount by which the angular velocity speeds up, based on circling time
	public static int smPlayerAngleVelocitySpeedUp;
	// the extra angular velocity as a result of the speedup
	public static int smPlayerAngleVelocityExtra;
	/**
	 * True while a jump is available. It is cleared when a jump starts and set again by
	 * reflections, grabs or restarts.
	 */
	public static boolean smPlayerCanJump;
	/**
	 * True only on the step a jump started. updateRigidBodyPieces then trails glue particles if
	 * the glue hat is on.
	 */
	public static boolean smPlayerJumpedOnLastFrame;
	/**
	 * Peg the player starts and respawns on; touching a checkpoint replaces it.
	 */
	public static GameObject smPlayerStartObject;
	// the number of bananas that the player has collected during the jump
	public static byte smPlayerCollectedBananasJump;
	// flag to indicate that the player is now rotating in the counter-clockwise direction
	public static boolean smPlayerRotatingCCW;
	/**
	 * Six ints per piece: current x, y, previous x, y, rotated rest offset x, y, all in 24.8 fixed
	 * point; the length must be six times the number of RIGID_BODY_LOCATIONS pairs.
	 */
	// array of rigid body items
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
	 * Distance each body piece keeps from its rotated offset around the player, one entry per
	 * RIGID_BODY_LOCATIONS pair.
	 */
	private static final int[] RIGID_BODY_LENGTHS = { 30, 30, 24, 24, 13 };
	/**
	 * Gravity for the current step in velocity units, rebuilt by calculateGravityField on every
	 * airborne step. A negative y also changes the weights of the body pieces.
	 */
	public static int smGravityX;
	public static int smGravityY;
	/**
	 * Gorilla path end points in level pixels. The y values are tile bottoms, tile * 32 + 32.
	 */
	public static int smGorillaStartX;
	public static int smGorillaStartY;
	public static int smGorillaEndX;
	public static int smGorillaEndY;
	public static boolean smGorillaSeenPlayer = false;
	/**
	 * Milliseconds per leg of the gorilla walk: movement byte * 500 with bit 0 set, so never 0.
	 * Byte 4 gives 2001.
	 */
	public static int smGorillaMoveLeftRightTime;
	/**
	 * Milliseconds into the current back-and-forth cycle, wrapping at twice the leg time.
	 */
	public static int smGorillaMoveTimer;
	/**
	 * Counts down by 33 per update. Above 0 the gorilla stands still, and it can spot the player
	 * again only once this reaches -5000.
	 */
	public static int smGorillaIdleTimer;
	public static boolean smGorillaMovingLeft;
	public static boolean smLevelHasGorilla;
	/**
	 * Hippo object, or null when the level has none; resetHippo does nothing then.
	 */
	public static GameObject smHippoObject;
	public static int smHippoStartX;
	public static int smHippoStartY;
	public static int smHippoEndX;
	public static int smHippoEndY;
	/**
	 * Milliseconds since the hippo started moving, or -1 until the player grabs one of its pegs.
	 */
	public static int smHippoTimer;
	/**
	 * Four pegs placed by updateHippo on a 60 px circle around the hippo. They are flagged 1024,
	 * so grabbing one starts the hippo.
	 */
	public static GameObject[] smHippoPegs = new GameObject[4];
	/**
	 * Number of active entries in smPandaData; resetPandas sets it to 0.
	 */
	public static int smPandaCount;
	/**
	 * Four ints per panda: x, y, previous x and previous y in 24.8. The array has room for ten
	 * pandas.
	 */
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
	

    /*
     * text box, required by achievement system
     */
	public static MenuObject smTextBox;
	/**
	 * Text box size in screen pixels, recomputed whenever a box is built. drawAchievementsScreen
	 * lays its frame out around it.
	 */
	public static int smTextboxWidth;
	public static int smTextboxHeight;
	/**
	 * Progress per achievement 0..19, compared with ACHIEVEMENT_GOAL_COUNTS and saved with the
	 * game.
	 */
	public static int[] smAchievementStatistics = new int[20];
    /*
     * achievement notification/animation
     */
	public static int smAchievementsPending;
	/**
	 * Achievement shown on the post-game screen, or -1 once every pending one was shown.
	 */
	public static int smPostGameVisibleAchievement;
	/**
	 * Counts down from 250 ms after a new post-game page; kept at 0 or above.
	 */
	public static int smAchievementAnimTimer;
	/**
	 * Milliseconds the unlock icon stays up. addAchievement sets it to 2500 for most achievements.
	 */
	public static int smAchievementIconVisibleTimer;
	public static String smUnlockedAchievementName;
	/**
	 * Bit mask of object kinds touched: 1 a peg on a path or circle mover, 2 a switch, valve or
	 * water switch, 4 a rope, 8 a peg on a wobble mover. All four together count achievement 19,
	 * and the mask is saved.
	 */
	public static int smAchievementObjectTypes;
	/**
	 * Achievement texts fetched by loadAchievementScreen. While it is null, each text is fetched
	 * when needed.
	 */
	private static String[]				smAchievementTexts;
	private static Ticker				smAchievementTitleTicker;
    /*
     * last softkey pressed
     */
	private static int					smLastSoftkeySK 		= -1;
	/**
	 * Achievement shown on the achievements screen, 0..19, wrapped by travelAchievementsScreen.
	 */
	private static int 					smCurrentAchievement;
	/**
	 * Counts down from 250 ms after a page change. drawAchievementsScreen turns it into a small
	 * horizontal shake.
	 */
	private static int 					smAchievementTravelTime;
	
	
	public static GameObject				smRobotArmLeft;
	public static int				smRobotArmLeftWaypoint;
	/**
	 * Easy-boss waypoints of the left arm as x, y pairs in level pixels at tile centres, at most
	 * six pairs.
	 */
	public static int[]				smRobotWaypointsLeft;
	/**
	 * Point the left arm heads for in the current hand state, in level pixels.
	 */
	private static int				smRobotArmLeftTargetX;
	private static int				smRobotArmLeftTargetY;
	
	public static GameObject				smRobotArmRight;
	public static int				smRobotArmRightWaypoint;
	public static int[]				smRobotWaypointsRight;
	private static int				smRobotArmRightTargetX;
	private static int				smRobotArmRightTargetY;	
	/**
	 * Set to 300 when a hard-boss arm strikes and counted down by updateRobot.
	 */
	public static int smHardRobotShakeTimer;
	/**
	 * Hard boss centre in level pixels. Two pegs flagged 32768 sit 90 px to each side of it.
	 */
	public static int smHardBossPositionX;
	public static int smHardBossPositionY;
    // Boss level data
	public static boolean smLevelHasHardBoss;
	public static boolean smLevelHasEasyBoss;
	
	/**
	 * Lowered by collectScoreObject for score objects of type 28.
	 */
	public static int smHardBossPegLeft;
	
	/**
	 * Hard boss phase. A strike on a peg flagged 32768 sets 0. While in 0, a strike on an unbroken
	 * boss peg breaks it and sets 1, and 0 also falls back to 1 after 7500 ms.
	 */
	public static int smRobotHardState;
	public static int smRobotHardStateTimer;
	/**
	 * Both reset by resetRobot and restartRobot. The shooting timer starts at 2500 plus
	 * getRandom(5000) and counts down in updateRobot.
	 */
	public static int smRobotShotTimes;
	public static int smRobotShootingTimer;
	
	/**
	 * Hand state 0..3, the index into ROBOT_LEFT_HAND and ROBOT_RIGHT_HAND. It advances each time
	 * smRobotHandStateTimer reaches smRobotHandStateGoalTime.
	 */
	private static int smRobotHandState;
	private static int smRobotHandStateGoalTime;
	private static int smRobotHandStateTimer;
	/**
	 * Milliseconds before hand states start advancing: 2000 after a load and 1000 after a restart.
	 */
	private static int smRobotHandIdleTimer;
	
	/**
	 * Whether each hand state moves the left arm: every state except 3.
	 */
	private static final boolean[]			ROBOT_LEFT_HAND	= 
	{ 
		true, true,
		true, false,
	};
	
	/**
	 * Whether each hand state moves the right arm: states 1 and 3, so state 1 swings both arms.
	 */
	private static final boolean[]			ROBOT_RIGHT_HAND	= 
	{
		false, true,
		false, true,
	};
	/**
	 * Record that an arm already struck in the current hand state, so each swing strikes once past
	 * its midpoint.
	 */
	private static boolean smRobotRightHandActionDone;
	private static boolean smRobotLeftHandActionDone;
	
	/**
	 * Milliseconds a timed ticker stays up before closing itself; 8500 by default.
	 */
	private static int smTickerClosingTime;
    // Ticker box
	public static byte smTickerBoxState;
	public static int smTutorialTimer;
	/**
	 * Milliseconds until the next 2 px scroll step of a ticker wider than the screen.
	 */
	public static int smTickerScrollingTimer;
	public static boolean smTickerScrollingLeft;
	/**
	 * Horizontal text offset in pixels. For wide text it bounces between 8 and the screen width
	 * minus the text width minus 8.
	 */
	public static int smTickerScrollingOffset;
	/**
	 * When true, the ticker closes itself after smTickerClosingTime. When false, only a jump press
	 * while it is fully open closes it.
	 */
	public static boolean smTickerTimedClosing;
	public static String smTickerText;
	/**
	 * Width of smTickerText in the text font, in pixels; 0 when no text is set.
	 */
	public static int smTickerTextLength;
	/**
	 * Milliseconds spent in the current ticker state.
	 */
	public static int smTickerTextTimer;
    /*
     * flags of tutorial messages completed in current level
     */
	public static int smTutorialsCompletedThisLevel;
    /*
     * flags for already completed tutorials
     */
	public static int smTutorialsCompleted;
	
	/**
	 * Set when a completion unlocks a new area; this class never clears it.
	 */
	public boolean newAreaUnlocked;
	
	/**
	 * Initialises the shared systems in a fixed order: visual engine, lookup tables, object
	 * manager, then sprite filtering.
	 */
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
	 * Returns true for a fixed set of state ids (1, 3, 5, 6, 11, 12 and 14 to 18) and false for
	 * every other value.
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
	 * One-shot. After continueGame or restartLevel set smNoNeedToLoad, it returns 0 once and
	 * clears the flag; otherwise loading takes 100 steps.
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
	 * Step 0 fetches the quick game texts. Any later step n loads sprite step n - 1.
	 */
	public void load(int loadingState)
	{
		if (loadingState == 0)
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
	 * Rebuilds the current level. The order matters: state 0 is committed at once instead of
	 * waiting for logicUpdate, the level bytes must exist before loadLevel parses them, and the
	 * start peg is looked up only after loadLevel has set the player start.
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

		// Quick game reads its levels from its own resource and restarts the five-to-go animation.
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
		
		// Pending achievements carry over between quick game stages and are cleared only when
		// stage 1 starts.
		if(smQuickGameStage == 1)
			smAchievementsPending = 0; // reset achievement here
	}
	
	/**
	 * Only records the request; logicUpdate commits it at the start of its next call. When called
	 * several times before that, the last state wins.
	 */
	public static final void changeGameState(int newState)
	 {
		smNextGameState = newState;
	 }
	
	
	/**
	 * Commits smNextGameState. It builds the text box that states 1 and 2 show, restarts the state
	 * timer, drops pending presses and stores -1 to mean nothing is pending.
	 */
	private static final void updateGameState(boolean refreshSoftKeys)
	{		
		// Reset what needs to be reset
		switch (smNextGameState)
		{
		case 1:
			{
				// Showing finish evaluation box
				smTextBox = new MenuObject();
				
				// Evaluation box items in order: title, ornament, fruits collected out of the
				// level count, the best combo only when above 0, ornament, a collect-all badge
				// when every fruit was taken, and the total.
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
                if (smFruitsCollected >= smFruitCount)
                	smTextBox.setItemDvc(++ix, 1, null, VisualEngine.smScorecardCollectAll, -1);
                // The total is stored + collected + best combo, the same sum logicUpdate adds to
                // smFruitsStored when the box is dismissed. For example, 40 stored, 12 collected
                // and a combo of 4 show 56.
                String[] params3 = {"" + (smFruitsStored + smFruitsCollected + smHighestCombo)};
                smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(103), params3), null, -1);
				
				smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);			
				
				// 70 % of the screen width and 75 % of its height, so a 240 x 320 screen gives a
				// 168 x 240 box.
				smTextboxWidth = (VisualEngine.smScreenWidth * 70) / 100;
				smTextboxHeight = (VisualEngine.smScreenHeight * 75) / 100;
				
				
				smTextBox.setSize(smTextboxWidth, smTextboxHeight);
			}
			
			break;
			
		case 2:
			// The highscore box exists only in quick game; in a normal game state 2 builds no box
			// here.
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

				// A score above the best record shows the new-record text. Otherwise the larger of
				// the two, which is the record, is shown.
				if (smQuickGameHighscore > smQuickGameRecordTable[0])
				{
					smTextBox.setItem(++ix, 1, Toolkit.getText(104), null, -1);
				}
				else
				{
					String[] params = {""+Math.max(smQuickGameHighscore, smQuickGameRecordTable[0])};
                    smTextBox.setItem(++ix, 1, Toolkit.replaceParameters(Toolkit.getText(105), params), null, -1);
				}
				
				smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);			
						
				smTextboxWidth = (VisualEngine.smScreenWidth * 70) / 100;
				smTextboxHeight = (VisualEngine.smScreenHeight * 75) / 100;
										
				smTextBox.setSize(smTextboxWidth, smTextboxHeight);				
				
				// The score enters the record table only after the comparison above, so the box
				// compares against the old best.
				saveQuickGameScore(smQuickGameHighscore);
				saveGame();
			}
			break;
			
		default:
			break;
		}						
		
		// Commit the state. The key reset drops presses made in the old state so they do not act
		// in the new one.
		smDrawBlankScreen = false;
		smStateTime = 0;
		smGameState = smNextGameState;
		smNextGameState = -1;			
		
		resetKeys();
		if (refreshSoftKeys) updateSoftKeys();
	}

	

    /**
     * application logic update cycle
     */
    @SuppressWarnings("empty-statement")
    public int logicUpdate(int userdata) {
        /*
         * handle game state change
         */
        if (smNextGameState != -1) {
            // A pending state change uses the whole call. smPrevTime is not advanced, so the next
            // call's delta also covers this one, up to the 200 ms cap.
            updateGameState(true);
            return 0;
        }
        /*
         * update softkeys
         */
        if (smUpdateSoftKeys) {
            updateSoftKeys();
            smUpdateSoftKeys = false;
        }
        /*
         * check pressed softkey
         */
        int sk = -1;
        // A soft key is handled once. resetKeys clears it and every pending key bit, and the id
        // stays in smLastSoftkeySK for states that check it later.
        if (smPressedSK != -1) {
            sk = smPressedSK;
            resetKeys();
            smLastSoftkeySK = sk;
            
            // Soft key 9 returns 1 before any other logic runs in this call.
            if(sk == 9) {
                // system-wide soft key
                return 1;
            }
            
            if(sk == 14) {
                VisualEngine.stopCameraDrive();
            }
            // Soft key 38 uses the stored hat, only in state 0. It clears key bit 3 so the key
            // path below cannot use the hat a second time.
            if(sk == 38) {
                if (smGameState == 0) {
                    if(smPowerupStored != POWERUP_TYPE_NONE) {
                        activateHatPowerup();
                    }
                    smKeys &= ~(1<<3);
                }
            }
        }
        
        // Key bit 3 does the same as soft key 38 but also requires allowPowerupHatUsage: a usable
        // stored hat and a charge of at least 5.
        if ((smKeys & (1<<3)) != 0 && smGameState == 0 && allowPowerupHatUsage()) {
            if (smPowerupStored != POWERUP_TYPE_NONE) {
                activateHatPowerup();
            }
            // reset
            smKeys &= ~(1<<3);
        }

            
        /*
         * calc delta time
         */
        smCurrentTime = System.currentTimeMillis();
        // Milliseconds since the last call, capped at 200, so a stall such as a suspended app
        // advances the game by at most 200 ms.
        int delta = (int)(smCurrentTime - smPrevTime);
        if (delta >= 200) {
            delta = 200;
        }
        smPrevTime = smCurrentTime;
        /*
         * count up state timer and total time
         */
        smStateTime += delta;
        smTimer += delta;
        /*
         * logic update
         */
        switch (smGameState) {
            /*
             * run and jump state
             */
            case 0:
                // While the pre-level camera drive runs, a jump press ends it and is counted in
                // smKeyPressTimesLevel. Movers, physics, robot, water and ticker stay frozen until
                // the drive ends.
                VisualEngine.logicUpdate(delta);
                if(VisualEngine.smCameraDriveActive) {
                    if((smKeys & (1<<4)) != 0) {
                        smKeyPressTimesLevel++;
                        // reset
                        smKeys &= ~(1<<4);
                        
                        // stop driving
                        VisualEngine.stopCameraDrive();
                    }
                } else {
                    /*
                     * quick game mode timer
                     */
                    if (smQuickGame) {
                        /*
                         * update five-to-go animation timer
                         */
                        if(smQuickGameFiveToGoTimer > 0) {
                            // The five-to-go timer counts up once a banana sets it to 1; 0 means
                            // it has not started.
                            smQuickGameFiveToGoTimer += delta;
                        }
                        
                        /*
                         * update timers
                         */
                        smQuickGameTimeElapsed += delta;
                        smQuickGameTimeLeft -= delta;
                        /*
                         * time is up
                         */
                        if (smQuickGameTimeLeft < 0) {
                            // Running out of time ends the try the same way as touching something
                            // lethal.
                            playerHitLethalBlock();
                        }
                    }
                    /*
                     * update vehicles
                     */
                    updateMovers(delta);
                    /*
                     * update physics
                     */
                    updatePhysics(delta);
                    /*
                     * update robot state
                     */
                    updateRobot(delta);
                    /*
                     * update water state
                     */
                    updateWater(delta);
                    /*
                     * update ticker hud/tutorial logic
                     */
                    updateTickerTutorialLogic(delta);
                    updateTickerBox(delta);
                }
                updateAchievement(delta);
                /*
                 * update goal
                 */
                updateGoal();
                break;
            /*
             * level completed state
             */
            case 1:
                // Spawn a goal particle burst every 500 ms plus getRandom() % 1000.
                smLastGoalParticleTime -= delta;
                if (smLastGoalParticleTime < 0) {
                    ParticleSystem.startGoalFx(
                        VisualEngine.smCameraX, VisualEngine.smCameraY,
                        VisualEngine.smScreenWidth, VisualEngine.smScreenHeight);
                    smLastGoalParticleTime = 500 + Util.getRandom() % 1000;
                }
                
                if (smTextBox != null) {
                    smTextBox.logicUpdate(delta);
                }
                
                /*
                 * update vehicles (needed for moving objects like elevators etc.)
                 */
                updateMovers(delta);

                /*
                 * update visual engine
                 */
                VisualEngine.logicUpdate(delta);
                
                /*
                 * check for keystrokes
                 */
                if ((smKeys & (1 << 4)) != 0 || smLastSoftkeySK == 15 || smLastSoftkeySK == 23) {
                    /*
                     * do not allow to skip too early after the change of state
                     */
                    if (smStateTime < 800) {
                        // Within 800 ms of entering this state a press is swallowed, so a press
                        // carried over from play cannot skip the evaluation.
                        smLastSoftkeySK = -1;
                        smKeys = 0;
                        break;
                    }
                    
                    /*
                     * reset key states
                     */
                    smLastSoftkeySK = -1;
                    // Keys are cleared before the completion work so the same press is not seen
                    // again next call.
                    smKeys = 0;
                    
                    /*
                     * add collected fruits to inventory
                     */
                    smFruitsStored += smFruitsCollected;

                    /*
                     * add the highest combo reached to inventory
                     */
                    smFruitsStored += smHighestCombo;

                    /*
                     * unlock next level, if level was not last level in area
                     */
                    int level = smCurrentLevel % 10;
                    // Levels 0..8 of an area unlock the next index. Level 23 unlocks 24, while 29
                    // unlocks nothing.
                    if (level < 9) {
                        int nextLevel = smCurrentLevel + 1;
                        smLevelUnlocked[nextLevel] = true;
                    }
                    
                    /*
                     * unlock next area, if we completed the sixth level in an area
                     */
                    if (level == 5) {
                        // Completing index 5 of an area unlocks the first level of the next area:
                        // level 15 gives area 2, level 20. Area 4 has no next area, so level 45
                        // unlocks nothing, and an area that is already open does not replay the
                        // unlock screen.
                        int nextAreaStart = smCurrentLevel / 10 + 1;
                        if (nextAreaStart < 5 && smLevelUnlocked[nextAreaStart * 10] == false) {
                            smLevelUnlocked[nextAreaStart * 10] = true;
                            /*
                             * trigger level-selection screen
                             */
                            smLevelSelectionState = 2;
                            smLevelSelectionStateTimer = 0;
                            smUpdateSoftKeys = true;
                            resetKeys();
                            
                            newAreaUnlocked = true;

                            if(mFreeTrialMode) {
                            	
                            }
                        }
                    }


                    /*
                     * unlock last hat powerup when level 49 is completed for the first time
                     */
                    if(smCurrentLevel == 49 && smLevelRanks[49] == 0) {
                        /*
                         * unlock powerup stored on hat
                         */
                        smPowerupOpened |= ( 1<< (Tuner.POWERUPS.length - 1) );
                    }
                    
                    /*
                     * store/update level rank
                     */
                    if (smLevelRanks[smCurrentLevel] != 5) {
                        // Rank 5 means every fruit was collected, 1 means completed. A level
                        // already at rank 5 keeps it.
                        smLevelRanks[smCurrentLevel] = 1;
                        if (smFruitsCollected == smFruitCount) {
                            smLevelRanks[smCurrentLevel] = 5;
                        }
                    }
                    
                    /*
                     * register level achievements
                     */
                    if (smCurrentLevel == 9) {
                        // Completing the last level of an area counts an area achievement: levels
                        // 9, 19, 29 and 39 give 15 to 18, and level 49 gives 7.
                        addAchievement(15, 1);
                    }
                    if (smCurrentLevel == 19) {
                        addAchievement(16, 1);
                    }
                    if (smCurrentLevel == 29) {
                        addAchievement(17, 1);
                    }
                    if (smCurrentLevel == 39) {
                        addAchievement(18, 1);
                    }
                    if (smCurrentLevel == 49) {
                        addAchievement(7, 1);
                    }
                    /*
                     * check for rank achievements
                     */
                    for (int ai = 0; ai < 5; ai++) {
                        // Counts achievement 5 for each area whose ten levels all have rank 5.
                        // addAchievement stops counting at the goal of 1, so repeats change
                        // nothing.
                        boolean complete = true;
                        for (int i = 0; i < 10; i++) {
                            if (smLevelRanks[ai * 10 + i] != 5) {
                                complete = false;
                            }
                        }
                        if (complete) {
                            addAchievement(5, 1);
                        }
                    }
                    /* 
                     * all completed
                     */
                    boolean completed = true;
                    // none stays true only if no level has rank 0, that is, every level has been
                    // completed; it then counts achievement 8.
                    boolean none = true;
                    for (int i = 0; i < smLevelRanks.length; i++) {
                        if (smLevelRanks[i] != 5) {
                            completed = false;
                        }
                        if (smLevelRanks[i] == 0) {
                            none = false;
                        }
                    }
                    if (completed) {
                        addAchievement(6, 1);
                    }
                    /*
                     * did all
                     */
                    if (none) {
                        addAchievement(8, 1);
                    }
                    /*
                     * all levels completed with crown
                     */
                    if (smPowerupStored == 37) {
                        // With powerup 37 stored, the level is marked in smLevelCompleteWithCrown.
                        // Achievement 1 counts once all 50 levels are marked.
                        smLevelCompleteWithCrown[smCurrentLevel] = true;
                        completed = true;
                        for (int i = 0; i < smLevelCompleteWithCrown.length; i++) {
                            if (smLevelCompleteWithCrown[i] == false) {
                                completed = false;
                            }
                        }
                        if (completed) {
                            addAchievement(1, 1);
                        }
                    }
                    /*
                     * not a single hit
                     */
                    if (smPlayerHasHitWall == false) {
                        // A try without any wall or boundary reflection counts achievement 2.
                        // resetPlayer clears the flag; restartPlayer does not.
                        addAchievement(2, 1);
                    }
                    
                    /*
                     * save current state
                     */
                    saveGame();

                    /*
                     * handle achievements
                     */
                    int nextAchievement = getNextPendingAchievement(-1);
                    if (nextAchievement >= 0) {
                        smPostGameVisibleAchievement = nextAchievement;
                        updateAchievementTexts();
                        changeGameState(4);
                    } else {
                       return 2; 
                    }
                }
                break;
                
                
            /*
             * player restart state
             */
            case 2:
                if(smTextBox != null) {
                    smTextBox.logicUpdate(delta);
                }
                updatePhysics(delta);
                ParticleSystem.updateEffects(delta);
                // Soft key 13 after one second returns 3 and requests one blank frame, so the old
                // screen is not shown again.
                if(smStateTime > 1000 && sk == 13) {
                    /*
                     * do only ui change to show blank screen for next frame, workaround for showing last screen for one frame
                     */
                    smDrawBlankScreen = true;
                    smUpdateSoftKeys = true;
                    return 3;
                } else if((smStateTime > 1000 && (smKeys & (1 << 4)) != 0) || sk == 15 || sk == 23) {
                    if(smQuickGame) {
                        startQuickGame();
                    } else {
                        restartPlayer();
                        resetKeys();
                        changeGameState(0);
                        
                        /*
                         * show the get fruits ticker text once
                         */
                        if(!smQuickGame && getTutorialCompleted(0x20000) == false && smFruitCount > 0) {
                            // On a restart in a level with fruits, the get-fruits hint shows if it
                            // was never shown in this save.
                            setTickerBoxText(125, false, -1);
                            setTutorialCompleted(0x20000);
                        }
                    }
                }
                break;
            /*
             * goal dropping state
             */
            case 3:

                ParticleSystem.updateEffects(delta);
                VisualEngine.logicUpdate(delta);
                // && binds tighter than ||. Only outside quick game does the drop end on its own,
                // after smGoalDroppingTime plus 750 ms (1500 gives 2250 ms); a jump press or soft
                // key 14 always skips it.
                if (smQuickGame == false && smStateTime > smGoalDroppingTime + 750 ||
                (smKeys & (1 << 4)) != 0 || sk == 14) {
                    resetKeys();
                    changeGameState(1);
                }
                
                /*
                 * spawn goal particles
                 */
                smLastGoalParticleTime -= delta;
                if (smLastGoalParticleTime < 0) {
                    ParticleSystem.startGoalFx(
                        VisualEngine.smCameraX, VisualEngine.smCameraY,
                        VisualEngine.smScreenWidth, VisualEngine.smScreenHeight);
                    smLastGoalParticleTime = 500 + Util.getRandom() % 1000;
                }
                break;
            /*
             * post game screen
             */
            case 4:
                VisualEngine.logicUpdate(delta);
                smTextBox.logicUpdate(delta);
                // Animation countdown, kept at 0 or above.
                smAchievementAnimTimer = Math.max(smAchievementAnimTimer - delta, 0);

                // After 500 ms, soft key 1 or a jump press moves to the next pending achievement.
                // After the last one, quick game shows the highscore state and a normal game
                // returns 2.
                if (smStateTime > 500 && (smLastSoftkeySK == 1 || (smKeys & (1 << 4)) != 0)) {
                    smStateTime = 0;
                    // handle achievements pending
                    smPostGameVisibleAchievement = getNextPendingAchievement(smPostGameVisibleAchievement);
                    smLastSoftkeySK = -1;
                    smKeys &= ~(1 << 4);
                    if (smPostGameVisibleAchievement >= 0) {
                        updateAchievementTexts();
                    } else {
                        Toolkit.removeAllSoftKeys();
                        smAchievementsPending = 0;
                        if (smQuickGame) {
                            changeGameState(2);
                        } else {
                            return 2;
                        }
                    }
                }
                break;
                
            /*
             * finished state of quickgame
             * this will start the next quickgame stage
             */
            case 5:
                if(smQuickGame) {
                    ParticleSystem.updateEffects(delta);
                    VisualEngine.logicUpdate(delta);
                    // After 1500 ms the next quick game stage starts on the next of 12 levels,
                    // wrapping 11 to 0, and reset reloads it.
                    if(smStateTime > 1500) {
                        smQuickGameStage++;
                        smCurrentLevel++;
                        smCurrentLevel %= 12;
                        
                        reset();
                        resetKeys();
                        changeGameState(0);
                    }
                }
                break;
        }
        
        return 0;
    }
    /**
     * draw gameplay, this is just a proxy
     */
    public void doDraw(Graphics g, int _addData) {
        VisualEngine.doDraw(g, _addData);
    }
    /**
     * event handler to handle user input
     */
    public void keyEventOccurred(int keyCode, int type) {
        // route event to textbox
        if(smTextBox != null) {
            // The text box receives every event first; the game then updates its own key bits.
            smTextBox.keyEventOccurred(keyCode, type);
        }
        if(type == 0 || type == 1) {
            // Game actions map to bits: bit 4 (0x10) jumps and confirms, bits 0 and 1 move left
            // and right in the menus, bit 3 uses the hat and bit 5 (0x20) is the cheat key. Any
            // other action gives 0, which changes no bit.
            int gameKeyCode = Toolkit.getToolkitGameAction(keyCode);
            /*
             * game key event
             */
            int key = 0;
            switch(gameKeyCode) {
                case 48:
                    key = 1<<5;
                    break;
                case 50:
                    key = 1<<2;
                    break;
                case 52:
                    key = 1<<0;
                    break;
                case 53:
                    key = 1<<4;
                    break;
                case 54:
                    key = 1<<1;
                    break;
                case 56:
                    key = 1<<3;
                    break;
            }
            // Type 0 is a press and type 1 a release. A press also sets smKeys, which stays set
            // until consumed; a release only touches the held and released masks.
            if (type == 0) {
                // set key
                smKeys |= key;
                smKeysHold |= key;
                smKeysReleased &= ~key;
            } else {
                /*
                 * clear state
                 */
                smKeysHold &= ~key;
                smKeysReleased |= key;
            }
        } else if (type == 3) {
            /*
             * softkey event
             */
            smPressedSK = keyCode;
        }
    }
    /*
     * enable cheating 
     */
    public void enableCheats() {
        smCheatsEnabled = true;
    }
    /**
     * continue from overlay running
     */
    public static void continueGame() {
        // Returning from an overlay keeps the level loaded, refreshes the soft keys and restarts
        // the frame clock, so the time away does not count as play.
        smNoNeedToLoad = true;
        resetKeys();
        /*
         * the softkeys could have changed meanwhile, update them
         */
        smUpdateSoftKeys = true;
        resetTimer();
    }
    /**
     * restart current level (do not destroy the whole engine)
     */
    public static void restartLevel() {
        smEndSoundPlayed = false;
        // Quick game always restarts from stage 1 on level 0.
        if (smQuickGame) {
            smCurrentLevel = 0;
            smQuickGameStage = 1;
        }
        reset();
        smAchievementIconVisibleTimer = 0;
        smNoNeedToLoad = true;
        smUpdateSoftKeys = true;
        resetKeys();
        /*
         * remove tutorial messages flags
         */
        smTutorialsCompleted &= ~smTutorialsCompletedThisLevel;
        // Together with the clearing just before, hints first shown during this try become undone
        // and show again on the retry.
        smTutorialsCompletedThisLevel = 0;
        /*
         * change game states
         */
        if (!smQuickGame) {
            // reset already committed state 0. Queuing it again keeps the blank screen up until
            // the next logicUpdate commits the change, which clears smDrawBlankScreen.
            changeGameState(0);
            smDrawBlankScreen = true;
        }
        if (smQuickGame) {
            // A quick game restart starts the score over.
            smQuickGameHighscore = 0;
        }
    }
    /**
     * start game
     */
    public final void startGame() {
        smUpdateSoftKeys = true;
        reset();
    }
    /**
     * reset keys
     */
    private static final void resetKeys() {
        // Clears the pending soft key and the one-shot key bits; the held and released masks stay
        // as they are.
        smPressedSK = -1;
        smKeys = 0;
    }
    
    /**
     * set the softkeys of the current game state
     */
    private static final void updateSoftKeys() {
        // Rebuilds the soft keys for smGameState. During the camera drive only key 14, which stops
        // the drive, is offered.
        Toolkit.removeAllSoftKeys();
        
        switch(smGameState) {
            case 0:
                if(VisualEngine.smCameraDriveActive) {
                    // enable soft key to allow stopping the camera drive
                    Toolkit.setSoftKey(14, 3);
                    break;
                }

                // powerups
                if(allowPowerupHatUsage()) {
                    // The hat key appears only once allowPowerupHatUsage holds. collectScoreObject
                    // requests a refresh when the charge reaches 5.
                    Toolkit.setSoftKey(38, 0);
                }
                
                // show game menu
                if (!VisualEngine.smCameraDriveActive) {
                    Toolkit.setSoftKey(9, 0);
                }
                break;
            case 1:
                Toolkit.setSoftKey(15, 0);
                break;
            case 2:
                Toolkit.setSoftKey(13, 0);
                Toolkit.setSoftKey(23, 0);
                break;
            case 3:
                Toolkit.setSoftKey(14, 3);
                break;
            case 4:
                Toolkit.setSoftKey(1, 0);
                break;
        }
    }
    
    /*
     * update moving level objects
     */
    private static final void updateMovers(int delta) {
        if (smMoverCount == 0) {
            return;
        }
        /*
         * each mover has m data slots in the mover data array
         * data offset is calculated out of mover index
         */
        for (int i = 0; i < smMoverCount; i++) {
            // Mover 2 starts at offset 48.
            updateMover(delta, i * 24);
        }
    }
    /**
     * update a single mover
     */
    private static final void updateMover(int delta, int slotOffset) {
        // Advances one mover by delta ms and writes its current position to slots 19 and 20. The
        // low byte of slot 0 picks path, circle or wobble.
        switch(smMoverData[slotOffset + 0] & 0xFF) {
            /*
             * path
             */
            case 0:
                // A negative slot 16 means pausing. It counts up toward 0, and once it gets there
                // the mover starts its next segment.
                if (smMoverData[slotOffset + 16] < 0) {
                    smMoverData[slotOffset + 16] += delta;
                    if (smMoverData[slotOffset + 16] >= 0) {
                        smMoverData[slotOffset + 18]++;
                        // Slot 18 is the index of the segment's start waypoint. A waypoint slot
                        // still holding Integer.MIN_VALUE marks the end of the list, so the index
                        // wraps to 0.
                        int i = smMoverData[slotOffset + 18] * 2;
                        if(smMoverData[slotOffset + 4 + i] == Integer.MIN_VALUE && smMoverData[slotOffset + 5 + i] == Integer.MIN_VALUE) {
                            i = smMoverData[slotOffset + 18] = 0;
                        }
                        int x0 = smMoverData[slotOffset + 4 + i];
                        int y0 = smMoverData[slotOffset + 5 + i];
                        int x1 = smMoverData[slotOffset + 4 + i + 2];
                        int y1 = smMoverData[slotOffset + 5 + i + 2];
                        // Without a following waypoint the segment runs from the last waypoint
                        // back to the first, closing the loop.
                        if(x1 == Integer.MIN_VALUE && x1 == Integer.MIN_VALUE) {
                            x1 = smMoverData[slotOffset + 4];
                            y1 = smMoverData[slotOffset + 5];
                        }
                        // Segment time is length * 1000 / speed ms, with speed = slot 3 * 2 and at
                        // least 1. A 128 px segment at speed byte 4 takes 128000 / 8 = 16000 ms.
                        int segmentLength = Util.sqrtApproximate(x1 - x0, y1 - y0);
                        smMoverData[slotOffset + 16] = 0;
                        // calculate time
                        int speed = smMoverData[slotOffset + 3] * 32 >> 4;
                        if (speed == 0) {
                            speed = 1;
                        }
                        // calculate absolute time for this path part
                        smMoverData[slotOffset + 17] = segmentLength * 1000 / speed;
                    }
                } else {
                    // Moving: slot 16 counts ms into the segment, and past the segment time the
                    // pause from slot 2 starts as a negative count. A fresh mover still has
                    // Integer.MIN_VALUE in slot 17, so its first update starts a pause, which then
                    // moves the index from -1 to waypoint 0.
                    smMoverData[slotOffset + 16] += delta;
                    if (smMoverData[slotOffset + 16] > smMoverData[slotOffset + 17]) {
                        smMoverData[slotOffset + 16] = -smMoverData[slotOffset + 2];
                    } else {
                        // get interpolation type
                        int interp = (smMoverData[slotOffset + 1] & 0xFF) * 2;
                        // get path part
                        int i = smMoverData[slotOffset + 18] * 2;
                        int x0 = smMoverData[slotOffset + 4 + i];
                        int y0 = smMoverData[slotOffset + 5 + i];
                        int x1 = smMoverData[slotOffset + 4 + i + 2];
                        int y1 = smMoverData[slotOffset + 5 + i + 2];
                        if(x1 == Integer.MIN_VALUE && x1 == Integer.MIN_VALUE) {
                            x1 = smMoverData[slotOffset + 4];
                            y1 = smMoverData[slotOffset + 5];
                        }
                        // check for mirrored x-movement
                        int dx = x1 - x0;
                        // Bit 8 of slot 1 records whether the segment runs leftward, the flipX bit
                        // of the layout.
                        smMoverData[slotOffset + 1] &= ~0x100;
                        smMoverData[slotOffset + 1] |= ((dx < 0 ? 1 : 0) << 8);
                        int dy = y1 - y0;
                        int t = smMoverData[slotOffset + 17];
                        // A time of 0 would divide by zero, so at least 1 ms is used.
                        if(t == 0) t = 1;
                        int fx, fy;
                        // Path type 0 is linear: offset = delta * elapsed / time, so halfway
                        // through a 1000 ms segment with dx 100 gives 50. Any other type eases
                        // with smoothStep, whose result is scaled so that >> 10 yields the
                        // fraction.
                        if (interp == 0) {
                            fx = (dx * smMoverData[slotOffset + 16]) / t;
                            fy = (dy * smMoverData[slotOffset + 16]) / t;
                        } else {
                            int r = Util.smoothStep(smMoverData[slotOffset + 16], 0, t);
                            fx = (dx * r) >> 10;
                            fy = (dy * r) >> 10;
                        }
                        // Slots 19 and 20 hold the absolute pixel position on the path;
                        // updateGameObjectLinkedToMover subtracts the first waypoint.
                        smMoverData[slotOffset + 19] = x0 + fx;
                        smMoverData[slotOffset + 20] = y0 + fy;
                    }
                }
                break;
            /*
             * circle
             */
            case 1:
                int r = smMoverData[slotOffset + 14];

                // Rate bytes use 64 as zero: a byte of 64 stands still, and bytes below 64 turn
                // the other way. Slots 10, 12 and 15 use the same bias.
                int angle = smMoverData[slotOffset + 3] - 64;
                smMoverData[slotOffset + 16] += delta;

                int time = smMoverData[slotOffset + 16];
                int t = smMoverData[slotOffset + 15] - 64;
                if (t != 0) {
                    // Radius pulse. Slot 15 minus 64 sets its rate, and the radius swings by up to
                    // half of itself.
                    r += ((r >> 1) * Util.getSin((time * t) >> 6)) >> 12;
                }
                int nx = smMoverData[slotOffset + 10] - 64;
                int wx = smMoverData[slotOffset + 11];
                int ny = smMoverData[slotOffset + 12] - 64;
                int wy = smMoverData[slotOffset + 13];
                // Optional extra wobble. Slots 11 and 13 are amplitudes in pixels and slots 10 and
                // 12 biased rates, so a zero amplitude or a rate byte of 64 turns an axis off.
                int x = 0;
                if (nx != 0 && wx != 0) {
                    x = (wx * Util.getSin((time * nx) >> 6)) >> 12;
                }
                int y = 0;
                if (ny != 0 && wy != 0) {
                    y = (wy * Util.getCos((time * ny) >> 6)) >> 12;
                }
                // Circle point at the biased rate, plus the wobble. Products are shifted right by
                // 12, the scale this class applies to every getSin and getCos result.
                smMoverData[slotOffset + 19] = x + ((r * Util.getSin(time * angle >> 6)) >> 12);
                smMoverData[slotOffset + 20] = y + ((r * Util.getCos(time * angle >> 6)) >> 12);

                break;
            /*
             * wobble
             */
            case 2:
                smMoverData[slotOffset + 16] += delta;
                // Swing angle w = 100 * sin(speed * time / 1000) >> 12, which stays between -100
                // and 100 around the fixed angle 512. The radius in slot 14 is stored negative by
                // the loader.
                int w = ((Util.getSin((smMoverData[slotOffset + 3] * smMoverData[slotOffset + 16]) / 1000) * 100) >> 12);
                smMoverData[slotOffset + 19] = (Util.getSin(512 + w) * smMoverData[slotOffset + 14]) >> 12;
                smMoverData[slotOffset + 20] = (Util.getCos(512 + w) * smMoverData[slotOffset + 14]) >> 12;
                break;
        }
    }
    /*
     * initialize game moving object data array
     */
    private static final void initMovers(int moverCount) {
        // Fills every slot with Integer.MIN_VALUE, which updateMover reads as no waypoint, and
        // clears all 32 id links.
        smMoverData = new int[smMoverCount * 24];
        for (int i = 0; i < smMoverData.length; i++) {
            smMoverData[i] = Integer.MIN_VALUE;
        }
        
        for(int i = 0; i < 32; i++) {
            smMoverLinks[i] = 0;
        }
    }

    public static final void updateGameObjectLinkedToMover(GameObject go) {
        // mLinkedMover is a mover id from the level data; smMoverLinks turns it into the mover's
        // offset.
        int mlOffset = go.mLinkedMover;
        mlOffset = smMoverLinks[mlOffset];

        // mover start x/y and current x/y
        int mlx = smMoverData[mlOffset + 4];
        int mly = smMoverData[mlOffset + 5];
        int mlvx = smMoverData[mlOffset + 19];
        int mlvy = smMoverData[mlOffset + 20];
        
        // start position of the game object
        int sx = go.mStartPosX;
        int sy = go.mStartPosY;
        
        switch(smMoverData[mlOffset + 0] & 0xFF) {
            /*
             * path: offset relative to the path start
             */
            case 0:
                // The shift applies to the whole sum: start pixel plus how far the path point is
                // from its first waypoint, moved to 24.8. A start of 100 with the mover 20 px past
                // its first waypoint gives 120 << 8 = 30720.
                go.mPosX = sx + (mlvx - mlx) << 8;
                go.mPosY = sy + (mlvy - mly) << 8; 
                break;
            /*
             * circle
             */
            case 1:
                // Circle and wobble movers store an offset from their centre, so it is added
                // directly.
                go.mPosX = sx + mlvx << 8;
                go.mPosY = sy + mlvy << 8; 
                break;
            /*
             * wobble
             */
            case 2:
                go.mPosX = sx + mlvx << 8;
                go.mPosY = sy + mlvy << 8; 
                break;
        }
    }

    /**
     * load all current used level data
     * this does load and allocate memory for current used resources
     */
    public static final void loadLevelData() {
        // Both resources are fetched once and kept; later level loads reuse them.
        if(smDis == null) {
            smDis = Toolkit.getResourceBytes(131072);
        }
        if(smQuickGameDis == null) {
            smQuickGameDis = Toolkit.getResourceBytes(131073);
        }
    }


	/**
	 * Parses one level from a packed level resource, creating objects and movers and setting
	 * player, goal and boss state. Each record type has its own payload length, and the reader
	 * must consume exactly that many bytes to stay aligned with the next record.
	 */
	public static final void loadLevel(byte[] data, int levelId)
	{
		// Per-level counters are cleared first, because record handlers only set flags and add to
		// counts.
		smLevelSettings = 0;
		
		smFruitCount 				= 0;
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

		// resetRobot clears the boss flags and arm references; a robot record sets them again.
		resetRobot();

		// Water is marked as running here, but reset calls resetPlayer after loading, which sets
		// smWaterTimer back to 0.
		smWaterTimer = 1;
		
		Debugger.verbose("------");
		Debugger.verbose("Load level " + smCurrentLevel);
		
		int offset = 0;
		
		// Skip first byte
		offset++;
		int numTiles = 0;
		int width = 0;
		int height = 0;
		int numObjects = 0;
		
		//Find right level data offset
		offset += levelId * 4;
		
		// Header: one skipped byte, then a 4-byte big-endian value per level. The level data
		// starts that many bytes after the end of its entry: level 2's entry sits at 9, so a value
		// of 500 puts its data at 9 + 500 + 4 = 513.
		offset += ((data[offset + 3] & 0xff) | ((data[offset + 2] & 0xff) << 8) | ((data[offset + 1] & 0xff) << 16) | ((data[offset] & 0xff) << 24)) + 4;
		
		//Read level data
		//Width
		width = (data[offset++] & 0xff) << 8;
		// Width and height are 16-bit big-endian tile counts; each tile is 32 level pixels.
		width |= (data[offset++] & 0xff);
		smLevelTilesWidth = width;
		
		//Height
		height = (data[offset++] & 0xff) << 8;
		height |= (data[offset++] & 0xff);
		smLevelTilesHeight = height;
		
		smLevelWidth = smLevelTilesWidth * 32;
		smLevelHeight = smLevelTilesHeight * 32;
		
		//Number of tiles
		numTiles = smLevelTilesWidth * smLevelTilesHeight;
		smLevelTiles = new byte[numTiles];
		
		
		//Tile type data
		for (tile = 0; tile < numTiles; tile++)
			smLevelTiles[tile] = data[offset++];
		
		//Cleanup from previous level

		
		// BREAKABLE BLOCKS >>		
		int breakableBoxesLeft = 0;
		
		if (VisualEngine.smBreakableBoxes != null) VisualEngine.smBreakableBoxes = null;

		// The breakable count is the sum of two bytes, each read as signed.
		breakableBoxesLeft = data[offset++];
		breakableBoxesLeft += data[offset++];
		if (breakableBoxesLeft > 0)
			VisualEngine.smBreakableBoxes = new GameObject[breakableBoxesLeft];

		// << BREAKABLE BLOCKS
		
		// MOVERS >>
		int numMovers = 0;
		smMoverCount = 0;
		// The mover count is the sum of four bytes, each read as signed.
		numMovers = data[offset++];
		numMovers += data[offset++];
		numMovers += data[offset++];
		numMovers += data[offset++];

		smMoverCount = numMovers;
		
		if (numMovers > 0)
		{
			initMovers(numMovers);
		}

		// << MOVERS
		
		numObjects = (data[offset++] & 0xff) << 8;
		// 16-bit big-endian number of object records.
		numObjects |= data[offset++] & 0xff;
		
		i = 0;

		int	objectType			= 0;
		GameObject	tempObject	= null;
		
		while (i != numObjects)
		{
			// Each record starts with a type byte. A type without a handler throws, since its
			// payload length is unknown and nothing after it could be read.
			objectType = data[offset++];
			switch(objectType)
			{
				case 0: // level attributes
				
					//Initializing player
					x = ((data[offset++] & 0xff) << 8);
					// Positions come as a high byte shifted by 8, combined by OR with the low byte
					// times 32. With a high byte of 0, tile 3 gives 96.
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					
					//Set player start position
					smPlayerX = ((x + 16) << 8);
					// Start is the tile centre in 24.8: tile 2 gives (64 + 16) << 8 = 20480.
					smPlayerY = ((y + 16) << 8);
					smPlayerOldX = smPlayerX;
					smPlayerOldY = smPlayerY;
					
					//Read goal position
					int goalX = 0;
					int goalY = 0;
					goalX = ((data[offset++] & 0xff) << 8);
					goalX |= (data[offset++] & 0xff) * 32 + 16;
					goalY = ((data[offset++] & 0xff) << 8);
					goalY |= (data[offset++] & 0xff) * 32 + 16;
					smGoalX = goalX;
					smGoalY = goalY;

					
					//Read level environment flags
					byte environmentFlags = data[offset++];
					
					// Environment bit 1 sets level setting 4, under which collecting every fruit
					// finishes the level. Bit 0 sets setting 1, under which the goal stays shut
					// until every fruit is collected.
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
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					// Offsets are signed bytes in pixels added to the tile centre.
					x += data[offset++];
					y += data[offset++];
					// Type 1 is a peg with a 16 px collision circle.
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					break;
				
				case 2: // moving goal pad
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					byte offsetX = data[offset++];
					byte offsetY = data[offset++];
					byte moverId = data[offset++];
					byte shouldRender = data[offset++];
					x += offsetX;
					y += offsetY;
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					// A nonzero render byte flags the peg with 128 and turns on drawing of mover
					// tracks.
					tempObject.mLinkedMover = moverId;
					if(shouldRender != 0)
					{
						tempObject.setBoolean(128, true);
						VisualEngine.smDrawMoverTracks = true;
					}
					break;

				case 3: // switched goal pad
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					x += data[offset++];
					y += data[offset++];
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					// Flag 16 makes updatePlayer drop the peg after 1800 ms of circling on it.
					tempObject.setBoolean(16, true);
					break;			
				
				case 4: // moving switched goal pad
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					offsetX = data[offset++];
					offsetY = data[offset++];
					moverId = data[offset++];
					shouldRender = data[offset++];
					byte switchId = data[offset++];
					x += offsetX;
					y += offsetY;
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.mLinkedMover = moverId;
					// Bit 0 of the render byte sets flag 8 and bit 1 draws the mover track. The
					// switch id ties the peg to a mover switch.
					tempObject.setBoolean(8, ((shouldRender & 1) == 1));
					if(((shouldRender >> 1) & 1) != 0)
					{
						tempObject.setBoolean(128, true);
						VisualEngine.smDrawMoverTracks = true;
					}
					tempObject.mLinkedSwitch = switchId;
					break;
									
				case 5: // round obstacle
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					int smallRadius = 32;
					x += data[offset++]; //x offset
					y += data[offset++]; //y offset
					moverId = data[offset++];
					tempObject = ObjectManager.addObject((byte) 2, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = smallRadius;
					// Bumper, object type 2, with a 32 px radius and elasticity 256, which bounces
					// back at full speed.
					tempObject.mElasticity = 256;
					tempObject.mLinkedMover = moverId;
					tempObject.mLifeTimer = 250;
					Debugger.verbose("OBJECTTYPE_ROUND_OBSTACLE");
					break;
				
				case 6: // rect obstacle
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					int w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					int h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;
					// Bit 0 sets flag 4, which makes playerObjectCollision collide only when the
					// player was above the top edge.
					byte floorObstacle = data[offset++];
					
					tempObject = ObjectManager.addObject((byte) 3, x, y);
					
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					
					tempObject.setBoolean(4, ((floorObstacle & 1) == 1));
					Debugger.verbose("OBJECTTYPE_RECT_OBSTACLE");

					break;
				
				case 7: // breakable rect block
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					byte breakType = data[offset++];
					
					tempObject = ObjectManager.addObject((byte) 98, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					tempObject.mWidth = 45;
					tempObject.mHeight = 45;
					// Hits to break = breakType + 1. Each hit takes 3 and the block breaks at 0 or
					// below, so breakType 2 starts at 7 and breaks on the third hit.
					tempObject.mTypeData = 1 + (breakType * 3);
					breakableBoxesLeft--;
					// Breakable objects fill smBreakableBoxes from the end toward index 0.
					VisualEngine.smBreakableBoxes[breakableBoxesLeft] = tempObject;	
					
					Debugger.verbose("OBJECTTYPE_BREAKABLE_RECT_BLOCK");
					break;

				case 8: // banana
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					tempObject = ObjectManager.addObject((byte) 100, x ,y);
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					smFruitCount++;
					Debugger.verbose("OBJECTTYPE_BANANA");
					break;
					
				case 9: // banana box
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					
					tempObject = ObjectManager.addObject((byte) 99, x, y);
					tempObject.mCollisionType = 0;
					tempObject.mElasticity = 256;
					tempObject.mWidth = 45;
					tempObject.mHeight = 45;
					// Type data 8 breaks on the third hit (8, 5, 2, then -1). The box holds 5
					// fruits, so it adds 5 to the level count.
					tempObject.mTypeData = 8;
					
					smFruitCount += 5;

					breakableBoxesLeft--;
					VisualEngine.smBreakableBoxes[breakableBoxesLeft] = tempObject;	
					Debugger.verbose("OBJECTTYPE_BANANA_BOX");
					
					break;
								
				case 10: // trampoline
					int trampolinetype = 0;
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;
					trampolinetype = data[offset++];
					// Object type 4 + subtype, inside the 4..7 range that playerObjectCollision
					// caps to speed 0x5000. Elasticity 640 sends the normal speed back 2.5 times.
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
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					// Object types 8 and 9 kill the player on contact.
					tempObject = ObjectManager.addObject((byte) 8, x ,y);
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					Debugger.verbose("OBJECTTYPE_SPIKE");
					break;

				case 12: // spike area
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;
					tempObject = ObjectManager.addObject((byte) 9, x ,y);
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					Debugger.verbose("OBJECTTYPE_SPIKE_AREA");
					break;

				case 13: // left-right rope
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					int x2Param = ((data[offset++] & 0xff) << 8);
					x2Param |= (data[offset++] & 0xff) * 32;
					int y2Param = ((data[offset++] & 0xff) << 8);
					y2Param |= (data[offset++] & 0xff) * 32;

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
						// The rope is stored with its left end first. A vertical rope instead gets
						// both ends moved to the tile centre.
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
					
					// A non-vertical rope was extended by one tile so it covers the right end
					// tile.
					tempObject = ObjectManager.addObject((byte) 10, x ,y);
					tempObject.mCollisionType = 2;
					// The right end goes into mWidth and mHeight shifted to 24.8, the unit
					// updatePlayer compares against mPosX and mPosY.
					tempObject.mWidth = x2Param << 8;
					tempObject.mHeight = y2Param << 8;
					Debugger.verbose("OBJECTTYPE_LEFT_RIGHT_ROPE");
					break;

				case 14: // fan
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;
					byte facingDirection = data[offset++];
					
					tempObject = ObjectManager.addObject((byte) 11, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					// Fan direction for playerObjectCollision: 1 pushes up, 2 right, 3 down, 4
					// left.
					tempObject.mTypeData = facingDirection;
					
					Debugger.verbose("OBJECTTYPE_FAN");
					break;

				case 15: // valve
					
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					
					// Valve (type 12) and water switch (type 13) are pegs with extra effects in
					// playerObjectCollision.
					tempObject = ObjectManager.addObject((byte) 12, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					Debugger.verbose("OBJECTTYPE_VALVE");
					
					break;
					
				case 16: // water switch
					
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 13, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					Debugger.verbose("OBJECTTYPE_WATERSWITCH");
					break;
					
					
				case 17: // vertical navigation aid
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					int pathPos = data[offset++];
					
					tempObject = ObjectManager.addObject((byte) 60, x ,y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = 32;
					tempObject.mHeight = 32;
					tempObject.setBoolean(2, true);
					ObjectManager.smBackgroundLayerObjectExists = true;
					// Navigation aids sit on the background layer and keep the path byte as type
					// data.
					tempObject.mTypeData = pathPos;
					tempObject.mLifeTimer = 1000;
					Debugger.verbose("OBJECTTYPE_NAVIGATION_AID_VERTICAL");
					
					break;
					
				case 18: // horizontal navigation aid
					
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					pathPos = data[offset++];
					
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
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;

					tempObject = ObjectManager.addObject((byte) 35, x, y);
					tempObject.mCollisionType = 0;
					tempObject.mWidth = w;
					tempObject.mHeight = h;
					// Checkpoint, object type 35; type data stays 0 until the player first touches
					// it.
					tempObject.mTypeData = 0;
					break;

				case 21:
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					w = ((data[offset++] & 0xff) << 8);
					// The low bytes of width and height lose their lowest bit, so with a high byte
					// of 0 a count of 5 tiles gives 128 px.
					w |= (data[offset++] & 0xfe) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xfe) * 32;
					byte typeData = data[offset++];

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
					offset += 4;
					Debugger.verbose("OBJECTTYPE_PARROT");
					break;
				case 23: // gorilla
					
					int startX = 0;
					int startY = 0;
					int endX = 0;
					int endY = 0;
					byte movementTime = 0;						
					
					startX = ((data[offset++] & 0xff) << 8);
					startX |= (data[offset++] & 0xff) * 32;
					startY = ((data[offset++] & 0xff) << 8);
					startY |= (data[offset++] & 0xff) * 32 + 32;
					endX = ((data[offset++] & 0xff) << 8);
					endX |= (data[offset++] & 0xff) * 32;
					endY = ((data[offset++] & 0xff) << 8);
					endY |= (data[offset++] & 0xff) * 32 + 32;
					movementTime = data[offset++];

					int gorillaRadius = 32;
					
					// Gorilla y values are tile bottoms, and the object sits one radius above so
					// it stands on them.
					tempObject = ObjectManager.addObject((byte) 65, startX, startY - gorillaRadius);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = gorillaRadius;

					resetGorilla();
					smGorillaStartX = startX;
					smGorillaStartY = startY;
					smGorillaEndX = endX;
					smGorillaEndY = endY;
					// Leg time in ms: movement byte * 500 with bit 0 forced on, so it is never 0,
					// since updateGorilla divides by it.
					smGorillaMoveLeftRightTime = movementTime * 500 | 1;
					
					// Initiate gorilla
					updateGorilla(tempObject);					
					
					smLevelHasGorilla = true;
					Debugger.verbose("OBJECTTYPE_GORILLA");
					break;
				case 24: // shark
					
					int sharkRadius = 30;
					
					// The shark record has no payload. It starts at the level centre and
					// updateShark puts it on the water line.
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
					
					startX = ((data[offset++] & 0xff) << 8);
					startX |= (data[offset++] & 0xff) * 32;
					startY = ((data[offset++] & 0xff) << 8);
					startY |= (data[offset++] & 0xff) * 32 + 32;
					endX = ((data[offset++] & 0xff) << 8);
					endX |= (data[offset++] & 0xff) * 32;
					endY = ((data[offset++] & 0xff) << 8);
					endY |= (data[offset++] & 0xff) * 32 + 32;

					smHippoStartX = startX;
					smHippoStartY = startY;
					smHippoEndX = endX;
					smHippoEndY = endY;
					// -1 keeps the hippo at its start until a hippo peg is grabbed.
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
						// Flag 1024 marks hippo pegs; grabbing one starts the hippo timer.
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
					// Both robot types add two arm objects at 0, 0; updateRobot positions them.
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
						
						numberOfWaypointsLeft = data[offset++];
						int extraWaypoints = 0;
						// At most 6 waypoints per arm are stored, as x,y pairs at the tile centre:
						// tile 3 gives 112. The bytes of the rest are skipped.
						if(numberOfWaypointsLeft > 6)
						{
							extraWaypoints = numberOfWaypointsLeft - 6;
							numberOfWaypointsLeft = 6;
						}
						
						smRobotWaypointsLeft = new int[numberOfWaypointsLeft * 2];
						
						for (x = 0; x < numberOfWaypointsLeft; x++)
						{
							smRobotWaypointsLeft[x*2] = ((data[offset++] & 0xff) << 8);
							smRobotWaypointsLeft[x*2] |= (data[offset++] & 0xff);
							smRobotWaypointsLeft[x*2] *= 32;
							smRobotWaypointsLeft[x*2] += 16;
							
							smRobotWaypointsLeft[x*2 + 1] = ((data[offset++] & 0xff) << 8);
							smRobotWaypointsLeft[x*2 + 1] |= (data[offset++] & 0xff);
							smRobotWaypointsLeft[x*2 + 1] *= 32;
							smRobotWaypointsLeft[x*2 + 1] += 16;
						}
						// Skip four bytes for each waypoint beyond the six stored, so the reader
						// stays aligned.
						offset += extraWaypoints * 4;
						
						byte numberOfWaypointsRight = 0;
										
						numberOfWaypointsRight = data[offset++];
						extraWaypoints = 0;
						if(numberOfWaypointsRight > 6)
						{
							extraWaypoints = numberOfWaypointsRight - 6;
							numberOfWaypointsRight = 6;
						}
						
						smRobotWaypointsRight = new int[numberOfWaypointsRight * 2];
						
						for (x = 0; x < numberOfWaypointsRight; x++)
						{
							smRobotWaypointsRight[x*2] = ((data[offset++] & 0xff) << 8);
							smRobotWaypointsRight[x*2] |= (data[offset++] & 0xff);
							smRobotWaypointsRight[x*2] *= 32;
							smRobotWaypointsRight[x*2] += 16;
							
							smRobotWaypointsRight[x*2 + 1] = ((data[offset++] & 0xff) << 8);
							smRobotWaypointsRight[x*2 + 1] |= (data[offset++] & 0xff);
							smRobotWaypointsRight[x*2 + 1] *= 32;
							smRobotWaypointsRight[x*2 + 1] += 16;
						}
						offset += extraWaypoints * 4;
						smLevelHasEasyBoss = true;
					}
					else
					{
						// Hard boss: the boss position, then the corner tiles of the rectangle
						// whose pegs become boss pegs once loading is done.
						smHardBossPositionX = ((data[offset++] & 0xff) << 8);
						smHardBossPositionX |= (data[offset++] & 0xff);
						smHardBossPositionX *= 32;
						smHardBossPositionY = ((data[offset++] & 0xff) << 8);
						smHardBossPositionY |= (data[offset++] & 0xff);
						smHardBossPositionY *= 32;
						smHardBossPositionY += 16;
						
						int peg_x_dist = 90;

						// Add pegs
						GameObject pegObject = ObjectManager.addObject((byte) 1, smHardBossPositionX - peg_x_dist, smHardBossPositionY);
						pegObject.mCollisionType = 1;
						pegObject.mRadius = 16;
						// Flag 32768 marks the two pegs beside the hard boss; an arm strike on one
						// opens the boss phase.
						pegObject.setBoolean(32768, true);
						
						pegObject = ObjectManager.addObject((byte) 1, smHardBossPositionX + peg_x_dist, smHardBossPositionY);
						pegObject.mCollisionType = 1;
						pegObject.mRadius = 16;
						pegObject.setBoolean(32768, true);
												
						hardBossPegLeft = ((data[offset++] & 0xff) << 8);
						hardBossPegLeft |= (data[offset++] & 0xff);
						hardBossPegLeft *= 32;
						hardBossPegTop = (data[offset++] & 0xff) << 8;
						hardBossPegTop |= (data[offset++] & 0xff);
						hardBossPegTop *= 32;
						hardBossPegRight = ((data[offset++] & 0xff) << 8);
						hardBossPegRight |= (data[offset++] & 0xff);
						hardBossPegRight *= 32;
						hardBossPegBottom = (data[offset++] & 0xff) << 8;
						hardBossPegBottom |= (data[offset++] & 0xff);
						hardBossPegBottom *= 32;
						
						smLevelHasHardBoss = true;
					}
					Debugger.verbose("OBJECTTYPE_ROBOT");
					break;
				case 28: // sticky glue

					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					// Pickups: type 32 sticky glue, 33 beans and 34 no gravity;
					// playerObjectCollision starts the powerup on touch.
					tempObject = ObjectManager.addObject((byte) 32, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_STICKY_GLUE");

					break;

				case 29: // beans

					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 33, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_BEANS");

					break;
					
				case 30: // no gravity

					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					tempObject = ObjectManager.addObject((byte) 34, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 15;
					Debugger.verbose("OBJECTTYPE_NO_GRAVITY");

					break;

				case 31: // linear mover
					// Movers are filled from the end. Each record lowers numMovers and writes at
					// numMovers * 24, so the first mover record gets the last block.
					if(numMovers > 0)
					{
						numMovers--;
						// Each mover uses 24 ints in smMoverData
						int moverBase = numMovers * 24;					
											
						smMoverData[moverBase + 0] = 0;
	
						smMoverData[moverBase + 16] = 0;

						int moverID = data[offset++];
						smMoverData[moverBase + 23] = moverID;
						// Slot 23 keeps the id, and smMoverLinks maps that id to this block.
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;

						smMoverData[moverBase + 1] = data[offset++];
						smMoverData[moverBase + 3] = data[offset++];
						
						// Speed 0 becomes 1. The pause byte is raised to at least 1, then
						// multiplied by 50 ms, so 20 gives 1000 ms.
						if(smMoverData[moverBase + 3] == 0)
							smMoverData[moverBase + 3] = 1;
						
						smMoverData[moverBase + 2] = data[offset++];
						if(smMoverData[moverBase + 2] == 0)
							smMoverData[moverBase + 2] = 1;
						
						smMoverData[moverBase + 2] *= 50;

						int numWaypoints = data[offset++];
						int extraWaypoints = 0;
						
						// Only five x,y pairs fit, in slots 4 to 13; the bytes of the rest are skipped.
						if (numWaypoints > 5)
						{
							extraWaypoints = numWaypoints - 5;
							numWaypoints = 5;
						}
							
						for (int waypoint = 0; waypoint < numWaypoints; waypoint++)
						{
							// Waypoints are tile coordinates turned into tile-centre pixels: tile
							// 3 gives 112.
							int xpos = ((data[offset++] & 0xff) << 8);
							xpos |= (data[offset++] & 0xff);
							xpos *= 32;
							xpos += 16;
							int ypos = ((data[offset++] & 0xff) << 8);
							ypos |= (data[offset++] & 0xff);
							ypos *= 32;
							ypos += 16;
							
							smMoverData[moverBase + 4 + (waypoint * 2)] = xpos;
							smMoverData[moverBase + 5 + (waypoint * 2)] = ypos;
						}
						offset += extraWaypoints * 4;
						
						// The index is -1 so the first pause ends on waypoint 0; the current
						// position starts at the first waypoint.
						smMoverData[moverBase + 18] = -1;
						smMoverData[moverBase + 19] = smMoverData[moverBase + 4];
						smMoverData[moverBase + 20] = smMoverData[moverBase + 5];
						
						// Calculate movement range
						int bbminx = 0x7fffffff;
						// Slots 21 and 22 receive the width and height of the box around the
						// stored waypoints.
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

						int moverID = data[offset++];
						smMoverData[moverBase + 23] = moverID;
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;

						smMoverData[moverBase + 3] = data[offset++];
						
						// Circle radius = byte * 32 >> 3, 4 px per unit. The rates in slots 3, 10,
						// 12 and 15 are biased by 64 in updateMover.
						smMoverData[moverBase + 14] = (data[offset++] * 32) >> 3;
						smMoverData[moverBase + 15] = data[offset++];
						smMoverData[moverBase + 10] = data[offset++];
						smMoverData[moverBase + 11] = data[offset++];
						smMoverData[moverBase + 12] = data[offset++];
						smMoverData[moverBase + 13] = data[offset++];

						smMoverData[moverBase + 21] = 0;
						smMoverData[moverBase + 22] = 0;
						
					}
					break;
					
				case 34: // copy an existing mover and advance it
				{
					// Copies the 24 ints of the mover with id sourceMoverId into the next free
					// block and gives the copy a new id. It then runs updateMover ticks times at
					// 100 ms to put the copy ahead in phase, so 5 ticks mean 500 ms.
					int copyMoverId = data[offset++];
					int sourceMoverId = data[offset++];

					int ticks = data[offset++];
					
					numMovers--;
					int moverBase = numMovers * 24;					
					
					for(int ct = 0; ct < smMoverCount; ct++)
					{
						int srcMoverBase = ct * 24;
						if(sourceMoverId == smMoverData[srcMoverBase + 23])
						{
							for(int copyConst = 0; copyConst < 24; copyConst++)
								smMoverData[moverBase + copyConst] = smMoverData[srcMoverBase + copyConst];
						}
					}
					
					smMoverData[moverBase + 23] = copyMoverId;
					smMoverLinks[copyMoverId] = moverBase;
					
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
	
						int moverID = data[offset++];
						smMoverData[moverBase + 23] = moverID;
						smMoverLinks[smMoverData[moverBase + 23]] = moverBase;
						
						// Wobble: rate byte * 4, radius negated at 4 px per unit (byte 10 gives
						// -40), and a start time of byte * 100 ms that sets the phase.
						smMoverData[moverBase + 3] = data[offset++] << 2;
						smMoverData[moverBase + 14] = -data[offset++];						
						smMoverData[moverBase + 14] *= 32;
						smMoverData[moverBase + 14] >>= 3;

						smMoverData[moverBase + 15] = 0;
						smMoverData[moverBase + 10] = 0;
						smMoverData[moverBase + 11] = 0;
						smMoverData[moverBase + 12] = 0;
						smMoverData[moverBase + 13] = 0;
						smMoverData[moverBase + 16] = data[offset++] * 100;

						smMoverData[moverBase + 21] = 0;
						smMoverData[moverBase + 22] = 0;
						
					}
					break;					
					
				case 35: // mover switch
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32 + 16;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32 + 16;
					x += data[offset++];
					y += data[offset++];
					// Type data holds the instant-mover byte passed to ObjectManager.switchToggled
					// when the switch flips. Flag 64 marks a switch peg, and flag 512, from bit 0
					// of the last byte, lets it toggle on every grab.
					int instaMover = data[offset++];
					moverId = data[offset++];
					switchId = data[offset++];
					tempObject = ObjectManager.addObject((byte) 1, x ,y);
					tempObject.mCollisionType = 1;
					tempObject.mRadius = 16;
					tempObject.mTypeData = instaMover;
					tempObject.mLinkedMover = moverId;
					tempObject.mLinkedSwitch = switchId;
					tempObject.setBoolean(64, true);
					tempObject.setBoolean(512, ((data[offset++] & 1) !=0));
					break;
					
					
				case 36: // slime platform

					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					w = ((data[offset++] & 0xff) << 8);
					w |= (data[offset++] & 0xff) * 32;
					h = ((data[offset++] & 0xff) << 8);
					h |= (data[offset++] & 0xff) * 32;
					
					// The slime platform is left out once tutorial 256 is done, and touching it
					// completes that tutorial.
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
					x = ((data[offset++] & 0xff) << 8);
					x |= (data[offset++] & 0xff) * 32;
					y = ((data[offset++] & 0xff) << 8);
					y |= (data[offset++] & 0xff) * 32;
					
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
					throw new IllegalArgumentException("objectType == " + objectType + " not supported");					
			}
			
			i++;
		}

		// Set camera to player
		VisualEngine.setCameraPosition((((smPlayerX >> 8) * 96) >> 7), (((smPlayerY >> 8) * 96) >> 7), VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);
		VisualEngine.updateCamera(1);

		// Set water level
		smWaterTimerGoal = ((smLevelHeight * 700) / 32);
		
		// Boss pegs are marked only after all records are read. The rectangle was read as pixels
		// and is passed as 24.8.
		if(smLevelHasHardBoss)
			ObjectManager.markPegsBoss(hardBossPegLeft << 8, hardBossPegTop << 8, hardBossPegRight << 8, hardBossPegBottom << 8);
		
		// Add goal, except in quick game, shark and hard boss levels
		if(GameEngine.smQuickGame == false && 
			GameEngine.smLevelHasShark == false && 
			GameEngine.smLevelHasHardBoss == false)
		{
			// The goal peg, flagged 4096, is added only in levels that end by reaching it; shark,
			// hard boss and quick game levels end another way.
			tempObject = ObjectManager.addObject((byte) 1, smGoalX, smGoalY);
			tempObject.mCollisionType = 1;
			tempObject.mRadius = 16;
			tempObject.setBoolean(4096, true);
		}
		
		ObjectManager.startPreLevelCameraDrive();

		if(GameEngine.smQuickGame)
		{
			// Banana count and goal come from Tuner tables indexed by level, clamped with the
			// length of the time table.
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
			
			// Bubble sort by descending mPosY; swap stays true only after a pass without any
			// exchange.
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


	/**
	 * Runs fixed 33 ms steps for the accumulated time. With 80 ms accumulated it runs two steps
	 * and keeps 14, and exactly 33 waits for the next call.
	 */
	public static final void updatePhysics(int aFrameTime) {
		smAccumulatedTime += aFrameTime;

		// run fixed 33 ms physics steps
		while(smAccumulatedTime > 33) {

			updatePhysics();

			smAccumulatedTime -= 33;
		}
	}

	public static final void updatePhysics() {
		// Order within a step: player, pandas, objects, item collisions on a 24 px box around the
		// collision point, then the body pieces. The pieces are skipped in player state 4.
		if(smGameState == 0) {
			updatePlayer(33);
			updatePandas();
		}
		ObjectManager.logicUpdate(33);

		if(smGameState == 0) {
			ObjectManager.collidePlayerWithItems(
					(smPlayerCollisionX >> 8) - 12,
					(smPlayerCollisionY >> 8) - 12,
					24, 24);

			if(smPlayerState != 4) {
				updateRigidBodyPieces();
			}
		}
	}

	public static final void resetMenuLogic() {
		// Menu background: the player starts at half the screen size in 24.8, and one banana goes
		// to a random spot 40 px inside the edges, converted from screen to level pixels with << 7
		// / 96.
		smPlayerX = VisualEngine.smScreenWidth << 7;
		smPlayerY = VisualEngine.smScreenHeight << 7;

		VisualEngine.setCameraPosition(0, 0, 0, 0);

		initRigidBodyPieces();

		ObjectManager.reset();

		int margin = 40;
		int randomizedX = margin + Util.getRandom() % (VisualEngine.smScreenWidth - margin - margin);
		int randomizedY = margin + Util.getRandom() % (VisualEngine.smScreenHeight - margin - margin);

		GameObject rollingItem = ObjectManager.addObject((byte) 100, (randomizedX << 7) / 96, (randomizedY << 7) / 96);
		rollingItem.mWidth = 32;
		rollingItem.mHeight = 32;
	}

	public static final void updateMenuBackground(boolean aHasJoystickInput, int aJoystickInputX, int aJoystickInputY) {
		int levelPixelWidth = (VisualEngine.smScreenWidth << 7) / 96;
		int levelPixelHeight = (VisualEngine.smScreenHeight << 7) / 96;

		// A move larger than the bigger level dimension since the last call puts the player back
		// at the level centre at rest.
		if((Util.getManhattanDistance(smPlayerOldX, smPlayerOldY, smPlayerX, smPlayerY) >> 8) > Math.max(levelPixelHeight, levelPixelWidth))
		{
			smPlayerX = (levelPixelWidth << 7);
			smPlayerY = (levelPixelHeight << 7);
			smPlayerVelocityX = 0;
			smPlayerVelocityY = 0;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;

		if(aHasJoystickInput)
		{
			smPlayerVelocityX += aJoystickInputX;
			smPlayerVelocityY += aJoystickInputY;
		}
		else
		{
			// Without input the player steers toward the first object, gaining 175 * dX / h and
			// 175 * dY / h with h the distance, a fixed 175 toward it. The | 1 keeps the divisor
			// nonzero.
			GameObject firstItem = ObjectManager.getObjects()[0];
			int dX = (firstItem.mPosX - smPlayerX) >> 8;
			int dY = (firstItem.mPosY - smPlayerY) >> 8;
			int hypotenuse = Util.sqrtApproximate(dX, dY);
			int totalSpeed = 175 * hypotenuse;
			int div = (hypotenuse * hypotenuse) | 1;

			int velX = totalSpeed * dX / div;
			int velY = totalSpeed * dY / div;

			smPlayerVelocityX += velX;
			smPlayerVelocityY += velY;
		}

		// Facing follows the velocity. atan2 << 2 matches the (atan2 << 10 >> 16) << 8 form used
		// in play, without dropping the low bits.
		smPlayerAngle = Util.atan2(smPlayerVelocityY, smPlayerVelocityX);
		smPlayerAngle <<= 2;

		// Damp to 240/256 each call, then keep the player 30 px inside the area (7680 is 30 << 8).
		smPlayerVelocityX = (smPlayerVelocityX * 240) >> 8;
		smPlayerVelocityY = (smPlayerVelocityY * 240) >> 8;
		smPlayerX += smPlayerVelocityX;
		smPlayerY += smPlayerVelocityY;

		smPlayerX = Math.max(7680, Math.min(smPlayerX, (levelPixelWidth - 30) << 8));
		smPlayerY = Math.max(7680, Math.min(smPlayerY, (levelPixelHeight - 30) << 8));

		ObjectManager.collidePlayerWithItems(
				(smPlayerX >> 8) - 12,
				(smPlayerY >> 8) - 12,
				24, 24);

		updateRigidBodyPieces();

		ParticleSystem.updateEffects(33);
	}

	public static final void updateGoal() {
		// Setting 1 keeps the goal shut while fruits remain.
		if(((smLevelSettings & 1) != 0) && smFruitCount > smFruitsCollected) {
			return;
		}

		if((smLevelSettings & 2) != 0) {
			// Circling the goal peg delivers the carried pandas and lowers the required count.
			if(smPlayerCirclingCenter.getBoolean(4096)) {
				if(smPlayerState == 1) {
					smBabyPandasCount -= smBabyPandasCollected;
					smBabyPandasCollected = 0;
				}
			}
			// Holding the cheat key skips the panda check.
			if(!(smCheatsEnabled && (smKeysHold & 0x20) != 0))
			if(smBabyPandasCount > smBabyPandasCollected) {
				return;
			}
		}

		if(collideGoal()) {
			ParticleSystem.startCageBrokeFx(smGoalX - 30, smGoalY + 35, 60, 70);
			VisualEngine.smGoalCage.setAnimationFrame(0);

			// check how much free space below cage
			int collisionRectX = smGoalX - 22;
			// Probe a 44 x 10 px box starting 89 px below the goal, one tile further down at a
			// time, until it meets geometry. A result of 0 or more is how far it was pushed back,
			// which gives the exact gap.
			int collisionRectY = smGoalY + 89;
			int collisionRectW = 44;
			int collisionRectH = 10;

			int freeSpaceBelow = 0;
			boolean foundGeom = false;

			while(foundGeom == false) {
				freeSpaceBelow += 32;
				int movedBy = ObjectManager.collideRectWithGeometry(
						collisionRectX,
						collisionRectY + freeSpaceBelow,
						collisionRectW,
						collisionRectH);

				if(movedBy >= 0) {
					freeSpaceBelow += movedBy - 32;
					foundGeom = true;
				}
			}

			smGoalFreeSpaceBelow = freeSpaceBelow;
			smGoalDropParticlesDropped = false;
			// Drop time is 10 ms per pixel, kept within 750..3000: 120 px gives 1200 ms, 40 px
			// gives 750.
			smGoalDroppingTime = smGoalFreeSpaceBelow * 10;
			if(smGoalDroppingTime < 750) {
				smGoalDroppingTime = 750;
			}
			if(smGoalDroppingTime > 3000) {
				smGoalDroppingTime = 3000;
			}

			vibrate(450);
			VisualEngine.startCameraShake(200);

			changeGameState(3);
		}

		// Shark levels end when the shark's hit points run out.
		if(smLevelHasShark && (smSharkStateHpLeft <= 0)) {
			changeGameState(1);
		}

		// Several of these checks can queue a state in the same call; the last changeGameState
		// wins.
		if((smLevelSettings & 4) != 0) {
			if(smFruitsCollected >= smFruitCount) {
				changeGameState(1);
			}
		}

		if(smQuickGame && (smFruitsCollected >= smQuickGameGoal)) {
			changeGameState(5);
		}
	}

	public static final boolean collideGoal() {
		// The first approach within 175 px (Manhattan distance) shows the goal hint, once per save
		// and only outside quick game.
		if((getTutorialCompleted(32) == false) && (smQuickGame == false))
		if(Util.getManhattanDistance(
				smGoalX, smGoalY,
				smPlayerX >> 8, smPlayerY >> 8) < 175) {
			setTickerBoxText(113, false, -1);
			setTutorialCompleted(32);
		}

		// The cheat key fills the fruit count and reports the goal as reached.
		if(smCheatsEnabled && (smKeysHold & 0x20) != 0) {
			smFruitsCollected = smFruitCount;
			smKeysHold &= ~0x20;
			return true;
		}

		if(smLevelHasShark || smLevelHasHardBoss || smQuickGame) {
			return false;
		}

		// The goal is reached by circling the peg flagged 4096.
		if(smPlayerCirclingCenter.getBoolean(4096)) {
			if(smPlayerState == 1) {
				return true;
			}
		}

		return false;
	}

	public static final void changePlayerState(int aState) {
		// Every player state change restarts the player state timer.
		smPlayerStateTimer = 0;
		smPlayerState = aState;
	}

	public static final void initRigidBodyPieces() {
		for(int i = 0; i < 5; i++) {
			int j = i * 6;
			// Pieces start at their rest offsets around the player in 24.8. Previous positions get
			// getRandom(500) - 250 in x and +50 in y, so the Verlet step starts with a little
			// motion, and five updates then settle them.
			smRigidBodyItems[j + 0] = smPlayerX + (RIGID_BODY_LOCATIONS[i * 2] << 8);
			smRigidBodyItems[j + 1] = smPlayerY + (RIGID_BODY_LOCATIONS[(i * 2) + 1] << 8);

			smRigidBodyItems[j + 2] = smRigidBodyItems[j + 0] + Util.getRandom(500) - 250;
			smRigidBodyItems[j + 3] = smRigidBodyItems[j + 1] + 50;

			smRigidBodyItems[j + 4] = RIGID_BODY_LOCATIONS[i * 2] << 8;
			smRigidBodyItems[j + 5] = RIGID_BODY_LOCATIONS[i * 2 + 1] << 8;
		}
		for(int i = 0; i < 5; i++) {
			updateRigidBodyPieces();
		}
	}

	public static final void addSpeedToRigidBodyPiece(int aItem, int aVelX, int aVelY) {
		// Adds to the stored previous position. Since velocity is current minus previous, the
		// piece's velocity changes by minus the given amount.
		aItem *= 6;
		smRigidBodyItems[aItem + 2] += aVelX << 8;
		smRigidBodyItems[aItem + 3] += aVelY << 8;
	}

	public static final void updateRigidBodyPieces() {
		boolean spawnGlueFx = false;
		// Glue particles trail the body on the step the player jumps with the glue hat.
		if((smPowerupCollected == 32) && smPlayerJumpedOnLastFrame) {
			spawnGlueFx = true;
		}

		int bodyItemIndex = 0;

		for(int item = 0; item < smRigidBodyItems.length; item += 6) {
			int posX = RIGID_BODY_LOCATIONS[bodyItemIndex << 1];
			int posY = RIGID_BODY_LOCATIONS[(bodyItemIndex << 1) + 1];

			// Rest offsets turn with the player; (angle + 65536) >> 8 adds 256 to the shifted
			// angle. While on a rope or stuck by glue, the body stays upright.
			int angle = (smPlayerAngle + (1 << 16)) >> 8;
			if((smPlayerState == 2) || (smPlayerState == 3)) {
				angle = 0;
			}

			smRigidBodyItems[item + 4] = ((Util.getCos(angle) * posX) >> 12) - ((Util.getSin(angle) * posY) >> 12);
			smRigidBodyItems[item + 4] <<= 8;

			smRigidBodyItems[item + 5] = ((Util.getSin(angle) * posX) >> 12) + ((Util.getCos(angle) * posY) >> 12);
			smRigidBodyItems[item + 5] <<= 8;

			// Per-step fall of each piece; on a rope pieces hang lower, 40 + 10 per index. When
			// gravity points up, piece 0 and pieces 3 and 4 float upward instead.
			int gravity = 10;
			if(smPlayerState == 2) {
				gravity = 40 + bodyItemIndex * 10;
			}

			if(smGravityY < 0) {
				if(bodyItemIndex == 0) {
					gravity = -250;
				}
				if((bodyItemIndex == 3) || (bodyItemIndex == 4)) {
					gravity = -25;
				}
			}

			smRigidBodyItems[item + 1] += gravity;

			int oldX = smRigidBodyItems[item + 0];
			int oldY = smRigidBodyItems[item + 1];

			// Verlet step: velocity is current minus previous, damped to 252/256.
			int verletVelX = smRigidBodyItems[item + 0] - smRigidBodyItems[item + 2];
			int verletVelY = smRigidBodyItems[item + 1] - smRigidBodyItems[item + 3];

			int dampingX = (verletVelX * 252) >> 8;
			int dampingY = (verletVelY * 252) >> 8;

			smRigidBodyItems[item + 0] += dampingX;
			smRigidBodyItems[item + 1] += dampingY;

			smRigidBodyItems[item + 2] = oldX;
			smRigidBodyItems[item + 3] = oldY;

			int length = RIGID_BODY_LENGTHS[bodyItemIndex];
			int squared = length * length;

			// length constraint
			final int ITERATIONS = 5;
			for(int i = 0; i < ITERATIONS; i++) {
				if((smPlayerState == 2) && ((bodyItemIndex == 3) || (bodyItemIndex == 4))) {
					// On a rope, pieces 3 and 4 sit 30 px above the player and swing by up to 30
					// px. The sine is clamped to at least 1096 of 4096, about 8 px, toward the
					// direction of travel.
					int sin = Util.getSin(smStateTime + 512 * bodyItemIndex);
					int sinAbs;
					if(smPlayerRopeMovingLeft) {
						sinAbs = Math.min(sin, -1096);
					} else {
						sinAbs = Math.max(sin, 1096);
					}

					sinAbs = (sinAbs * 30) >> 12;
					sinAbs <<= 8;

					smRigidBodyItems[item + 0] = smPlayerX + smRigidBodyItems[item + 4] + sinAbs;
					smRigidBodyItems[item + 1] = smPlayerY + smRigidBodyItems[item + 5] - 1280 * 6;
				}

				if((bodyItemIndex == 0) && (smTargetPeg != null) && (smPlayerState != 1)) {
					int diffX = smTargetPeg.mPosX - smRigidBodyItems[item + 0];
					int diffY = smTargetPeg.mPosY - smRigidBodyItems[item + 1];
					int absDiffX = diffX < 0 ? -diffX : diffX;
					int absDiffY = diffY < 0 ? -diffY : diffY;

					// Piece 0 is drawn toward the target peg within 100 px (Manhattan distance),
					// by 1/128 of the gap per iteration.
					if(absDiffX + absDiffY < (100 << 8)) {
						smRigidBodyItems[item + 0] += (diffX >> 7);
						smRigidBodyItems[item + 1] += (diffY >> 7);
					}
				}

				if((smPlayerState == 1) && (bodyItemIndex == 0)) {
					// Circling pins piece 0 to the peg. Glue holds the other pieces away from the
					// surface along the stored normal, by each piece's length.
					smRigidBodyItems[item + 0] = smPlayerCirclingCenter.getRotatingPointX();
					smRigidBodyItems[item + 1] = smPlayerCirclingCenter.getRotatingPointY();
				} else if((smPlayerState == 3) && (bodyItemIndex != 0)) {
					smRigidBodyItems[item + 0] = smPlayerX + (smRigidBodyItems[item + 4] - (smPowerupData2 * length));
					smRigidBodyItems[item + 1] = smPlayerY + (smRigidBodyItems[item + 5] - (smPowerupData3 * length));
				}

				int diffX = (smPlayerX + smRigidBodyItems[item + 4] - smRigidBodyItems[item + 0]) >> 4;
				int diffY = (smPlayerY + smRigidBodyItems[item + 5] - smRigidBodyItems[item + 1]) >> 4;

				// Spring toward the rest distance: diff is the squared pixel distance, and factor
				// = 16 L² / (L² + d²) - 8. Pieces nearer than L are pushed out and farther ones
				// pulled in. With L 30: d 0 gives 8 (half the gap), d 30 gives 0, d 60 gives 3 - 8
				// = -5.
				int diff = (diffX * diffX + diffY * diffY) >> 8;
				int factor = ((squared << 4) / (squared + diff)) - 8;

				int moveX = diffX * factor;
				int moveY = diffY * factor;

				smRigidBodyItems[item + 0] -= moveX;
				smRigidBodyItems[item + 1] -= moveY;
			}

			if(spawnGlueFx && (bodyItemIndex != 0)) {
				ParticleSystem.addGlueFx(
						smRigidBodyItems[item + 0] >> 8,
						smRigidBodyItems[item + 1] >> 8);
			}

			bodyItemIndex++;
		}
	}

	public static final void playerHitLethalBlock() {
		if((smQuickGame == false) && (smFruitsCollected > 0)) {
			// Outside quick game, up to 6 collected fruits drop back around the player, and the
			// charge meter loses the same amount, never below 0.
			int fruitsDropped = Math.min(6, smFruitsCollected);
			ObjectManager.respawnFruits(fruitsDropped, smPlayerX, smPlayerY);
			smChargeMeterCount = Math.max(0, smChargeMeterCount - fruitsDropped);
		}

		// In quick game pending achievements are shown first (state 4) and then the highscore;
		// otherwise the restart state 2 follows.
		if(smQuickGame) {
			int nextAchievementId = getNextPendingAchievement(-1);

			if(nextAchievementId >= 0) {
				smPostGameVisibleAchievement = nextAchievementId;
				updateAchievementTexts();

				changeGameState(4);
			} else {
				changeGameState(2);
			}
		} else {
			changeGameState(2);
		}
	}

	/**
	 * Puts the player back on the start or checkpoint peg after a failed try. Unlike resetPlayer,
	 * it keeps smFruitsCollected, smHighestCombo, the charge meter and the wall-hit flag, and it
	 * also resets items, effects and bosses.
	 */
	public static final void restartPlayer() {
		smTickerBoxState = 0;

		ParticleSystem.resetEffects();

		if(smPlayerStartObject != null) {
			smPlayerX = smPlayerStartObject.mPosX;
			smPlayerY = smPlayerStartObject.mPosY;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;
		smPlayerStateTimer = 0;

		if(smPlayerStartObject != null) {
			attachToRotationPoint(smPlayerStartObject);
		}

		smPlayerVelocityX = 0;
		smPlayerVelocityY = 0;
		smPlayerFanFieldX = 0;
		smPlayerFanFieldY = 0;
		smPlayerAngle = 0;

		smPlayerCanJump = true;
		smPlayerCollectedBananasJump = 0;

		smPowerupCollected = POWERUP_TYPE_NONE;
		smPowerupHatWorn = -1;

		smWaterTimer = 0;
		smWaterStoppedTimer = 0;

		ObjectManager.resetItems();

		initRigidBodyPieces();

		// The camera takes screen pixels: level pixels * 96 >> 7, three quarters, so 640 becomes
		// 480.
		VisualEngine.setCameraPosition(
				((smPlayerX >> 8) * 96) >> 7,
				((smPlayerY >> 8) * 96) >> 7,
				VisualEngine.smScreenWidth >> 1,
				VisualEngine.smScreenHeight >> 1);

		resetHippo();
		resetGorilla();
		restartRobot();

		if(smLevelHasShark) {
			smSharkState = 0;
		}

		if(smQuickGame) {
			// Quick game time is the level's time minus 1000 ms per stage after the first: 30000
			// at stage 3 gives 28000.
			smQuickGameTimeLimit = Tuner.QUICK_GAME_TIME_IN_LEVEL[Math.min(smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length - 1)]
					- (1000 * (smQuickGameStage - 1));
			smQuickGameTimeLeft = smQuickGameTimeLimit;
			smQuickGameTimeElapsed = 0;
		}

		smPlayerBumperBouncesInARow = 0;
		smPlayerBananasInARowNoGravity = 0;
	}

	/**
	 * Full player reset for a fresh level: position on the start peg, body pieces, fruit counts,
	 * combo, charge meter and the per-try achievement counters.
	 */
	public static final void resetPlayer() {
		if(smPlayerStartObject != null) {
			smPlayerX = smPlayerStartObject.mPosX;
			smPlayerY = smPlayerStartObject.mPosY;
		}

		smPlayerOldX = smPlayerX;
		smPlayerOldY = smPlayerY;

		if(smPlayerStartObject != null) {
			attachToRotationPoint(smPlayerStartObject);
		}

		initRigidBodyPieces();

		smChargeMeterCount = 0;

		smFruitsCollected = 0;
		smFruitsCollectedNoDelay = 0;
		smHighestCombo = 0;

		smPlayerVelocityX = 0;
		smPlayerVelocityY = 0;
		smPlayerFanFieldX = 0;
		smPlayerFanFieldY = 0;
		smPlayerAngle = 0;
		smPlayerCanJump = true;

		smPowerupCollected = POWERUP_TYPE_NONE;
		smPowerupHatWorn = -1;

		smWaterTimer = 0;
		smWaterStoppedTimer = 0;

		smPlayerRotatingCCW = false;
		smPlayerCollectedBananasJump = 0;

		smPlayerHasHitWall = false;
		smPlayerBumperBouncesInARow = 0;
		smPlayerBananasInARowNoGravity = 0;


		if(smQuickGame) {
			smQuickGameTimeLimit = Tuner.QUICK_GAME_TIME_IN_LEVEL[Math.min(smCurrentLevel, Tuner.QUICK_GAME_TIME_IN_LEVEL.length - 1)]
					- (1000 * (smQuickGameStage - 1));
			smQuickGameTimeLeft = smQuickGameTimeLimit;
			smQuickGameTimeElapsed = 0;
		}
	}


    /**
     * Updates the player. This also handles input for jumping.
     *
     * @param aDeltaT the time since the last update
     */
    public static final void updatePlayer(int aDeltaT) {
        // check if we should blink the HUD bar
        if (!smQuickGame
                        && smSharkObject == null
                        && (!smLevelHasHardBoss)
                        && smFruitCount <= smFruitsCollected) {
            // decrease the timer
            smHudFullTimer -= aDeltaT;
            // check if the timer is smaller than 0
            if (smHudFullTimer < 0) {
                // generate sparkles on the HUD bar
                int x = 10 + Util.getRandom(VisualEngine.smHudNumbers.getWidth() * 4);
                // While every fruit of a normal level is collected, three sparkles appear on the
                // HUD every 250 ms.
                int y = 10 + Util.getRandom(VisualEngine.smHudNumbers.getHeight());
                ParticleSystem.addHudFullFx(x, y);
                ParticleSystem.addHudFullFx(x, y);
                ParticleSystem.addHudFullFx(x, y);

                // reset the timer
                smHudFullTimer = 250;
            }
        }

        // always reset a bunch of variables
        smPlayerJumpedOnLastFrame = false;
        // Previous positions are taken before any movement, so collisions can bisect between old
        // and new.
        smPlayerOldX = smPlayerX;
        smPlayerOldY = smPlayerY;
        smPlayerOldCollisionX = smPlayerCollisionX;
        smPlayerOldCollisionY = smPlayerCollisionY;
        smPlayerStateTimer += aDeltaT;

        // increment powerup animation timer
        smPowerupAnimationTimer += aDeltaT;

        // check if we need to display a powerup active fx around the player
        if ((smPowerupCollected != POWERUP_TYPE_NONE)
                        && (smPowerupAnimationTimer > 100)
                        && (smPlayerState != 4)) {
            // add a powerup active fx particle effect
            ParticleSystem.addPowerupActiveFx(smPlayerX >> 8, smPlayerY >> 8, 0, 0);

            // reset the timer
            smPowerupAnimationTimer = 0;
        }

        // check if the player is holding a rope
        if (smPlayerState == 2) {
            // calculate the length of the rope that is between the two pegs that the monkey is holding
            int x1 = smPlayerCirclingCenter.mPosX;
            // A rope stores its left end in mPosX/mPosY and its right end in mWidth/mHeight.
            int x2 = smPlayerCirclingCenter.mWidth;
            int y1 = smPlayerCirclingCenter.mPosY;
            int y2 = smPlayerCirclingCenter.mHeight;
            // Rope length in timer units is 16 per pixel (sqrt << 9 / 32). The monkey therefore
            // crosses at 1 px per 16 ms, so a 100 px rope takes 1600 ms each way.
            int ropeLength = (Util.sqrtApproximate((x2 - x1) >> 8, (y1 - y2) >> 8) << 9) / 32;
            // variable to hold the monkey pos offset
            int holdOffset;

            // if hold timer is 0, set it to the corresponding height
            if (smPlayerHoldRopeTimer == 0) {
                // On grabbing, the timer is set from where the monkey touched. Moving right on a
                // non-vertical rope starts that far from the left end; otherwise it starts in the
                // return half, that far from the right end.
                if (smPlayerVelocityX >= 0 && x1 - x2 != 0) {
                    smPlayerHoldRopeTimer = (Util.sqrtApproximate((smPlayerX - x1) >> 8, (smPlayerY - y1) >> 8)
                                    << 9)
                                    / 32;
                } else {
                    smPlayerHoldRopeTimer = ropeLength
                                    + (Util.sqrtApproximate((smPlayerX - x2) >> 8, (smPlayerY - y2) >> 8) << 9) / 32;
                }
                
                // reset the velocity
                smPlayerVelocityX = 0;
                smPlayerVelocityY = 0;
            }

            // check if the timer is small enough to let the monkey go left to right or vice versa
            if ((smPlayerHoldRopeTimer % (ropeLength << 1)) < ropeLength) {
                // set the monkey's position between peg 1 and 2 based on the time the monkey has been holding on to
                // the rope
                holdOffset = (smPlayerHoldRopeTimer % (ropeLength << 1)) * ((x2 - x1) >> 8) / ropeLength;
                // The first half of the cycle goes left to right and the second half back; the
                // monkey hangs 5 px (1280) below the rope.
                smPlayerX = x1 + (holdOffset << 8);

                holdOffset = (smPlayerHoldRopeTimer % (ropeLength << 1)) * ((y2 - y1) >> 8) / ropeLength;
                smPlayerY = y1 + (holdOffset << 8) + 1280;

                // set the flag to false
                smPlayerRopeMovingLeft = false;
            } else {
                // set the monkey's position between peg 2 and 1 based on the time the monkey has been holding on to
                // the rope
                holdOffset = ((smPlayerHoldRopeTimer - ropeLength) % ropeLength) * ((x2 - x1) >> 8) / ropeLength;
                smPlayerX = x2 - (holdOffset << 8);

                holdOffset = (((smPlayerHoldRopeTimer - ropeLength) % ropeLength) * ((y2 - y1) >> 8)) / ropeLength;
                smPlayerY = y2 - (holdOffset << 8) + 1280;

                // set the flag to true;
                smPlayerRopeMovingLeft = true;
            }
            // increment the timer
            smPlayerHoldRopeTimer += aDeltaT;
        }

        // check if the player is circling and set the smPlayerX, smPlayerY, angle and collision point accordingly
        if (smPlayerState == 1) {
            // check if we need to show the break animation and if we need to release the object
            if ((smPlayerCirclingCenter.getBoolean(16) == true)
                            && (smPlayerCirclingCenter.getBoolean(32) == false)) {
                // update the timer of the peg
                smPlayerCirclingCenter.mTypeData += aDeltaT;

                // check if we should drop the peg that the player is circling around
                if (smPlayerCirclingCenter.mTypeData > 1800) {
                    // show the falling peg effect
                    ParticleSystem.startFallingPegFx(smPlayerCirclingCenter.mPosX >> 8, smPlayerCirclingCenter.mPosY >> 8);
                    // release peg
                    smPlayerCirclingCenter.setBoolean(32, true);
                }
            }

            // calculate the distance to the player based on the circle timer
            int distanceTime = Math.min(smPlayerCirclingTimer, 350);
            // Over the first 350 ms of circling, the radius grows from 0 to 8960 (35 px) and the
            // centre slides from the touch point to the peg. After that both stay fixed.
            int radius = distanceTime * 8960 / 350;
            int effectiveTime = Math.min(smPlayerCirclingTimer, 1000);
            // The bob amplitude scales with the remaining speed-up bonus and reaches 25 px when
            // the bonus equals maxSpeedUp. The bob follows a slow sine of the circling time.
            int maxSpeedUp = 30720;

            // check if we have a baby panda
            if ((smPowerupStored == 37) && (!smQuickGame)) {
                // increase the speedup distance
                maxSpeedUp = (maxSpeedUp * 15) / 10;
            }

            // calculate the up and down movement data based on the circle timer
            int upAndDownAmplitude = ((smPlayerAngleVelocityExtra * 25) / maxSpeedUp) << 8;
            int upAndDown = (Util.getSin((effectiveTime * 1024) / 2000) * upAndDownAmplitude) >> 12;

            // get the position of the peg
            int pegX = smPlayerCirclingCenter.getRotatingPointX();
            int pegY = smPlayerCirclingCenter.getRotatingPointY();

            // we need to make sure the peg position is the average x,y position of the start with the touch point and
            // the end pos with the peg rotating point
            int additionX;
            int additionY;

            // check if we first max the distance of the peg
            if (distanceTime < 350) {
                additionX = pegX - smCirclingTouchPointX;
                additionY = pegY - smCirclingTouchPointY;
                pegX = smCirclingTouchPointX + ((additionX * distanceTime) / 350);
                pegY = smCirclingTouchPointY + ((additionY * distanceTime) / 350);
            }

            // set the player position and the angle
            smPlayerX = (pegX + smRigidBodyItems[4])
                            + ((Util.getCos(smPlayerAngle >> 8) * (radius + upAndDown)) >> 12);
            // The position adds the bob and the collision point does not. Both are offset by piece
            // 0's rotated rest offset, items 4 and 5.
            smPlayerY = (pegY + smRigidBodyItems[5])
                            + ((Util.getSin(smPlayerAngle >> 8) * (radius + upAndDown)) >> 12);
            // set the collision point
            smPlayerCollisionX = (pegX + smRigidBodyItems[4])
                            + ((Util.getCos(smPlayerAngle >> 8) * radius) >> 12);
            smPlayerCollisionY = (pegY + smRigidBodyItems[5])
                            + ((Util.getSin(smPlayerAngle >> 8) * radius) >> 12);

            // added the time process from last frame
            smPlayerCirclingTimer += aDeltaT;
        }

        // the angular velocity that should be used for calculated
        int calculatedAngularVelocity = smPlayerAngleVelocity;
        // the angular velocity speedup is reset as long as we aren't circling
        if (smPlayerState == 1) {
            // calculate how far we got by circling around
            // base amount
            int effectiveTime = 3000;
            // check if we have a baby panda
            if ((smPowerupStored == 37) && (!smQuickGame)) {
                // increase the speedup distance
                effectiveTime += 2500;
            }

            // calculate the angular velocity speedup based on how long we have been circling
            smPlayerAngleVelocityExtra = smPlayerAngleVelocitySpeedUp
                            - (Math.min(smPlayerCirclingTimer, effectiveTime)
                                            * smPlayerAngleVelocitySpeedUp / effectiveTime);

            // add the angular velocity speedup to the angular velocity
            calculatedAngularVelocity = smPlayerAngleVelocity + smPlayerAngleVelocityExtra;
        }

        // change player angle based on mode CW or CCW and time
        smPlayerAngle += (smPlayerRotatingCCW ? (-calculatedAngularVelocity) : calculatedAngularVelocity) * aDeltaT >> 8;
        // if the player is jumping make sure the angle is the same angle as the player's direction
        if (smPlayerState == 0) {
            // While airborne the angle follows the velocity: atan2 << 10 >> 16, then << 8, gives
            // the stored angle form.
            smPlayerAngle = (Util.atan2(smPlayerVelocityY, smPlayerVelocityX) << 10 >> 16) << 8;
        }

        // update the powerups
        updatePowerups(aDeltaT);

        // handle player input impulsed if key pressed in that frame
        if ((smKeys & 0x10) != 0) {
            // close the ticker box on a key press unless it is closing by its timer
            if (smTickerTimedClosing == false) {
                // A jump press also closes an open ticker, unless it closes on its own timer.
                if (smTickerBoxState == 2) {
                    closeTickerbox();
                }
            }

            // should we jump?
            if (smPlayerCanJump
                            || (smPlayerState == 1)
                            || (smPlayerState == 2)) {
                // the vector containing the jump direction
                int jumpAngle = smPlayerAngle >> 8;
                // the velocity and impulse of the jump
                boolean doJump = true;
                int velocity;
                int impulse;
                // reset allow new jump
                smQuickGameAllowNewJump = false;

                // we can no longer jump (until we fall down)
                smPlayerCanJump = false;

                // reset the velocity that the player will jump forward with
                velocity = 50 * 256;

                // check if the player is circling or holding rope
                if ((smPlayerState == 1)
                                || (smPlayerState == 2)) {
                    // From a peg or rope the jump starts at rest with 80 * 256, and a further jump
                    // stays available except with powerup 37 outside quick game. Circling adds
                    // bonus << 12 / 30720, up to 4096 at a full 30720 bonus.
                    smPlayerVelocityX = 0;
                    smPlayerVelocityY = 0;
                    velocity = 80 * 256;
                    // flag to let the player jump again
                    if ((smPowerupStored != 37) || (smQuickGame)) {
                        smPlayerCanJump = true;
                    }
                    
                    // reset collected bananas
                    smPlayerCollectedBananasJump = 0;
                    
                    // increase the jump speed based on the circling timer
                    if (smPlayerState != 2) {
                        // increase the velocity based on circling speedup
                        velocity += (smPlayerAngleVelocityExtra << 12) / 30720;
                    }
                } else if (smPowerupCollected == 33) {
                    // check if we are in quick game
                    if (smQuickGame) {
                        // make sure the player can always jump in quick game
                        smShootLevelPlayerCanJumpCounter = 0;
                    }

                    // check if we are already shooting hats in a fixed direction
                    if (smPlayerState != 4) {
                        // change the player state
                        changePlayerState(4);
                        // flag to let the player jump again
                        smPlayerCanJump = true;
                        // reset collected bananas
                        smPlayerCollectedBananasJump = 0;
                        // do not actually calculate jump velocity
                        doJump = false;
                        // make sure the velocity is zero, otherwise the player will move further in that direction
                        smPlayerVelocityX = 0;
                        // The first press with the beans hat only enters state 4 and stops the
                        // player. Each later press jumps along the current angle at 100 * 256 and
                        // uses one of 4 shots, and the last shot ends the hat.
                        smPlayerVelocityY = 0;
                    } else {
                        // add some beans fx
                        ParticleSystem.addBeansFx(smPlayerX >> 8, smPlayerY >> 8);
                        // decrement shots left
                        smPowerupData1--;

                        // check if we should stop shooting
                        if (smPowerupData1 <= 0) {
                            // stop the hat
                            smPowerupCollected = POWERUP_TYPE_NONE;

                            // end the powerup
                            endPowerupHat();
                        }
                        // set impulse to shoot in the direction of the shooting hats
                        velocity = 100 * 256;
                    }
                } else {
                    // jump towards the target peg, or along the current direction
                    smPlayerJumpedOnLastFrame = true;
                    // Free jump: aim at the target peg if there is one, else keep the current
                    // direction, at speed 50 * 256.
                    int velocityX = smPlayerVelocityX;
                    int velocityY = smPlayerVelocityY;

                    // check if there is a target peg
                    if (smTargetPeg != null) {
                        velocityX = smTargetPeg.mPosX - smPlayerX;
                        velocityY = smTargetPeg.mPosY - smPlayerY;
                    }

                    // normalize the vector
                    int length = Util.sqrtApproximate(velocityX >> 8, velocityY >> 8);
                    // check if the length is zero to avoid divide by zero errors
                    if (length == 0) {
                        length = 1;
                    }
                    // Dividing a 24.8 vector by its pixel length gives a unit vector scaled by
                    // 256, which is then multiplied by the speed and shifted by 8.
                    velocityX = velocityX / length; // move fixed point by 8 bits
                    velocityY = velocityY / length; // move fixed point by 8 bits

                    // set the impulse
                    velocityX = (velocityX * velocity) >> 8;
                    velocityY = (velocityY * velocity) >> 8;

                    // set the velocity
                    smPlayerVelocityX = velocityX;
                    smPlayerVelocityY = velocityY;

                    // set the state
                    changePlayerState(0);
                    // Returning here skips the rest of the frame: gravity, boundary collision, the
                    // speed cap and the target search do not run. The press is used up.
                    smKeys &= ~0x10;
                    return;
                }

                // check if we need to calculate the impulse
                if (doJump) {
                    // check if we have the baby panda
                    if ((smPowerupStored == 37) && (!smQuickGame)) {
                        // increase the jump speed
                        velocity = (velocity * 15) / 10;
                    }
                    
                    // flag that the player jumped in this frame
                    smPlayerJumpedOnLastFrame = true;
                    // calculate the impulse based on the jump angle and impulse
                    impulse = (Util.getCos(jumpAngle) * velocity) >> 12;
                    // Split the speed along the player's angle and add it to the velocity, which
                    // is zero when jumping from a peg, a rope or the shooting state.
                    velocity = (Util.getSin(jumpAngle) * velocity) >> 12;
                    // let the monkey jump by setting the velocity
                    smPlayerVelocityX += impulse;
                    smPlayerVelocityY += velocity;
                    // set the player state to jump
                    changePlayerState(0);
                }
            }
            // clear up bit mask
            smKeys &= ~0x10;
        }

        // reset the fan velocity if the player is not jumping
        if (smPlayerState != 0) {
            smPlayerFanFieldX = 0;
            smPlayerFanFieldY = 0;
        }

        // check if the player is jumping
        if (smPlayerState == 0) {
            // apply gravity pulls on the monkey
            calculateGravityField();

            // check if we have the flying hat
            if (smPowerupCollected != 34) {
                // Gravity is skipped while the no-gravity hat (34) is on.
                if (smGravityX != 0) {
                    smPlayerVelocityX += (smGravityX * aDeltaT) >> 8;
                }
                if (smGravityY != 0) {
                    smPlayerVelocityY += (smGravityY * aDeltaT) >> 8;
                }
            }
            
            // add the velocity to the player position
            smPlayerX += (smPlayerVelocityX * aDeltaT) >> 8;
            // Integrate the position: velocity * ms >> 8.
            smPlayerY += (smPlayerVelocityY * aDeltaT) >> 8;
        }
        // check if the player has hit a boundary
        collidePlayerWithLevelBoundaries();
        
        // MAX Speed!
        if (Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY) > 15000) {
            // reduce speed
            smPlayerVelocityX = (smPlayerVelocityX * 240) >> 8;
            // Above speed 15000 the velocity shrinks to 240/256 each step instead of being
            // clamped, so fast flights slow down over several steps.
            smPlayerVelocityY = (smPlayerVelocityY * 240) >> 8;
        }
        
        // look for the nearest rotation point in the direction that the player is heading
        if (smPlayerCanJump) {
            // The target search runs only while a jump is available: the nearest peg within 175
            // along the direction of travel.
            smTargetPeg = ObjectManager.findNearestRotationPoint(smPlayerX,
                            smPlayerY, smPlayerVelocityX, smPlayerVelocityY, 175);
        }
        // if the player is not circling on a peg, make collision and normal coordinates the same
        if (smPlayerState != 1) {
            // Outside circling, the collision point equals the position.
            smPlayerCollisionX = smPlayerX;
            smPlayerCollisionY = smPlayerY;
        }
    }

    /**
     * Checks if the player has hit one of the boundaries of the level. If it has, adjust the
     * player coordinates and reflect his speed vector.
     */
    private static void collidePlayerWithLevelBoundaries() {
        // Uses the collision point in pixels with a 12 px player radius. In quick game each edge
        // wraps to the opposite side and the camera jumps along; otherwise the player is clamped
        // 12 px inside and bounced back at full strength.
        int playerX = smPlayerCollisionX >> 8;
        int playerY = smPlayerCollisionY >> 8;

        // check if we hit the left or right side of the screen horizontally
        if ((playerX - 12) < 0) {
            // player hit the left side

            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the right
                smPlayerX = ((smLevelWidth - 12) << 8);

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                VisualEngine.updateCamera(1);
            } else {
                // set the X pos to half the player's diameter so it doesn't hit the boundary
                smPlayerX = 12 << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 256,
                                    0);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, 256, 0);
            }
        } else if (playerX > (smLevelWidth - 12)) {
            // player hit the right side of the screen

            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the left
                smPlayerX = 12 << 8;

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                VisualEngine.updateCamera(1);
            } else {
                // set the X pos to half the player's diameter so it doesn't hit the boundary
                smPlayerX = (smLevelWidth - 12) << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, -256,
                                    0);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, -256, 0);
            }
        }

        // check if we hit the bottom or top of the screen
        if ((playerY - 12) < 0) {
            // check if we are a QUICK GAME or AIR
            if (smQuickGame) {
                // start at the bottom
                smPlayerY = ((smLevelHeight - 12) << 8);

                // set the camera to the player position
                VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                (smPlayerY >> 8) * 96 >> 7,
                                VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                VisualEngine.updateCamera(1);
            } else {
                // player hit the top of the screen
                smPlayerY = 12 << 8;

                // check if we are in AIR state
                if (smPlayerState == 0) {
                    // start the particle effect displayed at a hit to a wall
                    ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 0,
                                    256);
                }
                // reflect it from the side wall
                resolveCollisionReflection(256, 0, 256);
            }
        } else {
            // The bottom is checked only when the top was not hit. In quick game, falling out
            // through the bottom also allows a new jump.
            if ((playerY) > (smLevelHeight - 12)) {
                // check if we are a QUICK GAME or AIR
                if (smQuickGame) {
                    // allow a new jump after falling through the bottom
                    smQuickGameAllowNewJump = true;
                    // start at the top
                    smPlayerY = 12 << 8;
                    
                    // set the camera to the player position
                    VisualEngine.setCameraPosition((smPlayerX >> 8) * 96 >> 7,
                                    (smPlayerY >> 8) * 96 >> 7,
                                    VisualEngine.smScreenWidth >> 1, VisualEngine.smScreenHeight >> 1);

                    VisualEngine.updateCamera(1);
                } else {
                    // player hit the bottom of the screen
                    smPlayerY = ((smLevelHeight - 12) << 8);

                    // check if we are in AIR state
                    if (smPlayerState == 0) {
                        // start the particle effect displayed at a hit to a wall
                        ParticleSystem.startCollisionParticleFx(smPlayerX >> 8, smPlayerY >> 8, 0,
                                        -256);
                    }
                    // reflect it from the side wall
                    resolveCollisionReflection(256, 0, -256);
                }
            }
        }
    }

    /**
     * Calculates the fan and gravity field on the monkey.
     */
    public static void calculateGravityField() {
        // the gravity values
        smGravityX = 0;
        // Rebuilt every airborne step: 17 * 256 downward, 7 more with powerup 37 outside quick
        // game, and 768 per carried panda, so two pandas give 4352 + 1536 = 5888. The fan push is
        // added and then cleared.
        smGravityY = 0;

        // base gravity
        smGravityY += 17 * 256;

        // slightly stronger gravity if we have the baby panda
        if ((smPowerupStored == 37) && (!smQuickGame)) {
            // increase the fall down speed a little
            smGravityY += 7;
        }

        // check if we have any baby pandas
        if (smBabyPandasCollected > 0) {
            smGravityY += smBabyPandasCollected * (256 * 3);
        }
        
        // add the fan velocity
        smGravityX += smPlayerFanFieldX;
        smGravityY += smPlayerFanFieldY;

        // reset the fan velocity
        smPlayerFanFieldX = 0;
        smPlayerFanFieldY = 0;
    }

    /**
     * Reflects the player speed vector based on the normal vector we get.
     *
     * @param aBounceFactor the amount of bounce
     * @param aNormalX      the normal vector X
     * @param aNormalY      the normal vector Y
     */
    public static final void resolveCollisionReflection(int aBounceFactor, int aNormalX, int aNormalY) {
        // store wall hit
        smPlayerHasHitWall = true;

        // check special powerups such as glue hat
        if (smPowerupCollected == 32) {
            // reset collected bananas
            smPlayerCollectedBananasJump = 0;
            // set the timer to 0
            smPlayerStateTimer = 0;
            // change the state to glue
            changePlayerState(3);
            // store the normal vector of the surface the monkey is glued to
            smPowerupData2 = aNormalX;
            // With the glue hat, any reflection sticks the monkey instead: state 3, with the
            // surface normal stored for the later jump off.
            smPowerupData3 = aNormalY;
            // reset the velocity
            smPlayerVelocityX = 0;
            smPlayerVelocityY = 0;
            // display the glue particle effect
            ParticleSystem.startGlueSurfaceFx((smPlayerX + ((-aNormalX) * 18)) >> 8,
                            (smPlayerY + ((-aNormalY) * 18)) >> 8);
            // done
            return;
        }

        // if the player hits the wall while it's circling, the peg may be released
        if (smPlayerState == 1) {
            // check if the peg should be released on a wall hit
            if (smPlayerCirclingCenter.getBoolean(1024) == true) {
                // let the peg wobble and fall some more
                smPlayerCirclingCenter.setBoolean(8, true);
                // set the player out of the peg
                smPlayerVelocityY = 40 << 8;

                // spin it like a top
                addSpeedToRigidBodyPiece(0, 0, 100);

                // put the player in jumping state again
                changePlayerState(0);
            }
            // check if the peg we are holding is falling
            if (smPlayerCirclingCenter.getBoolean(32) == true) {
                // the player needs to be moved off this peg
                smPlayerCirclingCenter.mTypeData = 6300;

                // let the peg wobble and fall some more
                smPlayerCirclingCenter.setBoolean(8, true);
                // set the player out of the peg
                smPlayerVelocityY = 40 << 8;

                // spin it like a top
                addSpeedToRigidBodyPiece(0, 0, 100);

                // put the player in jumping state again
                changePlayerState(0);
            }
        } else {
            // the player hit a wall, achievement
            addAchievement(11, 1);
        }

        // get the player velocity
        int velocityX = smPlayerVelocityX;
        // Slow hits are raised to speed 5000 in the same direction, so a bounce always leaves the
        // surface; a speed of 0 becomes 1 to avoid dividing by zero.
        int velocityY = smPlayerVelocityY;
        int speed = Util.sqrtApproximate(velocityX, velocityY);

        // check if the speed is below the minimum bounce speed
        if (speed < 5000) {
            // avoid divide by zero
            if (speed == 0) {
                speed = 1;
            }

            // adjust speed to at least the minimum bounce speed
            velocityX = 5000 * velocityX / speed;
            velocityY = 5000 * velocityY / speed;
        }

        // calculate the reflection vector on the player velocity
        int dotProduct = (velocityX * aNormalX >> 8) + (velocityY * aNormalY >> 8);
        // Reflection is v - (1 + b/256)(v·n)n with an 8-bit unit normal. With b 256 the normal
        // part is mirrored: falling at 6000 onto n = (0, -256) gives dot -6000 and a new vy of
        // -6000. With b 640 it goes back 2.5 times.
        int reflectionX = dotProduct * aNormalX >> 8;
        int reflectionY = dotProduct * aNormalY >> 8;

        // add some bounce velocity to the speed
        smPlayerVelocityX = velocityX - (((256 + aBounceFactor) * reflectionX) >> 8);
        smPlayerVelocityY = velocityY - (((256 + aBounceFactor) * reflectionY) >> 8);

        // check if we are in AIR
        if ((smLevelSettings & 4) != 0) {
            // increase the counter
            smShootLevelPlayerCanJumpCounter++;
            // check if the counter is above the max jumps
            if (smShootLevelPlayerCanJumpCounter > 5) {
                // reset the counter
                smShootLevelPlayerCanJumpCounter = 0;
                // let the player jump again
                smPlayerCanJump = true;
            }
        } else if ((smPowerupStored != 37) || (smQuickGame)) {
            // let the player jump again
            smPlayerCanJump = true;
        }
    }

    /**
     * Updates any item capabilities which may have timers.
     *
     * @param aDeltaT the elapsed time
     */
    public static final void updatePowerups(int aDeltaT) {
        // check if we have the flying hat
        if (smPowerupCollected == 34) {
            // decrement remaining time
            smPowerupData1 -= aDeltaT;
            // check if we should stop the flying
            if (smPowerupData1 <= 0) {
                // add the particle fx of the hat at the monkey head location
                ParticleSystem.startHatFx(VisualEngine.smMonkeyHeadX + VisualEngine.smCameraX,
                                VisualEngine.smMonkeyHeadY + VisualEngine.smCameraY, 0);

                // stop the hat
                smPowerupCollected = POWERUP_TYPE_NONE;

                // end the powerup
                endPowerupHat();
            }
        }

        // if the monkey is attached to a surface by glue, a key press lets it jump off
        if (smPlayerState == 3) {
            // Stuck by glue: a jump press leaps off at the sticky angle with speed 28160 (110 *
            // 256), uses one of 4 glues and clears the stored normal.
            if ((smKeys & 0x10) != 0) {
                // get the angle to jump at
                int angle = getStickyPowerupAngle();

                // let the monkey jump by setting the velocity
                smPlayerVelocityX = ((Util.getCos(angle) * 28160) >> 12);
                smPlayerVelocityY = ((Util.getSin(angle) * 28160) >> 12);
                // set the player state to jump
                changePlayerState(0);

                // remove a glue
                smPowerupData1--;

                // check if we have no more item
                if (smPowerupData1 <= 0) {
                    // stop the hat
                    smPowerupCollected = POWERUP_TYPE_NONE;

                    // end the powerup
                    endPowerupHat();
                }
                // clear the stored surface normal
                smPowerupData2 = 0;
                smPowerupData3 = 0;

                // consume the key press
                smKeys &= ~0x10;
            }
        }
    }



    /**
     * Starts circling a peg. The turn direction comes from the sign of the cross product of the
     * offset from the peg and the velocity. The start angle is the travel direction turned by 256
     * toward that side, and the speed-up bonus grows with the arrival speed.
     */
    public static final void attachToRotationPoint(GameObject rotationPoint) {
        int vX = smPlayerVelocityX;
        int vY = smPlayerVelocityY;

        int oX = (smPlayerX - rotationPoint.mPosX) >> 8;
        int oY = (smPlayerY - rotationPoint.mPosY) >> 8;

        // sign of the cross product between offset and velocity decides the rotation direction
        boolean CCW = (oX * vY + -oY * vX) <= 0;
        smPlayerRotatingCCW = CCW;

        smPlayerAngle = ((CCW) ? 256 : -256) + ((Util.atan2(smPlayerVelocityY, smPlayerVelocityX) * 1024) >> 16);
        smPlayerAngle <<= 8;
        smCirclingTouchPointX = smPlayerX;
        smCirclingTouchPointY = smPlayerY;
        smPlayerCirclingCenter = rotationPoint;
        smPlayerCirclingTimer = 0;
        smPlayerLastHoldRotatingDot = rotationPoint.mUniqueId;
        changePlayerState(1); // circling

        int maxSpeed = 0x5000;
        int vel = 0x7800;
        if (smPowerupStored == 37 && !smQuickGame) {
            vel = (vel * 150) / 100;
        }
        // Bonus = 0x7800 * min(speed, 0x5000) / 0x5000, so arriving at 0x2800 gives 0x3C00.
        // updatePlayer shrinks it linearly to 0 over 3000 ms of circling, or 5500 ms with powerup
        // 37.
        smPlayerAngleVelocitySpeedUp = (vel * Math.min(Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY), maxSpeed)) / maxSpeed;

        smPlayerVelocityX = 0;
        smPlayerVelocityY = 0;
        // Circling the goal peg shows the panda hint in panda levels and the fruit hint under
        // setting 1, each once per save.
        if (smPlayerCirclingCenter.getBoolean(4096)) {
            if ((smLevelSettings & 2) != 0) {
                if (!getTutorialCompleted(64)) {
                    setTickerBoxText(114, false, -1);
                    setTutorialCompleted(64);
                }
            }
            if ((smLevelSettings & 1) != 0) {
                if (!getTutorialCompleted(128)) {
                    setTickerBoxText(115, false, -1);
                    setTutorialCompleted(128);
                }
            }
        }
    }

    /**
     * Applies the effect of one touched object, chosen by its type; many cases change state
     * through the same helpers the main loop uses.
     */
    public static final void playerObjectCollision(GameObject obj) {
        switch (obj.mType) {
            // rotation points
            case 1:
            case 12:
            case 13:
                smPlayerBumperBouncesInARow = 0;
                smPlayerBananasInARowNoGravity = 0;

                // Pegs on movers add to the object-kind mask: path and circle movers give 1,
                // wobble movers 8.
                if (obj.mLinkedMover != 0) {
                    byte moverId = obj.mLinkedMover;
                    int moverBase = smMoverLinks[moverId];
                    int moverType = smMoverData[moverBase + 0] & 0xFF;
                    switch (moverType) {
                        case 0:
                        case 1:
                            addObjectTypeToAchievements(1);
                            break;
                        case 2:
                            addObjectTypeToAchievements(8);
                            break;
                    }
                }

                // A water switch turns on once and pauses the water for 5000 ms more.
                if (obj.mType == 13) {
                    addObjectTypeToAchievements(2);
                    if (!obj.getBoolean(256)) {
                        vibrate(250);
                        obj.setBoolean(256, true);
                        obj.mLifeTimer = 0;
                        smWaterStoppedTimer += 5000;
                    }
                }

                if (obj.mType == 12) {
                    addObjectTypeToAchievements(2);
                    if (!obj.getBoolean(256)) {
                        vibrate(250);
                        obj.setBoolean(256, true);
                        obj.mLifeTimer = 0;
                    }
                    // A valve turns on once. When all valves are on and the water is not yet
                    // running, the water starts.
                    if (smWaterTimer == 0) {
                        if (ObjectManager.areAllValvesSetOn()) {
                            if (!getTutorialCompleted(32768)) {
                                setTickerBoxText(123, true, -1);
                                setTutorialCompleted(32768);
                            }
                            smWaterTimer = 1;
                        }
                    }
                }

                // Grab only from the air, and never the peg just left, so the player does not
                // reattach at once.
                if (obj.mUniqueId != smPlayerLastHoldRotatingDot) {
                    if (smPlayerState == 0) {
                        attachToRotationPoint(obj);
                        addAchievement(9, 1);

                        if (obj.getBoolean(1024)) {
                            if (smHippoTimer == -1) {
                                smHippoTimer = 0;
                            }
                        }

                        if (obj.getBoolean(64)) {
                            addObjectTypeToAchievements(2);
                            // A switch peg flips and toggles its linked movers, either only once
                            // or on every grab when flag 512 is set.
                            if (!obj.getBoolean(256) || obj.getBoolean(512)) {
                                vibrate(250);
                                obj.setBoolean(256, !obj.getBoolean(256));
                                ObjectManager.switchToggled(obj.mTypeData);
                            }
                        }
                    }
                }

                break;

            // bumper
            case 2:
                // Five bumper hits with nothing else touched in between count achievement 3.
                smPlayerBumperBouncesInARow++;
                if (smPlayerBumperBouncesInARow >= 5) {
                    addAchievement(3, 1);
                }

                {

                    //get center positions
                    int nX = obj.mPosX >> 8;
                    int nY = obj.mPosY >> 8;
                    int oX = smPlayerOldX >> 8;
                    int oY = smPlayerOldY >> 8;

                    //vector from center to old position
                    int dX = (oX - nX);
                    int dY = (oY - nY);

                    //dot product between that vector and velocity
                    int dotResult = (dX * smPlayerVelocityX) + (dY * smPlayerVelocityY);

                    //only when the player moves towards the bumper
                    //(meaning negative or 0 dot product)
                    if (dotResult <= 0) {
                        //normalize the vector
                        int totalVelo = Util.sqrtApproximate(dX, dY);
                        // Bounce only when moving toward the bumper (dot product 0 or less). The
                        // player is placed 14 px outside the radius along the normal.
                        if (totalVelo == 0) totalVelo = 1;
                        dX = (dX << 8) / totalVelo;
                        dY = (dY << 8) / totalVelo;

                        //place player on the border of the obst (plus safe zone)
                        int safeZone = (12 + 2);
                        smPlayerX = (obj.mPosX + (dX * (obj.mRadius + safeZone)));
                        smPlayerY = (obj.mPosY + (dY * (obj.mRadius + safeZone)));


                        if (obj.mType == 2 && smPlayerState == 0) {
                            int rX = (obj.mPosX + (dX * obj.mRadius)) >> 8;
                            int rY = (obj.mPosY + (dY * obj.mRadius)) >> 8;

                            ParticleSystem.startCollisionParticleFx(rX, rY, dX, dY);
                        }
                        obj.mLifeTimer = 0;
                        // Type data packs the normal: dX + 256 in the high 16 bits and dY + 256 in
                        // the low bits, so a normal of (-256, 0) gives 256.
                        obj.mTypeData = ((dX + 256) << 16) | (dY + 256);

                        //reflect the player's velocity
                        resolveCollisionReflection(obj.mElasticity, dX, dY);
                    }
                }
                break;

            // platforms, speed is limited first
            case 4:
            case 5:
            case 6:
            case 7:
                // Platforms first cap the speed to 0x5000 in the same direction, then fall through
                // into the rectangle handling.
                int playerSpeed = Util.sqrtApproximate(smPlayerVelocityX, smPlayerVelocityY);
                if (playerSpeed > 0x5000) {
                    if (playerSpeed == 0) playerSpeed = 1;
                    smPlayerVelocityX = (smPlayerVelocityX * 0x5000) / playerSpeed;
                    smPlayerVelocityY = (smPlayerVelocityY * 0x5000) / playerSpeed;
                }
            case 3:
            case 98:
            case 99:
                smPlayerBumperBouncesInARow = 0;

                // banana boxes
                if (obj.mType == 99 || obj.mType == 98) {
                    if (!getTutorialCompleted(8)) {
                        setTickerBoxText(111, false, -1);
                        setTutorialCompleted(8);
                    }
                    // Hits count only from the air. Each takes 3 from the type data, and at 0 or
                    // below the box breaks, a type 99 box releasing 5 bananas.
                    if (smPlayerState == 0) {
                        obj.getBoundingBox();
                        int oX = GameObject.smBoundingBoxX;
                        int oY = GameObject.smBoundingBoxY;
                        int oW = GameObject.smBoundingBoxW;
                        int oH = GameObject.smBoundingBoxH;

                        obj.mLifeTimer = 0;
                        obj.mTypeData -= 3;

                        ParticleSystem.startBananaBoxShakeFx(oX, oY, oW, oH);
                        if (obj.mTypeData <= 0) {
                            obj.setBoolean(8, true);
                            ParticleSystem.startBananaBoxBrakeFx(oX, oY, oW, oH);
                            int items = 0;
                            if (obj.mType == 99) {
                                items = 5;
                            }
                            for (int i = 0; i < items; i++) {
                                GameObject bananaObj = ObjectManager.addObject((byte) 100, oX + Util.getRandom(oW) - 16, oY + Util.getRandom(oH) - 16);
                                bananaObj.mWidth = 32;
                                bananaObj.mHeight = 32;
                                bananaObj.mTypeData = 256;
                                bananaObj.setBoolean(8, true);
                            }
                            addAchievement(10, 1);
                            vibrate(125);
                        } else {
                            vibrate(75);
                        }
                    }
                }

                //with status flag 4 set, only collide when the player was above the top edge
                if (!obj.getBoolean(4) || (smPlayerOldY >> 8) <= GameObject.smBoundingBoxY - 12) {
                    // Five bisection steps between the old and new collision points keep the last
                    // free point to within 1/32 of the move, so a 64 px move narrows to 2 px.
                    int oX0 = smPlayerOldCollisionX >> 8;
                    int oY0 = smPlayerOldCollisionY >> 8;
                    int nX0 = smPlayerCollisionX >> 8;
                    int nY0 = smPlayerCollisionY >> 8;

                    // bisect between old and new position to find the last free spot
                    final int superSampleF = 5;
                    for (int i = 0; i < superSampleF; ++i) {
                        int midX = oX0 + ((nX0 - oX0) >> 1) - 12;
                        int midY = oY0 + ((nY0 - oY0) >> 1) - 12;
                        if (Util.rectangleCollision(
                                midX, midY,
                                24,
                                24,
                                GameObject.smBoundingBoxX,
                                GameObject.smBoundingBoxY,
                                GameObject.smBoundingBoxW,
                                GameObject.smBoundingBoxH)) {
                            nX0 = oX0 + ((nX0 - oX0) >> 1);
                            nY0 = oY0 + ((nY0 - oY0) >> 1);
                        } else {
                            oX0 += (nX0 - oX0) >> 1;
                            oY0 += (nY0 - oY0) >> 1;
                        }
                    }

                    smPlayerCollisionX = oX0 << 8;
                    smPlayerCollisionY = oY0 << 8;
                    smPlayerX = oX0 << 8;
                    smPlayerY = oY0 << 8;

                    // Closest point on the box: an axis the player lies outside of is clamped to
                    // the edge, and a player inside on both axes has both pushed to the edges.
                    int halfW = GameObject.smBoundingBoxW >> 1;
                    int halfH = GameObject.smBoundingBoxH >> 1;

                    int distToObjMidX = (smPlayerX >> 8) - (GameObject.smBoundingBoxX + halfW);
                    int distToObjMidY = (smPlayerY >> 8) - (GameObject.smBoundingBoxY + halfH);

                    boolean inWithinX = !(Math.abs(distToObjMidX) >= halfW);
                    boolean inWithinY = !(Math.abs(distToObjMidY) >= halfH);

                    boolean edgeHit = inWithinX & inWithinY;
                    boolean side = !(inWithinX ^ edgeHit);
                    if (side) {
                        distToObjMidX = halfW * ((distToObjMidX < 0) ? -1 : 1);
                    }
                    boolean topBottom = !(inWithinY ^ edgeHit);
                    if (topBottom) {
                        distToObjMidY = halfH * ((distToObjMidY < 0) ? -1 : 1);
                    }
                    int lineX = distToObjMidX + (GameObject.smBoundingBoxX + halfW);
                    int lineY = distToObjMidY + (GameObject.smBoundingBoxY + halfH);

                    //vector from closest point to player midpoint
                    int siteDiffX = (smPlayerX >> 8) - lineX;
                    int siteDiffY = (smPlayerY >> 8) - lineY;

                    //normalize the vector
                    int totalVelo = Util.sqrtApproximate(siteDiffX, siteDiffY);
                    if (totalVelo == 0) totalVelo = 1;
                    int normX = (siteDiffX << 8) / totalVelo;
                    int normY = (siteDiffY << 8) / totalVelo;

                    //the velocity and the normalized vector should point into different directions (anti-parallel)
                    int dotResultV = (normX * smPlayerVelocityX) + (normY * smPlayerVelocityY);
                    // Reflect only when moving into the surface, at the object's elasticity.
                    if (dotResultV <= 0) {
                        if (obj.mType == 3 && smPlayerState == 0) {
                            ParticleSystem.startCollisionParticleFx(lineX, lineY, normX, normY);
                        }

                        resolveCollisionReflection(obj.mElasticity, normX, normY);
                    }
                }
                break;

            case 8:
            case 9:
                playerHitLethalBlock();
                break;

            // rope
            case 10:
                // Ropes add to the object-kind mask and are grabbed from the air like pegs,
                // entering state 2 with the hold timer at 0.
                addObjectTypeToAchievements(4);
                smPlayerBumperBouncesInARow = 0;
                smPlayerBananasInARowNoGravity = 0;
                if (obj.mUniqueId != smPlayerLastHoldRotatingDot) {
                    if (smPlayerState == 0) {
                        smCirclingTouchPointX = smPlayerX;
                        smCirclingTouchPointY = smPlayerY;
                        smPlayerCirclingCenter = obj;
                        smPlayerCirclingTimer = 0;
                        smPlayerLastHoldRotatingDot = obj.mUniqueId;
                        changePlayerState(2); // holding the rope
                        smPlayerHoldRopeTimer = 0;
                    }

                }
                break;

            // fan field, type data holds the direction
            case 11:
                // Each touching step adds 6400 to the fan push in the fan's direction;
                // calculateGravityField uses it and clears it.
                switch (obj.mTypeData) {
                    case 1:
                        smPlayerFanFieldY -= 6400;
                        break;
                    case 2:
                        smPlayerFanFieldX += 6400;
                        break;
                    case 3:
                        smPlayerFanFieldY += 6400;
                        break;
                    case 4:
                        smPlayerFanFieldX -= 6400;
                        break;
                }
                break;

            // powerups
            case 32:
            case 33:
            case 34:
                obj.setBoolean(8, true);
                obj.mLifeTimer = 0;
                // A new pickup first ends any worn hat, then starts its own effect.
                endPowerupHat();
                startPowerupEffect(obj.mType);
                ParticleSystem.startPowerupCollectedFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );
                break;

            // checkpoint
            case 35:
                // The first touch makes the peg inside the checkpoint area the respawn peg.
                if (obj.mTypeData == 0) {
                    GameObject checkpointPeg = ObjectManager.findPeg(
                            obj.mPosX >> 8,
                            obj.mPosY >> 8,
                            obj.mWidth,
                            obj.mHeight
                    );
                    VisualEngine.smPegCheckpoint.setAnimation(0, 1, false);

                    smPlayerStartObject = checkpointPeg;
                    obj.mTypeData = 1;
                    if (!getTutorialCompleted(512)) {
                        setTickerBoxText(117, false, -1);
                        setTutorialCompleted(512);
                    }
                }
                break;

            // baby panda
            case 36:
                vibrate(75);
                obj.setBoolean(8, true);
                smBabyPandasCollected++;
                ParticleSystem.startBabyPandaFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );
                break;

            case 60:
            case 61:
                obj.mLifeTimer = 0;
                break;

            case 63:
                obj.setBoolean(256, true);
                if (!getTutorialCompleted(256)) {
                    setTickerBoxText(116, true, -1);
                    setTutorialCompleted(256);
                }
                break;

            case 65:
            case 66:
                if (obj.mType == 66) {
                    // The shark is harmless while eating (state 3).
                    if (smSharkState == 3) {
                        return;
                    }
                }

                playerHitLethalBlock();
                break;

            case 68:
            case 69:
                playerHitLethalBlock();
                break;

            // bananas
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                obj.setBoolean(8, true);

                vibrate(50);

                // In normal play, banana kind 100 + k counts toward statistic k and the combo; in
                // the background mode these are skipped.
                if (!smBackgroundIsDrawn) {
                    smPlayerCollectedBananasJump++;
                }
                int bIdx = obj.mType - 100;
                if (!smBackgroundIsDrawn) {
                    addAchievement(0 + bIdx, 1);
                }
                smFruitsCollectedNoDelay++;


                if (smPowerupCollected == 34) {
                    smPlayerBananasInARowNoGravity++;
                    if (smPlayerBananasInARowNoGravity >= 25) {
                        addAchievement(4, 1);
                    }
                }

                int halfBananaSize = 16;

                if (!smBackgroundIsDrawn) {
                    int rX = ((obj.mPosX >> 8) + halfBananaSize) * 96 >> 7;
                    int rY = ((obj.mPosY >> 8) + halfBananaSize) * 96 >> 7;

                    ParticleSystem.startFruitFx(rX - VisualEngine.smCameraX, rY - VisualEngine.smCameraY, bIdx);
                }

                ParticleSystem.addScalingStarFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1),
                        1);

                ParticleSystem.startFruitCollectedFx(
                        (obj.mPosX >> 8) + (obj.mWidth >> 1),
                        (obj.mPosY >> 8) + (obj.mHeight >> 1)
                );

                // Every second banana within one jump shows the combo number and can raise the
                // best combo.
                if (!smBackgroundIsDrawn)
                    if ((smPlayerCollectedBananasJump & 1) == 0) {
                        ParticleSystem.addComboNumberFx(
                                (obj.mPosX >> 8) + (obj.mWidth >> 1),
                                (obj.mPosY >> 8) + (obj.mHeight >> 1),
                                smPlayerCollectedBananasJump
                        );

                        if (smHighestCombo < smPlayerCollectedBananasJump) {
                            smHighestCombo = smPlayerCollectedBananasJump;
                        }
                    }


                if (smQuickGame) {
                    // Each banana adds 1500 ms, never above the stage limit.
                    smQuickGameTimeLeft += getTimeForBanana();
                    smQuickGameTimeLeft = Math.min(smQuickGameTimeLeft, smQuickGameTimeLimit);
                    // Five-to-go starts when collected + 6 exceeds the goal, that is with 5 or
                    // fewer left, so a goal of 30 starts it at the 25th banana.
                    if (smFruitsCollectedNoDelay + 6 > smQuickGameGoal) {
                        if (smQuickGameFiveToGoTimer == 0) {
                            smQuickGameFiveToGoTimer = 1;
                        }
                    }
                }

                // respawn the banana at a random spot away from its old position
                if (smBackgroundIsDrawn) {
                    // Pick random spots 40 px inside the screen, in level pixels, until one is at
                    // least 50 px away on some axis. The banana reappears there as kind 100 +
                    // smTimer % 5.
                    do {
                        int nX = 40;
                        int nY = 40;
                        nX = nX + (Util.getRandom() % (VisualEngine.smScreenWidth - nX - 40));
                        nY = nY + (Util.getRandom() % (VisualEngine.smScreenHeight - nY - 40));
                        nX = (nX << 7) / 96;
                        nY = (nY << 7) / 96;

                        if (Math.abs(nX - (obj.mPosX >> 8)) < 50 && Math.abs(nY - (obj.mPosY >> 8)) < 50)
                            continue;

                        obj.mPosX = nX << 8;
                        obj.mPosY = nY << 8;
                        obj.mType = (byte) (100 + (smTimer % 5));
                        obj.setBoolean(8, false);
                        break;
                    } while (true);
                }


                break;


        }
    }


    public static final void startPowerupEffect(byte powerup) {
        smPowerupCollected = powerup;

        // Shots and glues start at 4 uses; the no-gravity hat instead gets 15000 ms.
        smPowerupData1 = 4;
        if (powerup == 34) {
            smPowerupData1 = 15000;
            if (!getTutorialCompleted(1)) {
                setTickerBoxText(108, false, -1);
                setTutorialCompleted(1);
            }
        }

        if (powerup == 32 && !getTutorialCompleted(4)) {
            setTickerBoxText(110, false, -1);
            setTutorialCompleted(4);
        }

        if (powerup == 33 && !getTutorialCompleted(2)) {
            setTickerBoxText(109, false, -1);
            setTutorialCompleted(2);
        }
    }

    public static final void resetTimer() {
        // Restarts both the host timer and the frame clock, so the next delta counts from now.
        DChocMIDlet.getInstance().resetTimer();
        smPrevTime = System.currentTimeMillis();
    }

    public static final void startQuickGame() {
        smCurrentLevel = 0;
        smQuickGameStage = 1;
        smQuickGameHighscore = 0;
        smQuickGame = true;

        resetKeys();

        smUpdateSoftKeys = true;
        reset();
    }

    public static final void startLevelSelection() {
        resetKeys();

        smUpdateSoftKeys = true;
    }

    public static boolean areaLocked(int area) {
        if (area == 0) {
            return false;
        } else {
            // Area n opens once level 6 of area n - 1 is unlocked, so area 2 checks level 16. Area
            // 0 is always open.
            return !smLevelUnlocked[getCurrentLevel(area - 1, 6)];
        }
    }

    /**
     * Returns the last unlocked level of smLevelSelectionArea
     */
    public static int getLastUnlockedLevel() {
        // Area 5 is the entry that leaves the selection (see updateLevelSelection), so it has no
        // levels and yields 0.
        if (smLevelSelectionArea < 5) {
            // Highest unlocked level in the selected area, or 0 when none is unlocked.
            for (int i = 9; i >= 0; i--) {
                if (smLevelUnlocked[getCurrentLevel(smLevelSelectionArea, i)]) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the last unlocked area level
     */
    public static int getLastUnlockedArea() {
        int area = 0;
        // Highest area whose lock is open, 0 at least.
        for (int i = 4; i >= 0; i--) {
            if (!areaLocked(i)) {
                area = i;
                break;
            }
        }
        return area;
    }

    public static final void updateLevelSelectionIcons(int t) {
        VisualEngine.smLevelSelYouAreHere.logicUpdate(t);

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    // Frame 0 shows the lock. During the unlock state the newly opened area also
                    // shows frame 0, so its animation, advanced in updateLevelSelection, plays from
                    // the start.
                    if (areaLocked(i + 1) || (smLevelSelectionState == 2 && getLastUnlockedArea() == i + 1)) {
                        VisualEngine.smMapArea02Locked.setAnimationFrame(0);
                    } else {
                        VisualEngine.smMapArea02Locked.setAnimationFrame(VisualEngine.smMapArea02Locked.getFrameCount() - 1);
                    }
                    break;
                case 1:
                    if (areaLocked(i + 1) || (smLevelSelectionState == 2 && getLastUnlockedArea() == i + 1)) {
                        VisualEngine.smMapArea03Locked.setAnimationFrame(0);
                    } else {
                        VisualEngine.smMapArea03Locked.setAnimationFrame(VisualEngine.smMapArea03Locked.getFrameCount() - 1);
                    }
                    break;
                case 2:
                    if (areaLocked(i + 1) || (smLevelSelectionState == 2 && getLastUnlockedArea() == i + 1)) {
                        VisualEngine.smMapArea04Locked.setAnimationFrame(0);
                    } else {
                        VisualEngine.smMapArea04Locked.setAnimationFrame(VisualEngine.smMapArea04Locked.getFrameCount() - 1);
                    }

                    break;
                case 3:
                    if (areaLocked(i + 1) || (smLevelSelectionState == 2 && getLastUnlockedArea() == i + 1)) {
                        VisualEngine.smMapArea05Locked.setAnimationFrame(0);
                    } else {
                        VisualEngine.smMapArea05Locked.setAnimationFrame(VisualEngine.smMapArea05Locked.getFrameCount() - 1);
                    }

                    break;
            }
        }
    }

    public static final int updateLevelSelection(int t) {

        // Returns 0 to stay, 1 to start smCurrentLevel, 2 for soft key 13 on the map and 3 when
        // the leave entry (area 5) is confirmed.
        final int LEVEL_SELECTION_STATE_AREA = 0;
        final int LEVEL_SELECTION_STATE_LEVEL = 1;
        final int LEVEL_SELECTION_STATE_AREA_UNLOCK = 2;
        final int LEVEL_SELECTION_STATE_GO_BACK = 3;
        final int LEVEL_SELECTION_STATE_WAIT_FOR_SOUND = 4;

        final int LEVEL_SELECTION_UNLOCKAREA_SCROLL_TIME = 500;

        // Shake countdown, kept at 0 or above.
        smLevelSelectionShakeTime = Math.max(smLevelSelectionShakeTime - t, 0);

        if (smUpdateSoftKeys) {
            Toolkit.removeAllSoftKeys();
            if (smLevelSelectionState == LEVEL_SELECTION_STATE_LEVEL) {
                Toolkit.setSoftKey(0, 0);
                Toolkit.setSoftKey(5, 0);
            }
            if (smLevelSelectionState == LEVEL_SELECTION_STATE_AREA) {
                Toolkit.setSoftKey(0, 0);
                Toolkit.setSoftKey(13, 0);
            }
            smUpdateSoftKeys = false;
        }

        int softKey = -1;
        if (smPressedSK != -1) {
            softKey = smPressedSK;
            resetKeys();
        }

        smTimer += t;

        // Update left-right animatic
        VisualEngine.smScrollLeftAnimations.logicUpdate(t);
        VisualEngine.smScrollRightAnimations.logicUpdate(t);

        if (VisualEngine.smScrollLeftAnimations.isFinishedAnimation())
            VisualEngine.smScrollLeftAnimations.setAnimation(0, -1, true);
        if (VisualEngine.smScrollRightAnimations.isFinishedAnimation())
            VisualEngine.smScrollRightAnimations.setAnimation(0, -1, true);

        // CHEATER
        if (smCheatsEnabled) {

            // The cheat key unlocks every level.
            if ((smKeysHold & 0x20) != 0) {

                if (smLevelSelectionArea < 5) {
                    smKeysHold &= ~0x20;

                    for (int i = 0; i < smLevelUnlocked.length; i++) {
                        smLevelUnlocked[i] = true;
                    }
                }
            }
        }

        smLevelSelectionStateTimer += t;
        smLevelSelectionMoveAnimTimer += t;

        if (smLevelSelectionState == LEVEL_SELECTION_STATE_AREA) {

            updateLevelSelectionIcons(t);

            // Left and right move between the six map entries with wrap-around, and set the level
            // cursor to the area's last unlocked level.
            if ((smKeys & 1) != 0) { // left
                VisualEngine.smScrollLeftAnimations.setAnimation(1, 1, false);
                smLevelSelectionAreaOld = smLevelSelectionArea;
                smLevelSelectionArea--;
                if (smLevelSelectionArea < 0) {
                    smLevelSelectionArea = 5;
                }
                System.out.println("Are selected:" + smLevelSelectionArea);
                smLevelSelectionLevel = getLastUnlockedLevel();
                smLevelSelectionMoveAnimTimer = 0;
                smKeys &= ~1;
            }
            if ((smKeys & 2) != 0) { // right
                VisualEngine.smScrollRightAnimations.setAnimation(1, 1, false);
                smLevelSelectionAreaOld = smLevelSelectionArea;
                smLevelSelectionArea++;
                if (smLevelSelectionArea > 5) {
                    smLevelSelectionArea = 0;
                }
                smLevelSelectionLevel = getLastUnlockedLevel();
                smLevelSelectionMoveAnimTimer = 0;
                smKeys &= ~2;
            }

            if ((smKeys & 0x10) != 0 || softKey == 0) {
                resetKeys();
                // Confirming area 5 leaves the selection; any other area opens its level page.
                if (smLevelSelectionArea >= 5) {
                    return 3;
                }
                smUpdateSoftKeys = true;
                smLevelSelectionStateTimer = 0;
                smLevelSelectionState = LEVEL_SELECTION_STATE_LEVEL;
                VisualEngine.smLevelBackground = smLevelSelectionArea;
            }

            if (softKey == 13) {
                return 2;
            }

        } else {   // we are on the level page!
            if (smLevelSelectionState == LEVEL_SELECTION_STATE_LEVEL) {

                updateLevelSelectionIcons(t);
                if ((smKeys & 1) != 0) { // left
                    VisualEngine.smScrollLeftAnimations.setAnimation(1, 1, false);
                    smLevelSelectionLevel--;
                    smKeys &= ~1;
                }
                if ((smKeys & 2) != 0) { // right
                    VisualEngine.smScrollRightAnimations.setAnimation(1, 1, false);
                    smLevelSelectionLevel++;
                    smKeys &= ~2;
                }

                if (smLevelSelectionLevel < 0) {
                    smLevelSelectionLevel = 9;
                }
                if (smLevelSelectionLevel > 9) {
                    smLevelSelectionLevel = 0;
                }

                if (softKey == 5) {
                    smLevelSelectionAreaOld = smLevelSelectionArea;
                    smLevelSelectionState = LEVEL_SELECTION_STATE_GO_BACK;
                    smLevelSelectionStateTimer = 0;
                    smUpdateSoftKeys = true;
                    resetKeys();
                }

                if ((smKeys & 0x10) != 0 || softKey == 0) {
                    int curLevel = getCurrentLevel(smLevelSelectionArea, smLevelSelectionLevel);
                    // An unlocked level plays the pressed animation first, in the wait state. A
                    // locked one shakes for 256 ms.
                    if (smLevelUnlocked[curLevel]) {
                        smCurrentLevel = curLevel;
                        smLevelSelectionState = LEVEL_SELECTION_STATE_WAIT_FOR_SOUND;
                        VisualEngine.smLevelSelPressed.setAnimationFrame(0);
                        resetKeys();
                    } else {
                        // locked level: shake it
                        smLevelSelectionShakeTime = 16 << 4;
                        smLevelSelectionShakeId = smLevelSelectionLevel;
                    }
                    smKeys &= ~0x10;
                }

            }
        }


        // The level starts only after the pressed animation has finished.
        if (smLevelSelectionState == LEVEL_SELECTION_STATE_WAIT_FOR_SOUND) {
            // Wait for the pressed animation to finish
            updateLevelSelectionIcons(t);
            VisualEngine.smLevelSelPressed.logicUpdate(t);
            if (VisualEngine.smLevelSelPressed.isFinishedAnimation()) {
                // Start the selected level
                smLevelSelectionState = LEVEL_SELECTION_STATE_LEVEL;
                resetKeys();
                return 1;
            }
        }

        /**
         * If a player presses the back button in level selection he will be
         * brought back to map first :)
         */
        if (smLevelSelectionState == LEVEL_SELECTION_STATE_GO_BACK) {
            updateLevelSelectionIcons(t);
            // Going back returns to the map after 500 ms.
            if (smLevelSelectionStateTimer > LEVEL_SELECTION_UNLOCKAREA_SCROLL_TIME) {
                smUpdateSoftKeys = true;
                smLevelSelectionState = LEVEL_SELECTION_STATE_AREA;
                smLevelSelectionStateTimer = 0;
                resetKeys();
            }
        }

        if (smLevelSelectionState == LEVEL_SELECTION_STATE_AREA_UNLOCK) {
            // Unlock sequence: the icons hold for 500 ms, then the newest area's unlock animation
            // plays until 2000 ms, and then the level page opens.
            if (smLevelSelectionStateTimer > 2000) {
                smLevelSelectionState = LEVEL_SELECTION_STATE_LEVEL;
                smLevelSelectionStateTimer = 0;

                smUpdateSoftKeys = true;
                resetKeys();
            } else if (smLevelSelectionStateTimer > LEVEL_SELECTION_UNLOCKAREA_SCROLL_TIME) {
                switch (getLastUnlockedArea()) {
                    case 1:
                        VisualEngine.smMapArea02Locked.logicUpdate(t);
                        break;
                    case 2:
                        VisualEngine.smMapArea03Locked.logicUpdate(t);
                        break;
                    case 3:
                        VisualEngine.smMapArea04Locked.logicUpdate(t);
                        break;
                    case 4:
                        VisualEngine.smMapArea05Locked.logicUpdate(t);
                        break;
                }
            } else {
                updateLevelSelectionIcons(t);

            }

        }

        return 0;
    }

    public static final void drawLevelSelection(Graphics g) {
        VisualEngine.drawLevelSelection(g);
    }

    public static int getStickyPowerupAngle() {
        // Angle of the surface normal from atan2, plus a sway of up to 256 that moves with the
        // time spent stuck, so the jump direction wobbles around the normal.
        int timer = ((smPlayerStateTimer >> 2) + 1);
        return (Util.atan2(smPowerupData3, smPowerupData2) * 1024 >> 16) + (Util.getSin(timer) * 1024 / 4 >> 12);
    }

    public static void updateWater(int t) {
        // A water pause counts down, and when it ends the valves are reset.
        if (smWaterStoppedTimer >= 1) {
            smWaterStoppedTimer -= t;

            if (smWaterStoppedTimer <= 0) {
                ObjectManager.setValvesLifeTimeZero();
                smWaterStoppedTimer = 0;
            }
        }
        Math.max(smWaterStoppedTimer - t, 0);
        // The water rises once started and not paused, and always in shark levels. Being below the
        // line (y grows downward) is lethal.
        if ((smWaterStoppedTimer == 0 && smWaterTimer >= 1) || smLevelHasShark) {

            smWaterTimer += t;

            int waterHeight = getWaterHeight();
            if (smPlayerY >> 8 > waterHeight) {
                //get hurt!
                ParticleSystem.startWaterSplashFx(smPlayerX >> 8, waterHeight + 12);
                playerHitLethalBlock();
            }
        }
    }

    public static final int getWaterHeight() {
        // Shark levels put the line at 80 % of the height, minus a raise. The raise is a third of
        // the height up to 25 s, falls to nothing by 45 s, is zero until 70 s, then rises and
        // falls on a sine until 100 s. For 640 px the line starts at 512 - 213 = 299.
        if (smLevelHasShark) {
            int sharkHeight = 0;
            if (smSharkTimer <= 25000) {
                sharkHeight = (smLevelHeight / 3);
            } else if (smSharkTimer > 25000 && smSharkTimer < 45000) {
                sharkHeight = (smLevelHeight / 3) - ((smSharkTimer - 25000) * (smLevelHeight / 3)) / 20000;
            } else if (smSharkTimer > 70000 && smSharkTimer < 100000) {
                sharkHeight = (smLevelHeight / 3) * Util.getSin(1024 * (smSharkTimer - 70000) / 30000 >> 1) >> 12;
            }
            return smLevelHeight - 20 * smLevelHeight / 100 - sharkHeight;
        }

        if (smWaterTimer >= 1) {
            // The rise is split into 1 % steps of smWaterTimerGoal and interpolated within a step.
            // Quick game rises linearly; normal levels use the square of the percentage, so the
            // rise starts slowly. With H 640, goal 14000 and 7000 ms: 50 %, 640 - 640 * 2500 /
            // 10000 = 480.
            int timePerc = (smWaterTimer * 100) / smWaterTimerGoal;
            int timePercLo;
            int timePercHi;

            int waterLo;
            int waterHi;
            if (smQuickGame) {
                timePercLo = timePerc;
                timePercHi = timePerc + 1;

                waterLo = smLevelHeight - (smLevelHeight * (timePercLo)) / 100;
                waterHi = smLevelHeight - (smLevelHeight * (timePercHi)) / 100;
            } else {
                timePercLo = timePerc * timePerc;                       //gives more
                timePercHi = (timePerc + 1) * (timePerc + 1); // variation

                waterLo = smLevelHeight - (smLevelHeight * (timePercLo)) / 10000;
                waterHi = smLevelHeight - (smLevelHeight * (timePercHi)) / 10000;
            }

            timePercLo = (timePerc * smWaterTimerGoal) / 100;
            timePercHi = ((timePerc + 1) * smWaterTimerGoal) / 100;

            if (smWaterTimer <= timePercLo) {
                return waterLo;
            } else if (smWaterTimer >= timePercHi) {
                return waterHi;
            } else {
                return (waterLo + ((waterHi - waterLo) * (smWaterTimer - timePercLo) / (timePercHi - timePercLo)));
            }
        } else {
            // Without started water the line is the level bottom.
            return smLevelHeight;
        }
    }

    public static final void resetShark() {
        // Counted in ticks, not ms: the first move lasts (1000 + getRandom(1000)) / 33 updates.
        // The teeth loop ORs all ten bits back on.
        smSharkState = 0;
        smSharkStateTimer = 15;
        smSharkTimer = 0;
        smSharkStateGoalTime = (1000 + Util.getRandom(1000)) / 33;
        smSharkMovingLeft = true;
        smStoredSharkTime = 0;
        smSharkStateHpLeft = 10;
        for (int i = 0; i < 10; i++)
            smSharkTeethsLeft |= 1 << i;
    }

    public static final void updateShark(GameObject shark) {
        final int SHARK_STATE_MOVE = 0;
        final int SHARK_STATE_RISE_FOR_JUMP = 1;
        final int SHARK_STATE_JUMP = 2;
        final int SHARK_STATE_EAT_MAIN = 3;
        final int SHARK_STATE_MOVE_ONCE = 5;

        final int SHARK_MOVE_SPEED = 2;
        final int SHARK_JUMP_HEIGHT = 120;
        final int SHARK_STATE_PREPARE_FOR_JUMP_TIME = 7;
        final int SHARK_JUMP_INTERVAL_MIN = 9000;
        final int SHARK_JUMP_INTERVAL_MAX = 12000;

        // Each call is one 33 ms tick. The y is reset to the water line plus one radius every
        // tick, and the jump arc subtracts from that.
        smSharkTimer += 33;
        smSharkStateTimer++;
        smSharkSwallowedPegTimer++;

        shark.mOldPosX = shark.mPosX;
        shark.mOldPosY = shark.mPosY;

        int waterHeight = getWaterHeight();
        shark.mPosY = (waterHeight + shark.mRadius) << 8;

        switch (smSharkState) {
            case SHARK_STATE_MOVE:
                // Swims 2 px per tick. At the edges (32 px and width - 64) it is clamped, saves
                // its remaining move ticks and spends 22 ticks in the move-once state before
                // turning around.
                shark.mPosX += (smSharkMovingLeft ? -SHARK_MOVE_SPEED : SHARK_MOVE_SPEED) << 8;

                // keep the shark inside the level bounds and turn around
                if (shark.mPosX >> 8 < 32 || shark.mPosX >> 8 > smLevelWidth - 64) {
                    shark.mPosX = Math.min(shark.mPosX >> 8, smLevelWidth - 64);
                    shark.mPosX = Math.max(shark.mPosX, 32);
                    shark.mPosX = shark.mPosX << 8;
                    smStoredSharkTime = smSharkStateGoalTime - smSharkStateTimer;
                    smSharkStateTimer = 0;
                    smSharkState = SHARK_STATE_MOVE_ONCE;
                    smSharkStateGoalTime = 22;
                    break;
                }

                // When the move time runs out, three splashes 20 px apart start a 7-tick rise,
                // followed by the jump.
                if (smSharkStateTimer > smSharkStateGoalTime) {
                    smSharkStateTimer = 0;
                    smSharkState = SHARK_STATE_RISE_FOR_JUMP;
                    smSharkStateGoalTime = SHARK_STATE_PREPARE_FOR_JUMP_TIME;

                    for (int i = 0; i < 3; i++) {
                        int xOffset = (i - 1) * 20;
                        ParticleSystem.startWaterSplashFx((shark.mPosX >> 8) + xOffset, waterHeight);
                    }
                }
                break;
            case SHARK_STATE_RISE_FOR_JUMP:
                if (smSharkStateTimer > smSharkStateGoalTime) {
                    smSharkStateTimer = 0;
                    smSharkState = SHARK_STATE_JUMP;
                    smSharkStateGoalTime = (SHARK_JUMP_INTERVAL_MIN
                            + Util.getRandom(SHARK_JUMP_INTERVAL_MAX - SHARK_JUMP_INTERVAL_MIN))
                            / 33;
                }
                break;
            case SHARK_STATE_EAT_MAIN:
                // Eating adds 2 extra ticks per call, so the rest of the arc runs three times as
                // fast. There is no break, so eating shares the jump code.
                smSharkStateTimer += 2;
            case SHARK_STATE_JUMP:
                // The sine argument goes from 0 to 512 across the state's goal ticks. The jump
                // goal set in RISE_FOR_JUMP is 9000 to 12000 ms divided by 33, roughly 272 to 363
                // calls.
                shark.mPosY -= Util.getSin((512 * smSharkStateTimer) / smSharkStateGoalTime) * SHARK_JUMP_HEIGHT
                        >> 4;
                // After the arc the shark swims again for (2000 + getRandom(6000)) / 33 ticks.
                if (smSharkStateTimer > smSharkStateGoalTime) {
                    smSharkSwallowedPeg = null;
                    smSharkSwallowedPegTimer = 0;
                    smSharkState = SHARK_STATE_MOVE;
                    smSharkStateTimer = 0;
                    smSharkStateGoalTime = (2000 + Util.getRandom(6000)) / 33;
                }

                if (smSharkSwallowedPeg != null && smSharkSwallowedPeg.getBoolean(32)) {
                    smSharkSwallowedPeg.mPosY += 1320;
                }

                if (smSharkState == SHARK_STATE_JUMP) {
                    // Only a jumping shark catches falling pegs. A catch switches to eating and
                    // removes two random teeth that are still present.
                    GameObject peg = ObjectManager.collideObjectWithFallingPegs(shark, false);

                    if (peg != null) {
                        // falling peg hit, so eat it!
                        smSharkSwallowedPeg = peg;
                        smSharkState = SHARK_STATE_EAT_MAIN;
                        int k = 0;
                        for (int j = 0; j < 2; j++) {
                            k = Util.getRandom() % 10;
                            if ((smSharkTeethsLeft & (1 << k)) != 0) {
                                smSharkTeethsLeft &= ~(1 << k);
                                ParticleSystem.startSharkTeethFx(VisualEngine.getSharkTeethX(k),
                                        VisualEngine.getSharkTeethY(k), k);
                                VisualEngine.startCameraShake(500);
                                vibrate(250);
                            } else {
                                j--;
                                continue;
                            }

                        }
                    }
                }
                break;
            case SHARK_STATE_MOVE_ONCE:
                shark.mPosY += shark.mRadius;
                if (smSharkStateTimer > smSharkStateGoalTime) {
                    smSharkMovingLeft = !smSharkMovingLeft;
                    smSharkStateGoalTime = smStoredSharkTime;
                    smSharkStateTimer = 0;
                    smSharkState = SHARK_STATE_MOVE;
                }
                break;
        }
    }

    /**
     * Resets everything for the gorilla.
     */
    public static final void resetGorilla() {
        smGorillaMoveTimer = 0;
        smGorillaIdleTimer = -5000;
        smGorillaMovingLeft = true;
        smGorillaSeenPlayer = false;
    }

    public static final void updateGorilla(GameObject gorilla) {
        // Each call is one 33 ms tick. The idle timer counts down, and above 0 the gorilla stands
        // still.
        smGorillaIdleTimer -= 33;

        if (smGorillaIdleTimer > 0) {
            //click-clack wait!
        } else {
            smGorillaMoveTimer += 33;
            if (smGorillaMoveTimer >= (smGorillaMoveLeftRightTime << 1)) {
                smGorillaMoveTimer = 0;
            }
            // The first leg runs from end to start and the second, with smGorillaMovingLeft true,
            // from start to end, both linear in time.
            smGorillaMovingLeft = smGorillaMoveTimer >= smGorillaMoveLeftRightTime;

            int localTimer = smGorillaMoveTimer % (smGorillaMoveLeftRightTime);

            if (smGorillaMovingLeft) {
                gorilla.mPosX = (smGorillaStartX + (smGorillaEndX - smGorillaStartX) * localTimer / smGorillaMoveLeftRightTime) << 8;
                gorilla.mPosY = (smGorillaStartY + (smGorillaEndY - smGorillaStartY) * localTimer / smGorillaMoveLeftRightTime) << 8;
            } else {
                gorilla.mPosX = (smGorillaEndX - (smGorillaEndX - smGorillaStartX) * localTimer / smGorillaMoveLeftRightTime) << 8;
                gorilla.mPosY = (smGorillaEndY - (smGorillaEndY - smGorillaStartY) * localTimer / smGorillaMoveLeftRightTime) << 8;
            }

            //check player distance
            if (smGorillaIdleTimer <= -5000) {
                // Only after at least 5 s of walking since the last stop (idle at -5000 or below)
                // can it spot a player within 130 px, which stops it for 2000 ms.
                int distance =
                        Util.sqrtApproximate(((smPlayerX - gorilla.mPosX) >> 8), ((smPlayerY - gorilla.mPosY) >> 8));
                if (distance < 130) {
                    smGorillaIdleTimer = 2000;
                    smGorillaSeenPlayer = true;
                }
            }
        }
    }


    /**
     * 0..4096
     */
    public static final int getHippoTimeNow() {
        // Scales the hippo timer so 75000 ms maps to 4096, which makes 37500 give 2048.
        return (smHippoTimer << 12) / 75000;
    }

    /**
     * 0..4096
     */
    public static final int getHippoTimer(int x) {
        if (x <= smHippoStartX) return 0;
        if (x >= smHippoEndX) return 4095;

        // Clamped to 0 and 4095 outside the path; inside it is 4096 * offset / path length.
        return (4096 * (x - smHippoStartX)) / (smHippoEndX - smHippoStartX);
    }

    /**
     * Maps a hippo timer (0..4096) to an x position.
     */
    public static final int getHippoX(int hippoTimer) {
        // Inverse of getHippoTimer: a timer of 2048 gives the midpoint.
        return smHippoStartX + (((smHippoEndX - smHippoStartX) * hippoTimer) >> 12);
    }


    public static final int getHippoY(int time, int partialX) {
        // Linear y along the path plus a bob of up to 32 px from the sine of the x pixel.
        return smHippoStartY + (((smHippoEndY - smHippoStartY) * time) >> 12) + (
                Util.getSin(partialX) >> 7
        );
    }

    public static final void resetHippo() {
        if (smHippoObject != null) {
            // Puts the hippo back at its start and clears flag 8 on its pegs.
            smHippoTimer = -1;
            for (int i = 0; i < 4; ++i) {
                if (smHippoPegs[i] != null) {
                    smHippoPegs[i].setBoolean(
                            8, false
                    );
                }
            }
            updateHippo(smHippoObject);
        }
    }

    public static final void updateHippo(GameObject obj) {
        // The hippo moves only once a peg has been grabbed; until then the timer stays -1.
        if (smHippoTimer != -1) {
            smHippoTimer += 33;
        }
        int time = getHippoTimeNow();
        int partialX = 0, currentX;
        int partialY = 0;

        currentX = getHippoX(time);
        partialX += (currentX << 8);
        partialY += ((getHippoY(time, currentX)) << 8);

        obj.mPosX = partialX;
        obj.mPosY = partialY;

        // The pegs circle around the hippo, evenly spaced
        for (int i = 0; i < 4; ++i) {
            // Pegs turn one angle unit per 8 ms, 256 units apart, 60 px out: cos * 60 >> 4 in
            // 24.8.
            smHippoPegs[i].mPosX = obj.mPosX + ((Util.getCos(
                    (smHippoTimer >> 3)
                            + (1024 * i / 4)
            ) * 60) >> 4);
            smHippoPegs[i].mPosY = obj.mPosY + ((Util.getSin(
                    (smHippoTimer >> 3)
                            + (1024 * i / 4)
            ) * 60) >> 4);
        }
    }


    public static final void saveGame() {
        // Nothing is written while cheats are on.
        if (smCheatsEnabled) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            // The field order must match loadGame exactly, since the record has no tags; adding a
            // field means changing both.
            out.writeInt(smFruitsStored);
            out.writeInt(smLevelSelectionArea);
            out.writeInt(smLevelSelectionLevel);
            out.writeByte(smPowerupStored);
            out.writeByte(smPowerupOpened);

            out.writeBoolean(smIntroShown);
            out.writeBoolean(smOutroShown);
            out.writeBoolean(smWardrobeIntroShown);

            for (int i = 0; i < 5; ++i) {
                out.writeInt(smQuickGameRecordTable[i]);
            }
            for (int i = 0; i < smLevelRanks.length; ++i) {
                out.writeByte(smLevelRanks[i]);
            }
            for (int i = 0; i < smLevelUnlocked.length; ++i) {
                out.writeBoolean(smLevelUnlocked[i]);
            }
            for (int i = 0; i < smAchievementStatistics.length; ++i) {
                out.writeInt(smAchievementStatistics[i]);
            }
            out.writeInt(smAchievementObjectTypes);
            out.writeInt(smTutorialsCompleted);

            for (int i = 0; i < smLevelCompleteWithCrown.length; ++i) {
                out.writeBoolean(smLevelCompleteWithCrown[i]);
            }

            out.close();
        } catch (IOException e) {
        }
        // The bytes are stored under the record name ApeRS.
        Toolkit.writeRecord(
                "ApeRS",
                baos.toByteArray(),
                0
        );
    }

    public static final void loadGame() {
        byte[] buffer = Toolkit.readRecord("ApeRS");
        if (buffer != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream in = new DataInputStream(bais);
                smFruitsStored = in.readInt();
                smLevelSelectionArea = in.readInt();
                smLevelSelectionLevel = in.readInt();
                smPowerupStored = in.readByte();
                smPowerupOpened = in.readByte();
                // Bit 0 of the unlocked hats is always set, so the first powerup stays available.
                smPowerupOpened
                        |= 1;

                smIntroShown = in.readBoolean();
                smOutroShown = in.readBoolean();
                smWardrobeIntroShown = in.readBoolean();

                for (int i = 0; i < 5; ++i) {
                    smQuickGameRecordTable[i] = in.readInt();
                }
                for (int i = 0; i < smLevelRanks.length; ++i) {
                    smLevelRanks[i] = in.readByte();
                }
                for (int i = 0; i < smLevelUnlocked.length; ++i) {
                    smLevelUnlocked[i] = in.readBoolean();
                }
                for (int i = 0; i < smAchievementStatistics.length; ++i) {
                    smAchievementStatistics[i] = in.readInt();
                }
                smAchievementObjectTypes = in.readInt();
                smTutorialsCompleted = in.readInt();

                for (int i = 0; i < smLevelCompleteWithCrown.length; ++i) {
                    smLevelCompleteWithCrown[i] = in.readBoolean();
                }
            } catch (IOException e) {
            }
        } else {
            // Without a record, defaults are set and written.
            resetRecords();
            saveGame();
        }

    }

    public static final void resetRecords() {
        smLevelSelectionArea = 0;
        smLevelSelectionLevel = 0;
        smFruitsStored = 0;
        smPowerupStored = POWERUP_TYPE_NONE;
        smPowerupOpened = 0;
        smIntroShown = false;
        smOutroShown = false;
        smWardrobeIntroShown = false;

        for (int i = 0; i < 5; ++i) {
            smQuickGameRecordTable[i] = 0;
        }
        for (int i = 0; i < smLevelRanks.length; ++i) {
            smLevelRanks[i] = 0;
        }
        for (int i = 0; i < smLevelUnlocked.length; ++i) {
            smLevelUnlocked[i] = false;
        }
        // Level 0 is the only open level on a fresh record.
        smLevelUnlocked[0] = true;
        for (int i = 0; i < smAchievementStatistics.length; ++i) {
            smAchievementStatistics[i] = 0;
        }
        smAchievementObjectTypes = 0;
        smTutorialsCompleted = 0;
        for (int i = 0; i < smLevelCompleteWithCrown.length; ++i) {
            smLevelCompleteWithCrown[i] = false;
        }

        saveGame();
    }

    public static final void resetPandas() {
        smPandaCount = 0;
    }

    public static final void updatePandas() {
        if (smPandaCount <= 0) {
            return;
        }

        // Each panda follows the one before it; the first one follows the player
        int playerTargetX = smPlayerX >> 8;
        int playerTargetY = smPlayerY >> 8;
        for (int i = 0; i < smPandaCount; ++i) {
            final int dataOffset = i * 4;
            int pandaX, pandaY;
            pandaX = smPandaData[dataOffset + 0];
            pandaY = smPandaData[dataOffset + 1];
            int targetX = pandaX >> 8;
            int targetY = pandaY >> 8;
            int difX = playerTargetX - targetX;
            int difY = playerTargetY - targetY;

            smPandaData[dataOffset + 2] -= (difX << 4);
            smPandaData[dataOffset + 3] -= (difY << 4);

            smPandaData[dataOffset + 0] += ((smPandaData[dataOffset + 0] - smPandaData[dataOffset + 2]) * 75) >> 7;
            smPandaData[dataOffset + 1] += ((smPandaData[dataOffset + 1] - smPandaData[dataOffset + 3]) * 75) >> 7;
            smPandaData[dataOffset + 2] = pandaX;
            smPandaData[dataOffset + 3] = pandaY;
            playerTargetX = (smPandaData[dataOffset + 0]) >> 8;
            playerTargetY = (smPandaData[dataOffset + 1]) >> 8;
        }
    }

    public static final void loadLevelSelection(int type) {
        // Types 0..7 load level selection sprites; higher ones load shop sprites numbered from 0.
        if (type >= 0 && type <= 7) {
            VisualEngine.loadLevelSelectionSprites(type);
        } else {
            VisualEngine.loadShopSprites(type - 8);
        }
        smUpdateSoftKeys = true;
    }

    public static final int getCurrentLevel(int area, int level) {
        // Area 3, level 4 gives 34.
        return area * 10 + level;
    }

    public final static int getTimeForBanana() {
        // 1500 ms per banana in quick game.
        return 1000 + 500;
    }

    /**
     * The body is empty, so every vibrate call has no effect.
     */
    public static final void vibrate(int time) {
    }

    private static final int getNextPendingAchievement(int current) {
        int achv;
        // Next set bit after current in the 20-bit pending mask. Passing -1 starts at 0, and -1 is
        // returned when none is left.
        for (achv = (current + 1); achv < 20; ++achv) {
            if ((smAchievementsPending & (1 << achv)) != 0) {
                return achv;
            }
        }
        return -1;
    }

    private static final void updateAchievementTexts() {
        // Restarts the page animation and rebuilds the text box in its short post-game form.
        smAchievementAnimTimer = 250;
        updateAchievementsScreenItems(smPostGameVisibleAchievement, false);
    }

    private static final void updateAchievement(int time) {
        if (smAchievementIconVisibleTimer > 0) {
            smAchievementIconVisibleTimer -= time;
        }
    }

    private static void addObjectTypeToAchievements(int objectType) {
        smAchievementObjectTypes |= objectType;
        // All four kinds (1, 2, 4 and 8) together count achievement 19. The mask is saved, so the
        // kinds can be met across several sessions.
        if ((smAchievementObjectTypes & 1) != 0 && (smAchievementObjectTypes & 2) != 0 && (smAchievementObjectTypes & 4) != 0 && (smAchievementObjectTypes & 8) != 0) {
            addAchievement(
                    19, 1
            );
        }
    }

    public static final void addAchievement(int stat, int add) {
        // Counts only while below the goal, and the unlock fires on the call that crosses it, for
        // example stat 11 going from 2999 to 3000. Every unlock sets its pending bit, and most
        // also show the icon for 2500 ms.
        if (ACHIEVEMENT_GOAL_COUNTS[stat] > 0 && smAchievementStatistics[stat] < ACHIEVEMENT_GOAL_COUNTS[stat]) {
            smAchievementStatistics[stat] += add;
            if (smAchievementStatistics[stat] >= ACHIEVEMENT_GOAL_COUNTS[stat]
                    && smAchievementStatistics[stat] - add < ACHIEVEMENT_GOAL_COUNTS[stat]
                    ) {
                // These achievements show no unlock icon right away
                boolean triggerImmediately = stat != 8
                        && stat != 6
                        && stat != 5
                        && stat != 7
                        && stat != 15
                        && stat != 16
                        && stat != 17
                        && stat != 18
                ;
                if (triggerImmediately) {
                    smAchievementIconVisibleTimer = 2500;
                    smUnlockedAchievementName = Toolkit.getText(ACHIEVEMENT_TEXT_IDS[stat]);
                }
                smAchievementsPending |= (1 << stat);
            }
        }
    }

    public static final int updateAchievementsScreen(int time) {
        // Returns 3 when back (soft key 5) is pressed and 0 otherwise; left and right page through
        // the 20 achievements.
        if (smUpdateSoftKeys) {
            Toolkit.removeAllSoftKeys();
            smCurrentAchievement = 0;
            Toolkit.setSoftKey(
                    5,
                    0
            );
            resetKeys();
            smUpdateSoftKeys = false;
        }

        smAchievementTravelTime = Math.max(
                0,
                smAchievementTravelTime - time
        );

        if (smAchievementTitleTicker != null) {
            smAchievementTitleTicker.updateTickerBox(time);
        }

        if (smPressedSK != -1) {
            smLastSoftkeySK = smPressedSK;
            resetKeys();
            if (smLastSoftkeySK == 5) {
                return 3;
            }
        }
        MenuObject.smScrollLeftAnimations.logicUpdate(time);
        if (MenuObject.smScrollLeftAnimations.isFinishedAnimation()) {
            MenuObject.smScrollLeftAnimations.setAnimation(
                    0, -1, true
            );
        }
        MenuObject.smScrollRightAnimations.logicUpdate(time);
        if (MenuObject.smScrollRightAnimations.isFinishedAnimation()) {
            MenuObject.smScrollRightAnimations.setAnimation(
                    0, -1, true
            );
        }

        smStateTime += time;

        smTextBox.logicUpdate(time);

        if ((smKeys & 1) != 0) {
            travelAchievementsScreen(true);
            smKeys &= ~1;
        }
        if ((smKeys & 2) != 0) {
            travelAchievementsScreen(false);
            smKeys &= ~2;
        }
        return 0;
    }

    public static final void drawAchievementsScreen(Graphics g) {

        // Page-change shake of up to 4 px, from the sine of the remaining travel time.
        int shiftX = Util.getSin((smAchievementTravelTime * 1024) >> 8) * 4 >> 12;
        int bottomHeight = VisualEngine.smAchievementMenuBottomLeft.getHeight();
        int extraOffset = (VisualEngine.smScreenHeight >> 1) - bottomHeight;
        int frameWidth = smTextboxWidth;
        int frameHeight = smTextboxHeight;
        int x = (VisualEngine.smScreenWidth - frameWidth) / 2 + shiftX;
        int y = extraOffset - frameHeight / 2;

        VisualEngine.drawTextBoxBackground(
                g,
                (VisualEngine.smScreenWidth >> 1) + shiftX, y + (frameHeight >> 1),
                smTextboxWidth, frameHeight,
                VisualEngine.smAchievementTextBox,
                12580351
        );

        x = (VisualEngine.smScreenWidth - smTextboxWidth) / 2;
        smTextBox.doDraw(g, x + shiftX, y);

        int areaStart = (VisualEngine.smScreenHeight >> 1) + (smTextboxHeight >> 1);
        int areaEnd = VisualEngine.smScreenHeight
                - Toolkit.getSoftKeyAreaHeight();


        // Draw achievement icons
        int topHeight = smTextImageFont.getHeight();
        int middleHeight = (areaEnd - areaStart) >> 1;

        final int iconY = areaStart + middleHeight - (topHeight >> 1);

        int iconX = (VisualEngine.smScreenWidth - smTextboxWidth) / 2 + shiftX;
        x = (VisualEngine.smScreenWidth >> 1) + shiftX - (smTextboxWidth >> 1);

        int width = smTextboxWidth;
        int orgWidth = VisualEngine.smAchievementMenuBottomCenter.getWidth();
        // Tile the bottom bar across the box width, then draw the end caps.
        for (int i = 0; i < width; i += orgWidth) {
            VisualEngine.smAchievementMenuBottomCenter.draw(g, x + i, iconY + (topHeight >> 1));
        }

        VisualEngine.smAchievementMenuBottomLeft.draw(g, x, iconY + (topHeight >> 1));
        VisualEngine.smAchievementMenuBottomRight.draw(g, x + width, iconY + (topHeight >> 1));

        int scrollHalfWidth = MenuObject.smScrollLeftAnimations.getWidth() >> 1;
        int middleLevelsH = VisualEngine.smScreenHeight >> 1;
        int middleLevelsW = VisualEngine.smScreenWidth;

        if (smCurrentAchievement > 0) {
            MenuObject.smScrollLeftAnimations.draw(g, scrollHalfWidth, middleLevelsH);
        }
        if (smCurrentAchievement < 20 - 1) {
            MenuObject.smScrollRightAnimations.draw(g, middleLevelsW - scrollHalfWidth, middleLevelsH);
        }

        int dotSepX = VisualEngine.smAchievementItemDots.getWidth();


        // Centre the row of 20 dots, each dotSepX wide.
        iconX = (VisualEngine.smScreenWidth >> 1) - (dotSepX * 20 >> 1) + shiftX + (dotSepX >> 1);

        int dotY = iconY + (topHeight >> 1);
        // One dot per achievement: frame 1 when reached and 0 otherwise, with frame 2 drawn over
        // the current one.
        for (int i = 0; i < 20; ++i) {
            if (smAchievementStatistics[i] >= ACHIEVEMENT_GOAL_COUNTS[i]) {
                VisualEngine.smAchievementItemDots.setAnimationFrame(1);
            } else {
                VisualEngine.smAchievementItemDots.setAnimationFrame(0);
            }
            VisualEngine.smAchievementItemDots.draw(g, iconX, dotY);
            if (i == smCurrentAchievement) {
                VisualEngine.smAchievementItemDots.setAnimationFrame(2);
                VisualEngine.smAchievementItemDots.draw(g, iconX, dotY);
            }
            iconX += dotSepX;
        }
    }

    public static final void loadAchievementScreen(int state) {
        switch (state) {
            case 0: {
                // Fetches every achievement text once, so paging does not fetch them again.
                smAchievementTitleTicker = new Ticker();
                smAchievementTexts = new String[ACHIEVEMENT_TEXT_IDS.length];
                for (int i = 0; i < ACHIEVEMENT_TEXT_IDS.length; ++i) {
                    smAchievementTexts[i] = Toolkit.getText(ACHIEVEMENT_TEXT_IDS[i]);
                }
                smAchievementTitleTicker.initTicker();
                smAchievementTitleTicker.setBoundOffset(0);
                smAchievementTitleTicker.setTickerText("");
                VisualEngine.loadAchievementSprites();
                smCurrentAchievement = 0;
                updateAchievementsScreenItems(smCurrentAchievement, true);
            }
            break;
        }
    }

 public static final void updateAchievementsScreenItems(int achievement, boolean full) {
  smTextBox = new MenuObject();
  smTextBox.setScreen(1, 10, 3);
  smTextBox.setStyle(2);

  // The full form adds a heading and an ornament; the short post-game form uses a different
  // heading.
  int itemIndex = 1;
  if (full) {
   smTextBox.setItem(itemIndex++, 1, Toolkit.getText(49), null, -1);
   smTextBox.setItemDvc(itemIndex++, 1, null, VisualEngine.smAchievementLineOrnament1, -1);
  } else {
   smTextBox.setItem(itemIndex++, 1, Toolkit.getText(51), null, -1);
  }

  String achName;
  if (smAchievementTexts == null) {
   achName = Toolkit.getText(ACHIEVEMENT_TEXT_IDS[achievement]);
  } else {
   achName = smAchievementTexts[achievement];
  }
  smTextBox.setItem(itemIndex++, 1, achName, null, -1);

  String[] toFill = {"" + ACHIEVEMENT_GOAL_COUNTS[achievement], "" + Math.min(ACHIEVEMENT_GOAL_COUNTS[achievement], smAchievementStatistics[achievement])};

  // The second half of the text ids holds the progress texts
  String achAmount;
  if (smAchievementTexts == null) {
   // Index 20 + n holds the progress text for achievement n, filled with the goal and the progress
   // capped at the goal.
   achAmount = Toolkit.getText(ACHIEVEMENT_TEXT_IDS[20 + achievement]);
  } else {
   achAmount = smAchievementTexts[20 + achievement];
  }
  String replaced = Toolkit.replaceParameters(achAmount, toFill);

  smTextBox.setItem(itemIndex++, 1, replaced, null, -1);

  smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);
  // The width leaves room for four arrow widths and is at most 80 % of the screen.
  smTextboxWidth = VisualEngine.smScreenWidth
    - (MenuObject.smScrollLeftAnimations.getWidth() << 2);
  smTextboxWidth = Math.min(smTextboxWidth, VisualEngine.smScreenWidth * 80 / 100);

  if (full) {
   smTextboxHeight = VisualEngine.smScreenHeight * 65 / 100;
  } else {
   smTextboxHeight = VisualEngine.smScreenHeight * 75 / 100;
  }
  smTextBox.setSize(smTextboxWidth, smTextboxHeight);
 }

    public static final int getAchievementLoadingStepCount() {
        return 100;
    }

    private static final void travelAchievementsScreen(boolean down) {
        // Pages wrap around 0 and 19, and a move starts a 250 ms shake and the matching arrow
        // animation.
        smCurrentAchievement += (down ? -1 : 1);
        smAchievementTravelTime = 250;
        if (smCurrentAchievement < 0) {
            smCurrentAchievement = 20 - 1;
        } else if (smCurrentAchievement >= 20) {
            smCurrentAchievement = 0;
        }
        updateAchievementsScreenItems(smCurrentAchievement, true);

        if (down) {
            MenuObject.smScrollLeftAnimations.setAnimation(
                    1, 1, true
            );
        } else {
            MenuObject.smScrollRightAnimations.setAnimation(
                    1, 1, true
            );
        }
    }


	private static final void resetRobot()
	{
		// Clears the boss flags and arm references before a level is parsed, and removes leftover
		// shots (type 69).
		smRobotHardStateTimer = 0;
		smRobotHardState = 1;
		smLevelHasHardBoss = false;
		smLevelHasEasyBoss = false;
		smHardBossPegLeft = 0;
		smRobotArmLeft = null;
		smRobotArmRight = null;
		smRobotHandState = 0;
		smRobotHandStateTimer = 0;
		smRobotHandStateGoalTime = 0;
		smRobotArmLeftWaypoint = 0;
		smRobotArmRightWaypoint = 0;
		smRobotHandIdleTimer = 2000;
		smRobotShootingTimer = 2500 + Util.getRandom( 5000 );
		smRobotShotTimes = 0;
		ObjectManager.removeObjectsByType( 69 );
	}

	private static final void restartRobot()
	{
		if( smRobotArmLeft == null || smRobotArmRight == null )
		{
			return;
		}
		smRobotHandStateTimer = 0;
		smRobotHandStateGoalTime = 0;
		// The arms go off level: the left half a screen before 0, the right half a screen past the
		// level width.
		smRobotArmLeft.mPosX = ( ( -VisualEngine.smScreenWidth ) / 2 ) << 8;
		smRobotArmRight.mPosX = ( smLevelWidth + VisualEngine.smScreenWidth / 2 ) << 8;
		smRobotShotTimes = 0;
		smRobotHandIdleTimer = 1000;
		smRobotHardStateTimer = 0;
		smRobotHardState = 1;
		ObjectManager.removeObjectsByType( 69 );
	}

	private static final void updateRobot(int delta)
	{
		// Nothing to do in levels without robot arms.
		if( smRobotArmLeft == null )
		{
			return;
		}

		if( smLevelHasHardBoss )
		{
			smRobotShootingTimer -= delta;
			smHardRobotShakeTimer -= delta;
			smRobotHardStateTimer += delta;

			// The hard boss phase 0 ends by itself after 7500 ms.
			if( smRobotHardState == 0 && smRobotHardStateTimer > 7500 )
			{
				smRobotHardStateTimer = 0;
				smRobotHardState = 1;
			}
		}

		// Hand states start advancing only once the idle time is used up.
		smRobotHandIdleTimer = Math.max( smRobotHandIdleTimer - delta, 0 );

		if( smRobotHandIdleTimer == 0 )
		{
			smRobotHandStateTimer += delta;
		}

		// A new hand state begins after 3000 plus getRandom() % 2750 ms for the hard boss, or 5700
		// plus getRandom() % 3000 otherwise. The state cycles 0..3, and the tables pick which arms
		// move.
		if( smRobotHandStateTimer >= smRobotHandStateGoalTime )
		{
			smRobotHandStateTimer = 0;

			if( smLevelHasHardBoss )
			{
				smRobotHandStateGoalTime = 3000 + Util.getRandom() % 2750;
			}
			else
			{
				smRobotHandStateGoalTime = 5700 + Util.getRandom() % 3000;
			}

			smRobotHandState++;
			if( smRobotHandState == 4 )
			{
				smRobotHandState = 0;
			}

			int startPosX = -VisualEngine.smScreenWidth / 2;
			int startPosXRight = smLevelWidth + VisualEngine.smScreenWidth / 2;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				if( smLevelHasHardBoss )
				{
					// Hard boss arms aim at the peg nearest the player, with y capped at three
					// quarters of the level. The easy boss picks the waypoint whose y is closest
					// to the player.
					GameObject peg = ObjectManager.getPegNearPoint( smPlayerX >> 8, Math.min( smLevelHeight * 3 / 4, smPlayerY >> 8 ) );

					if( peg != null )
					{
						smRobotArmLeftTargetX = peg.mPosX >> 8;
						smRobotArmLeftTargetY = peg.mPosY >> 8;
					}
				}
				else
				{
					int minDist = Integer.MAX_VALUE;
					for( int i = 0; i < smRobotWaypointsLeft.length / 2; i++ )
					{
						if( minDist > Math.abs( smRobotWaypointsLeft[i * 2 + 1] - ( smPlayerY >> 8 ) ) )
						{
							minDist = Math.abs( smRobotWaypointsLeft[i * 2 + 1] - ( smPlayerY >> 8 ) );
							smRobotArmLeftWaypoint = i;
						}
					}
					smRobotArmLeftTargetX = smRobotWaypointsLeft[smRobotArmLeftWaypoint * 2];
					smRobotArmLeftTargetY = smRobotWaypointsLeft[smRobotArmLeftWaypoint * 2 + 1];
				}
				smRobotLeftHandActionDone = false;
				// Each arm starts from its off-screen x at the height of its target.
				smRobotArmLeft.mStartPosX = startPosX;
				smRobotArmLeft.mStartPosY = smRobotArmLeftTargetY;

				smRobotArmLeft.mPosY = smRobotArmLeft.mStartPosY << 8;
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				if( smLevelHasHardBoss )
				{
					GameObject peg = ObjectManager.getPegNearPoint( smPlayerX >> 8, Math.min( smLevelHeight * 3 / 4, smPlayerY >> 8 ) );

					if( peg != null )
					{
						smRobotArmRightTargetX = peg.mPosX >> 8;
						smRobotArmRightTargetY = peg.mPosY >> 8;
					}
				}
				else
				{

					int minDist = Integer.MAX_VALUE;
					for( int i = 0; i < smRobotWaypointsRight.length / 2; i++ )
					{
						if( minDist > Math.abs( smRobotWaypointsRight[i * 2 + 1] - ( smPlayerY >> 8 ) ) )
						{
							minDist = Math.abs( smRobotWaypointsRight[i * 2 + 1] - ( smPlayerY >> 8 ) );
							smRobotArmRightWaypoint = i;
						}
					}
					smRobotArmRightTargetX = smRobotWaypointsRight[smRobotArmRightWaypoint * 2];
					smRobotArmRightTargetY = smRobotWaypointsRight[smRobotArmRightWaypoint * 2 + 1];
				}
				smRobotRightHandActionDone = false;
				smRobotArmRight.mStartPosX = startPosXRight;
				smRobotArmRight.mStartPosY = smRobotArmRightTargetY;

				smRobotArmRight.mPosY = smRobotArmRight.mStartPosY << 8;
			}
		}

		// arms slide in from the screen edges
		if( smRobotHandStateTimer < 500 )
		{
			final int dt = smRobotHandStateTimer;
			final int dur = 500;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				int centerX = Math.min( smRobotArmLeftTargetX, ( ( VisualEngine.smCameraX << 7 ) / 96 ) );
				int robotPosX = centerX - 50;
				smRobotArmLeft.mPosX = ( robotPosX + ( ( centerX - robotPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;
				smRobotArmLeft.mPosY = ( smRobotArmLeft.mStartPosY + ( Util.getSin( smTimer * 3 ) * 7 >> 12 ) ) << 8;
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				int centerX = Math.max( smRobotArmRightTargetX, ( ( VisualEngine.smCameraX + VisualEngine.smScreenWidth ) << 7 ) / 96 );
				int robotPosX = centerX + 50;
				smRobotArmRight.mPosX = ( robotPosX + ( ( centerX - robotPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;
				smRobotArmRight.mPosY = ( smRobotArmRight.mStartPosY + ( Util.getSin( smTimer * 3 ) * 7 >> 12 ) ) << 8;
			}
		}
		else
			// arms move towards their targets and hit pegs halfway
		{
			final int dt = smRobotHandStateTimer - 500;
			final int dur = smRobotHandStateGoalTime - 500;

			if( ROBOT_LEFT_HAND[smRobotHandState] )
			{
				smRobotArmLeft.mPosX = ( smRobotArmLeft.mStartPosX + ( ( smRobotArmLeftTargetX - smRobotArmLeft.mStartPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;

				if( smLevelHasHardBoss && !smRobotLeftHandActionDone && dt > ( dur / 2 ) )
				{
					smHardRobotShakeTimer = 300;
					smRobotLeftHandActionDone = true;
					GameObject peg = ObjectManager.findPeg( ( smRobotArmLeft.mPosX >> 8 ) - 30, ( smRobotArmLeft.mPosY >> 8 ) - 30, 60, 60 );

					if( peg != null && peg.getBoolean( 8192 ) && !peg.getBoolean( 16384 ) )
					{
						if( smRobotHardState == 0 )
						{
							ParticleSystem.startRobotPegFx( ( ( peg.mPosX >> 8 ) * 96 >> 7 ) - VisualEngine.smCameraX, ( ( peg.mPosY >> 8 ) * 96 >> 7 ) - VisualEngine.smCameraY );
							peg.setBoolean( 16384, true );
							smRobotHardStateTimer = 0;
							smRobotHardState = 1;
						}
					}
					else if( peg != null && peg.getBoolean( 32768 ) )
					{
						smRobotHardState = 0;
						smRobotHardStateTimer = 0;
					}

					if( ObjectManager.areAllBossPegsBroken() )
					{
						changeGameState( 1 );
					}
				}
			}

			if( ROBOT_RIGHT_HAND[smRobotHandState] )
			{
				smRobotArmRight.mPosX = ( smRobotArmRight.mStartPosX + ( ( smRobotArmRightTargetX - smRobotArmRight.mStartPosX ) * Util.getSin( ( dt * 1024 / dur ) >> 1 ) >> 12 ) ) << 8;

				if( smLevelHasHardBoss && !smRobotRightHandActionDone && dt > ( dur / 2 ) )
				{
					smHardRobotShakeTimer = 300;
					smRobotRightHandActionDone = true;
					GameObject peg = ObjectManager.findPeg( ( smRobotArmRight.mPosX >> 8 ) - 30, ( smRobotArmRight.mPosY >> 8 ) - 30, 60, 60 );

					if( peg != null && peg.getBoolean( 8192 ) && !peg.getBoolean( 16384 ) )
					{
						if( smRobotHardState == 0 )
						{
							ParticleSystem.startRobotPegFx( ( ( peg.mPosX >> 8 ) * 96 >> 7 ) - VisualEngine.smCameraX, ( ( peg.mPosY >> 8 ) * 96 >> 7 ) - VisualEngine.smCameraY );
							peg.setBoolean( 16384, true );
							smRobotHardStateTimer = 0;
							smRobotHardState = 1;
						}
					}
					else if( peg != null && peg.getBoolean( 32768 ) )
					{
						smRobotHardState = 0;
						smRobotHardStateTimer = 0;
					}

					if( ObjectManager.areAllBossPegsBroken() )
					{
						changeGameState( 1 );
					}
				}
			}
		}
	}

	public static final void robotShoots(int x, int y, int tx, int ty)
	{
		x = ( x << 7 ) / 96;
		y = ( y << 7 ) / 96;
		tx = ( tx << 7 ) / 96;
		ty = ( ty << 7 ) / 96;
		GameObject shot = ObjectManager.addObject( (byte) 69, x, y );
		if( shot != null )
		{
			shot.mCollisionType = 1;
			shot.mRadius = 16;
			shot.mStartPosX = shot.mPosX + ( tx << 8 );
			shot.mStartPosY = shot.mPosY + ( ty << 8 );
		}
	}

	// ---------------------------------------------------------------------------
	// tutorialbox
	// ---------------------------------------------------------------------------

	public static final void closeTickerbox()
	{
		if( smTickerBoxState == 0 || smTickerBoxState == 3 )
		{
			return;
		}

		smTickerTextTimer = 0;
		smTickerBoxState = 3;
		smTickerTimedClosing = false;
	}

	public static final void setTickerBoxText(int index, boolean timedClosing, int closeSpeed)
	{
		smTickerText = Toolkit.getText( index );
		smTickerTextTimer = 0;
		smTickerTimedClosing = timedClosing;
		smTickerScrollingOffset = 0;
		smTickerScrollingLeft = false;
		smTickerScrollingTimer = 100;

		if( closeSpeed == -1 )
		{
			smTickerClosingTime = 8500;
		}
		else
		{
			smTickerClosingTime = closeSpeed;
		}

		if( smTickerText != null )
		{
			smTickerBoxState = 1;
			smTickerTextLength = smTextImageFont.stringWidth( smTickerText );
		}
		else
		{
			smTickerBoxState = 0;
		}

		smTutorialTimer = 0;
	}

	public static final void updateTickerBox(int delta)
	{
		if( smTickerBoxState == 0 )
		{
			return;
		}

		smTickerTextTimer += delta;

		if( smTickerTimedClosing && smTickerTextTimer > smTickerClosingTime )
		{
			closeTickerbox();
		}

		int max = VisualEngine.smScreenWidth - smTickerTextLength - 8;

		if( smTickerTextLength - VisualEngine.smScreenWidth <= 0 )
		{
			smTickerScrollingOffset = ( VisualEngine.smScreenWidth - smTickerTextLength ) >> 1;
			smTickerScrollingOffset = Math.max( 1, smTickerScrollingOffset );
		}
		else
		{
			smTickerScrollingTimer -= delta;
			while( smTickerScrollingTimer < 0 )
			{
				smTickerScrollingOffset += ( smTickerScrollingLeft ? -1 : 1 ) * 2;

				if( smTickerScrollingOffset > 8 )
				{
					smTickerScrollingOffset = 8;
					smTickerScrollingTimer += 300;
					smTickerScrollingLeft = true;
				}
				else if( smTickerScrollingOffset < max )
				{
					smTickerScrollingOffset = max;
					smTickerScrollingTimer += 300;
					smTickerScrollingLeft = false;
				}
				smTickerScrollingTimer += 100;
			}
		}

		switch( smTickerBoxState )
		{
			case 1:
				if( smTickerTextTimer > 750 )
				{
					smTickerTextTimer = 0;
					smTickerBoxState = 2;
				}
				break;

			case 3:
				if( smTickerTextTimer > 512 )
				{
					smTickerTextTimer = 0;
					smTickerBoxState = 0;
					smTickerText = null;
					smTickerTextLength = 0;
				}
				break;
		}
	}

	// ---------------------------------------------------------------------------
	// tutorials
	// ---------------------------------------------------------------------------

	public static final void updateTickerTutorialLogic(int delta)
	{
		if( smCurrentLevel == 0 && smKeyPressTimesLevel == 0 && !smQuickGame )
		{
			if( !getTutorialCompleted( 16 ) )
			{
				setTickerBoxText( 112, false, -1 );
				setTutorialCompleted( 16 );
			}
		}

		if( smCurrentLevel == 9 && !smQuickGame )
		{
			if( !getTutorialCompleted( 4096 ) )
			{
				setTickerBoxText( 120, true, 8500 );
				setTutorialCompleted( 4096 );
			}
		}

		if( smCurrentLevel == 19 && !smQuickGame )
		{
			if( !getTutorialCompleted( 1024 ) )
			{
				setTickerBoxText( 118, true, 8500 );
				setTutorialCompleted( 1024 );
			}
		}

		if( smCurrentLevel == 29 && !smQuickGame )
		{
			if( !getTutorialCompleted( 2048 ) )
			{
				setTickerBoxText( 119, true, 8500 );
				setTutorialCompleted( 2048 );
			}
		}

		if( smCurrentLevel == 39 && !smQuickGame )
		{
			if( !getTutorialCompleted( 16384 ) )
			{
				setTickerBoxText( 122, true, 8500 );
				setTutorialCompleted( 16384 );
			}
		}

		if( smCurrentLevel == 49 && !smQuickGame )
		{
			if( !getTutorialCompleted( 8192 ) )
			{
				setTickerBoxText( 121, true, 8500 );
				setTutorialCompleted( 8192 );
			}
		}
	}

	public static final void setTutorialCompleted(int tutorial)
	{
		if( ( smTutorialsCompleted & tutorial ) == 0 )
		{
			smTutorialsCompletedThisLevel |= tutorial;
		}
		smTutorialsCompleted |= tutorial;
	}

	public static final boolean getTutorialCompleted(int tutorial)
	{
		return ( smTutorialsCompleted & tutorial ) != 0;
	}

	public static final void setWardrobeSoftkeys()
	{
		Toolkit.removeAllSoftKeys();

		if( smPowerupStored != Tuner.POWERUPS[smSelectedWardrobePowerup] )
		{
			if( ( smPowerupOpened & 1 << smSelectedWardrobePowerup ) != 0 )
			{
				Toolkit.setSoftKey( 39, 0 );
			}
			else if( Tuner.POWERUPS[smSelectedWardrobePowerup] != 37 )
			{
				Toolkit.setSoftKey( 20, 0 );
			}
		}

		Toolkit.setSoftKey( 5, 0 );
	}

	private static void resetShopScrolling()
	{
		for( int i = 0; i < VisualEngine.smShopTexts.length; i++ )
		{
			if( VisualEngine.smShopTexts[i] != null )
			{
				VisualEngine.smShopTexts[i].resetScrolling();
			}
		}
	}

    static {
        smQuickGameRecordTable = new int[5];
    }

    public static final int updateWardrobe(int aDelta) {

        VisualEngine.smShopTexts[smSelectedWardrobePowerup].logicUpdate(aDelta);
        if (smUpdateSoftKeys) {
            setWardrobeSoftkeys();
            smUpdateSoftKeys = false;
        }

        if (smPressedSK != -1) {
            int softKey = smPressedSK;
            resetKeys();

            smLastSoftkeySK = softKey;

            // OK / select soft keys act as the open key
            if (softKey == 20 || softKey == 39) {
                smKeys |= 0x10;
            }

            // Back soft key leaves the wardrobe
            if (softKey == 5) {
                smSelectedWardrobePowerup = 0;
                resetShopScrolling();
                return 4;
            }

        }


        // Instant fruits
        if (smCheatsEnabled) {
            if ((smKeysHold & 0x20) != 0) {
                smFruitsStored += 100;
                smKeysHold &= ~0x20;
            }
        }

        // Move cursor
        if ((smKeys & 1) != 0) {
            smSelectedWardrobePowerup--;
            if (smSelectedWardrobePowerup < 0) {
                smSelectedWardrobePowerup = Tuner.POWERUPS.length - 1;
            }
            smUpdateSoftKeys = true;
            smKeys &= ~1;
            VisualEngine.stopShopFlashing();
            resetShopScrolling();
            VisualEngine.smScrollLeftAnimations.setAnimation(1, 1, false);
        }
        VisualEngine.smScrollLeftAnimations.logicUpdate(aDelta);
        if ((smKeys & 2) != 0) {
            smSelectedWardrobePowerup++;
            if (smSelectedWardrobePowerup >= Tuner.POWERUPS.length) {
                smSelectedWardrobePowerup = 0;
            }
            smUpdateSoftKeys = true;
            smKeys &= ~2;
            VisualEngine.stopShopFlashing();
            resetShopScrolling();
            VisualEngine.smScrollRightAnimations.setAnimation(1, 1, false);
        }
        VisualEngine.smScrollRightAnimations.logicUpdate(aDelta);

        // Loop arrows
        if (VisualEngine.smScrollLeftAnimations.isFinishedAnimation()) {
            VisualEngine.smScrollLeftAnimations.setAnimation(0, -1, true);
        }
        if (VisualEngine.smScrollRightAnimations.isFinishedAnimation()) {
            VisualEngine.smScrollRightAnimations.setAnimation(0, -1, true);
        }


        if ((smKeys & 0x10) != 0) {
            smUpdateSoftKeys = true;
            if ((smPowerupOpened & (1 << smSelectedWardrobePowerup)) == 0) {
                // Unlock
                // Last powerup can only be bought once the outro has been shown
                if (smSelectedWardrobePowerup != Tuner.POWERUPS.length - 1
                        || smOutroShown) {
                    if (smFruitsStored >= Tuner.POWERUP_PRICES[smSelectedWardrobePowerup]) {
                        smFruitsStored -= Tuner.POWERUP_PRICES[smSelectedWardrobePowerup];
                        smPowerupOpened |= 1 << smSelectedWardrobePowerup;
                    } else {
                        // Will start flashing tokens letting user know they don't have enough
                        VisualEngine.startShopFlashing();
                    }
                }
            }
            // Use opened item immediately
            if ((smPowerupOpened & (1 << smSelectedWardrobePowerup)) != 0) {
                smPowerupStored = Tuner.POWERUPS[smSelectedWardrobePowerup];
            }
            saveGame();
            smKeys &= ~0x10;
        }

        return 0;
    }

    public final static void collectScoreObject(int aType) {

        if (aType == 28) {
            smHardBossPegLeft--;
        } else if (aType == 14) {
            smSharkStateHpLeft--;
        } else {

            smChargeMeterCount++;
            smFruitsCollected++;

            if (smQuickGame) {
                smQuickGameHighscore++;

                if (smQuickGameHighscore >= 250) {
                    addAchievement(12, 1);
                }

                if (smQuickGameHighscore >= 500) {
                    addAchievement(13, 1);
                }

                if (smQuickGameHighscore >= 1000) {
                    addAchievement(14, 1);
                }

            }

            if (smPowerupStored != POWERUP_TYPE_NONE && !smQuickGame && smChargeMeterCount >= 5) {
                smUpdateSoftKeys = true;
            }
        }

        VisualEngine.smHudShakeTimer = 512;

    }

    private final static void activateHatPowerup() {

        if (smPowerupCollected == 34) {
            ParticleSystem.startHatFx(VisualEngine.smMonkeyHeadX + VisualEngine.smCameraX, VisualEngine.smMonkeyHeadY + VisualEngine.smCameraY, 0);
        }

        smChargeMeterCount = 0;
        smUpdateSoftKeys = true;

        startPowerupEffect(smPowerupStored);

        // Hat index worn for the stored powerup
        int type = 0;
        if (smPowerupStored == 32) {
            type = 1;
        } else if (smPowerupStored == 33) {
            type = 2;
        }
        smPowerupHatWorn = type;
        ParticleSystem.startPowerupCollectedFx(smPlayerX >> 8, smPlayerY >> 8);
    }

    private final static void saveQuickGameScore(int aPoints) {
        if (aPoints > smQuickGameRecordTable[4]) {
            for (int i = 0; i < 5; i++) {
                if (aPoints > smQuickGameRecordTable[i]) {
                    for (int n = 4; n > i; n--) {
                        smQuickGameRecordTable[n] = smQuickGameRecordTable[n - 1];
                    }
                    smQuickGameRecordTable[i] = aPoints;
                    break;
                }
            }
        }
    }

    private final static void endPowerupHat() {
        if (smPowerupHatWorn > 0) {
            ParticleSystem.startHatFx(VisualEngine.smMonkeyHeadX + VisualEngine.smCameraX, VisualEngine.smMonkeyHeadY + VisualEngine.smCameraY, smPowerupHatWorn);
        }
        smPowerupHatWorn = -1;
    }

    public static final boolean isPreGameCutScene() {
        return !smQuickGame && Tuner.DATA_CUTSCENE_LEVELS[smCurrentLevel * 2] != null
                && Tuner.DATA_CUTSCENE_LEVELS[smCurrentLevel * 2].length > 0;
    }

    public static final boolean allowPowerupHatUsage() {

        return smPowerupStored != POWERUP_TYPE_NONE
                && smPowerupStored != 37
                && !smQuickGame && smChargeMeterCount >= 5;
    }

    public static void setImageFonts(ImageFont titleFont, ImageFont textFont,
            ImageFont selectionFont, ImageFont simpleFont) {
        GameEngine.smTitleBarImageFont = titleFont;
        GameEngine.smTextImageFont = textFont;
        GameEngine.smSelectionImageFont = selectionFont;
        GameEngine.smSimpleImageFont = simpleFont;
    }

    /**
     * Sets the license manager for the engine.
     */
    public void setLicenseManager(ILicenseManager licenseManager, boolean freeTrialMode,
            int timeLimit) {
        this.mLicenseManager = licenseManager;
        this.mFreeTrialMode = freeTrialMode;
        this.mDemoTimeLimit = timeLimit;
    }
}
