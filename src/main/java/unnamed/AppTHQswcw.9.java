package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    private static AppTHQswcw instance;
    private static int screenMode;
    private static int menuIndex;
    private static int[] keyCodes;
    private static byte[] resourceData;
    private static boolean paused;
    private static byte[] levelBytes;
    private static int keyState;
    private static boolean soundOn;
    private static long lastFrameTime;
    private static int keyPressTime;
    private static int lastKeyTime;
    private static int scrollValue;
    private static int soundId;
    private static String message;
    private static char lastChar;
    private static int textOffset;
    private static int turnMode;
    private static int menuCount;
    private static boolean repaintPending;
    private static String[] texts;
    private static int loadStep;
    public static boolean optionEnabled;
    private static final GameClock clock;
    private static int gameState;
    private static DataTable dataTable;
    private static int moveBaseX;
    private static int moveBaseY;
    private static int moveDeltaX;
    private static int moveDeltaY;
    private static int playerDeltaX;
    private static int playerDeltaY;
    private static int followDeltaX;
    private static int followDeltaY;
    private static int formationX;
    private static int formationY;
    private static Graphics graphics;
    private static StringBuffer textBuffer;
    private static boolean hintShown;
    private static byte difficulty;
    private static byte[] mapData;
    private static int[] tileValues;
    private static int playerGroup;
    private static int playerUnit;
    private static int playerHealth;
    private static byte[] groupState;
    private static byte[] groupType;
    private static byte[] groupLeader;
    private static int[] patrolX;
    private static int[] patrolY;
    private static int[] groupX;
    private static int[] groupY;
    private static byte[] groupSize;
    private static int[] groupListHead;
    private static int[] savedHeading;
    private static int[] angleToPlayer;
    private static int[] unitState;
    private static byte[] unitGroup;
    private static int[] followDelay;
    private static int[] nextUnit;
    private static int[] groupListNext;
    private static int[] heading;
    private static int[] lastTurnTick;
    private static int[] velocityX;
    private static int[] velocityY;
    private static int[] flagTick;
    private static int[] recoilTimer;
    private static int[] wanderTimer;
    private static int[] hitTick;
    private static int[] unitHeight;
    private static int[] fallStartX;
    private static int[] fallStartY;
    private static int[] fallEndX;
    private static int[] fallEndY;
    private static int[] unitX;
    private static int[] unitY;
    private static int facingX;
    private static int facingY;
    private static int threatWeight;
    private static int[] fireDelay;
    private static int turnStartTime;
    private static int viewHeading;
    private static int coneLeftX;
    private static int coneLeftY;
    private static int coneRightX;
    private static int coneRightY;
    private static int aimStartTick;
    private static int squadFireTimer;
    private static boolean enemySighted;
    private static int threatLevel;
    private static boolean stageFinished;
    private static int squadFireDelay;
    private static int objectivesDone;
    private static int objectivesTotal;
    private static boolean controlsEnabled;
    private static int currentKeys;
    private static int prevKeys;
    private static int forwardStartTick;
    private static boolean inCover;
    private static boolean sightBlocked;
    private static boolean blocked;
    private static int engageX;
    private static int engageY;
    private static boolean gameRunning;
    private static int viewX;
    private static int viewY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int lastTurn;
    private static int throwX;
    private static int throwY;
    private static int throwTick;
    private static boolean throwLanded;
    private static int stunTick;
    private static int grenadeCount;
    private static int tick;
    private static int frameCount;
    private static int levelMode;
    private static int spawnRange;
    private static int activeRange;
    private static int pendingEvent;

    // One game step: player input, enemy groups, group members, camera, enemy fire and squad fire.
    // Headings run from 0 to 511 for a full turn.
    private static void updateGame() {
        if (stageFinished) {
            return;
        }
        // With controls off and an event waiting, the game loop stops and hands over to state 74
        // without running the frame.
        if (!controlsEnabled && pendingEvent != -1) {
            gameRunning = false;
            int nextState = 74;
            gameState = 74;
            return;
        }
        // tick only advances on frames where frameTime() is over 200, while frameCount counts
        // every call. All the timers below are measured in tick.
        if (frameTime() > 200) {
            tick++;
        }
        frameCount++;
        // This captures the player unit before anything can change it. The camera at the end
        // follows this unit.
        int playerAtStart = AppTHQswcw.playerUnit;
        // The stage ends when every objective has been collected, which holds at once if both
        // counts are 0. In level mode 10 it also ends when health reaches 0 or below.
        if (objectivesTotal == objectivesDone || levelMode == 10 && playerHealth <= 0) {
            endStage();
        }
        if (stageFinished) {
            return;
        }
        int player = AppTHQswcw.playerUnit;
        int pending = 0;
        int keys;
        int turn;
        if ((turn = turnDirection(keys = readKeys(false))) != 0) {
            // Turn mode 1 swaps left and right.
            if (turnMode == 1) {
                turn = -turn;
            }
            // When the turn direction flips, the view snaps back to the player's heading so it
            // does not keep trailing the old way.
            if (turn != lastTurn) {
                viewHeading = heading[AppTHQswcw.playerUnit];
            }
            lastTurn = turn;
            int keyTime;
            int pressTime;
            // A key event newer than turnStartTime restarts the ramp from that press. Otherwise
            // the ramp keeps counting from the earlier start.
            if ((keyTime = AppTHQswcw.lastKeyTime) > turnStartTime) {
                turnStartTime = pressTime = AppTHQswcw.keyPressTime;
            } else {
                pressTime = turnStartTime;
            }
            // turning gets faster the longer the key is held
            int turnStep = sinScaled(90 * min(clock.now() - pressTime, 600) / 600, 25);
            // The 512 is added before % 512 because Java's % keeps the sign, and a left turn from
            // heading 0 would otherwise go negative.
            turnUnit(0, player, (heading[player] + 512 + turn * turnStep) % 512);
        }
        boolean moving = hasFlag(player, 1);
        int playerHeading = heading[AppTHQswcw.playerUnit];
        if (viewHeading != playerHeading) {
            // The view catches up with the body 20 per frame while moving and 10 while standing.
            // It holds still while aiming (aimStartTick set).
            int step = moving ? 20 : aimStartTick == -1 ? 10 : 0;
            if (abs(playerHeading - viewHeading) <= step) {
                viewHeading = playerHeading;
            } else {
                // The catch-up direction follows the last turn key, not the shorter way round.
                viewHeading = (512 + viewHeading + (lastTurn > 0 ? step : -step)) % 512;
            }
        }
        // view cone edges, narrower while moving
        int halfCone = (moving ? 42 : 85) >> 1;
        // The edge vectors have length 245760, the same sight range the target scan below uses.
        coneLeftX = cosScaled(viewHeading - halfCone, 245760);
        coneLeftY = sinScaled(viewHeading - halfCone, 245760);
        coneRightX = cosScaled(viewHeading + halfCone, 245760);
        coneRightY = sinScaled(viewHeading + halfCone, 245760);
        int sightings = 0;
        enemySighted = false;
        threatLevel = 0;
        // There are 16 group slots. A state of -128 marks a free slot, 0 the player's group, 1 a
        // dormant group and 2 an active enemy group.
        for (int group = 0; group < 16; group++) {
            byte state;
            if ((state = groupState[group]) != -128) {
                // The angle is taken from the group's stored position, which for active enemies is
                // kept equal to the leader's position.
                angleToPlayer[group] = angleTo(unitX[AppTHQswcw.playerUnit] - groupX[group], unitY[AppTHQswcw.playerUnit] - groupY[group]);
                groupUpdate: {
                    if (state == 0) {
                        if (isPlayerFrozen()) {
                            setUnitFlag(AppTHQswcw.playerUnit, 1, false, true);
                        } else {
                            int ownGroup = group;
                            int unit;
                            if (!hasFlag(unit = AppTHQswcw.playerUnit, 8)) {
                                int oldX = unitX[unit];
                                int oldY = unitY[unit];
                                int moveResult = 1;
                                // Flag 32 on the player covers the throw. The grenade leaves once,
                                // on the first frame after 7 held ticks, and the flag clears at
                                // 14.
                                if (hasFlag(unit, 32)) {
                                    int thrower = unit;
                                    int held;
                                    if ((held = tick - flagTick[thrower]) >= 14) {
                                        setUnitFlag(thrower, 32, false, true);
                                    } else if (throwTick == -1 && held > 7) {
                                        setGrenadeCount(grenadeCount - 1);
                                        throwLanded = false;
                                        throwTick = tick;
                                        throwX = unitX[AppTHQswcw.playerUnit] + facingX * 20;
                                        // The grenade lands 20 facing steps ahead of the player.
                                        throwY = unitY[AppTHQswcw.playerUnit] + facingY * 20;
                                    }
                                } else {
                                    int walker = unit;
                                    // A throw starts on game action 8 or key 53, only with
                                    // grenades left and none in flight.
                                    if ((throwTick == -1 && (!isGameActionPressed(8) && !isKeyPressed(53) ? 0 : 1) != 0 && grenadeCount > 0 ? 1 : 0) != 0) {
                                        setUnitFlag(unit, 32, true, true);
                                    } else {
                                        int startY = oldY;
                                        int startX = oldX;
                                        int mover = unit;
                                        int unusedKeys = 0;
                                        int pressed = readKeys(false);
                                        prevKeys = currentKeys;
                                        currentKeys = pressed;
                                        moveBaseX = startX;
                                        moveBaseY = startY;
                                        moveDeltaX = 0;
                                        moveDeltaY = 0;
                                        // Terrain is applied only when no key is held.
                                        if (pressed == 0) {
                                            applyTerrain(startX, startY);
                                        }
                                        // Key bit 1 moves forward at full velocity and bit 4 moves
                                        // back at half velocity. Forward wins if both are held.
                                        if ((pressed & 1) != 0) {
                                            moveDeltaX += velocityX[mover];
                                            moveDeltaY += velocityY[mover];
                                            if ((prevKeys & 1) == 0) {
                                                // This records when forward movement began. The
                                                // squad's follow weight ramps up from this tick.
                                                forwardStartTick = tick;
                                            }
                                        } else if ((pressed & 4) != 0) {
                                            moveDeltaX -= velocityX[mover] / 2;
                                            moveDeltaY -= velocityY[mover] / 2;
                                        }
                                        playerDeltaX = moveDeltaX;
                                        playerDeltaY = moveDeltaY;
                                        if (moveDeltaX != 0 || moveDeltaY != 0) {
                                            // A negative result realigns the view with the body,
                                            // and -2 marks the player as blocked.
                                            if ((moveResult = checkCollision((byte) 0, unit, hasFlag(unit, 256))) < 0) {
                                                viewHeading = heading[AppTHQswcw.playerUnit];
                                            }
                                            moveUnit(ownGroup, unit, moveBaseX + moveDeltaX, moveBaseY + moveDeltaY);
                                        }
                                    }
                                    int newX = unitX[unit];
                                    int newY = unitY[unit];
                                    boolean moved = newX != oldX || newY != oldY;
                                    setUnitFlag(unit, 1, moved, true);
                                    blocked = moveResult == -2;
                                    boolean movedNow = moved;
                                    int idleUnit = unit;
                                    // an idle player now and then sends a random squad member wandering
                                    if (!movedNow && tick % 50 == 0 && clock.now() - AppTHQswcw.keyPressTime > 2000) {
                                        // Seeding with tick makes the same tick always pick the
                                        // same member and direction.
                                        GameClock.random.setSeed(tick);
                                        int steps = randomInt(groupSize[unitGroup[idleUnit]]);
                                        int member = idleUnit;
                                        // The walk follows nextUnit from the player, so a roll of
                                        // 0 lands on the player itself.
                                        for (; steps > 0; steps--) {
                                            member = nextUnit[member];
                                        }
                                        if (wanderTimer[member] == 0) {
                                            wanderTimer[member] = (randomInt(200) & 1) == 0 ? 32 : -32;
                                        }
                                    }
                                    int posY = newY;
                                    int posX = newX;
                                    int tileX = toTile(newX);
                                    int tileY = toTile(posY);
                                    byte tile;
                                    // By Java precedence, tile 25 is collected only while below 3
                                    // grenades, while tile 42 is always collected.
                                    if ((tile = tileAt(tileX, tileY)) != 0 && tile == 25 && grenadeCount < 3 || tile == 42) {
                                        if (tile == 25) {
                                            spawnEffect((byte) 8, tileToPos(tileX), tileToPos(tileY));
                                            setGrenadeCount(3);
                                            // The refill tile becomes 49 once used, so it cannot
                                            // be collected twice.
                                            setTile(tileX, tileY, (byte) 49, true);
                                        } else if (tile == 42) {
                                            spawnEffect((byte) 8, tileToPos(tileX), tileToPos(tileY));
                                            playSound(25);
                                            setObjectivesDone(objectivesDone + 1);
                                            // The objective tile is cleared before counting again,
                                            // so each one counts once.
                                            setTile(tileX, tileY, (byte) 0, true);
                                            spawnItem(tileToPos(tileX), tileToPos(tileY), (byte) 3);
                                        }
                                        if (objectivesDone != objectivesTotal) {
                                            int hintTime = 50;
                                            int hintId = 18;
                                            // Clearing hintShown lets the hint appear again while
                                            // objectives remain.
                                            hintShown = false;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (state == 2) {
                        int skipChase = 0;
                        int defaultTurn = 1;
                        int defaultSpeed = 1;
                        int enemyGroup = group;
                        byte leader;
                        if (!hasFlag(leader = groupLeader[enemyGroup], 8)) {
                            int result = 1;
                            byte stunnedLeader = leader;
                            int stunnedGroup = enemyGroup;
                            int handled;
                            // Flag 32 on a group means stunned. The leader turns 64, an eighth of
                            // a turn, every update.
                            if (hasGroupFlag(enemyGroup, 32)) {
                                // stunned group spins until the stun wears off
                                turnUnit(1, stunnedLeader, (heading[stunnedLeader] + 64) % 512);
                                // After 200 ticks the leader gets back the heading it had before
                                // the stun. savedHeading stops updating while the flag is set.
                                if (tick - stunTick > 200) {
                                    turnUnit(1, stunnedLeader, savedHeading[stunnedGroup]);
                                    setGroupFlag(stunnedGroup, 32, false, true);
                                }
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                            if (handled == 0) {
                                int leaderX = unitX[leader];
                                int leaderY = unitY[leader];
                                moveBaseX = leaderX;
                                moveBaseY = leaderY;
                                moveDeltaX = 0;
                                moveDeltaY = 0;
                                int tileX = toTile(leaderX);
                                int tileY = toTile(leaderY);
                                // A leader outside activeRange of the view and off screen sends
                                // the whole group back to dormant.
                                if (!withinRange(viewX, viewY, leaderX, leaderY, activeRange) && !isVisible(leaderX, leaderY)) {
                                    // group left the active area: put it back to sleep
                                    int sleepingGroup = enemyGroup;
                                    groupState[sleepingGroup] = 1;
                                    int member = groupLeader[sleepingGroup];
                                    int remaining = groupSize[sleepingGroup];
                                    // Exactly groupSize members are walked. next is read before
                                    // removeUnit, since the member's link may not survive removal.
                                    while (--remaining >= 0) {
                                        int next = nextUnit[member];
                                        removeUnit(member);
                                        setUnitSpawned(member, false);
                                        member = next;
                                    }
                                    // -2 marks "no leader" and "no list". groupX/Y keep the last
                                    // leader position, so the group respawns where it left.
                                    groupLeader[sleepingGroup] = -2;
                                    groupListHead[sleepingGroup] = -2;
                                } else if (skipChase == 0) {
                                    int playerX = unitX[AppTHQswcw.playerUnit];
                                    int playerY = unitY[AppTHQswcw.playerUnit];
                                    boolean nearby;
                                    // Beyond 491520 the leader only turns toward the player and
                                    // does nothing else.
                                    if (!(nearby = withinRange(playerX, playerY, leaderX, leaderY, 491520))) {
                                        turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                    } else {
                                        boolean engaged = false;
                                        int inRange;
                                        if ((inRange = withinRange(playerX, playerY, leaderX, leaderY, 245760) ? 1 : 0) != 0) {
                                            if (!enemySighted) {
                                                // Only the first group seen this frame runs the
                                                // squad's sight checks, because enemySighted stays
                                                // set for the rest of the loop. Later groups in
                                                // range still add their size to threatLevel.
                                                for (int squadMember = groupListHead[playerGroup]; squadMember != -1; squadMember = groupListNext[squadMember]) {
                                                    if (!hasFlag(squadMember, 8)) {
                                                        // Flag 16 marks the squad member that saw the enemy.
                                                        // The squad fire at the end uses it.
                                                        setUnitFlag(squadMember, 16, false, false);
                                                        if (!enemySighted) {
                                                            checkLineOfSight(squadMember, tileX, tileY);
                                                            int canSee;
                                                            // A member sees the enemy when nothing blocks the
                                                            // line and it is not in cover. Moving or lacking
                                                            // flag 4 also counts as seeing.
                                                            if ((canSee = !sightBlocked && (!inCover || hasFlag(squadMember, 1) || !hasFlag(squadMember, 4)) ? 1
                                                                    : 0) != 0) {
                                                                enemySighted = true;
                                                                setUnitFlag(squadMember, 16, true, false);
                                                                engageX = leaderX;
                                                                engageY = leaderY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (enemySighted) {
                                                threatLevel += groupSize[enemyGroup];
                                                engaged = true;
                                            }
                                        }
                                        setGroupFlag(enemyGroup, 1, engaged, false);
                                        setGroupFlag(enemyGroup, 16, engaged, true);
                                        int close;
                                        // Within 147456 the leader turns to face directly away
                                        // from the player, 256 being half a turn.
                                        if ((close = inRange != 0 && withinRange(playerX, playerY, leaderX, leaderY, 147456) ? 1 : 0) != 0) {
                                            turnUnit(1, leader, (angleToPlayer[enemyGroup] + 256) % 512);
                                        } else if (hasGroupFlag(enemyGroup, 128)) {
                                            // With flag 128 the leader spends 25 ticks heading for
                                            // its patrol point, then 25 ticks facing the player.
                                            turnUnit(1, leader,
                                                    tick % 50 < 25 ? angleTo(patrolX[enemyGroup] - unitX[leader], patrolY[enemyGroup] - unitY[leader]) : angleToPlayer[enemyGroup]);
                                        } else {
                                            // inRange already caps this at 245760, so the band in
                                            // use runs from 196608 to 245760.
                                            int midRange = inRange != 0 && !withinRange(playerX, playerY, leaderX, leaderY, 196608)
                                                    && withinRange(playerX, playerY, leaderX, leaderY, 344064) ? 1 : 0;
                                            int seesPlayer = 0;
                                            if (midRange != 0) {
                                                checkLineOfSight(AppTHQswcw.playerUnit, tileX, tileY);
                                                if (!sightBlocked && !inCover) {
                                                    seesPlayer = 1;
                                                }
                                            }
                                            // Flag 4 means the group is following a found path.
                                            // Seeing the player ends it.
                                            if (hasGroupFlag(enemyGroup, 4)) {
                                                if (seesPlayer != 0) {
                                                    setGroupFlag(enemyGroup, 4, false, false);
                                                } else {
                                                    int pathY = leaderY;
                                                    int pathX = leaderX;
                                                    byte pathLeader = leader;
                                                    int pathGroup = enemyGroup;
                                                    int checkY = pathY;
                                                    int checkX = pathX;
                                                    byte pathTile;
                                                    int leftPath;
                                                    if (isDirectionTile(pathTile = tileAt(toTile(pathX), toTile(checkY)))) {
                                                        // direction tiles point the leader one of eight ways
                                                        int targetHeading = 512 * (pathTile - 6) / 8;
                                                        if (heading[pathLeader] != targetHeading) {
                                                            // If the exit check succeeds, the whole group update
                                                            // ends here and the leader does not move this frame.
                                                            if (checkTileExit(pathLeader, pathX, pathY)) {
                                                                leftPath = 1;
                                                            } else {
                                                                turnUnit(groupType[unitGroup[pathLeader]], pathLeader, targetHeading);
                                                                leftPath = 0;
                                                            }
                                                        } else {
                                                            leftPath = 0;
                                                        }
                                                    } else if (pathTile == 5) {
                                                        // Flag 8 limits the path search on tile 5 to once,
                                                        // until the leader steps onto another tile.
                                                        if (!hasGroupFlag(pathGroup, 8)) {
                                                            if (checkTileExit(pathLeader, pathX, pathY)) {
                                                                leftPath = 1;
                                                            } else {
                                                                byte leaderGroup;
                                                                tryFindPath(leaderGroup = unitGroup[pathLeader], 1, false, true);
                                                                setGroupFlag(pathGroup, 8, true, false);
                                                                leftPath = 0;
                                                            }
                                                        } else {
                                                            leftPath = 0;
                                                        }
                                                    } else {
                                                        setGroupFlag(pathGroup, 8, false, false);
                                                        leftPath = 0;
                                                    }
                                                    if (leftPath != 0) {
                                                        break groupUpdate;
                                                    }
                                                    boolean found;
                                                    // The path is searched again when the leader has
                                                    // stopped, or every 200 ticks. A failed search falls
                                                    // back to facing the player.
                                                    if ((!hasFlag(leader, 1) || tick % 200 == 0) && !(found = tryFindPath(enemyGroup, 2, false, false))) {
                                                        turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                        setGroupFlag(enemyGroup, 4, false, false);
                                                    }
                                                }
                                            } else if (seesPlayer != 0) {
                                                int veryClose;
                                                if ((veryClose = inRange != 0 && withinRange(playerX, playerY, leaderX, leaderY, 98304) ? 1 : 0) != 0) {
                                                    if (tick - lastTurnTick[leader] > 5) {
                                                        turnUnit(1, leader, (tick % 50 << 9) / 50);
                                                    }
                                                } else if (midRange != 0) {
                                                    turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                }
                                            } else {
                                                boolean found;
                                                // Without sight of the player, the group tries a
                                                // path first and only faces the player if none is
                                                // found.
                                                if (found = tryFindPath(enemyGroup, 2, false, false)) {
                                                    setGroupFlag(enemyGroup, 4, true, false);
                                                } else {
                                                    turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                    setGroupFlag(enemyGroup, 4, false, false);
                                                }
                                            }
                                        }
                                        // Leaders move by their own velocity every frame,
                                        // whichever branch set their heading.
                                        applyTerrain(leaderX, leaderY);
                                        moveDeltaX += velocityX[leader];
                                        moveDeltaY += velocityY[leader];
                                        if (moveDeltaX != 0 || moveDeltaY != 0) {
                                            updateVelocity(leader);
                                            checkCollision((byte) 1, leader, false);
                                            moveUnit(enemyGroup, leader, moveBaseX + moveDeltaX, moveBaseY + moveDeltaY);
                                        }
                                        int movedX = unitX[leader];
                                        int movedY = unitY[leader];
                                        setUnitFlag(leader, 1, movedX != leaderX || movedY != leaderY, true);
                                        // The group position follows the leader, which is what
                                        // angleToPlayer and respawning rely on.
                                        groupX[enemyGroup] = movedX;
                                        groupY[enemyGroup] = movedY;
                                    }
                                }
                            }
                        }
                    } else if (state == 1) {
                        int dormantGroup = group;
                        int posX = groupX[dormantGroup];
                        int posY = groupY[dormantGroup];
                        // A dormant group spawns once the view comes within spawnRange of its
                        // stored position.
                        if (withinRange(viewX, viewY, posX, posY, spawnRange)) {
                            int spawnY = posY;
                            int spawnX = posX;
                            int spawnIndex = dormantGroup;
                            byte size = groupSize[spawnIndex];
                            // The size is zeroed and the state set to -3 for the duration of
                            // spawnGroup. On failure both are restored, so it retries next frame.
                            groupSize[spawnIndex] = 0;
                            byte type = groupType[spawnIndex];
                            groupState[spawnIndex] = -3;
                            boolean spawned;
                            if (spawned = spawnGroup(type, size, spawnX, spawnY, (byte) spawnIndex)) {
                                // A spawned group's state becomes its type + 1, so type 1 gets the
                                // state-2 handling above.
                                groupState[spawnIndex] = (byte) (type + 2 - 1);
                            } else {
                                groupSize[spawnIndex] = size;
                                groupState[spawnIndex] = 1;
                            }
                        }
                    }
                }
                byte leaderUnit;
                // This is skipped while stunned, so the pre-stun heading survives for the restore.
                if (groupState[group] != -128 && !hasGroupFlag(group, 32) && (leaderUnit = groupLeader[group]) != -2) {
                    savedHeading[group] = heading[leaderUnit];
                }
            }
        }
        // The loop covers 16 unit slots, last to first, where -128 marks a free slot. It stops as
        // soon as the stage ends.
        int unit = 16;
        while (--unit >= 0 && !stageFinished) {
            if (unitState[unit] != -128) {
                byte ownerGroup = unitGroup[unit];
                byte leader = groupLeader[ownerGroup];
                byte type = groupType[ownerGroup];
                int self = unit;
                byte followed = leader;
                byte memberGroup = ownerGroup;
                byte memberType = type;
                int startX = unitX[self];
                int startY = unitY[self];
                moveBaseX = startX;
                moveBaseY = startY;
                moveDeltaX = 0;
                moveDeltaY = 0;
                followDeltaX = 0;
                followDeltaY = 0;
                if (memberType == 0) {
                    int leaderX = unitX[followed];
                    int leaderY = unitY[followed];
                    // a far, unseen member jumps straight to its leader
                    if (!withinRange(startX, startY, leaderX, leaderY, 737280) && !isVisible(startX, startY)) {
                        unitX[self] = leaderX;
                        unitY[self] = leaderY;
                        continue;
                    }
                }
                boolean knocked;
                // Flag 8 is a knock-back. The unit is destroyed 3 ticks after the flag was set.
                if (knocked = hasFlag(self, 8)) {
                    int elapsed;
                    if ((elapsed = tick - flagTick[self]) >= 3) {
                        destroyUnit(self);
                        continue;
                    }
                    boolean high = hasFlag(self, 64);
                    // The height follows a sine arc, four times higher with flag 64. At elapsed 1
                    // the angle is (1 << 8) / 10 = 25.
                    int height = sinScaled((elapsed << 8) / 10, high ? 49152 : 12288);
                    int fallX = interpolate(fallStartX[self], fallEndX[self], elapsed, 10);
                    int fallY = interpolate(fallStartY[self], fallEndY[self], elapsed, 10);
                    unitHeight[self] = height;
                    moveUnit(memberGroup, self, fallX, fallY);
                    continue;
                }
                if (self != followed) {
                    // Stunned members spin with their leader and do nothing else.
                    if (hasGroupFlag(memberGroup, 32)) {
                        turnUnit(memberType, self, (heading[self] + 64) % 512);
                        continue;
                    }
                    int follower = self;
                    byte target = followed;
                    byte followerGroup = memberGroup;
                    byte followerType = groupType[followerGroup];
                    int fromX = moveBaseX;
                    int fromY = moveBaseY;
                    followUpdate: {
                        // After a collision the member is pushed along its own heading for a few
                        // frames before following again.
                        if (recoilTimer[follower] > 0) {
                            int recoilHeading = heading[follower];
                            int recoilSpeed = followerType == 1 ? 6144 : 2457;
                            moveDeltaX = cosScaled(recoilHeading, recoilSpeed);
                            moveDeltaY = sinScaled(recoilHeading, recoilSpeed);
                            recoilTimer[follower]--;
                        } else {
                            boolean targetMoving;
                            if (targetMoving = hasFlag(target, 1)) {
                                wanderTimer[follower] = 0;
                            } else {
                                int wander;
                                int wanderLeft;
                                if ((wanderLeft = abs(wander = wanderTimer[follower])) != 0) {
                                    // For a timer of +32 the member turns -64 at counts 32 and 30,
                                    // then +64 at count 2. A timer of -32 mirrors this. Leaving
                                    // here skips following, so followDelta stays 0.
                                    if ((wanderLeft & 1) == 0 && (wanderLeft <= 3 || wanderLeft >= 29)) {
                                        int newHeading = (512 + heading[follower] + 64 * (wanderLeft <= 16 ? -1 : 1) * (wander > 0 ? -1 : 1)) % 512;
                                        heading[follower] = newHeading;
                                    }
                                    wanderTimer[follower] = wander > 0 ? wander - 1 : wander + 1;
                                    break followUpdate;
                                }
                            }
                            int goalX;
                            int goalY;
                            if (targetMoving) {
                                boolean inPlayerGroup;
                                // The player's group keeps a tight formation while the player has
                                // flag 128, or for 10 ticks after the member was hit.
                                boolean tight = (inPlayerGroup = followerGroup == playerGroup) && (hasFlag(AppTHQswcw.playerUnit, 128) || tick - hitTick[follower] < 10);
                                formationPosition(target, follower, inPlayerGroup, tight, false);
                                goalX = AppTHQswcw.formationX;
                                goalY = AppTHQswcw.formationY;
                            } else {
                                goalX = unitX[target];
                                goalY = unitY[target];
                            }
                            // A moving target is followed unless the member is exactly on its
                            // slot. A standing one is approached only to within 184320.
                            if (withinRange(goalX, goalY, fromX, fromY, targetMoving ? 1 : 184320)) {
                                moveDeltaX = 0;
                                moveDeltaY = 0;
                            } else {
                                int weight;
                                if (followerGroup == playerGroup) {
                                    // The weight ramps 0, 6, 13, 20 on the ticks after forward
                                    // began, delayed by followDelay / 3. A delay of 6 waits 2
                                    // ticks before the first nonzero step.
                                    weight = max(0, 20 * min(3, max(0, tick - forwardStartTick - followDelay[follower] / 3)) / 3);
                                } else {
                                    // Other groups always close 20% of the gap per frame, so a
                                    // goal 1000 away gives a step of 200.
                                    weight = 20;
                                }
                                int rest = 100 - weight;
                                int blendX = (goalX * weight + fromX * rest) / 100;
                                int blendY = (goalY * weight + fromY * rest) / 100;
                                int dx = blendX - fromX;
                                int dy = blendY - fromY;
                                // The cap is (9830 << 2) / 3 = 13106 for type 0 and (4096 << 2) /
                                // 3 = 5461 for others.
                                int maxStep = ((followerType == 0 ? 9830 : 4096) << 2) / 3;
                                int absX = abs(dx);
                                int absY = abs(dy);
                                int distance;
                                // approximate length of the step, capped at maxStep
                                if ((distance = (absX + absY + max(absX, absY)) / 2) > maxStep) {
                                    // Scaling both axes by the same ratio keeps the step's
                                    // direction.
                                    dx = dx * maxStep / distance;
                                    dy = dy * maxStep / distance;
                                }
                                moveDeltaX = dx;
                                moveDeltaY = dy;
                            }
                            followDeltaX = moveDeltaX;
                            followDeltaY = moveDeltaY;
                        }
                    }
                    updateVelocity(self);
                    if (checkCollision(memberType, self, memberType == 0) < 0) {
                        // Type 1 units never start a recoil here.
                        recoilTimer[self] = memberType == 1 ? 0 : 2;
                    }
                    // Followers get terrain effects only while their leader moves.
                    if (hasFlag(followed, 1)) {
                        applyTerrain(startX, startY);
                    }
                    moveUnit(memberGroup, self, moveBaseX + moveDeltaX, moveBaseY + moveDeltaY);
                    setUnitFlag(self, 1, moveDeltaX != 0 || moveDeltaY != 0, true);
                    int[] headings;
                    int index;
                    int value;
                    if (followDeltaX == 0 && followDeltaY == 0) {
                        // Idle members realign every 20 ticks. The self * 2 offset staggers them
                        // so they do not all turn together.
                        if (wanderTimer[self] != 0 || (tick + (self << 1)) % 20 != 0) {
                            continue;
                        }
                        headings = heading;
                        index = self;
                        // While the player aims, idle squad members face the view direction
                        // instead of the leader.
                        value = memberGroup == playerGroup && aimStartTick != -1 ? viewHeading : heading[followed];
                    } else {
                        int newHeading;
                        if (memberGroup == playerGroup) {
                            int unusedKeys = 0;
                            // While the back key is held, the squad keeps facing the player's
                            // heading rather than the way it is moving.
                            if ((readKeys(false) & 4) != 0) {
                                newHeading = heading[AppTHQswcw.playerUnit];
                            } else {
                                newHeading = angleTo(followDeltaX, followDeltaY);
                            }
                        } else {
                            newHeading = angleTo(followDeltaX, followDeltaY);
                        }
                        int chosen = newHeading;
                        headings = heading;
                        index = self;
                        value = chosen;
                    }
                    headings[index] = value;
                    lastTurnTick[self] = tick;
                }
            }
        }
        if (stageFinished) {
            return;
        }
        int cameraUnit = playerAtStart;
        // The camera leads 4 facing steps ahead of the player. The one-shot offsets are cleared
        // after use.
        moveCamera(unitX[cameraUnit] + (facingX << 2) + cameraOffsetX, unitY[cameraUnit] + (facingY << 2) + cameraOffsetY, false);
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        int currentPlayer = AppTHQswcw.playerUnit;
        int currentX = unitX[currentPlayer];
        int currentY = unitY[currentPlayer];
        int playerTileX = toTile(currentX);
        int playerTileY = toTile(currentY);
        int targetUnit = -1;
        int targetGroup = -1;
        int scanGroup = 16;
        // find the first visible enemy inside the player's view cone
        while (--scanGroup >= 0) {
            setGroupFlag(scanGroup, 2, false, false);
            byte scanState;
            if (targetUnit == -1 && (scanState = groupState[scanGroup]) == 2) {
                for (int member = groupLeader[scanGroup]; member != -1; member = nextUnit[member]) {
                    int memberX = unitX[member];
                    int memberY = unitY[member];
                    if (!hasFlag(member, 8) && withinRange(currentX, currentY, memberX, memberY, 245760) && onSideOfLine(coneLeftX, coneLeftY, currentX, currentY, memberX, memberY, 4096)
                            && !onSideOfLine(coneRightX, coneRightY, currentX, currentY, memberX, memberY, 4096)) {
                        checkLineOfSight(member, playerTileX, playerTileY);
                        if (!sightBlocked) {
                            targetUnit = member;
                            targetGroup = scanGroup;
                            break;
                        }
                    }
                }
            }
        }
        if (targetUnit != -1) {
            // First sight only starts the aim timer. Group type 3 never fires.
            if (aimStartTick == -1) {
                aimStartTick = tick;
            } else if (groupType[targetGroup] != 3) {
                // fireDelay is indexed by the shooter's group type minus 1.
                int delay = fireDelay[groupType[unitGroup[targetUnit]] - 1];
                // In cover the delay is multiplied by 4 when the target has flag 4, otherwise by 2
                // when the player has it.
                if (inCover) {
                    if (hasFlag(targetUnit, 4)) {
                        delay <<= 2;
                    } else if (hasFlag(currentPlayer, 4)) {
                        delay <<= 1;
                    }
                }
                if (tick - aimStartTick >= delay) {
                    fireAt(targetUnit, unitX[currentPlayer], unitY[currentPlayer], false);
                    aimStartTick = tick;
                }
            }
            setGroupFlag(targetGroup, 2, true, false);
        } else {
            // Losing the target resets aiming, so the next sighting waits the full delay again.
            aimStartTick = -1;
        }
        // With no threat the squad timer refills by 2 per frame up to squadFireDelay. Threat
        // drains it by threatLevel * threatWeight / 2.
        if (threatLevel == 0) {
            squadFireTimer = clamp(squadFireTimer + 2, 0, squadFireDelay);
        } else {
            squadFireTimer = clamp(squadFireTimer - threatLevel * threatWeight / 2, 0, squadFireDelay);
        }
        if (squadFireTimer == 0) {
            // At 0 only the first member flagged 16 fires at the engage point. The timer resets
            // only when the squad has more than one member, otherwise it stays at 0.
            for (int squadMember = groupListHead[playerGroup]; squadMember != -1; squadMember = groupListNext[squadMember]) {
                if (hasFlag(squadMember, 16)) {
                    fireAt(squadMember, engageX, engageY, false);
                    if (groupSize[playerGroup] > 1) {
                        squadFireTimer = squadFireDelay;
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }
}
