// Stands in for the phone's record store: MicroEmulator's file store, sized as the phone counts it.
package phone;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * MicroEmulator's file record store, kept on disk between starts, whose stores report their size
 * as the phone does: the records' data plus a header for each record. Named as the record store
 * manager in MicroEmulator's config2.xml.
 */
public class PhoneRecordStoreManager extends FileRecordStoreManager
{
    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException
    {
        return new PhoneRecordStore((RecordStoreImpl) super.openRecordStore(name, createIfNecessary));
    }

    /** One open store, passing each call to MicroEmulator's store. */
    static class PhoneRecordStore extends RecordStore
    {
        private final RecordStoreImpl store;

        PhoneRecordStore(RecordStoreImpl store)
        {
            this.store = store;
        }

        public int getSize() throws RecordStoreNotOpenException
        {
            return store.getSize() + store.getNumRecords() * store.getRecordHeaderSize();
        }

        public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException
        {
            return store.addRecord(data, offset, numBytes);
        }

        public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException
        {
            return store.getRecord(recordId, buffer, offset);
        }

        public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException
        {
            store.setRecord(recordId, newData, offset, numBytes);
        }
    }
}
