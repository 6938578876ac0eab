/*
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

class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Fixed screen size. Every layout in this class, from centring to the border frame and HUD, is
     * computed from these two values, so the class assumes a 176 by 208 display.
     */
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;
    /**
     * Used as both the column and the row spacing of the name-entry character grid.
     */
    private static final int NAME_COL_SPACING = 16;

    private Class resourceClass = null;
    private InputStream resourceStream = null;
    private DataInputStream dataStream = null;
    private int resourceSize;
    private Random random;
    private int loadStatus = 0;
    private Graphics currentGraphics;
    private Image[] frameImages;
    private Image mapImage;
    private int imageCount;
    private int gameMode;
    private int loadStep;
    private int tickCount = 0;
    private int scrollY;
    private int scrollProgress;
    private int lastScrollProgress = 0;
    private boolean stageOver;
    private boolean playerActive;
    private boolean bossReached;
    private int scrollTop;
    private int mapHeight;
    private short[] mapCells;
    private short[] slotTable;
    private int mapColumns;
    private int mapTileCount;
    private int mapObjectCount;
    private int mapRows;
    /**
     * Bounds kept in quarter pixels, like playerX and playerY. startStage sets them 48 units,
     * which is 12 pixels, inside the top and bottom of the map.
     */
    private int scrollLimitBottom;
    private int scrollLimitTop;
    private int stageTick = 0;
    private int frameCounter = 0;
    /**
     * Player position in quarter pixels: startStage shifts the stage's start x left by two, so an
     * x of 80 becomes 320.
     */
    private int playerX;
    private int playerY;
    private int scoreBonus = 0;
    private int idleCounter = 0;
    private int fuelLevel = 0;
    private boolean stageComplete = false;
    private boolean gameOver = false;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private int randomPhase;
    private int nextExtraLifeScore;
    private int selectedOption;
    private short stageNumber;
    private short[] flags;
    private short[] saveData;
    private short[] optionData;
    private short[] playerStats;
    private short[] flags2;
    private boolean flagsLoaded = false;
    private short[] fgObjects;
    private short[] enemySlots;
    private int enemyCount = 0;
    private short[] bgObjects;
    private short[] projectiles;
    private short[] entityData;
    private short[] effectSlots;
    private short[] entityHeader;
    private short[] animTable;
    private short[] animFrameCounters;
    private int frameTick;
    private int keyState;
    private int cursorCol;
    private int cursorRow;
    private int nameCursor;
    private int blinkPhase = 0;
    private int lastBarHeight;
    private boolean dirtyScoreLeft;
    private boolean dirtyScoreRight;
    private boolean dirtyBombs;
    private boolean dirtyRank;
    private boolean scoreChanged;
    private boolean hiScoreDirty;
    private Font fontSmall;
    private Font fontBody;
    private Font fontHeadline;
    /**
     * Reused by drawSixDigits and drawTwoDigits so that drawing a number allocates nothing. Both
     * must be non-null before a number is drawn.
     */
    private char[] sixDigitBuffer;
    private char[] twoDigitBuffer;
    private char[] nameBuffer;
    private int creditsY;
    private int pageCount;
    private int pageIndex;
    private int pageBase;
    private Image spriteImage;
    private short[] spriteData;
    private short[] tileAnimData;
    private short[] hitCounters;
    private short[] particleData;
    private int menuSelection;
    // credits script: values >= 0 are string ids, negative values are commands
    private final byte[] creditsScript = {0, -5, 1, -4, 0, 89, 0, -2, 0, 15, 13, 14, 0, 88, 0, -1, 0, 12, -3, 10, -4,
            0, 11, 12, 0, 7, 8, 9, 0};
    private final byte[] pageStringIds = {99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
            114, 115, 116, 117};
    private final byte[] directionTable = {5, 4, 3, 6, -1, 2, 7, 0, 1};
    private final short[] frameOffsets = {144, 160, 176, 272, 288, 304, 256, 256};
    // per stage: start x, start delay
    private final short[] stageStartData = {80, 60, 120, 48, 168, 48, 112, 48, 112, 32};
    /**
     * Two cycles of eight steps scaled by 100. The first eight start at 0 and the last eight start
     * at 100, a quarter cycle later.
     */
    private final short[] sineTable = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
    /**
     * Released at the end of the last loading step, so any later read finds null.
     */
    private byte[] hintPercents = {20, 40, 50, 70, 75, 80, 85, 90, 100, 0, 0, 0};
    /**
     * Indexed by stage number: five files, one for each pair in stageStartData.
     */
    private final String[] mapFiles = {"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin",
            "/MapData5.bin"};

    /**
     * Draws the character grid from stringTable[65], a cursor tile over the selected cell, and the
     * six-character name in nameBuffer. With 16-pixel spacing the grid origin is (176 - 7*16)/2 =
     * 32, so the eight columns centre on x = 32, 48, up to 144, each character shifted left by
     * half its own width.
     */
    private void drawNameEntry(Graphics graphics) {
        int length = stringTable[65].length();
        int cellW = NAME_COL_SPACING;
        int ox = (SCREEN_W - 7 * cellW) / 2;
        int lineh = cellW;
        int gy = 72;
        graphics.setColor(0xFFFFFF);
        graphics.setFont(fontBody);
        // character grid, 5 rows of 8
        int charCounter = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                graphics.drawSubstring(stringTable[65], charCounter, 1,
                        ox + col * cellW - fontBody.substringWidth(stringTable[65], charCounter, 1) / 2,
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
        int charWidth = fontBody.stringWidth("W") - 1;
        // Characters are placed at a pitch one pixel narrower than a "W", and each is centred on
        // its slot. dx centres five pitches, so the six slot centres run from dx to dx plus five
        // pitches.
        int dx = (SCREEN_W - 5 * charWidth) / 2;
        int y = 160;

        String nameStr = new String(nameBuffer);
        for (int i = 0; i < 6; i++) {
            // the character under the cursor blinks
            if (i != nameCursor || (blinkPhase & 4) != 0) {
                // The character at nameCursor is drawn only while bit 2 of blinkPhase is set, so
                // it disappears for four consecutive values out of every eight.
                graphics.drawSubstring(nameStr, i, 1, dx + i * charWidth - fontBody.substringWidth(nameStr, i, 1) / 2,
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a red headline from string 71, then the eleven consecutive strings 72 to 82 as centred
     * lines, each two pixels closer together than the font height.
     */
    private void drawRankingTable(Graphics graphics) {
        graphics.setColor(0xFF0000);
        graphics.setFont(fontHeadline);
        drawStringCentered(fontHeadline, 71, 16);
        graphics.setFont(fontBody);
        graphics.setColor(0xFFFFFF);
        int cY = 39;
        int linestep = getFontLineHeight(fontBody) - 2;
        int msgId = 72;
        for (int i = 0; i < 11; i++) {
            drawStringCentered(fontBody, msgId++, cY);
            cY += linestep;
        }
    }

    /**
     * Draws ten lines cut from one string, then a footer. The string is chosen by
     * pageStringIds[pageIndex + pageBase], so that sum must stay below 19.
     */
    private void drawPagedText(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.setFont(fontBody);
        int cY = 43;
        int linestep = getFontLineHeight(fontBody) - 2;
        int startLine = pageIndex + pageBase;
        int endLine = startLine + 10;
        int textId = pageStringIds[startLine] & 0xff;
        int textLength = stringTable[textId].length();
        int cX = 0;
        for (int k = startLine; k < endLine; k++) {
            // lines are separated by '}'
            int sl = textLength;
            // Scans from cX for the next '}'. With no separator left, the line runs to the end of
            // the string. For "AB}CD" the first pass draws "AB" and sets cX to 3; the second draws
            // "CD".
            for (int l = cX; l < textLength; l++) {
                if (stringTable[textId].charAt(l) == '}') {
                    sl = l;
                    break;
                }
            }
            int slen = sl - cX;
            graphics.drawSubstring(stringTable[textId], cX, slen,
                    (SCREEN_W - fontBody.substringWidth(stringTable[textId], cX, slen)) / 2 + 1, cY,
                    Graphics.TOP | Graphics.LEFT);
            // Moving one past the separator ensures it is never drawn.
            cX = sl + 1;
            cY += linestep;
        }
        // Footer is string 94 on the first page, 95 on the last and 96 otherwise. With a pageCount
        // of 1, the first-page test wins.
        int footerId = 96;
        if (pageIndex == 0) {
            footerId = 94;
        } else if (pageIndex == pageCount - 1) {
            footerId = 95;
        }
        drawStringCentered(fontBody, footerId, cY);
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
        int cnt = creditsY;
        Font curFont = fontBody;
        for (int dataIndex = 0; cnt < SCREEN_H && dataIndex < creditsScript.length; dataIndex++) {
            byte val = creditsScript[dataIndex];
            if (val >= 0) {
                // only lines that may be visible are drawn
                if (cnt >= -getFontLineHeight(curFont)) {
                    graphics.setFont(curFont);
                    drawStringCentered(curFont, val, cnt);
                }
                cnt += getFontLineHeight(curFont);
            } else if (val == -1) {
                drawTiles(360, 0, 0, 72, cnt - 2);
                drawTiles(360, 0, 1, 104, cnt - 2);
            } else if (val == -2) {
                drawTiles(340, 0, 0, 72, cnt - 2);
                drawTiles(340, 0, 1, 104, cnt - 2);
            } else if (val == -3) {
                curFont = fontSmall;
            } else if (val == -4) {
                curFont = fontBody;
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
        // top of the clip area, the whole script has scrolled past and frameTick is reset to 0.
        if (cnt < 8) {
            frameTick = 0;
        }
    }

    /**
     * Draws string 60 at (11, 186), then a centred label chosen by loadStatus: 87 for 1 or 2, 85
     * for 3, and string 0 for any other value.
     */
    private void drawMenuOptions(Graphics graphics) {
        graphics.setFont(fontBody);
        graphics.setColor(0xFF0000);
        drawStringAt(graphics, 60, 11, 186);
        graphics.setColor(0xFFFFFF);
        int label = 0;
        if (loadStatus == 1 || loadStatus == 2) {
            label = 87;
        } else if (loadStatus == 3) {
            label = 85;
        }
        drawStringCentered(fontBody, label, 99);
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
        int j = 0xFF0000;
        for (int i = 0; i < 8; i++) {
            int x1 = i, y1 = i;
            int x2 = SCREEN_W - i - 1, y2 = SCREEN_H - i - 1;
            graphics.setColor(j);
            graphics.drawLine(x1, y1, x2, y1);
            graphics.drawLine(x2, y1, x2, y2);
            graphics.drawLine(x2, y2, x1, y2);
            graphics.drawLine(x1, y2, x1, y1);
            int r = (j & 0xFF0000) >> 16;
            int g = (j & 0x00FF00) >> 8;
            int b = (j & 0x0000FF);
            r = r * 90 / 100;
            g = g * 90 / 100;
            b = b * 90 / 100;
            j = (r << 16) | (g << 8) | b;
        }
    }

    private void drawMessageAt(Graphics graphics, int msgId, int y) {
        // A msgId of 255 means no message. The two helpers below use the same check.
        if (msgId != 255) {
            drawStringCentered(fontBody, msgId, y);
        }
    }

    private void drawMessageCentered(Graphics graphics, int msgId) {
        if (msgId != 255) {
            drawStringAt(graphics, msgId, 11, 186);
        }
    }

    private void drawMessageRight(Graphics graphics, int msgId) {
        if (msgId != 255) {
            drawRightAlignedText(graphics, fontBody, msgId, 11, 186);
        }
    }

    private void drawStringAt(Graphics graphics, int sIdx, int dX, int dY) {
        graphics.drawString(stringTable[sIdx], dX, dY, Graphics.TOP | Graphics.LEFT);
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
    private void drawLineCentered(Font font, int y, int value) {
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
        fontBody = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeadline = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    private int getFontLineHeight(Font font) {
        return font.getHeight();
    }

    /**
     * Creates the random source, thirteen mutable 224 by 16 images and the fixed-size work arrays.
     * The slot arrays are sized as slot count times stride, matching clearProjectiles: 20
     * projectiles of 15 shorts, 80 enemies of 13 and 40 effects of 10.
     */
    private void allocateBuffers() {
        random = new Random();
        imageCount = 13;
        frameImages = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            frameImages[i] = Image.createImage(224, 16);
        }
        slotTable = new short[42];
        projectiles = new short[300];
        enemySlots = new short[1040];
        effectSlots = new short[400];
        tileAnimData = new short[990];
        hitCounters = new short[8];
        particleData = new short[250];
        entityHeader = new short[16];
        animTable = new short[40];
        flags2 = new short[7];
        for (int i = 0; i < 7; i++) {
            flags2[i] = 0;
        }
        flagsLoaded = false;
        nameBuffer = new char[6];
        animFrameCounters = new short[11];
        for (int i = 0; i < 11; i++) {
            animFrameCounters[0] = 0;
        }
        frameTick = 0;
    }

    // one loading step per call
    private void updateLoadStep() {
        // Each call performs only the step named by loadStep and then advances it, so control
        // returns to the caller between steps. The order matters: for example, readEntityHeader in
        // step 7 writes entityHeader, which is created in step 0.
        if (loadStep == 0) {
            initSaveStore();
            allocateBuffers();
            loadStep = 1;
        } else if (loadStep == 1) {
            // a missing image does not stop loading
            if (!loadMapImage()) {
            }
            loadStep = 2;
        } else if (loadStep == 2) {
            if (!loadSpriteImage()) {
            }
            loadStep = 3;
        } else if (loadStep == 3) {
            initSounds();
            loadStep = 4;
        } else if (loadStep == 4) {
            spriteData = new short[readResourceCount("/SpriteData.bin")];
            // This file has one extra word after the count, which is read and discarded before the
            // data.
            skipHeaderWord();
            readShortArray(spriteData);
            loadStep = 5;
        } else if (loadStep == 5) {
            fgObjects = new short[readResourceCount("/FGObjectData.bin")];
            readShortArray(fgObjects);
            loadStep = 6;
        } else if (loadStep == 6) {
            bgObjects = new short[readResourceCount("/BGObjectData.bin")];
            readShortArray(bgObjects);
            loadStep = 7;
        } else if (loadStep == 7) {
            entityData = new short[readResourceCount("/EntityData.bin")];
            // Eight header words come after the count and before the data. readEntityHeader stores
            // them at the even indices 0 to 14 of entityHeader.
            readEntityHeader();
            readShortArray(entityData);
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
            hintPercents = null;
            // Loading ends here: gameMode becomes 1 while loadStep stays 8.
            gameMode = 1;
            frameTick = 0;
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
        clearProjectiles();
        refreshEntityFlags();
        scrollTop = 0;
        // Rows are 16 pixels high, and scrollY starts at mapHeight - 176, the bottom 176 pixels of
        // the map. With 100 rows, mapHeight is 1600, scrollY 1424 and scrollLimitBottom 6352.
        mapHeight = mapRows * 16;
        scrollY = mapHeight - 176;
        // positions are kept in quarter pixels
        scrollLimitTop = (scrollTop << 2) + 48;
        scrollLimitBottom = (mapHeight << 2) - 48;
        // Reads the stage's start pair: stage 1 uses indices 2 and 3, so playerX = 120 << 2 = 480
        // and the start delay is 48.
        playerX = stageStartData[stage * 2 + 0] << 2;
        playerY = scrollTop << 2;
        updateCamera();
        lastScrollProgress = scrollProgress;
        drawAllTiles();
        gameMode = 3;
        setStartDelay(stageStartData[stage * 2 + 1]);
        stageOver = false;
        playerActive = true;
        stageComplete = false;
        gameOver = false;
        bossReached = false;
        lastBarHeight = 0;
        // Keeps the two low bits of a random int, so randomPhase is 0 to 3.
        randomPhase = random.nextInt() & 3;
        // The next multiple of 500 above the current playerStats[8]: 1234 gives 1500, and 1500
        // gives 2000.
        nextExtraLifeScore = (playerStats[8] / 500 + 1) * 500;
        return true;
    }

    /**
     * Restarts within the loaded stage without rereading the map or clearing slots. The player
     * returns to the top scroll position, x passes through findSpawnX, and the start delay is
     * fixed at 48.
     */
    private void resetStage() {
        refreshEntityFlags();
        playerY = scrollTop << 2;
        playerX = findSpawnX(playerX, playerY);
        updateCamera();
        lastScrollProgress = scrollProgress;
        drawAllTiles();
        gameMode = 3;
        setStartDelay(48);
        stageOver = false;
        playerActive = true;
        stageComplete = false;
        gameOver = false;
        bossReached = false;
        lastBarHeight = 0;
    }

    /**
     * Resets only the first word of each slot: 0 for the 20 projectiles and -1 for the 80 enemies
     * and 40 effects. The -1 is the same value refreshEntityFlags writes to drop an enemy.
     */
    private void clearProjectiles() {
        for (int i = 0; i < 20; i++) {
            projectiles[i * 15 + 0] = 0;
        }
        for (int i = 0; i < 80; i++) {
            enemySlots[i * 13 + 0] = -1;
        }
        for (int i = 0; i < 40; i++) {
            effectSlots[i * 10 + 0] = -1;
        }
    }

    private void refreshEntityFlags() {
        for (int i = 0; i < 8; i++) {
            hitCounters[i] = 0;
        }
        for (int i = 0; i < 80; i++) {
            // An enemy is dropped when word 12 is -1, unless word 1 is 480 or 456. Enemies with
            // those values survive a restart.
            if (enemySlots[i * 13 + 12] == -1 && enemySlots[i * 13 + 1] != 480 && enemySlots[i * 13 + 1] != 456) {
                enemySlots[i * 13 + 0] = -1;
            }
        }
    }

    private void readMapHeader() {
        try {
            // Reads four unsigned header words. On a read error the fields keep their previous
            // values.
            mapColumns = dataStream.readUnsignedShort();
            mapTileCount = dataStream.readUnsignedShort();
            mapObjectCount = dataStream.readUnsignedShort();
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
            mapImage = Image.createImage("/MapData.png");
        } catch (IOException e) {
            return false;
        }
        if (mapImage == null) {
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
                entityHeader[i * 2 + 0] = dataStream.readShort();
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
        int progH = scrollProgress * 176 / (mapHeight - 176) + 1;
        graphics.setColor(0xD0D0D0);
        graphics.fillRect(172, 16 + (176 - progH), 2, progH);
        // Recording the drawn height lets drawHudChanges paint only the difference.
        lastBarHeight = progH;

        graphics.setFont(fontBody);
        graphics.drawString("SCORE:", 3, 2, Graphics.TOP | Graphics.LEFT);
        drawClippedTiles(315, 0, 0, 114, 8);
        drawClippedTiles(310, 0, 0, 147, 8);
        drawClippedTiles(100, 0, 0, 14, 207);
        if (flags[3] == 0) {
            graphics.drawString("HI-SCORE:", 47, 194, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("HI:", 99, 194, Graphics.TOP | Graphics.LEFT);
        }
        dirtyScoreLeft = dirtyScoreRight = dirtyBombs = dirtyRank = true;
        scoreChanged = hiScoreDirty = true;
        drawHudChanges(graphics);
    }

    // redraws only the HUD parts marked as changed
    private void drawHudChanges(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        int progH = scrollProgress * 176 / (mapHeight - 176) + 1;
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
        graphics.setFont(fontBody);
        // Each value area is cleared to the backdrop colour before it is redrawn. playerStats[8]
        // is shown times 100, so 1234 appears as 123400.
        if (scoreChanged) {
            scoreChanged = false;
            graphics.setColor(2097152);
            graphics.fillRect(52, 2, 34, 11);
            graphics.setColor(0xD0D0D0);
            drawSixDigits(52, 2, playerStats[8] * 100);
        }
        if (dirtyScoreLeft) {
            dirtyScoreLeft = false;
            graphics.setColor(2097152);
            graphics.fillRect(124, 2, 16, 11);
            graphics.setColor(0xD0D0D0);
            // When flags2[2] is 1, both top counters show stringTable[5] instead of their numbers.
            // flags2[1] does the same for the count at the bottom left.
            if (flags2[2] == 1) {
                graphics.drawString(stringTable[5], 124, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(124, 2, playerStats[1]);
            }
        }
        if (dirtyScoreRight) {
            dirtyScoreRight = false;
            graphics.setColor(2097152);
            graphics.fillRect(155, 2, 16, 11);
            graphics.setColor(0xD0D0D0);
            if (flags2[2] == 1) {
                graphics.drawString(stringTable[5], 155, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(155, 2, playerStats[3]);
            }
        }
        if (dirtyBombs) {
            dirtyBombs = false;
            graphics.setColor(2097152);
            graphics.fillRect(23, 194, 16, 11);
            graphics.setColor(0xD0D0D0);
            if (flags2[1] == 1) {
                graphics.drawString(stringTable[5], 23, 194, Graphics.TOP | Graphics.LEFT);
            } else {
                drawTwoDigits(23, 194, playerStats[0]);
            }
        }

        if (dirtyRank) {
            dirtyRank = false;
            // Letters are drawn only when flags[3] is 1, and the area is not cleared first. Each
            // letter of stringTable[2] is red when its entry in playerStats[9] to [13] is 1.
            if (flags[3] == 1) {
                // letters already earned are drawn in red
                int letterX = 52;
                for (int j = 0; j < 5; j++) {
                    graphics.setColor(playerStats[9 + j] == 1 ? 0xFF0000 : 0xD0D0D0);
                    graphics.drawSubstring(stringTable[2], j, 1, letterX, 194, Graphics.TOP | Graphics.LEFT);
                    letterX += fontBody.substringWidth(stringTable[2], j, 1);
                }
            }
        }

        if (hiScoreDirty) {
            hiScoreDirty = false;
            graphics.setColor(2097152);
            graphics.fillRect(116, 194, 34, 11);
            graphics.setColor(0xD0D0D0);
            // The high score comes from readShort(flags[3]) and is scaled by 100, like the
            // player's score.
            drawSixDigits(116, 194, readShort(flags[3]) * 100);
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
