/*
 * Draws a game's framed panels, menus, lists, title and progress bars from slices of two shared
 * skin images, wraps text to pixel widths with a shared font, converts numbers to and from arrays
 * of decimal digits, and keeps single values in record stores. Most drawing methods build their
 * frames from tileImageGrid and drawImageRegion, which narrow the Graphics clip to one region at a
 * time, so each drawing method resets the clip to the full screen before it draws text. Each saved
 * value lives alone in a record store named by its key, written by saveBytes as record 1 and read
 * back from record 1 by the load methods. The images, the font, the wrapped message lines and the
 * progress width are static state shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class UiHelper
{
    /**
     * Seeded from the clock when the class loads, so the sequence differs between runs; only
     * randomInt reads it.
     */
    private static final Random random;
    /**
     * Used to measure text in wrapText and so in every method that wraps; setFont replaces it.
     * drawString uses whatever font the Graphics holds, which is why drawListWithNumbers measures
     * with graphics.getFont() instead.
     */
    public static Font font;
    /**
     * Filled by setMessage and read by drawMessage; it stays null until setMessage runs, and
     * wrapText can also return null into it.
     */
    public static String[] messageLines;
    public static final Image panelImage;
    public static final Image bgImage;
    /**
     * Skin whose slices fill panel interiors, list rows and thin rules; chooseButtonImage swaps
     * it, so unlike the two images above it is not final.
     */
    public static Image buttonImage;
    /**
     * Current bar length in pixels for drawProgress, stepping by 6 from 0 to 144; as a byte,
     * values above 127 are stored negative and are read back with & 0xFF.
     */
    public static byte progressWidth;
    
    static {
        random = new Random(System.currentTimeMillis());
        UiHelper.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        UiHelper.messageLines = null;
        // Each image comes from loadImage, which returns null when the resource can't be loaded,
        // so these fields may hold null.
        panelImage = loadImage("/resa.png");
        bgImage = loadImage("/a1.png");
        UiHelper.buttonImage = loadImage("/resb.png");
        UiHelper.progressWidth = 0;
    }
    
    /**
     * Shifting left and then unsigned right by one clears the sign bit, giving 0 to 2^31 - 1, so
     * the remainder is 0 to n - 1 for positive n; n = 6 yields 0 to 5, and n = 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(final int n) {
        return (UiHelper.random.nextInt() << 1 >>> 1) % n;
    }
    
    /**
     * Reads a classpath resource one byte at a time into a growing buffer and returns all of it,
     * or null if anything throws; a resource that can't be found gives a null stream, whose first
     * read throws inside the try, so the result is null.
     */
    public static final byte[] readResource(final String name) {
        final Object o = new Object();
        final DataInputStream dataInputStream = new DataInputStream(o.getClass().getResourceAsStream(name));
        byte[] array = null;
        int read = -1;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // read() returns -1 only at end of stream, so every byte before it is copied.
            while ((read = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            array = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataInputStream.read(array);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * Keeps the lowest digitCount decimal digits, zero-padded on the left. For example, 1234 with
     * digitCount = 6 gives {0,0,1,2,3,4}, and with digitCount = 2 gives {3,4}. Null is returned for
     * zero or negative arguments. Counters are bytes, so digitCount should stay within 127.
     */
    public static final byte[] intToDigits(final int value, final int digitCount) {
        if (value <= 0 || digitCount <= 0) {
            return null;
        }
        final String digits = value + "";
        final byte[] result = new byte[digitCount];
        final int used = Math.min(digits.length(), digitCount);
        // Only the last used characters are kept, so 1234 with digitCount 2 becomes "34"; with a
        // larger digitCount the whole string is kept.
        final String lowDigits = digits.substring(digits.length() - used);
        for (byte i = 0; i < digitCount; ++i) {
            result[i] = 0;
        }
        byte start = 0;
        if (used < result.length) {
            // Slots before start stay zero; for 1234 with digitCount 6, start is 2 and the digits
            // fill slots 2 to 5.
            start = (byte)(result.length - used);
        }
        for (byte i = start; i < result.length; ++i) {
            // Slot i takes character i - start of lowDigits, so in that example slot 2 gets the 1
            // and slot 5 the 4.
            result[i] = (byte)Integer.parseInt(lowDigits.substring(i - start, i - start + 1));
        }
        for (byte i = start; i < result.length; ++i) {
            result[i] = (byte)Integer.parseInt(lowDigits.substring(i - start, i - start + 1));
        }
        return result;
    }
    
    /**
     * Decodes buf as one DataOutputStream.writeUTF value, a two-byte length followed by modified
     * UTF-8, which is the layout saveString stores. Input that is too short or malformed is logged
     * and gives null.
     */
    public static final String bytesToString(final byte[] buf) {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        String utf = null;
        try {
            utf = dataInputStream.readUTF();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return utf;
    }
    
    /**
     * Returns null instead of throwing when the resource is missing or isn't a decodable image,
     * after printing the stack trace.
     */
    public static final Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Decodes the whole array as one image; a null array throws at imageData.length, and data that
     * isn't a valid image makes createImage throw IllegalArgumentException. Neither is caught
     * here.
     */
    public static final Image loadImageFromBytes(final byte[] imageData) {
        return Image.createImage(imageData, 0, imageData.length);
    }
    
    /**
     * Pads short labels with ideographic spaces (U+3000) so that two- and three-character labels
     * both come out five characters long: "AB" becomes A, three spaces, B, and "ABC" becomes A,
     * space, B, space, C. Null gives null, and labels of any other length are returned unchanged.
     */
    public static final String spreadChars(final String label) {
        String padded = "";
        if (label == null) {
            return null;
        }
        switch (label.length()) {
            case 2: {
                padded = label.substring(0, 1) + "　　　" + label.substring(1, 2);
                break;
            }
            case 3: {
                padded = label.substring(0, 1) + "　" + label.substring(1, 2) + "　" + label.substring(2);
                break;
            }
            default: {
                padded = label;
                break;
            }
        }
        return padded;
    }
    
    /**
     * Lower-cases s and then puts back the upper-cased first character, so "hELLO" gives "Hello".
     * s must be non-null and non-empty, since index 0 is read.
     */
    public static String capitalize(final String s) {
        final char[] charArray = s.toLowerCase().toCharArray();
        charArray[0] = s.toUpperCase().charAt(0);
        return new String(charArray);
    }
    
    // Splits text into lines no wider than maxWidth pixels, also breaking at '\n'.
    public static final String[] wrapText(final String text, final int maxWidth) {
        // Null and empty text both skip wrapping and yield one empty line, because "".equals(null)
        // is false and text != null is tested second.
        if (!"".equals(text) && text != null) {
            String[] lines = null;
            try {
                // The total width is used only for the buffer estimate below: 500 px of text at
                // maxWidth 120 with one newline estimates 500 / 120 + 1 + 1 = 6 lines and
                // allocates 16 slots.
                final int stringWidth = UiHelper.font.stringWidth(text);
                // If even the first character is wider than maxWidth, no line can hold it.
                if (UiHelper.font.substringWidth(text, 0, 1) > maxWidth) {
                    return null;
                }
                // The buffer size is an estimate: one line per maxWidth pixels of total width, plus
                // one per newline, plus 10 spare. If more lines are produced, the index exception is
                // caught and null is returned.
                int lineEstimate = stringWidth / maxWidth + 1;
                final char[] chars = text.toCharArray();
                for (final char c : chars) {
                    if (c == '\n') {
                        ++lineEstimate;
                    }
                }
                final String[] buffer = new String[lineEstimate + 10];
                int lineCount = 0;
                int lineLength = 1;
                int lineStart = 0;
                // lineStart is where the current line starts and lineLength is the length being
                // tried. Resetting lineLength to 0 is followed by ++, so each new line starts at
                // length 1.
                while (true) {
                    // The loop ends once the candidate line would reach past the last character;
                    // the buffer is then trimmed to the lineCount lines actually produced.
                    if (lineStart + lineLength - 1 >= chars.length) {
                        if (lineStart < chars.length) {
                            // The remaining lineLength - 1 characters run to the end of the text.
                            buffer[lineCount++] = new String(chars, lineStart, lineLength - 1);
                        }
                        lines = new String[lineCount];
                        System.arraycopy(buffer, 0, lines, 0, lineCount);
                        break;
                    }
                    // A newline ends the line and stays on it as its last character, so "ab\ncd"
                    // yields "ab\n" and "cd".
                    if (chars[lineStart + lineLength - 1] == '\n') {
                        buffer[lineCount++] = new String(chars, lineStart, lineLength);
                        lineStart += lineLength;
                        lineLength = 0;
                    }
                    else if (UiHelper.font.charsWidth(chars, lineStart, lineLength) >= maxWidth) {
                        buffer[lineCount++] = new String(chars, lineStart, lineLength - 1);
                        lineStart += lineLength - 1;
                        lineLength = 0;
                    }
                    ++lineLength;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return lines;
        }
        return new String[] { "" };
    }
    
    /**
     * Wraps at 120 px into messageLines for drawMessage; a null result from wrapText is stored as
     * it is.
     */
    public static final void setMessage(final String text) {
        UiHelper.messageLines = wrapText(text, 120);
    }
    
    /**
     * Draws drawFrame and then one stored line every 20 px from y = 65 at x = 30; setMessage must
     * have stored a non-null array first.
     */
    public static final void drawMessage(final Graphics graphics) {
        drawFrame(graphics);
        // drawFrame leaves the clip on its last corner piece, so the full screen is restored
        // before the text.
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.setColor(GameData.colorWhite);
        for (int i = 0; i < UiHelper.messageLines.length; ++i) {
            graphics.drawString(UiHelper.messageLines[i], 30, 65 + i * 20, 20);
        }
    }
    
    public static final void drawNotice(final Graphics graphics, final String text) {
        drawFrame(graphics);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.setColor(GameData.colorWhite);
        graphics.drawString("提示", 75, 60, 20);
        final String[] lines = wrapText(text, 120);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 30, 75 + i * 18, 20);
        }
    }
    
    /**
     * Same layout as drawNotice for lines that are already split.
     */
    public static final void drawNoticeLines(final Graphics graphics, final String[] lines) {
        drawFrame(graphics);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.setColor(GameData.colorWhite);
        graphics.drawString("提示", 75, 60, 20);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 30, 75 + i * 18, 20);
        }
    }
    
    /**
     * items[0] is the heading and the rest are drawn in pairs, so the item count must be odd or
     * items[i + 1] runs past the end.
     */
    public static final void drawTwoColumnMenu(final Graphics graphics, final String[] items, final int selected) {
        // The fill goes first, then the edge strips, then the corners, so each later piece covers
        // the ends of the earlier ones; the frame spans x 5 to 175 and y 55 to 145.
        tileImageGrid(graphics, UiHelper.buttonImage, 9, 60, 162, 80, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 31, 55, 118, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 17, 140, 146, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 5, 65, 4, 75, 70, 0, 4, 32);
        tileImageGrid(graphics, UiHelper.panelImage, 171, 65, 4, 75, 74, 0, 4, 32);
        drawImageRegion(graphics, UiHelper.panelImage, 5, 55, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 149, 55, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 5, 140, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 163, 140, 32, 5, 12, 5);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.setColor(GameData.colorWhite);
        graphics.drawString(items[0], 13, 65, 20);
        for (int i = 1; i < items.length; i += 2) {
            // Pair k, where i = 2k + 1, sits on row y = 80 + 15k with items[i] at x = 13 and
            // items[i + 1] at x = 95, so items 1 and 2 share y = 80 and items 3 and 4 share y =
            // 95.
            graphics.drawString(items[i], 13, 80 + (i - 1) / 2 * 15, 20);
            graphics.drawString(items[i + 1], 95, 80 + (i - 1) / 2 * 15, 20);
        }
    }
    
    /**
     * Draws the notice frame: a 132 x 70 fill tiled from the 48 x 48 slice at (4, 6) of
     * buttonImage, with edge strips and corner pieces from panelImage around it, covering x 20 to
     * 160 and y 55 to 135. The clip is left on the last corner, so callers reset it.
     */
    public static final void drawFrame(final Graphics graphics) {
        tileImageGrid(graphics, UiHelper.buttonImage, 24, 60, 132, 70, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 46, 55, 88, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 32, 130, 116, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 20, 65, 4, 65, 70, 0, 4, 32);
        tileImageGrid(graphics, UiHelper.panelImage, 156, 65, 4, 65, 74, 0, 4, 32);
        drawImageRegion(graphics, UiHelper.panelImage, 20, 55, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 134, 55, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 20, 130, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 148, 130, 32, 5, 12, 5);
    }
    
    /**
     * Changes only the font that wrapText measures with; the font set on any Graphics is not
     * touched.
     */
    public static final void setFont(final Font font) {
        UiHelper.font = font;
    }
    
    /**
     * Draws the bar's left cap, tiled middle and right cap, advances progressWidth by one step,
     * and fills that many pixels from (19, 113), so successive calls grow the bar.
     */
    public static final void drawProgress(final Graphics graphics) {
        drawImageRegion(graphics, UiHelper.panelImage, 16, 110, 0, 38, 43, 11);
        tileImageGrid(graphics, UiHelper.panelImage, 59, 110, 59, 11, 6, 38, 37, 11);
        drawImageRegion(graphics, UiHelper.panelImage, 118, 110, 6, 38, 42, 11);
        // The width is kept in a byte, so it is read as unsigned to reach 144.
        if ((UiHelper.progressWidth & 0xFF) == 144) {
            UiHelper.progressWidth = 0;
        }
        else {
            // Starting from 0, 24 calls bring the width to 144, and the 25th call resets it to 0
            // and draws an empty bar.
            UiHelper.progressWidth += 6;
        }
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.setColor(GameData.colorLight);
        graphics.fillRect(19, 113, UiHelper.progressWidth & 0xFF, 5);
        // The Graphics color is left white for whatever the caller draws next.
        graphics.setColor(GameData.colorWhite);
    }
    
    /**
     * Shows the width x height region at (srcX, srcY) of the image at (x, y) by clipping and
     * offsetting. Anchor 20 is TOP | LEFT.
     */
    public static final void drawImageAt(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    /**
     * Stores true as byte 1 and false as byte 0; loadBoolean maps only 1 back to true.
     */
    public static final void saveBoolean(final String name, final boolean value) {
        int flag = 0;
        if (value) {
            flag = 1;
        }
        final byte[] data = new byte[1];
        data[0] = (byte)flag;
        saveBytes(name, data);
    }
    
    public static final void saveByte(final String name, final byte value) {
        final byte[] data = new byte[1];
        data[0] = value;
        saveBytes(name, data);
    }
    
    /**
     * writeUTF puts a two-byte length before the modified UTF-8 bytes, the layout loadString and
     * bytesToString read back. An IOException here is only logged, and the save still goes ahead.
     */
    public static final void saveString(final String name, final String value) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(value);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        saveBytes(name, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * The store is deleted and recreated so the new record is its only one and gets ID 1, which
     * every loader reads. The delete fails harmlessly on the first save of a name. If opening or
     * adding then fails, the earlier value is already gone; an opened store is closed either way.
     */
    public static final void saveBytes(final String name, final byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            try {
                store.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Any failure, such as loadBytes returning null for an unsaved name or an empty record, is
     * caught and reads as false.
     */
    public static final boolean loadBoolean(final String name) {
        try {
            return loadBytes(name)[0] == 1;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Returns record 1 of the store called name, or null when it can't be read. Opening with
     * create set means that loading a never-saved name leaves behind an empty store, and
     * getRecord(1) on it throws, so the result is null.
     */
    public static final byte[] loadBytes(final String name) {
        byte[] record = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            record = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // store is still null when openRecordStore itself threw, and the inner catch absorbs
            // that.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return record;
    }
    
    /**
     * Uses the same store handling as loadBytes and then decodes record 1 with readUTF; a new
     * store, a missing record, or bytes not in writeUTF form all give null.
     */
    public static final String loadString(final String name) {
        String utf = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            utf = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
            store.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return utf;
    }
    
    /**
     * Copies the width x height region at (x, y) of source into a new mutable image by drawing
     * source shifted by (-x, -y), so that point lands at the origin.
     */
    public static final Image cropImage(final Image source, final int x, final int y, final int width, final int height) {
        final Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(source, -x, -y, 20);
        return image;
    }
    
    /**
     * Skin 2 selects one button image and any other value selects the other, which is also the one
     * loaded when the class initializes.
     */
    public static void chooseButtonImage(final int skin) {
        if (skin == 2) {
            UiHelper.buttonImage = loadImage("/resc.png");
        }
        else {
            UiHelper.buttonImage = loadImage("/resb.png");
        }
    }
    
    /**
     * The frame spans x 41 to 135 and y 29 to 162 around the option list.
     */
    public static final void drawMenuScreen(final Graphics graphics, final String[] items, final int selected) {
        tileImageGrid(graphics, UiHelper.buttonImage, 45, 34, 86, 123, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 67, 29, 42, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 53, 157, 70, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 41, 39, 4, 118, 70, 0, 32, 4);
        tileImageGrid(graphics, UiHelper.panelImage, 131, 39, 4, 118, 74, 6, 32, 4);
        drawImageRegion(graphics, UiHelper.panelImage, 41, 29, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 109, 29, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 41, 157, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 123, 157, 32, 5, 12, 5);
        // Only the color is set here; drawOptionList resets the clip before each string.
        graphics.setColor(GameData.colorWhite);
        drawOptionList(graphics, items, selected);
    }
    
    /**
     * Rows start at y = 42 and are 19 px apart. The selected row uses the button slices at y = 39,
     * the others those at y = 57. An out-of-range selected highlights nothing.
     */
    public static void drawOptionList(final Graphics graphics, final String[] items, final int selected) {
        // x is fixed at 45, so each row spans x 45 to 127 as a 25 px left slice, a 32 px middle
        // and a 25 px right slice. Row 2, for example, sits at y = 80 with its text at (58, 84).
        for (int x = 45, i = 0; i < items.length; ++i) {
            final int textX = x + 13;
            final int y = 42 + i * 19;
            if (selected == i) {
                drawImageRegion(graphics, UiHelper.buttonImage, x, y, 52, 39, 25, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 25, y, 58, 39, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 57, y, 71, 39, 25, 18);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 25, y, 58, 57, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 57, y, 71, 57, 25, 18);
            }
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawString(items[i], textX, y + 4, 20);
        }
    }
    
    /**
     * Draws a framed box at (x, y) that is width wide and items.length * 21 tall, then lists the
     * items 19 px apart with text at x + 24; the selected row gets an 8 x 9 marker at x + 6. With
     * 3 items the box is 63 px tall and rows start at y, y + 19 and y + 38, with text 7 px lower.
     * width must be at least 24 so the top and bottom strips keep a positive length.
     */
    public static final void drawListBox(final Graphics graphics, final int x, final int y, final int width, final String[] items, final int selected) {
        final int height = items.length * 21;
        tileImageGrid(graphics, UiHelper.buttonImage, x + 4, y + 5, width - 8, height - 10, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, x + 12, y, width - 24, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, x + 12, y + height - 5, width - 24, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, x, y + 5, 4, height - 10, 70, 0, 4, 32);
        tileImageGrid(graphics, UiHelper.panelImage, x + width - 4, y + 5, 4, height - 10, 74, 0, 4, 32);
        drawImageRegion(graphics, UiHelper.panelImage, x, y, 44, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, x + width - 12, y, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, x, y + height - 5, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, x + width - 12, y + height - 5, 32, 5, 12, 5);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        for (int rowOffset = 0, i = 0; i < items.length; ++i) {
            final int rowY = y + rowOffset;
            if (selected == i) {
                drawImageRegion(graphics, UiHelper.panelImage, x + 6, rowY + 6, 29, 27, 8, 9);
                // The marker left the clip on its own 8 x 9 region, so the clip is reset before
                // the text.
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
            graphics.drawString(items[i], x + 24, rowY + 7, 20);
            rowOffset += 19;
        }
    }
    
    /**
     * The bar spans x 42 to 135: a 24 px left cap, a 45 px middle tiled from a 24 px slice (two
     * tiles, the second clipped to 21 px), and a 24 px right cap, with the title at (59, 13).
     */
    public static final void drawTitleBar(final Graphics graphics, final String title) {
        drawImageRegion(graphics, UiHelper.panelImage, 42, 5, 0, 48, 24, 31);
        tileImageGrid(graphics, UiHelper.panelImage, 66, 5, 45, 31, 12, 48, 24, 31);
        drawImageRegion(graphics, UiHelper.panelImage, 111, 5, 24, 48, 24, 31);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawString(title, 59, 13, 20);
    }
    
    /**
     * Wraps text at 100 px and draws it in the same layout as drawInfoPanelLines; if wrapText
     * returns null, lines.length throws.
     */
    public static final void drawInfoPanel(final Graphics graphics, final Image image, final String text) {
        final String[] lines = wrapText(text, 100);
        tileImageGrid(graphics, UiHelper.buttonImage, 42, 97, 123, 54, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 42, 92, 115, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 56, 151, 110, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 165, 97, 4, 56, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 92, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 151, 32, 5, 12, 5);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawImage(image, 0, 77, 20);
        for (byte i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 69, 100 + 13 * i, 20);
        }
    }
    
    /**
     * Draws the panel fill and edges, puts image at (0, 77), then draws one line every 13 px from
     * y = 100 at x = 69.
     */
    public static final void drawInfoPanelLines(final Graphics graphics, final Image image, final String[] lines) {
        tileImageGrid(graphics, UiHelper.buttonImage, 42, 97, 123, 54, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 42, 92, 115, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 56, 151, 110, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 165, 97, 4, 56, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 92, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 151, 32, 5, 12, 5);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawImage(image, 0, 77, 20);
        for (byte i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 69, 100 + 13 * i, 20);
        }
    }
    
    /**
     * Draws a framed strip and one cell per entry of digits, 13 px apart. The cell at index
     * selected gets a raised slice plus marker slices above and below it. The start x centres 15
     * px per digit within 100 px from x = 74: for 4 digits it is 74 + (100 - 60) / 2 = 94, so the
     * cells sit at 94, 107, 120 and 133.
     */
    public static final void drawNumberPicker(final Graphics graphics, final byte[] digits, final int selected) {
        tileImageGrid(graphics, UiHelper.panelImage, 77, 118, 82, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 77, 141, 82, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 66, 123, 4, 19, 70, 1, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 161, 123, 4, 19, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 66, 118, 44, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 153, 118, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 66, 141, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 153, 141, 32, 5, 12, 5);
        final int left = 74 + (100 - digits.length * 15) / 2;
        for (int i = 0; i < digits.length; ++i) {
            if (i == selected) {
                drawImageRegion(graphics, UiHelper.buttonImage, left + i * 13 - 2, 124, 96, 6, 13, 17);
                drawImageRegion(graphics, UiHelper.panelImage, left + i * 13 - 1, 112, 30, 10, 13, 9);
                drawImageRegion(graphics, UiHelper.panelImage, left + i * 13 - 2, 143, 30, 19, 13, 9);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, left + i * 13, 126, 96, 23, 9, 13);
            }
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Byte.toString prints the entry in decimal, so an entry must be 0 to 9 to stay one
            // character in its 13 px cell.
            graphics.drawString(new Byte(digits[i]).toString(), left + i * 13 + 2, 128, 20);
        }
    }
    
    /**
     * Rows are 13 px apart, and top = 126 - (n - 2) * 13 keeps the last row at y = 139 for any n:
     * with 4 items top is 100 and the rows are at 100, 113, 126 and 139. The selected row gets a
     * marker at x = 90, and text starts at x = 105.
     */
    public static final void drawVerticalList(final Graphics graphics, final String[] items, final int selected) {
        final int top = 126 - (items.length - 2) * 13;
        for (int i = 0; i < items.length; ++i) {
            if (selected == i) {
                drawImageRegion(graphics, UiHelper.panelImage, 90, top + i * 13, 29, 28, 8, 9);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
            graphics.drawString(items[i], 105, top + i * 13, 20);
        }
    }
    
    /**
     * Shows four lines starting at firstLine, with up and down arrows when there is more above or
     * below. A negative firstLine is clamped only after the arrows are chosen.
     */
    public static final void drawDetailPanel(final Graphics graphics, final String title, final String[] lines, int firstLine) {
        // Draws drawPanelBorder's edges, then a box whose top and bottom strips run from y 58 to
        // 137 with 2 px sides at x 13 and 153.
        drawPanelBorder(graphics);
        drawImageRegion(graphics, UiHelper.buttonImage, 13, 58, 0, 77, 100, 5);
        drawImageRegion(graphics, UiHelper.buttonImage, 113, 58, 67, 77, 42, 5);
        drawImageRegion(graphics, UiHelper.buttonImage, 13, 134, 0, 82, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 113, 134, 67, 82, 42, 3);
        tileImageGrid(graphics, UiHelper.buttonImage, 13, 63, 2, 71, 0, 0, 2, 77);
        tileImageGrid(graphics, UiHelper.buttonImage, 153, 63, 2, 71, 2, 0, 2, 77);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawString(title, 15, 45, 20);
        // The title and box are still drawn when there are no lines.
        if (lines == null || lines.length == 0) {
            return;
        }
        if (lines.length > 4) {
            // With 6 lines, firstLine 1 shows both arrows and firstLine 2 shows only the upper
            // one.
            if (firstLine > 0) {
                drawImageRegion(graphics, UiHelper.panelImage, 155, 68, 30, 10, 13, 9);
            }
            if (firstLine < lines.length - 4) {
                drawImageRegion(graphics, UiHelper.panelImage, 155, 124, 30, 19, 13, 9);
            }
        }
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (firstLine < 0) {
            firstLine = 0;
        }
        // Shows min(length, 4) rows from firstLine; if firstLine is past length - 4, the later
        // rows index beyond the array, and drawLines catches each of those rows.
        drawLines(graphics, 15, 62, lines, firstLine, Math.min(lines.length, 4));
    }
    
    /**
     * Draws ship's fields over the whole screen: a header border, an upper box holding image at
     * (108, 21) with three text lines, and a lower box of four 18 px row slices from y = 78
     * carrying four more fields. ship and image must be non-null.
     */
    public static final void drawShipInfo(final Graphics graphics, final ItemRecord ship, final Image image) {
        drawHeaderBorder(graphics);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 12, 4, 0, 102, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 108, 12, 5, 0, 61, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 154, 4, 3, 102, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 108, 154, 5, 3, 61, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 15, 0, 0, 2, 77);
        drawImageRegion(graphics, UiHelper.buttonImage, 168, 15, 2, 0, 2, 77);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 77, 0, 0, 2, 77);
        drawImageRegion(graphics, UiHelper.buttonImage, 168, 77, 2, 0, 2, 77);
        tileImageGrid(graphics, UiHelper.buttonImage, 12, 16, 152, 59, 57, 10, 30, 20);
        drawImageRegion(graphics, UiHelper.buttonImage, 11, 76, 4, 0, 102, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 108, 76, 5, 0, 55, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 11, 151, 4, 3, 102, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 108, 151, 5, 3, 55, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 11, 79, 0, 0, 2, 72);
        drawImageRegion(graphics, UiHelper.buttonImage, 162, 79, 2, 0, 2, 72);
        final int x = 14;
        // Each row has a 25 px left slice at x = 14, a 92 px middle tiled from a 32 px slice, and
        // a 32 px right slice at x = 128. The rows sit at y = 78, 96, 114 and 132, each 2 px above
        // its text line.
        for (int i = 0; i < 4; ++i) {
            final int y = 78 + i * 18;
            drawImageRegion(graphics, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
            tileImageGrid(graphics, UiHelper.buttonImage, x + 25, y, 92, 18, 58, 57, 32, 18);
            drawImageRegion(graphics, UiHelper.buttonImage, 128, y, 64, 57, 32, 18);
        }
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawImage(image, 108, 21, 20);
        graphics.drawString(ship.text, 15, 23, 20);
        graphics.drawString("炮位：" + Integer.toString(ship.gunSlots), 15, 41, 20);
        graphics.drawString("速度：" + Integer.toString(ship.speed), 15, 59, 20);
        graphics.drawString("最大容量：" + Integer.toString(ship.capacity), 20, 80, 20);
        graphics.drawString("最少船员数：" + Integer.toString(ship.minCrew), 20, 98, 20);
        graphics.drawString("每门炮炮手数：" + Integer.toString(ship.gunners), 20, 116, 20);
        graphics.drawString("属性：" + ship.label, 20, 134, 20);
    }
    
    /**
     * Draws only thin rules from buttonImage: 3 px top and bottom rules at y = 39 and y = 139
     * across x 6 to 170, and 2 px sides at x = 6 and 168 for 97 px from y = 42. The clip stays on
     * the last side strip.
     */
    public static final void drawPanelBorder(final Graphics graphics) {
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 39, 4, 0, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 106, 39, 45, 0, 64, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 139, 4, 3, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 106, 139, 45, 3, 64, 3);
        tileImageGrid(graphics, UiHelper.buttonImage, 6, 42, 2, 97, 0, 0, 2, 77);
        tileImageGrid(graphics, UiHelper.buttonImage, 168, 42, 2, 97, 2, 0, 2, 77);
    }
    
    /**
     * Draws the large outer frame over x 0 to 176 and y 0 to 162: a 168 x 152 tiled fill at (4,
     * 5), with edge strips and corners from panelImage around it.
     */
    public static final void drawHeaderBorder(final Graphics graphics) {
        tileImageGrid(graphics, UiHelper.buttonImage, 4, 5, 168, 152, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 26, 0, 124, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 12, 157, 152, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 0, 10, 4, 147, 70, 0, 32, 4);
        tileImageGrid(graphics, UiHelper.panelImage, 172, 10, 4, 147, 74, 6, 32, 4);
        drawImageRegion(graphics, UiHelper.panelImage, 0, 0, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 150, 0, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 0, 157, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 164, 157, 32, 5, 12, 5);
    }
    
    /**
     * page is zero-based and selected is the highlighted row. An empty list draws nothing but still
     * restores the full clip.
     */
    public static final void drawPagedList(final Graphics graphics, final String[] items, final int page, final int pageCount, final int selected) {
        if (items == null || items.length == 0) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            return;
        }
        drawHeaderBorder(graphics);
        drawPanelBorder(graphics);
        // The previous-page arrow appears on every page except the first.
        if (page != 0) {
            drawImageRegion(graphics, UiHelper.panelImage, 14, 142, 0, 25, 9, 13);
        }
        // The next-page arrow appears on every page except the last; with pageCount 0 the first
        // test would pass for any page, so the second test hides the arrow.
        if (page != pageCount - 1 && pageCount != 0) {
            drawImageRegion(graphics, UiHelper.panelImage, 155, 142, 9, 25, 9, 13);
        }
        // Rows span x 10 to 165: a 25 px left slice, a 108 px middle tiled from a 32 px slice, and
        // a 25 px right slice at x + 130.
        int x = 10;
        final int textX = x + 5;
        for (int i = 0; i < items.length; ++i) {
            final int y = 42 + i * 19;
            if (selected == i) {
                drawImageRegion(graphics, UiHelper.buttonImage, x, y, 52, 39, 25, 18);
                tileImageGrid(graphics, UiHelper.buttonImage, x + 25, y, 108, 18, 58, 39, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 130, y, 71, 39, 25, 18);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
                tileImageGrid(graphics, UiHelper.buttonImage, x + 25, y, 108, 18, 58, 57, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, x + 130, y, 71, 57, 25, 18);
            }
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawString(items[i], textX, y + 4, 20);
        }
        if (pageCount != 1) {
            // The integer addition runs before the string join, so page 0 of 3 shows "1 / 3". The
            // indicator is hidden only when pageCount is 1.
            graphics.drawString(page + 1 + " / " + pageCount, 80, 144, 20);
        }
    }
    
    /**
     * Numbers are right-aligned to x = 158 on the same rows as drawPagedList. numbers must be at
     * least as long as items.
     */
    public static final void drawListWithNumbers(final Graphics graphics, final String[] items, final int[] numbers, final int page, final int pageCount, final int selected) {
        drawPagedList(graphics, items, page, pageCount, selected);
        for (int i = 0; i < items.length; ++i) {
            // Each number is right-aligned by subtracting its width in the Graphics font: if "250"
            // measures 18 px, it starts at x = 140. Rows line up with drawPagedList's text at y =
            // 46 + 19i.
            graphics.drawString(Integer.toString(numbers[i]), 158 - graphics.getFont().stringWidth(Integer.toString(numbers[i])), 42 + i * 19 + 4, 20);
        }
    }
    
    /**
     * Texts are right-aligned to x = 138. texts must be at least as long as items.
     */
    public static final void drawListWithTexts(final Graphics graphics, final String[] items, final String[] texts, final int page, final int pageCount, final int selected) {
        drawPagedList(graphics, items, page, pageCount, selected);
        for (int i = 0; i < items.length; ++i) {
            // Uses the same rows as drawPagedList's text; a text that measures 30 px starts at x =
            // 108.
            graphics.drawString(texts[i], 138 - graphics.getFont().stringWidth(texts[i]), 42 + i * 19 + 4, 20);
        }
    }
    
    /**
     * Clips to the width x height destination rectangle and draws the whole image shifted so that
     * (srcX, srcY) lands at (x, y), so only that region shows. The clip stays set afterwards,
     * which is why the drawing methods here reset it before text.
     */
    public static final void drawImageRegion(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    
    /**
     * Starting one tile left puts the first tile at x. Tiles are drawn while their origin is
     * within the area, and the clip trims the overhang.
     */
    public static final void tileImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        // Each tile is the whole image, unlike tileImageGrid, which repeats one region of it.
        final int tileWidth = image.getWidth();
        final int tileHeight = image.getHeight();
        final int right = width + x;
        final int bottom = height + y;
        int tileX = x - tileWidth;
        int tileY = y;
        while (true) {
            tileX += tileWidth;
            if (tileX > right) {
                tileX = x;
                tileY += tileHeight;
            }
            if (tileY > bottom) {
                break;
            }
            graphics.drawImage(image, tileX, tileY, 20);
        }
        // The full-screen clip is restored here, unlike tileImageGrid, which leaves the clip on
        // its last tile.
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }
    
    // Fills the area (x, y, width, height) with tiles of size tileWidth x tileHeight taken from
    // (srcX, srcY) of the image.
    public static final void tileImageGrid(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY, final int tileWidth, final int tileHeight) {
        final int right = width + x;
        final int bottom = height + y;
        // Starting one tile to the left means the first increment puts tileX at x.
        int tileX = x - tileWidth;
        int tileY = y;
        while (true) {
            tileX += tileWidth;
            // When tileX passes right, the next row starts at x one tile lower; a tile starting
            // exactly at right is still drawn, but with a clip width of zero, so nothing shows.
            if (tileX > right) {
                tileX = x;
                tileY += tileHeight;
            }
            if (tileY > bottom) {
                return;
            }
            int clipWidth;
            // Edge tiles are clipped to what remains: x = 66, width 45 and tileWidth 24 give tiles
            // at 66 (24 px) and 90 (111 - 90 = 21 px).
            if (tileX > right - tileWidth) {
                clipWidth = right - tileX;
            }
            else {
                clipWidth = tileWidth;
            }
            int clipHeight;
            if (tileY > bottom - tileHeight) {
                clipHeight = bottom - tileY;
            }
            else {
                clipHeight = tileHeight;
            }
            // Each tile clips to its own rectangle and draws the image shifted so that (srcX,
            // srcY) sits at the tile origin; the last clip is left in place on return.
            graphics.setClip(tileX, tileY, clipWidth, clipHeight);
            graphics.drawImage(image, tileX - srcX, tileY - srcY, 20);
        }
    }
    
    /**
     * Draws count lines starting from lines[first], 19 px apart at x, each 4 px below its row's
     * top. A row whose index falls outside lines throws inside the try and is only logged, so the
     * remaining rows are still tried.
     */
    public static void drawLines(final Graphics graphics, final int x, final int y, final String[] lines, final int first, final int count) {
        for (int i = 0; i < count; ++i) {
            try {
                graphics.drawString(lines[i + first], x, y + i * 19 + 4, 20);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Right-aligns the decimal digits of value in length bytes with leading zeros, so value=42,
     * length=4 gives {0,0,4,2}. value must be non-negative with at most length digits, and length
     * must fit the byte counter (up to 127).
     */
    public static byte[] intToBytes(final int value, final int length) {
        final byte digitCount = (byte)Integer.toString(value).length();
        final byte[] result = new byte[length];
        for (byte i = 0; i < length - digitCount; ++i) {
            result[i] = 0;
        }
        for (byte i = (byte)(length - digitCount); i < length - 1; ++i) {
            // i - length + digitCount maps a result slot to its digit index. For value=42,
            // length=4, slot 2 reads digit 0.
            result[i] = (byte)Integer.parseInt(Integer.toString(value).substring(i - length + digitCount, i - length + digitCount + 1));
        }
        // The loop above fills slots up to length - 2, and this line fills the last slot from the
        // last character of the decimal string: for 42 it stores 2.
        result[length - 1] = (byte)Integer.parseInt(Integer.toString(value).substring(digitCount - 1));
        return result;
    }
    
    /**
     * Joins the decimal text of each entry and parses the result, so {0, 0, 4, 2} gives "0042" and
     * then 42, reversing intToBytes. An entry of 10 or more adds several digits ({1, 12} gives
     * 112). A negative entry puts a minus sign mid-string, and an empty array parses "", so both
     * throw NumberFormatException.
     */
    public static int bytesToInt(final byte[] digits) {
        String text = "";
        for (byte i = 0; i < digits.length; ++i) {
            text = text + new Byte(digits[i]).toString();
        }
        return Integer.parseInt(text);
    }
}
