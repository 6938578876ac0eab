/*
 * Drives the game through its menus on an emulated phone and checks what a player would read: the
 * screen's lines, the red highlight and the record store. Each test gets a phone from Phone.start,
 * which wipes the record stores, and the After method stops whichever phone the test ends on.
 * Tests that call Phone.restart keep the stores, which is how saved options and data are checked.
 * mainMenu is the common way in: it waits for MAIN MENU, moves the highlight down by reading the
 * red strings, then selects and lets two frames paint so that the next screen is on the display
 * before the test reads it.
 */
package IW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Starting the game and the screens of its main menu, as a player reaches them. */
public class MenusIT
{
    /**
     * Reassigned by tests that restart the game, so that stop() in the After method closes the
     * phone that is running last.
     */
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        // start() deletes the record stores, so every test here begins as a first run of the game.
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /** Moves the highlight of the main menu down to item and selects it. */
    private void mainMenu(String item) throws Exception
    {
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // The loop stops as soon as the list of red strings holds item exactly. Seven presses at
        // most cover the seven items below MAIN MENU. If item never turns red, whatever is
        // highlighted after seven presses gets selected.
        for (int i = 0; i < 7 && !phone.red().contains(item); i++)
        {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
        // Two frames give the selected screen time to be painted and recorded before any assertion
        // reads it.
        phone.frames(2);
    }

    @Test
    public void loadsThenShowsTheMainMenuAndCreatesTheStore() throws Exception
    {
        assertTrue(phone.waitFor("LOADING DATA", 5000));
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // screen() lists lines from top to bottom, so this comparison also fixes the order of the
        // menu items.
        assertEquals("[MIROREN WARRIORS, MAIN MENU, PLAY LEVEL 1, SELECT LEVEL, HI-SCORES, OPTIONS, ABOUT, HELP, EXIT, SELECT]",
                phone.screen().toString());
        assertTrue(phone.red().toString(), phone.red().contains("PLAY LEVEL"));
        // The first run creates the config store. Its size is compared exactly, so any change to
        // what the game writes there shows up here.
        assertEquals(532, RecordStore.openRecordStore("IWSaveConfigData", false).getSize());
    }

    @Test
    public void selectLevelOffersOnlyTheLevelsReached() throws Exception
    {
        mainMenu("SELECT LEVEL");
        assertTrue(phone.shows("SELECT LEVEL"));
        // On a fresh store only level 1 has been reached, so the RIGHT press below must leave the
        // choice at 1.
        assertTrue(phone.shows("<LEVEL > 1"));
        phone.key(Phone.RIGHT);
        assertTrue(phone.shows("<LEVEL > 1"));
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.shows("MAIN MENU"));
    }

