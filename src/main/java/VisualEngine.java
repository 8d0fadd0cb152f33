// Holds the shared sprite, text and camera state used for drawing, and loads the sprites
// for achievements, menus, level selection and shops.
public class VisualEngine {

    private static StringBuffer smStrBuffer;
    // sprite objects
    public static SpriteObject smMenuSelector;
    /**
     * Both fields start at -1, which is outside the 0..5 range of the background tables.
     */
    public static int smLevelBackground = -1;
    public static int smLoadedLevelBackground = -1;
    /**
     * This table and BACKGROUND_COLORS each have six entries, so a background index must stay
     * within 0..5.
     */
    private static final int BACKGROUND_SPRITES[] = {-1, -1, -1, -1, -1, -1};
    private static final int[] BACKGROUND_COLORS = {0xE1E3AF, 0xDEEA84, 0xA3E44C, 0xA3E44C, 0xFAFAFE, 0xE1E3AF};
    public static GameObject smBreakableBoxes[];
    public static int smScreenWidth;
    public static int smScreenHeight;
    private static String smGameOverText;
    private static char[][] smGameOverCharArray;
    public static int smShadowClipXSmall;
    public static int smShadowClipXMax;
    public static int smPlayerShadowX, smPlayerShadowY;
    private static SpriteObject smLoadingBarBanana;
    private static SpriteObject smLoadingBar;
    private static int smLoadingBarBananaFrame;
    private static SpriteObject smChargeMeterBottom;
    private static SpriteObject smChargeMeterTop;
    private static SpriteObject smChargeMeterTopUnloaded;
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
    private static SpriteObject smValve;
    private static SpriteObject smValveTimer;
    private static SpriteObject smValveFlow;
    private static SpriteObject smValveWheel;
    private static SpriteObject smBorderTiles;
    private static int smBorderColor = 0x715426;
    public static SpriteObject smTutorialArrow;
    public static SpriteObject smTutorialPressKey;
    public static SpriteObject smHudNumbers;
    public static SpriteObject smHudNumbersRed;
    public static int smHudShakeTimer;
    public static int smHudShakeParticlesTimer;
    public static int smHudShakeParticlesTimer2;
    // player draw objects
    private static SpriteObject smMonkey;
    private static SpriteObject smMonkeyShadow;
    private static SpriteObject smMonkeyHeadFail;
    public static int smMonkeyHeadX;
    public static int smMonkeyHeadY;
    private static int BACKGROUND_TILES[] = {196674, 196656, 196687, 196668, 196695, 196695};
    private static SpriteObject smBackgroundTiles;
    private static SpriteObject smPeg;
    private static SpriteObject smRobotPeg;
    private static SpriteObject smRobotPegDamaged;
    private static SpriteObject smPegFalling;
    private static SpriteObject smPegHilight;
    private static SpriteObject smHudArrowGreen;
    private static SpriteObject smHudArrowRed;
    private static SpriteObject smDangerObject;
    private static SpriteObject smCageAnimal;
    public static SpriteObject smGoalCage;
    public static SpriteObject smCollectBananas;
    public static SpriteObject smCollectPandas;
    private static SpriteObject smHippoHead;
    private static SpriteObject smHippoBody;
    private static SpriteObject smHippoPeg;
    private static SpriteObject smHippoGrass;
    private static SpriteObject smHippoFlowers;
    private static SpriteObject smGorillaSprite;
    private static SpriteObject smGorillaSpriteAngry;
    private static SpriteObject smShark;
    private static SpriteObject smSharkFin;
    private static SpriteObject smSharkTeeth;
    private static SpriteObject smSharkTeethHud;
    private static SpriteObject smRobotAmmoUp;
    private static SpriteObject smRobotAmmoDown;
    private static SpriteObject smRobotArms;
    private static SpriteObject smRobotHead;
    private static SpriteObject smRobotBody;
    private static SpriteObject smRobotAttack;
    private static SpriteObject smRobotAttackClosed;
    private static int TEXTBOX_FILL_COLOR = 0xdcf7b7;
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
    public static SpriteObject smLevelSelBackground;
    public static SpriteObject smLevelSelCloseupArea;
    public static SpriteObject smLevelSelYouAreHere;
    private static SpriteObject smLevelSelIconLevelBoss;
    private static SpriteObject smLevelSelIconNormal;
    private static SpriteObject smLevelSelIconLevelSpecial;
    public static SpriteObject smLevelSelPressed;
    public static SpriteObject smMapShopWindow;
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
    private static int smLoadedAnimal = -1;
    private static String smTextLocked;
    private static String smTextLevel;
    private static String smTextUnlocked;
    private static String smTextCompleted;
    private static String smTextPerfect;
    private static String smTextShopCostBought;
    private static String smTextShopCost;
    private static int smpreviousNum = -1;
    public static int smCameraTargetX;
    public static int smCameraTargetY;
    public static int smCameraX;
    public static int smCameraY;
    public static int smCameraAccurateX;
    public static int smCameraAccurateY;
    public static int smCameraShakeTime;
    public static boolean smCameraDriveActive;
    public static boolean smCameraDriveToggleSwitches;
    public static int smCameraDriveIdleTime;
    public static int smCameraDriveTime;
    public static int smCameraDriveCurrentTargetTime;
    public static int smCameraDriveCurrentTarget;
    public static int smCameraDriveStartX;
    public static int smCameraDriveStartY;
    public static int smCameraTargetGameObjectCount;
    public static int smCameraDriveHasToggledItem;
    public static int smCameraDriveHasEmittedParticles;
    /**
     * The camera can hold at most 15 targets. smCameraTargetGameObjectCount has to stay within
     * this length.
     */
    public static GameObject smCameraTargets[] = new GameObject[15];
    private static int ropeax;
    private static int ropeay;
    private static int ropeplayerx;
    private static int ropedx;
    private static int ropedy;
    public static boolean smDrawMoverTracks;
    public static int DRAW_ROTATED_OFFSET = 1 << 6;// 64
    private static final int[] ANIMS = {4, 3, 65539, 2, 65538};
    static int smMapX;
    static int smMapY;
    /**
     * The buffer holds 1024 ints.
     */
    private static int[] mFadeGraphics = new int[1024];
    /**
     * The millisecond clock is cast to int, which keeps only its low 32 bits. The stored value can
     * therefore be negative.
     */
    public static int smShopFlashTimestamp = (int) System.currentTimeMillis();

