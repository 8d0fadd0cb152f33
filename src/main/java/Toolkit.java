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
 * The canvas and toolkit the program calls: soft keys, buffered key input, resource files, texts,
 * properties, record stores, images and the soft-key drawing.
 */
public final class Toolkit extends GameCanvas {
    private static DChocMIDlet app;
    private static boolean ignoreShowNotify;
    private static int leftItemId;
    private static String leftLabel;
    private static Image leftIcon;
    private static int leftPriority;
    private static int rightItemId;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    private static Hashtable resourceTable;
    private static Font font;
    private static Toolkit instance;
    private static int[] keyHistory;
    private static int keyHistoryCount;
    private static int[] keyPressBuffer;
    private static int keyPressCount;
    private static int[] keyReleaseBuffer;
    private static int keyReleaseCount;
    private static int[] keyRepeatBuffer;
    private static int keyRepeatCount;
    private static boolean keyPressPending;
    private static boolean keyReleasePending;
    private static boolean keyRepeatPending;
    private static int softKeyAreaHeight;
    private static Graphics offscreenGraphics;
    private static String loadedResourceName;
    private static byte[] resourceData;
    private static int languageIndex;
    private static String[] languageCodes;
    private static String[][] languageInfo;
    private static String[] appProperties;
    private static char[] charTable;
    private static boolean saveLocked;

    static {
        keyPressPending = false;
        keyReleasePending = false;
        keyRepeatPending = false;
    }

    /**
     * Input counts start at -1 for empty, and each buffer holds five entries.
     */
    public Toolkit() {
        super(false);
        setFullScreenMode(true);
        keyHistory = new int[5];
        keyPressBuffer = new int[5];
        keyReleaseBuffer = new int[5];
        keyRepeatBuffer = new int[5];
        keyHistoryCount = -1;
        keyPressCount = -1;
        keyReleaseCount = -1;
        keyRepeatCount = -1;
    }

