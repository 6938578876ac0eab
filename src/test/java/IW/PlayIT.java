/*
 * Plays the game through the emulated phone: the HUD is read from the screen, and the game's
 * arrays and counters are read through Phone's reflection helpers. Each test starts on the main
 * menu of a freshly wiped phone. play() selects the highlighted level, waits for gameState 3 with
 * phase 1, and then shortens frameDelayMs so frames pass quicker. until checks a Condition once
 * per frame, and walk, shielded and shoot are built on it, so every wait ends after at most 3000
 * frames. Positions are stored in quarter pixels, and soldiers, effects and objects read flat
 * short arrays in records of 10, 13 and 15 shorts.
 */
package IW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play, as a player plays it: the keys go in through the phone, the screen and the HUD are read
 * off the display, and where the screen can only show a sprite, the game's own state is read.
 * Level 1 holds, along its start column (x 80) from the bottom: a soldier (row 13), grenades (row
 * 16), bullets (18), a building (20, columns 8 and 9), a red beret (24), fuel (26), a green beret
 * (28), I (30), a tank (32, columns 6 and 7), K (35), a mine (37, column 9), A (39), R (43), a
 * helicopter (44) and a crawling mine (52); rows are 16 pixels from the bottom.
 */
public class PlayIT
{
    /**
     * Digit keys are sent as their character codes. In input mode A, 7 fires, 4 and 5 turn and 8
     * throws or enters the tank. The turn-and-fire test shows input mode B using 6 and 9 instead.
     */
    static final int FIRE = '7', TURN_LEFT = '4', TURN_RIGHT = '5', GRENADE = '8';

    private Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start();
        assertTrue(phone.waitFor("MAIN MENU", 10000));
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /** Types the cheat code that keeps the player invulnerable, on the main menu. */
    private void invulnerable() throws Exception
    {
        // The same six-key cheat code checked in the menu tests; the right soft key then dismisses
        // the notice.
        phone.keys('7', '8', '7', '6', '6', '4');
        assertTrue(phone.shows("CHEATS ACTIVE,"));
        phone.key(Phone.SOFT_RIGHT);
    }

    /** Selects the highlighted PLAY LEVEL and waits for the end of the walk-in; frames then pass quicker. */
    private void play() throws Exception
    {
        phone.key(Phone.SELECT);
        // gameState 3 with phase 1 is where the walk-in ends; the first level test finds the
        // player at y 60 at that point.
        until("play", () -> phone.getInt("gameState") == 3 && phone.getInt("phase") == 1);
        // Sets the game to 10 ms per frame. Tests that time movement or sounds set it back to 72
        // themselves.
        phone.set("frameDelayMs", 10L);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits, frame by frame, for a condition; fails after 3000 frames. */
    private void until(String what, Condition c) throws Exception
    {
        // The condition is checked before each frame, so one that already holds costs no frame at
        // all.
        for (int i = 0; i < 3000; i++)
        {
            if (c.holds())
            {
                return;
            }
            phone.frames(1);
        }
        // The screen's lines go into the failure message to show where the game stopped.
        throw new AssertionError("never: " + what + " " + phone.screen());
    }

    /** The player's position in pixels, y growing up the map. */
    private int x() throws Exception
    {
        // The fields hold quarter pixels, so shifting right by 2 gives pixels. For example, a
        // playerX of 320 gives 80, the start column.
        return phone.getInt("playerX") >> 2;
    }

    private int y() throws Exception
    {
        return phone.getInt("playerY") >> 2;
    }

    /** Holds a direction key until the player reaches a position along it. */
    private void walk(int key, int to) throws Exception
    {
        phone.hold(key);
        // UP raises y, because y grows up the map. The target is therefore reached with >= for UP
        // and RIGHT and with <= for DOWN and for any other key, which is treated as LEFT.
        if (key == Phone.UP)
        {
            until("y " + to, () -> y() >= to);
        }
        else if (key == Phone.DOWN)
        {
            until("y " + to, () -> y() <= to);
        }
        else if (key == Phone.RIGHT)
        {
            until("x " + to, () -> x() >= to);
        }
        else
        {
            until("x " + to, () -> x() <= to);
        }
        phone.release(key);
    }

    /** The HUD's top line: score, bullets and grenades. */
    private String top()
    {
        // Because screen() sorts by y, the first line is the HUD's top row and the last line is
        // its bottom row.
        return phone.screen().get(0);
    }

    /** The HUD's bottom line: lives, letters and hi-score. */
    private String bottom()
    {
        List<String> s = phone.screen();
        return s.get(s.size() - 1);
    }

    /** The live soldiers: {x, y, category} in pixels, where each is heading; category 1 and 2 wear berets. */
    private List<int[]> soldiers() throws Exception
    {
        // Each of the 40 records has 10 shorts: -1 in the first short marks a free slot, shorts 6
        // and 7 hold the position in quarter pixels, and short 9 holds the category. y is masked
        // to 16 bits before the shift, so a short of -32768 reads as 32768 and gives 8192 pixels.
        short[] a = phone.shorts("actors");
        List<int[]> out = new ArrayList<int[]>();
        for (int i = 0; i < 40; i++)
        {
            if (a[i * 10] != -1)
            {
                out.add(new int[] { a[i * 10 + 6] >> 2, (a[i * 10 + 7] & 0xFFFF) >> 2, a[i * 10 + 9] });
            }
        }
        return out;
    }

    /** How many effects of an id are live. */
    private int effects(int id) throws Exception
    {
        // There are 80 records of 13 shorts each: -1 in the first short marks a free slot, and the
        // second short holds the id being counted.
        short[] e = phone.shorts("effectPool");
        int n = 0;
        for (int i = 0; i < 80; i++)
        {
            n += e[i * 13] != -1 && e[i * 13 + 1] == id ? 1 : 0;
        }
        return n;
    }

    /** The types of the live map objects (buildings, pick-ups, tanks). */
    private List<Integer> objects() throws Exception
    {
        // There are 20 records of 15 shorts each: a first short of 1 marks a live object, and the
        // second short holds its type.
        short[] o = phone.shorts("activeObjects");
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++)
        {
            if (o[i * 15] == 1)
            {
                out.add((int) o[i * 15 + 1]);
            }
        }
        return out;
    }