    public static final void loadAchievementSprites() {
        smAchievementItemDots = loadSpriteObject(196682);
        // The achievement text box also uses eight ids in that layout.
        smAchievementTextBox = loadSpriteObject(new int[]{196836, 196848, 196843, 196835, 196834, 196841, 196845, 196846});
        smAchievementMenuBottomLeft = loadSpriteObject(196838);
        smAchievementMenuBottomCenter = loadSpriteObject(196837);
        smAchievementMenuBottomRight = loadSpriteObject(196849);
        smAchievementLineOrnament1 = loadSpriteObject(196840);
        smAchievementLineOrnament2 = loadSpriteObject(196839);
    }

    /**
     * This sets smScreenWidth and smScreenHeight, which stay 0 until init runs.
     */
    public static final void init() {
        smScreenWidth = Toolkit.getScreenWidth();
        smScreenHeight = Toolkit.getScreenHeight();
        ParticleSystem.initParticleSystem();
        // The buffer is created only on the first init. Later calls keep the same buffer and only
        // refresh the screen size and the particle system.
        if (smStrBuffer == null) {
            smStrBuffer = new StringBuffer();
        }
    }

    public static final void loadMenuSprites() {
        smLoadingBar = loadSpriteObject(196910);
        smLoadingBarBanana = loadSpriteObject(196909);
        // Quick game selects background 1. The hard-boss check runs after it, so a hard-boss level
        // always ends on 5, even in quick game.
        if (GameEngine.smQuickGame) {
            smLevelBackground = 1;
        }
        if (GameEngine.smLevelHasHardBoss) {
            smLevelBackground = 5;
        }
        // The text box is built from eight animation ids, and their order is kept as given.
        smTextBoxSprites = loadSpriteObject(new int[]{196731, 196716, 196669, 196686, 196666, 196671, 196688, 196736});
        smMenuSelector = loadSpriteObject(new int[]{196912, 196914, 196913});
        loadRigidBodySprites();
        smRoundObstacleSprites = loadSpriteObject(196764);
        // This loads the same animation id as smFruitBanana in loadLevelSelectionSprites(5), but
        // each call creates its own object.
        smFruitSprites = loadSpriteObject(196646);
    }

    public static final void freeMenuSprites() {
    }

