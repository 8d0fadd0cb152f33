import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Game state, level loading, camera physics and saved progress, all held in static fields.
 * cameraX, focusX, followX, velX and actor x/y are in 1/256 pixel, and tiles are 32 pixels.
 */
public final class Game {
    public static boolean demoMode;
    public static boolean ready = true;
    private static boolean paused = false;
    public static int targetScore;
    private static int bounceCount;
    public static boolean timeAttack;
    public static int timeLeft;
    public static int timeLimit;
    private static int elapsedTime;
    public static int loopCount;
    public static int kills;
    /**
     * The five best time attack kill counts, kept in descending order by recordScore.
     */
    public static int[] highScores = new int[5];
    public static boolean needsRedraw;
    public static int alarmTimer;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    private static int introStep;
    public static int abilityFlags;
    public static int spawnX;
    public static int spawnY;
    public static boolean menuOpen;
    /**
     * Command id from onKey type 3, or -1 for none.
     */
    private static int pendingAction = -1;
    public static int currentScreen;
    /**
     * Screen to switch to at the start of the next update, or -1 for none.
     */
    private static int nextState;
    public static int frameAccum;
    public static int stateTime;
    public static int totalTime;
    public static boolean refreshRequested;
    private static boolean tickPending;
    public static int levelIndex;
    public static Listener listener;
    public static int mapWidth;
    private static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static byte[] tileMap;
    private static long frameNow;
    private static long lastTime;
    public static int totalItems;
    public static int itemsCollected;
    private static int hits;
    private static int cooldown;
    public static byte emptyType = -1;
    private static byte lastMode;
    private static int scrollAccum;
    private static int comboCount;
    public static Actor target;
    /**
     * 0 while the rising limit is stopped; from 1 on, it counts ms since the limit started.
     */
    public static int phase;
    private static int riseTime;
    public static int delayTimer;
    public static int worldIndex;
    public static int unlockCount;
    /**
     * Per level: 0 not cleared, 1 cleared, 5 all items taken; 50 entries make 5 worlds of 10.
     */
    private static byte[] levelMedals = new byte[50];
    private static boolean[] secretFound = new boolean[50];
    public static boolean[] levelUnlocked;
    public static String labelTitle;
    public static String labelSubtitle;
    public static String labelFooter;
    public boolean needsUpdate;
    private static int objectCount;
    /**
     * 24 ints per path record, laid out as described at loadLevel entry types 31 to 33.
     */
    public static int[] objectData;
    public static int[] objectIndexById;
    private static byte[] levelDataNormal;
    private static byte[] levelDataTimed;
    /**
     * 0 is free flight, 1 attached to attachedActor, 2 riding a rail.
     */
    public static int cameraMode;
    public static int modeTimer;
    private static int anchorX;
    private static int anchorY;
    public static Actor attachedActor;
    private static int attachTime;
    private static int railTime;
    private static boolean railReturning;
    public static int lastAttachedId;
    private static int totalScore;
    private static byte lastKind;
    private static int pushX;
    private static int pushY;
    public static int cameraX;
    public static int cameraY;
    public static int focusX;
    public static int focusY;
    private static int followX;
    private static int followY;
    private static int prevFollowX;
    private static int prevFollowY;
    public static int velX;
    public static int velY;
    public static int heading;
    private static int turnSpeed;
    private static int maxTurn;
    private static int turnBoost;
    public static boolean canJump;
    public static Actor restartActor;
    private static byte ambientState;
    private static boolean reverse;
    /**
     * 6 ints per chaser; see initChasers.
     */
    public static int[] chaserPos;
    private static int[] chaserOffsets;
    private static final int[] chaserRadii;
    private static int stepDX;
    private static int stepDY;
    public static MenuItem panel;
    public static int panelW;
    public static int panelH;
    private static int[] killRecords;
    private static int lastInput;
    private static int messageTimeout;
    public static byte messageState;
    private static int scrollTimer;
    private static boolean scrollLeft;
    public static int messageScroll;
    private static boolean autoClose;
    public static String message;
    public static int messageWidth;
    public static int messageElapsed;
    private static int newFlags;
    /**
     * One bit per hint or one-time event, saved with the progress.
     */
    private static int flags;

    public Game() {
        MapRenderer.init();
        MathUtil.initSineTable();
        EntityPool.resetPool();
    }

    /**
     * Returns 0 once after restart or resetGame, then 100.
     */
    public static int pollTick() {
        if (tickPending) {
            tickPending = false;
            return 0;
        }
        return 100;
    }

    /**
     * Index 0 sets labels only in time attack; other indexes go to MapRenderer.selectMenuItem
     * shifted down by one.
     */
    public static void handleMenu(int index) {
        if (index == 0) {
            if (timeAttack) {
                labelTitle = Resources.getString(87);
                labelSubtitle = Resources.getString(86);
                labelFooter = Resources.getString(88);
                return;
            }
        } else {
            MapRenderer.selectMenuItem(index - 1);
        }
    }