    /** Turns the player to the one of eight directions nearest to (dx, dy). */
    private void aim(int dx, int dy) throws Exception
    {
        // atan2(dx, dy), with its arguments in that order, measures the angle clockwise from
        // straight up the map. Dividing by 45 degrees and rounding gives the nearest of eight
        // steps, and & 7 wraps negative steps. For example, dx 10 with dy -10 gives 135 degrees,
        // which is step 3, while dx -10 with dy 0 gives -2, and -2 & 7 is 6.
        int want = (int) Math.round(Math.atan2(dx, dy) / (Math.PI / 4)) & 7;
        while (phone.getInt("facing") != want)
        {
            // (want - facing) & 7 is the number of clockwise steps needed. Up to 4 turns right and
            // more turns left, so no target takes more than four presses.
            phone.key(((want - phone.getInt("facing")) & 7) <= 4 ? TURN_RIGHT : TURN_LEFT);
        }
    }

    /** Aims at the soldiers of a category and fires until none is left. */
    private void shoot(int category) throws Exception
    {
        // Each round aims at the last listed soldier of the category, using fresh positions
        // because both sides move. After 100 shots the helper gives up with an error.
        for (int i = 0; i < 100; i++)
        {
            int[] target = null;
            for (int[] s : soldiers())
            {
                target = s[2] == category ? s : target;
            }
            if (target == null)
            {
                return;
            }
            aim(target[0] - x(), target[1] - y());
            phone.key(FIRE);
            // Three frames let the bullet travel before the soldiers are read again.
            phone.frames(3);
        }
        throw new AssertionError("soldier of category " + category + " still alive");
    }

