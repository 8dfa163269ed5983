package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    /**
     * Each flag is a single bit of deviceStatus. processEvents handles set bits lowest first, one
     * per call, so this value order is also the order in which pending notifications run.
     */
    private static final int NOTIFY_INIT_SYSTEM       = 0x00001;
    private static final int NOTIFY_SAVE              = 0x00002;
    private static final int NOTIFY_LOAD              = 0x00004;
    private static final int NOTIFY_LOAD_RECORD_STORE = 0x00008;
    private static final int NOTIFY_PAUSE             = 0x00010;
    private static final int NOTIFY_LOAD_SOUND        = 0x00020;
    private static final int NOTIFY_UNPAUSE           = 0x00040;
    private static final int NOTIFY_DESTROY_APP       = 0x00080;
    private static final int NOTIFY_RESET_SYSTEM      = 0x00100;

    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static int tickCount;
    private static Graphics screenGraphics;
    private static int screenWidth2;
    private static int screenHeight;
    private static int screenState;
    private static int stateIndex;
    private static int[] chainFlags;
    private static byte[] levelData2;
    private static byte[] auxBuffer;
    private static byte[] buffer;
    private static boolean fontLoaded;
    private static int baseTime;
    private static int counter;
    private static int languageIndex;
    private static short[] keyCodes;
    private static char alignment;
    private static int statN;
    private static int auxValue;
    private static int cameraY;
    private static int viewState;
    private static int currentSlot;
    private static int cursorSlot;
    private static int level;
    private static int stageIndex;
    private static int activeSlot;
    private static int colorPhase;
    private static boolean hasSaveData;
    public static boolean soundEnabled;
    private static boolean flagSet;
    private static int menuCursor;
    private static int menuTop;
    private static int anchorX;
    private static int anchorY;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] bitmapData;
    private static StringBuffer logBuffer;
    private static int fadeAlpha;
    private static int beatDelay;
    private static byte gridWidth;
    private static byte hiddenFlags;
    private static byte entryCount;
    private static byte[] itemFlags;
    private static byte[] gridFlags;
    private static byte[] colorTable;
    private static byte[] itemOrder;
    private static int[] cellIndex;
    private static int currNode;
    private static int currNodeType;
    private static int nodeCount;
    private static byte[] channelMask;
    private static byte[] channelFlags;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellSpan;
    private static int[] channelTimer;
    private static int[] channelPosition;
    private static int[] channelLength;
    private static int[] channelLoops;
    private static int[] typeAngle;
    private static int[] typeOffsetX;
    private static int[] typeOffsetY;
    private static byte[] noteBytes;
    private static int[] noteIndices;
    private static int[] posX;
    private static int[] posY;
    private static int midX;
    private static int midY;
    private static int bonusTimer;
    private static int bonusCount;
    private static int[] levelStatus;
    private static int lastAngle2;
    private static int elapsed;
    private static int blockedCount;
    private static boolean gameOver2;
    private static boolean heroAlive;
    private static int pendingAction;
    private static int effectIndex;
    private static int attackCount;
    private static int bestScore2;
    private static int errorCode;
    private static boolean autoPlay;
    private static byte[] effectTypes;
    private static boolean flagM;
    private static int lastPressed;
    private static int bulletTimer;
    private static int jumpCounter;
    private static int fallCounter;
    private static int commandCount;
    private static int boardMask;
    private static char[] commandChars;
    private static int commandLength;
    private static int[] bestScores;
    private static int commandResult;
    private static int cursorRow;
    private static int cursorCol;
    private static int bronzeThreshold;
    private static int bonusCount2;
    private static int buttonIndex;
    private static int buttonWidth;
    private static int buttonState;
    private static int buttonFocus;
    private static boolean buttonPressed;
    private static int levelCode;
    private static boolean isHit;
    private static boolean isWin;
    private static int animOffset;
    private static byte[] markerOrder;
    private static int deviceStatus;
    private static boolean deviceActive;

    /**
     * The marker pulse in pickColor advances only while nothing is loading.
     */
    private static void advanceCounter() {
        if ( ! isLoading())
            animOffset++;
    }

    /**
     * The current level's marker is drawn last because drawMarker leaves its centre in
     * anchorX/anchorY, and the cursor below is drawn there.
     */
    private static void drawBackdrop (boolean paused) {
        int playerY = level;
        int playerX = screenWidth2 / 2;

        screenGraphics.setColor(0x22202f);
        fillRect(screenGraphics, 0, 0, 208, 121);

        int maxStars = 30;
        int x, y, r2, modY;
        // A fixed seed gives the same star field on every repaint.
        GameRandom.random.setSeed(100);
        for (int i = maxStars; --i >= 0; ) {
            y = randomBelow(100);
            // For y in 0..99 this is 1 only when y is 0, so a star shifts by at most one pixel.
            modY = (100 - y) / 100;
            x = randomBelow(208);
            // Adding 208 before the modulo keeps x in 0..207 for any x from -208 up.
            x += 208;
            x += modY;
            x %= 208;
            r2 = randomBelow(120);
            // Every seventh star in the upper half gets a cross. Odd ones stop there, and even
            // ones also get a grey centre dot.
            if (y < 50 && (i % 7) == 0) {
                screenGraphics.setColor(0x3a49c3);
                fillRect(screenGraphics, x - 1, r2, 3, 1);
                fillRect(screenGraphics, x, r2 - 1, 1, 3);
                if ((i & 1) != 0)
                    continue;
                screenGraphics.setColor(0xaaaaaa);
            }
            else {
                // Lower y values draw brighter, giving three depth bands.
                screenGraphics.setColor((y < 50) ? 0x3a49c3 : (y < 70) ? 0x1e214d : 0x0c0d21);
            }
            fillRect(screenGraphics, x, r2, 1, 1);
        }

        // Rows 0..2 are drawn, so gridFlags needs at least three entries. These calls skip the
        // current level.
        drawTiles(0, playerX, 50, 208, 99, playerY);
        drawTiles(1, playerX, 50, 208, 99, playerY);
        drawTiles(2, playerX, 50, 208, 99, playerY);
        drawMarker(playerY, 7, 208, 99, pickColor (playerY));

        int r, delta;
        x =  120;
        y = playerY;
        r = anchorX;
        r2 = anchorY;

        // colorPhase % 4 gives weights 0, 85, 170 and 256.
        delta = scaleBySine(0x100 * (colorPhase % 4) / 3, 0xff);
        delta = blendColor(0xffdd33, 0xffffaa, delta);
        // Four dark copies offset by one pixel give the cursor an outline before the coloured copy
        // is drawn on top.
        drawCursor(r - 1, r2, 0x222222);
        drawCursor(r + 1, r2, 0x222222);
        drawCursor(r, r2 - 1, 0x222222);
        drawCursor(r, r2 + 1, 0x222222);
        drawCursor(r, r2, delta);
        // Level title strings start at id 131, so level 2 reads string 133.
        drawStatusText(1, getString(y + 131), 104, 114, 33);
    }

    /**
     * Draws every marker of one row except the current level's. A marker's number is its column
     * plus the widths of all earlier rows: with gridFlags {5,5,5}, row 1 column 2 is marker 7.
     */
    private static void drawTiles(int row, int startX, int startY, int viewW, int viewH, int playerY) {
        // fixed order in which the level markers are laid out on screen
        if (markerOrder == null) {
            // The entries are a permutation of 0..14. Marker numbers must stay in 0..14, so the
            // row widths may sum to at most 15.
            markerOrder = new byte[15];
            markerOrder[0] = 4;
            markerOrder[1] = 8;
            markerOrder[2] = 5;
            markerOrder[3] = 1;
            markerOrder[4] = 6;
            markerOrder[5] = 14;
            markerOrder[6] = 11;
            markerOrder[7] = 7;
            markerOrder[8] = 9;
            markerOrder[9] = 12;
            markerOrder[10] = 0;
            markerOrder[11] = 13;
            markerOrder[12] = 3;
            markerOrder[13] = 10;
            markerOrder[14] = 2;
        }

        int cols = gridFlags[row];

        int k2 = cols; while (--k2 >= 0) {
            int col = k2;
            int total = col;
            for (int i = row - 1; i >= 0; i--) {
                total += gridFlags[i];
            }
            if (total != playerY)
                drawMarker(total, 7, 208, 99, pickColor (total));
        }
    }


    private static void drawCursor(int x, int y, int limits) {
        screenGraphics.setColor(limits);
        clipRect(screenGraphics, x - 6, y - 6, y - 2);
        setClipRect(screenGraphics, x - 6, y - 6, x - 2);
        clipRect(screenGraphics, x + 6 + 1, y - 6, y - 2);
        setClipRect(screenGraphics, x + 3, y - 6, x + 6 + 1);
        clipRect(screenGraphics, x - 6, y + 2, y + 6 + 1);
        setClipRect(screenGraphics, x - 6, y + 6 + 1, x - 2);
        clipRect(screenGraphics, x + 6 + 1, y + 2, y + 6 + 1);
        setClipRect(screenGraphics, x + 3, y + 6 + 1, x + 6 + 1);
    }

    /**
     * Locked slots are grey and slots with their bit set are blue. The rest are green and pulse
     * over four steps with blend weights 170, 198, 226 and 255.
     */
    private static int pickColor(int slot) {
        boolean lock = isLocked(slot);
        boolean hit = hasBit(slot);
        int bright = lock ? 0xaaaaaa : hit ? 0x3355ff : 0x33ff33;
        int f = ((slot + animOffset) % 4);
        return lock || hit ? bright : blendColor(0x000000, bright, 170 + 85 * f / 3);
    }

    private static final void drawMarker(int playerY, int initX, int s8, int screenH, int playerScreenY) {
        // The seed depends only on the marker number, so each marker keeps the same jitter on
        // every repaint.
        GameRandom.random.setSeed((playerY << 3) + 33388);
        int index = markerOrder[playerY];
        // Markers fill a 4 by 4 grid by layout index. Index 14 (col 3, row 2) moves to row 3, so
        // its own cell stays empty.
        int col = index / 4;
        int row = index % 4;

        if (col == 3 && row == 2)
            row++;

        // With s8 = 208, x starts at 9, 60, 111 or 162 and randomBelow gets 34. With screenH = 99,
        // y starts at 9, 24, 40 or 56 and randomBelow gets 9.
        int x = (row * (s8 - 4) / 4) + 9;
        x += randomBelow(((s8 - 15) / 4) - 14);

        int y = (col * (screenH - 36) / 4) + 9;
        y += randomBelow(((screenH - 5) / 4) - 14);

        screenGraphics.setColor(0x000000);
        // The black 9 by 9 circle under the 7 by 7 coloured one leaves a one-pixel outline.
        fillCircle(screenGraphics, x - 4, y - 4, 9, 9);
        screenGraphics.setColor(playerScreenY);
        fillCircle(screenGraphics, x - 3, y - 3, 7, 7);
        anchorX = x;
        anchorY = y;
    }

    // handles the lowest pending notification bit; true once none are left
    private boolean processEvents() {
        // A bit is cleared and counted in chainFlags[1] before it is handled. Bits with no case
        // below are dropped. After one bit is handled the loop exits, so other pending bits wait
        // for the next call.
        int index = 0;

        while (index < 32) {
            boolean flag;
            int mask = 1 << index;
            if (flag = ((deviceStatus & mask) != 0)) {
                deviceStatus &= ~mask;
                chainFlags[1]++;
            }
            if ( ! flag)
                index++;
            else {
                switch (mask) {
                    case NOTIFY_INIT_SYSTEM:
                        // deviceActive makes the level table parse only once.
                        if ( ! deviceActive) {
                            deviceActive = true;
                            loadResourceSection("/levels", 0, false);
                            int i = 0;
                            // The table holds three count bytes, then gridWidth item flags,
                            // hiddenFlags grid flags, entryCount colour bytes, entryCount order
                            // bytes and entryCount 4-byte ints. With counts 3, 15 and 2 that is
                            // 3+2+3+15+15+60 = 98 bytes. Counts are signed bytes, so a count above
                            // 127 gives a negative array size and throws.
                            hiddenFlags = levelData2[i++];
                            entryCount = levelData2[i++];
                            gridWidth = levelData2[i++];
                            itemFlags = new byte[gridWidth];
                            for (int it = 0; it < gridWidth; it++)
                                itemFlags[it] = levelData2[i++];
                            gridFlags = new byte[hiddenFlags];
                            for (int it = 0; it < hiddenFlags; it++)
                                gridFlags[it] = levelData2[i++];
                            colorTable = new byte[entryCount];
                            for (int it = 0; it < entryCount; it++)
                                colorTable[it] = levelData2[i++];
                            itemOrder = new byte[entryCount];
                            for (int it = 0; it < entryCount; it++)
                                itemOrder[it] = levelData2[i++];
                            cellIndex = new int[entryCount];
                            for (int it = 0; it < entryCount; it++) {
                                cellIndex[it] = readInt(levelData2, i);
                                i += 4;
                            }
                            bestScores = new int[entryCount];
                        }
                        break;

                    case NOTIFY_SAVE:
                        saveGameData ("gd");
                        break;

                    case NOTIFY_LOAD:
                        loadGameData("gd");
                        break;

                    case NOTIFY_LOAD_RECORD_STORE:
                        saveGameData ("swcwgf");
                        break;

                    case NOTIFY_PAUSE:
                        resetAll ();
                        break;

                    case NOTIFY_LOAD_SOUND:
                        loadGameData("swcwgf");
                        break;

                    // Both stores are written after the two resets, so they hold the state those
                    // calls leave.
                    case NOTIFY_DESTROY_APP:
                        resetAll ();
                        clearLevelState ();
                        saveGameData ("swcwgf");
                        saveGameData("gd");
                        break;

                    case NOTIFY_RESET_SYSTEM:
                        AppTHQswcw game = this;
                        game.selectSlot(currentSlot);
                        stopSound ();
                        break;

                    case NOTIFY_UNPAUSE:{
                        buttonWidth = 0;
                        bonusTimer = 0;
                        bulletTimer = -1;
                        isWin = false;
                        releaseAll();
                        // The level must be loaded and laid out before the scan below reads
                        // bitmapData, mapWidth and mapHeight.
                        loadLevel(buttonState);
                        markDirty(true);
                        layoutGrid();
                        computeScrollBounds();
                        boardMask = -1;
                        clearMarks(0);
                        commandLength = -1;

                        // errorCode ends as the number of tile-42 cells, including ones that later
                        // find no free note slot.
                        errorCode = 0;
                        int cell = mapWidth * mapHeight;
                        while (--cell >= 0) {
                            byte tile = bitmapData[cell];
                            if (tile == 42)
                                errorCode++;
                            int gX, gY, cX, cY, tX, tY;
                            cY = cell / mapWidth;
                            cX = cell % mapWidth;
                            gX = toWorld(cX);
                            gY = toWorld(cY);
                            // Cells are scanned from last to first, so when several tile-1 cells
                            // spawn, the lowest-index one is left as currNode. If none spawns,
                            // currNode and currNodeType keep their earlier values.
                            if (tile == 1) {
                                // aim the start node at a neighbouring cell of type 44, else at the map centre
                                tX = tY = Integer.MIN_VALUE;
                                // The 3 by 3 search includes the cell itself and stops at the
                                // first match.
                                for (int tx = cX - 1; tx <= cX + 1 && tX == Integer.MIN_VALUE; tx++)
                                    for (int ty = cY - 1; ty <= cY + 1 && tX == Integer.MIN_VALUE; ty++)
                                        if (getCellValue(tx, ty) == 44) {
                                            tX = toWorld(tx);
                                            tY = toWorld(ty);
                                        }
                                if (tX == Integer.MIN_VALUE) {
                                    // One cell is 48 * 1024 = 49152 units, the same scale as
                                    // genXCursor, so a 10-cell-wide map centres at 245760.
                                    tX = (mapWidth * 48 * 1024) / 2;
                                    tY = (mapHeight * 48 * 1024) / 2;
                                }
                                tX -= gX;
                                tY -= gY;

                                int angle = computeAngle(tX, tY);
                                int genYCursor = cY * 49152, genXCursor = cX * 49152;
                                byte moveType = computeSpawn((byte) 0, (byte) 3);
                                byte node = (byte) allocNode((byte) 0, (byte) -3, (byte) -2, genXCursor, genYCursor, (byte) 0, angle);
                                // A node whose path cannot be spawned is untracked and freed, and
                                // counts as no start node.
                                if (node != -1 && spawnPath((byte) 0, moveType, genXCursor, genYCursor, node) == false) {
                                    untrackNodeType(node);
                                    clearNode(node);
                                    node = -1;
                                }
                                else if (node != -1)
                                    channelMask[node] = 0;
                                if (node != -1) {
                                    int frame = channelFlags[node];
                                    currNode = node;
                                    currNodeType = frame;
                                    midX = typeOffsetX[frame];
                                    midY = typeOffsetY[frame];
                                }
                            }
                        }

                        nodeCount = 0;
                        int cell2 = mapWidth * mapHeight;
                        while (--cell2 >= 0) {
                            int cX, cY, dY, dX, moveType = 0;
                            cY = cell2 / mapWidth;
                            cX = cell2 % mapWidth;
                            dX = toWorld(cX);
                            dY = toWorld(cY);
                            byte tile = bitmapData[cell2];
                            // Tiles 31..34 spawn node types 1..4, and only under autoPlay. Tile 43
                            // spawns as type 1 with state bit 128 set. Kind 31 moves with type 6
                            // and the rest with type 1.
                            if ((tile >= 31 && tile <= 34) || tile == 43) {
                                int kind = tile;
                                if (tile == 43)
                                    kind = 31;
                                if (autoPlay) {
                                    moveType = kind == 31 ? 6 : 1;
                                    byte type = (byte) (kind - 31 + 1);
                                    byte node = (byte) allocNode(type, (byte) 1, (byte) -2, cX * 49152, cY * 49152, computeSpawn(type, (byte) moveType), 0);
                                    if (node == -1)
                                        continue;
                                    if (tile == 43)
                                        setStateBit(node, 128, true, false);
                                    // A found path is kept in channelLoops and flagged with state
                                    // bit 4. Otherwise the node has no path.
                                    if ((moveType = findBestPath(1, false, false, cellY[node], cellSpan[node])) != -1) {
                                        channelLoops[node] = moveType;
                                        setStateBit(node, 4, true, false);
                                    }
                                    continue;
                                }
                                continue;
                            }
                            if (tile == 42) {
                                byte node = 3;
                                int nY = dY, nX = dX, i;
                                releaseMatching(nX, nY, node);
                                // -128 marks a free slot
                                for (i = 7; i >= 0; i--)
                                    if (noteBytes[i] == -128)
                                        break;
                                if (i == -1)
                                    continue;
                                posX[i + 16] = nX;
                                posY[i + 16] = nY;
                                noteBytes[i] = node;
                                noteIndices[i] = -1;
                            }
                        }

                        blockedCount = 0;
                        lastAngle2 = typeAngle[currNodeType];
                        gameOver2 = false;
                        heroAlive = false;
                        commandCount = -1;
                        resetState();
                        buttonIndex = -1;
                        updateInfo(0);
                        updateInfo(3);
                        pendingAction = (-1);
                        isHit = (false);
                        fadeAlpha = (-1);
                        beatDelay = (0);
                        int p = 0;
                        while (p < 5) { effectTypes[p] = -1; p++; }
                        // Level modes 1 and 2 both start with buttonFocus 0. Other modes keep the
                        // returned value.
                        if ((buttonFocus = getLevelMode(buttonState)) == 2)
                            buttonFocus = 0;
                        else if (buttonFocus == 1)
                            buttonFocus = 0;
                        effectIndex = (512);
                        elapsed = (512);
                        int viewX = posX[currNodeType];
                        int viewY = posY[currNodeType];
                        // midX and midY are scaled by 4 before being added to the node position.
                        moveCamera(viewX + (midX << 2), viewY + (midY << 2), true);
                        jumpCounter = (0);
                        fallCounter = (0);
                        flagM = (false);
                        buttonPressed = (false);
                        attackCount = (0);
                        bestScore2 = (0);
                        setSubState(0);
                        lastPressed = (-1);
                        if (buttonState == 0)
                            levelCode = (107);
                        else
                            levelCode = (-1);
                        // bonusCount is 6. levelStatus becomes 8, 64, 104 and 32, so it needs at
                        // least four entries.
                        bonusCount = (1 << 1) + (1 << 2);
                        levelStatus[0] = (1 << 3);
                        levelStatus[1] = (1 << 6);
                        levelStatus[2] = ((1 << 3) + (1 << 5) + (1 << 6));
                        levelStatus[3] = (1 << 5);
                        commandResult = (0);
                        if (levelHasTimer(buttonState)) {
                            int offset = levelDataOffset(buttonState);
                            int t, t2;
                            bronzeThreshold = (1);
                            t = 0;
                            t2 = readTableByte(1 << 3, offset + t, 0);
                            // If the table value is a signed byte, adding 128 moves it into 0..255
                            // and multiplying by 100 gives 0..25500. A byte of -28 gives 10000.
                            t2 += 128;
                            t2 *= 100;
                            cursorCol = (t2);
                            t = 0;
                            t2 = readTableByte(1 << 3, offset + t, 1);
                            t2 += 128;
                            t2 *= 100;
                            cursorRow = (t2);
                        }
                        initLevelView();
                        bonusCount2 = (0);

                        break;}
                }

                break;
            }
        }

        return deviceStatus == 0;
    }
}
