/*
 * Parses one map resource into time spans, each with a start, a length, a packed colour and shared
 * frame data, plus up to six keyed animation tracks that trackValueAt evaluates by time. The
 * static half holds the game view. A pool of 150 object records (Object[]{int[10], byte[2]}) is
 * filled from the front by spawnObject, compacted by updateObjects and searched by the collision
 * and nearest-object queries. A camera eases toward a target or pans along a node list, then is
 * clamped to the map and jittered. renderScene draws the sky, tiles, objects, markers, score and
 * mode overlays at half scale. initStatics and clearObjects must run before spawning or camera
 * work, and loadResources must create a sprite before any draw that uses it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loaded map layer split into time spans, plus shared static state for the camera, a 150-slot
 * object pool, sprites and HUD drawing. The instance part is only read by drawLayer and
 * trackValueAt.
 */
public final class TileMap {
    /**
     * Read from header bytes 4 to 7. The offsets are signed bytes and the sizes unsigned, so the
     * sizes range 0 to 255; drawLayer subtracts the offsets from its caller's position.
     */
    int offsetX, offsetY, clipWidth, clipHeight;

    /**
     * One data array per span. Cells whose type byte is 255 own their array; every other cell
     * shares the array of the cell its type byte names.
     */
    Object[][] cells;

    /**
     * Ticks per span. A stored length of 0 becomes Integer.MAX_VALUE, which makes the span
     * open-ended.
     */
    int[] spanLengths;

    /**
     * Running sum of the lengths, so lengths 10, 20 and 5 give starts 0, 10 and 30; drawLayer
     * picks the last span whose start is at or before the given time.
     */
    int[] spanStarts;

    /**
     * Four bytes per span, packed big-endian into one int.
     */
    int[] spanColors;

    /**
     * Type 255 marks a cell that owns its frame data. Any other value is the index of the cell
     * whose data it reuses.
     */
    byte[] cellTypes;

    /**
     * Stays Integer.MAX_VALUE when any span is open-ended; otherwise it is the end of the last
     * span (35 for lengths 10, 20, 5). trackValueAt uses it as the wrap point of the animation
     * tracks.
     */
    private int totalSpan = Integer.MAX_VALUE;

    /**
     * True when header byte 2 equals 1.
     */
    boolean looping;

    /**
     * Null unless the merged flag byte is 1; otherwise six tracks. Each track holds [0] a kind
     * byte per key (1 holds its value, 0 interpolates), [1] key values, [2] key times, and [3] the
     * pair {track index, wrap point}.
     */
    Object[][] animations;

    /**
     * Start as copies of the clip fields; replaced by the four bytes after the merged flag when
     * that flag is 1.
     */
    int viewOffsetX, viewOffsetY, viewWidth, viewHeight;

    public static Loader loader;

    /**
     * Reset to 1 by clearObjects; each spawn stores the next value in slot [1], which
     * collideObjects compares with GameScreen.lastGrabbedId.
     */
    private static int nextId;

    /**
     * Scratch output of updateCullRect, overwritten by every call, so callers read it straight
     * after the call. The values are full-scale pixels.
     */
    public static int cullX, cullY, cullW, cullH;

    private static StringBuffer logBuffer;

    /**
     * Indexes palette, so it must be 0 to 5 when renderScene runs. Both this and lastColorIndex
     * start at -1, so loadResources(1) loads no tile sprite until this value has been changed.
     */
    public static int colorIndex = -1;

    /**
     * The colour index tileSprite was last loaded for; loadResources(1) reloads the sprite only
     * when colorIndex differs.
     */
    private static int lastColorIndex = -1;

    /**
     * Six entries. drawMenuBackground always uses entry 3.
     */
    private static int[] palette = {14803887, 14609028, 10740812,
                                    10740812, 16448254, 14803887};

    /**
     * Drawn after the pool by renderScene; only types 98 and 99 get drawn, and only while flag 1
     * is set.
     */
    public static Object[][] staticObjects;

    /**
     * Cached by initStatics; camera margins, clamping and culling all read these rather than the
     * canvas.
     */
    public static int screenWidth, screenHeight;

    /**
     * Text 241 loaded by loadResources(21); renderScene draws messageLines in mode 2, so case 21
     * must be loaded before that mode is shown.
     */
    private static String messageKey;

    /**
     * One line when the text fits within the canvas width minus 3, otherwise the wrapped lines.
     */
    private static String[] messageLines;

    private static LayoutTable fireSprite;

    private static LayoutTable waterSprite;

    private static LayoutTable focusSprite;

    /**
     * Fill for the strips where the camera shows space beyond the map edges.
     */
    private static int shadowColor = 7427110;

    private static LayoutTable scoreDigits;

    /**
     * renderScene derives shakeDigit = 4 - hitFlash / 102, which picks one of five score positions
     * to bounce; 300 gives 2, the separator.
     */
    public static int hitFlash;

    /**
     * Gates the score bounce: renderScene shakes only while this is below 0 and then sets it to
     * 50, and updateView counts it down by dt.
     */
    private static int cooldown;

    private static LayoutTable hudSprite;

    /**
     * Screen position of the attachment point that drawMarkers computes, in the same half-scale
     * space as x0 and y0.
     */
    private static int hudX, hudY;

    private static LayoutTable tileSprite;

    private static LayoutTable shadowSprite;

    private static LayoutTable playerShadowSprite;

    private static LayoutTable sparkSprite;

    private static LayoutTable markerSprite;

    public static LayoutTable arrowSprite;

    private static LayoutTable coinSprite;

    /**
     * The top-left camera position the easing heads for, shifted left 8 bits.
     */
    private static int targetFixedX, targetFixedY;

    /**
     * Integer top-left of the view in half-scale pixels; every draw subtracts these from halved
     * world coordinates.
     */
    private static int cameraX, cameraY;

    /**
     * Eased camera position in 1/256 pixel; moveCamera derives cameraX and cameraY from it when
     * not panning.
     */
    private static int cameraFixedX, cameraFixedY;

    /**
     * Counts down by gameTime in moveCamera. While it is positive, the camera gets a random offset
     * of -1 to 1 on each axis; startShake sets 200 and renderScene sets 100.
     */
    private static int shakeTime;

    /**
     * While true, moveCamera walks pathNodes and ignores the easing target.
     */
    public static boolean panning;

    /**
     * Set to 500 by startPan; moveCamera spends whole frames running it down before the first leg
     * starts.
     */
    private static int panDelay;

    /**
     * panProgress is the time into the current leg, reset to 0 on each advance; panIndex is the
     * node the current leg heads to.
     */
    private static int panProgress, panIndex;

    /**
     * Camera position captured by startPan. The first leg starts here, and the final leg returns
     * here after the last node.
     */
    private static int panStartFixedX, panStartFixedY;

    /**
     * Number of filled pathNodes entries. While it is 0, panning moves nothing and only clamping
     * and shake apply.
     */
    private static int pathLength;

    /**
     * Bit n is set once leg n has finished moving; the 15 nodes fit in the low bits.
     */
    private static int visitedMask;

    /**
     * Up to 15 pool records for the camera to visit in order; a null entry ends the pan.
     */
    private static Object[][] pathNodes = new Object[15][];

    /**
     * Only the low 16 bits are used, as the hudSprite animation per weapon index: 65539 gives 3
     * and 65538 gives 2, so indices 0 to 4 use animations 4, 3, 3, 2, 2.
     */
    private static int[] weaponFrames = {4, 3, 65539, 2, 65538};

    /**
     * Active records occupy indices 0 to objectCount-1. Records are reused by spawnObject and
     * replaced only by clearObjects.
     */
    private static Object[][] objects = new Object[150][];

    /**
     * enemyCount rises by one for each type-1 spawn and is zeroed by clearObjects.
     */
    private static short objectCount, enemyCount;

    static {
        System.currentTimeMillis();
    }

