/*
 * Reads and writes a record of zero-terminated UTF-8 fields: title, author, a numeric level and a
 * note, followed by rows of three strings whose first field is a number. parse splits the bytes
 * into those fields, tracks the largest and smallest first-field values, and drops the first row
 * when there are maxRows or more; serialize writes the same layout back, so its output is what
 * parse reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class SaveData
{
    public int maxRows;
    public int formatVersion;
    public boolean loaded;
    public String title;
    public String author;
    public String note;
    public int level;
    public long maxTime;
    public long minTime;
    public Vector rows;

    static {
        MultiME.classLoaded("hn");
    }
    
    public SaveData() {
        this.maxRows = 22;
        this.note = "";
    }
    
    public final boolean parse(final byte[] array, final int formatVersion) throws Exception {
        this.formatVersion = formatVersion;
        this.rows = new Vector();
        int i = 0;
        String[] stringArray = null;
        int j = 0;
        int n = 0;
        while (i < array.length) {
            if (array[i] == 0) {
                final byte[] array2 = new byte[i - j];
                System.arraycopy(array, j, array2, 0, array2.length);
                final String str = new String(array2, "UTF-8");
                // After the note n jumps to 6, so row fields arrive with n % 3 = 0, 1, 2; e.g.
                // fields T, A, 3, N, 100, x, y give level 3 and one row {100, x, y}, with maxTime
                // raised to 100 if it was lower. Bytes after the last zero are ignored.
                if (n >= 4) {
                    if (n % 3 == 0) {
                        // A row is stored only when the next one starts; the final row is added
                        // after the loop.
                        if (stringArray != null) {
                            this.rows.addElement(stringArray);
                        }
                        stringArray = new String[3];
                    }
                    stringArray[n % 3] = str;
                    if (n % 3 == 0) {
                        long long1;
                        // A non-numeric first field, like a non-numeric level, throws out of
                        // parse. maxTime and minTime are not reset, so comparisons start from
                        // their current values, zero on a new object.
                        if ((long1 = Long.parseLong(stringArray[0])) > this.maxTime) {
                            this.maxTime = long1;
                        }
                        if (long1 < this.minTime) {
                            this.minTime = long1;
                        }
                    }
                }
                else if (n == 0) {
                    this.title = str;
                }
                else if (n == 1) {
                    this.author = str;
                }
                else if (n == 2) {
                    this.level = Integer.parseInt(str);
                }
                else if (n == 3) {
                    this.note = str;
                    // header done; the next field starts a row of three
                    n = 5;
                }
                j = i + 1;
                ++n;
            }
            ++i;
        }
        // A final row with fewer than three fields keeps null entries.
        if (stringArray != null) {
            this.rows.addElement(stringArray);
        }
        // Removes only the oldest row, so 25 parsed rows leave 24.
        if (this.rows.size() >= this.maxRows) {
            this.rows.removeElementAt(0);
        }
        this.loaded = true;
        return true;
    }
    
    /**
     * Any exception, such as a null field, is printed and makes the method return null; the stream
     * is closed in every case.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            (byteArrayOutputStream = new ByteArrayOutputStream()).write(this.title.getBytes("UTF-8"));
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(this.author.getBytes("UTF-8"));
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(String.valueOf(this.level).getBytes("UTF-8"));
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(this.note.getBytes("UTF-8"));
            byteArrayOutputStream.write(0);
            for (int i = 0; i < this.rows.size(); ++i) {
                final String[] array;
                for (int length = (array = (String[])this.rows.elementAt(i)).length, j = 0; j < length; ++j) {
                    byteArrayOutputStream.write(array[j].getBytes("UTF-8"));
                    byteArrayOutputStream.write(0);
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException ex2) {}
            }
        }
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hn");
    }
}
