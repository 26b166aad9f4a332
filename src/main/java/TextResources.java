/*
 * Loads key and value pairs from a UTF-16 little-endian text resource into two parallel vectors
 * and looks up values by key. loadStrings must run before localize. Until then, and for any
 * unknown key, localize returns the key itself.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class TextResources {

    private static Vector keys = new Vector();
    private static Vector values = new Vector();

    public static void loadStrings() {
        DataInputStream dis = null;
        try {
            String fileName = "/res/language.txt";
            dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));

            // The file must begin with bytes FF FE, the little-endian byte order mark, which reads
            // here as 65534. Any other start loads no strings.
            int BOM = dis.readUnsignedShort();

            if (BOM != 65534) {
                System.out.println("Not a valid UNICODE file.");
                return;
            }

            boolean eof = false;
            while (!eof) {
                char delimit = '\n';
                boolean read = true;

                String data = "";
                Character mainCh = null;
                Character subCh = null;

                // Reads one entry, with each character made from two bytes, low byte first. CR and
                // LF are kept out of the text, and the entry ends only on an LF right after a CR,
                // so a bare LF does not split entries. Running out of bytes ends both the entry
                // and the file.
                while (read) {
                    try {
                        subCh = mainCh;
                        int mainVal = dis.readUnsignedByte();
                        int subVal = dis.readUnsignedByte();
                        mainCh = new Character((char) (mainVal + (subVal << 8)));

                        // For the first character of an entry there is no previous one, so it is
                        // compared with itself.
                        if (subCh == null) {
                            subCh = mainCh;
                        }

                        if ((mainCh.charValue() != '\n') &&
                            (mainCh.charValue() != '\r')) {

                            // an escaped "\n" becomes a real line break
                            if ((mainCh.charValue() == 'n') &&
                                (data.length() > 0) &&
                                (data.charAt(data.length() - 1) == '\\')) {
                                data = data.substring(0, data.length() - 1);
                                data = data + "\n";
                            } else {
                                data = data + mainCh;
                            }
                        }

                        if (mainCh.charValue() == delimit &&
                            subCh.charValue() == '\r') {
                            read = false;
                        }
                    } catch (Exception e) {
                        eof = true;
                        read = false;
                    }
                }

                if (data != null) {
                    String line = data.trim();

                    if (!line.equals("")) {
                        // The key is the text before the first '='. The value is the trimmed text
                        // after it, minus its first and last characters, so Start = "Go" stores
                        // key Start with value Go. A non-empty line without '=' throws, and the
                        // outer catch stops loading but keeps the earlier entries.
                        String key = line.substring(0, line.indexOf("=")).trim();
                        String rawValue = line.substring(line.indexOf("=") + 1, line.length()).trim();
                        rawValue = rawValue.substring(1, rawValue.length() - 1);

                        keys.addElement(key);
                        values.addElement(rawValue);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Searches in load order, so when a key appears twice the first entry wins.
     */
    public static String localize(String word) {
        String field = "";

        int maxSize = keys.size();
        for (int i = 0; i < maxSize; i++) {
            field = (String) keys.elementAt(i);

            if (field.equals(word)) {
                if (values.elementAt(i) == null) {
                    System.out.println("Could not find '" + word + "'");
                }
                return (String) values.elementAt(i);
            }
        }

        System.out.println("Could not find '" + word + "'");
        return word;
    }
}
