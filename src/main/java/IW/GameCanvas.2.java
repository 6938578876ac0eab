/*
 * Runs the per-frame logic of a scrolling shooter. updatePlayerFrame handles the player's intro,
 * respawn and play phases, advances its animation counters, spends shots and vehicle fuel, spawns
 * shots through spawnEffect and queues its sprites with enqueueSprite. Map objects live in
 * activeObjects, twenty fixed slots of fifteen shorts whose behaviour comes from 16-short type
 * records in animData2. spawnObject fills the slots round-robin, updateObjects runs their timers,
 * turrets and aimed shots each frame, and hitObjects tests a box around the player against them; a
 * destroyed object gets a negative countdown that ends in spawnChildren. Positions are mostly kept
 * in quarter-pixel units (pixel << 2) and turned back into pixels with >> 2 & 0x3FFF before
 * drawing relative to mapOffsetX and mapOffsetY.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class GameCanvas extends FullCanvas implements Runnable {
    private Class resourceClass = null;
    private Random random;
    private int gameState;
    private int attackState = 0;
    private int loopCounter;
    private int mapOffsetX;
    private int mapOffsetY;
    private int baseColumn;
    private int baseRow;
    private int dirX = 0;
    private int cooldown = 0;
    private int dirX2 = 0;
    private int dirY = 0;
    private int mapX;
    private int mapY;
    private int cameraX2;
    private int cameraX3;
    /**
     * Direction 0..7 that indexes dirDeltas, the dataCosts muzzle offsets and the body frames; in
     * dirDeltas, 0 has y delta +100 and 2 has x delta +100, and the steps between them are
     * diagonals.
     */
    private int facing = 0;
    /**
     * Despite its name, holds the vehicle's direction frame 0..7 taken from keyMap; it keeps its
     * last value when no direction is held.
     */
    private int pauseTimer = 0;
    /**
     * 0 idle, 1 main shot, 2 secondary shot (on foot only); fireCooldown counts the frames of the
     * current shot.
     */
    private int isFiring = 0;
    private int fireCooldown;
    private int levelPhase = 0;
    private int endY;
    private int animFrame = 0;
    private int frameDelay = 1;
    private int bulletCount = 0;
    private int spriteSet = 0;
    /**
     * Counts down from 83 after initLevel; while it is non-zero, its low two bits alternate the
     * player's sprite record every two frames, and beginExit does nothing.
     */
    private int delayTimer = 0;
    private int respawnTimer = 0;
    private int fuelLevel = 0;
    private boolean gridDirty = false;
    private boolean bombDown = false;
    private boolean canUseSpecial = false;
    private boolean inHitbox = false;
    private boolean verticalHeld;
    private boolean horizontalHeld;
    private boolean introSoundPending = false;
    private int viewWidth;
    private int viewHeight;
    /**
     * Counters indexed by number: [0] drops when a respawn countdown ends, [1] and [3] are the
     * main and secondary shot stocks, [2] and [4] switch to the other attack ids, [5] is 1 while
     * riding, [6] is vehicle fuel in frames, [7] adds trailing sprites at 1 and 2 and ends the
     * ride at 3, and [8] is the score.
     */
    private short[] totalScore;
    /**
     * 0/1 switches: [0] keeps delayTimer reloaded, [1] skips the totalScore[0] decrement, [2]
     * makes shots free, [3] and [4] force the other attack ids, and [5] keeps the vehicle fuel
     * from running out.
     */
    private short[] cheats;
    private int objectCount;
    private short[] animData;
    private int scrollCounter = 0;
    private short[] animData2;
    // 20 object slots of 15 shorts each
    private short[] activeObjects;
    /**
     * Slot that spawnObject tries first; it wraps at 20, so slots are reused round-robin rather
     * than lowest-first.
     */
    private int shotIndex = 0;
    private short[] tileMap;
    private short[] tileFlags;
    private int scrollSpeed;
    /**
     * Used as the countdown of spawnEnemy: 138 calls after initLevel, then 41 between spawns.
     */
    private int introPlayerY;
    private boolean dirty4;
    private boolean showFilledMeter;
    private boolean dirty3;
    private boolean hiScoreChanged;
    private boolean scoreChanged;
    private boolean paused;
    private char[] textBuffer;
    private short[] spriteTable;
    private short[] fontTable;
    private final byte[] animationIds = {26, 27};
    /**
     * Pixel x shift of the turret sprite for frames 0, 1 and 2 in updateHomingShot.
     */
    private final byte[] dirTable = {8, 0, -8};
    /**
     * Pixel (x, y) muzzle offsets for turret frames 0..2; they are shifted << 2 before being added
     * to quarter-pixel anchors.
     */
    private final byte[] turretOffsets = {17, -8, 0, -11, -17, -8};

    /**
     * Maps (dirX + 1) + (cooldown + 1) * 3, with each value in -1..1, to a direction 0..7; the
     * centre -1 means no input. For example, dirX 1 and cooldown 0 give index 5 and direction 2.
     */
    private final byte[] keyMap = {
            5, 4, 3,
            6, -1, 2,
            7, 0, 1
    };

    private final short[] laneX = {144, 160, 176, 272, 288, 304, 256, 256};
    /**
     * The first eight entries are x deltas and the last eight are y deltas for each facing, with
     * 100 as a full step. The vehicle shot uses 80 percent of them, so facing 1 starts 60
     * quarter-pixels (15 pixels) right and down of the vehicle.
     */
    private final short[] dirDeltas = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
    /**
     * spriteTable record offsets for the on-foot weapon sprite: entries 0..3 are idle, 4..7 the
     * main shot and 8..11 the secondary shot. Within each group, delayTimer & 3 picks the first
     * record for 0..1 and the second for 2..3.
     */
    private final short[] animTable2 = {0, 0, 295, 295, 5, 5, 300, 300, 10, 10, 305, 305};
    private final short[] rectTable2 = {330, 330, 335, 335};

    /**
     * Must run once per frame, since every timer here moves by one per call. Phase 0 waits for
     * mapY to reach endY, and phase 3 counts down the respawn. In phases 0 and 1 the player is
     * hit-tested, fires and is drawn, either as the vehicle when totalScore[5] is 1 or on foot.
     */
    private void updatePlayerFrame() {
        if (delayTimer > 0) {
            delayTimer--;
        } else if (cheats[0] == 1) {
            delayTimer = 83;
        }

        if (levelPhase == 0) {
            // endY is set by initLevel; the intro movement ends once mapY reaches it.
            if (mapY >= endY) {
                beginPlay();
            }
        } else if (levelPhase == 3) {
            if (respawnTimer > 0) {
                respawnTimer--;
                // Only the step to zero runs this block; an idle respawnTimer of 0 skips it, so it
                // runs once per countdown.
                if (respawnTimer == 0) {
                    clearSoundQueue();

                    bombDown = false;
                    if (cheats[1] == 0) {
                        totalScore[0]--;
                        dirty3 = true;
                    }
                    gameState = 4;
                    attackState = 13;
                }
            }
        }

        if (levelPhase == 0 || levelPhase == 1) {

            int cornerOffset = 0;
            // The vehicle tests a box 16 units (4 pixels) to each side of the player; on foot the
            // test is a single point.
            if (totalScore[5] == 1) {
                cornerOffset = 16;
            }
            // Cleared before hitObjects so that the check below sees only this frame. If inHitbox
            // is still set but nothing set canUseSpecial again, movement falls back to the stored
            // dirX2 and dirY.
            canUseSpecial = false;
            hitObjects(mapX, mapY, cornerOffset, 0x1);

            if (inHitbox && canUseSpecial == false) {
                inHitbox = false;
                dirX = dirX2;
                cooldown = dirY;
            }

            checkGroundHits();

            // riding a vehicle
            if (totalScore[5] == 1) {
                // For example, dirX -1 and cooldown -1 give index 0 and direction 5; no input
                // gives -1, and pauseTimer is left as it was.
                int gridPos = keyMap[dirX + 1 + (cooldown + 1) * 3];
                if (gridPos != -1) {
                    pauseTimer = gridPos;
                }

                // On a diagonal with only one axis key held, the frame snaps to that key's axis.
                // Vertical gives 0, or 4 when the diagonal is one of 3..5; horizontal gives 6, or
                // 2 when it is one of 1..3.
                if (dirX != 0 && cooldown != 0) {

                    if (verticalHeld == true && horizontalHeld != true) {
                        pauseTimer = 0;
                        if (gridPos > 2 && gridPos < 6) {
                            pauseTimer = 4;
                        }
                    } else if (verticalHeld != true && horizontalHeld == true) {
                        pauseTimer = 6;
                        if (gridPos > 0 && gridPos < 4) {
                            pauseTimer = 2;
                        }
                    }
                }

                // Three layers are queued at layer 4: the hull by pauseTimer, the turret by
                // facing, and a rectTable2 record that alternates every two frames while
                // delayTimer is non-zero.
                enqueueSprite(spriteTable[76], spriteTable[75] + pauseTimer * spriteTable[77], cameraX2, cameraX3, 4);

                enqueueSprite(spriteTable[81], spriteTable[80] + facing * spriteTable[82], cameraX2, cameraX3, 4);

                enqueueSprite(spriteTable[rectTable2[(delayTimer & 0x3)] + 1], spriteTable[rectTable2[(delayTimer & 0x3)] + 0] + facing * spriteTable[rectTable2[(delayTimer & 0x3)] + 2], cameraX2, cameraX3, 4);

                // On re-arm fireCooldown is set to 6, and the shot spawns at 5, the very next
                // decrement, so a held button fires every six frames.
                if (isFiring == 1) {
                    fireCooldown--;

                    if (fireCooldown == 5) {
                        if (cheats[2] == 0 && totalScore[3] > 0) {
                            totalScore[3]--;
                            showFilledMeter = true;
                        }

                        int attackId = 0x30;
                        if (cheats[3] == 1 || totalScore[2] == 1) {
                            attackId = 0x48;
                        }
                        // Spawn point in quarter-pixels: the vehicle's map position plus 80
                        // percent of the facing's dirDeltas step.
                        spawnEffect(attackId, ((cameraX2 + mapOffsetX) << 2) + dirDeltas[facing] * 80 / 100,
                                ((cameraX3 + mapOffsetY) << 2) + dirDeltas[facing + 8] * 80 / 100, facing, 0, -1);
                        queueSound(3);

                    } else if (fireCooldown == 0) {
                        isFiring = 0;

                        if (bombDown == true && (totalScore[3] > 0 || cheats[2] == 1)) {
                            isFiring = 1;

                            fireCooldown = 6;
                        }
                    }

                } else if (isFiring == 2) {
                    isFiring = 0;
                }

                // Fuel drops by one every frame of riding; unless cheats[5] is on, warning sound 4
                // plays at 34 and 17 frames left.
                totalScore[6]--;

                if (cheats[5] == 0) {
                    if (totalScore[6] == 34 || totalScore[6] == 17) {
                        queueSound(4);
                    }
                }

                // The gauge moves in steps of 34 frames: 306 gives 9 and 200 gives 5. With
                // cheats[5] it is pinned at 8, and the fuel is refilled to 306 whenever it reaches
                // zero.
                fuelLevel = totalScore[6] / 34;
                if (cheats[5] == 1) {
                    fuelLevel = 8;

                    if (totalScore[6] == 0) {
                        totalScore[6] = 306;
                    }
                }

                if (totalScore[7] >= 1) {
                    // Uses the low four bits of fuel as a repeating 16-frame phase; phases 0..3
                    // are reversed to 3..0 and drawn with frames 1 or 0, offset 4 to 7 pixels
                    // down.
                    int tab = totalScore[6] & 0xF;
                    if (tab >= 0 && tab < 4) {
                        tab = 3 - tab;
                        enqueueSprite(spriteTable[131], spriteTable[130] + tab / 2 * spriteTable[131], cameraX2, cameraX3 + tab + 4, 5);
                    }

                    // Only raw phases 14 and 15 pass here, since the block above changes only
                    // 0..3; 19 - tab gives 5 and 4, drawn with frame 2 further down.
                    if (totalScore[7] >= 2 && tab >= 14) {
                        tab = 19 - tab;
                        enqueueSprite(spriteTable[131], spriteTable[130] + tab / 2 * spriteTable[131], cameraX2, cameraX3 + tab * 2 + 1, 5);
                    }
                }

                // The ride ends when fuel runs out or totalScore[7] reaches 3; totalScore[5] is
                // cleared and effect 0x120 spawns at the player.
                if (totalScore[6] == 0 || totalScore[7] >= 3) {
                    totalScore[5] = 0;
                    spawnEffect(0x120, (cameraX2 + mapOffsetX) << 2, (cameraX3 + mapOffsetY) << 2, 0, 0, -1);
                }

            } else {
                // Walking advances the leg frame bulletCount through 0..7 every frame, and
                // animFrame through 0..3 every second frame, since frameDelay alternates between 1
                // and 0.
                if (dirX != 0 || cooldown != 0) {
                    bulletCount++;
                    if (bulletCount >= 8) {
                        bulletCount = 0;
                    }

                    if (frameDelay > 0) {
                        frameDelay--;
                    } else {
                        frameDelay = 1;
                        animFrame++;
                        if (animFrame >= 4) {
                            animFrame = 0;
                        }
                    }
                }

                if (isSpecialTile(mapX, mapY - 0)) {
                    enqueueSprite(spriteTable[31], spriteTable[30] + animFrame * spriteTable[31], cameraX2, cameraX3, 1 << 15 | 3);
                } else {
                    // Horizontal movement selects leg set 1 or 2 from facing and dirX, and
                    // vertical movement selects set 0. When standing, gridDirty picks a set from
                    // facing; otherwise the set from an earlier frame is kept.
                    if (dirX != 0) {
                        spriteSet = 1;
                        if (facing == 0 || facing == 4) {
                            if (dirX == -1) {
                                spriteSet = 2;
                            }
                        } else if (facing >= 5 && facing <= 7) {
                            spriteSet = 2;
                        }

                    } else if (cooldown != 0) {
                        spriteSet = 0;
                    } else if (gridDirty == true) {
                        if (facing >= 1 && facing <= 3) {
                            spriteSet = 1;
                        } else if (facing >= 5 && facing <= 7) {
                            spriteSet = 2;
                        }
                    }

                    enqueueSprite(spriteTable[26], spriteTable[25] + spriteSet * spriteTable[27] + bulletCount * spriteTable[26], cameraX2, cameraX3, 1 << 15 | 3);
                }

                // Cleared every frame, so gridDirty only affects the frame in which it was set.
                gridDirty = false;

                enqueueSprite(spriteTable[21], spriteTable[20] + facing * spriteTable[22], cameraX2, cameraX3, 1 << 15 | 3);

                int flags = 0;
                int selector = animFrame;

                // Main shot: re-armed with 4, it fires when the counter reaches 2, so a held
                // button fires every four frames.
                if (isFiring == 1) {

                    fireCooldown--;
                    if (fireCooldown == 2) {
                        if (cheats[2] == 0 && totalScore[1] > 0) {
                            totalScore[1]--;
                            dirty4 = true;
                        }

                        int attackId = 0x00;
                        if (cheats[3] == 1 || totalScore[2] == 1) {
                            attackId = 0x18;
                        }
                        // The shift applies after the additions, so the pixel position, the
                        // dataCosts muzzle offset for this facing and the map offset are converted
                        // to quarter-pixels together.
                        spawnEffect(attackId, cameraX2 + dataCosts[0 + facing * 2] + mapOffsetX << 2,
                                cameraX3 + dataCosts[0 + facing * 2 + 1] + mapOffsetY << 2, facing, 0, -1);

                        queueSound(3);
                    } else if (fireCooldown == 0) {
                        isFiring = 0;

                        if (bombDown == true && (totalScore[1] > 0 || cheats[2] == 1)) {
                            isFiring = 1;
                            fireCooldown = 4;
                        }
                    }

                    // While a main shot is in progress, the weapon sprite uses the firing group of
                    // animTable2 with frame 0.
                    if (isFiring != 0) {
                        flags = 4;
                        selector = 0;
                    }
                } else if (isFiring == 2) {
                    // Secondary shot: re-armed with 7, it fires at 4, once every seven frames,
                    // spending totalScore[3].
                    fireCooldown--;
                    if (fireCooldown == 4) {
                        if (cheats[2] == 0 && totalScore[3] > 0) {
                            totalScore[3]--;
                            showFilledMeter = true;
                        }

                        int attackId = 0x78;
                        if (cheats[4] == 1 || totalScore[4] == 1) {
                            attackId = 0x258;
                        }
                        spawnEffect(attackId, cameraX2 + dataCosts[16 + facing * 2] + mapOffsetX << 2,
                                cameraX3 + dataCosts[16 + facing * 2 + 1] + mapOffsetY << 2, facing, 0, -1);
                        queueSound(7);
                    } else if (fireCooldown == 0) {
                        isFiring = 0;

                        if (bombDown == true && (totalScore[3] > 0 || cheats[2] == 1)) {
                            isFiring = 2;
                            fireCooldown = 7;
                        }
                    }

                    if (isFiring != 0 && fireCooldown >= 4) {
                        flags = 8;
                        // With integer division, fireCooldown 6 gives frame 0, and 5 and 4 give
                        // frame 1.
                        selector = 1 - (fireCooldown - 4) / 2;
                    }
                }

                // flags picks the animTable2 group and delayTimer & 3 the record within it. The
                // frame offset adds facing times record[2] and selector times record[1] to
                // record[0].
                enqueueSprite(spriteTable[animTable2[flags + (delayTimer & 0x3)] + 1], spriteTable[animTable2[flags + (delayTimer & 0x3)] + 0] + facing * spriteTable[animTable2[flags + (delayTimer & 0x3)] + 2] + selector * spriteTable[animTable2[flags + (delayTimer & 0x3)] + 1], cameraX2, cameraX3, 1 << 15 | 3);

            }

        }

    }

    /**
     * Called when the intro reaches endY. It switches to phase 1, applies the direction stored in
     * dirX2/dirY, and queues sound 2 only the first time after initLevel set introSoundPending.
     */
    private void beginPlay() {
        levelPhase = 1;
        dirX = dirX2;
        cooldown = dirY;

        if (introSoundPending == true) {
            introSoundPending = false;

            queueSound(2);
        }
    }

    /**
     * Resets the player for a level intro. cooldown 1 keeps it moving along +y until mapY reaches
     * endY, which is (baseColumn + mapNumber) << 2. delayTimer 83 starts the period in which
     * beginExit is refused, and introPlayerY 138 starts the first spawnEnemy countdown.
     */
    private void initLevel(int mapNumber) {
        levelPhase = 0;

        dirX = 0;
        dirX2 = 0;
        cooldown = 1;
        dirY = 0;
        endY = (baseColumn + mapNumber) << 2;
        delayTimer = 83;
        facing = 0;
        pauseTimer = 0;
        isFiring = 0;
        introPlayerY = 138;

        introSoundPending = true;
    }

    /**
     * Acts only in phase 1, after delayTimer has reached zero and with cheats[0] off. It stops
     * movement, enters phase 2 and spawns effect 0x270 at the player, so further calls in phase 2
     * do nothing.
     */
    private void beginExit() {
        if (levelPhase == 1 && cheats[0] == 0 && delayTimer == 0) {
            dirX = 0;
            cooldown = 0;
            levelPhase = 2;

            spawnEffect(0x270, cameraX2 + mapOffsetX << 2, cameraX3 + mapOffsetY << 2, 0, 0, -1);
        }
    }

    /**
     * Counts introPlayerY down each call; at zero it plays sound 8, restarts the count at 41 and
     * spawns effect 648 near the player.
     */
    private void spawnEnemy() {
        introPlayerY--;
        if (introPlayerY == 0) {
            queueSound(8);
            introPlayerY = 41;

            // Each difference of two & 3 values lies in -3..3, so the x jitter is up to 48 pixels
            // either side of cameraX2, clamped to 16..154.
            int px = cameraX2 + ((random.nextInt() & 3) - (random.nextInt() & 3)) * 16;
            if (px < 16) {
                px = 16;
            } else if (px > 154) {
                px = 154;
            }

            // py is taken from the view's bottom row 176, mirrored about cameraX3, jittered the
            // same way and clamped to 16..160.
            int py = 176 - cameraX3 + ((random.nextInt() & 3) - (random.nextInt() & 3)) * 16;
            if (py < 16) {
                py = 16;
            } else if (py > 160) {
                py = 160;
            }

            // The fifth spawnEffect argument is py in quarter-pixels over animData[658], minus 4,
            // never below 1. For example, with a divisor of 20 and py 100 it is 400 / 20 - 4 = 16.
            int delta = (py << 2) / animData[658] - 4;
            if (delta < 1) {
                delta = 1;
            }

            // Spawned at view row 176 with direction 4, which dirDeltas gives as x 0, y -100.
            spawnEffect(648, px + mapOffsetX << 2, 176 + mapOffsetY << 2, 4, delta, -1);
        }
    }

    /**
     * Scans pixel columns from lo + dir toward hi, excluding both ends, at pixel row fixed, and
     * returns the first whose tile is not solid, or -1. hi must be reachable by stepping dir from
     * lo.
     */
    private int findFreeCellX(int lo, int hi, int dir, int fixed) {
        for (int gx = lo + dir; gx != hi; gx += dir) {
            if (isSolidTile((gx << 2), (fixed << 2)) == false) return gx;
        }

        return -1;
    }

    /**
     * Same scan as findFreeCellX, but a column counts as free when isBlockedVertically is false.
     */
    private int findLandCellX(int lo, int hi, int dir, int fixed) {
        for (int gx = lo + dir; gx != hi; gx += dir) {
            if (isBlockedVertically((gx << 2), (fixed << 2)) == false) return gx;
        }

        return -1;
    }

    /**
     * Picks the nearer of the free columns found on each side and returns a point 8 pixels further
     * into the free area; ties go to b. For example, current 100, a 110 and b 95 give 10 not less
     * than 5, so b - 8 = 87. With neither found, current is returned.
     */
    private int snapToCell(int current, int a, int b) {
        if (a != -1 && b != -1) {
            if (Math.abs(a - current) < Math.abs(b - current)) {
                return a + 8;
            }
            return b - 8;
        } else if (a != -1) {
            return a + 8;
        } else if (b != -1) {
            return b - 8;
        }

        return current;
    }

    /**
     * x and y are quarter-pixel values. A special tile is tested with isSolidTile and any other
     * with isBlockedVertically; a blocked position is pushed sideways to the nearest free column
     * and returned in quarter-pixels. Otherwise x comes back unchanged.
     */
    private int snapAwayFromWall(int x, int y) {
        if (isSpecialTile(x, y) == true) {
            if (isSolidTile(x, y) == true) {
                int pgx = (x >> 2) & 0x3FFF;
                int pgy = (y >> 2) & 0x3FFF;

                // Scans right up to column 223 and left down to column 0.
                int px = findFreeCellX(pgx, 224, 1, pgy);
                int nx = findFreeCellX(pgx, -1, -1, pgy);

                pgx = snapToCell(pgx, px, nx);
                return (pgx << 2);
            }
        } else if (isBlockedVertically(x, y) == true) {
            int pgx = (x >> 2) & 0x3FFF;
            int pgy = (y >> 2) & 0x3FFF;
            int px = findLandCellX(pgx, 224, 1, pgy);
            int nx = findLandCellX(pgx, -1, -1, pgy);
            pgx = snapToCell(pgx, px, nx);
            return (pgx << 2);
        }
        return x;
    }

    /**
     * Fills the first free slot at or after shotIndex and returns its base (slot * 15), or -1 when
     * all twenty are used. offset starts a 16-short type record in animData2, and px and py are
     * quarter-pixel values. Slot layout: [0] state, [1] type offset, [2]/[3] column and row,
     * [4]/[5] left and right, [6]/[7] top and bottom, [8] trigger flag, [9] sprite or effect
     * index, [10] frame, [11] timer, [12]/[13] anchor, [14] packed aim.
     */
    private int spawnObject(int offset, int px, int py) {
        for (int i = 0; i < 20; i++) {
            int ptr = shotIndex * 15;

            if (activeObjects[ptr + 0] == 0) {
                activeObjects[ptr + 0] = 1;

                activeObjects[ptr + 1] = (short) offset;
                if (animData2[offset + 11] != -1) {
                    // Types with a replacement tile in record[11] are placed 64 units (16 pixels)
                    // lower.
                    py += 64;
                }

                // The column is the pixel x over 16; for example, px 640 is pixel 160 and column
                // 10.
                activeObjects[ptr + 2] = (short) (((px >> 2) & 0x3FFF) / 16);
                activeObjects[ptr + 4] = (short) px;
                // Width comes from record[0] in 16-pixel cells, converted to quarter-pixels; the
                // bottom edge uses record[1] the same way.
                activeObjects[ptr + 5] = (short) (activeObjects[ptr + 4] + ((animData2[offset + 0] * 16) << 2));

                activeObjects[ptr + 3] = (short) (((py >> 2) & 0x3FFF) / 16);
                activeObjects[ptr + 6] = (short) py;
                activeObjects[ptr + 7] = (short) (activeObjects[ptr + 6] + ((animData2[offset + 1] * 16) << 2));

                activeObjects[ptr + 8] = animData2[offset + 2];

                // Mode 1 objects index spriteTable records 5 shorts apart; mode 2 objects use
                // effect ids 24 apart.
                if ((animData2[offset + 3] & 0x7FFF) == 1) {
                    activeObjects[ptr + 9] = (short) (animData2[offset + 6] * 5);
                } else if ((animData2[offset + 3] & 0x7FFF) == 2) {
                    activeObjects[ptr + 9] = (short) (animData2[offset + 6] * 24);
                }

                // The anchor is the top-left corner plus the record[8]/record[9] pixel offsets;
                // shots, effects and sprites are placed from it.
                activeObjects[ptr + 12] = (short) (activeObjects[ptr + 4] + (animData2[offset + 8] << 2));
                activeObjects[ptr + 13] = (short) (activeObjects[ptr + 6] + (animData2[offset + 9] << 2));

                activeObjects[ptr + 11] = 0;
                activeObjects[ptr + 10] = 0;
                // Type 0x70, the turret run by updateHomingShot, starts on frame 1, which has no
                // dirTable shift.
                if (activeObjects[ptr + 1] == 0x70) {
                    activeObjects[ptr + 10] = 1;
                }

                // The cursor moves past the filled slot, so the next spawn starts after it.
                shotIndex++;
                if (shotIndex == 20) {
                    shotIndex = 0;
                }

                return ptr;
            }

            shotIndex++;
            if (shotIndex == 20) {
                shotIndex = 0;
            }
        }

        return -1;
    }

    /**
     * Runs every slot once per frame. Active slots refresh their trigger flag from their type's
     * zone, run type-specific behaviour, and are freed once their bottom edge is more than 48
     * pixels before mapOffsetY. A negative state counts up by one per frame: hitObjects sets -2,
     * so the second update after a hit reaches 0, frees the slot and calls spawnChildren.
     */
    private void updateObjects() {
        int cnt = 0;

        for (int i = 0; i < 20; i++) {
            int ptr = i * 15;

            if (activeObjects[ptr + 0] == 1) {
                cnt++;

                // A non-zero record[4] is the zone kind passed to isTargetInZone with record[5];
                // type 0x80 plays sound 4 only on the frame its flag turns on.
                if (animData2[activeObjects[ptr + 1] + 4] != 0) {
                    if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13],
                            animData2[activeObjects[ptr + 1] + 4], animData2[activeObjects[ptr + 1] + 5]) == true) {
                        if (activeObjects[ptr + 1] == 0x80) {
                            if (activeObjects[ptr + 8] == 0) {
                                queueSound(4);
                            }
                        }

                        activeObjects[ptr + 8] = 1;
                    } else {
                        activeObjects[ptr + 8] = 0;
                    }
                }

                if (activeObjects[ptr + 1] == 0x70) {
                    updateHomingShot(ptr);
                } else if (activeObjects[ptr + 1] == 0) {
                    updateAimedShot(ptr);
                } else if (activeObjects[ptr + 8] != 1 && (animData2[activeObjects[ptr + 1] + 3] & ~0x7FFF) == 0) {
                    if (activeObjects[ptr + 11] > 0) {
                        activeObjects[ptr + 11]--;
                    }
                } else {
                    if ((animData2[activeObjects[ptr + 1] + 3] & 0x7FFF) == 1) {

                        if (activeObjects[ptr + 11] == 0 && animData2[activeObjects[ptr + 1] + 7] > 0) {
                            activeObjects[ptr + 10]--;

                            // With a frame count of 1, the frame goes from 0 to -1 and then back
                            // to 0, so the object is drawn every other period. Otherwise it counts
                            // down from count - 1 and wraps. For example, count 3 gives 0, then
                            // -1, which at once becomes 2, then 1 and 0.
                            if (animData2[activeObjects[ptr + 1] + 10] == 1) {
                                if (activeObjects[ptr + 10] < -1) {
                                    activeObjects[ptr + 10] = 0;
                                }
                            } else {
                                if (activeObjects[ptr + 10] < 0) {
                                    activeObjects[ptr + 10] = (short) (animData2[activeObjects[ptr + 1] + 10] - 1);
                                }
                            }
                        }

                        // Negative frames are not drawn.
                        if (activeObjects[ptr + 10] >= 0) {
                            enqueueSprite(spriteTable[activeObjects[ptr + 9] + 1],
                                    spriteTable[activeObjects[ptr + 9] + 0]
                                            + activeObjects[ptr + 10] * spriteTable[activeObjects[ptr + 9] + 1],
                                    ((activeObjects[ptr + 12] >> 2) & 0x3FFF) - mapOffsetX,
                                    ((activeObjects[ptr + 13] >> 2) & 0x3FFF) - mapOffsetY,
                                    0);
                        }

                    } else if ((animData2[activeObjects[ptr + 1] + 3] & 0x7FFF) == 2) {

                        // Mode 2 objects spawn effect [9] at their anchor each time the timer is
                        // at zero.
                        if (activeObjects[ptr + 11] == 0) {
                            spawnEffect(activeObjects[ptr + 9], activeObjects[ptr + 12], activeObjects[ptr + 13], 0, 0, -1);
                        }
                    }

                    // The timer reloads to record[7] - 1 after passing zero, giving a period of
                    // record[7] frames.
                    activeObjects[ptr + 11]--;
                    if (activeObjects[ptr + 11] < 0) {
                        activeObjects[ptr + 11] = (short) (animData2[activeObjects[ptr + 1] + 7] - 1);
                    }
                }

                // drop objects that scrolled far enough off screen
                if (mapOffsetY - ((activeObjects[ptr + 7] >> 2) & 0x3FFF) > 48) {
                    activeObjects[ptr + 0] = 0;
                }

            } else if (activeObjects[ptr + 0] < 0) {
                activeObjects[ptr + 0]++;
                if (activeObjects[ptr + 0] == 0) {
                    spawnChildren(ptr);
                }
            }
        }
    }

    /**
     * Handles a destroyed object once its countdown ends. It spawns blast effects, rewrites the
     * tiles under it when the type names a replacement tile, and spawns objects listed for its map
     * row. offset and mx hold the object's column and row; size and height hold its extent in
     * 16-pixel cells.
     */
    private void spawnChildren(int ptr) {
        int screen;
        int direction;

        short offset = activeObjects[ptr + 2];
        short mx = activeObjects[ptr + 3];
        int size = (activeObjects[ptr + 5] - activeObjects[ptr + 4] >> 2) & 0x3FFF;
        size /= 16;
        int height = (activeObjects[ptr + 7] - activeObjects[ptr + 6] >> 2) & 0x3FFF;
        height /= 16;

        // When record[11] is not -1, the covered cells get that tile value and are redrawn after
        // scatterBlasts.
        if (animData2[activeObjects[ptr + 1] + 11] != -1) {
            scatterBlasts(ptr);

            setTileRegion(offset, mx, size, height, animData2[activeObjects[ptr + 1] + 11]);

            drawTileRows(offset, mx, size, height);

        } else {
            // A single-cell object without a replacement tile gets one 0x120 effect at its centre,
            // 32 units (8 pixels) in from its corner.
            if (size == 1 && height == 1) {
                spawnEffect(0x120, activeObjects[ptr + 4] + 32, activeObjects[ptr + 6] + 32, 0, 0, -1);
            } else {
                scatterBlasts(ptr);
            }
        }

        // objects uncovered by this one, listed per map row
        if (animData2[activeObjects[ptr + 1] + 14] > 0) {
            screen = animData2[activeObjects[ptr + 1] + 14];
            direction = animData2[activeObjects[ptr + 1] + 15];
            // record[14] entries of 3 shorts start at animData2[record[15]]: an absolute map row
            // (mx + baseRow), an object count and the start of the object list. Only the first
            // matching entry is used.
            int value = mx + baseRow;

            for (int i = 0; i < screen; i++) {
                if (animData2[direction] == value) {
                    short count = animData2[++direction];
                    int sheet = animData2[++direction];

                    for (int j = 0; j < count; j++) {
                        // Each listed object takes 3 shorts: a type number (times 16 gives its
                        // record offset), then column and row offsets from the destroyed object's
                        // cell. For example, 2, 1, 0 at cell (5, 7) spawns record 32 at column 6,
                        // row 7, which is pixel (96, 112).
                        spawnObject(animData2[sheet++] * 16, (offset + animData2[sheet++]) * 16 << 2, (mx + animData2[sheet++]) * 16 << 2);
                    }
                    break;
                }
                direction += 3;
            }
        }
    }

    /**
     * Drives type 0x70. While triggered, it picks one of three frames from zone tests and fires
     * effect 0x240 whenever its timer is at zero during phases 0 and 1. It is drawn every frame,
     * whether triggered or not.
     */
    private void updateHomingShot(int ptr) {
        if (activeObjects[ptr + 8] == 1) {
            // Zone kind 5 with 80 selects the centre frame. Otherwise isInCone clears the trigger,
            // and failing that, zone kinds 6 and 7 set it again with frame 0 or 2; if neither
            // matches, it stays off until refreshed.
            if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], 5, 80) == true) {
                activeObjects[ptr + 10] = 1;
            } else {

                if (isInCone(activeObjects[ptr + 12], activeObjects[ptr + 13], 2, animData2[activeObjects[ptr + 1] + 5]) == true) {
                    activeObjects[ptr + 8] = 0;
                } else {
                    activeObjects[ptr + 8] = 0;

                    if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], 6,
                            animData2[activeObjects[ptr + 1] + 5]) == true) {
                        activeObjects[ptr + 8] = 1;
                        activeObjects[ptr + 10] = 0;
                    } else if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], 7,
                            animData2[activeObjects[ptr + 1] + 5]) == true) {
                        activeObjects[ptr + 8] = 1;
                        activeObjects[ptr + 10] = 2;
                    }
                }
            }

            if (activeObjects[ptr + 8] == 1 && activeObjects[ptr + 11] == 0 && (levelPhase == 0 || levelPhase == 1)) {
                // Frames 0, 1 and 2 fire in directions 3, 4 and 5, from muzzle offsets (17, -8),
                // (0, -11) and (-17, -8).
                spawnEffect(0x240, activeObjects[ptr + 12] + (turretOffsets[activeObjects[ptr + 10] * 2 + 0] << 2),
                        activeObjects[ptr + 13] + (turretOffsets[activeObjects[ptr + 10] * 2 + 1] << 2),
                        activeObjects[ptr + 10] + 3, 0, -1);
            }

            // The timer runs only while triggered.
            activeObjects[ptr + 11]--;
            if (activeObjects[ptr + 11] < 0) {
                activeObjects[ptr + 11] = (short) (animData2[activeObjects[ptr + 1] + 7] - 1);
            }
        }

        enqueueSprite(spriteTable[activeObjects[ptr + 9] + 1],
                spriteTable[activeObjects[ptr + 9] + 0]
                        + activeObjects[ptr + 10] * spriteTable[activeObjects[ptr + 9] + 1],
                ((activeObjects[ptr + 12] >> 2) & 0x3FFF) - mapOffsetX + dirTable[activeObjects[ptr + 10]],
                ((activeObjects[ptr + 13] >> 2) & 0x3FFF) - mapOffsetY,
                0);
    }

    /**
     * Drives type 0. While triggered, every second frame in the first sixth of each timer period,
     * it fires a pair of effects: one from the anchor and one from 128 units (32 pixels) to its
     * right. The aim for both is computed when the period ends, so each burst uses the player
     * position seen at the end of the previous period.
     */
    private void updateAimedShot(int ptr) {
        if (activeObjects[ptr + 8] == 1) {
            // For example, with record[7] = 60 the limit is 50, so timer values 58, 56, 54 and 52
            // each fire one pair.
            if (activeObjects[ptr + 11] > (animData2[activeObjects[ptr + 1] + 7] * 5 / 6)) {
                if ((activeObjects[ptr + 11] & 1) == 0) {

                    // Direction and range come from the nibbles of [14]: bits 12..15 and 8..11 for
                    // the left muzzle, bits 4..7 and 0..3 for the right.
                    spawnEffect(activeObjects[ptr + 9], activeObjects[ptr + 12], activeObjects[ptr + 13],
                            (activeObjects[ptr + 14] >> 12) & 0xF, (activeObjects[ptr + 14] >> 8) & 0xF, -1);

                    spawnEffect(activeObjects[ptr + 9], activeObjects[ptr + 12] + 128, activeObjects[ptr + 13],
                            (activeObjects[ptr + 14] >> 4) & 0xF, (activeObjects[ptr + 14] >> 0) & 0xF, -1);
                }
            }

            activeObjects[ptr + 11]--;

            if (activeObjects[ptr + 11] < 0) {
                activeObjects[ptr + 11] = (short) (animData2[activeObjects[ptr + 1] + 7] - 1);

                int dir0 = directionIndex16(activeObjects[ptr + 12], activeObjects[ptr + 13], mapX, mapY);
                int dir1 = directionIndex16(activeObjects[ptr + 12] + 128, activeObjects[ptr + 13], mapX, mapY);

                // y is compared as unsigned 16-bit, matching hitObjects.
                int yd = Math.abs(mapY - (activeObjects[ptr + 13] & 0xFFFF));

                // Range 15 is kept when the player is at least as far away horizontally as
                // vertically. Otherwise it is the vertical distance over animData[effect + 10],
                // minus 1, and only its low four bits are stored.
                int flags0 = 15;
                int flags1 = 15;

                if (Math.abs(mapX - activeObjects[ptr + 12]) < yd) {
                    flags0 = yd / animData[activeObjects[ptr + 9] + 8 + 2] - 1;
                }

                if (Math.abs(mapX - (activeObjects[ptr + 12] + 128)) < yd) {
                    flags1 = yd / animData[activeObjects[ptr + 9] + 8 + 2] - 1;
                }

                // packs direction and range of both shots into one short
                activeObjects[ptr + 14] = (short) (((dir0 & 0xF) << 12) | ((flags0 & 0xF) << 8) | ((dir1 & 0xF) << 4) | ((flags1 & 0xF) << 0));
            }
        }
    }

    /**
     * Tests a box of half-size size around (px, py) against each active object whose record[13]
     * has the bit value, with inclusive edges. value 2 gives the slot the countdown -2 and adds
     * record[12] to totalScore[8]; the * 100 / 100 leaves it unchanged. value 1 passes the object
     * to stepObject.
     */
    private void hitObjects(int px, int py, int size, int value) {
        // y values, and the objects' top and bottom, are read as unsigned 16-bit, so y values
        // above 32767 stored in shorts still compare in order; x is compared signed.
        py &= 0xFFFF;
        int right = px + size;
        int left = px - size;
        int bottom = py + size;
        int top = py - size;

        for (int i = 0; i < 20; i++) {
            int ptr = i * 15;

            if (activeObjects[ptr + 0] == 1) {
                if ((animData2[activeObjects[ptr + 1] + 13] & value) != 0) {
                    if (right >= activeObjects[ptr + 4] && bottom >= (activeObjects[ptr + 6] & 0xFFFF)
                            && left <= activeObjects[ptr + 5] && top <= (activeObjects[ptr + 7] & 0xFFFF)) {
                        if (value == 2) {
                            activeObjects[ptr + 0] = -2;

                            totalScore[8] += (animData2[activeObjects[ptr + 1] + 12] * 100 / 100);
                            scoreChanged = true;
                        } else if (value == 1) {
                            stepObject(ptr);
                        }
                    }
                }
            }
        }
    }


}
