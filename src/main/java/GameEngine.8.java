import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameEngine {
    // Cheat mode
    public static boolean smCheatsEnabled = false;

    public static boolean smWardrobeIntroShown;

    // Quick game
    public static int smQuickGameRecordTable[] = new int[5];

    // Key handling
    private static int smKeys;
    private static int smPressedSK = -1;

    public static int smStateTime;
    public static boolean smUpdateSoftKeys;

    public static ImageFont smTextImageFont;
    public static ImageFont smSelectionImageFont;

    public static byte POWERUP_TYPE_NONE = -1;

    public static boolean smIntroShown;
    public static boolean smOutroShown;

    public static int[] smAchievementStatistics;

    public static int smAchievementsPending;
    public static int smPostGameVisibleAchievement;
    public static int smAchievementAnimTimer;
    public static int smAchievementIconVisibleTimer;
    public static String smUnlockedAchievementName;
    public static final int[] ACHIEVEMENT_GOAL_COUNTS;
    private static final int[] ACHIEVEMENT_TEXT_IDS;

    public static GameObject smHippoObject;
    public static int smHippoStartY;
    public static int smHippoEndY;

    public static int smHippoTimer;

    public static GameObject[] smHippoPegs;

    public static int smPandaCount;

    public static int[] smPandaData;

    public static int smLevelSelectionArea;
    public static int smLevelSelectionLevel;

    public static byte[] smLevelRanks = new byte[50];

    public static boolean[] smLevelCompleteWithCrown = new boolean[50];
    public static boolean[] smLevelUnlocked = new boolean[50];
    public static int smFruitsStored;
    public static byte smPowerupStored;
    public static byte smPowerupOpened;

    public static int smPlayerX;

    public static int smPlayerY;
    public static int smAchievementObjectTypes;
    public static int smTutorialsCompleted;

    /**
     * time is 12-bit fixed point: 0 is the start Y and 4096 the end Y. Example: start 100, end
     * 300, time 2048 gives 100 + 100 = 200, plus a small sine wobble from the X position.
     */
    public static final int getHippoY(int time, int partialX) {
        return smHippoStartY + (((smHippoEndY - smHippoStartY) * time) >> 12) + (
                Util.getSin(partialX) >> 7
        );
    }

    /**
     * Clears flag 8 on each peg and then snaps everything to the timer -1 position.
     */
    public static final void resetHippo() {
        if (smHippoObject != null) {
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

    /**
     * A timer of -1 leaves the hippo still; otherwise it advances 33 per call. Positions are
     * stored shifted left by 8.
     */
    public static final void updateHippo(GameObject obj) {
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
            // Angles use 1024 per turn, so the four pegs sit 256 apart; the radius is 60 * sin/cos
            // >> 4, in the same fixed-point units as mPosX.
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


    /**
     * Record layout: three ints, two bytes, three booleans, five quick-game ints, one byte per
     * level rank, one boolean per unlocked level, one int per achievement stat, two ints, then one
     * crown boolean per level. Nothing is written while cheats are on, so cheat progress never
     * reaches the store.
     */
    public static final void saveGame() {
        if (smCheatsEnabled) {
            return;
        }
        ByteArrayOutputStream bub = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bub);
        try {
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
        Toolkit.writeRecord(
                "ApeRS",
                bub.toByteArray(),
                0
        );
    }

    /**
     * Reads fields in exactly the order saveGame writes them, so any change to one method must be
     * mirrored in the other or every later field shifts. An IOException stops reading partway,
     * leaving fields before it loaded and the rest at their old values.
     */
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
                // Bit 0 of the opened-powerup mask is always set after loading, whatever was
                // stored.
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
            // With no stored record, defaults are built and written straight away, so the next
            // load finds a record.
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
        // The first level always starts unlocked.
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

    /**
     * smPandaData holds four ints per panda: x, y, then the previous x and y, all in 8-bit fixed
     * point. It must hold at least smPandaCount * 4 entries.
     */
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

            // Pulls the stored previous position away from the target, so the next step gains
            // velocity toward it. Example: a resting panda 10 px left of its target gets prev x
            // lowered by 160, then moves (160 * 75) >> 7 = 93 units, about 0.36 px.
            smPandaData[dataOffset + 2] -= (difX << 4);
            smPandaData[dataOffset + 3] -= (difY << 4);

            // Verlet-style step: velocity is position minus previous position, damped by 75/128.
            smPandaData[dataOffset + 0] += ((smPandaData[dataOffset + 0] - smPandaData[dataOffset + 2]) * 75) >> 7;
            smPandaData[dataOffset + 1] += ((smPandaData[dataOffset + 1] - smPandaData[dataOffset + 3]) * 75) >> 7;
            smPandaData[dataOffset + 2] = pandaX;
            smPandaData[dataOffset + 3] = pandaY;
            // The next panda chases this panda's new position, forming a chain.
            playerTargetX = (smPandaData[dataOffset + 0]) >> 8;
            playerTargetY = (smPandaData[dataOffset + 1]) >> 8;
        }
    }

    /**
     * Types 0..7 load level selection; higher types load shop sprites with index type - 8.
     */
    public static final void loadLevelSelection(int type) {
        if (type >= 0 && type <= 7) {
            VisualEngine.loadLevelSelectionSprites(type);
        } else {
            VisualEngine.loadShopSprites(type - 8);
        }
        smUpdateSoftKeys = true;
    }

    /**
     * Ten levels per area; with 50 level slots that is areas 0..4. Example: area 2, level 3 gives
     * 23.
     */
    public static final int getCurrentLevel(int area, int level) {
        return area * 10 + level;
    }

    public final static int getTimeForBanana() {
        return 1000 + 500;
    }

    public static final void vibrate(int time) {
    }

    /**
     * Returns the first pending achievement after current, or -1 if none; pass -1 to search from
     * 0.
     */
    private static final int getNextPendingAchievement(int current) {
        int achv;
        for (achv = (current + 1); achv < 20; ++achv) {
            if ((smAchievementsPending & (1 << achv)) != 0) {
                return achv;
            }
        }
        return -1;
    }

    private static final void updateAchievementTexts() {
        smAchievementAnimTimer = 250;
        updateAchievementsScreenItems(smPostGameVisibleAchievement, false);
    }

    private static final void updateAchievement(int time) {
        if (smAchievementIconVisibleTimer > 0) {
            smAchievementIconVisibleTimer -= time;
        }
    }

    /**
     * Adds stat 19 once bits 1, 2, 4 and 8 have all been seen; later calls change nothing, as
     * addAchievement stops at the goal.
     */
    private static void addObjectTypeToAchievements(int objectType1) {
        smAchievementObjectTypes |= objectType1;
        if ((smAchievementObjectTypes & 1) != 0 && (smAchievementObjectTypes & 2) != 0 && (smAchievementObjectTypes & 4) != 0 && (smAchievementObjectTypes & 8) != 0) {
            addAchievement(
                    19, 1
            );
        }
    }

    /**
     * Counts only while the stat is below a positive goal, so a stat stops at the first value at
     * or above the goal. The unlock branch fires only on the call that crosses the goal, never
     * again. The stat must be below 20, since the pending mask is scanned only up to bit 19.
     */
    public static final void addAchievement(int stat, int add) {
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
                // Every unlocked stat is queued here, including those that show no icon right
                // away.
                smAchievementsPending |= (1 << stat);
            }
        }
    }

    public static MenuObject smTextBox;
    public static int smTextboxWidth;
    public static int smTextboxHeight;

    private static String[] smAchievementTexts;
    private static Ticker smAchievementTitleTicker;
    private static int smLastSoftkeySK;
    private static int smCurrentAchievement;
    private static int smAchievementTravelTime;

    /**
     * Returns 3 when soft key 5 is pressed and 0 otherwise. Soft keys are set up only once, on the
     * first update after smUpdateSoftKeys is raised.
     */
    public static final int updateAchievementsScreen(int time) {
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

        // Key bit 1 moves back and bit 2 moves forward; each bit is cleared so one press moves one
        // step.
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

        // Wobble after a move: travel time 250 maps to 1000 of the 1024 angle units, and the shift
        // falls to 0 as the timer reaches 0.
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
        // Center tiles repeat until the width is covered and may run past it; the end caps are
        // drawn afterwards so they sit on top.
        for (int i = 0; i < width; i += orgWidth) {
            VisualEngine.smAchievementMenuBottomCenter.draw(g, x + i, iconY + (topHeight >> 1));
        }

        VisualEngine.smAchievementMenuBottomLeft.draw(g, x, iconY + (topHeight >> 1));
        VisualEngine.smAchievementMenuBottomRight.draw(g, x + width, iconY + (topHeight >> 1));

        int scrollHalfWidth = MenuObject.smScrollLeftAnimations.getWidth() >> 1;
        int middleLevelsH = VisualEngine.smScreenHeight >> 1;
        int middleLevelsW = VisualEngine.smScreenWidth;

        // Arrows are hidden at the first and last entry, though travel wraps around.
        if (smCurrentAchievement > 0) {
            MenuObject.smScrollLeftAnimations.draw(g, scrollHalfWidth, middleLevelsH);
        }
        if (smCurrentAchievement < 20 - 1) {
            MenuObject.smScrollRightAnimations.draw(g, middleLevelsW - scrollHalfWidth, middleLevelsH);
        }

        int dotSepX = VisualEngine.smAchievementItemDots.getWidth();


        // Centers the row of 20 dots; frame 1 marks a reached goal, frame 0 an open one, and frame
        // 2 is drawn over the selected one.
        iconX = (VisualEngine.smScreenWidth >> 1) - (dotSepX * 20 >> 1) + shiftX + (dotSepX >> 1);

        int dotY = iconY + (topHeight >> 1);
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

    /**
     * Caches every achievement text so updateAchievementsScreenItems can skip the lookups.
     */
    public static final void loadAchievementScreen(int state) {
        switch (state) {
            case 0: {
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

 /**
  * Rebuilds the text box on every call. Full mode adds a title and ornament and uses 65% of screen
  * height; compact mode uses 75%.
  */
 public static final void updateAchievementsScreenItems(int achievement, boolean full) {
  smTextBox = new MenuObject();
  smTextBox.setScreen(1, 10, 3);
  smTextBox.setStyle(2);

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

  // Goal first, then progress clamped to the goal, so a stat past its goal still shows as complete
  // and never as more.
  String[] toFill = {"" + ACHIEVEMENT_GOAL_COUNTS[achievement], "" + Math.min(ACHIEVEMENT_GOAL_COUNTS[achievement], smAchievementStatistics[achievement])};

  // The second half of the text ids holds the progress texts
  String achAmount;
  if (smAchievementTexts == null) {
   achAmount = Toolkit.getText(ACHIEVEMENT_TEXT_IDS[20 + achievement]);
  } else {
   achAmount = smAchievementTexts[20 + achievement];
  }
  String replaced = Toolkit.replaceParameters(achAmount, toFill);

  smTextBox.setItem(itemIndex++, 1, replaced, null, -1);

  smTextBox.setImageFonts(smTextImageFont, smTextImageFont, smSelectionImageFont);
  // Leaves room for four arrow widths, capped at 80% of the screen. Example: a 240 px screen with
  // 20 px arrows gives min(160, 192) = 160.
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

    /**
     * down steps to the previous achievement and plays the left arrow; the index wraps within
     * 0..19.
     */
    private static final void travelAchievementsScreen(boolean down) {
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

}