    @Test
    public void hiScoresShowsEightRowsAndReturns() throws Exception
    {
        mainMenu("HI-SCORES");
        List<String> screen = phone.screen();
        assertTrue(screen.contains("HI-SCORES"));
        for (int rank = 1; rank <= 8; rank++)
        {
            boolean found = false;
            for (String line : screen)
            {
                // matches() needs the whole line to fit the pattern: the rank, a space and six
                // digits, with the trailing .* taking the rest of the row.
                found |= line.matches(rank + " \\d{6}.*");
            }
            assertTrue("rank " + rank + " in " + screen, found);
        }
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.shows("MAIN MENU"));
    }

    @Test
    public void gameOptionsChangeKeepAndUndo() throws Exception
    {
        mainMenu("OPTIONS");
        // Selecting the first item of the OPTIONS menu opens the game options. The clear-data test
        // shows that the second item leads to CLEAR DATA.
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("<SFX ON>"));
        assertTrue(phone.shows("<REVISED GAME>"));
        phone.key(Phone.RIGHT);
        assertTrue(phone.shows("<SFX OFF>"));
        // DOWN moves to the input mode, and RIGHT switches it from A to B.
        phone.keys(Phone.DOWN, Phone.RIGHT);
        assertTrue(phone.shows("<INPUT MODE > B"));
        phone.keys(Phone.DOWN, Phone.LEFT);
        assertTrue(phone.shows("<CLASSIC GAME>"));
        // The right soft key leaves the options without keeping the changes. Reopening them with
        // SELECT must therefore show all three old values.
        phone.key(Phone.SOFT_RIGHT);
        phone.key(Phone.SELECT);
        assertTrue("back undoes", phone.shows("<SFX ON>") && phone.shows("<INPUT MODE > A") && phone.shows("<REVISED GAME>"));
        // RIGHT turns SFX off again, and SELECT keeps the change, which shows DATA SAVED. The next
        // two selects dismiss the message and reopen the options.
        phone.keys(Phone.RIGHT, Phone.SELECT);
        assertTrue(phone.shows("DATA SAVED"));
        phone.key(Phone.SELECT);
        phone.key(Phone.SELECT);
        assertTrue("select keeps", phone.shows("<SFX OFF>"));
    }

    @Test
    public void clearDataAsksFirst() throws Exception
    {
        mainMenu("OPTIONS");
        phone.keys(Phone.DOWN, Phone.SELECT);
        // While no cheat is active, the clear menu has three entries. The cheat test shows a
        // fourth entry appearing.
        assertEquals("[MIROREN WARRIORS, CLEAR DATA, CLASSIC GAME, REVISED GAME, CLEAR BACK]", phone.screen().toString());
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.shows("CLEAR REVISED") && phone.shows("ARE YOU SURE?"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        // DOWN on the confirmation moves to NO, and NO returns to the clear menu without clearing
        // anything.
        assertTrue("NO goes back", phone.shows("CLASSIC GAME") && !phone.shows("ARE YOU SURE?"));
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.shows("CLEAR CLASSIC"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("DATA CLEARED"));
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("CLASSIC GAME"));
    }

    @Test
    public void helpPagesTurn() throws Exception
    {
        mainMenu("HELP");
        assertEquals("[MIROREN WARRIORS, HELP, BACKGROUND, HOW TO PLAY, TIPS, SELECT BACK]", phone.screen().toString());
        phone.keys(Phone.DOWN, Phone.SELECT);
        List<String> first = phone.screen();
        assertTrue(first.toString(), first.contains("Press RIGHT, LEFT") && first.contains(">"));
        phone.key(Phone.LEFT);
        // Whole screens are compared as lists, so LEFT on the first page must leave every line
        // unchanged.
        assertEquals("left stays on the first page", first, phone.screen());
        phone.key(Phone.RIGHT);
        assertTrue(phone.shows("To rotate and fire") && phone.shows("< >"));
        // Three more RIGHT presses reach the last page, where only the left arrow is drawn.
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertTrue("last page", phone.shows("In mode B press") && phone.screen().contains("<"));
        phone.key(Phone.SOFT_RIGHT);
        // SOFT_RIGHT returns to the help menu with HOW TO PLAY still highlighted, so UP then
        // SELECT opens BACKGROUND.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.shows("Colonel Cooke -"));
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.shows("Miroren Warrior"));
        phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertTrue(phone.shows("MAIN MENU"));
    }

    @Test
    public void creditsScrollUp() throws Exception
    {
        mainMenu("ABOUT");
        assertTrue(phone.waitFor("MIROREN WARRIORS", 3000));
        // The y is read from the recorded texts. A smaller value after ten frames means the
        // credits have moved up the screen.
        int y = yOf("Harbor Lane Software", 10000);
        phone.frames(10);
        assertTrue("scrolls up", yOf("Harbor Lane Software", 1000) < y);
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.shows("MAIN MENU"));
    }

    /**
     * Polls the recorded texts once per frame and returns the top of the first string that
     * contains text. It throws AssertionError once ms have passed without a match.
     */
    private int yOf(String text, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            for (Phone.Text t : phone.texts())
            {
                if (t.text.contains(text))
                {
                    return t.y;
                }
            }
            phone.frames(1);
        }
        throw new AssertionError(text + " never shown");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // get() reads fields through the current canvas, so the thread has to be fetched while the
        // game still runs.
        Thread game = (Thread) phone.get("gameThread");
        mainMenu("EXIT");
        assertTrue(phone.ended(5000));
        // join waits at most ten seconds. The assertion after it then requires the game's thread
        // to have finished.
        game.join(10000);
        assertFalse("the game's thread ends", game.isAlive());
    }

    @Test
    public void cheatCodeTypedOnAMenuShowsCheatsActive() throws Exception
    {
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // Character literals widen to their codes, which are the key codes for the digit keys.
        // This sequence is the code the game takes as its cheat.
        phone.keys('7', '8', '7', '6', '6', '4');
        assertTrue(phone.shows("CHEATS ACTIVE,"));
        assertTrue(phone.shows("NO DATA WILL"));
        phone.key(Phone.SOFT_RIGHT);
        mainMenu("OPTIONS");
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals("[MIROREN WARRIORS, CLEAR DATA, CLASSIC GAME, REVISED GAME, CLEAR CHEATS, CLEAR BACK]",
                phone.screen().toString());
        // Two DOWN presses reach CLEAR CHEATS, the entry that appears only while cheats are on.
        // Selecting it removes the entry again.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("cleared", "[MIROREN WARRIORS, CLEAR DATA, CLASSIC GAME, REVISED GAME, CLEAR BACK]", phone.screen().toString());
        phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        // Once the cheats are cleared, typing the same code is accepted a second time.
        phone.keys('7', '8', '7', '6', '6', '4');
        assertTrue("the code works again", phone.shows("CHEATS ACTIVE,"));
    }

    @Test
    public void aWrongKeyRestartsTheCode() throws Exception
    {
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        // The 9 in the middle breaks the sequence, so nothing shows. The six correct keys typed
        // next still work, so a wrong key starts the code over instead of blocking it.
        phone.keys('7', '8', '7', '9', '6', '6', '4');
        assertFalse(phone.shows("CHEATS ACTIVE,"));
        phone.keys('7', '8', '7', '6', '6', '4');
        assertTrue(phone.shows("CHEATS ACTIVE,"));
    }

    @Test
    public void savedOptionsSurviveARestart() throws Exception
    {
        mainMenu("OPTIONS");
        // SELECT opens the game options, RIGHT turns SFX off, and SELECT saves the change.
        phone.keys(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertTrue(phone.shows("DATA SAVED"));
        phone.keys(Phone.SELECT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        mainMenu("EXIT");
        assertTrue(phone.ended(5000));
        // restart keeps the record stores, so the new run must load SFX OFF from the saved data.
        phone = Phone.restart();
        mainMenu("OPTIONS");
        phone.key(Phone.SELECT);
        assertTrue(phone.shows("<SFX OFF>"));
    }
}