    /**
     * Reads level levelIndex from the normal or timed data and builds the tile map, actors and
     * path records before placing the camera. An unknown entry type throws
     * IllegalArgumentException.
     */
    private static void loadLevel() {
        messageState = 0;
        introStep = 0;
        newFlags = 0;
        MapRenderer.resetState();
        totalTime = 0;
        nextState = 0;
        buildPanel(false);
        resetTimer();
        EntityPool.prepareLevel();
        if (levelDataNormal == null) {
            levelDataNormal = Resources.loadData(262144);
        }
        if (levelDataTimed == null) {
            levelDataTimed = Resources.loadData(327680);
        }
        byte[] data = levelDataNormal;
        if (timeAttack) {
            alarmTimer = 0;
            data = levelDataTimed;
        }
        abilityFlags = 0;
        totalItems = 0;
        MapRenderer.hasFlaggedObjects = false;
        phase = 1;
        new StringBuffer().append("Load level ").append(levelIndex).toString();
        // the file starts with a table of level offsets
        int header = 1 + (levelIndex << 2);
        // Offset table: level n's entry is the big-endian int at byte 1 + 4n, and the offset
        // counts from the end of that entry. For level 2 the entry is bytes 9..12, and a value of
        // 500 gives pos = 9 + 500 + 4 = 513.
        int pos = header + ((data[header + 3] & 0xff | (data[header + 2] & 0xff) << 8 | (data[header + 1] & 0xff) << 16
                | (data[header] & 0xff) << 24) + 4);
        // Width and height are big-endian 16-bit tile counts; times 32 gives pixels, so 20 tiles
        // make 640 pixels.
        mapWidth = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        mapHeight = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        mapPixelWidth = mapWidth << 5;
        mapPixelHeight = mapHeight << 5;
        int tileCount;
        tileMap = new byte[tileCount = mapWidth * mapHeight];
        for (int tile = 0; tile < tileCount; tile++) {
            tileMap[tile] = data[pos++];
        }
        // sortedCount is the sum of two signed bytes and must equal the number of type 7 and type
        // 9 entries. Those entries fill sortedActors from the last slot downward, and the sort
        // after the loop reads every slot.
        int sortedCount = data[pos++] + data[pos++];
        MapRenderer.sortedActors = null;
        if (sortedCount > 0) {
            MapRenderer.sortedActors = new Actor[sortedCount];
        }
        byte firstPathCount = data[pos++];
        int slotsLeft;
        // The four signed bytes add up to the number of path records (types 31 to 34). slotsLeft
        // hands out 24-int slots from the top, so the first record read gets the last slot.
        objectCount = slotsLeft = firstPathCount + data[pos++] + data[pos++] + data[pos++];
        if (slotsLeft > 0) {
            initObjects();
        }
        int entryCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
        for (int entry = 0; entry < entryCount; entry++) {
            byte objectType;
            switch (objectType = data[pos++]) {
                case 0:
                    {
                        // A coordinate is two bytes combined as first*256 OR second*32. Bytes 0
                        // and 3 give 96, the left edge of tile 3; the forms that add 16 give the
                        // tile centre, 112 here.
                        int startX = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int startY = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        // The start point becomes the camera position, in 1/256 pixel, at the tile
                        // centre.
                        cameraX = startX + 16 << 8;
                        cameraY = startY + 16 << 8;
                        focusX = cameraX;
                        focusY = cameraY;
                        int goalX = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int goalY = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        spawnX = goalX;
                        spawnY = goalY;
                        byte options;
                        // Option bit 1 sets ability 4, which completes the level once every item
                        // is taken. Bit 0 sets ability 1, which holds back every finish check
                        // until then.
                        if (((options = data[pos++]) >> 1 & 1) != 0) {
                            abilityFlags |= 4;
                        }
                        if ((options & 1) != 0) {
                            abilityFlags |= 1;
                        }
                        break;
                    }
                case 1:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 1, x + data[pos++], y + data[pos++])).shape = 1;
                        actor.radius = 16;
                        break;
                    }
                case 2:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        byte offsetX = data[pos++];
                        byte offsetY = data[pos++];
                        byte path = data[pos++];
                        byte options = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 1, x + offsetX, y + offsetY)).shape = 1;
                        actor.radius = 16;
                        actor.pathId = path;
                        if (options != 0) {
                            actor.setFlag(128, true);
                            MapRenderer.hasFlaggedObjects = true;
                        }
                        break;
                    }
                case 3:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 1, x + data[pos++], y + data[pos++])).shape = 1;
                        actor.radius = 16;
                        actor.setFlag(16, true);
                        break;
                    }
                case 4:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        byte offsetX = data[pos++];
                        byte offsetY = data[pos++];
                        byte path = data[pos++];
                        byte options = data[pos++];
                        byte aux = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 1, x + offsetX, y + offsetY)).shape = 1;
                        actor.radius = 16;
                        actor.pathId = path;
                        actor.setFlag(8, (options & 1) != 0);
                        if ((options >> 1 & 1) != 0) {
                            actor.setFlag(128, true);
                            MapRenderer.hasFlaggedObjects = true;
                        }
                        actor.auxValue = aux;
                        break;
                    }
                case 5:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        byte offsetX = data[pos++];
                        byte offsetY = data[pos++];
                        byte path = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 2, x + offsetX, y + offsetY)).shape = 1;
                        actor.radius = 32;
                        actor.bounce = 256;
                        actor.pathId = path;
                        actor.hitTimer = 250;
                        break;
                    }
                case 6:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte options = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 3, x, y)).extentX = width;
                        actor.extentY = height;
                        actor.shape = 0;
                        actor.bounce = 256;
                        actor.setFlag(4, (options & 1) == 1);
                        break;
                    }
                case 7:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte strength = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 98, x, y)).shape = 0;
                        actor.bounce = 256;
                        actor.extentX = 45;
                        actor.extentY = 45;
                        // Breakables lose 3 per hit and break at 0 or below, so strength s takes s
                        // + 1 hits: strength 2 gives 7, then 4, 1 and -2.
                        actor.value = 1 + strength * 3;
                        sortedCount--;
                        MapRenderer.sortedActors[sortedCount] = actor;
                        break;
                    }
                case 8:
                    {
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 100, (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5,
                                (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5)).extentX = 32;
                        actor.extentY = 32;
                        totalItems++;
                        break;
                    }
                case 9:
                    {
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 99, (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5,
                                (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5)).shape = 0;
                        actor.bounce = 256;
                        actor.extentX = 45;
                        actor.extentY = 45;
                        // Value 8 breaks on the third hit (5, 2, -1) and then drops five items,
                        // which is why totalItems grows by 5 here.
                        actor.value = 8;
                        totalItems += 5;
                        sortedCount--;
                        MapRenderer.sortedActors[sortedCount] = actor;
                        break;
                    }
                case 10:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte variant = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) (variant + 4), x, y)).bounce = 640;
                        actor.extentX = width;
                        actor.extentY = height;
                        actor.setFlag(2, true);
                        EntityPool.hasDynamicObjects = true;
                        break;
                    }
                case 11:
                    {
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 8, (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5,
                                (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5)).extentX = 32;
                        actor.extentY = 32;
                        break;
                    }
                case 12:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 9, x, y)).extentX = width;
                        actor.extentY = height;
                        break;
                    }
                case 13:
                    {
                        int x1 = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y1 = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int x2 = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y2 = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        // A vertical rail is shifted to the tile centre. The points are then
                        // ordered left to right, and a non-vertical rail is widened by one tile so
                        // the right-hand tile is included.
                        if (x1 == x2) {
                            x1 += 16;
                            x2 += 16;
                        }
                        if (x2 < x1) {
                            int swapX = x2;
                            int swapY = y2;
                            x2 = x1;
                            y2 = y1;
                            x1 = swapX;
                            y1 = swapY;
                        }
                        if (x1 != x2) {
                            x2 += 32;
                        }
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 10, x1, y1)).shape = 2;
                        // The end point is kept in extentX/extentY in 1/256 pixel, the same unit
                        // as the actor x/y that the orbit code in advance() subtracts it from.
                        actor.extentX = x2 << 8;
                        actor.extentY = y2 << 8;
                        break;
                    }
                case 14:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte direction = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 11, x, y)).shape = 0;
                        actor.extentX = width;
                        actor.extentY = height;
                        actor.value = direction;
                        break;
                    }
                case 15:
                    {
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 12, (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16,
                                (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16)).shape = 1;
                        actor.radius = 16;
                        break;
                    }
                case 16:
                    {
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 13, (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16,
                                (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16)).shape = 1;
                        actor.radius = 16;
                        break;
                    }
                case 17:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte setting = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 60, x, y)).shape = 0;
                        actor.extentX = 32;
                        actor.extentY = 32;
                        actor.setFlag(2, true);
                        EntityPool.hasDynamicObjects = true;
                        actor.value = setting;
                        actor.hitTimer = 1000;
                        break;
                    }
                case 18:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        byte setting = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 61, x, y)).shape = 0;
                        actor.extentX = 32;
                        actor.extentY = 32;
                        actor.setFlag(2, true);
                        EntityPool.hasDynamicObjects = true;
                        actor.value = setting;
                        actor.hitTimer = 1000;
                        break;
                    }
                case 19:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 35, x, y)).shape = 0;
                        actor.extentX = width;
                        actor.extentY = height;
                        actor.value = 0;
                        break;
                    }
                case 20:
                    {
                        pos += 4;
                        break;
                    }
                case 21:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        // Masking with 0xfe clears the low bit of the second byte before it is
                        // scaled.
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xfe) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xfe) << 5;
                        byte setting = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 62, x, y)).shape = 0;
                        actor.extentX = width;
                        actor.extentY = height;
                        actor.setFlag(2, true);
                        actor.setFlag(8, true);
                        EntityPool.hasDynamicObjects = true;
                        actor.value = setting;
                        break;
                    }
                case 22:
                case 24:
                case 26:
                case 27:
                    break;
                case 23:
                    {
                        pos += 9;
                        break;
                    }
                case 25:
                    {
                        pos += 8;
                        break;
                    }
                case 28:
                    pos += 4;
                    break;
                case 29:
                    pos += 4;
                    break;
                case 30:
                    pos += 4;
                    break;
                case 31:
                    // Plain waypoint path (kind 0). Field 1 is the easing byte, and bit 8 later
                    // holds the leftward flag. Field 2 is the pause in ms (byte*50, at least 50)
                    // and field 3 the speed byte (at least 1). Fields 4..13 hold up to five x/y
                    // points in pixels at tile centres. Field 16 is the timer, 17 the segment
                    // duration and 18 the current segment. Fields 19/20 are the current position,
                    // 21/22 the bounding width and height, and 23 the id.
                    if (slotsLeft > 0) {
                        slotsLeft--;
                        int base = slotsLeft * 24;
                        objectData[base] = 0;
                        objectData[base + 16] = 0;
                        objectData[base + 23] = data[pos++];
                        // The id indexes the 32-entry objectIndexById, so it must be 0..31. A
                        // later record with the same id replaces the lookup.
                        objectIndexById[objectData[base + 23]] = base;
                        objectData[base + 1] = data[pos++];
                        objectData[base + 3] = data[pos++];
                        if (objectData[base + 3] == 0) {
                            objectData[base + 3] = 1;
                        }
                        objectData[base + 2] = data[pos++];
                        if (objectData[base + 2] == 0) {
                            objectData[base + 2] = 1;
                        }
                        objectData[base + 2] *= 50;
                        byte points;
                        // At most five points fit in fields 4..13. Unused point fields keep
                        // Integer.MIN_VALUE from initObjects, which updateObject reads as the end
                        // of the path.
                        if ((points = data[pos++]) > 5) {
                            points = 5;
                        }
                        for (int point = 0; point < points; point++) {
                            int offset = point << 1;
                            objectData[base + 4 + offset] = (((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5) + 16;
                            objectData[base + 5 + offset] = (((data[pos++] & 0xff) << 8 | data[pos++] & 0xff) << 5) + 16;
                        }
                        // Segment -1 with timer 0: the first update finds the timer past field 17,
                        // which still holds Integer.MIN_VALUE, and starts a pause. The end of that
                        // pause moves to segment 0.
                        objectData[base + 18] = -1;
                        objectData[base + 19] = objectData[base + 4];
                        objectData[base + 20] = objectData[base + 5];
                        int minX = Integer.MAX_VALUE;
                        int minY = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE;
                        int maxY = Integer.MIN_VALUE;
                        for (int point = 0; point < points; point++) {
                            int offset = point << 1;
                            minX = Math.min(objectData[base + 4 + offset], minX);
                            minY = Math.min(objectData[base + 5 + offset], minY);
                            maxX = Math.max(objectData[base + 4 + offset], maxX);
                            maxY = Math.max(objectData[base + 5 + offset], maxY);
                        }
                        objectData[base + 21] = maxX - minX;
                        objectData[base + 22] = maxY - minY;
                    }
                    break;
                // Circling path (kind 1). Bytes are biased by 64, so 64 means zero: speed in field
                // 3, pulse in 15, sway speeds in 10 and 12. The radius in field 14 is byte*4
                // (<<5>>3), so byte 10 gives 40.
                case 32:
                    if (slotsLeft > 0) {
                        slotsLeft--;
                        int base = slotsLeft * 24;
                        for (int field = 0; field < 24; field++) {
                            objectData[base + field] = 0;
                        }
                        objectData[base] = 1;
                        objectData[base + 16] = 0;
                        objectData[base + 23] = data[pos++];
                        objectIndexById[objectData[base + 23]] = base;
                        objectData[base + 3] = data[pos++];
                        objectData[base + 14] = data[pos++] << 5 >> 3;
                        objectData[base + 15] = data[pos++];
                        objectData[base + 10] = data[pos++];
                        objectData[base + 11] = data[pos++];
                        objectData[base + 12] = data[pos++];
                        objectData[base + 13] = data[pos++];
                        objectData[base + 21] = 0;
                        objectData[base + 22] = 0;
                    }
                    break;
                // Swinging path (kind 2). Field 3 is the rate (byte*4) and field 14 the negated
                // arm length (byte*4). Field 16 starts at byte*100 ms to phase this swing against
                // others.
                case 33:
                    if (slotsLeft > 0) {
                        slotsLeft--;
                        int base = slotsLeft * 24;
                        for (int field = 0; field < 24; field++) {
                            objectData[base + field] = 0;
                        }
                        objectData[base] = 2;
                        objectData[base + 23] = data[pos++];
                        objectIndexById[objectData[base + 23]] = base;
                        objectData[base + 3] = data[pos++] << 2;
                        objectData[base + 14] = -data[pos++] << 5 >> 3;
                        objectData[base + 15] = 0;
                        objectData[base + 10] = 0;
                        objectData[base + 11] = 0;
                        objectData[base + 12] = 0;
                        objectData[base + 13] = 0;
                        objectData[base + 16] = data[pos++] * 100;
                        objectData[base + 21] = 0;
                        objectData[base + 22] = 0;
                    }
                    break;
                case 34:
                    {
                        // Copies an already loaded path record with id sourceId under newId, then
                        // runs it forward steps*100 ms so the copy moves out of phase with its
                        // source. The source must come earlier in the file, because slots not yet
                        // filled still hold Integer.MIN_VALUE. If several slots match, the last
                        // one wins.
                        byte newId = data[pos++];
                        byte sourceId = data[pos++];
                        byte steps = data[pos++];
                        slotsLeft--;
                        int base = slotsLeft * 24;
                        for (int other = 0; other < objectCount; other++) {
                            int otherBase = other * 24;
                            if (sourceId == objectData[otherBase + 23]) {
                                for (int field = 0; field < 24; field++) {
                                    objectData[base + field] = objectData[otherBase + field];
                                }
                            }
                        }
                        objectData[base + 23] = newId;
                        objectIndexById[newId] = base;
                        for (int step = 0; step < steps; step++) {
                            updateObject(100, base);
                        }
                        break;
                    }
                case 35:
                    {
                        int x = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        int y = (data[pos++] & 0xff) << 8 | ((data[pos++] & 0xff) << 5) + 16;
                        byte offsetX = data[pos++];
                        byte offsetY = data[pos++];
                        byte group = data[pos++];
                        byte path = data[pos++];
                        byte aux = data[pos++];
                        byte options = data[pos++];
                        Actor actor;
                        (actor = EntityPool.spawn((byte) 1, x + offsetX, y + offsetY)).shape = 1;
                        actor.radius = 16;
                        actor.value = group;
                        actor.pathId = path;
                        actor.auxValue = aux;
                        actor.setFlag(64, true);
                        actor.setFlag(512, (options & 1) != 0);
                        break;
                    }
                case 36:
                    {
                        int x = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int y = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int width = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        int height = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 5;
                        // Type 36 spawns only while global flag 256 is clear. Touching a type 63
                        // actor sets that flag, so later loads skip it.
                        if (!hasFlag(256)) {
                            Actor actor;
                            (actor = EntityPool.spawn((byte) 63, x, y)).shape = 0;
                            actor.extentX = width;
                            actor.extentY = height;
                        }
                        break;
                    }
                default:
                    throw new IllegalArgumentException("objectType == " + objectType + " not supported");
            }
        }
        // setCamera gets pixel positions halved (<<6>>7): a camera at pixel 640 passes 320.
        MapRenderer.setCamera(cameraX >> 8 << 6 >> 7, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
        MapRenderer.moveCamera(1);
        // Time in ms for the rising limit to cross the map, 700 per tile row: 30 rows (960 pixels)
        // take 21000 ms.
        riseTime = mapPixelHeight * 700 / 32;
        if (!timeAttack) {
            Actor actor;
            (actor = EntityPool.spawn((byte) 1, spawnX, spawnY)).shape = 1;
            actor.radius = 16;
            actor.setFlag(4096, true);
        }
        EntityPool.finishLevel();
        if (timeAttack) {
            // All three tables are clamped with the length of timeLimits, so extraItems and
            // targetScores must be at least that long. Levels past the end reuse the last entry.
            int extra = TimeAttackData.extraItems[Math.min(levelIndex, TimeAttackData.timeLimits.length - 1)];
            for (int item = 0; item < extra; item++) {
                EntityPool.addTimeAttackItem();
            }
            targetScore = TimeAttackData.targetScores[Math.min(levelIndex, TimeAttackData.timeLimits.length - 1)];
        }
        if (MapRenderer.sortedActors != null) {
            // bubble sort by descending y
            int length = MapRenderer.sortedActors.length;
            boolean sorted = false;
            while (!sorted) {
                sorted = true;
                for (int index = 0; index < length - 1; index++) {
                    if (MapRenderer.sortedActors[index].y < MapRenderer.sortedActors[index + 1].y) {
                        Actor swap = MapRenderer.sortedActors[index];
                        MapRenderer.sortedActors[index] = MapRenderer.sortedActors[index + 1];
                        MapRenderer.sortedActors[index + 1] = swap;
                        sorted = false;
                    }
                }
            }
        }
        // If the start point touches an actor, the camera starts attached to it, and it becomes
        // the restart point used by screen 2.
        if ((restartActor = EntityPool.findTouching(cameraX, cameraY, null)) != null) {
            cameraX = restartActor.x;
            cameraY = restartActor.y;
        }
        focusX = cameraX;
        focusY = cameraY;
        if (restartActor != null) {
            focusOn(restartActor);
        }
        initChasers();
        comboCount = 0;
        itemsCollected = 0;
        hits = 0;
        velX = 0;
        velY = 0;
        pushX = 0;
        pushY = 0;
        heading = 0;
        canJump = true;
        lastMode = emptyType;
        // phase was 1 during loading. 0 keeps the rising limit stopped until every type 12 actor
        // has been touched.
        phase = 0;
        delayTimer = 0;
        reverse = false;
        ambientState = 0;
        if (timeAttack) {
            // Each loop beyond the first cuts 1000 ms: loop 3 on a 60000 ms level gives 58000 ms.
            timeLeft = timeLimit = TimeAttackData.timeLimits[Math.min(levelIndex, TimeAttackData.timeLimits.length - 1)] - 1000 * (loopCount - 1);
            elapsedTime = 0;
        }
    }

    /**
     * Switches currentScreen to nextState, building the result panel for screens 1 and 2.
     * nextState then goes to -1, meaning no switch is pending.
     */
    private static final void buildPanel(boolean sync) {
        switch (nextState) {
            case 1:
                {
                    (panel = new MenuItem()).setup(1, 10, 3);
                    panel.setLayout(2);
                    panel.setItem(1, 1, Resources.getString(49), null, -1);
                    panel.setItem(2, 1, "", null, -1);
                    String[] args = {"" + totalItems, "" + itemsCollected};
                    String text = Resources.format(Resources.getString(50), args);
                    panel.setItem(3, 1, text, null, -1);
                    panelW = MapRenderer.viewWidth * 70 / 100;
                    panelH = MapRenderer.viewHeight * 65 / 100;
                    panel.setSize(panelW, panelH);
                    break;
                }
            case 2:
                if (timeAttack) {
                    (panel = new MenuItem()).setup(1, 10, 3);
                    panel.setLayout(2);
                    panel.setItem(1, 1, Resources.getString(19), null, -1);
                    panel.setItem(2, 1, "", null, -1);
                    String[] killArgs = {"" + kills};
                    String killText = Resources.format(Resources.getString(55), killArgs);
                    panel.setItem(3, 1, killText, null, -1);
                    String[] loopArgs = {"" + loopCount};
                    String loopText = Resources.format(Resources.getString(54), loopArgs);
                    panel.setItem(4, 1, loopText, null, -1);
                    panel.setItem(5, 1, "", null, -1);
                    // A score above the current best is announced as a new best before recordScore
                    // stores it.
                    if (kills > highScores[0]) {
                        panel.setItem(6, 1, Resources.getString(52), null, -1);
                    } else {
                        String[] bestArgs = {"" + Math.max(kills, highScores[0])};
                        String bestText = Resources.format(Resources.getString(53), bestArgs);
                        panel.setItem(6, 1, bestText, null, -1);
                    }
                    panelW = MapRenderer.viewWidth * 70 / 100;
                    panelH = MapRenderer.viewHeight * 65 / 100;
                    panel.setSize(panelW, panelH);
                    recordScore(kills);
                    saveProgress();
                }
                break;
            default:
                break;
        }
        needsRedraw = false;
        stateTime = 0;
        currentScreen = nextState;
        nextState = -1;
        clearInput();
        if (sync) {
            syncInput();
        }
    }

    /**
     * Returns 0 to stay, 1 for action 9, 2 after a finished level is saved, and 3 for action 13 on
     * screen 2. A pending screen switch uses up the whole frame.
     */
    public final int update(int frame) {
        if (nextState != -1) {
            buildPanel(true);
            return 0;
        }
        if (refreshRequested) {
            syncInput();
            refreshRequested = false;
        }
        int action = -1;
        if (pendingAction != -1) {
            action = pendingAction;
            clearInput();
            lastInput = action;
            if (action == 9) {
                return 1;
            }
            if (action == 14) {
                MapRenderer.clearActors();
            }
        }
        int delta;
        // Frame time is capped at 200 ms, so a 1 s stall moves the game only 200 ms.
        if ((delta = (int) ((frameNow = System.currentTimeMillis()) - lastTime)) >= 200) {
            delta = 200;
        }
        lastTime = frameNow;
        stateTime += delta;
        totalTime += delta;
        switch (currentScreen) {
            case 0:
                {
                    MapRenderer.update(delta);
                    if (MapRenderer.levelActive) {
                        // During the intro, key bit 0x10 steps it and is consumed so gameplay does
                        // not also see it.
                        if ((pressedKeys & 0x10) != 0) {
                            introStep++;
                            pressedKeys &= ~0x10;
                            MapRenderer.clearActors();
                        }
                    } else {
                        if (timeAttack) {
                            if (alarmTimer > 0) {
                                alarmTimer += delta;
                            }
                            elapsedTime += delta;
                            if ((timeLeft -= delta) < 0) {
                                onPlayerDeath();
                            }
                        }
                        updateObjects(delta);
                        advance(delta);
                        // A running delayTimer holds the rising limit. When it runs out,
                        // EntityPool.resetTwelveTimers runs.
                        if (delayTimer >= 1 && (delayTimer -= delta) <= 0) {
                            EntityPool.resetTwelveTimers();
                            delayTimer = 0;
                        }
                        Math.max(delayTimer - delta, 0);
                        // Once started, phase counts ms. Falling below the line from getRisingLimitY
                        // (a larger cameraY) ends the life.
                        if (delayTimer == 0 && phase >= 1) {
                            phase += delta;
                            int limit = getRisingLimitY();
                            if (cameraY >> 8 > limit) {
                                onPlayerDeath();
                            }
                        }
                        // Each hint has a bit in flags, which is saved with the progress, so it
                        // appears once.
                        if (levelIndex == 0 && introStep == 0 && !timeAttack && !hasFlag(16)) {
                            showMessage(57, false, -1);
                            setFlag(16);
                        }
                        // The last level of each world (indexes 9, 19, ...) shows text -2 once; it
                        // closes by itself after 8500 ms.
                        if (levelIndex == 9 && !timeAttack && !hasFlag(4096)) {
                            showMessage(-2, true, 8500);
                            setFlag(4096);
                        }
                        if (levelIndex == 19 && !timeAttack && !hasFlag(1024)) {
                            showMessage(-2, true, 8500);
                            setFlag(1024);
                        }
                        if (levelIndex == 29 && !timeAttack && !hasFlag(2048)) {
                            showMessage(-2, true, 8500);
                            setFlag(2048);
                        }
                        if (levelIndex == 39 && !timeAttack && !hasFlag(16384)) {
                            showMessage(-2, true, 8500);
                            setFlag(16384);
                        }
                        if (levelIndex == 49 && !timeAttack && !hasFlag(8192)) {
                            showMessage(-2, true, 8500);
                            setFlag(8192);
                        }
                        if (messageState != 0) {
                            messageElapsed += delta;
                            if (autoClose && messageElapsed > messageTimeout) {
                                closeMessage();
                            }
                            int minOffset = MapRenderer.viewWidth - messageWidth - 8;
                            if (messageWidth - MapRenderer.viewWidth <= 0) {
                                messageScroll = MapRenderer.viewWidth - messageWidth >> 1;
                                messageScroll = Math.max(1, messageScroll);
                            } else {
                                // scroll a message wider than the screen back and forth
                                scrollTimer -= delta;
                                // Wider text pans 2 pixels per 100 ms between offset 8 and
                                // minOffset, waiting an extra 300 ms at each end.
                                while (scrollTimer < 0) {
                                    if ((messageScroll += (scrollLeft ? -1 : 1) << 1) > 8) {
                                        messageScroll = 8;
                                        scrollTimer += 300;
                                        scrollLeft = true;
                                    } else if (messageScroll < minOffset) {
                                        messageScroll = minOffset;
                                        scrollTimer += 300;
                                        scrollLeft = false;
                                    }
                                    scrollTimer += 100;
                                }
                            }
                            // Message states: 1 for the first 750 ms, then 2 until closeMessage,
                            // then 3 for 512 ms before the message is cleared.
                            switch (messageState) {
                                case 1:
                                    if (messageElapsed > 750) {
                                        messageElapsed = 0;
                                        messageState = 2;
                                    }
                                    break;
                                case 3:
                                    if (messageElapsed > 512) {
                                        messageElapsed = 0;
                                        messageState = 0;
                                        message = null;
                                        messageWidth = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // With ability 1, no finish or completion check runs until every item is
                    // taken.
                    if ((abilityFlags & 1) != 0 && totalItems > itemsCollected) {
                        break;
                    }
                    if ((abilityFlags & 2) != 0) {
                        if (attachedActor.hasFlag(4096) && cameraMode == 1) {}
                        if ((!paused || (heldKeys & 0x20) == 0) && cooldown > 0) {
                            break;
                        }
                    }
                    if (!hasFlag(32) && !timeAttack && MathUtil.manhattanDistance(spawnX, spawnY, cameraX >> 8, cameraY >> 8) < 175) {
                        showMessage(58, false, -1);
                        setFlag(32);
                    }
                    boolean finished;
                    // Holding bit 0x20 while paused counts all items as taken and finishes at
                    // once.
                    if (paused && (heldKeys & 0x20) != 0) {
                        itemsCollected = totalItems;
                        heldKeys &= ~0x20;
                        finished = true;
                    } else {
                        // In normal mode the level ends once the camera is attached (mode 1) to
                        // the goal actor flagged 4096.
                        finished = !timeAttack && attachedActor.hasFlag(4096) && cameraMode == 1;
                    }
                    if (finished) {
                        MapRenderer.hudIcon.setFrame(0);
                        int probeX = spawnX - 22;
                        int probeY = spawnY + 89;
                        int drop = 0;
                        boolean found = false;
                        while (!found) {
                            drop += 32;
                            int offset;
                            if ((offset = EntityPool.checkDropOffset(probeX, probeY + drop, 44, 10)) >= 0) {
                                drop += offset - 32;
                                found = true;
                            }
                        }
                        menuOpen = false;
                        MapRenderer.triggerShake(200);
                        nextState = 3;
                    }
                    // These checks run in order, so the last match wins within one frame. Item
                    // completion (1) beats finish (3), and the time attack target (5) beats both.
                    if ((abilityFlags & 4) != 0 && itemsCollected >= totalItems) {
                        nextState = 1;
                    }
                    if (timeAttack && itemsCollected >= targetScore) {
                        nextState = 5;
                    }
                    break;
                }
            case 1:
                {
                    if (panel != null) {
                        panel.update(delta);
                    }
                    updateObjects(delta);
                    MapRenderer.update(delta);
                    // Screen 1 waits for key bit 0x10 or action 15/23. For the first 800 ms it
                    // ignores them, consuming them either way.
                    if ((pressedKeys & 0x10) == 0 && lastInput != 15 && lastInput != 23) {
                        break;
                    }
                    if (stateTime < 800) {
                        lastInput = -1;
                        pressedKeys = 0;
                        break;
                    }
                    lastInput = -1;
                    pressedKeys = 0;
                    totalScore += itemsCollected;
                    int slot;
                    // Clearing slot 0..8 of a world unlocks the next slot. Clearing slot 5 also
                    // unlocks the first level of the next world, which isWorldLocked checks
                    // through slot 6 of the previous world.
                    if ((slot = levelIndex % 10) < 9) {
                        levelUnlocked[levelIndex + 1] = true;
                    }
                    int world;
                    if (slot == 5 && (world = levelIndex / 10 + 1) < 5 && !levelUnlocked[world * 10]) {
                        levelUnlocked[world * 10] = true;
                        refreshRequested = true;
                        clearInput();
                        needsUpdate = true;
                    }
                    // Medal 5 means all items were taken and is never lowered; any other clear
                    // gives 1.
                    if (levelMedals[levelIndex] != 5) {
                        levelMedals[levelIndex] = 1;
                        if (itemsCollected == totalItems) {
                            levelMedals[levelIndex] = 5;
                        }
                    }
                    if (lastKind == 37) {
                        secretFound[levelIndex] = true;
                    }
                    saveProgress();
                    return 2;
                }
            case 2:
                if (panel != null) {
                    panel.update(delta);
                }
                advance(delta);
                if (stateTime > 1000 && action == 13) {
                    needsRedraw = true;
                    refreshRequested = true;
                    return 3;
                }
                // && binds tighter than ||, so action 15 or 23 restarts even before 1000 ms. The
                // restart puts the camera back at the restart actor without reloading the level.
                if (stateTime > 1000 && (pressedKeys & 0x10) != 0 || action == 15 || action == 23) {
                    if (timeAttack) {
                        startNewGame();
                        break;
                    }
                    messageState = 0;
                    if (restartActor != null) {
                        cameraX = restartActor.x;
                        cameraY = restartActor.y;
                    }
                    focusX = cameraX;
                    focusY = cameraY;
                    modeTimer = 0;
                    if (restartActor != null) {
                        focusOn(restartActor);
                    }
                    velX = 0;
                    velY = 0;
                    pushX = 0;
                    pushY = 0;
                    heading = 0;
                    canJump = true;
                    ambientState = 0;
                    lastMode = emptyType;
                    phase = 0;
                    delayTimer = 0;
                    // Only the entities and the chasers are reset; the loaded map stays.
                    EntityPool.resetLevelEntities();
                    initChasers();
                    MapRenderer.setCamera(cameraX >> 8 << 6 >> 7, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
                    if (timeAttack) {
                        timeLeft = timeLimit = TimeAttackData.timeLimits[Math.min(levelIndex, TimeAttackData.timeLimits.length - 1)] - 1000 * (loopCount - 1);
                        elapsedTime = 0;
                    }
                    clearInput();
                    nextState = 0;
                    if (!timeAttack && !hasFlag(131072) && totalItems > 0) {
                        showMessage(65, false, -1);
                        setFlag(131072);
                    }
                }
                break;
            case 3:
                MapRenderer.update(delta);
                // In normal mode the finish screen moves on after 750 ms; in time attack only a
                // key or action 14 does.
                if (!timeAttack && stateTime > 750 || (pressedKeys & 0x10) != 0 || action == 14) {
                    clearInput();
                    nextState = 1;
                }
                break;
            case 5:
                if (timeAttack) {
                    MapRenderer.update(delta);
                    if (stateTime > 1500) {
                        loopCount++;
                        // Time attack cycles through levels 0..11.
                        levelIndex = (levelIndex + 1) % 12;
                        loadLevel();
                        clearInput();
                        nextState = 0;
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public static void render(Graphics graphics, int frame) {
        MapRenderer.paint(graphics, frame);
    }

    public static void onKey(int key, int type) {
        if (panel != null) {
            panel.onKey(key, type);
        }
        // Type 0 is a press and type 1 a release. Type 3 delivers a command id through
        // pendingAction. Other types reach only the panel.
        if (type != 0 && type != 1) {
            if (type == 3) {
                pendingAction = key;
            }
            return;
        }
        int gameKey = Resources.getKey(key);
        int mask = 0;
        // 48..56 are the character codes '0', '2', '4', '5', '6' and '8'; each maps to one bit.
        switch (gameKey) {
            case 48:
                mask = 32;
                break;
            case 50:
                mask = 4;
                break;
            case 52:
                mask = 1;
                break;
            case 53:
                mask = 16;
                break;
            case 54:
                mask = 2;
                break;
            case 56:
                mask = 8;
                break;
            default:
                break;
        }
        // pressedKeys keeps a press until it is consumed or clearInput runs; heldKeys clears on
        // release.
        if (type == 0) {
            pressedKeys |= mask;
            heldKeys |= mask;
            releasedKeys &= ~mask;
            return;
        }
        heldKeys &= ~mask;
        releasedKeys |= mask;
    }

    public static void pause() {
        paused = true;
    }

    public static void restart() {
        tickPending = true;
        clearInput();
        refreshRequested = true;
        resetTimer();
    }

    /**
     * Time attack restarts at level 0, loop 1, with kills cleared; normal mode reloads the current
     * level.
     */
    public static void resetGame() {
        if (timeAttack) {
            levelIndex = 0;
            loopCount = 1;
        }
        flags &= ~newFlags;
        loadLevel();
        tickPending = true;
        refreshRequested = true;
        clearInput();
        newFlags = 0;
        if (!timeAttack) {
            nextState = 0;
            needsRedraw = true;
        }
        if (timeAttack) {
            kills = 0;
        }
    }

    public static void reloadLevel() {
        refreshRequested = true;
        loadLevel();
    }

    /**
     * heldKeys is left alone, so a key still down stays held.
     */
    private static final void clearInput() {
        pendingAction = -1;
        pressedKeys = 0;
    }

    /**
     * Clears the soft keys, then sets the ones for the current screen.
     */
    private static final void syncInput() {
        Resources.clearKeys();
        switch (currentScreen) {
            case 0:
                if (MapRenderer.levelActive) {
                    Resources.setKeyState(14, 3);
                }
                if (!MapRenderer.levelActive) {
                    Resources.setKeyState(9, 0);
                    return;
                }
                break;
            case 1:
                Resources.setKeyState(15, 0);
                return;
            case 2:
                Resources.setKeyState(13, 0);
                Resources.setKeyState(23, 0);
                break;
            case 3:
                Resources.setKeyState(14, 3);
                return;
            default:
                break;
        }
    }

    /**
     * Paths advance with the whole frame time, not in the 33 ms steps used by advance().
     */
    private static final void updateObjects(int timeElapsed) {
        if (objectCount == 0) {
            return;
        }
        for (int index = 0; index < objectCount; index++) {
            updateObject(timeElapsed, index * 24);
        }
    }

    /**
     * Runs the path record that starts at index base in objectData; field 0 selects the kind.
     */
    private static final void updateObject(int delta, int base) {
        int kind = objectData[base] & 0xff;
        switch (kind) {
            case 0:
                {
                    // waypoint path: a negative timer is the pause before the next segment
                    if (objectData[base + 16] < 0) {
                        objectData[base + 16] += delta;
                        if (objectData[base + 16] >= 0) {
                            objectData[base + 18]++;
                            int point = objectData[base + 18] << 1;
                            // Reaching the Integer.MIN_VALUE end marker wraps back to segment 0.
                            // The last point, having no next point, heads back to the first, so
                            // paths loop.
                            if (objectData[base + 4 + point] == Integer.MIN_VALUE && objectData[base + 5 + point] == Integer.MIN_VALUE) {
                                objectData[base + 18] = 0;
                                point = 0;
                            }
                            int fromX = objectData[base + 4 + point];
                            int fromY = objectData[base + 5 + point];
                            int toX = objectData[base + 4 + point + 2];
                            int toY = objectData[base + 5 + point + 2];
                            if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
                                toX = objectData[base + 4];
                                toY = objectData[base + 5];
                            }
                            int distance = MathUtil.approxDistance(toX - fromX, toY - fromY);
                            objectData[base + 16] = 0;
                            int speed;
                            // The speed field times 2 gives pixels per second. 128 pixels at speed
                            // 32 take 128*1000/64 = 2000 ms.
                            if ((speed = objectData[base + 3] << 5 >> 4) == 0) {
                                speed = 1;
                            }
                            objectData[base + 17] = distance * 1000 / speed;
                            return;
                        }
                        break;
                    }
                    objectData[base + 16] += delta;
                    if (objectData[base + 16] > objectData[base + 17]) {
                        // After a segment's duration the timer goes negative by the pause length,
                        // and the branch above counts it back up.
                        objectData[base + 16] = -objectData[base + 2];
                        return;
                    }
                    int easing = (objectData[base + 1] & 0xff) << 1;
                    int point = objectData[base + 18] << 1;
                    int fromX = objectData[base + 4 + point];
                    int fromY = objectData[base + 5 + point];
                    int toX = objectData[base + 4 + point + 2];
                    int toY = objectData[base + 5 + point + 2];
                    if (toX == Integer.MIN_VALUE && toX == Integer.MIN_VALUE) {
                        toX = objectData[base + 4];
                        toY = objectData[base + 5];
                    }
                    int dx = toX - fromX;
                    objectData[base + 1] &= ~0x100;
                    // Bit 8 of field 1 records whether the segment runs toward smaller x.
                    objectData[base + 1] |= (dx < 0 ? 1 : 0) << 8;
                    int dy = toY - fromY;
                    int duration;
                    if ((duration = objectData[base + 17]) == 0) {
                        duration = 1;
                    }
                    int offsetX;
                    int offsetY;
                    if (easing == 0) {
                        offsetX = dx * objectData[base + 16] / duration;
                        offsetY = dy * objectData[base + 16] / duration;
                    } else {
                        // The >> 10 reads the ratio as parts of 1024.
                        int ratio = MathUtil.smoothRatio(objectData[base + 16], 0, duration);
                        offsetX = dx * ratio >> 10;
                        offsetY = dy * ratio >> 10;
                    }
                    objectData[base + 19] = fromX + offsetX;
                    objectData[base + 20] = fromY + offsetY;
                    return;
                }
            case 1:
                {
                    int radius = objectData[base + 14];
                    int speed = objectData[base + 3] - 64;
                    objectData[base + 16] += delta;
                    int time = objectData[base + 16];
                    int pulse;
                    if ((pulse = objectData[base + 15] - 64) != 0) {
                        // Sine results are scaled by 4096, hence >> 12. A nonzero pulse varies the
                        // radius by up to half of it.
                        radius += (radius >> 1) * MathUtil.sin(time * pulse >> 6) >> 12;
                    }
                    int swayXSpeed = objectData[base + 10] - 64;
                    int swayXAmount = objectData[base + 11];
                    int swayYSpeed = objectData[base + 12] - 64;
                    int swayYAmount = objectData[base + 13];
                    int swayX = 0;
                    if (swayXSpeed != 0 && swayXAmount != 0) {
                        swayX = MathUtil.sin(time * swayXSpeed >> 6) * swayXAmount >> 12;
                    }
                    int swayY = 0;
                    if (swayYSpeed != 0 && swayYAmount != 0) {
                        swayY = MathUtil.cos(time * swayYSpeed >> 6) * swayYAmount >> 12;
                    }
                    objectData[base + 19] = swayX + (MathUtil.sin(time * speed >> 6) * radius >> 12);
                    objectData[base + 20] = swayY + (MathUtil.cos(time * speed >> 6) * radius >> 12);
                    return;
                }
            case 2:
                {
                    objectData[base + 16] += delta;
                    // The swing angle stays within ±100 around 512.
                    int angle = MathUtil.sin(objectData[base + 3] * objectData[base + 16] / 1000) * 100 >> 12;
                    objectData[base + 19] = MathUtil.sin(angle + 512) * objectData[base + 14] >> 12;
                    objectData[base + 20] = MathUtil.cos(angle + 512) * objectData[base + 14] >> 12;
                    break;
                }
            default:
                break;
        }
    }

    // each animated path uses 24 ints in objectData
    private static final void initObjects() {
        // Every int starts as Integer.MIN_VALUE, the end marker read by kind 0 paths.
        // objectIndexById is cleared too, so an id without a record maps to slot 0.
        objectData = new int[objectCount * 24];
        for (int index = 0; index < objectData.length; index++) {
            objectData[index] = Integer.MIN_VALUE;
        }
        for (int index = 0; index < 32; index++) {
            objectIndexById[index] = 0;
        }
    }

    public static final void applyAnimation(Actor actor) {
        byte pathId = actor.pathId;
        int base = objectIndexById[pathId];
        int startX = objectData[base + 4];
        int startY = objectData[base + 5];
        int currentX = objectData[base + 19];
        int currentY = objectData[base + 20];
        int baseX = actor.baseX;
        int baseY = actor.baseY;
        switch (objectData[base] & 0xff) {
            case 0:
                // Kind 0 moves the actor by the path's offset from its first point; kinds 1 and 2
                // add the offset directly. The shift applies to the whole sum, turning pixels into
                // 1/256 pixel.
                actor.x = baseX + (currentX - startX) << 8;
                actor.y = baseY + (currentY - startY) << 8;
                return;
            case 1:
                actor.x = baseX + currentX << 8;
                actor.y = baseY + currentY << 8;
                return;
            case 2:
                actor.x = baseX + currentX << 8;
                actor.y = baseY + currentY << 8;
                break;
            default:
                break;
        }
    }

    private static void advance(int timeElapsed) {
        frameAccum += timeElapsed;
        // Fixed 33 ms steps with the remainder carried over: 100 ms gives three steps, leaving 67,
        // 34 and finally 1.
        while (frameAccum > 33) {
            // break steer leaves only this block. The entity update and the frameAccum decrement
            // below must still run, or the while loop would never end.
            steer: {
                if (currentScreen == 0) {
                    focusX = cameraX;
                    focusY = cameraY;
                    prevFollowX = followX;
                    prevFollowY = followY;
                    modeTimer += 33;
                    scrollAccum += 33;
                    if (cameraMode == 2) {
                        int startX = attachedActor.x;
                        int endX = attachedActor.extentX;
                        int startY = attachedActor.y;
                        int endY = attachedActor.extentY;
                        // Mode 2 rides the rail back and forth. period is length*16 ms one way, so
                        // a 64 pixel rail takes 1024 ms each direction.
                        int length = MathUtil.approxDistance(endX - startX >> 8, startY - endY >> 8);
                        int period = (length << 9) / 32;
                        // On entry the phase is set from where the camera is. It starts on the
                        // outward half when moving right along a non-vertical rail, otherwise on
                        // the return half.
                        if (railTime == 0) {
                            if (velX >= 0 && startX - endX != 0) {
                                int distance = MathUtil.approxDistance(cameraX - startX >> 8, cameraY - startY >> 8);
                                railTime = (distance << 9) / 32;
                            } else {
                                railTime = period + (MathUtil.approxDistance(cameraX - endX >> 8, cameraY - endY >> 8) << 9) / 32;
                            }
                            velX = 0;
                            velY = 0;
                        }
                        int step;
                        if ((step = railTime % (period << 1)) < period) {
                            cameraX = startX + ((endX - startX >> 8) * step / period << 8);
                            // +1280 keeps the camera 5 pixels below the rail.
                            cameraY = startY + ((endY - startY >> 8) * step / period << 8) + 1280;
                            railReturning = false;
                        } else {
                            int back = step - period;
                            cameraX = endX - ((endX - startX >> 8) * back / period << 8);
                            cameraY = endY - ((endY - startY >> 8) * back / period << 8) + 1280;
                            railReturning = true;
                        }
                        railTime += 33;
                    }
                    if (cameraMode == 1) {
                        // An attached actor flagged 16 gets flag 32 after 1800 ms. reflectVelocity
                        // then detaches the player on the next bounce.
                        if (attachedActor.hasFlag(16) && !attachedActor.hasFlag(32)) {
                            attachedActor.value += 33;
                            if (attachedActor.value > 1800) {
                                attachedActor.setFlag(32, true);
                            }
                        }
                        int progress;
                        // The orbit radius grows from 0 to 8960 (35 pixels) over the first 350 ms,
                        // while the pivot slides from the entry point to the actor centre.
                        int radius = (progress = Math.min(attachTime, 350)) * 8960 / 350;
                        Math.min(attachTime, 1000);
                        int chaserX = chaserPos[4];
                        int chaserY = chaserPos[5];
                        int pivotX = attachedActor.centerX();
                        int pivotY = attachedActor.centerY();
                        if (progress < 350) {
                            pivotX = anchorX + (pivotX - anchorX) * progress / 350;
                            pivotY = anchorY + (pivotY - anchorY) * progress / 350;
                        }
                        cameraX = pivotX + chaserX + (MathUtil.cos(heading >> 8) * radius >> 12);
                        cameraY = pivotY + chaserY + (MathUtil.sin(heading >> 8) * radius >> 12);
                        followX = pivotX + chaserX + (MathUtil.cos(heading >> 8) * radius >> 12);
                        followY = pivotY + chaserY + (MathUtil.sin(heading >> 8) * radius >> 12);
                        attachTime += 33;
                    }
                    int spin = turnSpeed;
                    if (cameraMode == 1) {
                        // Extra spin starts at maxTurn, which was set from the arrival speed, and
                        // falls to 0 over 3000 ms.
                        turnBoost = maxTurn - Math.min(attachTime, 3000) * maxTurn / 3000;
                        spin = turnSpeed + turnBoost;
                    }
                    // turnSpeed 25600 adds 25600*33>>8 = 3300 to heading per step. heading >> 8 is
                    // the angle handed to the sine table.
                    heading += (reverse ? -spin : spin) * 33 >> 8;
                    if (cameraMode == 0) {
                        // In free flight, heading follows the velocity direction.
                        int angle = MathUtil.angleApprox(velY, velX);
                        heading = angle << 10 >> 16 << 8;
                    }
                    if ((pressedKeys & 0x10) != 0) {
                        // Key 0x10 first closes a fully shown message that cannot close by itself.
                        if (!autoClose && messageState == 2) {
                            closeMessage();
                        }
                        if (canJump || cameraMode == 1 || cameraMode == 2) {
                            int angle = heading >> 8;
                            canJump = false;
                            // A launch from an orbit or rail goes along heading at 20480, plus up
                            // to 4096 from the remaining turnBoost; turnBoost 30720 gives 24576.
                            int speed = 12800;
                            if (cameraMode != 1 && cameraMode != 2) {
                                if (lastMode != 33) {
                                    int dirX = velX;
                                    int dirY = velY;
                                    if (target != null) {
                                        dirX = target.x - cameraX;
                                        dirY = target.y - cameraY;
                                    }
                                    int length;
                                    if ((length = MathUtil.approxDistance(dirX >> 8, dirY >> 8)) == 0) {
                                        length = 1;
                                    }
                                    // Aims the velocity at target, or keeps its direction, at
                                    // speed 12800. length is in pixels while dirX/dirY are in
                                    // 1/256 pixel, so the unit vector comes out with 256 as length
                                    // 1.
                                    int unitX = dirX / length;
                                    int unitY = dirY / length;
                                    velX = unitX * 12800 >> 8;
                                    velY = unitY * 12800 >> 8;
                                    setMode(0);
                                    break steer;
                                }
                            } else {
                                velX = 0;
                                velY = 0;
                                speed = 20480;
                                if (lastKind != 37 || timeAttack) {
                                    canJump = true;
                                }
                                ambientState = 0;
                                if (cameraMode == 1) {
                                    speed = 20480 + (turnBoost << 12) / 30720;
                                }
                            }
                            int impulseX = MathUtil.cos(angle) * speed >> 12;
                            int impulseY = MathUtil.sin(angle) * speed >> 12;
                            velX += impulseX;
                            velY += impulseY;
                            setMode(0);
                        }
                        pressedKeys &= ~0x10;
                    }
                    if (cameraMode != 0) {
                        pushX = 0;
                        pushY = 0;
                    }
                    if (cameraMode == 0) {
                        stepDX = 0;
                        stepDY = 0;
                        // Constant downward pull of 4352 plus any push collected from type 11
                        // zones. Each step adds 4352*33>>8 = 561 to velY.
                        stepDY = 4352;
                        stepDX += pushX;
                        stepDY += pushY;
                        pushX = 0;
                        pushY = 0;
                        if (lastMode != 34) {
                            if (stepDX != 0) {
                                velX += stepDX * 33 >> 8;
                            }
                            if (stepDY != 0) {
                                velY += stepDY * 33 >> 8;
                            }
                        }
                        // Velocity 12800 moves 12800*33>>8 = 1650 units per step, about 6.4
                        // pixels.
                        cameraX += velX * 33 >> 8;
                        cameraY += velY * 33 >> 8;
                    }
                    // These hold pixels of followX/followY. The 12 pixel margin is half the 24
                    // pixel collision box.
                    int pixelX = followX >> 8;
                    int pixelY = followY >> 8;
                    if (pixelX - 12 < 0) {
                        // Time attack wraps to the far edge and snaps the renderer. Normal mode
                        // clamps 12 pixels in (3072) and bounces off with an inward normal.
                        if (timeAttack) {
                            cameraX = mapPixelWidth - 12 << 8;
                            MapRenderer.setCamera(cameraX >> 8 << 6 >> 7, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
                            MapRenderer.moveCamera(1);
                        } else {
                            cameraX = 3072;
                            reflectVelocity(256, 256, 0);
                        }
                    } else if (pixelX > mapPixelWidth - 12) {
                        if (timeAttack) {
                            cameraX = 3072;
                            MapRenderer.setCamera(6, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
                            MapRenderer.moveCamera(1);
                        } else {
                            cameraX = mapPixelWidth - 12 << 8;
                            reflectVelocity(256, -256, 0);
                        }
                    }
                    if (pixelY - 12 < 0) {
                        if (timeAttack) {
                            cameraY = mapPixelHeight - 12 << 8;
                            MapRenderer.setCamera(cameraX >> 8 << 6 >> 7, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
                            MapRenderer.moveCamera(1);
                        } else {
                            cameraY = 3072;
                            reflectVelocity(256, 0, 256);
                        }
                    } else if (pixelY > mapPixelHeight - 12) {
                        if (timeAttack) {
                            cameraY = 3072;
                            MapRenderer.setCamera(cameraX >> 8 << 6 >> 7, cameraY >> 8 << 6 >> 7, MapRenderer.viewWidth >> 1, MapRenderer.viewHeight >> 1);
                            MapRenderer.moveCamera(1);
                        } else {
                            cameraY = mapPixelHeight - 12 << 8;
                            reflectVelocity(256, 0, -256);
                        }
                    }
                    // Above 15000 the velocity shrinks by 240/256 each step, giving a soft speed
                    // cap.
                    if (MathUtil.approxDistance(velX, velY) > 15000) {
                        velX = velX * 240 >> 8;
                        velY = velY * 240 >> 8;
                    }
                    if (canJump) {
                        target = EntityPool.findNearestAhead(cameraX, cameraY, velX, velY, 175);
                    }
                    if (cameraMode != 1) {
                        followX = cameraX;
                        followY = cameraY;
                    }
                }
            }
            EntityPool.updateAll(33);
            if (currentScreen == 0) {
                // Collision box is 24 by 24 pixels around followX/followY.
                EntityPool.collideAll((followX >> 8) - 12, (followY >> 8) - 12, 24, 24);
                if (cameraMode != 4) {
                    updateChasers();
                }
            }
            frameAccum -= 33;
        }
    }

    /**
     * Every mode change restarts modeTimer.
     */
    private static void setMode(int mode) {
        modeTimer = 0;
        cameraMode = mode;
    }

    /**
     * chaserPos holds 6 ints per chaser, all in 1/256 pixel: position, previous position and the
     * rotated rest offset. Previous x gets a random ±250 and previous y is 50 larger, so the first
     * step nudges each point. Five updates then settle them.
     */
    private static void initChasers() {
        for (int chaser = 0; chaser < 5; chaser++) {
            int base = chaser * 6;
            chaserPos[base] = cameraX + (chaserOffsets[chaser << 1] << 8);
            chaserPos[base + 1] = cameraY + (chaserOffsets[(chaser << 1) + 1] << 8);
            chaserPos[base + 2] = chaserPos[base] + MathUtil.nextRandomScaled(500) - 250;
            chaserPos[base + 3] = chaserPos[base + 1] + 50;
            chaserPos[base + 4] = chaserOffsets[chaser << 1] << 8;
            chaserPos[base + 5] = chaserOffsets[(chaser << 1) + 1] << 8;
        }
        for (int pass = 0; pass < 5; pass++) {
            updateChasers();
        }
    }

    private static void nudgeChasers() {
        chaserPos[2] = chaserPos[2];
        // Raising the previous y of chaser 0 by 25600 (100 pixels) makes its next Verlet step move
        // it about 100 pixels toward smaller y, damped.
        chaserPos[3] += 25600;
    }

    private static void updateChasers() {
        int index = 0;
        for (int base = 0; base < chaserPos.length; base += 6) {
            int offsetX = chaserOffsets[index << 1];
            int offsetY = chaserOffsets[(index << 1) + 1];
            int angle = heading + 65536 >> 8;
            if (cameraMode == 2 || cameraMode == 3) {
                angle = 0;
            }
            // Offsets rotate with heading plus 256 angle units; in modes 2 and 3 they stay
            // unrotated.
            chaserPos[base + 4] = (MathUtil.cos(angle) * offsetX >> 12) - (MathUtil.sin(angle) * offsetY >> 12) << 8;
            chaserPos[base + 5] = (MathUtil.sin(angle) * offsetX >> 12) + (MathUtil.cos(angle) * offsetY >> 12) << 8;
            int fall = 10;
            if (cameraMode == 2) {
                fall = 40 + index * 10;
            }
            if (stepDY < 0) {
                if (index == 0) {
                    fall = -250;
                }
                if (index == 3 || index == 4) {
                    fall = -25;
                }
            }
            chaserPos[base + 1] += fall;
            // verlet step with damping
            int oldX = chaserPos[base];
            int oldY = chaserPos[base + 1];
            int moveX = chaserPos[base] - chaserPos[base + 2];
            int moveY = chaserPos[base + 1] - chaserPos[base + 3];
            // Verlet velocity is kept at 252/256 per step.
            int dampedX = moveX * 252 >> 8;
            int dampedY = moveY * 252 >> 8;
            chaserPos[base] += dampedX;
            chaserPos[base + 1] += dampedY;
            chaserPos[base + 2] = oldX;
            chaserPos[base + 3] = oldY;
            int radius = chaserRadii[index];
            int radiusSquared = radius * radius;
            // Five relaxation passes toward the camera plus the rest offset.
            for (int iteration = 0; iteration < 5; iteration++) {
                if (cameraMode == 2 && (index == 3 || index == 4)) {
                    int swing = MathUtil.sin(stateTime + (index << 9));
                    int clamped;
                    if (railReturning) {
                        clamped = Math.min(swing, -1096);
                    } else {
                        clamped = Math.max(swing, 1096);
                    }
                    int shift = clamped * 30 >> 12 << 8;
                    int anchoredX = cameraX + chaserPos[base + 4];
                    chaserPos[base] = anchoredX + shift;
                    int anchoredY = cameraY + chaserPos[base + 5];
                    chaserPos[base + 1] = anchoredY - 7680;
                }
                if (index == 0 && target != null && cameraMode != 1) {
                    int toX = target.x - chaserPos[base];
                    int toY = target.y - chaserPos[base + 1];
                    if ((toX < 0 ? -toX : toX) + (toY < 0 ? -toY : toY) < 25600) {
                        chaserPos[base] += toX >> 7;
                        chaserPos[base + 1] += toY >> 7;
                    }
                }
                if (cameraMode == 1 && index == 0) {
                    chaserPos[base] = attachedActor.centerX();
                    chaserPos[base + 1] = attachedActor.centerY();
                } else if (cameraMode == 3 && index != 0) {
                    chaserPos[base] = cameraX + chaserPos[base + 4];
                    chaserPos[base + 1] = cameraY + chaserPos[base + 5];
                }
                int pullX = cameraX + chaserPos[base + 4] - chaserPos[base] >> 4;
                int pullY = cameraY + chaserPos[base + 5] - chaserPos[base + 1] >> 4;
                // factor is 8 at the anchor and approaches -8 far away. Each pass moves the point
                // by pull*factor, where pull is 1/16 of the gap (16 per pixel). Close points are
                // pushed out and far ones pulled in, settling where pull²/256 equals 7*radius²,
                // about radius*2.65 pixels (about 79 for radius 30).
                int factor = (radiusSquared << 4) / ((pullX * pullX + pullY * pullY >> 8) + radiusSquared) - 8;
                int correctionX = pullX * factor;
                int correctionY = pullY * factor;
                chaserPos[base] -= correctionX;
                chaserPos[base + 1] -= correctionY;
            }
            index++;
        }
    }

    private static void onPlayerDeath() {
        // Normal mode throws up to six collected items out at the camera and lowers the combo by
        // that number. Screen 2 follows: a restart in normal mode, a new run in time attack.
        if (!timeAttack && itemsCollected > 0) {
            int lost = Math.min(6, itemsCollected);
            EntityPool.spawnWave(lost, cameraX, cameraY);
            comboCount = Math.max(0, comboCount - lost);
        }
        if (timeAttack) {
            int record;
            int bit = 0;
            while (true) {
                if (bit >= 20) {
                    record = -1;
                    break;
                }
                if ((0 & 1 << bit) != 0) {
                    record = bit;
                    break;
                }
                bit++;
            }
            if (record >= 0) {
                (panel = new MenuItem()).setup(1, 10, 3);
                panel.setLayout(2);
                panel.setItem(1, 1, Resources.getString(-2), null, -1);
                String name = Resources.getString(((int[]) null)[record]);
                panel.setItem(2, 1, name, null, -1);
                String[] args = {"" + ((int[]) null)[record],
                        "" + Math.min(((int[]) null)[record], killRecords[record])};
                String text = Resources.format(Resources.getString(((int[]) null)[record + 20]), args);
                panel.setItem(3, 1, text, null, -1);
                panelW = Math.min(MapRenderer.viewWidth - (MenuItem.font.getSize() << 2), MapRenderer.viewWidth * 80 / 100);
                panelH = MapRenderer.viewHeight * 65 / 100;
                panel.setSize(panelW, panelH);
                nextState = 4;
                return;
            }
            nextState = 2;
            return;
        }
        nextState = 2;
    }

    private static void reflectVelocity(int bounce, int normalX, int normalY) {
        // While attached to an actor flagged 1024, or one that has reached flag 32, a bounce
        // detaches. The actor gets flag 8, velY becomes 10240, chaser 0 is kicked and the mode
        // returns to 0.
        if (cameraMode == 1) {
            if (attachedActor.hasFlag(1024)) {
                attachedActor.setFlag(8, true);
                velY = 10240;
                nudgeChasers();
                setMode(0);
            }
            if (attachedActor.hasFlag(32)) {
                attachedActor.value = 6300;
                attachedActor.setFlag(8, true);
                velY = 10240;
                nudgeChasers();
                setMode(0);
            }
        }
        int vx = velX;
        int vy = velY;
        int speed;
        // Slow hits are first scaled up to speed 5000 so they still leave the surface.
        if ((speed = MathUtil.approxDistance(vx, vy)) < 5000) {
            if (speed == 0) {
                speed = 1;
            }
            vx = vx * 5000 / speed;
            vy = vy * 5000 / speed;
        }
        // reflect the velocity on the surface normal
        int dot;
        // Normals are in 1/256, with 256 as length 1, and v becomes v - (1 + bounce/256)(v·n)n.
        // With bounce 256, velY 5000 on normal (0,-256) becomes -5000, a full mirror; bounce 640
        // sends it back at -12500, 2.5 times as fast.
        int projX = (dot = (vx * normalX >> 8) + (vy * normalY >> 8)) * normalX >> 8;
        int projY = dot * normalY >> 8;
        velX = vx - ((bounce + 256) * projX >> 8);
        velY = vy - ((bounce + 256) * projY >> 8);
        // With ability 4, only every sixth bounce turns retargeting back on. When lastKind is 37
        // in normal mode, a bounce never does.
        if ((abilityFlags & 4) != 0) {
            if (++bounceCount <= 5) {
                return;
            }
            bounceCount = 0;
        } else if (lastKind == 37 && !timeAttack) {
            return;
        }
        canJump = true;
    }

    private static void focusOn(Actor actor) {
        int vx = velX;
        int vy = velY;
        int relX = cameraX - actor.x >> 8;
        int relY = cameraY - actor.y >> 8;
        // reverse comes from the sign of the cross product of the offset and the velocity, so the
        // orbit keeps the direction of travel. heading starts at the velocity angle ±256.
        heading = ((reverse = -relY * vx + relX * vy <= 0) ? 256 : -256) + (MathUtil.angleApprox(velY, velX) << 10 >> 16) << 8;
        anchorX = cameraX;
        anchorY = cameraY;
        attachedActor = actor;
        attachTime = 0;
        lastAttachedId = actor.id;
        setMode(1);
        // maxTurn scales with arrival speed up to 20480, so arriving at 10240 gives 15360.
        maxTurn = 30720 * Math.min(MathUtil.approxDistance(velX, velY), 20480) / 20480;
        velX = 0;
        velY = 0;
        if (attachedActor.hasFlag(4096)) {
            if ((abilityFlags & 2) != 0 && !hasFlag(64)) {
                showMessage(59, false, -1);
                setFlag(64);
            }
            if ((abilityFlags & 1) != 0 && !hasFlag(128)) {
                showMessage(60, false, -1);
                setFlag(128);
            }
        }
    }

    public static final void handleCollision(Actor actor) {
        byte type;
        switch (type = actor.type) {
            case 1:
            case 12:
            case 13:
                // A type 13 actor adds 5000 ms to delayTimer on its first touch only.
                if (type == 13 && !actor.hasFlag(256)) {
                    actor.setFlag(256, true);
                    actor.hitTimer = 0;
                    delayTimer += 5000;
                }
                if (type == 12) {
                    if (!actor.hasFlag(256)) {
                        actor.setFlag(256, true);
                        actor.hitTimer = 0;
                    }
                    // The rising limit starts (phase 1) once EntityPool.allTwelveDone() reports
                    // true while phase is still 0.
                    if (phase == 0 && EntityPool.allTwelveDone()) {
                        if (!hasFlag(32768)) {
                            showMessage(63, true, -1);
                            setFlag(32768);
                        }
                        phase = 1;
                    }
                }
                // Attaches only from free flight, and never to the actor already attached.
                if (actor.id != lastAttachedId && cameraMode == 0) {
                    focusOn(actor);
                    // Flag 64 actors toggle flag 256 and spawn near the target. Flag 512 makes
                    // them do it on every touch; otherwise only the first.
                    if (actor.hasFlag(64) && (!actor.hasFlag(256) || actor.hasFlag(512))) {
                        actor.setFlag(256, !actor.hasFlag(256));
                        EntityPool.spawnNearTarget(actor.value);
                        return;
                    }
                }
                break;
            case 2:
                {
                    int bumperX = actor.x >> 8;
                    int bumperY = actor.y >> 8;
                    int previousX = focusX >> 8;
                    int previousY = focusY >> 8;
                    int dx = previousX - bumperX;
                    int dy = previousY - bumperY;
                    // Only reacts while moving toward the bumper; dx/dy point from the bumper to
                    // the previous focus.
                    if (dx * velX + dy * velY <= 0) {
                        int length;
                        if ((length = MathUtil.approxDistance(dx, dy)) == 0) {
                            length = 1;
                        }
                        int normalX = (dx << 8) / length;
                        int normalY = (dy << 8) / length;
                        int gap = actor.radius + 12 + 2;
                        // Pushes the camera out to radius + 14 pixels along the normal. The normal
                        // is in 1/256, so normal times pixels is in 1/256 pixel: normal (256,0)
                        // with radius 32 puts it 46 pixels to the right.
                        cameraX = actor.x + normalX * gap;
                        cameraY = actor.y + normalY * gap;
                        actor.hitTimer = 0;
                        // value packs the normal, with 256 added, into two 16-bit halves, each
                        // 0..512.
                        actor.value = normalX + 256 << 16 | normalY + 256;
                        reflectVelocity(actor.bounce, normalX, normalY);
                        return;
                    }
                    break;
                }
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    // Speed is capped at 20480, then control falls through into the box handling
                    // of case 3.
                    int speed;
                    if ((speed = MathUtil.approxDistance(velX, velY)) > 20480) {
                        if (speed == 0) {
                            speed = 1;
                        }
                        velX = velX * 20480 / speed;
                        velY = velY * 20480 / speed;
                    }
                }
            case 3:
            case 98:
            case 99:
                if (actor.type == 99 || actor.type == 98) {
                    if (!hasFlag(8)) {
                        showMessage(56, false, -1);
                        setFlag(8);
                    }
                    // A breakable is hit only in free flight.
                    if (cameraMode == 0) {
                        actor.resetState();
                        int areaX = Actor.areaX;
                        int areaY = Actor.areaY;
                        int areaW = Actor.areaW;
                        int areaH = Actor.areaH;
                        actor.hitTimer = 0;
                        actor.value -= 3;
                        if (actor.value <= 0) {
                            actor.setFlag(8, true);
                            if (actor.type == 99) {
                                for (int drop = 0; drop < 5; drop++) {
                                    Actor item;
                                    (item = EntityPool.spawn((byte) 100, areaX + MathUtil.nextRandomScaled(areaW) - 16,
                                            areaY + MathUtil.nextRandomScaled(areaH) - 16)).extentX = 32;
                                    item.extentY = 32;
                                    item.value = 256;
                                    item.setFlag(8, true);
                                }
                            }
                        }
                    }
                }
                // Flag 4 boxes block only from above, while focus is at or above their top minus
                // 12.
                if (!actor.hasFlag(4) || focusY >> 8 <= Actor.areaY - 12) {
                    // binary search for the last position outside the box
                    int fromX = prevFollowX >> 8;
                    int fromY = prevFollowY >> 8;
                    int toX = followX >> 8;
                    int toY = followY >> 8;
                    // Five halvings between the previous and current follow points narrow a 64
                    // pixel move to 2 pixels.
                    for (int step = 0; step < 5; step++) {
                        boolean hit = MathUtil.rectsIntersect(fromX + (toX - fromX >> 1) - 12, fromY + (toY - fromY >> 1) - 12, 24, 24,
                                Actor.areaX, Actor.areaY, Actor.areaW, Actor.areaH);
                        if (hit) {
                            toX = fromX + (toX - fromX >> 1);
                            toY = fromY + (toY - fromY >> 1);
                        } else {
                            fromX += toX - fromX >> 1;
                            fromY += toY - fromY >> 1;
                        }
                    }
                    followX = fromX << 8;
                    followY = fromY << 8;
                    cameraX = fromX << 8;
                    cameraY = fromY << 8;
                    int halfW = Actor.areaW >> 1;
                    int halfH = Actor.areaH >> 1;
                    int relX = (cameraX >> 8) - (Actor.areaX + halfW);
                    int relY = (cameraY >> 8) - (Actor.areaY + halfH);
                    boolean insideX = Math.abs(relX) < halfW;
                    boolean insideY = Math.abs(relY) < halfH;
                    boolean inside = insideX & insideY;
                    int edgeX = relX;
                    int edgeY = relY;
                    // Outside an axis, the point clamps to that edge. Inside both axes, both go to
                    // the nearer side, so the normal points out through a corner.
                    if (!insideX || inside) {
                        edgeX = halfW * (relX < 0 ? -1 : 1);
                    }
                    if (!insideY || inside) {
                        edgeY = halfH * (relY < 0 ? -1 : 1);
                    }
                    int nearestX = edgeX + (Actor.areaX + halfW);
                    int nearestY = edgeY + (Actor.areaY + halfH);
                    int awayX = (cameraX >> 8) - nearestX;
                    int awayY = (cameraY >> 8) - nearestY;
                    int length;
                    if ((length = MathUtil.approxDistance(awayX, awayY)) == 0) {
                        length = 1;
                    }
                    int normalX = (awayX << 8) / length;
                    int normalY = (awayY << 8) / length;
                    // Bounces only when moving into the box.
                    if (normalX * velX + normalY * velY <= 0) {
                        reflectVelocity(actor.bounce, normalX, normalY);
                        return;
                    }
                }
                break;
            case 8:
            case 9:
                onPlayerDeath();
                return;
            case 10:
                if (actor.id != lastAttachedId && cameraMode == 0) {
                    anchorX = cameraX;
                    anchorY = cameraY;
                    attachedActor = actor;
                    attachTime = 0;
                    lastAttachedId = actor.id;
                    setMode(2);
                    railTime = 0;
                    return;
                }
                break;
            case 11:
                {
                    int direction;
                    // Direction 1 subtracts from pushY, 3 adds to it, 2 adds to pushX and 4
                    // subtracts. Each contact adds 6400 to the next free-flight step.
                    if ((direction = actor.value) != 0) {
                        if (direction == 3) {
                            pushY += 6400;
                            return;
                        }
                        if (direction == 1) {
                            pushY -= 6400;
                            return;
                        }
                        if (direction == 2) {
                            pushX += 6400;
                            return;
                        }
                        if (direction == 4) {
                            pushX -= 6400;
                            return;
                        }
                    }
                    break;
                }
            case 32:
            case 33:
            case 34:
                return;
            case 35:
                // The first touch sets the restart actor to whatever entityAt finds in the box;
                // value 1 keeps later touches from changing it.
                if (actor.value == 0) {
                    Actor found = EntityPool.entityAt(actor.x >> 8, actor.y >> 8, actor.extentX, actor.extentY);
                    MapRenderer.cursorSprite.play(0, 1, false);
                    restartActor = found;
                    actor.value = 1;
                    if (!hasFlag(512)) {
                        showMessage(62, false, -1);
                        setFlag(512);
                        return;
                    }
                }
                break;
            case 36:
                return;
            case 60:
            case 61:
                actor.hitTimer = 0;
                return;
            case 63:
                actor.setFlag(8, true);
                if (!hasFlag(256)) {
                    showMessage(61, true, -1);
                    setFlag(256);
                }
                break;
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
                actor.setFlag(8, true);
                if (!demoMode) {
                    ambientState++;
                }
                hits++;
                comboCount++;
                itemsCollected++;
                if (timeAttack) {
                    kills++;
                }
                if (lastKind != emptyType && !timeAttack && comboCount >= 5) {
                    refreshRequested = true;
                }
                MapRenderer.cameraShakeX = 512;
                if (timeAttack) {
                    // Each item adds 1500 ms, capped at timeLimit.
                    timeLeft = Math.min(timeLeft + 1500, timeLimit);
                    // The alarm starts once hits are within six of targetScore, and update() then
                    // counts it up.
                    if (hits + 6 > targetScore && alarmTimer == 0) {
                        alarmTimer = 1;
                    }
                }
                if (demoMode) {
                    // move the item to a random spot away from its old one
                    int newX;
                    // Demo mode reuses the item. It picks a new spot inside a 40 pixel margin,
                    // doubled into map pixels, at least 50 pixels away on one axis, and cycles its
                    // type through 100..104.
                    int newY;
                    do {
                        int screenX = 40 + MathUtil.nextRandomBits() % (MapRenderer.viewWidth - 40 - 40);
                        int screenY = 40 + MathUtil.nextRandomBits() % (MapRenderer.viewHeight - 40 - 40);
                        newX = (screenX << 7) / 64;
                        newY = (screenY << 7) / 64;
                    } while (Math.abs(newX - (actor.x >> 8)) < 50 && Math.abs(newY - (actor.y >> 8)) < 50);
                    actor.x = newX << 8;
                    actor.y = newY << 8;
                    actor.type = (byte) (100 + totalTime % 5);
                    actor.setFlag(8, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts lastTime so the next frame's delta counts from now.
     */
    private static void resetTimer() {
        Storage.clock.reset();
        lastTime = System.currentTimeMillis();
    }

    public static final void startNewGame() {
        levelIndex = 0;
        loopCount = 1;
        kills = 0;
        timeAttack = true;
        clearInput();
        refreshRequested = true;
        loadLevel();
    }

    /**
     * World 0 is always open; world w opens once slot 6 of world w-1 is unlocked.
     */
    public static boolean isWorldLocked(int world) {
        if (world == 0) {
            return false;
        }
        if (!levelUnlocked[(world - 1) * 10 + 6]) {
            return true;
        }
        return false;
    }

    /**
     * Highest unlocked slot 0..9 in worldIndex, or 0 if none or if worldIndex is 5 or more.
     */
    public static int getBestLevelRank() {
        if (worldIndex < 5) {
            for (int level = 9; level >= 0; level--) {
                if (levelUnlocked[worldIndex * 10 + level]) {
                    return level;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the highest open world, searching down from 4; world 0 always counts as open.
     */
    public static int getFirstUnlocked() {
        int result = 0;
        for (int world = 4; world >= 0; world--) {
            if (!isWorldLocked(world)) {
                result = world;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the y in pixels below which the camera dies, or mapPixelHeight before phase 1.
     * Normal mode rises with percent²/10000, starting slow; time attack rises linearly. Between
     * whole percents the value is interpolated. With height 960, riseTime 21000 and phase
     * 10500, percent is 50 and normal mode gives 960 - 240 = 720.
     */
    public static final int getRisingLimitY() {
        if (phase >= 1) {
            int percent = phase * 100 / riseTime;
            int fromY;
            int toY;
            if (timeAttack) {
                int current = percent;
                int next = percent + 1;
                fromY = mapPixelHeight - mapPixelHeight * current / 100;
                toY = mapPixelHeight - mapPixelHeight * next / 100;
            } else {
                int current = percent * percent;
                int next = (percent + 1) * (percent + 1);
                fromY = mapPixelHeight - mapPixelHeight * current / 10000;
                toY = mapPixelHeight - mapPixelHeight * next / 10000;
            }
            int start = percent * riseTime / 100;
            int end = (percent + 1) * riseTime / 100;
            if (phase <= start) {
                return fromY;
            }
            if (phase >= end) {
                return toY;
            }
            return fromY + (toY - fromY) * (phase - start) / (end - start);
        }
        return mapPixelHeight;
    }

    /**
     * Record layout, read back in the same order by loadProgress: three ints, five high scores, 50
     * medal bytes, 50 unlock booleans, the flags int and 50 secret booleans, 186 bytes in all. Any
     * change must be made in both methods together.
     */
    private static void saveProgress() {
        // Nothing is saved while paused.
        if (paused) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(totalScore);
            out.writeInt(worldIndex);
            out.writeInt(unlockCount);
            for (int index = 0; index < 5; index++) {
                out.writeInt(highScores[index]);
            }
            for (int index = 0; index < levelMedals.length; index++) {
                out.writeByte(levelMedals[index]);
            }
            for (int index = 0; index < levelUnlocked.length; index++) {
                out.writeBoolean(levelUnlocked[index]);
            }
            out.writeInt(flags);
            for (int index = 0; index < secretFound.length; index++) {
                out.writeBoolean(secretFound[index]);
            }
            out.close();
        } catch (IOException e) {
        }
        Resources.writeRecord("ApeRS", bytes.toByteArray(), 0);
    }

    public static final void loadProgress() {
        byte[] record;
        // A missing record is replaced by defaults, which are written out. A short record stops at
        // the first IOException, leaving the fields read so far loaded and the rest as they were.
        if ((record = Resources.readRecord("ApeRS")) != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in;
                totalScore = (in = new DataInputStream(bytes)).readInt();
                worldIndex = in.readInt();
                unlockCount = in.readInt();
                for (int index = 0; index < 5; index++) {
                    highScores[index] = in.readInt();
                }
                for (int index = 0; index < levelMedals.length; index++) {
                    levelMedals[index] = in.readByte();
                }
                for (int index = 0; index < levelUnlocked.length; index++) {
                    levelUnlocked[index] = in.readBoolean();
                }
                flags = in.readInt();
                for (int index = 0; index < secretFound.length; index++) {
                    secretFound[index] = in.readBoolean();
                }
                return;
            } catch (IOException e) {
                return;
            }
        }
        resetProgress();
        saveProgress();
    }

    public static final void resetProgress() {
        worldIndex = 0;
        unlockCount = 0;
        totalScore = 0;
        lastKind = emptyType;
        for (int index = 0; index < 5; index++) {
            highScores[index] = 0;
        }
        for (int index = 0; index < levelMedals.length; index++) {
            levelMedals[index] = 0;
        }
        for (int index = 0; index < levelUnlocked.length; index++) {
            levelUnlocked[index] = false;
        }
        levelUnlocked[0] = true;
        flags = 0;
        for (int index = 0; index < secretFound.length; index++) {
            secretFound[index] = false;
        }
        saveProgress();
    }

    /**
     * Same index layout as levelUnlocked and levelMedals, ten per world: world 2 level 3 is 23.
     */
    public static final int encodeKey(int world, int level) {
        return world * 10 + level;
    }

    /**
     * Only a message in state 1 or 2 starts closing, and auto-closing is then turned off.
     */
    private static void closeMessage() {
        if (messageState != 0 && messageState != 3) {
            messageElapsed = 0;
            messageState = 3;
            autoClose = false;
        }
    }

    /**
     * A timeout of -1 means 8500 ms; a null text leaves no message shown.
     */
    public static final void showMessage(int textId, boolean closesItself, int timeout) {
        message = Resources.getString(textId);
        messageElapsed = 0;
        autoClose = closesItself;
        messageScroll = 0;
        scrollLeft = false;
        scrollTimer = 100;
        if (timeout == -1) {
            messageTimeout = 8500;
        } else {
            messageTimeout = timeout;
        }
        if (message != null) {
            messageState = 1;
            messageWidth = -1;
            return;
        }
        messageState = 0;
    }

    /**
     * newFlags gathers only bits that were clear before, so the bits set since it was last emptied
     * can be cleared as a group.
     */
    public static final void setFlag(int flag) {
        if ((flags & flag) == 0) {
            newFlags |= flag;
        }
        flags |= flag;
    }

    public static final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts into the descending list of five, and ties do not displace: [50,40,30,20,10] with 35
     * becomes [50,40,35,30,20].
     */
    private static final void recordScore(int score) {
        if (score > highScores[4]) {
            for (int rank = 0; rank < 5; rank++) {
                if (score > highScores[rank]) {
                    for (int lower = 4; lower > rank; lower--) {
                        highScores[lower] = highScores[lower - 1];
                    }
                    highScores[rank] = score;
                    return;
                }
            }
        }
    }

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    /**
     * The next loadLevel reloads levelDataNormal because of its null check.
     */
    public static void releaseResources() {
        levelDataNormal = null;
        tileMap = null;
        EntityPool.clearPool();
        target = null;
        attachedActor = null;
        restartActor = null;
        MapRenderer.releaseResources();
    }

    static {
        (levelUnlocked = new boolean[50])[0] = true;
        objectIndexById = new int[32];
        totalScore = 0;
        turnSpeed = 25600;
        chaserPos = new int[30];
        // Five rest offsets around the camera, as x, y pairs in pixels, one per chaser.
        // chaserRadii sets how far each one settles.
        chaserOffsets = new int[]{0, 7, -4, 6, 4, 6, -3, -4, 3, -4};
        chaserRadii = new int[]{30, 30, 24, 24, 13};
        killRecords = new int[20];
        lastInput = -1;
    }
}
