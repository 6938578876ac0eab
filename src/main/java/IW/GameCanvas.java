/*
 * Runs the game's main loop on its own thread and drives a state machine held in gameState. Each
 * pass calls processKeyQueue, advances the current state, repaints, and then sleeps so that a pass
 * lasts at least frameDelayMs. In play (state 3), updateGameState calls a fixed chain of per-frame
 * steps: level-exit check, spawning, events, player movement, camera, objects, collisions and
 * scoring. These steps share the player position, the playerStats array and the map window fields.
 * Player positions are kept in quarter-pixel units; updateCamera turns them into pixel window
 * offsets and screen positions. The constructor only probes audio, allocates buffers and loads
 * fonts, and loading proper runs later in state 0.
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
    private int resourceIndex;
    private Random random;
    /**
     * Milliseconds from the start of a loop pass up to the repaint request; it excludes the time
     * serviceRepaints spends painting.
     */
    private long frameWorkMs = 0L;
    /**
     * Painting time of the last pass: frameTotalMs minus frameWorkMs.
     */
    private long frameSlackMs = 0L;
    /**
     * Minimum length of one loop pass in milliseconds; run sleeps for whatever part of it the work
     * did not use.
     */
    private long frameDelayMs = 72L;
    private long frameTotalMs = 0L;
    /**
     * Load error code: 0 means no error, 1 means the record store threw, and 2 means its size was
     * not the expected 532. Any nonzero value pins the loop to state 1 with frameTick 25.
     */
    private int loadStatus = 0;
    private Graphics frameGraphics;
    private Graphics currentGraphics;
    private Image[] images;
    private Image bufferImage;
    private int canvasHeight;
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
    private int cameraX2;
    /**
     * Horizontal window offset in pixels, which updateCamera keeps between 0 and 54.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    private int scrollOffset = 0;
    private boolean fading;
    private boolean redrawMap;
    private boolean gameOver;
    /**
     * Upper pixel limit of the vertical window. updateCamera raises it 16 at a time as the player
     * advances, and moveMiroren lowers it only while bossActive is set.
     */
    private int baseColumn;
    private int mapRows;
    private short[] mapCells;
    private short[] tileData;
    private int tileCount = 0;
    private int mapWidth;
    private int mapHeight;
    private int mapTop;
    private int mapBottom;
    /**
     * Largest playerY, in quarter pixels, that moveMiroren allows.
     */
    private int bulletY;
    /**
     * Smallest playerY in quarter pixels; wherever it is set here it equals baseColumn * 4 + 48,
     * which is 12 pixels below the window's upper limit.
     */
    private int rightEdge;
    /**
     * Horizontal movement direction, multiplied by hitRange to give the step in quarter pixels.
     */
    private int dirX = 0;
    /**
     * Vertical movement direction, used by moveMiroren the same way as dirX.
     */
    private int cooldown = 0;
    private int fireDirX = 0;
    private int fireDirY = 0;
    private int playerX;
    private int playerY;
    /**
     * Player's on-screen x in pixels, set by updateCamera.
     */
    private int cursorY;
    /**
     * Player's on-screen y in pixels, set by updateCamera.
     */
    private int drawY;
    /**
     * Step per frame in quarter pixels. moveMiroren sets it to 12 or 10 on foot and scales it by
     * damage in a tank; because the step is taken before the new value is chosen, a change shows
     * only on the next frame.
     */
    private int hitRange = 12;
    private int facing = 0;
    private int turnDelay = 0;
    private int fireDelay = 0;
    private int walkFrame;
    /**
     * checkLevelExit ends a level only when this is 1, and moveMiroren calls handleBlockedStep only
     * when it is 0.
     */
    private int phase = 0;
    private int playerFrame;
    private int invulnerableTimer = 0;
    private int weaponLevel = 1;
    private int throwTimer = 0;
    private int animFrame = 0;
    private int blinkTimer = 0;
    private int fuelTimer = 0;
    /**
     * When this is 0 in a tank, moveMiroren sets the step to 0, so the tank cannot move.
     */
    private int fuelLevel = 0;
    private boolean firePressed = false;
    private boolean aimed = false;
    private boolean throwPressed = false;
    private boolean bossActive = false;
    private boolean blockedX;
    private boolean blockedY;
    private boolean tankPressed = false;
    private int levelIndex;
    /**
     * Score at which the next extra life is given; it rises by 500 each time it is reached.
     */
    private int bonusThreshold;
    private int enemyTimer;
    private short playerPower;
    private short bossHealth;
    private short spawnRow;
    private short spawnColumn;
    private RecordStore recordStore = null;
    private int newRecordId;
    private int recordStoreSize = -1;
    private byte[] saveBuffer;
    private int saveLength;
    private short[] flags;
    private short[] flags2;
    private short[] slotBackup;
    /**
     * Index 0 is raised by each extra life and capped at 99. Index 5 nonzero selects tank
     * movement, index 7 is tank damage, index 8 is the score capped at 9999, and indexes 9 to 13
     * are the five pick-up flags.
     */
    private short[] playerStats;
    private short[] statsBackup;
    private int objectCount;
    private int objectIndex = 0;
    private boolean bossAlive = false;
    private boolean bossDefeated = false;
    private short[] eventBuffer;
    private short[] eventQueue;
    private int eventCount = 0;
    private short[] animData;
    private short[] animData2;
    private int effectIndex = 0;
    private short[] activeObjects;
    private short[] actors;
    private short[] bulletData;
    private short[] bulletTable;
    private int bulletCount = 0;
    private int activeCount = 0;
    private short[] animTimers;
    private int frameTick;
    private int menuSelection;
    private int menuItemCount;
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    private int helpPage;
    private int helpPage2;
    private int scrollY;
    private int textX;
    private int textY;
    private int lives;
    /**
     * Incremented once per loop pass, so it counts frames.
     */
    private int blinkPhase = 0;
    private int idleTimer;
    private int fontHeight;
    private boolean dirtyTiles;
    private boolean soundEnabled;
    private boolean bombsDirty;
    private boolean actionDone;
    private boolean scoreChanged;
    private boolean hiScoreDirty;
    private Font largeFont;
    private Font mediumFont;
    private Font smallFont;
    private char[] keyBuffer;
    private char[] inputBuffer;
    private int[] charWidths;
    private int nameMaxLength = 9;
    private char[] nameBuffer;
    private String messageText = null;
    private int cheatIndex;
    private int cheatStep;
    private int textWidth;
    private int textHeight;
    private short keyQueueHead = 0;
    private short keyQueueTail = 0;
    private int[] fontWidths;
    private byte[] fontFlags;
    private Image logoImage;
    private short[] spriteTable;
    private short[] animOffsets;
    private short[] animDelays;
    private short[] counts;
    private int spriteCount;
    private int spriteOrder;
    private int soundIndex;
    private int soundDelay;
    private Player[] players;
    private byte[] soundQueue;
    private boolean menuOpen = false;
    private final byte[] dataCosts = new byte[] {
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
    private final byte[] keyLayout = new byte[] {
        (byte) 0, (byte) 0xFB, (byte) 1, (byte) 0xFC,
        (byte) 0, (byte) 89, (byte) 0, (byte) 0xFE, (byte) 0,
        (byte) 15, (byte) 13, (byte) 14, (byte) 0, (byte) 88,
        (byte) 0, (byte) 0xFF, (byte) 0, (byte) 12, (byte) 0xFD,
        (byte) 10, (byte) 0xFC, (byte) 0, (byte) 11, (byte) 12,
        (byte) 0, (byte) 7, (byte) 8, (byte) 9, (byte) 0
    };
    private final byte[] dataFlags = new byte[] {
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
    private final byte[] dataRows = new byte[] {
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
    private final byte[] dataIndexes = new byte[] {
        (byte) 19, (byte) 20, (byte) 49, (byte) 21, (byte)
        48, (byte) 47, (byte) 22, (byte) 59, (byte) 40, (byte) 19,
        (byte) 35, (byte) 37, (byte) 36, (byte) 19, (byte) 35,
        (byte) 37, (byte) 28, (byte) 29, (byte) 28, (byte) 29, (byte) 57, (byte)
        56, (byte) 59, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte)
        0, (byte) 51, (byte) 52, (byte) 91, (byte) 92, (byte) 93
    };
    private final String[] texts = new String[] {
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
    private final byte[] charCodes = new byte[] {
        (byte) 0x63, (byte) 0x64, (byte) 0x65, (byte) 0x66,
        (byte) 0x67, (byte) 0x68, (byte) 0x69, (byte) 0x6A, (byte) 0x6B,
        (byte) 0x6C,(byte) 0x6D, (byte) 0x6E, (byte) 0x6F, (byte) 0x70, (byte) 0x71, (byte)
        0x72, (byte) 0x73, (byte) 0x74, (byte) 0x75
    };
    private final byte[] pairSmall = new byte[] { (byte) 26, (byte) 27 };
    private final byte[] pairMedium = new byte[] { (byte) 0x27, (byte) 0x26 };
    private final byte[] pairLarge = new byte[] { (byte) 28, (byte) 29 };
    private final byte[] digitTable = new byte[] {
        (byte) 3, (byte) 2, (byte) 1, (byte) 0,
        (byte) 0, (byte) 0, (byte) 4, (byte) 5, (byte) 6, (byte) 7
    };
    private final byte[] dirTable = new byte[] { (byte) 8, (byte) 0, (byte) 0xF8 };
    private final byte[] dirOffsets = new byte[] {
        (byte) 0x11, (byte) 0xF8,
        (byte) 0, (byte) 0xF5, (byte) 0xEF, (byte) 0xF8
    };
    private final byte[] keyMap = new byte[] {
        (byte) 5, (byte) 4, (byte) 3, (byte) 6, (byte)
        0xFF, (byte) 2, (byte) 7, (byte) 0, (byte) 1
    };
    private final byte[] offsetsA = new byte[] {
        (byte) 0x48, (byte) 0x14,
        (byte) 0, (byte) 0, (byte) 0xE4, (byte) 0xCC, (byte) 0, (byte) 0, (byte) 0xB4, (byte)
        0x14
    };
    private final byte[] offsetsB = new byte[] {
        (byte) 0x48, (byte) 0x14,
        (byte) 0, (byte) 0, (byte) 0xE4, (byte) 0xCC, (byte) 0, (byte) 0, (byte) 0xB4, (byte)
        0x14
    };
    private final byte[] cheatKeyCodes = new byte[] {
        (byte) 0x35, (byte) 0x34, (byte) 0x37, (byte) 0x38,
        (byte) 0x36, (byte) 0x35, (byte) 0x39, (byte) 0x38
    };
    private final short[] laneX = new short[] {
        (short) 0x0090, (short) 0x00A0,
        (short) 0x00B0, (short) 0x0110,
        (short) 0x0120, (short) 0x0130, (short) 0x0100, (short)
        0x0100
    };
    private final short[] pointTable = new short[] {
        (short) 0, (short) 0x001E, (short) 0x005A, (short) 5,
        (short) 0x0069, (short) 0x0032, (short) 0x00FF, (short) 0x0064, (short) 0x022B,
        (short) 10, (short) 0x0249, (short) 0x0032, (short) 0x02DF, (short) 0x0023, (short)
        0x0348, (short) 0x0032
    };
    private final short[] fireIntervals = new short[] {
        (short) 0x012C, (short) 0x0118, (short) 0x010E, (short) 0x0104,
        (short) 0x00FA, (short) 0x00F0, (short) 0x00E6, (short) 0x00DC
    };
    private final short[] rectTable = new short[] {
        (short) 80, (short) 60, (short) 120, (short) 48,
        (short) 168, (short) 48, (short) 112, (short) 48, (short) 112, (short) 32
    };
    private final byte[] dirDelta = new byte[] {
        (byte) 0, (byte) 1, (byte) 1, (byte) 1,
        (byte) 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 1, (byte) 1, (byte) 0, (byte)
        0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0, (byte) 1
    };
    private final short[] speedTable = new short[] {
        (short) 0, (short) 75, (short) 100, (short) 75,
        (short) 0, (short) 0xFFB5, (short) 0xFF9C, (short) 0xFFB5,
        (short) 100, (short) 75, (short) 0, (short) 0xFFB5,
        (short) 0xFF9C, (short) 0xFFB5, (short) 0, (short) 75
    };
    private final short[] arcOffsets = new short[] {
        (short) 0, (short) 0x0028, (short) 0x0046, (short) 0x005A,
        (short) 0x0064, (short) 0x005A, (short) 0x0046, (short) 0x0028, (short) 0,
        (short) 0xFFD8, (short) 0xFFBA, (short) 0xFFA6, (short) 0xFF9C, (short) 0xFFA6,
        (short) 0xFFBA, (short) 0xFFD8, (short) 0x0064, (short) 0x005A, (short) 0x0046,
        (short) 0x0028, (short) 0, (short) 0xFFD8, (short) 0xFFBA, (short) 0xFFA6, (short)
        0xFF9C, (short) 0xFFA6, (short) 0xFFBA, (short) 0xFFD8, (short) 0, (short) 0x0028,
        (short) 0x0046, (short) 0x005A
    };
    private final short[] animTable2 = new short[] {
        (short) 0, (short) 0,
        (short) 0x0127, (short) 0x0127, (short)
        5, (short) 5, (short) 0x012C, (short) 0x012C,
        (short) 0x000A, (short) 10, (short) 0x0131, (short) 0x0131
    };
    private final short[] rectTable2 = new short[] {
        (short) 0x014A, (short) 0x014A, (short) 0x014F,
        (short) 0x014F
    };
    private final short[] bonusPoints = new short[] {
        (short) 200, (short) 400, (short) 400, (short) 600,
        (short) 1000, (short) 2000, (short) 100
    };
    private byte[] hintPercents = new byte[] {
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
     */
    private final byte[] soundLengths = new byte[] {
        (byte) 100, (byte) 6, (byte) 100, (byte) 2, (byte) 9,
        (byte) 100, (byte) 9, (byte) 2, (byte) 9
    };
    private final String[] mapFiles = new String[] {
        "/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"
    };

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

        this.inputBuffer = new char[2];
        this.keyBuffer = new char[6];
        this.fontWidths = new int[20];
        this.fontFlags = new byte[20];
        // Resets all 20 font width and flag entries to 0 before loadFonts runs.
        for(int idx = 0; idx < 20; ++idx) {
            this.fontWidths[idx] = 0;
            this.fontFlags[idx] = 0;
        }

        loadFonts();

        // gameState 0 makes run call updateLoadStep, which continues from loadStep 0.
        this.loadStep = 0;
        this.gameState = 0;
    }

    /**
     * Creates a thread that executes run and starts it, which begins the frame loop.
     */
    public void startThread() {
        this.gameThread = new Thread(this);
        if(this.gameThread != null) {
            this.gameThread.start();
        }

    }

    /**
     * Acts only during play (state 3). It moves the loop to state 1 with frameTick 6, empties the
     * sound queue, clears aimed and resets the animTimers entry for that tick. In any other state
     * it does nothing.
     */
    public void resumeGame() {
        if(this.gameState == 3) {
            clearSoundQueue();
            this.aimed = false;
            this.gameState = 1;
            this.frameTick = 6;
            this.animTimers[this.frameTick * 1 + 0] = 0;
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
        this.resumeGame();
    }

    /**
     * Loops until the thread is interrupted. Each pass does one state step, then one repaint that
     * it waits for, and then sleeps to fill out frameDelayMs.
     */
    public void run() {
        try {
            while(true) {
                long t = System.currentTimeMillis();
                this.blinkPhase++;
                this.processKeyQueue();
                // Once loading has left state 0, a load error overrides every other state on every
                // pass, forcing state 1 with frameTick 25.
                if(this.loadStatus != 0 && this.gameState != 0) {
                    this.gameState = 1;
                    this.frameTick = 25;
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
                        // With bossAlive set, defaults are loaded and menuOpen is set. Otherwise
                        // getSlotPosX of flags[3] picks the source: 0 loads defaults, and n > 0
                        // loads save slot n - 1, so a value of 1 reads slot 0.
                        if(this.bossAlive) {
                            this.loadDefaults();
                            this.menuOpen = true;
                        } else {
                            if(this.getSlotPosX(this.flags[3]) == 0) {
                                this.loadDefaults();
                                this.menuOpen = false;
                            } else {
                                this.loadSlotFromSave(this.getSlotPosX(this.flags[3]) - 1);
                            }

                            // Saved data is also restored when the slot's x value is below its y
                            // value, or when it equals 4.
                            if(this.getSlotPosX(this.flags[3]) < this.getSlotPosY(this.flags[3]) || this.getSlotPosX(this.flags[3]) == 4) {
                                this.restoreSaveData();
                            }
                        }

                        // Slots are backed up after any load or restore, and only then is the
                        // stage started at the slot's x position.
                        this.backupSlots();
                        this.startStage(this.getSlotPosX(this.flags[3]));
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
                            // top of the next pass turns into state 1 with frameTick 25.
                            if(this.recordStoreSize != 532) {
                                this.loadStatus = 2;
                            }
                        } catch (RecordStoreException re) {
                            this.loadStatus = 1;
                        }
                    }
                }

                // repaint only queues a paint, so frameWorkMs is measured before serviceRepaints
                // blocks until painting finishes.
                this.repaint();
                this.frameWorkMs = System.currentTimeMillis() - t;
                this.serviceRepaints();
                this.frameTotalMs = System.currentTimeMillis() - t;
                this.frameSlackMs = this.frameTotalMs - this.frameWorkMs;
                // For example, a pass that took 30 ms sleeps 42 ms, making 72 ms in total. A pass
                // at or over 72 ms only yields, so slow frames are not made up.
                if(this.frameTotalMs < this.frameDelayMs) {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.sleep(this.frameDelayMs - this.frameTotalMs);
                } else {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Runs one play frame. The order matters: the exit check reads gameOver and activeCount from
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
        this.wakeObjects();
        this.updatePlayerFrame();
        this.updateActors();
        this.updateEffects();
        this.flushSpriteQueue();
        this.updateScoreAndBonus();
        // Set on every play frame.
        this.fading = true;
    }

    /**
     * Ends the level once gameOver is set (by updateCamera when the player nears the window's
     * lower limit), activeCount is 0 and phase is 1. It then leaves play for state 1 and plays
     * sound 5. Slots below 4 get frameTick 12. Slot 4 also plays sound 2, adds 100 to the score
     * and uses frameTick 24. Larger slots keep the current frameTick.
     */
    private void checkLevelExit(){
        if(this.gameOver && this.activeCount == 0 && this.phase == 1) {
            this.clearSoundQueue();
            this.aimed = false;
            this.queueSound(5);
            this.gameState = 1;
            short slot = this.getSlotPosX(this.flags[3]);
            if(slot < 4) {
                this.frameTick = 12;
            } else if(slot == 4) {
                this.queueSound(2);
                this.frameTick = 24;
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

        // The best score for the current slot is raised only while bossAlive is clear. menuOpen
        // limits the jingle to the first time a new best is passed, until something else clears
        // it.
        if(!this.bossAlive && this.playerStats[8] > this.getSlotType(this.flags[3])) {
            this.setSlotType(this.flags[3], this.playerStats[8]);
            this.hiScoreDirty = true;
            if(!this.menuOpen) {
                this.menuOpen = true;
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
            this.bombsDirty = true;
            this.actionDone = true;
        }

        // Only one threshold is handled per frame. If the threshold is 500 and the score jumps to
        // 1100, one life is given now (threshold 1000) and a second on the next frame (threshold
        // 1500).
        if(this.playerStats[8] >= this.bonusThreshold) {
            this.bonusThreshold += 500;
            ++this.playerStats[0];
            extraLife = true;
            this.bombsDirty = true;
        }

        if(this.playerStats[0] > 99) {
            this.playerStats[0] = 99;
            this.bombsDirty = true;
        }

        if(extraLife) {
            this.queueSound(2);
        }
    }

    /**
     * Steps the player by direction times hitRange, clamps the result to the allowed area, and
     * then undoes the step along the axes that collide. It tries to keep one axis so the player
     * can slide along walls.
     */
    private void moveMiroren(){
        int oldX = this.playerX;
        int oldY = this.playerY;
        this.blockedX = false;
        this.blockedY = false;
        if(this.dirX != 0) {
            this.playerX += this.dirX * this.hitRange;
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

        if(this.cooldown != 0) {
            this.playerY += this.cooldown * this.hitRange;
            // While bossActive is set, moving above the upper limit does not stop the player.
            // Instead, the window's upper limit moves up by the step in pixels (12 quarter pixels
            // moves it 3 pixels), and rightEdge is recomputed from it.
            if(this.playerY < this.rightEdge) {
                if(!this.bossActive) {
                    this.playerY = this.rightEdge;
                    this.blockedY = true;
                } else {
                    this.baseColumn -= this.hitRange >> 2 & 0x3fff;
                    this.rightEdge = (this.baseColumn << 2) + 48;
                }
            } else if(this.playerY > this.bulletY) {
                this.playerY = this.bulletY;
                this.blockedY = true;
            }
        }

        boolean flag;
        // On foot, the tile under the old position picks the rule: a special tile means a 10-unit
        // step and isSolidTile tests, and anything else means a 12-unit step and
        // isBlockedVertically tests. While bossActive is set, no collision is tested on foot.
        if(this.playerStats[5] == 0) {
            if(!this.bossActive) {
                if(this.isSpecialTile(oldX, oldY)) {
                    this.hitRange = 10;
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
                            // A blocked vertical step calls handleBlockedStep only while phase is
                            // 0.
                            if(this.phase == 0) {
                                this.handleBlockedStep();
                            }
                        } else {
                            this.playerX = oldX;
                        }
                    }
                } else {
                    this.hitRange = 12;
                    if(this.isBlockedVertically(this.playerX, this.playerY)) {
                        flag = this.isBlockedVertically(oldX, this.playerY);
                        if(flag) {
                            flag = this.isBlockedVertically(this.playerX, oldY);
                            if(flag) {
                                this.playerX = oldX;
                            }

                            this.playerY = oldY;
                            if(this.phase == 0) {
                                this.handleBlockedStep();
                            }
                        } else {
                            this.playerX = oldX;
                        }
                    }
                }
            }
        } else {
            // In a tank: speed drops with damage, and stops when out of fuel
            this.hitRange = 12;
            // The tank moves 12 units undamaged, 9 with damage 1 (12 * 3 / 4), 6 with damage 2 or
            // more, and 0 without fuel.
            if(this.fuelLevel == 0) {
                this.hitRange = 0;
            } else if(this.playerStats[7] == 1) {
                this.hitRange = (byte)(this.hitRange * 3 / 4);
            } else if(this.playerStats[7] >= 2) {
                this.hitRange = (byte)(this.hitRange / 2);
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
                        this.handleBlockedStep();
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
        // down, clamped between baseColumn and cameraX2.
        if((this.playerX >> 2 & 0x3fff) <= 85) {
            this.cursorY = (this.playerX >> 2 & 0x3fff) + 0;
            this.mapOffsetX = 0;
        } else if((this.playerX >> 2 & 0x3fff) >= 139) {
            this.cursorY = (this.playerX >> 2 & 0x3fff) - 54 + 0;
            this.mapOffsetX = 54;
        } else {
            this.cursorY = 85;
            this.mapOffsetX = (this.playerX >> 2 & 0x3fff) - 85 - 0;
        }

        if((this.playerY >> 2 & 0x3fff) <= this.baseColumn + 48) {
            this.drawY = (this.playerY >> 2 & 0x3fff) - this.baseColumn;
            this.mapOffsetY = this.baseColumn;
        } else if((this.playerY >> 2 & 0x3fff) >= this.cameraX2 + 48) {
            this.drawY = (this.playerY >> 2 & 0x3fff) - this.cameraX2;
            this.mapOffsetY = this.cameraX2;
            this.gameOver = false;
            if((this.playerY >> 2 & 0x3fff) >= this.cameraX2 + 117) {
                this.gameOver = true;
            }
        } else {
            this.drawY = 48;
            this.mapOffsetY = (this.playerY >> 2 & 0x3fff) - 48;
        }

        // The upper limit moves down 16 pixels at most once per frame, each time the window gets
        // more than 64 pixels past it. For example, baseColumn 0 and offset 82 give baseColumn 16
        // and rightEdge 112, which stops the player from walking back above 28 pixels.
        if(this.mapOffsetY > this.baseColumn + 64) {
            this.baseColumn += 16;
            this.rightEdge = (this.baseColumn << 2) + 48;
        }

    }

}
