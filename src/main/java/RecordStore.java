/*
 * Wraps one named phone record store, opening it for each read or write, creating it when absent,
 * and closing it in finally so no handle stays open between calls. Failures never leave the
 * methods: read answers null, and write prints the exception and drops the data.
 */
import javax.microedition.rms.RecordStoreException;

/**
 * One named record store of the phone, read and written by record id (1, 2, ...).
 */
public class RecordStore {
    private String name;

    public RecordStore(String name) {
        this.name = name;
    }

    /**
     * Returns the record's bytes, or null when the record is missing, empty or unreadable.
     */
    public byte[] read(int id) {
        try {
            // Fully qualified because this class's own name hides the platform class.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // A missing id throws a RecordStoreException, caught below; an empty record comes
                // back as null.
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Stores data as record id, adding empty records before it where the store is shorter.
     */
    public void write(int id, byte[] data) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // With records 1 and 2 the next id is 3, so writing id 4 adds empty records 3 and
                // 4 and then sets 4.
                while (store.getNextRecordID() <= id) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
