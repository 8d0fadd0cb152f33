import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One frame of an Animation: its collision boxes and the items drawn for it. The code is
 * TileMap's initCellData, readFrames and the item loop of drawLayer, moved here.
 */
public final class AnimationFrame {
    /**
     * The frame's collision boxes, in file order.
     */
    private CollisionBox[] mCollisionBoxes;

    /**
     * One int[] per item: {1, x, y, image resource id, flags} for an image, {type, colour, x, y,
     * width, height} for any other type (a filled rectangle).
     */
    private int[][] mRenderables;

    /**
     * Animation passes false for owning frames because loadFrameData allocates both arrays itself;
     * true builds the empty frame, which draws nothing.
     */
    public AnimationFrame(boolean allocate) {
        if (allocate) {
            mCollisionBoxes = new CollisionBox[0];
            mRenderables = new int[0][];
        }
    }

    /**
     * keepRefCounters is not used: images are counted per animation by
     * DavinciUtilities.modRefCounters.
     */
    public int loadFrameData(byte[] bytes,
                             int pos,
                             boolean isCoordinatesSmall,
                             boolean keepRefCounters) {
        // The two bytes at pos are skipped without being read.
        int ref = pos + 2;
        // Small coordinates take one byte each; large ones take two big-endian bytes.
        int size = isCoordinatesSmall ? 1 : 2;
        // Each box record is an id byte, then x, y, width and height.
        int boxCount = bytes[ref++] & 255;
        mCollisionBoxes = new CollisionBox[boxCount];
        for (int i = 0; i < boxCount; i++) {
            int id = bytes[ref++] & 255;
            int x = readCoordinate(bytes, ref, isCoordinatesSmall, true);
            ref += size;
            int y = readCoordinate(bytes, ref, isCoordinatesSmall, true);
            ref += size;
            int w = readCoordinate(bytes, ref, isCoordinatesSmall, false);
            ref += size;
            int h = readCoordinate(bytes, ref, isCoordinatesSmall, false);
            ref += size;
            mCollisionBoxes[i] = new CollisionBox(id, x, y, w, h);
        }
        // With small coordinates a type 1 item takes 9 bytes after its type byte: 2 position + 1
        // packed + 4 image id + 1 palette. Any other item takes 7: 3 colour + 4 rectangle. Large
        // coordinates add one byte per position and size.
        int itemCount = bytes[ref++] & 255;
        mRenderables = new int[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            byte type = bytes[ref++];
            int[] item;
            if (type == 1) {
                item = new int[5];
                item[1] = readCoordinate(bytes, ref, isCoordinatesSmall, true);
                ref += size;
                item[2] = readCoordinate(bytes, ref, isCoordinatesSmall, true);
                ref += size;
                // Bits 0 and 1 of the packed byte are the mirror flags doDraw reads.
                int flags = bytes[ref++] & 255;
                int imageId = ((bytes[ref++]) << 24) |
                              ((bytes[ref++] & 255) << 16) |
                              ((bytes[ref++] & 255) << 8) |
                               (bytes[ref++] & 255);
                // The palette byte is not used.
                ref++;
                item[3] = imageId;
                item[4] = flags;
            } else {
                // Only RGB is stored in the data; alpha is forced to 255.
                int color = (255 << 24) |
                            ((bytes[ref++] & 255) << 16) |
                            ((bytes[ref++] & 255) << 8) |
                            (bytes[ref++] & 255);
                item = new int[6];
                item[2] = readCoordinate(bytes, ref, isCoordinatesSmall, true);
                ref += size;
                item[3] = readCoordinate(bytes, ref, isCoordinatesSmall, true);
                ref += size;
                item[4] = readCoordinate(bytes, ref, isCoordinatesSmall, false);
                ref += size;
                item[5] = readCoordinate(bytes, ref, isCoordinatesSmall, false);
                ref += size;
                item[1] = color;
            }
            item[0] = type;
            mRenderables[i] = item;
        }
        // Returns the position after this block so the caller can chain the reads.
        return ref;
    }

    /**
     * Positions are signed, sizes unsigned: one byte when small, two big-endian bytes otherwise.
     */
    private static int readCoordinate(byte[] bytes, int pos,
                                      boolean isCoordinatesSmall, boolean isSigned) {
        int value = bytes[pos];
        if (!isCoordinatesSmall) {
            value = (value << 8) | (bytes[pos + 1] & 255);
        }
        return isSigned ? value : value & (isCoordinatesSmall ? 0xFF : 0xFFFF);
    }

    /**
     * (drawOffsetX, drawY) is the frame's top-left on screen. time is not used: there are no
     * nested animation items.
     */
    public void doDraw(Graphics g, int drawOffsetX, int drawY, int time) {
        // Type 1 items draw an image at [1],[2] using image [3] and flags [4]. Every other item
        // fills the rectangle [2],[3],[4],[5] in colour [1].
        int cmdCount = mRenderables.length;
        for (int k = 0; k < cmdCount; ++k) {
            int[] cmd = mRenderables[k];
            if (cmd[0] == 1) {
                int x = cmd[1] + drawOffsetX;
                int y = cmd[2] + drawY;
                int imageId = cmd[3];
                int flags = cmd[4];
                Image img = DavinciUtilities.getImage(imageId);
                if (flags == 0) {
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Bit 0 alone gives Sprite.TRANS_MIRROR (2) and bit 1 alone gives
                // TRANS_MIRROR_ROT180 (1), a vertical flip. Both bits give 3, TRANS_ROT180, which
                // is the same as flipping both ways.
                int transform = Sprite.TRANS_NONE;
                if ((flags & 1) != 0) {
                    transform = Sprite.TRANS_MIRROR;
                }
                if ((flags & 2) != 0) {
                    transform |= Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(
                    img, 0, 0, img.getWidth(), img.getHeight(),
                    transform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(cmd[1]);
                g.fillRect(cmd[2] + drawOffsetX, cmd[3] + drawY, cmd[4], cmd[5]);
            }
        }
    }

    public int[][] getRenderables() {
        return mRenderables;
    }

    public CollisionBox[] getCollisionBoxes() {
        return mCollisionBoxes;
    }

    /**
     * Nothing of the frame's own is released: Animation.freeResources calls
     * DavinciUtilities.modRefCounters after this, and that still reads the frame's image items.
     * So it is safe to call twice, as it is for shared frames.
     */
    public void freeResources() {
    }
}
