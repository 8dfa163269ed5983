package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener
{
    private static int tickCount;
    private static Graphics screenGraphics;
    private static int phase;
    private static int currentLevel = -1;
    private static byte[] auxBuffer;
    private static int cameraX;
    private static String languageCode;
    private static long seed;
    private static int languageCount;
    private static int languageIndex;
    private static char alignment;
    private static int maxLineWidth;
    private static int menuIndex2;
    private static int level;
    private static int stageIndex;
    private static int activeSlot;
    private static final Stopwatch timer;
    private static ScrollText activeDialog;
    private static int camX;
    private static int camY;
    private static int moveDx;
    private static int moveDy;
    private static int anchorX;
    private static int anchorY;
    private static int mapWidth;
    private static int mapHeight2;
    private static Graphics backBuffer;
    private static StringBuffer logBuffer;
    private static StringBuffer debugBuffer;
    private static boolean dirty2;
    private static byte[] gridFlags;
    private static int[] cellIndex;
    private static int activeSlot2;
    private static int activeSprite;
    private static byte[] channelVolume;
    private static byte[] channelFlags;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellSpan;
    private static byte[] chainLength;
    private static byte[] cellOwners;
    private static int[] cellOrders;
    private static int[] cellNext;
    private static int[] cellPrev;
    private static int[] angle;
    private static int[] animFrameX;
    private static int[] animFrameY;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] originX;
    private static int[] originY;
    private static int[] posX;
    private static int[] posY;
    private static int patternIndex;
    private static int patternLength;
    private static int patternStep;
    private static int patternRepeat;
    private static int elapsed;
    private static boolean heroAlive;
    private static int moveCount;
    private static int historyIndex;
    private static int[] historyBuffer;
    private static int effectIndex;
    private static int attackCount;
    private static int bestScore2;
    private static boolean cheatOne;
    private static boolean flagH;
    private static int[] groupFirst;
    private static int[] bitCounts;
    private static boolean blockedFlag;
    private static boolean blockedAhead;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int cursorX;
    private static int cursorY2;
    private static byte[] commandBytes;
    private static int boardMask;
    private static char[] commandChars;
    private static int commandLength;
    private static byte comboLevel;
    private static int bufferSize;
    private static int minValue;
    private static String labelText;
    private static int focusX;
    private static int focusY;
    private static int focusSince;
    private static String buttonText;
    private static int ammo;
    private static int animTick;
    private static int buttonWidth;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    private static int gridSelected;
    private static int itemIndex;
    private static int itemCount;
    private static int itemWidth;
    private static int hudX;
    private static int hudY;
    private static boolean saveValid;
    private static boolean nameDirty;
    private static int cachedSize;

    private static int stepUnit(byte dir, int unit, boolean blocking) {
        int baseX = camX;
        int baseY = camY;
        if (isBlockedAt(baseX + moveDx, baseY + moveDy, blocking)) {
            int probe = dir == 1 ? 4096 : 9830;
            int angleA;
            int angleB = angleA = angle[unit];
            int angleC = angleA;
            boolean blockA = isBlockedOffset(baseX, baseY, angleB, probe, blocking);
            boolean blockB = isBlockedOffset(baseX, baseY, angleC, probe, blocking);
            int tries = 512;
            // Turn both ways from the current heading until one direction is free.
            for (; --tries >= 0 && blockA && blockB; blockA = isBlockedOffset(baseX, baseY, angleB, probe, blocking), blockB = isBlockedOffset(baseX, baseY, angleC, probe, blocking)) {
                // Angles run 0 to 511 for a full turn. Adding 512 before the modulo keeps the
                // decrement from going negative, and 512 tries let each side sweep the whole
                // circle.
                angleB = (angleB + 512 + 1) % 512;
                angleC = (angleC + 512 - 1) % 512;
            }
            // These tile lookups read moveDx and moveDy before they are overwritten below, so they
            // describe the originally blocked destination, not the chosen detour.
            int tileX = toTileCoord(baseX + moveDx);
            int tileY = toTileCoord(baseY + moveDy);
            byte tileType = getTileType(tileX, tileY);
            byte cellValue = getCellValue(tileX, tileY);
            int pick;
            // When both sides are free angleB wins, and if both are still blocked after the sweep
            // angleC is used. The move becomes a vector of length probe along that angle.
            moveDx = scaleByCosine(pick = !blockA ? angleB : angleC, probe);
            moveDy = scaleBySine(pick, probe);
            if (dir != 0) {
                initSlot(dir, unit, pick);
                return -3;
            }
            if (unit == activeSprite) {
                if (tileType == 24) {
                    moveDx = 0;
                    moveDy = 0;
                    return -4;
                }
                int nearX = toTileCoord(posX[activeSprite]);
                int nearY = toTileCoord(posY[activeSprite]);
                // Stop when both neighbouring tiles in the heading's quadrant are blocked.
                if (angleA > 256 && angleA < 384) {
                    if (isBlockedAt(tileCenter(nearX - 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY - 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (angleA > 128 && angleA < 256) {
                    if (isBlockedAt(tileCenter(nearX - 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY + 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (angleA > 384 && angleA < 512) {
                    if (isBlockedAt(tileCenter(nearX + 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY - 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (angleA > 0 && angleA < 128 && isBlockedAt(tileCenter(nearX + 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY + 1), true)) {
                    moveDx = 0;
                    moveDy = 0;
                    return -2;
                }
            } else if (((0xe46000 & 1 << tileType) != 0 ? 1 : 0) != 0 || cellValue == 3) {
                initSlot(dir, unit, pick);
                return -3;
            }
        }
        return 1;
    }

    /**
     * Nudges moveDx one step away from a blocked neighbouring cell when the offset inside the cell
     * is in its first or last quarter of 49152 (below 12288 or above 36864). The first argument is
     * used as a world x coordinate.
     */
    private static void adjustX(int unit, int offset) {
        int offsetValue;
        if ((offsetValue = tileOffset(unit)) < 12288 && isBlockedAt(unit - 49152, offset, false)) {
            moveDx += 4096;
            return;
        }
        if (offsetValue > 36864 && isBlockedAt(unit + 49152, offset, false)) {
            moveDx -= 4096;
        }
    }

    private static void scanLine(int unit, int x0, int y0) {
        blockedFlag = false;
        blockedAhead = false;
        int tileX = toTileCoord(posX[unit]);
        int tileY = toTileCoord(posY[unit]);
        int deltaX = tileX - x0;
        int deltaY = tileY - y0;
        int signX = signum(deltaX);
        int signY = signum(deltaY);
        int absX = absolute(deltaX);
        int absYCount;
        // Walk along the longer axis of the line between the unit and the given tile.
        if ((absYCount = absolute(deltaY)) > absX) {
            int steps = absYCount;
            while (--steps >= 0) {
                // Division truncates, so deltaX 2 and deltaY 4 at step 3 give sx = x0 + 1.
                int sx = x0 + signY * steps * deltaX / deltaY;
                int sy = y0 + signY * steps;
                byte cell;
                if ((cell = getTileType(sx, sy)) == 24) {
                    blockedFlag = true;
                    continue;
                }
                if (hasMaskB(cell) || getCellValue(sx, sy) == 3) {
                    blockedAhead = true;
                    return;
                }
            }
            return;
        }
        int steps = absX;
        while (--steps >= 0) {
            int sx = x0 + signX * steps;
            int sy = y0 + signX * steps * deltaY / deltaX;
            byte cell;
            if ((cell = getTileType(sx, sy)) == 24) {
                blockedFlag = true;
                continue;
            }
            if (hasMaskB(cell) || getCellValue(sx, sy) == 3) {
                blockedAhead = true;
                return;
            }
        }
    }

    private static boolean trySetPosition(int unit, int worldX, int worldY) {
        int tileX = toTileCoord(worldX);
        int tileY = toTileCoord(worldY);
        int cx = tileCenter(tileX);
        int cy = tileCenter(tileY);
        // A point farther than 6144 from its cell centre is pulled a fifth of the way toward it:
        // 10000 with centre 20000 becomes 12000. A point already near the centre is left alone and
        // false is returned. The multiply by 80 overflows above about 26.8 million.
        if (!isWithinRadius(cx, cy, worldX, worldY, 6144)) {
            posX[unit] = (worldX * 80 + cx * 20) / 100;
            posY[unit] = (worldY * 80 + cy * 20) / 100;
            return true;
        }
        return false;
    }

    private static void computeAnchor(int unit, int index, boolean flagA, boolean flagB, boolean flagC) {
        // Walks back through cellPrev from index. With flagB that is one link and offset 0;
        // otherwise head must be at least 1 so that groupFirst[head - 1] can be read.
        int groupStart = cellOrders[index];
        int head = flagB ? groupStart : bitCounts[groupStart];
        int offset = groupStart - (flagB ? groupStart : groupFirst[head]);
        int cur = index;
        int steps;
        int stepsLeft = steps = flagB ? 1 : groupStart - groupFirst[head - 1];
        while (--stepsLeft >= 0) {
            cur = cellPrev[cur];
        }
        int baseX = posX[cur];
        int baseY = posY[cur];
        int shift = flagA ? 2 : 4;
        int sizeX = animFrameX[unit] << shift;
        int sizeY = animFrameY[unit] << shift;
        // Both branches shift by the same amount, because (f << 2) / 2 and (f << 4) / 8 are each
        // 2f for non-negative f.
        if (flagC) {
            baseX -= flagA ? sizeX / 2 : sizeX / 8;
            baseY -= flagA ? sizeY / 2 : sizeY / 8;
        }
        // The offset runs along the perpendicular of (sizeX, sizeY). Without flagB it is shifted
        // back by half a step.
        int negY = -sizeY;
        int posXv = sizeX;
        int resultX = baseX + (negY * offset - (flagB ? 0 : negY / 2));
        int resultY = baseY + (posXv * offset - (flagB ? 0 : posXv / 2));
        anchorX = resultX;
        anchorY = resultY;
    }

    private static void moveUnit(int unit, int tx, int ty, boolean flagM) {
        byte cell = cellOwners[unit];
        if (!flagM) {
            int slot = unit;
            byte owner = cell;
            // When the chain head is hit, it takes the next link's position and the hit moves to
            // that link. This swap happens even if the early return below is taken.
            if (channelFlags[owner] == slot && chainLength[owner] > 1) {
                int other = cellNext[slot];
                int oldX = posX[slot];
                int oldY = posY[slot];
                posX[slot] = posX[other];
                posY[slot] = posY[other];
                posX[other] = oldX;
                posY[other] = oldY;
                slot = other;
            }
            unit = slot;
        }
        if (cell == activeSlot2 && flagH) {
            return;
        }
        byte ownerId = channelVolume[cell];
        setMarkBit(unit, 8, true, true);
        if (unit == activeSprite) {
            heroAlive = true;
        }
        int curX = posX[unit];
        int curY = posY[unit];
        int dirAngle = computeAngle(curX - tx, curY - ty);
        // dirAngle points from the target to the unit, so origin is pushed away from (tx, ty).
        int spread = flagM ? 49152 + randomBelow(6144) : 36864;
        prevX[unit] = curX;
        prevY[unit] = curY;
        originX[unit] = curX + scaleByCosine(dirAngle, spread);
        originY[unit] = curY + scaleBySine(dirAngle, spread);
        setMarkBit(unit, 64, flagM, false);
        if (cell == activeSlot2) {
            int lenA = 40;
            int lenB = 11;
            dirty2 = false;
        }
        byte ownerCopy = ownerId;
        byte cellCopy = cell;
        if (cell == activeSlot2) {
            bestScore2++;
            resetProgress();
        } else {
            attackCount++;
            int tick = animTick;
            // historyBuffer is a ring of the last 11 hit ticks.
            historyIndex = (historyIndex + 1) % 11;
            historyBuffer[historyIndex] = tick;
            moveCount++;
            byte base;
            // The channelVolume value must be at least 1 to index commandBytes. For example, base
            // 8 at comboLevel 2 gives 12, which adds 120 to boardMask.
            int extra = (base = commandBytes[ownerCopy - 1]) * comboLevel / 4;
            int total;
            updateScore(total = base + extra);
        }
        // Packs the angle with a low bit that is set when flagM is false.
        addEffect((byte) 1, curX, curY, dirAngle << 1 | ((!flagM ? 1 : 0) != 0 ? 1 : 0), buttonWidth);
    }

    private static void computeScrollBounds() {
        boundsMinX = toFixed(cellWidth + 1) / 2;
        boundsMinY = toFixed(cellHeight + 1) / 2;
        boundsMaxX = mapWidth * 49152 - boundsMinX;
        // When the map is smaller than the view, the maximum collapses onto the minimum, so clamp
        // never gets an inverted range.
        if (boundsMinX > boundsMaxX) {
            boundsMaxX = boundsMinX;
        }
        boundsMaxY = mapHeight2 * 49152 - boundsMinY;
        if (boundsMinY > boundsMaxY) {
            boundsMaxY = boundsMinY;
        }
    }

    private static void updateScroll(int targetX, int targetY, boolean force) {
        // Edges are recomputed only when the target changes. Pass force when the bounds or grid
        // size changed but the target did not.
        if (force || targetX != cursorX) {
            int clampedX;
            // itemCount gets the clamped centre minus half of gridX, and itemWidth gets that plus
            // gridX. gridSelected and itemIndex do the same along y.
            itemWidth = (itemCount = (clampedX = clamp(targetX, boundsMinX, boundsMaxX)) - (gridX >> 1)) + gridX;
            cursorX = clampedX;
            markDirty(false);
        }
        if (force || targetY != cursorY2) {
            int clampedY;
            itemIndex = (gridSelected = (clampedY = clamp(targetY, boundsMinY, boundsMaxY)) - (gridY >> 1)) + gridY;
            cursorY2 = clampedY;
            markDirty(false);
        }
    }

    private static void drawHud(int offX, int offY) {
        if (isRunning()) {
            return;
        }
        int spriteIndex = activeSprite;
        int baseX = posX[spriteIndex];
        int baseY = posY[spriteIndex];
        Graphics gfx = screenGraphics;
        int sx = fromFixed(baseX) - offX;
        int sy = fromFixed(baseY) - offY;
        int left = sx;
        int top = sy - 9;
        boolean marked = hasMarkBit(spriteIndex, 1);
        int angleV = angle[spriteIndex];
        if (cheatOne) {
            int ex = left + fromFixed(patternIndex << 3);
            int ey = top + fromFixed(patternLength << 3);
            int fx = left + fromFixed(patternStep << 3);
            int fy = top + fromFixed(patternRepeat << 3);
            int colorA = 43775;
            gfx.setColor(colorA);
            drawLine(gfx, left, top, ex, ey);
            int colorB = 65535;
            gfx.setColor(colorB);
            drawLine(gfx, left, top, fx, fy);
            int colorC = 16711680;
            gfx.setColor(colorC);
            int lenV = 245760;
            int endX = left + scaleByCosine(angleV, lenV);
            int lenW = 245760;
            drawLine(gfx, left, top, endX, top + scaleBySine(angleV, lenW));
        }
        // A spread of 42 or 85 units is about 30 or 60 degrees of the 512-unit circle.
        int dotGap = marked ? 42 : 85;
        int dotColor = marked ? 16711680 : 65280;
        gfx.setColor(dotColor);
        fillRect(gfx, left + scaleByCosine(angleV - dotGap / 2, 54), top + scaleBySine(angleV - dotGap / 2, 54), 2, 2);
        fillRect(gfx, left + scaleByCosine(angleV + dotGap / 2, 54), top + scaleBySine(angleV + dotGap / 2, 54), 2, 2);
        // One of three dots is highlighted, cycling every 4 ticks. The dots sit at 1/16, 3/16 and
        // 5/16 of a step past hudX and hudY.
        int pulse = animTick / 4 % 3;
        hudX = left + scaleByCosine(angleV, 54);
        hudY = top + scaleBySine(angleV, 54);
        int stepX = scaleByCosine(angleV, 54);
        int stepY = scaleBySine(angleV, 54);
        int dot = 3;
        while (--dot >= 0) {
            int mul = (dot << 1) + 1;
            int dx = hudX + mul * stepX / 16;
            int dy = hudY + mul * stepY / 16;
            int color = pulse == dot ? 16777215 : 13421772;
            gfx.setColor(color);
            fillRect(gfx, dx - 1, dy - 1, 2, 2);
        }
        int elapsedNow;
        // effectIndex must be non-zero. Bars map as 0-17 percent to 1, 18-35 to 2, 36-53 to 3,
        // 54-71 to 4, and 72 or more to 5. A count of 1 becomes 0 when elapsed is 0.
        int percent = (elapsedNow = elapsed) * 100 / effectIndex;
        int level5 = 0;
        int bars;
        if (percent >= 72) {
            bars = 5;
        } else {
            bars = percent / 18 + 1;
        }
        if (bars == 1 && elapsedNow == 0) {
            bars = 0;
        }
        // Each frame in which the bar count falls costs one comboLevel; a rise only records the
        // new count.
        if (bars < bufferSize) {
            bufferSize = bars;
            if (comboLevel > 0) {
                comboLevel--;
            }
        } else if (bars > bufferSize) {
            bufferSize = bars;
        }
        int hot;
        int barColor;
        int barWidth;
        if ((hot = bars > 3 ? 1 : 0) != 0) {
            barColor = 65535;
            barWidth = 2;
        } else {
            barColor = (animTick / 2 & 1) == 0 ? 16733525 : 16768477;
            barWidth = 3;
        }
        int pips = bars;
        int pipIndex = pips;
        // Pips are spread in an arc centred opposite the heading.
        while (--pipIndex >= 0) {
            int idx;
            // Adding 256 is half a turn. Pips are 15 units apart and centred, so three pips fall
            // at -15, 0 and +15 around the opposite heading.
            int pipX = scaleByCosine(idx = (angleV + 512 + 256 + pipIndex * 15 - (pips - 1) * 15 / 2) % 512, 54);
            int pipY = scaleBySine(idx, 54);
            int cx = left + pipX;
            int cy = top + pipY;
            // The shadow is drawn first, one pixel down and right, so the pip lies on top of it.
            fillDot(gfx, cx + 1, cy + 1, -1437248171, barWidth);
            fillDot(gfx, cx, cy, barColor, barWidth);
        }
    }

    /**
     * Draws a square centred on (x, y); an even size sits one pixel up and left of centre.
     */
    private static void fillDot(Graphics graphics, int x, int y, int color, int size) {
        int left = x - size / 2;
        int top = y - size / 2;
        int fill = color;
        graphics.setColor(fill);
        fillRect(graphics, left, top, size, size);
    }

    private static void updateScore(int value) {
        // max keeps the stored score at zero or above. commandLength records the tick of the last
        // change.
        formatScore(max(0, boardMask + value * 10));
        commandLength = animTick;
        saveValid = true;
    }

    /**
     * The buffer is rewritten only when the value changes. Digits fill right to left with zero
     * padding, so 120 in five chars gives "00120"; digits beyond the buffer length are dropped.
     */
    private static void formatScore(int mask) {
        if (mask != AppTHQswcw.boardMask) {
            AppTHQswcw.boardMask = mask;
            char[] chars = AppTHQswcw.commandChars;
            int rest = mask;
            char[] cs2 = chars;
            int digits = 0;
            // Fill the buffer with zero-padded decimal digits, counting the significant ones.
            for (int pos = cs2.length - 1; pos >= 0; pos--) {
                if (rest > 0) {
                    digits++;
                }
                cs2[pos] = (char) (48 + rest % 10);
                rest /= 10;
            }
            max(1, digits);
        }
    }

    private static void resetProgress() {
        if (comboLevel != 0) {
            comboLevel = 0;
        }
        // 5 is the highest bar count drawHud produces, so any lower reading afterwards counts as a
        // drop.
        bufferSize = 5;
    }

    private static void setMode(int value) {
        AppTHQswcw.minValue = value;
        // A value of 0 is shown as "-".
        labelText = buildMessage(25, AppTHQswcw.minValue == 0 ? "-" : intToString(AppTHQswcw.minValue), null, null, null, null);
    }

    private static void clearSelection() {
        // -1 means nothing is focused.
        focusX = -1;
        focusY = -1;
        focusSince = -1;
    }

    private static void setLevelIndex(int ammoCount) {
        AppTHQswcw.ammo = ammoCount;
        buttonText = intToString(ammoCount);
        nameDirty = true;
    }
}
