/*
 * Runs the game layer of a MIDP game: sound and vibration settings, saved progress and settings,
 * the menu and dialog screens, level loading, and the physics of a player that flies freely or
 * swings around grabbed anchors while trailing a five-segment rope. The public static hooks take a
 * shared baseObjects array whose slots hold flag and counter arrays, layouts, the Player progress
 * object and the canvas. In gameplay, handleKey turns keys into bit masks and pendingAction, and
 * handleCommand turns elapsed time into fixed 33 ms physics steps. onCollision applies the effect
 * of touching an object, changing the player state, the counters and nextState. Mode changes are
 * queued in nextState and applied by enterState at the start of the next gameplay frame, and
 * progress and settings go to the record stores "ApeRS" and "settings".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so every hook works on one shared session; the instance
 * serves as the SoundListener for created sounds, and the static instance reference supplies
 * screen width and height.
 */
public final class GameScreen extends GameCanvas implements SoundListener {
    /**
     * The single Sound held for playback; playSound releases it before creating the next one, so
     * at most one is kept here.
     */
    private static Sound currentSound;
    /**
     * 0 means sound off; any other value sets the gain to level * 50, so level 3, which setSoundOn
     * picks when turning sound back on, gives a gain of 150.
     */
    private static int soundLevel;
    private static boolean vibrationEnabled;
    /**
     * Created on first use by getProgress and then shared through baseObjects[11] and slot 2 of
     * the purchase state built in initState.
     */
    private static Player progressState;
    public static boolean mainMenuShown;
    /**
     * Ten digit characters compared with the last ten key actions in handleKey; actions are
     * character codes, so '2' equals action 50 and '6' equals 54.
     */
    private static int[] cheatCode;
    private static int effectTime;
    /**
     * Cleared at the start of paintState and set again by paintScene, so it is true after a paint
     * that drew a menu or dialog background and false after a gameplay paint through
     * TileMap.render; onCollision respawns items instead of removing them while it is true.
     */
    public static boolean isDrawing;
    public static boolean effectsEnabled = true;
    /**
     * True only while screen 29 is the entered screen; enterScreen clears it on every other
     * screen.
     */
    private static boolean inGame;
    /**
     * Once set, levels show as unlocked in the menus, bit 0x20 finishes a level on the spot, and
     * saveProgress stops writing.
     */
    private static boolean cheatActivated = false;
    /**
     * Counts wall bumps on levels with levelFlags value 4; canJump is restored only on every sixth
     * bump there.
     */
    private static int wallBumpCount;
    public static boolean endingRequested;
    /**
     * Key bits: 1 for action 52, 2 for 54, 4 for 50, 8 for 56, 16 for 53 and 32 for 48;
     * pressedKeys keeps a press until its consumer clears it or clearPendingAction resets it.
     */
    private static int pressedKeys;
    /**
     * Holds the bits of keys that are currently down; a release clears its bit here and sets it in
     * releasedKeys.
     */
    private static int heldKeys;
    private static int releasedKeys;
    /**
     * Value 1 skips the goal check while items remain uncollected; value 4 ends the level once
     * every item is collected and rations canJump on wall bumps.
     */
    public static int levelFlags;
    /**
     * Goal centre in pixels, decoded from the start record; loadLevel spawns the flag-4096 goal
     * object there and the goal floor probe starts from it.
     */
    public static int startX;
    public static int startY;
    public static boolean sceneReady;
    /**
     * A soft-command key code stored for eventType 3 and read once by the next gameplay frame; -1
     * means none is waiting.
     */
    private static int pendingAction = -1;
    /**
     * 0 is active play, 1 the level-complete panel, 2 the wait after a hazard hit and 3 the short
     * goal sequence, as the cases in handleCommand treat them.
     */
    public static int gameMode;
    /**
     * A mode queued for enterState; -1 means no change is waiting.
     */
    private static int nextState;
    /**
     * Milliseconds left over after whole 33 ms steps, carried into the next updatePhysics call.
     */
    public static int moveTicks;
    /**
     * Milliseconds since gameMode last changed; modes 1, 2 and 3 use it to ignore input for a
     * moment.
     */
    public static int stateTime;
    public static int totalTime;
    /**
     * Set to ask the next gameplay frame to rebuild the soft keys through updateSoftKeys.
     */
    public static boolean needsReload;
    /**
     * Makes getPauseDuration(29) return 0 once, after which it is cleared.
     */
    private static boolean resetRequested;
    public static Object[] sharedState;
    /**
     * Map size in tiles; the pixel sizes below are tiles * 32, so 40 tiles give 1280 pixels.
     */
    public static int mapWidth;
    private static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * One byte per map tile, mapWidth * mapHeight in all, copied straight from the level record.
     */
    public static byte[] tileData;
    private static long nowMillis;
    private static long lastFrameTime;
    /**
     * Collectibles placed by the level: each type-8 record adds 1 and each type-9 record adds 5.
     */
    public static int itemCount;
    public static int collectedCount;
    private static int stepCount;
    /**
     * Holds -1; levelType and lastAnimType are set to it to mean no value.
     */
    private static byte noLevelMarker = -1;
    private static byte lastAnimType;
    private static int travelTicks;
    private static int hitStreak;
    public static Object[] aimTarget;
    /**
     * progressTicks against progressTotal drives getProgressHeight; loadLevel sets progressTotal
     * from the map height.
     */
    private static int progressTicks;
    private static int progressTotal;
    /**
     * The world shown in the menus, 0 or 1; levels are indexed world * 10 + level.
     */
    private static int unlockedWorld;
    private static int selectedLevel;
    private static int levelIndex;
    /**
     * One entry per level of two ten-level worlds: 0 not finished, 1 finished, 5 finished with
     * every item collected.
     */
    private static byte[] levelStars = new byte[20];
    private static boolean[] levelVisited = new boolean[20];
    /**
     * Indexed world * 10 + level; only index 0 starts true, and isWorldLocked reads entry 6 of the
     * previous world.
     */
    private static boolean[] levelUnlocked;
    /**
     * The level resource, loaded once and reused for every level.
     */
    private static byte[] levelData;
    /**
     * The code here sets 0 for free flight and 1 for swinging around swingCenter; states 2, 3 and
     * 4 are also tested.
     */
    public static int playerState;
    public static int stateTicks;
    /**
     * The player position at the moment of a grab; the swing slides from here to the anchor over
     * the first 350 ms.
     */
    private static int grabX;
    private static int grabY;
    public static Object[] swingCenter;
    private static int swingTime;
    /**
     * Field 1 of the last grabbed object; onCollision ignores a second grab of an object with the
     * same value.
     */
    public static int lastGrabbedId;
    private static int totalScore;
    private static byte levelType;
    /**
     * Player position in 1/256 pixel units, so 25600 is 100 pixels.
     */
    public static int playerX;
    public static int playerY;
    public static int lastPlayerX;
    public static int lastPlayerY;
    /**
     * The position used for bounds and collisions; it follows playerX except while swinging, when
     * the swing code sets it.
     */
    private static int trackX;
    private static int trackY;
    private static int prevTrackX;
    private static int prevTrackY;
    /**
     * Added as vel * 33 >> 8 each 33 ms step, so 12800 moves the player 1650 units, about 6.4
     * pixels, per step.
     */
    public static int velX;
    public static int velY;
    /**
     * An angle table index shifted left by 8; heading >> 8 is what the sin and cos lookups
     * receive.
     */
    public static int heading;
    private static int turnSpeed;
    /**
     * Extra turn speed granted at a grab from the flight speed and decayed to 0 over 3 seconds of
     * swinging.
     */
    private static int maxBoost;
    private static int boostAmount;
    /**
     * True while one aimed launch from free flight is still allowed; releases and some wall bumps
     * set it again.
     */
    public static boolean canJump;
    public static Object[] startObject;
    private static byte jumpItemCount;
    /**
     * Picks the swing direction: true makes the heading turn by minus the turn speed.
     */
    private static boolean reverseDir;
    /**
     * Five rope segments of six ints each: x, y, previous x, previous y, then the rotated x and y
     * offset from the player, all in 1/256 pixel units.
     */
    public static int[] ropeSegments;
    private static int[] segmentOffsets;
    /**
     * Rest distance in pixels between each segment and its anchor point, used by the spring in
     * updateRope.
     */
    private static int[] segmentRadii;
    private static int gravityBias;
    /**
     * The level-complete panel built by enterState for mode 1, at menuX and menuY.
     */
    public static TextLayout hudMenu;
    public static int menuX;
    public static int menuY;
    /**
     * The last soft command taken from pendingAction; mode 1 accepts 15 and 23 as a confirm.
     */
    private static int lastAction;
    /**
     * Written to and read from the progress record and reset to 0 by resetProgress.
     */
    private static int savedCounter;

    static {
        // initState overwrites this table from the saved record when one exists; otherwise only
        // the first level is open.
        levelUnlocked = new boolean[50];
        levelUnlocked[0] = true;
        totalScore = 0;
        turnSpeed = 25600;
        ropeSegments = new int[30];
        // Five x,y pixel pairs, one per rope segment, giving each segment's offset from the player
        // before rotation by the heading.
        segmentOffsets = new int[]{0, 7, -4, 6, 4, 6, -3, -4, 3, -4};
        // Segment rest lengths in pixels: 30 for the first two, 24 for the next two, 13 for the
        // tail.
        segmentRadii = new int[]{30, 30, 24, 24, 13};
        lastAction = -1;
        mainMenuShown = false;
        cheatCode = new int[]{'2', '2', '6', '2', '6', '2', '7', '2', '6', '2'};
        effectTime = 0;
    }

    /**
     * Looks up the Integer stored under 0x3000000 | itemId in resourceTable, so item 5 reads key
     * 0x3000005; an absent key makes get return null and the unboxing throw.
     */
    public static int getHudPriority(int itemId) {
        return ((Integer) resourceTable.get(new Integer(0x3000000 | itemId))).intValue();
    }

