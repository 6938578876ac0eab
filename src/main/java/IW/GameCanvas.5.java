/*
 * Runs a vertically scrolling tile map and the game state that persists between sessions. Each map
 * cell packs a tile code and a graphic index. paintMap keeps a ring of one-row image buffers up to
 * date as the view scrolls. It also queues any trigger tiles that come into view, and
 * processEvents later turns that queue into spawned objects, effects and actors. Collision probes,
 * direction quantizers and zone tests read the same cells and the player position. A short array
 * of flags, slot tables and stat blocks is packed into one RMS record, and initSaveStore must run
 * before any flag or slot accessor.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Positions handed to the map probes are in quarter-pixel units: x >> 2 gives the pixel, and the
 * pixel divided by TILE_SIZE gives the tile.
 */
class GameCanvas extends FullCanvas implements Runnable {
    private Class resourceClass = null;
    /**
     * Stays 0 unless initSaveStore meets a store error (LOAD_ERROR) or a store of unexpected size
     * (LOAD_CORRUPTED).
     */
    private int loadStatus = 0;
    private Graphics frameGraphics;
    /**
     * Ring of frameCount buffers, each one tile row tall; map tile row r is always drawn into
     * images[r % frameCount].
     */
    private Image[] images;
    /**
     * Horizontal strip of 16-pixel tiles: graphic index g sits at x = g * 16, and is picked out by
     * clipping to one cell and drawing the strip shifted left by g * 16.
     */
    private Image backgroundImage;
    private int frameCount;
    private int cameraX2;
    /**
     * Horizontal scroll in pixels; the row buffers are blitted at x = -mapOffsetX.
     */
    private int mapOffsetX;
    /**
     * Vertical scroll in pixels; mapOffsetY / TILE_SIZE is the first visible tile row and
     * mapOffsetY % 16 the sub-tile shift.
     */
    private int mapOffsetY;
    /**
     * mapOffsetY as of the previous paintMap call, used to spot half-tile crossings and the scroll
     * direction.
     */
    private int frame = 0;
    /**
     * Lowest pixel row the probes accept; it is compared against pixel y, not against a column.
     */
    private int baseColumn;
    /**
     * Pixel rows at or beyond mapRowCount lie outside the map for the probes.
     */
    private int mapRowCount;
    /**
     * Row-major, 14 cells per tile row; bits 9-15 hold the tile code and bits 0-8 the graphic
     * index.
     */
    private short[] mapCells;
    /**
     * Filled by paintMap with triplets (tile code, column, row) and read back by processEvents.
     */
    private short[] eventBuffer;
    /**
     * Number of triplets waiting in eventBuffer; processEvents resets it to 0.
     */
    private int animTick = 0;
    /**
     * Graphic index used for tile code 1; codes from 1 up to animTileLimit draw graphic code - 1 +
     * enemyCount.
     */
    private int enemyCount;
    private int animTileLimit;
    /**
     * Tile rows at or past this value are never redrawn or scanned for triggers by paintMap.
     */
    private int bulletX;
    private int dirX = 0;
    private int speed2 = 0;
    private int fireCooldown = 0;
    private int playerX;
    private int playerY;
    private int health;
    private int health2;
    private int ammo = 0;
    private int fuelLevel = 0;
    private boolean aimed = false;
    private boolean debugMode = false;
    /**
     * Actors with codes 81-84 are spawned only when code - 81 equals this value.
     */
    private int activeLevel;
    /**
     * findSlotIndex stores the insertion index here, and insertSlot reads it back.
     */
    private int lives;
    /**
     * savedFlagA, savedFlagB, bossHealth and playerPower hold a snapshot of flags[3], flags[0],
     * flags[1] and flags[2], taken by saveFlags.
     */
    private short savedFlagA;
    private short savedFlagB;
    private short bossHealth;
    private short playerPower;
    private RecordStore recordStore = null;
    private int newRecordId;
    /**
     * Byte size reported by the store; -1 until initSaveStore reads it.
     */
    private int recordStoreSize = -1;
    /**
     * 524 bytes: the 122 flags shorts come first (244 bytes), then 2 x 5 stat blocks of 14 shorts,
     * chosen by flags[3] and a slot index.
     */
    private byte[] saveBuffer;
    private int savePlayerId;
    /**
     * Layout: [0] two-phase counter, [1] and [2] toggles, [3] selector 0 or 1, then two slots of
     * stride 59 from index 4. Each slot holds posX, posY, type, eight cells and eight six-char
     * names, so slot 1 ends at index 121.
     */
    private short[] flags;
    private short[] spriteData;
    private short[] defaultSlotData;
    /**
     * Backup copy of spriteData, written by backupSlots and copied back by restoreSlots.
     */
    private short[] playerStats;
    /**
     * While true, saveIfDirty writes nothing.
     */
    private boolean bossAlive = false;
    private short[] animData2;
    private short[] activeObjects;
    private short[] counts;
    private short[] animOffsets;
    private boolean dirtyTiles;
    private boolean bonusGranted;
    private boolean bombsDirty;
    private boolean actionDone;
    private boolean scoreChanged;
    private Font font;
    /**
     * Shared scratch buffer for getSlotName; the String it returns has nameBuffer's full length.
     */
    private char[] nameBuffer;
    private int textLength;
    private short[] defaultCells;
    private short[] effectData;
    private final byte[] chestAnimFrames = {26, 27};
    /**
     * Pixel x values 144, 160, 176, 272, 288, 304, 256 and 256, i.e. tile columns times TILE_SIZE.
     */
    private final short[] laneX = {
            9 * TILE_SIZE, 10 * TILE_SIZE, 11 * TILE_SIZE, 17 * TILE_SIZE,
            18 * TILE_SIZE, 19 * TILE_SIZE, 16 * TILE_SIZE, 16 * TILE_SIZE
    };
    /**
     * Descending defaults that initEnemySlot loads into the eight cells of each slot;
     * findSlotIndex expects the cells to stay in descending order.
     */
    private final short[] fireIntervals = { 300, 280, 270, 260, 250, 240, 230, 220 };
    // x signs in the first 8 entries, y signs in the last 8
    private final byte[] dirSigns = {0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Same index order as dirSigns, with magnitude 100 on the axes and 75 on the diagonals; index
     * 0 is (0, +100) and index 2 is (+100, 0).
     */
    private final short[] dirDeltas = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
    private final String[] soundFiles = {"/Doh.amr", "/Explosion.amr", "/ExtraLife.amr", "/MegaGun.amr", "/MineAlert.amr",
            "/OK.amr", "/Pickup.amr", "/Throw.amr", "/Warning.amr"};
    private final String[] mapFiles = {"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"};

    /**
     * Values that initSaveStore may leave in loadStatus.
     */
    private static final int LOAD_ERROR = 1;
    private static final int LOAD_CORRUPTED = 2;

    /**
     * Tile codes (bits 9-15 of a cell) that mark a cell for the probes: 126 is read by isSolidTile
     * and isWalkable, 127 by isSpecialTile, and 125 by isWalkable.
     */
    private static final byte TILE_SOLID = 126;
    private static final byte TILE_BLOCKED = 127;
    private static final byte TILE_OK = 125;

    /**
     * Offsets within a slot of flags; slot s starts at s * SLOT_STRIDE, so posX of slot 1 is
     * flags[63].
     */
    private static final int SLOT_COUNT_STATE = 0;
    private static final int SLOT_STRIDE = 59;
    private static final int SLOT_OFF_POS_X = 4;
    private static final int SLOT_OFF_POS_Y = 5;
    private static final int SLOT_OFF_TYPE = 6;
    private static final int SLOT_OFF_CELLS = 7;

    /**
     * Tiles are 16 x 16 pixels.
     */
    private static final int TILE_SIZE = 16;

    private static final int TILE_SOLID_CODE = 126;

    /**
     * Tile codes 104-124 are spawn triggers; processEvents passes (124 - code) * 16 as the object
     * kind.
     */
    private static final int TILE_FIRST_ANIM = 104;
    private static final int TILE_LAST_ANIM = 124;

    private static final int DIR_FACING = 8;

    /**
     * Used as the mask TILE_PAGES - 1 (16383); because - binds tighter than &, the pixel is masked
     * into 0..16383.
     */
    private static final int TILE_PAGES = 16384;
    /**
     * Last pixel column of a map 14 tiles wide (14 * 16 - 1).
     */
    private static final int TILE_MAX_COL = 223;
    /**
     * Cells per map row, used as the row stride into mapCells.
     */
    private static final int TILE_PAGES_2 = 14;

    /**
     * paintMap clips drawing to x 0..170 and y 16..192; the newest row buffer is drawn at y 176
     * plus the sub-tile offset.
     */
    private static final int GAME_LAYER_CAP = 170;
    private static final int GAME_TOP_MARGIN = 16;
    private static final int GAME_STATUS_HEIGHT = 176;
    /**
     * A row redraw fires when mapOffsetY moves into the other 8-pixel half of a tile compared with
     * the previous frame.
     */
    private static final int TILE_ANIM_MOD = 16;
    private static final int TILE_ANIM_HALF = 8;

    /**
     * direction8 and direction4 build their results by adding to these constants, so the values
     * themselves set the returned codes.
     */
    private static final int DIR4_1 = 0;
    private static final int DIR4_2 = 1;
    private static final int DIR4_3 = 2;

    /**
     * Zone shapes for isTargetInZone; any other mode value makes it return false.
     */
    private static final int MODE_SMALL_BOX = 1;
    private static final int MODE_VERT = 2;
    private static final int MODE_UP = 3;
    private static final int MODE_UPRIGHT = 4;
    private static final int MODE_HORIZ = 5;
    private static final int MODE_RIGHT = 6;
    private static final int MODE_LEFT = 7;

    private static final int ENEMY_SLOTS = 8;
    private static final int SLOT_NAME_LEN = 6;

    /**
     * The whole save lives in record 1; the store size must be SAVE_BYTES + 8 for it to be loaded.
     */
    private static final int SAVE_RECORD_ID_2 = 1;
    private static final int SAVE_LEN = 122;
    private static final int SAVE_BYTES = 524;
    private static final int STATS_LEN = 14;

    /**
     * True only when all four corners of a box from -32 to +28 quarter-pixels (-8..+7 pixels)
     * around (x, y) sit on code-127 cells. Corners outside the map are clamped onto edge cells by
     * isSpecialTile.
     */
    private boolean areaFree(int x, int y) {
        if (!isSpecialTile(x + 28, y + 28)) {
            return false;
        }

        if (!isSpecialTile(x + 28, y - 32)) {
            return false;
        }

        if (!isSpecialTile(x - 32, y + 28)) {
            return false;
        }

        if (!isSpecialTile(x - 32, y - 32)) {
            return false;
        }
        return true;
    }

    /**
     * True only for a point inside the map whose cell has code 126 or 125; points outside the
     * column or row bounds give false. Example: x = 400, y = 2000 gives pixel (100, 500), cell
     * index 31 * 14 + 6 = 440.
     */
    private boolean isWalkable(int x, int y) {
        int column;
        int nextMenuState;
        column = (x >> 2) & TILE_PAGES - 1;

        if (column < 0) {
            return false;
        }
        if (column > TILE_MAX_COL) {
            return false;
        }

        nextMenuState = (y >> 2) & TILE_PAGES - 1;
        if (nextMenuState < baseColumn) {
            return false;
        }
        if (nextMenuState > mapRowCount - 1) {
            return false;
        }
        if ((((mapCells[nextMenuState / TILE_SIZE * 14 + column / TILE_SIZE]) & 0xfe00) >> 9) != TILE_SOLID
                && (((mapCells[nextMenuState / TILE_SIZE * 14 + column / TILE_SIZE]) & 0xfe00) >> 9) != TILE_OK) {
            return false;
        }


        return true;
    }

    /**
     * Probes the eight points (x, y+dy), (x+dx, y+dy), (x+dx, y), (x+dx, y-dy), (x, y-dy), (x-dx,
     * y-dy), (x-dx, y) and (x-dx, y+dy), taken in dirSigns order, and stops at the first code-126
     * hit. Points outside the map never count.
     */
    private boolean touchesSolid(int x, int y, int dx, int dy) {
        int gp;
        for (gp = 0; gp < DIR_FACING; gp++) {
            if (isSolidTile(x + dirSigns[gp] * dx,
                    y + dirSigns[gp + DIR_FACING] * dy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same eight-point ring as touchesSolid, but looks for code 127; probes off the map are
     * clamped to edge cells, so an edge row of 127 cells also reports true from outside.
     */
    private boolean touchesBlocked(int x, int y, int dx, int dy) {
        int gp;
        for (gp = 0; gp < DIR_FACING; gp++) {
            if (isSpecialTile(x + dirSigns[gp] * dx,
                    y + dirSigns[gp + DIR_FACING] * dy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * dirSigns[12] is -1, so the second probe is 48 quarter-pixels (12 pixels) toward smaller y.
     */
    private boolean isBlockedVertically(int x, int y) {
        if (isSolidTile(x, y)) {
            return true;
        }

        if (isSolidTile(x, y + dirSigns[12] * 48)) {
            return true;
        }

        return false;
    }

    /**
     * Clamps the pixel into the map instead of rejecting it, so a point past an edge reads the
     * nearest edge cell.
     */
    private boolean isSpecialTile(int x, int y) {
        int column;
        int row;

        column = (x >> 2) & TILE_PAGES - 1;
        if (column < 0) {
            column = 0;
        } else {
            if (column > TILE_MAX_COL) {
                column = TILE_MAX_COL;
            }
        }

        row = (y >> 2) & TILE_PAGES - 1;
        if (row < baseColumn) {
            row = baseColumn;
        } else {
            if (row > mapRowCount - 1) {
                row = mapRowCount - 1;
            }
        }

        if ((((mapCells[row / TILE_SIZE * 14 + column / TILE_SIZE]) & 0xfe00) >> 9)
                == TILE_BLOCKED) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isSpecialTile, any point outside the column or row bounds returns false instead of
     * being clamped.
     */
    private boolean isSolidTile(int x, int y) {
        int column;
        int row;
        column = (x >> 2) & TILE_PAGES - 1;

        if (column < 0) {
            column = 0;
            return false;
        } else {
            if (column > TILE_MAX_COL) {
                column = TILE_MAX_COL;
                return false;
            }
        }

        row = (y >> 2) & TILE_PAGES - 1;
        if (row < baseColumn) {
            row = baseColumn;
            return false;
        } else {
            if (row > mapRowCount - 1) {
                row = mapRowCount - 1;
                return false;
            }
        }

        if ((((mapCells[row / TILE_SIZE * 14 + column / TILE_SIZE]) & 0xfe00) >> 9)
                == TILE_SOLID_CODE) {
            return true;
        }
        return false;
    }

    /**
     * Reads the triplets in eventBuffer in order. Codes 104-124 spawn an object at the tile's
     * top-left, 93-95 spawn an effect at the tile centre shifted down by rows, and 81-90 allocate
     * an actor at the tile's bottom edge. Tile coordinates become quarter-pixels via * 16 << 2.
     */
    private void processEvents() {
        int tt;
        int gg;
        int total;
        int number;
        if (animTick > 0) {
            total = 0;
            for (tt = 0; tt < animTick; tt++) {
                // The cursor advances inside each call argument, so the argument order (kind, x,
                // y) also fixes the read order. Example: triplet (110, 3, 20) gives
                // spawnObject(224, 192, 1280).
                number = (short) eventBuffer[total++];
                if (number >= TILE_FIRST_ANIM && number <= TILE_LAST_ANIM) {
                    gg = spawnObject((TILE_LAST_ANIM - number) * TILE_SIZE,
                            ((short) eventBuffer[total++] * TILE_SIZE) << 2,
                            ((short) eventBuffer[total++] * TILE_SIZE) << 2);
                    // Code 110 (kind 14) gets 306 written into its activeObjects entry, but only
                    // when spawnObject returned a valid index rather than -1.
                    if ((TILE_LAST_ANIM - number) == 14 && gg != -1) {
                        activeObjects[gg + 14] = 306;
                    }
                } else {
                    if (number >= 93 && number <= 95) {
                        if (number == 95) {
                            // Code 95 uses effect id 15 << 5 (480) and a centre one row lower;
                            // codes 93 and 94 use 504 and three rows lower.
                            spawnEffect ( 15 << 5, (((short) eventBuffer[total++]) * TILE_SIZE + TILE_SIZE / 2) << 2, (((short) eventBuffer[total++] + 1) * TILE_SIZE + TILE_SIZE / 2) << 2, 4, 0, -1);
                        } else {
                            if (number == 94 || number == 93) {
                                spawnEffect(504, (((short) eventBuffer[total++]) * TILE_SIZE + TILE_SIZE / 2) << 2, (((short) eventBuffer[total++] + 3) * TILE_SIZE + TILE_SIZE / 2) << 2, 4, 0, -1);
                            }
                        }
                    } else {
                        if (number >= 81 && number <= 90) {
                            if (number >= 81 && number <= 84) {
                                // Codes 81-84 are level-specific, so a mismatch still skips the
                                // two coordinate entries to keep the cursor on the next triplet.
                                if (number - 81 == activeLevel) {
                                    allocActor(90 - number,
                                            ((short) eventBuffer[total++] * TILE_SIZE) << 2,
                                            (((short) eventBuffer[total++] * TILE_SIZE) + TILE_SIZE) << 2);
                                } else {
                                    total++;
                                    total++;
                                }
                            } else {
                                // Codes 85-90 spawn on every level, with kind 90 - code (0..5).
                                allocActor(90 - number,
                                        ((short) eventBuffer[total++] * TILE_SIZE) << 2,
                                        (((short) eventBuffer[total++] * TILE_SIZE) + TILE_SIZE) << 2);
                            }
                        }
                    }
                }
            }
            animTick = 0;
        }
    }

    /**
     * Redraws a block of rows x columns cells, starting at tile (column, row), into the row
     * buffers, limited to rows the ring currently holds. Each cell uses only its low 9 bits, so
     * tile codes do not change the graphic here, unlike in drawAllTiles and paintMap.
     */
    private void drawTileRows(int column, int row, int columns, int rows) {
        int i;
        int offRow;
        int vertStart;
        int nextMenuState;
        int startX;
        // offRow is how far the first visible row lies past the requested start row; if it is
        // positive, the rows before it are skipped. Otherwise the count is capped at the ring
        // size, plus one row when the view is mid-tile.
        offRow = mapOffsetY / TILE_SIZE - row;
        if (offRow + (frameCount - 1) < rows) {
            rows = offRow + (frameCount - 1);
            if (mapOffsetY % TILE_SIZE != 0) {
                rows++;
            }
        } else {
            if (offRow > 0) {
                rows -= offRow;
                row += offRow;
            }
        }

        if (rows > 0) {
            vertStart = row * TILE_PAGES_2 + column;

            for (i = 0; i < rows; i++) {
                startX = column * TILE_SIZE;
                frameGraphics = images[row++ % frameCount].getGraphics();
                for (nextMenuState = 0; nextMenuState < columns; nextMenuState++) {
                    frameGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; the one-tile clip plus the left
                    // shift shows only graphic g of the strip.
                    frameGraphics.drawImage(backgroundImage,  startX - ((mapCells[vertStart++]
                            & 0x1ff) * TILE_SIZE), 0, 20);
                    startX += TILE_SIZE;
                }
                // Jumps from the end of this row's block to the same column on the next map row.
                vertStart += TILE_PAGES_2 - columns;
            }
        }
    }

    /**
     * Fills every ring buffer from the first visible row upward, for a full rebuild after a jump
     * in scroll position. Unlike paintMap, it neither queues events nor rewrites cells.
     */
    private void drawAllTiles() {
        int i;
        int nextMenuState;
        int vertStart;
        int startX;
        int row = mapOffsetY / TILE_SIZE;
        vertStart = row * TILE_PAGES_2;

        for (i = 0; i < frameCount; i++) {
            startX = 0;
            frameGraphics = images[row++ % frameCount].getGraphics();
            for (nextMenuState = 0; nextMenuState < TILE_PAGES_2; nextMenuState++) {
                frameGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);

                // Code 0 means the whole cell value is the graphic index; codes above
                // animTileLimit use the low 9 bits; lower codes pick graphic code - 1 +
                // enemyCount, e.g. code 3 with enemyCount 40 draws graphic 42.
                if (((mapCells[vertStart]) & 0xfe00) == 0) {
                    frameGraphics.drawImage(backgroundImage, startX - (mapCells[vertStart]) * TILE_SIZE, 0, 20);
                } else {
                    if (((((mapCells[vertStart]) & 0xfe00) >> 9)) > animTileLimit) {
                        frameGraphics.drawImage(backgroundImage, startX - (((mapCells[vertStart]) & 0x1ff)) * TILE_SIZE, 0, 20);
                    } else {
                        frameGraphics.drawImage(backgroundImage, startX - (((((mapCells[vertStart]) & 0xfe00) >> 9)) - 1 + enemyCount) * TILE_SIZE, 0, 20);
                    }
                }
                vertStart++;
                startX += TILE_SIZE;
            }
        }
    }

    /**
     * Two steps: first, on a half-tile crossing, redraw the single row entering the view and scan
     * it for triggers; second, always blit the visible ring buffers stacked upward from y 176.
     */
    private void paintMap(Graphics graphics) {
        int i;
        int totalHeight;
        int eventCursor;
        int nextMenuState;
        int vertStart;
        int startX;
        int tileType;
        graphics.setClip(0, GAME_TOP_MARGIN, GAME_LAYER_CAP, GAME_STATUS_HEIGHT);
        if (((mapOffsetY % 16 < TILE_ANIM_HALF && frame % TILE_ANIM_MOD >= TILE_ANIM_HALF)
                || (mapOffsetY % 16 >= TILE_ANIM_HALF && frame % TILE_ANIM_MOD < TILE_ANIM_HALF))) {
            // A new tile row scrolled in: redraw it and queue spawn events for its trigger tiles
            eventCursor = 0;
            startX = 0;
            vertStart = mapOffsetY / TILE_SIZE;
            // Scrolling toward larger offsets brings the row at the far end of the ring into view,
            // so that row is redrawn instead of the first visible one.
            if (mapOffsetY > frame) {
                vertStart += frameCount - 1;
            }
            if (vertStart < bulletX) {
                nextMenuState = vertStart * TILE_PAGES_2;
                frameGraphics = images[vertStart % frameCount].getGraphics();
                for (totalHeight = 0; totalHeight < TILE_PAGES_2; totalHeight++) {
                    frameGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);

                    if (((mapCells[nextMenuState]) & 0xfe00) == 0) {
                        frameGraphics.drawImage(backgroundImage, startX - (mapCells[nextMenuState]) * TILE_SIZE, 0, 20);
                    } else {
                        tileType = ((mapCells[nextMenuState]) & 0xfe00) >> 9;
                        if (tileType > animTileLimit) {
                            frameGraphics.drawImage(backgroundImage, startX - (mapCells[nextMenuState] & 0x1ff) * TILE_SIZE, 0, 20);
                            // Trigger codes from animTileLimit+1 up to 124 are queued once: the
                            // cell's code is replaced below, so the next scan of this row sees a
                            // plain tile.
                            if (tileType <= TILE_LAST_ANIM) {
                                i = 0;
                                // The replacement code decides later collision: 86, 95 and 93
                                // become 127, 85, 112 and 111 become 126, 120 becomes 125, and
                                // every other trigger becomes 0.
                                if (tileType == 86 || tileType == 95 || tileType == 93) {
                                    i = TILE_BLOCKED;
                                } else {
                                    if (tileType == 85 || tileType == 112 || tileType == 111) {
                                        i = TILE_SOLID;
                                    } else {
                                        if (tileType == 120) {
                                            i = TILE_OK;
                                        }
                                    }
                                }

                                mapCells[nextMenuState] = (short) ((mapCells[nextMenuState]) & 0x1ff | (i << 9));
                                // Each scan writes from eventBuffer[0] while animTick keeps
                                // counting, so triplets from an earlier scan are overwritten
                                // unless processEvents has consumed them first.
                                eventBuffer[eventCursor++] = (short) tileType;
                                eventBuffer[eventCursor++] = (short) totalHeight;
                                eventBuffer[eventCursor++] = (short) vertStart;
                                animTick++;
                            }
                        } else {
                            frameGraphics.drawImage(backgroundImage, startX - (tileType - 1 + enemyCount) * TILE_SIZE, 0, 20);
                        }
                    }
                    nextMenuState++;
                    startX += TILE_SIZE;
                }
            }
        }
        // Must be stored after the crossing test, because the next call compares against it.
        frame = mapOffsetY;

        // frameCount - 1 buffers cover the view when it is mid-tile; one fewer is needed when
        // mapOffsetY is a multiple of 16.
        eventCursor = frameCount - 1;
        if (mapOffsetY % 16 == 0) {
            eventCursor--;
        }
        startX = GAME_STATUS_HEIGHT + mapOffsetY % 16;
        nextMenuState = mapOffsetY / TILE_SIZE % frameCount;

        // Draws from the ring slot of the first visible row to the end of the ring, then wraps to
        // slot 0. Example: frameCount 12 and mapOffsetY 40 draw slots 2..11 at y 184, 168, ...,
        // then slot 0, eleven buffers in all.
        for (vertStart = nextMenuState, i = 0; i < eventCursor; i++) {
            graphics.drawImage(images[vertStart++], -mapOffsetX,
                    startX, 20);
            startX -= TILE_SIZE;
            if (vertStart == frameCount) {
                i++;
                break;
            }
        }
        if (nextMenuState > 0 && i < eventCursor) {
            vertStart = 0;
            for (; i < eventCursor; i++) {
                graphics.drawImage(images[vertStart++],
                        -mapOffsetX, startX, 20);
                startX -= TILE_SIZE;
            }
        }
    }

    /**
     * Quantizes the vector from (x1, y1) to (x2, y2) into 16 sectors: 0 is +y, 4 is +x, 8 is -y
     * and 12 is -x, numbered through +x first. Only y1 is masked to 16 bits. Sector edges use
     * ratios 5 and 9/5; example dX 10, dY -3 fails 10 >= 15 but meets 50 >= 27, giving 5.
     */
    private int direction16(int x1, int y1, int x2, int y2) {
        int dY;
        int dX;
        y1 = y1 & 0xffff;
        dX = x2 - x1;
        dY = y2 - y1;
        if (dY < 0) {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX) >= Math.abs(dY * 5)) {
                        return 4;
                    }
                    if (Math.abs(dX * 5) >= Math.abs(dY * 9)) {
                        return 5;
                    }
                } else {
                    if (Math.abs(dY) >= Math.abs(dX * 5)) {
                        return 8;
                    }
                    if (Math.abs(dY * 5) >= Math.abs(dX * 9)) {
                        return 7;
                    }
                }
                return 6;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX) >= Math.abs(dY * 5)) {
                        return 12;
                    }
                    if (Math.abs(dX * 5) >= Math.abs(dY * 9)) {
                        return 11;
                    }
                } else {
                    if (Math.abs(dY) >= Math.abs(dX * 5)) {
                        return 8;
                    }
                    if (Math.abs(dY * 5) >= Math.abs(dX * 9)) {
                        return 9;
                    }
                }
                return 10;
            }
        } else {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX) >= Math.abs(dY * 5)) {
                        return 4;
                    }
                    if (Math.abs(dX * 5) >= Math.abs(dY * 9)) {
                        return 3;
                    }
                } else {
                    if (Math.abs(dY) >= Math.abs(dX * 5)) {
                        return 0;
                    }
                    if (Math.abs(dY * 5) >= Math.abs(dX * 9)) {
                        return 1;
                    }
                }
                return 2;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX) >= Math.abs(dY * 5)) {
                        return 12;
                    }
                    if (Math.abs(dX * 5) >= Math.abs(dY * 9)) {
                        return 13;
                    }
                } else {
                    if (Math.abs(dY) >= Math.abs(dX * 5)) {
                        return 0;
                    }
                    if (Math.abs(dY * 5) >= Math.abs(dX * 9)) {
                        return 15;
                    }
                }
                return 14;
            }
        }
    }

    /**
     * Eight-sector version with the dirSigns numbering (0 = +y, 2 = +x, 4 = -y, 6 = -x). A vector
     * is axial when one component is at least 8/3 of the other; example dX 8, dY -2 gives 2, and
     * dX 4, dY -3 gives 3.
     */
    private int direction8(int x1, int y1, int x2, int y2) {
        int dY;
        int dX;
        y1 = y1 & 0xffff;
        dX = x2 - x1;
        dY = y2 - y1;
        if (dY < 0) {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return DIR4_3;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return DIR4_1 + 4;
                    }
                }
                return DIR4_3 + 1;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return DIR4_1 + 6;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return DIR4_1 + 4;
                    }
                }
                return DIR4_1 + 5;
            }
        } else {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return DIR4_3;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return DIR4_1;
                    }
                }
                return DIR4_1 + 1;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return DIR4_1 + 6;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return DIR4_1;
                    }
                }
                return DIR4_1 + 7;
            }
        }
    }

    /**
     * Returns only 0, 1 or 2: 1 only when dY is negative and outweighs |dX|. Otherwise the sign of
     * dX picks 0 (dX >= 0) or 2.
     */
    private int direction4(int x1, int y1, int x2, int y2) {
        int dY;
        int dX;
        y1 = y1 & 0xffff;
        dX = x2 - x1;
        dY = y2 - y1;
        if (dY < 0) {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    return DIR4_1;
                }
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    return DIR4_1 + 2;
                }
            }
            return DIR4_1 + 1;
        } else {
            if (dX >= 0) {
                return DIR4_1;
            } else {
                return DIR4_3;
            }
        }
    }

    /**
     * Tests the player position against a zone around (x, y) whose shape depends on mode. MODE_UP
     * accepts a player up to distance - 1 toward smaller y, or level. MODE_UPRIGHT adds a cone
     * whose width grows with the vertical gap plus 32. MODE_RIGHT and MODE_LEFT are one-sided
     * horizontal bands.
     */
    private boolean isTargetInZone(int x, int y, int mode, int distance) {
        y = y & 0xffff;
        if (mode == MODE_SMALL_BOX) {
            if (Math.abs(playerX - x) < distance && Math.abs(playerY - y) < distance) {
                return true;
            }
        } else {
            if (mode == MODE_VERT) {
                if (Math.abs(playerY - y) < distance) {
                    return true;
                }
            } else {
                if (mode == MODE_UP) {
                    if (playerY - y > -distance && playerY - y <= 0) {
                        return true;
                    }
                } else {
                    if (mode == MODE_UPRIGHT) {
                        if (playerY - y > -distance && playerY - y <= 0 && Math.abs(playerY - y)
                                >= Math.abs(playerX - x) - TILE_SIZE * 2) {
                            return true;
                        }
                    } else {
                        if (mode == MODE_HORIZ) {
                            if (Math.abs(playerX - x) < distance) {
                                return true;
                            }
                        } else {
                            if (mode == MODE_RIGHT) {
                                if (playerX - x < distance && playerX - x >= 0) {
                                    return true;
                                }
                            } else {
                                if (mode == MODE_LEFT) {
                                    if (playerX - x > -distance && playerX - x < 0) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like MODE_UP, but the player must also lie inside a cone where |dy| >= |dx| * ratio; example
     * ratio 2, dx 10, dy -25 gives 25 >= 20, so true. With ratio 0 only the vertical range counts.
     */
    private boolean isInCone(int x, int y, int ratio, int range) {
        y = y & 0xffff;
        if (playerY - y > -range && playerY - y <= 0 && Math.abs(playerY - y)
                >= Math.abs(playerX - x) * ratio) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first of the eight cells of slot flags[3] that the value strictly beats and leaves
     * its index in lives. Example: with cells 300, 280, 270, ... the value 275 gives index 2,
     * while a tie with the last cell gives false.
     */
    private boolean findSlotIndex(int type) {
        int tt;
        for (tt = 0; tt < ENEMY_SLOTS; tt++) {
            if (type > getSlotCell(flags[3], tt)) {
                lives = tt;
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on lives from a successful findSlotIndex. It shifts cells and names at lives..6 down
     * one place, drops entry 7, and writes the value at lives. The name at lives keeps the copy
     * that was shifted down.
     */
    private void insertSlot(int value) {
        int tt;
        if (lives < ENEMY_SLOTS - 1) {
            for (tt = ENEMY_SLOTS - 2; tt >= lives; tt--) {
                setSlotCell(flags[3], tt + 1,
                        getSlotCell(flags[3], tt));

                setSlotName(flags[3], tt + 1,
                        getSlotName(flags[3], tt));
            }
        }
        setSlotCell(flags[3], lives, value);
    }

    /**
     * Default flags: selector 1, counter 0, both toggles on, and both slots reset. initSaveStore
     * calls this before loading, so a failed load leaves these values.
     */
    private void initState() {
        flags[3] = 1;
        flags[SLOT_COUNT_STATE] = 0;
        flags[1] = 1;
        flags[2] = 1;
        initEnemySlot(0);
        initEnemySlot(1);
    }

    private void initEnemySlot(int slot) {
        flags[SLOT_OFF_POS_X + SLOT_STRIDE * slot] = 0;
        flags[SLOT_OFF_POS_Y + SLOT_STRIDE * slot] = 0;
        flags[SLOT_OFF_TYPE + SLOT_STRIDE * slot] = fireIntervals[0];
        for (int tt = 0; tt < ENEMY_SLOTS; tt++) {
            setSlotCell(slot, tt, fireIntervals[tt]);
            // setSlotName reads exactly six characters, so the string must be at least six long or
            // charAt throws.
            setSlotName(slot, tt, stringTable[3]);
        }
    }

    /**
     * Resets the 14-value default stat block and raises all five refresh flags; loadDefaults then
     * copies the block into spriteData.
     */
    private void resetSlotDefaults() {
        defaultSlotData[0] = 2;
        defaultSlotData[1] = 99;
        defaultSlotData[2] = 0;
        defaultSlotData[3] = 99;
        defaultSlotData[4] = 0;
        defaultSlotData[5] = 0;
        defaultSlotData[6] = 306;
        defaultSlotData[7] = 0;
        defaultSlotData[8] = 0;
        for (int i = 0; i < 5; i++) {
            defaultSlotData[9 + i] = 0;
        }
        dirtyTiles = true;
        bonusGranted = true;
        bombsDirty = true;
        actionDone = true;
        scoreChanged = true;
    }

    private void loadDefaults() {
        resetSlotDefaults();
        for (int i = 0; i < STATS_LEN; i++) {
            spriteData[i] = defaultSlotData[i];
        }
    }

    /**
     * Cycles flags[0] through 0 and 1; previousAnimPhase steps the other way, and a value of 2 or
     * more is reset to 0.
     */
    private void toggleAnimPhase() {
        flags[SLOT_COUNT_STATE]++;
        if (flags[SLOT_COUNT_STATE] >= 2) {
            flags[SLOT_COUNT_STATE] = 0;
        }
    }

    private void previousAnimPhase() {
        flags[SLOT_COUNT_STATE]--;
        if (flags[SLOT_COUNT_STATE] < 0) {
            flags[SLOT_COUNT_STATE] = 1;
        }
    }

    /**
     * Any nonzero value becomes 0 and 0 becomes 1, so flags[3] ends up 0 or 1, the range the save
     * offsets allow for.
     */
    private void toggleFacing() {
        if (flags[2 + 1] == 0) {
            flags[2 + 1] = 1;
        } else {
            flags[2 + 1] = 0;
        }
    }

    private void toggleAlternate() {
        if (flags[1] == 0) {
            flags[1] = 1;
        } else {
            flags[1] = 0;
        }
    }

    /**
     * Pairs with restoreFlags; the four short fields are only a holding place, whatever their
     * names say.
     */
    private void saveFlags() {
        savedFlagA = flags[2 + 1];
        savedFlagB = flags[SLOT_COUNT_STATE];
        bossHealth = flags[1];
        playerPower = flags[2];
    }

    private void restoreFlags() {
        flags[2 + 1] = savedFlagA;
        flags[SLOT_COUNT_STATE] = savedFlagB;
        flags[1] = bossHealth;
        flags[2] = playerPower;
    }

    private void setSlotPosX(int slot, int value) {
        flags[SLOT_OFF_POS_X + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotPosX(int slot) {
        return flags[SLOT_OFF_POS_X + slot * SLOT_STRIDE];
    }

    private void setSlotPosY(int slot, int value) {
        flags[SLOT_OFF_POS_Y + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotPosY(int slot) {
        return flags[SLOT_OFF_POS_Y + slot * SLOT_STRIDE];
    }

    private void setSlotType(int slot, int value) {
        flags[SLOT_OFF_TYPE + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotType(int slot) {
        return flags[SLOT_OFF_TYPE + slot * SLOT_STRIDE];
    }

    /**
     * index 0..7 selects one of the eight cells after posX, posY and type.
     */
    private void setSlotCell(int slot, int index, int value) {
        flags[SLOT_OFF_CELLS + index + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotCell(int slot, int index) {
        return flags[SLOT_OFF_CELLS + index + slot * SLOT_STRIDE];
    }

    /**
     * Names start after the eight cells, six shorts each: slot 1, name 2 begins at 7 + 8 + 12 + 59
     * = 86.
     */
    private void setSlotName(int slot, int index, String name) {
        char value;
        int tt;

        for (tt = 0; tt < SLOT_NAME_LEN; tt++) {
            value = (char) name.charAt(tt);
            flags[SLOT_OFF_CELLS + ENEMY_SLOTS + index * SLOT_NAME_LEN + tt + slot * SLOT_STRIDE]
                    = (short) value;
        }
    }

    private String getSlotName(int slot, int index) {
        int tt;

        for (tt = 0; tt < SLOT_NAME_LEN; tt++) {
            nameBuffer[tt] = (char) flags[SLOT_OFF_CELLS + ENEMY_SLOTS
                    + index * SLOT_NAME_LEN + tt + slot * SLOT_STRIDE];
        }
        // new String copies nameBuffer, so later calls do not change strings already returned.
        return new String(nameBuffer);
    }

    /**
     * Allocates all save buffers, applies defaults, then opens or creates the store. An empty
     * store gets a fresh record built from the defaults, a store of exactly SAVE_BYTES + 8 bytes
     * is loaded, and any other size only sets LOAD_CORRUPTED.
     */
    private void initSaveStore() {
        saveBuffer = new byte[SAVE_BYTES];
        flags = new short[SAVE_LEN];
        spriteData = new short[STATS_LEN];
        defaultSlotData = new short[STATS_LEN];
        playerStats = new short[STATS_LEN];

        initState();

        try {
            recordStore = RecordStore.openRecordStore("IWSaveConfigData", true);

            recordStoreSize = recordStore.getSize();
            if (recordStoreSize == 0) {
                createSaveRecord();
            } else {
                if (recordStoreSize == SAVE_BYTES + 8) {
                    loadSaveRecord();
                } else {
                    loadStatus = LOAD_CORRUPTED;
                }
            }
        } catch (RecordStoreException rsex) {
            loadStatus = LOAD_ERROR;
        }
    }


    /**
     * A RecordStoreException is swallowed, leaving the flags from initState; flags are parsed only
     * after getRecord succeeds.
     */
    private void loadSaveRecord() {
        try {
            recordStore.getRecord(SAVE_RECORD_ID_2, saveBuffer, 0);
            readSaveBuffer();
        } catch (RecordStoreException ex3) {
        }
    }

    /**
     * Re-encodes flags into the first 244 bytes and rewrites the whole 524-byte record, so stat
     * blocks put there by commitSlot are saved too. Errors are silently dropped.
     */
    private void saveIfDirty() {
        try {
            if (!bossAlive) {
                writeSaveBuffer();
                recordStore.setRecord(SAVE_RECORD_ID_2, saveBuffer, 0, SAVE_BYTES);
            }
        } catch (RecordStoreException ex3) {
        }
    }


    /**
     * RMS gives the first record of a new store id 1, the fixed id that loadSaveRecord and
     * saveIfDirty use.
     */
    private void createSaveRecord() {
        try {
            writeSaveBuffer();
            newRecordId = recordStore.addRecord(saveBuffer, 0, SAVE_BYTES);
        } catch (RecordStoreException rsex) {
        }
    }

    private void readSaveBuffer() {
        readShorts(saveBuffer, 0, flags, SAVE_LEN);
    }

    private void writeSaveBuffer() {
        writeShorts(saveBuffer, 0, flags, SAVE_LEN);
    }

    private void backupSlots() {
        for (int tt = 0; tt < STATS_LEN; tt++) {
            playerStats[tt] = spriteData[tt];
        }
    }

    private void restoreSlots() {
        for (int tt = 0; tt < STATS_LEN; tt++) {
            spriteData[tt] = playerStats[tt];
        }
    }

    /**
     * The stat block for selector flags[3] and a slot index starts at short (122 + 70 * flags[3] +
     * 14 * slot), doubled into a byte offset. Example: selector 1 and slot 2 start at byte 440;
     * the largest start, selector 1 and slot 4, is 496, and 496 + 28 = 524.
     */
    private void loadSlotFromSave(int slot) {
        readShorts(saveBuffer, (SAVE_LEN + 70 * flags[2 + 1]
                        + STATS_LEN * slot) * 2,
                spriteData, STATS_LEN);
    }

    /**
     * Copies the playerStats backup into spriteData first, so the block written is the backup
     * rather than any later edits. The target block is the one given by posX of slot flags[3].
     * Only saveBuffer changes here; the record store is updated on the next saveIfDirty.
     */
    private void commitSlot() {
        restoreSlots();
        writeShorts(saveBuffer, (SAVE_LEN + 70 * flags[2 + 1]
                        + STATS_LEN * getSlotPosX(flags[2 + 1])) * 2,
                spriteData, STATS_LEN);
    }

}
