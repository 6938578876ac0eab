/*
 * Runs per-tick game logic for pickups, map cells and a fixed pool of animated effects. Effects
 * live in bulletData2 as 80 records of 13 shorts. spawnEffect fills a free record from the
 * per-type table in animData. updateEffects counts every live record down once per tick, draws it
 * through enqueueSprite and moves it by its velocity. It calls spawnChildEffects at one set point
 * in the record's life and updateEffectMovement when the record expires, and both of those call
 * spawnEffect again, so effects chain into one another. stepObject reacts to one record of
 * activeObjects by changing playerStats and queueing sounds.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

    private Random random;

    private Image[] images;
    private int gameState;
    private int mapOffsetX;
    private int mapOffsetY;
    private boolean paused;
    /**
     * Map grid, 14 cells per row: the top 7 bits (0xfe00) of a cell hold an id and the low 9 bits
     * hold other data that setTileRegion keeps.
     */
    private short[] mapCells;
    private int enemyY;
    private int bulletX;
    private int dirX = 0;
    private int cooldown = 0;
    private int dirX2 = 0;
    private int dirY = 0;
    private int playerX;
    private int playerY;
    /**
     * Half-width of the square box, in the units of playerX and playerY, that stepObject uses to
     * decide whether the player reached an object on both axes.
     */
    private int hitRange = 12;
    private int pauseTimer = 0;
    private int attackState = 0;
    private int phase = 0;
    private int bulletCount = 0;
    private int delayTimer = 0;
    private int deathTimer = 0;
    private boolean aimed = false;
    private boolean canUseSpecial = false;
    private boolean bossActive = false;
    private int lives;
    private int ammo;
    private short[] spriteData;
    private short[] playerStats;
    private short[] flags2;
    private short[] animData;
    private short[] bulletData2;
    /**
     * Ring cursor into the 80 effect slots; spawnEffect starts its search here, so it continues
     * from just after the last slot it took or skipped.
     */
    private int effectIndex = 0;
    private short[] animData2;
    /**
     * Object records addressed by objIndex: field 1 is the type, field 0 is set to 0 or -2 when
     * the object is consumed, fields 4 to 7 are bounds and fields 12 to 14 are read by stepObject.
     */
    private short[] activeObjects;
    private short[] actors;
    private short[] counts;
    private int frameTick;
    private boolean itemTaken;
    private boolean bonusGranted;
    private boolean actionDone;
    private boolean scoreChanged;
    private boolean hiScoreDirty;
    private short[] spriteTable;
    private short[] animDelays;
    private final byte[] animationIds = new byte[]{26, 27};
    private final byte[] frameIdsB = new byte[]{28, 29};
    /**
     * Pairs of x and y offsets read at direction*2, so direction values 0 to 4 reach all ten
     * entries.
     */
    private final byte[] offsetsA = new byte[]{72, 20, 0, 0, -28, -52, 0, 0, -76, 20};
    private final byte[] offsetsB = new byte[]{72, 20, 0, 0, -28, -52, 0, 0, -76, 20};
    private final short[] laneX = new short[]{144, 160, 176, 272, 288, 304, 256, 256};
    /**
     * Unit steps for 8 directions: entries 0 to 7 are the x step and entries 8 to 15 the y step of
     * the same direction.
     */
    private final byte[] dirDelta = new byte[]{0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * The same 8 directions scaled to 100, with x in the first half and y in the second half;
     * callers multiply and divide by 100 to get a distance, for example 48/100 turns 100 into 48.
     */
    private final short[] dirDeltas = new short[]{0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
    /**
     * Read as x at index f and y at index 16+f for f in 0 to 15; the second half equals the first
     * half shifted by four entries, so arcOffsets[16+f] is arcOffsets[(f+4)%16].
     */
    private final short[] arcOffsets = new short[]{0, 40, 70, 90, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 0, 40, 70, 90};
    private final String[] mapFiles = new String[]{"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"};

    /**
     * Applies the effect of touching the object record at objIndex; at most one sound is queued at
     * the end, except type 256, which queues two.
     */
    private void stepObject(int objIndex) {
        int soundToPlay = -1;
        // Type 224 does nothing while playerStats[5] is nonzero; it only acts while that flag is
        // 0.
        if (activeObjects[objIndex + 1] == 224) {
            if (playerStats[5] != 0) {
                return;
            }

            canUseSpecial = true;

            if (bossActive) {
                // Field 13 is masked with 0xffff so it is read unsigned, for y values above 32767;
                // a catch needs both axes within hitRange, e.g. dx 11 and dy 11 pass, dx 12 fails.
                if (Math.abs(playerX - activeObjects[objIndex + 12]) < (hitRange) && Math.abs(playerY - ((int) activeObjects[objIndex + 13] & 0xffff)) < (hitRange)) {
                    // On a catch, dirX and cooldown get back the values held in dirX2 and dirY.
                    dirX = dirX2;
                    cooldown = dirY;

                    canUseSpecial = false;
                    bossActive = false;

                    playerStats[5] = 1;
                    attackState = 0;
                    // Field 14 packs two values: bits 0 to 9 go to playerStats[6] and bits 11 to
                    // 15 go to playerStats[7], e.g. 3090 gives 18 and 1; bit 10 is not read.
                    playerStats[6] = (short) (activeObjects[objIndex + 14] & ((1 << 10) - 1));
                    if (flags2[0] == 0) {
                        playerStats[7] = (short) ((activeObjects[objIndex + 14] >> 11) & ((1 << 5) - 1));
                    }

                    pauseTimer = 0;

                    activeObjects[objIndex + 0] = 0;

                    soundToPlay = 5;
                } else {
                    // Out of range, the object steers per axis: dirX is 1 when playerX is smaller
                    // than the object x, -1 when larger, and 0 once within hitRange; cooldown
                    // follows the same rule for y.
                    if (Math.abs(playerX - activeObjects[objIndex + 12]) >= (hitRange)) {
                        if (playerX < activeObjects[objIndex + 12]) {
                            dirX = 1;
                        } else if (playerX > activeObjects[objIndex + 12]) {
                            dirX = -1;
                        }
                    } else {
                        dirX = 0;
                    }

                    if (Math.abs(playerY - ((int) activeObjects[objIndex + 13] & 0xffff)) >= (hitRange)) {
                        if (playerY < ((int) activeObjects[objIndex + 13] & 0xffff)) {
                            cooldown = 1;
                        } else if (playerY > ((int) activeObjects[objIndex + 13] & 0xffff)) {
                            cooldown = -1;
                        }
                    } else {
                        cooldown = 0;
                    }
                }
            }
        } else {
            // Every type except 224 adds its value from animData2[12 + type] to playerStats[8]
            // before the switch, including types that go to the default branch.
            playerStats[8] += animData2[12 + activeObjects[objIndex + 1]] * 100 / 100;
            scoreChanged = true;

            switch (activeObjects[objIndex + 1]) {
                case 144:
                    activeObjects[objIndex + 0] = 0;
                    // Adds 40 and caps at 99, e.g. 75 becomes 115 and is then set to 99.
                    playerStats[3] += 40;
                    if (playerStats[3] > 99) {
                        playerStats[3] = 99;
                    }
                    soundToPlay = 6;
                    bonusGranted = true;
                    break;
                case 160:
                    activeObjects[objIndex + 0] = 0;
                    playerStats[1] = 99;
                    soundToPlay = 6;
                    itemTaken = true;
                    break;
                case 176:
                    activeObjects[objIndex + 0] = 0;
                    playerStats[1] = 99;
                    playerStats[3] += 40;
                    if (playerStats[3] > 99) {
                        playerStats[3] = 99;
                    }
                    playerStats[6] = 306;
                    soundToPlay = 6;
                    itemTaken = true;
                    bonusGranted = true;
                    break;
                case 256:
                    // A second pickup of this type, seen as playerStats[9] already being 1, also
                    // sets playerStats[13].
                    if (playerStats[9] == 1) {
                        playerStats[13] = 1;
                    }

                    playerStats[9] = 1;
                    activeObjects[objIndex + 0] = 0;
                    delayTimer = 83;

                    // Sound 6 is queued here at once, and sound 2 is queued after the switch, so
                    // both play in that order.
                    queueSound(6);

                    soundToPlay = 2;
                    actionDone = true;
                    break;
                case 272:
                    playerStats[10] = 1;
                    activeObjects[objIndex + 0] = 0;
                    removeLinked();
                    soundToPlay = 6;
                    actionDone = true;
                    break;
                case 288:
                    playerStats[11] = 1;
                    activeObjects[objIndex + 0] = 0;
                    playerStats[2] = 1;
                    soundToPlay = 6;
                    actionDone = true;
                    break;
                case 304:
                    playerStats[12] = 1;
                    activeObjects[objIndex + 0] = 0;
                    playerStats[4] = 1;
                    soundToPlay = 6;
                    actionDone = true;
                    break;
                default:
                    // Unknown types get -2 instead of the 0 used for consumed pickups, and start
                    // the exit only while playerStats[5] is 0.
                    activeObjects[objIndex + 0] = -2;
                    if (playerStats[5] == 0) {
                        beginExit();
                    }
                    break;
            }
        }

        if (soundToPlay != -1) {
            queueSound(soundToPlay);
        }
    }

    /**
     * Covers the object's box with type 144 effects on a 16-pixel grid, then adds one type 288
     * effect at the centre of the box.
     */
    private void scatterBlasts(int objIndex) {
        // Fields 4 and 5 are the left and right edges and 6 and 7 the top and bottom; shifting
        // right by 2 gives pixels, and the first grid point sits 4 pixels inside.
        int xE = (activeObjects[objIndex + 5] >> 2 & 0x3fff) + 4;
        int yE = (activeObjects[objIndex + 7] >> 2 & 0x3fff) + 4;
        int randX, randY;
        // Starts at 0 or -1; flipping every bit toggles the low bit, so (xSign & 1) - 1 gives
        // moveStep -1 (one tick of delay) or 0 (none), alternating across a row and shifting each
        // row for a checkerboard.
        int xS = (random.nextInt() & 1) - 1;
        for (int y = (activeObjects[objIndex + 6] >> 2 & 0x3fff) + 4; y < yE; y += 16) {
            randX = random.nextInt();
            randY = random.nextInt();
            int xSign = xS;
            for (int x = (activeObjects[objIndex + 4] >> 2 & 0x3fff) + 4; x < xE; x += 16) {
                // (x + jitter) << 2 turns the pixel point back into stored units, with up to 7
                // pixels of jitter taken from the low bits of randY.
                spawnEffect(144, x + (randY & 7) << 2, y + (randY & 7) << 2, 0, (xSign & 1) - 1, -1);
                randX >>= 3;
                randY >>= 3;
                xSign ^= 0xffffffff;
            }
            xS ^= 0xffffffff;
        }

        // Centre is left + (right - left) / 2 in stored units; moveStep -3 delays this effect 3
        // ticks.
        spawnEffect(288, activeObjects[objIndex + 4] + (activeObjects[objIndex + 5] - activeObjects[objIndex + 4]) / 2,
                activeObjects[objIndex + 6] + (activeObjects[objIndex + 7] - activeObjects[objIndex + 6]) / 2, 0, -3, -1);
    }

    /**
     * Writes terrainId into the top 7 bits of each cell in a width by height block and keeps the
     * low 9 bits; e.g. start (2,3) begins at offset 44, and terrainId 5 becomes 2560.
     */
    private void setTileRegion(int startX, int startY, int width, int height, int terrainId) {
        int offset = startX + startY * 14;
        int terrainBits = (terrainId << 9) & 0xfe00;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mapCells[offset] = (short) ((mapCells[offset++] & 511) | terrainBits);
            }
            // Jumps from the end of this block row to the block's first column in the next map
            // row.
            offset += 14 - width;
        }
    }

    /**
     * Scans bulletX map rows and gives each cell with id 104 to 124 a row number in that id's slot
     * list in animData2.
     */
    private void assignSlots(int startRow) {
        int index = 0;
        for (int r = 0; r < bulletX; r++) {
            for (int e = 0; e < 14; e++) {
                short cell = mapCells[index++];
                if ((cell & 0xfe00) == 0) {
                    continue;
                }
                int enemyId = (cell & 0xfe00) >> 9;
                if (enemyId >= 104 && enemyId <= 124) {
                    // Each id has a 16-short record counted down from 124, e.g. id 120 uses offset
                    // 64, so its count is animData2[78] and its first slot index is animData2[79].
                    int listIndex = (124 - enemyId) * 16;
                    short slotCount = animData2[14 + listIndex];
                    if (slotCount > 0) {
                        int slotBase = animData2[15 + listIndex];
                        // ilk boş slota satır numarasını yaz
                        for (int s = 0; s < slotCount; s++) {
                            if (animData2[slotBase] == -1) {
                                // Stores the row one-based and shifted by enemyY; slots are 3
                                // shorts apart, and when all are taken the cell is skipped without
                                // error.
                                animData2[slotBase] = (short) (r + 1 + enemyY);
                                break;
                            } else {
                                slotBase += 3;
                            }
                        }
                    }
                }
            }
        }
    }

    // boş bir efekt slotu bulup doldurur; slotun başlangıcını, boş slot yoksa -1 döner
    private int spawnEffect(int animId, int x, int y, int animFrame, int moveStep, int faceDir) {
        // At most 80 tries, so each slot is checked once; when every slot is busy the cursor ends
        // where it started and -1 is returned.
        int maxEffects = 80;

        for (int tries = 0; tries < maxEffects; tries++) {
            // bulletData2[index + 0] == -1 ise bu slot boş
            if (bulletData2[effectIndex * 13 + 0] == -1) {
                // başlangıç gecikmesi
                bulletData2[effectIndex * 13 + 11] = 0;

                // A negative moveStep is a start delay, e.g. -3 makes updateEffects skip the
                // effect for 3 ticks.
                if (moveStep < 0) {
                    bulletData2[effectIndex * 13 + 11] = (short) (-moveStep);
                }

                bulletData2[effectIndex * 13 + 7] = (short) x;
                bulletData2[effectIndex * 13 + 8] = (short) y;

                // obje türü
                bulletData2[effectIndex * 13 + 1] = (short) animId;

                // ses çalma
                if (animId == 624) {
                    queueSound(0);
                } else if (animId == 144 || animId == 288) {
                    queueSound(1);
                } else if (animId == 384 || animId == 504) {
                    queueSound(8);
                }

                bulletData2[effectIndex * 13 + 12] = (short) faceDir;

                // Life in ticks comes from animData[animId]; setting it last also marks the slot
                // as taken.
                bulletData2[effectIndex * 13 + 0] = animData[animId + 0];

                bulletData2[effectIndex * 13 + 5] = -1;
                // A positive moveStep up to the life shortens the life; a larger one instead fixes
                // the drawn frame, e.g. life 10 and moveStep 13 give frame 2.
                if (moveStep > 0) {
                    if (moveStep <= animData[animId + 0]) {
                        bulletData2[effectIndex * 13 + 0] = (short) moveStep;
                    } else {
                        bulletData2[effectIndex * 13 + 5] = (short) (moveStep - (animData[animId + 0] + 1));
                    }
                }

                // Each spriteTable record is 5 shorts, so this is the record start used by
                // updateEffects.
                bulletData2[effectIndex * 13 + 2] = (short) (animData[animId + 4] * 5);

                bulletData2[effectIndex * 13 + 6] = animData[animId + 6];

                int t = 0;
                int u = animData[animId + 7];

                // Mode 16 takes velocity from the arcOffsets table, scaled by animData[animId+12]
                // for x and animData[animId+9] for y, e.g. frame 2 with scale 40 gives 70*40/100 =
                // 28.
                if (u == 16) {
                    bulletData2[effectIndex * 13 + 4] = 0;
                    bulletData2[effectIndex * 13 + 9] = (short) ((arcOffsets[animFrame] * animData[animId + 4 + 8] / 100));
                    bulletData2[effectIndex * 13 + 10] = (short) ((arcOffsets[16 + animFrame] * animData[1 + animId + 8] / 100));
                } else {
                    // Mode 8 uses one sprite row per direction and mode 4 one row per two
                    // directions; the velocity is the x,y pair at animData[animId + 8 + frame*2].
                    if (u == 8) {
                        t = animFrame;
                    } else if (u == 4) {
                        t = animFrame / 2;
                    }

                    bulletData2[effectIndex * 13 + 4] = (short) t;

                    int tAnimFrameMax2 = 8 + animId + animFrame * 2;

                    bulletData2[effectIndex * 13 + 9] = animData[tAnimFrameMax2++];
                    bulletData2[effectIndex * 13 + 10] = animData[tAnimFrameMax2];
                }

                bulletData2[effectIndex * 13 + 3] = (short) animFrame;

                // Returns the record start, e.g. slot 5 gives 65, and moves the cursor past the
                // slot just taken.
                int slot = effectIndex * 13;

                effectIndex++;

                if (effectIndex == maxEffects) {
                    effectIndex = 0;
                }
                return slot;
            } else {
                effectIndex++;

                if (effectIndex == maxEffects) {
                    effectIndex = 0;
                }
            }
        }
        return -1;
    }

    /**
     * Runs once per tick over all 80 slots and handles the delay, drawing, movement and end of
     * life of each effect.
     */
    private void updateEffects() {
        int count = 0;

        for (int i = 0; i < 80; i++) {
            int index = i * 13;

            if (bulletData2[index + 0] == -1) {
                continue;
            }

            count++;

            // While the start delay runs, the effect is neither drawn nor moved.
            if (bulletData2[index + 11] != 0) {
                bulletData2[index + 11]--;
                continue;
            }

            int id = bulletData2[index + 1];

            if (id == 504) {
                updateEnemy(index, bulletData2[index + 7], bulletData2[index + 8]);
                continue;
            }

            if (id == 48 || id == 72) {
                // Types 48 and 72 test for hits on every live tick, using animData[type+2] as the
                // range argument.
                hitObjects(bulletData2[index + 7], bulletData2[index + 8], animData[bulletData2[index + 1] + 2], 2);
            }

            // Counting down from 0 gives -1, the empty marker, so the slot frees itself and
            // updateEffectMovement runs on that same tick as its final step.
            if (--bulletData2[index + 0] >= 0) {
                // The animation pointer is post-incremented, so each tick reads the next frame
                // from animData; a fixed frame in field 5 overrides it.
                short frame = animData[bulletData2[index + 6]++];
                if (bulletData2[index + 5] >= 0) {
                    frame = bulletData2[index + 5];
                }

                int flipState = animData[bulletData2[index + 1] + 5] & 0xffff;
                short ref = bulletData2[index + 12];

                if (ref == -1) {
                    // Sprite offset is base + row * rowStride + frame * frameStride, from
                    // spriteTable fields 0, 2 and 1; the position is the pixel value minus the map
                    // offset.
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + bulletData2[index + 4] * spriteTable[bulletData2[index + 2] + 2] + frame * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                } else if (actors[ref + 8] == 0) {
                    // A nonzero result draws an extra sprite from spriteTable entries 30 and 31,
                    // using frame 4 when the velocity is zero, and then the main sprite with its
                    // first argument reduced by that result.
                    int deflect = isTargetHit(index);
                    if (deflect == 0) {
                        enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + bulletData2[index + 4] * spriteTable[bulletData2[index + 2] + 2] + frame * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                    } else {
                        int spriteFrame = frame & 3;

                        if (bulletData2[index + 9] == 0 && bulletData2[index + 10] == 0) {
                            spriteFrame = 4;
                        }

                        enqueueSprite(spriteTable[31], spriteTable[30] + spriteFrame * spriteTable[31], (bulletData2[index + 7] >> 2 & 0x3fff) - mapOffsetX - 1, (bulletData2[index + 8] >> 2 & 0x3fff) - mapOffsetY + 3, 32771);
                        enqueueSprite(spriteTable[bulletData2[index + 2] + 1] - deflect, spriteTable[bulletData2[index + 2] + 0] + bulletData2[index + 4] * spriteTable[bulletData2[index + 2] + 2] + frame * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                    }
                } else if (actors[ref + 9] == 5) {
                    // Adds the low bit of the pixel y to the sprite row, then draws four
                    // sub-frames, frame*4 to frame*4+3, at 16-pixel offsets around the position.
                    int gunDir = bulletData2[(index + 4)] + (bulletData2[(index + 8)] >> 2 & 0x3fff & 1);
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + gunDir * spriteTable[bulletData2[index + 2] + 2] + frame * 4 * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - 16 - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) + 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + gunDir * spriteTable[bulletData2[index + 2] + 2] + (frame * 4 + 1) * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) + 16 - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) + 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + gunDir * spriteTable[bulletData2[index + 2] + 2] + (frame * 4 + 2) * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - 16 - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + gunDir * spriteTable[bulletData2[index + 2] + 2] + (frame * 4 + 3) * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) + 16 - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - 16 - mapOffsetY, flipState);
                } else {
                    enqueueSprite(spriteTable[bulletData2[index + 2] + 1], spriteTable[bulletData2[index + 2] + 0] + bulletData2[index + 4] * spriteTable[bulletData2[index + 2] + 2] + frame * spriteTable[bulletData2[index + 2] + 1], (bulletData2[index + 7] >> 2 & 0x3fff) - mapOffsetX, (bulletData2[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                }

                // Position moves after drawing, so the drawn point is always one velocity step
                // behind the stored position.
                bulletData2[index + 7] += bulletData2[index + 9];
                bulletData2[index + 8] += bulletData2[index + 10];

                // Life only falls, so this matches on one tick of the life at most and spawns the
                // follow-on effects once.
                if (bulletData2[index + 0] == animData[bulletData2[index + 1] + 1]) {
                    spawnChildEffects(id, index);
                }
            } else {
                updateEffectMovement(id, index);
            }
        }
    }

    /**
     * Spawns the follow-on effects for the type in id from the parent's position and direction;
     * types not listed spawn nothing.
     */
    private void spawnChildEffects(int id, int index) {
        if (id == 840 || id == 960 || id == 1056 || id == 1296) {
            int dieId = 552;

            if (id == 1296) {
                dieId = 672;
            }

            // Direction becomes parent*2 plus a random -1, 0 or +1, masked to 0 to 15; e.g. parent
            // 0 with -1 gives 15.
            spawnEffect(dieId, bulletData2[index + 7] + dataCosts[32 + bulletData2[index + 3] * 2], bulletData2[index + 8] + dataCosts[32 + bulletData2[index + 3] * 2 + 1], (short) (bulletData2[index + 3] * 2 + ((random.nextInt() & 1) - (random.nextInt() & 1)) & ((1 << 4) - 1)), 0, -1);
            return;
        }

        if (id == 816 || id == 1320) {
            int dieId = 120;

            if (id == 1320) {
                dieId = 600;
            }

            spawnEffect(dieId, bulletData2[index + 7] + dataCosts[48 + bulletData2[index + 3] * 2], bulletData2[index + 8] + dataCosts[48 + bulletData2[index + 3] * 2 + 1], bulletData2[index + 3], 0, -1);
            return;
        }

        if (id == 1176) {
            int yOffset = 2;
            if (bulletData2[index + 3] == 2) {
                yOffset = 5;
            }

            // Spawns only when isTargetInZone accepts the offset point; direction 2 passes 5
            // instead of 2, and the child gets direction parent+2.
            if (isTargetInZone(bulletData2[index + 7] + offsetsA[bulletData2[index + 3] * 2],
                    bulletData2[index + 8] + offsetsA[bulletData2[index + 3] * 2 + 1], yOffset, 80)) {
                spawnEffect(192, bulletData2[index + 7] + offsetsA[bulletData2[index + 3] * 2], bulletData2[index + 8] + offsetsA[bulletData2[index + 3] * 2 + 1], bulletData2[index + 3] + 2, 0, -1);
            }
            return;
        }

        if (id == 1200) {
            int yOffset = 2;
            if (bulletData2[index + 3] == 2) {
                yOffset = 5;
            }

            if (isTargetInZone(bulletData2[index + 7] + offsetsB[bulletData2[index + 3] * 2],
                    bulletData2[index + 8] + offsetsB[bulletData2[index + 3] * 2 + 1], yOffset, 80)) {
                spawnEffect(216, bulletData2[index + 7] + offsetsB[bulletData2[index + 3] * 2], bulletData2[index + 8] + offsetsB[bulletData2[index + 3] * 2 + 1], bulletData2[index + 3] + 2, 0, -1);
            }
            return;
        }

        if (id == 288) {
            short targetX = bulletData2[index + 7];
            short targetY = bulletData2[index + 8];
            // Spawns a ring of 8 effects 48 units out, e.g. i=0 gives offset (0,48) and i=2 gives
            // (48,0).
            for (int i = 0; i < 8; i++) {
                spawnEffect(408, targetX + dirDeltas[i] * 48 / 100, targetY + dirDeltas[i + 8] * 48 / 100, i, 0, -1);
            }
            return;
        }

        if (id == 1368 || id == 1416) {
            // Uses field 5, the fixed frame, as the direction and places the child 80/100 of a
            // direction step away.
            spawnEffect(240, bulletData2[index + 7] + dirDeltas[bulletData2[index + 5]] * 80 / 100, bulletData2[index + 8] + dirDeltas[bulletData2[index + 5] + 8] * 80 / 100, bulletData2[index + 5], 0, -1);
            return;
        }

        if (id == 1464) {
            spawnEffect(264, bulletData2[index + 7] + dirDeltas[bulletData2[index + 5]] * 96 / 100, bulletData2[index + 8] + dirDeltas[bulletData2[index + 5] + 8] * 96 / 100, bulletData2[index + 5], 0, -1);
            return;
        }

        if (id == 384) {
            // newY holds the x of the child: x below 448 gives x 896, distance 896-x and direction
            // 5, e.g. 400 gives 496; otherwise x 0, distance x and direction 3.
            int newY = 0;
            int newX = bulletData2[index + 7];
            int dirF = 3;
            if (newX < 448) {
                newY = 448 + 448;
                newX = newY - newX;
                dirF = 5;
            }
            // The distance divided by animData[658], plus 1, is passed as a positive moveStep,
            // which either shortens the child's life or fixes its frame.
            spawnEffect(648, newY, bulletData2[index + 8] + newX, dirF, newX / animData[658] + 1, -1);
            return;
        }

        if (id == 312) {
            // Spawns three effects at one point with directions 3, 4 and 5.
            spawnEffect(168, bulletData2[index + 7] + 8, bulletData2[index + 8] - 11 * 4, 3, 0, -1);
            spawnEffect(168, bulletData2[index + 7] + 8, bulletData2[index + 8] - 11 * 4, 4, 0, -1);
            spawnEffect(168, bulletData2[index + 7] + 8, bulletData2[index + 8] - 11 * 4, 5, 0, -1);
            return;
        }

        if (id == 336) {
            spawnEffect(168, bulletData2[index + 7] - 16 * 4, bulletData2[index + 8], 6, 0, -1);
            return;
        }

        if (id == 360) {
            spawnEffect(168, bulletData2[index + 7] + 16 * 4, bulletData2[index + 8], 2, 0, -1);
            return;
        }

        if (id == 696) {
            spawnEffect(720, bulletData2[index + 7], bulletData2[index + 8] + 8, 0, 0, -1);
        }
    }

    /**
     * Runs once, on the tick an effect's life ends; newX and newY subtract the last velocity,
     * giving the position the effect was last drawn at.
     */
    private void updateEffectMovement(int id, int index) {
        int newX = bulletData2[index + 7] - bulletData2[index + 9];
        int newY = bulletData2[index + 8] - bulletData2[index + 10];

        if (id == 144 || id == 288) {
            // Types 144 and 288 test for hits at their end, and test the player only while
            // playerStats[5] is 1.
            hitObjects(bulletData2[index + 7], bulletData2[index + 8], animData[bulletData2[index + 1] + 2], 2);
            if (playerStats[5] == 1) {
                checkHitPlayer(bulletData2[index + 7], bulletData2[index + 8], animData[bulletData2[index + 1] + 2]);
            }
        } else if (id == 0 || id == 24) {
            spawnEffect(96, newX, newY, 0, 0, -1);
        } else if (id == 120 || id == 240 || id == 48) {
            spawnEffect(144, newX, newY, 0, 0, -1);
        } else if (id == 432) {
            spawnRandomEffect(144, bulletData2[index + 7], bulletData2[index + 8]);
        } else if (id == 600 || id == 264 || id == 192 || id == 648 || id == 72 || id == 696) {
            spawnEffect(288, newX, newY, 0, 0, -1);
        } else if (id == 480 || id == 456) {
            // (y + range) >> 2 is the pixel bottom; 480 and 456 spawn each other while it is no
            // more than 64 pixels above mapOffsetY, and stop chaining once past that.
            if (mapOffsetY - (bulletData2[index + 8] + animData[bulletData2[index + 1] + 2] >> 2 & 0x3fff) <= 64) {
                if (id == 480) {
                    spawnEffect(456, bulletData2[index + 7], bulletData2[index + 8], chooseDirection(bulletData2[index + 7], bulletData2[index + 8], bulletData2[index + 3]), 0, -1);
                } else if (id == 456) {
                    spawnEffect(480, bulletData2[index + 7], bulletData2[index + 8], bulletData2[index + 3], 0, -1);
                }
            } else {
                bulletData2[index + 0] = -1;
            }
        } else if (id == 624) {
            // Type 624 ending takes one of two branches: if playerStats[0] is above 0 or flags2[1]
            // is 1, it sets phase 3 with a 13-tick deathTimer; otherwise it clears the sound queue
            // and sets gameState 1 with frameTick 13.
            if (playerStats[0] > 0 || flags2[1] == 1) {
                phase = 3;
                deathTimer = 13;
            } else {
                clearSoundQueue();
                aimed = false;
                gameState = 1;
                frameTick = 13;
            }
        }
    }

    /**
     * Places the effect in one of 8 random directions at 0 to 28 stored units, in steps of 4,
     * which is 0 to 7 pixels; e.g. direction 2 moves along x only.
     */
    private void spawnRandomEffect(int id, int x, int y) {
        int dir = random.nextInt() & 7;
        int maxDistance = (random.nextInt() & 7) << 2;
        spawnEffect(id, x + dirDelta[dir] * maxDistance, y + dirDelta[dir + 8] * maxDistance, 0, 0, -1);
    }
}
