import javax.microedition.lcdui.Graphics;

public class GameEngine {

    /** GLOBALS **/
    public static boolean smCheatsEnabled = false;

    public static boolean smQuickGame = false;
    public static int smQuickGameStage;
    public static int smQuickGameHighscore;

    /** INPUT HANDLING **/
    private static int smKeys;

    private static int smKeysHold;
    private static int smPressedSK = -1;
    public static int smTimer;

    public static boolean smUpdateSoftKeys;

    /** LEVEL **/
    public static int smCurrentLevel;

    public static int smLevelWidth;
    public static int smLevelHeight;

    /** PLAYER - TIME **/
    public static long smPrevTime;

    /** PLAYER - POWERUP **/
    public static int smPowerupData1, smPowerupData2, smPowerupData3;

    public static byte smPowerupCollected;

    /** RISING WATER **/
    public static int smWaterTimer;
    public static int smWaterTimerGoal;

    public static int smWaterStoppedTimer;

    public static int smLevelSelectionShakeId;

    public static int smLevelSelectionShakeTime;

    public static int smLevelSelectionState;

    public static int smLevelSelectionStateTimer;

    public static int smLevelSelectionArea;

    public static int smLevelSelectionAreaOld;

    public static int smLevelSelectionMoveAnimTimer;

    public static int smLevelSelectionLevel;

    public static boolean[] smLevelUnlocked = new boolean[50];

    public static boolean smLevelHasShark;

    public static byte smSharkState;

    public static int smSharkStateHpLeft;

    public static int smSharkStateTimer;

    public static int smSharkTimer;

    public static int smSharkStateGoalTime;

    public static boolean smSharkMovingLeft;

    public static int smStoredSharkTime;

    public static int smSharkTeethsLeft;

    public static GameObject smSharkSwallowedPeg;

    public static int smSharkSwallowedPegTimer;

    public static int smPlayerStateTimer;

    public static int smPlayerX;

    public static int smPlayerY;

    public static int smGorillaStartX;

    public static int smGorillaStartY;

    public static int smGorillaEndX;

    public static int smGorillaEndY;

    public static boolean smGorillaSeenPlayer;

    public static int smGorillaMoveLeftRightTime;

    public static int smGorillaMoveTimer;

    public static int smGorillaIdleTimer;

    public static boolean smGorillaMovingLeft;

    public static int smHippoStartX;

    public static int smHippoEndX;

    public static int smHippoTimer;

    public static final void startPowerupEffect(byte powerup) {
        smPowerupCollected = powerup;

        smPowerupData1 = 4;
        if (powerup == 34) {
            smPowerupData1 = 15000;
            // Each tutorial text is shown only the first time its powerup is collected.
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
        DChocMIDlet.getInstance().resetTimer();
        // Both timers restart together, so the next frame delta is measured from now.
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
            // Area 0 is always open. Area n opens once the level that getCurrentLevel returns for
            // area n - 1, slot 6, is unlocked.
            return !smLevelUnlocked[getCurrentLevel(area - 1, 6)];
        }
    }

    /**
     * Returns the last unlocked level of smLevelSelectionArea
     */
    public static int getLastUnlockedLevel() {
        // Area 5 is the entry that leaves the selection (see 325), so it has no levels and yields
        // 0.
        if (smLevelSelectionArea < 5) {
            for (int i = 9; i >= 0; i--) {
                if (smLevelUnlocked[getCurrentLevel(smLevelSelectionArea, i)]) {
                    return i;
                }
            }
        }
        // This is also the result when no slot in the area is unlocked.
        return 0;
    }

