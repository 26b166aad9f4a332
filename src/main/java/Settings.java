import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named int settings, kept in one record of a record store so that they hold between runs.
 */
public final class Settings {

    private static final String storeName = "FlippySettings";
    private static Hashtable values = new Hashtable();

    /**
     * Loads the stored set when there is one and tells whether it was there.
     */
    public static boolean exists() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                put(key, in.readInt());
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    public static void put(String key, int value) {
        values.put(key, new Integer(value));
    }

    /**
     * Returns 0 for a key that was never set.
     */
    public static int getSetting(String key) {
        Integer value = (Integer) values.get(key);
        return value == null ? 0 : value.intValue();
    }

    public static void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeInt(getSetting(key));
            }
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /**
     * Puts a stored value into effect; only the sound setting has an effect of its own.
     */
    public static void apply(String key) {
        if (key.equals("sound")) {
            Sound.enabled = getSetting("sound") == 1;
            if (!Sound.enabled) {
                Sound.stop();
            }
        }
    }

    /**
     * Stores and applies a value that the user has just chosen.
     */
    public static void update(String key) {
        save();
        apply(key);
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
