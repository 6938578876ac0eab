package IW;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A record store of the wrong size: loading stops on an error screen, and select quits. */
public class LoadErrorIT
{
    @Test
    public void aStoreOfTheWrongSizeStopsLoadingAndSelectQuits() throws Exception
    {
        Phone phone = Phone.start();
        assertTrue(phone.waitFor("MAIN MENU", 10000));
        RecordStore.openRecordStore("IWSaveConfigData", false).addRecord(new byte[4], 0, 4);
        phone.stop();
        phone = Phone.restart();
        assertTrue(phone.waitFor("SAVE GAME ERROR", 10000));
        assertFalse(phone.shows("LOADING DATA"));
        phone.key(Phone.SELECT);
        assertTrue(phone.ended(5000));
    }
}
