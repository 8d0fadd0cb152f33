/*
 * Holds every drawing resource and view setting of the game as static state, and draws each frame
 * from that state. Loader methods fill the sprite fields in stages; most stages release the
 * previous copy through freeSprite before loading again, and several read GameEngine level flags
 * that must already be set. Each logic tick, logicUpdate aims the camera at the player with a
 * velocity look-ahead, and updateCamera eases, drives or clamps it in 8-bit fixed point. doDraw
 * then reads that camera and paints background, tiles, objects, player, water, HUD and transitions
 * back to front, scaling world positions by 96/128 before subtracting the camera. init must run
 * first because it sets the screen size and the shared string buffer.
 */
import javax.microedition.lcdui.Graphics;

// Holds the shared sprite, text and camera state used for drawing, and loads the sprites
// for achievements, menus, level selection and shops.
public class VisualEngine {

    /**
     * Reused scratch buffer for composed strings. init creates it once. Every drawing method that
     * appends to it deletes the contents right after drawing, so the next user starts from an
     * empty buffer.
     */
    private static StringBuffer smStrBuffer;
    // sprite objects
    public static SpriteObject smMenuSelector;
    /**
     * Both fields start at -1, which is outside the 0..5 range of the background tables.
     */
	// files to load by level
	// background
    public static int smLevelBackground = -1;
    /**
     * loadBackgroundObjects compares this with smLevelBackground and reloads the tile sprite only
     * when they differ, so repeated staged loads of the same level keep the tiles already loaded.
     */
    public static int smLoadedLevelBackground = -1;
    private static final int BACKGROUND_SPRITES[] = {-1, -1, -1, -1, -1, -1};
    /**
     * Bottom color of the sky gradient, one per background index. drawBackground indexes it with
     * smLevelBackground, so that value must be in 0..5 before a level is drawn; menu backgrounds
     * use entry 3.
     */
    private static final int[] BACKGROUND_COLORS = {0xE1E3AF, 0xDEEA84, 0xA3E44C, 0xA3E44C, 0xFAFAFE, 0xE1E3AF};
    /**
     * Boxes that drawBreakingObjects draws after the player; doDraw skips that pass while the
     * array is null.
     */
    public static GameObject smBreakableBoxes[];
    //////////////////
    // Screen values
	// screen size
    public static int smScreenWidth;
    /**
     * Set from Toolkit by init. Every layout, clip and visibility test in this class reads these
     * two values, so they must be set before any draw call.
     */
    public static int smScreenHeight;
    private static String smGameOverText;
    private static char[][] smGameOverCharArray;
    /**
     * World x range, before the 96/128 scale, to which drawPlayer clips the shadow. When both
     * values are zero no clip is set and the whole shadow is drawn.
     */
    public static int smShadowClipXSmall;
    public static int smShadowClipXMax;
    /**
     * Shadow position in unscaled world pixels. drawPlayer scales it for drawing, and also
     * compares the y value with the water height and the player y to decide whether the shadow
     * shows.
     */
    public static int smPlayerShadowX, smPlayerShadowY;
    /////////////////
    // Loading bar
    private static SpriteObject smLoadingBarBanana;
    private static SpriteObject smLoadingBar;
    /**
     * drawLoadingScreen advances this by one on every call in sprite mode and wraps it at the
     * banana frame count, so the animation speed follows the call rate rather than elapsed time.
     */
    private static int smLoadingBarBananaFrame;
	// ui sprites
    private static SpriteObject smChargeMeterBottom;
    private static SpriteObject smChargeMeterTop;
    private static SpriteObject smChargeMeterTopUnloaded;
	// pickups and level objects
    private static SpriteObject smBananaBox;
    private static SpriteObject smBreakableBox;
    private static SpriteObject smFruitSprites;
    private static final int[] ROUND_OBSTACLE_SIZE = new int[]{8, 16, 32};
    private static SpriteObject smRoundObstacleSprites;
    private static SpriteObject smTrampolineUp;
    private static SpriteObject smTrampolineDown;
    private static SpriteObject smTrampolineRight;
    private static SpriteObject smTrampolineLeft;
    private static SpriteObject smPowerupHudIcon;
    private static SpriteObject smPowerupHudNumbers;
    private static SpriteObject smPowerupGlue;
    private static SpriteObject smPowerupBeans;
    private static SpriteObject smPowerupBeansCan;
    private static SpriteObject smPowerupAntiGrav;
    ///////////////
    // Objects
    private static SpriteObject smPowerupHeads;
    public static SpriteObject smSwitch;
    public static SpriteObject smSwitchToggle;
    public static SpriteObject smSwitchOnOffPeg;
    public static SpriteObject smPegCheckpoint;
    public static SpriteObject smMapShopItems;
    public static SpriteObject smMapShopItemsSelected;
    public static SpriteObject smMonkeyShopBoughtIcon;
    public static SpriteObject smMapShopDummyLocked;
    public static SpriteObject smMonkeyShopIcon;
    private static SpriteObject smTrackPegPlate;
    private static SpriteObject smTrackCog;
    private static SpriteObject smFanParticle;
    private static SpriteObject smFanLeaf;
    private static SpriteObject smFanLeafEnd;
    private static SpriteObject smBabyPanda;
    private static SpriteObject smBabyPandaCollected;
    private static SpriteObject smQuickgameTimeBar;
    private static SpriteObject smGlueSprite;
    private static SpriteObject smWaterEdge;
    private static SpriteObject smRopeEnds;
	// common objects
    private static SpriteObject smValve;
    private static SpriteObject smValveTimer;
    private static SpriteObject smValveFlow;
    private static SpriteObject smValveWheel;
	// level border
    private static SpriteObject smBorderTiles;
    /**
     * Solid fill that drawLevelEdges paints over every strip outside the level before it tiles the
     * border sprites on top.
     */
    private static int smBorderColor = 0x715426;
    public static SpriteObject smTutorialArrow;
    public static SpriteObject smTutorialPressKey;
    public static SpriteObject smHudNumbers;
    public static SpriteObject smHudNumbersRed;
    /**
     * Milliseconds of HUD digit bounce left; logicUpdate counts it down to zero. drawHud derives
     * from it which digit bounces, so the bounce walks across the digits as the timer falls.
     */
    public static int smHudShakeTimer;
    /**
     * Both counters fall by the frame time in logicUpdate but stop at -1. drawHud and
     * drawBananaCount re-arm them to 50, and their tests decide in which frames the shake offset
     * is computed.
     */
    public static int smHudShakeParticlesTimer;
    public static int smHudShakeParticlesTimer2;
    // player draw objects
	// monkey animation
    private static SpriteObject smMonkey;
    private static SpriteObject smMonkeyShadow;
    private static SpriteObject smMonkeyHeadFail;
    //relative to camera
    public static int smMonkeyHeadX;
    public static int smMonkeyHeadY;
	// background sprites	
    private static int BACKGROUND_TILES[] = {196674, 196656, 196687, 196668, 196695, 196695};
	// background sprites
    private static SpriteObject smBackgroundTiles;
	// plate, pegs and level objects
    private static SpriteObject smPeg;
    private static SpriteObject smRobotPeg;
	// robot
    private static SpriteObject smRobotPegDamaged;
    private static SpriteObject smPegFalling;
    private static SpriteObject smPegHilight;
    ////////////////////////////////////
    // Hud     
    private static SpriteObject smHudArrowGreen;
    private static SpriteObject smHudArrowRed;
    private static SpriteObject smDangerObject;
	// SPRITES
	
	// resources
    private static SpriteObject smCageAnimal;
    public static SpriteObject smGoalCage;
    public static SpriteObject smCollectBananas;
    public static SpriteObject smCollectPandas;
	// hippo sprites
    private static SpriteObject smHippoHead;
    private static SpriteObject smHippoBody;
    private static SpriteObject smHippoPeg;
    private static SpriteObject smHippoGrass;
    private static SpriteObject smHippoFlowers;
	// gorilla sprites
    private static SpriteObject smGorillaSprite;
    private static SpriteObject smGorillaSpriteAngry;
    private static SpriteObject smShark;
    private static SpriteObject smSharkFin;
    private static SpriteObject smSharkTeeth;
    private static SpriteObject smSharkTeethHud;
	// boss sprites
    private static SpriteObject smRobotAmmoUp;
    private static SpriteObject smRobotAmmoDown;
    private static SpriteObject smRobotArms;
    private static SpriteObject smRobotHead;
    private static SpriteObject smRobotBody;
    private static SpriteObject smRobotAttack;
    private static SpriteObject smRobotAttackClosed;
    /**
     * Fill color under the title and body text boxes that drawMenuBackground draws.
     */
    private static int TEXTBOX_FILL_COLOR = 0xdcf7b7;
	// score card sprites
    private static SpriteObject smTextBoxSprites;
    private static SpriteObject smTextBoxSpritesShop;
    private static SpriteObject smScoreCardSprites;
    public static SpriteObject smLineOrnament1;
    public static SpriteObject smLineOrnament2;
    public static SpriteObject smScorecardCollectAll;
    private static SpriteObject smTickerBoxLeft;
    private static SpriteObject smTickerBoxCenter;
    private static SpriteObject smTickerBoxRight;
    public static SpriteObject smAchievementTextBox;
    public static SpriteObject smAchievementLineOrnament1;
    public static SpriteObject smAchievementLineOrnament2;
    public static SpriteObject smAchievementMenuBottomLeft;
    public static SpriteObject smAchievementMenuBottomCenter;
    public static SpriteObject smAchievementMenuBottomRight;
	// selection screen
    public static SpriteObject smLevelSelBackground;
	// Level selection variables
    public static SpriteObject smLevelSelCloseupArea;
    public static SpriteObject smLevelSelYouAreHere;
    private static SpriteObject smLevelSelIconLevelBoss;
    private static SpriteObject smLevelSelIconNormal;
    private static SpriteObject smLevelSelIconLevelSpecial;
    public static SpriteObject smLevelSelPressed;
    public static SpriteObject smMapShopWindow;
	// map icons
    public static SpriteObject smMapArea02Locked;
    public static SpriteObject smMapArea03Locked;
    public static SpriteObject smMapArea04Locked;
    public static SpriteObject smMapArea05Locked;
    public static SpriteObject smFruitBanana;
    public static SpriteObject smScrollRightAnimations;
    public static SpriteObject smScrollLeftAnimations;
    private static SpriteObject smNavigationAidPlate;
    private static SpriteObject smNavigationAidArrows;
    public static SpriteObject smAchievementItemDots;
    public static String smShopNames[];
    public static String smAreaLabels[];
    public static MenuObject smShopTexts[];
    /**
     * Background index for which smCageAnimal was last loaded; loadSprites step 0 reloads the
     * animal only when smLevelBackground differs from it.
     */
    private static int smLoadedAnimal = -1;
    private static String smTextLocked;
    private static String smTextLevel;
    private static String smTextUnlocked;
    private static String smTextCompleted;
    private static String smTextPerfect;
    private static String smTextShopCostBought;
    private static String smTextShopCost;
    private static int smpreviousNum = -1;
    /**
     * Where the camera is heading, in scaled screen pixels shifted left by 8 bits. setCameraTarget
     * writes it, and updateCamera eases smCameraAccurateX/Y toward it unless a camera drive is
     * active.
     */
    public static int smCameraTargetX;
    public static int smCameraTargetY;
	/**
	 * Camera coordinates are in scaled screen pixels; they are subtracted after the 96/128
	 * scaling.
	 */
    ////////////
    // Camera
	// camera position
    public static int smCameraX;
    public static int smCameraY;
    /**
     * Camera position with 8 fraction bits. smCameraX/Y are these values shifted right by 8 after
     * easing, then clamped and shaken. Keeping the fraction lets easing steps of less than a pixel
     * add up over frames.
     */
    public static int smCameraAccurateX;
    public static int smCameraAccurateY;
	// shaking camera
    public static int smCameraShakeTime;
    /**
     * While true, updateCamera hands all movement to updateCameraDrive, doDraw draws letterbox
     * bars and drawPlayer hides the direction arrow.
     */
    public static boolean smCameraDriveActive;
    public static boolean smCameraDriveToggleSwitches;
    /**
     * Pause before the first leg of a drive. startCameraDrive sets it to 500 ms and
     * updateCameraDrive only counts it down until it runs out; doDraw also shrinks the letterbox
     * bars with it.
     */
    public static int smCameraDriveIdleTime;
    /**
     * Milliseconds spent on the current leg; reset to zero each time the drive moves on to the
     * next target.
     */
    public static int smCameraDriveTime;
    /**
     * End time of the current leg as last computed by updateCameraDrive; doDraw reads it to close
     * the letterbox bars during the last 512 ms of the return leg.
     */
    public static int smCameraDriveCurrentTargetTime;
    /**
     * Index into smCameraTargets of the leg being flown. The slot after the last added target is
     * null, and that leg returns to the start.
     */
    public static int smCameraDriveCurrentTarget;
    /**
     * Camera position copied from smCameraAccurateX/Y when the drive starts, still with 8 fraction
     * bits; the drive flies back here and stopCameraDrive restores it.
     */
    public static int smCameraDriveStartX;
    public static int smCameraDriveStartY;
    /**
     * Number of filled slots in smCameraTargets. updateCameraDrive does nothing while it is zero.
     */
    public static int smCameraTargetGameObjectCount;
    /**
     * Bit masks in which bit i is set once target i has been toggled or has emitted its particle
     * effect, so each happens once per target even though a leg runs over many frames.
     */
    public static int smCameraDriveHasToggledItem;
    public static int smCameraDriveHasEmittedParticles;
    /**
     * Visit order for a camera drive. There are fifteen slots; addCameraDriveTarget drops targets
     * beyond that, and stopCameraDrive clears every slot.
     */
    public static GameObject smCameraTargets[] = new GameObject[15];
    /**
     * Scratch values for the held-rope walk in drawObjects: the current point with 8 fraction
     * bits, the per-segment step, and the player's screen x.
     */
    private static int ropeax;
    private static int ropeay;
    private static int ropeplayerx;
    private static int ropedx;
    private static int ropedy;
    /**
     * drawMovers draws nothing unless this is true.
     */
    public static boolean smDrawMoverTracks;
    /**
     * Added to the body angle before setRotation. It is not final, so changing it turns every
     * rotated body draw.
     */
    //angle offset added when drawing rotated
    public static int DRAW_ROTATED_OFFSET = 1 << 6;// 64
	// animation id in the low 16 bits, animation frame in the high 16 bits
    private static final int[] ANIMS = {4, 3, 65539, 2, 65538};
	// level selection map position
    static int smMapX;
    static int smMapY;
    private static int[] mFadeGraphics = new int[1024];
    /**
     * Millisecond clock, truncated to int, of the last time shop flashing started. drawWardrobe
     * blinks the fruit count and price for 1500 ms after it; stopShopFlashing moves it 10000 ms
     * back so that window has already passed.
     */
    public static int smShopFlashTimestamp = (int) System.currentTimeMillis();

    /**
     * Loads the achievement screen sprites. The text box sprite holds eight animations, one per
     * style, the same set that loadSprites step 15 loads for use in a level.
     */
    public static final void loadAchievementSprites() {
        smAchievementItemDots = loadSpriteObject(196682);
        smAchievementTextBox = loadSpriteObject(new int[]{R.drawable.P5ACHIEVEMENTALL, R.drawable.P5ACHIEVEMENTCROWN, R.drawable.P5ACHIEVEMENTGEM, R.drawable.P5ACHIEVEMENTGIFT, R.drawable.P5ACHIEVEMENTLEAF, R.drawable.P5ACHIEVEMENTSTAR, R.drawable.P5ACHIEVEMENTTROPHY, R.drawable.P5ACHIEVEMENTWOOD});
        smAchievementMenuBottomLeft = loadSpriteObject(196838);
        smAchievementMenuBottomCenter = loadSpriteObject(196837);
        smAchievementMenuBottomRight = loadSpriteObject(196849);
        smAchievementLineOrnament1 = loadSpriteObject(R.drawable.P5ACHIEVEMENTLINEORNAMENT1);
        smAchievementLineOrnament2 = loadSpriteObject(R.drawable.P5ACHIEVEMENTLINEORNAMENT2);
    }

    /**
     * Reads the screen size and starts the particle system. The string buffer is created only on
     * the first call, so later calls keep the same buffer.
     */
    public static final void init() {
        smScreenWidth = Toolkit.getScreenWidth();
        smScreenHeight = Toolkit.getScreenHeight();
        ParticleSystem.initParticleSystem();
        if (smStrBuffer == null) {
            smStrBuffer = new StringBuffer();
        }
    }

    /**
     * Loads what menus draw over a live level scene: loading bar, text boxes, selector, player
     * body sprites, round obstacles and fruit. It applies the same background overrides as
     * loadBackgroundObjects; the hard boss check comes second, so it wins when both flags are set.
     */
    public static final void loadMenuSprites() {
        smLoadingBar = loadSpriteObject(196910);
        smLoadingBarBanana = loadSpriteObject(196909);
        if (GameEngine.smQuickGame) {
            smLevelBackground = 1;
        }
        if (GameEngine.smLevelHasHardBoss) {
            smLevelBackground = 5;
        }
        smTextBoxSprites = loadSpriteObject(new int[]{R.drawable.P5HUDTEXTBOXTUTORIAL, R.drawable.P5HUDTEXTBOXBROWN, R.drawable.P5HUDTEXTBOXBRONZE, R.drawable.P5HUDTEXTBOXSILVER, R.drawable.P5HUDTEXTBOXGOLD, R.drawable.P5HUDTEXTBOXPLATINUM, R.drawable.P5HUDTEXTBOXRAINBOW, R.drawable.P5HUDTEXTBOXBLUE});
        smMenuSelector = loadSpriteObject(new int[]{196912, 196914, 196913});
        loadRigidBodySprites();
        smRoundObstacleSprites = loadSpriteObject(R.drawable.P5LEVEL02BLACKHOLEWHITEHOLE);
        smFruitSprites = loadSpriteObject(R.drawable.P5FRUITS);
    }

    /**
     * Releases nothing, so menu sprites stay loaded for later screens.
     */
    public static final void freeMenuSprites() {
    }

