package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state lives in static parallel arrays: nodes 0..15 in the channel arrays, unit slots
 * 0..15 in the cell arrays, and posX and posY also hold tracks 16..23. A free node has channelMask
 * -128, a free slot cellStates -128 (-1 while live), and a free effect type -1.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    private static int tickCount;
    private static int phase;
    private static int subPhase;
    private static final byte[] soundFlags = new byte[20];
    private static byte[] levelData2;
    private static byte[] auxBuffer;
    private static boolean cameraLocked;
    private static boolean fontLoaded;
    private static String languageCode;
    private static int hoveredMenuItem;
    private static long clearedFlagsA;
    private static long seed;
    private static int baseTime;
    private static int counter;
    private static int lastPressedCount;
    private static int languageCount;
    private static String appCode;
    private static int cursorSlot;
    private static boolean active2;
    private static boolean hintDone;
    private static String[] labels;
    private static boolean hasSaveData;
    public static boolean soundEnabled;
    private static final Stopwatch timer;
    private static int screenId;
    private static int cursorY;
    private static int[] lightLevels;
    private static int camX;
    private static int camY;
    private static int moveDx;
    private static int moveDy;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int anchorX;
    private static int anchorY;
    private static int mapWidth; // Level width in tiles
    private static int mapHeight2; // Level height in tiles
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static byte[] packedTiles;
    private static byte[] bitmapData;
    private static StringBuffer logBuffer;
    private static boolean dirty2;
    private static byte[] gridFlags;
    private static int[] cellIndex;
    private static int activeSlot2;
    private static int activeSprite;
    private static int activeAttackers;
    private static byte[] channelMask;
    private static byte[] channelVolume;
    private static byte[] channelFlags;
    private static int[] channelStart;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellSpan;
    private static byte[] chainLength;
    private static int[] channelTimer;
    private static int[] channelPosition;
    private static int[] channelLength;
    private static int[] channelLoops;
    private static int[] cellStates;
    private static byte[] cellOwners;
    private static int[] cellOrders;
    private static int[] cellNext;
    private static int[] cellPrev;
    private static int[] angle;
    private static int[] cellStamps;
    private static int[] animFrameX;
    private static int[] animFrameY;
    private static byte[] cellTypes;
    private static int[] cellFlags;
    private static int[] cellFlagStamps;
    private static int[] cellHealth;
    private static int[] cellCooldown;
    private static int[] cellTargets;
    private static int[] cellLevels;
    private static byte[] noteBytes;
    private static int[] noteIndices;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static int mapWidth2;
    private static int mapHeight;
    private static int campaignState;
    private static boolean roundPending;
    private static boolean running;
    private static int effectPitch;
    private static String errorText;
    private static int errorCode;
    private static byte[] effectTypes; // Effect type code per effect slot
    private static int[] effectStarts; // Start time of each effect slot
    private static int[] effectX; // World X position of each effect
    private static int[] effectY; // World Y position of each effect
    private static int[] effectSlot;
    private static int[] effectParam;
    private static int randomSeed;
    private static byte comboLevel;
    private static int bonusCount2;
    private static int animTick;
    private static boolean levelLoaded;
    private static int deviceMode;

    private static void clearSlot(int slot) {
        noteBytes[slot] = -128;
        noteIndices[slot] = 0;
    }

    private static void resetCell(int i) {
        cellStates[i] = -128;
        cellOwners[i] = -1;
        cellOrders[i] = -1;
        cellNext[i] = -1;
        cellPrev[i] = -1;
        angle[i] = -1;
        cellStamps[i] = -1;
        animFrameX[i] = 0;
        animFrameY[i] = 0;
        cellTypes[i] = -1;
        cellFlags[i] = 0;
        cellFlagStamps[i] = 0;
        cellHealth[i] = 0;
        cellTargets[i] = -1;
        cellCooldown[i] = 0;
        cellLevels[i] = 0;
    }

    /**
     * channelLength is stamped with animTick only when stamp is set and the bit really changes, so
     * repeated sets keep the first time.
     */
    private static void setStateBit(int slot, int mask, boolean set, boolean stamp) {
        boolean wasSet = (channelPosition[slot] & mask) != 0;
        if (set) {
            channelPosition[slot] |= mask;
        } else {
            channelPosition[slot] &= ~mask;
        }
        if (stamp && wasSet != set) {
            channelLength[slot] = animTick;
        }
    }

    private static boolean hasStateBit(int slot, int mask) {
        if ((channelPosition[slot] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as setStateBit, stamping cellFlagStamps instead.
     */
    private static void setMarkBit(int i, int mask, boolean set, boolean stamp) {
        boolean wasSet = (cellFlags[i] & mask) != 0;
        if (set) {
            cellFlags[i] |= mask;
        } else {
            cellFlags[i] &= ~mask;
        }
        if (stamp && wasSet != set) {
            cellFlagStamps[i] = animTick;
        }
    }

    private static boolean hasMarkBit(int i, int mask) {
        if ((cellFlags[i] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * resetZ also restores drawOrder to identity for this index.
     */
    private static void resetTrack(int i, boolean resetZ) {
        if (resetZ) {
            drawOrder[i] = i;
        }
        posX[i] = 0;
        posY[i] = 0;
    }

    private static void clearNode(int i) {
        channelVolume[i] = -1;
        channelFlags[i] = -1;
        channelMask[i] = -128;
        channelStart[i] = 0;
        cellX[i] = 0;
        cellY[i] = 0;
        cellSpan[i] = 0;
        chainLength[i] = -1;
        channelTimer[i] = -1;
        channelPosition[i] = 0;
        channelLength[i] = 0;
    }

    /**
     * Takes the highest free node from 15 down to 0, or -1 when all 16 are in use. pitch goes into
     * channelMask, where -128 marks a free node, so a pitch of -128 leaves the node looking free.
     * Head and tail start at -2 until allocSlot adds the first slot.
     */
    private static int allocNode(byte id, byte pitch, byte volume, int xStart, int yEnd, byte rhythm, int relaxation) {
        int node;
        int i = 15;
        while (true) {
            if (i < 0) {
                node = -1;
                break;
            } else if (channelMask[i] == -128) {
                node = i;
                break;
            } else {
                i--;
            }
        }
        if (node == -1) {
            return -1;
        }
        // Every node other than types 0 and 5 counts as an attacker; untrackNodeType undoes this
        // when the node is freed.
        if (id != 0 && id != 5) {
            activeAttackers++;
        }
        channelMask[node] = pitch;
        channelVolume[node] = id;
        channelFlags[node] = -2;
        channelStart[node] = xStart;
        cellX[node] = yEnd;
        cellY[node] = xStart;
        cellSpan[node] = yEnd;
        chainLength[node] = rhythm;
        channelTimer[node] = -2;
        channelPosition[node] = 0;
        channelLength[node] = 0;
        channelLoops[node] = relaxation;
        return node;
    }

    /**
     * Units other than types 0 and 5 weaken as attackers accumulate: with 4 active, level 10
     * becomes 10*12/16 = 7; at 16 the product is 0 and max lifts it to 1.
     */
    private static byte scaleForLevel(byte id, byte level) {
        if (id != 0 && id != 5) {
            level = (byte) max(1, (level * (16 - activeAttackers)) / 16);
        }
        return level;
    }

    /**
     * Checks note slots 7 down to 0; note slot i pairs with track i + 16 in posX and posY. Only
     * the first match is cleared.
     */
    private static void releaseMatching(int pitch, int xCoord, byte volume) {
        int i = 8;
        while (true) {
            i--;
            if (i >= 0) {
                if (noteBytes[i] == volume && posX[i + 16] == pitch && posY[i + 16] == xCoord) {
                    clearSlot(i);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Starts at the head; in a chain longer than 1 it walks 1 + randomBelow(len - 1) links, at
     * least one step when randomBelow returns 0 or more.
     */
    private static void releaseChain(int node) {
        int slot = channelFlags[node];
        byte len = chainLength[node];
        if (len > 1) {
            for (int i = 1 + randomBelow(len - 1); i > 0; i--) {
                slot = cellNext[slot];
            }
        }
        setCellValue(slot, 0, 0, false);
    }

    /**
     * id is the owning node and s the unit type. Types 0 and 5 take slots 2 down to 0, all others
     * 15 down to 3, so the two groups never share a slot. en and cx become the position, cy the
     * heading. Returns -1 and leaves the chain untouched when the group is full.
     */
    private static int allocSlot(byte id, int s, int en, int cx, int cy) {
        int index;
        if (s == 0 || s == 5) {
            int i = 2;
            while (true) {
                if (i < 0) {
                    index = -1;
                    break;
                } else if (cellStates[i] == -128) {
                    index = i;
                    break;
                } else {
                    i--;
                }
            }
        } else {
            int i2 = 15;
            while (true) {
                if (i2 < 3) {
                    index = -1;
                    break;
                } else if (cellStates[i2] == -128) {
                    index = i2;
                    break;
                } else {
                    i2--;
                }
            }
        }
        if (index != -1) {
            posX[index] = en;
            posY[index] = cx;
            cellStates[index] = -1;
            initSlot(s, index, cy);
        }
        byte slot = (byte) index;
        if (slot != -1) {
            // -2 marks a node with no slot yet; its first slot becomes both head and tail.
            if (channelFlags[id] == -2) {
                channelFlags[id] = slot;
                channelTimer[id] = slot;
            }
            cellOwners[slot] = id;
            // The new slot's order is the chain length before the increment, so orders run 0,1,2
            // from the head.
            cellOrders[slot] = chainLength[id];
            byte[] bArr = chainLength;
            bArr[id] = (byte) (bArr[id] + 1);
            if (slot != channelFlags[id]) {
                int slotTmp = channelTimer[id];
                cellPrev[slot] = slotTmp;
                if (slotTmp != -1) {
                    cellNext[slotTmp] = slot;
                }
            }
            cellNext[slot] = -1;
            channelTimer[id] = slot;
        }
        return slot;
    }

    /**
     * Unlinks a slot from its owner's chain. prev, next, order, the node type and the 65536 bit
     * are read before resetCell and clearNode wipe them, so these reads must stay first.
     */
    private static void removeNode(int slot) {
        boolean wasFirst;
        boolean wasLast;
        byte id = cellOwners[slot];
        byte slotNode = channelVolume[id];
        boolean lastShot = hasStateBit(id, 65536);
        int prev = cellPrev[slot];
        int next = cellNext[slot];
        if (channelFlags[id] == slot) {
            wasFirst = true;
        } else {
            wasFirst = false;
        }
        if (channelTimer[id] == slot) {
            wasLast = true;
        } else {
            wasLast = false;
        }
        int order = cellOrders[slot];
        if (prev != -1) {
            cellNext[prev] = next;
        }
        if (next != -1) {
            cellPrev[next] = prev;
        }
        byte[] bArr = chainLength;
        bArr[id] = (byte) (bArr[id] - 1);
        resetCell(slot);
        resetTrack(slot, false);
        // The last slot is gone, so the node itself is freed. If it was the player's node the
        // round is reset and no combo or bonus is given.
        if (chainLength[id] == 0) {
            untrackNodeType(id);
            clearNode(id);
            if (id == activeSlot2) {
                activeSlot2 = -128;
                activeSprite = -128;
                resetRound(1);
                return;
            }
            if (slotNode != 5) {
                // Combo rises by 4 per destroyed node and is capped at 16, so 14 becomes 16, not
                // 18.
                if (comboLevel < 16) {
                    comboLevel = (byte) (comboLevel + 4);
                    if (comboLevel > 16) {
                        comboLevel = 16;
                    }
                }
                if (slotNode == 1 && lastShot) {
                    bonusCount2++;
                }
            }
        } else {
            if (wasFirst) {
                channelFlags[id] = (byte) next;
            }
            if (id == activeSlot2) {
                int x = toTileCoord(0);
                int y = toTileCoord(0);
                setDirtyRegion(x, x, y, y);
            }
            if (wasLast) {
                channelTimer[id] = prev;
            }
            if (next != -1) {
                // Renumbers the slots after the gap so orders stay consecutive: with orders
                // 0,1,2,3 and slot 1 removed, the last two become 1 and 2.
                int order2 = order;
                for (int i = next; i != -1; i = cellNext[i]) {
                    cellOrders[i] = order2;
                    order2++;
                }
            }
        }
    }

    private static void untrackNodeType(int node) {
        if (channelVolume[node] != 0 && channelVolume[node] != 5) {
            activeAttackers--;
        }
    }

    private static void beginRound() {
        roundPending = true;
        resetSoundState();
        dirty2 = true;
        deviceMode = 0;
        // The score call gets 25 per unit left in the player's chain, so 4 units give 100.
        updateScore(chainLength[activeSlot2] * 25);
        cursorY = 73;
    }

    private static void resetRound(int mode) {
        roundPending = true;
        resetSoundState();
        dirty2 = true;
        deviceMode = 0;
        campaignState = 1;
        cursorY = 72;
    }

    /**
     * id is the unit type and count the owning node. The first unit takes the node's heading from
     * channelLoops, the rest heading 384. Only a failed first unit returns false; later units that
     * find no slot are skipped.
     */
    private static boolean spawnPath(byte id, int s, int a, int b, byte count) {
        byte c = (byte) allocSlot(count, id, a, b, channelLoops[count]);
        if (c == -1) {
            return false;
        }
        // Adds s - 1 more units: s = 4 gives i = 2, 1, 0.
        int i = s - 1;
        while (--i >= 0) {
            byte k = (byte) allocSlot(count, id, a, b, 384);
            if (k != -1) {
                int xm = a;
                int ym = b;
                if (id == 0) {
                    computeAnchor(c, k, id == 0, false, true);
                    xm = anchorX;
                    ym = anchorY;
                } else {
                    // Spread the extra units on a circle around the spawn point
                    int xx = scaleByCosine((i * 512) / s, 3072);
                    int yy = scaleBySine((i * 512) / s, 3072);
                    // An offset that would leave the map, 0 to width*49152 on each axis, falls
                    // back to the spawn point.
                    if ((a + xx) < 0 || (a + xx) > mapWidth * 49152 || (b + yy) < 0 || (b + yy) > mapHeight2 * 49152) {
                        xm = a;
                        ym = b;
                    } else {
                        xm = a + xx;
                        ym = b + yy;
                    }
                }
                posX[k] = xm;
                posY[k] = ym;
            }
        }
        return true;
    }

    /**
     * Level layout: byte 0 width, byte 1 height, then width*height tile bytes, then as many bitmap
     * bytes. A 20x15 level has tiles at offsets 2..301 and bitmap bytes from 302. The sizes are
     * signed bytes, so dimensions above 127 read negative.
     */
    private static void loadLevel(int nlevel) {
        loadResourceSection("/levels", nlevel + 1, false);
        mapWidth = levelData2[0];
        mapHeight2 = levelData2[1];
        int n = mapWidth * mapHeight2;
        System.arraycopy(levelData2, 2, packedTiles, 0, n);
        System.arraycopy(levelData2, n + 2, bitmapData, 0, n);
    }

    // World coordinates are fixed-point; one tile spans 49152 units.
    private static int toTileCoord(int screen) {
        // Negative coordinates are shifted down a tile, so -1 maps to tile -1 instead of the 0
        // that truncating division gives.
        if (screen < 0) {
            return (screen - 49152) / 49152;
        }
        return screen / 49152;
    }

    /**
     * Offset inside the tile, kept non-negative: -1 gives 49151.
     */
    private static int tileOffset(int screen) {
        if (screen < 0) {
            return 49152 + (screen % 49152);
        }
        return screen % 49152;
    }

    /**
     * Tile 2 has its centre at 2*49152 + 24576 = 122880.
     */
    private static int tileCenter(int tile) {
        return (tile * 49152) + 24576;
    }

    private static byte tileAt(int x, int y) {
        return getTileType(toTileCoord(x), toTileCoord(y));
    }

    private static void selectLevel(int lvl) {
        effectPitch = lvl;
        setStatusText(intToString(lvl));
        logBuffer.append("/");
        logBuffer.append(intToString(errorCode));
        errorText = logBuffer.toString();
        levelLoaded = true;
    }

    /**
     * Stores position and tile type and keeps mark bits: 2 from the tile's mask, 4 for a type 24
     * tile one tile away, and 128 for a blocked neighbour on the player's node.
     */
    private static void updateUnit(int id, int idx, int x, int y) {
        boolean f2;
        boolean z = true;
        posX[idx] = x;
        posY[idx] = y;
        byte c = tileAt(x, y);
        cellTypes[idx] = c;
        boolean f1 = hasMarkBit(idx, 2);
        boolean newFlag = hasMaskA(c);
        setMarkBit(idx, 2, newFlag, false);
        // Speed depends on bit 2, so the vector is recomputed only when that bit flips.
        if (f1 != newFlag) {
            computeSlotVector(channelVolume[id], idx, angle[idx]);
        }
        int px = tileOffset(x);
        int py = tileOffset(y);
        if (!hasMarkBit(idx, 2)) {
            int i = y;
            int i2 = x;
            if (tileAt(i2 - 49152, i) == 24 || tileAt(i2 + 49152, i) == 24 || tileAt(i2, i - 49152) == 24 || tileAt(i2, i + 49152) == 24) {
                f2 = true;
            } else {
                f2 = false;
            }
        } else {
            f2 = false;
        }
        setMarkBit(idx, 4, f2, false);
        if (id == activeSlot2) {
            // 12288 and 36864 are a quarter and three quarters of a tile; the left neighbour
            // counts unless the unit is in the rightmost quarter, the right one unless it is in
            // the leftmost quarter, and likewise vertically.
            if (px < 36864 && isBlockedAt(x - 49152, y, false)) {
                z = true;
            } else if (px > 12288 && isBlockedAt(x + 49152, y, false)) {
                z = true;
            } else if (py < 36864 && isBlockedAt(x, y - 49152, false)) {
                z = true;
            } else if (py <= 12288 || !isBlockedAt(x, y + 49152, false)) {
                z = false;
            }
            setMarkBit(idx, 128, z, false);
            if (z) {
                // cellTargets keeps the last tick the unit touched a blocked neighbour.
                cellTargets[idx] = animTick;
            }
            if (idx == activeSprite) {
                if (f2 || tileAt(x + cursorOffsetX, y + cursorOffsetY) == 24) {
                    boolean z2 = hasMarkBit(idx, 1);
                    if (z2 || (animTick - cellFlagStamps[idx] <= 8 && timer.getElapsed() - baseTime >= 100)) {
                        return;
                    }
                    setMarkBit(idx, 256, true, false);
                    return;
                } else if (hasMarkBit(idx, 2)) {
                    return;
                } else {
                    setMarkBit(idx, 256, false, false);
                    return;
                }
            } else {
                // Other units of the player's node take bit 4 from the active sprite, replacing
                // the value set above.
                setMarkBit(idx, 4, idx != activeSprite && hasMarkBit(activeSprite, 4) && !hasMarkBit(idx, 2), false);
                return;
            }
        }
    }

    private static void initSlot(int id, int idx, int angle2) {
        angle[idx] = angle2;
        cellStamps[idx] = animTick;
        computeSlotVector(id, idx, angle2);
    }

    /**
     * Speed is 4915, half of 9830, while bit 2 is set; otherwise 9830 for type 0, 4096 for type 1
     * and 6144 for the rest. For the active sprite, mapWidth2 and mapHeight keep the unslowed 9830
     * vector even while bit 2 halves the real one.
     */
    private static void computeSlotVector(int id, int idx, int angle2) {
        int v;
        if (hasMarkBit(idx, 2)) {
            v = 4915;
        } else if (id == 0) {
            v = 9830;
        } else if (id == 1) {
            v = 4096;
        } else {
            v = 6144;
        }
        int dx = scaleByCosine(angle2, v);
        int dy = scaleBySine(angle2, v);
        animFrameX[idx] = dx;
        animFrameY[idx] = dy;
        if (idx == activeSprite) {
            if (v == 4915) {
                mapWidth2 = scaleByCosine(angle2, 9830);
                mapHeight = scaleBySine(angle2, 9830);
                return;
            }
            mapWidth2 = dx;
            mapHeight = dy;
        }
    }

    /**
     * x == 0 and dx == 0 are handled before any slope is taken, so fixedDivide never gets a zero
     * divisor.
     */
    private static boolean isInSector(int dx, int dy, int ax, int ay, int bx, int by, int tolerance) {
        int x = bx - ax;
        int y = by - ay;
        // The b - a vector is shifted 4096 along each axis, with the direction picked by the signs
        // of dx and dy, before the slopes are compared.
        if (dx < 0) {
            y += 4096;
            if (dy < 0) {
                x -= 4096;
            } else {
                x += 4096;
            }
        } else {
            y -= 4096;
            if (dy < 0) {
                x -= 4096;
            } else {
                x += 4096;
            }
        }
        if (x == 0) {
            if (dx > 0) {
                if (y > 0) {
                    return true;
                }
                return false;
            } else if (dx >= 0) {
                return false;
            } else {
                if (y < 0) {
                    return true;
                }
                return false;
            }
        }
        int atan2 = fixedDivide(y, x);
        if (dx == 0) {
            if (dy < 0) {
                if (x > 0) {
                    return true;
                }
                return false;
            } else if (x >= 0) {
                return false;
            } else {
                return true;
            }
        } else if ((x > 0 && dx > 0) || (x < 0 && dx < 0)) {
            if (atan2 > fixedDivide(dy, dx)) {
                return true;
            }
            return false;
        } else if (atan2 < fixedDivide(dy, dx)) {
            return true;
        } else {
            return false;
        }
    }

    private static void fireEvent(byte id, int x, int y) {
        addEffect((byte) 8, x, y, 0, timer.getElapsed());
    }

    // Pseudo-random step; the state is updated before scrambling the output
    private static int nextRandom() {
        // int arithmetic wraps here; masking with Integer.MAX_VALUE keeps the result in
        // 0..Integer.MAX_VALUE.
        randomSeed = (randomSeed + 845421) ^ 0xdeece66d;
        return (randomSeed * -554899859 + 11) & Integer.MAX_VALUE;
    }

    private static int addEffect(byte type, int wx, int wy, int param, int start) {
        // Effects exist only on screen 40. Elsewhere, and when all 5 slots are busy, -1 is
        // returned.
        if (screenId != 40) {
            return -1;
        }
        int slot = -1;
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return slot;
        }
        effectTypes[slot] = type;
        effectX[slot] = wx;
        effectY[slot] = wy;
        effectSlot[slot] = param;
        effectParam[slot] = start;
        // The start is stamped from animTick*90, the clock drawEffects measures against; the start
        // argument only goes into effectParam.
        effectStarts[slot] = animTick * 90;
        return slot;
    }

    private static void drawEffects(Graphics g2, int viewX, int viewY, int cellSize) {
        int now = animTick * 90;
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] != -1) {
                // Start and now are both animTick*90, the same units as duration; shifting by 10
                // makes part run 0..1023. Example: 180 units into a 400 effect gives 180*1024/400
                // = 460.
                int elapsed = (now - effectStarts[i]) << 10;
                int duration = 1000;
                switch (effectTypes[i]) {
                    case 0:
                        duration = 400;
                        break;
                    case 1:
                        duration = 300;
                        break;
                    case 2:
                        duration = 2000;
                        break;
                    case 3:
                        // A duration of -1 turns any non-negative elapsed value into a part of
                        // zero or below.
                        duration = -1;
                        break;
                    case 4:
                        duration = -1;
                        break;
                    case 5:
                        duration = -1;
                        break;
                    case 6:
                        duration = 2000;
                        break;
                    case 7:
                        duration = 1000;
                        break;
                    case 8:
                        duration = 700;
                        break;
                    case 9:
                        duration = 700;
                        break;
                    case 10:
                        duration = 700;
                        break;
                    case 11:
                        duration = -1;
                        break;
                }
                // Progress of the effect, 0..1023 while it is running
                int part = elapsed / duration;
                if (part < 1024) {
                    int ex = fromFixed(effectX[i]) - viewX;
                    int ey = fromFixed(effectY[i]) - viewY;
                    switch (effectTypes[i]) {
                        case 0:
                            g2.setColor(16777215);
                            // Size grows linearly to 72 at part 300, then shrinks to 0 over the
                            // remaining 724 steps; at part 150 or 662 it is 36.
                            int dim = part < 300 ? (part * 72) / 300 : 72 - ((72 * (part - 300)) / 724);
                            fillCircle(g2, ex - (dim >> 1), ey - (dim >> 1), dim, dim);
                            break;
                        case 1:
                            g2.setColor(16777198);
                            int dim2 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g2, ex - (dim2 >> 1), ey - (dim2 >> 1), dim2, dim2);
                            break;
                        case 8:
                            g2.setColor(11206655);
                            int dim3 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g2, ex - (dim3 >> 1), ey - (dim3 >> 1), dim3, dim3);
                            break;
                        case 9:
                        case 10:
                            g2.setColor(16755200);
                            int dim4 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g2, ex - (dim4 >> 1), ey - (dim4 >> 1), dim4, dim4);
                            break;
                    }
                } else {
                    switch (effectTypes[i]) {
                        case 3:
                            // The top bit of the tile byte is cleared and the low 7 bits are kept.
                            packedTiles[effectSlot[i]] = (byte) (packedTiles[effectSlot[i]] & Byte.MAX_VALUE);
                            break;
                        case 11:
                            packedTiles[effectSlot[i]] = (byte) (packedTiles[effectSlot[i]] & Byte.MAX_VALUE);
                            break;
                    }
                    effectTypes[i] = -1;
                }
            }
        }
    }

    private static boolean isRunning() {
        if (running) {
            return true;
        }
        return false;
    }

    // Pushes the moving unit away from nearby units, with a sideways component
    private static void applySeparation(int idx) {
        // Checks the position the move would reach, not the current one.
        int cx = camX + moveDx;
        int cy = camY + moveDy;
        for (int i = 15; i >= 0; i--) {
            if (idx != i && cellStates[i] == -1) {
                byte id = cellOwners[i];
                // The player's active sprite is ignored while it has bit 1 set.
                if (id != activeSlot2 || i != activeSprite || !hasMarkBit(activeSprite, 1)) {
                    int ox = posX[i];
                    int oy = posY[i];
                    // 18432 is three eighths of a tile.
                    if (withinRadius(cx, cy, ox, oy, 18432)) {
                        // Each nearby unit adds 4096 per axis away from it, plus a perpendicular
                        // push whose side depends on which index is lower, so two units slide past
                        // each other in opposite directions.
                        int ddx = signum(cx - ox) << 12;
                        int ddy = signum(cy - oy) << 12;
                        int tx = i < idx ? -ddy : ddy;
                        int ty = i < idx ? ddx : -ddx;
                        moveDx += ddx + tx;
                        moveDy += ddy + ty;
                    }
                }
            }
        }
    }
}
