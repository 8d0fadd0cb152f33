import javax.microedition.lcdui.Graphics;

public class GameEngine {
    /*
     * whether the end sound has been played
     */
    public static boolean smEndSoundPlayed;
    /*
     * countdown until the next goal particle effect is spawned
     */
    public static int smLastGoalParticleTime;
    /*
     * cheats enabled
     */
    public static boolean smCheatsEnabled = false;
    /*
     * quick game mode
     */
    public static boolean smQuickGame = false;
    /*
     * time left for quick game mode
     */
    public static int smQuickGameTimeLeft;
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
    /*
     * ui draw blank screen (when restarting, avoids showing the last
     * screen for one frame)
     */
    public static boolean smDrawBlankScreen = false;
    /*
     * timer of the five-to-go countdown animation
     */
    public static int smQuickGameFiveToGoTimer;
    /*
     * private keys variable
     * this holds all game-keys as a bit mask
     */
    private static int smKeys = 0;
    private static int smKeysHold;
    private static int smKeysReleased;
    private static int smKeyPressTimesLevel;
    /*
     * duration of the goal dropping
     */
    public static int smGoalDroppingTime;
    /*
     * private softkey variable
     * this holds the last softkey pressed
     */
    private static int smPressedSK = -1;
    /*
     * current game state
     */
    public static int smGameState;
    /*
     * next game state, applied on the next logic update
     */
    private static int smNextGameState;
    /*
     * time spent in current state and total time
     */
    public static int smStateTime;
    public static int smTimer;
    /*
     * softkeys have to be updated on next logic update
     */
    public static boolean smUpdateSoftKeys;
    /*
     * level data does not have to be loaded again
     */
    public static boolean smNoNeedToLoad;
    /*
     * current level
     * indicating current level when in ingame mode
     * area = smCurrentLevel / 10
     * level = smCurrentLevel % 10
     */
    public static int smCurrentLevel;
    /*
     * last time of level time, used to calculate delta time
     */
    public static long smCurrentTime, smPrevTime;
    /*
     * highest combo
     */
    public static int smHighestCombo;
    /*
     * number of fruits to collect in current level
     */
    public static int smFruitCount;
    /*
     * number of fruits collected
     */
    public static int smFruitsCollected;
    /*
     * marker for no powerup stored
     */
    public static byte POWERUP_TYPE_NONE = -1;
    /*
     * level selection state
     */
    public static int smLevelSelectionState;
    /*
     * level selection state timer
     */
    public static int smLevelSelectionStateTimer;
    /*
     * rankings of levels
     */
    public static byte smLevelRanks[] = new byte[50];
    /*
     * flags of levels which have been completed with the crown
     */
    public static boolean smLevelCompleteWithCrown[] = new boolean[50];
    /*
     * unlocked flags of levels
     */
    public static boolean smLevelUnlocked[] = new boolean[50];
    public boolean newAreaUnlocked = false;
    
