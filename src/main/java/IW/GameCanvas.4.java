/*
 * Runs the per-tick logic of a vertically scrolling shooter over three tables: a 40-slot actor
 * table driven by bytecode scripts, an 80-slot object pool, and a per-type parameter table.
 * updateActors steps each actor's script and spawns an object for its current move; the collision
 * passes then resolve overlaps between objects and with the player. When an object owned by an
 * actor is destroyed, destroyObject awards score, spawns debris effects and may drop a pickup.
 * Positions are world units of a quarter pixel, so x>>2 gives a pixel column within the 224-pixel
 * (896-unit) wide map, and y is compared as an unsigned 16-bit value. The history rows save the
 * script-pool counters so a checkpoint can restore which actors were already used.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    private Class resourceClass = null;
    private DataInputStream dataStream = null;
    private Random random;
    private Image[] images;
    private int NID;
    /**
     * View origin in pixels; world coordinates are shifted right by 2 and then reduced by these
     * offsets to get screen positions.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    private int frame = 0;
    private boolean paused;
    private short[] mapCells;        // Level map grid, 14 cells per row
    private int mapRows;             // Number of rows in mapCells
    private int dirX = 0;
    private int cooldown = 0;
    private int playerX;            // Player world X position
    private int playerY;            // Player world Y position
    private int phase = 0;
    private int tileAhead = 0;
    private int delayTimer = 0;
    private boolean blockedX;
    private int lives;
    private int ammo;
    private short[] flags;
    private short[] spriteData;
    /**
     * Entry 5 is tested before beginExit, entry 7 counts player hits and entry 8 is the score,
     * raised by collisions and kills.
     */
    private short[] playerStats;              // Player state register bank
    private short[] flags2;
    private boolean bossAlive = false;
    /**
     * Entry 0 is a step duration in ticks, 2 a half-size for box tests, 3 flag bits (1 hits
     * actor-owned objects, 2 touches the player, 4 reacts to solid tiles or turns), 5 draw flags,
     * and 8 onward hold an x,y step pair for each of the 8 directions.
     */
    private short[] animData; // Object type table, 24 entries per type
    /**
     * Entry 0 is the state (-1 free, otherwise a counter), 1 the type offset into animData, 2 a
     * spriteTable index, 3 the last aim offset, 4 a frame multiplier, 7 and 8 x and y, 9 and 10
     * velocity, and 12 the owning actor's base or -1.
     */
    private short[] bulletData2; // Object pool, 80 slots of 13 entries
    private short[] animData2;
    private short[] script;             // Actor scripts
    /**
     * Entry 0 is a countdown (-1 free), 1 the script program counter, 2 the heading, 3 the last
     * turn choice, 4 an aim direction, 5 a reverse flag, 6 and 7 x and y, 8 a kind and 9 a bonus
     * category.
     */
    private short[] actors;             // Actor runtime state, 40 slots of 10 entries
    /**
     * Pairs per category: the script offset where that category's actor list starts, then how many
     * entries of it allocActor has already used.
     */
    private short[] counts;
    /**
     * Five history rows of 8 per-category counters; restoreHistory copies a row back into the odd
     * entries of counts.
     */
    private short[] bulletData;
    /**
     * Advanced once for every slot allocActor examines and wrapped from 40 back to 0; it has no
     * effect on which slot is chosen.
     */
    private int helpPage = 0;
    private int activeCount = 0;
    private boolean scoreChanged;
    private char[] nameBuffer;
    private short[] spriteTable; // Sprite atlas table
    private short[] animDelays;

    private final byte[] animationIds = {26, 27};

    /**
     * Maps an actor type 0..9 to one of 8 categories, each owning one pair in counts and one entry
     * per history row.
     */
    private final byte[] digitTable = {3, 2, 1, 0, 0, 0, 4, 5, 6, 7};
    /**
     * Object type offsets handed to spawnObject by maybeSpawnEnemy; when flags[3] is 0 only the
     * first six can be chosen.
     */
    private final short[] laneX = {144, 160, 176, 272, 288, 304, 256, 256};

    // Per-direction x deltas (0..7) followed by y deltas (8..15)
    private final byte[] dirDelta = {0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1,};

    /**
     * The same 8 directions as dirDelta scaled to 100, with diagonals at 75 so their length stays
     * close to 100.
     */
    private final short[] dirDeltas = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75,};

    // 16 x offsets followed by 16 y offsets
    private final short[] arcOffsets = {0, 40, 70, 90, 100, 90, 70, 40,
            0, -40, -70, -90, -100, -90, -70, -40,
            100, 90, 70, 40, 0, -40, -70, -90,
            -100, -90, -70, -40, 0, 40, 70, 90,};
    /**
     * Indexed by the owning actor's category (entry 9) and divided by 100 when added to the score,
     * so category 4 gives 1000/100 = 10 points.
     */
    private final short[] bonusTable = {200, 400, 400, 600, 1000, 2000, 100,};

    /**
     * Sets the state of free-standing objects whose type has flag 4 to 0 once they sit on a solid
     * tile; actor-owned objects are excluded by the owner check.
     */
    private void wakeObjects() {
        for (int slot = 0; slot < 80; slot++) {
            int object = slot * 13;
            if (bulletData2[object] != -1
                    && (animData[bulletData2[object + 1] + 3] & 4) != 0
                    && bulletData2[object + 12] == -1
                    && isSolidTile(bulletData2[object + 7],
                    bulletData2[object + 8] & 0xFFFF)) {
                bulletData2[object] = 0;
            }
        }
    }

    private void checkHitPlayer(int hitX, int hitY, int pr) {
        // Hits only count in phase 1, and only while flags2[0] and delayTimer are both zero.
        if (phase != 1 || flags2[0] != 0 || delayTimer != 0) {
            return;
        }
        // y is compared as an unsigned 16-bit value, matching how object y coordinates are read
        // everywhere else.
        hitY = hitY & 0xFFFF;
        if (hitX + pr >= playerX && hitY + pr >= playerY
                && hitX - pr <= playerX && hitY - pr <= playerY) {
            // Counts overlaps; the sound is queued only on the frame the count reaches exactly 2,
            // so later hits stay silent.
            playerStats[7]++;
            if (flags2[0] == 0 && playerStats[7] == 2) {
                queueSound(8);
            }
        }
    }

    /**
     * Tests a box of 32 world units (8 pixels) on every side of the player against each object
     * whose type has flag 2; unowned objects are consumed or burst, and owned ones are destroyed
     * only if their actor has kind 0.
     */
    private void checkGroundHits() {
        int rightX = playerX + 32;
        int leftX = playerX - 32;
        // Both y bounds are masked to 16 bits so they compare like the masked object coordinates.
        int bottomY = playerY + 32 & 0xFFFF;
        int topY = playerY - 32 & 0xFFFF;

        for (int slot = 0; slot < 80; slot++) {
            int object = slot * 13;
            if (bulletData2[object] != -1
                    && (animData[bulletData2[object + 1] + 3] & 2) != 0
                    && rightX >= bulletData2[object + 7]
                    - animData[bulletData2[object + 1] + 2]
                    && bottomY >= (bulletData2[object + 8]
                    - animData[bulletData2[object + 1] + 2] & 0xFFFF)
                    && leftX <= bulletData2[object + 7]
                    + animData[bulletData2[object + 1] + 2]
                    && topY <= (bulletData2[object + 8]
                    + animData[bulletData2[object + 1] + 2] & 0xFFFF)) {
                if (bulletData2[object + 12] == -1) {
                    short sprite = bulletData2[object + 1];
                    // Types 144, 288 and 216 stay untouched; every other free-standing object is
                    // marked with state 0.
                    if (sprite != 144 && sprite != 288 && sprite != 216) {
                        bulletData2[object] = 0;
                    }
                    // For these two types the state of 0 just set is replaced by -1, freeing the
                    // slot after the burst effect is spawned.
                    if (sprite == 480 || sprite == 456) {
                        spawnEffect(288,
                                bulletData2[object + 7],
                                bulletData2[object + 8], 0, 0, -1);
                        bulletData2[object] = -1;
                    }
                } else if (actors[bulletData2[object + 12] + 8] == 0) {
                    bulletData2[object] = -1;
                    destroyObject(object);
                }
                // Checked for every overlapping object, so an exit can be begun from within the
                // scan.
                if (playerStats[5] == 0) {
                    beginExit();
                }
            }
        }
    }

    /**
     * Tests each unordered pair of live objects once; a pair only counts when one is actor-owned
     * and the other's type has flag 1, and the owned one is destroyed depending on its owner's
     * kind and the other object's type.
     */
    private void checkObjectCollisions() {

        // The outer loop stops at 79 because the inner loop always starts one slot later.
        for (int objA = 0; objA < 79; objA++) {
            int oA = objA * 13;
            if (bulletData2[oA] == -1) continue;

            for (int objB = objA + 1; objB < 80; objB++) {
                int oB = objB * 13;
                if (bulletData2[oB] == -1) continue;

                // Non-short-circuit & and | evaluate every term, so animData is read for both
                // objects even when the first term already decides.
                boolean typeCheck = ((bulletData2[oA + 12] != -1) & ((animData[bulletData2[oB + 1] + 3] & 1) != 0))
                        | ((bulletData2[oB + 12] != -1) & ((animData[bulletData2[oA + 1] + 3] & 1) != 0));
                if (!typeCheck) continue;

                short hwA = animData[bulletData2[oA + 1] + 2];
                short hwB = animData[bulletData2[oB + 1] + 2];

                if (bulletData2[oA + 7] + hwA >= bulletData2[oB + 7] - hwB
                        && (bulletData2[oA + 8] + hwA & 0xFFFF)
                        >= (bulletData2[oB + 8] - hwB & 0xFFFF)
                        && bulletData2[oA + 7] - hwA <= bulletData2[oB + 7] + hwB
                        && (bulletData2[oA + 8] - hwA & 0xFFFF)
                        <= (bulletData2[oB + 8] + hwB & 0xFFFF)) {

                    // Reorders so first is the flag-1 object and second the owned one; if both
                    // directions qualify, first is oB.
                    int first = oA;
                    int second = oB;
                    if ((bulletData2[oA + 12] != -1)
                            & (animData[bulletData2[oB + 1] + 3] & 1) != 0) {
                        first = oB;
                        second = oA;
                    }

                    short typeFirst = bulletData2[first + 1];
                    // Points at the owner's kind entry (8), not its base.
                    int ownerSlot = bulletData2[second + 12] + 8;

                    // A kind-0 owner always loses its object; other kinds lose it only to types
                    // 288 or 144 in state 0, or to types 48 and 72.
                    if (actors[ownerSlot] == 0) {
                        bulletData2[second] = -1;
                        destroyObject(second);
                    } else {
                        if ((typeFirst == 288 || typeFirst == 144)
                                && bulletData2[first] == 0) {
                            bulletData2[second] = -1;
                            destroyObject(second);
                        }
                        if (typeFirst == 48 || typeFirst == 72) {
                            bulletData2[second] = -1;
                            destroyObject(second);
                        }
                    }

                    // Types 24, 72, 288 and 144 survive the hit; any other first object is freed,
                    // and type 48 leaves a 144 effect behind.
                    if (typeFirst != 24 && typeFirst != 72
                            && typeFirst != 288 && typeFirst != 144) {
                        bulletData2[first] = -1;
                        if (typeFirst == 48) {
                            spawnEffect(144,
                                    bulletData2[first + 7],
                                    bulletData2[first + 8], 0, 0, -1);
                        }
                    }

                    // Once slot A is freed it must not be tested against further objects, so the
                    // inner scan stops.
                    if (bulletData2[oA] == -1) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Frees the object at slot when its box of half-size hitR overlaps an object of type 288, 144,
     * 48 or 72; each such hit spawns a 288 effect at (bx, by) and adds 2 to the score.
     */
    private void checkBulletHits(int slot, int bx, int by) {
        short hitR = animData[bulletData2[slot + 1] + 2];
        int right = bx + hitR;
        int left = bx - hitR;
        int bottom = by + hitR & 0xFFFF;
        int top = by - hitR & 0xFFFF;

        for (int n = 0; n < 80; n++) {
            int obj = n * 13;
            if (bulletData2[obj] == -1) continue;
            // Only these four types can stop the object.
            if (bulletData2[obj + 1] != 288 && bulletData2[obj + 1] != 144
                    && bulletData2[obj + 1] != 48 && bulletData2[obj + 1] != 72) {
                continue;
            }
            if (right < bulletData2[obj + 7]
                    - animData[bulletData2[obj + 1] + 2]) continue;
            if (bottom < (bulletData2[obj + 8]
                    - animData[bulletData2[obj + 1] + 2] & 0xFFFF)) continue;
            if (left > bulletData2[obj + 7]
                    + animData[bulletData2[obj + 1] + 2]) continue;
            if (top > (bulletData2[obj + 8]
                    + animData[bulletData2[obj + 1] + 2] & 0xFFFF)) continue;
            // Types 48 and 72 always stop it: 48 is removed with a 144 effect, 72 stays and only
            // gets a 288 effect.
            if (bulletData2[obj + 1] != 288 && bulletData2[obj + 1] != 144) {
                if (bulletData2[obj + 1] == 48) {
                    bulletData2[obj] = -1;
                    spawnEffect(144,
                            bulletData2[obj + 7],
                            bulletData2[obj + 8], 0, 0, -1);
                } else {
                    spawnEffect(288,
                            bulletData2[obj + 7],
                            bulletData2[obj + 8], 0, 0, -1);
                }
                spawnEffect(288, bx, by, 0, 0, -1);
                bulletData2[slot] = -1;
                playerStats[8] += 2;
                scoreChanged = true;
            } else if (bulletData2[obj] == 0) {
                spawnEffect(288, bx, by, 0, 0, -1);
                bulletData2[slot] = -1;
                playerStats[8] += 2;
                scoreChanged = true;
            }
        }
    }

    /**
     * Draws a five-part multi-sprite object, fires an aimed shot from it every second call, moves
     * it by its y velocity and frees it once it has scrolled away.
     */
    private void updateEnemy(int slot, int bx, int by) {
        by = by & 0xFFFF;
        // World units to screen pixels: the 14-bit mask keeps the column non-negative before the
        // view origin is removed.
        int sx = (bx >> 2 & 0x3FFF) - mapOffsetX;
        int sy = (by >> 2 & 0x3FFF) - mapOffsetY;
        int flags = animData[bulletData2[slot + 1] + 5] & 0xFFFF;

        // Each part's frame is its base offset plus entry 4 times the frame stride stored one
        // entry further on.
        enqueueSprite(spriteTable[166], spriteTable[165]
                + bulletData2[slot + 4] * spriteTable[167], sx + 16, sy + 4, 1);

        int spr = bulletData2[slot + 2];
        enqueueSprite(spriteTable[spr + 1], spriteTable[spr]
                + bulletData2[slot + 4] * spriteTable[spr + 2], sx, sy, flags);

        enqueueSprite(spriteTable[161], spriteTable[160]
                + bulletData2[slot + 4] * spriteTable[162], sx, sy + 32, flags);

        // This local shadows the field phase; it cycles 0,2,4,6 as the state counter increments.
        int phase = (bulletData2[slot] & 3);
        bulletData2[slot]++;
        phase *= 2;

        // Values 4 and 6 place the two extra pieces 20 pixels left and right; 0 and 2 place them
        // 25 pixels below and 15 above, always using frames phase and phase+1.
        if (phase != 0 && phase != 2) {
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + phase++ * spriteTable[171], sx + 20, sy + 5, flags);
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + phase * spriteTable[171], sx - 20, sy + 5, flags);
        } else {
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + phase++ * spriteTable[171], sx, sy + 25, flags);
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + phase * spriteTable[171], sx, sy - 15, flags);
        }

        int frame = bulletData2[slot];
        // Fires on even counter values, every second call.
        if ((frame & 1) == 0) {
            // Pick a new random aim offset that differs from the previous one
            int rotation;
            // ra is 0..3 and rb 0..1, so rotation falls in -2..2 and is redrawn until it differs
            // from the previous one.
            do {
                int ra = random.nextInt() & 3;
                int rb = random.nextInt() & 1;
                rotation = ra + rb - 2;
            } while (rotation == bulletData2[slot + 3]);
            bulletData2[slot + 3] = (short) rotation;

            // heading wraps to 0..15; the shot starts 80 percent of the way along the arc offsets,
            // for example heading 4 gives x+80 and y+0.
            int playerAngle = directionIndex16(bx, by, playerX, playerY);
            int heading = (playerAngle + rotation) & 15;
            spawnEffect(528,
                    bx + arcOffsets[heading] * 80 / 100,
                    by + arcOffsets[heading + 16] * 80 / 100, heading, 0, -1);
        }

        bulletData2[slot + 8] += bulletData2[slot + 10];
        // How many pixels the object's lower edge lies above the view top; beyond 64 the slot is
        // freed, otherwise hits are checked.
        int midX = mapOffsetY - (bulletData2[slot + 8] + animData[bulletData2[slot + 1] + 2] >> 2 & 0x3FFF);
        if (midX > 0x40) {
            bulletData2[slot] = -1;
        } else {
            checkBulletHits(slot, bx, by);
        }
    }

    /**
     * Spawns a random object from laneX on open ground at the destroyed object's position, snapped
     * down by 32 world units to a multiple of 32 (bx 100 gives 64).
     */
    private void maybeSpawnEnemy(int bx, int by) {
        if (!isSolidTile(bx, by)) {
            if (flags[3] == 0) {
                if ((random.nextInt() & 1) == 0) {
                    // a is 1..15 from two 0..7 draws, so middle values are more likely than
                    // extremes.
                    int a = (random.nextInt() & 7) + (random.nextInt() & 7) + 1;
                    // a/2 is 0..7 and % 6 folds 6 and 7 onto 0 and 1, making the first two lanes
                    // likelier.
                    int idx = (a / 2) % 6;
                    spawnObject(laneX[idx], bx - 32 & ~0x1F, by - 32 & ~0x1F);
                }
            } else {
                // With flags[3] set the spawn always happens and all eight entries, including both
                // 256s, can be chosen.
                int a = (random.nextInt() & 7) + (random.nextInt() & 7) + 1;
                int idx = a / 2;
                spawnObject(laneX[idx], bx - 32 & ~0x1F, by - 32 & ~0x1F);
            }
        }
    }

    /**
     * Takes the first free actor slot and loads the next script of the type's category, returning
     * the slot's base offset, or -1 when all 40 slots are busy.
     */
    private int allocActor(int type, int ax, int ay) {
        for (int slot = 0; slot < 40; slot++) {
            int base = slot * 10;
            if (actors[base] == -1) {
                // Two entries per category in counts: the pool start, then the running index,
                // which grows by one per allocation.
                int cat = digitTable[type] * 2;
                int poolBase = counts[cat];
                int idx = counts[cat + 1];
                counts[cat + 1]++;
                int poolOff = poolBase + idx * 2;
                // Each pool entry is a pair: the script offset of a pointer to the script start,
                // then an initial heading.
                actors[base + 1] = script[script[poolOff]];
                // The first two script words give the kind and bonus category; the program counter
                // moves past them.
                actors[base + 8] = script[actors[base + 1]++];
                actors[base + 9] = script[actors[base + 1]++];
                actors[base + 2] = script[poolOff + 1];
                actors[base + 3] = actors[base + 2];
                actors[base + 4] = actors[base + 2];
                actors[base + 6] = (short) ax;
                actors[base + 7] = (short) ay;
                actors[base + 5] = 0;
                // A countdown of 1 makes updateActors run the first command on its next pass.
                actors[base] = 1;
                helpPage++;
                if (helpPage == 40) {
                    helpPage = 0;
                }
                return base;
            }
            helpPage++;
            if (helpPage == 40) {
                helpPage = 0;
            }
        }
        return -1;
    }

    /**
     * Decrements each live actor's countdown and, on reaching 0, runs script commands up to the
     * next object type, spawns that object and sets the countdown to its duration.
     */
    private void updateActors() {
        activeCount = 0;
        for (int slot = 0; slot < 40; slot++) {
            int base = slot * 10;
            if (actors[base] == -1) continue;
            activeCount++;
            actors[base]--;
            if (actors[base] != 0) continue;
            // The slot is freed here and only revived at the end when an object is spawned, so
            // every continue below removes the actor.
            actors[base] = -1;

            // Negative script values are commands, the rest are object types
            short command = script[actors[base + 1]++];
            // -1 ends the script and leaves the slot free.
            if (command == -1) continue;
            // -9 jumps relative to the offset word itself, so an offset of 0 would read the offset
            // again as the command.
            if (command == -9) {
                actors[base + 1] += script[actors[base + 1]];
                command = script[actors[base + 1]++];
            } else if (command == -10) {
                // Conditional jump: check*4/4 equals check, so zone is check*4; when no target is
                // in the zone the offset is taken, otherwise it is skipped.
                int check = script[actors[base + 1]++];
                int zone = check * 4 / 4 << 2;
                boolean hit = isTargetInZone(actors[base + 6], actors[base + 7], 1, zone);
                if (!hit) {
                    actors[base + 1] += script[actors[base + 1]];
                } else {
                    actors[base + 1]++;
                }
                command = script[actors[base + 1]++];
            }

            actors[base + 5] = 0;
            // At most one heading command runs per step; -2 reverses, -3 loads a heading, -4 faces
            // the player, -5 faces the player with a random -1, 0 or +1 turn, -6 faces the nearest
            // of 4 directions doubled into the 8-way range, and -7 stores an aim in entry 4.
            if (command <= -2 && command >= -7) {
                if (command == -2) {
                    actors[base + 2] = (short) (actors[base + 2] + 4 & 7);
                } else if (command == -3) {
                    actors[base + 2] = script[actors[base + 1]++];
                } else if (command == -4) {
                    actors[base + 2] = (short) direction8(actors[base + 6],
                            actors[base + 7], playerX, playerY);
                } else if (command == -5) {
                    actors[base + 2] = (short) (direction8(actors[base + 6],
                            actors[base + 7], playerX, playerY)
                            + ((random.nextInt() & 1) - (random.nextInt() & 1)) & 7);
                } else if (command == -6) {
                    actors[base + 2] = (short)
                            (direction4(actors[base + 6],
                                    actors[base + 7], playerX, playerY) * 2);
                } else if (command == -7) {
                    actors[base + 4] = (short) direction8(actors[base + 6],
                            actors[base + 7], playerX, playerY);
                }
                command = script[actors[base + 1]++];
            }

            // -8 marks the step as reversed; its velocity is negated after spawning.
            if (command == -8) {
                actors[base + 5] = 1;
                command = script[actors[base + 1]++];
            }

            // Anything left is an object type index; each type takes 24 entries in animData.
            int animBase = command * 24;
            int rightX = actors[base + 6] + animData[animBase + 2];
            int leftX = actors[base + 6] - animData[animBase + 2];
            // Actors fully left of x 0 or right of 896 are dropped.
            if (rightX < 0 || leftX >= 896) continue;

            int edgeY = actors[base + 7] + animData[animBase + 2];
            // Dropped once the lower edge is more than 56 pixels above the view, or the upper edge
            // more than 64 pixels below its 176-pixel bottom.
            int aboveView = mapOffsetY - (edgeY >> 2 & 0x3FFF);
            if (aboveView > 56) continue;

            edgeY = actors[base + 7] - animData[animBase + 2];
            int row = edgeY >> 2 & 0x3FFF;
            if (row - (mapOffsetY + 176) > 64) continue;

            short animDir = actors[base + 2];
            int writeValue = 0;

            // Kind 0 with flag 4 steers around walls via chooseTurn; kind 1 passes its aim plus
            // the type duration plus one to spawnEffect.
            if (actors[base + 8] == 0) {
                if ((animData[animBase + 3] & 4) != 0) {
                    actors[base + 3] = (short) chooseTurn(base, animBase);
                    animDir = actors[base + 3];
                }
            } else if (actors[base + 8] == 1) {
                writeValue = actors[base + 4] + animData[animBase] + 1;
            }

            int obj = spawnEffect(animBase, actors[base + 6],
                    actors[base + 7], animDir, writeValue, base);

            if (obj == -1) continue;

            // The countdown becomes the type's duration, so the actor sleeps while its object
            // moves.
            actors[base] = animData[animBase];

            if (actors[base + 5] == 1) {
                bulletData2[obj + 9] *= -1;
                bulletData2[obj + 10] *= -1;
            }

            // Jumps the actor to where its object will be once the duration ends; duration 8 with
            // velocity 4 moves 32 world units.
            actors[base + 6] += actors[base] * bulletData2[obj + 9];
            actors[base + 7] += actors[base] * bulletData2[obj + 10];
        }
    }

    /**
     * Requires an object with an owner in entry 12; removes the owner actor, spawns debris by the
     * owner's kind and category, and adds that category's bonus to the score.
     */
    private void destroyObject(int index) {
        short owner = bulletData2[index + 12];
        int effect = 1224;

        // Kind 0 uses effect 1224, or 1248 or 1272 for categories 1 and 2, which may also drop a
        // spawn.
        if (actors[owner + 8] == 0) {
            if (actors[owner + 9] == 1) {
                effect = 1248;
                maybeSpawnEnemy(bulletData2[index + 7], bulletData2[index + 8]);
            } else if (actors[owner + 9] == 2) {
                effect = 1272;
                maybeSpawnEnemy(bulletData2[index + 7], bulletData2[index + 8]);
            }
            spawnEffect(effect, bulletData2[index + 7],
                    bulletData2[index + 8], 0, 0, -1);
            actors[owner] = -1;
        } else if (actors[owner + 8] == 1) {
            if (actors[owner + 9] == 5) {
                spawnEffect(144, bulletData2[index + 7] - 32,
                        bulletData2[index + 8] + 32, 0, 0, -1);
                spawnEffect(144, bulletData2[index + 7] + 32,
                        bulletData2[index + 8] + 32, 0, 0, -1);
                spawnEffect(144, bulletData2[index + 7] - 32,
                        bulletData2[index + 8] - 32, 0, 0, -1);
                spawnEffect(144, bulletData2[index + 7] + 32,
                        bulletData2[index + 8] - 32, 0, 0, -1);
            }
            spawnEffect(288, bulletData2[index + 7],
                    bulletData2[index + 8], 0, 0, -1);
            actors[owner] = -1;
        }

        // Read after the actor is freed, which is fine because only entry 0 was changed.
        playerStats[8] += bonusTable[actors[owner + 9]] / 100;
        scoreChanged = true;
    }

    /**
     * Returns 1 when the owned object sits on a special tile: categories 0 and 6 also need sprite
     * index 35 or 45, categories 1 and 2 need nothing more, and other categories always return 0.
     */
    private int isTargetHit(int index) {
        short owner = bulletData2[index + 12];
        if (actors[owner + 9] == 0 || actors[owner + 9] == 6) {
            if ((bulletData2[index + 2] == 35
                    || bulletData2[index + 2] == 45)
                    && isSpecialTile(bulletData2[index + 7],
                    bulletData2[index + 8])) {
                return 1;
            }
        } else if ((actors[owner + 9] == 1
                || actors[owner + 9] == 2)
                && isSpecialTile(bulletData2[index + 7],
                bulletData2[index + 8])) {
            return 1;
        }
        return 0;
    }

    /**
     * Frees every actor-owned object through destroyObject, so each still awards its bonus and
     * spawns debris.
     */
    private void removeLinked() {
        for (int slot = 0; slot < 80; slot++) {
            int object = slot * 13;
            if (bulletData2[object] != -1
                    && bulletData2[object + 12] != -1) {
                bulletData2[object] = -1;
                destroyObject(object);
            }
        }
    }

    /**
     * Copies history row slot into the used-count entries of counts, one per category.
     */
    private void restoreHistory(int slot) {
        int idx = 0;
        for (int i = 0; i < 8; i++, idx += 2) {
            counts[idx + 1] = bulletData[slot * 8 + i];
        }
    }

    private void clearHistory() {
        for (int slot = 0; slot < 5; slot++) {
            for (int off = 0; off < 8; off++) {
                bulletData[slot * 8 + off] = 0;
            }
        }
    }

    /**
     * Copies row slot into row slot+1, then adds the spawn markers in the current map, so each row
     * is cumulative; slots 4 and up are ignored because row 5 does not exist.
     */
    private void pushHistory(int slot) {
        if (slot < 4) {
            for (int off = 0; off < 8; off++) {
                bulletData[(slot + 1) * 8 + off] = bulletData[slot * 8 + off];
            }

            // Count the spawn markers 81..90 placed in the map cells
            int mi = 0;
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < 14; x++, mi++) {
                    short t = mapCells[mi];
                    // The top seven bits of a cell hold the marker value; the low nine bits are
                    // ignored.
                    if ((t & 0xFE00) != 0) {
                        int digit = (t & 0xFE00) >> 9;
                        if (digit >= 81 && digit <= 90) {
                            // Markers run backward: 84 gives type 90-84 = 6, which digitTable puts
                            // in category 4.
                            int b = digitTable[90 - digit];
                            bulletData[(slot + 1) * 8 + b]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a heading for a kind-0 actor: keep the wanted heading if clear, else try turns of 1, 2
     * and 3 either way, never the reverse of the last choice, and reverse only when every turn is
     * blocked.
     */
    private int chooseTurn(int index, int actorType) {
        if (actors[index + 8] == 0) {
            // Off-map actors keep their previous choice without probing tiles.
            if (isOffScreenX(actors[index + 6])) {
                return actors[index + 3];
            }

            // animData[actorType] is the step duration, so the probe covers the whole distance the
            // next object will travel.
            if (!isPathBlocked(actors[index + 6], actors[index + 7],
                    actorType, actors[index + 2], animData[actorType])) {
                return actors[index + 2];
            }

            // The reverse of the last turn choice is excluded from the search and used only as the
            // fallback.
            short step = (short) (actors[index + 3] + 4 & 7);
            for (int i = 1; i < 4; i++) {
                boolean posOut = true;
                short posDir = (short) (actors[index + 2] + i & 7);
                if (posDir != step) {
                    posOut = isPathBlocked(actors[index + 6], actors[index + 7],
                            actorType, posDir, animData[actorType]);
                }
                boolean negOut = true;
                short negDir = (short) (actors[index + 2] + -i & 7);
                if (negDir != step) {
                    negOut = isPathBlocked(actors[index + 6], actors[index + 7],
                            actorType, negDir, animData[actorType]);
                }
                // When both sides of equal offset are clear one is chosen at random; otherwise the
                // clear one wins and the next wider offset is tried.
                if (!posOut && !negOut) {
                    if ((random.nextInt() & 1) == 0) {
                        return posDir;
                    }
                    return negDir;
                }
                if (!posOut) return posDir;
                if (!negOut) return negDir;
            }
            return step;
        }

        // Other kinds never steer and keep their current heading.
        return actors[index + 2];
    }

    private boolean isOffScreenX(int x) {
        // The mask keeps col in 0..16383, so a negative x such as -4 becomes 16383 and is reported
        // off the map by the second test.
        int col = x >> 2 & 0x3FFF;
        if (col < 0) return true;
        if (col > 223) return true;
        return false;
    }

    /**
     * Walks steps increments of the type's per-direction step and reports whether any position, or
     * the point 48 units further toward negative y, hits a blocked tile.
     */
    private boolean isPathBlocked(int startX, int startY,
                                  int actorType, int dir, int steps) {
        int stepX = animData[actorType + 8 + dir * 2];
        int stepY = animData[actorType + 9 + dir * 2];

        for (int i = 0; i < steps; i++) {
            startX += stepX;
            startY += stepY;
            if (isBlockedTile(startX, startY)) {
                return true;
            }
            // dirDelta[12] is the y delta of direction 4, which is -1, giving the 48-unit offset.
            if (isBlockedTile(startX, startY + dirDelta[12] * 48)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Heads toward the player if the point 64 units that way is walkable; otherwise searches turns
     * of 1 to 3 either way, skipping the reverse of lastDir and points off the 0..896 map width.
     */
    private int chooseDirection(int bx, int by, int lastDir) {
        by = by & 0xFFFF;
        int playerDir = direction8(bx, by, playerX, playerY);
        int newX = bx + dirDelta[playerDir] * 64;
        int newY = by + dirDelta[playerDir + 8] * 64;

        if (!isWalkable(newX, newY)) {
            short counterStart = (short) (lastDir + 4 & 7);
            for (int i = 1; i < 4; i++) {
                boolean cwClear = false;
                short cwDir = (short) (playerDir + i & 7);
                if (cwDir != counterStart) {
                    int testX = bx + dirDelta[cwDir] * 64;
                    if (testX < 0 || testX >= 896) {
                        cwClear = false;
                    } else {
                        cwClear = isWalkable(testX, by + dirDelta[cwDir + 8] * 64);
                    }
                }
                boolean ccwClear = false;
                short ccwDir = (short) (playerDir + -i & 7);
                if (ccwDir != counterStart) {
                    int testX = bx + dirDelta[ccwDir] * 64;
                    if (testX < 0 || testX >= 896) {
                        ccwClear = false;
                    } else {
                        ccwClear = isWalkable(testX, by + dirDelta[ccwDir + 8] * 64);
                    }
                }
                if (cwClear && ccwClear) {
                    if ((random.nextInt() & 1) == 0) {
                        return cwDir;
                    }
                    return ccwDir;
                }
                if (cwClear) return cwDir;
                if (ccwClear) return ccwDir;
            }
            // With every turn blocked it returns the reverse of the player direction, not of
            // lastDir.
            return playerDir + 4 & 7;
        }

        return playerDir;
    }

}
