public class GameEngine {

    public static boolean smCheatsEnabled = false;

    /**
     * Quick game mode
     */
    public static boolean smQuickGame;
    public static int smQuickGameHighscore;

    /**
     * Index of the currently worn powerup hat, -1 when none is worn.
     */
    public static int smPowerupHatWorn = -1;
    public static int smQuickGameRecordTable[];
    static {
        smQuickGameRecordTable = new int[5];
    }
    private static int smKeys;
    private static int smKeysHold;
    private static int smPressedSK = -1;
    public static boolean smUpdateSoftKeys;
    public static int smCurrentLevel;
    /**
     * Default image fonts, set by setImageFonts
     */
    public static ImageFont smTextImageFont;
    public static ImageFont smSelectionImageFont;
    public static ImageFont smTitleBarImageFont;
    /**
     * Number of fruits collected in this level
     */
    public static int smFruitsCollected;
    /**
     * Marks an empty powerup slot.
     */
    public static byte POWERUP_TYPE_NONE = -1;

    public static byte smPowerupCollected;
    public static int smChargeMeterCount;
    public static boolean smOutroShown;
    /**
     * Used as the life counter for this boss.
     */
    public static int smSharkStateHpLeft;
    private static ImageFont smSimpleImageFont;
    /**
     * License information manager
     */
    private ILicenseManager mLicenseManager;
    private boolean mFreeTrialMode = false;
    private int mDemoTimeLimit;
    public static int smFruitsStored; // bank
    public static byte smPowerupStored; // inventory
    public static byte smPowerupOpened;
    public static int smPlayerX;
    public static int smPlayerY;
    private static int smLastSoftkeySK;
    public static int smHardBossPegLeft;
    public static int smSelectedWardrobePowerup;

    public static final int updateWardrobe(int aDelta) {

        VisualEngine.smShopTexts[smSelectedWardrobePowerup].logicUpdate(aDelta);
        if (smUpdateSoftKeys) {
            setWardrobeSoftkeys();
            smUpdateSoftKeys = false;
        }

        if (smPressedSK != -1) {
            // The soft key is copied before resetKeys() so it is still available for the checks
            // below.
            int aSoftKey = smPressedSK;
            resetKeys();

            smLastSoftkeySK = aSoftKey;

            // OK / select soft keys act as the open key
            if (aSoftKey == 20 || aSoftKey == 39) {
                smKeys |= 0x10;
            }

            // Back soft key leaves the wardrobe
            if (aSoftKey == 5) {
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
            // smPowerupOpened holds one bit per wardrobe index: bit i set means powerup i is
            // owned.
            if ((smPowerupOpened & (1 << smSelectedWardrobePowerup)) == 0) {
                // Unlock
                // Last powerup can only be bought once the outro has been shown
                if (smSelectedWardrobePowerup != Tuner.POWERUPS.length - 1
                        || smOutroShown) {
                    // If the price is not covered, no fruits are taken and only the flashing is
                    // started.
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
            // The game is saved on every open press, including one whose purchase failed.
            saveGame();
            smKeys &= ~0x10;
        }

        return 0;
    }

    public final static void collectScoreObject(int aType) {

        // Types 28 and 14 count down boss counters and leave the charge meter and fruit count
        // unchanged.
        if (aType == 28) {
            smHardBossPegLeft--;
        } else if (aType == 14) {
            smSharkStateHpLeft--;
        } else {

            smChargeMeterCount++;
            smFruitsCollected++;

            if (smQuickGame) {
                smQuickGameHighscore++;

                // The tiers are checked on every collection at or above each threshold, so
                // addAchievement is called again for tiers already reached.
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

            // The soft keys are refreshed once the meter reaches 5, the same charge that
            // allowPowerupHatUsage requires.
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

        // Using the powerup empties the meter, so 5 more collections are needed before the next
        // use.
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
        // The player position has 8 fractional bits; for example, 4736 >> 8 gives 18.
        ParticleSystem.startPowerupCollectedFx(smPlayerX >> 8, smPlayerY >> 8);
    }

    private final static void saveQuickGameScore(int aPoints) {
        // The table stays sorted highest first with five entries. A score must strictly beat the
        // lowest entry, so a tie with it is not recorded. The new score goes before the first
        // lower entry, and later entries shift down one place, dropping the last. For example, 35
        // into {50,40,30,20,10} gives {50,40,35,30,20}.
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
        // Only hats above 0 get the removal effect, but any worn hat is cleared to -1.
        if (smPowerupHatWorn > 0) {
            ParticleSystem.startHatFx(VisualEngine.smMonkeyHeadX + VisualEngine.smCameraX, VisualEngine.smMonkeyHeadY + VisualEngine.smCameraY, smPowerupHatWorn);
        }
        smPowerupHatWorn = -1;
    }

    public static final boolean isPreGameCutScene() {
        // There are two entries per level, and the even entry is checked here. A null or empty
        // entry means no cutscene, and a quick game never has one.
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