    private boolean mFreeTrialMode = false;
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
    public static int smMoverData[];
    /**
     * 32 entries indexed by GameObject.mLinkedMover, each a data offset into smMoverData.
     */
    public static int smMoverLinks[];
    /*
     * level data
     */
    private static byte smDis[];
    private static byte smQuickGameDis[];
    /*
     * number of fruits stored in hat of player (inventory)
     */
    public static int smFruitsStored;
    /*
     * currently powerup in hat of player
     */
    public static byte smPowerupStored;
    /**
     * Bit mask of unlocked powerups. Completing level 49 for the first time sets the highest bit,
     * for the last entry of Tuner.POWERUPS.
     */
    public static byte smPowerupOpened;
    /*
     * whether or not the player has hit a wall during level completion (for achievements)
     */
    private static boolean smPlayerHasHitWall;
    /*
     * text box, required by achievement system
     */
    public static MenuObject smTextBox;
    /*
     * achievement notification/animation
     */
    public static int smAchievementsPending;
    public static int smPostGameVisibleAchievement;
    public static int smAchievementAnimTimer;
    public static int smAchievementIconVisibleTimer;
    /*
     * last softkey pressed
     */
    private static int smLastSoftkeySK;
    /*
     * flags of tutorial messages completed in current level
     */
    public static int smTutorialsCompletedThisLevel;
    /*
     * flags for already completed tutorials
     */
    public static int smTutorialsCompleted;
    /**
     * application logic update cycle
     */
    @SuppressWarnings("empty-statement")
    public int logicUpdate(int userdata) {
        /*
         * handle game state change
         */
        if (smNextGameState != -1) {
            // A pending state change takes the whole frame. smPrevTime is not updated, so the next
            // frame's delta covers this frame too, clamped to 200 below.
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
        if (smPressedSK != -1) {
            sk = smPressedSK;
            // The softkey is consumed here. It stays in sk for this frame only, and
            // smLastSoftkeySK keeps it for states 1 and 4 until they clear it.
            resetKeys();
            smLastSoftkeySK = sk;
            
            // Softkey 9 leaves at once with return code 1, before any timer or state update.
            if(sk == 9) {
                // system-wide soft key
                return 1;
            }
            
            if(sk == 14) {
                VisualEngine.stopCameraDrive();
            }
            if(sk == 38) {
                if (smGameState == 0) {
                    if(smPowerupStored != POWERUP_TYPE_NONE) {
                        activateHatPowerup();
                    }
                    // Clearing bit 3 keeps the key check below from firing a second time in the
                    // same frame.
                    smKeys &= ~(1<<3);
                }
            }
        }
        
        // Bit 3 comes from game action 56. The bit is cleared even with no powerup stored, so a
        // press never waits for a later frame.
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
        int delta = (int)(smCurrentTime - smPrevTime);
        // Clamping delta to 200 ms means a long stall, such as 5 s in the background, advances
        // every timer by only 200 ms.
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
                            // Zero means the five-to-go animation is idle. It only runs once
                            // something sets it above zero.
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
                // Achievements and the goal keep updating during a camera drive; only the gameplay
                // updates above are skipped.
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
                smLastGoalParticleTime -= delta;
                if (smLastGoalParticleTime < 0) {
                    ParticleSystem.startGoalFx(
                        VisualEngine.smCameraX, VisualEngine.smCameraY,
                        VisualEngine.smScreenWidth, VisualEngine.smScreenHeight);
                    // With a non-negative random value, the next goal burst comes 500 to 1499 ms
                    // later.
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
                        smLastSoftkeySK = -1;
                        smKeys = 0;
                        break;
                    }
                    
                    /*
                     * reset key states
                     */
                    smLastSoftkeySK = -1;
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
                    // smCurrentLevel is area * 10 + level. Level 9 is the last in its area, so 49
                    // never unlocks index 50, which would be past the 50-entry arrays.
                    if (level < 9) {
                        int nextLevel = smCurrentLevel + 1;
                        smLevelUnlocked[nextLevel] = true;
                    }
                    
                    /*
                     * unlock next area, if we completed the sixth level in an area
                     */
                    if (level == 5) {
                        // Completing level index 5 opens the next area, e.g. level 15 unlocks
                        // index 20. The < 5 check keeps the index inside the arrays.
                        int nextAreaStart = smCurrentLevel / 10 + 1;
                        // The already-unlocked check shows the level selection screen only the
                        // first time an area opens.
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
                        smLevelRanks[smCurrentLevel] = 1;
                        if (smFruitsCollected == smFruitCount) {
                            smLevelRanks[smCurrentLevel] = 5;
                        }
                    }
                    
                    /*
                     * register level achievements
                     */
                    if (smCurrentLevel == 9) {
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
                    // This flag ends up true only when no level has rank 0, i.e. every level was
                    // completed at least once.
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
                // Softkey 13 returns code 3 and needs the 1 s wait, like the action key. Softkeys
                // 15 and 23 restart without any wait.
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
                // Reads as (not quick game and timeout) or action key or softkey 14. In quick game
                // mode only a key press leaves this state.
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
                // State 4 expects smTextBox to be set, because there is no null check here.
                smTextBox.logicUpdate(delta);
                smAchievementAnimTimer = Math.max(smAchievementAnimTimer - delta, 0);

                if (smStateTime > 500 && (smLastSoftkeySK == 1 || (smKeys & (1 << 4)) != 0)) {
                    // Resetting the state timer gives every achievement page its own 500 ms before
                    // it can be skipped.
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
                        // Quick game goes back to the restart state; otherwise code 2 is returned
                        // to the caller.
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
                    if(smStateTime > 1500) {
                        smQuickGameStage++;
                        // The quick game cycles through levels 0 to 11, so level 11 wraps to 0
                        // while the stage keeps counting.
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
            smTextBox.keyEventOccurred(keyCode, type);
        }
        // Type 0 is a press, 1 a release and 3 a softkey. A release leaves smKeys set, so a tap
        // shorter than a frame is still seen by the next logic update.
        if(type == 0 || type == 1) {
            int gameKeyCode = Toolkit.getToolkitGameAction(keyCode);
            /*
             * game key event
             */
            int key = 0;
            // Unmapped game actions leave key at 0, so they change no bits.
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
            if (type == 0) {
                // set key
                smKeys |= key;
                // smKeys holds presses until they are consumed, smKeysHold tracks keys currently
                // down, and smKeysReleased tracks keys let go.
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
        // Marks level data as loaded and drops input made while the overlay was shown.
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
        if (smQuickGame) {
            // A quick game restart always begins again at level 0, stage 1.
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
        smTutorialsCompletedThisLevel = 0;
        /*
         * change game states
         */
        if (!smQuickGame) {
            changeGameState(0);
            smDrawBlankScreen = true;
        }
        if (smQuickGame) {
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
        // Only pending presses and softkeys are dropped; the hold and release masks are kept.
        smPressedSK = -1;
        smKeys = 0;
    }
    
    /**
     * set the softkeys of the current game state
     */
    private static final void updateSoftKeys() {
        Toolkit.removeAllSoftKeys();
        
        switch(smGameState) {
            case 0:
                // During a camera drive only the stop key 14 is offered, and the break skips the
                // menu key. The drive check below is therefore always true when reached.
                if(VisualEngine.smCameraDriveActive) {
                    // enable soft key to allow stopping the camera drive
                    Toolkit.setSoftKey(14, 3);
                    break;
                }

                // powerups
                if(allowPowerupHatUsage()) {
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
            // Each mover uses 24 slots, so mover 3 starts at offset 72.
            updateMover(delta, i * 24);
        }
    }
    /**
     * update a single mover
     */
    private static final void updateMover(int delta, int slotOffset) {
        // Only the low byte holds the mover type.
        switch(smMoverData[slotOffset + 0] & 0xFF) {
            /*
             * path
             */
            case 0:
                // A negative state timer is a pause counting up toward zero. Crossing zero starts
                // the next segment with the timer at 0.
                if (smMoverData[slotOffset + 16] < 0) {
                    smMoverData[slotOffset + 16] += delta;
                    if (smMoverData[slotOffset + 16] >= 0) {
                        smMoverData[slotOffset + 18]++;
                        // Path points sit in pairs from slot 4, so fraction k reads slots 4+2k and
                        // 5+2k; fraction 1 uses slots 6 and 7. Unused slots hold Integer.MIN_VALUE
                        // from initMovers, so a MIN_VALUE pair marks the end and the path wraps
                        // back to fraction 0.
                        int i = smMoverData[slotOffset + 18] * 2;
                        if(smMoverData[slotOffset + 4 + i] == Integer.MIN_VALUE && smMoverData[slotOffset + 5 + i] == Integer.MIN_VALUE) {
                            i = smMoverData[slotOffset + 18] = 0;
                        }
                        int x0 = smMoverData[slotOffset + 4 + i];
                        int y0 = smMoverData[slotOffset + 5 + i];
                        int x1 = smMoverData[slotOffset + 4 + i + 2];
                        int y1 = smMoverData[slotOffset + 5 + i + 2];
                        // When the next point is an unused slot, the segment runs back to the
                        // start point in slots 4 and 5, closing the loop.
                        if(x1 == Integer.MIN_VALUE && x1 == Integer.MIN_VALUE) {
                            x1 = smMoverData[slotOffset + 4];
                            y1 = smMoverData[slotOffset + 5];
                        }
                        int a = Util.sqrtApproximate(x1 - x0, y1 - y0);
                        smMoverData[slotOffset + 16] = 0;
                        // calculate time
                        int speed = smMoverData[slotOffset + 3] * 32 >> 4;
                        if (speed == 0) {
                            speed = 1;
                        }
                        // calculate absolute time for this path part
                        smMoverData[slotOffset + 17] = a * 1000 / speed;
                    }
                } else {
                    smMoverData[slotOffset + 16] += delta;
                    if (smMoverData[slotOffset + 16] > smMoverData[slotOffset + 17]) {
                        // The segment is done, so the pause from slot 2 is stored negated; a pause
                        // of 1000 becomes -1000 and lasts one second.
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
                        // Bit 8 is cleared and then set again from the current segment, so it is
                        // set only while this segment moves left.
                        smMoverData[slotOffset + 1] &= ~0x100;
                        smMoverData[slotOffset + 1] |= ((dx < 0 ? 1 : 0) << 8);
                        int dy = y1 - y0;
                        int t = smMoverData[slotOffset + 17];
                        // Guards the divisions below against a zero-length segment time.
                        if(t == 0) t = 1;
                        int fx, fy;
                        if (interp == 0) {
                            // Linear step, e.g. dx 100 at timer 250 of t 1000 gives fx 25.
                            fx = (dx * smMoverData[slotOffset + 16]) / t;
                            fy = (dy * smMoverData[slotOffset + 16]) / t;
                        } else {
                            int r = Util.smoothStep(smMoverData[slotOffset + 16], 0, t);
                            // The smoothStep result is used as a fraction of 1024, so r 512 moves
                            // half of dx.
                            fx = (dx * r) >> 10;
                            fy = (dy * r) >> 10;
                        }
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

                // Circle speeds are stored biased by 64, so a stored 64 means no rotation and 70
                // means 6.
                int angle = smMoverData[slotOffset + 3] - 64;
                smMoverData[slotOffset + 16] += delta;

                int time = smMoverData[slotOffset + 16];
                int t = smMoverData[slotOffset + 15] - 64;
                if (t != 0) {
                    // Radius change speed 64 disables the pulse. Otherwise the radius swings by
                    // half of itself around r, with the sine read as a 4096-based fixed point
                    // value.
                    r += ((r >> 1) * Util.getSin((time * t) >> 6)) >> 12;
                }
                int nx = smMoverData[slotOffset + 10] - 64;
                int wx = smMoverData[slotOffset + 11];
                int ny = smMoverData[slotOffset + 12] - 64;
                int wy = smMoverData[slotOffset + 13];
                int x = 0;
                // The extra sway applies only when both its speed and its distance are non-zero.
                // Both speed fields use the same bias of 64.
                if (nx != 0 && wx != 0) {
                    x = (wx * Util.getSin((time * nx) >> 6)) >> 12;
                }
                int y = 0;
                if (ny != 0 && wy != 0) {
                    y = (wy * Util.getCos((time * ny) >> 6)) >> 12;
                }
                smMoverData[slotOffset + 19] = x + ((r * Util.getSin(time * angle >> 6)) >> 12);
                smMoverData[slotOffset + 20] = y + ((r * Util.getCos(time * angle >> 6)) >> 12);

                break;
            /*
             * wobble
             */
            case 2:
                smMoverData[slotOffset + 16] += delta;
                // The wobble angle swings up to 100 units either side of 512. It is driven by
                // speed times elapsed ms divided by 1000.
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
        // The size comes from smMoverCount, which must already hold the level's mover count. Every
        // slot starts as Integer.MIN_VALUE, the end marker that updateMover looks for.
        smMoverData = new int[smMoverCount * 24];
        for (int i = 0; i < smMoverData.length; i++) {
            smMoverData[i] = Integer.MIN_VALUE;
        }
        
        // Links reset to offset 0, the first mover's data. smMoverLinks must already be allocated
        // with 32 entries.
        for(int i = 0; i < 32; i++) {
            smMoverLinks[i] = 0;
        }
    }

    public static final void updateGameObjectLinkedToMover(GameObject go) {
        int mlOffset = go.mLinkedMover;
        // mLinkedMover indexes the link table, and the table gives the mover's offset into
        // smMoverData.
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
                // A path mover moves the object by its distance from the path start. The whole sum
                // is shifted left by 8, so object positions are in 1/256 units.
                go.mPosX = sx + (mlvx - mlx) << 8;
                go.mPosY = sy + (mlvy - mly) << 8; 
                break;
            /*
             * circle
             */
            case 1:
                // Circle and wobble current x/y are already offsets around the center, so they are
                // added directly.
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
        // Each resource is loaded only once and reused on later calls.
        if(smDis == null) {
            smDis = Toolkit.getResourceBytes(131072);
        }
        if(smQuickGameDis == null) {
            smQuickGameDis = Toolkit.getResourceBytes(131073);
        }
    }
}