    @Test
    public void playLevelOneShowsTheLevelThenTheWalkInThenTheHud() throws Exception
    {
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("LOADING DATA") && phone.shows("LEVEL 1"));
        until("walk-in", () -> phone.getInt("gameState") == 3);
        // The walk-in starts at the map's top, y 0, so no sample taken a frame late can skew it.
        until("end of walk-in", () -> phone.getInt("phase") == 1);
        // The walk-in ends with the player 60 pixels up the map.
        assertEquals(60, y());
        assertEquals("[SCORE: 000000 99 99, 02 M I R O R HI: 030000]", phone.screen().toString());
    }

    @Test
    public void thePlayerMovesWithinTheWallsAndWadesSlowly() throws Exception
    {
        invulnerable();
        play();
        // Back to 72 ms per frame, the pace at which the speeds below are measured over 20 frames.
        phone.set("frameDelayMs", 72L);
        walk(Phone.UP, 112);
        phone.hold(Phone.LEFT);
        phone.frames(40);
        phone.release(Phone.LEFT);
        // Forty frames of LEFT must stop at x 32. Columns are 16 pixels wide, so the rock in
        // columns 0 and 1 covers x 0 to 31.
        assertEquals("the rock at columns 0 and 1 stops him", 32, x());
        walk(Phone.UP, 140);
        phone.hold(Phone.RIGHT);
        until("land", () -> x() >= 110);
        int from = x();
        phone.frames(20);
        // At 3 pixels a frame, 20 frames move the player 60 pixels, allowing 4 pixels either way.
        assertEquals("3 pixels a frame on land", 60, x() - from, 4);
        until("water", () -> x() >= 150);
        from = x();
        phone.frames(20);
        // At 2.5 pixels a frame, 20 frames move the player 50 pixels.
        assertEquals("2.5 in the water", 50, x() - from, 4);
        phone.release(Phone.RIGHT);
    }

    @Test
    public void thePlayerTurnsFiresAndThrows() throws Exception
    {
        play();
        int facing = phone.getInt("facing");
        phone.key(TURN_RIGHT);
        // Facing counts from 0 to 7 and wraps, so one right turn then two left turns leave it at
        // facing + 7, taken modulo 8.
        assertEquals((facing + 1) % 8, phone.getInt("facing"));
        phone.keys(TURN_LEFT, TURN_LEFT);
        assertEquals((facing + 7) % 8, phone.getInt("facing"));
        phone.key(FIRE);
        assertTrue(effects(0) > 0);
        phone.frames(5);
        // The top line ends with the bullets and then the grenades, so one shot takes the bullets
        // from 99 to 98.
        assertTrue(top().endsWith(" 98 99"));
        phone.key(GRENADE);
        phone.frames(5);
        assertTrue(effects(120) > 0);
        assertTrue(top().endsWith(" 98 98"));
        // Pauses the game, opens GAME OPTIONS, switches the input mode to B, saves with two
        // selects and goes back to play.
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.RIGHT, Phone.SELECT, Phone.SELECT,
                Phone.SOFT_RIGHT);
        phone.frames(5);
        facing = phone.getInt("facing");
        phone.key('6');
        assertEquals("input mode B: 6 turns clockwise", (facing + 1) % 8, phone.getInt("facing"));
        phone.key(FIRE);
        phone.frames(5);
        assertTrue("and 7 no longer fires", top().endsWith(" 98 98"));
        phone.key('9');
        phone.frames(5);
        assertTrue("9 does", top().endsWith(" 97 98"));
    }

    @Test
    public void soldiersAppearWalkShootAndScoreWhenShot() throws Exception
    {
        invulnerable();
        play();
        walk(Phone.UP, 72);
        until("a soldier", () -> !soldiers().isEmpty());
        int[] first = soldiers().get(0);
        until("it walks", () -> soldiers().get(0)[1] != first[1]);
        // The test counts effects with id 552 as the soldier's own fire.
        until("it shoots", () -> effects(552) > 0);
        shoot(0);
        // Shooting the first soldier, of category 0, scores 200.
        assertTrue(top().startsWith("SCORE: 000200"));
        assertTrue(soldiers().isEmpty());
    }

    @Test
    public void aBeretDropsAPickUpWhenKilled() throws Exception
    {
        invulnerable();
        play();
        walk(Phone.UP, 250);
        // At y 250 a second soldier appears, the red beret of category 1.
        until("the red beret", () -> soldiers().size() == 2);
        List<Integer> before = objects();
        shoot(1);
        phone.frames(2);
        List<Integer> after = objects();
        assertEquals(before.size() + 1, after.size());
        for (int type : before)
        {
            // The cast to Integer makes remove() drop a value, not an index. Removing each earlier
            // type once leaves only the new object, which must be one of the listed pick-up types.
            after.remove((Integer) type);
        }
        assertTrue(after + " is a pick-up", Arrays.asList(144, 160, 176, 256, 272, 288, 304).contains(after.get(0)));
    }

    @Test
    public void pickUpsDoWhatTheySay() throws Exception
    {
        invulnerable();
        play();
        // Spending one bullet and one grenade first gives the pick-ups room to raise the counts.
        spend();
        assertTrue(top().endsWith(" 98 98"));
        walk(Phone.UP, 264);
        // The grenades go from 98 up to 99, because adding 40 stops at the cap of 99.
        assertTrue("grenades +40, at most 99", top().endsWith(" 98 99"));
        walk(Phone.UP, 296);
        assertTrue("bullets 99", top().endsWith(" 99 99"));
        spend();
        walk(Phone.UP, 424);
        // playerStats[6] is compared exactly, so any change to what the fuel pick-up gives shows
        // up here.
        assertTrue("fuel, with bullets and grenades", top().endsWith(" 99 99") && phone.shorts("playerStats")[6] == 306);
        walk(Phone.UP, 488);
        assertEquals("I: the first letter turns red", "[M]", letters().toString());
        until("soldiers about", () -> !soldiers().isEmpty());
        // The K pick-up on the way removes every live soldier.
        walk(Phone.UP, 568);
        phone.frames(2);
        assertEquals("K: no soldier left", 0, soldiers().size());
        assertEquals("[M, I]", letters().toString());
        walk(Phone.UP, 632);
        phone.key(FIRE);
        assertTrue("A: mega bullets", effects(24) > 0);
        walk(Phone.UP, 696);
        phone.key(GRENADE);
        phone.frames(5);
        assertTrue("R: mega grenades", effects(600) > 0);
        assertEquals("[M, I, R, O]", letters().toString());
        assertTrue(bottom().startsWith("02"));
        walk(Phone.UP, 728);
        phone.frames(2);
        // The lives on the bottom line go from 02 to 03.
        assertTrue("the second I completes the letters: an extra life", bottom().startsWith("03"));
        assertEquals("and the letters start again", "[]", letters().toString());
    }

    /** Fires one bullet and throws one grenade. */
    private void spend() throws Exception
    {
        phone.key(FIRE);
        phone.frames(6);
        phone.key(GRENADE);
        phone.frames(8);
    }

    /** The letters of the HUD drawn in red: those picked up. */
    private List<String> letters()
    {
        List<String> out = new ArrayList<String>();
        for (Phone.Text t : phone.texts())
        {
            // The HUD's letters are the red strings in the strip below y 190 of the 208-pixel
            // screen.
            if (t.y > 190 && t.color == 0xFF0000)
            {
                out.add(t.text);
            }
        }
        return out;
    }

    /** Walks up beside the tank, unhurt, and gets in with 8. */
    private void enterTheTank() throws Exception
    {
        // The tank sits on row 32, which starts 512 pixels up, in columns 6 and 7, which span x 96
        // to 127. Reaching y 528 and then x 100 brings the player to it.
        shielded(Phone.UP, "the tank", () -> y() >= 528);
        shielded(Phone.RIGHT, "beside it", () -> x() >= 100);
        phone.key(GRENADE);
        // playerStats[5] is 1 while he drives and goes back to 0 when he leaves the tank.
        until("in the tank", () -> phone.shorts("playerStats")[5] == 1);
    }

    @Test
    public void theTankIsEnteredDrivenAndLeft() throws Exception
    {
        play();
        enterTheTank();
        // Type 224 is the tank's map object, which is absent while he drives it.
        assertFalse(objects().contains(224));
        int fuel = phone.getInt("fuelLevel");
        walk(Phone.UP, y() + 30);
        until("the fuel gauge falls", () -> phone.getInt("fuelLevel") < fuel);
        phone.key(GRENADE);
        phone.frames(2);
        assertEquals(0, phone.shorts("playerStats")[5]);
        assertTrue("the tank stands where he left it", objects().contains(224));
    }

    @Test
    public void aHitTankSlowsAndExplodesWhenItsFuelRunsOut() throws Exception
    {
        play();
        enterTheTank();
        walk(Phone.UP, 760);
        // Driving the tank, the player moves 12 steps; after the hit, the step drops to 9.
        assertEquals(12, phone.getInt("playerStep"));
        // playerStats[7] becomes 1 once the mine has hit the tank.
        until("the crawling mine hits it", () -> phone.shorts("playerStats")[7] == 1);
        phone.frames(1);
        assertEquals("slower", 9, phone.getInt("playerStep"));
        until("out of fuel", () -> phone.shorts("playerStats")[5] == 0);
        assertTrue("it blows up", effects(288) > 0);
        assertFalse(objects().contains(224));
    }

    @Test
    public void aGrenadeOnTheBuildingRevealsAPickUp() throws Exception
    {
        invulnerable();
        play();
        walk(Phone.UP, 288);
        // The building lies in columns 8 and 9, which span x 128 to 159, so x 149 puts the player
        // in front of it.
        walk(Phone.RIGHT, 149);
        phone.keys(GRENADE);
        // Counts the fuel pick-ups before the building goes, so the one it reveals can be seen as
        // +1.
        int fuel = fuel();
        until("the building goes", () -> !objects().contains(16));
        until("the fuel it hid", () -> fuel() == fuel + 1);
        phone.keys(GRENADE);
        phone.frames(5);
        // Two grenades have been thrown, which leaves 97.
        assertTrue(top().endsWith(" 99 97"));
        walk(Phone.LEFT, 136);
        walk(Phone.UP, 344);
        // Picking up the fuel raises the grenades back to 99 and brings the fuel count back to
        // what it was before.
        assertTrue("picked up", top().endsWith(" 99 99") && fuel() == fuel);
    }

    /** How many fuel pick-ups lie about. */
    private int fuel() throws Exception
    {
        int n = 0;
        for (int type : objects())
        {
            n += type == 176 ? 1 : 0;
        }
        return n;
    }

    /**
     * Holds a key until a condition holds, the player kept from harm by the game's invulnerability
     * timer (as after a pick-up of I).
     */
    private void shielded(int key, String what, Condition c) throws Exception
    {
        phone.hold(key);
        until(what, () -> {
            // Resetting shieldTimer to 83 before every check keeps it from running out while the
            // key is held.
            phone.set("shieldTimer", 83);
            return c.holds();
        });
        phone.release(key);
    }

    private void walkToTheExit() throws Exception
    {
        // gameState leaves 3 once the level ends at its exit.
        shielded(Phone.UP, "the exit", () -> phone.getInt("gameState") != 3);
    }

    @Test
    public void theExitCompletesTheLevelAndPlayLevelTwoStartsLevelTwo() throws Exception
    {
        play();
        walkToTheExit();
        assertTrue(phone.screen().toString(), phone.screen().toString().matches(
                "\\[MIROREN WARRIORS, WELL DONE!, REVISED GAME, LEVEL 1, COMPLETED, SCORE:, \\d{6}, OK]"));
        phone.key(Phone.SELECT);
        assertEquals("[MIROREN WARRIORS, PLAY LEVEL 2, REPLAY LEVEL 1, MAIN MENU, OK]", phone.screen().toString());
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("LOADING DATA") && phone.shows("LEVEL 2"));
        until("play", () -> phone.getInt("gameState") == 3);
        assertEquals("level 2 has 72 rows", 72, phone.getInt("mapRows"));
    }

    @Test
    public void aSavedLevelIsOfferedBySelectLevelAfterARestart() throws Exception
    {
        play();
        walkToTheExit();
        // SELECT dismisses the completion screen, and DOWN then SELECT picks REPLAY LEVEL 1.
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        until("replay", () -> phone.getInt("gameState") == 3 && phone.getInt("phase") == 1);
        walkToTheExit();
        // A second completion of the same level shows the previous score and adds SAVE LEVEL 1 to
        // the menu.
        assertTrue(phone.shows("PREVIOUS SCORE:"));
        phone.key(Phone.SELECT);
        assertEquals("[MIROREN WARRIORS, SAVE LEVEL 1, PLAY LEVEL 2, REPLAY LEVEL 1, MAIN MENU, OK]", phone.screen().toString());
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("DATA SAVED"));
        phone = Phone.restart();
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // DOWN then SELECT opens SELECT LEVEL.
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue("the saved level", phone.shows("<LEVEL > 2"));
        phone.key(Phone.LEFT);
        assertTrue(phone.shows("<LEVEL > 1"));
        phone.key(Phone.RIGHT);
        assertTrue(phone.shows("<LEVEL > 2"));
        phone.key(Phone.RIGHT);
        assertTrue("no level past those reached", phone.shows("<LEVEL > 2"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("PLAY LEVEL 2"));
    }

    @Test
    public void withNoLivesLeftTheGameIsOverAndAHighScoreTakesAName() throws Exception
    {
        play();
        // get returns the game's own array, so writing into it changes the game's state. The
        // game-over screen then shows a score of 025000.
        phone.shorts("playerStats")[8] = 250;
        for (int life = 2; life > 0; life--)
        {
            assertTrue(bottom().startsWith("0" + life));
            // Without the cheat, the player is hit: phase 2 marks the hit, and play resumes at
            // gameState 3 with phase 1.
            until("a hit", () -> phone.getInt("phase") == 2);
            until("play again", () -> phone.getInt("gameState") == 3 && phone.getInt("phase") == 1);
            assertTrue("a life less", bottom().startsWith("0" + (life - 1)));
        }
        until("the last hit", () -> phone.getInt("phase") == 2);
        until("game over", () -> phone.getInt("gameState") == 1);
        phone.frames(1);
        assertEquals("[MIROREN WARRIORS, GAME OVER, YOUR SCORE:, 025000, HI-SCORE:, 030000, OK]", phone.screen().toString());
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("ENTER NAME"));
        // These keys choose the name's letters and confirm it. The table must then show the name A
        // B J at rank 6 with the score.
        phone.keys(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.SOFT_RIGHT);
        assertTrue(phone.screen().toString(), phone.screen().contains("6 025000 A B J"));
        phone = Phone.restart();
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // Two DOWN presses and SELECT open HI-SCORES on the restarted phone, which reads the saved
        // table.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue("kept", phone.screen().contains("6 025000 A B J"));
    }

    @Test
    public void theRightSoftKeyPausesAndBackResumes() throws Exception
    {
        play();
        phone.key(Phone.SOFT_RIGHT);
        assertEquals("[MIROREN WARRIORS, GAME PAUSED, END GAME, GAME OPTIONS, OK BACK]", phone.screen().toString());
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.shows("<SFX ON>"));
        phone.key(Phone.SOFT_RIGHT);
        phone.key(Phone.SOFT_RIGHT);
        phone.frames(1);
        assertEquals(3, phone.getInt("gameState"));
        assertTrue(top().startsWith("SCORE:"));
        // pauseApp followed by startApp stands for the game being hidden and shown again; play
        // must come back paused.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(2);
        assertTrue("hiding the game pauses it", phone.shows("GAME PAUSED"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("ARE YOU SURE?"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("MAIN MENU"));
    }

    @Test
    public void soundsStartOnThePhonesPlayerOneAtATime() throws Exception
    {
        play();
        // The array is the game's own, so the counts read through played keep changing as sounds
        // start.
        int[] played = (int[]) phone.get("soundPlayCounts");
        shielded(Phone.UP, "near the I", () -> y() >= 460);
        // Slower frames while the order of the two sounds is watched.
        phone.set("frameDelayMs", 72L);
        int pickUp = played[6], letter = played[2];
        shielded(Phone.UP, "the I", () -> phone.shorts("playerStats")[9] == 1);
        until("the pick-up's sound first", () -> played[6] == pickUp + 1);
        assertEquals(letter, played[2]);
        until("then the letter's", () -> played[2] == letter + 1);
        javax.microedition.media.Player[] players = (javax.microedition.media.Player[]) phone.get("players");
        // The player for sound 2 returns to PREFETCHED once its clip has ended.
        until("a clip of no length has ended", () -> players[2].getState() == javax.microedition.media.Player.PREFETCHED);
        phone.set("frameDelayMs", 10L);
        phone.key(Phone.SOFT_RIGHT);
        // Opens the game options from the pause menu, turns SFX off, saves, and goes back to play.
        phone.keys(Phone.DOWN, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT);
        phone.key(FIRE);
        phone.frames(5);
        assertEquals("play runs again", 3, phone.getInt("gameState"));
        assertTrue("a shot is fired", top().endsWith(" 98 99"));
        // played[3] must stay at 0 after the shot, since SFX is off.
        assertEquals("with SFX off no sound starts", 0, played[3]);
    }

    @Test
    public void everyLevelCanBePlayedToItsExit() throws Exception
    {
        invulnerable();
        // Levels 1 to 5 are played in turn. After level 5 comes a CONGRATULATIONS screen instead
        // of a completion screen.
        for (int level = 1; level <= 5; level++)
        {
            assertTrue(phone.shows("PLAY LEVEL " + level));
            play();
            phone.hold(Phone.UP);
            until("level end", () -> phone.getInt("gameState") != 3);
            phone.release(Phone.UP);
            if (level < 5)
            {
                assertTrue(phone.shows("LEVEL " + level) && phone.shows("COMPLETED"));
                // SELECT on the completion screen leads to a menu with PLAY LEVEL n+1 highlighted,
                // which the next pass of the loop checks and selects.
                phone.key(Phone.SELECT);
            }
        }
        assertTrue(phone.screen().toString(), phone.shows("CONGRATULATIONS!"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("COMPLETED") && phone.shows("YOUR SCORE:"));
    }
}
