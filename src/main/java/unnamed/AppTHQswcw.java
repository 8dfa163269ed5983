package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet itself, also serving as Runnable and PlayerListener. All game, drawing and sound
 * state lives in static fields shared by every method.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    static int frameDelay = 90;
    private static GameScreen bgLayer;
    private static Display display;
    private static AppTHQswcw midlet;
    private static Object lock = new Object();
    private static byte[] dataBuffer;
    private static int tickCount;
    private static Graphics screenGraphics;
    private static int clipWidth;
    private static int clipHeight;
    private static int translateX;
    private static int translateY;
    // Six entries per pushed clip: x, y, offset x, offset y, width, height
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static int[] soundOffsets = new int[20];
    private static Object[] soundPlayers = new Object[20];
    // Index of the sound whose data is shared, or -1
    private static int[] soundAliases = new int[20];
    private static int resumeSound = -1;
    private static final byte[] soundFlags = new byte[20];
    private static boolean musicOn = true;
    private static boolean effectsOn = true;
    private static int playingSound = -1;
    private static Object activePlayer;
    private static boolean playerStarted;
    private static boolean playerStopHandled;
    /**
     * Master volume. Zero means all sound is off, whatever musicOn and effectsOn say.
     */
    private static int soundVolume = 1;
    /**
     * Volume restored when sound is switched back on.
     */
    private static int savedVolume = 1;
    private static String[] stringTable = new String[146];
    private static final int[] stringOffsets = new int[146];
    private static String currentString;
    // Fixed-point sine table, 512 steps per turn
    private static int[] sineTable = new int[513];
    private static int[] loadCounters;
    private static byte[] readBuffer;
    private static DataInputStream soundStream;
    private static int soundMask;
    private static int soundLoadIndex;
    private static int soundStreamPos;
    private static int[] frameTimes;
    private static boolean paused;
    private static boolean gameOver3;
    private static boolean closed;
    private static boolean finished;
    private static long lastFrameTime;
    private static boolean dirty4;
    private static boolean cheatUnlocked;
    private static byte[][] levelData;
    private static byte[][] layoutData;
    private static byte[][] imageData;
    private static Image[] frameImages;
    private static byte[] auxBuffer;
    private static int cursorRow2;
    private static boolean dirtyFlag;
    private static byte[] buffer;
    private static int cameraX;
    private static int cameraY2;
    private static boolean cameraLocked;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static byte[][] glyphBitmaps;
    private static short[][] glyphRanges;
    private static byte[][] tileData;
    private static short[][] collisionIndices;
    private static byte[][] fontData;
    private static byte[][] animData;
    private static short[][] animationIndices;
    private static Font[] fonts;
    private static boolean fontLoaded;
    private static String languageCode;
    private static int overlayWidth;
    private static int hoveredMenuItem;
    private static long frameStartTime;
    private static long clearedFlagsA;
    private static long lastTime;
    private static long seed;
    private static long clearedFlagsB;
    private static long clearedFlagsC;
    private static int baseTime;
    private static int counter;
    private static int lastPressedCount;
    private static int[][] layoutCache;
    private static int[] enemyStates;
    private static byte[] compressedLevel;
    private static int languageCount;
    private static String appCode;
    private static int languageIndex;
    private static String languageList;
    private static final DialogWidget[] animations;
    private static short[] keyCodes;
    private static char alignment;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int menuIndex2;
    private static int adlerLow;
    private static int adlerHigh;
    private static int cameraY;
    private static int currentSlot;
    private static int cursorSlot;
    private static int level;
    private static int stageIndex;
    private static Thread[] threads;
    private static boolean soundRequestPending;
    private static int requestedSound;
    private static boolean playerClosed;
    private static String[] labels;
    static Image[] splashImages;
    private static int frameCounter;
    private static int cursor;
    private static int colorPhase;
    private static volatile int gameState;
    private static boolean hasSaveData;
    private static volatile boolean running;
    public static boolean soundEnabled;
    private static byte[][] tileData2;
    private static int[] animDurations;
    private static final GameTimer timer;
    private static int screenId;
    private static int cursorY;
    private static int[] inputQueue;
    private static int[] ammoCounts;
    private static int bestScore;
    private static int pendingBonus;
    private static int minScore;
    private static int scoreDelta;
    private static boolean redrawNeeded;
    private static boolean flagSet;
    private static boolean assetsReady;
    private static DialogWidget activeDialog;
    private static int menuCursor;
    private static int menuOffset;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static boolean inputLocked;
    private static boolean busy;
    private static int lastAngle;
    private static int[] lightLevels;
    private static int camX;
    private static int cameraY3;
    private static int moveDx;
    private static int moveDy;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int moveX;
    private static int moveY;
    private static int anchorX;
    private static int anchorY;
    private static int drawFrame;
    private static int drawStep;
    private static int drawSpan;
    private static int drawScale;
    private static int mapWidth;
    private static int mapHeight2;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static int offsetX;
    private static int offsetY;
    private static boolean dirty;
    private static boolean dirtyAll;
    private static boolean clearRequested;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static byte[] packedTiles;
    private static byte[] bitmapData;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenter;
    private static StringBuffer logBuffer;
    private static StringBuffer debugBuffer;
    private static int fadeAlpha;
    private static int beatDelay;
    private static boolean dirty2;
    private static boolean demoMode;
    private static boolean gameOver;
    private static boolean introFinished;
    private static byte lastCode;
    private static byte gridWidth;
    private static byte hiddenFlags;
    private static byte entryCount;
    private static byte[] itemFlags;
    private static byte[] gridFlags;
    private static byte[] colorTable;
    private static byte[] itemOrder;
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
    private static int[] channelRate;
    private static int[] cellStates;
    private static byte[] cellOwners;
    private static int[] cellOrders;
    private static int[] cellNext;
    private static int[] cellPrev;
    private static int[] cellHeads;
    private static int[] cellStamps;
    private static int[] cellTimers;
    private static int[] animFrameY;
    private static byte[] cellTypes;
    private static int[] cellFlags;
    private static int[] cellFlagStamps;
    private static int[] cellHealth;
    private static int[] cellCooldown;
    private static int[] cellTargets;
    private static int[] cellLevels;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] originX;
    private static int[] originY;
    private static byte[] noteBytes;
    private static int[] noteIndices;
    private static int[] drawOrder;
    private static int[] posX;
    private static int[] posY;
    private static int mapWidth2;
    private static int mapHeight;
    private static int stateTimer;
    private static int bonusTimer;
    private static int bonusCount;
    private static int[] levelStatus;
    private static int lastPattern;
    private static int lastAngle2;
    private static int patternIndex;
    private static int patternLength;
    private static int patternStep;
    private static int patternRepeat;
    private static int lastCommandTick;
    private static int elapsed;
    private static boolean hasPending;
    private static int pendingAction;
    private static boolean moveBlocked;
    private static boolean moveQueued;
    private static int blockedCount;
    private static int moveCount;
    private static int historyIndex;
    private static int[] historyBuffer;
    private static int effectIndex;
    private static int attackCount;
    private static int bestScore2;
    private static int effectPitch;
    private static String messageText;
    private static int messageTimer;
    static boolean needsRepaint;
    private static boolean levelStarted;
    private static boolean levelCompleted;
    private static boolean levelFailed;
    private static boolean timeUp;
    private static boolean bonusAwarded;
    private static boolean bonusShown;
    private static boolean comboActive;
    private static boolean comboShown;
    private static boolean resultShown;
    static byte resultCode;
    private static boolean resultPending;
    private static byte[] effectTypes;
    private static int[] effectStarts;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSlot;
    private static int[] effectParam;
    private static int markerIndex;
    private static int currentFlags;
    private static int previousFlags;
    private static int lastFlagTick;
    private static int[] groupFirst;
    private static int[] bitCounts;
    private static boolean blockedFlag;
    private static boolean blockedAhead;
    private static boolean blockedBehind;
    private static int lockX;
    private static int lockY;
    private static boolean active;
    private static int lastPressed;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int cursorX;
    private static int cursorY2;
    private static int bulletTimer;
    private static int jumpCounter;
    private static int fallCounter;
    private static byte difficulty;
    private static int commandCount;
    private static byte[] commandBytes;
    private static int boardMask;
    private static char[] commandChars;
    private static int commandLength;
    private static int[] bestScores;
    private static int commandResult;
    private static int cursorRow;
    private static int cursorCol;
    private static int bronzeThreshold;
    private static byte comboLevel;
    private static int bufferSize;
    private static int bonusCount2;
    private static int minValue;
    private static String labelText;
    private static int bestScore3;
    private static int focusX;
    private static int focusY;
    private static int focusSince;
    private static boolean labelVisible;
    private static int buttonIndex;
    private static String buttonText;
    private static int ammo;
    private static int animTick;
    private static int buttonWidth;
    private static boolean buttonEnabled;
    private static int buttonState;
    private static int unlockMask;
    private static int buttonFocus;
    private static boolean buttonPressed;
    private static int menuIndex;
    private static int bestValue;
    private static int pendingCount;
    private static boolean scoreRecorded;
    private static boolean requestReturn;
    private static boolean finishedLevel;
    private static String statusText;
    private static int mask1;
    private static int mask2;
    private static int levelCode;
    private static boolean isHit;
    private static int iconIndex;
    private static int cameraOffset;
    private static int gridOffsetX;
    private static int columnCount;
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
    private static boolean isWin;
    private static int[] gradientColors;
    private static int gradientLength;
    private static int gradientStart;
    private static int gradientEnd;
    private static int clipDepth;
    private static int rankLimit;
    private static int rankMax;
    private static int rankMin;
    private static int pageIndex;
    private static int hudTarget;
    private static int dragX;
    private static int dragY;
    private static int hudDelta;
    private static int hudDefault;
    private static int hudLimit;
    private static int coinCount;
    private static int coinCount2;
    private static int pageColumn;
    private static boolean menuDirty;
    private static boolean pageDirty;
    private static int animOffset;
    private static boolean saveValid;
    private static boolean nameDirty;
    private static boolean levelLoaded;
    private static boolean pauseFlag;
    private static boolean altMenuOpened;
    private static boolean helpVisible;
    private static String menuItemLabel;
    private static String secondaryLabel;
    private static int cachedSize;
    private static byte[] deviceBytes;
    private static int deviceMode;
    private static int attempts;
    private static int deviceStatus;
    private static int colorMask;
    private static boolean deviceReady;
    private static boolean deviceEnabled;
    private static boolean deviceActive;

    static {
        // Builds a quarter sine wave by rotation and mirrors it into the full table
        long sin = 0L;
        // Rotation state is in 24-bit fixed point, so cos starts at 16777216 = 1.0 and sin starts
        // at 0.
        long cos = 16777216L;
        // About step squared over two in the same scale (205882² / 2 / 2^24 ≈ 1263). This
        // second-order term keeps each rotation close to unit length.
        long halfStepSquared = 1263L;
        // One table step of a full turn in 24-bit fixed point: 2π / 512 × 16777216 ≈ 205887.
        long step = 205882L;
        for (int index = 0; index < 128; index++) {
            long previousCos = cos;
            // Both updates must read the values from before this step, which is why cos is saved
            // first. Updating sin from the new cos would let the amplitude drift.
            cos -= (halfStepSquared * cos >> 24) + (step * sin >> 24);
            sin += (step * previousCos >> 24) - (halfStepSquared * sin >> 24);
            // Shifting by 8 leaves 16-bit fractions in the table, so a quarter turn (entry 128)
            // holds about 65536.
            sineTable[index + 1] = (int) (sin >> 8);
            // sineTable[index] was filled by the previous pass, and entry 0 stays 0. sin(180° − a)
            // = sin(a) fills entries 129 to 256.
            sineTable[256 - index] = sineTable[index];
            // sin(a + 180°) = −sin(a) fills entries 256 to 383.
            sineTable[index + 256] = -sineTable[index];
            // sin(360° − a) = −sin(a) fills entries 384 to 511. Entry 512 is never written and
            // stays 0, the value at a full turn.
            sineTable[511 - index] = -sineTable[index + 1];
        }
        loadCounters = new int[2];
        readBuffer = new byte[18054];
        dirty4 = false;
        levelData = new byte[56][];
        fontData = new byte[3][];
        fonts = new Font[3];
        overlayWidth = -1;
        hoveredMenuItem = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        // Character codes of keyChars in the same order, e.g. '1' = 49, '*' = 42, '#' = 35.
        int[] keyValues = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        compressedLevel = new byte[18393];
        animations = new DialogWidget[4];
        keyCodes = new short[20];
        threads = new Thread[4];
        soundRequestPending = false;
        requestedSound = -1;
        playerClosed = false;
        labels = new String[5];
        gameState = 0;
        soundEnabled = true;
        tileData2 = new byte[73][9];
        animDurations = new int[73];
        timer = new GameTimer(null);
        screenId = 0;
        cursorY = -1;
        inputQueue = new int[6];
        ammoCounts = new int[16];
        minScore = Integer.MAX_VALUE;
        busy = false;
        lastAngle = -128;
        lightLevels = new int[73];
        byte[] sizeTable = {0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6, 6,
                6};
        packedTiles = new byte[986];
        bitmapData = new byte[986];
        screenWidth = toFixed(206);
        screenHeight = toFixed(173);
        screenCenter = max(screenWidth / 2 + 98304, screenHeight / 2 + 98304);
        logBuffer = new StringBuffer(1000);
        debugBuffer = new StringBuffer(1000);
        channelMask = new byte[16];
        channelVolume = new byte[16];
        channelFlags = new byte[16];
        channelStart = new int[16];
        cellX = new int[16];
        cellY = new int[16];
        cellSpan = new int[16];
        chainLength = new byte[16];
        channelTimer = new int[16];
        channelPosition = new int[16];
        channelLength = new int[16];
        channelLoops = new int[16];
        channelRate = new int[16];
        cellStates = new int[16];
        cellOwners = new byte[16];
        cellOrders = new int[16];
        cellNext = new int[16];
        cellPrev = new int[16];
        cellHeads = new int[16];
        cellStamps = new int[16];
        cellTimers = new int[16];
        animFrameY = new int[16];
        cellTypes = new byte[16];
        cellFlags = new int[16];
        cellFlagStamps = new int[16];
        cellHealth = new int[16];
        cellCooldown = new int[16];
        cellTargets = new int[16];
        cellLevels = new int[16];
        prevX = new int[16];
        prevY = new int[16];
        originX = new int[16];
        originY = new int[16];
        noteBytes = new byte[8];
        noteIndices = new int[8];
        drawOrder = new int[24];
        posX = new int[24];
        posY = new int[24];
        historyBuffer = new int[11];
        effectTypes = new byte[5];
        effectStarts = new int[5];
        effectX = new int[5];
        effectY = new int[5];
        effectSlot = new int[5];
        effectParam = new int[5];
        int[] stepValues = {1, 2, 3, 4, 5};
        groupFirst = new int[]{0, 1, 3, 6, 10};
        bitCounts = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        commandBytes = new byte[]{5, 25, 100, 10, -100};
        commandChars = new char[6];
        minValue = Integer.MIN_VALUE;
        cameraOffset = toFixed(-9);
        hudDelta = 200;
        pageDirty = false;
        attempts = 0;
        deviceReady = true;
        deviceEnabled = true;
    }

    /**
     * Whole codes are compared; any other code is ignored.
     */
    private static void dispatchCode(String code) {
        if (code.equals("la")) {
            languageIndex = -1;
            return;
        }
        if (code.equals("gd")) {
            resetState();
            return;
        }
        if (code.equals("swcwgf")) {
            resetAll();
        }
    }

    /**
     * The packed rect holds coordinates without the accumulated offsets. Subtracting translateX
     * and translateY converts them to the current origin, and x, y shift on top. Example: a rect
     * at 40, 30 with translateX 10, translateY 0 and x = y = 0 gives dx 30 and dy 30.
     */
    static final void pushClip(long rect, int x, int y) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int dy = ((int) (rect >> 32) & 0xffff) - translateY;
        int dx = ((int) (rect >> 48) & 0xffff) - translateX;
        pushClip(dx + x, dy + y, width, height, dx, dy);
    }

    private static void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    /**
     * Removes the top clip. It skips the popped width and height, reads the popped offsets, then
     * restores the clip size from the entry below. At least one entry must stay under the popped
     * one, because clipStack[clipStackTop - 1] is read after the pop.
     */
    static final void popClip() {
        clipStackTop -= 2;
        int dy = clipStack[--clipStackTop];
        int dx = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        // Width and height come from the entry now on top. setClip replaces the clip with that
        // full area rather than intersecting with it.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        screenGraphics.translate(-x, -y);
        setClip(screenGraphics, 0, 0, width, height);
        translateX -= dx;
        translateY -= dy;
    }

    private static void fillScreen(int color) {
        screenGraphics.setColor(color);
        fillRect(screenGraphics, 0, 0, clipWidth, clipHeight);
    }

    /**
     * Places text against the current clip area using the MIDP anchor bits. Horizontally it checks
     * RIGHT (8), then HCENTER (1). Vertically it checks BOTTOM (0x20), then VCENTER (2), then
     * BASELINE (0x40); baseline adds font 1's baseline plus the offset in fontData[1][6]. Example:
     * clipWidth 176 with HCENTER gives x = 88. Null text draws nothing and returns 0.
     */
    private static int drawAlignedText(int fontId, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & 8) != 0) {
            x += clipWidth;
        } else if ((anchor & 1) != 0) {
            x += clipWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += clipHeight;
        } else if ((anchor & 2) != 0) {
            y += clipHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            int font = 1;
            y += fonts[font].getBaselinePosition() + fontData[font][6];
        }
        if (pageDirty) {
            pageDirty = false;
        }
        return drawText(1, text, x, y, anchor);
    }

    /**
     * Four 16-bit fields, with x in the top bits and height in the lowest. rectWidth, rectHeight
     * and pushClip(long, ...) read them back. Example: packRect(1, 2, 3, 4) = 0x0001000200030004.
     */
    private static long packRect(int x, int y, int width, int height) {
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    static final int rectWidth(long rect) {
        return (int) (rect >> 16) & 0xffff;
    }

    static final int rectHeight(long rect) {
        return (int) rect & 0xffff;
    }

    /**
     * Each push writes six ints in the order x, y, dx, dy, width, height, and popClip reads them
     * back in reverse, so both orders must match. The 72 slots allow 12 nested clips. The origin
     * moves to x, y before clipRect intersects with the current clip, so drawing at 0, 0 lands at
     * the clip's corner. translateX and translateY accumulate dx and dy, which may differ from x
     * and y.
     */
    private static final void pushClip(int x, int y, int width, int height, int dx, int dy) {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = dx;
        clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = width;
        clipWidth = width;
        clipStack[clipStackTop++] = height;
        clipHeight = height;
        screenGraphics.translate(x, y);
        clipRect(screenGraphics, 0, 0, width, height);
        translateX += dx;
        translateY += dy;
    }

    /**
     * Zero while muted or while music is switched off.
     */
    private static int currentMusicVolume() {
        if (isSoundOn() && musicOn) {
            return soundVolume;
        }
        return 0;
    }

    /**
     * The request is only recorded here; requestedSound -1 means stop.
     */
    private static void requestStopSound() {
        soundRequestPending = true;
        requestedSound = -1;
    }

    /**
     * Stops, deallocates and closes the active player, then clears playingSound and resumeSound so
     * nothing is resumed. activePlayer is nulled even if stop or close throws. soundRequestPending
     * is cleared on every path.
     */
    private static void stopSound() {
        try {
            if (activePlayer != null) {
                Player player = (Player) activePlayer;
                try {
                    player.stop();
                    player.deallocate();
                    logDebug(true, "Closing reusable players");
                    player.close();
                } catch (Exception e1) {
                    logError("_stopPlayer", e1);
                }
                activePlayer = null;
                System.gc();
            }
            resumeSound = -1;
            playingSound = -1;
        } catch (Exception e1) {
            logError("stopSound:", e1);
        }
        soundRequestPending = false;
    }

    /**
     * The request is only recorded here, replacing any earlier pending one.
     */
    private static void requestSound(int sound) {
        soundRequestPending = true;
        requestedSound = sound;
    }

    /**
     * Bit 0 of soundFlags marks a music sound.
     */
    private static boolean isMusicSound(int sound) {
        if ((soundFlags[sound] & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 of soundFlags marks a looping sound.
     */
    private static boolean isLoopingSound(int sound) {
        if ((soundFlags[sound] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * "On" means soundVolume > 0, so asking for the current state does nothing. Muting keeps a
     * nonzero volume in savedVolume, and unmuting restores it. Both switches follow the new state.
     */
    private static void setSoundOn(boolean on) {
        if (on != isSoundOn()) {
            musicOn = on;
            effectsOn = on;
            if (on) {
                soundVolume = savedVolume;
            } else {
                if (soundVolume != 0) {
                    savedVolume = soundVolume;
                }
                soundVolume = 0;
            }
            refreshSound();
        }
    }

    private static boolean isSoundOn() {
        if (soundVolume > 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads at most one sound per call and returns true once all 20 slots have been visited. After
     * that, every call repeats the final pass and increments loadCounters[1] again. The stream is
     * only read forward, since skipBytes is relative to soundStreamPos, so offsets of loaded
     * sounds must grow with the index. Each record is a 2-byte unsigned length followed by the
     * data; offset 100 with length 300 leaves the stream at 402.
     */
    private static boolean loadNextSound() {
        if (soundLoadIndex < 20) {
            try {
                if (isSoundUsed(soundLoadIndex) && soundPlayers[soundLoadIndex] == null) {
                    soundStream.skipBytes(soundOffsets[soundLoadIndex] - soundStreamPos);
                    int length = soundStream.readUnsignedShort();
                    soundPlayers[soundLoadIndex] = createSound(soundStream, length);
                    soundStreamPos = soundOffsets[soundLoadIndex] + 2 + length;
                    loadCounters[1]++;
                }
                // The index advances only when no exception was thrown, so a failing sound is
                // retried on the next call.
                soundLoadIndex++;
            } catch (Exception e1) {
                logError("_loadNextSound", e1);
            }
        }
        if (soundLoadIndex == 20) {
            if (soundStream != null) {
                try {
                    soundStream.close();
                } catch (Exception e1) {
                    logError("_closeSoundDataStreamIfExists", e1);
                }
                soundStream = null;
            }
            // Drop unused sounds and let aliases share the loaded data
            for (int index = 19; index >= 0; index--) {
                if ((lookupValue(7, index, 0) & soundMask) == 0) {
                    if (soundAliases[index] == -1) {
                        soundPlayers[index] = null;
                    }
                } else if (soundAliases[index] >= 0) {
                    // An alias in the mask takes its source's player. isSoundUsed counted this
                    // alias when deciding to load that source.
                    soundPlayers[index] = soundPlayers[soundAliases[index]];
                }
            }
            loadCounters[1]++;
            return true;
        }
        return false;
    }

    /**
     * Takes the current player out of use. It clears the player of the playing sound's source and
     * of every alias sharing it, closes the player, and keeps the sound in resumeSound.
     * playingSound and activePlayer are captured before the stop request. playerStopHandled is set
     * on both paths.
     */
    private static void releasePlayer() {
        if (!playerStarted && playingSound == -1) {
            playerStopHandled = true;
            return;
        }
        int sound = playingSound;
        Object player = activePlayer;
        requestStopSound();
        if (sound != -1) {
            int source;
            if ((source = soundAliases[sound]) == -1) {
                source = sound;
            }
            soundPlayers[source] = null;
            for (int index = source + 1; index < 20; index++) {
                if (soundAliases[index] == source) {
                    soundPlayers[index] = null;
                }
            }
        }
        if (player != null) {
            try {
                ((Player) player).close();
                playerClosed = true;
            } catch (Exception e1) {}
        }
        if (sound != -1) {
            resumeSound = sound;
        }
        playerStopHandled = true;
    }

    /**
     * Reapplies the sound settings to the playing sound. A looping sound that is still allowed is
     * stopped and requested again. A one-shot that is still allowed is left to finish. A sound no
     * longer allowed is stopped. Nothing happens when no sound is playing.
     */
    private static void refreshSound() {
        if (playingSound == -1) {
            return;
        }
        if (isSoundAllowed(playingSound)) {
            if (isLoopingSound(playingSound)) {
                int sound = playingSound;
                requestStopSound();
                requestSound(sound);
                return;
            }
        } else {
            requestStopSound();
        }
    }

    /**
     * Only a source (alias -1) is ever loaded. A source is needed if its own bits match soundMask
     * or a later sound aliasing it matches. An alias must therefore point to a lower index to be
     * found.
     */
    private static boolean isSoundUsed(int sound) {
        if (soundAliases[sound] == -1) {
            if ((lookupValue(7, sound, 0) & soundMask) != 0) {
                return true;
            }
            for (int index = sound + 1; index < 20; index++) {
                if (soundAliases[index] == sound && (lookupValue(7, index, 0) & soundMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final boolean isSoundPlaying(int sound) {
        if (playingSound == sound && activePlayer != null) {
            if (isLoopingSound(sound)) {
                return true;
            }
            // 400 is Player.STARTED. A looping sound counts as playing while its player exists; a
            // one-shot counts only while its player is started.
            if (((Player) activePlayer).getState() == 400) {
                return true;
            }
        }
        return false;
    }

    /**
     * The master volume gates every sound first. Then bit 0 of soundFlags picks the music or
     * effects switch.
     */
    private static final boolean isSoundAllowed(int sound) {
        if (!isSoundOn()) {
            return false;
        }
        if (isMusicSound(sound)) {
            return musicOn;
        }
        return effectsOn;
    }
}
