/**
 * Holds one positioned element whose x and y are fixed-point values with 8 fractional bits, plus a
 * bit set of flags. updateBounds turns the element into a whole-pixel rectangle and writes it to
 * the shared static bounds fields. getX and getY add a menu-dependent pixel offset when flag 64 is
 * set.
 */
public final class Anchor {

    public static int counter;
    public byte state;
    public int flags;
    /**
     * Shared output of updateBounds: every call on any anchor overwrites these, so read them
     * before the next call.
     */
    public static int boundsX;
    public static int boundsY;
    public static int boundsWidth;
    public static int boundsHeight;
    public int padding;
    public int offsetX;
    public int x;
    public int y;
    public int width;
    public int originX;
    public int pivotY;
    public int pivotX;
    public int halfSize;
    public byte anchorType;
    public int height;
    public byte alignment;
    public int marginX;
    public int marginY;
    public int marginZ;
    public byte mode;

    public Anchor() {
        reset();
    }

    public final void reset() {
        flags = 0;
        setFlag(1, false);
        x = 0;
        y = 0;
    }

    public final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }
    
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Types 1, 3 and 4 give a square centered on the point: x 2560 and halfSize 4 give boundsX 10
     * - 4 = 6 and width 8.
     */
    public final void updateBounds() {
        if (anchorType == 1 || anchorType == 3 || anchorType == 4) {
            boundsX = (x >> 8) - halfSize;
            boundsY = (y >> 8) - halfSize;
            boundsWidth = halfSize << 1;
            boundsHeight = halfSize << 1;
            return;
        }
        
        // Type 2 treats width and height as a second fixed-point corner and orders the two
        // corners, so the box comes out the same whichever way round they lie.
        if (anchorType == 2) {
            int startX = x >> 8;
            int startY = y >> 8;
            int endX = width >> 8;
            int endY = height >> 8;
            boundsX = Math.min(startX, endX);
            boundsY = Math.min(startY, endY);
            boundsWidth = Math.max(startX, endX) - boundsX;
            boundsHeight = Math.max(startY, endY) - boundsY;
            return;
        }

        // Other types use width and height as pixel sizes as they stand, without the shift.
        boundsX = x >> 8;
        boundsY = y >> 8;
        boundsWidth = width;
        boundsHeight = height;
    }

    public final int getX() {
        if (hasFlag(64)) {
            Menu menu = Painter.defaultMenu;
            if (Settings.config.hasFlag(512)) {
                menu = Painter.alternateMenu;
            }
            int alignMode = hasFlag(256) ? 1 : 0;
            return this.x + (Measure.offset(menu, alignMode, 1) << 8);
        }
        return this.x;
    }

    public final int getY() {
        if (hasFlag(64)) {
            Menu menu = Painter.defaultMenu;
            if (Settings.config.hasFlag(512)) {
                menu = Painter.alternateMenu;
            }
            int alignMode = hasFlag(256) ? 1 : 0;
            return this.y + (Measure.offset(menu, alignMode, 2) << 8);
        }
        return this.y;
    }

    public final void toggleFlag() {
        setFlag(8, !hasFlag(8));
    }
}