    /**
     * Staged loader for the level selection screen: each select value loads one group, so callers
     * can spread the work across frames. Values 4 and above 7 load nothing. Step 5 refreshes the
     * level icons as its last action, and step 7 caches the status strings that drawLevelSelection
     * prints.
     */
    public static final void loadLevelSelectionSprites(int select) {
        switch (select) {
            case 0:
                smLevelSelBackground = loadSpriteObject(196719);
                break;
            case 1:
                smLevelSelCloseupArea = loadSpriteObject(new int[]{196684, 196697, 196771, 196766, 196703});
                break;
            case 2:
                // One label per area, looked up by area index when the map shows an area that is
                // not locked.
                smAreaLabels = new String[Tuner.AREA_LABELS.length];
                for (int i = 0; i < Tuner.AREA_LABELS.length; i++) {
                    smAreaLabels[i] = Toolkit.getText(Tuner.AREA_LABELS[i]);
                }
                smLevelSelYouAreHere = loadSpriteObject(196699);
                smLevelSelPressed = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196820}), false);
                break;
            case 3:
                smLevelSelIconLevelBoss = loadSpriteObject(196704);
                smLevelSelIconNormal = loadSpriteObject(196712);
                smLevelSelIconLevelSpecial = loadSpriteObject(196678);
                break;
            case 5:
                smFruitBanana = loadSpriteObject(R.drawable.P5FRUITS);
                smMapArea02Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196800}), false);
                smMapArea03Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196805}), false);
                smMapArea04Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196799}), false);
                smMapArea05Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196802}), false);
                GameEngine.updateLevelSelectionIcons(1);
                break;
            case 6:
                smScrollLeftAnimations = loadSpriteObject(new int[]{196639, 196640});
                smScrollRightAnimations = loadSpriteObject(new int[]{196641, 196642});
                break;
            case 7:
                smTextLocked = Toolkit.getText(225);
                smTextLevel = Toolkit.getText(229);
                smTextUnlocked = Toolkit.getText(226);
                smTextCompleted = Toolkit.getText(227);
                smTextPerfect = Toolkit.getText(228);
                break;
            default:
                break;
        }
    }

    /**
     * Staged loader for the shop. Step 2 must run before step 3, which fills the smShopTexts array
     * that step 2 creates. Step 0 must also run before step 3, because getWardrobeTextboxHeight
     * reads the shop window height. init must have run, since that height uses smScreenHeight.
     */
    public static void loadShopSprites(int select) {
        switch (select) {
            case 0:
                smHudNumbers = loadSpriteObject(R.drawable.P5HUDNUMBERS);
                smMapShopWindow = loadSpriteObject(196861);
                smMapShopItems = loadSpriteObject(Tuner.POWERUP_ANIMATIONS);
                smMapShopItemsSelected = loadSpriteObject(Tuner.POWERUP_ANIMATIONS_SELECTED);
                break;
            case 1:
                smMonkeyShopBoughtIcon = loadSpriteObject(196871);
                int dummyId = 196875;
                // Bit (POWERUPS.length - 1) of smPowerupOpened belongs to the last powerup; with
                // six powerups that is mask 32. When it is set, a different locked sprite is
                // loaded, and steps 2 and 3 apply the same test to the name and the description.
                if ((GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                    dummyId = 196874;
                }
                smMapShopDummyLocked = loadSpriteObject(dummyId);
                smMonkeyShopIcon = loadSpriteObject(196860);
                break;
            case 2:
                smShopNames = new String[Tuner.POWERUP_NAMES.length];
                smShopTexts = new MenuObject[Tuner.POWERUP_DESCRIPTIONS.length];
                for (int i = 0; i < Tuner.POWERUP_NAMES.length; i++) {
                    int wordidx = Tuner.POWERUP_NAMES[i];
                    // Only the entry whose text index is 0xed is swapped, and only while the last
                    // powerup's bit is set.
                    if (wordidx == 0xed && (GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                        wordidx = 0xee;
                    }
                    smShopNames[i] = Toolkit.getText(wordidx);
                }
                break;
            case 3:
                for (int i = 0; i < Tuner.POWERUP_DESCRIPTIONS.length; i++) {
                    int wordidx = Tuner.POWERUP_DESCRIPTIONS[i];
                    if (wordidx == 0xf3 && (GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                        wordidx = 0xf4;
                    }
                    String text = Toolkit.getText(wordidx);
                    int centerX = Toolkit.getScreenWidth() / 2;
                    int centerY = Toolkit.getScreenHeight() / 2;
                    // Three quarters of the screen width, centred: on a 240 px screen the box is
                    // 180 px wide and starts at x 30.
                    int tbarWidth = Toolkit.getScreenWidth() * 15 / 20;
                    // Height left after the shop window and two font lines, so smMapShopWindow and
                    // the font must be loaded first.
                    int tbarHeight = getWardrobeTextboxHeight();
                    MenuObject tbar = new MenuObject();
                    tbar.setScreen(1, 1, 3);
                    tbar.setItem(0, 1, text, null, -1);
                    tbar.setStyle(2);
                    tbar.setBounds(centerX - tbarWidth / 2, centerY - tbarHeight / 2, tbarWidth, tbarHeight);
                    smShopTexts[i] = tbar;
                }
                break;
            case 4:
                // The null checks keep the arrows already loaded by level selection step 6 instead
                // of loading a second pair.
                if (smScrollLeftAnimations == null) {
                    smScrollLeftAnimations = loadSpriteObject(new int[]{196639, 196640});
                }
                if (smScrollRightAnimations == null) {
                    smScrollRightAnimations = loadSpriteObject(new int[]{196641, 196642});
                }
                break;
            case 5:
                smTextShopCostBought = Toolkit.getText(248);
                smTextShopCost = Toolkit.getText(247);
                smTextBoxSpritesShop = loadSpriteObject(new int[]{196850, 196851, 196856, 196852, 196857, 196859, 196858, 196855});
                break;
            default:
                break;
        }
    }

    /**
     * Loads the player body and head sprites; loadMenuSprites and loadSprites step 7 both call it.
     */
    private static final void loadRigidBodySprites() {
        // The monkey sprite is loaded once and then reused on later calls. The shadow and
        // head-fail sprites are freed and reloaded on every call.
        if (smMonkey == null) {
            smMonkey = loadSpriteObject(new int[]{196776, 196717, 196718, 196754, 196751});
        }
        smMonkeyShadow = freeSprite(smMonkeyShadow);
        smMonkeyShadow = loadSpriteObject(196645);
        smMonkeyHeadFail = freeSprite(smMonkeyHeadFail);
        smMonkeyHeadFail = loadSpriteObject(196815);
    }


	/**
	 * Each index is one step of a staged load, so callers can spread loading across frames. Steps
	 * 8 and 17 to 19 read GameEngine level flags, so those flags must be set before those steps
	 * run. Fields behind a null check are loaded once and kept for later calls; the others free
	 * the copy of the previous load before loading again.
	 */
	public static final void loadSprites( int index )
	{
		switch( index )
		{
			case 0 :
			{
				// Indexed by smLevelBackground as it stands now. The quick game and boss overrides
				// are applied by loadBackgroundObjects in step 1, so they affect this step only if
				// loadMenuSprites or an earlier load already applied them.
				int[] BACKGROUND_ANIMALS = {196701, 196665, 196657, 196765, 196773, 196773};
				
				// reload the cage animal when the level background changed
				if( smLoadedAnimal != smLevelBackground )
				{					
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
					
				// Loads the tile set for the current background, applying the quick game and hard
				// boss overrides to smLevelBackground first.
				loadBackgroundObjects();
				
				// Fruit sprites may already exist from loadMenuSprites and are then kept.
				if( smFruitSprites == null  )
				{
					smFruitSprites			= loadSpriteObject( R.drawable.P5FRUITS );
				}
				
				break;
			}
			
			case 2 :
			{
				smTutorialArrow = freeSprite( smTutorialArrow );
				smTutorialArrow = loadSpriteObject(new int[]{R.drawable.P5TUTORIALARROWUP,R.drawable.P5TUTORIALARROWRIGHT,R.drawable.P5TUTORIALARROWLEFT,R.drawable.P5TUTORIALARROWDOWN});
				smTutorialPressKey = freeSprite( smTutorialPressKey );
				smTutorialPressKey = loadSpriteObject(R.drawable.P5PRESSAKEY);
				
				break;
			}			
	
			case 3 :
			{
				smChargeMeterBottom 	= freeSprite( smChargeMeterBottom );
				smChargeMeterBottom 	= loadSpriteObject( R.drawable.P5CHARGEMETERBOTTOM );
				smChargeMeterTop 		= freeSprite( smChargeMeterTop );
				smChargeMeterTop 		= loadSpriteObject( R.drawable.P5CHARGEMETERTOP );
				smChargeMeterTopUnloaded 		= freeSprite( smChargeMeterTopUnloaded );
				smChargeMeterTopUnloaded 		= loadSpriteObject( R.drawable.P5CHARGEMETERTOPUNLOADED );
	
				if( smBananaBox == null )
				{
					smBananaBox 			= loadSpriteObject( R.drawable.P5LEVEL02BANANABOX );
				}
				
				break;
			}
	
			case 4 :
			{
				smBreakableBox 			= freeSprite( smBreakableBox );
				smBreakableBox 			= loadSpriteObject( R.drawable.P5LEVEL02BREAKABLEBOX );
	
				smRoundObstacleSprites 	= freeSprite( smRoundObstacleSprites );
				smRoundObstacleSprites 	= loadSpriteObject( R.drawable.P5LEVEL02BLACKHOLEWHITEHOLE );
				
				break;
			}
	
			case 5 :
			{
				smPowerupHudIcon 	= freeSprite( smPowerupHudIcon );
				smPowerupHudIcon 	= loadSpriteObject( R.drawable.P5HUDPOWERUP );
				smPowerupHudNumbers = freeSprite( smPowerupHudNumbers );
				smPowerupHudNumbers = loadSpriteObject( R.drawable.P5HUDNUMBERSPOWERUPS );
				smPowerupGlue 		= freeSprite( smPowerupGlue );
				smPowerupGlue 		= loadSpriteObject( R.drawable.P5LEVEL02GLUE );
				smPowerupBeans 		= freeSprite( smPowerupBeans );
				smPowerupBeans 		= loadSpriteObject( R.drawable.P5LEVEL4POWERUP );
				smPowerupBeansCan 	= freeSprite( smPowerupBeansCan );
				smPowerupBeansCan 	= loadSpriteObject( R.drawable.P5POWERUPBEANSCAN );
				smPowerupAntiGrav 	= freeSprite( smPowerupAntiGrav );
				smPowerupAntiGrav 	= loadSpriteObject( R.drawable.P5LEVEL3ANTIGRAVPOWERUP );
				smPowerupHeads		= freeSprite( smPowerupHeads );
				smPowerupHeads		= loadSpriteObject( R.drawable.P5LEVEL05POWERUP );
				
				break;
			}
			
			case 6 :
			{
				smTrampolineUp = freeSprite( smTrampolineUp );
				smTrampolineUp = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPUP1A,R.drawable.P5LEVEL01TRAMPUP2,R.drawable.P5LEVEL01TRAMPUP3,R.drawable.P5LEVEL01TRAMPUP4,R.drawable.P5LEVEL01TRAMPUP5});
				smTrampolineDown = freeSprite( smTrampolineDown );
				smTrampolineDown = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPDOWN1A,R.drawable.P5LEVEL01TRAMPDOWN2,R.drawable.P5LEVEL01TRAMPDOWN3,R.drawable.P5LEVEL01TRAMPDOWN4,R.drawable.P5LEVEL01TRAMPDOWN5});
				smTrampolineLeft = freeSprite( smTrampolineLeft );
				smTrampolineLeft = loadSpriteObject(new int[]{R.drawable.P5LEVEL01TRAMPLEFT1A,R.drawable.P5LEVEL01TRAMPLEFT2,R.drawable.P5LEVEL01TRAMPLEFT3,R.drawable.P5LEVEL01TRAMPLEFT4,R.drawable.P5LEVEL01TRAMPLEFT5});
				smTrampolineRight = freeSprite( smTrampolineRight );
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
				
				smRobotPeg 				= freeSprite( smRobotPeg );
				smRobotPeg 				= loadSpriteObject( R.drawable.P5LEVEL05ROBOTPEG );
				smRobotPegDamaged 		= freeSprite( smRobotPegDamaged );
				smRobotPegDamaged 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTPEGDAMAGED );
				
				break;
			}
			
			case 8 :
			{
				smPegFalling 	= freeSprite( smPegFalling );
				// The falling peg sprite depends on smLevelHasShark, so that flag must be set
				// before this step runs.
				smPegFalling 	= loadSpriteObject( GameEngine.smLevelHasShark?R.drawable.P5PEGFALLING:R.drawable.P5PEGFALLINGNOSHARK );
				
				// sprite for highlighted peg 
				smPegHilight 			= freeSprite( smPegHilight );
				smPegHilight 			= loadSpriteObject( R.drawable.P5LEVEL02PEGHILITE );
				
				break;
			}
			
			case 9 :
			{
				smGlueSprite 			= freeSprite( smGlueSprite );
				smGlueSprite 			= loadSpriteObject( R.drawable.P5GLUE );
				smBabyPanda 			= freeSprite( smBabyPanda );
				smBabyPanda 			= loadSpriteObject( R.drawable.P5LEVEL02PANDA3 );
				smBabyPandaCollected 	= freeSprite( smBabyPandaCollected );
				smBabyPandaCollected 	= loadSpriteObject( R.drawable.P5LEVEL01PANDACOLLECTABLE );
				smQuickgameTimeBar 		= freeSprite( smQuickgameTimeBar );
				smQuickgameTimeBar 		= loadSpriteObject( R.drawable.P5TIMEBAR );
				smWaterEdge 			= freeSprite( smWaterEdge );
				smWaterEdge 			= loadSpriteObject(new int[]{R.drawable.P5LEVEL02WATEREDGE1,R.drawable.P5LEVEL02WATEREDGE2,R.drawable.P5LEVEL02RIVERFLOOR});
					
				break;
			}
			
			case 10 :
			{
				smRopeEnds 				= freeSprite( smRopeEnds );
				smRopeEnds 				= loadSpriteObject( R.drawable.P5LEVEL03ROPEENDS );
				smValve 				= freeSprite( smValve );
				smValve 				= loadSpriteObject( R.drawable.P5LEVEL04PIPETAP );
				smValveTimer 			= freeSprite( smValveTimer );
				smValveTimer 			= loadSpriteObject( R.drawable.P5LEVEL04PIPETAPCONTROL );
				smValveFlow 			= freeSprite( smValveFlow );
				smValveFlow 			= loadSpriteObject( R.drawable.P5LEVEL04FLOWINGWATEREFFECT );
				smValveWheel 			= freeSprite( smValveWheel );
				smValveWheel 			= loadSpriteObject( R.drawable.P5LEVEL04PIPETAPWHEEL );
					
				break;
			}
			
			case 11 :
			{
				if( smHudNumbers == null )
				{
					smHudNumbers = loadSpriteObject( R.drawable.P5HUDNUMBERS );
				}
				
				smHudNumbersRed			= freeSprite( smHudNumbersRed );
				smHudNumbersRed			= loadSpriteObject( R.drawable.P5NUMBERSRED );
				smBorderTiles 			= freeSprite( smBorderTiles );
				smBorderTiles 			= loadSpriteObject( R.drawable.P5LEVEL02BORDERTILES );
				smSwitch 				= freeSprite( smSwitch );
				smSwitch 				= loadSpriteObject( R.drawable.P5LEVEL02SWITCH );
				smSwitchToggle 			= freeSprite( smSwitchToggle );
				smSwitchToggle 			= loadSpriteObject( R.drawable.P5LEVEL03MULTISWITCHTOGGLEANIM );
				smSwitchOnOffPeg 		= freeSprite( smSwitchOnOffPeg );
				smSwitchOnOffPeg 		= loadSpriteObject( R.drawable.P5LEVEL02ONOFFPEG );
					
				break;
			}
			
			case 12 :
			{
				if( smPegCheckpoint == null )
				{
					// The checkpoint sprite is created and its animation set only once; reset sets
					// the same animation again when a level restarts.
					smPegCheckpoint = loadSpriteObject( R.drawable.P5LEVEL03CHECKPOINTPEGS );
					smPegCheckpoint.setAnimation( 0, 1, false );
				}
				
				smFanParticle 			= freeSprite( smFanParticle );
				smFanParticle 			= loadSpriteObject( R.drawable.P5LEVEL03FANWIND );
				smFanLeaf 				= freeSprite( smFanLeaf );
				smFanLeaf 				= loadSpriteObject( R.drawable.P5LEVEL03FANLEAF );
				smFanLeafEnd 			= freeSprite( smFanLeafEnd );
				smFanLeafEnd 			= loadSpriteObject( R.drawable.P5LEVEL03FANLEAFEND );
					
				break;
			}
			
			case 13 :
			{
				smTrackCog 				= freeSprite( smTrackCog );
				smTrackCog 				= loadSpriteObject( R.drawable.P5LEVEL03CIRCULARTRACKCOG );
				smTrackPegPlate 		= freeSprite( smTrackPegPlate );
				smTrackPegPlate 		= loadSpriteObject( R.drawable.P5LEVEL03TRACKPEGPLATE );
				
				if( smHudArrowGreen == null )
				{
					smHudArrowGreen = loadSpriteObject( R.drawable.P5HUDARROWGREEN );
				}
	
				smHudArrowRed = freeSprite( smHudArrowRed );
				smHudArrowRed = loadSpriteObject( R.drawable.P5HUDARROWRED );
					
				break;
			}
			
			case 14 :
			{
				smTextBoxSprites = freeSprite( smTextBoxSprites );
				smTextBoxSprites = loadSpriteObject(new int[]{R.drawable.P5HUDTEXTBOXTUTORIAL, R.drawable.P5HUDTEXTBOXBROWN, R.drawable.P5HUDTEXTBOXBRONZE, R.drawable.P5HUDTEXTBOXSILVER,
						R.drawable.P5HUDTEXTBOXGOLD, R.drawable.P5HUDTEXTBOXPLATINUM, R.drawable.P5HUDTEXTBOXRAINBOW, R.drawable.P5HUDTEXTBOXBLUE});

				smScoreCardSprites = freeSprite( smScoreCardSprites );
				smScoreCardSprites = loadSpriteObject(new int[]{R.drawable.P5SCORECARDTUTORIAL, R.drawable.P5SCORECARDBROWN, R.drawable.P5SCORECARDBRONZE, R.drawable.P5SCORECARDSILVER,
						R.drawable.P5SCORECARDGOLD, R.drawable.P5SCORECARDPLATINUM, R.drawable.P5SCORECARDRAINBOW, R.drawable.P5SCORECARDBLUE});
					
				break;
			}
			
			case 15 :
			{
				smLineOrnament1 	= freeSprite( smLineOrnament1 );
				smLineOrnament1 	= loadSpriteObject( R.drawable.P5SCORECARDLINEORNAMENT1 );
				smLineOrnament2 	= freeSprite( smLineOrnament2 );
				smLineOrnament2 	= loadSpriteObject( R.drawable.P5SCORECARDLINEORNAMENT2 );
				smScorecardCollectAll 	= freeSprite( smScorecardCollectAll );
				smScorecardCollectAll 	= loadSpriteObject( R.drawable.P5SCORECARDCOLLECTALL );
				
				smAchievementTextBox = freeSprite( smAchievementTextBox );
				smAchievementTextBox = loadSpriteObject(new int[]{R.drawable.P5ACHIEVEMENTALL, R.drawable.P5ACHIEVEMENTCROWN, R.drawable.P5ACHIEVEMENTGEM,
						R.drawable.P5ACHIEVEMENTGIFT, R.drawable.P5ACHIEVEMENTLEAF, R.drawable.P5ACHIEVEMENTSTAR,
						R.drawable.P5ACHIEVEMENTTROPHY, R.drawable.P5ACHIEVEMENTWOOD});
					
				break;
			}
			
			case 16 :
			{
				smAchievementLineOrnament1 	= freeSprite( smAchievementLineOrnament1 );
				smAchievementLineOrnament1 	= loadSpriteObject( R.drawable.P5ACHIEVEMENTLINEORNAMENT1 );
				smAchievementLineOrnament2 	= freeSprite( smAchievementLineOrnament2 );
				smAchievementLineOrnament2 	= loadSpriteObject( R.drawable.P5ACHIEVEMENTLINEORNAMENT2 );
				
				smTickerBoxLeft = freeSprite( smTickerBoxLeft );
				smTickerBoxLeft = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXLEFT);
				smTickerBoxCenter = freeSprite( smTickerBoxCenter );
				smTickerBoxCenter = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXCENTER);
				smTickerBoxRight = freeSprite( smTickerBoxRight );
				smTickerBoxRight = loadSpriteObject(R.drawable.P5ACHIEVEMENTTEXTBOXRIGHT);
					
				break;
			}
			
			case 17 :
			{
				// Hippo sprites are loaded only when a hippo object exists; otherwise all five are
				// released, so nothing from the previous level stays loaded. drawObjects reaches
				// them only for hippo objects and hippo pegs.
				if( GameEngine.smHippoObject != null )
				{
					smHippoHead 		= freeSprite( smHippoHead );
					smHippoHead 		= loadSpriteObject( new int[]{R.drawable.P5HUDHIPPOHEAD} );
					smHippoBody 		= freeSprite( smHippoBody );
					smHippoBody 		= loadSpriteObject( new int[]{R.drawable.P5LEVEL02HIPPOBODY} );
					smHippoPeg 			= freeSprite( smHippoPeg );
					smHippoPeg 			= loadSpriteObject(new int[]{R.drawable.P5HIPPODEFAULTPEG});
		
					smHippoGrass 		= freeSprite( smHippoGrass );
					smHippoGrass 		= loadSpriteObject( new int[]{R.drawable.P5LEVEL02HIPPOGRASS} );
					smHippoFlowers 		= freeSprite( smHippoFlowers );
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
				// Gorilla and shark sprites follow their level flags the same way: loaded when
				// present, released when absent.
				if( GameEngine.smLevelHasGorilla )
				{
					smGorillaSprite 	= freeSprite( smGorillaSprite );
					smGorillaSprite 	= loadSpriteObject( new int[]{R.drawable.P5LEVEL02GORILLANORMAL,R.drawable.P5LEVEL5GORILLANORMAL} );
					smGorillaSpriteAngry= freeSprite( smGorillaSpriteAngry );
					smGorillaSpriteAngry= loadSpriteObject( new int[]{R.drawable.P5LEVEL02GORILLAANGRY,R.drawable.P5LEVEL5GORILLAANGRY} );
				}
				else
				{
					smGorillaSprite 	= freeSprite( smGorillaSprite );
					smGorillaSpriteAngry= freeSprite( smGorillaSpriteAngry);
				}
				
				if( GameEngine.smLevelHasShark )
				{
					smShark 			= freeSprite( smShark );
					smShark 			= loadSpriteObject( 196746 );
					smSharkFin 			= freeSprite( smSharkFin );
					smSharkFin 			= loadSpriteObject( R.drawable.P5LEVEL02SHARKFIN );
					smSharkTeeth		= freeSprite( smSharkTeeth );
					smSharkTeeth		= loadSpriteObject( R.drawable.P5LEVEL02TEETH );
					smSharkTeethHud		= freeSprite( smSharkTeethHud );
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
				// Hard boss levels load the full robot set and leave through the break below,
				// skipping the easy boss block. Other levels release everything, the arms
				// included, and then reload only the arms for an easy boss; drawRobotArms returns
				// early while the arms are null.
				if( GameEngine.smLevelHasHardBoss )
				{
					smRobotArms	= freeSprite( smRobotArms );
					smRobotArms	= loadSpriteObject( R.drawable.P5LEVEL05ROBOTARMS );
					smRobotAmmoUp 			= freeSprite( smRobotAmmoUp );
					smRobotAmmoUp 			= loadSpriteObject( R.drawable.P5LEVEL05AMMOMETERUP );
					smRobotAmmoDown 		= freeSprite( smRobotAmmoDown );
					smRobotAmmoDown 		= loadSpriteObject( R.drawable.P5LEVEL05AMMOMETERDOWN );
					
					smRobotAttack = freeSprite( smRobotAttack );
					smRobotAttack = loadSpriteObject(R.drawable.P5LEVEL05ROBOTATTACK);				
					smRobotAttackClosed = freeSprite( smRobotAttackClosed );
					smRobotAttackClosed = loadSpriteObject( R.drawable.P5LEVEL05ROBOTATTACK4NSEW );
					
					smRobotBody 		= freeSprite( smRobotBody );
					smRobotBody 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTBODY );
					smRobotHead 		= freeSprite( smRobotHead );
					smRobotHead 		= loadSpriteObject( R.drawable.P5LEVEL05ROBOTHEAD );
					
					break;
				}
				else
				{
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
				// The game over text is cut into lines no wider than the screen minus 4 px and
				// kept as char arrays, because drawTransitions animates it one character at a
				// time. smSelectionImageFont must be loaded before this step.
				smGameOverText = Toolkit.getText( 224 );
				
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
					// Text that fits on the screen becomes a single line.
					smGameOverCharArray = new char[1][smGameOverText.length()];
					smGameOverText.getChars( 0, smGameOverText.length(), smGameOverCharArray[0], 0 );
				}
	
				break;
			}
			
			case 22 :
			{
				// The banana goal sign loads once and is kept; the panda sign and navigation aid
				// sprites reload on every call.
				if( smCollectBananas == null )
				{
					smCollectBananas = loadSpriteObject( R.drawable.P5COLLECTBANANAS );
				}
				
				smCollectPandas = freeSprite( smCollectPandas );
				smCollectPandas = loadSpriteObject( R.drawable.P5COLLECTPANDAS );
				smNavigationAidPlate		= freeSprite( smNavigationAidPlate );
				smNavigationAidPlate		= loadSpriteObject( R.drawable.P5NAVIGATIONAIDPLATE );	
				smNavigationAidArrows		= freeSprite( smNavigationAidArrows );
				smNavigationAidArrows		= loadSpriteObject( R.drawable.P5NAVIGATIONAIDARROWS );	
				
				break;
			}
		}
	}

	/**
	 * Applies the background overrides and reloads the tile sprite only when the index changed
	 * since the last load. A quick game uses background 1 and a hard boss level background 5; the
	 * hard boss check runs second, so it wins when both apply.
	 */
	public static final void loadBackgroundObjects()
	{
		if( GameEngine.smQuickGame )
		{
			smLevelBackground = 1;
		}
		
		if( GameEngine.smLevelHasHardBoss )
		{
			smLevelBackground = 5;
		}
		
		if( smLoadedLevelBackground != smLevelBackground )
		{
			smBackgroundTiles 		= freeSprite( smBackgroundTiles );
			smBackgroundTiles = loadSpriteObject( BACKGROUND_TILES[smLevelBackground] );
			smLoadedLevelBackground = smLevelBackground;
		}
	}

	public static final SpriteObject loadSpriteObject( int resourceID )
	{
		return loadSpriteObject( new int[] { resourceID } );
	}
	
	/**
	 * Builds a sprite from the animations of all given resources; the int overload wraps a single
	 * id in an array.
	 */
	public static final SpriteObject loadSpriteObject( int[] resourceIDs )
	{
		return new SpriteObject( DavinciUtilities.loadAnimations( resourceIDs ), true );
	}
	
	/**
	 * Releases a sprite's resources when it exists and returns null, so callers write field =
	 * freeSprite(field) to release and clear the reference in one statement. Null input is
	 * accepted.
	 */
	public static final SpriteObject freeSprite( SpriteObject object )
	{
		if( object != null )
		{
			object.freeResources();
		}
		
		return( null );
	}

	/**
	 * Prepares drawing state for a level restart. stopCameraDrive toggles any switches a running
	 * drive has not reached and restores the camera; updateCamera with zero time then reclamps it
	 * without any easing movement.
	 */
	public static final void reset()
	{
		smHudShakeTimer = 0;
		stopCameraDrive();
		ParticleSystem.resetEffects();
		updateCamera(0);
		
		if( smPegCheckpoint != null )
		{
			smPegCheckpoint.setAnimation( 0, 1, false );
		}
	}
	
	/**
	 * Per-tick view update. The player velocity, reduced to whole pixels and multiplied by 4,
	 * becomes a look-ahead clamped to 3/8 of the screen. On a 240 px wide screen the limit is 90,
	 * so a horizontal velocity of 0x3000 (48 px, 192 ahead) is cut to 90. smPegCheckpoint must be
	 * loaded, because it is updated without a null check.
	 */
	public static final void logicUpdate( int t )
	{
		int mxp 	= GameEngine.smPlayerVelocityX>>8;
		int myp 	= GameEngine.smPlayerVelocityY>>8;
		mxp 	= mxp<<2;
		myp 	= myp<<2;
	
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
		
		// In game states 1 and 3 the target is left alone, because drawGoal aims the camera at the
		// dropping cage instead.
		if( GameEngine.smGameState != 1 && GameEngine.smGameState != 3 )
		{
			
			// While the player circles a hippo peg (flag 1024) in player state 1, the view is
			// pushed a quarter screen further right.
			if( GameEngine.smHippoObject != null && GameEngine.smPlayerCirclingCenter.getBoolean( 1024 ) && GameEngine.smPlayerState == 1 )
			{
				mxp += smScreenWidth/4;
			}
			
			// target position scaled by 96/128
			setCameraTarget( ( ( GameEngine.smPlayerX >> 8 ) + mxp)*96>>7, ( ( GameEngine.smPlayerY >> 8 ) + myp)*96>>7, smScreenWidth>>1, smScreenHeight>>1 );
		}
		
		// The HUD shake timer stops at 0; the two particle timers stop at -1, the value drawHud
		// and drawBananaCount test before re-arming them.
		smHudShakeTimer 		= Math.max( smHudShakeTimer - t, 0 );
		smHudShakeParticlesTimer= Math.max( smHudShakeParticlesTimer - t, -1 );
		smHudShakeParticlesTimer2= Math.max( smHudShakeParticlesTimer2 - t, -1 );

		smPegCheckpoint.logicUpdate( t );
		
		// The camera moves after the target is set, so this tick's look-ahead takes effect in the
		// same tick.
		updateCamera(t);
		ParticleSystem.updateEffects( t );

	}


    /**
     * Draws one game frame back to front: background, boss backdrop, background-layer objects,
     * tiles, mover tracks, the circled object, level edges, other objects, goal, shark, water,
     * particles, player, breaking boxes, HUD and state overlays, and finally transitions. addData
     * 40 or 41 stops after the world, and 41 also leaves out the front cage frames.
     */
    public static final void doDraw(Graphics g, int addData) {
        g.setClip(0, 0, smScreenWidth, smScreenHeight);

        // A blank screen returns before anything is drawn, unless the level has a shark.
        if (GameEngine.smDrawBlankScreen && !GameEngine.smLevelHasShark) {
            return;
        }

        // Levels with robot arms but no hard boss get a dark flat fill instead of the sky
        // gradient.
        if (GameEngine.smRobotArmLeft != null && !GameEngine.smLevelHasHardBoss) {
            g.setColor(0x1A1715);
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
        } else {
            drawBackground(g, 0, 0);
        }

        if (GameEngine.smRobotArmLeft != null) {
            drawBossBackground(g);
        }

        // Objects with flag 2 form the background layer and are drawn before the tiles; the second
        // drawObjects pass below draws all other objects on top.
        if (ObjectManager.smBackgroundLayerObjectExists) {
            drawObjects(g, true);
        }

        drawTilemap(g);
        drawMovers(g);

        // player assets when circling
        if (GameEngine.smPlayerState == 1) {
            // The object the player circles is drawn here, under the edges and the other objects,
            // together with body piece 0. drawObjects and drawPlayer skip the same parts while
            // circling so they are not drawn twice, except that drawPlayer draws piece 0 again in
            // game state 2.
            if (GameEngine.smPlayerCirclingCenter.mType == 12) {
                drawValveBackground(g, GameEngine.smPlayerCirclingCenter);
            }

            if (GameEngine.smPlayerCirclingCenter.mType == 13) {
                drawWaterSwitchBackground(g, GameEngine.smPlayerCirclingCenter);
            } else if (GameEngine.smPlayerCirclingCenter.getBoolean(64)) {
                int x = ((GameEngine.smPlayerCirclingCenter.mPosX >> 8) * 96 >> 7) - smCameraX;
                int y = ((GameEngine.smPlayerCirclingCenter.mPosY >> 8) * 96 >> 7) - smCameraY;

                if (GameEngine.smPlayerCirclingCenter.getBoolean(512)) {
                    smSwitchToggle.draw(g, x, y);
                } else {
                    smSwitch.draw(g, x, y);
                }
            }

            drawRigidBodyPiece(g, 0);
        }

        // level edges
        if (!GameEngine.smQuickGame && (GameEngine.smLevelSettings & 4) == 0) {
            // With robot arms present, the first edge pass leaves out the sides; they are drawn
            // after the arms below, so the side walls are painted over the chains.
            boolean drawRightBorder = true;

            if (GameEngine.smRobotArmLeft != null) {
                drawRightBorder = false;
            }

            // The bounds passed are the camera position and the scaled level size minus the
            // camera. A negative camera x is the width of the left border; for a 600 px scaled
            // level with the camera at 384 on a 240 px screen the right bound is 216, leaving 24
            // px of border at the right.
            drawLevelEdges(g, smCameraX, smCameraY, ((GameEngine.smLevelWidth * 96) >> 7) - smCameraX, ((GameEngine.smLevelHeight * 96) >> 7) - smCameraY, true, drawRightBorder);
        }

        drawObjects(g, false);
        drawGoal(g, addData);

        // drawObjects calls drawShark with backgroundPass true, which draws the jaw only while no
        // peg is swallowed; this later call draws the jaw in front of the objects once a peg has
        // been swallowed.
        if (GameEngine.smLevelHasShark && GameEngine.smSharkSwallowedPeg != null) {
            drawShark(g, GameEngine.smSharkObject, false);
        }

        drawWater(g);
        ParticleSystem.drawEffects(g);
        drawPandas(g);

        drawPlayer(g, true);

        if (smBreakableBoxes != null) {
            drawBreakingObjects(g);
        }

        drawPowerup(g);

        if (GameEngine.smRobotArmLeft != null && GameEngine.smRobotArmRight != null) {
            drawRobotArms(g, GameEngine.smRobotArmLeft);
            drawRobotArms(g, GameEngine.smRobotArmRight);
            // Second edge pass: sides only, drawn on top of the arm chains.
            drawLevelEdges(g, smCameraX, smCameraY, ((GameEngine.smLevelWidth * 96) >> 7) - smCameraX, ((GameEngine.smLevelHeight * 96) >> 7) - smCameraY, false, true);
        }

        // For these two addData values only the world is drawn, with no HUD, state overlays or
        // transitions.
        if (addData == 40 || addData == 41) return;

        // Overlays per game state: 0 draws the HUD, the camera drive bars, the achievement and
        // ticker text and the quick game messages; 1 drops in the score card; 4 draws the
        // achievement box; 5 draws the HUD only.
        switch (GameEngine.smGameState) {
            case 0:
                drawHud(g);

                if (smCameraDriveActive) {
                    // Letterbox bars start 15 px high. During the 500 ms idle they shrink: with
                    // 250 ms left the height is 15 - 250*15/500 = 8 px. On the return leg they
                    // close over the last 512 ms before the leg ends.
                    int barHeight = 15;

                    if (smCameraDriveIdleTime > 0) {
                        barHeight -= smCameraDriveIdleTime * barHeight / 500;
                    }

                    if (smCameraDriveTime > smCameraDriveCurrentTargetTime - 512 && smCameraTargets[smCameraDriveCurrentTarget] == null) {
                        barHeight -= (smCameraDriveTime - (smCameraDriveCurrentTargetTime - 512)) * barHeight / 512;
                    }

                    g.setColor(0x000000);
                    g.fillRect(0, 0, smScreenWidth, barHeight);
                    g.fillRect(0, smScreenHeight - barHeight, smScreenWidth, barHeight);
                }

                drawAchievementUnlocked(g);

                if (GameEngine.smGameState == 0) {
                    drawTickerBox(g);
                }

                if (GameEngine.smQuickGame && GameEngine.smStateTime < 4000) {
                    // Stage intro text: letters appear as state time rises to 800, stay, and
                    // vanish between 3428 and 4000 ms. At 3714 ms the value is 800 - 286*800/572 =
                    // 400, which reveals half the letters.
                    int textAlpha = GameEngine.smStateTime;

                    if (textAlpha > 3428) {
                        textAlpha = 800 - (textAlpha - 3428) * 800 / 572;
                    }

                    textAlpha = Math.min(800, textAlpha);

                    int yPos = Math.min((smScreenHeight * 3) / 4, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
                    // Composed in the shared buffer, which is cleared right after drawing.
                    smStrBuffer.append(GameEngine.smQuickGameLevelStartsString).append(" ").append(GameEngine.smQuickGameStage);
                    drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, smStrBuffer.toString(), smScreenWidth >> 1, yPos, (textAlpha * 1024) / 800);
                    smStrBuffer.delete(0, smStrBuffer.length());
                }

                if (GameEngine.smQuickGame && GameEngine.smQuickGameFiveToGoTimer > 0 && GameEngine.smQuickGameFiveToGoTimer < 1500) {
                    // The message rises over the first 500 ms, holds, and falls over the last 500
                    // ms before 1500. At 1200 ms the value is min(300, 500) = 300, which reveals
                    // 300*1024/500 = 614 parts of 1024.
                    int textAlpha = Math.min(GameEngine.smQuickGameFiveToGoTimer, 500);

                    if (GameEngine.smQuickGameFiveToGoTimer > 1000) {
                        textAlpha = Math.min(1500 - GameEngine.smQuickGameFiveToGoTimer, textAlpha);
                    }

                    drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, GameEngine.smQuickGameFiveToGo, smScreenWidth >> 1, smScreenHeight - Toolkit.getSoftKeyAreaHeight() - smQuickgameTimeBar.getHeight(), (textAlpha * 1024) / 500);
                }
                break;
            case 1:
                int boxWidth = GameEngine.smTextboxWidth;
                int boxHeight = GameEngine.smTextboxHeight;

                int tempStateTime = GameEngine.smStateTime;
                int REVEAL_TIME = 1024;
                if (tempStateTime > REVEAL_TIME) tempStateTime = REVEAL_TIME;

                // Drop-in offset: the absolute sine term times the screen height over 4096, scaled
                // by ((1024 - t)/1024) squared. It is largest at t = 0 and zero once t reaches
                // 1024; at t = 512 only a quarter of the sine term is left.
                int yOffset = ((Math.abs(Util.getSin(256 + tempStateTime * 1024 / 2 / REVEAL_TIME)) * smScreenHeight) >> 12) * (REVEAL_TIME - tempStateTime) * (REVEAL_TIME - tempStateTime) / (REVEAL_TIME * REVEAL_TIME);

                drawTextBoxBackground(g, smScreenWidth >> 1, (smScreenHeight >> 1) - yOffset, boxWidth, boxHeight, smScoreCardSprites, 0xF7F7B2);

                // The text inside appears only after the box has come to rest.
                if (tempStateTime >= REVEAL_TIME) {
                    GameEngine.smTextBox.doDraw(g, (smScreenWidth - GameEngine.smTextboxWidth) >> 1, (smScreenHeight - GameEngine.smTextboxHeight) >> 1);
                }

                break;
            case 4:
                // Sideways wobble of up to 4 px, driven by the achievement animation timer.
                int xOffset = (Util.getSin((GameEngine.smAchievementAnimTimer * 1024) >> 8) * 4) >> 12;

                yOffset = smScreenHeight >> 1;
                boxWidth = GameEngine.smTextboxWidth;
                boxHeight = GameEngine.smTextboxHeight;
                int boxX = (smScreenWidth - boxWidth) >> 1;
                int boxY = yOffset - (boxHeight >> 1);

                drawTextBoxBackground(g, (smScreenWidth >> 1) + xOffset, boxY + (boxHeight >> 1) ,boxWidth, boxHeight, smAchievementTextBox, 0xBFF5FF);
                GameEngine.smTextBox.doDraw(g, boxX, boxY);

                break;
            case 5:
                drawHud(g);
                break;
            default:
                break;
        }

        // Transitions come last, so the cover paints over the HUD and the overlays.
        drawTransitions(g);
    }

    private static final void drawTransitions(Graphics g) {
        // 65536 means fully open, with nothing covered; lower values shrink the visible circle
        // around the player.
        int transitionRatio = 65536;

        // Opening: in state 0 the circle grows over 750 ms, so 375 ms gives 32768, half of full
        // size. It is skipped during the pre-game cut scene outside quick games, and in levels
        // with settings bit 4.
        if (GameEngine.smGameState == 0 && (GameEngine.smQuickGame || !GameEngine.isPreGameCutScene()) && (GameEngine.smLevelSettings & 4) == 0) {
            transitionRatio = Math.min(750, GameEngine.smStateTime) * 65536 / 750;
        }

        if (GameEngine.smGameState == 2) {
            // Closing: time is clamped to 1450; between 800 and 1250 ms it hovers near 800 with a
            // sine wobble of up to 50, and after 1250 it continues from 800. At 800 ms the ratio
            // is 65536 - 52428 = 13108; at 1450 it is 0, a full cover.
            int tempStateTime = Math.min(1450, GameEngine.smStateTime);

            if (tempStateTime > 800 && tempStateTime < 1250) {
                int s = Util.getSin(1024 * (GameEngine.smStateTime - 800) / 450);
                tempStateTime = 800 + ((s * 50) >> 12);
            } else if (tempStateTime > 1250) {
                tempStateTime -= 450;
            }

            transitionRatio = 65536 - tempStateTime * 65536 / 1000;
        }

        if (GameEngine.smGameState == 5) {
            // State 5 reveals its text over 300 ms and closes the circle between 750 and 1500 ms.
            drawTextLetterByLetter(g, GameEngine.smSelectionImageFont, GameEngine.smQuickGameLevelCompleteString, smScreenWidth >> 1, smScreenHeight >> 1, (Math.min(GameEngine.smStateTime, 300) * 1024) / 300);
            transitionRatio = (65536 - Math.max(0, GameEngine.smStateTime - 750) * 65536 / 750);
        }

        // Quick games from stage 2 on, and state 5 in a quick game, use the quick game transition;
        // every other case uses the black circle.
        if (GameEngine.smQuickGame && GameEngine.smGameState != 2 && ((GameEngine.smGameState == 0 && GameEngine.smQuickGameStage > 1) || (GameEngine.smGameState == 5)) && transitionRatio < 65536) {
            drawQuickgameTransition(g, ((GameEngine.smPlayerX >> 8) * 96 >> 7) - smCameraX, ((GameEngine.smPlayerY >> 8) * 96 >> 7) - smCameraY, transitionRatio);
        } else if (transitionRatio < 65536) {
            g.setColor(0x000000);
            drawTransition(g,((GameEngine.smPlayerX >> 8) * 96 >> 7) - smCameraX, ((GameEngine.smPlayerY >> 8) * 96 >> 7) - smCameraY, transitionRatio);
        }

        // The player is drawn again on top of the closing cover, without the HUD arrow.
        if (GameEngine.smGameState == 2) {
            drawPlayer(g, false);
        }

        if ((GameEngine.smGameState == 2) && GameEngine.smStateTime > 1500) {
            // After 1500 ms in state 2, a quick game shows the score card with the same drop-in as
            // state 1, started 1500 ms later; otherwise the game over text falls in letter by
            // letter.
            if (GameEngine.smQuickGame) {
                int boxWidth = GameEngine.smTextboxWidth;
                int boxHeight = GameEngine.smTextboxHeight;

                int REVEAL_TIME = 1024;
                int tempStateTime = GameEngine.smStateTime - 1500;
                if (tempStateTime > REVEAL_TIME) tempStateTime = REVEAL_TIME;

                int yOffset = ((Math.abs(Util.getSin(256 + tempStateTime * 1024 / 2 / REVEAL_TIME)) * smScreenHeight) >> 12) * (REVEAL_TIME - tempStateTime) * (REVEAL_TIME - tempStateTime) / (REVEAL_TIME * REVEAL_TIME);

                drawTextBoxBackground(g, smScreenWidth >> 1, (smScreenHeight >> 1) - yOffset, boxWidth, boxHeight, smScoreCardSprites, 0xF7F7B2);

                if (tempStateTime >= REVEAL_TIME) {
                    GameEngine.smTextBox.doDraw(g, (smScreenWidth - GameEngine.smTextboxWidth) >> 1, (smScreenHeight - GameEngine.smTextboxHeight) >> 1);
                }
            } else {
                // Uses the lines prepared by loadSprites step 21, so that step must have run.
                char[][] game_over_text = smGameOverCharArray;
                int x = smScreenWidth;
                int y = smScreenHeight;
                int charWidth = GameEngine.smSelectionImageFont.charWidth('O');
                int yOffset = 0;

                for (int i = 0; i < game_over_text.length; i++) {
                    for (int j = 0; j < game_over_text[i].length; j++) {
                        int xOffset = 0;
                        int offset = 0;
                        int tempProgress = GameEngine.smStateTime - 1500;
                        int duration = 1024;
                        // Each letter starts moving 512 ms into the text phase and settles 1024 ms
                        // after that.
                        int progress = tempProgress - 512;

                        if (progress < 0) {
                            progress = 0;
                        }

                        if (progress > duration) {
                            progress = duration;
                        }

                        int ySin = Util.getSin(256 + progress * 1024 / 2 / duration);
                        int xSin = Util.getSin(256 + j * 53 + progress * 1024 / 2 / duration);
                        // Adding j*175 to the sine value gives each column a different starting
                        // height, so the letters land at different moments; the drop then shrinks
                        // with the same squared falloff as the score card.
                        offset = (((Math.abs(ySin + ((j * 175))) * y) >> 12) * (duration - progress) * (duration - progress) / (duration * duration));
                        offset = -offset;
                        xOffset = xOffset + (((Math.abs(xSin) * (charWidth >> 2)) >> 12));
                        // Letters are laid out around the screen centre, one character width
                        // apart: with 9 letters, letter 0 sits 4 widths left of centre.
                        GameEngine.smSelectionImageFont.drawChar(g, game_over_text[i][j], xOffset + (x >> 1) - (((game_over_text[i].length >> 1)-j) * charWidth), y / 2 + offset + yOffset, Graphics.HCENTER|Graphics.BOTTOM);
                    }

                    // Lines stack with the font height plus 4 px between them.
                    yOffset += GameEngine.smSelectionImageFont.getHeight() + 4;
                }
            }
        }
    }

    // fills the screen outside a circle around (x, y) whose radius grows with ratio
    private static final void drawTransition(Graphics g, int x, int y, int ratio) {
        // rMax is the distance to the farthest screen corner scaled by ratio/65536, so at 65536
        // the circle reaches every corner and at 0 it vanishes. Because r equals rMax here,
        // rRatio2 is 64*64 = 4096 and the shift by 12 leaves the x term unchanged, which gives a
        // circle.
        int rMax = (Util.sqrtApproximate(Math.max(x, smScreenWidth - x), Math.max(y, smScreenHeight - y)) * ratio) >> 16;
        int r = rMax;
        int yMax, yMin;
        int xMax, xMin;

        if ((rMax > 0) && (r > 0)) {
            int y2 = 1;
            int r2 = r*r;
            int rRatio2 = (r << 6) / rMax;
            rRatio2 = rRatio2 * rRatio2;
            yMax =  y - r;
            yMin = smScreenHeight - (y + r);

            // Rows fully above or below the circle are filled with one rectangle each.
            if (yMax > 0) {
                g.fillRect(0, 0, smScreenWidth, yMax);
            }

            if (yMin > 0) {
                g.fillRect(0, y + r, smScreenWidth, yMin);
            }

            // Walks rows from the top of the circle to its centre, mirroring each row to the lower
            // half. For each row the inner loop finds the widest j with j*j <= r*r - i*i, then
            // fills from 0 up to x - j - 1 and from x + j to the right edge. For r = 5 and i = -3,
            // j = 5 is skipped (25 > 16) and j = 4 fits.
            for (int i = -r; i <= 0; i += y2) {
                int ry2Squared = (r2 - (i*i));

                for (int j = rMax; j >= 0; j -= y2) {
                    int rx2Squared = j * j;
                    rx2Squared = (rx2Squared * rRatio2) >> 12;

                    if (rx2Squared > ry2Squared) {
                        continue;
                    }

                    xMax = x - j - 1;
                    xMin = smScreenWidth - (x + j);

                    if (xMax > 0) {
                        g.fillRect(0, y + i, xMax, y2);
                        g.fillRect(0, y - i - (y2 - 1), xMax, y2);
                    }

                    if (xMin > 0) {
                        g.fillRect(x + j, y + i, xMin, y2);
                        g.fillRect(x + j, y - i - (y2 - 1), xMin, y2);
                    }

                    break;
                }
            }
        } else {
            // A zero radius fills the whole screen.
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
        }
    }

    private static final void drawQuickgameTransition(Graphics g, int x, int y, int transitionRatio) {}

    private static final void drawTimeBar(Graphics g) {
        // Collision box 0 of the bar gives the fill origin and its full width and height.
        int startX = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 1);
        int startY = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 2);
        int maxX = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 3);
        int maxY = Util.getCollisionBoxValue(smQuickgameTimeBar, 0, 4);

        // Fill width follows the share of time left: with a width of 100 and 30 of 90 left it is
        // 33. The max with 1 avoids division by zero when no limit is set.
        int fillWidth = (maxX * GameEngine.smQuickGameTimeLeft / Math.max(1, GameEngine.smQuickGameTimeLimit));

        smQuickgameTimeBar.setAnimationFrame(0);
        smQuickgameTimeBar.draw(g, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        // Frame 0 is the empty bar. The fill is frame 1, switching to frame 2 in the second half
        // of each 512 ms cycle once less than a third of the time is left. The fill is clipped to
        // the computed width and the clip is reset afterwards.
        int frame = 1;
        if (GameEngine.smQuickGameTimeLeft < GameEngine.smQuickGameTimeLimit/3) { // blink when time is running low
            if ((GameEngine.smTimer % 512) > 256) frame = 2;
        }

        smQuickgameTimeBar.setAnimationFrame(frame);
        g.setClip(startX, smScreenHeight - Toolkit.getSoftKeyAreaHeight() + startY, fillWidth, maxY);
        smQuickgameTimeBar.draw(g, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        g.setClip(0, 0, smScreenWidth, smScreenHeight);
    }

    private static final void drawBananaCount(Graphics g) {
        // Right-aligned count: the first call only measures the digits, so the real draw ends one
        // digit width from the right edge.
        int score = GameEngine.smQuickGameHighscore;
        int offsetX = drawNumber(g, smHudNumbers, score, 0, 0, true);
        int x = smScreenWidth - smHudNumbers.getWidth() - offsetX;
        int y = smHudNumbers.getHeight();

        // The shake applies only in frames where the second particle timer is still positive, and
        // it re-arms that timer to 50.
        if (smHudShakeTimer > 0) {
            if (smHudShakeParticlesTimer2 > 0) {
                smHudShakeParticlesTimer2 = 50;
                x += Math.abs((Util.getSin(((2 * smHudShakeTimer * 1024)) / 512) * 4) >> 12);
            }
        }

        drawNumber(g, smHudNumbers, score, x, y, false);
    }

    private static final void drawHud(Graphics g) {
        // Frame and digit changes to smHudNumbers persist on the shared sprite, so later draws of
        // it start from whatever frame was set last.
        smHudNumbers.setAnimationFrame(0);
        int bananasCollected = GameEngine.smFruitsCollected;
        int bananasCount = GameEngine.smFruitCount;
        int x = smHudNumbers.getWidth();
        int y = smHudNumbers.getHeight();
        int shakingNumber = 0;
        int animScale = 0;

        // The bounce is computed only in frames where the particle timer has run out, and the
        // timer is then re-armed. The bouncing slot is 4 - timer/102, so 408 ms selects slot 0 and
        // 50 ms slot 4. Slots 0 and 1 are the first number's digits, 2 the separator, 3 and 4 the
        // second number.
        if (smHudShakeTimer > 0) {
            if (smHudShakeParticlesTimer < 0) {
                smHudShakeParticlesTimer = 50;
                shakingNumber = 4 - (smHudShakeTimer / (51 << 1));
                animScale = Math.abs((Util.getSin((((smHudShakeTimer * 1024)) / (51 << 1)) >> 1) * 4) >> 12);
            }
        }

        // Quick games add the time bar and score, and measure progress against the quick game goal
        // instead of the level's fruit count.
        if (GameEngine.smQuickGame) {
            drawTimeBar(g);
            drawBananaCount(g);
            bananasCount = GameEngine.smQuickGameGoal;
        }

        // The left HUD shows one counter chosen by level: shark HP halved next to the teeth icon,
        // hard boss pegs left beside a jittering peg icon, or fruits collected over the total.
        if (GameEngine.smLevelHasShark) {
            smSharkTeethHud.draw(g, x, y);
            drawNum(g, smHudNumbersRed, GameEngine.smSharkStateHpLeft >> 1, x + smSharkTeethHud.getWidth(), y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);
        } else if (GameEngine.smLevelHasHardBoss) {
            if (GameEngine.smRobotHardState == 0) {
                x += Util.getRandom(3) - 1;
            }

            smRobotPeg.draw(g, x, y);
            x += smRobotPeg.getWidth();
            drawNum(g, smHudNumbersRed, GameEngine.smHardBossPegLeft, x, y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);
        } else {
            x = drawNum(g, smHudNumbers, bananasCollected, x, y, shakingNumber == 0 ? animScale : 0, shakingNumber == 1 ? animScale : 0);

            // Frame 10 is the separator between the two numbers, and its collision box width sets
            // the gap.
            smHudNumbers.setAnimationFrame(10);
            smHudNumbers.draw(g, x, y + (shakingNumber == 2 ? animScale : 0));
            int offset = Util.getCollisionBoxValue(smHudNumbers, 0, 3);
            x += (offset - 1);

            SpriteObject spriteNumbers = smHudNumbers;

            // red digits while fruits are still missing
            if ((GameEngine.smQuickGame || (GameEngine.smLevelSettings & 1) != 0) && GameEngine.smFruitsCollected < bananasCount) {
                spriteNumbers = smHudNumbersRed;
            }

            drawNum(g, spriteNumbers, bananasCount, x, y, shakingNumber == 3 ? animScale : 0, shakingNumber == 4 ? animScale : 0);
        }

        if (GameEngine.smPowerupCollected != GameEngine.POWERUP_TYPE_NONE) {
            int number = GameEngine.smPowerupData1;

            // For powerup 34 the value is divided by 1000 and one is added, so 2500 shows 3 and 0
            // shows 1.
            if (GameEngine.smPowerupCollected == 34) {
                number /= (1000);
                number++;
            }

            // The icon sits 3 px from the top-right corner, with the count to its left.
            int xPos = smScreenWidth - (3 + (smPowerupHudIcon.getWidth() >> 1));
            int yPos = 0 + (3 + (smPowerupHudIcon.getHeight() >> 1));
            smPowerupHudIcon.draw(g, xPos, yPos);
            drawNum(g, smPowerupHudNumbers, number, xPos - (smPowerupHudNumbers.getWidth() >> 1), yPos, 0, 0);
        }

        if (!GameEngine.smQuickGame) {
            drawChargeMeter(g);
        }
    }


    private static final void drawChargeMeter(Graphics graphics_)
    {
        // Nothing is drawn without a stored powerup, or for powerup 37.
        if (GameEngine.smPowerupStored == GameEngine.POWERUP_TYPE_NONE || GameEngine.smPowerupStored == 37)
        {
            return;
        }

        // Draw the charge meter image

        int animationFrame = Math.min(GameEngine.smChargeMeterCount, smChargeMeterBottom.getFrameCount() - 1);
        // The bottom frame follows the charge count, capped at the last frame.
        smChargeMeterBottom.setAnimationFrame(animationFrame);
        smChargeMeterBottom.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());

        // Draw the top image for the stored powerup

        animationFrame = 0;
        // The top frame depends on the stored powerup: 32 gives 1, 34 gives 2, any other gives 0.
        // The loaded variant is shown from a count of 5.
        if (GameEngine.smPowerupStored == 32)
        {
            animationFrame = 1;
        }
        else if (GameEngine.smPowerupStored == 34)
        {
            animationFrame = 2;
        }

        smChargeMeterTop.setAnimationFrame(animationFrame);
        smChargeMeterTopUnloaded.setAnimationFrame(animationFrame);

        if (GameEngine.smChargeMeterCount >= 5)
        {
            smChargeMeterTop.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
        }
        else
        {
            smChargeMeterTopUnloaded.draw(graphics_, 0, smScreenHeight - Toolkit.getSoftKeyAreaHeight());
        }
    }

    /**
     * Draws exactly two digits and returns the x just past them. Values above 99 show 99 and
     * values below 10 get a leading zero, so 7 is drawn as 07. Each digit advances by its
     * collision box width minus one when the frame has a box, else by the sprite width; the y
     * offsets let drawHud bounce each digit on its own.
     */
    private static int drawNum(Graphics graphics_, SpriteObject numbers, int num_, int xPos_, int yPos_, int tensYOffset_, int unitsYOffset_)
    {
        if (num_ > 99)
        {
            num_ = 99;
        }

        int paddingX = 0;
        int digit = 0;

        if (num_ > 9)
        {
            digit = num_ / 10;
            num_ %= 10;

            numbers.setAnimationFrame(digit);
            numbers.draw(graphics_, xPos_, yPos_ + tensYOffset_);
            if (numbers.getCollisionBox(0) != null)
            {
                paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
            }
            else
            {
                paddingX += numbers.getWidth();
            }
        }
        else
        {
            numbers.setAnimationFrame(0);
            numbers.draw(graphics_, xPos_, yPos_ + tensYOffset_);
            if (numbers.getCollisionBox(0) != null)
            {
                paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
            }
            else
            {
                paddingX += numbers.getWidth();
            }
        }

        // Units digit, placed after the tens digit's advance.
        numbers.setAnimationFrame(num_);
        numbers.draw(graphics_, xPos_ + paddingX, yPos_ + unitsYOffset_);
        if (numbers.getCollisionBox(0) != null)
        {
            paddingX += Util.getCollisionBoxValue(numbers, 0, 3) - 1;
        }
        else
        {
            paddingX += numbers.getWidth();
        }

        return xPos_ + paddingX;
    }

    /**
     * Draws a non-negative number with as many digits as it needs, or, with calculateWidthOnly,
     * only returns its width. Advances follow the same collision-box rule as drawNum.
     */
    private static int drawNumber(Graphics graphics_, SpriteObject numbers, int num_, int x_, int y_, boolean calculateWidthOnly_)
    {
        int ret = 0;

        // Get the highest power of 10 not above num_
        int factor = 10;
        while (factor <= num_)
        {
            factor *= 10;
        }
        // For 345 the loop stops at 1000 and this leaves 100, giving digits 3, 4 and 5; for 0 it
        // leaves 1, so a single 0 is drawn.
        factor /= 10;

        do
        {
            // The clamp keeps the frame index a single digit.
            int digit = Util.clamp(num_ / factor, 0, 9);

            numbers.setAnimationFrame(digit);

            if (!calculateWidthOnly_)
            {
                numbers.draw(graphics_, x_, y_);
            }

            if (numbers.getCollisionBox(0) != null)
            {
                ret += (Util.getCollisionBoxValue(numbers, 0, 3) - 1);
                x_ += (Util.getCollisionBoxValue(numbers, 0, 3) - 1);
            }
            else
            {
                ret += numbers.getWidth();
                x_ += numbers.getWidth();
            }

            num_ = num_ % factor;
            factor /= 10;
        }
        while (factor > 0);

        return ret;
    }

    /**
     * Targets are flown in the order they are added; once 15 are stored, further calls are
     * ignored.
     */
    public static final void addCameraDriveTarget(GameObject newTarget)
    {
        if (smCameraTargetGameObjectCount < smCameraTargets.length)
        {
            smCameraTargets[smCameraTargetGameObjectCount] = newTarget;
            smCameraTargetGameObjectCount++;
        }
    }

    /**
     * Advances a camera drive by one tick. A leg flies from the previous target, or from the
     * recorded start for the first leg, to the current target, or back to the start when the slot
     * is null. Each leg moves, emits particles on arrival, toggles its target a little later and
     * then moves on; the null leg ends the drive.
     */
    public static final void updateCameraDrive(int updateTime)
    {
        if (smCameraTargetGameObjectCount == 0)
        {
            return;
        }

        // The idle countdown uses up whole ticks; movement starts on the tick after it reaches
        // zero or below.
        if (smCameraDriveIdleTime > 0)
        {
            smCameraDriveIdleTime -= updateTime;
            return;
        }

        int startX;
        int startY;

        int endX;
        int endY;

        // Targets are centred on screen: the position is scaled and half the screen is subtracted.
        if (smCameraDriveCurrentTarget > 0)
        {
            GameObject prevGameObject = smCameraTargets[smCameraDriveCurrentTarget - 1];
            startX = ((prevGameObject.mPosX >> 8) * 96 >> 7) - (smScreenWidth >> 1);
            startY = ((prevGameObject.mPosY >> 8) * 96 >> 7) - (smScreenHeight >> 1);
        }
        else
        {
            startX = smCameraDriveStartX >> 8;
            startY = smCameraDriveStartY >> 8;
        }

        GameObject curGameObject = null;
        // Past the last slot the target counts as null, so the drive returns home.
        if (smCameraDriveCurrentTarget < smCameraTargets.length)
        {
            curGameObject = smCameraTargets[smCameraDriveCurrentTarget];
        }

        if (curGameObject == null)
        {
            endX = smCameraDriveStartX >> 8;
            endY = smCameraDriveStartY >> 8;
        }
        else
        {
            endX = ((curGameObject.mPosX >> 8) * 96 >> 7) - (smScreenWidth >> 1);
            endY = ((curGameObject.mPosY >> 8) * 96 >> 7) - (smScreenHeight >> 1);
        }

        // Flight time is twice the approximate distance, kept between 350 and 1500 ms. For 300 px
        // that gives 600 ms of flight and an arrive window of 1500, so the toggle comes at 600 +
        // 375 = 975 ms and the next leg at 600 + 750 = 1350 ms.
        int targetDriveTime = Math.min(Util.sqrtApproximate(startX - endX, startY - endY) * 2, 1500);
        targetDriveTime = Math.max(targetDriveTime, 350);

        int curTargetArriveTime = Math.max(targetDriveTime, 1500);

        int switchToggleTime = targetDriveTime + (curTargetArriveTime >> 2);
        int cameraDriveCurrentTargetTime = targetDriveTime + (curTargetArriveTime >> 1);
        smCameraDriveCurrentTargetTime = cameraDriveCurrentTargetTime;

        smCameraDriveTime += updateTime;
        if (smCameraDriveTime < targetDriveTime)
        {
            int time = Math.min(smCameraDriveTime, targetDriveTime);

            // The eased value is treated as a fraction out of 1024, hence the shift by 10 below.
            time = Util.smoothStep(time, 0, targetDriveTime);

            smCameraX = startX + (((endX - startX) * time) >> 10);
            smCameraY = startY + (((endY - startY) * time) >> 10);
        }

        // One bit per target index makes the arrival effect and the toggle happen once per target
        // across frames.
        if (smCameraDriveTime > targetDriveTime && (smCameraDriveHasEmittedParticles & (1 << smCameraDriveCurrentTarget)) == 0)
        {
            if (smCameraDriveToggleSwitches && curGameObject != null)
            {
                ParticleSystem.startSwitchFx(curGameObject, 0, 0);
            }

            smCameraDriveHasEmittedParticles |= (1 << smCameraDriveCurrentTarget);
        }

        if (smCameraDriveTime > switchToggleTime && (smCameraDriveHasToggledItem & (1 << smCameraDriveCurrentTarget)) == 0)
        {
            if (smCameraDriveToggleSwitches && curGameObject != null)
            {
                curGameObject.switchToggled();
            }

            smCameraDriveHasToggledItem |= (1 << smCameraDriveCurrentTarget);
        }

        // Moving on resets the leg time; finishing the return leg stops the drive.
        if (smCameraDriveTime > cameraDriveCurrentTargetTime)
        {
            smCameraDriveCurrentTarget++;
            smCameraDriveTime = 0;

            if (curGameObject == null)
            {
                stopCameraDrive();
            }
        }
    }

    /**
     * Starts a drive over the targets already added. The current accurate camera is kept as the
     * point to return to, a 500 ms pause comes first, and GameEngine.smUpdateSoftKeys is set.
     */
    public static final void startCameraDrive(boolean toggleSwitches_)
    {
        GameEngine.smUpdateSoftKeys = true;
        smCameraDriveActive = true;
        smCameraDriveToggleSwitches = toggleSwitches_;

        smCameraDriveCurrentTarget = 0;
        smCameraDriveHasToggledItem = 0;
        smCameraDriveHasEmittedParticles = 0;
        smCameraDriveTime = 0;

        smCameraDriveStartX = smCameraAccurateX;
        smCameraDriveStartY = smCameraAccurateY;

        smCameraDriveIdleTime = 500;
    }

    /**
     * Ends a drive, finished or not. When the drive toggles switches, every target not yet toggled
     * is toggled now, so an early stop leaves switches as a full drive would. The list is cleared
     * and smCameraX/Y go back to the start; smCameraAccurateX/Y still hold the start because
     * easing is paused during a drive.
     */
    public static final void stopCameraDrive()
    {
        // Toggle all switches that we haven't toggled yet
        GameObject switchTarget = null;
        while (smCameraDriveCurrentTarget < smCameraTargets.length)
        {
            if ((smCameraDriveHasToggledItem & (1 << smCameraDriveCurrentTarget)) == 0)
            {
                switchTarget = smCameraTargets[smCameraDriveCurrentTarget];
                if (switchTarget != null)
                {
                    if (smCameraDriveToggleSwitches)
                    {
                        switchTarget.switchToggled();
                    }
                }
            }

            smCameraDriveCurrentTarget++;
        }

        for (int i = 0; i < smCameraTargets.length; i++)
        {
            smCameraTargets[i] = null;
        }

        GameEngine.smUpdateSoftKeys = true;
        smCameraDriveActive = false;

        smCameraTargetGameObjectCount = 0;

        smCameraX = smCameraDriveStartX >> 8;
        smCameraY = smCameraDriveStartY >> 8;

        smCameraDriveIdleTime = 0;
    }

    public static final void startCameraShake(int time_)
    {
        smCameraShakeTime = time_;
    }

    /**
     * Jumps the camera to the pixel position minus the screen offset, for example half the screen
     * to centre a point. The target is set to the same place, so updateCamera has nothing to ease.
     */
    public static final void setCameraPosition(int pixelsX_, int pixelsY_, int screenOffsetX_, int screenOffsetY_)
    {
        smCameraX = pixelsX_ - screenOffsetX_;
        smCameraY = pixelsY_ - screenOffsetY_;

        smCameraAccurateX = smCameraX << 8;
        smCameraAccurateY = smCameraY << 8;

        smCameraTargetX = smCameraAccurateX;
        smCameraTargetY = smCameraAccurateY;
    }

    /**
     * Sets only the goal; updateCamera eases toward it.
     */
    public static final void setCameraTarget(int pixelsX_, int pixelsY_, int screenOffsetX_, int screenOffsetY_)
    {
        smCameraTargetX = (pixelsX_ - screenOffsetX_) << 8;
        smCameraTargetY = (pixelsY_ - screenOffsetY_) << 8;
    }

    /**
     * Easing speed grows with distance up to a cap. For a target 100 px to the right, dx is 1600,
     * the length is near 100, the direction 256 and vel 200; outside quick games vel becomes
     * min(500, 550) = 500, so each ms adds 256*500>>10 = 125, about 16 px over 33 ms. In a quick
     * game vel stays 200, about 6 px.
     */
    public static final void updateCamera(int dt_)
    {
        if (smCameraDriveActive)
        {
            updateCameraDrive(dt_);
        }
        else
        {
            int dx = smCameraTargetX - smCameraAccurateX;
            int dy = smCameraTargetY - smCameraAccurateY;

            dx = dx >> 4;
            dy = dy >> 4;

            // Differences that vanish after the two shifts are ignored, so the camera settles
            // within about a pixel of the target.
            if ((dx >> 4) != 0 || (dy >> 4) != 0)
            {
                int vel = Util.sqrtApproximate(dx >> 4, dy >> 4);
                if (vel == 0)
                {
                    vel = 1;
                }

                // dxn and dyn form a direction of length about 256, independent of distance.
                int dxn = (dx << 4) / vel;
                int dyn = (dy << 4) / vel;

                vel = (vel * 40 / 20);

                if (!GameEngine.smQuickGame)
                {
                    vel = Math.min(500, vel * 55 / 20);
                }

                // Game state 3 doubles the easing speed.
                if (GameEngine.smGameState == 3)
                {
                    vel = vel << 1;
                }

                dx = (dxn * vel);
                dy = (dyn * vel);
                dx = (dx >> 10);
                dy = (dy >> 10);

                smCameraAccurateX += (dx * dt_);
                smCameraAccurateY += (dy * dt_);

                // If the dominant axis has reached or passed the target, both axes snap to it, so
                // the step cannot carry the camera past the goal on that axis.
                if (Math.abs(dx) > Math.abs(dy))
                {
                    if (dx > 0 && smCameraAccurateX >= smCameraTargetX ||
                            dx < 0 && smCameraAccurateX <= smCameraTargetX)
                    {
                        smCameraAccurateX = smCameraTargetX;
                        smCameraAccurateY = smCameraTargetY;
                    }
                }
                else
                {
                    if (dy > 0 && smCameraAccurateY >= smCameraTargetY ||
                            dy < 0 && smCameraAccurateY <= smCameraTargetY)
                    {
                        smCameraAccurateX = smCameraTargetX;
                        smCameraAccurateY = smCameraTargetY;
                    }
                }
            }

            smCameraX = smCameraAccurateX >> 8;
            smCameraY = smCameraAccurateY >> 8;
        }

        // A 24 px margin around the level may show, except in quick games and in levels with
        // settings bit 4.
        int delta = 24;
        if (GameEngine.smQuickGame || (GameEngine.smLevelSettings & 4) != 0)
        {
            delta = 0;
        }

        if (((GameEngine.smLevelWidth * 96 >> 7) + delta + delta) < smScreenWidth)
        {
            int diff = smScreenWidth - ((GameEngine.smLevelWidth * 96 >> 7) + delta + delta);
            diff = diff >> 1;

            // A level narrower than the screen is centred. For example, a 240 px screen and a 200
            // px level (150 px on screen) with a margin of 24 give diff 21 and a camera x of -45.
            smCameraX = -diff - delta;
        }
        else
        {
            // Wider levels clamp the camera to the level plus the margin on each side.
            if (smCameraX < -delta)
            {
                smCameraX = -delta;
            }
            if (smCameraX > ((GameEngine.smLevelWidth * 96 >> 7) + delta - smScreenWidth))
            {
                smCameraX = (GameEngine.smLevelWidth * 96 >> 7) + delta - smScreenWidth;
            }
        }

        if (((GameEngine.smLevelHeight * 96 >> 7) + delta + delta) < smScreenHeight)
        {
            int diff = smScreenHeight - ((GameEngine.smLevelHeight * 96 >> 7) + delta + delta);
            diff = diff >> 1;

            smCameraY = -diff - delta;
        }
        else
        {
            if (smCameraY < -delta)
            {
                smCameraY = -delta;
            }
            if (smCameraY > ((GameEngine.smLevelHeight * 96 >> 7) + delta - smScreenHeight))
            {
                smCameraY = (GameEngine.smLevelHeight * 96 >> 7) + delta - smScreenHeight;
            }
        }

        // Shake is added after clamping, so it can push the view slightly past the clamp.
        if (smCameraShakeTime > 0)
        {
            smCameraShakeTime -= dt_;

            smCameraX += Util.getRandom(3) - 1;
            smCameraY += Util.getRandom(3) - 1;
        }
    }

    /**
     * Draws the goal cage and its animal and, in states 1 and 3, animates the cage drop. It also
     * aims the camera at the cage and fires the landing vibration, shake and particles, so calling
     * it has effects beyond drawing.
     */
    public static final void drawGoal(Graphics graphics_, int addData_)
    {
        // Shark, hard boss, quick game and settings bit 4 levels have no goal.
        if (GameEngine.smLevelHasShark || GameEngine.smLevelHasHardBoss || GameEngine.smQuickGame || (GameEngine.smLevelSettings & 4) != 0)
        {
            return;
        }

        final int x = (GameEngine.smGoalX * 96 >> 7);
        final int y = (GameEngine.smGoalY * 96 >> 7);

        int screenX = x - smCameraX;
        int screenY = y - smCameraY;

        int time = GameEngine.smStateTime;

        // State 1 uses a fixed time of 10000, past any drop, so the cage is drawn as landed.
        if (GameEngine.smGameState == 1)
        {
            time = 10000;
        }

        boolean drawCage = false;
        int offsetX = 0;
        int offsetY = 0;

        if ((GameEngine.smGameState == 3) || (GameEngine.smGameState == 1))
        {
            int yDiff = GameEngine.smGoalFreeSpaceBelow;

            // Util.lerp yields a 0..1024 fraction of the drop between 500 ms and
            // smGoalDroppingTime; the free space below the goal is scaled by it and then by
            // 96/128.
            yDiff = Util.lerp(time, 500, GameEngine.smGoalDroppingTime) * yDiff >> 10;
            yDiff = yDiff * 96 >> 7;

            offsetY += yDiff;

            // The cage shakes before the drop starts and for 250 ms after it lands.
            if ((time < 500) || ((time > GameEngine.smGoalDroppingTime) && (time < GameEngine.smGoalDroppingTime + 250)))
            {
                offsetX += Util.getRandom(3) - 1;
                offsetY += Util.getRandom(3) - 1;
            }

            setCameraTarget(x + offsetX, y + offsetY, smScreenWidth >> 1, smScreenHeight >> 1);
            drawCage = true;

            // Landing effects fire once; the flag stops them on later frames.
            if (time > GameEngine.smGoalDroppingTime && !GameEngine.smGoalDropParticlesDropped)
            {
                GameEngine.vibrate(250);
                startCameraShake(100);

                ParticleSystem.startCageDroppedFx(GameEngine.smGoalX - (smGoalCage.getWidth() / 2), GameEngine.smGoalY + GameEngine.smGoalFreeSpaceBelow + 99, smGoalCage.getWidth(), 1);
                GameEngine.smGoalDropParticlesDropped = true;
            }
        }

        smGoalCage.setAnimationFrame(0);
        smGoalCage.draw(graphics_, screenX + offsetX, screenY + offsetY);

        // After landing, each baby panda moves over 500 ms from the animal's collision box 0 to
        // box i + 1, so the animal sprite needs one extra box per panda. Each panda's animation is
        // offset by 150 ms.
        if (((GameEngine.smGameState == 3) || (GameEngine.smGameState == 1)) && GameEngine.smBabyPandasLevel > 0 && time > GameEngine.smGoalDroppingTime)
        {
            smCageAnimal.setAnimationFrame(0);

            int startX = Util.getCollisionBoxValue(smCageAnimal, 0, 1);
            int startY = Util.getCollisionBoxValue(smCageAnimal, 0, 2);

            int t = Math.max(0, Math.min(time - GameEngine.smGoalDroppingTime, 500));

            for (int i = 0; i < GameEngine.smBabyPandasLevel; i++)
            {
                smBabyPanda.setAnimationFrame(0);
                smBabyPanda.logicUpdate((GameEngine.smTimer + (i * 150)) % smBabyPanda.getAnimationLength());

                int endX = Util.getCollisionBoxValue(smCageAnimal, i + 1, 1);
                int endY = Util.getCollisionBoxValue(smCageAnimal, i + 1, 2);

                int babyX = startX + (t * (endX - startX)) / 500;
                int babyY = startY + (t * (endY - startY)) / 500;

                smBabyPanda.draw(graphics_, screenX + offsetX + babyX, screenY + offsetY + babyY);
            }
        }

        // Cage animal
        int frame = 0;
        // Frame 1 of the animal is used while the goal sequence runs.
        if (GameEngine.smGameState == 1 || GameEngine.smGameState == 3)
        {
            frame = 1;
        }

        smCageAnimal.setAnimationFrame(frame);
        smCageAnimal.draw(graphics_, screenX + offsetX, screenY + offsetY);

        // addData 41 leaves out the front cage frames 1 through count - 2.
        if (addData_ != 41)
        {
            final int max = smGoalCage.getFrameCount() - 1;
            int min = 1;

            // While the cage drops every front frame is skipped, since i starts at 1; the last
            // frame is not drawn by this loop.
            for (int i = min; i < max; i++)
            {
                // Skip the front cage frames while the goal is dropping
                if (drawCage && i >= 0)
                {
                    continue;
                }

                smGoalCage.setAnimationFrame(i);
                smGoalCage.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }

        // A circled object with flag 4096 makes the signs below sway by up to 2 px.
        if (GameEngine.smPlayerCirclingCenter.getBoolean(4096))
        {
            if (GameEngine.smPlayerState == 1)
            {
                offsetX += Util.getSin(GameEngine.smTimer >> 1) * 2 >> 12;
                offsetY += Util.getCos(GameEngine.smTimer >> 2) * 2 >> 12;
            }
        }

        if ((GameEngine.smLevelSettings & 2) != 0)
        {
            if (GameEngine.smBabyPandasCount > 0)
            {
                // The panda sign frame is the count minus one, capped at the last frame.
                int frameIndex = GameEngine.smBabyPandasCount - 1;

                if (frameIndex >= smCollectPandas.getFrameCount())
                {
                    frameIndex = smCollectPandas.getFrameCount() - 1;
                }

                smCollectPandas.setAnimationFrame(frameIndex);
                smCollectPandas.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }

        // The banana sign shows only while fruits are still missing.
        if ((GameEngine.smLevelSettings & 1) != 0)
        {
            if (GameEngine.smFruitCount > GameEngine.smFruitsCollected)
            {
                smCollectBananas.draw(graphics_, screenX + offsetX, screenY + offsetY);
            }
        }
    }

    /**
     * Draws breakable boxes (type 98) and banana boxes (type 99) that have flag 1 and not flag 8,
     * piece by piece so single pieces can shake.
     */
    public static final void drawBreakingObjects(Graphics graphics_)
    {
        for (int i = 0; i < smBreakableBoxes.length; i++)
        {
            byte type = smBreakableBoxes[i].mType;

            if (!smBreakableBoxes[i].getBoolean(1))
            {
                continue;
            }

            switch (type)
            {
                case 98:
                case 99:
                    {
                        SpriteObject fullObject = smBananaBox;
                        if (smBreakableBoxes[i].mType == 98)
                        {
                            fullObject = smBreakableBox;
                        }

                        if (smBreakableBoxes[i].getBoolean(8))
                        {
                            continue;
                        }

                        // getBoundingBox fills the static GameObject.smBoundingBox fields read
                        // below; they are shared by all objects, so they must be read before
                        // another object's box is taken.
                        smBreakableBoxes[i].getBoundingBox();

                        int boundsX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
                        int boundsY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
                        int boundsWidth = GameObject.smBoundingBoxW * 96 >> 7;
                        int boundsHeight = GameObject.smBoundingBoxH * 96 >> 7;

                        if (!isVisibleOnScreen(boundsX, boundsY, boundsWidth, boundsHeight))
                        {
                            continue;
                        }

                        // Sprites are drawn from the box centre.
                        boundsX += boundsWidth >> 1;
                        boundsY += boundsHeight >> 1;

                        boolean shake = false;

                        final int max = fullObject.getFrameCount() - 1;

                        for (int j = 0; j < max + 1; j++)
                        {
                            shake = false;

                            // Every piece shakes in the first 250 ms of life. After that, piece j
                            // shakes while (j*11) % max is at least mTypeData: with 5 frames (max
                            // 4) the pieces map to 0, 3, 2, 1, 0, so mTypeData 2 shakes only
                            // pieces 1 and 2.
                            if ((smBreakableBoxes[i].mLifeTimer < 250))
                            {
                                shake = true;
                            }

                            if (((j * 11) % max) >= smBreakableBoxes[i].mTypeData)
                            {
                                shake = true;
                            }

                            fullObject.setAnimationFrame(j);
                            fullObject.draw(graphics_, boundsX + (shake ? (Util.getRandom() % 3 - 1) : 0), boundsY + (shake ? (Util.getRandom() % 3 - 1) : 0));
                        }
                        break;
                    }
            }
        }
    }

	
	
	/**
	 * Draws the level objects of one layer: flag 2 objects in the background pass, all others in
	 * the foreground pass. Each object gets a screen position, an optional mover rope, then a
	 * type-specific draw. Many cases call getBoundingBox and read the shared static box fields
	 * straight after, so the order of those calls matters.
	 */
	public static final void drawObjects( Graphics aGraphics, boolean aDrawBackground )
	{
		int numObjects = ObjectManager.getObjectCount();
		
		GameObject[] objects = ObjectManager.getObjects();
		
		int xLeft;
		int yTop;
		
		// Draw objects
		for ( int i = 0; i < numObjects; i++ )
		{
			// Draw only the objects of the requested layer
			if ( ( ( objects[ i ].mBitmask & 2 ) != 0 ) ^ aDrawBackground )
			{
				continue;
			}
		
			byte type = objects[ i ].mType;

			// Default top-left: the object position scaled to the screen and shifted by the
			// camera; many cases replace it with their bounding box.
			xLeft = ( ( objects[ i ].mPosX >> 8 ) * 96 >> 7 ) - smCameraX;
			yTop = ( ( objects[ i ].mPosY >> 8 ) * 96 >> 7 ) - smCameraY;
			
			// If object exists in the world
			if ( objects[ i ].getBoolean( 1 ) ) 
			{
				// Moving objects, draw line(s) here
				if ( objects[ i ].mLinkedMover != 0 )
				{					
					// Interpolate the drawing position between logic updates
					int x = objects[ i ].mPosX * 96 >> 7;
					// These scaled positions keep 8 fraction bits.
					int y = objects[ i ].mPosY * 96 >> 7;
					int ox = objects[ i ].mOldPosX * 96 >> 7;
					int oy = objects[ i ].mOldPosY * 96 >> 7;
					
					// Only moves of more than a pixel are interpolated, smAccumulatedTime/33 of
					// the way from the old to the new position.
					if ( Math.abs( ( x - ox ) >> 8 ) > 1 || Math.abs( ( y - oy ) >> 8 ) > 1 )
					{			
						int lerp = ox + ( ( x - ox ) * GameEngine.smAccumulatedTime ) / 33;
						x = lerp >> 8;
						lerp = oy + ( ( y - oy ) * GameEngine.smAccumulatedTime ) / 33;
						y = lerp >> 8;
						
						xLeft = x - smCameraX;
						yTop = y - smCameraY;
					}						
						
					// smMoverLinks maps the object's mover to the start of its record in
					// smMoverData; the low byte of the first entry is the mover type.
					int moverLink = GameEngine.smMoverLinks[ objects[ i ].mLinkedMover ];
					
					// Linear to point mover: draw rope from the start position
					if ( ( GameEngine.smMoverData[ moverLink + 0 ] & 0xff ) == 2 )
					{
						// Rope from the mover's start point to the object, drawn only when the box
						// between them is on screen.
						int startX = ( objects[ i ].mStartPosX * 96 >> 7 ) - smCameraX;
						int startY = ( objects[ i ].mStartPosY * 96 >> 7 ) - smCameraY;
						
						int lx = Math.min( xLeft, startX );
						int ly = Math.min( yTop, startY );
						int mx = Math.max( xLeft, startX );
						int my = Math.max( yTop, startY );
						
						// is line visible?
						if ( isVisibleOnScreen( lx, ly, mx - lx, my - ly ) )
						{
							// Control points for the rope spline
							Util.smTemp[ 0 ] = startX;
							Util.smTemp[ 1 ] = xLeft;
							Util.smTemp[ 2 ] = startX;
							Util.smTemp[ 3 ] = startX;
				
							if ( GameEngine.smPlayerCirclingCenter == objects[ i ] && GameEngine.smPlayerState == 1 )
							{							
								// There is an offset for the start point when this mover is in circling mode
								Util.smTemp[ 3 ] += 25 + ( Util.getCos( GameEngine.smMoverData[ moverLink + 16 ] )  * 75 >> 12 );
							}
													
							// x comes from the spline over the Util.smTemp points, while y runs
							// linearly from the object to the start point.
							int lxx = xLeft;
							int lyy = yTop;														

							for ( int p = 1; p <= 15; p++ )
							{
								// t is a 12-bit fraction, where 4096 is p = 15. For example, p = 5
								// gives 1365. p = 1 to 15 are drawn, as 15 segments joined end to
								// end, the last ending at the start point.
								int t = ( p << 12 ) / 15;
								int px = Util.catmullRomSpline( t );
								int py = yTop + ( ( ( startY - yTop ) * p ) / 15 );
																
								// Three one-pixel lines, dark, light and dark, shifted along x,
								// form a 3 px rope.
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( px, py, lxx, lyy );					
								
								aGraphics.setColor( 0xe69b39 );
								aGraphics.drawLine( px + 1, py, lxx + 1, lyy );
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( px + 2, py, lxx + 2, lyy );
																				
								lxx = px;
								lyy = py;	
							}												
						}
					}				
				}	
				
				
				// Do the drawing
				switch ( type ) 
				{
					// ----------------- DRAW OBJECTS -----------------
					case 2:
						int transitionCounterFromInactive = objects[ i ].mLifeTimer;
						
						if ( transitionCounterFromInactive < 250 )
						{
							// x comes from bits 16 and up and y from the low 16 bits, each minus
							// 256.
							int xx = ( objects[ i ].mTypeData >> 16 ) - 256;
							int yy = ( objects[ i ].mTypeData & 0xFFFF ) - 256;
							// Over the first 250 ms of life the sine factor reaches up to 10. The
							// offset is (xx * scale) >> 8, so xx 256 (a packed value of 512) moves
							// the ball by up to 10 px.
							int scale = ( Util.getSin( transitionCounterFromInactive * 1024 / 500 ) * 10 ) >> 12;
							// Shake ball according to size appearing
							xLeft -= ( xx * scale ) >> 8;
							yTop -= ( yy * scale ) >> 8;
						}
						smRoundObstacleSprites.draw( aGraphics, xLeft, yTop );
						break;
						
					case 1:		
						// Flag 8 hides the peg.
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						
						// If this is our player start point, draw checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}						
						
						// Hippo pegs are otherwise drawn by the hippo in case 67.
						if ( objects[ i ].getBoolean( 1024 ) )
						{
							// Hippo peg is drawn here only while circled
							if ( objects[ i ] == GameEngine.smPlayerCirclingCenter && GameEngine.smPlayerState == 1 )
							{
								smHippoPeg.setAnimationFrame( 0 );
								smHippoPeg.draw( aGraphics, xLeft, yTop );	
							}
						}
						else if ( objects[ i ].getBoolean( 64 ) )
						{
							// Switch: frame 1 when flag 256 is set, and the toggle sprite when
							// flag 512 is set. The switch body is skipped while circled, because
							// doDraw already drew it under the player.
							int switchFrame = 0;
							if ( objects[ i ].getBoolean( 256 ) ) { switchFrame = 1; }
							SpriteObject sprite = smSwitch;
							
							if ( objects[ i ].getBoolean( 512 ) )
							{						
								sprite = smSwitchToggle;
								smSwitchToggle.setAnimationFrame( switchFrame );
							}
							
							if ( GameEngine.smPlayerState != 1 || GameEngine.smPlayerCirclingCenter != objects[ i ] )
							{
								sprite.draw( aGraphics, xLeft, yTop );							
							}
							
							// Draw switch(peg one)
							smSwitchOnOffPeg.draw( aGraphics, 
								xLeft + Util.getCollisionBoxValue( sprite, switchFrame, 1 ), 
								yTop + Util.getCollisionBoxValue( sprite, switchFrame, 2 ) );
							
							// The targeted peg gets a highlight that cycles one frame per 100 ms
							// while the player is in state 0.
							if ( GameEngine.smTargetPeg == objects[ i ] && GameEngine.smPlayerState == 0 )
							{
								smPegHilight.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smPegHilight.getFrameCount() );
								smPegHilight.draw( aGraphics, xLeft + Util.getCollisionBoxValue( sprite, switchFrame, 1 ), 
									yTop + Util.getCollisionBoxValue( sprite, switchFrame, 2 ) );					
							}	
						}
						else 
						{
							// A flag 16 peg shakes while mTypeData is positive, or else during the
							// first 512 ms of every 2048 ms of its life.
							if ( objects[ i ].getBoolean( 16 ) && ( objects[ i ].mTypeData > 0 || ( objects[ i ].mLifeTimer & ( 2048 - 1 ) ) < 512 )
								&& !objects[ i ].getBoolean( 32 ) )
							{
								// draw shaking peg
								xLeft += Util.getRandom( 2 ) - 1;
								if ( objects[ i ].getBoolean( 32 ) )
								{
									yTop += Util.getRandom( 2 ) - 1;
								}
							}
							
							// Flag 8192 pegs use the robot peg, jittering while the hard boss is
							// in state 0 unless flag 16384 is set; drawBossBackground also draws
							// the damaged sprite for pegs with both flags. Flag 32768 hides the
							// plain peg.
							if ( objects[ i ].getBoolean( 8192 ) )
							{
								if ( GameEngine.smRobotHardState == 0 && !objects[ i ].getBoolean( 16384 ) )
								{
									xLeft += Util.getRandom( 3 ) - 1;
									yTop += Util.getRandom( 3 ) - 1;
								}
								smRobotPeg.draw( aGraphics, xLeft, yTop );
							}
							else if ( objects[ i ].getBoolean( 16 ) )
							{							
								smPegFalling.draw( aGraphics, xLeft, yTop );
							}
							else if ( !objects[ i ].getBoolean( 32768 ) )
							{							
								smPeg.draw( aGraphics, xLeft, yTop );							
							}
							
							if ( GameEngine.smTargetPeg == objects[ i ] && GameEngine.smPlayerState == 0 )
							{
								smPegHilight.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smPegHilight.getFrameCount() );
								smPegHilight.draw( aGraphics, xLeft, yTop );					
							}	
						}
						break;	
					case 11:
						drawFan( aGraphics, objects[ i ] );
						break;
						
					case 8:
						// Danger object centred in its bounding box. The tutorial line is shown
						// once, when the object is on screen and near the player.
						objects[ i ].getBoundingBox();
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						int sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						int sizeY = GameObject.smBoundingBoxH * 96 >> 7;				
						
						// Show the danger tutorial once the player gets close
						if ( !GameEngine.getTutorialCompleted( 65536 ) && isVisibleOnScreen( xLeft, yTop, sizeX, sizeY )
							&& Util.getManhattanDistance( GameEngine.smPlayerX >> 8, GameEngine.smPlayerY >> 8, xLeft + smCameraX, yTop + smCameraY ) < 100 )
						{
							GameEngine.setTickerBoxText( 124, false, -1 );
							GameEngine.setTutorialCompleted( 65536 );
						}
						
						smDangerObject.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
						break;						
						
					case 4:
					case 5:
						
						// Horizontal trampolines: type 4 uses the up sprite, type 5 the down
						// sprite.
						SpriteObject trampolineSprite = smTrampolineDown;
						if ( type == 4 )
						{
							trampolineSprite = smTrampolineUp;
						}
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						sizeY <<= 1;
							
						// The visibility test uses a box widened on every side, so the caps still
						// draw near the screen edges.
						if ( isVisibleOnScreen( xLeft - sizeX, yTop - sizeY, sizeX << 1, sizeY << 1 ) )
						{
							int length = objects[ i ].mWidth * 96 >> 7;
							int position = trampolineSprite.getWidth();
							
							trampolineSprite.setAnimation( 0, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop );
							
							// Start cap, middle tiles and end cap. With length 100 and tile width
							// 20, (100 - 40)/20 = 3 middle tiles use animations 1, 2 and 3 at 20,
							// 40 and 60, and the end cap sits at 80. Lengths up to twice a tile
							// get only the two caps.
							if ( length > position << 1 )
							{
								int amountOfMiddleParts = ( length - ( position * 2 ) ) / position;
								int middlePosition = position;
								
								for ( int m = 0; m < amountOfMiddleParts; m++ )
								{
									if ( m < 1 ) { trampolineSprite.setAnimation( 1, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }
									else if ( m > amountOfMiddleParts - 2 ) { trampolineSprite.setAnimation( 3, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }	
									else { trampolineSprite.setAnimation( 2, 0, false ); trampolineSprite.draw( aGraphics, xLeft + middlePosition, yTop ); }
									
									middlePosition += position;
								}			
							}								
								
							trampolineSprite.setAnimation( 4, 0, false );
							trampolineSprite.draw( aGraphics, xLeft + length - position, yTop );								
						}						
						break;	
						
					case 7:
					case 6:
						// Vertical trampolines: type 6 uses the left sprite, 7 the right one, laid
						// out along y the same way.
						trampolineSprite = smTrampolineRight;
						if ( type == 6 )
						{
							trampolineSprite = smTrampolineLeft;
						}
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeX <<= 1;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
							
						if ( isVisibleOnScreen( xLeft - sizeX, yTop - sizeY, sizeX << 1, sizeY << 1 ) )
						{
							int length = objects[ i ].mHeight * 96 >> 7;
							int position = trampolineSprite.getHeight();
							
							trampolineSprite.setAnimation( 0, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop );
							
							if ( length > position << 1 )
							{
								int amountOfMiddleParts = ( length - ( position * 2 ) ) / position;
								int middlePosition = position;
								
								for ( int m = 0; m < amountOfMiddleParts; m++ )
								{
									if ( m < 1 ) { trampolineSprite.setAnimation( 1, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }
									else if ( m > amountOfMiddleParts - 2 ) { trampolineSprite.setAnimation( 3, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }	
									else { trampolineSprite.setAnimation( 2, 0, false ); trampolineSprite.draw( aGraphics, xLeft, yTop + middlePosition ); }
									
									middlePosition += position;
								}			
							}								
									
							trampolineSprite.setAnimation( 4, 0, false );
							trampolineSprite.draw( aGraphics, xLeft, yTop + length - position );
						}						
						break;	
					case 9:
						objects[ i ].getBoundingBox();					
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW;
						sizeY = GameObject.smBoundingBoxH;
						
						// Danger area: one sign per 32 world px in each direction, which is 24
						// screen px after the 96/128 scale, so a 96 by 64 area draws 3 columns of
						// 2 signs. The tutorial line shows as soon as any part is visible.
						int pieces = sizeX / 32;
						int amount = sizeY / 32;
						if ( isVisibleOnScreen( xLeft, yTop, sizeX * 96 >> 7, sizeY * 96 >> 7 ) )
						{
							if ( !GameEngine.getTutorialCompleted( 65536 ) )
							{
								GameEngine.setTickerBoxText( 124, false, -1 );
								GameEngine.setTutorialCompleted( 65536 );
							}
							
							for ( int p = 0; p < pieces; p++ )
							{								
								// sizeY is reused as the current row's screen y.
								sizeY = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
								
								for ( int r = 0; r < amount; r++ )
								{										
									if ( isVisibleOnScreen( xLeft, sizeY, 24, 24 ) )
									{
										smDangerObject.draw( aGraphics, xLeft + ( 24 >> 1 ), sizeY + ( 24 >> 1) );
									}
									sizeY += 24;
								}
								
								xLeft += 24;
							}							
						}						
						break;

					case 10:
					{
						// Rope between two rotating dots
						GameObject rope = objects[ i ];
						// The rope runs from the object's position to the point stored in mWidth
						// and mHeight, both raised by 20 px.
						int startX = ( rope.mPosX * 96 >> 7 >> 8 ) - smCameraX;
						int startY = ( rope.mPosY * 96 >> 7 >> 8 ) - smCameraY - 20;
						int endX = ( rope.mWidth * 96 >> 7 >> 8 ) - smCameraX;
						int endY = ( rope.mHeight * 96 >> 7 >> 8 ) - smCameraY - 20;
						
						// Mostly vertical ropes get their outline offset along x, others along y
						boolean vertical = true;
						if ( Math.abs( startX - endX ) > Math.abs( startY - endY ) ) { vertical = false; }
						
						if ( rope.mUniqueId == GameEngine.smPlayerLastHoldRotatingDot && startX != endX )
						{
							// Draw the held rope in segments that sag near the player
							int previousSag = 0;
							ropeplayerx = ( ( GameEngine.smPlayerX >> 8 ) * 96 >> 7 ) - smCameraX;
							ropedx = endX - startX;
							ropedy = endY - startY;
							
							// Segment length wobbles between 5 and 8 px; the checks keep both the
							// length and the count at least 1.
							int segmentLength = 5 + Math.abs( Util.getSin( GameEngine.smTimer >> 2 ) * 3 >> 12 );
							if ( segmentLength <= 0 ) { segmentLength = 1; }
							int segments = Util.sqrtApproximate( ropedx, ropedy ) / segmentLength;
							if ( segments <= 0 ) { segments = 1; }
							
							ropeax = startX << 8;
							ropeay = startY << 8;
							ropedx = ( ropedx << 8 ) / segments;
							ropedy = ( ropedy << 8 ) / segments;
							
							for ( int s = 0; s < segments; s++ )
							{
								// Sag in 8-bit fixed point: -512 lifts a point 2 px. Within 100 px
								// of the player it becomes (-2 + closeness/13) px, so directly
								// under the player (closeness 100) the rope dips 5 px. The last
								// segment goes back to -2 px so the rope meets its end piece.
								int sag = -512;
								int closeness = 100 - Math.abs( ropeplayerx - ( ropeax >> 8 ) );
								if ( closeness > 0 )
								{
									sag = ( -2 + closeness / 13 ) << 8;
								}
								if ( s == segments - 1 )
								{
									sag = -512;
								}
								
								int lineX1 = ropeax >> 8;
								// Each segment starts at the previous segment's sag, so the line
								// stays connected.
								int lineY1 = ( ropeay + previousSag ) >> 8;
								int lineX2 = ( ropeax + ropedx ) >> 8;
								int lineY2 = ( ropeay + ropedy + sag ) >> 8;
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( lineX1, lineY1, lineX2, lineY2 );
								
								aGraphics.setColor( 0xe69b39 );
								aGraphics.drawLine( lineX1 + ( vertical ? 1 : 0 ), lineY1 + ( vertical ? 0 : 1 ),
									lineX2 + ( vertical ? 1 : 0 ), lineY2 + ( vertical ? 0 : 1 ) );
								
								aGraphics.setColor( 0x593400 );
								aGraphics.drawLine( lineX1 + ( vertical ? 2 : 0 ), lineY1 + ( vertical ? 0 : 2 ),
									lineX2 + ( vertical ? 2 : 0 ), lineY2 + ( vertical ? 0 : 2 ) );
								
								ropeax += ropedx;
								ropeay += ropedy;
								previousSag = sag;
							}
							
							// Adjust rope end positions by distance to the player
							int endDip = ( Math.abs( ropeplayerx - startX ) << 1 ) / 50;
							// End pieces move down by 3 - 2d/50 px for a player distance d: 25 px
							// gives 2, and from 100 px on the pieces rise instead.
							if ( endDip < 50 ) { startY += 3 - endDip; }
							endDip = ( Math.abs( ropeplayerx - endX ) << 1 ) / 50;
							if ( endDip < 50 ) { endY += 3 - endDip; }
						}
						else
						{
							aGraphics.setColor( 0x593400 );
							aGraphics.drawLine( startX, startY, endX, endY );
							
							aGraphics.setColor( 0xe69b39 );
							aGraphics.drawLine( startX + ( vertical ? 1 : 0 ), startY + ( vertical ? 0 : 1 ),
								endX + ( vertical ? 1 : 0 ), endY + ( vertical ? 0 : 1 ) );
							
							aGraphics.setColor( 0x593400 );
							aGraphics.drawLine( startX + ( vertical ? 2 : 0 ), startY + ( vertical ? 0 : 2 ),
								endX + ( vertical ? 2 : 0 ), endY + ( vertical ? 0 : 2 ) );
						}
						
						// Frame 0 is the start piece and frame 1 the end piece.
						smRopeEnds.setAnimationFrame( 0 );
						smRopeEnds.draw( aGraphics, startX, startY );
						smRopeEnds.setAnimationFrame( 1 );
						smRopeEnds.draw( aGraphics, endX, endY );
						break;
					}
					
					case 12:										
						// While the valve is circled its background was drawn by doDraw, but
						// getBoundingBox still has to run because the lines below read its static
						// fields.
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							objects[ i ].getBoundingBox();
						}
						else
						{
							drawValveBackground( aGraphics, objects[ i ] );
						}						
					
						// Checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}	
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						
						// Draw valve wheel
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							// The wheel turns, one frame per 100 ms, only while circled.
							smValveWheel.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smValveWheel.getFrameCount() );
						}
						smValveWheel.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
										
						break;
						
					case 13:			
						// The water switch follows the same pattern as the valve.
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							objects[ i ].getBoundingBox();
						}
						else
						{
							drawWaterSwitchBackground( aGraphics, objects[ i ] );
						}												
						
						// Checkpoint marker
						if ( objects[ i ] == GameEngine.smPlayerStartObject )
						{
							smPegCheckpoint.draw( aGraphics, xLeft, yTop );
						}	
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;
						
						if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == objects[ i ] )
						{
							smValveWheel.setAnimationFrame( ( GameEngine.smTimer / 100 ) % smValveWheel.getFrameCount() );
						}
						smValveWheel.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );
						
						break;
						
					case 32:	
					case 33:	
					case 34:
					
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		

						if ( isVisibleOnScreen( xLeft, yTop, sizeX, sizeY ) )
						{
							// Draw selected powerup
							SpriteObject power;
							// Type 32 is glue, 34 anti-gravity, and any other here beans. The
							// animations run from the global timer, so all copies move in step.
							if ( type == 32 )			{ power = smPowerupGlue; }
							else if ( type == 34 )		{ power = smPowerupAntiGrav; }
							else						{ power = smPowerupBeans; }
							
							power.setAnimation( 0, 0, false );
							power.logicUpdate( GameEngine.smTimer % power.getAnimationLength() );							
							power.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );							
						}
						break;							
					
					case 62:																				
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		

						// Tutorial arrow, with a 40 px margin on the visibility test. Directions 0
						// and 2 are laid out vertically, others horizontally; both repeat the
						// middle frame every collision-box width or height until the object's size
						// is covered, then place the end frame.
						if ( isVisibleOnScreen( xLeft - 40, yTop - 40, sizeX + 80, sizeY + 80 ) )
						{													
							// Arrow orientation
							int direction = objects[ i ].mTypeData;
							
							if ( direction != 0 && direction != 2 )
							{
								// Horizontal
								smTutorialArrow.setAnimation( direction, 0, false );
								
								// Arrow start, repeated middle and end
								smTutorialArrow.setAnimationFrame( 0 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop );
								
								smTutorialArrow.setAnimationFrame( 1 );
								int dx = Util.getCollisionBoxValue( smTutorialArrow, 0, 3 );	
								
								int r = dx;
								// After the loop r is the first step past the size, so the end
								// frame can overhang by up to one step.
								for ( ; r < sizeX; r += dx )
								{
									smTutorialArrow.draw( aGraphics,  xLeft + r, yTop );				
								}
								
								smTutorialArrow.setAnimationFrame( 2 );
								smTutorialArrow.draw( aGraphics, xLeft + r, yTop );		
								
								smTutorialPressKey.setAnimationFrame( 0 );
								smTutorialPressKey.logicUpdate( GameEngine.smTimer % smTutorialPressKey.getAnimationLength() );
								smTutorialPressKey.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop - smTutorialPressKey.getHeight() );
							}							
							else				
							{
								// Vertical
								smTutorialArrow.setAnimation( direction, 0, false );
								
								// Arrow start, repeated middle and end
								smTutorialArrow.setAnimationFrame( 0 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop );
								
								smTutorialArrow.setAnimationFrame( 1 );
								int dx = Util.getCollisionBoxValue( smTutorialArrow, 0, 4 );	
								
								int r = dx;
								for ( ; r < sizeY; r += dx )
								{
									smTutorialArrow.draw( aGraphics,  xLeft, yTop + r );				
								}
								
								smTutorialArrow.setAnimationFrame( 2 );
								smTutorialArrow.draw( aGraphics, xLeft, yTop + r );		
								
								smTutorialPressKey.setAnimationFrame( 0 );
								smTutorialPressKey.logicUpdate( GameEngine.smTimer % smTutorialPressKey.getAnimationLength() );
								smTutorialPressKey.draw( aGraphics, xLeft + smTutorialPressKey.getHeight(), yTop + ( sizeY >> 1 ) );
							}
						}
						break;	
						
					case 36:
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;

						// The panda animation is phased by the global timer.
						smBabyPanda.setAnimation( 0, 0, false );
						smBabyPanda.logicUpdate( GameEngine.smTimer % smBabyPanda.getAnimationLength() );
						smBabyPanda.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop );
						
						break;
						
					case 67:
						// Draw ground sections
						int grassSize = smScreenWidth / 3;
						int tileWidth;
						int grassTileDrawX;
						int grassTileCounter;
						// Hippo ground: three grass rows, each tiled across the screen and
						// following the hippo's terrain height.
						int hippoX = ( GameEngine.smHippoObject.mPosX >> 8 ) * 96 >> 7;
						for ( int g = 0; g < 3; g++ )
						{
							// Row offsets: row 0 sits 7 px up, row 1 sits 10 px down and shifted
							// 10 px left, row 2 sits 21 px down.
							int offset = 0;
							int grassY = -7;
							if ( g == 1 ) { offset = 10; grassY = 10; }
							if ( g == 2 ) { grassY = 21; }
							
							smHippoGrass.setAnimationFrame( g );
							tileWidth = smHippoGrass.getWidth();
							// Tiles step by width - 1 so neighbours overlap by a pixel; the first
							// tile starts at minus the camera modulo that step.
							grassTileDrawX = -smCameraX;
							grassTileCounter = smCameraX / ( tileWidth - 1 );
							
							grassTileDrawX %= ( tileWidth - 1 );
							for ( ; grassTileDrawX < smScreenWidth + tileWidth; grassTileDrawX += ( tileWidth - 1 ) )
							{
								// Grass follows the terrain and bends near the hippo
								int dxx = grassTileDrawX + smCameraX;
								int drawYOffset = 0;
								
								// Ground height at this world x from the hippo terrain, scaled to
								// the screen. Grass within a third of the screen width of the
								// hippo drops by up to 18 px: by 18 at distance 0 and by 9 at half
								// that range.
								int yyy = GameEngine.getHippoY( GameEngine.getHippoTimer( dxx ), dxx  ) * 96 >> 7 ;
																
								// Convert to screen space
								yyy -= smCameraY;
								
								// Distance from hippo
								int distance = dxx - hippoX;
								if ( distance < 0 ) { distance = -distance; }
								if ( distance < grassSize )
								{
									// Make it elastic
									drawYOffset = ( ( ( grassSize ) - distance ) * ( 18 ) ) / grassSize;
								}								
								smHippoGrass.draw( aGraphics, grassTileDrawX - offset, yyy + grassY + drawYOffset );
								
								// Draw fill color for grass
								if ( g == 2 )
								{
									// The third row also fills the ground below it with solid
									// green down to the screen bottom.
									aGraphics.setColor( 0x179c1f );
									aGraphics.fillRect( grassTileDrawX, yyy + grassY + drawYOffset, tileWidth, smScreenHeight - ( yyy + drawYOffset ) );
								}
							
								// Flowers go on every fourth tile whose counter times 7 modulo 3
								// matches the row. The frame pair is the counter modulo 3, and the
								// odd frame is used left of the hippo.
								if ( ( grassTileCounter * 7 ) % 3 == g && ( grassTileCounter % 4 == 0 ) )
								{
									// Draw flowers
									int animFrame = ( grassTileCounter % 3 ) * 2;
									if ( ( dxx - hippoX ) < 0 ) { animFrame++; }
									smHippoFlowers.setAnimationFrame( animFrame );
									smHippoFlowers.draw( aGraphics, grassTileDrawX - offset, yyy + grassY + drawYOffset );
								} 
							
								grassTileCounter++;
							}
						}

						objects[ i ].getBoundingBox();
						
						// Hippo body centred in its bounding box.
						xLeft = ( ( GameObject.smBoundingBoxX +  ( GameObject.smBoundingBoxW >> 1 )  ) * 96 >> 7 ) - smCameraX;
						yTop = ( ( GameObject.smBoundingBoxY + ( GameObject.smBoundingBoxH >> 1 ) ) * 96 >> 7 ) - smCameraY;								

						// Hippo body
						smHippoBody.draw( aGraphics, xLeft, yTop );
						int sx;
						int sy;
						
						if ( GameEngine.smHippoPegs != null )
						{
							// Hippo pegs (and shadows)
							for ( int hy = 0; hy < 4; hy++ )
							{
								// Up to four pegs; empty slots and flag 8 pegs are skipped.
								if ( GameEngine.smHippoPegs[ hy ] == null || GameEngine.smHippoPegs[ hy ].getBoolean( 8 ) ) 
								{ continue; }
								
								sx = ( ( GameEngine.smHippoPegs[ hy ].mPosX >> 8 ) * 96 >> 7 ) - smCameraX;
								sy = ( ( GameEngine.smHippoPegs[ hy ].mPosY >> 8 ) * 96 >> 7 ) - smCameraY;
													
								// Shadows sit between the body centre and the peg, moved 1/16 of
								// the offset towards the centre; the circled peg gets an extra
								// shadow moved 1/8.
								int scale = 4;
	
								if ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == GameEngine.smHippoPegs[ hy ] )
								{
									// Draw larger shadow for the peg being circled
									int scx = ( ( sx - xLeft ) >> ( scale - 1 ) );
									int scy = ( ( sy - yTop ) >> ( scale - 1 ) );
									
									smHippoPeg.setAnimationFrame( 1 );
									smHippoPeg.draw( aGraphics, sx - scx, sy - scy );		
								}
								
								int scx = ( ( sx - xLeft ) >> scale );
								int scy = ( ( sy - yTop ) >> scale );

								smHippoPeg.setAnimationFrame( 1 );
								smHippoPeg.draw( aGraphics, sx - scx, sy - scy );	

								// Draw actual peg
								if ( GameEngine.smHippoPegs[ hy ].getBoolean( 8 ) || ( GameEngine.smPlayerState == 1 && GameEngine.smPlayerCirclingCenter == GameEngine.smHippoPegs[ hy ] ) )	{ continue; } 
								smHippoPeg.setAnimationFrame( 0 );
								smHippoPeg.draw( aGraphics, sx, sy );
							}							
						}					
					
						// Hippo head
						int rotation = GameEngine.smHippoTimer >> 3;								
						// The head orbits the body centre at the object's scaled radius, its angle
						// driven by the hippo timer.
						int scaleLength = ( objects[ i ].mRadius * 96 >> 7 );
								
						sx = xLeft + ( ( Util.getCos( rotation + 128 ) * scaleLength ) >> 12 ); 							
						sy = yTop + ( ( Util.getSin( rotation + 128 ) * scaleLength ) >> 12 );									
															
						smHippoHead.draw( aGraphics, sx, sy );
						break;
						

					case 66:
						drawShark( aGraphics, objects[ i ], true );
						break;
						

					case 65:		
						// Walk cycle animation 1 is used when moving left
						int walkcycle = 0;
						if ( GameEngine.smGorillaMovingLeft ) { walkcycle = 1; }
					
						smGorillaSprite.setAnimation( walkcycle, 0, false );
						// Walk frame from the move timer, one frame per 100 ms.
						int psx = GameEngine.smGorillaMoveTimer / 100 % smGorillaSprite.getFrameCount(); 
						smGorillaSprite.setAnimationFrame( psx );
						int syt = yTop + ( ( objects[ i ].mRadius + 6 ) * 96 >> 7 );
						
						// walk cycle FX particles
						if ( GameEngine.smGorillaIdleTimer < 0 && objects[ i ].mTypeData != psx )
						{
							// Particles fire when the gorilla is walking, the frame changed and
							// the frame's box value 5 is positive; mTypeData remembers the frame,
							// so each frame fires once.
							if ( Util.getCollisionBoxValue( smGorillaSprite, 0, 5 ) > 0 )
							{
								objects[ i ].mTypeData = psx;
								
								ParticleSystem.startGorillaCollisionParticleFx( ( objects[ i ].mPosX >> 8 ) + Util.getCollisionBoxValue( smGorillaSprite, 0, 1 ), 
									( objects[ i ].mPosY >> 8 ) + ( objects[ i ].mRadius + 6 ) + Util.getCollisionBoxValue( smGorillaSprite, 0, 2 ), 0, -0x100 );								
							}
						}
						
						smGorillaSprite.draw( aGraphics, xLeft, syt );
						
						// The angry overlay is drawn while the idle timer is zero or more.
						if ( GameEngine.smGorillaIdleTimer >= 0 )
						{
							smGorillaSpriteAngry.setAnimation( walkcycle, 0, false );
							smGorillaSpriteAngry.setAnimationFrame( GameEngine.smGorillaIdleTimer / 100 % smGorillaSpriteAngry.getFrameCount() );					
							smGorillaSpriteAngry.draw( aGraphics, xLeft, syt );								
						}
					  	break;
						
					case 69:
						objects[ i ].getBoundingBox();
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;	
						int midX = xLeft + ( sizeX >> 1 );
						int midY = yTop + ( sizeY >> 1 );
						
						// Pick the sprite by vertical movement direction
						SpriteObject robot = smRobotAmmoDown;
						// Ammo uses the up sprite when it moved up since the last tick.
						if ( objects[ i ].mOldPosY > objects[ i ].mPosY ) { robot = smRobotAmmoUp; }
						
						robot.draw( aGraphics, midX, midY );
					break;			
					
					case 60:
					case 61:
						// Frame: plate=type
						smNavigationAidPlate.setAnimationFrame( type - 60 );
						smNavigationAidPlate.draw( aGraphics, xLeft, yTop );
						
						// Shake the arrows while the object is young
						int crossX = xLeft + Util.getCollisionBoxValue( smNavigationAidPlate, 0, 1 );
						int crossY = yTop + Util.getCollisionBoxValue( smNavigationAidPlate, 0, 2 );
						// During the first 128 ms of life the arrows shake within a 5 px range.
						if ( objects[ i ].mLifeTimer < 128 ) 
						{ 
							int shakeRange = 5; // pixels where it can shake
							crossX += Util.getRandom( shakeRange ) - ( shakeRange >> 1 ); 
							crossY += Util.getRandom( shakeRange ) - ( shakeRange >> 1 ); 
						}
												
						// Frame: arrows = type data
						smNavigationAidArrows.setAnimationFrame( objects[ i ].mTypeData );
						smNavigationAidArrows.draw( aGraphics, crossX, crossY );
						break;
						
					// BONUS
					case 100:
					case 101:
					case 102:
					case 103:
					case 104:
						// Fruits 100 to 104 share one animation, one frame per 128 ms.
						if ( objects[ i ].getBoolean( 8 ) )	{ break; } 
						objects[ i ].getBoundingBox();
						
						xLeft = ( GameObject.smBoundingBoxX * 96 >> 7 ) - smCameraX;
						yTop = ( GameObject.smBoundingBoxY * 96 >> 7 ) - smCameraY;
						sizeX = GameObject.smBoundingBoxW * 96 >> 7;
						sizeY = GameObject.smBoundingBoxH * 96 >> 7;		
						
						if ( isVisibleOnScreen( xLeft, yTop, sizeX, sizeY ) )
						{
							smFruitSprites.setAnimationFrame( ( GameEngine.smTimer >> 7 ) % smFruitSprites.getFrameCount() );
							smFruitSprites.draw( aGraphics, xLeft + ( sizeX >> 1 ), yTop + ( sizeY >> 1 ) );						
						}
						break;
						
					default:
						break;
				}
			}			
		}		
	}


    //////////////////////////////////

    public static boolean isVisibleOnScreen(int xBasePosition, int yBasePosition, int drawableWidth, int drawableHeight)
    {
        // Overlap test of the given rectangle against the screen rectangle.
        return Util.rectangleCollision(xBasePosition, yBasePosition, drawableWidth, drawableHeight, 0, 0, smScreenWidth, smScreenHeight);
    }

    //////////////////
    // Draw methods

    public static final void drawLoadingScreen(Graphics g, int percent, boolean useGaugeControl)
    {
        // Loading screen in two modes: plain white with an outlined bar when useGaugeControl is
        // set, or a gradient with the banana and the sprite bar. The outlined bar is also used
        // when the bar sprites are not loaded.
        int width = Toolkit.getScreenWidth();
        int height = Toolkit.getScreenHeight();

        if(useGaugeControl)
        {
            //plain white background without gradients
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
        }
        else
        {
            int topLoadingBK =     0xffdd33;
            int bottomLoadingBK =  0xff9933;
            int halfHeight = height >>1;
            drawGradientRect(g, 0, 0, smScreenWidth, halfHeight, topLoadingBK, bottomLoadingBK, 5);
            g.setColor(bottomLoadingBK);
            g.fillRect(0, halfHeight, width, height - halfHeight);
        }

        if(smLoadingBarBanana != null && smLoadingBar != null && !useGaugeControl)
        {
            int y = height * 6 / 10;

            if (!useGaugeControl)
            {
                smLoadingBarBananaFrame++;
                smLoadingBarBananaFrame %= smLoadingBarBanana.getFrameCount();
                smLoadingBarBanana.setAnimationFrame(smLoadingBarBananaFrame);
                
                //animate banana
                smLoadingBarBanana.draw(g, width >>1, y);
            }

            //draw empty bar
            y += smLoadingBarBanana.getHeight();
            smLoadingBar.setAnimationFrame(0);
            smLoadingBar.draw(g, width >>1, y);

            //fill bar status
            int w = smLoadingBar.getWidth();
            // The filled frame is clipped to percent of the bar width, so 50 shows the left half.
            g.setClip((width -w) >>1, 0, (w * percent) / 100, height);
            smLoadingBar.setAnimationFrame(1);
            smLoadingBar.draw(g, width >>1, y);

            g.setClip(0, 0, width, height);
        }
        else
        {
            //draw normal bar
            int w = width >>1;
            // Fallback bar: half the screen wide and 1/64 of its height, at least 8 px, so a 320
            // px screen gets 8. The fill leaves a 2 px gap inside the outline.
            int h = (height >>6);
            if (h < 8)
            {
                h = 8;
            }
            final int rectLeft = (width - w) >> 1;
            final int rectTop = (height - h) >> 1;
            final int rectWidth = w - 4;
            final int rectHeight = h - 4;
            final int fillBarWidth = (rectWidth * percent) / 100;

            g.setColor(0x000000);
            g.drawRect(rectLeft, rectTop, w - 1, h - 1);
            g.setColor(0x000000);
            g.fillRect(rectLeft + 2, rectTop + 2, fillBarWidth, rectHeight);
        }
    }
    
    //draw a line of sprites
    private static final void drawSpriteLine(Graphics g, int xStart, int yStart, int xStop, int yStop, int spriteStepFactor, SpriteObject sprite)
    {
        // Places a sprite at every spriteStepFactor-th pixel along the line. For a length of about
        // 100 and a factor of 33, i runs 0, 33, 66 and 99, giving four sprites 33 px apart.
        int xDiff = (xStop - xStart);
        int yDiff = (yStop - yStart);
        int amountSprites = Util.sqrtApproximate(xDiff, yDiff);
        
        //fix to avoid div by 0
        if(amountSprites == 0)
        {
            amountSprites = 1;
        }
        
        //fill all spaces
        int xStep = ((xDiff <<8) / amountSprites) * spriteStepFactor;
        int yStep = ((yDiff <<8) / amountSprites) * spriteStepFactor;
        
        int xIter = xStart <<8;
        int yIter = yStart <<8;
        
        for(int i = 0; i < amountSprites; i += spriteStepFactor)
        {
            sprite.draw(g, xIter >>8, yIter >>8);
            xIter += xStep;
            yIter += yStep;
        }
    }

    /**
     * When enabled, draws every mover track (objects with flag 128) first, then a peg plate under
     * each object on a straight or rotating mover.
     */
    public static final void drawMovers(Graphics g)
    {
        if (smDrawMoverTracks)
        {
            //draw all visible movers first
            int amount = ObjectManager.getObjectCount();
            GameObject[] obj = ObjectManager.getObjects();

            for (int i = 0; i < amount; i++)
            {
                if (obj[i].getBoolean(128))
                {
                    drawMoverTrack(g, GameEngine.smMoverLinks[obj[i].mLinkedMover], obj[i]);
                }
            }

            //draw all pegs
            for (int i = 0; i < amount; i++)
            {
                //check for pegs only
                if (obj[i].mLinkedMover != 0)
                {
                    int moverType = GameEngine.smMoverData[GameEngine.smMoverLinks[obj[i].mLinkedMover] + 0];
                    
                    if (moverType == 1 || moverType == 0) //only straight and rotating movers
                    {
                        //first draw peg plate
                        smTrackPegPlate.draw(g, ((((obj[i].mPosX >>8) * 96) >>7) - smCameraX), ((((obj[i].mPosY >>8) * 96) >>7) - smCameraY));
                    }
                }
            }
        }
    }

    private static final void drawMoverTrack(Graphics g, int moverLink, GameObject obj)
    {
        // The low byte of the first mover entry selects the track shape.
        int mover0Type = (GameEngine.smMoverData[moverLink + 0]) & 0xFF;

        switch (mover0Type)
        {
            case 1: //ROTATE
            {
                // Rotating track: cogs placed around the start position at the stored radius.
                int radius = (GameEngine.smMoverData[moverLink + 14]);

                //draw moving number of sprites to fill step size, rotate around to a fixed root object
                int xOffset = obj.mStartPosX - VisualEngine.smCameraX;
                int yOffset = obj.mStartPosY - VisualEngine.smCameraY;

                if (VisualEngine.isVisibleOnScreen(xOffset - radius, yOffset - radius, radius <<1, radius <<1))
                {
                    final int STEP_SIZE = 32;

                    // Cog count is 6 * radius / 32, so a radius of 64 gives 12 cogs and an angle
                    // step of 1024/12 = 85.
                    int amountSprites = (6 * radius) / STEP_SIZE;
                    int dirIter = 0;

                    int stepIter = 1024 / amountSprites;
                    
                    for (int i = 0; i < amountSprites; i++)
                    {
                        //only draw the circle when no pixel offset is set
                        int pixelOffsetX = GameEngine.smMoverData[moverLink + 10] - 64;
                        int pixelOffsetY = GameEngine.smMoverData[moverLink + 12] - 64;
                        // The ring is drawn only when the values at moverLink + 10 and + 12 both
                        // equal 64. Any offset exits on the first pass, so no cog is drawn.
                        if(pixelOffsetX != 0 || pixelOffsetY != 0)
                        {
                            break;
                        }
                        
                        int offsetX = xOffset + ((Util.getSin(dirIter) * radius) >>12);
                        int offsetY = yOffset + ((Util.getCos(dirIter) * radius) >>12);
                        
                        smTrackCog.draw(g, offsetX, offsetY);
                        dirIter += stepIter;
                    }
                }
            } break;

            case 0: //STRAIGHT
            {
                // Offset that moves the whole path so its first point lines up with the object's
                // start position.
                int xTotalOffset = obj.mStartPosX - GameEngine.smMoverData[moverLink + 4];
                int yTotalOffset = obj.mStartPosY - GameEngine.smMoverData[moverLink + 5];

                //check visibility for all segments
                final int STEP_SIZE = 32;
                smTrackCog.setAnimation(0, 0, false);
                smTrackCog.logicUpdate(GameEngine.smTimer % smTrackCog.getAnimationLength());

                // Visibility boxes grow by the cog size, so partly visible cogs still draw.
                int offset = Math.max(smTrackCog.getWidth(), smTrackCog.getHeight());

                //recognize undefined end point
                int iterOffset = 0;
                // Point k of a straight path sits at moverLink + 4 + 2k (x) and moverLink + 5 +
                // 2k (y), so six segments read up to moverLink + 17. A point whose x and y are
                // both Integer.MIN_VALUE ends the list. Without that marker the path is left open
                // after six segments.
                for (int i = 0; i < 6; i++)
                {
                    int xPixelOffset1 = ((GameEngine.smMoverData[moverLink + 4 + iterOffset] * 96) >>7) - VisualEngine.smCameraX;
                    int yPixelOffset1 = ((GameEngine.smMoverData[moverLink + 5 + iterOffset] * 96) >>7) - VisualEngine.smCameraY;
                    int xPixelOffset2 = GameEngine.smMoverData[moverLink + 4 + iterOffset + 2];
                    int yPixelOffset2 = GameEngine.smMoverData[moverLink + 5 + iterOffset + 2];

                    //check for undefined end point
                    if (xPixelOffset2 == Integer.MIN_VALUE && yPixelOffset2 == Integer.MIN_VALUE)
                    {
                        // If the end marker follows the second point, there is one segment,
                        // already drawn, and nothing closes it; a later marker closes the path
                        // back to the first point.
                        if(i == 1)
                        {
                            break;  //single segment, nothing to close
                        }
                        else
                        {
                            //close the path back to the first point
                            xPixelOffset1 = ((GameEngine.smMoverData[moverLink + 4 + iterOffset] * 96) >>7) - VisualEngine.smCameraX;
                            yPixelOffset1 = ((GameEngine.smMoverData[moverLink + 5 + iterOffset] * 96) >>7) - VisualEngine.smCameraY;
                            int xPixelOffset2b = ((GameEngine.smMoverData[moverLink + 4] * 96) >>7) - VisualEngine.smCameraX;
                            int yPixelOffset2b = ((GameEngine.smMoverData[moverLink + 5] * 96) >>7) - VisualEngine.smCameraY;

                            //draw tiles between points
                            int amountSprites = Util.sqrtApproximate(xPixelOffset1 - xPixelOffset2b, yPixelOffset1 - yPixelOffset2b);

                            //fix to avoid div by 0
                            int spriteFactor = amountSprites / Math.max(amountSprites / STEP_SIZE, 1) + 1;
                            int xOff1 = ((xPixelOffset1 < xPixelOffset2b) ? xPixelOffset1 : xPixelOffset2b) + xTotalOffset - offset;
                            int yOff1 = ((yPixelOffset1 < yPixelOffset2b) ? yPixelOffset1 : yPixelOffset2b) + yTotalOffset - offset;
                            int xOff2 = ((xPixelOffset1 > xPixelOffset2b) ? xPixelOffset1 : xPixelOffset2b) + xTotalOffset + (offset <<1);
                            int yOff2 = ((yPixelOffset1 > yPixelOffset2b) ? yPixelOffset1 : yPixelOffset2b) + yTotalOffset + (offset <<1);

                            //only visible if part is visible
                            if (VisualEngine.isVisibleOnScreen(xOff1, yOff1, xOff2 - xOff1, yOff2 - yOff1))
                            {
                                drawSpriteLine(g, xTotalOffset + xPixelOffset1, yTotalOffset + yPixelOffset1, xTotalOffset + xPixelOffset2b, yTotalOffset + yPixelOffset2b, spriteFactor, smTrackCog);
                            }
                            break;
                        }
                    }
                    
                    xPixelOffset2 = ((xPixelOffset2 * 96) >>7) - VisualEngine.smCameraX;
                    yPixelOffset2 = ((yPixelOffset2 * 96) >>7) - VisualEngine.smCameraY;

                    //draw tiles between points
                    int amountSprites = Util.sqrtApproximate(xPixelOffset1 - xPixelOffset2, yPixelOffset1 - yPixelOffset2);
                    //fix to avoid div by 0
                    int spriteFactor = amountSprites / Math.max(amountSprites / STEP_SIZE, 1) + 1;

                    //only visible if part is visible
                    int xOff1 = ((xPixelOffset1 < xPixelOffset2) ? xPixelOffset1 : xPixelOffset2) + xTotalOffset - offset;
                    int yOff1 = ((yPixelOffset1 < yPixelOffset2) ? yPixelOffset1 : yPixelOffset2) + yTotalOffset - offset;
                    int xOff2 = ((xPixelOffset1 > xPixelOffset2) ? xPixelOffset1 : xPixelOffset2) + xTotalOffset + (offset <<1);
                    int yOff2 = ((yPixelOffset1 > yPixelOffset2) ? yPixelOffset1 : yPixelOffset2) + yTotalOffset + (offset <<1);

                    if (VisualEngine.isVisibleOnScreen(xOff1, yOff1, xOff2 - xOff1, yOff2 - yOff1))
                    {
                        // Spacing is length / max(length/32, 1) + 1: a 100 px segment gives 100/3
                        // + 1 = 34 px between cogs, and a 20 px segment gives 21, which leaves
                        // room for one cog.
                        drawSpriteLine(g, xTotalOffset + xPixelOffset1, yTotalOffset + yPixelOffset1, xTotalOffset + xPixelOffset2, yTotalOffset + yPixelOffset2, spriteFactor, smTrackCog);
                    }
                    iterOffset += 2;
                }
            } break;
        }
    }
    
    /**
     * Draws the player: shadow, body pieces, body, head or hat, and, when isHudVisible, the
     * direction arrow. Positions are interpolated by smAccumulatedTime/33 of the last move, in
     * game state 0 only. Rotation goes through the static SpriteObject.setRotation, which is reset
     * to 0 after each rotated draw so later sprites are drawn upright.
     */
    public static final void drawPlayer(Graphics g, boolean isHudVisible)
    {
        //render order: shadow, rigidbody, monkey, hud

        //check if shadow underneath
        if(!GameEngine.smBackgroundIsDrawn)
        {
            int playerWaterHeight = (GameEngine.getWaterHeight() * 96) >>7;
            smMonkeyShadow.setAnimation(0, 0, false);
            int playerHeightFromGround = smPlayerShadowY - (GameEngine.smPlayerY >>8);
            // The shadow shows when the water surface is at or below it and the player is less
            // than 125 px above it.
            if(playerWaterHeight >= smPlayerShadowY && playerHeightFromGround < 125)
            {
                if (smShadowClipXSmall != 0 || smShadowClipXMax != 0)
                {
                    int drawClip = ((smShadowClipXSmall * 96) >>7) - VisualEngine.smCameraX;
                    g.setClip(drawClip, 0, ((smShadowClipXMax * 96) >>7) - VisualEngine.smCameraX - drawClip, smScreenHeight);
                }

                smMonkeyShadow.draw(g, ((smPlayerShadowX * 96) >>7) - VisualEngine.smCameraX, ((smPlayerShadowY * 96) >>7) - VisualEngine.smCameraY);
                g.setClip(0, 0, smScreenWidth, smScreenHeight);
            }
        }

        //calculate rotation angle and position (interpolated)
        final int player0Old = ((GameEngine.smPlayerOldX >>8) * 96) >>7;
        final int player1Old = ((GameEngine.smPlayerOldY >>8) * 96) >>7;
        int timeFactor = GameEngine.smAccumulatedTime;
        if(GameEngine.smGameState != 0)
        {
            timeFactor = 0;
        }
        
        //use interpolation factor to move between values for smoother movement
        final int player0Diff = (GameEngine.smPlayerX - GameEngine.smPlayerOldX);
        final int player1Diff = (GameEngine.smPlayerY - GameEngine.smPlayerOldY);
        // Interpolated move in whole pixels, scaled below.
        final int player0 = (player0Diff * timeFactor / 33) >>8;
        final int player1 = (player1Diff * timeFactor / 33) >>8;

        // Piece 0 is skipped while circling because doDraw drew it under the circled object,
        // except in game state 2.
        if (GameEngine.smPlayerState != 1 || GameEngine.smGameState == 2)
        {
            drawRigidBodyPiece(g, 0);
        }

        //draw remaining rigid body pieces
        drawRigidBodyPiece(g, 1);
        drawRigidBodyPiece(g, 2);
        drawRigidBodyPiece(g, 3);
        drawRigidBodyPiece(g, 4);

        int xDraw = player0Old + ((player0 * 96) >>7);
        int yDraw = player1Old + ((player1 * 96) >>7);
        int xDrawCam = xDraw - VisualEngine.smCameraX;
        int yDrawCam = yDraw - VisualEngine.smCameraY;

        smMonkey.setAnimation(0, 0, false);
        if (GameEngine.smPlayerState == 0 && GameEngine.smPlayerVelocityY >= 0)
        {
            smMonkey.setAnimationFrame(1);      //draw jump body
        }
        else
        {
            smMonkey.setAnimationFrame(0);         //draw body frame
        }
        // The body rotates with the player angle except in states 2, 3 and 4, where it rotates
        // only when the background flag is set.
        if ((GameEngine.smPlayerState != 2 && GameEngine.smPlayerState != 3 && GameEngine.smPlayerState != 4) || GameEngine.smBackgroundIsDrawn)
        {
            final int w1 = GameEngine.smPlayerAngle >>10;
            SpriteObject.setRotation(DRAW_ROTATED_OFFSET + w1 <<8);
            smMonkey.draw(g, xDrawCam, yDrawCam);
            SpriteObject.setRotation(0);
        }
        else
        {
            smMonkey.draw(g, xDrawCam, yDrawCam);
        }

        //head offset taken from the collision box
        int headOffsetX = Util.getCollisionBoxValue(smMonkey, 0, 1);
        int headOffsetY = Util.getCollisionBoxValue(smMonkey, 0, 2);
        
        if(GameEngine.smPlayerState == 2 || GameEngine.smPlayerState == 3 || GameEngine.smPlayerState == 4)
        {
            smMonkeyHeadX = headOffsetX;
            smMonkeyHeadY = headOffsetY;
        }
        else
        {
            //head offset grows with speed and rotates with body
            int velocityClamped = Math.min(Util.sqrtApproximate(GameEngine.smPlayerVelocityX, GameEngine.smPlayerVelocityY), 64000) | 1; //never zero
            // The head moves outward with speed: at the 64000 cap the offset doubles, and at 32000
            // it grows by half, so (0, -10) becomes (0, -15). The |1 keeps the value non-zero.
            headOffsetX = headOffsetX + (headOffsetX * velocityClamped) / 64000;
            headOffsetY = headOffsetY + (headOffsetY * velocityClamped) / 64000;
            // The stretched offset is then rotated by the player angle.
            int absAngle = (GameEngine.smPlayerAngle + 0x10000) >>8;
            smMonkeyHeadX = (Util.getCos(absAngle) * headOffsetX >>12) - (Util.getSin(absAngle) * headOffsetY >>12);
            smMonkeyHeadY = (Util.getSin(absAngle) * headOffsetX >>12) + (Util.getCos(absAngle) * headOffsetY >>12);
        }

        smMonkeyHeadX += xDrawCam;
        smMonkeyHeadY += yDrawCam;
        
        int headXZoom = 0;
        int headYZoom = 0;
        int headSpinAngle = 0;
        
        // Head choice, in order: the powerup 37 head, a worn hat, frame 0 for powerup 34, the fail
        // head in game state 2, and otherwise the monkey head facing its movement.
        boolean drawPowerupHead = (GameEngine.smPowerupStored == 37) && !GameEngine.smQuickGame && smPowerupHeads != null;
        boolean drawPickHead = (GameEngine.smPowerupHatWorn != -1);
        boolean drawMap = (GameEngine.smPowerupCollected == 34);
        smMonkey.setAnimation(1, 0, false);
        
        if(GameEngine.smPlayerState != 2 && GameEngine.smPlayerState != 3)
        {            
            int headWobbleValue = (10 * Util.getSin(GameEngine.smPlayerAngle >>8)) >>12;
            headSpinAngle = -DRAW_ROTATED_OFFSET + headWobbleValue;
            if(drawPowerupHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(3);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawPickHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(GameEngine.smPowerupHatWorn);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawMap)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(0);    //first frame
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else
            {
                if(GameEngine.smGameState == 2)
                {
                    smMonkeyHeadFail.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
                else
                {
                    //face the direction of movement
                    int frame = 0;
                    if(GameEngine.smPlayerVelocityX < 0)
                    {
                        frame = 0;
                    }
                    else
                    {
                        frame = 2;
                    }
                    // States 1 and 4 show the front-facing head frame.
                    if (GameEngine.smPlayerState == 1 || GameEngine.smPlayerState == 4)
                    {
                        frame = 1;
                    }
                    smMonkey.setAnimationFrame(frame);
                    smMonkey.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
            }
            SpriteObject.setRotation(0);
        }
        else
        {
            smMonkey.setAnimation(1, 0, false);
            // States 2 and 3 bob the head: state 3 by up to 2 px, state 2 by up to 1 px.
            headYZoom = 0 - ((64 * Util.getSin(GameEngine.smPlayerVelocityX >>8)) >>12);

            //up/down shaking
            if(GameEngine.smPlayerState == 3)
            {
                int wave = GameEngine.smTimer >>1;
                wave = Util.getSin(wave);
                smMonkeyHeadY += (wave * 2) >>12;
            }
            if(GameEngine.smPlayerState == 2)
            {
                int wave = Util.getSin(GameEngine.smTimer <<1);
                smMonkeyHeadY += wave >>12;
                int setSpeed = GameEngine.smPlayerRopeMovingLeft ? -8 : 8;
                headXZoom = setSpeed + ((wave * 4) >> 12);
            }
            if(drawPowerupHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(3);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawPickHead)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(GameEngine.smPowerupHatWorn);
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else if(drawMap)
            {
                //draw power up with camera space heads
                smPowerupHeads.setAnimationFrame(0);    //first frame
                smPowerupHeads.draw(g, smMonkeyHeadX, smMonkeyHeadY);
            }
            else
            {
                if(GameEngine.smGameState == 2)
                {
                    smMonkeyHeadFail.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
                else
                {
                    //head frames: 0 -> left, 1 -> front, 2 -> right
                    int frame = 0;
                    if(GameEngine.smPlayerVelocityX < 0)
                    {
                        frame = 0;
                    }
                    else
                    {
                        frame = 2;
                    }
                    // On a rope the head faces the rope direction, and state 3 faces the front.
                    if(GameEngine.smPlayerState == 2)
                    {
                        if(GameEngine.smPlayerRopeMovingLeft)
                        {
                            frame = 0;
                        }
                        else
                        {
                            frame = 2;
                        }
                    }
                    if (GameEngine.smPlayerState == 3)
                    {
                        frame = 1;
                    }
                    smMonkey.setAnimationFrame(frame);
                    smMonkey.draw(g, smMonkeyHeadX, smMonkeyHeadY);
                }
            }
            SpriteObject.setRotation(0);
        }

        if (!isHudVisible)
        {
            return;
        }

        //distance of the arrow from the player
        int offset = 26;
        // For 512 ms after a state change the arrow bounces, with an amplitude falling from 15 px
        // to 0.
        if(GameEngine.smPlayerStateTimer < 512)
        {
            //bounce the arrow with decaying amplitude
            int amplitude = 15 - (15 * GameEngine.smPlayerStateTimer) / 512;
            offset += Util.getSin((GameEngine.smPlayerStateTimer * 1024) / 512 )*amplitude >>12;
        }

        //pulse the arrow while powerup 33 is collected
        if(GameEngine.smPowerupCollected == 33 && GameEngine.smPlayerCanJump && (GameEngine.smPlayerState == 0 || GameEngine.smPlayerState == 4))
        {
            // Powerup 33 adds a pulse of up to 3 px while the player can jump.
            offset += (Util.getSin(GameEngine.smStateTime * 7) * 3) >>12;
        }

        SpriteObject currentArrow = smHudArrowRed;
        // The green arrow shows in game states 0 and 6 when the player can jump, circles or is on
        // a rope; otherwise no arrow is drawn. In free flight it points at the target peg, or
        // along the velocity when there is none.
        if((GameEngine.smGameState == 0 || GameEngine.smGameState == 6)
                && (GameEngine.smPlayerCanJump || GameEngine.smPlayerState == 1 || GameEngine.smPlayerState == 2))
        {
            currentArrow = smHudArrowGreen;
            int arrowAngle = GameEngine.smPlayerAngle;

            //use level direction
            if ((GameEngine.smLevelSettings & 4) == 0 && GameEngine.smPlayerState == 0)
            {
                //point arrow along velocity, or at the target peg if there is one
                int velocityX = GameEngine.smPlayerVelocityX;
                int velocityY = GameEngine.smPlayerVelocityY;
                if (GameEngine.smTargetPeg != null)
                {
                    velocityX = GameEngine.smTargetPeg.mPosX - GameEngine.smPlayerX;
                    velocityY= GameEngine.smTargetPeg.mPosY - GameEngine.smPlayerY;
                }
                arrowAngle = Util.atan2(velocityY, velocityX) << 2;
            }
            
            //add offset to direction of arrow
            final int arrow0 = xDrawCam + ((Util.getCos(arrowAngle >>8) * offset) >>12);
            final int arrow1 = yDrawCam + ((Util.getSin(arrowAngle >>8) * offset) >>12);
            // Clamped 10 px inside the screen; hidden during state 3 and during camera drives.
            int arrowX = Math.max(arrow0, 10);
            int arrowY = Math.max(arrow1, 10);
            arrowX = Math.min(arrowX, smScreenWidth - 10);
            arrowY = Math.min(arrowY, smScreenHeight - 10);
            
            if(GameEngine.smPlayerState != 3 && !smCameraDriveActive)
            {
                drawArrowIndicator(g, currentArrow, arrowX, arrowY, arrowAngle);
            }
        }
    }
    
    /**
     * Draws the water surface and body when the water timer has started or the level has a shark,
     * and the surface is above the screen bottom.
     */
    public static final void drawWater(Graphics g)
    {
        final int edgeDrawY = ((GameEngine.getWaterHeight() * 96) >>7) - smCameraY;
        //if water is not on screen, does not draw water at all

        if((GameEngine.smWaterTimer >= 1 || GameEngine.smLevelHasShark) && edgeDrawY < smScreenHeight)
        {
            //horizontal
            for(int i = 0; i < 3; i++)
            {
                // Three edge rows, each tiled across the screen; odd rows scroll at half speed, by
                // timer >> 7 instead of >> 6, plus the camera x.
                smWaterEdge.setAnimation(i, 0, false);
                smWaterEdge.setAnimationFrame(0);
                smWaterEdge.logicUpdate(GameEngine.smTimer % smWaterEdge.getAnimationLength());
                int start = -((GameEngine.smTimer >>(6 + (i &0x1))) + VisualEngine.smCameraX) % smWaterEdge.getWidth();

                // The modulo keeps the sign of its input, so a positive start (camera left of 0)
                // is wrapped back to at most 0 so the left edge is covered.
                if(start > 0)
                {
                    start = 0 - (start % smWaterEdge.getWidth());
                }

                for(int j = start; j < smScreenWidth; j += smWaterEdge.getWidth())
                {
                    smWaterEdge.draw(g, j, edgeDrawY);
                }
            }

            //fill rest space with color
            int colorStartY = edgeDrawY + (smWaterEdge.getHeight() * 3);
            // Solid water below the three edge rows, starting no higher than the top of the
            // screen.
            g.setColor(0x19D9FF);
            if(colorStartY < 0)
            {
                colorStartY = 0;
            }
            g.fillRect(0, colorStartY, smScreenWidth, smScreenHeight - colorStartY);
        }
    }
    
    /**
     * Rotated arrow draw; nothing is drawn when the background flag is set. The angle's low 10
     * bits are dropped before it becomes the rotation.
     */
    public static final void drawArrowIndicator(Graphics g, SpriteObject sprite, int arrowXDraw, int arrowYDraw, int angle)
    {
        if(GameEngine.smBackgroundIsDrawn)
        {
            return;
        }
        
        int hudRot = angle >>10;
        hudRot <<= 8;
        SpriteObject.setRotation(hudRot);
        sprite.draw(g, arrowXDraw, arrowYDraw);
        SpriteObject.setRotation(0);
    }

	
	/**
	 * Sky gradient from a fixed top color to the level's background color across the level height;
	 * the screen shows the slice between the camera top and bottom. For a 480 px level with the
	 * camera at 120 and a 240 px screen, the colors are taken 1/4 and 3/4 of the way.
	 */
	public final static void drawBackground(Graphics g,int worldX,int worldY)
	{
		// 0xXX RR GG BB
		int colorBegin=0xA2E1FB;
		int colorEnd=BACKGROUND_COLORS[smLevelBackground];
		
		int maxTileHeight=(GameEngine.smLevelHeight*96)>>7;
		int screenYMin=smCameraY;
		
		if(screenYMin<0)
		{
			screenYMin=0;
		}
		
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
		
		drawGradientRect(g,0,0,smScreenWidth,smScreenHeight,color1,color2,5);
	}
	
	/**
	 * Boss backdrop. A hard boss is drawn at its own position, with shake; otherwise the position
	 * moves opposite to the player's offset from the level centre, scaled to a quarter of the
	 * screen.
	 */
	public final static void drawBossBackground(Graphics g)
	{
		// screen center
		int centerX=smScreenWidth>>1;
		int centerY=smScreenHeight>>1;
		
		int bossX;
		int bossY;
		
		if(GameEngine.smLevelHasHardBoss)
		{
			// boss position on screen
			bossX=((GameEngine.smHardBossPositionX*96)>>7)-smCameraX;
			bossY=((GameEngine.smHardBossPositionY*96)>>7)-smCameraY;
			
			if(GameEngine.smHardRobotShakeTimer>0)
			{
				bossX+=Util.getRandom(3)-1;
				bossY+=Util.getRandom(3)-1;
			}
		}
		else
		{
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
			bossX=centerX-((centerSizeX*playerOffsetToCenterX)/levelCenterX);
			// With the player at the level centre this is the screen centre; with the player at
			// the right edge it sits a quarter screen left of centre.
			bossY=centerY-((centerSizeY*playerOffsetToCenterY)/levelCenterY);
		}
		
		if(GameEngine.smLevelHasHardBoss)
		{
			// draw robot body
			if(smRobotBody!=null)
			{
				smRobotBody.draw(g,bossX,bossY);
			}
			
			// draw robot head
			if(smRobotHead!=null)
			{
				smRobotHead.draw(g,bossX,bossY);
			}
			
			// draw attack at the first collision box
			int explosionOffsetX;
			int explosionOffsetY;
			
			// Attacks sit at body collision boxes 0 and 1, jittering in the last 750 ms before the
			// next volley.
			explosionOffsetX=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,0,1)):0;
			explosionOffsetY=smRobotBody!=null?(Util.getCollisionBoxValue(smRobotBody,0,2)):0;
			
			if(GameEngine.smRobotShootingTimer<750)
			{
				explosionOffsetX+=Util.getRandom(3)-1;
			}
			
			if(smRobotAttack!=null)
			{
				smRobotAttack.draw(g,bossX+explosionOffsetX,bossY+explosionOffsetY);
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
				smRobotAttack.draw(g,bossX+explosionOffsetX,bossY+explosionOffsetY);
			}
			
			// robot fires
			if(GameEngine.smLevelHasHardBoss && smRobotBody!=null && GameEngine.smRobotShootingTimer<0)
			{
				// Firing happens here, during drawing: each volley is 2 shots, and every third
				// volley is 4, alternating between the two boxes through i & 1. Shot positions are
				// converted back by adding the camera, and the timer is reset to 2500 plus
				// getRandom(5000).
				int shots=2;
				++GameEngine.smRobotShotTimes;
				
				if((GameEngine.smRobotShotTimes%3)==0)
				{
					shots+=2;
				}
				
				for(int i=0;i<shots;++i)
				{
					int p1X=Util.getCollisionBoxValue(smRobotBody,i&1,1);
					int p1Y=Util.getCollisionBoxValue(smRobotBody,i&1,2);
					
					GameEngine.robotShoots(bossX+p1X+smCameraX,bossY+p1Y+smCameraY,-2+Util.getRandom()%4,5+Util.getRandom()%2);
				}
				
				GameEngine.smRobotShootingTimer=2500+Util.getRandom(5000);
			}
			
			// draw damaged pegs
			int objectCount=ObjectManager.getObjectCount();
			GameObject[] levelObjects=ObjectManager.getObjects();
			
			for(int i=0;i<objectCount;++i)
			{
				GameObject o=levelObjects[i];
				
				// Damaged robot pegs (flags 8192 and 16384) are drawn as part of the backdrop.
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
	
	/**
	 * Border around the level: fills each outside strip with smBorderColor, then tiles edge frames
	 * along it at half a tile's size, phased by the camera so they scroll with the level. Frames
	 * are 7 left, 1 top, 3 right, 5 bottom, and 0, 2, 6 and 4 for the corners.
	 */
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
			
			// With the camera at y 50 and a half tile height of 16, the first tile starts at -2.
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
			// The bottom strip is drawn regardless of the two flags.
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
	
	/**
	 * Draws the 24 px tiles (32 world px scaled by 96/128) that cover the given screen area, with
	 * two extra per axis for partial tiles. Tile 0 is empty; other ids use frame id - 1.
	 */
	public static void drawTileMap(Graphics g,int screenX,int screenY,int screenWidth,int screenHeight,int mapCornerX,int mapCornerY)
	{
		int tileX=mapCornerX/24;
		int tileY=mapCornerY/24;
		
		int maxTileX=tileX+(screenWidth/24)+2;
		int maxTileY=tileY+(screenHeight/24)+2;
		
		// Pixel phase of the first tile column. With the camera at 50, tileX is 2, offset -2 and
		// tiles start at x -2; at -10 the division truncates to 0, so tiles start at +10, where
		// the level begins.
		int offset=tileX*24-mapCornerX;
		
		int drawX=screenX;
		int drawY=screenY+tileY*24-mapCornerY;
		
		int tileIndex;
		byte tileSpriteID;
		
		int clipOffset=-offset;
		
		for(int y=tileY;y<maxTileY;++y,drawY+=24,drawX=screenX)
		{
			tileIndex=(y*GameEngine.smLevelTilesWidth)+tileX;
			
			for(int x=tileX;x<maxTileX;++x,++tileIndex,drawX+=24)
			{
				// Columns and indexes outside the tile array are skipped, so a camera left of or
				// above the map is allowed.
				if(x<0 || x>=GameEngine.smLevelTilesWidth || tileIndex<0 || tileIndex>=GameEngine.smLevelTiles.length)
				{
					continue;
				}
				
				tileSpriteID=GameEngine.smLevelTiles[tileIndex];
				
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
		final int accumulatedTime=GameEngine.smAccumulatedTime;
		
		// no interpolation outside the running game state
		final int updateRate = GameEngine.smGameState != 0 ? 0 : accumulatedTime;
		
		// Each piece has six ints in smRigidBodyItems: 0 and 1 are its position and 4 and 5 its
		// attach offset from the player, all with 8 fraction bits.
		final int speedX=GameEngine.smPlayerX-GameEngine.smPlayerOldX;
		final int speedY=GameEngine.smPlayerY-GameEngine.smPlayerOldY;
		// Same interpolation as drawPlayer: smAccumulatedTime/33 of the last move, only in game
		// state 0.
		final int interpolatedOffsetX=(speedX*updateRate)/33;
		final int interpolatedOffsetY=(speedY*updateRate)/33;
		
		final int px=GameEngine.smRigidBodyItems[(index*6)+0]*96>>7;
		final int py=GameEngine.smRigidBodyItems[(index*6)+1]*96>>7;
		
		int x=px-(smCameraX<<8);
		int y=py-(smCameraY<<8);
		
		final int headingBaseX=x;
		final int headingBaseY=y;
		
		final int ux=(((GameEngine.smPlayerX+interpolatedOffsetX+GameEngine.smRigidBodyItems[(index*6)+4])*96)>>7)-(smCameraX<<8);
		final int uy=(((GameEngine.smPlayerY+interpolatedOffsetY+GameEngine.smRigidBodyItems[(index*6)+5])*96)>>7)-(smCameraY<<8);
		
		// Direction in pixels from the attach point to the piece.
		final int pX=headingBaseX-ux>>8;
		final int pY=headingBaseY-uy>>8;
		
		if(index==0)
		{
			// first piece is moved back along its direction to the player
			int len=Util.sqrtApproximate(pX,pY);
			// Piece 0 is drawn 16 px (4096 with 8 fraction bits) back along that direction,
			// towards its attach point; the other pieces are drawn at the attach point.
			if(len==0)
			{
				len=1;
			}
			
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
		
		int angle=(Util.atan2(pY,pX)>>8);
		
		// Each piece uses its own animation and frame from ANIMS and is rotated to the direction.
		smMonkey.setAnimation((ANIMS[index]&0xFFFF),0,false);
		smMonkey.setAnimationFrame((ANIMS[index]>>16));
		SpriteObject.setRotation(angle<<8);
		
		// draw monkey
		smMonkey.draw(g,x>>8,y>>8);
		SpriteObject.setRotation(0);
		
		// draw glue that sticks the monkey
		if(GameEngine.smPowerupCollected==32 && index!=0)
		{
			// Glue uses the piece index as frame on pieces 1 to 4 while powerup 32 is collected.
			smGlueSprite.setAnimationFrame(index);
			smGlueSprite.draw(g,headingBaseX>>8,headingBaseY>>8);
		}
		
		// draw collected panda on monkey
		if(index>=1 && 5-GameEngine.smBabyPandasCollected<=index)
		{
			// Collected pandas sit on the last pieces: with 2 collected, on pieces 3 and 4.
			smBabyPandaCollected.draw(g,headingBaseX>>8,headingBaseY>>8);
		}
		
		// draw beans can on monkey
		if(index==3 && GameEngine.smPowerupCollected==33)
		{
			// The beans can rides on piece 3 while powerup 33 is collected.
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
		// Draws each loaded area overlay at the current map position; smMapX/Y must already be set
		// by drawLevelSelectionBackground.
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
				s.draw(g,-smMapX+(smScreenWidth>>1),-smMapY+(smScreenHeight>>1));
			}
		}
	}
	
	// draw level selection background
	public final static void drawLevelSelectionBackground(Graphics g)
	{
		drawOcean(g);
		
		final int state=GameEngine.smLevelSelectionState;
		
		final int area=GameEngine.smLevelSelectionArea;
		
		// Map point of the selected area, taken from the background's collision box of that index.
		int tx=Util.getCollisionBoxValue(smLevelSelBackground,area,1);
		int ty=Util.getCollisionBoxValue(smLevelSelBackground,area,2);
		
		// move to another island
		final int moveTime=250;
		
		// While moving between areas (the first 250 ms in state 0) the point eases from the old
		// area's box to the new one, and the swing adds an offset along the travel direction,
		// bounded by min(width, height)/32, about 7 px on a 240 px screen.
		if(state==0 && GameEngine.smLevelSelectionMoveAnimTimer<moveTime)
		{
			final int t=GameEngine.smLevelSelectionMoveAnimTimer;
			
			final int sx=Util.getCollisionBoxValue(smLevelSelBackground,GameEngine.smLevelSelectionAreaOld,1);
			final int sy=Util.getCollisionBoxValue(smLevelSelBackground,GameEngine.smLevelSelectionAreaOld,2);
			
			int deltaX=tx-sx;
			int deltaY=ty-sy;
			
			final int toT=Util.smoothStep(t,0,moveTime);
			
			tx=sx+((deltaX*toT)>>10);
			ty=sy+((deltaY*toT)>>10);
			
			// The |1 keeps the divisor non-zero when both areas share a point.
			int distance=Util.sqrtApproximate(deltaX,deltaY)|1;
			deltaX<<=8;
			deltaY<<=8;
			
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

	
	
	/**
	 * Draws the map, the area overlays and, by state, the area label, the closeup sliding out
	 * (states 2 and 3) or in (1 and 4) with level icons and texts, and the scroll arrows.
	 */
	public static final void drawLevelSelection(Graphics g)
	{
		int moveAnimThreshold = 250;
		
		drawLevelSelectionBackground(g);
		
		int selState = GameEngine.smLevelSelectionState;
		int selStateTimer = GameEngine.smLevelSelectionStateTimer;
		int selArea = GameEngine.smLevelSelectionArea;
		int selLevel = GameEngine.smLevelSelectionLevel;
		
		drawLevelSelectionIcons(g);

		if(selState == 0 && GameEngine.smLevelSelectionMoveAnimTimer >= moveAnimThreshold)
		{
			smLevelSelYouAreHere.draw(g, smScreenWidth/2, smScreenHeight/2);
			
			// draw text
			if( selArea <= 4 && GameEngine.areaLocked(selArea) )
			{
				// Areas up to 4 that are locked show the locked text instead of their label.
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
				// In states 2 and 3 the closeup slides away to the left: at time 0 the eased value
				// is full and the closeup is centred, and by 500 ms it reaches one screen to the
				// left, after which it is no longer drawn.
				int param;
				
				// to offScreen region
				param = moveAnimSmoothThreshold - selStateTimer;
				param *= param;
				param = Util.smoothStep(param, 0, moveAnimSmoothThresholdSq);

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
				// States 1 and 4 slide in from one screen left to the centre over 500 ms, easing
				// the squared time.
				param *= param;
				param = Util.smoothStep(param, 0, moveAnimSmoothThresholdSq);

				closeUpX += -smScreenWidth + (smScreenWidth * param >> 10);
			}
	
			smLevelSelCloseupArea.setAnimation(selArea, 0, false);
			smLevelSelCloseupArea.draw(g, closeUpX, closeUpY);
			
			if( selStateTimer > 350 && selStateTimer < 650 )
			{
				// X shaking
				int maxShake = 300;
				// Between 350 and 650 ms the closeup shakes sideways; the amplitude grows with the
				// time past 450, to about 3 px at 650, and has the opposite sign before 450.
				int shakeTimer = selStateTimer - 450;
				int shakeX = 3 * 1024 * shakeTimer / maxShake;
				int sincos = Util.getSin( shakeX );

				sincos = sincos * 5 * shakeTimer / maxShake;
				closeUpX += sincos >> 12;
			}

			// Icons are drawn in order of screen y: if icon 9 is above icon 0 the loop runs from 9
			// down to 0, so lower icons are drawn later and overlap the ones above them.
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
				
				// Levels 0 to 5 use the normal icon, 6 to 8 the special one, and 9 the boss one.
				SpriteObject iconToUse = smLevelSelIconNormal;
				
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

				// Icon frame: 3 when locked, 0 for rank 5, 2 for rank 0, and 1 otherwise; frame 4
				// adds a crown on top.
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
				
				// A shaken icon wobbles sideways by up to 2 px while its shake time runs.
				if( it == GameEngine.smLevelSelectionShakeId && GameEngine.smLevelSelectionShakeTime > 0 )
				{
					int sinusX;
					int shakeMaxTime = 256;
					sinusX = GameEngine.smLevelSelectionShakeTime;
					
					sinusX = 1024 * 2 * sinusX / shakeMaxTime;
					
					x += (Util.getSin(sinusX) * 2) >> 12;
				}
				
				iconToUse.draw(g, closeUpX + x, closeUpY + y);
				
				// crown
				if( GameEngine.smLevelCompleteWithCrown[ GameEngine.getCurrentLevel(selArea, it) ] )
				{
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
			
			// The level number is shown 1-based, out of 10.
			smStrBuffer.append(smTextLevel).append(" ").append(selLevel+1).append("/").append(10);
			GameEngine.smSelectionImageFont.drawString(g, smStrBuffer.toString(), smScreenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			
			smStrBuffer.delete(0, smStrBuffer.length());
			
			textY += GameEngine.smSelectionImageFont.getHeight();

			
			// The second line appears only for locked levels and for ranks 0, 1 and 5; other ranks
			// have no second line.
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
	 * Draws a framed box centred at (x, y). Frame animations are 0 bottom, 1 top, 2 right, 3 left,
	 * and 7, 6, 5 and 4 for the corners; animation 7 sets the border size as its width minus its
	 * pivot.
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
		// The inner size is rounded down to whole edge tiles and one more tile is added. With w
		// 200, border 8 and tile 16: (184/16 + 1) * 16 + 16 = 208.
		h = (((h-borderH-borderH) / borderTileH)+1)*borderTileH+borderH+borderH;
		

        x = x - (w >> 1);
		y = y - (h >> 1);
		
		// draw background
		g.setColor(bgColor);
		// Background fill first; the frame is drawn on top of it.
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
	
	/**
	 * Only the sticky state (player state 3) draws an arrow here, 55 px out along the sticky angle
	 * and pulsing by up to 15 px.
	 */
	public static final void drawPowerup(Graphics g)
	{
		int dx, dy;
		int stickyOutPosition = 55, stickyAngle;
		
		if( GameEngine.smPlayerState == 3 ) // sticky
		{
			stickyOutPosition += 15 * Util.getCos(GameEngine.smTimer) >> 12;
			stickyAngle = GameEngine.getStickyPowerupAngle();
			dx = stickyOutPosition * Util.getCos(stickyAngle) >> 12;
			dy = stickyOutPosition * Util.getSin(stickyAngle) >> 12;
			
			dx += GameEngine.smPlayerX >> 8;
			dy += GameEngine.smPlayerY >> 8;
			
			// World position to screen position.
			dx = (dx * 96 >> 7) - smCameraX;
			dy = (dy * 96 >> 7) - smCameraY;
			
			drawArrowIndicator(g, smHudArrowGreen, dx,dy, stickyAngle << 8);
		}
	}
	
	/**
	 * Valve with its falling water. The flow is drawn while no water stop timer runs and the valve
	 * has flag 256, clipped to the valve's column from its top downwards.
	 */
	private static final void drawValveBackground(Graphics g, GameObject valve)
	{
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
			
			// Lowest point the water can reach on screen: half a screen below the scaled level
			// bottom.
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
			// The water front grows from the valve down to drawMaxY over 5000 ms of the valve's
			// life. Once it is full, the flow scrolls with life time; before that the scroll stays
			// 0.
			waterOffsetY = -waterOffsetY + (lifeTimer>>4) % (waterOffsetY);
			if( timerDiff < timerMax )
			{
				waterOffsetY = 0;
			}
			
			waterLevel = (valve.mPosY >> 8) * 96 >> 7;
			waterLevel = waterLevel + ((drawMaxY - waterLevel) * timerDiff / timerMax);
			
			drawY = 0;
			drawX = x + (w >> 1);
			
			// Segments repeat every 3/4 of the flow sprite height upward from the front; each next
			// one is shifted vertically by a sine term of up to 2 px.
			for(int dy=waterLevel;dy > waterStartLevel;dy-=smValveFlow.getHeight() * 3/4)
			{
				smValveFlow.draw(g, drawX, dy - smCameraY + waterOffsetY + drawY);
				sin = Util.getSin(lifeTimer + (dy << 2));
				drawY = sin >> 11;
			}
			
			g.setClip(0, 0, smScreenWidth, smScreenHeight);
		}
		
		// draw valve image itself
		if( isVisibleOnScreen(x, y, w, h) )
		{
			int animationID = 0;
			
			// The valve frame cycles every 100 ms while the water flows.
			if( GameEngine.smWaterStoppedTimer == 0 && valve.getBoolean(256) )
			{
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
			
			// The water switch animates only while a water stop timer runs.
			if( GameEngine.smWaterStoppedTimer != 0 && valve.getBoolean(256) )
			{
				animationID = GameEngine.smTimer / 100 % smValve.getFrameCount();
			}
			
			smValveTimer.setAnimationFrame(animationID);
			smValveTimer.draw(g, x + (w >> 1), y + (h >> 1));
		}
	}
	
	/**
	 * Draws the shark. In states 0, 1, 4 and 5 only the fin shows, in the backgroundPass call of
	 * states 0 and 1. Otherwise the backgroundPass call draws the upper frame with its teeth and
	 * eyes, and the jaw (frame 1, teeth bits 6 and up) is drawn once: in that call while no peg is
	 * swallowed, else by doDraw's later call.
	 */
	private static final void drawShark(Graphics g, GameObject shark, boolean backgroundPass)
	{
		int x, y;
		int amountX, amountY;
		
		if( GameEngine.smSharkState == 4 || GameEngine.smSharkState == 5 || GameEngine.smSharkState == 0 || GameEngine.smSharkState == 1 )
		{
			if( GameEngine.smSharkState == 0 || GameEngine.smSharkState == 1 )		
			{
				if( backgroundPass )
				{
					// The fin sinks below the surface by up to its own height near either wall, in
					// the first 15 ms of state 0, and over state 1; the largest of these amounts
					// is used.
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
					
					// Distance to the right wall, less 32.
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
					
					// In state 1 the sink grows in proportion to state time over the goal time.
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
		
		// Charging state 3 wiggles both the body and the jaw.
		if( GameEngine.smSharkState == 3 ) // charging
		{
			// wiggle
			x += Util.getRandom(5) - 2;
			y += Util.getRandom(2) - 1;
			
			amountX += Util.getRandom(5) - 2;
		}
		
		// floating
		
		waterAmount = Util.getSin( GameEngine.smSharkStateTimer << 5 ) * 13 >> 12;
		// The jaw floats up by up to 13 px with the state timer.
		amountY -= Math.abs(waterAmount);
		
		if( backgroundPass )
		{
			smShark.setAnimationFrame(0);
			smShark.draw(g, x, y);
			
			// draw teeth
			int teethIt = 0;
			// Collision box 0, value 5, gives the number of teeth per row; bit i of
			// smSharkTeethsLeft keeps upper tooth i drawn.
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
				// Eyes show throughout charging, otherwise for 250 ms of each cycle of 1000 + 500
				// * HP ms.
				smShark.setAnimationFrame(2);
				
				smShark.draw(g, x, y);
			}
		}
		
		// draw shark and teeth
		if( !backgroundPass || (backgroundPass && !GameEngine.smLevelHasShark || GameEngine.smSharkSwallowedPeg == null) )
		{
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
	 * Screen x of a tooth: ids 0 to 5 are on the upper frame, 6 and up on the jaw. It changes
	 * smShark's current frame as a side effect.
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
		
		// Jaw teeth include the float offset but not the charge wiggle.
		if( redTooth )
		{
			int waterAmount;
			
			waterAmount = Util.getSin( GameEngine.smSharkStateTimer << 5 ) * 13 >> 12;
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

  /**
   * Draws fan wind as particles and leaves inside the bounding box. mTypeData gives the direction:
   * 1 up, 3 down, 4 left, 2 right; 0 sets both speeds to zero, so both the horizontal and the
   * vertical layout are drawn.
   */
  private static final void drawFan(Graphics graphics, GameObject object) {
    object.getBoundingBox();
    int hitboxWidth = GameObject.smBoundingBoxW;
    int hitboxHeight = GameObject.smBoundingBoxH;

    // bounding box is scaled by 96/128 into screen space
    int screenX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
    int screenY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
    int screenWidth = hitboxWidth * 96 >> 7;
    int screenHeight = hitboxHeight * 96 >> 7;

    if (!isVisibleOnScreen(screenX, screenY, screenWidth, screenHeight)) {
      return;
    }

    int speedX = 0;
    int speedY = 0;
    switch (object.mTypeData) {
      case 0:
        speedX = 0;
        speedY = 0;
        break;
      case 1:
        speedX = 0;
        speedY = -256;
        break;
      case 3:
        speedX = 0;
        speedY = 256;
        break;
      case 4:
        speedX = -256;
        speedY = 0;
        break;
      case 2:
        speedX = 256;
        speedY = 0;
        break;
    }

    smFanLeaf.setAnimation(0, 0, false);

    // Counts grow with area: a 96 by 48 px box gives 4608 >> 11 = 2 particles and 0 leaves, raised
    // to 1.
    int numParticles = (screenWidth * screenHeight) >> 11;
    int numLeaves = (screenWidth * screenHeight) >> 13;

    if (numLeaves < 1) {
      numLeaves = 1;
    }

    if (speedY == 0) {
      // fixed seed so the particle layout stays the same every frame
      Util.setSeed(123L);
      // The fixed seed gives the same random sequence every frame, so particles only move with the
      // timer; x scrolls by timer >> 5 in the blow direction and is wrapped into the box.
      for (int i = 0; i < numParticles; i++) {
        smFanParticle.setAnimationFrame(i % smFanParticle.getFrameCount());
        smFanParticle.draw(
          graphics,
          screenX + ((Util.getRandom() + ((speedX < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 5)) % screenWidth + screenWidth) % screenWidth,
          screenY + Util.getRandom() % screenHeight);
      }

      for (int i = 0; i < numLeaves; i++) {
        // Leaves move twice as fast, at timer >> 4.
        int leafTargetX = (Util.getRandom() + ((speedX < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 4)) % screenWidth;
        // % keeps the sign of a sum the negated timer has outweighed; the wrap keeps the leaf in
        // the fan area.
        if (leafTargetX < 0) { leafTargetX += screenWidth; }
        int nextX = screenX + leafTargetX;
        int leafTargetY =
          screenY + Util.getRandom() % screenHeight + (Util.getSin((GameEngine.smTimer >> 3) + (i << 9)) >> 9);
        int max = smFanLeafEnd.getFrameCount() - 1;

        // near the edges the leaf end frames are used instead of the full leaf
        if (leafTargetX < 32 || leafTargetX > screenWidth - 32) {
          // Within 32 px of an edge a leaf uses the end frames: at x 8 with max 4 the frame is 4 -
          // 1 = 3.
          int sprite = 0;
          if (leafTargetX < 32) { sprite = max - ((max * leafTargetX) >> 5); }
          if (leafTargetX > screenWidth - 32) { sprite = (max * (leafTargetX - (screenWidth - 32))) >> 5; }
          if (sprite > max - 1) { sprite = max - 1; }
          smFanLeafEnd.setAnimationFrame(sprite);
          smFanLeafEnd.draw(graphics, nextX, leafTargetY);
        } else {
          // Middle leaves animate one frame per 100 ms; the vertical layout below uses timer >> 7
          // instead.
          smFanLeaf.setAnimationFrame((GameEngine.smTimer / 100) % smFanLeaf.getFrameCount());
          smFanLeaf.draw(graphics, nextX, leafTargetY);
        }
      }
    }

    if (speedX == 0) {
      Util.setSeed(123L);
      for (int i = 0; i < numParticles; i++) {
        smFanParticle.setAnimationFrame(i % smFanParticle.getFrameCount());
        smFanParticle.draw(
          graphics,
          screenX + (Util.getRandom() % screenWidth),
          screenY + ((Util.getRandom() + ((speedY < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 5)) % screenHeight + screenHeight) % screenHeight);
      }

      // The vertical layout mirrors the horizontal one with the axes swapped; leaves sway sideways
      // by a sine term.
      for (int i = 0; i < numLeaves; i++) {
        int nextX =
          screenX + (Util.getRandom() % screenWidth) + (Util.getSin((GameEngine.smTimer >> 3) + (i << 9)) >> 9);
        int leafY = (Util.getRandom() + ((speedY < 0 ? -GameEngine.smTimer : GameEngine.smTimer) >> 4)) % screenHeight;
        if (leafY < 0) { leafY += screenHeight; }
        int max = smFanLeafEnd.getFrameCount() - 1;
        int leafTargetY = screenY + leafY;

        if (leafY < 32 || leafY > screenHeight - 32) {
          int sprite = 0;
          if (leafY < 32) { sprite = max - ((max * leafY) >> 5); }
          if (leafY > screenHeight - 32) { sprite = (max * (leafY - (screenHeight - 32))) >> 5; }
          smFanLeafEnd.setAnimationFrame(sprite);
          smFanLeafEnd.draw(graphics, nextX, leafTargetY);
        } else {
          smFanLeaf.setAnimationFrame((GameEngine.smTimer >> 7) % smFanLeaf.getFrameCount());
          smFanLeaf.draw(graphics, nextX, leafTargetY);
        }
      }
    }
  }

  /**
   * Menu backdrop of one of three kinds by menu id. The ids in the first test get a white screen.
   * Ids 10, 11 and 18, and 1, 2, 5, 14, 15 and 16 unless smDrawApeMenuBackground is set, get a
   * gradient with a title box. All others get the gradient with the live level scene, particles, a
   * title box for most ids and an optional body box.
   */
  public static final void drawMenuBackground(Graphics graphics, int menuId, int menuTitleHeight) {
    if (menuId != 7 && menuId != 8 && menuId != 27 && menuId != 28 && menuId != 33
        && menuId != 32 && menuId != 34 && menuId != 24 && menuId != 31) {
      if (menuId != 10 && menuId != 11 && menuId != 18 && (GameEngine.smDrawApeMenuBackground
          || menuId != 2 && menuId != 5 && menuId != 14 && menuId != 1 && menuId != 16 && menuId != 15)) {
        int bottomColor = BACKGROUND_COLORS[3];
        int height = smScreenHeight >> 1;
        drawGradientRect(graphics, 0, 0, smScreenWidth, height, 0xA2E1FB, bottomColor, 5);
        graphics.setColor(bottomColor);
        graphics.fillRect(0, height, smScreenWidth, smScreenHeight - height);

        // Menu 20 leaves out the level objects and the player.
        if (menuId != 20) {
          drawObjects(graphics, true);
          drawPlayer(graphics, false);
          drawObjects(graphics, false);
        }

        ParticleSystem.drawEffects(graphics);

        if (menuId != 0 && menuId != 42 && menuId != 24 && menuId != 26 && menuId != 29) {
          int scaledMenuTitleHeight;
          if (smTextBoxSprites != null) {
            // The title box is centred on y 0 with twice the title height less twice the frame
            // pivot, so only its lower half shows; 30 px extra on each side push the side frames
            // off screen.
            scaledMenuTitleHeight = (menuTitleHeight << 1) - (smTextBoxSprites.getPivotY() << 1);
          } else {
            scaledMenuTitleHeight = menuTitleHeight << 1;
          }
          drawTextBoxBackground(graphics, smScreenWidth >> 1, 0, smScreenWidth + 30 + 30,
                                scaledMenuTitleHeight, smTextBoxSprites, TEXTBOX_FILL_COLOR);
        }

        if (GameEngine.drawTextboxBackground(menuId)) {
          // Body box: 80% of the screen width and 75% of the height below the title and above the
          // soft keys, centred between the title and the screen bottom.
          int menuBoxWidth = Toolkit.getScreenWidth() * 80 / 100;
          int menuBoxHeight =
            (Toolkit.getScreenHeight() - Toolkit.getSoftKeyAreaHeight() - menuTitleHeight) * 75 / 100;
          drawTextBoxBackground(graphics, smScreenWidth >> 1, (menuTitleHeight + smScreenHeight) >> 1,
                                menuBoxWidth, menuBoxHeight, smTextBoxSprites, TEXTBOX_FILL_COLOR);
        }
        return;
      }

      int bottomColor = BACKGROUND_COLORS[3];
      int height = smScreenHeight >> 1;
      drawGradientRect(graphics, 0, 0, smScreenWidth, height, 0xA2E1FB, bottomColor, 5);
      graphics.setColor(bottomColor);
      graphics.fillRect(0, height, smScreenWidth, smScreenHeight - height);

      int scaledMenuTitleHeight;
      if (smTextBoxSprites != null) {
        scaledMenuTitleHeight = (menuTitleHeight << 1) - (smTextBoxSprites.getPivotY() << 1);
      } else {
        scaledMenuTitleHeight = menuTitleHeight << 1;
      }
      drawTextBoxBackground(graphics, smScreenWidth >> 1, 0, smScreenWidth + 30 + 30,
                            scaledMenuTitleHeight, smTextBoxSprites, TEXTBOX_FILL_COLOR);

      if (GameEngine.drawTextboxBackground(menuId)) {
        int menuBoxWidth = Toolkit.getScreenWidth() * 80 / 100;
        int menuBoxHeight =
          (Toolkit.getScreenHeight() - Toolkit.getSoftKeyAreaHeight() - menuTitleHeight) * 75 / 100;
        drawTextBoxBackground(graphics, smScreenWidth >> 1, (menuTitleHeight + smScreenHeight) >> 1,
                              menuBoxWidth, menuBoxHeight, smTextBoxSprites, TEXTBOX_FILL_COLOR);
      }
      return;
    }

    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, smScreenWidth, smScreenHeight);
  }

  public static final void createAlphaImages() {}

  public static final void drawPandas(Graphics graphics) {}

  /**
   * Passes only the three corners to Graphics.fillTriangle; cornerSegments is not read.
   */
  public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int cornerSegments) { graphics.fillTriangle(x1, y1, x2, y2, x3, y3); }

  /**
   * Draws a robot arm's chain from its centre to the screen edge, then its hand. Links are 18 px
   * apart, each bobbing by up to 7 px on a sine whose phase grows by 32 per link. The left arm
   * uses frames 3 and 2, the right arm frames 1 and 0.
   */
  public static final void drawRobotArms(Graphics graphics, GameObject object) {
    if (smRobotArms == null) { return; }

    object.getBoundingBox();
    int screenX = (GameObject.smBoundingBoxX * 96 >> 7) - smCameraX;
    int screenY = (GameObject.smBoundingBoxY * 96 >> 7) - smCameraY;
    int screenWidth = GameObject.smBoundingBoxW * 96 >> 7;
    int screenHeight = GameObject.smBoundingBoxH * 96 >> 7;

    int chainOffset = 18;
    int guideWidthPerChain = 18;
    int amplitude = 7;
    int amplitudeShift = 12;
    int phaseScale = 1024;

    int index = 0;
    int sinEntry;
    int startX;

    if (object == GameEngine.smRobotArmLeft) {
      smRobotArms.setAnimationFrame(3);
      startX = screenX + (screenWidth >> 1);

      // chain links from the arm base to the left screen edge
      while (startX > -chainOffset) {
        sinEntry = Util.getSin((GameEngine.smTimer >> 2) + ((index * phaseScale) >> 5));
        int phase = (sinEntry * amplitude) >> amplitudeShift;
        smRobotArms.draw(graphics, startX, screenY + (screenHeight >> 1) + phase);
        startX -= guideWidthPerChain;
        index++;
      }

      sinEntry = Util.getSin((GameEngine.smTimer >> 2));
      int phase = (sinEntry * amplitude) >> amplitudeShift;
      smRobotArms.setAnimationFrame(2);
      smRobotArms.draw(graphics, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1) + phase);
    } else if (object == GameEngine.smRobotArmRight) {
      smRobotArms.setAnimationFrame(1);
      startX = screenX + (screenWidth >> 1);

      // chain links from the arm base to the right screen edge
      while (startX < smScreenWidth + chainOffset) {
        sinEntry = Util.getSin((GameEngine.smTimer >> 2) + ((index * phaseScale) >> 5));
        int phase = (sinEntry * amplitude) >> amplitudeShift;
        smRobotArms.draw(graphics, startX, screenY + (screenHeight >> 1) + phase);
        startX += guideWidthPerChain;
        index++;
      }

      sinEntry = Util.getSin((GameEngine.smTimer >> 2));
      int phase = (sinEntry * amplitude) >> amplitudeShift;
      smRobotArms.setAnimationFrame(0);
      smRobotArms.draw(graphics, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1) + phase);
    }
  }

  /**
   * Achievement name typed in and out: the reveal is 0 at a timer of 2500, full from 1988 down to
   * 512, and back to 0 at 0, so the name types in and out over 512 ms at each end.
   */
  private static final void drawAchievementUnlocked(Graphics graphics) {
    int visibleTimer = GameEngine.smAchievementIconVisibleTimer;
    if (visibleTimer <= 0) { return; }
    int achievementAlpha;
    if (visibleTimer < 512) {
      achievementAlpha = visibleTimer;
    } else if (visibleTimer > 1988) {
      achievementAlpha = 2500 - visibleTimer;
    } else {
      achievementAlpha = 512;
    }
    int height = GameEngine.smSelectionImageFont.getHeight();
    // Placed four font lines above the soft key area.
    int achievementDisplayY =
      smScreenHeight - Toolkit.getSoftKeyAreaHeight() - (height << 2);
    drawTextLetterByLetter(
      graphics,
      GameEngine.smSelectionImageFont,
      GameEngine.smUnlockedAchievementName,
      smScreenWidth >> 1,
      achievementDisplayY,
      achievementAlpha * 1024 / 512);
  }

  /**
   * Ticker strip near the bottom. State 1 widens it with the square of the timer (562500 is 750
   * squared, so at 375 the width is a quarter); state 2 shows the scrolling text; state 3 slides
   * it right with the square of the timer over 512 squared.
   */
  public static final void drawTickerBox(Graphics graphics) {
    if (GameEngine.smTickerBoxState == 0) { return; }

    int boxHeight = GameEngine.smTextImageFont.getHeight() + 5 + 5;
    int dstY = smScreenHeight - Toolkit.getSoftKeyAreaHeight() - boxHeight - boxHeight / 2;
    int diffX = smScreenWidth + 30 + 30;
    int left = 0;

    if (GameEngine.smTickerBoxState == 3) {
      left = diffX * GameEngine.smTickerTextTimer * GameEngine.smTickerTextTimer / 262144;
    } else if (GameEngine.smTickerBoxState == 1) {
      diffX = diffX * GameEngine.smTickerTextTimer * GameEngine.smTickerTextTimer / 562500;
    }

    smTickerBoxLeft.draw(graphics, left + (smScreenWidth >> 1) - (diffX >> 1), dstY + boxHeight / 2);

    int len = smTickerBoxCenter.getWidth();

    for (int i = 0; i < diffX; i += len) {
      smTickerBoxCenter.draw(graphics, left + (smScreenWidth >> 1) - (diffX >> 1) + i, dstY + boxHeight / 2);
    }

    smTickerBoxRight.draw(graphics, left + (smScreenWidth >> 1) + (diffX >> 1), dstY + boxHeight / 2);

    int textX = left + GameEngine.smTickerScrollingOffset;

    // The text width is measured once and cached until the field is set back to -1.
    if (GameEngine.smTickerTextLength == -1) {
      GameEngine.smTickerTextLength = GameEngine.smTextImageFont.stringWidth(GameEngine.smTickerText);
    }

    if (GameEngine.smTickerBoxState == 2) { // show text
      GameEngine.smTextImageFont.drawString(graphics,
        GameEngine.smTickerText,
        textX,
        dstY + 5, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws the first ratio/1024 of the text, so 512 shows the first half of the characters. x is
   * the centre of the full text, so letters do not move as more appear; the width comes from
   * smSelectionImageFont. ratio must stay in 0..1024 for substring to accept the end index.
   */
  public static final void drawTextLetterByLetter(
      Graphics graphics, ImageFont font, String text, int x, int y, int ratio) {
    font.drawString(graphics,
      text.substring(0, text.length() * ratio / 1024),
      x - (GameEngine.smSelectionImageFont.stringWidth(text) >> 1),
      y, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Restarts the 1500 ms blink window.
   */
  public static void startShopFlashing() { smShopFlashTimestamp = (int)System.currentTimeMillis(); }

  public static void stopShopFlashing() { smShopFlashTimestamp = (int)System.currentTimeMillis() - 10000; }

  /**
   * Height left for the description text in the wardrobe; smMapShopWindow must be loaded.
   */
  public static int getWardrobeTextboxHeight() {
    int textBoxHeight = smScreenHeight * 75 / 100;
    int maxHeight = smScreenHeight - Toolkit.getSoftKeyAreaHeight() * 2;
    if (textBoxHeight > maxHeight) { textBoxHeight = maxHeight; }
    return textBoxHeight - smMapShopWindow.getHeight() - GameEngine.smSelectionImageFont.getHeight() * 2;
  }

  /**
   * Shop screen: framed box, blinking fruit count, the selected item in its window with an owned
   * mark, its name, its price or bought text, the description and the scroll arrows.
   */
  public static final void drawWardrobe(Graphics graphics) {
    long currentTime = System.currentTimeMillis();
    int flashElapsed = (int)currentTime - smShopFlashTimestamp;

    int midX = smScreenWidth / 2;
    int midY = smScreenHeight / 2;
    int textBoxWidth = smScreenWidth * 7 / 10;
    int textBoxHeight = smScreenHeight * 75 / 100;
    int maxHeight = smScreenHeight - Toolkit.getSoftKeyAreaHeight() * 2;

    if (textBoxHeight > maxHeight) { textBoxHeight = maxHeight; }

    drawTextBoxBackground(graphics,
      midX,
      midY,
      textBoxWidth,
      textBoxHeight,
      smTextBoxSpritesShop,
      0xF3DBDB);

    int textBoxCenterX = midX;
    int textBoxCenterY = midY;

    int height = smMapShopWindow.getHeight();
    int selectionY = textBoxCenterY - textBoxHeight / 2 + height / 2;

    // the fruit counter blinks for the first 1500 ms after flashing starts
    if (flashElapsed >= 1500 || (flashElapsed & 0x100) != 0) {
      // The count sits at the top left, offset by one digit's size, after the shop icon.
      int monkeyShopIcon_PosX = smHudNumbers.getWidth();
      int monkeyShopIcon_PosY = smHudNumbers.getHeight();

      smMonkeyShopIcon.draw(graphics, monkeyShopIcon_PosX, monkeyShopIcon_PosY);
      monkeyShopIcon_PosX = monkeyShopIcon_PosX + smMonkeyShopIcon.getWidth();

      drawNumber(graphics,
        smHudNumbers, GameEngine.smFruitsStored, monkeyShopIcon_PosX, monkeyShopIcon_PosY, false);
    }

    smMapShopWindow.draw(graphics, textBoxCenterX, selectionY);

    // The stored powerup marks the matching item as owned. The last slot uses the dummy sprite
    // loaded by loadShopSprites step 1.
    if (GameEngine.smPowerupStored == Tuner.POWERUPS[GameEngine.smSelectedWardrobePowerup]) {
      if (GameEngine.smSelectedWardrobePowerup == Tuner.POWERUPS.length - 1) {
        smMapShopDummyLocked.draw(graphics, textBoxCenterX, selectionY);
        smMonkeyShopBoughtIcon.draw(graphics, textBoxCenterX, selectionY);
      } else {
        smMapShopItemsSelected.setAnimation(GameEngine.smSelectedWardrobePowerup, -2, true);
        smMapShopItemsSelected.draw(graphics, textBoxCenterX, selectionY);
        smMonkeyShopBoughtIcon.draw(graphics, textBoxCenterX, selectionY);
      }
    } else if (GameEngine.smSelectedWardrobePowerup == Tuner.POWERUPS.length - 1) {
      smMapShopDummyLocked.draw(graphics, textBoxCenterX, selectionY);
    } else {
      smMapShopItems.setAnimation(GameEngine.smSelectedWardrobePowerup, -2, true);
      smMapShopItems.draw(graphics, textBoxCenterX, selectionY);
    }

    int selectedY = selectionY + smMapShopWindow.getHeight() / 2;
    graphics.setColor(0xffffff);
    selectedY = selectedY + GameEngine.smSelectionImageFont.getHeight();
    GameEngine.smSelectionImageFont.drawString(graphics,
      smShopNames[GameEngine.smSelectedWardrobePowerup],
      smScreenWidth >> 1, selectedY, Graphics.HCENTER);
    selectedY = selectedY + GameEngine.smSelectionImageFont.getHeight();

    // The price shows while the item is not opened and not free; 999 is shown as a question mark,
    // and other prices blink with the fruit count.
    if ((GameEngine.smPowerupOpened & 1 << GameEngine.smSelectedWardrobePowerup) == 0
        && Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup] != 0) {
      // a price of 999 is shown as unknown
      if (Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup] == 999) {
        smStrBuffer.append(smTextShopCost);
        smStrBuffer.append(" ");
        smStrBuffer.append("?");
        GameEngine.smSelectionImageFont.drawString(graphics,
          smStrBuffer.toString(), smScreenWidth >> 1, selectedY, Graphics.HCENTER);
        smStrBuffer.delete(0, smStrBuffer.length());
      } else if (flashElapsed >= 1500
                || (flashElapsed & 0x100) != 0) {
        smStrBuffer.append(smTextShopCost);
        smStrBuffer.append(" ");
        smStrBuffer.append(Tuner.POWERUP_PRICES[GameEngine.smSelectedWardrobePowerup]);
        GameEngine.smSelectionImageFont.drawString(graphics,
          smStrBuffer.toString(), smScreenWidth >> 1, selectedY, Graphics.HCENTER);
        smStrBuffer.delete(0, smStrBuffer.length());
      }
    } else {
      GameEngine.smSelectionImageFont.drawString(graphics,
        smTextShopCostBought, smScreenWidth >> 1,
        selectedY, Graphics.HCENTER);
    }

    // Description menus come from loadShopSprites step 3.
    MenuObject shopMenu = smShopTexts[GameEngine.smSelectedWardrobePowerup];
    shopMenu.doDraw(graphics, midX - shopMenu.getWidth() / 2, selectedY);
    smScrollLeftAnimations.draw(graphics, 8, smScreenHeight >> 1);
    smScrollRightAnimations.draw(graphics, smScreenWidth - 8, smScreenHeight >> 1);
  }

  // for gradients
  public static void drawGradientRect(
    Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int segmentSize) {
    // Gradient in bands of segmentSize rows; each band takes the color of its first row, start + i
    // * diff / (height - 1). A 100 px rectangle with bands of 5 gives 20 bands, the last starting
    // at row 95. When the height is not a multiple of the band size, the last band is shortened to
    // fit.
    if (topColor == bottomColor) {
      graphics.setColor(topColor);
      graphics.fillRect(x, y, width, height);
    } else {
      int startR = (topColor & 0xff0000) >> 16;
      int startG = (topColor & 0x00ff00) >> 8;
      int startB = topColor & 0x0000ff;
      int endR = (bottomColor & 0xff0000) >> 16;
      int endG = (bottomColor & 0x00ff00) >> 8;
      int endB = bottomColor & 0x0000ff;
      int diffR = endR - startR;
      int diffG = endG - startG;
      int diffB = endB - startB;

      for (int i = 0; i < height; i += segmentSize) {
        if (i + segmentSize > height) {
          segmentSize = height - i;
        }

        graphics.setColor(
          startR + ((i * diffR) / (height - 1)),
          startG + ((i * diffG) / (height - 1)),
          startB + ((i * diffB) / (height - 1)));

        graphics.fillRect(x, y + i, width, segmentSize);
      }
    }
  }
}
