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

/**
 * Static helpers for a 176 x 208 drawing area: tiled skin panels, text wrapping with one shared
 * font, and one-record RMS stores. An image that fails to load is null.
 */
public final class UiHelper
{
    private static final Random random;
    public static Font font;
    public static String[] messageLines;
    public static final Image panelImage;
    public static final Image bgImage;
    public static Image buttonImage;
    public static byte progressWidth;
    
    static {
        random = new Random(System.currentTimeMillis());
        // Proportional face, plain style, small size. wrapText measures with this shared font.
        UiHelper.font = Font.getFont(64, 0, 8);
        UiHelper.messageLines = null;
        panelImage = loadImage("/resa.png");
        bgImage = loadImage("/a1.png");
        UiHelper.buttonImage = loadImage("/resb.png");
        UiHelper.progressWidth = 0;
    }
    
    /**
     * Shifting left then unsigned right clears the sign bit, so the value is never negative and
     * the result lies in 0..n-1. For example, nextInt() = -1 becomes 0x7FFFFFFF. n must be
     * positive, and zero throws ArithmeticException.
     */
    public static final int randomInt(final int n) {
        return (UiHelper.random.nextInt() << 1 >>> 1) % n;
    }
    
    /**
     * A missing resource leaves the stream empty. The first read then fails inside the try, and
     * null is returned.
     */
    public static final byte[] readResource(final String name) {
        final Object o = new Object();
        final DataInputStream dataInputStream = new DataInputStream(o.getClass().getResourceAsStream(name));
        byte[] array = null;
        int read = -1;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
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
     * Keeps the lowest n2 decimal digits, zero-padded on the left. For example, 1234 with n2 = 6
     * gives {0,0,1,2,3,4}, and with n2 = 2 gives {3,4}. Null is returned for zero or negative
     * arguments. Counters are bytes, so n2 should stay within 127.
     */
    public static final byte[] intToDigits(final int n, final int n2) {
        if (n <= 0 || n2 <= 0) {
            return null;
        }
        final String string = n + "";
        final byte[] array = new byte[n2];
        final int min = Math.min(string.length(), n2);
        final String substring = string.substring(string.length() - min);
        for (byte b = 0; b < n2; ++b) {
            array[b] = 0;
        }
        byte b2 = 0;
        if (min < array.length) {
            b2 = (byte)(array.length - min);
        }
        for (byte b3 = b2; b3 < array.length; ++b3) {
            array[b3] = (byte)Integer.parseInt(substring.substring(b3 - b2, b3 - b2 + 1));
        }
        for (byte b4 = b2; b4 < array.length; ++b4) {
            array[b4] = (byte)Integer.parseInt(substring.substring(b4 - b2, b4 - b2 + 1));
        }
        return array;
    }
    
    /**
     * Expects a two-byte length prefix as written by saveString. Malformed data gives null.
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
    
    public static final Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static final Image loadImageFromBytes(final byte[] imageData) {
        return Image.createImage(imageData, 0, imageData.length);
    }
    
    /**
     * Pads a two- or three-character label with full-width spaces so that both take five character
     * cells. Other lengths are returned unchanged, and null returns null.
     */
    public static final String spreadChars(final String s) {
        String string = "";
        if (s == null) {
            return null;
        }
        switch (s.length()) {
            case 2: {
                string = s.substring(0, 1) + "　　　" + s.substring(1, 2);
                break;
            }
            case 3: {
                string = s.substring(0, 1) + "　" + s.substring(1, 2) + "　" + s.substring(2);
                break;
            }
            default: {
                string = s;
                break;
            }
        }
        return string;
    }
    
    /**
     * The first character comes from the upper-cased string, and the rest are lower case. An empty
     * string throws an index exception.
     */
    public static String capitalize(final String s) {
        final char[] charArray = s.toLowerCase().toCharArray();
        charArray[0] = s.toUpperCase().charAt(0);
        return new String(charArray);
    }
    
    // Splits text into lines no wider than n pixels, also breaking at '\n'.
    public static final String[] wrapText(final String s, final int n) {
        // "".equals goes first because it is null-safe. Both null and empty give one empty line,
        // not null.
        if (!"".equals(s) && s != null) {
            String[] array = null;
            try {
                final int stringWidth = UiHelper.font.stringWidth(s);
                // If even the first character is wider than n, no line can hold it.
                if (UiHelper.font.substringWidth(s, 0, 1) > n) {
                    return null;
                }
                // The array size is an estimate: one line per n pixels of total width, plus one
                // per newline, plus 10 spare. If more lines are produced, the index exception is
                // caught and null is returned.
                int n2 = stringWidth / n + 1;
                final char[] charArray = s.toCharArray();
                for (final char c : charArray) {
                    if (c == '\n') {
                        ++n2;
                    }
                }
                int n3 = n2 + 10;
                final String[] array2 = new String[n3];
                int n4 = 0;
                int n5 = 1;
                int n6 = 0;
                // n6 is where the current line starts and n5 is the length being tried. Resetting
                // n5 to 0 is followed by ++, so each new line starts at length 1.
                while (true) {
                    if (n6 + n5 - 1 >= charArray.length) {
                        if (n6 < charArray.length) {
                            // The remaining n5 - 1 characters run to the end of the text.
                            array2[n4++] = new String(charArray, n6, n5 - 1);
                        }
                        array = new String[n4];
                        System.arraycopy(array2, 0, array, 0, n4);
                        break;
                    }
                    // The newline stays at the end of its line, and the next line starts after it.
                    if (charArray[n6 + n5 - 1] == '\n') {
                        array2[n4++] = new String(charArray, n6, n5);
                        n6 += n5;
                        n5 = 0;
                    }
                    else if (UiHelper.font.charsWidth(charArray, n6, n5) >= n) {
                        array2[n4++] = new String(charArray, n6, n5 - 1);
                        n6 += n5 - 1;
                        n5 = 0;
                    }
                    ++n5;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return array;
        }
        return new String[] { "" };
    }
    
    public static final void setMessage(final String s) {
        UiHelper.messageLines = wrapText(s, 120);
    }
    
    public static final void drawMessage(final Graphics graphics) {
        drawFrame(graphics);
        // drawFrame leaves the clip on its last tile, so it is reset to the full 176 x 208 area
        // before the text.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        // messageLines is null until setMessage runs, and also after a wrap that failed.
        for (int i = 0; i < UiHelper.messageLines.length; ++i) {
            graphics.drawString(UiHelper.messageLines[i], 30, 65 + i * 20, 20);
        }
    }
    
    public static final void drawNotice(final Graphics graphics, final String s) {
        drawFrame(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("提示", 75, 60, 20);
        // wrapText can return null here, for example when the first character is wider than 120
        // px.
        final String[] wrapText = wrapText(s, 120);
        for (int i = 0; i < wrapText.length; ++i) {
            graphics.drawString(wrapText[i], 30, 75 + i * 18, 20);
        }
    }
    
    public static final void drawNoticeLines(final Graphics graphics, final String[] array) {
        drawFrame(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("提示", 75, 60, 20);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array[i], 30, 75 + i * 18, 20);
        }
    }
    
    /**
     * array[0] is the heading and the rest are drawn in pairs, so the array length must be odd or
     * array[i + 1] runs past the end.
     */
    public static final void drawTwoColumnMenu(final Graphics graphics, final String[] array, final int n) {
        tileImageGrid(graphics, UiHelper.buttonImage, 9, 60, 162, 80, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 31, 55, 118, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 17, 140, 146, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 5, 65, 4, 75, 70, 0, 4, 32);
        tileImageGrid(graphics, UiHelper.panelImage, 171, 65, 4, 75, 74, 0, 4, 32);
        drawImageRegion(graphics, UiHelper.panelImage, 5, 55, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 149, 55, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 5, 140, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 163, 140, 32, 5, 12, 5);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString(array[0], 13, 65, 20);
        for (int i = 1; i < array.length; i += 2) {
            graphics.drawString(array[i], 13, 80 + (i - 1) / 2 * 15, 20);
            graphics.drawString(array[i + 1], 95, 80 + (i - 1) / 2 * 15, 20);
        }
    }
    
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
    
    public static final void setFont(final Font font) {
        UiHelper.font = font;
    }
    
    /**
     * Each call widens the bar by 6 px and wraps from 144 back to 0, a 25-frame cycle. The value
     * must stay a multiple of 6, or it never equals 144 and runs past 255.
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
            UiHelper.progressWidth += 6;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(15925116);
        graphics.fillRect(19, 113, UiHelper.progressWidth & 0xFF, 5);
        graphics.setColor(16777215);
    }
    
    /**
     * Shows the n5 x n6 region at (n3, n4) of the image at (n, n2) by clipping and offsetting.
     * Anchor 20 is TOP | LEFT.
     */
    public static final void drawImageAt(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
    }
    
    public static final void saveBoolean(final String s, final boolean b) {
        int n = 0;
        if (b) {
            n = 1;
        }
        final byte[] array = new byte[1];
        array[0] = (byte)n;
        saveBytes(s, array);
    }
    
    public static final void saveByte(final String s, final byte b) {
        final byte[] array = new byte[1];
        array[0] = b;
        saveBytes(s, array);
    }
    
    /**
     * writeUTF adds a two-byte length prefix, which loadString and bytesToString expect. If
     * encoding fails, an empty record is saved and later reads as null.
     */
    public static final void saveString(final String s, final String s2) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(s2);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        saveBytes(s, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * The store is deleted and recreated so the new record is its only one and gets ID 1, which
     * every loader reads. The delete fails harmlessly on the first save of a name. If opening or
     * adding then fails, the earlier value is already gone; an opened store is closed either way.
     */
    public static final void saveBytes(final String s, final byte[] data) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            open.addRecord(data, 0, data.length);
            open.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            try {
                open.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * A missing store or an empty record reads as false, because the null or index error is
     * caught.
     */
    public static final boolean loadBoolean(final String s) {
        try {
            return loadBytes(s)[0] == 1;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * The store is opened with create set, so an unknown name yields an empty store whose
     * getRecord(1) throws, and null is returned.
     */
    public static final byte[] loadBytes(final String s) {
        byte[] record = null;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            record = open.getRecord(1);
            open.closeRecordStore();
        }
        catch (Exception ex) {
            // open is still null when openRecordStore itself threw, and the inner catch absorbs
            // that.
            try {
                open.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return record;
    }
    
    /**
     * Same store rules as loadBytes, and null on any failure.
     */
    public static final String loadString(final String s) {
        String utf = null;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            utf = new DataInputStream(new ByteArrayInputStream(open.getRecord(1))).readUTF();
            open.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                open.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return utf;
    }
    
    /**
     * A mutable image starts filled with white, so transparent parts of the source come out white.
     */
    public static final Image cropImage(final Image source, final int x, final int y, final int width, final int height) {
        final Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(source, -x, -y, 20);
        return image;
    }
    
    /**
     * Only 2 selects the alternate skin, and every other value restores the default.
     */
    public static void chooseButtonImage(final int n) {
        if (n == 2) {
            UiHelper.buttonImage = loadImage("/resc.png");
        }
        else {
            UiHelper.buttonImage = loadImage("/resb.png");
        }
    }
    
    public static final void drawMenuScreen(final Graphics graphics, final String[] array, final int n) {
        tileImageGrid(graphics, UiHelper.buttonImage, 45, 34, 86, 123, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 67, 29, 42, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 53, 157, 70, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 41, 39, 4, 118, 70, 0, 32, 4);
        tileImageGrid(graphics, UiHelper.panelImage, 131, 39, 4, 118, 74, 6, 32, 4);
        drawImageRegion(graphics, UiHelper.panelImage, 41, 29, 44, 10, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 109, 29, 44, 0, 26, 10);
        drawImageRegion(graphics, UiHelper.panelImage, 41, 157, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 123, 157, 32, 5, 12, 5);
        graphics.setColor(16777215);
        drawOptionList(graphics, array, n);
    }
    
    /**
     * Rows start at y = 42 and are 19 px apart. The selected row uses the button slices at y = 39,
     * the others those at y = 57. An out-of-range n highlights nothing.
     */
    public static void drawOptionList(final Graphics graphics, final String[] array, final int n) {
        for (int n2 = 45, i = 0; i < array.length; ++i) {
            final int n3 = n2 + 13;
            final int n4 = 42 + i * 19;
            if (n == i) {
                drawImageRegion(graphics, UiHelper.buttonImage, n2, n4, 52, 39, 25, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + 25, n4, 58, 39, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + 57, n4, 71, 39, 25, 18);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, n2, n4, 52, 57, 25, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + 25, n4, 58, 57, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + 57, n4, 71, 57, 25, 18);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(array[i], n3, n4 + 4, 20);
        }
    }
    
    /**
     * The box is 21 px tall per item, while rows are spaced 19 px apart.
     */
    public static final void drawListBox(final Graphics graphics, final int n, final int n2, final int n3, final String[] array, final int n4) {
        final int n5 = array.length * 21;
        tileImageGrid(graphics, UiHelper.buttonImage, n + 4, n2 + 5, n3 - 8, n5 - 10, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, n + 12, n2, n3 - 24, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, n + 12, n2 + n5 - 5, n3 - 24, 5, 0, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, n, n2 + 5, 4, n5 - 10, 70, 0, 4, 32);
        tileImageGrid(graphics, UiHelper.panelImage, n + n3 - 4, n2 + 5, 4, n5 - 10, 74, 0, 4, 32);
        drawImageRegion(graphics, UiHelper.panelImage, n, n2, 44, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, n + n3 - 12, n2, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, n, n2 + n5 - 5, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, n + n3 - 12, n2 + n5 - 5, 32, 5, 12, 5);
        graphics.setClip(0, 0, 176, 208);
        for (int n6 = 0, i = 0; i < array.length; ++i) {
            final int n7 = n2 + n6;
            if (n4 == i) {
                drawImageRegion(graphics, UiHelper.panelImage, n + 6, n7 + 6, 29, 27, 8, 9);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.drawString(array[i], n + 24, n7 + 7, 20);
            n6 += 19;
        }
    }
    
    public static final void drawTitleBar(final Graphics graphics, final String s) {
        drawImageRegion(graphics, UiHelper.panelImage, 42, 5, 0, 48, 24, 31);
        tileImageGrid(graphics, UiHelper.panelImage, 66, 5, 45, 31, 12, 48, 24, 31);
        drawImageRegion(graphics, UiHelper.panelImage, 111, 5, 24, 48, 24, 31);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(s, 59, 13, 20);
    }
    
    public static final void drawInfoPanel(final Graphics graphics, final Image image, final String s) {
        final String[] wrapText = wrapText(s, 100);
        tileImageGrid(graphics, UiHelper.buttonImage, 42, 97, 123, 54, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 42, 92, 115, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 56, 151, 110, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 165, 97, 4, 56, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 92, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 151, 32, 5, 12, 5);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(image, 0, 77, 20);
        for (byte b = 0; b < wrapText.length; ++b) {
            graphics.drawString(wrapText[b], 69, 100 + 13 * b, 20);
        }
    }
    
    public static final void drawInfoPanelLines(final Graphics graphics, final Image image, final String[] array) {
        tileImageGrid(graphics, UiHelper.buttonImage, 42, 97, 123, 54, 4, 6, 48, 48);
        tileImageGrid(graphics, UiHelper.panelImage, 42, 92, 115, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 56, 151, 110, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 165, 97, 4, 56, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 92, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 157, 151, 32, 5, 12, 5);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(image, 0, 77, 20);
        for (byte b = 0; b < array.length; ++b) {
            graphics.drawString(array[b], 69, 100 + 13 * b, 20);
        }
    }
    
    public static final void drawNumberPicker(final Graphics graphics, final byte[] array, final int n) {
        tileImageGrid(graphics, UiHelper.panelImage, 77, 118, 82, 5, 0, 0, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 77, 141, 82, 5, 1, 5, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 66, 123, 4, 19, 70, 1, 32, 5);
        tileImageGrid(graphics, UiHelper.panelImage, 161, 123, 4, 19, 74, 1, 32, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 66, 118, 44, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 153, 118, 56, 20, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 66, 141, 32, 0, 12, 5);
        drawImageRegion(graphics, UiHelper.panelImage, 153, 141, 32, 5, 12, 5);
        // Centres the digits in a 100 px span. For example, 5 digits gives 74 + (100 - 75) / 2 =
        // 86.
        final int n2 = 74 + (100 - array.length * 15) / 2;
        for (int i = 0; i < array.length; ++i) {
            if (i == n) {
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + i * 13 - 2, 124, 96, 6, 13, 17);
                drawImageRegion(graphics, UiHelper.panelImage, n2 + i * 13 - 1, 112, 30, 10, 13, 9);
                drawImageRegion(graphics, UiHelper.panelImage, n2 + i * 13 - 2, 143, 30, 19, 13, 9);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, n2 + i * 13, 126, 96, 23, 9, 13);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(new Byte(array[i]).toString(), n2 + i * 13 + 2, 128, 20);
        }
    }
    
    /**
     * Rows are anchored at the bottom: the last row always lands at y = 139 whatever the length,
     * because 126 + 13 = 139.
     */
    public static final void drawVerticalList(final Graphics graphics, final String[] array, final int n) {
        final int n2 = 126 - (array.length - 2) * 13;
        for (int i = 0; i < array.length; ++i) {
            if (n == i) {
                drawImageRegion(graphics, UiHelper.panelImage, 90, n2 + i * 13, 29, 28, 8, 9);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.drawString(array[i], 105, n2 + i * 13, 20);
        }
    }
    
    /**
     * Shows four lines starting at line n, with up and down arrows when there is more above or
     * below. A negative n is clamped only after the arrows are chosen.
     */
    public static final void drawDetailPanel(final Graphics graphics, final String s, final String[] array, int n) {
        drawPanelBorder(graphics);
        drawImageRegion(graphics, UiHelper.buttonImage, 13, 58, 0, 77, 100, 5);
        drawImageRegion(graphics, UiHelper.buttonImage, 113, 58, 67, 77, 42, 5);
        drawImageRegion(graphics, UiHelper.buttonImage, 13, 134, 0, 82, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 113, 134, 67, 82, 42, 3);
        tileImageGrid(graphics, UiHelper.buttonImage, 13, 63, 2, 71, 0, 0, 2, 77);
        tileImageGrid(graphics, UiHelper.buttonImage, 153, 63, 2, 71, 2, 0, 2, 77);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(s, 15, 45, 20);
        if (array == null || array.length == 0) {
            return;
        }
        if (array.length > 4) {
            if (n > 0) {
                drawImageRegion(graphics, UiHelper.panelImage, 155, 68, 30, 10, 13, 9);
            }
            if (n < array.length - 4) {
                drawImageRegion(graphics, UiHelper.panelImage, 155, 124, 30, 19, 13, 9);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        if (n < 0) {
            n = 0;
        }
        drawLines(graphics, 15, 62, array, n, Math.min(array.length, 4));
    }
    
    public static final void drawShipInfo(final Graphics graphics, final ItemRecord itemRecord, final Image image) {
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
        final int n = 14;
        for (int i = 0; i < 4; ++i) {
            final int n2 = 78 + i * 18;
            drawImageRegion(graphics, UiHelper.buttonImage, n, n2, 52, 57, 25, 18);
            tileImageGrid(graphics, UiHelper.buttonImage, n + 25, n2, 92, 18, 58, 57, 32, 18);
            drawImageRegion(graphics, UiHelper.buttonImage, 128, n2, 64, 57, 32, 18);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(image, 108, 21, 20);
        graphics.drawString(itemRecord.text, 15, 23, 20);
        graphics.drawString("炮位：" + Integer.toString(itemRecord.kind), 15, 41, 20);
        graphics.drawString("速度：" + Integer.toString(itemRecord.forValue), 15, 59, 20);
        graphics.drawString("最大容量：" + Integer.toString(itemRecord.elseValue), 20, 80, 20);
        graphics.drawString("最少船员数：" + Integer.toString(itemRecord.charValue), 20, 98, 20);
        graphics.drawString("每门炮炮手数：" + Integer.toString(itemRecord.intValue), 20, 116, 20);
        graphics.drawString("属性：" + itemRecord.label, 20, 134, 20);
    }
    
    public static final void drawPanelBorder(final Graphics graphics) {
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 39, 4, 0, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 106, 39, 45, 0, 64, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 6, 139, 4, 3, 100, 3);
        drawImageRegion(graphics, UiHelper.buttonImage, 106, 139, 45, 3, 64, 3);
        tileImageGrid(graphics, UiHelper.buttonImage, 6, 42, 2, 97, 0, 0, 2, 77);
        tileImageGrid(graphics, UiHelper.buttonImage, 168, 42, 2, 97, 2, 0, 2, 77);
    }
    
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
     * n is the zero-based page, n2 the page count and n3 the selected row. An empty array draws
     * nothing but still restores the full clip.
     */
    public static final void drawPagedList(final Graphics graphics, final String[] array, final int n, final int n2, final int n3) {
        if (array == null || array.length == 0) {
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        drawHeaderBorder(graphics);
        drawPanelBorder(graphics);
        if (n != 0) {
            drawImageRegion(graphics, UiHelper.panelImage, 14, 142, 0, 25, 9, 13);
        }
        // No right arrow on the last page, or when there are no pages.
        if (n != n2 - 1 && n2 != 0) {
            drawImageRegion(graphics, UiHelper.panelImage, 155, 142, 9, 25, 9, 13);
        }
        int n4 = 10;
        final int n5 = n4 + 5;
        for (int i = 0; i < array.length; ++i) {
            final int n7 = 42 + i * 19;
            if (n3 == i) {
                drawImageRegion(graphics, UiHelper.buttonImage, n4, n7, 52, 39, 25, 18);
                tileImageGrid(graphics, UiHelper.buttonImage, n4 + 25, n7, 108, 18, 58, 39, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n4 + 130, n7, 71, 39, 25, 18);
            }
            else {
                drawImageRegion(graphics, UiHelper.buttonImage, n4, n7, 52, 57, 25, 18);
                tileImageGrid(graphics, UiHelper.buttonImage, n4 + 25, n7, 108, 18, 58, 57, 32, 18);
                drawImageRegion(graphics, UiHelper.buttonImage, n4 + 130, n7, 71, 57, 25, 18);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(array[i], n5, n7 + 4, 20);
        }
        // The "page / count" label is hidden only when there is exactly one page.
        if (n2 != 1) {
            graphics.drawString(n + 1 + " / " + n2, 80, 144, 20);
        }
    }
    
    /**
     * Numbers are right-aligned to x = 158 on the same rows as drawPagedList. array2 must be at
     * least as long as array.
     */
    public static final void drawListWithNumbers(final Graphics graphics, final String[] array, final int[] array2, final int n, final int n2, final int n3) {
        drawPagedList(graphics, array, n, n2, n3);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(Integer.toString(array2[i]), 158 - graphics.getFont().stringWidth(Integer.toString(array2[i])), 42 + i * 19 + 4, 20);
        }
    }
    
    /**
     * Texts are right-aligned to x = 138. array2 must be at least as long as array.
     */
    public static final void drawListWithTexts(final Graphics graphics, final String[] array, final String[] array2, final int n, final int n2, final int n3) {
        drawPagedList(graphics, array, n, n2, n3);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array2[i], 138 - graphics.getFont().stringWidth(array2[i]), 42 + i * 19 + 4, 20);
        }
    }
    
    public static final void drawImageRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
    }
    
    /**
     * Starting one tile left puts the first tile at clip_x. Tiles are drawn while their origin is
     * within the area, and the clip trims the overhang.
     */
    public static final void tileImage(final Graphics graphics, final Image image, final int clip_x, final int clip_y, final int clip_width, final int clip_height) {
        graphics.setClip(clip_x, clip_y, clip_width, clip_height);
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int n = clip_width + clip_x;
        final int n2 = clip_height + clip_y;
        int n3 = clip_x - width;
        int n4 = clip_y;
        while (true) {
            n3 += width;
            if (n3 > n) {
                n3 = clip_x;
                n4 += height;
            }
            if (n4 > n2) {
                break;
            }
            graphics.drawImage(image, n3, n4, 20);
        }
        graphics.setClip(0, 0, 176, 208);
    }
    
    // Fills the area (n, n2, n3, n4) with tiles of size n7 x n8 taken from (n5, n6) of the image.
    public static final void tileImageGrid(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int n9 = n3 + n;
        final int n10 = n4 + n2;
        int n11 = n - n7;
        int n12 = n2;
        while (true) {
            n11 += n7;
            if (n11 > n9) {
                n11 = n;
                n12 += n8;
            }
            if (n12 > n10) {
                return;
            }
            int width;
            if (n11 > n9 - n7) {
                width = n9 - n11;
            }
            else {
                width = n7;
            }
            int height;
            if (n12 > n10 - n8) {
                height = n10 - n12;
            }
            else {
                height = n8;
            }
            graphics.setClip(n11, n12, width, height);
            graphics.drawImage(image, n11 - n5, n12 - n6, 20);
        }
    }
    
    /**
     * Rows are 19 px apart. An index past the end is printed and skipped, so a short last page
     * still draws the lines it has.
     */
    public static void drawLines(final Graphics graphics, final int n, final int n2, final String[] array, final int n3, final int n4) {
        for (int i = 0; i < n4; ++i) {
            try {
                graphics.drawString(array[i + n3], n, n2 + i * 19 + 4, 20);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Right-aligns the decimal digits of n in n2 bytes with leading zeros, so n=42, n2=4 gives
     * {0,0,4,2}. n must be non-negative with at most n2 digits, and n2 must fit the byte counter
     * (up to 127).
     */
    public static byte[] intToBytes(final int n, final int n2) {
        final byte value = (byte)Integer.toString(n).length();
        final byte[] array = new byte[n2];
        for (byte b = 0; b < n2 - value; ++b) {
            array[b] = 0;
        }
        for (byte b2 = (byte)(n2 - value); b2 < n2 - 1; ++b2) {
            // b2 - n2 + value maps an array slot to its digit index. For n=42, n2=4, slot 2 reads
            // digit 0.
            array[b2] = (byte)Integer.parseInt(Integer.toString(n).substring(b2 - n2 + value, b2 - n2 + value + 1));
        }
        // The last digit is written here because the loop above stops one slot short.
        array[n2 - 1] = (byte)Integer.parseInt(Integer.toString(n).substring(value - 1));
        return array;
    }
    
    /**
     * Joins the decimal form of each byte, so {0,0,4,2} gives "0042" and then 42. This is the
     * inverse of intToBytes only while every byte is 0–9. An empty array, or a result beyond int
     * range, throws NumberFormatException.
     */
    public static int bytesToInt(final byte[] array) {
        String string = "";
        for (byte b = 0; b < array.length; ++b) {
            string = string + new Byte(array[b]).toString();
        }
        return Integer.parseInt(string);
    }
}