    /**
     * Frees a sound and ignores any exception, so a failing release leaves the caller's flow
     * unchanged.
     */
    private static void releaseSound(Sound sound) {
        if (sound != null) {
            try {
                sound.release();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Passes null, so releaseSound returns at its null check.
     */
    public static void releaseEmptySound() {
        releaseSound(null);
    }

    /**
     * Builds a tone-format Sound from the resource entry, registers this screen as its listener,
     * sets the gain from the level and starts it; any exception is swallowed, giving null if
     * construction failed or the partly set up sound if a later call failed.
     */
    private static Sound createSound(int type, int playCount, int volume) {
        Sound sound = null;
        try {
            Sound created = new Sound(loadResourceEntry(type), Sound.FORMAT_TONE);
            created.setSoundListener(instance);
            sound = created;
            // Level 3 gives a gain of 150.
            created.setGain(volume * 50);
            sound.play(playCount);
        } catch (Exception ex) {
        }
        return sound;
    }

    /**
     * Does nothing when sound is off or no sound type was chosen; otherwise releases the current
     * sound first so only one plays.
     */
    private static void playSound(int type, int playCount) {
        if (soundLevel != 0 && type != -1) {
            stopCurrentSound();
            currentSound = createSound(type, playCount, soundLevel);
        }
    }

    /**
     * Stops playback but keeps currentSound, so setSoundMode can resume it; stopCurrentSound
     * releases and drops it instead.
     */
    public static void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sound events are ignored; playback state is tracked only through currentSound.
     */
    public final void soundStateChanged(Sound sound, int event) {
    }

    public static void stopCurrentSound() {
        releaseSound(currentSound);
        currentSound = null;
    }

    /**
     * Level 0 releases the current sound; any other level applies the new gain to the held sound
     * and resumes it.
     */
    private static void setSoundMode(int value) {
        soundLevel = value;
        if (value == 0) {
            stopCurrentSound();
            return;
        }
        if (soundLevel != 0 && currentSound != null) {
            try {
                currentSound.setGain(value * 50);
                currentSound.resume();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * MIDP vibrate(0) stops a running vibration, so turning vibration off also cuts one already in
     * progress.
     */
    private static void setVibration(boolean enabled) {
        if (!enabled) {
            Display.getDisplay(app).vibrate(0);
        }
        vibrationEnabled = enabled;
    }

    /**
     * Vibrates only while screen 29 is active; the settings call vibrate directly to preview.
     */
    public static final void vibrateIfEnabled(int duration) {
        if (inGame) {
            vibrate(duration);
        }
    }

    /**
     * Vibrates only when vibration is enabled; the settings commands call this directly to preview
     * the choice.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            Display.getDisplay(app).vibrate(duration);
        }
    }


    /**
     * Returns the same Player on every call, creating it the first time.
     */
    public static Player getProgress() {
        if (progressState == null) {
            progressState = new Player();
        }
        return progressState;
    }

    /**
     * Builds the shared state before any screen runs: flag array baseObjects[1] (10 flags) and
     * counter array baseObjects[2] (6 ints), the purchase state, fonts and layouts, then reads
     * saved progress and settings. Counter slot 0 is the 5000 ms countdown of screen 22, slot 1
     * the playing music id, slot 2 the previous screen, slot 3 the language index, slot 4 the key
     * count for the code match and slot 5 the popup timer.
     */
    public static void initState(Object[] baseObjects, DCApe canvas, Object[] inGameMenuObjects, Object[] hudObjects,
            Object[] menuObjects) {
        // Flag slots used here: 0 first-frame reset, 1 link opened, 2 the setting saved as
        // settings byte 3, 3 code entered, 4 appProperties[4] present, 5 player active, 6 cached
        // Player query, 7 skip one update, 8 and 9 menu background effects.
        baseObjects[1] = new boolean[10];
        baseObjects[2] = new int[6];
        ((int[]) baseObjects[2])[0] = 5000;
        ((int[]) baseObjects[2])[1] = -1;
        ((int[]) baseObjects[2])[3] = -1;
        ((boolean[]) baseObjects[1])[5] = false;
        baseObjects[9] = canvas;
        // Slot 0 holds two flags (0 a one-shot notice read by queryFlag 60, 1 player active), slot
        // 1 the timeout in milliseconds and slot 2 the Player.
        Object[] purchaseState = new Object[3];
        purchaseState[0] = new boolean[2];
        purchaseState[1] = new int[1];
        ((boolean[]) purchaseState[0])[1] = false;
        // TileMap and LayoutTable are initialised and reset before TextLayout.init and the font
        // setup below use them.
        TileMap.init();
        LayoutTable.init();
        TileMap.reset();
        LayoutTable.reset();
        baseObjects[12] = purchaseState;
        baseObjects[7] = inGameMenuObjects;
        // Keeps the menu objects array for other code that reads sharedState.
        sharedState = menuObjects;
        TextLayout.init(inGameMenuObjects, hudObjects, menuObjects);
        ((boolean[]) baseObjects[1])[4] = appProperties[4] != null;
        baseObjects[11] = getProgress();
        ((boolean[]) baseObjects[1])[5] = ((Player) baseObjects[11]).active;
        // The property is read as whole seconds, so "30" gives a 30000 ms timeout; a missing
        // property leaves 0.
        String timeoutProperty = appProperties[10];
        int timeout = 0;
        if (timeoutProperty != null) {
            timeout = Integer.parseInt(timeoutProperty) * 1000;
        }
        purchaseState[2] = baseObjects[11];
        ((boolean[]) purchaseState[0])[1] = ((boolean[]) baseObjects[1])[5];
        ((int[]) purchaseState[1])[0] = timeout;
        try {
            // An IOException from the font setup leaves baseObjects[6] unset, and the screens
            // carry on without it.
            Object[] fontParameters = new Object[3];
            TextLayout.initFont(fontParameters, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0,
                    -1);
            baseObjects[6] = fontParameters;
        } catch (IOException ignore) {
        }
        byte[] data;
        // Reads fields in the exact order saveProgress writes them: three ints, 20 star bytes, 50
        // unlock booleans, one int and 20 visited booleans, 106 bytes in all; a short record stops
        // at the first missing field and keeps earlier values.
        if ((data = readRecordStore("ApeRS")) != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                totalScore = dis.readInt();
                unlockedWorld = dis.readInt();
                selectedLevel = dis.readInt();
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = dis.readByte();
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = dis.readBoolean();
                }
                savedCounter = dis.readInt();
                for (int i = 0; i < levelVisited.length; i++) {
                    levelVisited[i] = dis.readBoolean();
                }
            } catch (IOException ignore) {
            }
        } else {
            // No saved record: resetProgress already saves the empty progress, and this writes it
            // once more.
            resetProgress();
            saveProgress();
        }
        ((int[]) baseObjects[2])[1] = -1;
        // A fixed language in appProperties[6] wins; with only one row in levelInfo the index
        // becomes 0; otherwise it stays -1 until chosen.
        if (appProperties[6] != null) {
            ((int[]) baseObjects[2])[3] = languageIndex;
        } else if (levelInfo.length == 1) {
            ((int[]) baseObjects[2])[3] = 0;
        }
        // Settings bytes: 0 language, 1 sound level, 2 vibration (1 on), 3 flag 2; saved settings
        // override the language picked above.
        if ((data = readRecordStore("settings")) != null) {
            ((int[]) baseObjects[2])[3] = data[0];
            ((DCApe) baseObjects[9]).reset(((int[]) baseObjects[2])[3]);
            setSoundMode(data[1]);
            setVibration(data[2] == 1);
            ((boolean[]) baseObjects[1])[2] = data[3] == 1;
        }
    }

    /**
     * Makes the next handleCommand for screen 29 return 22 at once and forgets the playing music
     * id, so music restarts on the next screen change.
     */
    public static final void resetFlags(Object[] baseObjects) {
        ((boolean[]) baseObjects[1])[0] = true;
        ((int[]) baseObjects[2])[1] = -1;
    }

    /**
     * Per-frame handler for screen eventCode. It picks the music, runs the screen's logic for
     * deltaTime milliseconds and returns -1 to stay, or a code for the caller: -2 and -3 leave the
     * screen, 0 skips the frame, and 22, 24 or 26 name the next screen. Screen 29 runs the game
     * modes; the others drive intro, links and Player dialogs.
     */
    public static final int handleCommand(Object[] baseObjects, int eventCode, int deltaTime) {
        // Screens 10 and 4 get their music from enterScreen, so they are skipped here.
        if (eventCode != 10 && eventCode != 4) {
            updateScreenState(baseObjects, eventCode);
        }
        // Marks input/output activity on every screen except active play on screen 29.
        if (eventCode != 29 || gameMode != 0) {
            BaseScreen.ioPerformed = true;
        }
        // skipNextUpdate sets this flag to drop exactly one frame.
        if (((boolean[]) baseObjects[1])[7]) {
            ((boolean[]) baseObjects[1])[7] = false;
            return 0;
        }
        // The reset flag set by resetFlags sends screen 29 straight to screen 22 on its first
        // frame.
        if (((boolean[]) baseObjects[1])[0]) {
            ((boolean[]) baseObjects[1])[0] = false;
            if (eventCode == 29) {
                return 22;
            }
        }
        switch (eventCode) {
            // Runs the LayoutTable animation built for form 4 until it reports finished, then
            // leaves with -2.
            case 21:
                if (((LayoutTable) baseObjects[8]).isFinished()) {
                    return -2;
                }
                ((LayoutTable) baseObjects[8]).update(deltaTime);
                break;
            // Counts slot 0 down from 5000 ms; a key press in handleKey sets it to 0, so the
            // screen ends on the next frame.
            case 22:
                ((int[]) baseObjects[2])[0] -= deltaTime;
                if (((int[]) baseObjects[2])[0] < 0) {
                    return -2;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 30:
            // Drives the link pages. An empty link list returns 2 at once; otherwise the page for
            // Navigator.selection is activated on the first frame it changes and updated on later
            // frames. reaction 1 means a link opened, 2 means the screen was closed.
            case 33: {
                BaseScreen.ioPerformed = true;
                int reaction = 0;
                Navigator.elapsed += deltaTime;
                int result;
                if (Navigator.links.length == 0) {
                    result = 2;
                } else {
                    TextLayout page = null;
                    // Selection values: 0 and up pick a link page, -1 the error page shown when
                    // opening fails, -2 the info page shown for a "nolink" entry.
                    if (Navigator.selection >= 0) {
                        page = Navigator.pages[Navigator.selection];
                    } else if (Navigator.selection == -1) {
                        page = Navigator.errorPage;
                    } else if (Navigator.selection == -2) {
                        page = Navigator.infoPage;
                    }
                    if (Navigator.currentPage != null && Navigator.currentPage == page) {
                        int[] response;
                        if ((response = Navigator.currentPage.update(deltaTime)) != null) {
                            // On the error page any response closes the screen; on the info page
                            // it goes back to the page that showed it.
                            if (Navigator.shownSelection < 0) {
                                if (Navigator.shownSelection == -2) {
                                    Navigator.selection = Navigator.lastSelection;
                                } else {
                                    reaction = 2;
                                }
                            } else if (response[1] == Navigator.okAction) {
                                // OK on a "nolink" entry shows the info page; otherwise the link
                                // is opened, giving reaction 1 on success and the error page on
                                // failure.
                                if ((Navigator.currentLink = Navigator.links[Navigator.shownSelection]).equals("nolink")) {
                                    Navigator.lastSelection = Navigator.shownSelection;
                                    Navigator.selection = -2;
                                } else if (BaseScreen.openUrl(Navigator.currentLink)) {
                                    reaction = 1;
                                } else {
                                    Navigator.selection = -1;
                                }
                            } else {
                                reaction = 2;
                            }
                        }
                    } else {
                        Navigator.shownSelection = Navigator.selection;
                        Navigator.currentPage = page;
                        page.activate();
                    }
                    // Closing drops every page and arrow image and the HUD, so the next visit
                    // rebuilds them from scratch.
                    if (reaction != 0) {
                        Navigator.shownSelection = 0;
                        Navigator.selection = 0;
                        clearHud();
                        Navigator.currentPage = null;
                        Navigator.pages = null;
                        Navigator.errorPage = null;
                        Navigator.infoPage = null;
                        Navigator.leftArrow = null;
                        Navigator.rightArrow = null;
                    }
                    result = reaction;
                }
                // Records whether a link was opened, sets flag 2, saves the settings and leaves
                // with -3.
                if (result != 0) {
                    ((boolean[]) baseObjects[1])[1] = result == 1;
                    ((boolean[]) baseObjects[1])[2] = true;
                    saveSettings(baseObjects);
                    return -3;
                }
                break;
            }
            case 26:
            case 27:
            case 28:
            case 31:
            case 32: {
                int state;
                // A non-zero Player result ends the dialog; state 4 marks the player active, and
                // screen 28 leaves with -3 while the others leave with -2.
                if ((state = ((Player) baseObjects[11]).update(deltaTime)) != 0) {
                    ((boolean[]) baseObjects[1])[5] = state == 4;
                    if (eventCode == 28) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // Gameplay frame. A queued mode is applied first and the rest of the frame is skipped;
            // otherwise pending commands are handled, elapsed time is measured, and the current
            // game mode runs. result 1 returns 22, 2 returns 24 and 3 returns 26.
            case 29: {
                Object[] purchaseState = (Object[]) baseObjects[12];
                int result = 0;
                update:
                {
                    // A change queued last frame takes effect here, and this frame does no
                    // simulation, so a mode never starts mid-frame.
                    if (nextState != -1) {
                        enterState(true);
                        result = 0;
                        break update;
                    }
                    if (needsReload) {
                        updateSoftKeys();
                        needsReload = false;
                    }
                    int action = -1;
                    // Each pending command is consumed once: 9 leaves to screen 22, and 14 makes
                    // TileMap skip.
                    if (pendingAction != -1) {
                        action = pendingAction;
                        clearPendingAction();
                        lastAction = action;
                        if (action == 9) {
                            result = 1;
                            break update;
                        }
                        if (action == 14) {
                            TileMap.skip();
                        }
                    }
                    // Measures real time since the last frame; resetFrameTimer sets lastFrameTime
                    // when a level loads or restarts so the first frame is not long.
                    nowMillis = System.currentTimeMillis();
                    int msElapsed = (int) (nowMillis - lastFrameTime);
                    // Caps one frame at 200 ms, so a pause costs at most six physics steps.
                    if (msElapsed >= 200) {
                        msElapsed = 200;
                    }
                    lastFrameTime = nowMillis;
                    stateTime += msElapsed;
                    totalTime += msElapsed;
                    switch (gameMode) {
                        case 0: {
                            // TileMap keeps animating, but physics stops while it reports frozen.
                            TileMap.update(msElapsed);
                            if (!TileMap.frozen) {
                                updatePhysics(msElapsed);
                            }
                            // With level flag 1, nothing past this point runs until every item is
                            // collected, so the goal cannot end the level early.
                            if ((levelFlags & 1) != 0 && itemCount > collectedCount) {
                                result = 0;
                                break;
                            }
                            boolean hitEnded;
                            // With the code entered, key bit 0x20 counts every item as collected
                            // and finishes the level; the bit is cleared so it fires once.
                            if (cheatActivated && (heldKeys & 0x20) != 0) {
                                collectedCount = itemCount;
                                heldKeys &= ~0x20;
                                hitEnded = true;
                            } else {
                                // The level ends when the player is swinging on the goal object,
                                // which loadLevel gives flag 4096.
                                hitEnded = TileMap.hasFlag(swingCenter, 4096) && playerState == 1;
                            }
                            if (hitEnded) {
                                TileMap.arrowSprite.setFrame(0);
                                // Probes downward from 22 px left of and 89 px below the goal, 32
                                // px at a time, for a 44 by 10 floor area; the loop runs until
                                // findFloor returns 0 or more.
                                int probeX = startX - 22;
                                int probeY = startY + 89;
                                int dy = 0;
                                boolean found = false;
                                while (!found) {
                                    dy += 32;
                                    int floor;
                                    if ((floor = TileMap.findFloor(probeX, probeY + dy, 44, 10)) >= 0) {
                                        dy += floor - 32;
                                        found = true;
                                    }
                                }
                                // Reaching the goal shakes the screen, gives a 450 ms vibration
                                // and queues mode 3 for the next frame.
                                sceneReady = false;
                                vibrateIfEnabled(450);
                                TileMap.startShake();
                                nextState = 3;
                            }
                            // Level flag 4 completes the level as soon as every item is collected,
                            // without reaching the goal.
                            if ((levelFlags & 4) != 0 && collectedCount >= itemCount) {
                                nextState = 1;
                            }
                            result = 0;
                            break;
                        }
                        case 1: {
                            // Level-complete panel: waits for fire or command 15 or 23, and input
                            // in the first 800 ms is thrown away so a held key does not skip the
                            // panel.
                            if (hudMenu != null) {
                                hudMenu.update(msElapsed);
                            }
                            TileMap.update(msElapsed);
                            if ((pressedKeys & 0x10) == 0 && lastAction != 15 && lastAction != 23) {
                                result = 0;
                                break;
                            }
                            if (stateTime < 800) {
                                lastAction = -1;
                                pressedKeys = 0;
                                result = 0;
                                break;
                            }
                            lastAction = -1;
                            pressedKeys = 0;
                            // Completing the level adds the collected items to totalScore and
                            // opens the next level in the world; the tenth level opens nothing.
                            totalScore += collectedCount;
                            int levelInWorld;
                            if ((levelInWorld = levelIndex % 10) < 9) {
                                levelUnlocked[levelIndex + 1] = true;
                            }
                            int nextWorld;
                            // Finishing level 6 of a world opens the first level of the next world
                            // if it was still locked. Example: levelIndex 5 gives levelInWorld 5
                            // and nextWorld 1, opening index 10; levelIndex 15 gives nextWorld 2
                            // and opens nothing. The one-shot notice is then raised, and the
                            // Player gets the timeout when it is active.
                            if (levelInWorld == 5 && (nextWorld = levelIndex / 10 + 1) < 2 && !levelUnlocked[nextWorld * 10]) {
                                levelUnlocked[nextWorld * 10] = true;
                                needsReload = true;
                                clearPendingAction();
                                ((boolean[]) purchaseState[0])[0] = true;
                                if (((boolean[]) purchaseState[0])[1]) {
                                    ((Player) purchaseState[2]).setTimeout(((int[]) purchaseState[1])[0]);
                                }
                            }
                            // A 5 is never lowered; otherwise the level gets 1, or 5 when every
                            // item was collected.
                            if (levelStars[levelIndex] != 5) {
                                levelStars[levelIndex] = 1;
                                if (collectedCount == itemCount) {
                                    levelStars[levelIndex] = 5;
                                }
                            }
                            // Levels of type 37 are also marked visited before the progress is
                            // saved.
                            if (levelType == 37) {
                                levelVisited[levelIndex] = true;
                            }
                            saveProgress();
                            result = 2;
                            break;
                        }
                        case 2:
                            if (hudMenu != null) {
                                hudMenu.update(msElapsed);
                            }
                            updatePhysics(msElapsed);
                            // After a hazard hit: command 13 after one second leaves to screen 26.
                            if (stateTime > 1000 && action == 13) {
                                endingRequested = true;
                                needsReload = true;
                                result = 3;
                                break;
                            }
                            // Fire after one second, or command 15 or 23, restarts at the start
                            // anchor: position, swing, velocity, heading, jump state, objects and
                            // rope are reset and mode 0 is queued.
                            if (stateTime > 1000 && (pressedKeys & 0x10) != 0 || action == 15 || action == 23) {
                                if (startObject != null) {
                                    playerX = ((int[]) startObject[0])[2];
                                    playerY = ((int[]) startObject[0])[3];
                                }
                                lastPlayerX = playerX;
                                lastPlayerY = playerY;
                                stateTicks = 0;
                                if (startObject != null) {
                                    startSwing(startObject);
                                }
                                velX = 0;
                                velY = 0;
                                heading = 0;
                                canJump = true;
                                jumpItemCount = 0;
                                lastAnimType = noLevelMarker;
                                progressTicks = 0;
                                TileMap.resetObjects();
                                initRope();
                                // The camera is centered on half the pixel position. playerX >> 8
                                // << 6 >> 7 is pixels / 2, so 25600 (100 px) gives 50.
                                TileMap.centerCamera(playerX >> 8 << 6 >> 7, playerY >> 8 << 6 >> 7,
                                        TileMap.screenWidth >> 1, TileMap.screenHeight >> 1);
                                clearPendingAction();
                                nextState = 0;
                            }
                            result = 0;
                            break;
                        // Goal sequence: lasts 750 ms unless fire or command 14 ends it early,
                        // then queues the level-complete panel.
                        case 3:
                            TileMap.update(msElapsed);
                            if (stateTime <= 750 && (pressedKeys & 0x10) == 0 && action != 14) {
                                result = 0;
                                break;
                            }
                            clearPendingAction();
                            nextState = 1;
                            result = 0;
                            break;
                        default:
                            result = 0;
                            break;
                    }
                }
                // Results from the mode switch become screen changes here; result 0 falls through
                // to the shared timers below.
                if (result == 1) {
                    return 22;
                }
                if (result == 3) {
                    endingRequested = false;
                    return 26;
                }
                // After a level, the menu selection moves to the highest open level of the current
                // world.
                if (result == 2) {
                    if ((selectedLevel = getTopLevelOfWorld()) >= 10) {
                        unlockedWorld++;
                        selectedLevel = getTopLevelOfWorld();
                        if (unlockedWorld >= 2) {
                            unlockedWorld = 1;
                        }
                    }
                    return 24;
                }
                break;
            }
            default:
                break;
        }
        // Counts down the popup shown after the code is entered and frees it when time runs out.
        if (((int[]) baseObjects[2])[5] > 0) {
            ((int[]) baseObjects[2])[5] -= deltaTime;
            if (((int[]) baseObjects[2])[5] <= 0) {
                if (baseObjects[4] != null) {
                    ((TextLayout) baseObjects[4]).release();
                    baseObjects[4] = null;
                }
            }
        }
        // While both menu flags are on and the last paint drew a menu background, the background
        // effects keep their timers moving; moveTicks is kept below 34.
        if (((boolean[]) baseObjects[1])[9] && ((boolean[]) baseObjects[1])[8] && isDrawing && effectsEnabled) {
            moveTicks += deltaTime;
            while (moveTicks > 33) {
                moveTicks -= 33;
            }
            effectTime += deltaTime;
            totalTime += deltaTime;
        }
        return -1;
    }

    /**
     * Paints the screen for mode. Every call first clears isDrawing, and paintScene sets it again
     * for the screens that draw the scene behind them.
     */
    public static final void paintState(Object[] baseObjects, int mode, Graphics g) {
        isDrawing = false;
        switch (mode) {
            case 21:
                g.setColor(0xffffff);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((LayoutTable) baseObjects[8]).paint(g, instance.getWidth() >> 1, instance.getHeight() >> 1);
                return;
            // Centres the wrapped text block vertically with one pixel between lines. Example:
            // height 320, 3 lines of 14 px: (320 - 42) / 2 = 139, so lines start at 139, 154 and
            // 169.
            case 22: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                int itemHeight = TextLayout.getLineHeight((Object[]) baseObjects[7]);
                String[] lines = (String[]) baseObjects[5];
                for (int i = 0; i < lines.length; i++) {
                    TextLayout.drawText((Object[]) baseObjects[7], g, lines[i], instance.getWidth() >> 1,
                            (instance.getHeight() - lines.length * itemHeight >> 1) + i * (itemHeight + 1),
                            Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }
            case 23:
            case 30:
            case 33:
                return;
            case 24:
                return;
            // Link screen over the scene: the error or info page replaces the link page when
            // selection is negative.
            case 25: {
                paintScene(g, mode, 0);
                if (Navigator.shownSelection < 0) {
                    if (Navigator.shownSelection == -1) {
                        Navigator.errorPage.paint(g, 0, 0);
                    }
                    if (Navigator.shownSelection == -2) {
                        Navigator.infoPage.paint(g, 0, 0);
                    }
                    return;
                }
                if (Navigator.currentPage != null) {
                    int ix = 0;
                    // With several pages the page is shifted right by the arrow width plus 5 px to
                    // leave room for the left arrow.
                    if (Navigator.pageCount > 1) {
                        ix = Navigator.rightArrow.getWidth() + 5;
                    }
                    Navigator.currentPage.paint(g, ix, 0);
                    if (Navigator.shownSelection > -1 && Navigator.pageCount > 1) {
                        // Moves the arrows outward by 0 to 4 px, one pixel every 120 ms, repeating
                        // every 600 ms.
                        int shift = Navigator.elapsed / 120 % 5;
                        g.drawImage(Navigator.leftArrow, 5 - shift, instance.getHeight() / 2,
                                Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(Navigator.rightArrow, instance.getWidth() - 5 + shift, instance.getHeight() / 2,
                                Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                break;
            }
            case 26:
            case 27:
            case 28:
            case 31:
            case 32: {
                paintScene(g, mode, 0);
                // Player dialog screens show the dialog over the scene only while the Player is
                // active.
                Player progress = (Player) baseObjects[11];
                if (progress.active && progress.dialog != null) {
                    progress.dialog.paint(g, 0, 0);
                }
                return;
            }
            case 29:
                // Gameplay is drawn by TileMap alone, so isDrawing stays false during play.
                TileMap.render(g, mode);
                return;
            case 37:
                return;
            default:
                break;
        }
    }

    /**
     * Records the screen change: inGame follows screen 29, effects follow the screen that led to
     * 2, settings are saved when leaving 4 or 10, and the new layout goes to baseObjects[3], which
     * the form commands read for selections.
     */
    public static final void enterScreen(Object[] baseObjects, int previousState, int newState, TextLayout layout) {
        inGame = false;
        switch (newState) {
            case 0:
                mainMenuShown = true;
                break;
            // Screen 2 entered from 0 turns menu effects on, and from 10 turns them off.
            case 2:
                if (previousState == 0) {
                    effectsEnabled = true;
                }
                if (previousState == 10) {
                    effectsEnabled = false;
                }
                break;
            case 29:
                inGame = true;
                break;
            default:
                break;
        }
        if (previousState == 4 || previousState == 10) {
            saveSettings(baseObjects);
        }
        ((int[]) baseObjects[2])[2] = previousState;
        // handleCommand skips music for 10 and 4, so their music is set once here on entry.
        if (newState == 10 || newState == 4) {
            updateScreenState(baseObjects, newState);
        }
        baseObjects[3] = layout;
    }

    /**
     * Routes a key to the form that has focus. accept is a press of action 53, or a command event
     * (type 3) whose HUD priority is 0.
     */
    public static final void handleKey(Object[] baseObjects, int formType, int keyCode, int eventType) {
        int action = mapKeyToAction(keyCode);
        boolean accept = eventType == 0 && action == 53 || eventType == 3 && getHudPriority(keyCode) == 0;
        switch (formType) {
            case 0:
                // Only when appProperties[15] is set: each press is written into a ring of ten
                // actions at count % 10.
                if (eventType == 0 && appProperties[15] != null) {
                    if (baseObjects[0] == null) {
                        baseObjects[0] = new int[cheatCode.length];
                    }
                    ((int[]) baseObjects[0])[((int[]) baseObjects[2])[4] % cheatCode.length] = action;
                    boolean mismatch = false;
                    // Compares the ring from its oldest entry: after storing at index 9, entries 0
                    // to 9 are checked against cheatCode[0] to [9] in order.
                    for (int i = 0; i < cheatCode.length && !mismatch; i++) {
                        if (((int[]) baseObjects[0])[(((int[]) baseObjects[2])[4] + i + 1) % cheatCode.length] != cheatCode[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        ((boolean[]) baseObjects[1])[3] = true;
                        cheatActivated = true;
                        // The popup is three quarters of the screen wide and three quarters high
                        // less one font line, centred; 240 by 320 with a 14 px font gives 180 by
                        // 226 at 30, 47.
                        int w = instance.getWidth() - (instance.getWidth() >> 2);
                        int h = instance.getHeight() - (instance.getHeight() >> 2) - fontHeight;
                        int x = instance.getWidth() - w >> 1;
                        int y = instance.getHeight() - h >> 1;
                        ((int[]) baseObjects[2])[5] = 2000;
                        TextLayout popupLayout = new TextLayout();
                        baseObjects[4] = popupLayout;
                        popupLayout.setup(1, 1, 3);
                        popupLayout.setItem(0, 1, getText(23), -1);
                        popupLayout.layoutValues[0] = 1;
                        popupLayout.setStyle(4);
                        popupLayout.setBounds(x, y, w, h);
                    }
                    ((int[]) baseObjects[2])[4]++;
                }
                break;
            case 8:
                // Actions 50 and 56 on the language list store the highlighted language's label
                // under key 0x1000000 and use it for soft keys whose item id is 0.
                if (eventType == 0 && (action == 50 || action == 56)) {
                    int languageSelected = ((TextLayout) baseObjects[3]).selectedIndex;
                    String label = levelInfo[languageSelected][1];
                    resourceTable.put(new Integer(0x1000000), label);
                    if (leftItemId == 0) {
                        leftLabel = label;
                    }
                    if (rightItemId == 0) {
                        rightLabel = label;
                    }
                    return;
                }
                break;
            case 21:
                // The LayoutTable frame steps back by one for each accepted key; the flow then
                // reaches the next case, which acts only for form 22.
                if (accept) {
                    ((LayoutTable) baseObjects[8]).setFrame(((LayoutTable) baseObjects[8]).getFrame() - 1);
                }
                // fall through
            case 22:
                if (formType == 22 && accept) {
                    ((int[]) baseObjects[2])[0] = 0;
                    return;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 30:
            case 33:
                // Link pages: actions 52 and 54 step the selection left and right with
                // wrap-around, only while a link page rather than the error or info page is shown;
                // the key also goes to the page.
                if (Navigator.currentPage != null) {
                    if (Navigator.pages != null) {
                        int pressedAction = 0;
                        if (eventType == 0) {
                            pressedAction = mapKeyToAction(keyCode);
                        }
                        if (Navigator.shownSelection >= 0) {
                            if (pressedAction == 52) {
                                if (--Navigator.selection < 0) {
                                    Navigator.selection = Navigator.pages.length - 1;
                                }
                            } else if (pressedAction == 54 && ++Navigator.selection > Navigator.pages.length - 1) {
                                Navigator.selection = 0;
                            }
                        }
                    }
                    Navigator.currentPage.handleKey(keyCode, eventType);
                }
                return;
            case 26:
            case 27:
            case 28:
            case 31:
            case 32: {
                // While the Player is active and not busy, keys go to its dialog; otherwise they
                // are dropped.
                Player progress = (Player) baseObjects[11];
                if (progress.active && !progress.busy) {
                    if (progress.dialog != null) {
                        progress.dialog.handleKey(keyCode, eventType);
                    }
                    return;
                }
                return;
            }
            case 29:
            case 34:
            case 35:
            case 36:
            case 37:
            case 65537: {
                // Game forms: the level-complete panel sees every key first.
                if (hudMenu != null) {
                    hudMenu.handleKey(keyCode, eventType);
                }
                // Command events (type 3) become pendingAction for the next gameplay frame; other
                // types besides press and release are ignored.
                if (eventType != 0 && eventType != 1) {
                    if (eventType == 3) {
                        pendingAction = keyCode;
                    }
                    return;
                }
                int mapped = mapKeyToAction(keyCode);
                int flags = 0;
                switch (mapped) {
                    case 48:
                        flags = 32;
                        break;
                    case 50:
                        flags = 4;
                        break;
                    case 52:
                        flags = 1;
                        break;
                    case 53:
                        flags = 16;
                        break;
                    case 54:
                        flags = 2;
                        break;
                    case 56:
                        flags = 8;
                        break;
                    default:
                        break;
                }
                // A press sets the bit in pressedKeys and heldKeys and clears it in releasedKeys;
                // a release clears heldKeys and sets releasedKeys, so pressedKeys keeps a press
                // until it is consumed.
                if (eventType == 0) {
                    pressedKeys |= flags;
                    heldKeys |= flags;
                    releasedKeys &= ~flags;
                    return;
                }
                heldKeys &= ~flags;
                releasedKeys |= flags;
                return;
            }
            case 41:
                return;
            default:
                break;
        }
    }

    /**
     * Answers numbered questions from the framework; several requests also change state, such as
     * 51 and 54.
     */
    public static final boolean queryFlag(Object[] baseObjects, int request) {
        switch (request) {
            case 43:
                // True while no language has been chosen.
                if (((int[]) baseObjects[2])[3] == -1) {
                    return true;
                }
                return false;
            case 44:
                return ((boolean[]) baseObjects[1])[6];
            case 45:
                return true;
            case 46:
                return false;
            case 47:
                return ((Player) baseObjects[11]).query(3);
            case 48:
                return ((Player) baseObjects[11]).query(5);
            case 49:
                return false;
            case 50:
                return false;
            // Picks the highest world that is not locked, checking 1 then 0, and moves the level
            // selection to its highest open level.
            case 51: {
                int world = 0;
                for (int i = 1; i >= 0; i--) {
                    if (!isWorldLocked(i)) {
                        world = i;
                        break;
                    }
                }
                unlockedWorld = world;
                selectedLevel = getTopLevelOfWorld();
                return false;
            }
            case 52:
                return false;
            case 53:
                return false;
            case 54:
                // Returns to active play in free flight.
                gameMode = 0;
                playerState = 0;
                return true;
            case 55:
                return false;
            case 56:
                return false;
            case 57:
            case 58:
            case 59:
                return false;
            case 60:
                // Returns true once after a new world was opened, then clears the notice.
                if (((boolean[]) ((Object[]) baseObjects[12])[0])[0]) {
                    ((boolean[]) ((Object[]) baseObjects[12])[0])[0] = false;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Draws the scene, then the menu, then the code popup on form 0 while it exists.
     */
    public static final void paintItem(Object[] baseObjects, int formType, Graphics g, TextLayout layoutItem) {
        paintScene(g, formType, layoutItem.scaleMode);
        layoutItem.paint(g);
        if (formType == 0 && baseObjects[4] != null) {
            ((TextLayout) baseObjects[4]).paint(g);
        }
    }

    /**
     * Marks that this paint drew a menu or dialog background before rendering the scene.
     */
    private static void paintScene(Graphics g, int formType, int scaleMode) {
        isDrawing = true;
        TileMap.renderScene(g, formType, scaleMode);
    }

    /**
     * Returns the text for a menu item, with exceptions: form 3 item 0 uses text 21 when the
     * player is active, form 0 item 0 shows the Player message, and items 13, 6 and 7 on form 0
     * have none.
     */
    public static final String getMenuText(Object[] baseObjects, int formType, int textId, int itemIndex) {
        if (formType == 3) {
            if (itemIndex == 0 && ((boolean[]) baseObjects[1])[5]) {
                textId = 21;
            }
        } else if (formType == 0) {
            if (itemIndex == 0) {
                return ((Player) baseObjects[11]).getMessage();
            }
            if (itemIndex == 13) {
                return null;
            }
            if (itemIndex == 6) {
                return null;
            }
            if (itemIndex == 7) {
                return null;
            }
        } else if (textId == 48 && (formType == 4 && itemIndex == 3 || formType == 10 && itemIndex == 3)) {
            return null;
        }
        return getText(textId);
    }

    /**
     * Phase 1 gives forms 7 and 8 the small monospace font; phase 2 loads current values into the
     * option items, such as sound level and vibration on forms 4 and 10 and the world and level
     * selections on forms 18 and 19.
     */
    public static final void applyItemAction(Object[] baseObjects, int formType, TextLayout layoutItem, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (formType) {
                    case 7:
                        layoutItem.setFonts(null, (Object[]) baseObjects[6], (Object[]) baseObjects[6]);
                        break;
                    case 8:
                        layoutItem.setFonts(null, (Object[]) baseObjects[6], (Object[]) baseObjects[6]);
                        return;
                    default:
                        break;
                }
                return;
            }
            // keepSelection stops the layout from resetting the selection placed here.
            if (phase == 2) {
                int level = soundLevel;
                switch (formType) {
                    case 4:
                        layoutItem.itemValues[1] = level;
                        layoutItem.itemValues[2] = vibrationEnabled ? 1 : 0;
                        break;
                    case 10:
                        layoutItem.itemValues[2] = level;
                        layoutItem.itemValues[4] = vibrationEnabled ? 1 : 0;
                        return;
                    case 18:
                        layoutItem.setSelected(unlockedWorld);
                        layoutItem.keepSelection = true;
                        return;
                    case 19:
                        layoutItem.setSelected(getTopLevelOfWorld());
                        layoutItem.keepSelection = true;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Items 8 and 9 are hidden with only one language row; item 8 is also hidden once a language
     * is chosen.
     */
    public static final boolean isItemAvailable(Object[] baseObjects, int itemIndex) {
        if (itemIndex == 8 || itemIndex == 9) {
            if (itemIndex == 8 && ((int[]) baseObjects[2])[3] != -1) {
                return false;
            }
            if (levelInfo.length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for item type 1 on forms 0 and 2.
     */
    public static boolean isRootMenuOption(int formType, int itemType) {
        if (itemType == 1) {
            if (formType != 0 && formType != 2) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Forms 0, 1, 6 and 8 give mode 0 while menu flag 9 is on and 1 before it; the other forms
     * have fixed modes.
     */
    public static final int getMenuMode(Object[] baseObjects, int formType) {
        switch (formType) {
            case 0:
            case 1:
            case 6:
            case 8:
                if (((boolean[]) baseObjects[1])[9]) {
                    return 0;
                }
                return 1;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Forms 0, 1, 6 and 8 load the locked-item label (text 242) once and turn on both menu effect
     * flags.
     */
    public static final void onMenuOpen(Object[] baseObjects, int formType, int phase) {
        switch (formType) {
            case 0:
            case 1:
            case 6:
            case 8:
                if (baseObjects[10] == null) {
                    baseObjects[10] = getText(242);
                }
                ((boolean[]) baseObjects[1])[8] = true;
                if (!((boolean[]) baseObjects[1])[9]) {
                    ((boolean[]) baseObjects[1])[9] = true;
                }
                break;
            case 3:
                // Form 3 caches a Player query in phase 0, which queryFlag 44 returns, and in
                // phase 1 runs the Player action only if that query was true.
                if (phase == 0) {
                    ((boolean[]) baseObjects[1])[6] = ((Player) baseObjects[11]).query(2);
                    return;
                }
                if (phase == 1) {
                    if (((boolean[]) baseObjects[1])[6]) {
                        ((Player) baseObjects[11]).execute();
                        return;
                    }
                    break;
                }
                break;
            case 4:
                // Form 4 prepares screens 22 and 21: wrapped text 240 at screen width less 8 in
                // phase 0, then the LayoutTable animation in phase 1.
                if (phase == 0) {
                    baseObjects[5] = TextLayout.wrapText(getText(240), (Object[]) baseObjects[7], instance.getWidth() - 8);
                    return;
                }
                if (phase == 1) {
                    baseObjects[8] = new LayoutTable(LayoutTable.load(131084));
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees what onMenuOpen created: the locked label and effect flags for forms 0, 6 and 8, and
     * the text and animation for form 4.
     */
    public static final void onMenuClose(Object[] baseObjects, int formType) {
        switch (formType) {
            case 0:
            case 6:
            case 8:
                baseObjects[10] = null;
                ((boolean[]) baseObjects[1])[8] = false;
                ((boolean[]) baseObjects[1])[9] = false;
                break;
            case 4:
                baseObjects[5] = null;
                ((LayoutTable) baseObjects[8]).release();
                baseObjects[8] = null;
                return;
            default:
                break;
        }
    }

    /**
     * Returns 100 or 0 for each state; screen 29 returns 0 once after a restart request and then
     * 100 again.
     */
    public static int getPauseDuration(int state) {
        switch (state) {
            case 23:
            case 24:
            case 25:
            case 28:
            case 36:
                return 100;
            case 29:
                if (resetRequested) {
                    resetRequested = false;
                    return 0;
                }
                return 100;
            case 37:
                return 0;
            case 38:
            case 39:
            case 40:
            case 42:
                return 0;
            case 41:
                return 100;
            case 65537:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Pausing stops the music and forgets its id, so the next updateScreenState plays it again;
     * resuming resets the frame timer.
     */
    public static final void setPaused(Object[] baseObjects, boolean paused) {
        if (paused) {
            stopCurrentSound();
            ((int[]) baseObjects[2])[1] = -1;
            return;
        }
        BaseScreen.midlet.resetTimer();
    }

    /**
     * Reacts to a menu choice: Player actions on forms 23 and 28, the link list on forms 24 and
     * 25, TileMap resources on forms 29 and 36.
     */
    public static final void onMenuEnter(Object[] baseObjects, int formType, int choice) {
        switch (formType) {
            case 23:
            case 28:
                if (choice == 1) {
                    ((Player) baseObjects[11]).query(4);
                    ((Player) baseObjects[11]).execute();
                    return;
                }
                break;
            case 24:
            case 25:
                if (choice == 1) {
                    // The link table holds a count byte, then four big-endian ints per link,
                    // stored column by column so linkData[k][i] is value k of link i; a read error
                    // leaves the rest zero.
                    byte[] data = loadResourceEntry(65542);
                    ByteArrayInputStream main = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(main);
                    try {
                        byte num = in.readByte();
                        Navigator.linkData = new int[4][num];
                        for (int i = 0; i < num; i++) {
                            for (int k = 0; k < 4; k++) {
                                Navigator.linkData[k][i] = in.readInt();
                            }
                        }
                        in.close();
                        main.close();
                    } catch (IOException ignore) {
                    }
                    storeHudEntry(34, 320, null, 0);
                    String[] menu = Navigator.getLinkNames();
                    Navigator.setup(Navigator.linkData[1], Navigator.linkData[3], Navigator.linkData[0],
                            Navigator.linkData[2], menu, 34, 5);
                    return;
                }
                break;
            case 29:
            case 36:
                // Choice 0 loads nothing; choice n loads resource set n - 1.
                if (choice != 0) {
                    TileMap.loadResources(choice - 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A state-change event (type 2) for screen 0 turns effects on and for screen 10 turns them
     * off.
     */
    public static void onKeyEvent(int keyCode, int eventType) {
        switch (keyCode) {
            case 0:
                if (eventType == 2) {
                    effectsEnabled = true;
                }
                break;
            case 10:
                if (eventType == 2) {
                    effectsEnabled = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turning sound on keeps a non-zero level and replaces 0 with 3; turning it off sets 0.
     */
    private static void setSoundOn(boolean enabled) {
        int level = soundLevel;
        if (enabled) {
            if (level == 0) {
                level = 3;
            }
        } else {
            level = 0;
        }
        setSoundMode(level);
    }

    // picks the background music for a screen
    private static void updateScreenState(Object[] baseObjects, int eventType) {
        // -1 stops the music; 65536 is the one music entry used for all the listed screens and
        // screen 29.
        int nextSound = -1;
        // After a link was opened, music stays off while either the new or the previous screen is
        // 25.
        if (!((boolean[]) baseObjects[1])[1] || eventType != 25 && ((int[]) baseObjects[2])[2] != 25) {
            switch (eventType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 37:
                case 41:
                case 65536:
                case 65537:
                    nextSound = 65536;
                    break;
                case 29:
                    nextSound = 65536;
                    break;
                default:
                    break;
            }
        }
        // The same music is not restarted when the screen changes; the chosen id is then stored in
        // slot 1.
        if (nextSound == -1) {
            stopCurrentSound();
        } else if (nextSound != ((int[]) baseObjects[2])[1]) {
            playSound(nextSound, 0);
        }
        ((int[]) baseObjects[2])[1] = nextSound;
    }

    /**
     * Writes four bytes in the order initState reads them: language, sound level, vibration and
     * flag 2.
     */
    private static void saveSettings(Object[] baseObjects) {
        byte[] data = new byte[4];
        data[0] = (byte) ((int[]) baseObjects[2])[3];
        data[1] = (byte) soundLevel;
        data[2] = vibrationEnabled ? (byte) 1 : (byte) 0;
        data[3] = ((boolean[]) baseObjects[1])[2] ? (byte) 1 : (byte) 0;
        writeRecord("settings", data, 1);
    }

    /**
     * Makes the next handleCommand return 0 without doing anything.
     */
    public static final void skipNextUpdate(Object[] baseObjects) {
        ((boolean[]) baseObjects[1])[7] = true;
    }

    /**
     * Decides which menu items exist on each form; unlisted items are enabled. Form 0 item 1 needs
     * flag 4 with flag 2 off, item 9 needs both, and item 0 needs a Player message.
     */
    private static boolean isMenuItemEnabled(Object[] baseObjects, int formType, int itemIndex) {
        switch (formType) {
            case 0:
                if (itemIndex == 10) {
                    return false;
                }
                if (itemIndex == 1) {
                    if (((boolean[]) baseObjects[1])[4] && !((boolean[]) baseObjects[1])[2]) {
                        return true;
                    }
                    return false;
                }
                if (itemIndex == 9) {
                    if (((boolean[]) baseObjects[1])[4] && ((boolean[]) baseObjects[1])[2]) {
                        return true;
                    }
                    return false;
                }
                if (itemIndex == 6) {
                    return false;
                }
                if (itemIndex == 0) {
                    if (((Player) baseObjects[11]).getMessage() != null) {
                        return true;
                    }
                    return false;
                }
                if (itemIndex == 13) {
                    return false;
                }
                if (itemIndex == 7) {
                    return false;
                }
                if (itemIndex == 4) {
                    return false;
                }
                if (itemIndex == 3) {
                    return false;
                }
                if (itemIndex == 5) {
                    return false;
                }
                break;
            case 2:
                if (itemIndex != 2 && itemIndex != 3) {
                    break;
                }
                return false;
            case 4:
                if (itemIndex == 0) {
                    return false;
                }
                if (itemIndex == 1) {
                    return true;
                }
                if (itemIndex == 2) {
                    return true;
                }
                if (itemIndex == 4) {
                    if (levelInfo.length > 1) {
                        return true;
                    }
                    return false;
                }
                if (itemIndex == 3) {
                    return false;
                }
                break;
            case 10:
                if (itemIndex == 1) {
                    return false;
                }
                if (itemIndex == 2) {
                    return true;
                }
                if (itemIndex == 4) {
                    return true;
                }
                if (itemIndex == 3) {
                    return false;
                }
                if (itemIndex == 5) {
                    return true;
                }
                break;
            case 18:
                if (itemIndex == 5) {
                    return false;
                }
                if (itemIndex != 2 && itemIndex != 3 && itemIndex != 4) {
                    break;
                }
                return false;
            case 19:
                if (itemIndex != 6 && itemIndex != 7 && itemIndex != 8 && itemIndex != 9) {
                    break;
                }
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Language forms 8 and 9 ignore count and list one row per language, with item id 50 on form 8
     * and 46 on form 9.
     */
    public static final void setupMenu(Object[] baseObjects, int formType, TextLayout layoutItem, int columns, int count,
            int flags) {
        if (formType != 8 && formType != 9) {
            layoutItem.setup(columns, count, flags);
        } else {
            String[][] languages = levelInfo;
            layoutItem.setup(columns, languages.length, flags);
            int itemId = formType == 8 ? 50 : 46;
            for (int i = 0; i < languages.length; i++) {
                layoutItem.setItem(i, 0, languages[i][0], itemId);
            }
        }
    }

    /**
     * An image replaces the text; the text is used only when no image is given.
     */
    public static void setItemLabel(TextLayout layoutItem, String text, Image image, int itemId) {
        layoutItem.setLabel(image == null ? text : null, image, itemId);
    }

    public static final void setLayoutValue(TextLayout layoutItem, int value, int index) {
        layoutItem.layoutValues[index] = value;
    }

    /**
     * Adds an item if it is enabled. On forms 18 and 19, locked worlds and levels get flags -1 and
     * the locked label unless the code was entered; the level check uses index unlockedWorld * 10
     * + itemIndex.
     */
    public static final void addMenuEntry(Object[] baseObjects, int formType, TextLayout layoutItem, int itemIndex,
            int itemFlags, String itemTitle, int itemCardType) {
        if (isMenuItemEnabled(baseObjects, formType, itemIndex)) {
            if (formType == 18) {
                if (itemIndex != 5 && !((boolean[]) baseObjects[1])[3] && isWorldLocked(itemIndex)) {
                    itemFlags = -1;
                    itemTitle = (String) baseObjects[10];
                }
            } else if (formType == 19 && unlockedWorld != 5 && !((boolean[]) baseObjects[1])[3]
                    && !levelUnlocked[unlockedWorld * 10 + itemIndex]) {
                itemFlags = -1;
                itemTitle = (String) baseObjects[10];
            }
            layoutItem.setItem(itemIndex, itemFlags, itemTitle, itemCardType);
            // Item 1 of form 0 gets per-frame delays, with 1000 ms on the fifth frame and 300 ms
            // on the others.
            if (formType == 0 && itemIndex == 1) {
                int[] delays = {300, 300, 300, 300, 1000, 300};
                if (layoutItem.itemDelays == null) {
                    layoutItem.itemDelays = new int[layoutItem.itemCount][];
                }
                layoutItem.itemDelays[itemIndex] = delays;
            }
        }
    }

    /**
     * The per-item arrays are created on first use with one slot per item; the list starts on
     * option 0.
     */
    public static final void addMenuList(Object[] baseObjects, int formType, TextLayout layoutItem, int itemIndex,
            String itemTitle, String[] list, int itemCardType) {
        if (isMenuItemEnabled(baseObjects, formType, itemIndex)) {
            layoutItem.setItem(itemIndex, 5, itemTitle, itemCardType);
            if (layoutItem.itemValues == null) {
                layoutItem.itemValues = new int[layoutItem.itemCount];
                layoutItem.itemCounts = new int[layoutItem.itemCount];
            }
            layoutItem.itemValues[itemIndex] = 0;
            layoutItem.itemCounts[itemIndex] = list.length;
            if (layoutItem.itemOptions == null) {
                layoutItem.itemOptions = new String[layoutItem.itemCount][];
            }
            layoutItem.itemOptions[itemIndex] = list;
        }
    }

    /**
     * The value is the first image index; the count is stored one above imageCount.
     */
    public static final void addMenuImages(Object[] baseObjects, int formType, TextLayout layoutItem, int itemIndex,
            String itemTitle, Image[] images, int imageOffset, int imageCount, int itemCardType) {
        if (isMenuItemEnabled(baseObjects, formType, itemIndex)) {
            layoutItem.setItem(itemIndex, 4, itemTitle, itemCardType);
            if (layoutItem.itemValues == null) {
                layoutItem.itemValues = new int[layoutItem.itemCount];
                layoutItem.itemCounts = new int[layoutItem.itemCount];
            }
            layoutItem.itemValues[itemIndex] = imageOffset;
            layoutItem.itemCounts[itemIndex] = imageCount + 1;
        }
    }

    public static void setMenuMode(TextLayout layoutItem, int mode) {
        layoutItem.setStyle(mode);
    }

    /**
     * Every menu fills the whole screen.
     */
    public static final void layoutMenu(Object[] baseObjects, int formType, TextLayout layoutItem) {
        layoutItem.setBounds(0, 0, instance.getWidth(), instance.getHeight());
    }

    /**
     * False for commands 7, 8, 21, 22, 65536 and 65537, true for all others.
     */
    public static boolean isSpecialCommand(int command) {
        switch (command) {
            case 7:
            case 8:
            case 21:
            case 22:
            case 65536:
            case 65537:
                return false;
            default:
                return true;
        }
    }

    /**
     * Drawing a menu background clears the first-frame reset flag, so screen 29 is not sent to 22
     * after it.
     */
    public static final void paintMenuBackground(Object[] baseObjects, Graphics g, int formType) {
        ((boolean[]) baseObjects[1])[0] = false;
        TileMap.drawHud(g, formType, !mainMenuShown);
    }

    /**
     * Loads level levelIndex from the cached level resource: the map size and tiles, then object
     * records that set the start and goal, spawn anchors, items and hazards or are skipped by
     * their byte length. It then places the goal, sorts the static objects, attaches the player to
     * the nearest anchor and resets the counters.
     */
    private static void loadLevel() {
        TileMap.clearObjects();
        totalTime = 0;
        nextState = 0;
        // nextState 0 puts play into mode 0 at once; no soft-key update is done here.
        enterState(false);
        resetFrameTimer();
        TileMap.resetCamera();
        if (levelData == null) {
            levelData = loadResourceEntry(65539);
        }
        byte[] bin = levelData;
        levelFlags = 0;
        itemCount = 0;
        progressTicks = 1;
        // A table of big-endian ints follows the first byte, one per level; the level's data
        // starts 4 bytes past dataStart plus that value. Example: levelIndex 2 gives dataStart 9,
        // and a stored 100 makes bytePtr 113.
        int dataStart = 1 + (levelIndex << 2);
        int bytePtr = dataStart + ((bin[dataStart + 3] & 0xff | (bin[dataStart + 2] & 0xff) << 8
                | (bin[dataStart + 1] & 0xff) << 16 | (bin[dataStart] & 0xff) << 24) + 4);
        // Width and height are 16-bit big-endian tile counts.
        mapWidth = (bin[bytePtr++] & 0xff) << 8 | bin[bytePtr++] & 0xff;
        mapHeight = (bin[bytePtr++] & 0xff) << 8 | bin[bytePtr++] & 0xff;
        mapPixelWidth = mapWidth << 5;
        mapPixelHeight = mapHeight << 5;
        int tileCount = mapWidth * mapHeight;
        tileData = new byte[tileCount];
        for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
            tileData[tileIndex] = bin[bytePtr++];
        }
        // Two signed bytes added together give the number of static slots; type-9 records fill
        // them from the end.
        int staticCount = bin[bytePtr++] + bin[bytePtr++];
        TileMap.staticObjects = null;
        if (staticCount > 0) {
            TileMap.staticObjects = new Object[staticCount][];
        }
        // Four bytes here are skipped.
        bytePtr++;
        bytePtr++;
        bytePtr++;
        bytePtr++;
        int objectCount = (bin[bytePtr++] & 0xff) << 8 | bin[bytePtr++] & 0xff;
        Object[] object;
        for (int i = 0; i < objectCount; i++) {
            byte objectType = bin[bytePtr++];
            switch (objectType) {
                case 0: {
                    // The two bytes combine as high << 8 | low << 5, so 0 and 3 give 96 pixels.
                    int tileX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int tileY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    // The start is the tile's centre in 1/256 pixel units: 96 + 16 = 112, giving
                    // 28672.
                    playerX = tileX + 16 << 8;
                    playerY = tileY + 16 << 8;
                    lastPlayerX = playerX;
                    lastPlayerY = playerY;
                    // The goal is kept in pixels with 16 added, so startX and startY are pixel
                    // values.
                    int goalX = (bin[bytePtr++] & 0xff) << 8 | ((bin[bytePtr++] & 0xff) << 5) + 16;
                    int goalY = (bin[bytePtr++] & 0xff) << 8 | ((bin[bytePtr++] & 0xff) << 5) + 16;
                    startX = goalX;
                    startY = goalY;
                    // Bit 1 of the flags byte becomes level flag 4 and bit 0 becomes level flag 1.
                    byte flags = bin[bytePtr++];
                    if ((flags >> 1 & 1) != 0) {
                        levelFlags |= 4;
                    }
                    if ((flags & 1) != 0) {
                        levelFlags |= 1;
                    }
                    break;
                }
                case 1: {
                    // Type 1 spawns an anchor at the stored position plus a signed pixel offset
                    // each way.
                    int infoX = (bin[bytePtr++] & 0xff) << 8 | ((bin[bytePtr++] & 0xff) << 5) + 16;
                    int infoY = (bin[bytePtr++] & 0xff) << 8 | ((bin[bytePtr++] & 0xff) << 5) + 16;
                    int offsetX = bin[bytePtr++];
                    int offsetY = bin[bytePtr++];
                    object = TileMap.spawnObject((byte) 1, infoX + offsetX, infoY + offsetY);
                    ((byte[]) object[1])[0] = 1;
                    ((int[]) object[0])[4] = 16;
                    break;
                }
                // Record types with no effect here are skipped by their exact byte length; a wrong
                // length would shift every later record.
                case 2:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 3:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 4:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 5:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 6: {
                    // Type 6 spawns a type-3 object at the first point with the second point in
                    // fields 5 and 6, elasticity 256 and flag 4 from bit 0 of its flags byte.
                    int spinnerAX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int spinnerAY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int spinnerX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int spinnerY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    byte spinnerFlags = bin[bytePtr++];
                    object = TileMap.spawnObject((byte) 3, spinnerAX, spinnerAY);
                    ((int[]) object[0])[5] = spinnerX;
                    ((int[]) object[0])[6] = spinnerY;
                    ((byte[]) object[1])[0] = 0;
                    ((int[]) object[0])[0] = 256;
                    TileMap.setFlag(object, 4, (spinnerFlags & 1) == 1);
                    break;
                }
                case 7:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 8: {
                    // Type 8 is a single 32 by 32 pixel item.
                    int itemX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int itemY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    object = TileMap.spawnObject((byte) 100, itemX, itemY);
                    ((int[]) object[0])[5] = 32;
                    ((int[]) object[0])[6] = 32;
                    itemCount++;
                    break;
                }
                case 9: {
                    int itemX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int itemY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    // Type 9 is a type-99 object of 45 by 45 pixels with elasticity 256 and a
                    // field 8 of 8, which onCollision lowers by 3 per hit; it is worth 5 items.
                    object = TileMap.spawnObject((byte) 99, itemX, itemY);
                    ((byte[]) object[1])[0] = 0;
                    ((int[]) object[0])[0] = 256;
                    ((int[]) object[0])[5] = 45;
                    ((int[]) object[0])[6] = 45;
                    ((int[]) object[0])[8] = 8;
                    itemCount += 5;
                    // Filled from the last slot down, so the slot count must cover every type-9
                    // record.
                    staticCount--;
                    TileMap.staticObjects[staticCount] = object;
                    break;
                }
                case 10:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 11:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 12: {
                    int fenceAX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int fenceAY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int fenceX = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    int fenceY = (bin[bytePtr++] & 0xff) << 8 | (bin[bytePtr++] & 0xff) << 5;
                    object = TileMap.spawnObject((byte) 9, fenceAX, fenceAY);
                    ((int[]) object[0])[5] = fenceX;
                    ((int[]) object[0])[6] = fenceY;
                    break;
                }
                case 13:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 14:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 15:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 16:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 17:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 18:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 19:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 20:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 21:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 22:
                case 24:
                case 26:
                case 27:
                    break;
                case 23:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 25:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 28:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 29:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 30:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 31:
                    for (int k = 0; k < 10; k++) {
                        bytePtr++;
                    }
                    break;
                case 32:
                    for (int k = 0; k < 9; k++) {
                        bytePtr++;
                    }
                    break;
                case 33:
                    for (int k = 0; k < 5; k++) {
                        bytePtr++;
                    }
                    break;
                case 34:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 35:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                case 36:
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    bytePtr++;
                    break;
                // An unknown type throws, since its length is unknown.
                default:
                    throw new IllegalArgumentException("objectType == " + objectType + " not supported");
            }
        }
        // Centres the camera on half the player's pixel position, as the comment in handleCommand
        // explains.
        TileMap.centerCamera(playerX >> 8 << 6 >> 7, playerY >> 8 << 6 >> 7, TileMap.screenWidth >> 1,
                TileMap.screenHeight >> 1);
        TileMap.moveCamera(1);
        // Example: a 20-tile map is 640 px high, so progressTotal is 640 * 700 / 32 = 14000.
        progressTotal = mapPixelHeight * 700 / 32;
        // The goal is an anchor with flag 4096; handleCommand ends the level when the player
        // swings on it.
        object = TileMap.spawnObject((byte) 1, startX, startY);
        ((byte[]) object[1])[0] = 1;
        ((int[]) object[0])[4] = 16;
        TileMap.setFlag(object, 4096, true);
        // Bubble sort by field 3 of each object's int array, the value read as the y position
        // elsewhere, largest first.
        if (TileMap.staticObjects != null) {
            int staticObjectCount = TileMap.staticObjects.length;
            boolean sorted = false;
            while (!sorted) {
                sorted = true;
                for (int i = 0; i < staticObjectCount - 1; i++) {
                    if (((int[]) TileMap.staticObjects[i][0])[3] < ((int[]) TileMap.staticObjects[i + 1][0])[3]) {
                        Object[] swap = TileMap.staticObjects[i];
                        TileMap.staticObjects[i] = TileMap.staticObjects[i + 1];
                        TileMap.staticObjects[i + 1] = swap;
                        sorted = false;
                    }
                }
            }
        }
        // The player starts attached to the nearest target, if any, with the swing set up from
        // there.
        if ((startObject = TileMap.findNearestTarget(playerX, playerY, null)) != null) {
            playerX = ((int[]) startObject[0])[2];
            playerY = ((int[]) startObject[0])[3];
        }
        lastPlayerX = playerX;
        lastPlayerY = playerY;
        if (startObject != null) {
            startSwing(startObject);
        }
        // The rope is placed after the final player position is known.
        initRope();
        hitStreak = 0;
        collectedCount = 0;
        stepCount = 0;
        velX = 0;
        velY = 0;
        heading = 0;
        canJump = true;
        lastAnimType = noLevelMarker;
        progressTicks = 0;
        reverseDir = false;
        jumpItemCount = 0;
    }

    /**
     * Applies nextState as the new gameMode, resets the mode timer and pending input, and for mode
     * 1 builds the level-complete panel; nextState goes back to -1.
     */
    private static void enterState(boolean showSoftkeys) {
        switch (nextState) {
            case 1: {
                // The panel has ten rows: the title on row 1, a blank row 2 and the item count
                // text on row 3, with itemCount and collectedCount filled into text 110.
                hudMenu = new TextLayout();
                hudMenu.setup(1, 10, 3);
                hudMenu.setStyle(2);
                hudMenu.setItem(1, 1, getText(109), -1);
                hudMenu.setItem(2, 1, "", -1);
                String[] counts = {"" + itemCount, "" + collectedCount};
                String collected = replacePlaceholders(getText(110), counts);
                hudMenu.setItem(3, 1, collected, -1);
                // Placed at 70% across and 65% down, so 240 by 320 gives 168, 208.
                menuX = TileMap.screenWidth * 70 / 100;
                menuY = TileMap.screenHeight * 65 / 100;
                hudMenu.setPosition(menuX, menuY);
                break;
            }
            default:
                break;
        }
        endingRequested = false;
        stateTime = 0;
        gameMode = nextState;
        nextState = -1;
        clearPendingAction();
        if (showSoftkeys) {
            updateSoftKeys();
        }
    }

    /**
     * Drops the waiting command and every latched press.
     */
    private static void clearPendingAction() {
        pendingAction = -1;
        pressedKeys = 0;
    }

    /**
     * Soft keys match the commands handleCommand reads: 9 in play unless frozen, 15 on the
     * complete panel, 13 and 23 after a hazard hit, none in the goal sequence.
     */
    private static void updateSoftKeys() {
        clearHud();
        switch (gameMode) {
            case 0:
                if (!TileMap.frozen) {
                    showHudItem(9, 0);
                    return;
                }
                break;
            case 1:
                showHudItem(15, 0);
                return;
            case 2:
                showHudItem(13, 0);
                showHudItem(23, 0);
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    /**
     * Runs the simulation in fixed 33 ms steps, keeping the remainder in moveTicks. With the 200
     * ms cap that is at most six steps: 200 leaves 167, 134, 101, 68, 35 and 2. Player motion runs
     * only in mode 0, but objects update on every step in every mode.
     */
    private static void updatePhysics(int deltaTimeMs) {
        moveTicks += deltaTimeMs;
        // The test is > 33, so a remainder of exactly 33 waits for the next call.
        while (moveTicks > 33) {
            step:
            {
                if (gameMode == 0) {
                    // Saves the positions from before the step; onCollision uses them to search
                    // back to a free spot and to test one-way objects.
                    lastPlayerX = playerX;
                    lastPlayerY = playerY;
                    prevTrackX = trackX;
                    prevTrackY = trackY;
                    stateTicks += 33;
                    travelTicks += 33;
                    if (playerState == 1) {
                        int travel = Math.min(swingTime, 350);
                        // The swing radius grows from 0 to 8960 (35 px) over the first 350 ms; at
                        // 175 ms it is 4480.
                        int swingRadius = travel * 8960 / 350;
                        int offsetX = ropeSegments[4];
                        int offsetY = ropeSegments[5];
                        int baseX = ((int[]) swingCenter[0])[2];
                        int baseY = ((int[]) swingCenter[0])[3];
                        // During those 350 ms the swing centre slides from the grab point to the
                        // anchor; at 175 ms it is halfway.
                        if (travel < 350) {
                            baseX = grabX + (baseX - grabX) * travel / 350;
                            baseY = grabY + (baseY - grabY) * travel / 350;
                        }
                        // Position is the swing centre plus rope segment 0's rotated offset plus
                        // the radius along the heading; the >> 12 treats the cos and sin results
                        // as scaled by 4096.
                        playerX = baseX + offsetX + (LayoutTable.cos(heading >> 8) * swingRadius >> 12);
                        playerY = baseY + offsetY + (LayoutTable.sin(heading >> 8) * swingRadius >> 12);
                        trackX = baseX + offsetX + (LayoutTable.cos(heading >> 8) * swingRadius >> 12);
                        trackY = baseY + offsetY + (LayoutTable.sin(heading >> 8) * swingRadius >> 12);
                        swingTime += 33;
                    }
                    int currentTurnSpeed = turnSpeed;
                    if (playerState == 1) {
                        // The boost falls linearly to 0 over 3000 ms of swinging: maxBoost 15360
                        // at 1500 ms gives 7680, a turn speed of 33280.
                        boostAmount = maxBoost - Math.min(swingTime, 3000) * maxBoost / 3000;
                        currentTurnSpeed = turnSpeed + boostAmount;
                    }
                    // turnSpeed 25600 turns the heading by 25600*33 >> 8 = 3300 per step, about
                    // 12.9 angle units.
                    heading += (reverseDir ? -currentTurnSpeed : currentTurnSpeed) * 33 >> 8;
                    // In free flight the heading follows the velocity direction, so a later grab
                    // or release starts from the flight direction.
                    if (playerState == 0) {
                        heading = LayoutTable.atan2(velY, velX) << 10 >> 16 << 8;
                    }
                    // Fire is consumed here. In free flight it fires once toward aimTarget while
                    // canJump allows it; while swinging it releases along the heading.
                    if ((pressedKeys & 0x10) != 0) {
                        if (canJump || playerState == 1 || playerState == 2) {
                            int walkAngle = heading >> 8;
                            canJump = false;
                            int accel = 12800;
                            if (playerState != 1 && playerState != 2) {
                                if (lastAnimType != 33) {
                                    // The launch aims at aimTarget when one exists, otherwise
                                    // along the current velocity.
                                    int targetVelX = velX;
                                    int targetVelY = velY;
                                    if (aimTarget != null) {
                                        targetVelX = ((int[]) aimTarget[0])[2] - playerX;
                                        targetVelY = ((int[]) aimTarget[0])[3] - playerY;
                                    }
                                    int aimDistance;
                                    // Distance is taken in pixels and 0 is replaced by 1. Example:
                                    // a target 100 px to the right gives 25600 / 100 = 256, so
                                    // velX = 256 * 12800 >> 8 = 12800 and velY = 0.
                                    if ((aimDistance = LayoutTable.distance(targetVelX >> 8, targetVelY >> 8)) == 0) {
                                        aimDistance = 1;
                                    }
                                    int dirX = targetVelX / aimDistance;
                                    int dirY = targetVelY / aimDistance;
                                    velX = dirX * 12800 >> 8;
                                    velY = dirY * 12800 >> 8;
                                    setPlayerMode(0);
                                    // Leaves the labelled block before the fire bit is cleared;
                                    // next step canJump is false, so the bit is only cleared.
                                    // Object updates and the step count below still run.
                                    break step;
                                }
                            } else {
                                // Release from a swing: the push is along the heading at 20480
                                // plus the boost scaled to at most 4096 when the boost is 30720,
                                // and canJump returns except on type-37 levels.
                                velX = 0;
                                velY = 0;
                                accel = 20480;
                                if (levelType != 37) {
                                    canJump = true;
                                }
                                jumpItemCount = 0;
                                if (playerState == 1) {
                                    accel = 20480 + (boostAmount << 12) / 30720;
                                }
                            }
                            // With a cos of 4096 at angle 0, velX gains 4096 * 20480 >> 12 =
                            // 20480.
                            velX += LayoutTable.cos(walkAngle) * accel >> 12;
                            velY += LayoutTable.sin(walkAngle) * accel >> 12;
                            setPlayerMode(0);
                        }
                        pressedKeys &= ~0x10;
                    }
                    if (playerState == 0) {
                        gravityBias = 0;
                        gravityBias = 4352;
                        if (lastAnimType != 34 && gravityBias != 0) {
                            // Gravity adds 4352 * 33 >> 8 = 561 to velY each step, except with
                            // lastAnimType 34.
                            velY += gravityBias * 33 >> 8;
                        }
                        // Example: velX 12800 moves 1650 units, about 6.4 px, per step.
                        playerX += velX * 33 >> 8;
                        playerY += velY * 33 >> 8;
                    }
                    // Bounds use the tracked position with a 12 px margin; 3072 is 12 px. Crossing
                    // an edge reflects the velocity off that side.
                    int trackPxX = trackX >> 8;
                    int trackPxY = trackY >> 8;
                    if (trackPxX - 12 < 0) {
                        playerX = 3072;
                        reflectVelocity(256, 256, 0);
                    } else if (trackPxX > mapPixelWidth - 12) {
                        playerX = mapPixelWidth - 12 << 8;
                        reflectVelocity(256, -256, 0);
                    }
                    if (trackPxY - 12 < 0) {
                        playerY = 3072;
                        reflectVelocity(256, 0, 256);
                    } else if (trackPxY > mapPixelHeight - 12) {
                        playerY = mapPixelHeight - 12 << 8;
                        reflectVelocity(256, 0, -256);
                    }
                    // Above 15000 the speed is scaled by 240/256 each step, so 20480 falls to
                    // 19200 and so on.
                    if (LayoutTable.distance(velX, velY) > 15000) {
                        velX = velX * 240 >> 8;
                        velY = velY * 240 >> 8;
                    }
                    // A launch target is looked up only while a launch is still allowed.
                    if (canJump) {
                        aimTarget = TileMap.findNearestObject(playerX, playerY, velX, velY, 175);
                    }
                    // The swing branch set trackX and trackY itself; in other states they follow
                    // the player.
                    if (playerState != 1) {
                        trackX = playerX;
                        trackY = playerY;
                    }
                }
            }
            TileMap.updateObjects(33);
            if (gameMode == 0) {
                // Tests a 24 by 24 pixel box centred on the tracked position; onCollision reacts
                // to each hit.
                TileMap.collideObjects((trackX >> 8) - 12, (trackY >> 8) - 12, 24, 24);
                if (playerState != 4) {
                    updateRope();
                }
            }
            moveTicks -= 33;
        }
    }

    /**
     * Restarts stateTicks on every mode change.
     */
    private static void setPlayerMode(int mode) {
        stateTicks = 0;
        playerState = mode;
    }

    /**
     * Places each segment at the player plus its pixel offset, gives it a start velocity of up to
     * 250 units sideways and 50 units down through the previous position, then runs five rope
     * passes so it settles before the first frame.
     */
    private static void initRope() {
        for (int i = 0; i < 5; i++) {
            int baseIdx = i * 6;
            ropeSegments[baseIdx] = playerX + (segmentOffsets[i << 1] << 8);
            ropeSegments[baseIdx + 1] = playerY + (segmentOffsets[(i << 1) + 1] << 8);
            ropeSegments[baseIdx + 2] = ropeSegments[baseIdx] + LayoutTable.random(500) - 250;
            ropeSegments[baseIdx + 3] = ropeSegments[baseIdx + 1] + 50;
            ropeSegments[baseIdx + 4] = segmentOffsets[i << 1] << 8;
            ropeSegments[baseIdx + 5] = segmentOffsets[(i << 1) + 1] << 8;
        }
        for (int i = 0; i < 5; i++) {
            updateRope();
        }
    }

    /**
     * One rope pass: each segment moves by its damped velocity and a small downward pull, then is
     * moved five times toward or away from its anchor, the player plus the rotated offset, to hold
     * a distance of segmentRadii pixels.
     */
    private static void updateRope() {
        int segmentIndex = 0;
        for (int i = 0; i < ropeSegments.length; i += 6) {
            int offsetX = segmentOffsets[segmentIndex << 1];
            int offsetY = segmentOffsets[(segmentIndex << 1) + 1];
            // heading + 65536 >> 8 is the heading angle plus 256 units; states 2 and 3 use angle 0
            // so the offsets are unrotated.
            int rotI = heading + 65536 >> 8;
            if (playerState == 2 || playerState == 3) {
                rotI = 0;
            }
            ropeSegments[i + 4] = (LayoutTable.cos(rotI) * offsetX >> 12) - (LayoutTable.sin(rotI) * offsetY >> 12) << 8;
            ropeSegments[i + 5] = (LayoutTable.sin(rotI) * offsetX >> 12) + (LayoutTable.cos(rotI) * offsetY >> 12) << 8;
            // Each step pulls segments 10 units down; the negative values apply only while
            // gravityBias is below 0.
            int heavyPart = 10;
            if (gravityBias < 0) {
                if (segmentIndex == 0) {
                    heavyPart = -250;
                }
                if (segmentIndex == 3 || segmentIndex == 4) {
                    heavyPart = -25;
                }
            }
            ropeSegments[i + 1] += heavyPart;
            int lastX = ropeSegments[i];
            int lastY = ropeSegments[i + 1];
            // Velocity is current minus previous position, damped by 252/256, about 1.6% per step.
            int velocityX = ropeSegments[i] - ropeSegments[i + 2];
            int velocityY = ropeSegments[i + 1] - ropeSegments[i + 3];
            int dampedX = velocityX * 252 >> 8;
            int dampedY = velocityY * 252 >> 8;
            ropeSegments[i] += dampedX;
            ropeSegments[i + 1] += dampedY;
            ropeSegments[i + 2] = lastX;
            ropeSegments[i + 3] = lastY;
            int segLen = segmentRadii[segmentIndex];
            int segLenSq = segLen * segLen;
            for (int j = 0; j < 5; j++) {
                // While not swinging, the head segment is drawn 1/128 of the gap toward the aim
                // target when it is within 100 px by x plus y distance.
                if (segmentIndex == 0 && aimTarget != null && playerState != 1) {
                    int dx = ((int[]) aimTarget[0])[2] - ropeSegments[i];
                    int dy = ((int[]) aimTarget[0])[3] - ropeSegments[i + 1];
                    if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) < 25600) {
                        ropeSegments[i] += dx >> 7;
                        ropeSegments[i + 1] += dy >> 7;
                    }
                }
                // While swinging, the head is pinned to the anchor; in state 3 the other segments
                // are pinned to their anchor points.
                if (playerState == 1 && segmentIndex == 0) {
                    ropeSegments[i] = ((int[]) swingCenter[0])[2];
                    ropeSegments[i + 1] = ((int[]) swingCenter[0])[3];
                } else if (playerState == 3 && segmentIndex != 0) {
                    ropeSegments[i] = playerX + ropeSegments[i + 4];
                    ropeSegments[i + 1] = playerY + ropeSegments[i + 5];
                }
                // The gap to the anchor in 1/16 pixel units.
                int dx = playerX + ropeSegments[i + 4] - ropeSegments[i] >> 4;
                int dy = playerY + ropeSegments[i + 5] - ropeSegments[i + 1] >> 4;
                // pull is 8 at zero distance, 0 at the rest length and near -8 far away, so the
                // segment is pushed away when close and drawn in when far. Example: segLen 30 at
                // 30 px gives dx 480, 480 * 480 >> 8 = 900, and 14400 / 1800 - 8 = 0.
                int pull = (segLenSq << 4) / ((dx * dx + dy * dy >> 8) + segLenSq) - 8;
                ropeSegments[i] -= dx * pull;
                ropeSegments[i + 1] -= dy * pull;
            }
            segmentIndex++;
        }
    }

    /**
     * Reflects the velocity off a surface with a normal scaled to 256 per unit, as v - (1 +
     * elasticity / 256) * (v.n) n; elasticity 256 gives a full bounce.
     */
    private static void reflectVelocity(int elasticity, int normalX, int normalY) {
        // Hitting something while swinging on an anchor with flag 1024 gives the anchor flag 8,
        // drops the player into free flight with velY 10240, and raises segment 0's previous y by
        // 100 px so the rope jerks upward.
        if (playerState == 1 && TileMap.hasFlag(swingCenter, 1024)) {
            TileMap.setFlag(swingCenter, 8, true);
            velY = 10240;
            ropeSegments[2] = ropeSegments[2];
            ropeSegments[3] += 25600;
            setPlayerMode(0);
        }
        int dx = velX;
        int dy = velY;
        int d;
        // Speeds below 5000 are raised to 5000 before reflecting, so a slow touch still bounces.
        // Example: velX -3000 on normal (256, 0) becomes -5000, then 5000 after the bounce.
        if ((d = LayoutTable.distance(dx, dy)) < 5000) {
            if (d == 0) {
                d = 1;
            }
            dx = dx * 5000 / d;
            dy = dy * 5000 / d;
        }
        int udotv = (dx * normalX >> 8) + (dy * normalY >> 8);
        int forceX = udotv * normalX >> 8;
        int forceY = udotv * normalY >> 8;
        velX = dx - ((elasticity + 256) * forceX >> 8);
        velY = dy - ((elasticity + 256) * forceY >> 8);
        // With level flag 4, canJump returns only on every sixth bump; type-37 levels never get it
        // back here; other levels get it on every bump.
        if ((levelFlags & 4) != 0) {
            if (++wallBumpCount <= 5) {
                return;
            }
            wallBumpCount = 0;
        } else if (levelType == 37) {
            return;
        }
        canJump = true;
    }

    /**
     * Attaches the player to target: it picks the swing direction, sets the heading beside the
     * flight angle, records the grab point and anchor, enters state 1, sets the boost from the
     * flight speed and stops the velocity.
     */
    private static void startSwing(Object[] target) {
        int dx = velX;
        int dy = velY;
        int px = playerX - ((int[]) target[0])[2] >> 8;
        // The sign of the cross product of the anchor-to-player vector and the velocity picks the
        // direction. Example: 10 px left of the anchor with velY -5000 gives -10 * -5000 = 50000 >
        // 0, so reverseDir is false.
        reverseDir = -(playerY - ((int[]) target[0])[3] >> 8) * dx + px * dy <= 0;
        // The heading starts 256 angle units from the flight angle, on the side set by reverseDir.
        heading = (reverseDir ? 256 : -256) + (LayoutTable.atan2(velY, velX) << 10 >> 16) << 8;
        grabX = playerX;
        grabY = playerY;
        swingCenter = target;
        swingTime = 0;
        lastGrabbedId = ((int[]) target[0])[1];
        setPlayerMode(1);
        // Example: speed 10240 gives maxBoost 15360; 20480 or more gives the full 30720.
        maxBoost = 30720 * Math.min(LayoutTable.distance(velX, velY), 20480) / 20480;
        velX = 0;
        velY = 0;
    }

    /**
     * Applies touching an object, chosen by its type byte: grabbing anchors, bouncing off and
     * breaking solid objects, hazards, and collecting items.
     */
    public static final void onCollision(Object[] object) {
        byte objectType = ((byte[]) object[1])[1];
        switch (objectType) {
            case 1:
            case 12:
            case 13:
                // A grab happens only in free flight, and only when field 1 of the object differs
                // from lastGrabbedId, the field 1 of the previous grab.
                if (((int[]) object[0])[1] != lastGrabbedId && playerState == 0) {
                    startSwing(object);
                    // An anchor with flag 64 scores its field 8 and toggles flag 256; without flag
                    // 512 it scores only while 256 is off.
                    if (TileMap.hasFlag(object, 64) && (!TileMap.hasFlag(object, 256) || TileMap.hasFlag(object, 512))) {
                        vibrateIfEnabled(250);
                        TileMap.setFlag(object, 256, !TileMap.hasFlag(object, 256));
                        TileMap.addPoints(((int[]) object[0])[8]);
                        return;
                    }
                }
                break;
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 98:
            case 99: {
                // In free flight, types 98 and 99 lose 3 from field 8 per hit and get flag 8 at 0
                // or below. A type-99 object loaded with 8 goes 5, 2, -1, breaking on the third
                // hit.
                if ((((byte[]) object[1])[1] == 99 || ((byte[]) object[1])[1] == 98) && playerState == 0) {
                    TileMap.computeBounds(object);
                    int boundsX = TileMap.boundsX;
                    int boundsY = TileMap.boundsY;
                    int boundsW = TileMap.boundsW;
                    int boundsH = TileMap.boundsH;
                    ((int[]) object[0])[7] = 0;
                    ((int[]) object[0])[8] -= 3;
                    if (((int[]) object[0])[8] <= 0) {
                        TileMap.setFlag(object, 8, true);
                        if (((byte[]) object[1])[1] == 99) {
                            // A broken type-99 object drops five 32 px items at random points in
                            // its bounds, shifted 16 px so each centres there.
                            for (int i = 0; i < 5; i++) {
                                Object[] diamond = TileMap.spawnObject((byte) 100,
                                        boundsX + LayoutTable.random(boundsW) - 16, boundsY + LayoutTable.random(boundsH) - 16);
                                ((int[]) diamond[0])[5] = 32;
                                ((int[]) diamond[0])[6] = 32;
                                ((int[]) diamond[0])[8] = 256;
                                TileMap.setFlag(diamond, 8, true);
                            }
                        }
                        vibrateIfEnabled(125);
                    } else {
                        vibrateIfEnabled(75);
                    }
                }
                // An object with flag 4 lets the player through when the previous pixel y is lower
                // than 12 px above its top edge.
                if (TileMap.hasFlag(object, 4) && lastPlayerY >> 8 > TileMap.boundsY - 12) {
                    break;
                }
                int fromX = prevTrackX >> 8;
                int fromY = prevTrackY >> 8;
                int toX = trackX >> 8;
                int toY = trackY >> 8;
                // binary search for the last position outside the object
                for (int i = 0; i < 5; i++) {
                    if (LayoutTable.intersects(fromX + (toX - fromX >> 1) - 12, fromY + (toY - fromY >> 1) - 12, 24, 24,
                            TileMap.boundsX, TileMap.boundsY, TileMap.boundsW, TileMap.boundsH)) {
                        toX = fromX + (toX - fromX >> 1);
                        toY = fromY + (toY - fromY >> 1);
                    } else {
                        fromX += toX - fromX >> 1;
                        fromY += toY - fromY >> 1;
                    }
                }
                // The player is put on the half of the search that never overlapped the object.
                trackX = fromX << 8;
                trackY = fromY << 8;
                playerX = fromX << 8;
                playerY = fromY << 8;
                // Finds the box point closest to the player. Example: box from x 100 with width 64
                // and the player at x 90 level with the centre gives offX -42, edgeX -32, nearX
                // 100, so the normal is (-256, 0).
                int halfW = TileMap.boundsW >> 1;
                int halfH = TileMap.boundsH >> 1;
                int offX = (playerX >> 8) - (TileMap.boundsX + halfW);
                int offY = (playerY >> 8) - (TileMap.boundsY + halfH);
                boolean insideX = Math.abs(offX) < halfW;
                boolean insideY = Math.abs(offY) < halfH;
                boolean inside = insideX && insideY;
                int edgeX = offX;
                int edgeY = offY;
                // A player inside on both axes is measured from the corner on its side.
                if (!insideX || inside) {
                    edgeX = halfW * (offX < 0 ? -1 : 1);
                }
                if (!insideY || inside) {
                    edgeY = halfH * (offY < 0 ? -1 : 1);
                }
                int nearX = edgeX + (TileMap.boundsX + halfW);
                int nearY = edgeY + (TileMap.boundsY + halfH);
                int nx = (playerX >> 8) - nearX;
                int ny = (playerY >> 8) - nearY;
                int len;
                if ((len = LayoutTable.distance(nx, ny)) == 0) {
                    len = 1;
                }
                int normalX = (nx << 8) / len;
                int normalY = (ny << 8) / len;
                // Bounces only while moving into the surface, using the object's field 0 as
                // elasticity.
                if (normalX * velX + normalY * velY <= 0) {
                    reflectVelocity(((int[]) object[0])[0], normalX, normalY);
                    return;
                }
                break;
            }
            case 8:
            case 9:
                // A hazard costs up to six collected items. Example: 4 collected and a streak of 7
                // give 4 lost and a streak of 3.
                if (collectedCount > 0) {
                    int lost = Math.min(6, collectedCount);
                    TileMap.arrangeObjects(lost, playerX, playerY);
                    hitStreak = Math.max(0, hitStreak - lost);
                }
                // Mode 2 begins on the next frame.
                nextState = 2;
                return;
            case 10:
                return;
            case 35:
                return;
            case 60:
            case 61:
                return;
            case 65:
            case 66:
                return;
            case 68:
            case 69:
                return;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                TileMap.setFlag(object, 8, true);
                vibrateIfEnabled(50);
                // Items taken while the last paint drew a menu background are not counted toward
                // jumpItemCount.
                if (!isDrawing) {
                    jumpItemCount++;
                }
                stepCount++;
                hitStreak++;
                collectedCount++;
                // Five items in a row on a level with a type set ask for a soft-key refresh.
                if (levelType != noLevelMarker && hitStreak >= 5) {
                    needsReload = true;
                }
                TileMap.flashTimer = 512;
                // While isDrawing, the item is not removed but moved to a random spot, at least 50
                // px from the old one on one axis, and given a type from 100 to 104.
                if (isDrawing) {
                    int newX;
                    int newY;
                    do {
                        // Keeps a 40 px screen margin, then doubles the value, the reverse of
                        // halving the position for the camera; screenX 100 gives 200.
                        int screenX = 40 + LayoutTable.nextInt() % (TileMap.screenWidth - 40 - 40);
                        int screenY = 40 + LayoutTable.nextInt() % (TileMap.screenHeight - 40 - 40);
                        newX = (screenX << 7) / 64;
                        newY = (screenY << 7) / 64;
                    } while (Math.abs(newX - (((int[]) object[0])[2] >> 8)) < 50
                            && Math.abs(newY - (((int[]) object[0])[3] >> 8)) < 50);
                    ((int[]) object[0])[2] = newX << 8;
                    ((int[]) object[0])[3] = newY << 8;
                    ((byte[]) object[1])[1] = (byte) (100 + totalTime % 5);
                    TileMap.setFlag(object, 8, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the frame clock so the next gameplay frame measures from now.
     */
    private static void resetFrameTimer() {
        BaseScreen.midlet.resetTimer();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * World 0 is always open; world n opens with level 6 of world n - 1.
     */
    private static boolean isWorldLocked(int world) {
        if (world == 0) {
            return false;
        }
        if (!levelUnlocked[(world - 1) * 10 + 6]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the highest open level of the current world, or 0 when none is open or the world is
     * 2 or more.
     */
    private static int getTopLevelOfWorld() {
        if (unlockedWorld < 2) {
            for (int i = 9; i >= 0; i--) {
                if (levelUnlocked[unlockedWorld * 10 + i]) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns a height that falls with the square of the progress percentage, smoothed between
     * whole percents; without ticks it is the full map height. Example: 640 px and 7000 of 14000
     * ticks give 50%, height 640 - 640 * 2500 / 10000 = 480.
     */
    public static final int getProgressHeight() {
        if (progressTicks >= 1) {
            int percent = progressTicks * 100 / progressTotal;
            int percentSq = percent * percent;
            int nextPercentSq = (percent + 1) * (percent + 1);
            int height = mapPixelHeight - mapPixelHeight * percentSq / 10000;
            int nextHeight = mapPixelHeight - mapPixelHeight * nextPercentSq / 10000;
            int ticks = percent * progressTotal / 100;
            int nextTicks = (percent + 1) * progressTotal / 100;
            if (progressTicks <= ticks) {
                return height;
            }
            if (progressTicks >= nextTicks) {
                return nextHeight;
            }
            // Linear steps between the heights of this percent and the next.
            return height + (nextHeight - height) * (progressTicks - ticks) / (nextTicks - ticks);
        }
        return mapPixelHeight;
    }

    /**
     * Writes the progress in the order initState reads it, as 106 bytes; nothing is saved while
     * the code is entered.
     */
    private static void saveProgress() {
        if (cheatActivated) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(totalScore);
            dos.writeInt(unlockedWorld);
            dos.writeInt(selectedLevel);
            for (int i = 0; i < levelStars.length; i++) {
                dos.writeByte(levelStars[i]);
            }
            for (int i = 0; i < levelUnlocked.length; i++) {
                dos.writeBoolean(levelUnlocked[i]);
            }
            dos.writeInt(savedCounter);
            for (int i = 0; i < levelVisited.length; i++) {
                dos.writeBoolean(levelVisited[i]);
            }
            dos.close();
        } catch (IOException ignore) {
        }
        // Any IOException is ignored, and whatever bytes were written are stored.
        writeRecord("ApeRS", baos.toByteArray(), 0);
    }

    /**
     * Clears all progress back to only the first level open and saves it at once.
     */
    private static void resetProgress() {
        unlockedWorld = 0;
        selectedLevel = 0;
        totalScore = 0;
        levelType = noLevelMarker;
        for (int i = 0; i < levelStars.length; i++) {
            levelStars[i] = 0;
        }
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
        levelUnlocked[0] = true;
        savedCounter = 0;
        for (int i = 0; i < levelVisited.length; i++) {
            levelVisited[i] = false;
        }
        saveProgress();
    }

    /**
     * Parses a form resource into baseObject slots. Items are numbered with pages first, then
     * frame lists, then pairs: 4 pages, 2 frame lists and 3 pairs give pages 0 to 3, frames 4 and
     * 5 and pairs 6 to 8. Counter slot 2 holds the page count, 3 the first frame index, 5 the
     * first pair index and 6 the history depth.
     */
    public static void initForm(Object[] baseObject, int resourceId, Object[] parent) {
        baseObject[0] = new boolean[4];
        baseObject[10] = new int[12];
        ((int[]) baseObject[10])[0] = -1;
        ((int[]) baseObject[10])[1] = -1;
        baseObject[17] = parent;
        byte[] data = loadResourceEntry(resourceId);
        baseObject[7] = data;
        // The count byte is followed by one byte skipped, then one big-endian target per command,
        // -1 meaning none.
        int commandCount = data[0] & 0xff;
        int pos = 2;
        baseObject[1] = new short[commandCount];
        for (int i = 0; i < commandCount; i++) {
            ((short[]) baseObject[1])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        baseObject[16] = new boolean[data[pos++] & 0xff];
        int pageCount = data[pos++] & 0xff;
        ((int[]) baseObject[10])[2] = pageCount;
        ((int[]) baseObject[10])[3] = ((int[]) baseObject[10])[2];
        int frameCount = data[pos++] & 0xff;
        ((int[]) baseObject[10])[4] = frameCount;
        ((int[]) baseObject[10])[5] = ((int[]) baseObject[10])[3] + ((int[]) baseObject[10])[4];
        int pairCount = data[pos++] & 0xff;
        int num = ((int[]) baseObject[10])[2] + ((int[]) baseObject[10])[4] + pairCount;
        // One type byte, then one big-endian data offset, for each numbered item.
        baseObject[8] = new byte[num];
        for (int i = 0; i < num; i++) {
            ((byte[]) baseObject[8])[i] = data[pos++];
        }
        baseObject[2] = new short[num];
        for (int i = 0; i < num; i++) {
            ((short[]) baseObject[2])[i] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        ((int[]) baseObject[10])[1] = data[pos] & 0xff;
        // Per-page slots for layouts and saved selections.
        baseObject[15] = new TextLayout[((int[]) baseObject[10])[2]];
        baseObject[12] = new short[((int[]) baseObject[10])[2]][];
        baseObject[13] = new short[((int[]) baseObject[10])[4]][];
        baseObject[14] = new short[pairCount][];
        baseObject[9] = new byte[((int[]) baseObject[10])[2]];
        // Frame and pair entries are read now from their stored offsets.
        int index = ((int[]) baseObject[10])[2];
        for (int i = 0; i < ((int[]) baseObject[10])[4]; i++) {
            loadActorFrames(baseObject, index);
            index++;
        }
        for (int i = 0; i < pairCount; i++) {
            loadActorPairs(baseObject, index);
            index++;
        }
        // The history stack has one slot per numbered item.
        baseObject[5] = new short[((int[]) baseObject[10])[2] + pairCount + ((int[]) baseObject[10])[4]];
        ((int[]) baseObject[10])[6] = 0;
        ((boolean[]) baseObject[0])[1] = false;
    }

    /**
     * True for page indexes, the ones with a saved selection.
     */
    public static final boolean hasObjectAt(Object[] objects, int index) {
        if (index < ((int[]) objects[10])[2]) {
            return true;
        }
        return false;
    }

    /**
     * Reads count entries of a 4-byte size and a type byte and returns the position after them; 3
     * entries advance pos by 15. Both holders are cleared.
     */
    public static int readImageTable(byte[] data, int pos, int count, Image[][] frameHolder,
            LayoutTable[] transformHolder) {
        frameHolder[0] = null;
        transformHolder[0] = null;
        int[] sizes = new int[count];
        byte[] types = new byte[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = readIntBE(data, pos);
            pos += 4;
            types[i] = data[pos++];
        }
        return pos;
    }

    public static final void loadActorFrames(Object[] baseObject, int index) {
        byte[] data = (byte[]) baseObject[7];
        // The offset index reduces to the item's own number, since slot 3 equals the page count.
        int pos = ((short[]) baseObject[2])[((int[]) baseObject[10])[2] + (index - ((int[]) baseObject[10])[3])];
        int frameCount = data[pos++] & 0xff;
        short[] frames = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = unsignedByteToShort(data[pos++]);
        }
        ((short[][]) baseObject[13])[index - ((int[]) baseObject[10])[3]] = frames;
    }

    /**
     * Byte 255 becomes -1, meaning no value; other bytes read as 0 to 254.
     */
    public static short unsignedByteToShort(byte value) {
        short valueShort;
        if ((valueShort = (short) (value & 0xff)) == 255) {
            return -1;
        }
        return valueShort;
    }

    /**
     * Big-endian read; the unmasked top byte loses its sign extension in the shift by 24.
     */
    public static int readIntBE(byte[] data, int pos) {
        return data[pos++] << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    /**
     * Reads two bytes at the item's offset, each 255 becoming -1.
     */
    public static final void loadActorPairs(Object[] baseObject, int index) {
        byte[] data = (byte[]) baseObject[7];
        int pos = ((short[]) baseObject[2])[((int[]) baseObject[10])[2] + ((int[]) baseObject[10])[4]
                + (index - ((int[]) baseObject[10])[5])];
        short[] pairs = new short[2];
        pairs[0] = unsignedByteToShort(data[pos++]);
        pairs[1] = unsignedByteToShort(data[pos]);
        ((short[][]) baseObject[14])[index - ((int[]) baseObject[10])[5]] = pairs;
    }

    /**
     * Moves between form pages with a history stack and runs a command's side effect. -1 does
     * nothing, -2 repeats the first command of baseObject[3], -3 goes back; for other commands the
     * target comes from the command table, and a target equal to the top of the stack counts as
     * going back.
     */
    public static final void handleFormCommand(Object[] baseObject, int command) {
        short previous = -1;
        // Top of the history stack, or -1 when it is empty.
        if (((int[]) baseObject[10])[6] > 0) {
            previous = ((short[]) baseObject[5])[((int[]) baseObject[10])[6] - 1];
        }
        if (command == -1) {
            return;
        }
        if (command == -2) {
            if (baseObject[3] != null && ((short[]) baseObject[3]).length > 0) {
                handleFormCommand(baseObject, ((short[]) baseObject[3])[0]);
            }
            return;
        }
        if (command == -3) {
            ((boolean[]) baseObject[0])[0] = false;
            ((int[]) baseObject[10])[1] = previous;
            ((int[]) baseObject[10])[6]--;
            return;
        }
        if (command < 0) {
            return;
        }
        short target;
        // Before leaving a page its selection is saved; the current page is pushed only when push
        // flag 1 is on.
        if ((target = ((short[]) baseObject[1])[command]) != -1) {
            ((boolean[]) baseObject[0])[0] = true;
            ((int[]) baseObject[10])[1] = target;
            if (hasObjectAt(baseObject, ((int[]) baseObject[10])[0])) {
                ((byte[]) baseObject[9])[((int[]) baseObject[10])[0]] = (byte) ((TextLayout) baseObject[11]).selectedIndex;
            }
            if (previous == target) {
                ((boolean[]) baseObject[0])[0] = false;
                ((int[]) baseObject[10])[6]--;
            } else if (((boolean[]) baseObject[0])[1]) {
                ((short[]) baseObject[5])[((int[]) baseObject[10])[6]++] = (short) ((int[]) baseObject[10])[0];
            }
        }
        // Side effects act on the application state passed to initForm.
        Object[] appState = (Object[]) baseObject[17];
        switch (command) {
            case 2:
                ((boolean[]) appState[1])[2] = true;
                break;
            case 3:
                return;
            case 4:
                return;
            case 5:
                BaseScreen.midlet.quitRequested = true;
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Commands 6 to 11 pick the world from the list selection.
                TileMap.currentWorld = unlockedWorld = ((TextLayout) appState[3]).selectedIndex;
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                int world = unlockedWorld;
                // Commands 12 to 21 load a level: world 1 with selection 3 gives level 13.
                levelIndex = selectedLevel = world * 10 + ((TextLayout) appState[3]).selectedIndex;
                needsReload = true;
                loadLevel();
                return;
            }
            case 27:
                // Restarts the gameplay clock and requests a soft-key refresh.
                resetRequested = true;
                clearPendingAction();
                needsReload = true;
                resetFrameTimer();
                return;
            case 28:
            case 29:
            case 42:
            case 43: {
                // Sets the sound level from the list value and plays sound 65537 once as a
                // preview.
                int valueIndex = command == 43 ? 1 : 2;
                setSoundMode(((TextLayout) appState[3]).itemValues[valueIndex]);
                playSound(65537, 1);
                return;
            }
            case 30:
            case 45:
            case 47:
                // Wipes progress and resets the canvas with the current language.
                resetProgress();
                ((DCApe) appState[9]).reset(((int[]) appState[2])[3]);
                return;
            case 31:
            case 44: {
                // Sets vibration from the list value and gives a 200 ms preview.
                int valueIndex = command == 44 ? 2 : 4;
                setVibration(((TextLayout) appState[3]).itemValues[valueIndex] != 0);
                vibrate(200);
                return;
            }
            case 33:
                return;
            case 37:
                // Reloads the level; nextState 0 makes the next frame apply mode 0 again and
                // refresh the soft keys.
                loadLevel();
                resetRequested = true;
                needsReload = true;
                clearPendingAction();
                nextState = 0;
                endingRequested = true;
                return;
            // A language change resets the canvas and is saved only when it differs from
            // languageIndex; command 50 always applies and saves.
            case 46:
                ((int[]) appState[2])[3] = ((TextLayout) appState[3]).selectedIndex;
                if (((int[]) appState[2])[3] != languageIndex) {
                    ((DCApe) appState[9]).reset(((int[]) appState[2])[3]);
                    saveSettings(appState);
                    return;
                }
                break;
            case 48:
                setSoundOn(true);
                return;
            case 49:
                setSoundOn(false);
                return;
            case 50:
                ((int[]) appState[2])[3] = ((TextLayout) appState[3]).selectedIndex;
                ((DCApe) appState[9]).reset(((int[]) appState[2])[3]);
                saveSettings(appState);
                return;
            default:
                break;
        }
    }

    /**
     * Releases a page's layout and clears its slot, so it can be rebuilt later.
     */
    public static final void releasePage(Object[] baseObject, int index) {
        if (((TextLayout[]) baseObject[15])[index] != null) {
            ((TextLayout[]) baseObject[15])[index].release();
            ((TextLayout[]) baseObject[15])[index] = null;
        }
    }

    /**
     * Returns -1 unless loading is active. Of 100%, counter slot 11 is the second stage's share, 7
     * the total and 8 the done count.
     */
    public static final int getLoadProgress(Object[] baseObject) {
        int percent = -1;
        if (((boolean[]) baseObject[0])[2]) {
            // Example: share 40, 5 of 10 done. The second stage gives 60 + 20 = 80; the first
            // gives 5 * 60 / 10 = 30 and jumps to 100 only when all are done and none are pending.
            int completed = 100 - ((int[]) baseObject[10])[11];
            if (((boolean[]) baseObject[0])[3]) {
                percent = completed + ((int[]) baseObject[10])[8] * ((int[]) baseObject[10])[11]
                        / ((int[]) baseObject[10])[7];
            } else {
                percent = ((int[]) baseObject[10])[8] * completed / ((int[]) baseObject[10])[7];
                if (((int[]) baseObject[10])[8] == ((int[]) baseObject[10])[7] && LayoutTable.pendingCount() == 0) {
                    percent = 100;
                }
            }
        }
        return percent;
    }
}