    /**
     * Returns the last unlocked area level
     */
    public static int getLastUnlockedArea() {
        int area = 0;
        // Area 0 is never locked, so the search always finds an area.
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
                    // shows frame 0, so its animation, advanced at 421, plays from the start.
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

    /**
     * Returns 0 to stay, 1 to start smCurrentLevel, 2 for soft key 13 and 3 when confirming area
     * 5.
     */
    public static final int updateLevelSelection(int t) {

        final int LEVEL_SELECTION_STATE_AREA = 0;
        final int LEVEL_SELECTION_STATE_LEVEL = 1;
        final int LEVEL_SELECTION_STATE_AREA_UNLOCK = 2;
        final int LEVEL_SELECTION_STATE_GO_BACK = 3;
        final int LEVEL_SELECTION_STATE_WAIT_FOR_SOUND = 4;

        final int LEVEL_SELECTION_UNLOCKAREA_SCROLL_TIME = 500;

        final int result = 0;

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
        // A soft key press is taken once, and resetKeys clears it so the next call does not see it
        // again.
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

            // While cheats are on, holding key bit 0x20 unlocks all 50 levels. Clearing the bit
            // makes this happen once per press.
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

            if ((smKeys & 1) != 0) { // left
                VisualEngine.smScrollLeftAnimations.setAnimation(1, 1, false);
                smLevelSelectionAreaOld = smLevelSelectionArea;
                smLevelSelectionArea--;
                // Areas wrap around within 0 to 5.
                if (smLevelSelectionArea < 0) {
                    smLevelSelectionArea = 5;
                }
                System.out.println("Are selected:" + smLevelSelectionArea);
                smLevelSelectionLevel = getLastUnlockedLevel();
                smLevelSelectionMoveAnimTimer = 0;
                // The key bit is cleared so that one press moves exactly one step.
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

                // Level slots wrap around within 0 to 9.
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
                    // The confirm bit is cleared in both cases, so a locked level shakes only once
                    // per press.
                    smKeys &= ~0x10;
                }

            }
        }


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
            // Going back waits 500 ms before returning to the area page.
            if (smLevelSelectionStateTimer > LEVEL_SELECTION_UNLOCKAREA_SCROLL_TIME) {
                smUpdateSoftKeys = true;
                smLevelSelectionState = LEVEL_SELECTION_STATE_AREA;
                smLevelSelectionStateTimer = 0;
                resetKeys();
            }
        }

        if (smLevelSelectionState == LEVEL_SELECTION_STATE_AREA_UNLOCK) {
            // Unlock sequence: icons update normally for the first 500 ms. From 500 to 2000 ms
            // only the new area's lock animation advances. After that the level page opens.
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

        return result;
    }

    public static final void drawLevelSelection(Graphics g) {
        VisualEngine.drawLevelSelection(g);
    }

    public static int getStickyPowerupAngle() {
        int timer = ((smPlayerStateTimer >> 2) + 1);
        // The first term scales atan2 by 1024 >> 16. The wobble term works out to sin / 16, and
        // its phase advances once every 4 state ticks.
        return (Util.atan2(smPowerupData3, smPowerupData2) * 1024 >> 16) + (Util.getSin(timer) * 1024 / 4 >> 12);
    }

    public static void updateWater(int t) {
        // When the stop countdown crosses zero, the valves' life time is zeroed and the timer is
        // clamped at 0.
        if (smWaterStoppedTimer >= 1) {
            smWaterStoppedTimer -= t;

            if (smWaterStoppedTimer <= 0) {
                ObjectManager.setValvesLifeTimeZero();
                smWaterStoppedTimer = 0;
            }
        }
        Math.max(smWaterStoppedTimer - t, 0);
        // The water rises only after it has started (smWaterTimer of at least 1) and is not
        // stopped. In shark levels it always does.
        if ((smWaterStoppedTimer == 0 && smWaterTimer >= 1) || smLevelHasShark) {

            smWaterTimer += t;

            int waterHeight = getWaterHeight();
            // Being below the surface is lethal. The splash is drawn 12 pixels under the water
            // line.
            if (smPlayerY >> 8 > waterHeight) {
                //get hurt!
                ParticleSystem.startWaterSplashFx(smPlayerX >> 8, waterHeight + 12);
                playerHitLethalBlock();
            }
        }
    }

    public static final int getWaterHeight() {
        if (smLevelHasShark) {
            int sharkHeight = 0;
            if (smSharkTimer <= 25000) {
                sharkHeight = (smLevelHeight / 3);
            } else if (smSharkTimer > 25000 && smSharkTimer < 45000) {
                // Between 25 s and 45 s the extra height falls linearly from a third of the level
                // to 0. From 45 s to 70 s and from 100 s onward it stays 0.
                sharkHeight = (smLevelHeight / 3) - ((smSharkTimer - 25000) * (smLevelHeight / 3)) / 20000;
            } else if (smSharkTimer > 70000 && smSharkTimer < 100000) {
                // The sine argument runs from 0 to 512 over the 30 s window, and the 12-bit shift
                // scales the result back down to pixels.
                sharkHeight = (smLevelHeight / 3) * Util.getSin(1024 * (smSharkTimer - 70000) / 30000 >> 1) >> 12;
            }
            // Larger y is lower on screen, so subtracting sharkHeight raises the water. With a
            // height of 300 the base line is 240, and it rises as far as 140.
            return smLevelHeight - 20 * smLevelHeight / 100 - sharkHeight;
        }

        if (smWaterTimer >= 1) {
            // timePerc is the elapsed share of smWaterTimerGoal in whole percent, e.g. 15000 of
            // 60000 gives 25. smWaterTimerGoal must be non-zero, and smWaterTimer * 100 must stay
            // within int range.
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
                // Outside a quick game the rise follows the square of the percentage, so the water
                // climbs slowly at first and faster near the goal. With a level height of 320 and
                // 25 percent, the height goes from 320 - 320*625/10000 = 300 down to 320 -
                // 320*676/10000 = 299.
                timePercLo = timePerc * timePerc;                       //gives more
                timePercHi = (timePerc + 1) * (timePerc + 1); // variation

                waterLo = smLevelHeight - (smLevelHeight * (timePercLo)) / 10000;
                waterHi = smLevelHeight - (smLevelHeight * (timePercHi)) / 10000;
            }

            // The two variables are reused here as the millisecond bounds of the current percent
            // step: 25 * 60000 / 100 = 15000 and 26 * 60000 / 100 = 15600.
            timePercLo = (timePerc * smWaterTimerGoal) / 100;
            timePercHi = ((timePerc + 1) * smWaterTimerGoal) / 100;

            if (smWaterTimer <= timePercLo) {
                return waterLo;
            } else if (smWaterTimer >= timePercHi) {
                return waterHi;
            } else {
                // This branch is reached only when timePercLo < smWaterTimer < timePercHi, so the
                // divisor is at least 1. Inside one percent step the height is linearly
                // interpolated.
                return (waterLo + ((waterHi - waterLo) * (smWaterTimer - timePercLo) / (timePercHi - timePercLo)));
            }
        } else {
            return smLevelHeight;
        }
    }

    public static final void resetShark() {
        smSharkState = 0;
        smSharkStateTimer = 15;
        smSharkTimer = 0;
        smSharkStateGoalTime = (1000 + Util.getRandom(1000)) / 33;
        smSharkMovingLeft = true;
        smStoredSharkTime = 0;
        smSharkStateHpLeft = 10;
        // Afterwards the low ten bits, one per tooth, are all set (0x3FF). Higher bits keep their
        // previous values.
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

        // Each call counts as 33 ms. State goals are stored in calls, which is why millisecond
        // values are divided by 33 (1000 ms gives 30 calls).
        smSharkTimer += 33;
        smSharkStateTimer++;
        smSharkSwallowedPegTimer++;

        shark.mOldPosX = shark.mPosX;
        shark.mOldPosY = shark.mPosY;

        int waterHeight = getWaterHeight();
        // Each call first pins y to the water surface (8-bit fixed point) before the state adds
        // its own offset.
        shark.mPosY = (waterHeight + shark.mRadius) << 8;

        switch (smSharkState) {
            case SHARK_STATE_MOVE:
                shark.mPosX += (smSharkMovingLeft ? -SHARK_MOVE_SPEED : SHARK_MOVE_SPEED) << 8;

                // keep the shark inside the level bounds and turn around
                if (shark.mPosX >> 8 < 32 || shark.mPosX >> 8 > smLevelWidth - 64) {
                    shark.mPosX = Math.min(shark.mPosX >> 8, smLevelWidth - 64);
                    shark.mPosX = Math.max(shark.mPosX, 32);
                    shark.mPosX = shark.mPosX << 8;
                    // The move time still left is kept in smStoredSharkTime. MOVE_ONCE runs for 22
                    // calls, then turns the shark around and uses the stored value as the new
                    // goal.
                    smStoredSharkTime = smSharkStateGoalTime - smSharkStateTimer;
                    smSharkState = SHARK_STATE_MOVE_ONCE;
                    smSharkStateGoalTime = 22;
                    break;
                }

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
            // EAT_MAIN falls through into JUMP, so its timer advances by 3 per call and the rest
            // of the arc runs three times as fast.
            case SHARK_STATE_EAT_MAIN:
                smSharkStateTimer += 2;
            case SHARK_STATE_JUMP:
                // The sine argument goes from 0 to 512 across the state's goal ticks. The jump
                // goal set at 591 is 9000 to 12000 ms divided by 33, roughly 272 to 363 calls.
                shark.mPosY -= Util.getSin((512 * smSharkStateTimer) / smSharkStateGoalTime) * SHARK_JUMP_HEIGHT
                        >> 4;
                if (smSharkStateTimer > smSharkStateGoalTime) {
                    smSharkSwallowedPeg = null;
                    smSharkSwallowedPegTimer = 0;
                    smSharkState = SHARK_STATE_MOVE;
                    smSharkStateTimer = 0;
                    smSharkStateGoalTime = (2000 + Util.getRandom(6000)) / 33;
                }

                // A swallowed peg with flag 32 sinks by 1320 per call, about 5 pixels in 8-bit
                // fixed point.
                if (smSharkSwallowedPeg != null && smSharkSwallowedPeg.getBoolean(32)) {
                    smSharkSwallowedPeg.mPosY += 1320;
                }

                // Pegs are caught only in JUMP. After a catch the state is EAT_MAIN, so only one
                // peg is swallowed per jump.
                if (smSharkState == SHARK_STATE_JUMP) {
                    Object o = null;

                    if ((o = ObjectManager.collideObjectWithFallingPegs(shark, false)) != null) {
                        // falling peg hit, so eat it!
                        smSharkSwallowedPeg = (GameObject) o;
                        // 3 is SHARK_STATE_EAT_MAIN.
                        smSharkState = 3;
                        int k = 0;
                        // This loop ends only after two teeth that were still set have been
                        // cleared. A pick that lands on a tooth already gone is retried without
                        // counting.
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
        // Starting at -5000 lets the player check run on the very first call.
        smGorillaIdleTimer = -5000;
        smGorillaMovingLeft = true;
        smGorillaSeenPlayer = false;
    }

    public static final void updateGorilla(GameObject gorilla) {
        // The timer counts down 33 per call. While it is positive the gorilla stands still. After
        // spotting the player it is set to 2000, and it takes 7000 ms (about 212 calls) to fall
        // back to -5000, where the player check runs again.
        smGorillaIdleTimer -= 33;

        if (smGorillaIdleTimer > 0) {
            //click-clack wait!
        } else {
            smGorillaMoveTimer += 33;
            // One full cycle lasts twice smGorillaMoveLeftRightTime, which must be positive
            // because it is used as a divisor. In the first half the gorilla goes from end to
            // start, in the second half from start to end. With a time of 3000 and a timer of
            // 4500, it is moving left and halfway there.
            if (smGorillaMoveTimer >= (smGorillaMoveLeftRightTime << 1)) {
                smGorillaMoveTimer = 0;
            }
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
                int distance =
                        Util.sqrtApproximate(((smPlayerX - gorilla.mPosX) >> 8), ((smPlayerY - gorilla.mPosY) >> 8));
                // The distance is in pixels, because both differences are shifted out of fixed
                // point first.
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
        // A timer of 75000 maps to 4096 and 37500 to 2048. Nothing clamps the result, so values
        // past 75000 exceed 4096.
        return (smHippoTimer << 12) / 75000;
    }

    /**
     * 0..4096
     */
    public static final int getHippoTimer(int x) {
        // The early returns keep the divisor below non-zero, even when smHippoEndX equals
        // smHippoStartX.
        if (x <= smHippoStartX) return 0;
        // The end returns 4095, and interior values also stay under 4096.
        if (x >= smHippoEndX) return 4095;

        return (4096 * (x - smHippoStartX)) / (smHippoEndX - smHippoStartX);
    }

    /**
     * Maps a hippo timer (0..4096) to an x position.
     */
    public static final int getHippoX(int hippoTimer) {
        // The 12-bit shift divides by 4096. With start 100, end 500 and a timer of 2048, the
        // result is 300.
        return smHippoStartX + (((smHippoEndX - smHippoStartX) * hippoTimer) >> 12);
    }
}