    /**
     * With resourceId -1 this builds one open-ended span with empty frame and item lists.
     * animations is left null in that case, so trackValueAt cannot be used on such a map.
     */
    public TileMap(int resourceId, boolean hasAnimations) {
        // A resource id of -1 skips all parsing and loading.
        if (resourceId == -1) {
            cells = new Object[1][];
            Object[] data = {null, null};
            initCellData(data, true);
            cells[0] = data;
            cellTypes = new byte[] {0};
            spanLengths = new int[] {Integer.MAX_VALUE};
            spanStarts = new int[1];
            spanColors = new int[] {-8355712};
            return;
        }
        // Called before any frame data is parsed.
        LayoutTable.beginLoad();
        byte[] mapData = GameScreen
            .loadResourceEntry(resourceId);
        // Bit 1 of byte 0 clear means each span length is one byte; set means two bytes,
        // big-endian.
        boolean isCompressed = 0 == (mapData[0] & 2);
        // Masked to 0 to 255. A count of 0 leaves the arrays empty, and the later
        // spanStarts[cellCount - 1] read would then fail.
        int cellCount = mapData[1] & 255;
        spanLengths = new int[cellCount];
        spanStarts = new int[cellCount];
        cells = new Object[cellCount][];
        cellTypes = new byte[cellCount];
        looping = mapData[2] == 1;
        // The header is eight bytes: flags, count, loop byte, an unread byte, then the two offsets
        // and two sizes.
        int pos = 8;
        offsetX = mapData[4];
        offsetY = mapData[5];
        clipWidth = mapData[6] & 255;
        clipHeight = mapData[7] & 255;
        // First pass: read every type byte and allocate data only for owning cells, before the
        // span lengths that follow.
        for (int i = 0; i < cellCount; i++) {
            cellTypes[i] = mapData[pos++];
            if ((cellTypes[i] & 255) == 255) {
                cells[i] = new Object[] {null, null};
                initCellData(cells[i], false);
            }
        }
        boolean hasLoopMarker = false;
        int accum = 0;
        for (int i = 0; i < cellCount; i++) {
            int length;
            if (isCompressed) {
                length = mapData[pos++] & 255;
            } else {
                length = ((mapData[pos++] & 255) << 8) |
                         (mapData[pos++] & 255);
            }
            // For example, lengths 10, 0 and 5 give an open-ended middle span, and totalSpan then
            // stays Integer.MAX_VALUE.
            if (length == 0) {
                length = Integer.MAX_VALUE;
                hasLoopMarker = true;
            }
            spanLengths[i] = length;
            spanStarts[i] = accum;
            accum += length;
        }
        if (!hasLoopMarker) {
            totalSpan = spanStarts[cellCount - 1] + spanLengths[cellCount - 1];
        }
        // Four bytes per span, read in span order after all lengths.
        spanColors = new int[cellCount];
        for (int i = 0; i < cellCount; i++) {
            spanColors[i] = ((mapData[pos++] & 255) << 24) |
                            ((mapData[pos++] & 255) << 16) |
                            ((mapData[pos++] & 255) << 8) |
                            (mapData[pos++] & 255);
        }
        viewOffsetX = offsetX;
        viewOffsetY = offsetY;
        viewWidth = clipWidth;
        viewHeight = clipHeight;
        // One flag byte; when it is 1, a view rectangle and six tracks follow.
        boolean useMerged = (mapData[pos++] == 1);
        if (useMerged) {
            viewOffsetX = mapData[pos++];
            viewOffsetY = mapData[pos++];
            viewWidth = mapData[pos++] & 255;
            viewHeight = mapData[pos++] & 255;
            animations = new Object[6][];
            for (int i = 0; i < 6; i++) {
                Object[] anim = new Object[4];
                // anim[3] is filled before readSpans because readSpans picks each value's byte
                // width from the track index stored there.
                anim[3] = new int[] {i, totalSpan};
                animations[i] = anim;
                pos = readSpans(animations[i], mapData, pos);
            }
        }
        // Frame data for owning cells follows the tracks, in cell order.
        for (int i = 0; i < cellCount; i++) {
            if ((cellTypes[i] & 255) == 255) {
                pos = readFrames(cells[i], mapData, pos, false);
            }
        }
        // cells that are not 255 reuse the data of the referenced cell
        for (int i = 0; i < cellCount; i++) {
            int ref = cellTypes[i] & 255;
            if (ref != 255) {
                // This runs in index order, so a reference to an earlier shared cell receives that
                // cell's already resolved array.
                cells[i] = cells[ref];
            }
        }
    }

    public final void drawLayer(Graphics g, int offsetX,
                                int offsetY, int timeTicks) {
        // Scans from the last span down. With starts 0, 10 and 30 and timeTicks 12, the loop stops
        // at span 1.
        int span = -1;
        for (int j = spanLengths.length; --j >= 0;) {
            if (timeTicks < spanStarts[j]) {
                continue;
            }
            span = j;
            break;
        }
        Object[] spans = cells[span];
        // The stored offsets shift the caller's position, so the layer's origin lands at (offsetX
        // - this.offsetX, offsetY - this.offsetY).
        int drawX = offsetX - this.offsetX;
        int drawY = offsetY - this.offsetY;
        // The frame's items are drawn by AnimationFrame.doDraw, where that code moved.
    }

    /**
     * Evaluates the given animation track at timePos. Empty tracks return a fixed default per
     * track. timePos must not be earlier than the first key, otherwise spanIndex stays -1.
     */
    public final int trackValueAt(int track,
                                  int timePos, boolean loop) {
        int spanIndex = -1;
        Object[] spans = animations[track];
        // Track index 0 defaults to the same packed value the -1 constructor gives its span
        // colour.
        if (((int[])spans[2]).length == 0) {
            if (((int[])spans[3])[0] == 0) {
                return -8355712;
            }
            if (((int[])spans[3])[0] != 3
                && ((int[])spans[3])[0] != 4) {
                return 0;
            }
            return 1024;
        }
        // Finds the last key at or before timePos. With keys 0, 100 and 200 and timePos 150,
        // spanIndex is 1.
        for (int i = ((int[])spans[2]).length; --i >= 0;) {
            if (timePos >= ((int[])spans[2])[i]) {
                spanIndex = i;
                break;
            }
        }
        // Kind 1 is a step key: its value holds until the next key.
        if (((byte[])spans[0])[spanIndex] == 1) {
            return ((int[])spans[1])[spanIndex];
        }
        // elapsed is the time since the key and duration is the gap to the next key. For example,
        // timePos 40 between keys at 0 and 100 gives elapsed 40 and duration 100.
        int elapsed = timePos - ((int[])spans[2])[spanIndex];
        int nextIdx = spanIndex + 1;
        int duration;
        // Past the last key, loop false holds the last value. loop true blends back to key 0 over
        // the time left until anim[3][1]; for example, a last key at 30 with totalSpan 35 gives
        // duration 5.
        if (nextIdx == ((int[])spans[2]).length) {
            if (!loop) {
                return ((int[])spans[1])[spanIndex];
            }
            nextIdx = 0;
            duration = ((int[])spans[3])[1] -
                ((int[])spans[2])[spanIndex];
        } else {
            duration = ((int[])spans[2])[nextIdx] -
                ((int[])spans[2])[spanIndex];
        }
        // Kind 0 interpolates, as a colour blend on track 0 and a linear blend on the others. Any
        // other kind byte returns -1.
        if (((byte[])spans[0])[spanIndex] == 0) {
            if (((int[])spans[3])[0] == 0) {
                return LayoutTable
                    .lerpColor(
                        ((int[])spans[1])[spanIndex],
                        ((int[])spans[1])[nextIdx],
                        elapsed, duration);
            }
            return LayoutTable
                .lerp(
                    ((int[])spans[1])[spanIndex],
                    ((int[])spans[1])[nextIdx],
                    elapsed, duration);
        }
        return -1;
    }

    // initCellData and readFrames moved to AnimationFrame (its constructor and loadFrameData).

    private static int readSpans(Object[] anim,
                                 byte[] mapData,
                                 int pos) {
        // Layout: a count byte, then per key a 4-byte big-endian time, a kind byte and a value.
        int ref = pos;
        int spanCount = mapData[ref++] & 255;
        anim[1] = new int[spanCount];
        anim[2] = new int[spanCount];
        anim[0] = new byte[spanCount];
        // Tracks 0, 3 and 4 store 4-byte values, tracks 1 and 2 one signed byte, and track 5 a
        // signed 16-bit value shifted left 8, so bytes 1 and 0 give 256 and then 65536. Any other
        // track index stores -1.
        for (int i = 0; i < spanCount; i++) {
            ((int[]) anim[2])[i] =
                ((mapData[ref++]) << 24) |
                ((mapData[ref++] & 255) << 16) |
                ((mapData[ref++] & 255) << 8) |
                 (mapData[ref++] & 255);
            ((byte[]) anim[0])[i] = mapData[ref++];
            int v = -1;
            if (((int[]) anim[3])[0] == 0
                || ((int[]) anim[3])[0] == 3
                || ((int[]) anim[3])[0] == 4) {
                v = ((mapData[ref++] & 255) << 24) |
                    ((mapData[ref++] & 255) << 16) |
                    ((mapData[ref++] & 255) << 8) |
                     (mapData[ref++] & 255);
            } else if (((int[]) anim[3])[0] == 1
                       || ((int[]) anim[3])[0] == 2) {
                v = mapData[ref++];
            } else if (((int[]) anim[3])[0] == 5) {
                v = (short) ((mapData[ref++] << 8) |
                      (mapData[ref++] & 255))
                      << 8;
            }
            ((int[]) anim[1])[i] = v;
        }
        // Returns the position just past the last key, where the caller reads the next track.
        return ref;
    }

    /**
     * Clears all flag bits and the position. The other slots keep their old values until
     * spawnObject overwrites them.
     */
    private static void resetCell(Object[] cell) {
        ((int[])cell[0])[9] = 0;
        setFlag(cell, 1, false);
        ((int[])cell[0])[2] = 0;
        ((int[])cell[0])[3] = 0;
    }

    /**
     * bit is a mask, not a bit number: setFlag(cell, 2048, true) ORs 2048 into slot [9].
     */
    public static final void setFlag(Object[] cell,
                                     int bit, boolean enable) {
        if (enable) {
            ((int[])cell[0])[9] |= bit;
        } else {
            ((int[])cell[0])[9] &= ~bit;
        }
    }

