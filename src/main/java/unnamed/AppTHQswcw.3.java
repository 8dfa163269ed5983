package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Runs as the MIDlet and keeps all state in static fields. The methods here decode the packed
 * "/outfits", "/images" and "/fnt" resources and draw outfits and outlined text.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener
{
    private static AppTHQswcw instance;
    private static int status;
    private static Graphics screenGraphics;
    private static int flags;
    private static int[] intStack = new int[72];
    private static int counter;
    private static Object[] objectStack = new Object[20];
    private static int selectedIndex = -1;
    private static int pendingIndex = -1;
    private static boolean active;
    private static int step = 1;
    private static int[] loadCounters;
    private static byte[] resourceBuffer;
    private static DataInputStream imageStream;
    private static int nextImageIndex;
    private static int[] values;
    private static long startTime;
    private static byte[][] outfitData;
    private static byte[][] imageInfo;
    private static byte[][] palettes;
    private static Image[] images;
    private static byte[] imageRequired;
    private static int imageCount;
    private static boolean blockUnread;
    private static byte[] pixelData;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean pixelDataLoaded;
    private static Image titleImage;
    private static Image wordImage;
    private static byte[][] glyphData;
    private static short[][] glyphRanges;
    private static byte[][] glyphExtraData;
    private static short[][] glyphExtraRanges;
    private static byte[][] fontInfo;
    private static byte[][] fontCharData;
    private static short[][] fontCharRanges;
    private static Font[] fonts;
    private static boolean suppressTextDrawing;
    private static int offset;
    private static byte[] pngBuffer;
    private static int variantCount;
    private static int selectedVariant;
    private static int total;
    private static int bufferSize;
    private static int cursor;

    /**
     * Outfit record layout: bytes 0-1 palette index, 2 anchor, 3 rate, 4-5 signed x/y offset, 6-7
     * frame width/height, 8 step count n, then n 4-byte steps (frame, transform, dx, dy), then a
     * big-endian frame count m and m big-endian image indexes.
     */
    private static void drawOutfit(Graphics graphics, int outfit, int x, int y, int time)
    {
        byte[] data = outfitData[outfit];
        assertTrue(time >= 0, new StringBuffer().append("_drawOutfit supports only positive timer values: ").append(time).toString());
        int drawX = x + outfitData[outfit][4];
        int drawY = y + outfitData[outfit][5];
        int frameWidth = outfitWidth(outfit);
        int frameHeight = outfitHeight(outfit);
        byte anchor = data[2];
        int stepCount = data[8] & 0xff;
        byte rate = data[3];
        int frameTime;
        // With the high bit of the rate set, the low 7 bits count in tens, so 0x85 gives 50 and
        // 0x05 gives 5.
        if ((rate & 0x80) != 0)
        {
            frameTime = (rate & 0x7f) * 10;
        }
        else
        {
            frameTime = rate & 0x7f;
        }
        int frame = time;
        byte transform = 0;
        if (stepCount > 0)
        {
            // Picks the step from the timer. With time 120, frameTime 50 and 4 steps, this is step
            // 2 at byte 9 + 8 = 17.
            int stepOffset = 9 + (time / frameTime % stepCount << 2);
            transform = data[stepOffset + 1];
            drawX += data[stepOffset + 2];
            drawY += data[stepOffset + 3];
            frame = data[stepOffset + 0] & 0xff;
        }
        // a single image larger than one frame is treated as a sprite sheet
        boolean tiled = true;
        Image image = null;
        // True when the frame list has at most one entry, so the outfit has a single image that
        // may hold several frames.
        if (data.length <= 9 + (stepCount << 2) + 2 + 3)
        {
            if (outfit == 2)
            {
                if (titleImage == null)
                {
                    titleImage = loadImage("/title.png");
                }
                image = titleImage;
            }
            else if (outfit == -1)
            {
                if (wordImage == null)
                {
                    wordImage = loadImage("/word.png");
                }
                image = wordImage;
            }
            else
            {
                image = outfitImage(outfit, 0);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // The image is a sheet only if it exceeds the frame size both as stored and when
            // rotated by 90 degrees. A zero frame size never counts as a sheet.
            if (frameWidth == 0 || frameHeight == 0 || width <= frameWidth && height <= frameHeight || height <= frameWidth && width <= frameHeight)
            {
                tiled = false;
            }
        }
        else
        {
            tiled = false;
        }
        if (tiled)
        {
            // drawRegion below always gets TOP|LEFT (20), so the RIGHT/HCENTER and BOTTOM/VCENTER
            // bits of the anchor are applied to the position here.
            if ((anchor & 8) > 0)
            {
                drawX -= frameWidth;
            }
            else if ((anchor & 1) > 0)
            {
                drawX -= frameWidth >> 1;
            }
            if ((anchor & 0x20) > 0)
            {
                drawY -= frameHeight;
            }
            else if ((anchor & 2) > 0)
            {
                drawY -= frameHeight >> 1;
            }
            int sheetWidth = fitToMultiple(frameWidth, image.getWidth());
            int sheetHeight = image.getHeight();
            int columns = sheetWidth / frameWidth;
            // Frames run left to right, then wrap to the next row, and the row wraps within the
            // sheet height. With 16-pixel frames and 4 columns, frame 6 is read from x 32, row 1.
            ImageTools.drawRegion(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight % sheetHeight, frameWidth, frameHeight, transform, drawX, drawY, 20);
            return;
        }
        Image frameImage;
        if (outfit == 2)
        {
            if (titleImage == null)
            {
                titleImage = loadImage("/title.png");
            }
            frameImage = titleImage;
        }
        else if (outfit == -1)
        {
            if (wordImage == null)
            {
                wordImage = loadImage("/word.png");
            }
            frameImage = wordImage;
        }
        else
        {
            frameImage = outfitImage(outfit, frame);
        }
        // A zero transform needs no region copy, so the stored anchor goes straight to drawImage.
        if (transform == 0)
        {
            graphics.drawImage(frameImage, drawX, drawY, anchor);
            return;
        }
        ImageTools.drawRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, drawX, drawY, anchor);
    }

    private static int outfitWidth(int outfit)
    {
        return outfitData[outfit][6] & 0xff;
    }

    private static int outfitHeight(int outfit)
    {
        return outfitData[outfit][7] & 0xff;
    }

    private static Image outfitImage(int outfit, int frame)
    {
        int index = outfitImageIndex(outfit, frame);
        return images[index];
    }

    /**
     * Reads "/outfits": 3 skipped bytes, an image count with 3 bytes per image, an outfit count,
     * one skipped byte, the outfit records, then the palettes. An exception is reported and leaves
     * the arrays as far as they were filled.
     */
    private static void initOutfitSupport()
    {
        try
        {
            Class cls = ((Object) instance).getClass();
            DataInputStream stream = new DataInputStream(cls.getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            imageInfo = new byte[imageCount][];
            imageRequired = new byte[imageCount];
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                // Bytes 0-1 receive the owning outfit's palette index below. Bytes 2-4 come from
                // the file as colour offset and big-endian group number.
                byte[] info = new byte[5];
                readFully(stream, info, 2, 3);
                imageInfo[i] = info;
            }
            int outfitCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < outfitCount; i++)
            {
                byte[] header = new byte[8];
                readFully(stream, header, 0, 8);
                int stepCount = stream.readByte() & 0xff;
                byte[] steps = new byte[stepCount * 4];
                readFully(stream, steps, 0, stepCount * 4);
                int frameCount = stream.readUnsignedShort();
                byte[] frames = new byte[frameCount << 1];
                readFully(stream, frames, 0, frameCount << 1);
                byte[] outfit = new byte[9 + stepCount * 4 + 2 + (frameCount << 1)];
                outfitData[i] = outfit;
                System.arraycopy(header, 0, outfit, 0, 8);
                outfit[8] = (byte) stepCount;
                System.arraycopy(steps, 0, outfit, 9, stepCount * 4);
                outfit[9 + stepCount * 4] = (byte) (frameCount >> 8);
                outfit[9 + stepCount * 4 + 1] = (byte) frameCount;
                System.arraycopy(frames, 0, outfit, 9 + stepCount * 4 + 2, frameCount << 1);
                // Needs outfitData[i] to be set first, because outfitImageIndex reads it. An image
                // used by several outfits keeps the palette of the last one read.
                int count = outfitFrameCount(i);
                for (int k = 0; k < count; k++)
                {
                    int index = outfitImageIndex(i, k);
                    imageInfo[index][0] = header[0];
                    imageInfo[index][1] = header[1];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++)
            {
                // Each palette entry takes 3 bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[size];
                readFully(stream, palette, 0, size);
                palettes[i] = palette;
            }
            stream.close();
            return;
        }
        catch (Exception e)
        {
            reportError("_initOutfitSupport", e);
            return;
        }
    }

    /**
     * Loads at most one required image per call, skipping images not marked required. Returns
     * true, and closes the stream, once every index has been passed.
     */
    private static boolean loadNextImage()
    {
        for (boolean loaded = false; nextImageIndex < imageCount && !loaded; loaded = loadNextImageImpl()) {}
        if (nextImageIndex == imageCount)
        {
            try
            {
                imageStream.close();
            }
            catch (Exception e)
            {
                reportError("_loadNextImage", e);
            }
            imageStream = null;
            return true;
        }
        return false;
    }

    /**
     * "/images" holds 5 skipped bytes, then one pixel block per group: unsigned width, height and
     * width*height bytes. Images of one group share the block and differ only in palette and
     * colour offset.
     */
    private static boolean loadNextImageImpl()
    {
        boolean loaded = false;
        try
        {
            if (imageStream == null)
            {
                Class cls = ((Object) instance).getClass();
                imageStream = new DataInputStream(cls.getResourceAsStream("/images"));
                imageStream.skipBytes(5);
            }
            int group = imageGroup(nextImageIndex);
            // On a group change the old pixels are no longer valid. An unread block is skipped so
            // the stream lands on the new group's header.
            if (nextImageIndex != 0 && group != imageGroup(nextImageIndex - 1))
            {
                pixelDataLoaded = false;
                // skip the previous group's pixel block if it was never read
                if (blockUnread)
                {
                    pixelWidth = imageStream.readUnsignedShort();
                    pixelHeight = imageStream.readUnsignedShort();
                    int size = pixelWidth * pixelHeight;
                    imageStream.skipBytes(size);
                }
                blockUnread = true;
            }
            // True when an earlier image of this group was built from the pixels already in
            // memory, so the block must not be read again.
            boolean reusePixels = previousInGroupLoaded(group, nextImageIndex);
            if (imageRequired[nextImageIndex] == 1 && images[nextImageIndex] == null)
            {
                blockUnread = false;
                int index = nextImageIndex;
                byte[] info = imageInfo[nextImageIndex];
                int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
                int colorOffset = info[2] & 0xff;
                if (!reusePixels)
                {
                    pixelWidth = imageStream.readUnsignedShort();
                    pixelHeight = imageStream.readUnsignedShort();
                    pixelDataLoaded = true;
                    // The pixels live in the shared resourceBuffer. Any other use of that buffer
                    // between two images of one group would change the reused pixels.
                    pixelData = resourceBuffer;
                    readFully(imageStream, pixelData, 0, pixelWidth * pixelHeight);
                }
                byte[] palette = palettes[paletteIndex];
                int length = buildPng(pngBuffer, pixelData, pixelWidth, pixelHeight, palette, colorOffset);
                Image image = Image.createImage(pngBuffer, 0, length);
                System.gc();
                loadCounters[1]++;
                images[index] = image;
                loaded = true;
            }
        }
        catch (Exception e)
        {
            reportError("_loadNextImageImpl", e);
        }
        // The index advances even after an exception, so a failing image is skipped and not
        // retried.
        nextImageIndex++;
        return loaded;
    }

    /**
     * Walks back over skipped images of the same group until one built image shows the group's
     * pixels are loaded.
     */
    private static boolean previousInGroupLoaded(int group, int index)
    {
        if (pixelDataLoaded && index > 0 && group == imageGroup(index - 1))
        {
            if (images[index - 1] != null)
            {
                return true;
            }
            return previousInGroupLoaded(group, index - 1);
        }
        return false;
    }

    private static int imageGroup(int index)
    {
        byte[] info = imageInfo[index];
        return (info[3] & 0xff) << 8 | info[4] & 0xff;
    }

    private static int outfitFrameCount(int outfit)
    {
        byte[] data = outfitData[outfit];
        int pos = 9 + ((data[8] & 0xff) << 2);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static int outfitImageIndex(int outfit, int frame)
    {
        byte[] data = outfitData[outfit];
        int countPos = 9 + ((data[8] & 0xff) << 2);
        // The frame wraps modulo the frame count. With 3 frames, frame 7 uses entry 1.
        int pos = countPos + 2 + (frame % ((data[countPos] & 0xff) << 8 | data[countPos + 1] & 0xff) << 1);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static int drawString(int font, String text, int x, int y, int anchor)
    {
        Graphics graphics = screenGraphics;
        return drawText(font, graphics, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Always clips to 208x208 and draws with the small system font. Widths returned come from that
     * font, whatever font index is given.
     */
    private static int drawText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
    {
        graphics.setClip(0, 0, 208, 208);
        if (length == 0)
        {
            return 0;
        }
        byte[] info = fontInfo[font];
        int color = (info[2] & 0xff) << 16 | (info[3] & 0xff) << 8 | info[4] & 0xff;
        graphics.setColor(color);
        Font systemFont = Font.getFont(0, 0, 8);
        graphics.setFont(systemFont);
        int textColor = 16776960;
        // text cannot be anchored with VCENTER, use TOP instead
        if ((anchor & 2) != 0)
        {
            anchor = (anchor ^ 2) | 0x10;
        }
        int drawY = y + (info[6] - 4);
        boolean isString = text instanceof String;
        byte spacing = info[5];
        if (spacing != 0)
        {
            int startX = x;
            for (; length > 0; length--)
            {
                char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
                if (!suppressTextDrawing)
                {
                    // Four copies one pixel off on each diagonal in colour 15, then the text
                    // colour on top, give an outline.
                    graphics.setColor(15);
                    graphics.drawChar(ch, x - 1, drawY - 1, anchor);
                    graphics.drawChar(ch, x - 1, drawY + 1, anchor);
                    graphics.drawChar(ch, x + 1, drawY - 1, anchor);
                    graphics.drawChar(ch, x + 1, drawY + 1, anchor);
                    graphics.setColor(textColor);
                    graphics.drawChar(ch, x, drawY, anchor);
                }
                x += systemFont.charWidth(ch) + spacing;
                start++;
            }
            // Leaves out the spacing after the last character. Three 5-pixel characters with
            // spacing 1 return 17.
            return x - startX - spacing;
        }
        if (isString)
        {
            String str = (String) text;
            if (!suppressTextDrawing)
            {
                graphics.setColor(15);
                graphics.drawSubstring(str, start, length, x - 1, drawY - 1, anchor);
                graphics.drawSubstring(str, start, length, x - 1, drawY + 1, anchor);
                graphics.drawSubstring(str, start, length, x + 1, drawY - 1, anchor);
                graphics.drawSubstring(str, start, length, x + 1, drawY + 1, anchor);
                graphics.setColor(textColor);
                graphics.drawSubstring(str, start, length, x, drawY, anchor);
            }
            return systemFont.substringWidth(str, start, length);
        }
        char[] chars = (char[]) text;
        if (!suppressTextDrawing)
        {
            graphics.setColor(15);
            graphics.drawChars(chars, start, length, x - 1, drawY - 1, anchor);
            graphics.drawChars(chars, start, length, x - 1, drawY + 1, anchor);
            graphics.drawChars(chars, start, length, x + 1, drawY - 1, anchor);
            graphics.drawChars(chars, start, length, x + 1, drawY + 1, anchor);
            graphics.setColor(textColor);
            graphics.drawChars(chars, start, length, x, drawY, anchor);
        }
        return systemFont.charsWidth(chars, start, length);
    }

    private static int charWidth(int font, char ch)
    {
        return fonts[font].charWidth(ch);
    }

    private static int textWidth(int font, Object text)
    {
        if (text instanceof String)
        {
            return measureText(font, text, 0, ((String) text).length());
        }
        return measureText(font, text, 0, ((char[]) text).length);
    }

    /**
     * Width without leading "{...}" groups and one trailing space, plus the font's spacing between
     * characters. "{b}ab " measures "ab" plus one spacing.
     */
    private static int measureText(int font, Object text, int start, int length)
    {
        if (length == 0)
        {
            return 0;
        }
        boolean isString = text instanceof String;
        int end = start + length;
        char first = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
        // skip leading "{...}" markup groups
        boolean inBraces = first == '{';
        while (start < end && inBraces)
        {
            start++;
            char next = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
            inBraces = next != '}';
            if (!inBraces && ++start < end)
            {
                char after = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
                inBraces = after == '{';
            }
        }
        int count = end - start;
        char last = isString ? ((String) text).charAt(start + count - 1) : ((char[]) text)[start + count - 1];
        if (last == ' ')
        {
            count--;
        }
        byte spacing = fontInfo[font][5];
        int width;
        if (text instanceof String)
        {
            width = fonts[font].substringWidth((String) text, start, count);
        }
        else
        {
            width = fonts[font].charsWidth((char[]) text, start, count);
        }
        return width + spacing * (count - 1);
    }

    static final int fontHeight(int font)
    {
        return fonts[font].getHeight();
    }

    private static boolean hasUnsupportedChar(String text, int font)
    {
        int length = text.length();
        for (int k = 0; k < length; k++)
        {
            char ch = text.charAt(k);
            // Markup characters and the soft hyphen are exempt. Only a stored glyph value of -2
            // counts; a character outside every range gives -1 and passes.
            if (ch != '{' && ch != '}' && ch != '|' && ch != '\u00ad' && glyphInfo(font, ch) == -2)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a size, a range count and, per range, first and last char followed by one byte per
     * char. Slots 0-23 hold up to 8 (first, last, offset) triples, 24 the count, 25 the lowest and
     * 26 the highest char. A size of 0 leaves the table null and consumes 2 bytes.
     */
    private static final int readCharTable(int font, byte[][] data, short[][] ranges, int pos)
    {
        short size = readShort(resourceBuffer, pos);
        pos += 2;
        if (size > 0)
        {
            short[] table = new short[27];
            ranges[font] = table;
            data[font] = new byte[size];
            int dataOffset = 0;
            byte rangeCount = resourceBuffer[pos++];
            for (int r = 0; r < rangeCount; r++)
            {
                short firstChar = readShort(resourceBuffer, pos);
                pos += 2;
                short lastChar = readShort(resourceBuffer, pos);
                pos += 2;
                int span = lastChar - firstChar + 1;
                System.arraycopy(resourceBuffer, pos, data[font], dataOffset, span);
                pos += span;
                table[r * 3] = (short) firstChar;
                table[r * 3 + 1] = (short) lastChar;
                table[r * 3 + 2] = (short) dataOffset;
                dataOffset += span;
            }
            table[24] = (short) rangeCount;
            table[25] = table[0];
            table[26] = table[3 * (rangeCount - 1) + 1];
        }
        return pos;
    }

    /**
     * Parses "/fnt": glyph fonts with two char tables and per-variant patches, then font styles.
     * The whole resource must be consumed.
     */
    private static void initFonts()
    {
        int length = loadResource("/fnt");
        int pos = 3;
        byte[] buffer = resourceBuffer;
        pos++;
        byte fontCount = buffer[3];
        glyphRanges = new short[fontCount][];
        glyphData = new byte[fontCount][];
        glyphExtraRanges = new short[fontCount][];
        glyphExtraData = new byte[fontCount][];
        for (int font = 0; font < fontCount; font++)
        {
            pos += 2;
            int next = readCharTable(font, glyphData, glyphRanges, pos);
            pos = readCharTable(font, glyphExtraData, glyphExtraRanges, next);
            int variants = variantCount;
            for (int v = 0; v < variants; v++)
            {
                byte entryCount = resourceBuffer[pos];
                pos++;
                for (int e = 0; e < entryCount; e++)
                {
                    // Only the selected variant's 4-byte entries patch the glyph tables. The
                    // others are skipped.
                    if (v == selectedVariant)
                    {
                        // The unmasked high byte may sign-extend, but the char cast keeps only the
                        // low 16 bits.
                        char ch = (char) (resourceBuffer[pos] << 8 | resourceBuffer[pos + 1] & 0xff);
                        pos += 2;
                        byte value = resourceBuffer[pos];
                        pos++;
                        byte extraValue = resourceBuffer[pos];
                        pos++;
                        int range = findRange(glyphRanges[font], ch);
                        // The patched char must lie in a range of both tables, otherwise findRange
                        // gives -1 and the index is invalid.
                        glyphData[font][glyphRanges[font][range * 3 + 2] + ch - glyphRanges[font][range * 3]] = value;
                        int extraRange = findRange(glyphExtraRanges[font], ch);
                        glyphExtraData[font][glyphExtraRanges[font][extraRange * 3 + 2] + ch - glyphExtraRanges[font][extraRange * 3]] = extraValue;
                    }
                    else
                    {
                        pos += 4;
                    }
                }
            }
        }
        byte styleCount = resourceBuffer[pos++];
        fontCharRanges = new short[styleCount][];
        fontCharData = new byte[styleCount][];
        for (int font = 0; font < styleCount; font++)
        {
            pos += 2;
            short size = readShort(resourceBuffer, pos);
            pos += 2;
            fontInfo[font] = new byte[size];
            System.arraycopy(resourceBuffer, pos, fontInfo[font], 0, size);
            pos += size;
            // Styles flagged in bytes 0 and 12 carry their own char table.
            if (fontInfo[font][0] == 1 && fontInfo[font][12] == 1)
            {
                pos = readCharTable(font, fontCharData, fontCharRanges, pos);
            }
        }
        verify(pos == length);
        // Assumes at least three styles. Byte 0 equal to 0 marks a system font.
        for (int font = 0; font < 3; font++)
        {
            if (fontInfo[font][0] == 0)
            {
                byte style = fontInfo[font][1];
                // Masks split the style byte into the Font face (0x60), style (0x07) and size
                // (0x18) bits.
                fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. The mask removes sign extension of the high
     * byte.
     */
    private static final int readUShortAt10(byte[] data)
    {
        return 0xff & data[10] | 0xff00 & data[11] << 8;
    }

    private static final int readUShortAt7(byte[] data)
    {
        return 0xff & data[7] | 0xff00 & data[8] << 8;
    }

    private static int findRange(short[] ranges, char ch)
    {
        for (int i = 0; i < ranges[24]; i++)
        {
            int base = i * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte 13 of the style picks which glyph font's tables are used.
     */
    private static final int glyphInfo(int font, char ch)
    {
        byte glyphFont = fontInfo[font][13];
        short[] ranges = glyphRanges[glyphFont];
        int range = findRange(ranges, ch);
        if (range >= 0)
        {
            return glyphData[glyphFont][ranges[range * 3 + 2] + ch - ranges[range * 3]];
        }
        return -1;
    }
}
