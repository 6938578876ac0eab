/*
 * Runs the game's main loop on its own thread and drives a state machine held in gameState. Each
 * pass calls processKeyQueue, advances the current state, repaints, and then sleeps so that a pass
 * lasts at least frameDelayMs. In play (state 3), updateGameState calls a fixed chain of per-frame
 * steps: level-exit check, spawning, events, player movement, camera, objects, collisions and
 * scoring. These steps share the player position, the playerStats array and the map window fields.
 * Player positions are kept in quarter-pixel units; updateCamera turns them into pixel window
 * offsets and screen positions. The constructor only probes audio, allocates buffers and loads
 * fonts, and loading proper runs later in state 0.
 *
 * Runs the per-frame logic of a scrolling shooter. updatePlayerFrame handles the player's intro,
 * respawn and play phases, advances its animation counters, spends shots and vehicle fuel, spawns
 * shots through spawnEffect and queues its sprites with enqueueSprite. Map objects live in
 * activeObjects, twenty fixed slots of fifteen shorts whose behaviour comes from 16-short type
 * records in objectTypes. spawnObject fills the slots round-robin, updateObjects runs their timers,
 * turrets and aimed shots each frame, and hitObjects tests a box around the player against them; a
 * destroyed object gets a negative countdown that ends in spawnChildren. Positions are mostly kept
 * in quarter-pixel units (pixel << 2) and turned back into pixels with >> 2 & 0x3FFF before
 * drawing relative to mapOffsetX and mapOffsetY.
 *
 * Runs per-tick game logic for pickups, map cells and a fixed pool of animated effects. Effects
 * live in effectPool as 80 records of 13 shorts. spawnEffect fills a free record from the
 * per-type table in effectTypes. updateEffects counts every live record down once per tick, draws it
 * through enqueueSprite and moves it by its velocity. It calls spawnChildEffects at one set point
 * in the record's life and finishEffect when the record expires, and both of those call
 * spawnEffect again, so effects chain into one another. touchObject reacts to one record of
 * activeObjects by changing playerStats and queueing sounds.
 *
 * Runs the per-tick logic of a vertically scrolling shooter over three tables: a 40-slot actor
 * table driven by bytecode scripts, an 80-slot object pool, and a per-type parameter table.
 * updateActors steps each actor's script and spawns an object for its current move; the collision
 * passes then resolve overlaps between objects and with the player. When an object owned by an
 * actor is destroyed, destroyObject awards score, spawns debris effects and may drop a pickup.
 * Positions are world units of a quarter pixel, so x>>2 gives a pixel column within the 224-pixel
 * (896-unit) wide map, and y is compared as an unsigned 16-bit value. The history rows save the
 * script-pool counters so a checkpoint can restore which actors were already used.
 *
 * Runs a vertically scrolling tile map and the game state that persists between sessions. Each map
 * cell packs a tile code and a graphic index. paintMap keeps a ring of one-row image buffers up to
 * date as the view scrolls. It also queues any trigger tiles that come into view, and
 * processEvents later turns that queue into spawned objects, effects and actors. Collision probes,
 * direction quantizers and zone tests read the same cells and the player position. A short array
 * of flags, slot tables and stat blocks is packed into one RMS record, and initSaveStore must run
 * before any flag or slot accessor.
 *
 * Handles key input, menu navigation, saved slot records and AMR sound playback for the game's
 * full-screen canvas. gameState chooses the input path: value 3 sends keys to gameplay handling,
 * and value 1 sends them to the menus, where menuScreen holds the current screen number and
 * menuSelection holds each list screen's highlighted row. Sounds are queued by queueSound and started
 * one at a time by playQueuedSound. Players are built up front by initSounds, and when the device
 * limit is hit, the least played loaded one is released. Slot records are packed into saveBuffer
 * as little-endian 16-bit values through writeShorts and readShorts.
 *
 * Turns key events into game input and draws the sprites, menus and result screens. keyPressed,
 * keyRepeated and keyReleased only write key codes and event types into a 20-slot ring buffer.
 * processKeyQueue later drains it and sends each event to its handler; releases handled here clear
 * movement and aim state. matchCodeKey runs in the same path and toggles seven cheatFlags entries when
 * a six-key sequence is completed. Sprites are queued per layer, sorted by depth in
 * flushSpriteQueue and drawn by drawSpriteQueue. paint stores its Graphics in currentGraphics
 * first, and the tile helpers draw through that field.
 *
 * Runs a vertically scrolling game on a fixed 176 by 208 canvas. It loads resources step by step,
 * sets up stages from per-stage map data, and draws the menus, name entry, paged text, credits and
 * HUD. Binary resources are read through one shared stream: readResourceCount opens a file and
 * reads its word count into resourceSize, any header reads follow, and readShortArray reads the
 * data and closes the stream, so these calls must come in that order and never overlap. Drawing
 * helpers that use currentGraphics instead of a parameter need it set first. drawHud draws the HUD
 * in full once, then drawHudChanges updates it through dirty flags and the last drawn bar height.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements Runnable
{
    private Miroren_Warriors game;
    /**
     * Written by startThread and stopThread, which may be called from other threads; volatile
     * makes each write visible to every thread.
     */
    private volatile Thread gameThread = null;
    private Class resourceClass = null;
    private InputStream resourceStream = null;
    private DataInputStream dataStream = null;
    private int resourceSize;
    private Random random;
    /**
     * Milliseconds from the start of a loop pass up to the repaint request; it excludes the time
     * serviceRepaints spends painting.
     */
    private long frameWorkMs = 0L;
    /**
     * Painting time of the last pass: frameTotalMs minus frameWorkMs.
     */
    private long framePaintMs = 0L;
    /**
     * Minimum length of one loop pass in milliseconds; run sleeps for whatever part of it the work
     * did not use.
     */
    private long frameDelayMs = 72L;
    private long frameTotalMs = 0L;
    /**
     * Load error code: 0 means no error, 1 means the record store threw, and 2 means its size was
     * not the expected 532. Any nonzero value pins the loop to state 1 with menuScreen 25.
     *
     * Stays 0 unless initSaveStore or the size check in run meets a store error (LOAD_ERROR) or a
     * store of unexpected size (LOAD_CORRUPTED).
     */
    private int loadStatus = 0;
    private Graphics rowGraphics;
    /**
     * Set at the start of every paint call; drawClippedTiles and drawTiles draw only through this
     * field, so they are only meaningful while a paint call is in progress.
     */
    private Graphics currentGraphics;
    /**
     * Ring of rowBufferCount buffers, each one tile row tall; map tile row r is always drawn into
     * rowBuffers[r % rowBufferCount].
     */
    private Image[] rowBuffers;
    /**
     * Horizontal strip of 16-pixel tiles: graphic index g sits at x = g * 16, and is picked out by
     * clipping to one cell and drawing the strip shifted left by g * 16.
     */
    private Image backgroundImage;
    private int rowBufferCount;
    /**
     * Loop state: 0 loading, 1 driven only by sound, 2 countdown to stage start, 3 play, 4
     * countdown to resetStage.
     */
    private int gameState;
    private int loadStep;
    private int frameCounter = 0;
    /**
     * Pixel row where the vertical window stops following the player downward; updateCamera also
     * measures the level end from it.
     */
    private int maxMapOffsetY;
    /**
     * Horizontal window offset in pixels, which updateCamera keeps between 0 and 54.
     *
     * View origin in pixels; world coordinates are shifted right by 2 and then reduced by these
     * offsets to get screen positions.
     *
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
    private int prevMapOffsetY = 0;
    private boolean playFrameReady;
    private boolean fullHudPending;
    private boolean reachedLevelEnd;
    /**
     * Upper pixel limit of the vertical window. updateCamera raises it 16 at a time as the player
     * advances, and moveMiroren lowers it only while boardingVehicle is set.
     *
     * Lowest pixel row the probes accept; it is compared against pixel y, not against a column.
     */
    private int minMapOffsetY;
    /**
     * Pixel rows at or beyond mapHeightPx lie outside the map for the probes.
     */
    private int mapHeightPx;
    /**
     * Map grid, 14 cells per row: the top 7 bits (0xfe00) of a cell hold an id and the low 9 bits
     * hold other data that setTileRegion keeps.
     *
     * Row-major, 14 cells per tile row; bits 9-15 hold the tile code and bits 0-8 the graphic
     * index.
     */
    private short[] mapCells;        // Level map grid, 14 cells per row
    /**
     * Filled by paintMap with triplets (tile code, column, row) and read back by processEvents.
     */
    private short[] eventBuffer;
    /**
     * Number of triplets waiting in eventBuffer; processEvents resets it to 0.
     */
    private int eventCount = 0;
    /**
     * Graphic index used for tile code 1; codes from 1 up to animTileLimit draw graphic code - 1 +
     * codeGraphicBase.
     */
    private int codeGraphicBase;
    private int animTileLimit;
    private int baseRow;
    /**
     * Tile rows at or past this value are never redrawn or scanned for triggers by paintMap.
     */
    private int mapRows;             // Number of rows in mapCells
    /**
     * Largest playerY, in quarter pixels, that moveMiroren allows.
     *
     * Bounds kept in quarter pixels, like playerX and playerY. startStage sets them 48 units,
     * which is 12 pixels, inside the top and bottom of the map.
     */
    private int maxPlayerY;
    /**
     * Smallest playerY in quarter pixels; wherever it is set here it equals minMapOffsetY * 4 + 48,
     * which is 12 pixels below the window's upper limit.
     */
    private int minPlayerY;
    /**
     * Horizontal movement direction, multiplied by playerStep to give the step in quarter pixels.
     */
    private int moveDirX = 0;
    /**
     * Vertical movement direction, used by moveMiroren the same way as moveDirX.
     */
    private int moveDirY = 0;
    private int heldDirX = 0;
    private int heldDirY = 0;
    /**
     * Player position in quarter pixels: startStage shifts the stage's start x left by two, so an
     * x of 80 becomes 320.
     */
    private int playerX;            // Player world X position
    private int playerY;            // Player world Y position
    /**
     * Player's on-screen x in pixels, set by updateCamera.
     */
    private int playerScreenX;
    /**
     * Player's on-screen y in pixels, set by updateCamera.
     */
    private int playerScreenY;
    /**
     * Step per frame in quarter pixels. moveMiroren sets it to 12 or 10 on foot and scales it by
     * damage in a tank; because the step is taken before the new value is chosen, a change shows
     * only on the next frame.
     *
     * Half-width of the square box, in the units of playerX and playerY, that touchObject uses to
     * decide whether the player reached an object on both axes.
     */
    private int playerStep = 12;
    /**
     * Direction 0..7 that indexes dirVectors, the muzzleOffsets muzzle offsets and the body frames; in
     * dirVectors, 0 has y delta +100 and 2 has x delta +100, and the steps between them are
     * diagonals.
     */
    private int facing = 0;
    /**
     * The vehicle's direction frame 0..7 taken from directionFromStep; it keeps its last value when
     * no direction is held.
     */
    private int hullFacing = 0;
    /**
     * 0 idle, 1 main shot, 2 secondary shot (on foot only); fireCooldown counts the frames of the
     * current shot.
     */
    private int firingMode = 0;
    private int fireCooldown;
    /**
     * checkLevelExit ends a level only when this is 1, and moveMiroren calls beginPlay only
     * when it is 0.
     */
    private int phase = 0;
    private int endY;
    private int animFrame = 0;
    private int frameDelay = 1;
    private int legFrame = 0;
    private int spriteSet = 0;
    /**
     * Counts down from 83 after initLevel; while it is non-zero, its low two bits alternate the
     * player's sprite record every two frames, and beginExit does nothing.
     */
    private int shieldTimer = 0;
    private int respawnTimer = 0;
    /**
     * When this is 0 in a tank, moveMiroren sets the step to 0, so the tank cannot move.
     */
    private int fuelLevel = 0;
    private boolean facingTurned = false;
    private boolean fireHeld = false;
    private boolean vehicleInReach = false;
    private boolean boardingVehicle = false;
    private boolean blockedX;
    private boolean blockedY;
    private boolean introSoundPending = false;
    /**
     * Actors with codes 81-84 are spawned only when code - 81 equals this value.
     */
    private int spawnVariant;
    /**
     * Score at which the next extra life is given; it rises by 500 each time it is reached.
     */
    private int bonusThreshold;
    /**
     * findHighScoreRank stores the insertion index here, and insertHighScore reads it back.
     */
    private int slotInsertIndex;
    /**
     * savedFlagA, savedFlagB, savedFlagC and savedFlagD hold a snapshot of flags[3], flags[0],
     * flags[1] and flags[2], taken by saveFlags.
     */
    private short savedFlagA;
    private short savedFlagB;
    private short savedFlagC;
    private short savedFlagD;
    private RecordStore recordStore = null;
    private int newRecordId;
    /**
     * Byte size reported by the store; -1 until initSaveStore reads it.
     */
    private int recordStoreSize = -1;
    /**
     * 524 bytes: the 122 flags shorts come first (244 bytes), then 2 x 5 stat blocks of 14 shorts,
     * chosen by flags[3] and a slot index.
     *
     * Packed little-endian shorts; restoreSaveData reads 14-short records from it at offset (122 +
     * 70*slot + 14*position) shorts.
     */
    private byte[] saveBuffer;
    private int recordScore;
    /**
     * Layout: [0] input mode, [1] and [2] toggles, [3] selector 0 or 1, then two slots of stride 59
     * from index 4. Each slot holds the level, the highest level, the hi-score, eight scores and
     * eight six-char names, so slot 1 ends at index 121.
     */
    private short[] flags;
    private short[] statsBuffer;
    private short[] defaultSlotData;
    /**
     * Index 0 is raised by each extra life and capped at 99. Index 5 nonzero selects tank
     * movement, index 7 is tank damage, index 8 is the score capped at 9999, and indexes 9 to 13
     * are the five pick-up flags.
     *
     * Counters indexed by number: [0] drops when a respawn countdown ends, [1] and [3] are the
     * main and secondary shot stocks, [2] and [4] switch to the other attack ids, [5] is 1 while
     * riding, [6] is vehicle fuel in frames, [7] adds trailing sprites at 1 and 2 and ends the
     * ride at 3, and [8] is the score.
     *
     * Entry 5 is tested before beginExit, entry 7 counts player hits and entry 8 is the score,
     * raised by collisions and kills.
     *
     * Live copy of statsBuffer: applyLoadedStats fills it before a stage, and captureLiveStats copies it
     * back.
     */
    private short[] playerStats;              // Player state register bank
    /**
     * 0/1 switches: [0] keeps shieldTimer reloaded, [1] skips the playerStats[0] decrement, [2]
     * makes shots free, [3] and [4] force the other attack ids, and [5] keeps the vehicle fuel
     * from running out.
     */
    private short[] cheatFlags;
    /**
     * Index of the cheat code being matched (0..6); it is only meaningful while cheatStep is above
     * zero.
     */
    private int cheatIndex;
    /**
     * Number of keys of code cheatIndex matched so far, from 0 to 5; it is reset to 0 when the
     * sixth key toggles the code.
     */
    private int cheatStep = 0;
    /**
     * While true, saveIfDirty writes nothing.
     *
     * Set when a code is switched on while this is false, and cleared by clearCodeFlags; while
     * set, menuScreen 17 shows drawCheatsNotice instead of drawNoticeScreen.
     */
    private boolean cheatsUsed = false;
    private boolean returnToPlay = false;
    /**
     * Entry 0 is a step duration in ticks, 2 a half-size for box tests, 3 flag bits (1 hits
     * actor-owned objects, 2 touches the player, 4 reacts to solid tiles or turns), 5 draw flags,
     * and 8 onward hold an x,y step pair for each of the 8 directions.
     */
    private short[] effectTypes; // Object type table, 24 entries per type
    /**
     * Entry 0 is the state (-1 free, otherwise a counter), 1 the type offset into effectTypes, 2 a
     * spriteTable index, 3 the last aim offset, 4 a frame multiplier, 7 and 8 x and y, 9 and 10
     * velocity, and 12 the owning actor's base or -1.
     */
    private short[] effectPool; // Object pool, 80 slots of 13 entries
    /**
     * Ring cursor into the 80 effect slots; spawnEffect starts its search here, so it continues
     * from just after the last slot it took or skipped.
     */
    private int effectIndex = 0;
    private short[] objectTypes;
    // 20 object slots of 15 shorts each
    /**
     * Object records addressed by objIndex: field 1 is the type, field 0 is set to 0 or -2 when
     * the object is consumed, fields 4 to 7 are bounds and fields 12 to 14 are read by touchObject.
     */
    private short[] activeObjects;
    /**
     * Slot that spawnObject tries first; it wraps at 20, so slots are reused round-robin rather
     * than lowest-first.
     */
    private int nextObjectSlot = 0;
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
    private short[] spawnHistory;
    /**
     * Advanced once for every slot allocActor examines and wrapped from 40 back to 0; it has no
     * effect on which slot is chosen.
     */
    private int allocScanCount = 0;
    private int activeCount = 0;
    /**
     * Indexed by screen number (menuScreen or nextScene) and holds that screen's highlighted row.
     */
    private short[] menuSelection;
    /**
     * In gameState 1 this selects the screen drawMenuScreen draws: 0..10 come from the menuScreenRows
     * rows, and 11..25 come from extraScreenMessages plus a dedicated draw method.
     */
    private int menuScreen;
    private int cheatReturnScreen;
    private int confirmTarget;
    private int menuCancel;
    private int confirmOrigin;
    private int confirmOption;
    private int confirmTextA;
    private int confirmTextB;
    private int nextScene;
    private int noticeTextId;
    private int cursorCol;
    private int cursorRow;
    private int nameLength;
    /**
     * Incremented once per loop pass, so it counts frames.
     */
    private int blinkPhase = 0;
    /**
     * Used as the countdown of spawnEnemy: 138 calls after initLevel, then 41 between spawns.
     */
    private int spawnCountdown;
    private int lastBarHeight;
    private boolean mainAmmoDirty;
    private boolean secondaryAmmoDirty;
    private boolean livesDirty;
    private boolean lettersDirty;
    private boolean scoreChanged;
    private boolean hiScoreDirty;
    private Font fontSmall;
    private Font mediumFont;
    private Font fontHeadline;
    /**
     * Reused by drawSixDigits and drawTwoDigits so that drawing a number allocates nothing. Both
     * must be non-null before a number is drawn.
     */
    private char[] sixDigitBuffer;
    private char[] twoDigitBuffer;
    /**
     * Per-sound play counters: initSounds zeroes them and playQueuedSound increments one on each
     * play. The lowest loaded count picks which player to free.
     */
    private int[] soundPlayCounts;
    /**
     * Upper bound on loaded players: it starts at 9, and initSounds lowers it to the index at which
     * player creation first threw MediaException.
     */
    private int maxLoadedPlayers = 9;
    /**
     * Shared scratch buffer for getSlotName; the String it returns has nameBuffer's full length.
     *
     * Six characters of name entry; nameLength is the count of characters entered so far, from 0 to
     * 6.
     */
    private char[] nameBuffer;
    private String nameText = null;
    private int creditsY;
    private int textPageCount;
    private int textPage;
    private int textPageBase;
    /**
     * Write index of the key ring buffer. It wraps at 20 and is never checked against
     * keyQueueTail, so twenty undrained events bring it back onto the tail, and the queue then
     * reads as empty.
     */
    private short keyQueueHead = 0;
    /**
     * Read index of the key ring buffer; the queue is empty exactly when it equals keyQueueHead.
     */
    private short keyQueueTail = 0;
    // Ring buffer of 20 key codes and their event types (1 pressed, 2 repeated, 4 released)
    private int[] keyQueueCodes;
    /**
     * Parallel to keyQueueCodes: the entry at each slot is the event type for the key code stored at
     * the same slot there, and processKeyQueue reads both at keyQueueTail.
     */
    private byte[] keyQueueTypes;
    private Image spriteImage;
    /**
     * Layout data read by every sprite and tile routine. A sprite record holds four bounds values
     * (dx, dy, width, height), then the image offset (dx, dy) at which spriteImage is drawn. A tile
     * frame header holds a base, a piece count and a row stride; pieces use the same six-value
     * layout.
     */
    private short[] spriteTable; // Sprite atlas table
    /**
     * Draw records for eight layers, three shorts each (sprite record offset, x, top). Each layer
     * starts at its layerRanges offset, so the table needs 990 entries for layer 7 (start 840,
     * capacity 50).
     */
    private short[] layerRecords;
    /**
     * Number of records stored in each of the eight layers; it is cleared only by
     * resetSpriteQueue.
     */
    private short[] layerCounts;
    /**
     * Deferred sprite records of five shorts each (count, sprite, x, depth, layer), up to 50
     * records; consumed records get a depth below minDeferredDepth.
     */
    private short[] deferredSprites;
    /**
     * Number of deferred records, capped at 50 by enqueueSprite.
     */
    private int deferredCount;
    /**
     * Smallest deferred depth. It starts at Integer.MAX_VALUE so the first record's depth replaces
     * it.
     */
    private int minDeferredDepth;
    /**
     * Largest deferred depth, starting at 0; flushSpriteQueue begins its passes here.
     */
    private int maxDeferredDepth;
    /**
     * Write position in deferredSprites, always five times deferredCount.
     */
    private int deferredWritePos;
    private Player[] players;
    /**
     * Ten (sound, countdown) byte pairs, where a sound byte of -1 marks a free slot.
     */
    private byte[] soundQueue;
    private boolean hiScoreJinglePlayed = false;
    private final byte[] muzzleOffsets = new byte[] {
        (byte) 0x07, (byte) 0x12, (byte) 0x10, (byte) 0x0E,
        (byte) 0x0F, (byte) 0x00, (byte) 0x06, (byte) 0xF5,
        (byte) 0xF9, (byte) 0xF2, (byte) 0xF1, (byte) 0xF6,
        (byte) 0xF0, (byte) 0x03, (byte) 0xF4, (byte) 0x11,
        (byte) 0xF6, (byte) 0x12, (byte) 0xFC, (byte) 0x15,
        (byte) 0x12, (byte) 0x0F, (byte) 0x10, (byte) 0x09,
        (byte) 0x0A, (byte) 0xFF, (byte) 0x02, (byte) 0x02,
        (byte) 0xF3, (byte) 0x0C, (byte) 0xF5, (byte) 0x10,
        (byte) 0x18, (byte) 0x38, (byte) 0x30, (byte) 0x1C,
        (byte) 0x34, (byte) 0x04, (byte) 0x2C, (byte) 0xE8,
        (byte) 0xF0, (byte) 0xE8, (byte) 0xD0, (byte) 0xF0,
        (byte) 0xC4, (byte) 0x0C, (byte) 0xD4, (byte) 0x18,
        (byte) 0xE4, (byte) 0x44, (byte) 0xFC, (byte) 0x4C,
        (byte) 0x24, (byte) 0x3C, (byte) 0x24, (byte) 0x18,
        (byte) 0x1C, (byte) 0x00, (byte) 0xF8, (byte) 0x20,
        (byte) 0xD8, (byte) 0x28, (byte) 0xF8, (byte) 0x4C
    };
    // Seven cheat codes of six key codes each
    private final byte[] cheatCodeSeq = new byte[] {
        (byte) 0x37, (byte) 0x38, (byte) 0x37, (byte) 0x36,
        (byte) 0x36, (byte) 0x34, (byte) 0x39, (byte) 0x32,
        (byte) 0x36, (byte) 0x32, (byte) 0x33, (byte) 0x38,
        (byte) 0x36, (byte) 0x32, (byte) 0x33, (byte) 0x36,
        (byte) 0x32, (byte) 0x39, (byte) 0x32, (byte) 0x32,
        (byte) 0x33, (byte) 0x32, (byte) 0x37, (byte) 0x37,
        (byte) 0x35, (byte) 0x34, (byte) 0x35, (byte) 0x35,
        (byte) 0x33, (byte) 0x37, (byte) 0x38, (byte) 0x34,
        (byte) 0x34, (byte) 0x37, (byte) 0x37, (byte) 0x38,
        (byte) 0x33, (byte) 0x33, (byte) 0x38, (byte) 0x36,
        (byte) 0x38, (byte) 0x37
    };
    // credits script: values >= 0 are string ids, negative values are commands
    private final byte[] creditsScript = new byte[] {
        (byte) 0, (byte) 0xFB, (byte) 1, (byte) 0xFC,
        (byte) 0, (byte) 89, (byte) 0, (byte) 0xFE, (byte) 0,
        (byte) 15, (byte) 13, (byte) 14, (byte) 0, (byte) 88,
        (byte) 0, (byte) 0xFF, (byte) 0, (byte) 12, (byte) 0xFD,
        (byte) 10, (byte) 0xFC, (byte) 0, (byte) 11, (byte) 12,
        (byte) 0, (byte) 7, (byte) 8, (byte) 9, (byte) 0
    };
    private final byte[] menuScreenRows = new byte[] {
        (byte) 37, (byte) 67, (byte)
        0xFF, (byte) 7, (byte) 0, (byte) 21, (byte) 60, (byte) 55,
        (byte) 2, (byte) 7, (byte) 0, (byte) 60,
        (byte) 0xFF, (byte) 3, (byte) 9, (byte) 0,
        (byte) 60, (byte) 0xFF, (byte) 4, (byte)
        12, (byte) 40, (byte) 69, (byte) 55,
        (byte) 2, (byte) 16, (byte) 40,
        (byte) 69, (byte) 55, (byte) 3, (byte)
        18, (byte) 44, (byte) 60, (byte) 55,
        (byte) 2, (byte) 21, (byte) 59, (byte)
        70, (byte) 64, (byte) 2, (byte) 23,
        (byte) 59, (byte) 70, (byte) 64, (byte)
        3, (byte) 25, (byte) 50, (byte) 60,
        (byte) 55, (byte) 2, (byte) 28, (byte)
        47, (byte) 67, (byte) 55, (byte) 3,
        (byte) 30
    };
    /**
     * One triple per screen from menuScreen 11 to 25 (15 triples): main message, centered message
     * and right-hand message ids. The -1 entries become 255 after the & 255 mask in
     * drawMenuScreen.
     */
    private final byte[] extraScreenMessages = new byte[] {
        (byte) 20, (byte) 60, (byte) 55, (byte) 33,
        (byte) 60, (byte) 0xFF, (byte) 42, (byte) 60, (byte) 0xFF,
        (byte) 33, (byte) 60, (byte) 0xFF, (byte) 49, (byte) 0xFF,
        (byte) 55, (byte) 0xFF, (byte) 0xFF, (byte) 55, (byte) 0xFF, (byte) 60, (byte)
        0xFF, (byte) 68, (byte) 67, (byte) 66, (byte) 49, (byte) 60,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 55, (byte) 0xFF,
        (byte) 0xFF, (byte) 55, (byte) 0xFF, (byte) 0xFF, (byte) 55,
        (byte) 0xFF, (byte) 0xFF, (byte) 55, (byte) 0xFF, (byte) 60, (byte)
        0xFF, (byte) 0xFF, (byte) 60, (byte) 0xFF
    };
    /**
     * Text ids of menu items; a screen's items start at the offset in its menuScreenRows row. An entry
     * of 0 is replaced in drawMenuScreen with a text chosen from the current settings.
     */
    private final byte[] menuItemTextIds = new byte[] {
        (byte) 19, (byte) 20, (byte) 49, (byte) 21, (byte)
        48, (byte) 47, (byte) 22, (byte) 59, (byte) 40, (byte) 19,
        (byte) 35, (byte) 37, (byte) 36, (byte) 19, (byte) 35,
        (byte) 37, (byte) 28, (byte) 29, (byte) 28, (byte) 29, (byte) 57, (byte)
        56, (byte) 59, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte)
        0, (byte) 51, (byte) 52, (byte) 91, (byte) 92, (byte) 93
    };
    private final String[] stringTable = new String[] {
        " ", "MIROREN WARRIORS", "MIROREN", "MIROREN!", "______", "XX", "0123456789",
        "(c)1986-2003,", "Northgate Arcade /", "Bluefern Holdings", "publisher.example", "(P)1987-2003,",
        "Harbor Lane Software", "developer.example", "contact@developer.example", "Copperleaf Studio", "SCORE:",
        "LOADING DATA", "LEVEL  ",
        "PLAY LEVEL  ", "SELECT LEVEL", "OPTIONS", "EXIT", "<INPUT MODE  >", "HI-SCORE:", "HI:", "<CLASSIC GAME>",
        "<REVISED GAME>", "CLASSIC GAME", "REVISED GAME", "<LEVEL  >", "BEST SCORE:", "PREVIOUS SCORE:",
        "WELL DONE!", "COMPLETED", "REPLAY LEVEL  ", "SAVE LEVEL  ", "MAIN MENU", "<SFX ON>", "<SFX OFF>",
        "CLEAR DATA", "SAVE OPTIONS", "GAME OVER", "YOUR SCORE:", "GAME PAUSED", "DATA SAVED", "DATA CLEARED",
        "HELP", "ABOUT", "HI-SCORES", "ARE YOU SURE?", "YES", "NO", "CHEATS ACTIVE,", "NO DATA WILL", "BACK",
        "END GAME", "CLEAR CHEATS", "IN", "GAME OPTIONS", "OK", "CLEAR CLASSIC", "CLEAR REVISED", "GAME DATA",
        "CANCEL", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-!<", "DONE", "SELECT", "ENTER NAME", "CLEAR", "SAVE",
        "CONGRATULATIONS!", "YOU HAVE RESCUED", "COLONEL COOKE", "AND RECEIVED", "10,000 POINTS.", "CONTINUE TO",
        "FIGHT HARD AND", "BRING FREEDOM TO", "THE PEOPLE YOU", "PROTECT.", "GOOD LUCK, AND", "GOOD HUNTING.",
        "BE SAVED", "SYSTEM ERROR", "DATA LOAD ERROR", "MEMORY ERROR", "SAVE GAME ERROR", "Published by",
        "Developed by", "PAUSE", "BACKGROUND", "HOW TO PLAY", "TIPS", ">", "<", "< >", "<VFX ON>", "<VFX OFF>",
        "Colonel Cooke -}C.I.F. US Forces}in Central America}- has been seized}by a band of}revolutionaries}and held captive}in his own}headquarters.} ",
        "Before his final}capture he relayed}a mayday which you}and your buddies}picked up. Your}plane crash-lands}in the jungle some}distance from}the headquarters.} ",
        "You are deep}in guerilla}territory.}On all sides}gather trained}marksmen and}combateers,}determined to}stop you.} ",
        " }It soon becomes}apparent that}you lack the}supplies to win,}but win through}you must. Ambush}enemy tanks and}use them yourself.} ",
        " }Collect fuel and}grenades left by}the enemy as}they retreat.} }Show no mercy,}for you are the}Miroren Warrior.} ",
        " } }Press RIGHT, LEFT}UP or DOWN on the}joystick to move}to the right, to}the left, forward}or backward.} } ",
        "To rotate and fire}first choose an}input mode from}the options menu.} }In mode A press}7 to fire gun.}In mode B press}9 to fire gun.} ",
        "In mode A press}4 to turn anti-}clockwise and 5}for clockwise.} }Press 8 to throw}a grenade or to}enter or leave a}nearby tank.} ",
        "In mode B press}5 to turn anti-}clockwise and 6}for clockwise.} }Press 8 to throw}a grenade or to}enter or leave a}nearby tank.} ",
        "Miroren Warrior}(or his tank)}fires his}weapons in the}direction he}is facing in}rather than the}direction he}is moving in.} ",
        "At the start}of every level,}Miroren Warrior}will be}temporarily}invulnerable}and his head}will flash to}indicate this.} ",
        "The ammunition}supplies are}limited and need}replenishing.}and also the}tank's fuel}supplies are}limited and need}replenishing.} ",
        " }Failure to}refuel causes}the tank to}grind to a}halt and to}explode from}over-heating.} } ",
        " }Destroying}buildings may}reveal secret}hordes of fuel}or ammunition}which can be}collected.} } ",
        "Hits by enemy}grenades and}artillery fire}will damage the}tank - causing}it to smoke,}slow down and}eventually}explode.} ",
        " }When they are}eliminated, the}enemy soldiers}with red or}green berets}may drop}pick-ups.} } ",
        " }The 'A' pick-up}gives mega}bullets, the 'R'}pick-up mega}grenades and the}'K' pick-up}eliminates all}enemy soldiers.} ",
        " }If you choose the}'Revised Game' in}the options menu,}you can collect}each of the}I  K  A  R  I}pick-ups to get}an extra life.} ",
        " } }Also, for the}'Revised Game'}only, collecting}the 'I' pick-up}gives temporary}invulnerability.} } "
    };
    private final byte[] pageStringIds = new byte[] {
        (byte) 0x63, (byte) 0x64, (byte) 0x65, (byte) 0x66,
        (byte) 0x67, (byte) 0x68, (byte) 0x69, (byte) 0x6A, (byte) 0x6B,
        (byte) 0x6C,(byte) 0x6D, (byte) 0x6E, (byte) 0x6F, (byte) 0x70, (byte) 0x71, (byte)
        0x72, (byte) 0x73, (byte) 0x74, (byte) 0x75
    };
    /**
     * Two text ids picked by flags[3] for item 2 of screen 8, so flags[3] must be 0 or 1.
     */
    private final byte[] gameModeOptionIds = new byte[] { (byte) 26, (byte) 27 };
    /**
     * Two text ids picked by flags[1] for item 0 of screens 7 and 8.
     */
    private final byte[] sfxOptionIds = new byte[] { (byte) 0x27, (byte) 0x26 };
    /**
     * Two text ids picked by flags[3] for headings on the status, bonus and rank screens.
     */
    private final byte[] gameModeTitleIds = new byte[] { (byte) 28, (byte) 29 };
    /**
     * Maps an actor type 0..9 to one of 8 categories, each owning one pair in counts and one entry
     * per history row.
     */
    private final byte[] actorCategories = new byte[] {
        (byte) 3, (byte) 2, (byte) 1, (byte) 0,
        (byte) 0, (byte) 0, (byte) 4, (byte) 5, (byte) 6, (byte) 7
    };
    /**
     * Pixel x shift of the turret sprite for frames 0, 1 and 2 in updateTurret.
     */
    private final byte[] turretShiftX = new byte[] { (byte) 8, (byte) 0, (byte) 0xF8 };
    /**
     * Pixel (x, y) muzzle offsets for turret frames 0..2; they are shifted << 2 before being added
     * to quarter-pixel anchors.
     */
    private final byte[] turretOffsets = new byte[] {
        (byte) 0x11, (byte) 0xF8,
        (byte) 0, (byte) 0xF5, (byte) 0xEF, (byte) 0xF8
    };
    /**
     * Maps (moveDirX + 1) + (moveDirY + 1) * 3, with each value in -1..1, to a direction 0..7; the
     * centre -1 means no input. For example, moveDirX 1 and moveDirY 0 give index 5 and direction 2.
     */
    private final byte[] directionFromStep = new byte[] {
        (byte) 5, (byte) 4, (byte) 3, (byte) 6, (byte)
        0xFF, (byte) 2, (byte) 7, (byte) 0, (byte) 1
    };
    /**
     * Pairs of x and y offsets read at direction*2, so direction values 0 to 4 reach all ten
     * entries.
     */
    private final byte[] childOffsets = new byte[] {
        (byte) 0x48, (byte) 0x14,
        (byte) 0, (byte) 0, (byte) 0xE4, (byte) 0xCC, (byte) 0, (byte) 0, (byte) 0xB4, (byte)
        0x14
    };
    /**
     * Four action keys per row, with the row chosen by flags[0]; onGameKey and onKeyHeld compare
     * key codes against entry flags[0]*4 + 0..3.
     *
     * Two groups of four key codes chosen by flags[0]; releasing entry 2 or 3 of the active group
     * clears fireHeld.
     */
    private final byte[] actionKeyCodes = new byte[] {
        (byte) 0x35, (byte) 0x34, (byte) 0x37, (byte) 0x38,
        (byte) 0x36, (byte) 0x35, (byte) 0x39, (byte) 0x38
    };
    /**
     * Object type offsets handed to spawnObject by maybeDropPickup; when flags[3] is 0 only the
     * first six can be chosen.
     */
    private final short[] pickupTypes = new short[] {
        (short) 0x0090, (short) 0x00A0,
        (short) 0x00B0, (short) 0x0110,
        (short) 0x0120, (short) 0x0130, (short) 0x0100, (short)
        0x0100
    };
    /**
     * Pairs of (start offset in layerRecords, capacity in records) for each layer. Each start is the
     * previous start plus three times the previous capacity. For example, layer 1 starts at 90
     * with room for 5 records, so layer 2 starts at 105.
     */
    private final short[] layerRanges = new short[] {
        (short) 0, (short) 0x001E, (short) 0x005A, (short) 5,
        (short) 0x0069, (short) 0x0032, (short) 0x00FF, (short) 0x0064, (short) 0x022B,
        (short) 10, (short) 0x0249, (short) 0x0032, (short) 0x02DF, (short) 0x0023, (short)
        0x0348, (short) 0x0032
    };
    /**
     * Descending defaults that clearModeSlot loads into the eight cells of each slot;
     * findHighScoreRank expects the cells to stay in descending order.
     */
    private final short[] defaultHiScores = new short[] {
        (short) 0x012C, (short) 0x0118, (short) 0x010E, (short) 0x0104,
        (short) 0x00FA, (short) 0x00F0, (short) 0x00E6, (short) 0x00DC
    };
    // per stage: start x, start delay
    private final short[] stageStartData = new short[] {
        (short) 80, (short) 60, (short) 120, (short) 48,
        (short) 168, (short) 48, (short) 112, (short) 48, (short) 112, (short) 32
    };
    // Per-direction x deltas (0..7) followed by y deltas (8..15)
    // x signs in the first 8 entries, y signs in the last 8
    /**
     * Unit steps for 8 directions: entries 0 to 7 are the x step and entries 8 to 15 the y step of
     * the same direction.
     */
    private final byte[] dirDelta = new byte[] {
        (byte) 0, (byte) 1, (byte) 1, (byte) 1,
        (byte) 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 1, (byte) 1, (byte) 0, (byte)
        0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0, (byte) 1
    };
    /**
     * The first eight entries are x deltas and the last eight are y deltas for each facing, with
     * 100 as a full step. The vehicle shot uses 80 percent of them, so facing 1 starts 60
     * quarter-pixels (15 pixels) right and down of the vehicle.
     *
     * The same 8 directions scaled to 100, with x in the first half and y in the second half;
     * callers multiply and divide by 100 to get a distance, for example 48/100 turns 100 into 48.
     *
     * The same 8 directions as dirDelta scaled to 100, with diagonals at 75 so their length stays
     * close to 100.
     *
     * Same index order as dirDelta, with magnitude 100 on the axes and 75 on the diagonals; index
     * 0 is (0, +100) and index 2 is (+100, 0).
     *
     * Two cycles of eight steps scaled by 100. The first eight start at 0 and the last eight start
     * at 100, a quarter cycle later.
     */
    private final short[] dirVectors = new short[] {
        (short) 0, (short) 75, (short) 100, (short) 75,
        (short) 0, (short) 0xFFB5, (short) 0xFF9C, (short) 0xFFB5,
        (short) 100, (short) 75, (short) 0, (short) 0xFFB5,
        (short) 0xFF9C, (short) 0xFFB5, (short) 0, (short) 75
    };
    // 16 x offsets followed by 16 y offsets
    /**
     * Read as x at index f and y at index 16+f for f in 0 to 15; the second half equals the first
     * half shifted by four entries, so arcOffsets[16+f] is arcOffsets[(f+4)%16].
     */
    private final short[] arcOffsets = new short[] {
        (short) 0, (short) 0x0028, (short) 0x0046, (short) 0x005A,
        (short) 0x0064, (short) 0x005A, (short) 0x0046, (short) 0x0028, (short) 0,
        (short) 0xFFD8, (short) 0xFFBA, (short) 0xFFA6, (short) 0xFF9C, (short) 0xFFA6,
        (short) 0xFFBA, (short) 0xFFD8, (short) 0x0064, (short) 0x005A, (short) 0x0046,
        (short) 0x0028, (short) 0, (short) 0xFFD8, (short) 0xFFBA, (short) 0xFFA6, (short)
        0xFF9C, (short) 0xFFA6, (short) 0xFFBA, (short) 0xFFD8, (short) 0, (short) 0x0028,
        (short) 0x0046, (short) 0x005A
    };
    /**
     * spriteTable record offsets for the on-foot weapon sprite: entries 0..3 are idle, 4..7 the
     * main shot and 8..11 the secondary shot. Within each group, shieldTimer & 3 picks the first
     * record for 0..1 and the second for 2..3.
     */
    private final short[] footWeaponSprites = new short[] {
        (short) 0, (short) 0,
        (short) 0x0127, (short) 0x0127, (short)
        5, (short) 5, (short) 0x012C, (short) 0x012C,
        (short) 0x000A, (short) 10, (short) 0x0131, (short) 0x0131
    };
    private final short[] vehicleOverlaySprites = new short[] {
        (short) 0x014A, (short) 0x014A, (short) 0x014F,
        (short) 0x014F
    };
    /**
     * Indexed by the owning actor's category (entry 9) and divided by 100 when added to the score,
     * so category 4 gives 1000/100 = 10 points.
     */
    private final short[] bonusTable = new short[] {
        (short) 200, (short) 400, (short) 400, (short) 600,
        (short) 1000, (short) 2000, (short) 100
    };
    /**
     * Progress-bar percentages for the loading screen, indexed by loadStep.
     *
     * Released at the end of the last loading step, so any later read finds null.
     */
    private byte[] loadingPercents = new byte[] {
        (byte) 20, (byte) 40, (byte) 50, (byte) 70,
        (byte) 75, (byte) 80, (byte) 85, (byte) 90, (byte) 100,
        (byte) 0, (byte) 0, (byte) 0
    };
    private final String[] soundFiles = new String[] {
        "/Doh.amr", "/Explosion.amr", "/ExtraLife.amr", "/MegaGun.amr", "/MineAlert.amr",
        "/OK.amr", "/Pickup.amr", "/Throw.amr", "/Warning.amr"
    };
    /**
     * Has one entry for each entry of soundFiles, in the same order.
     *
     * One value per entry of soundFiles, used as the queue countdown. Lower values win in
     * playQueuedSound, and a value of 100 is never decremented, so that entry never expires.
     */
    private final byte[] soundPriority = new byte[] {
        (byte) 100, (byte) 6, (byte) 100, (byte) 2, (byte) 9,
        (byte) 100, (byte) 9, (byte) 2, (byte) 9
    };
    /**
     * Indexed by stage number: five files, one for each pair in stageStartData.
     */
    private final String[] mapFiles = new String[] {
        "/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"
    };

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
     * flags[FLAG_INPUT_MODE] is the input mode. The others are offsets within a slot of flags; slot s
     * starts at s * SLOT_STRIDE, so the level of slot 1 is flags[63].
     */
    private static final int FLAG_INPUT_MODE = 0;
    private static final int SLOT_STRIDE = 59;
    private static final int SLOT_OFF_LEVEL = 4;
    private static final int SLOT_OFF_MAX_LEVEL = 5;
    private static final int SLOT_OFF_HI_SCORE = 6;
    private static final int SLOT_OFF_SCORES = 7;
    /**
     * Tiles are 16 x 16 pixels.
     */
    private static final int TILE_SIZE = 16;
    /**
     * Tile codes 104-124 are spawn triggers; processEvents passes (124 - code) * 16 as the object
     * kind.
     */
    private static final int TILE_FIRST_TRIGGER = 104;
    private static final int TILE_LAST_TRIGGER = 124;
    private static final int DIR_COUNT = 8;
    /**
     * Used as the mask PIXEL_RANGE - 1 (16383); because - binds tighter than &, the pixel is masked
     * into 0..16383.
     */
    private static final int PIXEL_RANGE = 16384;
    /**
     * Last pixel column of a map 14 tiles wide (14 * 16 - 1).
     */
    private static final int MAP_MAX_X = 223;
    /**
     * Cells per map row, used as the row stride into mapCells.
     */
    private static final int MAP_COLUMNS = 14;
    /**
     * paintMap clips drawing to x 0..170 and y 16..192; the newest row buffer is drawn at y 176
     * plus the sub-tile offset.
     */
    private static final int MAP_VIEW_WIDTH = 170;
    private static final int GAME_TOP_MARGIN = 16;
    private static final int MAP_VIEW_HEIGHT = 176;
    /**
     * A row redraw fires when mapOffsetY moves into the other 8-pixel half of a tile compared with
     * the previous frame.
     */
    private static final int HALF_TILE = 8;
    /**
     * Zone shapes for isTargetInZone; any other mode value makes it return false.
     */
    private static final int MODE_SMALL_BOX = 1;
    private static final int MODE_VERT = 2;
    private static final int MODE_UP = 3;
    private static final int MODE_UP_CONE = 4;
    private static final int MODE_HORIZ = 5;
    private static final int MODE_RIGHT = 6;
    private static final int MODE_LEFT = 7;
    private static final int HISCORE_COUNT = 8;
    private static final int SLOT_NAME_LEN = 6;
    /**
     * The whole save lives in record 1; the store size must be SAVE_BYTES + 8 for it to be loaded.
     */
    private static final int SAVE_RECORD_ID = 1;
    private static final int FLAGS_LEN = 122;
    private static final int SAVE_BYTES = 524;
    private static final int STATS_LEN = 14;
    /**
     * Fixed screen size. Every layout in this class, from centring to the border frame and HUD, is
     * computed from these two values, so the class assumes a 176 by 208 display.
     */
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;
    /**
     * Used as both the column and the row spacing of the name-entry character grid.
     */
    private static final int NAME_CELL_SIZE = 16;

    /**
     * Tries to create an AMR player for the first sound file and closes it at once; an IOException
     * is ignored and a MediaException only closes the player. Afterwards it allocates the input
     * and font-width buffers, loads fonts, and leaves the canvas in state 0 at load step 0, so the
     * first loop pass starts loading.
     */
    GameCanvas(Miroren_Warriors game){
        Player snd = null;
        // Probe whether the device can create an AMR player at all
        try {
            snd = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[0]), "audio/amr");
            if (snd != null) {
                snd.close();
            }
        }catch (IOException e){

        }catch (MediaException e){
            if (snd != null) {
                snd.close();
            }
        }
        this.game = game;

        this.twoDigitBuffer = new char[2];
        this.sixDigitBuffer = new char[6];
        this.keyQueueCodes = new int[20];
        this.keyQueueTypes = new byte[20];
        // Resets all 20 key code and event type entries to 0 before initFonts runs.
        for(int idx = 0; idx < 20; ++idx) {
            this.keyQueueCodes[idx] = 0;
            this.keyQueueTypes[idx] = 0;
        }

        initFonts();

        // gameState 0 makes run call updateLoadStep, which continues from loadStep 0.
        this.loadStep = 0;
        this.gameState = 0;
    }

    /**
     * Creates a thread that executes run and starts it, which begins the frame loop.
     */
    public void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();

    }

    /**
     * Acts only during play (state 3). It moves the loop to state 1 with menuScreen 6, empties the
     * sound queue, clears fireHeld and resets the menuSelection entry for that tick. In any other state
     * it does nothing.
     */
    public void pauseGame() {
        if(this.gameState == 3) {
            clearSoundQueue();
            this.fireHeld = false;
            this.gameState = 1;
            this.menuScreen = 6;
            this.menuSelection[this.menuScreen] = 0;
        }

    }

    public void stopThread() {
        this.gameThread = null;
        System.gc();
    }

    /**
     * A running game leaves state 3 whenever the canvas is hidden.
     */
    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Loops until stopThread clears gameThread or the thread is interrupted. Each pass does one
     * state step, then one repaint that it waits for, and then sleeps to fill out frameDelayMs.
     */
    public void run() {
        try {
            while(this.gameThread != null) {
                long t = System.currentTimeMillis();
                this.blinkPhase++;
                this.processKeyQueue();
                // Once loading has left state 0, a load error overrides every other state on every
                // pass, forcing state 1 with menuScreen 25.
                if(this.loadStatus != 0 && this.gameState != 0) {
                    this.gameState = 1;
                    this.menuScreen = 25;
                }

                if(this.gameState == 3) {
                    this.playQueuedSound();
                    this.updateGameState();
                } else if(this.gameState == 1) {
                    // In state 1, queued sounds play only when no load error is recorded.
                    if(this.loadStatus == 0) {
                        this.playQueuedSound();
                    }
                } else if(this.gameState == 2) {
                    // frameCounter must be positive on entry to state 2, because only an exact
                    // zero after the decrement starts the stage.
                    --this.frameCounter;
                    if(this.frameCounter == 0) {
                        // With cheatsUsed set, defaults are loaded and hiScoreJinglePlayed is set. Otherwise
                        // getSlotLevel of flags[3] picks the source: 0 loads defaults, and n > 0
                        // loads save slot n - 1, so a value of 1 reads slot 0.
                        if(this.cheatsUsed) {
                            this.loadDefaults();
                            this.hiScoreJinglePlayed = true;
                        } else {
                            if(this.getSlotLevel(this.flags[3]) == 0) {
                                this.loadDefaults();
                                this.hiScoreJinglePlayed = false;
                            } else {
                                this.loadSlotFromSave(this.getSlotLevel(this.flags[3]) - 1);
                            }

                            // Saved data is also restored when the slot's level is below its
                            // highest level, or when it equals 4.
                            if(this.getSlotLevel(this.flags[3]) < this.getSlotMaxLevel(this.flags[3]) || this.getSlotLevel(this.flags[3]) == 4) {
                                this.restoreSaveData();
                            }
                        }

                        // The loaded stats are applied after any load or restore, and only then is
                        // the stage started at the slot's level.
                        this.applyLoadedStats();
                        this.startStage(this.getSlotLevel(this.flags[3]));
                    }
                } else if(this.gameState == 4) {
                    --this.frameCounter;
                    if(this.frameCounter == 0) {
                        this.resetStage();
                    }
                } else if(this.gameState == 0) {
                    // Loading advances one step per pass, and only while no error is recorded;
                    // updateLoadStep is what moves gameState on to 1.
                    if(this.loadStatus == 0) {
                        this.updateLoadStep();
                    }

                    // The record store must be open by the time loading reaches state 1, since its
                    // size is read right here.
                    if(this.gameState == 1) {
                        // A record store of unexpected size is treated as a load error
                        try {
                            this.recordStoreSize = this.recordStore.getSize();
                            // Any size other than 532 sets error code 2, which the check at the
                            // top of the next pass turns into state 1 with menuScreen 25.
                            if(this.recordStoreSize != SAVE_BYTES + 8) {
                                this.loadStatus = LOAD_CORRUPTED;
                            }
                        } catch (RecordStoreException re) {
                            this.loadStatus = LOAD_ERROR;
                        }
                    }
                }

                // repaint only queues a paint, so frameWorkMs is measured before serviceRepaints
                // blocks until painting finishes.
                this.repaint();
                this.frameWorkMs = System.currentTimeMillis() - t;
                this.serviceRepaints();
                this.frameTotalMs = System.currentTimeMillis() - t;
                this.framePaintMs = this.frameTotalMs - this.frameWorkMs;
                // For example, a pass that took 30 ms sleeps 42 ms, making 72 ms in total. A pass
                // at or over 72 ms only yields, so slow frames are not made up.
                if(this.frameTotalMs < this.frameDelayMs) {
                    Thread.sleep(this.frameDelayMs - this.frameTotalMs);
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Runs one play frame. The order matters: the exit check reads reachedLevelEnd and activeCount from
     * the previous frame, and the camera follows the position moveMiroren has just set. Collisions
     * are tested after objects move, and the score and bonus checks see every change made earlier
     * in the frame. resetSpriteQueue at the start and flushSpriteQueue near the end enclose all
     * the steps that run between them.
     */
    private void updateGameState(){
        this.checkLevelExit();
        this.resetSpriteQueue();
        this.spawnEnemy();
        this.processEvents();
        this.moveMiroren();
        this.updateCamera();
        this.updateObjects();
        this.checkObjectCollisions();
        this.expireOnSolid();
        this.updatePlayerFrame();
        this.updateActors();
        this.updateEffects();
        this.flushSpriteQueue();
        this.updateScoreAndBonus();
        // Set on every play frame.
        this.playFrameReady = true;
    }

    /**
     * Ends the level once reachedLevelEnd is set (by updateCamera when the player nears the window's
     * lower limit), activeCount is 0 and phase is 1. It then leaves play for state 1 and plays
     * sound 5. Slots below 4 get menuScreen 12. Slot 4 also plays sound 2, adds 100 to the score
     * and uses menuScreen 24. Larger slots keep the current menuScreen.
     */
    private void checkLevelExit(){
        if(this.reachedLevelEnd && this.activeCount == 0 && this.phase == 1) {
            this.clearSoundQueue();
            this.fireHeld = false;
            this.queueSound(5);
            this.gameState = 1;
            short slot = this.getSlotLevel(this.flags[3]);
            if(slot < 4) {
                this.menuScreen = 12;
            } else if(slot == 4) {
                this.queueSound(2);
                this.menuScreen = 24;
                this.playerStats[8] += 100;
                this.scoreChanged = true;
            }
        }
    }

    /**
     * Applies score limits and awards lives once per play frame. Sound 2 is queued at most once,
     * even when both the letter bonus and the score bonus apply in the same frame.
     */
    private void updateScoreAndBonus(){
        if(this.playerStats[8] > 9999) {
            this.playerStats[8] = 9999;
            this.scoreChanged = true;
        }

        // The best score for the current slot is raised only while cheatsUsed is clear. hiScoreJinglePlayed
        // limits the jingle to the first time a new best is passed, until something else clears
        // it.
        if(!this.cheatsUsed && this.playerStats[8] > this.getSlotHiScore(this.flags[3])) {
            this.setSlotHiScore(this.flags[3], this.playerStats[8]);
            this.hiScoreDirty = true;
            if(!this.hiScoreJinglePlayed) {
                this.hiScoreJinglePlayed = true;
                this.queueSound(2);
            }
        }

        boolean extraLife = false;

        // Collecting all five letter pick-ups grants an extra life
        int pickup;
        // Counts the leading nonzero pick-up flags; the count reaches 5 only when all five of
        // indexes 9 to 13 are set.
        for(pickup = 0; pickup < 5 && this.playerStats[9 + pickup] != 0; ++pickup);

        if(pickup == 5) {
            for(pickup = 0; pickup < 5; ++pickup) {
                this.playerStats[9 + pickup] = 0;
            }

            ++this.playerStats[0];
            extraLife = true;
            this.livesDirty = true;
            this.lettersDirty = true;
        }

        // Only one threshold is handled per frame. If the threshold is 500 and the score jumps to
        // 1100, one life is given now (threshold 1000) and a second on the next frame (threshold
        // 1500).
        if(this.playerStats[8] >= this.bonusThreshold) {
            this.bonusThreshold += 500;
            ++this.playerStats[0];
            extraLife = true;
            this.livesDirty = true;
        }

        if(this.playerStats[0] > 99) {
            this.playerStats[0] = 99;
            this.livesDirty = true;
        }

        if(extraLife) {
            this.queueSound(2);
        }
    }

    /**
     * Steps the player by direction times playerStep, clamps the result to the allowed area, and
     * then undoes the step along the axes that collide. It tries to keep one axis so the player
     * can slide along walls.
     */
    private void moveMiroren(){
        int oldX = this.playerX;
        int oldY = this.playerY;
        this.blockedX = false;
        this.blockedY = false;
        if(this.moveDirX != 0) {
            this.playerX += this.moveDirX * this.playerStep;
            // 48 and 848 quarter pixels are 12 and 212 pixels. blockedX is set only when a clamp
            // is hit.
            if(this.playerX < 48) {
                this.playerX = 48;
                this.blockedX = true;
            } else if(this.playerX > 848) {
                this.playerX = 848;
                this.blockedX = true;
            }
        }

        if(this.moveDirY != 0) {
            this.playerY += this.moveDirY * this.playerStep;
            // While boardingVehicle is set, moving above the upper limit does not stop the player.
            // Instead, the window's upper limit moves up by the step in pixels (12 quarter pixels
            // moves it 3 pixels), and minPlayerY is recomputed from it.
            if(this.playerY < this.minPlayerY) {
                if(!this.boardingVehicle) {
                    this.playerY = this.minPlayerY;
                    this.blockedY = true;
                } else {
                    this.minMapOffsetY -= this.playerStep >> 2 & 0x3fff;
                    this.minPlayerY = (this.minMapOffsetY << 2) + 48;
                }
            } else if(this.playerY > this.maxPlayerY) {
                this.playerY = this.maxPlayerY;
                this.blockedY = true;
            }
        }

        boolean flag;
        // On foot, the tile under the old position picks the rule: a special tile means a 10-unit
        // step and isSolidTile tests, and anything else means a 12-unit step and
        // isBlockedVertically tests. While boardingVehicle is set, no collision is tested on foot.
        if(this.playerStats[5] == 0) {
            if(!this.boardingVehicle) {
                if(this.isSpecialTile(oldX, oldY)) {
                    this.playerStep = 10;
                    if(this.isSolidTile(this.playerX, this.playerY)) {
                        // Slide rule: if the new spot collides, test old x with new y. If that is
                        // free, only x is undone, so the player slides vertically. If it collides,
                        // test new x with old y: y is always undone, and x is undone too when that
                        // spot also collides.
                        flag = this.isSolidTile(oldX, this.playerY);
                        if(flag) {
                            flag = this.isSolidTile(this.playerX, oldY);
                            if(flag) {
                                this.playerX = oldX;
                            }

                            this.playerY = oldY;
                            // A blocked vertical step calls beginPlay only while phase is
                            // 0.
                            if(this.phase == 0) {
                                this.beginPlay();
                            }
                        } else {
                            this.playerX = oldX;
                        }
                    }
                } else {
                    this.playerStep = 12;
                    if(this.isBlockedVertically(this.playerX, this.playerY)) {
                        flag = this.isBlockedVertically(oldX, this.playerY);
                        if(flag) {
                            flag = this.isBlockedVertically(this.playerX, oldY);
                            if(flag) {
                                this.playerX = oldX;
                            }

                            this.playerY = oldY;
                            if(this.phase == 0) {
                                this.beginPlay();
                            }
                        } else {
                            this.playerX = oldX;
                        }
                    }
                }
            }
        } else {
            // In a tank: speed drops with damage, and stops when out of fuel
            this.playerStep = 12;
            // The tank moves 12 units undamaged, 9 with damage 1 (12 * 3 / 4), 6 with damage 2 or
            // more, and 0 without fuel.
            if(this.fuelLevel == 0) {
                this.playerStep = 0;
            } else if(this.playerStats[7] == 1) {
                this.playerStep = this.playerStep * 3 / 4;
            } else if(this.playerStats[7] >= 2) {
                this.playerStep = this.playerStep / 2;
            }

            // The new spot collides if either test reports contact, the first with 32 by 48 and
            // the second with 16 by 16. The slide rule matches the on-foot case, but here every
            // undone axis also sets its blocked flag.
            if(this.touchesSolid(this.playerX, this.playerY, 32, 48) || this.touchesBlocked(this.playerX, this.playerY, 16, 16)) {
                flag = this.touchesSolid(oldX, this.playerY, 32, 48) || this.touchesBlocked(oldX, this.playerY, 16, 16);
                if(flag) {
                    flag = this.touchesSolid(this.playerX, oldY, 32, 48) || this.touchesBlocked(this.playerX, oldY, 16, 16);
                    if(flag) {
                        this.playerX = oldX;
                        this.blockedX = true;
                    }

                    this.playerY = oldY;
                    this.blockedY = true;
                    if(this.phase == 0) {
                        this.beginPlay();
                    }
                } else {
                    this.playerX = oldX;
                    this.blockedX = true;
                }
            }
        }

    }

    // Player coordinates are in quarter-pixel units; shift right by 2 for pixels
    private void updateCamera(){
        // Turns the quarter-pixel player position into window offsets and on-screen coordinates.
        // Horizontally, the window stays at 0 until x passes 85 pixels, then keeps the player at
        // screen x 85, and stops at offset 54 from x = 139 on. For example, x = 100 pixels gives
        // offset 15 and screen x 85. Vertically, the window follows with the player 48 pixels
        // down, clamped between minMapOffsetY and maxMapOffsetY.
        if((this.playerX >> 2 & 0x3fff) <= 85) {
            this.playerScreenX = (this.playerX >> 2 & 0x3fff) + 0;
            this.mapOffsetX = 0;
        } else if((this.playerX >> 2 & 0x3fff) >= 139) {
            this.playerScreenX = (this.playerX >> 2 & 0x3fff) - 54 + 0;
            this.mapOffsetX = 54;
        } else {
            this.playerScreenX = 85;
            this.mapOffsetX = (this.playerX >> 2 & 0x3fff) - 85;
        }

        if((this.playerY >> 2 & 0x3fff) <= this.minMapOffsetY + 48) {
            this.playerScreenY = (this.playerY >> 2 & 0x3fff) - this.minMapOffsetY;
            this.mapOffsetY = this.minMapOffsetY;
        } else if((this.playerY >> 2 & 0x3fff) >= this.maxMapOffsetY + 48) {
            this.playerScreenY = (this.playerY >> 2 & 0x3fff) - this.maxMapOffsetY;
            this.mapOffsetY = this.maxMapOffsetY;
            this.reachedLevelEnd = false;
            if((this.playerY >> 2 & 0x3fff) >= this.maxMapOffsetY + 117) {
                this.reachedLevelEnd = true;
            }
        } else {
            this.playerScreenY = 48;
            this.mapOffsetY = (this.playerY >> 2 & 0x3fff) - 48;
        }

        // The upper limit moves down 16 pixels at most once per frame, each time the window gets
        // more than 64 pixels past it. For example, minMapOffsetY 0 and offset 82 give minMapOffsetY 16
        // and minPlayerY 112, which stops the player from walking back above 28 pixels.
        if(this.mapOffsetY > this.minMapOffsetY + 64) {
            this.minMapOffsetY += 16;
            this.minPlayerY = (this.minMapOffsetY << 2) + 48;
        }

    }

    /**
     * Must run once per frame, since every timer here moves by one per call. Phase 0 waits for
     * playerY to reach endY, and phase 3 counts down the respawn. In phases 0 and 1 the player is
     * hit-tested, fires and is drawn, either as the vehicle when playerStats[5] is 1 or on foot.
     */
    private void updatePlayerFrame() {
        if (shieldTimer > 0) {
            shieldTimer--;
        } else if (cheatFlags[0] == 1) {
            shieldTimer = 83;
        }

        if (phase == 0) {
            // endY is set by initLevel; the intro movement ends once playerY reaches it.
            if (playerY >= endY) {
                beginPlay();
            }
        } else if (phase == 3) {
            if (respawnTimer > 0) {
                respawnTimer--;
                // Only the step to zero runs this block; an idle respawnTimer of 0 skips it, so it
                // runs once per countdown.
                if (respawnTimer == 0) {
                    clearSoundQueue();

                    fireHeld = false;
                    if (cheatFlags[1] == 0) {
                        playerStats[0]--;
                        livesDirty = true;
                    }
                    gameState = 4;
                    frameCounter = 13;
                }
            }
        }

        if (phase == 0 || phase == 1) {

            int cornerOffset = 0;
            // The vehicle tests a box 16 units (4 pixels) to each side of the player; on foot the
            // test is a single point.
            if (playerStats[5] == 1) {
                cornerOffset = 16;
            }
            // Cleared before hitObjects so that the check below sees only this frame. If boardingVehicle
            // is still set but nothing set vehicleInReach again, movement falls back to the stored
            // heldDirX and heldDirY.
            vehicleInReach = false;
            hitObjects(playerX, playerY, cornerOffset, 0x1);

            if (boardingVehicle && vehicleInReach == false) {
                boardingVehicle = false;
                moveDirX = heldDirX;
                moveDirY = heldDirY;
            }

            checkPlayerContacts();

            // riding a vehicle
            if (playerStats[5] == 1) {
                // For example, moveDirX -1 and moveDirY -1 give index 0 and direction 5; no input
                // gives -1, and hullFacing is left as it was.
                int hullDir = directionFromStep[moveDirX + 1 + (moveDirY + 1) * 3];
                if (hullDir != -1) {
                    hullFacing = hullDir;
                }

                // On a diagonal with only one axis key held, the frame snaps to that key's axis.
                // Vertical gives 0, or 4 when the diagonal is one of 3..5; horizontal gives 6, or
                // 2 when it is one of 1..3.
                if (moveDirX != 0 && moveDirY != 0) {

                    if (blockedX == true && blockedY != true) {
                        hullFacing = 0;
                        if (hullDir > 2 && hullDir < 6) {
                            hullFacing = 4;
                        }
                    } else if (blockedX != true && blockedY == true) {
                        hullFacing = 6;
                        if (hullDir > 0 && hullDir < 4) {
                            hullFacing = 2;
                        }
                    }
                }

                // Three layers are queued at layer 4: the hull by hullFacing, the turret by
                // facing, and a vehicleOverlaySprites record that alternates every two frames while
                // shieldTimer is non-zero.
                enqueueSprite(spriteTable[76], spriteTable[75] + hullFacing * spriteTable[77], playerScreenX, playerScreenY, 4);

                enqueueSprite(spriteTable[81], spriteTable[80] + facing * spriteTable[82], playerScreenX, playerScreenY, 4);

                enqueueSprite(spriteTable[vehicleOverlaySprites[(shieldTimer & 0x3)] + 1], spriteTable[vehicleOverlaySprites[(shieldTimer & 0x3)] + 0] + facing * spriteTable[vehicleOverlaySprites[(shieldTimer & 0x3)] + 2], playerScreenX, playerScreenY, 4);

                // On re-arm fireCooldown is set to 6, and the shot spawns at 5, the very next
                // decrement, so a held button fires every six frames.
                if (firingMode == 1) {
                    fireCooldown--;

                    if (fireCooldown == 5) {
                        if (cheatFlags[2] == 0 && playerStats[3] > 0) {
                            playerStats[3]--;
                            secondaryAmmoDirty = true;
                        }

                        int attackId = 0x30;
                        if (cheatFlags[3] == 1 || playerStats[2] == 1) {
                            attackId = 0x48;
                        }
                        // Spawn point in quarter-pixels: the vehicle's map position plus 80
                        // percent of the facing's dirVectors step.
                        spawnEffect(attackId, ((playerScreenX + mapOffsetX) << 2) + dirVectors[facing] * 80 / 100,
                                ((playerScreenY + mapOffsetY) << 2) + dirVectors[facing + 8] * 80 / 100, facing, 0, -1);
                        queueSound(3);

                    } else if (fireCooldown == 0) {
                        firingMode = 0;

                        if (fireHeld == true && (playerStats[3] > 0 || cheatFlags[2] == 1)) {
                            firingMode = 1;

                            fireCooldown = 6;
                        }
                    }

                } else if (firingMode == 2) {
                    firingMode = 0;
                }

                // Fuel drops by one every frame of riding; unless cheatFlags[5] is on, warning sound 4
                // plays at 34 and 17 frames left.
                playerStats[6]--;

                if (cheatFlags[5] == 0) {
                    if (playerStats[6] == 34 || playerStats[6] == 17) {
                        queueSound(4);
                    }
                }

                // The gauge moves in steps of 34 frames: 306 gives 9 and 200 gives 5. With
                // cheatFlags[5] it is pinned at 8, and the fuel is refilled to 306 whenever it reaches
                // zero.
                fuelLevel = playerStats[6] / 34;
                if (cheatFlags[5] == 1) {
                    fuelLevel = 8;

                    if (playerStats[6] == 0) {
                        playerStats[6] = 306;
                    }
                }

                if (playerStats[7] >= 1) {
                    // Uses the low four bits of fuel as a repeating 16-frame phase; phases 0..3
                    // are reversed to 3..0 and drawn with frames 1 or 0, offset 4 to 7 pixels
                    // down.
                    int smokePhase = playerStats[6] & 0xF;
                    if (smokePhase >= 0 && smokePhase < 4) {
                        smokePhase = 3 - smokePhase;
                        enqueueSprite(spriteTable[131], spriteTable[130] + smokePhase / 2 * spriteTable[131], playerScreenX, playerScreenY + smokePhase + 4, 5);
                    }

                    // Only raw phases 14 and 15 pass here, since the block above changes only
                    // 0..3; 19 - smokePhase gives 5 and 4, drawn with frame 2 further down.
                    if (playerStats[7] >= 2 && smokePhase >= 14) {
                        smokePhase = 19 - smokePhase;
                        enqueueSprite(spriteTable[131], spriteTable[130] + smokePhase / 2 * spriteTable[131], playerScreenX, playerScreenY + smokePhase * 2 + 1, 5);
                    }
                }

                // The ride ends when fuel runs out or playerStats[7] reaches 3; playerStats[5] is
                // cleared and effect 0x120 spawns at the player.
                if (playerStats[6] == 0 || playerStats[7] >= 3) {
                    playerStats[5] = 0;
                    spawnEffect(0x120, (playerScreenX + mapOffsetX) << 2, (playerScreenY + mapOffsetY) << 2, 0, 0, -1);
                }

            } else {
                // Walking advances the leg frame legFrame through 0..7 every frame, and
                // animFrame through 0..3 every second frame, since frameDelay alternates between 1
                // and 0.
                if (moveDirX != 0 || moveDirY != 0) {
                    legFrame++;
                    if (legFrame >= 8) {
                        legFrame = 0;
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

                if (isSpecialTile(playerX, playerY)) {
                    enqueueSprite(spriteTable[31], spriteTable[30] + animFrame * spriteTable[31], playerScreenX, playerScreenY, 1 << 15 | 3);
                } else {
                    // Horizontal movement selects leg set 1 or 2 from facing and moveDirX, and
                    // vertical movement selects set 0. When standing, facingTurned picks a set from
                    // facing; otherwise the set from an earlier frame is kept.
                    if (moveDirX != 0) {
                        spriteSet = 1;
                        if (facing == 0 || facing == 4) {
                            if (moveDirX == -1) {
                                spriteSet = 2;
                            }
                        } else if (facing >= 5 && facing <= 7) {
                            spriteSet = 2;
                        }

                    } else if (moveDirY != 0) {
                        spriteSet = 0;
                    } else if (facingTurned == true) {
                        if (facing >= 1 && facing <= 3) {
                            spriteSet = 1;
                        } else if (facing >= 5 && facing <= 7) {
                            spriteSet = 2;
                        }
                    }

                    enqueueSprite(spriteTable[26], spriteTable[25] + spriteSet * spriteTable[27] + legFrame * spriteTable[26], playerScreenX, playerScreenY, 1 << 15 | 3);
                }

                // Cleared every frame, so facingTurned only affects the frame in which it was set.
                facingTurned = false;

                enqueueSprite(spriteTable[21], spriteTable[20] + facing * spriteTable[22], playerScreenX, playerScreenY, 1 << 15 | 3);

                int weaponGroup = 0;
                int selector = animFrame;

                // Main shot: re-armed with 4, it fires when the counter reaches 2, so a held
                // button fires every four frames.
                if (firingMode == 1) {

                    fireCooldown--;
                    if (fireCooldown == 2) {
                        if (cheatFlags[2] == 0 && playerStats[1] > 0) {
                            playerStats[1]--;
                            mainAmmoDirty = true;
                        }

                        int attackId = 0x00;
                        if (cheatFlags[3] == 1 || playerStats[2] == 1) {
                            attackId = 0x18;
                        }
                        // The shift applies after the additions, so the pixel position, the
                        // muzzleOffsets muzzle offset for this facing and the map offset are converted
                        // to quarter-pixels together.
                        spawnEffect(attackId, playerScreenX + muzzleOffsets[facing * 2] + mapOffsetX << 2,
                                playerScreenY + muzzleOffsets[facing * 2 + 1] + mapOffsetY << 2, facing, 0, -1);

                        queueSound(3);
                    } else if (fireCooldown == 0) {
                        firingMode = 0;

                        if (fireHeld == true && (playerStats[1] > 0 || cheatFlags[2] == 1)) {
                            firingMode = 1;
                            fireCooldown = 4;
                        }
                    }

                    // While a main shot is in progress, the weapon sprite uses the firing group of
                    // footWeaponSprites with frame 0.
                    if (firingMode != 0) {
                        weaponGroup = 4;
                        selector = 0;
                    }
                } else if (firingMode == 2) {
                    // Secondary shot: re-armed with 7, it fires at 4, once every seven frames,
                    // spending playerStats[3].
                    fireCooldown--;
                    if (fireCooldown == 4) {
                        if (cheatFlags[2] == 0 && playerStats[3] > 0) {
                            playerStats[3]--;
                            secondaryAmmoDirty = true;
                        }

                        int attackId = 0x78;
                        if (cheatFlags[4] == 1 || playerStats[4] == 1) {
                            attackId = 0x258;
                        }
                        spawnEffect(attackId, playerScreenX + muzzleOffsets[16 + facing * 2] + mapOffsetX << 2,
                                playerScreenY + muzzleOffsets[16 + facing * 2 + 1] + mapOffsetY << 2, facing, 0, -1);
                        queueSound(7);
                    } else if (fireCooldown == 0) {
                        firingMode = 0;

                        if (fireHeld == true && (playerStats[3] > 0 || cheatFlags[2] == 1)) {
                            firingMode = 2;
                            fireCooldown = 7;
                        }
                    }

                    if (firingMode != 0 && fireCooldown >= 4) {
                        weaponGroup = 8;
                        // With integer division, fireCooldown 6 gives frame 0, and 5 and 4 give
                        // frame 1.
                        selector = 1 - (fireCooldown - 4) / 2;
                    }
                }

                // weaponGroup picks the footWeaponSprites group and shieldTimer & 3 the record within it. The
                // frame offset adds facing times record[2] and selector times record[1] to
                // record[0].
                enqueueSprite(spriteTable[footWeaponSprites[weaponGroup + (shieldTimer & 0x3)] + 1], spriteTable[footWeaponSprites[weaponGroup + (shieldTimer & 0x3)] + 0] + facing * spriteTable[footWeaponSprites[weaponGroup + (shieldTimer & 0x3)] + 2] + selector * spriteTable[footWeaponSprites[weaponGroup + (shieldTimer & 0x3)] + 1], playerScreenX, playerScreenY, 1 << 15 | 3);

            }

        }

    }

    /**
     * Called when the intro reaches endY. It switches to phase 1, applies the direction stored in
     * heldDirX/heldDirY, and queues sound 2 only the first time after initLevel set introSoundPending.
     */
    private void beginPlay() {
        phase = 1;
        moveDirX = heldDirX;
        moveDirY = heldDirY;

        if (introSoundPending == true) {
            introSoundPending = false;

            queueSound(2);
        }
    }

    /**
     * Resets the player for a level intro. moveDirY 1 keeps it moving along +y until playerY reaches
     * endY, which is (minMapOffsetY + introDistance) << 2. shieldTimer 83 starts the period in which
     * beginExit is refused, and spawnCountdown 138 starts the first spawnEnemy countdown.
     */
    private void initLevel(int introDistance) {
        phase = 0;

        moveDirX = 0;
        heldDirX = 0;
        moveDirY = 1;
        heldDirY = 0;
        endY = (minMapOffsetY + introDistance) << 2;
        shieldTimer = 83;
        facing = 0;
        hullFacing = 0;
        firingMode = 0;
        spawnCountdown = 138;

        introSoundPending = true;
    }

    /**
     * Acts only in phase 1, after shieldTimer has reached zero and with cheatFlags[0] off. It stops
     * movement, enters phase 2 and spawns effect 0x270 at the player, so further calls in phase 2
     * do nothing.
     */
    private void beginExit() {
        if (phase == 1 && cheatFlags[0] == 0 && shieldTimer == 0) {
            moveDirX = 0;
            moveDirY = 0;
            phase = 2;

            spawnEffect(0x270, playerScreenX + mapOffsetX << 2, playerScreenY + mapOffsetY << 2, 0, 0, -1);
        }
    }

    /**
     * Counts spawnCountdown down each call; at zero it plays sound 8, restarts the count at 41 and
     * spawns effect 648 near the player.
     */
    private void spawnEnemy() {
        spawnCountdown--;
        if (spawnCountdown == 0) {
            queueSound(8);
            spawnCountdown = 41;

            // Each difference of two & 3 values lies in -3..3, so the x jitter is up to 48 pixels
            // either side of playerScreenX, clamped to 16..154.
            int px = playerScreenX + ((random.nextInt() & 3) - (random.nextInt() & 3)) * 16;
            if (px < 16) {
                px = 16;
            } else if (px > 154) {
                px = 154;
            }

            // py is taken from the view's bottom row 176, mirrored about playerScreenY, jittered the
            // same way and clamped to 16..160.
            int py = 176 - playerScreenY + ((random.nextInt() & 3) - (random.nextInt() & 3)) * 16;
            if (py < 16) {
                py = 16;
            } else if (py > 160) {
                py = 160;
            }

            // The fifth spawnEffect argument is py in quarter-pixels over effectTypes[658], minus 4,
            // never below 1. For example, with a divisor of 20 and py 100 it is 400 / 20 - 4 = 16.
            int delta = (py << 2) / effectTypes[658] - 4;
            if (delta < 1) {
                delta = 1;
            }

            // Spawned at view row 176 with direction 4, which dirVectors gives as x 0, y -100.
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
                int rightFree = findFreeCellX(pgx, 224, 1, pgy);
                int leftFree = findFreeCellX(pgx, -1, -1, pgy);

                pgx = snapToCell(pgx, rightFree, leftFree);
                return (pgx << 2);
            }
        } else if (isBlockedVertically(x, y) == true) {
            int pgx = (x >> 2) & 0x3FFF;
            int pgy = (y >> 2) & 0x3FFF;
            int rightFree = findLandCellX(pgx, 224, 1, pgy);
            int leftFree = findLandCellX(pgx, -1, -1, pgy);
            pgx = snapToCell(pgx, rightFree, leftFree);
            return (pgx << 2);
        }
        return x;
    }

    /**
     * Fills the first free slot at or after nextObjectSlot and returns its base (slot * 15), or -1 when
     * all twenty are used. offset starts a 16-short type record in objectTypes, and px and py are
     * quarter-pixel values. Slot layout: [0] state, [1] type offset, [2]/[3] column and row,
     * [4]/[5] left and right, [6]/[7] top and bottom, [8] trigger flag, [9] sprite or effect
     * index, [10] frame, [11] timer, [12]/[13] anchor, [14] packed aim.
     */
    private int spawnObject(int offset, int px, int py) {
        for (int i = 0; i < 20; i++) {
            int ptr = nextObjectSlot * 15;

            if (activeObjects[ptr + 0] == 0) {
                activeObjects[ptr + 0] = 1;

                activeObjects[ptr + 1] = (short) offset;
                if (objectTypes[offset + 11] != -1) {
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
                activeObjects[ptr + 5] = (short) (activeObjects[ptr + 4] + ((objectTypes[offset + 0] * 16) << 2));

                activeObjects[ptr + 3] = (short) (((py >> 2) & 0x3FFF) / 16);
                activeObjects[ptr + 6] = (short) py;
                activeObjects[ptr + 7] = (short) (activeObjects[ptr + 6] + ((objectTypes[offset + 1] * 16) << 2));

                activeObjects[ptr + 8] = objectTypes[offset + 2];

                // Mode 1 objects index spriteTable records 5 shorts apart; mode 2 objects use
                // effect ids 24 apart.
                if ((objectTypes[offset + 3] & 0x7FFF) == 1) {
                    activeObjects[ptr + 9] = (short) (objectTypes[offset + 6] * 5);
                } else if ((objectTypes[offset + 3] & 0x7FFF) == 2) {
                    activeObjects[ptr + 9] = (short) (objectTypes[offset + 6] * 24);
                }

                // The anchor is the top-left corner plus the record[8]/record[9] pixel offsets;
                // shots, effects and sprites are placed from it.
                activeObjects[ptr + 12] = (short) (activeObjects[ptr + 4] + (objectTypes[offset + 8] << 2));
                activeObjects[ptr + 13] = (short) (activeObjects[ptr + 6] + (objectTypes[offset + 9] << 2));

                activeObjects[ptr + 11] = 0;
                activeObjects[ptr + 10] = 0;
                // Type 0x70, the turret run by updateTurret, starts on frame 1, which has no
                // turretShiftX shift.
                if (activeObjects[ptr + 1] == 0x70) {
                    activeObjects[ptr + 10] = 1;
                }

                // The cursor moves past the filled slot, so the next spawn starts after it.
                nextObjectSlot++;
                if (nextObjectSlot == 20) {
                    nextObjectSlot = 0;
                }

                return ptr;
            }

            nextObjectSlot++;
            if (nextObjectSlot == 20) {
                nextObjectSlot = 0;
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
        for (int i = 0; i < 20; i++) {
            int ptr = i * 15;

            if (activeObjects[ptr + 0] == 1) {

                // A non-zero record[4] is the zone kind passed to isTargetInZone with record[5];
                // type 0x80 plays sound 4 only on the frame its flag turns on.
                if (objectTypes[activeObjects[ptr + 1] + 4] != 0) {
                    if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13],
                            objectTypes[activeObjects[ptr + 1] + 4], objectTypes[activeObjects[ptr + 1] + 5]) == true) {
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
                    updateTurret(ptr);
                } else if (activeObjects[ptr + 1] == 0) {
                    updateTwinGun(ptr);
                } else if (activeObjects[ptr + 8] != 1 && (objectTypes[activeObjects[ptr + 1] + 3] & ~0x7FFF) == 0) {
                    if (activeObjects[ptr + 11] > 0) {
                        activeObjects[ptr + 11]--;
                    }
                } else {
                    if ((objectTypes[activeObjects[ptr + 1] + 3] & 0x7FFF) == 1) {

                        if (activeObjects[ptr + 11] == 0 && objectTypes[activeObjects[ptr + 1] + 7] > 0) {
                            activeObjects[ptr + 10]--;

                            // With a frame count of 1, the frame goes from 0 to -1 and then back
                            // to 0, so the object is drawn every other period. Otherwise it counts
                            // down from count - 1 and wraps. For example, count 3 gives 0, then
                            // -1, which at once becomes 2, then 1 and 0.
                            if (objectTypes[activeObjects[ptr + 1] + 10] == 1) {
                                if (activeObjects[ptr + 10] < -1) {
                                    activeObjects[ptr + 10] = 0;
                                }
                            } else {
                                if (activeObjects[ptr + 10] < 0) {
                                    activeObjects[ptr + 10] = (short) (objectTypes[activeObjects[ptr + 1] + 10] - 1);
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

                    } else if ((objectTypes[activeObjects[ptr + 1] + 3] & 0x7FFF) == 2) {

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
                        activeObjects[ptr + 11] = (short) (objectTypes[activeObjects[ptr + 1] + 7] - 1);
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
     * row. cellCol and cellRow hold the object's column and row; widthCells and heightCells hold
     * its extent in 16-pixel cells.
     */
    private void spawnChildren(int ptr) {
        int entryCount;
        int entryPtr;

        short cellCol = activeObjects[ptr + 2];
        short cellRow = activeObjects[ptr + 3];
        int widthCells = (activeObjects[ptr + 5] - activeObjects[ptr + 4] >> 2) & 0x3FFF;
        widthCells /= 16;
        int heightCells = (activeObjects[ptr + 7] - activeObjects[ptr + 6] >> 2) & 0x3FFF;
        heightCells /= 16;

        // When record[11] is not -1, the covered cells get that tile value and are redrawn after
        // scatterBlasts.
        if (objectTypes[activeObjects[ptr + 1] + 11] != -1) {
            scatterBlasts(ptr);

            setTileRegion(cellCol, cellRow, widthCells, heightCells, objectTypes[activeObjects[ptr + 1] + 11]);

            drawTileRows(cellCol, cellRow, widthCells, heightCells);

        } else {
            // A single-cell object without a replacement tile gets one 0x120 effect at its centre,
            // 32 units (8 pixels) in from its corner.
            if (widthCells == 1 && heightCells == 1) {
                spawnEffect(0x120, activeObjects[ptr + 4] + 32, activeObjects[ptr + 6] + 32, 0, 0, -1);
            } else {
                scatterBlasts(ptr);
            }
        }

        // objects uncovered by this one, listed per map row
        if (objectTypes[activeObjects[ptr + 1] + 14] > 0) {
            entryCount = objectTypes[activeObjects[ptr + 1] + 14];
            entryPtr = objectTypes[activeObjects[ptr + 1] + 15];
            // record[14] entries of 3 shorts start at objectTypes[record[15]]: an absolute map row
            // (cellRow + baseRow), an object count and the start of the object list. Only the first
            // matching entry is used.
            int targetRow = cellRow + baseRow;

            for (int i = 0; i < entryCount; i++) {
                if (objectTypes[entryPtr] == targetRow) {
                    short count = objectTypes[++entryPtr];
                    int listPtr = objectTypes[++entryPtr];

                    for (int j = 0; j < count; j++) {
                        // Each listed object takes 3 shorts: a type number (times 16 gives its
                        // record offset), then column and row offsets from the destroyed object's
                        // cell. For example, 2, 1, 0 at cell (5, 7) spawns record 32 at column 6,
                        // row 7, which is pixel (96, 112).
                        spawnObject(objectTypes[listPtr++] * 16, (cellCol + objectTypes[listPtr++]) * 16 << 2, (cellRow + objectTypes[listPtr++]) * 16 << 2);
                    }
                    break;
                }
                entryPtr += 3;
            }
        }
    }

    /**
     * Drives type 0x70. While triggered, it picks one of three frames from zone tests and fires
     * effect 0x240 whenever its timer is at zero during phases 0 and 1. It is drawn every frame,
     * whether triggered or not.
     */
    private void updateTurret(int ptr) {
        if (activeObjects[ptr + 8] == 1) {
            // Zone kind 5 with 80 selects the centre frame. Otherwise isInCone clears the trigger,
            // and failing that, zone kinds 6 and 7 set it again with frame 0 or 2; if neither
            // matches, it stays off until refreshed.
            if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], MODE_HORIZ, 80) == true) {
                activeObjects[ptr + 10] = 1;
            } else {

                if (isInCone(activeObjects[ptr + 12], activeObjects[ptr + 13], 2, objectTypes[activeObjects[ptr + 1] + 5]) == true) {
                    activeObjects[ptr + 8] = 0;
                } else {
                    activeObjects[ptr + 8] = 0;

                    if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], MODE_RIGHT,
                            objectTypes[activeObjects[ptr + 1] + 5]) == true) {
                        activeObjects[ptr + 8] = 1;
                        activeObjects[ptr + 10] = 0;
                    } else if (isTargetInZone(activeObjects[ptr + 12], activeObjects[ptr + 13], MODE_LEFT,
                            objectTypes[activeObjects[ptr + 1] + 5]) == true) {
                        activeObjects[ptr + 8] = 1;
                        activeObjects[ptr + 10] = 2;
                    }
                }
            }

            if (activeObjects[ptr + 8] == 1 && activeObjects[ptr + 11] == 0 && (phase == 0 || phase == 1)) {
                // Frames 0, 1 and 2 fire in directions 3, 4 and 5, from muzzle offsets (17, -8),
                // (0, -11) and (-17, -8).
                spawnEffect(0x240, activeObjects[ptr + 12] + (turretOffsets[activeObjects[ptr + 10] * 2 + 0] << 2),
                        activeObjects[ptr + 13] + (turretOffsets[activeObjects[ptr + 10] * 2 + 1] << 2),
                        activeObjects[ptr + 10] + 3, 0, -1);
            }

            // The timer runs only while triggered.
            activeObjects[ptr + 11]--;
            if (activeObjects[ptr + 11] < 0) {
                activeObjects[ptr + 11] = (short) (objectTypes[activeObjects[ptr + 1] + 7] - 1);
            }
        }

        enqueueSprite(spriteTable[activeObjects[ptr + 9] + 1],
                spriteTable[activeObjects[ptr + 9] + 0]
                        + activeObjects[ptr + 10] * spriteTable[activeObjects[ptr + 9] + 1],
                ((activeObjects[ptr + 12] >> 2) & 0x3FFF) - mapOffsetX + turretShiftX[activeObjects[ptr + 10]],
                ((activeObjects[ptr + 13] >> 2) & 0x3FFF) - mapOffsetY,
                0);
    }

    /**
     * Drives type 0. While triggered, every second frame in the first sixth of each timer period,
     * it fires a pair of effects: one from the anchor and one from 128 units (32 pixels) to its
     * right. The aim for both is computed when the period ends, so each burst uses the player
     * position seen at the end of the previous period.
     */
    private void updateTwinGun(int ptr) {
        if (activeObjects[ptr + 8] == 1) {
            // For example, with record[7] = 60 the limit is 50, so timer values 58, 56, 54 and 52
            // each fire one pair.
            if (activeObjects[ptr + 11] > (objectTypes[activeObjects[ptr + 1] + 7] * 5 / 6)) {
                if ((activeObjects[ptr + 11] & 1) == 0) {

                    // Direction and range come from the nibbles of [14]: bits 12..15 and 8..11 for
                    // the left muzzle, bits 4..7 and 0..3 for the right.
                    spawnEffect(activeObjects[ptr + 9], activeObjects[ptr + 12], activeObjects[ptr + 13],
                            (activeObjects[ptr + 14] >> 12) & 0xF, (activeObjects[ptr + 14] >> 8) & 0xF, -1);

                    spawnEffect(activeObjects[ptr + 9], activeObjects[ptr + 12] + 128, activeObjects[ptr + 13],
                            (activeObjects[ptr + 14] >> 4) & 0xF, activeObjects[ptr + 14] & 0xF, -1);
                }
            }

            activeObjects[ptr + 11]--;

            if (activeObjects[ptr + 11] < 0) {
                activeObjects[ptr + 11] = (short) (objectTypes[activeObjects[ptr + 1] + 7] - 1);

                int dir0 = direction16(activeObjects[ptr + 12], activeObjects[ptr + 13], playerX, playerY);
                int dir1 = direction16(activeObjects[ptr + 12] + 128, activeObjects[ptr + 13], playerX, playerY);

                // y is compared as unsigned 16-bit, matching hitObjects.
                int yd = Math.abs(playerY - (activeObjects[ptr + 13] & 0xFFFF));

                // Range 15 is kept when the player is at least as far away horizontally as
                // vertically. Otherwise it is the vertical distance over effectTypes[effect + 10],
                // minus 1, and only its low four bits are stored.
                int range0 = 15;
                int range1 = 15;

                if (Math.abs(playerX - activeObjects[ptr + 12]) < yd) {
                    range0 = yd / effectTypes[activeObjects[ptr + 9] + 10] - 1;
                }

                if (Math.abs(playerX - (activeObjects[ptr + 12] + 128)) < yd) {
                    range1 = yd / effectTypes[activeObjects[ptr + 9] + 10] - 1;
                }

                // packs direction and range of both shots into one short
                activeObjects[ptr + 14] = (short) (((dir0 & 0xF) << 12) | ((range0 & 0xF) << 8) | ((dir1 & 0xF) << 4) | ((range1 & 0xF) << 0));
            }
        }
    }

    /**
     * Tests a box of half-size size around (px, py) against each active object whose record[13]
     * has the bit hitMask, with inclusive edges. hitMask 2 gives the slot the countdown -2 and adds
     * record[12] to playerStats[8]. hitMask 1 passes the object
     * to touchObject.
     */
    private void hitObjects(int px, int py, int size, int hitMask) {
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
                if ((objectTypes[activeObjects[ptr + 1] + 13] & hitMask) != 0) {
                    if (right >= activeObjects[ptr + 4] && bottom >= (activeObjects[ptr + 6] & 0xFFFF)
                            && left <= activeObjects[ptr + 5] && top <= (activeObjects[ptr + 7] & 0xFFFF)) {
                        if (hitMask == 2) {
                            activeObjects[ptr + 0] = -2;

                            playerStats[8] += objectTypes[activeObjects[ptr + 1] + 12];
                            scoreChanged = true;
                        } else if (hitMask == 1) {
                            touchObject(ptr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the effect of touching the object record at objIndex; at most one sound is queued at
     * the end, except type 256, which queues two.
     */
    private void touchObject(int objIndex) {
        int soundToPlay = -1;
        // Type 224 does nothing while playerStats[5] is nonzero; it only acts while that flag is
        // 0.
        if (activeObjects[objIndex + 1] == 224) {
            if (playerStats[5] != 0) {
                return;
            }

            vehicleInReach = true;

            if (boardingVehicle) {
                // Field 13 is masked with 0xffff so it is read unsigned, for y values above 32767;
                // a catch needs both axes within playerStep, e.g. dx 11 and dy 11 pass, dx 12 fails.
                if (Math.abs(playerX - activeObjects[objIndex + 12]) < (playerStep) && Math.abs(playerY - (activeObjects[objIndex + 13] & 0xffff)) < (playerStep)) {
                    // On a catch, moveDirX and moveDirY get back the values held in heldDirX and heldDirY.
                    moveDirX = heldDirX;
                    moveDirY = heldDirY;

                    vehicleInReach = false;
                    boardingVehicle = false;

                    playerStats[5] = 1;
                    firingMode = 0;
                    // Field 14 packs two values: bits 0 to 9 go to playerStats[6] and bits 11 to
                    // 15 go to playerStats[7], e.g. 3090 gives 18 and 1; bit 10 is not read.
                    playerStats[6] = (short) (activeObjects[objIndex + 14] & ((1 << 10) - 1));
                    if (cheatFlags[0] == 0) {
                        playerStats[7] = (short) ((activeObjects[objIndex + 14] >> 11) & ((1 << 5) - 1));
                    }

                    hullFacing = 0;

                    activeObjects[objIndex + 0] = 0;

                    soundToPlay = 5;
                } else {
                    // Out of range, the object steers per axis: moveDirX is 1 when playerX is smaller
                    // than the object x, -1 when larger, and 0 once within playerStep; moveDirY
                    // follows the same rule for y.
                    if (Math.abs(playerX - activeObjects[objIndex + 12]) >= (playerStep)) {
                        if (playerX < activeObjects[objIndex + 12]) {
                            moveDirX = 1;
                        } else if (playerX > activeObjects[objIndex + 12]) {
                            moveDirX = -1;
                        }
                    } else {
                        moveDirX = 0;
                    }

                    if (Math.abs(playerY - (activeObjects[objIndex + 13] & 0xffff)) >= (playerStep)) {
                        if (playerY < (activeObjects[objIndex + 13] & 0xffff)) {
                            moveDirY = 1;
                        } else if (playerY > (activeObjects[objIndex + 13] & 0xffff)) {
                            moveDirY = -1;
                        }
                    } else {
                        moveDirY = 0;
                    }
                }
            }
        } else {
            // Every type except 224 adds its value from objectTypes[12 + type] to playerStats[8]
            // before the switch, including types that go to the default branch.
            playerStats[8] += objectTypes[12 + activeObjects[objIndex + 1]];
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
                    secondaryAmmoDirty = true;
                    break;
                case 160:
                    activeObjects[objIndex + 0] = 0;
                    playerStats[1] = 99;
                    soundToPlay = 6;
                    mainAmmoDirty = true;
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
                    mainAmmoDirty = true;
                    secondaryAmmoDirty = true;
                    break;
                case 256:
                    // A second pickup of this type, seen as playerStats[9] already being 1, also
                    // sets playerStats[13].
                    if (playerStats[9] == 1) {
                        playerStats[13] = 1;
                    }

                    playerStats[9] = 1;
                    activeObjects[objIndex + 0] = 0;
                    shieldTimer = 83;

                    // Sound 6 is queued here at once, and sound 2 is queued after the switch, so
                    // both play in that order.
                    queueSound(6);

                    soundToPlay = 2;
                    lettersDirty = true;
                    break;
                case 272:
                    playerStats[10] = 1;
                    activeObjects[objIndex + 0] = 0;
                    removeLinked();
                    soundToPlay = 6;
                    lettersDirty = true;
                    break;
                case 288:
                    playerStats[11] = 1;
                    activeObjects[objIndex + 0] = 0;
                    playerStats[2] = 1;
                    soundToPlay = 6;
                    lettersDirty = true;
                    break;
                case 304:
                    playerStats[12] = 1;
                    activeObjects[objIndex + 0] = 0;
                    playerStats[4] = 1;
                    soundToPlay = 6;
                    lettersDirty = true;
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
        // timing -1 (one tick of delay) or 0 (none), alternating across a row and shifting each
        // row for a checkerboard.
        int xS = (random.nextInt() & 1) - 1;
        for (int y = (activeObjects[objIndex + 6] >> 2 & 0x3fff) + 4; y < yE; y += 16) {
            randX = random.nextInt();
            randY = random.nextInt();
            int xSign = xS;
            for (int x = (activeObjects[objIndex + 4] >> 2 & 0x3fff) + 4; x < xE; x += 16) {
                // (x + jitter) << 2 turns the pixel point back into stored units, with up to 7
                // pixels of jitter taken from the low bits of randX and randY.
                spawnEffect(144, x + (randX & 7) << 2, y + (randY & 7) << 2, 0, (xSign & 1) - 1, -1);
                randX >>= 3;
                randY >>= 3;
                xSign ^= 0xffffffff;
            }
            xS ^= 0xffffffff;
        }

        // Centre is left + (right - left) / 2 in stored units; timing -3 delays this effect 3
        // ticks.
        spawnEffect(288, activeObjects[objIndex + 4] + (activeObjects[objIndex + 5] - activeObjects[objIndex + 4]) / 2,
                activeObjects[objIndex + 6] + (activeObjects[objIndex + 7] - activeObjects[objIndex + 6]) / 2, 0, -3, -1);
    }

    /**
     * Writes terrainId into the top 7 bits of each cell in a width by height block and keeps the
     * low 9 bits; e.g. start (2,3) begins at offset 44, and terrainId 5 becomes 2560.
     */
    private void setTileRegion(int startX, int startY, int width, int height, int terrainId) {
        int offset = startX + startY * MAP_COLUMNS;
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
     * Scans mapRows map rows and gives each cell with id 104 to 124 a row number in that id's slot
     * list in objectTypes.
     */
    private void assignSlots(int startRow) {
        int index = 0;
        for (int r = 0; r < mapRows; r++) {
            for (int e = 0; e < 14; e++) {
                short cell = mapCells[index++];
                if ((cell & 0xfe00) == 0) {
                    continue;
                }
                int tileCode = (cell & 0xfe00) >> 9;
                if (tileCode >= TILE_FIRST_TRIGGER && tileCode <= TILE_LAST_TRIGGER) {
                    // Each id has a 16-short record counted down from 124, e.g. id 120 uses offset
                    // 64, so its count is objectTypes[78] and its first slot index is objectTypes[79].
                    int listIndex = (TILE_LAST_TRIGGER - tileCode) * 16;
                    short slotCount = objectTypes[14 + listIndex];
                    if (slotCount > 0) {
                        int slotBase = objectTypes[15 + listIndex];
                        // write the row number into the first free slot
                        for (int s = 0; s < slotCount; s++) {
                            if (objectTypes[slotBase] == -1) {
                                // Stores the row one-based and shifted by baseRow; slots are 3
                                // shorts apart, and when all are taken the cell is skipped without
                                // error.
                                objectTypes[slotBase] = (short) (r + 1 + baseRow);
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

    // fills a free effect slot; returns the slot's start, or -1 when no slot is free
    private int spawnEffect(int animId, int x, int y, int effectDir, int timing, int ownerBase) {
        // At most 80 tries, so each slot is checked once; when every slot is busy the cursor ends
        // where it started and -1 is returned.
        int maxEffects = 80;

        for (int tries = 0; tries < maxEffects; tries++) {
            // the slot is free when effectPool[index + 0] == -1
            if (effectPool[effectIndex * 13 + 0] == -1) {
                // start delay
                effectPool[effectIndex * 13 + 11] = 0;

                // A negative timing is a start delay, e.g. -3 makes updateEffects skip the
                // effect for 3 ticks.
                if (timing < 0) {
                    effectPool[effectIndex * 13 + 11] = (short) (-timing);
                }

                effectPool[effectIndex * 13 + 7] = (short) x;
                effectPool[effectIndex * 13 + 8] = (short) y;

                // object type
                effectPool[effectIndex * 13 + 1] = (short) animId;

                // play a sound
                if (animId == 624) {
                    queueSound(0);
                } else if (animId == 144 || animId == 288) {
                    queueSound(1);
                } else if (animId == 384 || animId == 504) {
                    queueSound(8);
                }

                effectPool[effectIndex * 13 + 12] = (short) ownerBase;

                // Life in ticks comes from effectTypes[animId]; setting it last also marks the slot
                // as taken.
                effectPool[effectIndex * 13 + 0] = effectTypes[animId + 0];

                effectPool[effectIndex * 13 + 5] = -1;
                // A positive timing up to the life shortens the life; a larger one instead fixes
                // the drawn frame, e.g. life 10 and timing 13 give frame 2.
                if (timing > 0) {
                    if (timing <= effectTypes[animId + 0]) {
                        effectPool[effectIndex * 13 + 0] = (short) timing;
                    } else {
                        effectPool[effectIndex * 13 + 5] = (short) (timing - (effectTypes[animId + 0] + 1));
                    }
                }

                // Each spriteTable record is 5 shorts, so this is the record start used by
                // updateEffects.
                effectPool[effectIndex * 13 + 2] = (short) (effectTypes[animId + 4] * 5);

                effectPool[effectIndex * 13 + 6] = effectTypes[animId + 6];

                int spriteRow = 0;
                int moveMode = effectTypes[animId + 7];

                // Mode 16 takes velocity from the arcOffsets table, scaled by effectTypes[animId+12]
                // for x and effectTypes[animId+9] for y, e.g. frame 2 with scale 40 gives 70*40/100 =
                // 28.
                if (moveMode == 16) {
                    effectPool[effectIndex * 13 + 4] = 0;
                    effectPool[effectIndex * 13 + 9] = (short) (arcOffsets[effectDir] * effectTypes[animId + 12] / 100);
                    effectPool[effectIndex * 13 + 10] = (short) (arcOffsets[16 + effectDir] * effectTypes[animId + 9] / 100);
                } else {
                    // Mode 8 uses one sprite row per direction and mode 4 one row per two
                    // directions; the velocity is the x,y pair at effectTypes[animId + 8 + frame*2].
                    if (moveMode == 8) {
                        spriteRow = effectDir;
                    } else if (moveMode == 4) {
                        spriteRow = effectDir / 2;
                    }

                    effectPool[effectIndex * 13 + 4] = (short) spriteRow;

                    int velIndex = 8 + animId + effectDir * 2;

                    effectPool[effectIndex * 13 + 9] = effectTypes[velIndex++];
                    effectPool[effectIndex * 13 + 10] = effectTypes[velIndex];
                }

                effectPool[effectIndex * 13 + 3] = (short) effectDir;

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
        for (int i = 0; i < 80; i++) {
            int index = i * 13;

            if (effectPool[index + 0] == -1) {
                continue;
            }

            // While the start delay runs, the effect is neither drawn nor moved.
            if (effectPool[index + 11] != 0) {
                effectPool[index + 11]--;
                continue;
            }

            int id = effectPool[index + 1];

            if (id == 504) {
                updateEnemy(index, effectPool[index + 7], effectPool[index + 8]);
                continue;
            }

            if (id == 48 || id == 72) {
                // Types 48 and 72 test for hits on every live tick, using effectTypes[type+2] as the
                // range argument.
                hitObjects(effectPool[index + 7], effectPool[index + 8], effectTypes[effectPool[index + 1] + 2], 2);
            }

            // Counting down from 0 gives -1, the empty marker, so the slot frees itself and
            // finishEffect runs on that same tick as its final step.
            if (--effectPool[index + 0] >= 0) {
                // The animation pointer is post-incremented, so each tick reads the next frame
                // from effectTypes; a fixed frame in field 5 overrides it.
                short frame = effectTypes[effectPool[index + 6]++];
                if (effectPool[index + 5] >= 0) {
                    frame = effectPool[index + 5];
                }

                int flipState = effectTypes[effectPool[index + 1] + 5] & 0xffff;
                short ref = effectPool[index + 12];

                if (ref == -1) {
                    // Sprite offset is base + row * rowStride + frame * frameStride, from
                    // spriteTable fields 0, 2 and 1; the position is the pixel value minus the map
                    // offset.
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + effectPool[index + 4] * spriteTable[effectPool[index + 2] + 2] + frame * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                } else if (actors[ref + 8] == 0) {
                    // A nonzero result draws an extra sprite from spriteTable entries 30 and 31,
                    // using frame 4 when the velocity is zero, and then the main sprite with its
                    // first argument reduced by that result.
                    int sinkPixels = waterSinkDepth(index);
                    if (sinkPixels == 0) {
                        enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + effectPool[index + 4] * spriteTable[effectPool[index + 2] + 2] + frame * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                    } else {
                        int spriteFrame = frame & 3;

                        if (effectPool[index + 9] == 0 && effectPool[index + 10] == 0) {
                            spriteFrame = 4;
                        }

                        enqueueSprite(spriteTable[31], spriteTable[30] + spriteFrame * spriteTable[31], (effectPool[index + 7] >> 2 & 0x3fff) - mapOffsetX - 1, (effectPool[index + 8] >> 2 & 0x3fff) - mapOffsetY + 3, 32771);
                        enqueueSprite(spriteTable[effectPool[index + 2] + 1] - sinkPixels, spriteTable[effectPool[index + 2] + 0] + effectPool[index + 4] * spriteTable[effectPool[index + 2] + 2] + frame * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                    }
                } else if (actors[ref + 9] == 5) {
                    // Adds the low bit of the pixel y to the sprite row, then draws four
                    // sub-frames, frame*4 to frame*4+3, at 16-pixel offsets around the position.
                    int quadRow = effectPool[(index + 4)] + (effectPool[(index + 8)] >> 2 & 0x3fff & 1);
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + quadRow * spriteTable[effectPool[index + 2] + 2] + frame * 4 * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - 16 - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) + 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + quadRow * spriteTable[effectPool[index + 2] + 2] + (frame * 4 + 1) * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) + 16 - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) + 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + quadRow * spriteTable[effectPool[index + 2] + 2] + (frame * 4 + 2) * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - 16 - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - 16 - mapOffsetY, flipState);
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + quadRow * spriteTable[effectPool[index + 2] + 2] + (frame * 4 + 3) * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) + 16 - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - 16 - mapOffsetY, flipState);
                } else {
                    enqueueSprite(spriteTable[effectPool[index + 2] + 1], spriteTable[effectPool[index + 2] + 0] + effectPool[index + 4] * spriteTable[effectPool[index + 2] + 2] + frame * spriteTable[effectPool[index + 2] + 1], (effectPool[index + 7] >> 2 & 0x3fff) - mapOffsetX, (effectPool[index + 8] >> 2 & 0x3fff) - mapOffsetY, flipState);
                }

                // Position moves after drawing, so the drawn point is always one velocity step
                // behind the stored position.
                effectPool[index + 7] += effectPool[index + 9];
                effectPool[index + 8] += effectPool[index + 10];

                // Life only falls, so this matches on one tick of the life at most and spawns the
                // follow-on effects once.
                if (effectPool[index + 0] == effectTypes[effectPool[index + 1] + 1]) {
                    spawnChildEffects(id, index);
                }
            } else {
                finishEffect(id, index);
            }
        }
    }

    /**
     * Spawns the follow-on effects for the type in id from the parent's position and direction;
     * types not listed spawn nothing.
     */
    private void spawnChildEffects(int id, int index) {
        if (id == 840 || id == 960 || id == 1056 || id == 1296) {
            int childId = 552;

            if (id == 1296) {
                childId = 672;
            }

            // Direction becomes parent*2 plus a random -1, 0 or +1, masked to 0 to 15; e.g. parent
            // 0 with -1 gives 15.
            spawnEffect(childId, effectPool[index + 7] + muzzleOffsets[32 + effectPool[index + 3] * 2], effectPool[index + 8] + muzzleOffsets[32 + effectPool[index + 3] * 2 + 1], (short) (effectPool[index + 3] * 2 + ((random.nextInt() & 1) - (random.nextInt() & 1)) & ((1 << 4) - 1)), 0, -1);
            return;
        }

        if (id == 816 || id == 1320) {
            int childId = 120;

            if (id == 1320) {
                childId = 600;
            }

            spawnEffect(childId, effectPool[index + 7] + muzzleOffsets[48 + effectPool[index + 3] * 2], effectPool[index + 8] + muzzleOffsets[48 + effectPool[index + 3] * 2 + 1], effectPool[index + 3], 0, -1);
            return;
        }

        if (id == 1176) {
            int zoneMode = MODE_VERT;
            if (effectPool[index + 3] == 2) {
                zoneMode = MODE_HORIZ;
            }

            // Spawns only when isTargetInZone accepts the offset point; direction 2 passes 5
            // instead of 2, and the child gets direction parent+2.
            if (isTargetInZone(effectPool[index + 7] + childOffsets[effectPool[index + 3] * 2],
                    effectPool[index + 8] + childOffsets[effectPool[index + 3] * 2 + 1], zoneMode, 80)) {
                spawnEffect(192, effectPool[index + 7] + childOffsets[effectPool[index + 3] * 2], effectPool[index + 8] + childOffsets[effectPool[index + 3] * 2 + 1], effectPool[index + 3] + 2, 0, -1);
            }
            return;
        }

        if (id == 1200) {
            int zoneMode = MODE_VERT;
            if (effectPool[index + 3] == 2) {
                zoneMode = MODE_HORIZ;
            }

            if (isTargetInZone(effectPool[index + 7] + childOffsets[effectPool[index + 3] * 2],
                    effectPool[index + 8] + childOffsets[effectPool[index + 3] * 2 + 1], zoneMode, 80)) {
                spawnEffect(216, effectPool[index + 7] + childOffsets[effectPool[index + 3] * 2], effectPool[index + 8] + childOffsets[effectPool[index + 3] * 2 + 1], effectPool[index + 3] + 2, 0, -1);
            }
            return;
        }

        if (id == 288) {
            short targetX = effectPool[index + 7];
            short targetY = effectPool[index + 8];
            // Spawns a ring of 8 effects 48 units out, e.g. i=0 gives offset (0,48) and i=2 gives
            // (48,0).
            for (int i = 0; i < 8; i++) {
                spawnEffect(408, targetX + dirVectors[i] * 48 / 100, targetY + dirVectors[i + 8] * 48 / 100, i, 0, -1);
            }
            return;
        }

        if (id == 1368 || id == 1416) {
            // Uses field 5, the fixed frame, as the direction and places the child 80/100 of a
            // direction step away.
            spawnEffect(240, effectPool[index + 7] + dirVectors[effectPool[index + 5]] * 80 / 100, effectPool[index + 8] + dirVectors[effectPool[index + 5] + 8] * 80 / 100, effectPool[index + 5], 0, -1);
            return;
        }

        if (id == 1464) {
            spawnEffect(264, effectPool[index + 7] + dirVectors[effectPool[index + 5]] * 96 / 100, effectPool[index + 8] + dirVectors[effectPool[index + 5] + 8] * 96 / 100, effectPool[index + 5], 0, -1);
            return;
        }

        if (id == 384) {
            // childX holds the x of the child: x below 448 gives x 896, distance 896-x and direction
            // 5, e.g. 400 gives 496; otherwise x 0, distance x and direction 3.
            int childX = 0;
            int childDist = effectPool[index + 7];
            int dirF = 3;
            if (childDist < 448) {
                childX = 896;
                childDist = childX - childDist;
                dirF = 5;
            }
            // The distance divided by effectTypes[658], plus 1, is passed as a positive timing,
            // which either shortens the child's life or fixes its frame.
            spawnEffect(648, childX, effectPool[index + 8] + childDist, dirF, childDist / effectTypes[658] + 1, -1);
            return;
        }

        if (id == 312) {
            // Spawns three effects at one point with directions 3, 4 and 5.
            spawnEffect(168, effectPool[index + 7] + 8, effectPool[index + 8] - 11 * 4, 3, 0, -1);
            spawnEffect(168, effectPool[index + 7] + 8, effectPool[index + 8] - 11 * 4, 4, 0, -1);
            spawnEffect(168, effectPool[index + 7] + 8, effectPool[index + 8] - 11 * 4, 5, 0, -1);
            return;
        }

        if (id == 336) {
            spawnEffect(168, effectPool[index + 7] - 16 * 4, effectPool[index + 8], 6, 0, -1);
            return;
        }

        if (id == 360) {
            spawnEffect(168, effectPool[index + 7] + 16 * 4, effectPool[index + 8], 2, 0, -1);
            return;
        }

        if (id == 696) {
            spawnEffect(720, effectPool[index + 7], effectPool[index + 8] + 8, 0, 0, -1);
        }
    }

    /**
     * Runs once, on the tick an effect's life ends; lastX and lastY subtract the last velocity,
     * giving the position the effect was last drawn at.
     */
    private void finishEffect(int id, int index) {
        int lastX = effectPool[index + 7] - effectPool[index + 9];
        int lastY = effectPool[index + 8] - effectPool[index + 10];

        if (id == 144 || id == 288) {
            // Types 144 and 288 test for hits at their end, and test the player only while
            // playerStats[5] is 1.
            hitObjects(effectPool[index + 7], effectPool[index + 8], effectTypes[effectPool[index + 1] + 2], 2);
            if (playerStats[5] == 1) {
                checkHitPlayer(effectPool[index + 7], effectPool[index + 8], effectTypes[effectPool[index + 1] + 2]);
            }
        } else if (id == 0 || id == 24) {
            spawnEffect(96, lastX, lastY, 0, 0, -1);
        } else if (id == 120 || id == 240 || id == 48) {
            spawnEffect(144, lastX, lastY, 0, 0, -1);
        } else if (id == 432) {
            spawnRandomEffect(144, effectPool[index + 7], effectPool[index + 8]);
        } else if (id == 600 || id == 264 || id == 192 || id == 648 || id == 72 || id == 696) {
            spawnEffect(288, lastX, lastY, 0, 0, -1);
        } else if (id == 480 || id == 456) {
            // (y + range) >> 2 is the pixel bottom; 480 and 456 spawn each other while it is no
            // more than 64 pixels above mapOffsetY, and stop chaining once past that.
            if (mapOffsetY - (effectPool[index + 8] + effectTypes[effectPool[index + 1] + 2] >> 2 & 0x3fff) <= 64) {
                if (id == 480) {
                    spawnEffect(456, effectPool[index + 7], effectPool[index + 8], chooseDirection(effectPool[index + 7], effectPool[index + 8], effectPool[index + 3]), 0, -1);
                } else if (id == 456) {
                    spawnEffect(480, effectPool[index + 7], effectPool[index + 8], effectPool[index + 3], 0, -1);
                }
            } else {
                effectPool[index + 0] = -1;
            }
        } else if (id == 624) {
            // Type 624 ending takes one of two branches: if playerStats[0] is above 0 or cheatFlags[1]
            // is 1, it sets phase 3 with a 13-tick respawnTimer; otherwise it clears the sound queue
            // and sets gameState 1 with menuScreen 13.
            if (playerStats[0] > 0 || cheatFlags[1] == 1) {
                phase = 3;
                respawnTimer = 13;
            } else {
                clearSoundQueue();
                fireHeld = false;
                gameState = 1;
                menuScreen = 13;
            }
        }
    }

    /**
     * Places the effect in one of 8 random directions at 0 to 28 stored units, in steps of 4,
     * which is 0 to 7 pixels; e.g. direction 2 moves along x only.
     */
    private void spawnRandomEffect(int id, int x, int y) {
        int dir = random.nextInt() & 7;
        int dist = (random.nextInt() & 7) << 2;
        spawnEffect(id, x + dirDelta[dir] * dist, y + dirDelta[dir + 8] * dist, 0, 0, -1);
    }

    /**
     * Sets the state of free-standing objects whose type has flag 4 to 0 once they sit on a solid
     * tile; actor-owned objects are excluded by the owner check.
     */
    private void expireOnSolid() {
        for (int slot = 0; slot < 80; slot++) {
            int object = slot * 13;
            if (effectPool[object] != -1
                    && (effectTypes[effectPool[object + 1] + 3] & 4) != 0
                    && effectPool[object + 12] == -1
                    && isSolidTile(effectPool[object + 7],
                    effectPool[object + 8] & 0xFFFF)) {
                effectPool[object] = 0;
            }
        }
    }

    private void checkHitPlayer(int hitX, int hitY, int radius) {
        // Hits only count in phase 1, and only while cheatFlags[0] and shieldTimer are both zero.
        if (phase != 1 || cheatFlags[0] != 0 || shieldTimer != 0) {
            return;
        }
        // y is compared as an unsigned 16-bit value, matching how object y coordinates are read
        // everywhere else.
        hitY = hitY & 0xFFFF;
        if (hitX + radius >= playerX && hitY + radius >= playerY
                && hitX - radius <= playerX && hitY - radius <= playerY) {
            // Counts overlaps; the sound is queued only on the frame the count reaches exactly 2,
            // so later hits stay silent.
            playerStats[7]++;
            if (cheatFlags[0] == 0 && playerStats[7] == 2) {
                queueSound(8);
            }
        }
    }

    /**
     * Tests a box of 32 world units (8 pixels) on every side of the player against each object
     * whose type has flag 2; unowned objects are consumed or burst, and owned ones are destroyed
     * only if their actor has kind 0.
     */
    private void checkPlayerContacts() {
        int rightX = playerX + 32;
        int leftX = playerX - 32;
        // Both y bounds are masked to 16 bits so they compare like the masked object coordinates.
        int bottomY = playerY + 32 & 0xFFFF;
        int topY = playerY - 32 & 0xFFFF;

        for (int slot = 0; slot < 80; slot++) {
            int object = slot * 13;
            if (effectPool[object] != -1
                    && (effectTypes[effectPool[object + 1] + 3] & 2) != 0
                    && rightX >= effectPool[object + 7]
                    - effectTypes[effectPool[object + 1] + 2]
                    && bottomY >= (effectPool[object + 8]
                    - effectTypes[effectPool[object + 1] + 2] & 0xFFFF)
                    && leftX <= effectPool[object + 7]
                    + effectTypes[effectPool[object + 1] + 2]
                    && topY <= (effectPool[object + 8]
                    + effectTypes[effectPool[object + 1] + 2] & 0xFFFF)) {
                if (effectPool[object + 12] == -1) {
                    short objType = effectPool[object + 1];
                    // Types 144, 288 and 216 stay untouched; every other free-standing object is
                    // marked with state 0.
                    if (objType != 144 && objType != 288 && objType != 216) {
                        effectPool[object] = 0;
                    }
                    // For these two types the state of 0 just set is replaced by -1, freeing the
                    // slot after the burst effect is spawned.
                    if (objType == 480 || objType == 456) {
                        spawnEffect(288,
                                effectPool[object + 7],
                                effectPool[object + 8], 0, 0, -1);
                        effectPool[object] = -1;
                    }
                } else if (actors[effectPool[object + 12] + 8] == 0) {
                    effectPool[object] = -1;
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
            if (effectPool[oA] == -1) continue;

            for (int objB = objA + 1; objB < 80; objB++) {
                int oB = objB * 13;
                if (effectPool[oB] == -1) continue;

                // Non-short-circuit & and | evaluate every term, so effectTypes is read for both
                // objects even when the first term already decides.
                boolean typeCheck = ((effectPool[oA + 12] != -1) & ((effectTypes[effectPool[oB + 1] + 3] & 1) != 0))
                        | ((effectPool[oB + 12] != -1) & ((effectTypes[effectPool[oA + 1] + 3] & 1) != 0));
                if (!typeCheck) continue;

                short hwA = effectTypes[effectPool[oA + 1] + 2];
                short hwB = effectTypes[effectPool[oB + 1] + 2];

                if (effectPool[oA + 7] + hwA >= effectPool[oB + 7] - hwB
                        && (effectPool[oA + 8] + hwA & 0xFFFF)
                        >= (effectPool[oB + 8] - hwB & 0xFFFF)
                        && effectPool[oA + 7] - hwA <= effectPool[oB + 7] + hwB
                        && (effectPool[oA + 8] - hwA & 0xFFFF)
                        <= (effectPool[oB + 8] + hwB & 0xFFFF)) {

                    // Reorders so first is the flag-1 object and second the owned one; if both
                    // directions qualify, first is oB.
                    int first = oA;
                    int second = oB;
                    if ((effectPool[oA + 12] != -1)
                            & (effectTypes[effectPool[oB + 1] + 3] & 1) != 0) {
                        first = oB;
                        second = oA;
                    }

                    short typeFirst = effectPool[first + 1];
                    // Points at the owner's kind entry (8), not its base.
                    int ownerSlot = effectPool[second + 12] + 8;

                    // A kind-0 owner always loses its object; other kinds lose it only to types
                    // 288 or 144 in state 0, or to types 48 and 72.
                    if (actors[ownerSlot] == 0) {
                        effectPool[second] = -1;
                        destroyObject(second);
                    } else {
                        if ((typeFirst == 288 || typeFirst == 144)
                                && effectPool[first] == 0) {
                            effectPool[second] = -1;
                            destroyObject(second);
                        }
                        if (typeFirst == 48 || typeFirst == 72) {
                            effectPool[second] = -1;
                            destroyObject(second);
                        }
                    }

                    // Types 24, 72, 288 and 144 survive the hit; any other first object is freed,
                    // and type 48 leaves a 144 effect behind.
                    if (typeFirst != 24 && typeFirst != 72
                            && typeFirst != 288 && typeFirst != 144) {
                        effectPool[first] = -1;
                        if (typeFirst == 48) {
                            spawnEffect(144,
                                    effectPool[first + 7],
                                    effectPool[first + 8], 0, 0, -1);
                        }
                    }

                    // Once slot A is freed it must not be tested against further objects, so the
                    // inner scan stops.
                    if (effectPool[oA] == -1) {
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
        short hitR = effectTypes[effectPool[slot + 1] + 2];
        int right = bx + hitR;
        int left = bx - hitR;
        int bottom = by + hitR & 0xFFFF;
        int top = by - hitR & 0xFFFF;

        for (int n = 0; n < 80; n++) {
            int obj = n * 13;
            if (effectPool[obj] == -1) continue;
            // Only these four types can stop the object.
            if (effectPool[obj + 1] != 288 && effectPool[obj + 1] != 144
                    && effectPool[obj + 1] != 48 && effectPool[obj + 1] != 72) {
                continue;
            }
            if (right < effectPool[obj + 7]
                    - effectTypes[effectPool[obj + 1] + 2]) continue;
            if (bottom < (effectPool[obj + 8]
                    - effectTypes[effectPool[obj + 1] + 2] & 0xFFFF)) continue;
            if (left > effectPool[obj + 7]
                    + effectTypes[effectPool[obj + 1] + 2]) continue;
            if (top > (effectPool[obj + 8]
                    + effectTypes[effectPool[obj + 1] + 2] & 0xFFFF)) continue;
            // Types 48 and 72 always stop it: 48 is removed with a 144 effect, 72 stays and only
            // gets a 288 effect.
            if (effectPool[obj + 1] != 288 && effectPool[obj + 1] != 144) {
                if (effectPool[obj + 1] == 48) {
                    effectPool[obj] = -1;
                    spawnEffect(144,
                            effectPool[obj + 7],
                            effectPool[obj + 8], 0, 0, -1);
                } else {
                    spawnEffect(288,
                            effectPool[obj + 7],
                            effectPool[obj + 8], 0, 0, -1);
                }
                spawnEffect(288, bx, by, 0, 0, -1);
                effectPool[slot] = -1;
                playerStats[8] += 2;
                scoreChanged = true;
            } else if (effectPool[obj] == 0) {
                spawnEffect(288, bx, by, 0, 0, -1);
                effectPool[slot] = -1;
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
        int drawFlags = effectTypes[effectPool[slot + 1] + 5] & 0xFFFF;

        // Each part's frame is its base offset plus entry 4 times the frame stride stored one
        // entry further on.
        enqueueSprite(spriteTable[166], spriteTable[165]
                + effectPool[slot + 4] * spriteTable[167], sx + 16, sy + 4, 1);

        int spr = effectPool[slot + 2];
        enqueueSprite(spriteTable[spr + 1], spriteTable[spr]
                + effectPool[slot + 4] * spriteTable[spr + 2], sx, sy, drawFlags);

        enqueueSprite(spriteTable[161], spriteTable[160]
                + effectPool[slot + 4] * spriteTable[162], sx, sy + 32, drawFlags);

        // partStep cycles 0,2,4,6 as the state counter increments.
        int partStep = (effectPool[slot] & 3);
        effectPool[slot]++;
        partStep *= 2;

        // Values 4 and 6 place the two extra pieces 20 pixels left and right; 0 and 2 place them
        // 25 pixels below and 15 above, always using frames partStep and partStep+1.
        if (partStep != 0 && partStep != 2) {
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + partStep++ * spriteTable[171], sx + 20, sy + 5, drawFlags);
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + partStep * spriteTable[171], sx - 20, sy + 5, drawFlags);
        } else {
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + partStep++ * spriteTable[171], sx, sy + 25, drawFlags);
            enqueueSprite(spriteTable[171], spriteTable[170]
                    + partStep * spriteTable[171], sx, sy - 15, drawFlags);
        }

        int frame = effectPool[slot];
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
            } while (rotation == effectPool[slot + 3]);
            effectPool[slot + 3] = (short) rotation;

            // heading wraps to 0..15; the shot starts 80 percent of the way along the arc offsets,
            // for example heading 4 gives x+80 and y+0.
            int playerAngle = direction16(bx, by, playerX, playerY);
            int heading = (playerAngle + rotation) & 15;
            spawnEffect(528,
                    bx + arcOffsets[heading] * 80 / 100,
                    by + arcOffsets[heading + 16] * 80 / 100, heading, 0, -1);
        }

        effectPool[slot + 8] += effectPool[slot + 10];
        // How many pixels the object's lower edge lies above the view top; beyond 64 the slot is
        // freed, otherwise hits are checked.
        int aboveTop = mapOffsetY - (effectPool[slot + 8] + effectTypes[effectPool[slot + 1] + 2] >> 2 & 0x3FFF);
        if (aboveTop > 0x40) {
            effectPool[slot] = -1;
        } else {
            checkBulletHits(slot, bx, by);
        }
    }

    /**
     * Spawns a random object from pickupTypes on open ground at the destroyed object's position, snapped
     * down by 32 world units to a multiple of 32 (bx 100 gives 64).
     */
    private void maybeDropPickup(int bx, int by) {
        if (!isSolidTile(bx, by)) {
            if (flags[3] == 0) {
                if ((random.nextInt() & 1) == 0) {
                    // a is 1..15 from two 0..7 draws, so middle values are more likely than
                    // extremes.
                    int a = (random.nextInt() & 7) + (random.nextInt() & 7) + 1;
                    // a/2 is 0..7 and % 6 folds 6 and 7 onto 0 and 1, making the first two lanes
                    // likelier.
                    int idx = (a / 2) % 6;
                    spawnObject(pickupTypes[idx], bx - 32 & ~0x1F, by - 32 & ~0x1F);
                }
            } else {
                // With flags[3] set the spawn always happens and all eight entries, including both
                // 256s, can be chosen.
                int a = (random.nextInt() & 7) + (random.nextInt() & 7) + 1;
                int idx = a / 2;
                spawnObject(pickupTypes[idx], bx - 32 & ~0x1F, by - 32 & ~0x1F);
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
                int cat = actorCategories[type] * 2;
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
                allocScanCount++;
                if (allocScanCount == 40) {
                    allocScanCount = 0;
                }
                return base;
            }
            allocScanCount++;
            if (allocScanCount == 40) {
                allocScanCount = 0;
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
                // Conditional jump: zone is check*4; when no target is
                // in the zone the offset is taken, otherwise it is skipped.
                int check = script[actors[base + 1]++];
                int zone = check << 2;
                boolean hit = isTargetInZone(actors[base + 6], actors[base + 7], MODE_SMALL_BOX, zone);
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

            // Anything left is an object type index; each type takes 24 entries in effectTypes.
            int animBase = command * 24;
            int rightX = actors[base + 6] + effectTypes[animBase + 2];
            int leftX = actors[base + 6] - effectTypes[animBase + 2];
            // Actors fully left of x 0 or right of 896 are dropped.
            if (rightX < 0 || leftX >= 896) continue;

            int edgeY = actors[base + 7] + effectTypes[animBase + 2];
            // Dropped once the lower edge is more than 56 pixels above the view, or the upper edge
            // more than 64 pixels below its 176-pixel bottom.
            int aboveView = mapOffsetY - (edgeY >> 2 & 0x3FFF);
            if (aboveView > 56) continue;

            edgeY = actors[base + 7] - effectTypes[animBase + 2];
            int topEdgeY = edgeY >> 2 & 0x3FFF;
            if (topEdgeY - (mapOffsetY + 176) > 64) continue;

            short animDir = actors[base + 2];
            int spawnTiming = 0;

            // Kind 0 with flag 4 steers around walls via chooseTurn; kind 1 passes its aim plus
            // the type duration plus one to spawnEffect.
            if (actors[base + 8] == 0) {
                if ((effectTypes[animBase + 3] & 4) != 0) {
                    actors[base + 3] = (short) chooseTurn(base, animBase);
                    animDir = actors[base + 3];
                }
            } else if (actors[base + 8] == 1) {
                spawnTiming = actors[base + 4] + effectTypes[animBase] + 1;
            }

            int obj = spawnEffect(animBase, actors[base + 6],
                    actors[base + 7], animDir, spawnTiming, base);

            if (obj == -1) continue;

            // The countdown becomes the type's duration, so the actor sleeps while its object
            // moves.
            actors[base] = effectTypes[animBase];

            if (actors[base + 5] == 1) {
                effectPool[obj + 9] *= -1;
                effectPool[obj + 10] *= -1;
            }

            // Jumps the actor to where its object will be once the duration ends; duration 8 with
            // velocity 4 moves 32 world units.
            actors[base + 6] += actors[base] * effectPool[obj + 9];
            actors[base + 7] += actors[base] * effectPool[obj + 10];
        }
    }

    /**
     * Requires an object with an owner in entry 12; removes the owner actor, spawns debris by the
     * owner's kind and category, and adds that category's bonus to the score.
     */
    private void destroyObject(int index) {
        short owner = effectPool[index + 12];
        int effect = 1224;

        // Kind 0 uses effect 1224, or 1248 or 1272 for categories 1 and 2, which may also drop a
        // spawn.
        if (actors[owner + 8] == 0) {
            if (actors[owner + 9] == 1) {
                effect = 1248;
                maybeDropPickup(effectPool[index + 7], effectPool[index + 8]);
            } else if (actors[owner + 9] == 2) {
                effect = 1272;
                maybeDropPickup(effectPool[index + 7], effectPool[index + 8]);
            }
            spawnEffect(effect, effectPool[index + 7],
                    effectPool[index + 8], 0, 0, -1);
            actors[owner] = -1;
        } else if (actors[owner + 8] == 1) {
            if (actors[owner + 9] == 5) {
                spawnEffect(144, effectPool[index + 7] - 32,
                        effectPool[index + 8] + 32, 0, 0, -1);
                spawnEffect(144, effectPool[index + 7] + 32,
                        effectPool[index + 8] + 32, 0, 0, -1);
                spawnEffect(144, effectPool[index + 7] - 32,
                        effectPool[index + 8] - 32, 0, 0, -1);
                spawnEffect(144, effectPool[index + 7] + 32,
                        effectPool[index + 8] - 32, 0, 0, -1);
            }
            spawnEffect(288, effectPool[index + 7],
                    effectPool[index + 8], 0, 0, -1);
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
    private int waterSinkDepth(int index) {
        short owner = effectPool[index + 12];
        if (actors[owner + 9] == 0 || actors[owner + 9] == 6) {
            if ((effectPool[index + 2] == 35
                    || effectPool[index + 2] == 45)
                    && isSpecialTile(effectPool[index + 7],
                    effectPool[index + 8])) {
                return 1;
            }
        } else if ((actors[owner + 9] == 1
                || actors[owner + 9] == 2)
                && isSpecialTile(effectPool[index + 7],
                effectPool[index + 8])) {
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
            if (effectPool[object] != -1
                    && effectPool[object + 12] != -1) {
                effectPool[object] = -1;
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
            counts[idx + 1] = spawnHistory[slot * 8 + i];
        }
    }

    private void clearHistory() {
        for (int slot = 0; slot < 5; slot++) {
            for (int off = 0; off < 8; off++) {
                spawnHistory[slot * 8 + off] = 0;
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
                spawnHistory[(slot + 1) * 8 + off] = spawnHistory[slot * 8 + off];
            }

            // Count the spawn markers 81..90 placed in the map cells
            int mi = 0;
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < 14; x++, mi++) {
                    short t = mapCells[mi];
                    // The top seven bits of a cell hold the marker value; the low nine bits are
                    // ignored.
                    if ((t & 0xFE00) != 0) {
                        int markerCode = (t & 0xFE00) >> 9;
                        if (markerCode >= 81 && markerCode <= 90) {
                            // Markers run backward: 84 gives type 90-84 = 6, which actorCategories puts
                            // in category 4.
                            int actorCategory = actorCategories[90 - markerCode];
                            spawnHistory[(slot + 1) * 8 + actorCategory]++;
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

            // effectTypes[actorType] is the step duration, so the probe covers the whole distance the
            // next object will travel.
            if (!isPathBlocked(actors[index + 6], actors[index + 7],
                    actorType, actors[index + 2], effectTypes[actorType])) {
                return actors[index + 2];
            }

            // The reverse of the last turn choice is excluded from the search and used only as the
            // fallback.
            short reverseTurn = (short) (actors[index + 3] + 4 & 7);
            for (int i = 1; i < 4; i++) {
                boolean posOut = true;
                short posDir = (short) (actors[index + 2] + i & 7);
                if (posDir != reverseTurn) {
                    posOut = isPathBlocked(actors[index + 6], actors[index + 7],
                            actorType, posDir, effectTypes[actorType]);
                }
                boolean negOut = true;
                short negDir = (short) (actors[index + 2] - i & 7);
                if (negDir != reverseTurn) {
                    negOut = isPathBlocked(actors[index + 6], actors[index + 7],
                            actorType, negDir, effectTypes[actorType]);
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
            return reverseTurn;
        }

        // Other kinds never steer and keep their current heading.
        return actors[index + 2];
    }

    private boolean isOffScreenX(int x) {
        // The mask keeps col in 0..16383, so a negative x such as -4 becomes 16383 and is reported
        // off the map by the second test.
        int col = x >> 2 & 0x3FFF;
        if (col < 0) return true;
        if (col > MAP_MAX_X) return true;
        return false;
    }

    /**
     * Walks steps increments of the type's per-direction step and reports whether any position, or
     * the point 48 units further toward negative y, hits a blocked tile.
     */
    private boolean isPathBlocked(int startX, int startY,
                                  int actorType, int dir, int steps) {
        int stepX = effectTypes[actorType + 8 + dir * 2];
        int stepY = effectTypes[actorType + 9 + dir * 2];

        for (int i = 0; i < steps; i++) {
            startX += stepX;
            startY += stepY;
            if (isSolidTile(startX, startY)) {
                return true;
            }
            // dirDelta[12] is the y delta of direction 4, which is -1, giving the 48-unit offset.
            if (isSolidTile(startX, startY + dirDelta[12] * 48)) {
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
            short reverseDir = (short) (lastDir + 4 & 7);
            for (int i = 1; i < 4; i++) {
                boolean cwClear = false;
                short cwDir = (short) (playerDir + i & 7);
                if (cwDir != reverseDir) {
                    int testX = bx + dirDelta[cwDir] * 64;
                    if (testX < 0 || testX >= 896) {
                        cwClear = false;
                    } else {
                        cwClear = isWalkable(testX, by + dirDelta[cwDir + 8] * 64);
                    }
                }
                boolean ccwClear = false;
                short ccwDir = (short) (playerDir - i & 7);
                if (ccwDir != reverseDir) {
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

    /**
     * Positions handed to the map probes are in quarter-pixel units: x >> 2 gives the pixel, and the
     * pixel divided by TILE_SIZE gives the tile.
     */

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
        int pixelRow;
        column = (x >> 2) & PIXEL_RANGE - 1;

        if (column < 0) {
            return false;
        }
        if (column > MAP_MAX_X) {
            return false;
        }

        pixelRow = (y >> 2) & PIXEL_RANGE - 1;
        if (pixelRow < minMapOffsetY) {
            return false;
        }
        if (pixelRow > mapHeightPx - 1) {
            return false;
        }
        if ((((mapCells[pixelRow / TILE_SIZE * MAP_COLUMNS + column / TILE_SIZE]) & 0xfe00) >> 9) != TILE_SOLID
                && (((mapCells[pixelRow / TILE_SIZE * MAP_COLUMNS + column / TILE_SIZE]) & 0xfe00) >> 9) != TILE_OK) {
            return false;
        }


        return true;
    }

    /**
     * Probes the eight points (x, y+dy), (x+dx, y+dy), (x+dx, y), (x+dx, y-dy), (x, y-dy), (x-dx,
     * y-dy), (x-dx, y) and (x-dx, y+dy), taken in dirDelta order, and stops at the first code-126
     * hit. Points outside the map never count.
     */
    private boolean touchesSolid(int x, int y, int dx, int dy) {
        int dirIdx;
        for (dirIdx = 0; dirIdx < DIR_COUNT; dirIdx++) {
            if (isSolidTile(x + dirDelta[dirIdx] * dx,
                    y + dirDelta[dirIdx + DIR_COUNT] * dy)) {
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
        int dirIdx;
        for (dirIdx = 0; dirIdx < DIR_COUNT; dirIdx++) {
            if (isSpecialTile(x + dirDelta[dirIdx] * dx,
                    y + dirDelta[dirIdx + DIR_COUNT] * dy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * dirDelta[12] is -1, so the second probe is 48 quarter-pixels (12 pixels) toward smaller y.
     */
    private boolean isBlockedVertically(int x, int y) {
        if (isSolidTile(x, y)) {
            return true;
        }

        if (isSolidTile(x, y + dirDelta[12] * 48)) {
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

        column = x >> 2;
        if (column < 0) {
            column = 0;
        } else {
            if (column > MAP_MAX_X) {
                column = MAP_MAX_X;
            }
        }

        row = y >> 2;
        if (row < minMapOffsetY) {
            row = minMapOffsetY;
        } else {
            if (row > mapHeightPx - 1) {
                row = mapHeightPx - 1;
            }
        }

        if ((((mapCells[row / TILE_SIZE * MAP_COLUMNS + column / TILE_SIZE]) & 0xfe00) >> 9)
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
        column = (x >> 2) & PIXEL_RANGE - 1;

        if (column < 0) {
            return false;
        } else {
            if (column > MAP_MAX_X) {
                return false;
            }
        }

        row = (y >> 2) & PIXEL_RANGE - 1;
        if (row < minMapOffsetY) {
            return false;
        } else {
            if (row > mapHeightPx - 1) {
                return false;
            }
        }

        if ((((mapCells[row / TILE_SIZE * MAP_COLUMNS + column / TILE_SIZE]) & 0xfe00) >> 9)
                == TILE_SOLID) {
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
        int objBase;
        int readPos;
        int eventCode;
        if (eventCount > 0) {
            readPos = 0;
            for (tt = 0; tt < eventCount; tt++) {
                // The cursor advances inside each call argument, so the argument order (kind, x,
                // y) also fixes the read order. Example: triplet (110, 3, 20) gives
                // spawnObject(224, 192, 1280).
                eventCode = eventBuffer[readPos++];
                if (eventCode >= TILE_FIRST_TRIGGER && eventCode <= TILE_LAST_TRIGGER) {
                    objBase = spawnObject((TILE_LAST_TRIGGER - eventCode) * TILE_SIZE,
                            (eventBuffer[readPos++] * TILE_SIZE) << 2,
                            (eventBuffer[readPos++] * TILE_SIZE) << 2);
                    // Code 110 (kind 14) gets 306 written into its activeObjects entry, but only
                    // when spawnObject returned a valid index rather than -1.
                    if ((TILE_LAST_TRIGGER - eventCode) == 14 && objBase != -1) {
                        activeObjects[objBase + 14] = 306;
                    }
                } else {
                    if (eventCode >= 93 && eventCode <= 95) {
                        if (eventCode == 95) {
                            // Code 95 uses effect id 480 and a centre one row lower;
                            // codes 93 and 94 use 504 and three rows lower.
                            spawnEffect(480, (eventBuffer[readPos++] * TILE_SIZE + TILE_SIZE / 2) << 2, ((eventBuffer[readPos++] + 1) * TILE_SIZE + TILE_SIZE / 2) << 2, 4, 0, -1);
                        } else {
                            if (eventCode == 94 || eventCode == 93) {
                                spawnEffect(504, (eventBuffer[readPos++] * TILE_SIZE + TILE_SIZE / 2) << 2, ((eventBuffer[readPos++] + 3) * TILE_SIZE + TILE_SIZE / 2) << 2, 4, 0, -1);
                            }
                        }
                    } else {
                        if (eventCode >= 81 && eventCode <= 90) {
                            if (eventCode >= 81 && eventCode <= 84) {
                                // Codes 81-84 are level-specific, so a mismatch still skips the
                                // two coordinate entries to keep the cursor on the next triplet.
                                if (eventCode - 81 == spawnVariant) {
                                    allocActor(90 - eventCode,
                                            (eventBuffer[readPos++] * TILE_SIZE) << 2,
                                            ((eventBuffer[readPos++] * TILE_SIZE) + TILE_SIZE) << 2);
                                } else {
                                    readPos++;
                                    readPos++;
                                }
                            } else {
                                // Codes 85-90 spawn on every level, with kind 90 - code (0..5).
                                allocActor(90 - eventCode,
                                        (eventBuffer[readPos++] * TILE_SIZE) << 2,
                                        ((eventBuffer[readPos++] * TILE_SIZE) + TILE_SIZE) << 2);
                            }
                        }
                    }
                }
            }
            eventCount = 0;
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
        int cellIdx;
        int colIdx;
        int startX;
        // offRow is how far the first visible row lies past the requested start row; if it is
        // positive, the rows before it are skipped. Otherwise the count is capped at the ring
        // size, plus one row when the view is mid-tile.
        offRow = mapOffsetY / TILE_SIZE - row;
        if (offRow + (rowBufferCount - 1) < rows) {
            rows = offRow + (rowBufferCount - 1);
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
            cellIdx = row * MAP_COLUMNS + column;

            for (i = 0; i < rows; i++) {
                startX = column * TILE_SIZE;
                rowGraphics = rowBuffers[row++ % rowBufferCount].getGraphics();
                for (colIdx = 0; colIdx < columns; colIdx++) {
                    rowGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; the one-tile clip plus the left
                    // shift shows only graphic g of the strip.
                    rowGraphics.drawImage(backgroundImage,  startX - ((mapCells[cellIdx++]
                            & 0x1ff) * TILE_SIZE), 0, 20);
                    startX += TILE_SIZE;
                }
                // Jumps from the end of this row's block to the same column on the next map row.
                cellIdx += MAP_COLUMNS - columns;
            }
        }
    }

    /**
     * Fills every ring buffer from the first visible row upward, for a full rebuild after a jump
     * in scroll position. Unlike paintMap, it neither queues events nor rewrites cells.
     */
    private void drawAllTiles() {
        int i;
        int colIdx;
        int cellIdx;
        int startX;
        int row = mapOffsetY / TILE_SIZE;
        cellIdx = row * MAP_COLUMNS;

        for (i = 0; i < rowBufferCount; i++) {
            startX = 0;
            rowGraphics = rowBuffers[row++ % rowBufferCount].getGraphics();
            for (colIdx = 0; colIdx < MAP_COLUMNS; colIdx++) {
                rowGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);

                // Code 0 means the whole cell value is the graphic index; codes above
                // animTileLimit use the low 9 bits; lower codes pick graphic code - 1 +
                // codeGraphicBase, e.g. code 3 with codeGraphicBase 40 draws graphic 42.
                if (((mapCells[cellIdx]) & 0xfe00) == 0) {
                    rowGraphics.drawImage(backgroundImage, startX - (mapCells[cellIdx]) * TILE_SIZE, 0, 20);
                } else {
                    if (((((mapCells[cellIdx]) & 0xfe00) >> 9)) > animTileLimit) {
                        rowGraphics.drawImage(backgroundImage, startX - (((mapCells[cellIdx]) & 0x1ff)) * TILE_SIZE, 0, 20);
                    } else {
                        rowGraphics.drawImage(backgroundImage, startX - (((((mapCells[cellIdx]) & 0xfe00) >> 9)) - 1 + codeGraphicBase) * TILE_SIZE, 0, 20);
                    }
                }
                cellIdx++;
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
        graphics.setClip(0, GAME_TOP_MARGIN, MAP_VIEW_WIDTH, MAP_VIEW_HEIGHT);
        if (((mapOffsetY % TILE_SIZE < HALF_TILE && prevMapOffsetY % TILE_SIZE >= HALF_TILE)
                || (mapOffsetY % TILE_SIZE >= HALF_TILE && prevMapOffsetY % TILE_SIZE < HALF_TILE))) {
            // A new tile row scrolled in: redraw it and queue spawn events for its trigger tiles
            eventCursor = 0;
            startX = 0;
            vertStart = mapOffsetY / TILE_SIZE;
            // Scrolling toward larger offsets brings the row at the far end of the ring into view,
            // so that row is redrawn instead of the first visible one.
            if (mapOffsetY > prevMapOffsetY) {
                vertStart += rowBufferCount - 1;
            }
            if (vertStart < mapRows) {
                nextMenuState = vertStart * MAP_COLUMNS;
                rowGraphics = rowBuffers[vertStart % rowBufferCount].getGraphics();
                for (totalHeight = 0; totalHeight < MAP_COLUMNS; totalHeight++) {
                    rowGraphics.setClip(startX, 0, TILE_SIZE, TILE_SIZE);

                    if (((mapCells[nextMenuState]) & 0xfe00) == 0) {
                        rowGraphics.drawImage(backgroundImage, startX - (mapCells[nextMenuState]) * TILE_SIZE, 0, 20);
                    } else {
                        tileType = ((mapCells[nextMenuState]) & 0xfe00) >> 9;
                        if (tileType > animTileLimit) {
                            rowGraphics.drawImage(backgroundImage, startX - (mapCells[nextMenuState] & 0x1ff) * TILE_SIZE, 0, 20);
                            // Trigger codes from animTileLimit+1 up to 124 are queued once: the
                            // cell's code is replaced below, so the next scan of this row sees a
                            // plain tile.
                            if (tileType <= TILE_LAST_TRIGGER) {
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
                                // Each scan writes from eventBuffer[0] while eventCount keeps
                                // counting, so triplets from an earlier scan are overwritten
                                // unless processEvents has consumed them first.
                                eventBuffer[eventCursor++] = (short) tileType;
                                eventBuffer[eventCursor++] = (short) totalHeight;
                                eventBuffer[eventCursor++] = (short) vertStart;
                                eventCount++;
                            }
                        } else {
                            rowGraphics.drawImage(backgroundImage, startX - (tileType - 1 + codeGraphicBase) * TILE_SIZE, 0, 20);
                        }
                    }
                    nextMenuState++;
                    startX += TILE_SIZE;
                }
            }
        }
        // Must be stored after the crossing test, because the next call compares against it.
        prevMapOffsetY = mapOffsetY;

        // rowBufferCount - 1 buffers cover the view when it is mid-tile; one fewer is needed when
        // mapOffsetY is a multiple of 16.
        eventCursor = rowBufferCount - 1;
        if (mapOffsetY % TILE_SIZE == 0) {
            eventCursor--;
        }
        startX = MAP_VIEW_HEIGHT + mapOffsetY % TILE_SIZE;
        nextMenuState = mapOffsetY / TILE_SIZE % rowBufferCount;

        // Draws from the ring slot of the first visible row to the end of the ring, then wraps to
        // slot 0. Example: rowBufferCount 12 and mapOffsetY 40 draw slots 2..11 at y 184, 168, ...,
        // then slot 0, eleven buffers in all.
        for (vertStart = nextMenuState, i = 0; i < eventCursor; i++) {
            graphics.drawImage(rowBuffers[vertStart++], -mapOffsetX,
                    startX, 20);
            startX -= TILE_SIZE;
            if (vertStart == rowBufferCount) {
                i++;
                break;
            }
        }
        if (nextMenuState > 0 && i < eventCursor) {
            vertStart = 0;
            for (; i < eventCursor; i++) {
                graphics.drawImage(rowBuffers[vertStart++],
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
     * Eight-sector version with the dirDelta numbering (0 = +y, 2 = +x, 4 = -y, 6 = -x). A vector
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
                        return 2;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return 4;
                    }
                }
                return 3;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return 6;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return 4;
                    }
                }
                return 5;
            }
        } else {
            if (dX >= 0) {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return 2;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return 0;
                    }
                }
                return 1;
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    if (Math.abs(dX * 3) >= Math.abs(dY * 8)) {
                        return 6;
                    }
                } else {
                    if (Math.abs(dY * 3) >= Math.abs(dX * 8)) {
                        return 0;
                    }
                }
                return 7;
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
                    return 0;
                }
            } else {
                if (Math.abs(dX) >= Math.abs(dY)) {
                    return 2;
                }
            }
            return 1;
        } else {
            if (dX >= 0) {
                return 0;
            } else {
                return 2;
            }
        }
    }

    /**
     * Tests the player position against a zone around (x, y) whose shape depends on mode. MODE_UP
     * accepts a player up to distance - 1 toward smaller y, or level. MODE_UP_CONE adds a cone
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
                    if (mode == MODE_UP_CONE) {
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
     * its index in slotInsertIndex. Example: with cells 300, 280, 270, ... the value 275 gives index 2,
     * while a tie with the last cell gives false.
     */
    private boolean findHighScoreRank(int newScore) {
        int tt;
        for (tt = 0; tt < HISCORE_COUNT; tt++) {
            if (newScore > getSlotScore(flags[3], tt)) {
                slotInsertIndex = tt;
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on slotInsertIndex from a successful findHighScoreRank. It shifts cells and names at slotInsertIndex..6 down
     * one place, drops entry 7, and writes the value at slotInsertIndex. The name at slotInsertIndex keeps the copy
     * that was shifted down.
     */
    private void insertHighScore(int value) {
        int tt;
        if (slotInsertIndex < HISCORE_COUNT - 1) {
            for (tt = HISCORE_COUNT - 2; tt >= slotInsertIndex; tt--) {
                setSlotScore(flags[3], tt + 1,
                        getSlotScore(flags[3], tt));

                setSlotName(flags[3], tt + 1,
                        getSlotName(flags[3], tt));
            }
        }
        setSlotScore(flags[3], slotInsertIndex, value);
    }

    /**
     * Default flags: selector 1, counter 0, both toggles on, and both slots reset. initSaveStore
     * calls this before loading, so a failed load leaves these values.
     */
    private void initState() {
        flags[3] = 1;
        flags[FLAG_INPUT_MODE] = 0;
        flags[1] = 1;
        flags[2] = 1;
        clearModeSlot(0);
        clearModeSlot(1);
    }

    private void clearModeSlot(int slot) {
        flags[SLOT_OFF_LEVEL + SLOT_STRIDE * slot] = 0;
        flags[SLOT_OFF_MAX_LEVEL + SLOT_STRIDE * slot] = 0;
        flags[SLOT_OFF_HI_SCORE + SLOT_STRIDE * slot] = defaultHiScores[0];
        for (int tt = 0; tt < HISCORE_COUNT; tt++) {
            setSlotScore(slot, tt, defaultHiScores[tt]);
            // setSlotName reads exactly six characters, so the string must be at least six long or
            // charAt throws.
            setSlotName(slot, tt, stringTable[3]);
        }
    }

    /**
     * Resets the 14-value default stat block and raises all five refresh flags; loadDefaults then
     * copies the block into statsBuffer.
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
        mainAmmoDirty = true;
        secondaryAmmoDirty = true;
        livesDirty = true;
        lettersDirty = true;
        scoreChanged = true;
    }

    private void loadDefaults() {
        resetSlotDefaults();
        for (int i = 0; i < STATS_LEN; i++) {
            statsBuffer[i] = defaultSlotData[i];
        }
    }

    /**
     * Cycles flags[0] through 0 and 1; previousInputMode steps the other way, and a value of 2 or
     * more is reset to 0.
     */
    private void nextInputMode() {
        flags[FLAG_INPUT_MODE]++;
        if (flags[FLAG_INPUT_MODE] >= 2) {
            flags[FLAG_INPUT_MODE] = 0;
        }
    }

    private void previousInputMode() {
        flags[FLAG_INPUT_MODE]--;
        if (flags[FLAG_INPUT_MODE] < 0) {
            flags[FLAG_INPUT_MODE] = 1;
        }
    }

    /**
     * Any nonzero value becomes 0 and 0 becomes 1, so flags[3] ends up 0 or 1, the range the save
     * offsets allow for.
     */
    private void toggleGameMode() {
        if (flags[3] == 0) {
            flags[3] = 1;
        } else {
            flags[3] = 0;
        }
    }

    private void toggleSound() {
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
        savedFlagA = flags[3];
        savedFlagB = flags[FLAG_INPUT_MODE];
        savedFlagC = flags[1];
        savedFlagD = flags[2];
    }

    private void restoreFlags() {
        flags[3] = savedFlagA;
        flags[FLAG_INPUT_MODE] = savedFlagB;
        flags[1] = savedFlagC;
        flags[2] = savedFlagD;
    }

    private void setSlotLevel(int slot, int value) {
        flags[SLOT_OFF_LEVEL + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotLevel(int slot) {
        return flags[SLOT_OFF_LEVEL + slot * SLOT_STRIDE];
    }

    private void setSlotMaxLevel(int slot, int value) {
        flags[SLOT_OFF_MAX_LEVEL + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotMaxLevel(int slot) {
        return flags[SLOT_OFF_MAX_LEVEL + slot * SLOT_STRIDE];
    }

    private void setSlotHiScore(int slot, int value) {
        flags[SLOT_OFF_HI_SCORE + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotHiScore(int slot) {
        return flags[SLOT_OFF_HI_SCORE + slot * SLOT_STRIDE];
    }

    /**
     * index 0..7 selects one of the eight scores after the level, highest level and hi-score.
     */
    private void setSlotScore(int slot, int index, int value) {
        flags[SLOT_OFF_SCORES + index + slot * SLOT_STRIDE] = (short) value;
    }

    private short getSlotScore(int slot, int index) {
        return flags[SLOT_OFF_SCORES + index + slot * SLOT_STRIDE];
    }

    /**
     * Names start after the eight cells, six shorts each: slot 1, name 2 begins at 7 + 8 + 12 + 59
     * = 86.
     */
    private void setSlotName(int slot, int index, String name) {
        char value;
        int tt;

        for (tt = 0; tt < SLOT_NAME_LEN; tt++) {
            value = name.charAt(tt);
            flags[SLOT_OFF_SCORES + HISCORE_COUNT + index * SLOT_NAME_LEN + tt + slot * SLOT_STRIDE]
                    = (short) value;
        }
    }

    private String getSlotName(int slot, int index) {
        int tt;

        for (tt = 0; tt < SLOT_NAME_LEN; tt++) {
            nameBuffer[tt] = (char) flags[SLOT_OFF_SCORES + HISCORE_COUNT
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
        flags = new short[FLAGS_LEN];
        statsBuffer = new short[STATS_LEN];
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
            recordStore.getRecord(SAVE_RECORD_ID, saveBuffer, 0);
            readSaveBuffer();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Re-encodes flags into the first 244 bytes and rewrites the whole 524-byte record, so stat
     * blocks put there by commitSlot are saved too. Errors are silently dropped.
     */
    private void saveIfDirty() {
        try {
            if (!cheatsUsed) {
                writeSaveBuffer();
                recordStore.setRecord(SAVE_RECORD_ID, saveBuffer, 0, SAVE_BYTES);
            }
        } catch (RecordStoreException e) {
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
        readShorts(saveBuffer, 0, flags, FLAGS_LEN);
    }

    private void writeSaveBuffer() {
        writeShorts(saveBuffer, 0, flags, FLAGS_LEN);
    }

    private void applyLoadedStats() {
        for (int tt = 0; tt < STATS_LEN; tt++) {
            playerStats[tt] = statsBuffer[tt];
        }
    }

    private void captureLiveStats() {
        for (int tt = 0; tt < STATS_LEN; tt++) {
            statsBuffer[tt] = playerStats[tt];
        }
    }

    /**
     * The stat block for selector flags[3] and a levelIndex starts at short (122 + 70 * flags[3] +
     * 14 * levelIndex), doubled into a byte offset. Example: selector 1 and levelIndex 2 start at
     * byte 440; the largest start, selector 1 and levelIndex 4, is 496, and 496 + 28 = 524.
     */
    private void loadSlotFromSave(int levelIndex) {
        readShorts(saveBuffer, (FLAGS_LEN + 70 * flags[3]
                        + STATS_LEN * levelIndex) * 2,
                statsBuffer, STATS_LEN);
    }

    /**
     * Copies the live playerStats into statsBuffer first, so the block written is the current
     * state. The target block is the one given by the level of slot flags[3].
     * Only saveBuffer changes here; the record store is updated on the next saveIfDirty.
     */
    private void commitSlot() {
        captureLiveStats();
        writeShorts(saveBuffer, (FLAGS_LEN + 70 * flags[3]
                        + STATS_LEN * getSlotLevel(flags[3])) * 2,
                statsBuffer, STATS_LEN);
    }

   /**
    * Loads the record at the current position of slot flags[3] into defaultSlotData and keeps its
    * element 8 in recordScore. Example: slot 1 at position 2 reads 14 shorts from byte (122 + 70 + 28) *
    * 2 = 440. Each slot spans 70 shorts, so it holds five 14-short records.
    */
   private void restoreSaveData() {
      this.readShorts(this.saveBuffer, (FLAGS_LEN + 70 * this.flags[3] + STATS_LEN * this.getSlotLevel(this.flags[3])) * 2, this.defaultSlotData, STATS_LEN);
      this.recordScore = this.defaultSlotData[8];
   }

   /**
    * Stores each short low byte first. 0x1234 becomes 0x34 then 0x12, so off advances by 2*len,
    * and the caller must leave that much room.
    */
   private void writeShorts(byte[] data, int off, short[] src, int len) {
      for(int i = 0; i < len; ++i) {
         data[off++] = (byte)(src[i] & 255);
         data[off++] = (byte)(src[i] >> 8 & 255);
      }
   }

   /**
    * Inverse of writeShorts. Masking the low byte with 255 stops sign extension: bytes 0x34, 0x12
    * rebuild 0x1234, and bytes 0xFF, 0x00 give 255 rather than -1.
    */
   private void readShorts(byte[] data, int off, short[] dst, int len) {
      for(int i = 0; i < len; ++i) {
         dst[i] = (short)(data[off++] & 255);
         dst[i] |= (short)(data[off++] << 8 & '\uff00');
      }
   }

   /**
    * Tries to create and prefetch all nine players. The first MediaException ends the loop, so
    * sounds at that index and later stay null and are loaded on demand by playQueuedSound. An
    * IOException also ends the loop, but leaves maxLoadedPlayers at 9.
    */
   private void initSounds() {
      int index;
      this.players = new Player[9];
      this.soundPlayCounts = new int[9];

      // Nulls and zero counts let playQueuedSound tell a player that never loaded from one that is
      // ready.
      for(index = 0; index < 9; ++index) {
         this.players[index] = null;
         this.soundPlayCounts[index] = 0;
      }

      try {
         for(index = 0; index < 9; ++index) {
            this.players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[index]), "audio/amr");
            this.players[index].prefetch();
            this.players[index].setLoopCount(1);
         }
      } catch (IOException e) {
      } catch (MediaException e) {
         // remember how many players the device could hold at once
         this.maxLoadedPlayers = index;
         // The failed player is released so its memory is free before the queue is used.
         if(this.players[index] != null) {
            this.players[index].deallocate();
            this.players[index].close();
            this.players[index] = null;
            System.gc();
         }
      }

      // each queue entry is a pair: sound index, priority countdown
      this.soundQueue = new byte[20];

      // Both bytes of every pair start at -1, so every slot starts free.
      for(int slot = 0; slot < 10; ++slot) {
         this.soundQueue[slot * 2 + 0] = -1;
         this.soundQueue[slot * 2 + 1] = -1;
      }

   }

   /**
    * Runs only while flags[1] is 1. Each call scans all queued entries and remembers the one with
    * the smallest countdown; ties go to the earliest slot because the test is strict. It then ages
    * every countdown below 100 and drops any that reach -1. The chosen entry plays only if no
    * player is started. Example: Explosion (6) and Pickup (9) queued together means Explosion is
    * picked. If a player stays busy, Explosion expires after seven calls, while a value-100 entry
    * waits indefinitely.
    */
   private void playQueuedSound() {
      if(this.flags[1] == 1) {
         byte sound = -1;
         // 101 sits above the highest priority value, 100, so any queued entry can be chosen.
         byte lowestPriority = 101;
         int queueSlot = 10;

         int i;
         // pick the queued sound with the lowest priority value and age the others
         for(int slot = 0; slot < 10; ++slot) {
            if(this.soundQueue[slot * 2 + 0] != -1) {
               if(this.soundQueue[slot * 2 + 1] < lowestPriority) {
                  lowestPriority = this.soundQueue[slot * 2 + 1];
                  sound = this.soundQueue[slot * 2 + 0];
                  queueSlot = slot;
               }

               // Aging happens after the comparison, so the winner is picked on its value before
               // this call's decrement.
               if(this.soundQueue[slot * 2 + 1] > -1 && this.soundQueue[slot * 2 + 1] < 100) {
                  --this.soundQueue[slot * 2 + 1];
                  if(this.soundQueue[slot * 2 + 1] == -1) {
                     this.soundQueue[slot * 2 + 0] = -1;
                  }
               }
            }
         }

         if(sound != -1) {
            boolean idle = true;

            // 400 is Player.STARTED
            for(i = 0; i < 9; ++i) {
               if(this.players[i] != null && this.players[i].getState() == 400) {
                  idle = false;
                  break;
               }
            }

            // Only one sound plays at a time. The slot is freed before start so a failed start
            // cannot leave it queued forever.
            if(idle) {
               this.soundQueue[queueSlot * 2 + 0] = -1;

               try {
                  ++this.soundPlayCounts[sound];
                  // A player that is already loaded is restarted directly, with no reload.
                  if(this.players[sound] != null) {
                     this.players[sound].start();
                     return;
                  }

                  // free the least played loaded sound when all player slots are in use
                  i = Integer.MAX_VALUE;
                  int leastPlayed = 9;
                  int loadedCount = 0;

                  // Finds the loaded player with the fewest plays. leastPlayed stays 9 when
                  // nothing is loaded.
                  for(int j = 0; j < 9; ++j) {
                     if(this.players[j] != null) {
                        ++loadedCount;
                        if(this.soundPlayCounts[j] < i) {
                           i = this.soundPlayCounts[j];
                           leastPlayed = j;
                        }
                     }
                  }

                  // A player is freed only when the loaded count has reached the limit found by
                  // initSounds. Below that limit, a new player is just added.
                  if(loadedCount == this.maxLoadedPlayers && leastPlayed < 9 && this.players[leastPlayed] != null) {
                     this.players[leastPlayed].deallocate();
                     this.players[leastPlayed].close();
                     this.players[leastPlayed] = null;
                     System.gc();
                  }

                  this.players[sound] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[sound]), "audio/amr");
                  this.players[sound].prefetch();
                  this.players[sound].setLoopCount(1);
                  this.players[sound].start();
                  return;
               } catch (IOException e) {
                  return;
               } catch (MediaException e) {
                  // On failure the half-built player is closed and nulled, so the next request for
                  // this sound tries a fresh load.
                  if(this.players[sound] != null) {
                     this.players[sound].deallocate();
                     this.players[sound].close();
                     this.players[sound] = null;
                     System.gc();
                  }
                  return;
               }

            }
         }
      }
   }

   /**
    * Clears only the sound bytes. The countdown bytes are left as they are, but queueSound
    * rewrites both bytes before a slot is reused.
    */
   private void clearSoundQueue() {
      for(int slot = 0; slot < 10; ++slot) {
         this.soundQueue[slot * 2 + 0] = -1;
      }

   }

   /**
    * Takes the first free slot, or drops the sound silently when all ten are busy or flags[1] is
    * not 1. The same sound may be queued more than once.
    */
   private void queueSound(int sound) {
      if(this.flags[1] == 1) {
         for(int slot = 0; slot < 10; ++slot) {
            if(this.soundQueue[slot * 2 + 0] == -1) {
               this.soundQueue[slot * 2 + 0] = (byte)sound;
               this.soundQueue[slot * 2 + 1] = this.soundPriority[sound];
               break;
            }
         }

      }
   }

   /**
    * Screens below 11 are lists. Keys -1 and -2 move the highlight, wrapping at the item count
    * taken from menuScreenRows[screen*5+3]. Example: with 7 items, -1 on row 0 gives 6, and -2 on row 6
    * gives 0. A select key acts on the row, and -7 backs out one level. Screens 11 and above each
    * handle their own keys in the else branch.
    */
   private void onMenuKey(int key) {
      if(this.menuScreen < 11) {
         if(key == -1) {
            this.menuSelection[this.menuScreen] -= 1;
            if(this.menuSelection[this.menuScreen] < 0) {
               this.menuSelection[this.menuScreen] = (short)((this.menuScreenRows[this.menuScreen * 5 + 3] & 255) - 1);
            }

            return;
         }

         if(key == -2) {
            this.menuSelection[this.menuScreen] += 1;
            if(this.menuSelection[this.menuScreen] > (this.menuScreenRows[this.menuScreen * 5 + 3] & 255) - 1) {
               this.menuSelection[this.menuScreen] = 0;
            }

            return;
         }

         short selection = this.menuSelection[this.menuScreen];
         if(this.isSelectKey(key)) {
            if(this.menuScreen == 0) {
               if(selection == 0) {
                  // Switching gameState to 2 with frameCounter 13 leaves the menus. Keys received
                  // after that no longer reach this method.
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 1) {
                  // Loads the record at the current position and opens screen 11, where -3 and -4
                  // step through the records.
                  this.restoreSaveData();
                  this.menuScreen = 11;
               } else if(selection == 2) {
                  this.slotInsertIndex = 0;
                  this.menuScreen = 15;
               } else if(selection == 3) {
                  this.menuScreen = 1;
                  this.menuSelection[this.menuScreen] = 0;
               } else if(selection == 5) {
                  this.menuScreen = 10;
                  this.menuSelection[this.menuScreen] = 0;
               } else if(selection == 4) {
                  this.creditsY = 180;
                  this.menuScreen = 23;
               } else if(selection == 6) {
                  this.game.quit();
               }
            } else if(this.menuScreen == 1) {
               if(selection == 0) {
                  this.saveFlags();
                  this.menuScreen = 8;
                  this.menuSelection[this.menuScreen] = 0;
               } else if(selection == 1) {
                  this.menuScreen = 4;
                  this.menuSelection[this.menuScreen] = 0;
                  if(this.cheatsUsed) {
                     this.menuScreen = 5;
                     this.menuSelection[this.menuScreen] = 0;
                  }
               }
            } else if(this.menuScreen == 2) {
               if(selection == 1) {
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 0) {
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) + 1);
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 2) {
                  this.menuScreen = 0;
               }
            } else if(this.menuScreen == 3) {
               if(selection == 2) {
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 0) {
                  // commitSlot runs first, and the save then happens with the position bumped by
                  // one. The position is put back afterwards, so the stored record points past
                  // this one while the in-memory position is unchanged.
                  this.commitSlot();
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) + 1);
                  this.saveIfDirty();
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) - 1);
                  this.menuScreen = 17;
                  this.nextScene = 2;
                  this.menuSelection[this.nextScene] = 0;
                  this.noticeTextId = 45;
               } else if(selection == 1) {
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) + 1);
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 3) {
                  this.menuScreen = 0;
               }
            } else if(this.menuScreen == 4) {
               if(selection == 0) {
                  // Opens the confirmation screen 9. Confirming returns to screen 4 and resets
                  // the data of game mode 0 or 1, depending on the row chosen here.
                  this.openSubmenu(4, 4, selection, 61, 63);
               } else if(selection == 1) {
                  this.openSubmenu(4, 4, selection, 62, 63);
               }
            } else if(this.menuScreen == 5) {
               if(selection == 0) {
                  this.openSubmenu(5, 5, selection, 61, 63);
               } else if(selection == 1) {
                  this.openSubmenu(5, 5, selection, 62, 63);
               } else if(selection == 2) {
                  // Clears the code flags and falls back to screen 4. Screen 5 is only offered
                  // while cheatsUsed is set.
                  this.clearCodeFlags();
                  this.menuScreen = 4;
                  this.menuSelection[this.menuScreen] = 0;
               }
            } else if(this.menuScreen == 6) {
               if(selection == 0) {
                  // Confirming here leads to screen 0 with no game mode data reset, because the origin
                  // screen saved by openSubmenu is 6.
                  this.openSubmenu(0, 6, selection, 56, 255);
               } else if(selection == 1) {
                  this.saveFlags();
                  this.menuScreen = 7;
                  this.menuSelection[this.menuScreen] = 0;
               }
            } else if(this.menuScreen == 7) {
               // Commits option changes. With sound switched off, anything still queued is dropped
               // so it cannot play later.
               this.saveIfDirty();
               if(this.flags[1] == 0) {
                  this.clearSoundQueue();
               }

               this.menuScreen = 17;
               this.nextScene = 6;
               this.noticeTextId = 45;
            } else if(this.menuScreen == 8) {
               this.saveIfDirty();
               if(this.flags[1] == 0) {
                  this.clearSoundQueue();
               }

               this.menuScreen = 17;
               this.nextScene = 1;
               this.noticeTextId = 45;
            } else if(this.menuScreen == 9) {
               if(selection == 0) {
                  // confirmTarget, confirmOrigin and confirmOption were set by openSubmenu to the target screen,
                  // origin screen and chosen row.
                  this.menuScreen = this.confirmTarget;
                  if(this.confirmOrigin == 4 && this.confirmOption == 0 || this.confirmOrigin == 5 && this.confirmOption == 0) {
                     this.clearModeSlot(0);
                     this.saveIfDirty();
                     this.menuScreen = 17;
                     this.nextScene = this.confirmTarget;
                     this.noticeTextId = 46;
                  } else if(this.confirmOrigin == 4 && this.confirmOption == 1 || this.confirmOrigin == 5 && this.confirmOption == 1) {
                     this.clearModeSlot(1);
                     this.saveIfDirty();
                     this.menuScreen = 17;
                     this.nextScene = this.confirmTarget;
                     this.noticeTextId = 46;
                  }
               } else if(selection == 1) {
                  this.menuScreen = this.menuCancel;
               }
            } else if(this.menuScreen == 10) {
               // Screens 20 to 22 page through textPageCount pages with textPage as the current
               // page, starting at page 0. The value set in textPageBase differs per screen.
               this.textPage = 0;
               if(selection == 0) {
                  this.textPageCount = 5;
                  this.textPageBase = 0;
                  this.menuScreen = 20;
               } else if(selection == 1) {
                  this.textPageCount = 4;
                  this.textPageBase = 5;
                  this.menuScreen = 21;
               } else if(selection == 2) {
                  this.textPageCount = 10;
                  this.textPageBase = 9;
                  this.menuScreen = 22;
               }
            }
         } else if(key == -7) {
            if(this.menuScreen == 1 || this.menuScreen == 10) {
               this.menuScreen = 0;
               return;
            }

            if(this.menuScreen == 4 || this.menuScreen == 5) {
               this.menuScreen = 1;
               return;
            }

            // Returning to play clears all direction inputs so that no move held before the menu
            // carries on. moveDirY becomes 1 only in phase 0.
            if(this.menuScreen == 6) {
               if(this.phase == 0) {
                  this.moveDirY = 1;
               } else {
                  this.moveDirY = 0;
               }

               this.moveDirX = 0;
               this.heldDirX = 0;
               this.heldDirY = 0;
               this.gameState = 3;
               this.playFrameReady = false;
               this.fullHudPending = true;
               return;
            }

            if(this.menuScreen == 7) {
               // Cancel undoes option edits by restoring the values saved by saveFlags before the
               // screen opened.
               this.restoreFlags();
               this.menuScreen = 6;
               return;
            }

            if(this.menuScreen == 8) {
               this.restoreFlags();
               this.menuScreen = 1;
               return;
            }

            if(this.menuScreen == 9) {
               this.menuScreen = this.menuCancel;
            }
         } else if(key == -4 || key == -3) {
            if(this.menuScreen == 8) {
               if(selection == 1) {
                  if(key != -4) {
                     this.previousInputMode();
                  } else {
                     this.nextInputMode();
                  }
               } else if(selection == 2) {
                  this.toggleGameMode();
               } else if(selection == 0) {
                  this.toggleSound();
               }

               return;
            }

            if(this.menuScreen == 7) {
               if(selection == 1) {
                  if(key != -4) {
                     this.previousInputMode();
                  } else {
                     this.nextInputMode();
                  }
               } else if(selection == 0) {
                  this.toggleSound();
               }
            }
         }
      } else {
         // Screen 11 browses records: -4 moves toward getSlotMaxLevel and -3 moves toward 0, each
         // reloading the record. Select or -7 returns to screen 0, and any other key does nothing.
         if(this.menuScreen == 11) {
            if(key != -7 && !this.isSelectKey(key)) {
               if(key != -4) {
                  if(key == -3) {
                     if(this.getSlotLevel(this.flags[3]) > 0) {
                        this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) - 1);
                        this.restoreSaveData();
                     }

                     return;
                  }
               } else {
                  if(this.getSlotLevel(this.flags[3]) < this.getSlotMaxLevel(this.flags[3])) {
                     this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) + 1);
                     this.restoreSaveData();
                  }

                  return;
               }
            } else {
               this.menuScreen = 0;
               this.menuSelection[this.menuScreen] = 0;
               return;
            }
         } else if(this.menuScreen == 12) {
            if(this.isSelectKey(key)) {
               // The current position is the last filled one, so the filled count grows by one and
               // the record is saved the same way as in screen 3.
               if(this.getSlotLevel(this.flags[3]) == this.getSlotMaxLevel(this.flags[3])) {
                  this.setSlotMaxLevel(this.flags[3], this.getSlotMaxLevel(this.flags[3]) + 1);
                  this.commitSlot();
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) + 1);
                  this.saveIfDirty();
                  this.setSlotLevel(this.flags[3], this.getSlotLevel(this.flags[3]) - 1);
                  this.menuScreen = 2;
                  this.menuSelection[this.menuScreen] = 0;
               } else if(!this.cheatsUsed) {
                  this.menuScreen = 3;
                  this.menuSelection[this.menuScreen] = 0;
               } else {
                  this.menuScreen = 2;
                  this.menuSelection[this.menuScreen] = 0;
               }
            }

            return;
         } else if(this.menuScreen != 13 && this.menuScreen != 14) {
            if(this.menuScreen == 15 || this.menuScreen == 23) {
               if(key == -7) {
                  this.menuScreen = 0;
                  return;
               }
            } else if(this.menuScreen == 19) {
               if(this.isSelectKey(key)) {
                  this.menuScreen = 0;
                  return;
               }
            } else if(this.menuScreen == 16) {
               if(key == -7) {
                  if(this.returnToPlay) {
                     this.returnToPlay = false;
                     this.gameState = 3;
                     this.playFrameReady = false;
                     this.fullHudPending = true;
                     this.moveDirX = 0;
                     this.moveDirY = 0;
                     this.heldDirX = 0;
                     this.heldDirY = 0;
                  } else {
                     // cheatReturnScreen holds the screen to return to; screen 4 is replaced by screen 5.
                     this.menuScreen = this.cheatReturnScreen;
                     if(this.menuScreen == 4) {
                        this.menuScreen = 5;
                     }
                  }

                  return;
               }
            } else if(this.menuScreen == 17) {
               if(this.isSelectKey(key)) {
                  this.menuScreen = this.nextScene;
                  return;
               }
            } else if(this.menuScreen == 18) {
               if(this.isSelectKey(key)) {
                  // the last cell of the grid deletes the previous letter
                  if(this.cursorCol == 7 & this.cursorRow == 4) {
                     if(this.nameLength > 0) {
                        --this.nameLength;
                        this.nameBuffer[this.nameLength] = this.stringTable[4].charAt(this.nameLength);
                     }
                  } else if(this.nameLength < SLOT_NAME_LEN) {
                     // Letters are read row by row. Example: row 2, column 3 gives index 19 in
                     // stringTable[65].
                     int letter = this.cursorRow * 8 + this.cursorCol;
                     this.nameBuffer[this.nameLength++] = this.stringTable[65].charAt(letter);
                  }
               } else if(key == -7) {
                  // Unused positions are padded with spaces so the stored name is always six
                  // characters.
                  if(this.nameLength < SLOT_NAME_LEN) {
                     for(int pos = this.nameLength; pos < SLOT_NAME_LEN; ++pos) {
                        this.nameBuffer[pos] = ' ';
                     }
                  }

                  this.nameText = new String(this.nameBuffer);
                  this.setSlotName(this.flags[3], this.slotInsertIndex, this.nameText);
                  this.saveIfDirty();
                  this.menuScreen = 19;
               } else {
                  this.moveNameCursor(key);
               }
            } else if(this.menuScreen == 20 || this.menuScreen == 21 || this.menuScreen == 22) {
               if(key == -7) {
                  this.menuScreen = 10;
                  return;
               }

               if(key == -4) {
                  if(this.textPage < this.textPageCount - 1) {
                     ++this.textPage;
                  }

                  return;
               }

               if(key == -3) {
                  if(this.textPage > 0) {
                     --this.textPage;
                  }

                  return;
               }
            } else if(this.menuScreen == 24) {
               if(this.isSelectKey(key)) {
                  this.menuScreen = 14;
                  return;
               }
            } else if(this.menuScreen == 25) {
               if(this.isSelectKey(key)) {
                  this.game.quit();
                  return;
               }
            }
         } else if(this.isSelectKey(key)) {
            if(!this.cheatsUsed) {
               this.menuScreen = 0;
               // defaultSlotData[8] was loaded into recordScore by restoreSaveData. The slot is saved
               // only when playerStats[8] exceeds it.
               if(this.playerStats[8] > this.recordScore) {
                  this.commitSlot();
                  this.saveIfDirty();
               }

               // When findHighScoreRank returns true, a record is inserted and name entry starts on
               // screen 18.
               if(this.findHighScoreRank(this.playerStats[8])) {
                  this.insertHighScore(this.playerStats[8]);
                  this.resetNameEntry();
                  this.menuScreen = 18;
               }
            } else {
               this.menuScreen = 0;
               this.returnToPlay = false;
            }

            return;
         }

      }
   }

   /**
    * Three key codes count as select: -6, -5 and 53.
    */
   private boolean isSelectKey(int key) {
      return key == -6 || key == -5 || key == 53;
   }

   /**
    * Key repeats while the name grid is open only move the cursor; letters are chosen by key
    * presses in onMenuKey.
    */
   private void onNameKey(int key) {
      if(this.menuScreen == 18) {
         this.moveNameCursor(key);
      }

   }

   /**
    * With no stored name, the cursor starts at the top-left cell and the placeholder from
    * stringTable[4] is shown. Otherwise the cursor starts on the delete cell, and the length stops
    * at the first space. Example: "BOB   " gives length 3, and the buffer is shown as "BOB___"
    * because spaces become '_'.
    */
   private void resetNameEntry() {
      if(this.nameText == null) {
         this.cursorCol = 0;
         this.cursorRow = 0;
         this.nameLength = 0;

         for(int i = 0; i < SLOT_NAME_LEN; ++i) {
            this.nameBuffer[i] = this.stringTable[4].charAt(i);
         }

      } else {
         this.cursorCol = 7;
         this.cursorRow = 4;
         this.nameLength = SLOT_NAME_LEN;

         for(int i = 0; i < SLOT_NAME_LEN; ++i) {
            this.nameBuffer[i] = this.nameText.charAt(i);
            if(this.nameLength == SLOT_NAME_LEN && this.nameBuffer[i] == 32) {
               this.nameLength = i;
            }

            if(this.nameBuffer[i] == 32) {
               this.nameBuffer[i] = 95;
            }
         }

      }
   }

   /**
    * Columns wrap within 0..7 and rows within 0..4, which matches the 8x5 letter grid used by
    * onMenuKey.
    */
   private void moveNameCursor(int key) {
      if(key != -4) {
         if(key != -3) {
            if(key == -1) {
               --this.cursorRow;
               if(this.cursorRow < 0) {
                  this.cursorRow = 4;
                  return;
               }

               return;
            }

            if(key == -2) {
               ++this.cursorRow;
               if(this.cursorRow > 4) {
                  this.cursorRow = 0;
                  return;
               }

               return;
            }
         } else {
            --this.cursorCol;
            if(this.cursorCol < 0) {
               this.cursorCol = 7;
            }
         }

      } else {
         ++this.cursorCol;
         if(this.cursorCol > 7) {
            this.cursorCol = 0;
         }

      }
   }

   /**
    * Sets up confirmation screen 9. The origin screen goes in confirmOrigin, the chosen row in confirmOption,
    * the confirm target in confirmTarget and the cancel target in menuCancel. The last two arguments are
    * kept in confirmTextA and confirmTextB.
    */
   private void openSubmenu(int confirmScene, int cancelScene, int option, int confirmTextA, int confirmTextB) {
      this.confirmOrigin = this.menuScreen;
      this.confirmOption = option;
      this.confirmTarget = confirmScene;
      this.menuCancel = cancelScene;
      this.confirmTextA = confirmTextA;
      this.confirmTextB = confirmTextB;
      this.menuScreen = 9;
      this.menuSelection[this.menuScreen] = 0;
   }

   /**
    * Any key resets spawnCountdown to 138. Direction keys are ignored once boardingVehicle is set, but
    * action keys still work. Note that key -1 sets heldDirY to +1, and -2 sets it to -1.
    */
   private void onGameKey(int key) {
      this.spawnCountdown = 138;
      if(!this.boardingVehicle) {
         if(key == -3) {
            this.heldDirX = -1;
            this.moveDirX = this.heldDirX;
            return;
         }

         if(key == -4) {
            this.heldDirX = 1;
            this.moveDirX = this.heldDirX;
            return;
         }

         if(key == -1) {
            this.heldDirY = 1;
            // In phase 1 the vertical direction is copied into moveDirY as well.
            if(this.phase == 1) {
               this.moveDirY = this.heldDirY;
            }

            return;
         }

         if(key == -2) {
            this.heldDirY = -1;
            if(this.phase == 1) {
               this.moveDirY = this.heldDirY;
            }

            return;
         }
      }

      if(key == this.actionKeyCodes[this.flags[0] * 4 + 0]) {
         // Rotates facing through eight steps, wrapping 7 to 0, and marks facingTurned.
         ++this.facing;
         if(this.facing >= 8) {
            this.facing = 0;
         }

         this.facingTurned = true;
      } else if(key == this.actionKeyCodes[this.flags[0] * 4 + 1]) {
         --this.facing;
         if(this.facing < 0) {
            this.facing = 7;
         }

         this.facingTurned = true;
      } else if(key == this.actionKeyCodes[this.flags[0] * 4 + 2]) {
         if(this.firingMode == 0) {
            // The ammo count that is checked depends on playerStats[5]: element 3 when it is 1,
            // and element 1 otherwise. cheatFlags[2] being 1 allows the attack without ammo.
            if(this.playerStats[5] == 1) {
               if(this.playerStats[3] > 0 || this.cheatFlags[2] == 1) {
                  this.firingMode = 1;
                  this.fireCooldown = 6;
               }
            } else if(this.playerStats[1] > 0 || this.cheatFlags[2] == 1) {
               this.firingMode = 1;
               this.fireCooldown = 4;
            }

            // A press clears fireHeld, while a held repeat in onKeyHeld sets it.
            this.fireHeld = false;
         }
      } else if(key == this.actionKeyCodes[this.flags[0] * 4 + 3]) {
         if(this.playerStats[5] == 1) {
            this.playerStats[5] = 0;
            this.queueSound(0);
            if(this.fuelLevel != 0 && this.playerStats[7] < 2) {
               int objectIndex = this.spawnObject(224, this.playerX - 64, this.playerY - 64);
               if(objectIndex != -1) {
                  // Packs playerStats[7] into the top five bits and the low ten bits of
                  // playerStats[6] into the rest. Example: 1 and 300 give 2048 | 300 = 2348.
                  this.activeObjects[objectIndex + 14] = (short)(this.playerStats[7] << 11 & 63488 | this.playerStats[6] & 1023);
               }
            } else {
               // Addition binds tighter than the shift, so the position is (playerScreenX + mapOffsetX)
               // * 4 and (playerScreenY + mapOffsetY) * 4. The second effect sits 8 units lower before
               // scaling.
               this.spawnEffect(696, this.playerScreenX + this.mapOffsetX << 2, this.playerScreenY + this.mapOffsetY << 2, this.hullFacing, this.facing + this.effectTypes[696] + 1, -1);
               this.spawnEffect(720, this.playerScreenX + this.mapOffsetX << 2, this.playerScreenY + 8 + this.mapOffsetY << 2, 0, 0, -1);
            }

            if(this.isBlockedVertically(this.playerX, this.playerY)) {
               this.playerY += 0;
            }

            this.firingMode = 0;
         } else if(this.vehicleInReach) {
            // Once set, this stops direction keys here and in onKeyHeld.
            this.boardingVehicle = true;
         } else if(this.firingMode == 0) {
            if(this.playerStats[3] > 0 || this.cheatFlags[2] == 1) {
               this.firingMode = 2;
               this.fireCooldown = 8;
            }

            this.fireHeld = false;
         }
      }

   }

   /**
    * During play, -7 empties the sound queue and opens pause screen 6 with its first row
    * highlighted. Other keys reach onGameKey only in phases 0 and 1.
    */
   private void onKeyPress(int key) {
      if(this.gameState == 3) {
         if(key == -7) {
            this.clearSoundQueue();
            this.fireHeld = false;
            this.gameState = 1;
            this.menuScreen = 6;
            this.menuSelection[this.menuScreen] = 0;
            return;
         }

         if(this.phase == 0 || this.phase == 1) {
            this.onGameKey(key);
            return;
         }
      } else if(this.gameState == 1) {
         this.onMenuKey(key);
         // menuScreen is read after onMenuKey, so the test uses the screen the key led to.
         if(this.menuScreen != 16) {
            this.matchCodeKey(key);
            return;
         }
      }

   }

   /**
    * Handles repeats. The vertical direction is refreshed, and held action keys start attacks with
    * fireHeld set. Horizontal keys are not handled here, so the horizontal direction comes only from
    * onGameKey.
    */
   private void onKeyHeld(int key) {
      if(this.gameState == 3) {
         this.spawnCountdown = 138;
         if(!this.boardingVehicle) {
            if(key == -1) {
               this.heldDirY = 1;
               return;
            }

            if(key == -2) {
               this.heldDirY = -1;
               return;
            }
         }

         if(key == this.actionKeyCodes[this.flags[0] * 4 + 2]) {
            if(this.firingMode == 0) {
               if(this.playerStats[5] == 1) {
                  if(this.playerStats[3] > 0 || this.cheatFlags[2] == 1) {
                     this.firingMode = 1;
                     this.fireCooldown = 6;
                     this.fireHeld = true;
                  }
               } else if(this.playerStats[1] > 0 || this.cheatFlags[2] == 1) {
                  this.firingMode = 1;
                  this.fireCooldown = 4;
                  this.fireHeld = true;
               }
            }
         } else if(key == this.actionKeyCodes[this.flags[0] * 4 + 3] && this.playerStats[5] == 0 && this.firingMode == 0 && (this.playerStats[3] > 0 || this.cheatFlags[2] == 1)) {
            this.firingMode = 2;
            this.fireCooldown = 8;
            this.fireHeld = true;
            return;
         }
      } else if(this.gameState == 1) {
         this.onNameKey(key);
      }

   }

    /**
     * Handles a queued release, and only in gameState 3. A release of -3 or -4 zeroes both
     * horizontal directions. A release of -1 or -2 zeroes heldDirY, and in phase 1 also moveDirY,
     * since it is copied from the freshly zeroed heldDirY.
     */
    private void onKeyRelease(int keyCode) {
        if (gameState == 3) {
            if (keyCode == -3 || keyCode == -4) {
                heldDirX = 0;
                moveDirX = heldDirX;
            }

            if (keyCode == -1 || keyCode == -2) {
                heldDirY = 0;
                if (phase == 1) {
                    moveDirY = heldDirY;
                }
            }

            // flags[0] selects a group of four, so flags[0] 1 compares against actionKeyCodes[6]
            // and [7].
            if (keyCode == (actionKeyCodes[flags[0] * 4 + 2]) || keyCode == actionKeyCodes[flags[0] * 4 + 3]) {
                fireHeld = false;
            }
        }

    }

    // Process the key queue one slot at a time, handling each event exactly once.
    private void processKeyQueue() {
        // Dispatches events in arrival order until the read index catches the write index. An
        // event of any other type is still consumed, because the tail advances whatever the type.
        while (keyQueueTail != keyQueueHead) {
            if (keyQueueTypes[keyQueueTail] == 1) {
                onKeyPress(keyQueueCodes[keyQueueTail]);
            } else if (keyQueueTypes[keyQueueTail] == 2) {
                onKeyHeld(keyQueueCodes[keyQueueTail]);
            } else if (keyQueueTypes[keyQueueTail] == 4) {
                onKeyRelease(keyQueueCodes[keyQueueTail]);
            }

            keyQueueTail++;
            if (keyQueueTail == 20) {
                keyQueueTail = 0;
            }
        }

    }

    /**
     * In gameState 0 nothing is queued. Once loadStatus is nonzero a select key quits directly,
     * and all other presses in that state are dropped.
     */
    public void keyPressed(int keyCode) {
        if (gameState != 0) {
            keyQueueCodes[keyQueueHead] = keyCode;
            keyQueueTypes[keyQueueHead] = 1;
            keyQueueHead++;
            if (keyQueueHead == 20) {
                keyQueueHead = 0;
            }
        } else if (loadStatus != 0 && isSelectKey(keyCode)) {
            game.quit();
        }

    }

    /**
     * Queued as type 2 for onKeyHeld; like presses, repeats are ignored in gameState 0.
     */
    public void keyRepeated(int keyCode) {
        if (gameState != 0) {
            keyQueueCodes[keyQueueHead] = keyCode;
            keyQueueTypes[keyQueueHead] = 2;
            ++keyQueueHead;
            if (keyQueueHead == 20) {
                keyQueueHead = 0;
            }
        }

    }

    /**
     * Queued as type 4, which processKeyQueue routes to onKeyRelease; releases in gameState 0
     * are dropped.
     */
    public void keyReleased(int keyCode) {
        if (gameState != 0) {
            keyQueueCodes[keyQueueHead] = keyCode;
            keyQueueTypes[keyQueueHead] = 4;
            ++keyQueueHead;
            if (keyQueueHead == 20) {
                keyQueueHead = 0;
            }
        }

    }

    /**
     * Switches all seven codes off and clears cheatsUsed, so the next activated code again runs the
     * first-activation branch of matchCodeKey.
     */
    private void clearCodeFlags() {
        for (int i = 0; i < 7; ++i) {
            cheatFlags[i] = 0;
        }

        cheatsUsed = false;
        loadSaveRecord();
    }

    // Advance the cheat-code sequence with the key the player just pressed
    private void matchCodeKey(int keyCode) {
        // Codes are six-byte rows of cheatCodeSeq, and code n's key k is at n * 6 + k. When idle,
        // the first code in index order whose first key matches is tracked. So if two codes began
        // with the same key, only the lower-numbered one could ever be completed.
        int code;
        if (cheatStep == 0) {
            for (code = 0; code < 7; ++code) {
                // Start matching the first code that begins with this key
                if (cheatCodeSeq[code * 6 + cheatStep] == keyCode) {
                    cheatIndex = code;
                    ++cheatStep;
                    return;
                }
            }

        } else if (cheatCodeSeq[cheatIndex * 6 + cheatStep] != keyCode) {
            // Key doesn't match, so reset the code
            cheatStep = 0;

            // The broken attempt is dropped, and the wrong key is retried only as the first key of
            // a code; earlier keys of the attempt are not reused.
            for (code = 0; code < 7; ++code) {
                if (cheatCodeSeq[code * 6 + cheatStep] == keyCode) {
                    cheatIndex = code;
                    ++cheatStep;
                    break;
                }
            }
        } else {
            ++cheatStep;
            // All six keys entered: toggle the code
            if (cheatStep == 6) {
                // XOR flips the entry between 0 and 1, so entering the same code again switches it
                // off.
                cheatFlags[cheatIndex] ^= 1;
                cheatStep = 0;
                queueSound(4);
                if (cheatFlags[cheatIndex] == 1) {
                    // Runs only for the first code switched on since cheatsUsed was last cleared.
                    // From gameState 3 it moves to gameState 1; otherwise it saves the current
                    // menuScreen in cheatReturnScreen. In both cases menuScreen 16 makes drawMenuScreen show
                    // drawCheatsNotice.
                    if (!cheatsUsed) {
                        cheatsUsed = true;
                        if (gameState == 3) {
                            returnToPlay = true;
                            gameState = 1;
                        } else {
                            cheatReturnScreen = menuScreen;
                        }

                        menuScreen = 16;
                    }

                    // Side effects on switch-on: code 0 zeroes playerStats[7], and code 6 sets the
                    // Y value of slots 0 and 1 to 4.
                    if (cheatIndex == 0) {
                        playerStats[7] = 0;
                    } else if (cheatIndex == 6) {
                        setSlotMaxLevel(0, 4);
                        setSlotMaxLevel(1, 4);
                    }
                } else {
                    // The code was switched off
                    if (cheatIndex == 0) {
                        // Side effects on switch-off apply to codes 0, 5 and 2 only; code 2 also
                        // raises mainAmmoDirty and secondaryAmmoDirty after setting both stats to 99.
                        shieldTimer = 0;
                    } else if (cheatIndex == 5) {
                        playerStats[6] = 306;
                    } else if (cheatIndex == 2) {
                        playerStats[1] = 99;
                        playerStats[3] = 99;
                        mainAmmoDirty = true;
                        secondaryAmmoDirty = true;
                    }
                }
            }
        }

    }

    /**
     * Empties all eight layers and the deferred list. enqueueSprite only appends, so this must run
     * before each frame's sprites are queued.
     */
    private void resetSpriteQueue() {
        for (int i = 0; i < 8; ++i) {
            layerCounts[i] = 0;
        }

        deferredCount = 0;
        deferredWritePos = 0;
        minDeferredDepth = Integer.MAX_VALUE;
        maxDeferredDepth = 0;
    }

    /**
     * Bit 15 of layer picks the mode. Without it, count consecutive spriteTable entries from index
     * sprite are appended to that layer at x and top = 192 - depth, stopping silently at the
     * layer's capacity. Only 0x8003 is deferred for depth sorting, into layer 3; other values with
     * bit 15 set are ignored.
     */
    private void enqueueSprite(int count, int sprite, int x, int depth, int layer) {
        int top;
        int pos;
        int n;
        if ((layer & 0x8000) == 0) {
            short capacity = layerRanges[2 * layer + 1];
            // Example: layer 1 (start 90, capacity 5) already holding 3 records with count 4
            // starts writing at 90 + 9 = 99, and stops after two records when the count reaches 5.
            pos = layerRanges[2 * layer] + 3 * layerCounts[layer];
            // Depth is measured upward from y 192, so a larger depth places the sprite higher on
            // screen.
            top = 192 - depth;

            for (n = 0; n < count && layerCounts[layer] < capacity; ++n) {
                ++layerCounts[layer];
                layerRecords[pos++] = spriteTable[sprite++];
                layerRecords[pos++] = (short) x;
                layerRecords[pos++] = (short) top;
            }
        } else if ((layer & 0xffff) == 0x8003 && deferredCount < 50) {
            // Deferred sprite, sorted by depth in flushSpriteQueue
            ++deferredCount;
            deferredSprites[deferredWritePos++] = (short) count;
            deferredSprites[deferredWritePos++] = (short) sprite;
            deferredSprites[deferredWritePos++] = (short) x;
            deferredSprites[deferredWritePos++] = (short) depth;
            // Clears bit 15, so when flushSpriteQueue replays the record it goes straight into
            // layer 3.
            deferredSprites[deferredWritePos++] = (short) (layer & ~0x8000);
            // The min and max depths bound the passes of flushSpriteQueue.
            if (depth < minDeferredDepth) {
                minDeferredDepth = depth;
            }

            if (depth > maxDeferredDepth) {
                maxDeferredDepth = depth;
            }
        }

    }

    // Moves the deferred sprites into their layers, deepest first
    private void flushSpriteQueue() {
        // Does one pass per distinct depth, from maxDeferredDepth down. Each pass appends records at
        // that depth in insertion order, and finds the largest depth still pending. Example:
        // depths 10, 40, 10 append record 1 first, then records 0 and 2. Records lower on screen
        // are thus drawn later, on top. Consumed records are marked, not removed, so this expects
        // one flush per resetSpriteQueue.
        if (deferredCount > 0) {
            int remaining = deferredCount;
            int depth = maxDeferredDepth;

            while (depth >= minDeferredDepth) {
                int nextDepth = minDeferredDepth;

                for (int i = 0; i < deferredCount; ++i) {
                    int entry = i * 5;
                    if (deferredSprites[entry + 3] == depth) {
                        enqueueSprite(deferredSprites[entry + 0], deferredSprites[entry + 1], deferredSprites[entry + 2], deferredSprites[entry + 3], deferredSprites[entry + 4]);
                        // Moving the depth below minDeferredDepth stops the record from matching again or
                        // from being taken as nextDepth.
                        deferredSprites[entry + 3] = (short) (minDeferredDepth - 1);
                        --remaining;
                        if (remaining == 0) {
                            return;
                        }
                    } else if (deferredSprites[entry + 3] > nextDepth) {
                        nextDepth = deferredSprites[entry + 3];
                    }
                }

                depth = nextDepth;
            }

        }
    }

    /**
     * Draws layers 0 to 7 in order, each in insertion order, so later records cover earlier ones.
     * The sprite bounds are clamped to x 0..170 and y 16..192, and empty rectangles are skipped.
     * Example: x 160 with dx 0 and width 20 gives right 180, clamped to 170, so 10 columns show.
     */
    private void drawSpriteQueue(Graphics graphics) {
        for (int layer = 0; layer < 8; ++layer) {
            if (layerCounts[layer] > 0) {
                int pos = layerRanges[layer * 2];

                for (int n = 0; n < layerCounts[layer]; ++n) {
                    int sprite = layerRecords[pos++];
                    short x = layerRecords[pos++];
                    short y = layerRecords[pos++];
                    int left = x + spriteTable[sprite++];
                    int top = y + spriteTable[sprite++];
                    int right = left + spriteTable[sprite++];
                    int bottom = top + spriteTable[sprite++];
                    if (left < 0) {
                        left = 0;
                    }

                    if (top < GAME_TOP_MARGIN) {
                        top = GAME_TOP_MARGIN;
                    }

                    if (right > MAP_VIEW_WIDTH) {
                        right = MAP_VIEW_WIDTH;
                    }

                    if (bottom > 192) {
                        bottom = 192;
                    }

                    if (right > left && bottom > top) {
                        // currentGraphics is the same object as graphics when called from paint,
                        // so this resets the clip before it is narrowed to the sprite's rectangle.
                        currentGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        graphics.clipRect(left, top, right - left, bottom - top);
                        // Anchor 20 is top-left; the image offset shifts spriteImage so that the
                        // wanted area falls inside the clip.
                        graphics.drawImage(
                                spriteImage,
                                x + spriteTable[sprite++],
                                y + spriteTable[sprite],
                                20);
                    }
                }
            }
        }

    }

    /**
     * The screen depends on gameState. In state 3, a pending fullHudPending flag gets one full HUD draw
     * and is cleared; otherwise the map, sprites and HUD changes are drawn only while playFrameReady is
     * set. Other states draw menu, title or loading screens, and unknown states draw nothing.
     */
    public void paint(Graphics graphics) {
        currentGraphics = graphics;
        if (gameState == 3) {
            if (fullHudPending) {
                fullHudPending = false;
                drawHud(graphics);
            } else {
                if (playFrameReady) {
                    paintMap(graphics);
                    drawSpriteQueue(graphics);
                    drawHudChanges(graphics);
                }

            }
        } else if (gameState == 1) {
            drawMenuScreen(graphics);
            if (menuScreen == 23) {
                drawBorderFrame(graphics);
            }
        } else {
            if (gameState == 0) {
                drawTitleScreen(graphics);

                graphics.setFont(mediumFont);
                if (loadStatus != 0) {
                    drawLoadError(graphics);
                } else {
                    graphics.setColor(16777215);
                    drawStringCentered(mediumFont, 17, 93);
                    // The loading bar shows the percentage loadingPercents gives for the current
                    // loadStep, drawn in white.
                    drawProgressBar(graphics, (loadingPercents[loadStep]), 151, 16777215);
                }
            } else if (gameState == 2 || gameState == 4) {
                drawTitleScreen(graphics);
                graphics.setFont(mediumFont);
                graphics.setColor(16777215);
                drawStringCentered(mediumFont, 18, 97);
                // The third argument is the value from getSlotLevel for slot flags[3], plus one.
                drawRightSubstring(graphics, mediumFont, 18, 97, getSlotLevel(flags[3]) + 1);
                drawStringCentered(mediumFont, 17, 122);
            }

        }

    }

    /**
     * Frame header at pos: the pieces start at spriteTable[pos] + row * stride + col * pieceCount.
     * Example: pos 325, row 0, col 1 reads the header, skips one frame's pieces and gives the
     * right-hand arrow. Each piece is clipped within the full 176x208 screen, not the caller's
     * clip, and the caller's clip is restored at the end.
     */
    private void drawClippedTiles(int pos, int row, int col, int x, int y) {
        int clipX = currentGraphics.getClipX();
        int clipY = currentGraphics.getClipY();
        int clipWidth = currentGraphics.getClipWidth();
        int clipHeight = currentGraphics.getClipHeight();
        int entry = spriteTable[pos + 0] + row * spriteTable[pos + 2] + col * spriteTable[pos + 1];

        // The counter only counts down the pieces; entry advances through them in table order.
        for (int i = spriteTable[pos + 1] - 1; i >= 0; --i) {
            int piece = spriteTable[entry++];
            currentGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            currentGraphics.clipRect(
                    x + spriteTable[piece++],
                    y + spriteTable[piece++],
                    spriteTable[piece++],
                    spriteTable[piece++]);

            currentGraphics.drawImage(
                    spriteImage,
                    x + spriteTable[piece++],
                    y + spriteTable[piece],
                    20);
        }

        currentGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        currentGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Same frame layout as drawClippedTiles, but each piece's clipRect narrows the clip in force at
     * entry instead of the full screen. The clip saved at entry is restored afterwards.
     */
    private void drawTiles(int pos, int row, int col, int originX, int originY) {
        int clipXCpy = currentGraphics.getClipX();
        int clipYCpy = currentGraphics.getClipY();
        int clipWCpy = currentGraphics.getClipWidth();
        int clipHCpy = currentGraphics.getClipHeight();

        int pieceCursor = spriteTable[pos + 0] + row * spriteTable[pos + 2] + col * spriteTable[pos + 1];

        for (int i = spriteTable[pos + 1] - 1; i >= 0; i--) {
            int pieceRecord = spriteTable[pieceCursor++];
            // Clip to the piece's rectangle, then draw the sheet offset so the piece falls inside it
            currentGraphics.setClip(clipXCpy, clipYCpy, clipWCpy, clipHCpy);
            currentGraphics.clipRect(originX + spriteTable[pieceRecord + 0], originY + spriteTable[pieceRecord + 1], spriteTable[pieceRecord + 2], spriteTable[pieceRecord + 3]);
            currentGraphics.drawImage(
                    spriteImage,
                    originX + spriteTable[pieceRecord + 4],
                    originY + spriteTable[pieceRecord + 5],
                    20);

        }

        // Restore the previous clip
        currentGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        currentGraphics.clipRect(clipXCpy, clipYCpy, clipWCpy, clipHCpy);

    }

    /**
     * Screens 0..10 are data-driven: a five-value menuScreenRows row gives the main, centered and right
     * message ids, the item count and the menuItemTextIds start. Screens 11..25 use a extraScreenMessages triple
     * plus a dedicated draw method. The backdrop replaces the title image only for menuScreen 23
     * and 24.
     */
    private void drawMenuScreen(Graphics g) {
        if (menuScreen == 24 || menuScreen == 23) {
            drawBackdrop(g);
        } else {
            drawTitleScreen(g);
        }

        if (menuScreen < 11) {
            if (menuScreen == 0) {
                // Screen 0 also draws both pieces of frame 360 along the bottom, at x 123 and 155.
                drawClippedTiles(360, 0, 0, 123, 186);
                drawClippedTiles(360, 0, 1, 155, 186);
            }
            g.setFont(mediumFont);
            g.setColor(16711680);
            drawMessageLeft(g, menuScreenRows[menuScreen * 5 + 1] & 255);
            drawMessageRight(g, menuScreenRows[menuScreen * 5 + 2] & 255);
            g.setColor(16777215);

            // Shadows the lineHeight field; the spacing here uses the full line height.
            int lineHeight = getFontLineHeight(mediumFont);
            int y = 43;
            // Screen 9 shows confirmTextA above the main message, and confirmTextB too unless it is 255; each
            // extra line pushes the message down by one line.
            if (menuScreen == 9) {
                if (confirmTextB == 255) {
                    drawStringCentered(mediumFont, confirmTextA, y);
                    drawMessageAt(g, menuScreenRows[menuScreen * 5 + 0] & 255, y + lineHeight);
                } else {
                    drawStringCentered(mediumFont, confirmTextA, y);
                    y += lineHeight;
                    drawStringCentered(mediumFont, confirmTextB, y);
                    drawMessageAt(g, menuScreenRows[menuScreen * 5 + 0] & 255, y + lineHeight);
                }
            } else {
                drawMessageAt(g, menuScreenRows[menuScreen * 5 + 0] & 255, y);
            }

            int menuItemCount = menuScreenRows[menuScreen * 5 + 3] & 255;
            short selected = menuSelection[menuScreen];

            // Centers the item list around y 112 using integer division. Example: 3 items and a
            // line height of 14 start at 112 - 14 = 98, giving 98, 112 and 126.
            int itemY = 112 - menuItemCount / 2 * lineHeight;

            for (int i = 0, item = 0; i < menuItemCount; ++i) {
                int textId = menuItemTextIds[item + (menuScreenRows[menuScreen * 5 + 4] & 255)] & 255;
                // Text id 0 takes its text from the current settings
                if (textId == 0) {
                    // Only screens 7 and 8 fill in 0 ids. On other screens, or items not listed,
                    // textId stays 0 and text 0 is drawn.
                    if (menuScreen == 8) {
                        if (item == 1) {
                            textId = 23;
                        } else if (item == 2) {
                            textId = gameModeOptionIds[flags[3]];
                        } else if (item == 0) {
                            textId = sfxOptionIds[flags[1]];
                        }
                    } else if (menuScreen == 7) {
                        if (item == 1) {
                            textId = 23;
                        } else if (item == 0) {
                            textId = sfxOptionIds[flags[1]];
                        }
                    }
                }

                g.setColor(16777215);
                // The selected item, taken from menuSelection for this screen, is drawn in red and
                // the others in white.
                if (item == selected) {
                    g.setColor(16711680);
                }
                drawStringCentered(mediumFont, textId, itemY);
                // Screens 0, 2 and 3 overlay part of certain items with drawRightSubstring; the
                // last argument is getSlotLevel for flags[3] plus 1 or 2.
                if (menuScreen == 0) {
                    if (item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotLevel(flags[3]) + 1);
                    }
                } else if (menuScreen == 2) {
                    if (item == 1) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotLevel(flags[3]) + 1);
                    } else if (item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotLevel(flags[3]) + 2);
                    }
                } else if (menuScreen == 3) {
                    if (item == 2 || item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotLevel(flags[3]) + 1);
                    } else if (item == 1) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotLevel(flags[3]) + 2);
                    }
                } else if (menuScreen == 8) {
                    if (item == 1) {
                        short mode = flags[0];
                        // Draws the single character at index flags[0] of stringTable[65], ending
                        // one ">" width before the right edge of the centered item text. Example:
                        // text 100 wide ends at 138; with a character 8 wide and ">" 6 wide, x is
                        // 124.
                        g.drawSubstring(stringTable[65], mode, 1, (SCREEN_W + mediumFont.stringWidth(stringTable[textId])) / 2 - (mediumFont.substringWidth(stringTable[65], mode, 1) + mediumFont.stringWidth(">")), itemY, 20);
                    }
                } else {
                    if (menuScreen == 7) {
                        if (item == 1) {
                            short mode = flags[0];
                            g.drawSubstring(stringTable[65], mode, 1, (SCREEN_W + mediumFont.stringWidth(stringTable[textId])) / 2 - (mediumFont.substringWidth(stringTable[65], mode, 1) + mediumFont.stringWidth(">")), itemY, 20);
                        }
                    }
                }

                if (item == selected) {
                    // Arrows on both sides of the selected item
                    drawClippedTiles(325, 0, 0, 18, itemY + lineHeight / 2);
                    drawClippedTiles(325, 0, 1, 158, itemY + lineHeight / 2);
                }
                ++item;
                itemY += lineHeight;
            }

        } else {
            // Row index is (menuScreen - 11) * 3, so menuScreen 14 reads extraScreenMessages[9] to [11].
            g.setFont(mediumFont);
            g.setColor(16711680);
            drawMessageLeft(g, extraScreenMessages[(menuScreen - 11) * 3 + 1] & 255);
            drawMessageRight(g, extraScreenMessages[(menuScreen - 11) * 3 + 2] & 255);
            g.setColor(16777215);
            drawMessageAt(g, extraScreenMessages[(menuScreen - 11) * 3 + 0] & 255, 43);
            if (menuScreen == 11) {
                drawLevelSelectScreen(g);
            } else if (menuScreen == 12) {
                drawLevelCompleteScreen(g);
            } else if (menuScreen == 13) {
                drawScoreScreen(g);
            } else if (menuScreen == 14) {
                drawGameCompleteScreen(g);
            } else if (menuScreen == 15 || menuScreen == 19) {
                drawRecordTable(g);
            } else if (menuScreen == 16) {
                drawCheatsNotice(g);
            } else if (menuScreen == 17) {
                // While cheatsUsed is set, screen 17 shows the same page as screen 16.
                if (!cheatsUsed) {
                    drawNoticeScreen(g);
                } else {
                    drawCheatsNotice(g);
                }
            } else if (menuScreen == 18) {
                drawNameEntry(g);
            } else if (menuScreen == 20 || menuScreen == 21 || menuScreen == 22) {
                drawPagedText(g);
            } else if (menuScreen == 23) {
                drawCreditsScroll(g);
            } else if (menuScreen == 24) {
                drawEndingText(g);
            } else if (menuScreen == 25) {
                drawLoadError(g);
            }

        }

    }

    /**
     * Red heading with arrows on both sides, then two white label and value blocks; lines are 2
     * pixels tighter than the font height. Values are multiplied by 100 before drawSixDigitsCentered,
     * so recordScore 7 is passed as 700.
     */
    private void drawLevelSelectScreen(Graphics g) {
        g.setFont(mediumFont);
        g.setColor(16711680);
        int lineHeight = getFontLineHeight(mediumFont) - 2;
        int y = 70;
        drawStringCentered(mediumFont, 30, y);
        drawCenteredSubstring(g, mediumFont, 30, y, getSlotLevel(flags[3]) + 1);
        drawClippedTiles(325, 0, 0, 18, y + lineHeight / 2);
        drawClippedTiles(325, 0, 1, 158, y + lineHeight / 2);
        g.setColor(16777215);
        y = 95;
        drawStringCentered(mediumFont, 31, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, recordScore * 100);
        y = 135;
        drawStringCentered(mediumFont, gameModeTitleIds[flags[3]], y);
        y += lineHeight;
        drawStringCentered(mediumFont, 24, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, getSlotHiScore(flags[3]) * 100);
    }

    /**
     * The last block, text 32 with recordScore * 100, appears only when getSlotLevel is below getSlotMaxLevel
     * for slot flags[3].
     */
    private void drawLevelCompleteScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int lineHeight = getFontLineHeight(mediumFont) - 2;
        int y = 68;
        drawStringCentered(mediumFont, this.gameModeTitleIds[this.flags[3]], y);
        y += lineHeight;
        drawStringCentered(mediumFont, 18, y);
        drawRightSubstring(g, mediumFont, 18, y, getSlotLevel(this.flags[3]) + 1);
        y += lineHeight;
        drawStringCentered(mediumFont, 34, y);
        y = 118;
        drawStringCentered(mediumFont, 16, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, this.playerStats[8] * 100);
        if (getSlotLevel(this.flags[3]) < this.getSlotMaxLevel(this.flags[3])) {
            y = 156;
            drawStringCentered(mediumFont, 32, y);
            y += lineHeight;
            drawSixDigitsCentered(mediumFont, y, this.recordScore * 100);

        }
    }

    /**
     * Two label and value pairs: playerStats[8] and the first cell of slot flags[3], each times
     * 100.
     */
    private void drawScoreScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int lineHeight = getFontLineHeight(mediumFont) - 2;

        int y = 79;
        drawStringCentered(mediumFont, 43, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, this.playerStats[8] * 100);
        y = 122;
        drawStringCentered(mediumFont, 24, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, getSlotScore(this.flags[3], 0) * 100);
    }

    /**
     * Three heading lines at y 68, then the same two label and value pairs as drawScoreScreen,
     * placed lower at y 118 and 156.
     */
    private void drawGameCompleteScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int lineHeight = getFontLineHeight(mediumFont) - 2;

        int y = 68;
        drawStringCentered(mediumFont, 1, y);
        y += lineHeight;
        drawStringCentered(mediumFont, this.gameModeTitleIds[flags[3]], y);
        y += lineHeight;
        drawStringCentered(mediumFont, 34, y);

        y = 118;
        drawStringCentered(mediumFont, 43, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, this.playerStats[8] * 100);

        y = 156;
        drawStringCentered(mediumFont, 24, y);
        y += lineHeight;
        drawSixDigitsCentered(mediumFont, y, this.getSlotScore(this.flags[3], 0) * 100);
    }

    /**
     * Eight rows: one character of stringTable[6] at index i + 1 as the rank at x 15, six digits
     * of the cell times 100 at x 35, and the name at x 103.
     */
    private void drawRecordTable(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);

        int lineHeight = getFontLineHeight(mediumFont) - 2;
        int y = 66;
        // Eight records: rank digit, score and name
        for (int i = 0; i < HISCORE_COUNT; ++i) {
            g.drawSubstring(stringTable[6], i + 1, 1, 15, y, 20);
            drawSixDigits(35, y, getSlotScore(flags[3], i) * 100);
            drawRecordName(g, 103, y, i);
            y += lineHeight;
        }
    }

    /**
     * Names are six shorts per record inside a 59-value block for slot flags[3], starting at
     * offset 15. Example: flags[3] 1 and record 2 read flags[86] to flags[91]. new String uses the
     * whole of nameBuffer, so it must be exactly six long for the loop below to cover it.
     */
    private void drawRecordName(Graphics g, int x, int y, int rankIndex) {

        for (int i = 0; i < SLOT_NAME_LEN; ++i) {
            nameBuffer[i] = (char) (flags[SLOT_STRIDE * flags[3] + SLOT_OFF_SCORES + HISCORE_COUNT + SLOT_NAME_LEN * rankIndex + i]);
        }

        // The cell width is the width of "W" less one, and each letter is centered on its cell's
        // left edge, x + i * charWidth.
        int charWidth = mediumFont.stringWidth("W") - 1;
        String name = new String(nameBuffer);

        // Each letter is centred in a fixed-width cell
        for (int i = 0; i < SLOT_NAME_LEN; ++i) {
            g.drawSubstring(name, i, 1,
                    x + i * charWidth - mediumFont.substringWidth(name, i, 1) / 2,
                    y,
                    20);
        }

    }

    /**
     * Seven fixed text ids from y 54, with one blank line after the third.
     */
    private void drawCheatsNotice(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int lineHeight = getFontLineHeight(mediumFont) - 2;
        int y = 54;
        drawStringCentered(mediumFont, 53, y);
        y += lineHeight;
        drawStringCentered(mediumFont, 54, y);
        y += lineHeight;
        drawStringCentered(mediumFont, 83, y);
        y += lineHeight * 2;
        drawStringCentered(mediumFont, 57, y);
        y += lineHeight;
        drawStringCentered(mediumFont, 58, y);
        y += lineHeight;
        drawStringCentered(mediumFont, 21, y);
        y += lineHeight;
        drawStringCentered(mediumFont, 40, y);
    }

    /**
     * noticeTextId is used directly as a stringTable index, centered at y 104.
     */
    private void drawNoticeScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        drawStringCentered(mediumFont, noticeTextId, 104);
    }

    /**
     * Draws the character grid from stringTable[65], a cursor tile over the selected cell, and the
     * six-character name in nameBuffer. With 16-pixel spacing the grid origin is (176 - 7*16)/2 =
     * 32, so the eight columns centre on x = 32, 48, up to 144, each character shifted left by
     * half its own width.
     */
    private void drawNameEntry(Graphics graphics) {
        int length = stringTable[65].length();
        int cellW = NAME_CELL_SIZE;
        int ox = (SCREEN_W - 7 * cellW) / 2;
        int lineh = cellW;
        int gy = 72;
        graphics.setColor(0xFFFFFF);
        graphics.setFont(mediumFont);
        // character grid, 5 rows of 8
        int charCounter = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                graphics.drawSubstring(stringTable[65], charCounter, 1,
                        ox + col * cellW - mediumFont.substringWidth(stringTable[65], charCounter, 1) / 2,
                        gy + row * lineh, Graphics.TOP | Graphics.LEFT);
                if (++charCounter == length) {
                    break;
                }
            }
        }
        // The cursor tile is placed from the same cell origin, offset by 8 and 14 pixels. With
        // cursorCol 2 and cursorRow 1 it lands at (72, 102).
        drawClippedTiles(355, 0, 0, 8 + ox + cursorCol * cellW, 14 + gy + cursorRow * lineh);

        // entered name, 6 characters
        int charWidth = mediumFont.stringWidth("W") - 1;
        // Characters are placed at a pitch one pixel narrower than a "W", and each is centred on
        // its slot. dx centres five pitches, so the six slot centres run from dx to dx plus five
        // pitches.
        int dx = (SCREEN_W - 5 * charWidth) / 2;
        int y = 160;

        String nameStr = new String(nameBuffer);
        for (int i = 0; i < SLOT_NAME_LEN; i++) {
            // the character under the cursor blinks
            if (i != nameLength || (blinkPhase & 4) != 0) {
                // The character at nameLength is drawn only while bit 2 of blinkPhase is set, so
                // it disappears for four consecutive values out of every eight.
                graphics.drawSubstring(nameStr, i, 1, dx + i * charWidth - mediumFont.substringWidth(nameStr, i, 1) / 2,
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a red headline from string 71, then the eleven consecutive strings 72 to 82 as centred
     * lines, each two pixels closer together than the font height.
     */
    private void drawEndingText(Graphics graphics) {
        graphics.setColor(0xFF0000);
        graphics.setFont(fontHeadline);
        drawStringCentered(fontHeadline, 71, 16);
        graphics.setFont(mediumFont);
        graphics.setColor(0xFFFFFF);
        int cY = 39;
        int linestep = getFontLineHeight(mediumFont) - 2;
        int msgId = 72;
        for (int i = 0; i < 11; i++) {
            drawStringCentered(mediumFont, msgId++, cY);
            cY += linestep;
        }
    }

    /**
     * Draws ten lines cut from one string, then a footer. The string is chosen by
     * pageStringIds[textPage + textPageBase], so that sum must stay below 19.
     */
    private void drawPagedText(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.setFont(mediumFont);
        int cY = 43;
        int linestep = getFontLineHeight(mediumFont) - 2;
        int pageIndex = textPage + textPageBase;
        int endLine = pageIndex + 10;
        int textId = pageStringIds[pageIndex] & 0xff;
        int textLength = stringTable[textId].length();
        int lineStart = 0;
        for (int k = pageIndex; k < endLine; k++) {
            // lines are separated by '}'
            int lineEnd = textLength;
            // Scans from lineStart for the next '}'. With no separator left, the line runs to the end of
            // the string. For "AB}CD" the first pass draws "AB" and sets lineStart to 3; the second draws
            // "CD".
            for (int l = lineStart; l < textLength; l++) {
                if (stringTable[textId].charAt(l) == '}') {
                    lineEnd = l;
                    break;
                }
            }
            int slen = lineEnd - lineStart;
            graphics.drawSubstring(stringTable[textId], lineStart, slen,
                    (SCREEN_W - mediumFont.substringWidth(stringTable[textId], lineStart, slen)) / 2 + 1, cY,
                    Graphics.TOP | Graphics.LEFT);
            // Moving one past the separator ensures it is never drawn.
            lineStart = lineEnd + 1;
            cY += linestep;
        }
        // Footer is string 94 on the first page, 95 on the last and 96 otherwise. With a textPageCount
        // of 1, the first-page test wins.
        int footerId = 96;
        if (textPage == 0) {
            footerId = 94;
        } else if (textPage == textPageCount - 1) {
            footerId = 95;
        }
        drawStringCentered(mediumFont, footerId, cY);
        System.gc();
    }

    /**
     * Draws the credits script from top y creditsY, clipped to the inner 160 by 172 pixels. Text
     * lines advance y by the current font's height. Tile commands -1 and -2 draw two tiles at x 72
     * and 104, two pixels above the current y, without advancing it. Drawing stops once y reaches
     * the screen bottom or the script ends.
     */
    private void drawCreditsScroll(Graphics graphics) {
        graphics.setClip(8, 8, 160, 172);
        graphics.setColor(0xFFFFFF);
        int lineTop = creditsY;
        Font curFont = mediumFont;
        for (int dataIndex = 0; lineTop < SCREEN_H && dataIndex < creditsScript.length; dataIndex++) {
            byte val = creditsScript[dataIndex];
            if (val >= 0) {
                // only lines that may be visible are drawn
                if (lineTop >= -getFontLineHeight(curFont)) {
                    graphics.setFont(curFont);
                    drawStringCentered(curFont, val, lineTop);
                }
                lineTop += getFontLineHeight(curFont);
            } else if (val == -1) {
                drawTiles(360, 0, 0, 72, lineTop - 2);
                drawTiles(360, 0, 1, 104, lineTop - 2);
            } else if (val == -2) {
                drawTiles(340, 0, 0, 72, lineTop - 2);
                drawTiles(340, 0, 1, 104, lineTop - 2);
            } else if (val == -3) {
                curFont = fontSmall;
            } else if (val == -4) {
                curFont = mediumFont;
            } else if (val == -5) {
                curFont = fontHeadline;
            } else if (val == -6) {
                // colour given by the next three bytes (RGB)
                int r = creditsScript[++dataIndex] & 0xFF;
                // The & 0xFF masks turn negative bytes into 128 to 255, so each colour channel can
                // use its full range.
                int g = creditsScript[++dataIndex] & 0xFF;
                int b = creditsScript[++dataIndex] & 0xFF;
                graphics.setColor((r << 16) | (g << 8) | b & 0xFF);
            }
        }
        creditsY -= 2;
        // The script moves up two pixels per call. When the y after the last line is above 8, the
        // top of the clip area, the whole script has scrolled past and menuScreen is reset to 0.
        if (lineTop < 8) {
            menuScreen = 0;
        }
    }

    /**
     * Draws string 60 at (11, 186), then a centred label chosen by loadStatus: 87 for 1 or 2, 85
     * for 3, and string 0 for any other value.
     */
    private void drawLoadError(Graphics graphics) {
        graphics.setFont(mediumFont);
        graphics.setColor(0xFF0000);
        drawStringAt(graphics, 60, 11, 186);
        graphics.setColor(0xFFFFFF);
        int label = 0;
        if (loadStatus == 1 || loadStatus == 2) {
            label = 87;
        } else if (loadStatus == 3) {
            label = 85;
        }
        drawStringCentered(mediumFont, label, 99);
    }

    /**
     * Fills the screen with 0x200000, the backdrop colour used throughout, draws the border frame
     * and centres string 1 in red at y 18.
     */
    private void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(2097152);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        drawBorderFrame(graphics);
        graphics.setColor(0xFF0000);
        graphics.setFont(fontHeadline);
        drawStringCentered(fontHeadline, 1, 18);
    }

    /**
     * Same as the title screen without the headline.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(2097152);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        drawBorderFrame(graphics);
    }

    /**
     * Draws a bevelled bar at x 21 whose fill is pct of 132 pixels plus 2. For pct 50 the fill is
     * 50*132/100+2 = 68 pixels. The outline sits 2 pixels outside the 132 by 10 area, and a pct
     * over 100 draws the fill past it.
     */
    private void drawProgressBar(Graphics graphics, int pct, int cY, int color) {
        int barX = 21;
        int barW = 132;
        int barH = 10;

        int fillW = pct * barW / 100 + 2;
        graphics.setColor(color);
        graphics.drawRect(barX - 2, cY - 2, barW + 5, barH + 3);
        // filled part at about 66% brightness
        int dimR = (((color & 0xFF0000) >> 16) * 66 / 100) & 0xFFFFFF;
        int dimG = (((color & 0x00FF00) >> 8) * 66 / 100) & 0xFFFF;
        int dimB = (((color & 0x0000FF))) * 66 / 100;
        graphics.setColor(dimR << 16 | dimG << 8 | dimB);
        graphics.fillRect(barX, cY, fillW, barH);
        // light top and left edges
        graphics.setColor(color);
        graphics.drawLine(barX, cY, barX + fillW - 2, cY);
        graphics.drawLine(barX, cY + 1, barX, cY + (barH - 2));
        // dark bottom and right edges
        graphics.setColor(((color & 0xFF0000) >> 16) * 33 / 100 << 16 |
                ((color & 0x00FF00) >> 8) * 33 / 100 << 8 |
                (color & 0x0000FF) * 33 / 100);
        // The same per-channel scaling at 33% gives the shadow, so 0xFF0000 becomes 0x540000.
        graphics.drawLine(barX + 1, cY + (barH - 1), barX + fillW - 1, cY + (barH - 1));
        graphics.drawLine(barX + fillW - 1, cY + 1, barX + fillW - 1, cY + (barH - 2));
    }

    // eight nested rectangles, each about 10% darker than the previous one
    private void drawBorderFrame(Graphics graphics) {
        // Only the red channel is nonzero, so the frame steps red through 255, 229, 206, 185 and
        // so on. Integer division truncates each step, so the darkening compounds slightly faster
        // than 10%.
        int frameColor = 0xFF0000;
        for (int i = 0; i < 8; i++) {
            int x1 = i, y1 = i;
            int x2 = SCREEN_W - i - 1, y2 = SCREEN_H - i - 1;
            graphics.setColor(frameColor);
            graphics.drawLine(x1, y1, x2, y1);
            graphics.drawLine(x2, y1, x2, y2);
            graphics.drawLine(x2, y2, x1, y2);
            graphics.drawLine(x1, y2, x1, y1);
            int r = (frameColor & 0xFF0000) >> 16;
            int g = (frameColor & 0x00FF00) >> 8;
            int b = (frameColor & 0x0000FF);
            r = r * 90 / 100;
            g = g * 90 / 100;
            b = b * 90 / 100;
            frameColor = (r << 16) | (g << 8) | b;
        }
    }

    private void drawMessageAt(Graphics graphics, int msgId, int y) {
        // A msgId of 255 means no message. The two helpers below use the same check.
        if (msgId != 255) {
            drawStringCentered(mediumFont, msgId, y);
        }
    }

    private void drawMessageLeft(Graphics graphics, int msgId) {
        if (msgId != 255) {
            drawStringAt(graphics, msgId, 11, 186);
        }
    }

    private void drawMessageRight(Graphics graphics, int msgId) {
        if (msgId != 255) {
            drawRightAlignedText(graphics, mediumFont, msgId, 11, 186);
        }
    }

    private void drawStringAt(Graphics graphics, int sIdx, int textX, int textY) {
        graphics.drawString(stringTable[sIdx], textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * x = 176 - width - rightMargin, so the text's right edge sits rightMargin pixels from the
     * screen edge.
     */
    private void drawRightAlignedText(Graphics graphics, Font font, int msgId, int rightMargin, int y) {
        int strW = font.stringWidth(stringTable[msgId]);
        graphics.drawString(stringTable[msgId], SCREEN_W - strW - rightMargin, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one character of stringTable[6] so that it ends a ">"-wide gap before the right edge
     * of string msgId, with that string centred. For a 100-pixel string the right edge is
     * (176+100)/2 = 138.
     */
    private void drawCenteredSubstring(Graphics graphics, Font font, int msgId, int y, int charStart) {
        int totalW = font.stringWidth(stringTable[msgId]);
        int startX = (SCREEN_W + totalW) / 2;
        int charW = font.substringWidth(stringTable[6], charStart, 1);
        int indiW = font.stringWidth(">");
        graphics.drawSubstring(stringTable[6], charStart, 1, startX - (charW + indiW), y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres a six-digit number, taking the width of character 0 of stringTable[6] as the width
     * of every digit.
     */
    private void drawSixDigitsCentered(Font font, int y, int value) {
        int charW = font.substringWidth(stringTable[6], 0, 1);
        int totalW = charW * 6;
        drawSixDigits((SCREEN_W - totalW) / 2, y, value);
    }

    /**
     * Draws through currentGraphics, not a passed Graphics, so currentGraphics must be set before
     * any caller uses it. The font argument is only used for measuring.
     */
    private void drawStringCentered(Font font, int msgId, int y) {
        currentGraphics.drawString(stringTable[msgId], (SCREEN_W - font.stringWidth(stringTable[msgId])) / 2, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawCenteredSubstring but without the ">" gap: the character's right edge meets the
     * centred string's right edge.
     */
    private void drawRightSubstring(Graphics graphics, Font font, int msgId, int y, int charStart) {
        int totalW = font.stringWidth(stringTable[msgId]);
        int startX = (SCREEN_W + totalW) / 2;
        int charW = font.substringWidth(stringTable[6], charStart, 1);
        graphics.drawSubstring(stringTable[6], charStart, 1, startX - charW, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes the low six decimal digits as ASCII and keeps leading zeros: 1234 gives "001234" and
     * 1234567 gives "234567".
     */
    private void drawSixDigits(int x, int y, int value) {
        sixDigitBuffer[0] = (char) (48 + value / 100000 % 10);
        sixDigitBuffer[1] = (char) (48 + value / 10000 % 10);
        sixDigitBuffer[2] = (char) (48 + value / 1000 % 10);
        sixDigitBuffer[3] = (char) (48 + value / 100 % 10);
        sixDigitBuffer[4] = (char) (48 + value / 10 % 10);
        sixDigitBuffer[5] = (char) (48 + value % 10);
        currentGraphics.drawChars(sixDigitBuffer, 0, 6, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws two digits with a leading zero, so 7 gives "07". The value must be 0 to 99 for both
     * characters to be digits.
     */
    private void drawTwoDigits(int x, int y, int value) {
        twoDigitBuffer[0] = (char) (48 + value / 10);
        twoDigitBuffer[1] = (char) (48 + value % 10);
        currentGraphics.drawChars(twoDigitBuffer, 0, 2, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * All three sizes use the bold system face. Line spacing elsewhere is taken from these fonts'
     * heights.
     */
    private void initFonts() {
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeadline = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    private int getFontLineHeight(Font font) {
        return font.getHeight();
    }

    /**
     * Creates the random source, thirteen mutable 224 by 16 images and the fixed-size work arrays.
     * The slot arrays are sized as slot count times stride, matching clearObjectSlots: 20
     * projectiles of 15 shorts, 80 enemies of 13 and 40 effects of 10.
     */
    private void allocateBuffers() {
        random = new Random();
        rowBufferCount = 13;
        rowBuffers = new Image[rowBufferCount];
        for (int i = 0; i < rowBufferCount; i++) {
            rowBuffers[i] = Image.createImage(MAP_COLUMNS * TILE_SIZE, TILE_SIZE);
        }
        eventBuffer = new short[42];
        activeObjects = new short[300];
        effectPool = new short[1040];
        actors = new short[400];
        layerRecords = new short[990];
        layerCounts = new short[8];
        deferredSprites = new short[250];
        counts = new short[16];
        spawnHistory = new short[40];
        cheatFlags = new short[7];
        for (int i = 0; i < 7; i++) {
            cheatFlags[i] = 0;
        }
        cheatsUsed = false;
        nameBuffer = new char[SLOT_NAME_LEN];
        menuSelection = new short[11];
        menuScreen = 0;
    }

    // one loading step per call
    private void updateLoadStep() {
        // Each call performs only the step named by loadStep and then advances it, so control
        // returns to the caller between steps. The order matters: for example, readEntityHeader in
        // step 7 writes counts, which is created in step 0.
        if (loadStep == 0) {
            initSaveStore();
            allocateBuffers();
            loadStep = 1;
        } else if (loadStep == 1) {
            // a missing image does not stop loading
            loadMapImage();
            loadStep = 2;
        } else if (loadStep == 2) {
            loadSpriteImage();
            loadStep = 3;
        } else if (loadStep == 3) {
            initSounds();
            loadStep = 4;
        } else if (loadStep == 4) {
            spriteTable = new short[readResourceCount("/SpriteData.bin")];
            // This file has one extra word after the count, which is read and discarded before the
            // data.
            skipHeaderWord();
            readShortArray(spriteTable);
            loadStep = 5;
        } else if (loadStep == 5) {
            effectTypes = new short[readResourceCount("/FGObjectData.bin")];
            readShortArray(effectTypes);
            loadStep = 6;
        } else if (loadStep == 6) {
            objectTypes = new short[readResourceCount("/BGObjectData.bin")];
            readShortArray(objectTypes);
            loadStep = 7;
        } else if (loadStep == 7) {
            script = new short[readResourceCount("/EntityData.bin")];
            // Eight header words come after the count and before the data. readEntityHeader stores
            // them at the even indices 0 to 14 of counts.
            readEntityHeader();
            readShortArray(script);
            loadStep = 8;
        } else if (loadStep == 8) {
            clearHistory();
            // Every map is read once so that assignSlots and pushHistory can run for each stage.
            // The cells are dropped after each map, and loadStageData reads them again when a
            // stage starts.
            for (int i = 0; i < 5; i++) {
                mapCells = new short[readResourceCount(mapFiles[i])];
                readMapHeader();
                readShortArray(mapCells);
                assignSlots(i);
                pushHistory(i);
                mapCells = null;
                System.gc();
            }
            loadingPercents = null;
            // Loading ends here: gameState becomes 1 while loadStep stays 8.
            gameState = 1;
            menuScreen = 0;
        }
    }

    /**
     * Frees the previous map before allocating the next, so two maps are never held at once. The
     * reads follow the same order as the loading step: count, four header words, then cells.
     */
    private boolean loadStageData(int stage) {
        mapCells = null;
        System.gc();
        mapCells = new short[readResourceCount(mapFiles[stage])];
        readMapHeader();
        readShortArray(mapCells);
        return true;
    }

    private boolean startStage(int stage) {
        if (!loadStageData(stage)) {
            return false;
        }
        restoreHistory(stage);
        clearObjectSlots();
        refreshEntityFlags();
        minMapOffsetY = 0;
        // Rows are 16 pixels high, and maxMapOffsetY starts at mapHeightPx - 176, the bottom 176 pixels of
        // the map. With 100 rows, mapHeightPx is 1600, maxMapOffsetY 1424 and maxPlayerY 6352.
        mapHeightPx = mapRows * TILE_SIZE;
        maxMapOffsetY = mapHeightPx - 176;
        // positions are kept in quarter pixels
        minPlayerY = (minMapOffsetY << 2) + 48;
        maxPlayerY = (mapHeightPx << 2) - 48;
        // Reads the stage's start pair: stage 1 uses indices 2 and 3, so playerX = 120 << 2 = 480
        // and the start delay is 48.
        playerX = stageStartData[stage * 2 + 0] << 2;
        playerY = minMapOffsetY << 2;
        updateCamera();
        prevMapOffsetY = mapOffsetY;
        drawAllTiles();
        gameState = 3;
        initLevel(stageStartData[stage * 2 + 1]);
        playFrameReady = false;
        fullHudPending = true;
        vehicleInReach = false;
        boardingVehicle = false;
        reachedLevelEnd = false;
        lastBarHeight = 0;
        // Keeps the two low bits of a random int, so spawnVariant is 0 to 3.
        spawnVariant = random.nextInt() & 3;
        // The next multiple of 500 above the current playerStats[8]: 1234 gives 1500, and 1500
        // gives 2000.
        bonusThreshold = (playerStats[8] / 500 + 1) * 500;
        return true;
    }

    /**
     * Restarts within the loaded stage without rereading the map or clearing slots. The player
     * returns to the top scroll position, x passes through snapAwayFromWall, and the start delay is
     * fixed at 48.
     */
    private void resetStage() {
        refreshEntityFlags();
        playerY = minMapOffsetY << 2;
        playerX = snapAwayFromWall(playerX, playerY);
        updateCamera();
        prevMapOffsetY = mapOffsetY;
        drawAllTiles();
        gameState = 3;
        initLevel(48);
        playFrameReady = false;
        fullHudPending = true;
        vehicleInReach = false;
        boardingVehicle = false;
        reachedLevelEnd = false;
        lastBarHeight = 0;
    }

    /**
     * Resets only the first word of each slot: 0 for the 20 projectiles and -1 for the 80 enemies
     * and 40 effects. The -1 is the same value refreshEntityFlags writes to drop an enemy.
     */
    private void clearObjectSlots() {
        for (int i = 0; i < 20; i++) {
            activeObjects[i * 15 + 0] = 0;
        }
        for (int i = 0; i < 80; i++) {
            effectPool[i * 13 + 0] = -1;
        }
        for (int i = 0; i < 40; i++) {
            actors[i * 10 + 0] = -1;
        }
    }

    private void refreshEntityFlags() {
        for (int i = 0; i < 8; i++) {
            layerCounts[i] = 0;
        }
        for (int i = 0; i < 80; i++) {
            // An enemy is dropped when word 12 is -1, unless word 1 is 480 or 456. Enemies with
            // those values survive a restart.
            if (effectPool[i * 13 + 12] == -1 && effectPool[i * 13 + 1] != 480 && effectPool[i * 13 + 1] != 456) {
                effectPool[i * 13 + 0] = -1;
            }
        }
    }

    private void readMapHeader() {
        try {
            // Reads four unsigned header words. On a read error the fields keep their previous
            // values.
            codeGraphicBase = dataStream.readUnsignedShort();
            animTileLimit = dataStream.readUnsignedShort();
            baseRow = dataStream.readUnsignedShort();
            mapRows = dataStream.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    /**
     * Returns false when the image cannot be read. The loading step ignores the result and
     * continues.
     */
    private boolean loadMapImage() {
        try {
            backgroundImage = Image.createImage("/MapData.png");
        } catch (IOException e) {
            return false;
        }
        if (backgroundImage == null) {
            return false;
        }
        return true;
    }

    private void skipHeaderWord() {
        try {
            dataStream.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    private boolean loadSpriteImage() {
        try {
            spriteImage = Image.createImage("/SpriteData.png");
        } catch (IOException e) {
            return false;
        }
        if (spriteImage == null) {
            return false;
        }
        return true;
    }

    private void readEntityHeader() {
        try {
            for (int i = 0; i < 8; i++) {
                counts[i * 2 + 0] = dataStream.readShort();
            }
        } catch (IOException e) {
        }
    }

    // opens the resource and returns the count of shorts stored in it
    private int readResourceCount(String path) {
        try {
            // resourceSize is reset first, so a failed open or read gives 0. The caller then gets
            // an empty array and readShortArray reads nothing.
            resourceSize = 0;
            if (openResource(path)) {
                resourceSize = dataStream.readUnsignedShort();
            }
        } catch (IOException e) {
        }
        return resourceSize;
    }

    /**
     * Reads exactly resourceSize shorts into target, which must hold at least that many. It then
     * always closes the resource, even after an error, so any header reads must come before this
     * call.
     */
    private void readShortArray(short[] target) {
        try {
            if (target != null && resourceSize > 0) {
                for (int i = 0; i < resourceSize; i++) {
                    target[i] = dataStream.readShort();
                }
            }
        } catch (IOException e) {
        }
        closeResource();
        System.gc();
    }

    private boolean openResource(String path) {
        // Each open replaces the shared stream, which readResourceCount and all following reads
        // use until closeResource.
        resourceClass = getClass();
        resourceStream = resourceClass.getResourceAsStream(path);
        dataStream = new DataInputStream(resourceStream);
        return true;
    }

    private void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
        } catch (IOException e) {
        }
        dataStream = null;
        resourceClass = null;
    }

    /**
     * Repaints the full HUD: clears the screen, draws labels and tiles, then sets every dirty flag
     * so drawHudChanges draws all values. flags[3] picks the high-score label and its position.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(2097152);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        // scroll progress bar on the right edge
        int progH = mapOffsetY * 176 / (mapHeightPx - 176) + 1;
        graphics.setColor(0xD0D0D0);
        graphics.fillRect(172, 16 + (176 - progH), 2, progH);
        // Recording the drawn height lets drawHudChanges paint only the difference.
        lastBarHeight = progH;

        graphics.setFont(mediumFont);
        graphics.drawString("SCORE:", 3, 2, Graphics.TOP | Graphics.LEFT);
        drawClippedTiles(315, 0, 0, 114, 8);
        drawClippedTiles(310, 0, 0, 147, 8);
        drawClippedTiles(100, 0, 0, 14, 207);
        if (flags[3] == 0) {
            graphics.drawString("HI-SCORE:", 47, 194, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("HI:", 99, 194, Graphics.TOP | Graphics.LEFT);
        }
        mainAmmoDirty = secondaryAmmoDirty = livesDirty = lettersDirty = true;
        scoreChanged = hiScoreDirty = true;
        drawHudChanges(graphics);
    }

    // redraws only the HUD parts marked as changed
    private void drawHudChanges(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        int progH = mapOffsetY * 176 / (mapHeightPx - 176) + 1;
        // Only the change is painted. Growing from 89 to 95 fills 6 pixels at y 97 in the bar
        // colour; shrinking paints the backdrop over the removed top part.
        if (progH > lastBarHeight) {
            graphics.setColor(0xD0D0D0);
            graphics.fillRect(172, 16 + (176 - progH), 2, progH - lastBarHeight);
        } else if (lastBarHeight > progH) {
            graphics.setColor(2097152);
            graphics.fillRect(172, 16 + (176 - lastBarHeight), 2, lastBarHeight - progH);
        }
        lastBarHeight = progH;
        graphics.setColor(0xD0D0D0);
        graphics.setFont(mediumFont);
        // Each value area is cleared to the backdrop colour before it is redrawn. playerStats[8]
        // is shown times 100, so 1234 appears as 123400.
        if (scoreChanged) {
            scoreChanged = false;
            graphics.setColor(2097152);
            graphics.fillRect(52, 2, 34, 11);
            graphics.setColor(0xD0D0D0);
            drawSixDigits(52, 2, playerStats[8] * 100);
        }
        if (mainAmmoDirty) {
            mainAmmoDirty = false;
            graphics.setColor(2097152);
            graphics.fillRect(124, 2, 16, 11);
            graphics.setColor(0xD0D0D0);
            // When cheatFlags[2] is 1, both top counters show stringTable[5] instead of their numbers.
            // cheatFlags[1] does the same for the count at the bottom left.
            if (cheatFlags[2] == 1) {
                graphics.drawString(stringTable[5], 124, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(124, 2, playerStats[1]);
            }
        }
        if (secondaryAmmoDirty) {
            secondaryAmmoDirty = false;
            graphics.setColor(2097152);
            graphics.fillRect(155, 2, 16, 11);
            graphics.setColor(0xD0D0D0);
            if (cheatFlags[2] == 1) {
                graphics.drawString(stringTable[5], 155, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(155, 2, playerStats[3]);
            }
        }
        if (livesDirty) {
            livesDirty = false;
            graphics.setColor(2097152);
            graphics.fillRect(23, 194, 16, 11);
            graphics.setColor(0xD0D0D0);
            if (cheatFlags[1] == 1) {
                graphics.drawString(stringTable[5], 23, 194, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(23, 194, playerStats[0]);
            }
        }

        if (lettersDirty) {
            lettersDirty = false;
            // Letters are drawn only when flags[3] is 1, and the area is not cleared first. Each
            // letter of stringTable[2] is red when its entry in playerStats[9] to [13] is 1.
            if (flags[3] == 1) {
                // letters already earned are drawn in red
                int letterX = 52;
                for (int j = 0; j < 5; j++) {
                    graphics.setColor(playerStats[9 + j] == 1 ? 0xFF0000 : 0xD0D0D0);
                    graphics.drawSubstring(stringTable[2], j, 1, letterX, 194, Graphics.TOP | Graphics.LEFT);
                    letterX += mediumFont.substringWidth(stringTable[2], j, 1);
                }
            }
        }

        if (hiScoreDirty) {
            hiScoreDirty = false;
            graphics.setColor(2097152);
            graphics.fillRect(116, 194, 34, 11);
            graphics.setColor(0xD0D0D0);
            // The high score comes from getSlotHiScore(flags[3]) and is scaled by 100, like the
            // player's score.
            drawSixDigits(116, 194, getSlotHiScore(flags[3]) * 100);
        }

        // vertical gauge of 8 cells on the left edge
        if (playerStats[5] == 1) {
            int gaugeY = 60;
            drawClippedTiles(320, 0, 2, 2, gaugeY);
            gaugeY += 16;
            int i = 1;
            // Cells are drawn top to bottom as ei runs from 7 to 0. Frame 1 is used until ei
            // reaches fuelLevel - 1, then frame 0. With fuelLevel 3 the top five cells use frame 1
            // and the bottom three frame 0; fuelLevel 0 leaves all eight at frame 1.
            for (int ei = 7; ei >= 0; ei--) {
                if (ei == fuelLevel - 1) {
                    i = 0;
                }
                drawClippedTiles(320, 0, i, 2, gaugeY);
                gaugeY += 8;
            }
            // The loop ends at y 140, so the end cap with frame 3 goes at 148.
            gaugeY += 8;
            drawClippedTiles(320, 0, 3, 2, gaugeY);
        }
    }
}