    public static final boolean hasFlag(Object[] cell, int bit) {
        return (((int[])cell[0])[9] & bit) != 0;
    }

    public static final void updateCullRect(Object[] cell) {
        // Shapes 1, 3 and 4 are circles centred on the position with radius slot [4]. A position
        // of (100<<8, 50<<8) with radius 5 gives the box 95, 45, 10, 10.
        if (((byte[])cell[1])[0] == 1
            || ((byte[])cell[1])[0] == 3
            || ((byte[])cell[1])[0] == 4) {
            cullX = (((int[])cell[0])[2] >> 8) -
                     ((int[])cell[0])[4];
            cullY = (((int[])cell[0])[3] >> 8) -
                     ((int[])cell[0])[4];
            cullW = ((int[])cell[0])[4] << 1;
            cullH = ((int[])cell[0])[4] << 1;
        } else {
            // Other shapes use the position as the top-left corner and slots [5] and [6] as the
            // size.
            cullX = ((int[])cell[0])[2] >> 8;
            cullY = ((int[])cell[0])[3] >> 8;
            cullW = ((int[])cell[0])[5];
            cullH = ((int[])cell[0])[6];
        }
    }

    public static final void initStatics() {
        // Must run before updateView, moveCamera or renderScene, which all size and clamp by these
        // values.
        screenWidth = GameScreen.getCanvasWidth();
        screenHeight = GameScreen.getCanvasHeight();
        // Created only once, so repeated calls keep its contents.
        if (logBuffer == null) {
            logBuffer = new StringBuffer();
        }
    }

    public static final void loadResources(int type) {
        // Each case loads its sprites at most once and keeps them in statics. Cases with only a
        // return load nothing, and unknown types are ignored.
        switch (type) {
        case 0:
            if (markerSprite == null) {
                markerSprite = loadSprite(131090);
            }
            return;
        case 1:
            if (lastColorIndex != colorIndex) {
                // The old tile sprite is released before the reload, so the previous palette's
                // frames are not kept.
                if (tileSprite != null) {
                    tileSprite.release();
                }
                tileSprite = null;
                tileSprite = loadSprite(131086);
                lastColorIndex = colorIndex;
            }
            if (waterSprite == null) {
                waterSprite = loadSprite(131085);
            }
            return;
        case 2:
            return;
        case 3:
            if (fireSprite == null) {
                fireSprite = loadSprite(131095);
            }
            return;
        case 4:
            return;
        case 5:
            return;
        case 6:
            return;
        case 7:
            if (hudSprite == null) {
                // Five resources combine into one sprite; drawMarkers and drawWeapon switch
                // between its animations.
                hudSprite = createSprite(new int[] {
                    131097, 131092, 131100, 131100, 131099});
            }
            if (shadowSprite == null) {
                shadowSprite = loadSprite(131089);
            }
            return;
        case 8:
            return;
        case 9:
            return;
        case 10:
            return;
        case 11:
            if (scoreDigits == null) {
                scoreDigits = loadSprite(131096);
            }
            return;
        case 12:
            if (focusSprite == null) {
                focusSprite = loadSprite(131087);
                // Reset to animation 0 on load and again by resetView.
                focusSprite.setAnimation(0, 1, false);
            }
            return;
        case 13:
            if (playerShadowSprite == null) {
                playerShadowSprite = loadSprite(131091);
            }
            return;
        case 14:
            return;
        case 15:
            return;
        case 16:
            return;
        case 17:
            return;
        case 18:
            return;
        case 19:
            return;
        case 20:
            if (sparkSprite == null) {
                sparkSprite = loadSprite(131094);
            }
            if (arrowSprite == null) {
                arrowSprite = loadSprite(131093);
            }
            return;
        case 21:
            // Recomputed on every call, unlike the sprite cases, so the text follows the current
            // canvas width.
            messageKey = GameScreen.getText(241);
            if (TextLayout.stringWidth(GameScreen.sharedState, messageKey) >
                GameScreen.getCanvasWidth() - 3) {
                messageLines =
                    TextLayout.wrapText(messageKey,
                            GameScreen.sharedState,
                            GameScreen.getCanvasWidth() - 3);
            } else {
                messageLines = new String[1];
                messageLines[0] = messageKey;
            }
            return;
        case 22:
            if (coinSprite == null) {
                coinSprite = loadSprite(131088);
            }
            return;
        default:
            return;
        }
    }

    private static LayoutTable loadSprite(int resIndex) {
        return createSprite(new int[]{resIndex});
    }

    private static LayoutTable createSprite(int[] resIds) {
        return new LayoutTable(LayoutTable.loadFrames(resIds), true);
    }

    public static final void resetView() {
        // clearPath ends any pan. moveCamera(0) then rebuilds cameraX and cameraY from
        // cameraFixedX and cameraFixedY, clamped to the map, without any easing step.
        hitFlash = 0;
        clearPath();
        moveCamera(0);
        if (focusSprite != null) {
            focusSprite.setAnimation(0, 1, false);
        }
    }

    public static final void updateView(int dt) {
        int tx, ty, xmargin, ymargin;
        // The look-ahead is four times the velocity in whole pixels, clamped to 3/8 of the screen.
        // On a 240-pixel screen the margin is 90, so a velX of 40<<8 gives 160, which is cut to
        // 90.
        tx = (GameScreen.velX >> 8) << 2;
        ty = (GameScreen.velY >> 8) << 2;
        xmargin = screenWidth * 3 / 8;
        ymargin = screenHeight * 3 / 8;
        if (tx > xmargin) {
            tx = xmargin;
        }
        if (tx < -xmargin) {
            tx = -xmargin;
        }
        if (ty > ymargin) {
            ty = ymargin;
        }
        if (ty < -ymargin) {
            ty = -ymargin;
        }
        // Modes 1 and 3 are skipped here because renderScene aims the camera at the start point in
        // those modes.
        if (GameScreen.gameMode != 1
            && GameScreen.gameMode != 3) {
            // + binds tighter than <<, so (player + lead) is halved. The target is then the
            // top-left that puts that point at the screen centre.
            setCameraTarget(
                ((GameScreen.playerX >> 8) + tx << 6) >> 7,
                ((GameScreen.playerY >> 8) + ty << 6) >> 7,
                screenWidth >> 1, screenHeight >> 1);
        }
        // hitFlash runs down to 0 and cooldown to -1.
        hitFlash = Math.max(hitFlash - dt, 0);
        cooldown = Math.max(cooldown - dt, -1);
        // focusSprite must exist, so loadResources(12) has to run before the first update.
        focusSprite.update(dt);
        // Camera movement runs after the timers, using the same dt.
        moveCamera(dt);
    }