    /**
     * Each call loads only the group for one select value. Values 4 and anything without a case
     * load nothing. Fields from a group stay null until its value has been passed.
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
                // The labels array has one entry per Tuner.AREA_LABELS id, in the same order. Each
                // entry is replaced whenever case 2 runs again.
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
                smFruitBanana = loadSpriteObject(196646);
                smMapArea02Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196800}), false);
                smMapArea03Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196805}), false);
                smMapArea04Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196799}), false);
                smMapArea05Locked = new SpriteObject(DavinciUtilities.loadAnimations(new int[]{196802}), false);
                // This call runs after the locked-area and banana sprites are assigned, so they
                // are already set when it is called.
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

    public static void loadShopSprites(int select) {
        switch (select) {
            case 0:
                smHudNumbers = loadSpriteObject(196774);
                smMapShopWindow = loadSpriteObject(196861);
                smMapShopItems = loadSpriteObject(Tuner.POWERUP_ANIMATIONS);
                smMapShopItemsSelected = loadSpriteObject(Tuner.POWERUP_ANIMATIONS_SELECTED);
                break;
            case 1:
                smMonkeyShopBoughtIcon = loadSpriteObject(196871);
                int shonId = 196875;
                // This tests the bit of the last entry in Tuner.POWERUPS within smPowerupOpened.
                // With five powerups the mask is 1 << 4 = 16. When that bit is set, the alternate
                // locked-dummy sprite is loaded. The shift only covers up to 32 powerups, because
                // the mask is an int.
                if ((GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                    shonId = 196874;
                }
                smMapShopDummyLocked = loadSpriteObject(shonId);
                smMonkeyShopIcon = loadSpriteObject(196860);
                break;
            case 2:
                // Names and texts are sized from two separate tables. Only the names are filled
                // here; smShopTexts stays full of nulls until case 3.
                smShopNames = new String[Tuner.POWERUP_NAMES.length];
                smShopTexts = new MenuObject[Tuner.POWERUP_DESCRIPTIONS.length];
                for (int i = 0; i < Tuner.POWERUP_NAMES.length; i++) {
                    int wordidx = Tuner.POWERUP_NAMES[i];
                    // The same last-powerup bit swaps only the name whose text id is 0xed for
                    // 0xee. Every other name is read as listed.
                    if (wordidx == 0xed && (GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                        wordidx = 0xee;
                    }
                    smShopNames[i] = Toolkit.getText(wordidx);
                }
                break;
            case 3:
                // This loop fills smShopTexts, which only case 2 allocates, so loadShopSprites(2)
                // must run before loadShopSprites(3). It also assumes POWERUP_DESCRIPTIONS is no
                // longer than the array case 2 sized from it.
                for (int i = 0; i < Tuner.POWERUP_DESCRIPTIONS.length; i++) {
                    int wordidx = Tuner.POWERUP_DESCRIPTIONS[i];
                    // The same last-powerup bit swaps only the description whose text id is 0xf3
                    // for 0xf4. Keep this test in step with the ones in cases 1 and 2.
                    if (wordidx == 0xf3 && (GameEngine.smPowerupOpened & (1 << (Tuner.POWERUPS.length - 1))) != 0) {
                        wordidx = 0xf4;
                    }
                    String text = Toolkit.getText(wordidx);
                    int centerX = Toolkit.getScreenWidth() / 2;
                    int centerY = Toolkit.getScreenHeight() / 2;
                    // The box spans 15/20 of the screen width and is centered on it. On a
                    // 240-pixel-wide screen it is 180 wide, so its left edge is at 120 - 90 = 30.
                    int tbarWidth = Toolkit.getScreenWidth() * 15 / 20;
                    int tbarHeight = getWardrobeTextboxHeight();
                    MenuObject tbar = new MenuObject();
                    tbar.setScreen(1, 1, 3);
                    // The description text is the only item on this one-item menu screen.
                    tbar.setItem(0, 1, text, null, -1);
                    tbar.setStyle(2);
                    // The top edge is half the box height above the screen center, which centers
                    // the box vertically as well.
                    tbar.setBounds(centerX - tbarWidth / 2, centerY - tbarHeight / 2, tbarWidth, tbarHeight);
                    smShopTexts[i] = tbar;
                }
                break;
            case 4:
                // The scroll arrows may already be loaded by loadLevelSelectionSprites(6). They
                // are loaded here only when missing, so existing objects are kept.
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
                // The shop text box takes its own eight ids in the same layout as
                // smTextBoxSprites.
                smTextBoxSpritesShop = loadSpriteObject(new int[]{196850, 196851, 196856, 196852, 196857, 196859, 196858, 196855});
                break;
            default:
                break;
        }
    }

    private static final void loadRigidBodySprites() {
        // The monkey sprite is loaded once and then reused on later calls. The shadow and
        // head-fail sprites are reloaded on every call.
        if (smMonkey == null) {
            smMonkey = loadSpriteObject(new int[]{196776, 196717, 196718, 196754, 196751});
        }
        smMonkeyShadow = loadSpriteObject(196645);
        smMonkeyHeadFail = loadSpriteObject(196815);
    }
}