    public static void showGameCanvas(boolean clearScreen) {
        // Makes showNotify skip the show this call causes.
        ignoreShowNotify = true;
        Display.getDisplay(app).setCurrent(instance);
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static int getSoftKeyAreaHeight() {
        return softKeyAreaHeight;
    }

    /**
     * Only mode 0 does anything: it releases every held key and empties the list.
     */
    public static void releaseHeldKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyHistoryCount; i++) {
                app.keyEventOccurred(keyHistory[i], 1);
            }
            keyHistoryCount = -1;
        }
    }

    /**
     * An item is stored under four keys: the id with a tag in the top byte, 0 for the value,
     * 0x1000000 for the text, 0x2000000 for the image and 0x3000000 for the priority. Ids must
     * therefore fit in 24 bits. The text is getText(value).
     */
    public static void createSoftKey(int itemId, int value, Image image, int priority) {
        resourceTable.put(new Integer(0x0 | itemId), new Integer(value));
        resourceTable.put(new Integer(0x1000000 | itemId), getText(value));
        if (image != null) {
            resourceTable.put(new Integer(0x2000000 | itemId), image);
        }
        resourceTable.put(new Integer(0x3000000 | itemId), new Integer(priority));
    }

    public static void setApp(DChocMIDlet midlet) {
        if (instance == null) {
            instance = new Toolkit();
        }
        app = midlet;
    }

    /**
     * Digits, '*' and '#' pass through. Other keys map by game action to the keypad digit with the
     * same role: fire 53, up 50, down 56, left 52, right 54. A code getGameAction rejects counts
     * as no action, and 0 means no action.
     */
    public static int getToolkitGameAction(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            gameAction = instance.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (gameAction != 0) {
            if (gameAction == Canvas.FIRE) {
                keyCode = Canvas.KEY_NUM5;
            } else if (gameAction == Canvas.UP) {
                keyCode = Canvas.KEY_NUM2;
            } else if (gameAction == Canvas.DOWN) {
                keyCode = Canvas.KEY_NUM8;
            } else if (gameAction == Canvas.LEFT) {
                keyCode = Canvas.KEY_NUM4;
            } else if (gameAction == Canvas.RIGHT) {
                keyCode = Canvas.KEY_NUM6;
            } else {
                keyCode = 0;
            }
            return keyCode;
        } else {
            return 0;
        }
    }

    /**
     * Mode 0 places an item by priority: 0 and 1 prefer the left side, others the right. A higher
     * value takes an occupied right side and a lower value an occupied left side, and the
     * displaced item is shown again on the other side after removeAllSoftKeys drops whatever was there.
     * Otherwise the item overwrites the opposite side. Mode 1 forces left; any other mode forces
     * right.
     */
    public static void setSoftKey(int itemId, int showMode) {
        String labelText = (String) resourceTable.get(new Integer(0x1000000 | itemId));
        Image image = (Image) resourceTable.get(new Integer(0x2000000 | itemId));
        int priority = ((Integer) resourceTable.get(new Integer(0x3000000 | itemId))).intValue();
        boolean isLeft = true;
        int replacedItem = -1;
        if (showMode == 0) {
            if (priority != 0 && priority != 1) {
                if (rightItemId == -1) {
                    isLeft = false;
                } else if (priority > rightPriority) {
                    replacedItem = rightItemId;
                    isLeft = false;
                }
            } else if (leftItemId != -1) {
                if (priority < leftPriority) {
                    replacedItem = leftItemId;
                } else {
                    isLeft = false;
                }
            }
            if (replacedItem != -1) {
                removeAllSoftKeys();
                if (isLeft) {
                    setSoftKey(replacedItem, 3);
                } else {
                    setSoftKey(replacedItem, 1);
                }
            }
        } else if (showMode != 1) {
            isLeft = false;
        }
        if (isLeft) {
            leftItemId = itemId;
            leftIcon = image;
            leftLabel = labelText;
            leftPriority = priority;
            return;
        }
        rightItemId = itemId;
        rightIcon = image;
        rightLabel = labelText;
        rightPriority = priority;
    }

    public static void removeAllSoftKeys() {
        leftItemId = -1;
        leftIcon = null;
        leftLabel = null;
        rightItemId = -1;
        rightIcon = null;
        rightLabel = null;
    }

    /**
     * Delivers buffered presses, releases and repeats, in that order, as event types 0, 1 and 2. A
     * soft key press reports its HUD item as type 3, and soft key releases are not forwarded. A
     * count of -1 means empty.
     */
    public static void flushInputQueues() {
        if (keyPressPending) {
            for (int i = 0; i <= keyPressCount; i++) {
                releaseHeldKeys(3);
                int keyCode = keyPressBuffer[i];
                if (keyCode == -6) {
                    if (leftItemId != -1) {
                        reportSoftKeyPress(leftItemId);
                    }
                } else if (keyCode == -7) {
                    if (rightItemId != -1) {
                        reportSoftKeyPress(rightItemId);
                    }
                } else {
                    app.keyEventOccurred(keyCode, 0);
                }
            }
            keyPressPending = false;
            keyPressCount = -1;
        }
        if (keyReleasePending) {
            for (int i = 0; i <= keyReleaseCount; i++) {
                int keyCode = keyReleaseBuffer[i];
                int removed = 0;
                for (int k = 0; k <= keyHistoryCount; k++) {
                    if (keyHistory[k] == keyCode) {
                        removed++;
                    }
                    if (k + removed <= keyHistoryCount) {
                        keyHistory[k] = keyHistory[k + removed];
                    }
                }
                keyHistoryCount -= removed;
                if (keyCode != -6 && keyCode != -7) {
                    app.keyEventOccurred(keyCode, 1);
                }
            }
            keyReleasePending = false;
            keyReleaseCount = -1;
        }
        if (keyRepeatPending) {
            for (int i = 0; i <= keyRepeatCount; i++) {
                int keyCode = keyRepeatBuffer[i];
                app.keyEventOccurred(keyCode, 2);
            }
            keyRepeatPending = false;
            keyRepeatCount = -1;
        }
    }

    // soft keys report the HUD item bound to them
    private static void reportSoftKeyPress(int itemId) {
        app.keyEventOccurred(itemId, 3);
    }

    /**
     * Key callbacks only buffer events; flushInputQueues delivers them from the game loop.
     * keyHistory lists the held keys and grows by one slot when full.
     */
    protected final void keyPressed(int keyCode) {
        if (++keyHistoryCount >= keyHistory.length) {
            int[] oldHistory = keyHistory;
            keyHistory = new int[oldHistory.length + 1];
            System.arraycopy(oldHistory, 0, keyHistory, 0, oldHistory.length);
        }
        keyHistory[keyHistoryCount] = keyCode;
        // At most five presses are kept per flush. Later ones are dropped, but the pending flag is
        // still set.
        if (keyPressCount < 4) {
            keyPressBuffer[++keyPressCount] = keyCode;
        }
        keyPressPending = true;
    }

    protected final void keyReleased(int keyCode) {
        // Removes the released key from the held list and shifts later entries down: releasing b
        // from [a, b, c] leaves [a, c].
        int removed = 0;
        for (int k = 0; k <= keyHistoryCount; k++) {
            if (keyHistory[k] == keyCode) {
                removed++;
            }
            if (k + removed <= keyHistoryCount) {
                keyHistory[k] = keyHistory[k + removed];
            }
        }
        keyHistoryCount -= removed;
        if (keyReleaseCount < 4) {
            keyReleaseBuffer[++keyReleaseCount] = keyCode;
        }
        keyReleasePending = true;
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys produce no repeat events.
        if (keyCode != -6 && keyCode != -7) {
            if (keyRepeatCount < 4) {
                keyRepeatBuffer[++keyRepeatCount] = keyCode;
            }
            keyRepeatPending = true;
        }
    }

    /**
     * The show caused by showGameCanvas is skipped once, so only a real return to the app calls
     * startApp.
     */
    protected final void showNotify() {
        if (ignoreShowNotify) {
            ignoreShowNotify = false;
            return;
        }
        try {
            app.startApp();
        } catch (Throwable ex) {
        }
    }

    protected final void hideNotify() {
        try {
            app.pauseApp();
        } catch (Throwable ex) {
        }
    }

    private static int readIntAt(int pos) {
        return (resourceData[pos] & 0xff) << 24 | (resourceData[pos + 1] & 0xff) << 16
                | (resourceData[pos + 2] & 0xff) << 8 | resourceData[pos + 3] & 0xff;
    }

    /**
     * A resource file holds a 4-byte total length, a 4-byte entry count at 4, and 4-byte start
     * offsets from 8 on. Entry i runs up to the start of entry i + 1, and the last entry runs to
     * the end of the file. With 3 entries, entry 1 spans from the int at 12 to the int at 16.
     */
    private static byte[] readEntry(int index) {
        int fileLen = resourceData.length;
        int tableCount = readIntAt(4);
        int start = readIntAt(8 + (index << 2));
        int end;
        if (index == tableCount - 1) {
            end = fileLen;
        } else {
            end = readIntAt(8 + (index << 2) + 4);
        }
        byte[] data = new byte[end - start];
        System.arraycopy(resourceData, start, data, 0, data.length);
        return data;
    }

    /**
     * Only one resource file stays in memory: another name replaces it, and the same name reuses
     * it. The name is cleared before reading, so a failed load leaves nothing cached and returns
     * false.
     */
    private static boolean loadResourceFile(String resourceName) {
        boolean loaded = false;
        if (resourceName.equals(loadedResourceName)) {
            loaded = true;
        } else {
            DChocMIDlet.skipTimer();
            loadedResourceName = null;
            resourceData = null;
            try {
                resourceData = new byte[4];
                InputStream is = Toolkit.class.getResourceAsStream(resourceName);
                if (is != null) {
                    // The first 4 bytes give the length of the whole file, themselves included.
                    // The new buffer keeps zeros in bytes 0-3 and is filled from 4 on, and
                    // readEntry uses only those bytes.
                    is.read(resourceData, 0, 4);
                    int fileLen = readIntAt(0);
                    resourceData = new byte[fileLen];
                    for (int pos = 4; pos < fileLen; ) {
                        pos += is.read(resourceData, pos, fileLen - pos);
                    }
                    is.close();
                    loadedResourceName = resourceName;
                    loaded = true;
                }
            } catch (Exception ex) {
            }
        }
        return loaded;
    }

    /**
     * The high 16 bits of resourceId pick the file "r<n>" and the low 16 bits the entry: 0x10003
     * (65539) is entry 3 of r1. An id of -1 returns null.
     */
    public static byte[] getResourceBytes(int resourceId) {
        byte[] data = null;
        if (resourceId != -1) {
            int fileIdx = resourceId >>> 16;
            int entryIdx = resourceId & 0xffff;
            String fileName = "r" + fileIdx;
            loadResourceFile(fileName);
            data = readEntry(entryIdx);
        }
        return data;
    }

    public static void enableWritingToRecordStore(boolean enable) {
        saveLocked = !enable;
    }

    /**
     * Returns record 1, or null when the store is missing or unreadable.
     */
    public static byte[] readRecord(String storeName) {
        DChocMIDlet.skipTimer();
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Each store holds one record. The store is deleted and recreated, so the data becomes record
     * 1, the id readRecord reads. A null array only deletes. While saving is locked, only
     * calls with password 1 write.
     */
    public static void writeRecord(String storeName, byte[] data, int password) {
        DChocMIDlet.skipTimer();
        if (saveLocked && password != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ignore) {
        }
        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    public static void loadStrings() {
        DChocMIDlet.skipTimer();
        appProperties = new String[24];
        try {
            InputStream inputStream = Toolkit.class.getResourceAsStream("p");
            if (inputStream != null) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                try {
                    while (true) {
                        byte propertyIndex = dataInputStream.readByte();
                        // Each record is a 1-based index byte and a UTF string, read until end of
                        // file. An index outside 1-24 throws, and the outer catch drops the rest
                        // of the file.
                        appProperties[propertyIndex - 1] = dataInputStream.readUTF();
                    }
                } catch (EOFException ignore) {
                    dataInputStream.close();
                }
            }
        } catch (Exception ignore) {
        }
        // JAD properties override the bundled ones
        for (int i = 1; i <= 24; i++) {
            String string;
            if ((string = app.getAppProperty("DCHOC-" + i)) != null) {
                appProperties[i - 1] = string;
            }
        }
        // Language 0 is always listed, and each further l<n>_0 file that loads adds one. Texts 1,
        // 2 and 4 are collected per language. The language whose text 2 equals property 7 becomes
        // current; otherwise language 0 does.
        int languageCount = 0;
        Vector languageTexts = new Vector();
        do {
            setLanguage(languageCount);
            languageTexts.addElement(getText(1));
            languageTexts.addElement(getText(2));
            languageTexts.addElement(getText(4));
            languageCount++;
        } while (loadResourceFile("l" + languageCount + "_0"));
        languageInfo = new String[languageCount][2];
        languageCodes = new String[languageCount];
        int valueIndex = 0;
        int selectedLanguage = 0;
        for (int i = 0; i < languageCount; i++) {
            languageInfo[i][0] = (String) languageTexts.elementAt(valueIndex++);
            languageCodes[i] = (String) languageTexts.elementAt(valueIndex++);
            if (languageCodes[i].equals(appProperties[6])) {
                selectedLanguage = i;
            }
            languageInfo[i][1] = (String) languageTexts.elementAt(valueIndex++);
        }
        setLanguage(selectedLanguage);
        resourceTable = new Hashtable();
        leftItemId = -1;
        rightItemId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The soft key strip is the label font height plus 6 px.
        softKeyAreaHeight = font.getHeight() + 2 + 2 + 2;
        offscreenGraphics = instance.getGraphics();
    }

    public static int getLanguageCount() {
        return languageInfo.length;
    }

    public static String getLanguageName(int index) {
        return languageInfo[index][0];
    }

    public static String getToolkitProperty(int propertyIndex) {
        return appProperties[propertyIndex - 1];
    }

    /**
     * Clearing charTable makes the next getText load the new language's character table.
     */
    public static void setLanguage(int index) {
        languageIndex = index;
        charTable = null;
    }

    /**
     * Text entries are byte indices into the language's character table, which is entry 0 of file
     * l<lang>_0 after two leading bytes. -1 gives null, -2 gives an empty string, and any failure
     * gives null. Reading from another file of the language evicts file _0 from the cache.
     */
    public static String getText(int resourceId) {
        String text = null;
        if (resourceId == -1) {
            return null;
        }
        if (resourceId == -2) {
            return "";
        }
        try {
            if (charTable == null) {
                String fileName = "l" + languageIndex + "_" + 0;
                loadResourceFile(fileName);
                byte[] data = readEntry(0);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                dis.readByte();
                dis.readByte();
                String chars = dis.readUTF();
                dis.close();
                charTable = chars.toCharArray();
            }
            int fileIdx = resourceId >>> 16;
            int entryIdx = resourceId & 0xffff;
            String fileName = "l" + languageIndex + "_" + fileIdx;
            loadResourceFile(fileName);
            byte[] data = readEntry(entryIdx);
            StringBuffer sb = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++) {
                sb.append(charTable[data[i] & 0xff]);
            }
            text = sb.toString();
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * A single value replaces "%U"; several values replace "%0U", "%1U" and so on by position.
     * Only the first occurrence of each is replaced, and an exception returns the template as far
     * as it got.
     */
    public static String replaceParameters(String template, String[] values) {
        try {
            if (values.length == 1) {
                template = replaceSubstring(template, "%U", values[0]);
            } else {
                for (int fieldIdx = 0; fieldIdx < values.length; fieldIdx++) {
                    template = replaceSubstring(template, "%" + fieldIdx + "U", values[fieldIdx]);
                }
            }
        } catch (Exception ignore) {
        }
        return template;
    }

    private static String replaceSubstring(String source, String target, String replacement) {
        int startIndex = source.indexOf(target);
        if (startIndex >= 0) {
            return source.substring(0, startIndex) + replacement + source.substring(startIndex + target.length());
        }
        return source;
    }

    /**
     * Property 22 is an index into the third row of hintIds. A one-character text counts as no
     * hint, and no hint gives "".
     */
    public static String getNetworkUsageTerms(int kind) {
        final int[][] hintIds = new int[][]{{-1, 313, 310, 314, 315}, {-1, 311, 310, 312, -1}, {-1, 316, 310, 317, 318}};
        String text = null;
        String hintProperty = appProperties[21];
        if (hintProperty != null) {
            int hintIndex = Integer.parseInt(hintProperty);
            text = getText(hintIds[2][hintIndex]);
            if (text != null && text.length() == 1) {
                text = null;
            }
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    public static Image getImage(int resourceId) {
        Image image = null;
        if (resourceId != -1) {
            byte[] data = getResourceBytes(resourceId);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * Draws the frame, then the soft key labels. Icons sit 2 px from the bottom corners; text gets
     * a 1 px black outline from four offset copies under a white copy.
     */
    public static void drawHud() {
        app.doDraw(offscreenGraphics);
        Graphics graphics = offscreenGraphics;
        graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
        int width = instance.getWidth();
        int hudY = instance.getHeight() - 2;
        graphics.setFont(font);
        if (leftItemId != -1) {
            if (leftIcon != null) {
                graphics.drawImage(leftIcon, 2, hudY - leftIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
                int y = hudY - 1;
                int anchor = Graphics.LEFT | Graphics.BASELINE;
                String str = leftLabel;
                graphics.setColor(0x000000);
                graphics.drawString(str, 2, y, anchor);
                graphics.drawString(str, 3, y - 1, anchor);
                graphics.drawString(str, 4, y, anchor);
                graphics.drawString(str, 3, y + 1, anchor);
                graphics.setColor(0xffffff);
                graphics.drawString(str, 3, y, anchor);
            }
        }
        if (rightItemId != -1) {
            if (rightIcon != null) {
                graphics.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), hudY - rightIcon.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            } else {
                int x = width - 2;
                int y = hudY - 1;
                int anchor = Graphics.RIGHT | Graphics.BASELINE;
                String str = rightLabel;
                graphics.setColor(0x000000);
                graphics.drawString(str, x - 1, y, anchor);
                graphics.drawString(str, x, y - 1, anchor);
                graphics.drawString(str, x + 1, y, anchor);
                graphics.drawString(str, x, y + 1, anchor);
                graphics.setColor(0xffffff);
                graphics.drawString(str, x, y, anchor);
            }
        }
        instance.flushGraphics();
    }
}