    public static final void renderScene(Graphics g,
                                         int addData) {
        // The clip is reset first, so even an early return leaves a full-screen clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (GameScreen.endingRequested) {
            return;
        }
        int gradColor = palette[colorIndex];
        // Half the map height in pixels. The visible row range is clamped to it for the sky blend.
        int endY = (GameScreen.mapPixelHeight << 6) >> 7;
        int yStart = cameraY;
        if (yStart < 0) {
            yStart = 0;
        }
        int yEnd = yStart + screenHeight;
        if (yEnd > endY) {
            yEnd = endY;
        }
        int red = (gradColor >> 16) & 0xff;
        int green = (gradColor >> 8) & 0xff;
        int blue = gradColor & 0xff;
        // sky colour blends towards the palette colour along the map height
        int c1 = (((162 + (red - 162) * yStart / endY) & 0xff) << 16)
                | (((225 + (green - 225) * yStart / endY) & 0xff) << 8)
                | ((251 + (blue - 251) * yStart / endY) & 0xff);
        int c2 = (((162 + (red - 162) * yEnd / endY) & 0xff) << 16)
                | (((225 + (green - 225) * yEnd / endY) & 0xff) << 8)
                | ((251 + (blue - 251) * yEnd / endY) & 0xff);
        // The blend spans only the visible part: at yStart 0, c1 is the fixed starting colour, and
        // at endY the palette colour is reached.
        fillGradient(g, 0, 0, screenWidth, screenHeight, c1, c2, 5);
        // Tiles are 16 half-scale pixels. With cameraX 40, tx is 2 and drawX is -8, and two extra
        // columns and rows cover partly visible tiles.
        int tx = cameraX / 16;
        int ty = cameraY / 16;
        int tx2 = tx + screenWidth / 16 + 2;
        int ty2 = ty + screenHeight / 16 + 2;
        int drawX = (tx << 4) - cameraX;
        int drawY = (ty << 4) - cameraY;
        int xp = 0;
        for (int j = ty; j < ty2; j++) {
            int tilePos = j * GameScreen.mapWidth + tx;
            for (int i = tx; i < tx2; i++) {
                int id;
                // Tile id 0 is empty, and id n draws frame n-1. Indices outside tileData are
                // skipped.
                if (tilePos >= 0
                    && tilePos < GameScreen.tileData.length
                    && (id = GameScreen.tileData[tilePos]) > 0) {
                    tileSprite.setFrame(id - 1);
                    tileSprite.draw(g, xp + drawX, drawY);
                }
                xp += 16;
                tilePos++;
            }
            drawY += 16;
            xp = 0;
        }
        if (GameScreen.playerState == 1) {
            drawWeapon(g, 0);
        }
        // Flag 4 clear means the border strips are drawn. A cameraX of -16, for instance, fills a
        // 16-pixel strip on the left.
        if ((GameScreen.levelFlags & 4) == 0) {
            int leftSpace = cameraX;
            int topSpace = cameraY;
            int rightSpace = ((GameScreen.mapPixelWidth << 6) >> 7) - cameraX;
            int bottomSpace = ((GameScreen.mapPixelHeight << 6) >> 7) - cameraY;
            g.setColor(shadowColor);
            if (shakeTime > 0) {
                // results are not used
                LayoutTable.random(3);
                LayoutTable.random(3);
            }
            if (leftSpace < 0) {
                g.fillRect(0, 0, -leftSpace, screenHeight);
            }
            if (topSpace < 0) {
                g.fillRect(0, 0, screenWidth, -topSpace);
            }
            if (rightSpace < screenWidth) {
                g.fillRect(rightSpace, 0, screenWidth - rightSpace, screenHeight);
            }
            if (bottomSpace < screenHeight) {
                g.fillRect(0, bottomSpace, screenWidth, screenHeight - bottomSpace);
            }
        }
        short objCount = objectCount;
        Object[][] objList = objects;
        // Pool records with bit 2 set, or without bit 1, are skipped. Positions go from fixed
        // point to pixels and are then halved.
        for (int i = 0; i < objCount; i++) {
            if ((((int[])objList[i][0])[9] & 2) != 0) {
                continue;
            }
            byte type = ((byte[])objList[i][1])[1];
            int sx = ((((int[])objList[i][0])[2] >> 8 << 6) >> 7) - cameraX;
            int sy = ((((int[])objList[i][0])[3] >> 8 << 6) >> 7) - cameraY;
            if (!hasFlag(objList[i], 1)) {
                continue;
            }
            switch (type) {
            case 1:
                if (!hasFlag(objList[i], 8)) {
                    if (objList[i] == GameScreen.startObject) {
                        focusSprite.draw(g, sx, sy);
                    }
                    if (hasFlag(objList[i], 1024)) {
                        if (objList[i] == GameScreen.swingCenter
                            && GameScreen.playerState == 1) {
                            ((LayoutTable) null).setFrame(0);
                            ((LayoutTable) null).draw(g, sx, sy);
                        }
                        break;
                    }
                    if (!hasFlag(objList[i], 64)) {
                        if (hasFlag(objList[i], 8192)) {
                            if (!hasFlag(objList[i], 16384)) {
                                sx += LayoutTable.random(3) - 1;
                                sy += LayoutTable.random(3) - 1;
                            }
                            ((LayoutTable) null).draw(g, sx, sy);
                            break;
                        }
                        if (!hasFlag(objList[i], 32768)) {
                            shadowSprite.draw(g, sx, sy);
                        }
                    }
                }
                break;
            // Tiles the spark sprite over the box. The count divides by 32 because the box is
            // full-scale: a width of 64 gives 2 columns of 16 half-scale pixels.
            case 9:
                {
                    updateCullRect(objList[i]);
                    int cellX = ((cullX << 6) >> 7) - cameraX;
                    int cellY = ((cullY << 6) >> 7) - cameraY;
                    int xs = cullW;
                    int ys = cullH;
                    int tw = xs / 32;
                    int th = ys / 32;
                    if (isVisible(cellX, cellY, (xs << 6) >> 7, (ys << 6) >> 7)) {
                        for (int col = 0; col < tw; col++) {
                            int yPos = ((cullY << 6) >> 7) - cameraY;
                            for (int row = 0; row < th; row++) {
                                if (isVisible(cellX, yPos, 16, 16)) {
                                    sparkSprite.draw(g, cellX + 8, yPos + 8);
                                }
                                yPos += 16;
                            }
                            cellX += 16;
                        }
                    }
                    break;
                }
            // The water frame advances every 128 ticks of totalTime and wraps at the frame count;
            // it is drawn at the centre of the halved box.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                if (!hasFlag(objList[i], 8)) {
                    updateCullRect(objList[i]);
                    int cullLeft = ((cullX << 6) >> 7) - cameraX;
                    int cullTop = ((cullY << 6) >> 7) - cameraY;
                    int cullW2 = (cullW << 6) >> 7;
                    int cullH2 = (cullH << 6) >> 7;
                    if (isVisible(cullLeft, cullTop, cullW2, cullH2)) {
                        waterSprite.setFrame((GameScreen.totalTime >> 7)
                                % waterSprite.getFrameCount());
                        waterSprite.draw(g, cullLeft + (cullW2 >> 1),
                                cullTop + (cullH2 >> 1));
                    }
                }
                break;
            default:
                break;
            }
        }
        if ((GameScreen.levelFlags & 4) == 0) {
            int startX = (GameScreen.startX << 6) >> 7;
            int startY = (GameScreen.startY << 6) >> 7;
            int arrowX = startX - cameraX;
            int arrowY = startY - cameraY;
            // Mode 1 forces a positive pulse, so the one-time vibration also fires there.
            int pulse = GameScreen.stateTime;
            if (GameScreen.gameMode == 1) {
                pulse = 10000;
            }
            boolean followTarget = false;
            int xo = 0;
            int yo = 0;
            if (GameScreen.gameMode == 3 || GameScreen.gameMode == 1) {
                setCameraTarget(startX, startY, screenWidth >> 1, screenHeight >> 1);
                followTarget = true;
                // sceneReady limits the vibration and the 100-tick shake to once until something
                // clears it.
                if (pulse > 0 && !GameScreen.sceneReady) {
                    GameScreen.vibrateIfEnabled(250);
                    shakeTime = 100;
                    GameScreen.sceneReady = true;
                }
            }
            arrowSprite.setFrame(0);
            arrowSprite.draw(g, arrowX, arrowY);
            markerSprite.setFrame(0);
            markerSprite.draw(g, arrowX, arrowY);
            if (addData != 40) {
                int cnt = arrowSprite.getFrameCount();
                for (int i = 1; i < cnt - 1; i++) {
                    if (!followTarget || i < 0) {
                        arrowSprite.setFrame(i);
                        arrowSprite.draw(g, arrowX, arrowY);
                    }
                }
            }
            if (hasFlag(GameScreen.swingCenter, 4096)
                && GameScreen.playerState == 1) {
                // Small bob offsets from sine and cosine of totalTime, used only for the coin.
                xo = (LayoutTable.sin(GameScreen.totalTime >> 1) << 1) >> 12;
                yo = (LayoutTable.cos(GameScreen.totalTime >> 2) << 1) >> 12;
            }
            if ((GameScreen.levelFlags & 1) != 0
                && GameScreen.itemCount > GameScreen.collectedCount) {
                coinSprite.draw(g, arrowX + xo, arrowY + yo);
            }
        }
        // Markers and the sight are drawn over the objects; the static objects and score follow.
        drawMarkers(g, true);
        if (staticObjects != null) {
            for (int i = 0; i < staticObjects.length; i++) {
                byte type = ((byte[])staticObjects[i][1])[1];
                if (!hasFlag(staticObjects[i], 1)) {
                    continue;
                }
                switch (type) {
                case 98:
                case 99:
                    {
                        LayoutTable beam = fireSprite;
                        if (((byte[])staticObjects[i][1])[1] == 98) {
                            beam = null;
                        }
                        if (!hasFlag(staticObjects[i], 8)) {
                            updateCullRect(staticObjects[i]);
                            int cullLeft = ((cullX << 6) >> 7) - cameraX;
                            int cullTop = ((cullY << 6) >> 7) - cameraY;
                            int cullW2 = (cullW << 6) >> 7;
                            int cullH2 = (cullH << 6) >> 7;
                            if (isVisible(cullLeft, cullTop, cullW2, cullH2)) {
                                int centerX = cullLeft + (cullW2 >> 1);
                                int centerY = cullTop + (cullH2 >> 1);
                                int lastFrame = beam.getFrameCount() - 1;
                                for (int f = 0; f < lastFrame + 1; f++) {
                                    boolean jitter = false;
                                    // Young objects, with age slot [7] below 250, jitter every
                                    // frame. Older ones jitter only the frames whose f*11 %
                                    // lastFrame reaches slot [8].
                                    if (((int[])staticObjects[i][0])[7] < 250) {
                                        jitter = true;
                                    }
                                    if (f * 11 % lastFrame >= ((int[])staticObjects[i][0])[8]) {
                                        jitter = true;
                                    }
                                    beam.setFrame(f);
                                    beam.draw(g,
                                        centerX + (jitter ? LayoutTable.nextRandom() % 3 - 1 : 0),
                                        centerY + (jitter ? LayoutTable.nextRandom() % 3 - 1 : 0));
                                }
                            }
                        }
                        break;
                    }
                default:
                    break;
                }
            }
        }
        int mode = GameScreen.gameMode;
        if (mode == 0) {
            LayoutTable nums = scoreDigits;
            nums.setFrame(0);
            int collected = GameScreen.collectedCount;
            int total = GameScreen.itemCount;
            int digitW = nums.getWidth();
            int digitH = nums.getHeight();
            int shakeDigit = 0;
            int shakeOffset = 0;
            // A bounce applies only on a frame where cooldown has run out, and it then blocks the
            // next one for 50 ticks.
            if (hitFlash > 0 && cooldown < 0) {
                cooldown = 50;
                shakeDigit = 4 - hitFlash / 102;
                // The offset is the absolute value of a 4-pixel-amplitude sine, so it is 0 to 4
                // pixels and always downward.
                int wave = (LayoutTable.sin((hitFlash << 10) / 102 >> 1) << 2) >> 12;
                shakeOffset = wave < 0 ? -wave : wave;
            }
            // The collected count starts at x = digitW. The separator, frame 10, goes at the
            // returned x, and the total follows after the separator's advance.
            int scoreX = drawScore(g, nums, collected, digitW, digitH,
                                   shakeDigit == 0 ? shakeOffset : 0,
                                   shakeDigit == 1 ? shakeOffset : 0);
            nums.setFrame(10);
            nums.draw(g, scoreX, digitH + (shakeDigit == 2 ? shakeOffset : 0));
            scoreX += LayoutTable.getAttribute(nums, 3) - 1;
            drawScore(g, nums, total, scoreX, digitH,
                      shakeDigit == 3 ? shakeOffset : 0,
                      shakeDigit == 4 ? shakeOffset : 0);
        }
        switch (mode) {
        case 1:
            {
                // Mode 1 shows a panel of menuX by menuY centred on screen, with hudMenu drawn at
                // the panel's top-left.
                int w = GameScreen.menuX;
                int h = GameScreen.menuY;
                drawPanel(g, screenWidth >> 1, screenHeight >> 1, w, h,
                          16250802);
                GameScreen.hudMenu.draw(g,
                        screenWidth - GameScreen.menuX >> 1,
                        screenHeight - GameScreen.menuY >> 1);
                break;
            }
        default:
            break;
        }
        // Mode 2 replaces the scene with colour 0 and redraws only markers without the sight, then
        // the message lines.
        if (GameScreen.gameMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.getCanvasWidth(),
                       GameScreen.getCanvasHeight());
            drawMarkers(g, false);
            int textY = 0;
            for (int i = 0; i < messageLines.length; ++i) {
                // Lines are bottom-anchored from the screen centre downward, spaced one line
                // height plus 3.
                TextLayout.drawString(GameScreen.sharedState, g,
                        messageLines[i],
                        GameScreen.getCanvasWidth() >> 1,
                        (GameScreen.getCanvasHeight() >> 1) + textY,
                        Graphics.BOTTOM | Graphics.HCENTER);
                textY += TextLayout.getLineHeight(GameScreen.sharedState) + 3;
            }
        }
    }

    /**
     * firstShiftY moves the first digit and secondShiftY the second, both vertically. Always
     * draws two digits, clamped to 99, so 7 shows as 07.
     */
    private static int drawScore(Graphics g,
                                 LayoutTable nums,
                                 int value, int x, int y,
                                 int firstShiftY,
                                 int secondShiftY) {
        // A value of 123 shows as 99.
        if (value > 99) {
            value = 99;
        }
        int drawX = 0;
        if (value > 9) {
            int digit = value / 10;
            value %= 10;
            nums.setFrame(digit);
            nums.draw(g, x, y + firstShiftY);
            if (nums.getFrame(0) != null) {
                // The advance uses attribute 3 minus 1 when frame 0 exists, and the sprite width
                // otherwise.
                drawX += LayoutTable.getAttribute(nums, 3) - 1;
            } else {
                drawX += nums.getWidth();
            }
        } else {
            nums.setFrame(0);
            nums.draw(g, x, y + firstShiftY);
            if (nums.getFrame(0) != null) {
                drawX += LayoutTable.getAttribute(nums, 3) - 1;
            } else {
                drawX += nums.getWidth();
            }
        }
        nums.setFrame(value);
        nums.draw(g, x + drawX, y + secondShiftY);
        if (nums.getFrame(0) != null) {
            drawX += LayoutTable.getAttribute(nums, 3) - 1;
        } else {
            drawX += nums.getWidth();
        }
        // Returns the x just after the second digit, for the caller's next element.
        return x + drawX;
    }

    public static final void clearPath() {
        while (panIndex < pathNodes.length) {
            ++panIndex;
        }
        for (int i = 0; i < pathNodes.length; i++) {
            pathNodes[i] = null;
        }
        // Also stops the pan and zeroes the node count and delay, so the next startPan fills the
        // list from the start.
        GameScreen.needsReload = true;
        panning = false;
        pathLength = 0;
        cameraX = panStartFixedX >> 8;
        cameraY = panStartFixedY >> 8;
        panDelay = 0;
    }

    public static final void startShake() {
        // Sets the shake duration, in the same time units moveCamera subtracts.
        shakeTime = 200;
    }

    public static final void centerCamera(int centerX,
                                          int centerY,
                                          int halfW,
                                          int halfH) {
        // The target is set equal to the camera, so the next moveCamera has no distance to ease.
        cameraX = centerX - halfW;
        cameraY = centerY - halfH;
        cameraFixedX = cameraX << 8;
        cameraFixedY = cameraY << 8;
        targetFixedX = cameraFixedX;
        targetFixedY = cameraFixedY;
    }

    private static void setCameraTarget(int x, int y, int centerX,
                                   int centerY) {
        // Stores the top-left that places (x, y) at (centerX, centerY) on screen.
        targetFixedX = (x - centerX) << 8;
        targetFixedY = (y - centerY) << 8;
    }

    public static final void moveCamera(int gameTime) {
        if (panning) {
            if (pathLength != 0) {
                if (panDelay > 0) {
                    panDelay -= gameTime;
                } else {
                    int fromX, fromY, toX, toY;
                    // A leg starts at the previous node, or at the pan start for the first leg.
                    // Node positions are the record's halved centre minus half the screen.
                    if (panIndex > 0) {
                        Object[] prev = pathNodes[panIndex - 1];
                        fromX = ((((int[])prev[0])[2] >> 8 << 6) >> 7) - (screenWidth >> 1);
                        fromY = ((((int[])prev[0])[3] >> 8 << 6) >> 7) - (screenHeight >> 1);
                    } else {
                        fromX = panStartFixedX >> 8;
                        fromY = panStartFixedY >> 8;
                    }
                    Object[] node = null;
                    if (panIndex < pathNodes.length) {
                        node = pathNodes[panIndex];
                    }
                    // A null entry, or running past the 15 slots, makes the leg head back to the
                    // pan start.
                    if (node == null) {
                        toX = panStartFixedX >> 8;
                        toY = panStartFixedY >> 8;
                    } else {
                        toX = ((((int[])node[0])[2] >> 8 << 6) >> 7) - (screenWidth >> 1);
                        toY = ((((int[])node[0])[3] >> 8 << 6) >> 7) - (screenHeight >> 1);
                    }
                    // Duration is twice the distance, clamped to 350 to 1500. Since it never
                    // exceeds 1500, hold is always 750. A 100-pixel leg gives duration 350 and
                    // ends at 1100.
                    int dist = LayoutTable.distance(fromX - toX, fromY - toY) << 1;
                    int duration = Math.max(Math.min(dist, 1500), 350);
                    int hold = Math.max(duration, 1500) >> 1;
                    int end = duration + hold;
                    panProgress += gameTime;
                    if (panProgress < duration) {
                        // ease is read as a fraction in 1024ths, applied with >> 10. cameraFixed
                        // is untouched while panning.
                        int eased = LayoutTable.ease(Math.min(panProgress, duration), 0, duration);
                        cameraX = fromX + ((toX - fromX) * eased >> 10);
                        cameraY = fromY + ((toY - fromY) * eased >> 10);
                    }
                    if (panProgress > duration && (visitedMask & 1 << panIndex) == 0) {
                        visitedMask |= 1 << panIndex;
                    }
                    // After the hold the pan moves to the next node; finishing the return leg
                    // calls clearPath, which ends the pan.
                    if (panProgress > end) {
                        ++panIndex;
                        panProgress = 0;
                        if (node == null) {
                            clearPath();
                        }
                    }
                }
            }
        } else {
            // Differences in 1/16 pixel. Nothing moves unless at least one axis is a pixel or more
            // away.
            int ndx = targetFixedX - cameraFixedX >> 4;
            int ndy = targetFixedY - cameraFixedY >> 4;
            if (ndx >> 4 != 0 || ndy >> 4 != 0) {
                int dist = LayoutTable.distance(ndx >> 4, ndy >> 4);
                if (dist == 0) {
                    dist = 1;
                }
                // Normalises to a length of about 256. Speed is 2.75 times the distance, capped at
                // 500 and doubled in mode 3. At 100 pixels on x, fx is 68, so a 33-tick frame
                // moves 2244/256, about 8.8 pixels.
                ndx = (ndx << 4) / dist;
                ndy = (ndy << 4) / dist;
                int maxSpeed = 500;
                int easing = 20;
                int speed = Math.min(maxSpeed, dist * 55 / easing);
                if (GameScreen.gameMode == 3) {
                    speed <<= 1;
                }
                int sx = ndx * speed;
                int sy = ndy * speed;
                int fx = sx >> 10;
                int fy = sy >> 10;
                cameraFixedX += fx * gameTime;
                cameraFixedY += fy * gameTime;
                // Overshoot is tested on the dominant axis only, and then both axes snap to the
                // target.
                if (Math.abs(fx) > Math.abs(fy)) {
                    if (fx > 0 && cameraFixedX >= targetFixedX
                        || fx < 0 && cameraFixedX <= targetFixedX) {
                        cameraFixedX = targetFixedX;
                        cameraFixedY = targetFixedY;
                    }
                } else if (fy > 0 && cameraFixedY >= targetFixedY
                           || fy < 0 && cameraFixedY <= targetFixedY) {
                    cameraFixedX = targetFixedX;
                    cameraFixedY = targetFixedY;
                }
            }
            cameraX = cameraFixedX >> 8;
            cameraY = cameraFixedY >> 8;
        }
        // A 16-pixel margin beyond the map is allowed unless level flag 4 is set.
        int mrg = 16;
        if ((GameScreen.levelFlags & 4) != 0) {
            mrg = 0;
        }
        int mw = ((GameScreen.mapPixelWidth << 6) >> 7) + mrg + mrg;
        // A map narrower than the screen is centred. A screen of 240 with a halved map width of
        // 180 and a margin of 16 gives mw 212 and cameraX -30, which puts the map at 30 to 210.
        if (mw < screenWidth) {
            cameraX = -(screenWidth - mw >> 1) - mrg;
        } else {
            if (cameraX < -mrg) {
                cameraX = -mrg;
            }
            if (cameraX > ((GameScreen.mapPixelWidth << 6) >> 7) + mrg - screenWidth) {
                cameraX = ((GameScreen.mapPixelWidth << 6) >> 7) + mrg - screenWidth;
            }
        }
        int mh = ((GameScreen.mapPixelHeight << 6) >> 7) + mrg + mrg;
        if (mh < screenHeight) {
            cameraY = -(screenHeight - mh >> 1) - mrg;
        } else {
            if (cameraY < -mrg) {
                cameraY = -mrg;
            }
            if (cameraY > ((GameScreen.mapPixelHeight << 6) >> 7) + mrg - screenHeight) {
                cameraY = ((GameScreen.mapPixelHeight << 6) >> 7) + mrg - screenHeight;
            }
        }
        // Shake is applied after clamping, so it can push the view up to a pixel past the limits.
        if (shakeTime > 0) {
            shakeTime -= gameTime;
            cameraX += LayoutTable.random(3) - 1;
            cameraY += LayoutTable.random(3) - 1;
        }
    }

    private static boolean isVisible(int x, int y, int w,
                                     int h) {
        return LayoutTable.intersects(x, y, w, h, 0, 0,
                                      screenWidth,
                                      screenHeight);
    }

    public static final void drawHud(Graphics g, int loadingProgress,
                                     boolean isLoading) {
        // isLoading gives a single flat fill; otherwise a gradient fills the top half and its end
        // colour the rest.
        int w = GameScreen.getCanvasWidth();
        int h = GameScreen.getCanvasHeight();
        if (isLoading) {
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
        } else {
            int c1 = 16768307;
            int c2 = 16750899;
            int sh = h >> 1;
            int step = 5;
            fillGradient(g, 0, 0, screenWidth, sh, c1, c2, step);
            g.setColor(c2);
            g.fillRect(0, sh, w, h - sh);
        }
        int sw = w >> 1;
        // The bar is half the width, centred, at least 8 pixels tall. With w 240 and progress 50,
        // the inner fill is 116 * 50 / 100 = 58 pixels.
        int sh1 = Math.max(h >> 6, 8);
        int sx = w - sw >> 1;
        int sy = h - sh1 >> 1;
        int rectWidth = sw - 4;
        int width = rectWidth * loadingProgress / 100;
        g.setColor(0);
        g.drawRect(sx, sy, sw - 1, sh1 - 1);
        g.setColor(0);
        g.fillRect(sx + 2, sy + 2, width, sh1 - 4);
    }

    private static void drawMarkers(Graphics g,
                                    boolean drawSight) {
        int x0 = ((GameScreen.lastPlayerX >> 8) << 6) >> 7;
        int y0 = ((GameScreen.lastPlayerY >> 8) << 6) >> 7;
        // Outside mode 0, moveT is 0 and the drawing stays at the last position. In mode 0 it
        // moves toward the current one by moveTicks/33 of the step.
        int moveT = GameScreen.moveTicks;
        if (GameScreen.gameMode != 0) {
            moveT = 0;
        }
        int mdx = GameScreen.playerX - GameScreen.lastPlayerX;
        int mdy = GameScreen.playerY - GameScreen.lastPlayerY;
        mdx = mdx * moveT / 33 >> 8;
        mdy = mdy * moveT / 33 >> 8;
        // When playerState is 1, renderScene has already drawn weapon 0 under the objects, so it
        // is repeated here only in mode 2.
        if (GameScreen.playerState != 1 || GameScreen.gameMode == 2) {
            drawWeapon(g, 0);
        }
        drawWeapon(g, 1);
        drawWeapon(g, 2);
        drawWeapon(g, 3);
        drawWeapon(g, 4);
        x0 += (mdx << 6) >> 7;
        y0 += (mdy << 6) >> 7;
        x0 -= cameraX;
        y0 -= cameraY;
        hudSprite.setAnimation(0, 0, false);
        hudSprite.setFrame(0);
        hudSprite.draw(g, x0, y0);
        int offset1 = LayoutTable.getAttribute(hudSprite, 1);
        int offset2 = LayoutTable.getAttribute(hudSprite, 2);
        if (GameScreen.playerState != 2
            && GameScreen.playerState != 3
            && GameScreen.playerState != 4) {
            // The attachment offset grows with speed up to double at 64000, and is rotated by the
            // heading below.
            int speed = Math.min(LayoutTable.distance(GameScreen.velX,
                                                      GameScreen.velY),
                                 64000) | 1;
            int ox = offset1 + offset1 * speed / 64000;
            int oy = offset2 + offset2 * speed / 64000;
            int angle = GameScreen.heading + 65536 >> 8;
            // rotate the attachment offset by the heading
            hudX = (LayoutTable.cos(angle) * ox >> 12) - (LayoutTable.sin(angle) * oy >> 12);
            hudY = (LayoutTable.sin(angle) * ox >> 12) + (LayoutTable.cos(angle) * oy >> 12);
        } else {
            // States 2 to 4 use the unrotated offset.
            hudX = offset1;
            hudY = offset2;
        }
        hudX += x0;
        hudY += y0;
        hudSprite.setAnimation(1, 0, false);
        if (GameScreen.playerState != 2 && GameScreen.playerState != 3) {
            hudSprite.setFrame(0);
            hudSprite.draw(g, hudX, hudY);
        } else {
            hudSprite.setAnimation(1, 0, false);
            if (GameScreen.playerState == 3) {
                int yo = LayoutTable.sin(GameScreen.totalTime >> 1);
                hudY += (yo << 1) >> 12;
            }
            hudSprite.setFrame(0);
            hudSprite.draw(g, hudX, hudY);
        }
        if (drawSight) {
            int r = 17;
            // The sight radius is 17, with a wobble whose amplitude drops from 10 to 0 over the
            // first 512 state ticks; at 256 ticks the amplitude is 5.
            if (GameScreen.stateTicks < 512) {
                int a = 10 - 10 * GameScreen.stateTicks / 512;
                r = 17 + (LayoutTable.sin((GameScreen.stateTicks << 10) / 512) * a >> 12);
            }
            if ((GameScreen.gameMode == 0 || GameScreen.gameMode == 6)
                && (GameScreen.canJump
                    || GameScreen.playerState == 1
                    || GameScreen.playerState == 2)) {
                LayoutTable sight = playerShadowSprite;
                int t = GameScreen.heading;
                // In state 0 without flag 4, the sight points along the velocity, or toward
                // aimTarget when one is set, instead of the heading.
                if ((GameScreen.levelFlags & 4) == 0
                    && GameScreen.playerState == 0) {
                    int gx = GameScreen.velX;
                    int gy = GameScreen.velY;
                    if (GameScreen.aimTarget != null) {
                        gx = ((int[]) GameScreen.aimTarget[0])[2] - GameScreen.playerX;
                        gy = ((int[]) GameScreen.aimTarget[0])[3] - GameScreen.playerY;
                    }
                    t = LayoutTable.atan2(gy, gx) << 2;
                }
                int px = x0 + (LayoutTable.cos(t >> 8) * r >> 12);
                int py = y0 + (LayoutTable.sin(t >> 8) * r >> 12);
                // Clamped to stay 10 pixels inside each screen edge.
                px = Math.max(px, 10);
                py = Math.max(py, 10);
                px = Math.min(px, screenWidth - 10);
                py = Math.min(py, screenHeight - 10);
                if (GameScreen.playerState != 3 && !panning) {
                    if (!GameScreen.isDrawing) {
                        // The rotation is global to LayoutTable, so it is reset to 0 straight
                        // after the draw.
                        LayoutTable.setRotation(t >> 10 << 8);
                        sight.draw(g, px, py);
                        LayoutTable.setRotation(0);
                    }
                }
            }
        }
    }

    private static void drawWeapon(Graphics g,
                                   int weaponIndex) {
        int moveT = GameScreen.moveTicks;
        if (GameScreen.gameMode != 0) {
            moveT = 0;
        }
        int mdx = GameScreen.playerX - GameScreen.lastPlayerX;
        int mdy = GameScreen.playerY - GameScreen.lastPlayerY;
        // No >> 8 here, unlike drawMarkers, because ropeSegments and the player position are used
        // in the same fixed-point units.
        mdx = mdx * moveT / 33;
        mdy = mdy * moveT / 33;
        // Six ints per weapon: [0]/[1] are the start point and [4]/[5] the end point, relative to
        // GameScreen.playerX/Y.
        int offset = weaponIndex * 6;
        int segX = (GameScreen.ropeSegments[offset] << 6) >> 7;
        int segY = (GameScreen.ropeSegments[offset + 1] << 6) >> 7;
        // The halved points are made camera-relative while still in 1/256 pixel, and are shifted
        // down only for drawing.
        int dx = segX - (cameraX << 8);
        int dy = segY - (cameraY << 8);
        int endX = ((GameScreen.playerX + mdx + GameScreen.ropeSegments[offset + 4] << 6) >> 7)
                   - (cameraX << 8);
        int endY = ((GameScreen.playerY + mdy + GameScreen.ropeSegments[offset + 5] << 6) >> 7)
                   - (cameraY << 8);
        int vx = dx - endX >> 8;
        int vy = dy - endY >> 8;
        // Weapon 0 is drawn a fixed 11 pixels (2816/256) from its start point. vx 30 and vy 40
        // give t 50, so the end moves back 6.6 by 8.8 pixels.
        if (weaponIndex == 0) {
            int t = LayoutTable.distance(vx, vy);
            if (t == 0) {
                t = 1;
            }
            endX = dx - vx * 2816 / t;
            endY = dy - vy * 2816 / t;
        }
        int angle = LayoutTable.atan2(vy, vx) >> 8;
        hudSprite.setAnimation(weaponFrames[weaponIndex] & 65535, 0, false);
        // The frame index is angle times the animation's frame count, divided by 256.
        int sprN = angle * hudSprite.getFrameCount() >> 8;
        hudSprite.setFrame(sprN);
        hudSprite.draw(g, endX >> 8, endY >> 8);
        if (weaponIndex >= 1 && 5 <= weaponIndex) {
            ((LayoutTable) null).draw(g, dx >> 8, dy >> 8);
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int borderColor) {
        // Fills and then outlines the same rectangle, centred on (x, y).
        g.setColor(borderColor);
        g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
        g.setColor(0);
        g.drawRect(x - (w >> 1), y - (h >> 1), w, h);
    }

    public static final void drawMenuBackground(Graphics g, int menuId, int menuTitleHeight) {
        if (menuId != 7 && menuId != 8 && menuId != 26 && menuId != 27
            && menuId != 32 && menuId != 31 && menuId != 33 && menuId != 23
            && menuId != 30) {
            // This branch draws the band unless menuId is one of the listed exceptions. The
            // fall-through branch below, used for 10, 11, 17 and, when effects are off, 1, 2, 5,
            // 14, 15 and 16, always draws the band.
            if (menuId != 10 && menuId != 11 && menuId != 17
                && (GameScreen.effectsEnabled
                    || menuId != 2 && menuId != 5 && menuId != 14
                       && menuId != 1 && menuId != 16 && menuId != 15)) {
                int c = palette[3];
                int h = screenHeight >> 1;
                fillGradient(g, 0, 0, screenWidth, h, 10674683, c, 5);
                g.setColor(c);
                g.fillRect(0, h, screenWidth, screenHeight - h);
                if (menuId != 0 && menuId != 65537 && menuId != 23
                    && menuId != 25 && menuId != 28) {
                    // Centred on y 0, so only menuTitleHeight pixels of the band show. The extra 60
                    // pixels of width push its ends off screen.
                    drawPanel(g, screenWidth >> 1, 0,
                              screenWidth + 30 + 30, menuTitleHeight << 1, 14481335);
                }
                return;
            }
            int c = palette[3];
            int h = screenHeight >> 1;
            fillGradient(g, 0, 0, screenWidth, h, 10674683, c, 5);
            g.setColor(c);
            g.fillRect(0, h, screenWidth, screenHeight - h);
            drawPanel(g, screenWidth >> 1, 0,
                      screenWidth + 30 + 30, menuTitleHeight << 1, 14481335);
            return;
        }
        // The listed menus get a plain full-screen fill with no gradient or title band.
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void fillGradient(Graphics g, int x,
                                     int y, int width,
                                     int height,
                                     int color1,
                                     int color2,
                                     int grain) {
        // Equal colours take a single fill. Otherwise bands of grain rows are filled, each
        // coloured at yPos/(height-1) of the way. Height 11 with grain 5 gives bands at 0, 5 and
        // 10, the last shortened to 1 row.
        if (color1 != color2) {
            int r1 = (color1 >> 16) & 0xff;
            int g1 = (color1 >> 8) & 0xff;
            int b1 = color1 & 0xff;
            int rD = ((color2 >> 16) & 0xff) - r1;
            int gD = ((color2 >> 8) & 0xff) - g1;
            int bD = (color2 & 0xff) - b1;
            for (int yPos = 0; yPos < height; yPos += grain) {
                if (yPos + grain > height) {
                    grain = height - yPos;
                }
                g.setColor(r1 + yPos * rD / (height - 1),
                           g1 + yPos * gD / (height - 1),
                           b1 + yPos * bD / (height - 1));
                g.fillRect(0, yPos, width, grain);
            }
        } else {
            g.setColor(color1);
            g.fillRect(0, 0, width, height);
        }
    }

    public static final void restart() {
        // Rebuilds the whole pool, so records held elsewhere stop belonging to it.
        clearObjects();
    }

    public static final void clearObjects() {
        // Allocates 150 new zeroed records; spawnObject fails until this has run at least once.
        nextId = 1;
        objectCount = enemyCount = 0;
        for (short i = 0; i < 150; i++) {
            Object[] p = new Object[2];
            p[0] = new int[10];
            p[1] = new byte[2];
            resetCell(p);
            objects[i] = p;
        }
    }

    public static final void updateObjects(int gameTime) {
        boolean shrinkList = false;
        for (short i = 0; i < objectCount; ++i) {
            if ((((int[])objects[i][0])[9] & 1) == 0) {
                shrinkList = true;
                continue;
            }
            // Age slot [7] grows by 33 per call for every active record, whatever gameTime is. For
            // types 100 to 104, reaching a non-zero threshold in slot [8] clears bit 8, and bit
            // 2048 clears both flags after 867.
            Object[] p = objects[i];
            switch (((byte[])p[1])[1]) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                if (((int[])p[0])[8] != 0
                    && ((int[])p[0])[7] >= ((int[])p[0])[8]) {
                    setFlag(p, 8, false);
                    ((int[])p[0])[8] = 0;
                }
                if (hasFlag(p, 2048) && ((int[])p[0])[7] >= 867) {
                    setFlag(p, 2048, false);
                    setFlag(p, 8, false);
                }
                break;
            default:
                break;
            }
            ((int[])p[0])[7] += 33;
        }
        if (shrinkList) {
            // move inactive objects behind the active ones
            for (int i = 0; i < objectCount; ++i) {
                if ((((int[])objects[i][0])[9] & 1) == 0) {
                    --objectCount;
                    Object[] p = objects[i];
                    objects[i] = objects[objectCount];
                    objects[objectCount] = p;
                    --i;
                }
            }
        }
    }

    public static final Object[] spawnObject(byte type, int x, int y) {
        // Returns null when all 150 records are active.
        if (objectCount >= 150) {
            return null;
        }
        if (type == 1) {
            ++enemyCount;
        }
        Object[] obj = objects[objectCount++];
        // The record at objectCount is reused and given defaults: a fresh id, a position shifted
        // left 8, age 0, radius 5, shape 0 and no threshold. Flag 1 then marks it active.
        resetCell(obj);
        ((int[])obj[0])[1] = nextId++;
        ((int[])obj[0])[9] = 0;
        ((byte[])obj[1])[1] = type;
        ((int[])obj[0])[2] = x << 8;
        ((int[])obj[0])[3] = y << 8;
        ((int[])obj[0])[7] = 0;
        ((int[])obj[0])[4] = 5;
        ((int[])obj[0])[0] = 256;
        ((byte[])obj[1])[0] = 0;
        ((int[])obj[0])[8] = 0;
        setFlag(obj, 1, true);
        return objects[objectCount - 1];
    }

    public static final void collideObjects(int x, int y,
                                            int dx,
                                            int dy) {
        // The probe is a 24 by 24 box at (x, y) in pixels; dx and dy are not read. Records with
        // bit 8 are skipped.
        for (int i = 0; i < objectCount; i++) {
            Object[] obj = objects[i];
            if (hasFlag(obj, 8)) {
                continue;
            }
            updateCullRect(obj);
            switch (((byte[])obj[1])[0]) {
            case 0:
                if (LayoutTable.intersects(x, y, 24, 24, cullX, cullY, cullW, cullH)) {
                    GameScreen.updateActor(obj);
                    break;
                }
                // Once the box no longer overlaps, the grab id is released if it matches this
                // record.
                if (GameScreen.lastGrabbedId == ((int[])obj[0])[1]) {
                    GameScreen.lastGrabbedId = -1;
                }
                break;
            case 1:
                // Circles need the box overlap and a centre distance under radius + 12, measured
                // from the box centre (x + 12, y + 12).
                if (LayoutTable.intersects(x, y, 24, 24, cullX, cullY, cullW, cullH)) {
                    if (LayoutTable.distance((((int[])obj[0])[2] >> 8) - (x + 12),
                                             (((int[])obj[0])[3] >> 8) - (y + 12))
                        < ((int[])obj[0])[4] + 12) {
                        GameScreen.updateActor(obj);
                    }
                    break;
                }
                if (GameScreen.lastGrabbedId == ((int[])obj[0])[1]) {
                    GameScreen.lastGrabbedId = -1;
                }
                break;
            case 3:
            case 4:
                if (LayoutTable.intersects(x, y, 24, 24, cullX, cullY, cullW, cullH)) {
                    if (LayoutTable.distance((((int[])obj[0])[2] >> 8) - (x + 12),
                                             (((int[])obj[0])[3] >> 8) - (y + 12))
                        < ((int[])obj[0])[4] + 12) {
                        GameScreen.updateActor(obj);
                    }
                    break;
                }
                // A side shape outside its box still triggers when the probe overlaps the middle
                // half of its height and lies left of the box (shape 3) or right of it (shape 4).
                // With cullY 100 and cullH 40, that means y below 130 and y + 24 above 110.
                if (y < cullY + cullH * 3 / 4 && y + 24 > cullY + cullH / 4) {
                    if (((byte[])obj[1])[0] == 3) {
                        if (x < cullX) {
                            GameScreen.updateActor(obj);
                        }
                        break;
                    }
                    if (((byte[])obj[1])[0] == 4 && x > cullX + cullW) {
                        GameScreen.updateActor(obj);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    public static Object[] findNearestObject(int x, int y,
                                             int dirFixedX, int dirFixedY,
                                             int d) {
        int dirX = dirFixedX >> 8;
        int dirY = dirFixedY >> 8;
        int nearestDist = Integer.MAX_VALUE;
        Object[] nearest = null;
        // Only types 1, 12 and 13 count, within 175 pixels. Squared distances are compared, and
        // the strict < keeps the first of equal candidates.
        for (int j = 0; j < objectCount; j++) {
            Object[] obj = objects[j];
            byte type = ((byte[])obj[1])[1];
            if ((type == 1 || type == 13 || type == 12) && !hasFlag(obj, 8)) {
                // x, y, dirFixedX and dirFixedY are fixed point. dx points from the object to x, so
                // a negative dot product means the object lies ahead along (dirFixedX, dirFixedY).
                int dx = x - ((int[])obj[0])[2] >> 8;
                int dy = y - ((int[])obj[0])[3] >> 8;
                int dist2;
                // only objects in front of the given direction within range
                if (dx * dirX + dy * dirY < 0
                    && (dist2 = dx * dx + dy * dy) < 175 * 175
                    && dist2 < nearestDist) {
                    nearest = obj;
                    nearestDist = dist2;
                }
            }
        }
        return nearest;
    }

    public static Object[] findNearestTarget(int x,
                                             int y,
                                             Object[] ignore) {
        // Candidates must lie above GameScreen.getProgressY() in pixels. Distance is measured in
        // fixed-point units, which keeps the order the same as in pixels.
        int screenY = GameScreen.getProgressY();
        int nearestDist = Integer.MAX_VALUE;
        Object[] nearest = null;
        for (int j = 0; j < objectCount; j++) {
            Object[] obj = objects[j];
            int dist;
            if (obj != ignore
                && (((byte[])obj[1])[1] == 1 || ((byte[])obj[1])[1] == 12)
                && !hasFlag(obj, 8)
                && ((int[])obj[0])[3] >> 8 < screenY
                && (dist = LayoutTable.distance(x - ((int[])obj[0])[2],
                                             y - ((int[])obj[0])[3])) < nearestDist) {
                nearest = obj;
                nearestDist = dist;
            }
        }
        return nearest;
    }

    public static final boolean clearDamage() {
        for (int i = 0; i < objectCount; i++) {
            Object[] p = objects[i];
            // Bit 256 is cleared on every type-12 record. The result is always true.
            if (((byte[])p[1])[1] == 12) {
                setFlag(p, 256, false);
            }
        }
        return true;
    }

    public static final void startPan(int a) {
        // The pan starts from the current eased position, after a 500-tick delay.
        GameScreen.needsReload = true;
        panning = true;
        panIndex = 0;
        visitedMask = 0;
        panProgress = 0;
        panStartFixedX = cameraFixedX;
        panStartFixedY = cameraFixedY;
        panDelay = 500;
        for (int i = 0; i < objectCount; i++) {
            Object[] p = objects[i];
            // With a equal to 0, the first active records fill the remaining node slots in pool
            // order. pathLength is not reset here, so clearPath must run before a fresh list is
            // built.
            if (0 == a && pathLength < pathNodes.length) {
                pathNodes[pathLength] = p;
                ++pathLength;
            }
        }
    }

    public static final void arrangeObjects(int objN, int x, int y) {
        Object[] enemyA = findNearestTarget(x, y, null);
        Object[] enemyB = findNearestTarget(x, y, enemyA);
        int collected = 0;
        int r_off = (LayoutTable.random(8) << 10) / 8;
        int n = 0;
        // Nothing moves unless two distinct targets exist, and collectedCount then drops by 0.
        if (enemyA != null && enemyB != null) {
            Object[] enemy = enemyA;
            for (int i = 0; i < objectCount; ++i) {
                Object[] p = objects[i];
                byte type = ((byte[])p[1])[1];
                // Candidates are hidden (bit 8) types 100 to 104 that are not already placed (no
                // bit 2048).
                if (hasFlag(p, 8) && !hasFlag(p, 2048)
                    && (type == 104 || type == 100 || type == 102
                        || type == 103 || type == 101)) {
                    int slot = n % 3;
                    int divisor;
                    // The first three go around enemyA at thirds of a turn; later ones go around
                    // enemyB, spread by objN - 3. r_off rotates the whole layout by a random
                    // multiple of 128.
                    if (n > 2) {
                        enemy = enemyB;
                        divisor = objN - 3;
                        if (divisor == 0) {
                            divisor = 1;
                        }
                    } else {
                        divisor = 3;
                    }
                    // spread the objects around the chosen target
                    int angle = (slot << 10) / divisor + r_off;
                    // Sine products are taken as 4096 = 1 elsewhere in this file, so >> 4 gives a
                    // fixed-point offset of up to 30 pixels. Half the size is subtracted to centre
                    // the record on that point.
                    int ox = LayoutTable.sin(angle) * 30 >> 4;
                    int oy = LayoutTable.cos(angle) * 30 >> 4;
                    ((int[])p[0])[2] = ((int[])enemy[0])[2] + ox
                                       - (((int[])p[0])[5] >> 1 << 8);
                    ((int[])p[0])[3] = ((int[])enemy[0])[3] + oy
                                       - (((int[])p[0])[6] >> 1 << 8);
                    // Bit 2048 and age 0 let updateObjects clear both bit 2048 and bit 8 after 867
                    // ticks.
                    setFlag(p, 2048, true);
                    ((int[])p[0])[7] = 0;
                    ++n;
                    ++collected;
                    if (n >= objN) {
                        break;
                    }
                }
            }
        }
        // collectedCount drops by the number of records placed.
        GameScreen.collectedCount -= collected;
    }

    public static final int findGroundY(int x, int y,
                                        int vx, int vy) {
        // Below the map, the depth past the bottom is returned before any object is checked. vx
        // and vy are not read.
        if (y + 10 > GameScreen.mapPixelHeight) {
            return y + 10 - GameScreen.mapPixelHeight;
        }
        for (int i = 0; i < objectCount; i++) {
            Object[] p = objects[i];
            if (hasFlag(p, 8)) {
                continue;
            }
            // Only visible shape-0 records of type 3 act as ground, probed with a 44 by 10 box.
            // The result is the depth of the box bottom below their top, or -1 when nothing is
            // hit.
            switch (((byte[])p[1])[0]) {
            case 0:
                if (((byte[])p[1])[1] == 3) {
                    updateCullRect(p);
                    if (LayoutTable.intersects(x, y, 44, 10, cullX,
                                               cullY, cullW, cullH)) {
                        return y + 10 - cullY;
                    }
                }
                break;
            default:
                break;
            }
        }
        return -1;
    }
}
