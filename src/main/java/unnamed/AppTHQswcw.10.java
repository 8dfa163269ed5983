package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    private static MainCanvas canvas;
    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static int frameCounter;
    private static Graphics g;
    private static int WIDTH;
    private static int HEIGHT;
    private static int regionX;
    private static int regionY;
    private static int[] soundIds = new int[20];
    private static Object[] midiBuffer = new Object[20];
    private static int[] soundPriorities = new int[20];
    private static int activeSound = -1;
    private static final byte[] volumes = new byte[20];
    private static byte[] resourceData;
    private static byte[] resourceOffsets;
    private static byte[][] stringBanks;
    private static short[][] shortBanks;
    private static byte[][] mapLayers;
    private static byte[][] spriteData;
    private static long startTime;
    private static byte[] saveData;
    private static int nameCount;
    private static String statusText;
    private static int optionValue;
    private static int modeIndex;
    private static int selectedIndex;
    private static int scrollX;
    private static int scrollY;
    private static volatile int pendingKeys;
    private static volatile boolean paused;
    private static int screenId;
    private static int previousScreen;
    private static int[] softkeyIds;
    private static int[] optionLabelIds;
    private static int menuOffset;
    private static int menuScroll;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int screenTimer;
    private static int mapColumns;
    private static int mapRows;
    private static Graphics bufferGraphics;
    private static int sparkleStart;
    private static int sparkleDuration;
    private static boolean sparkleFlag;
    private static boolean trialMode;
    private static byte chapterCount;
    private static byte entryCount;
    private static byte subgroupCount;
    private static byte groupCount;
    private static byte[] subgroupTable;
    private static byte[] groupTable;
    private static int[] unlockRequirements;
    private static int beamSource;
    private static int beamStart;
    private static int[] destX;
    private static int[] destY;
    private static byte[] beamLengths;
    private static int[] velocityX;
    private static int[] velocityY;
    private static int[] beamProgress;
    private static int[] nextNode;
    private static int[] nodeX;
    private static int[] nodeY;
    static boolean loaded;
    static byte languageId;
    private static int tick;
    private static int unlockedFlags;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewWidthFixed;
    private static int viewHeightFixed;
    private static int boundsTop;
    private static int boundsBottom;
    private static int boundsLeft;
    private static int boundsRight;
    private static int[] gradientColors;
    private static int gradientSize;
    private static int gradientFrom;
    private static int gradientTo;
    private static int clipDepth;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int previousSelection;
    private static int pendingMove;
    private static int savedSelection;
    private static boolean clipDirty;
    private static int animTime;

    private static boolean isSelectedLocked() {
        return isLocked(selectedIndex);
    }

    // The high flag bit means every listed unlock bit is required, otherwise any one of them is enough.
    private static boolean isLocked(int index) {
        // Trial mode locks every index above 1, whatever the flags hold.
        if (trialMode && index > 1) {
            return true;
        }
        int requirement;
        boolean needsAll = ((requirement = unlockRequirements[index]) & 0x10000000) != 0;
        int mask = requirement & 0xefffffff;
        if (needsAll) {
            if ((unlockedFlags & mask) != mask) {
                return true;
            }
            return false;
        }
        // A zero mask carries no requirement and never locks; with the all-required flag a zero
        // mask passes too.
        if (mask != 0 && (unlockedFlags & mask) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int bit) {
        if ((unlockedFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    // One 18 pixel tile spans 49152 fixed-point units.
    private static int pixelsToFixed(int pixels) {
        // Example: 18 pixels give 49152 and 9 give 24576. The product overflows int above 43690
        // pixels.
        return pixels * 49152 / 18;
    }

    private static int fixedToPixels(int fixed) {
        // Truncates toward zero, so a round trip can lose a pixel: 1 pixel becomes 2730 units,
        // which converts back to 0.
        return fixed * 18 / 49152;
    }

    private static void layoutView() {
        int width;
        // Maps narrower than the 206 pixel area are centred in it: 10 columns are 180 pixels, so
        // viewX is 1 + 13 = 14.
        if ((width = mapColumns * 18) < 206) {
            viewX = 1 + (206 - width) / 2;
            viewWidth = width;
        } else {
            viewX = 1;
            viewWidth = 206;
        }
        int height;
        // The same for height within the 173 pixel band from y 17: 8 rows are 144 high, so viewY
        // is 17 + 14 = 31.
        if ((height = mapRows * 18) < 173) {
            viewY = 17 + (173 - height) / 2;
            viewHeight = height;
        } else {
            viewY = 17;
            viewHeight = 173;
        }
        // Fixed-point sizes are taken after clamping, so they never exceed the visible area.
        viewWidthFixed = pixelsToFixed(viewWidth);
        viewHeightFixed = pixelsToFixed(viewHeight);
    }

    private static void drawBeam(Graphics graphics, int x, int y, int endX, int endY, int index, boolean incoming, boolean outgoing) {
        // -128 marks no beam source; nothing is drawn then, or while frozen.
        if (beamSource != -128 && !isFrozen()) {
            byte length = beamLengths[beamSource];
            // An incoming beam whose progress has reached the source's length is finished and is
            // not drawn.
            if (incoming && beamProgress[index] >= length) {
                return;
            }
            int node = beamStart;
            int steps = random(length);
            // Walks a random number of links from beamStart, from 0 to length-1, so the beam's far
            // end jumps to a different node of the chain each frame.
            while (--steps >= 0) {
                node = nextNode[node];
            }
            int fromX = fixedToPixels(nodeX[node]) - x;
            int fromY = fixedToPixels(nodeY[node]) - y - 9;
            endY -= 9;
            // Phase cycles 1 to 5 with tick; adding index*3 puts neighbouring beams' sparks out of
            // step.
            int phase = 1 + (tick + index * 3) % 5;
            // The clip save slots hold one level only; a nested call would overwrite the outer
            // saved clip, so depth must be 0 on entry and 1 before restoring.
            check(clipDepth == 0);
            clipDepth++;
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipW = graphics.getClipWidth();
            savedClipH = graphics.getClipHeight();
            if (incoming) {
                // The incoming spark sits phase/5 of the way from the source toward the end, so
                // phase 5 places it on the end point.
                int sparkX = fromX + phase * (endX - fromX) / 5;
                int sparkY = fromY + phase * (endY - fromY) / 5;
                // only a small box around the moving spark shows the beam
                if (graphics == bufferGraphics) {
                    // On the back buffer the clip is replaced outright; on any other target it is
                    // intersected with the current clip.
                    setClip(graphics, sparkX - 3, sparkY - 3, 7, 7);
                } else {
                    clipRect(graphics, sparkX - 3, sparkY - 3, 7, 7);
                }
                graphics.setColor(39423);
                drawLine(graphics, endX - 1, endY, fromX - 1, fromY);
                drawLine(graphics, endX, endY - 1, fromX, fromY - 1);
                drawLine(graphics, endX + 2, endY, fromX + 2, fromY);
                drawLine(graphics, endX, endY + 2, fromX, fromY + 2);
                graphics.setColor(52479);
                drawLine(graphics, endX, endY, fromX, fromY);
                drawLine(graphics, endX + 1, endY, fromX + 1, fromY);
                graphics.setColor(16777215);
                drawLine(graphics, endX, endY + 1, fromX, fromY + 1);
            } else if (outgoing) {
                // The outgoing spark runs from the end point toward the source in sevenths: phase
                // 1 puts it 2/7 of the way and phase 5 at 6/7, so it never reaches the source.
                int sparkX = endX + (phase + 1) * (fromX - endX) / 7;
                int sparkY = endY + (phase + 1) * (fromY - endY) / 7;
                if (graphics == bufferGraphics) {
                    setClip(graphics, sparkX - 3, sparkY - 3, 7, 7);
                } else {
                    clipRect(graphics, sparkX - 3, sparkY - 3, 7, 7);
                }
                graphics.setColor(16729156);
                drawLine(graphics, endX - 1, endY, fromX - 1, fromY);
                drawLine(graphics, endX, endY - 1, fromX, fromY - 1);
                drawLine(graphics, endX + 2, endY, fromX + 2, fromY);
                drawLine(graphics, endX, endY + 2, fromX, fromY + 2);
                graphics.setColor(16746632);
                drawLine(graphics, endX, endY, fromX, fromY);
                graphics.setColor(16772846);
                drawLine(graphics, endX, endY + 1, fromX, fromY + 1);
            }
            check(clipDepth == 1);
            clipDepth--;
            // The saved clip is restored whether or not either branch drew.
            setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
            // A new sparkle period starts when none is running or the last one has run out; its
            // length of 17, 25 or 30 ticks is picked by tick modulo 3.
            if (sparkleStart == -1 || tick - sparkleStart > sparkleDuration) {
                sparkleStart = tick;
                switch (tick % 3) {
                    case 0:
                        sparkleDuration = 17;
                        break;
                    case 1:
                        sparkleDuration = 25;
                        break;
                    case 2:
                        sparkleDuration = 30;
                        break;
                    default:
                        break;
                }
                sparkleFlag = false;
            }
            return;
        }
    }

    private static boolean isInBounds(int x, int y) {
        if (x >= boundsLeft && x <= boundsRight && y >= boundsTop && y <= boundsBottom) {
            return true;
        }
        return false;
    }

    private static int easeInOut(int from, int to, int time, int duration) {
        // Time is clamped to the duration, so the result holds at the end value afterwards;
        // duration must not be zero.
        int elapsed = min(time, duration);
        int delta;
        int distance = abs(delta = to - from);
        return from + sign(delta) * (sinScaled(384 + (elapsed << 8) / duration, distance) + distance) / 2;
    }

    private static int easeOut(int from, int to, int time, int duration) {
        // Same clamping as above; a zero duration divides by zero.
        int elapsed = min(time, duration);
        int delta = to - from;
        return from + sinScaled((elapsed << 7) / duration, abs(delta)) * sign(delta);
    }

    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        // Bands are 3 pixels high; height must be at least 6, because fewer than two bands divides
        // by zero below.
        int bands = height / 3;
        int startColor = 0;
        // Colours are recomputed only when the band count or target colour changes.
        if (gradientColors == null || bands != gradientSize || gradientFrom != startColor || gradientTo != toColor) {
            gradientColors = new int[bands];
            gradientSize = bands;
            gradientFrom = startColor;
            gradientTo = toColor;
            int last = gradientColors.length - 1;
            for (int band = 0; band <= last; band++) {
                // The weight runs from 0 on the first band to 256 on the last; with 22 bands it
                // steps by 256/21, so band 1 gets 12.
                gradientColors[band] = blendColor(startColor, toColor, (band << 8) / last);
            }
        }
        // Height 68 gives 22 bands of 3 pixels, covering 66; the remainder is left unpainted.
        int bandHeight = height / bands;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(gradientColors[band]);
            fillRect(graphics, 0, y + band * bandHeight, 208, bandHeight);
        }
    }

    // Direction 1 points up, 2 right, 4 down, 8 left.
    private static void drawArrow(Graphics graphics, int x, int y, int width, int height, int color, int direction) {
        graphics.setColor(color);
        // Each pass drops the length by 2 and moves one pixel in, trimming a pixel from both ends:
        // a width of 5 gives lines of 5, 3 and 1 pixels.
        int length = direction != 1 && direction != 4 ? height - 1 : width - 1;
        int step = 0;
        while (length >= 0) {
            // For up and left the longest line lies at the far edge and the lines shrink back
            // toward the origin; for down and right they start at the origin.
            int position = direction != 4 && direction != 2 ? height - step - 1 : step;
            if (direction != 1 && direction != 4) {
                drawLine(graphics, x + position, y + step, x + position, y + step + length);
            } else {
                drawLine(graphics, x + step, y + position, x + step + length, y + position);
            }
            length -= 2;
            step++;
        }
    }

    private static boolean drawDialog(long area, long downArrowArea, long upArrowArea, int offsetX, int offsetY, boolean highlighted, boolean centerVertically, int maxLines) {
        TextBox box;
        if ((box = getDialog()) == null) {
            // Returns false without drawing when there is no dialog.
            return false;
        }
        box.highlighted = highlighted;
        // The area packs its fields as 16 bit parts: x in the top bits, y below it, height in the
        // lowest 16.
        int x = (int) (area >> 48) & 0xffff;
        int y = (int) (area >> 32) & 0xffff;
        int width = rectWidth(area);
        int height = (int) area & 0xffff;
        // % binds before >>, so the default offset is half of the space left below the last whole
        // line.
        int offset = height % fontHeight(1) >> 1;
        int textHeight;
        if (centerVertically && (textHeight = measureText(width, height, TextBox.getTextId(), maxLines, maxLines)) < height) {
            offset = height - textHeight >> 1;
        }
        boolean shifted = offset != 0;
        if (shifted) {
            // Bounds are shifted only for painting and restored afterwards, so the box keeps its
            // unshifted rectangle.
            box.bounds = packRect(x, y + offset, width, height);
        }
        box.paint(g);
        if (shifted) {
            box.bounds = packRect(x, y, width, height);
        }
        if (TextBox.canScrollDown()) {
            pushRegion(downArrowArea, 0, 0);
            // Four black copies one pixel off in each direction form an outline, then the white
            // arrow is drawn inset by one and two pixels smaller. Arrows are hidden while the box
            // is in state 2.
            if (box.getState() != 2) {
                drawArrow(g, -1, 0, WIDTH, HEIGHT, 0, 4);
                drawArrow(g, 1, 0, WIDTH, HEIGHT, 0, 4);
                drawArrow(g, 0, -1, WIDTH, HEIGHT, 0, 4);
                drawArrow(g, 0, 1, WIDTH, HEIGHT, 0, 4);
                drawArrow(g, 1, 1, WIDTH - 2, HEIGHT - 2, 16777215, 4);
            }
            popRegion();
        }
        if (TextBox.canScrollUp()) {
            pushRegion(upArrowArea, 0, 0);
            if (box.getState() != 2) {
                drawArrow(g, -1, 0, WIDTH, HEIGHT, 0, 1);
                drawArrow(g, 1, 0, WIDTH, HEIGHT, 0, 1);
                drawArrow(g, 0, -1, WIDTH, HEIGHT, 0, 1);
                drawArrow(g, 0, 1, WIDTH, HEIGHT, 0, 1);
                drawArrow(g, 1, 1, WIDTH - 2, HEIGHT - 2, 16777215, 1);
            }
            popRegion();
        }
        return true;
    }

    private static String getModeName() {
        if (modeIndex <= 1) {
            return getString(101 + modeIndex);
        }
        return getString(104);
    }

    private static void storeSelection() {
        savedSelection = getSelection();
        int screen;
        // Screens 13 and 14 also keep their option state, as 1 or 0.
        if ((screen = screenId) == 13 || screen == 14) {
            optionValue = isOptionEnabled() ? 1 : 0;
        }
    }

    private static void applyPendingMove() {
        int count = getItemCount();
        // Captured before the change so the old item is still known.
        previousSelection = getSelection();
        // Adding count keeps the sum non-negative while the move is at most count steps back: 4
        // items, selection 0, move -1 gives 3. An empty list divides by zero.
        setSelection((count + getSelection() + pendingMove) % count);
        pendingMove = 0;
    }

    private static void drawSelector(int unusedRow, int rows, String title, String subtitle, boolean highlighted) {
        drawSelectorAt(rows, 0, title, subtitle, getSelection(), highlighted);
    }

    private static void drawSelectorAt(int rows, int offsetX, String title, String subtitle, int index, boolean highlighted) {
        if (title != null) {
            drawCenteredLine(offsetX, rows - 1, title);
        }
        if (subtitle != null) {
            drawCenteredLine(offsetX, rows - 2, subtitle);
        }
        // The row band is 16 pixels high, counted up from y 167: rows of 2 put it at y 135.
        pushRect(0, 167 - (rows << 4), 208, 16);
        g.setClip(0, 0, 208, 208);
        String text;
        switch (screenId) {
            case 13:
                text = getString(index + 22);
                break;
            case 14:
                text = getString(index + 22);
                break;
            case 20:
                text = getString(index + 22);
                break;
            case 23:
                {
                    String[] names = new String[nameCount];
                    for (int n = 0; n < nameCount; n++) {
                        names[n] = getEntryName(n);
                    }
                    // index must be below nameCount.
                    text = names[index];
                    break;
                }
            case 28:
                text = getSettingText(index);
                break;
            case 31:
                text = getSettingText(index);
                break;
            case 42:
                text = formatString(130, getEntryValue(index + 1), null, null, null, null);
                break;
            case 51:
                text = getString(index + 22);
                break;
            default:
                text = getCommandLabel(optionLabelIds[index]);
                break;
        }
        int lineHeight = fontHeight(1);
        int textWidth = textWidth(1, text);
        int textX = WIDTH / 2 - textWidth / 2;
        int arrowSize = lineHeight >> 1;
        int arrowY = HEIGHT / 2 - 3;
        drawString(1, text, textX, HEIGHT / 2, 6);
        // Both arrows leave a gap of twice the arrow size beside the text: the right one starts
        // that far past it, the left one ends that far before it.
        drawArrow(g, textX + textWidth + (arrowSize << 1), arrowY, arrowSize, arrowSize, 16767288, 2);
        drawArrow(g, textX - arrowSize * 3, arrowY, arrowSize, arrowSize, 16767288, 8);
        popRegion();
    }

    private static void drawCenteredLine(int offsetX, int row, String text) {
        // Each row moves the region up 16 pixels.
        pushRegion(717273169936L, offsetX, -row << 4);
        int textWidth = textWidth(1, text);
        drawString(1, text, WIDTH / 2 - textWidth / 2, HEIGHT / 2, 6);
        popRegion();
    }

    private static int subgroupOf(int entry) {
        return lookupIndex(groupOf(entry), subgroupCount, subgroupTable, false);
    }

    private static int groupOf(int entry) {
        return lookupIndex(entry, groupCount, groupTable, false);
    }

    private static boolean isLastInGroup(int entry) {
        // True for the last entry, or when the next entry belongs to the following group.
        if (entry != entryCount - 1 && groupOf(entry) != groupOf(entry + 1) - 1) {
            return false;
        }
        return true;
    }

    private static String getSettingText(int value) {
        if (value <= 1) {
            return getString(value + 96);
        }
        return getString(100);
    }

    private static int drawStarfield(boolean redraw, boolean stars, boolean slideIn) {
        // Without sliding, the offset stays at -208.
        int offset = slideIn ? easeInOut(-208, 0, animTime, 32) : -208;
        drawBackground(0);
        fillGradient(g, 0, 138, 208, 68, 0, 2368321);
        if (stars) {
            // fixed seed keeps the stars in place between frames
            Globals.random.setSeed(600L);
            int star = 30;
            while (--star >= 0) {
                int depth = random(100);
                // Adding 208 keeps the sum non-negative for offsets down to -208, so the modulo
                // never goes negative; nearer stars, with smaller depth, shift further with the
                // offset.
                int starX = (208 + random(208) + offset * (100 - depth) / 100) % 208;
                int starY = random(204);
                int color;
                // Only every seventh near star gets a cross; odd-numbered ones skip the centre
                // dot.
                if (depth < 50 && star % 7 == 0) {
                    g.setColor(3819971);
                    fillRect(g, starX - 1, starY, 3, 1);
                    fillRect(g, starX, starY - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    color = 11184810;
                } else {
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                g.setColor(color);
                fillRect(g, starX, starY, 1, 1);
            }
        }
        // While sliding, the whole screen is redrawn each frame.
        if (offset != 0) {
            invalidate(true);
        }
        return offset;
    }

    private static void drawSoftkeys() {
        int barY;
        if (screenId != 31 && screenId != 41 && screenId != 51 && screenId != 14 && screenId != 32 && screenId != 40 && screenId != 57 && screenId != 36 && screenId != 58 && screenId != 59
                && screenId != 60 && screenId != 26 && screenId != 62 && screenId != 52) {
            g.setColor(36, 35, 65);
            // On these screens the bar starts at y 200 for screen 47 and at 204 elsewhere.
            barY = screenId != 47 ? 204 : 200;
        } else {
            g.setColor(0);
            barY = 204;
        }
        g.fillRect(0, barY, 208, 16);
        int leftId;
        // -128 marks an empty slot; the left label falls back to slot 5, the right to slot 3.
        if ((leftId = softkeyIds[0]) == -128) {
            leftId = softkeyIds[5];
        }
        String left = leftId == -128 ? null : getCommandLabel(leftId);
        int rightId;
        if ((rightId = softkeyIds[1]) == -128) {
            rightId = softkeyIds[3];
        }
        String right = rightId == -128 ? null : getCommandLabel(rightId);
        pushRegion(2252607280185360L, 0, 0);
        clipDirty = true;
        g.setClip(0, 0, 208, 208);
        drawAligned(1, left, 6);
        clipDirty = true;
        g.setClip(0, 0, 208, 208);
        drawAligned(1, right, 10);
        popRegion();
    }

    private static void drawSpinner(boolean highlighted) {
        Graphics graphics;
        (graphics = g).setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        int radius = 22;
        boolean large;
        // The large layout is used only when a third of the height exceeds 22; otherwise radius 15
        // with 7 dots.
        if (!(large = 22 < HEIGHT / 3)) {
            radius = 15;
        }
        int centerX = WIDTH >> 1;
        int centerY = HEIGHT >> 1;
        int dots = large ? 8 : 7;
        // Advances one dot position every two ticks; with 8 dots each step is 64 units.
        int rotation = (animTime / 2 % dots << 9) / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            int dotX = centerX + cosScaled(rotation + (dot << 9) / dots, radius) - 3;
            int dotY = centerY + sinScaled(rotation + (dot << 9) / dots, radius) - 3;
            int color = dimColor(highlighted ? 13555199 : 7833056, dot * 255 / dots);
            graphics.setColor(color);
            fillRect(graphics, dotX + 1, dotY, 4, 6);
            fillRect(graphics, dotX, dotY + 1, 6, 4);
            int right = dotX + 6 - 1;
            int bottom = dotY + 6 - 1;
            // Half-brightness corner pixels round off each 6 by 6 dot.
            graphics.setColor(dimColor(color, 127));
            fillRect(graphics, dotX + 1, dotY, 1, 1);
            fillRect(graphics, dotX, dotY + 1, 1, 1);
            fillRect(graphics, right - 1, dotY, 1, 1);
            fillRect(graphics, right, dotY + 1, 1, 1);
            fillRect(graphics, dotX, bottom - 1, 1, 1);
            fillRect(graphics, dotX + 1, bottom, 1, 1);
            fillRect(graphics, right, bottom - 1, 1, 1);
            fillRect(graphics, right - 1, bottom, 1, 1);
        }
        if (large && getImage(1, 0) != null) {
            drawImage(graphics, 1, centerX, centerY, 0);
        }
    }

    private static void drawBars(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, closing, 0, 21, 204, 120);
    }

    private static void drawShortBars(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, true, 0, 21, 204, 86);
    }

    private static void drawLetterbox(int time, int duration, boolean closing, int left, int barHeight, int screenBottom, int openHeight) {
        int amount;
        // Closing grows the bars with time and opening shrinks them; at zero nothing is drawn.
        // Duration must not be zero.
        if ((amount = closing ? min(time, duration) : duration - min(time, duration)) > 0) {
            invalidate(true);
            // The top bar reaches 21 pixels and the bottom 204 minus openHeight, e.g. 84 for an
            // openHeight of 120.
            int topHeight = amount * 21 / duration;
            int bottomHeight = amount * (204 - openHeight) / duration;
            g.setColor(0);
            fillRect(g, 0, 0, 208, topHeight);
            fillRect(g, 0, 204 - bottomHeight, 208, bottomHeight);
            return;
        }
    }

    private static void drawDefaultDialog() {
        drawDialog(2252345287114806L, 23644675433299972L, 23644426325196804L, 0, 0, false, false, -1);
    }

    private static int drawCenteredRow(int row, int offsetX, String text, int anchor) {
        pushRegion(717273169936L, 0, (-row << 4) - 0 * fontHeight(1));
        int width = drawAligned(1, text, 3);
        popRegion();
        return width;
    }

    private static void showLoading() {
        resetScreen();
        drawScreen(null, false, false);
        drawSpinner(false);
        invalidate(true);
    }

    private static void showLoadingPlain() {
        resetScreen();
        drawBackground(0);
        drawSpinner(false);
        invalidate(true);
    }

    private static void drawSelectorScreen(int rows, String title, String subtitle, boolean highlighted) {
        drawFrame(true, true);
        drawSelector(0, rows, title, subtitle, false);
    }

    private static void drawDialogScreen(String title, boolean highlighted) {
        drawScreen(title, getDialog() != null, false);
        drawDialog(7037093471453303L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1);
    }

    private static void drawAltDialogScreen(String title) {
        drawTitledScreen(title, getDialog() != null);
        drawDialog(7037093471453303L, 23644641073561604L, 23644087022780420L, 0, 0, true, false, -1);
    }

    private static void drawScreenWithSubtitle(String title, String subtitle) {
        drawScreen(title, true, false);
        if (subtitle != null) {
            drawSubtitle(subtitle);
        }
    }
}
