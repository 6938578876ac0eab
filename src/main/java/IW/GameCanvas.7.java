/*
 * Turns key events into game input and draws the sprites, menus and result screens. keyPressed,
 * keyRepeated and keyReleased only write key codes and event types into a 20-slot ring buffer.
 * processKeyQueue later drains it and sends each event to its handler; releases handled here clear
 * movement and aim state. matchCodeKey runs in the same path and toggles seven flags2 entries when
 * a six-key sequence is completed. Sprites are queued per layer, sorted by depth in
 * flushSpriteQueue and drawn by drawSpriteQueue. paint stores its Graphics in currentGraphics
 * first, and the tile helpers draw through that field.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 7 of 8 of the GameCanvas class. This part holds the key queue, the cheat-code matcher,
// the sprite queue and the drawing of the menu, status, bonus, score, rank, record, options
// and help screens. Members used here and declared in other parts:
//   private final byte[] dataFlags
//   private final String[] stringTable
//   private void onKeyEvent(int i)
//   private void onKeyHeld(int i)
//   private boolean isSelectKey(int i)
//   private void loadSaveRecord()
//   private void queueSound(int i)
//   private void setSlotPosY(int i, int i1)
//   private short getSlotPosX(int i)
//   private short getSlotPosY(int i)
//   private short getSlotType(int i)
//   private short getSlotCell(int i, int i1)
//   private int getFontLineHeight(Font font)
//   private void drawStringCentered(Font font, int i, int i1)
//   private void drawLineCentered(Font font, int i, int i1)
//   private void drawCenteredSubstring(Graphics graphics, Font font, int i, int i1, int i2)
//   private void drawRightSubstring(Graphics graphics, Font font, int i, int i1, int i2)
//   private void drawMessageCentered(Graphics graphics, int i)
//   private void drawMessageRight(Graphics graphics, int i)
//   private void drawMessageAt(Graphics graphics, int i, int i1)
//   private void drawProgressBar(Graphics graphics, int i, int i1, int i2)
//   private void drawSixDigits(int i, int i1, int i2)
//   private void drawHud(Graphics graphics)
//   private void paintMap(Graphics graphics)
//   private void drawHudChanges(Graphics graphics)
//   private void drawTitleScreen(Graphics graphics)
//   private void drawBackdrop(Graphics graphics)
//   private void drawBorderFrame(Graphics graphics)
//   private void drawMenuOptions(Graphics graphics)
//   private void drawNameEntry(Graphics graphics)
//   private void drawPagedText(Graphics graphics)
//   private void drawCreditsScroll(Graphics graphics)
//   private void drawRankingTable(Graphics graphics)
class GameCanvas extends FullCanvas implements Runnable {
    private Miroren_Warriors game;
    private Class resourceClass = null;
    private int frameCounter2;
    private int loadStatus = 0;
    /**
     * Set at the start of every paint call; drawClippedTiles and drawTiles draw only through this
     * field, so they are only meaningful while a paint call is in progress.
     */
    private Graphics currentGraphics;
    private Image[] images;
    private int gameState;
    private int hintIndex;
    private int frameCounter = 0;
    private int subState;
    private boolean fading;
    private boolean paused;
    private int dirX = 0;
    private int cooldown = 0;
    private int dirX2 = 0;
    private int dirY = 0;
    private int cursorY;
    private int phase = 0;
    private int bulletCount = 0;
    private int delayTimer = 0;
    private boolean aimed = false;
    private boolean debugMode = false;
    private int lives;
    private int ammo;
    private short[] flags;
    private short[] spriteData;
    private short[] playerStats;
    private short[] flags2;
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
     * Set when a code is switched on while this is false, and cleared by clearCodeFlags; while
     * set, frameTick 17 shows drawOptionsMenu instead of drawHelpScreen.
     */
    private boolean bossAlive = false;
    private boolean bossDefeated = false;
    private int pendingCount = 0;
    private short[] animData2;
    private short[] counts;
    private short[] animTimers;
    /**
     * In gameState 1 this selects the screen drawMenuScreen draws: 0..10 come from the dataFlags
     * rows, and 11..25 come from dataRows plus a dedicated draw method.
     */
    private int frameTick;
    private int cameraX;
    private int bonusY;
    private int menuY;
    private int helpPage2;
    private int fontHeight;
    private boolean dirtyTiles;
    private boolean bonusGranted;
    private Font mediumFont;
    private char[] nameBuffer;
    private int loopCounter;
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
    private int[] fontWidths;
    /**
     * Parallel to fontWidths: the entry at each slot is the event type for the key code stored at
     * the same slot there, and processKeyQueue reads both at keyQueueTail.
     */
    private byte[] fontFlags;
    private Image logoImage;
    /**
     * Layout data read by every sprite and tile routine. A sprite record holds four bounds values
     * (dx, dy, width, height), then the image offset (dx, dy) at which logoImage is drawn. A tile
     * frame header holds a base, a piece count and a row stride; pieces use the same six-value
     * layout.
     */
    private short[] spriteTable;
    /**
     * Draw records for eight layers, three shorts each (sprite record offset, x, top). Each layer
     * starts at its pointTable offset, so the table needs 990 entries for layer 7 (start 840,
     * capacity 50).
     */
    private short[] animTable;
    /**
     * Number of records stored in each of the eight layers; it is cleared only by
     * resetSpriteQueue.
     */
    private short[] animOffsets;
    /**
     * Deferred sprite records of five shorts each (count, sprite, x, depth, layer), up to 50
     * records; consumed records get a depth below animCount.
     */
    private short[] animDelays;
    /**
     * Number of deferred records, capped at 50 by enqueueSprite.
     */
    private int animIndex;
    /**
     * Smallest deferred depth. It starts at Integer.MAX_VALUE so the first record's depth replaces
     * it.
     */
    private int animCount;
    /**
     * Largest deferred depth, starting at 0; flushSpriteQueue begins its passes here.
     */
    private int animRepeat;
    /**
     * Write position in animDelays, always five times animIndex.
     */
    private int animLoops;

    // Seven cheat codes of six key codes each
    private final byte[] cheatCodeSeq = {55, 56, 55, 54, 54, 52, 57, 50, 54, 50, 51, 56, 54, 50, 51, 54, 50, 57, 50, 50, 51, 50,
            55, 55, 53, 52, 53, 53, 51, 55, 56, 52, 52, 55, 55, 56, 51, 51, 56, 54, 56, 55};

    /**
     * One triple per screen from frameTick 11 to 25 (15 triples): main message, centered message
     * and right-hand message ids. The -1 entries become 255 after the & 255 mask in
     * drawMenuScreen.
     */
    private final byte[] dataRows = {20, 60, 55, 33, 60, -1, 42, 60, -1, 33, 60, -1, 49, -1, 55, -1, -1, 55, -1, 60, -1, 68,
            67, 66, 49, 60, -1, -1, -1, 55, -1, -1, 55, -1, -1, 55, -1, -1, 55, -1, 60, -1, -1, 60, -1};
    /**
     * Text ids of menu items; a screen's items start at the offset in its dataFlags row. An entry
     * of 0 is replaced in drawMenuScreen with a text chosen from the current settings.
     */
    private final byte[] dataIndexes = {19, 20, 49, 21, 48, 47, 22, 59, 40, 19, 35, 37, 36, 19, 35, 37, 28, 29, 28, 29, 57, 56,
            59, 0, 0, 0, 0, 0, 51, 52, 91, 92, 93};
    /**
     * Two text ids picked by flags[3] for item 2 of screen 8, so flags[3] must be 0 or 1.
     */
    private final byte[] animationIds = {26, 27};
    /**
     * Two text ids picked by flags[1] for item 0 of screens 7 and 8.
     */
    private final byte[] pairMedium = {39, 38};
    /**
     * Two text ids picked by flags[3] for headings on the status, bonus and rank screens.
     */
    private final byte[] frameIdsB = {28, 29};
    private final byte[] dirOffsets = {17, -8, 0, -11, -17, -8};
    /**
     * Two groups of four key codes chosen by flags[0]; releasing entry 2 or 3 of the active group
     * clears aimed.
     */
    private final byte[] cheatKeyCodes = {53, 52, 55, 56, 54, 53, 57, 56};
    private final short[] laneX = {144, 160, 176, 272, 288, 304, 256, 256};
    /**
     * Pairs of (start offset in animTable, capacity in records) for each layer. Each start is the
     * previous start plus three times the previous capacity. For example, layer 1 starts at 90
     * with room for 5 records, so layer 2 starts at 105.
     */
    private final short[] pointTable = {0, 30, 90, 5, 105, 50, 255, 100, 555, 10, 585, 50, 735, 35, 840, 50};
    private final short[] dirDeltas = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
    /**
     * Progress-bar percentages for the loading screen, indexed by hintIndex.
     */
    private byte[] hintPercents = {20, 40, 50, 70, 75, 80, 85, 90, 100, 0, 0, 0};
    private final String[] mapFiles = {"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"};

    /**
     * Handles a queued release, and only in gameState 3. A release of -3 or -4 zeroes both
     * horizontal directions. A release of -1 or -2 zeroes dirY, and in phase 1 also cooldown,
     * since it is copied from the freshly zeroed dirY.
     */
    private void handleQueuedKey(int keyCode) {
        if (gameState == 3) {
            if (keyCode == -3 || keyCode == -4) {
                dirX2 = 0;
                dirX = dirX2;
            }

            if (keyCode == -1 || keyCode == -2 || keyCode == -1 || keyCode == -2) {
                dirY = 0;
                if (phase == 1) {
                    cooldown = dirY;
                }
            }

            // flags[0] selects a group of four, so flags[0] 1 compares against cheatKeyCodes[6]
            // and [7].
            if (keyCode == (cheatKeyCodes[flags[0] * 4 + 2]) || keyCode == cheatKeyCodes[flags[0] * 4 + 3]) {
                aimed = false;
            }
        }

    }

    // Process the key queue one slot at a time, handling each event exactly once.
    private void processKeyQueue() {
        // Dispatches events in arrival order until the read index catches the write index. An
        // event of any other type is still consumed, because the tail advances whatever the type.
        while (keyQueueTail != keyQueueHead) {
            if (fontFlags[keyQueueTail] == 1) {
                onKeyEvent(fontWidths[keyQueueTail]);
            } else if (fontFlags[keyQueueTail] == 2) {
                onKeyHeld(fontWidths[keyQueueTail]);
            } else if (fontFlags[keyQueueTail] == 4) {
                handleQueuedKey(fontWidths[keyQueueTail]);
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
            fontWidths[keyQueueHead] = keyCode;
            fontFlags[keyQueueHead] = 1;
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
            fontWidths[keyQueueHead] = keyCode;
            fontFlags[keyQueueHead] = 2;
            ++keyQueueHead;
            if (keyQueueHead == 20) {
                keyQueueHead = 0;
            }
        }

    }

    /**
     * Queued as type 4, which processKeyQueue routes to handleQueuedKey; releases in gameState 0
     * are dropped.
     */
    public void keyReleased(int keyCode) {
        if (gameState != 0) {
            fontWidths[keyQueueHead] = keyCode;
            fontFlags[keyQueueHead] = 4;
            ++keyQueueHead;
            if (keyQueueHead == 20) {
                keyQueueHead = 0;
            }
        }

    }

    /**
     * Switches all seven codes off and clears bossAlive, so the next activated code again runs the
     * first-activation branch of matchCodeKey.
     */
    private void clearCodeFlags() {
        for (int i = 0; i < 7; ++i) {
            flags2[i] = 0;
        }

        bossAlive = false;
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
                flags2[cheatIndex] ^= 1;
                cheatStep = 0;
                queueSound(4);
                if (flags2[cheatIndex] == 1) {
                    // Runs only for the first code switched on since bossAlive was last cleared.
                    // From gameState 3 it moves to gameState 1; otherwise it saves the current
                    // frameTick in cameraX. In both cases frameTick 16 makes drawMenuScreen show
                    // drawOptionsMenu.
                    if (!bossAlive) {
                        bossAlive = true;
                        if (gameState == 3) {
                            bossDefeated = true;
                            gameState = 1;
                        } else {
                            cameraX = frameTick;
                        }

                        frameTick = 16;
                    }

                    // Side effects on switch-on: code 0 zeroes playerStats[7], and code 6 sets the
                    // Y value of slots 0 and 1 to 4.
                    if (cheatIndex == 0) {
                        playerStats[7] = 0;
                    } else if (cheatIndex == 6) {
                        setSlotPosY(0, 4);
                        setSlotPosY(1, 4);
                    }
                } else {
                    // The code was switched off
                    if (cheatIndex == 0) {
                        // Side effects on switch-off apply to codes 0, 5 and 2 only; code 2 also
                        // raises dirtyTiles and bonusGranted after setting both stats to 99.
                        delayTimer = 0;
                    } else if (cheatIndex == 5) {
                        playerStats[6] = 306;
                    } else if (cheatIndex == 2) {
                        playerStats[1] = 99;
                        playerStats[3] = 99;
                        dirtyTiles = true;
                        bonusGranted = true;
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
            animOffsets[i] = 0;
        }

        animIndex = 0;
        animLoops = 0;
        animCount = Integer.MAX_VALUE;
        animRepeat = 0;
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
            short capacity = pointTable[2 * layer + 1];
            // Example: layer 1 (start 90, capacity 5) already holding 3 records with count 4
            // starts writing at 90 + 9 = 99, and stops after two records when the count reaches 5.
            pos = pointTable[2 * layer] + 3 * animOffsets[layer];
            // Depth is measured upward from y 192, so a larger depth places the sprite higher on
            // screen.
            top = 192 - depth;

            for (n = 0; n < count && animOffsets[layer] < capacity; ++n) {
                ++animOffsets[layer];
                animTable[pos++] = spriteTable[sprite++];
                animTable[pos++] = (short) x;
                animTable[pos++] = (short) top;
            }
        } else if ((layer & 0xffff) == 0x8003 && animIndex < 50) {
            // Deferred sprite, sorted by depth in flushSpriteQueue
            ++animIndex;
            animDelays[animLoops++] = (short) count;
            animDelays[animLoops++] = (short) sprite;
            animDelays[animLoops++] = (short) x;
            animDelays[animLoops++] = (short) depth;
            // Clears bit 15, so when flushSpriteQueue replays the record it goes straight into
            // layer 3.
            animDelays[animLoops++] = (short) (layer & ~0x8000 & 0xffff);
            // The min and max depths bound the passes of flushSpriteQueue.
            if (depth < animCount) {
                animCount = depth;
            }

            if (depth > animRepeat) {
                animRepeat = depth;
            }
        }

    }

    // Moves the deferred sprites into their layers, deepest first
    private void flushSpriteQueue() {
        // Does one pass per distinct depth, from animRepeat down. Each pass appends records at
        // that depth in insertion order, and finds the largest depth still pending. Example:
        // depths 10, 40, 10 append record 1 first, then records 0 and 2. Records lower on screen
        // are thus drawn later, on top. Consumed records are marked, not removed, so this expects
        // one flush per resetSpriteQueue.
        if (animIndex > 0) {
            int remaining = animIndex;
            int depth = animRepeat;

            while (depth >= animCount) {
                int nextDepth = animCount;

                for (int i = 0; i < animIndex; ++i) {
                    int entry = i * 5;
                    if (animDelays[entry + 3] == depth) {
                        enqueueSprite(animDelays[entry + 0], animDelays[entry + 1], animDelays[entry + 2], animDelays[entry + 3], animDelays[entry + 4]);
                        // Moving the depth below animCount stops the record from matching again or
                        // from being taken as nextDepth.
                        animDelays[entry + 3] = (short) (animCount - 1);
                        --remaining;
                        if (remaining == 0) {
                            return;
                        }
                    } else if (animDelays[entry + 3] > nextDepth) {
                        nextDepth = animDelays[entry + 3];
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
            if (animOffsets[layer] > 0) {
                int pos = pointTable[layer * 2];

                for (int n = 0; n < animOffsets[layer]; ++n) {
                    int sprite = animTable[pos++];
                    short x = animTable[pos++];
                    short y = animTable[pos++];
                    int left = x + spriteTable[sprite++];
                    int top = y + spriteTable[sprite++];
                    int right = left + spriteTable[sprite++];
                    int bottom = top + spriteTable[sprite++];
                    if (left < 0) {
                        left = 0;
                    }

                    if (top < 16) {
                        top = 16;
                    }

                    if (right > 170) {
                        right = 170;
                    }

                    if (bottom > 192) {
                        bottom = 192;
                    }

                    if (right > left && bottom > top) {
                        // currentGraphics is the same object as graphics when called from paint,
                        // so this resets the clip before it is narrowed to the sprite's rectangle.
                        currentGraphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(left, top, right - left, bottom - top);
                        // Anchor 20 is top-left; the image offset shifts logoImage so that the
                        // wanted area falls inside the clip.
                        graphics.drawImage(
                                logoImage,
                                x + spriteTable[sprite++],
                                y + spriteTable[sprite],
                                20);
                    }
                }
            }
        }

    }

    /**
     * The screen depends on gameState. In state 3, a pending paused flag gets one full HUD draw
     * and is cleared; otherwise the map, sprites and HUD changes are drawn only while fading is
     * set. Other states draw menu, title or loading screens, and unknown states draw nothing.
     */
    public void paint(Graphics graphics) {
        currentGraphics = graphics;
        if (gameState == 3) {
            if (paused) {
                paused = false;
                drawHud(graphics);
            } else {
                if (fading) {
                    paintMap(graphics);
                    drawSpriteQueue(graphics);
                    drawHudChanges(graphics);
                }

            }
        } else if (gameState == 1) {
            drawMenuScreen(graphics);
            if (frameTick == 23) {
                drawBorderFrame(graphics);
            }
        } else {
            if (gameState == 0) {
                drawTitleScreen(graphics);

                graphics.setFont(mediumFont);
                if (loadStatus != 0) {
                    drawMenuOptions(graphics);
                } else {
                    graphics.setColor(16777215);
                    drawStringCentered(mediumFont, 17, 93);
                    // The loading bar shows the percentage hintPercents gives for the current
                    // hintIndex, drawn in white.
                    drawProgressBar(graphics, (hintPercents[hintIndex]), 151, 16777215);
                }
            } else if (gameState == 2 || gameState == 4) {
                drawTitleScreen(graphics);
                graphics.setFont(mediumFont);
                graphics.setColor(16777215);
                drawStringCentered(mediumFont, 18, 97);
                // The third argument is the value from getSlotPosX for slot flags[3], plus one.
                drawRightSubstring(graphics, mediumFont, 18, 97, getSlotPosX(flags[3]) + 1);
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
            currentGraphics.setClip(0, 0, 176, 208);
            currentGraphics.clipRect(
                    x + spriteTable[piece++],
                    y + spriteTable[piece++],
                    spriteTable[piece++],
                    spriteTable[piece++]);

            currentGraphics.drawImage(
                    logoImage,
                    x + spriteTable[piece++],
                    y + spriteTable[piece],
                    20);
        }

        currentGraphics.setClip(0, 0, 176, 208);
        currentGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Same frame layout as drawClippedTiles, but each piece's clipRect narrows the clip already in
     * force instead of starting from the full screen. The clip saved at entry is restored
     * afterwards.
     */
    private void drawTiles(int pos, int row, int col, int clipX, int clipY) {
        int clipXCpy = currentGraphics.getClipX();
        int clipYCpy = currentGraphics.getClipY();
        int clipWCpy = currentGraphics.getClipWidth();
        int clipHCpy = currentGraphics.getClipHeight();

        int far0 = spriteTable[pos + 0] + row * spriteTable[pos + 2] + col * spriteTable[pos + 1];

        for (int i = spriteTable[pos + 1] - 1; i >= 0; i--) {
            int spt = spriteTable[far0++];
            // Clip to the piece's rectangle, then draw the sheet offset so the piece falls inside it
            currentGraphics.clipRect(clipX + spriteTable[spt + 0], clipY + spriteTable[spt + 1], spriteTable[spt + 2], spriteTable[spt + 3]);
            currentGraphics.drawImage(
                    logoImage,
                    clipX + spriteTable[spt + 4],
                    clipY + spriteTable[spt + 5],
                    20);

        }

        // Restore the previous clip
        currentGraphics.setClip(0, 0, 176, 208);
        currentGraphics.clipRect(clipXCpy, clipYCpy, clipWCpy, clipHCpy);

    }

    /**
     * Screens 0..10 are data-driven: a five-value dataFlags row gives the main, centered and right
     * message ids, the item count and the dataIndexes start. Screens 11..25 use a dataRows triple
     * plus a dedicated draw method. The backdrop replaces the title image only for frameTick 23
     * and 24.
     */
    private void drawMenuScreen(Graphics g) {
        if (frameTick == 24 || frameTick == 23) {
            drawBackdrop(g);
        } else {
            drawTitleScreen(g);
        }

        if (frameTick < 11) {
            if (frameTick == 0) {
                // Screen 0 also draws both pieces of frame 360 along the bottom, at x 123 and 155.
                drawClippedTiles(360, 0, 0, 123, 186);
                drawClippedTiles(360, 0, 1, 155, 186);
            }
            g.setFont(mediumFont);
            g.setColor(16711680);
            drawMessageCentered(g, dataFlags[frameTick * 5 + 1] & 255);
            drawMessageRight(g, dataFlags[frameTick * 5 + 2] & 255);
            g.setColor(16777215);

            // Shadows the fontHeight field; the spacing here uses the full line height.
            int fontHeight = getFontLineHeight(mediumFont) - 0;
            int y = 43;
            // Screen 9 shows bonusY above the main message, and menuY too unless it is 255; each
            // extra line pushes the message down by one line.
            if (frameTick == 9) {
                if (menuY == 255) {
                    drawStringCentered(mediumFont, bonusY, y);
                    drawMessageAt(g, dataFlags[frameTick * 5 + 0] & 255, y + fontHeight);
                } else {
                    drawStringCentered(mediumFont, bonusY, y);
                    y += fontHeight;
                    drawStringCentered(mediumFont, menuY, y);
                    drawMessageAt(g, dataFlags[frameTick * 5 + 0] & 255, y + fontHeight);
                }
            } else {
                drawMessageAt(g, dataFlags[frameTick * 5 + 0] & 255, y);
            }

            int menuItemCount = dataFlags[frameTick * 5 + 3] & 255;
            short selected = animTimers[frameTick * 1 + 0];

            // Centers the item list around y 112 using integer division. Example: 3 items and a
            // line height of 14 start at 112 - 14 = 98, giving 98, 112 and 126.
            int itemY = 112 - menuItemCount / 2 * fontHeight;

            for (int i = 0, item = 0; i < menuItemCount; ++i) {
                int textId = dataIndexes[item + (dataFlags[frameTick * 5 + 4] & 255)] & 255;
                // Text id 0 takes its text from the current settings
                if (textId == 0) {
                    // Only screens 7 and 8 fill in 0 ids. On other screens, or items not listed,
                    // textId stays 0 and text 0 is drawn.
                    if (frameTick == 8) {
                        if (item == 1) {
                            textId = 23;
                        } else if (item == 2) {
                            textId = animationIds[flags[3]];
                        } else if (item == 0) {
                            textId = pairMedium[flags[1]];
                        }
                    } else if (frameTick == 7) {
                        if (item == 1) {
                            textId = 23;
                        } else if (item == 0) {
                            textId = pairMedium[flags[1]];
                        }
                    }
                }

                g.setColor(16777215);
                // The selected item, taken from animTimers for this screen, is drawn in red and
                // the others in white.
                if (item == selected) {
                    g.setColor(16711680);
                }
                drawStringCentered(mediumFont, textId, itemY);
                // Screens 0, 2 and 3 overlay part of certain items with drawRightSubstring; the
                // last argument is getSlotPosX for flags[3] plus 1 or 2.
                if (frameTick == 0) {
                    if (item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotPosX(flags[3]) + 1);
                    }
                } else if (frameTick == 2) {
                    if (item == 1) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotPosX(flags[3]) + 1);
                    } else if (item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotPosX(flags[3]) + 2);
                    }
                } else if (frameTick == 3) {
                    if (item == 2 || item == 0) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotPosX(flags[3]) + 1);
                    } else if (item == 1) {
                        drawRightSubstring(g, mediumFont, textId, itemY, getSlotPosX(flags[3]) + 2);
                    }
                } else if (frameTick == 8) {
                    if (item == 1) {
                        short mode = flags[0];
                        // Draws the single character at index flags[0] of stringTable[65], ending
                        // one ">" width before the right edge of the centered item text. Example:
                        // text 100 wide ends at 138; with a character 8 wide and ">" 6 wide, x is
                        // 124.
                        g.drawSubstring(stringTable[65], mode, 1, (176 + mediumFont.stringWidth(stringTable[textId])) / 2 - (mediumFont.substringWidth(stringTable[65], mode, 1) + mediumFont.stringWidth(">")), itemY, 20);
                    }
                } else {
                    if (frameTick == 7) {
                        if (item == 1) {
                            short mode = flags[0];
                            g.drawSubstring(stringTable[65], mode, 1, (176 + mediumFont.stringWidth(stringTable[textId])) / 2 - (mediumFont.substringWidth(stringTable[65], mode, 1) + mediumFont.stringWidth(">")), itemY, 20);
                        }
                    }
                }

                if (item == selected) {
                    // Arrows on both sides of the selected item
                    drawClippedTiles(325, 0, 0, 18, itemY + fontHeight / 2);
                    drawClippedTiles(325, 0, 1, 158, itemY + fontHeight / 2);
                }
                ++item;
                itemY += fontHeight;
            }

        } else {
            // Row index is (frameTick - 11) * 3, so frameTick 14 reads dataRows[9] to [11].
            g.setFont(mediumFont);
            g.setColor(16711680);
            drawMessageCentered(g, dataRows[(frameTick - 11) * 3 + 1] & 255);
            drawMessageRight(g, dataRows[(frameTick - 11) * 3 + 2] & 255);
            g.setColor(16777215);
            drawMessageAt(g, dataRows[(frameTick - 11) * 3 + 0] & 255, 43);
            if (frameTick == 11) {
                drawStatusScreen(g);
            } else if (frameTick == 12) {
                drawBonusScreen(g);
            } else if (frameTick == 13) {
                drawScoreScreen(g);
            } else if (frameTick == 14) {
                drawRankScreen(g);
            } else if (frameTick == 15 || frameTick == 19) {
                drawRecordTable(g);
            } else if (frameTick == 16) {
                drawOptionsMenu(g);
            } else if (frameTick == 17) {
                // While bossAlive is set, screen 17 shows the same page as screen 16.
                if (!bossAlive) {
                    drawHelpScreen(g);
                } else {
                    drawOptionsMenu(g);
                }
            } else if (frameTick == 18) {
                drawNameEntry(g);
            } else if (frameTick == 20 || frameTick == 21 || frameTick == 22) {
                drawPagedText(g);
            } else if (frameTick == 23) {
                drawCreditsScroll(g);
            } else if (frameTick == 24) {
                drawRankingTable(g);
            } else if (frameTick == 25) {
                drawMenuOptions(g);
            }

        }

    }

    /**
     * Red heading with arrows on both sides, then two white label and value blocks; lines are 2
     * pixels tighter than the font height. Values are multiplied by 100 before drawLineCentered,
     * so ammo 7 is passed as 700.
     */
    private void drawStatusScreen(Graphics g) {
        g.setFont(mediumFont);
        g.setColor(16711680);
        int fontHeight = getFontLineHeight(mediumFont) - 2;
        int y = 70;
        drawStringCentered(mediumFont, 30, y);
        drawCenteredSubstring(g, mediumFont, 30, y, getSlotPosX(flags[3]) + 1);
        drawClippedTiles(325, 0, 0, 18, y + fontHeight / 2);
        drawClippedTiles(325, 0, 1, 158, y + fontHeight / 2);
        g.setColor(16777215);
        y = 95;
        drawStringCentered(mediumFont, 31, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, ammo * 100);
        y = 135;
        drawStringCentered(mediumFont, frameIdsB[flags[3]], y);
        y += fontHeight;
        drawStringCentered(mediumFont, 24, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, getSlotType(flags[3]) * 100);
    }

    /**
     * The last block, text 32 with ammo * 100, appears only when getSlotPosX is below getSlotPosY
     * for slot flags[3].
     */
    private void drawBonusScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int fontHeight = getFontLineHeight(mediumFont) - 2;
        int y = 68;
        drawStringCentered(mediumFont, this.frameIdsB[this.flags[3]], y);
        y += fontHeight;
        drawStringCentered(mediumFont, 18, y);
        drawRightSubstring(g, mediumFont, 18, y, getSlotPosX(this.flags[3]) + 1);
        y += fontHeight;
        drawStringCentered(mediumFont, 34, y);
        y = 118;
        drawStringCentered(mediumFont, 16, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, this.playerStats[8] * 100);
        if (getSlotPosX(this.flags[3]) < this.getSlotPosY(this.flags[3])) {
            y = 156;
            drawStringCentered(mediumFont, 32, y);
            y += fontHeight;
            drawLineCentered(mediumFont, y, this.ammo * 100);

        }
    }

    /**
     * Two label and value pairs: playerStats[8] and the first cell of slot flags[3], each times
     * 100.
     */
    private void drawScoreScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int fontHeight = getFontLineHeight(mediumFont) - 2;

        int y = 79;
        drawStringCentered(mediumFont, 43, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, this.playerStats[8] * 100);
        y = 122;
        drawStringCentered(mediumFont, 24, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, getSlotCell(this.flags[3], 0) * 100);
    }

    /**
     * Three heading lines at y 68, then the same two label and value pairs as drawScoreScreen,
     * placed lower at y 118 and 156.
     */
    private void drawRankScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int fontHeight = getFontLineHeight(mediumFont) - 2;

        int y = 68;
        drawStringCentered(mediumFont, 1, y);
        y += fontHeight;
        drawStringCentered(mediumFont, this.frameIdsB[flags[3]], y);
        y += fontHeight;
        drawStringCentered(mediumFont, 34, y);

        y = 118;
        drawStringCentered(mediumFont, 43, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, this.playerStats[8] * 100);

        y = 156;
        drawStringCentered(mediumFont, 24, y);
        y += fontHeight;
        drawLineCentered(mediumFont, y, this.getSlotCell(this.flags[3], 0) * 100);
    }

    /**
     * Eight rows: one character of stringTable[6] at index i + 1 as the rank at x 15, six digits
     * of the cell times 100 at x 35, and the name at x 103.
     */
    private void drawRecordTable(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);

        int fontHeight = getFontLineHeight(mediumFont) - 2;
        int y = 66;
        // Eight records: rank digit, score and name
        for (int i = 0; i < 8; ++i) {
            g.drawSubstring(stringTable[6], i + 1, 1, 15, y, 20);
            drawSixDigits(35, y, getSlotCell(flags[3], i) * 100);
            drawRecordName(g, 103, y, i);
            y += fontHeight;
        }
    }

    /**
     * Names are six shorts per record inside a 59-value block for slot flags[3], starting at
     * offset 15. Example: flags[3] 1 and record 2 read flags[86] to flags[91]. new String uses the
     * whole of nameBuffer, so it must be exactly six long for the loop below to cover it.
     */
    private void drawRecordName(Graphics g, int x, int y, int slot) {

        for (int i = 0; i < 6; ++i) {
            nameBuffer[i] = (char) (flags[59 * flags[3] + 15 + 6 * slot + i]);
        }

        // The cell width is the width of "W" less one, and each letter is centered on its cell's
        // left edge, x + i * charWidth.
        int charWidth = mediumFont.stringWidth("W") - 1;
        String name = new String(nameBuffer);

        // Each letter is centred in a fixed-width cell
        for (int i = 0; i < 6; ++i) {
            g.drawSubstring(name, i, 1,
                    x + i * charWidth - mediumFont.substringWidth(name, i, 1) / 2,
                    y,
                    20);
        }

    }

    /**
     * Seven fixed text ids from y 54, with one blank line after the third.
     */
    private void drawOptionsMenu(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        int fontHeight = getFontLineHeight(mediumFont) - 2;
        int y = 54;
        drawStringCentered(mediumFont, 53, y);
        y += fontHeight;
        drawStringCentered(mediumFont, 54, y);
        y += fontHeight;
        drawStringCentered(mediumFont, 83, y);
        y += fontHeight * 2;
        drawStringCentered(mediumFont, 57, y);
        y += fontHeight;
        drawStringCentered(mediumFont, 58, y);
        y += fontHeight;
        drawStringCentered(mediumFont, 21, y);
        y += fontHeight;
        drawStringCentered(mediumFont, 40, y);
    }

    /**
     * helpPage2 is used directly as a stringTable index, centered at y 104.
     */
    private void drawHelpScreen(Graphics g) {
        g.setColor(16777215);
        g.setFont(mediumFont);
        drawStringCentered(mediumFont, helpPage2, 104);
    }

}
