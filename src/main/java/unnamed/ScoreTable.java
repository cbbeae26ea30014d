/*
 * Converts a record between its NUL-separated UTF-8 byte form and fields. parse splits the bytes
 * into four header values and rows of three strings, widening the range of the numeric first
 * column. toBytes writes the header and rows back in the same layout. parse sets stored once it
 * completes, and drops the first row when the count reaches maxEntries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ScoreTable {
    public boolean stored;
    /**
     * Row count at which parse drops the first row.
     */
    public int maxEntries = 22;
    public String title;
    public String nickname;
    public String tag = "";
    public int unreadCount;
    public Vector rows;
    public int recordId;
    public long minMessageId;
    public long maxMessageId;

    // NUL-terminated fields: title, subtitle, number, note, then rows of three values
    public final boolean parse(byte[] data, int len) throws Exception {
        // recordId takes the len argument, while the loop scans the whole data array. Example:
        // "T\0N\05\0g\0100\0a\0b\0" gives title T, nickname N, unreadCount 5, tag g and one row
        // {100,a,b}, raising maxMessageId to 100 if it was lower.
        recordId = len;
        rows = new Vector();
        int start = 0;
        String[] fields = null;
        int fieldIdx = 0;

        // Bytes after the final 0 never become a field.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                byte[] field = new byte[i - start];
                System.arraycopy(data, start, field, 0, field.length);
                String value = new String(field, "UTF-8");
                // Header fields use indices 0 to 3, and the tag jumps the index to 6, so row
                // fields run 6, 7, 8, 9 and so on, with index%3 giving the column.
                if (fieldIdx >= 4) {
                    if (fieldIdx % 3 == 0) {
                        if (fields != null) {
                            rows.addElement(fields);
                        }
                        fields = new String[3];
                    }

                    fields[fieldIdx % 3] = value;
                    // Column 0 is parsed as a long and widens maxMessageId and minMessageId from
                    // their current values; a non-numeric value throws out of parse.
                    if (fieldIdx % 3 == 0) {
                        long key = Long.parseLong(fields[0]);
                        if (key > maxMessageId) {
                            maxMessageId = key;
                        }

                        if (key < minMessageId) {
                            minMessageId = key;
                        }
                    }
                } else if (fieldIdx == 0) {
                    title = value;
                } else if (fieldIdx == 1) {
                    nickname = value;
                } else if (fieldIdx == 2) {
                    // A non-numeric unread count throws NumberFormatException to the caller.
                    unreadCount = Integer.parseInt(value);
                } else if (fieldIdx == 3) {
                    tag = value;
                    fieldIdx = 5;
                }

                start = i + 1;
                ++fieldIdx;
            }
        }

        // The loop only pushes a row when the next one begins, so the last row is added here, even
        // if it has fewer than three values.
        if (fields != null) {
            rows.addElement(fields);
        }

        // Only the first row is removed, so 22 parsed rows become 21 and 30 become 29.
        if (rows.size() >= maxEntries) {
            rows.removeElementAt(0);
        }

        stored = true;
        return true;
    }

    /**
     * Writes title, nickname, unreadCount, tag and each row's values, each followed by a 0 byte,
     * in the layout parse reads back.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream out = null;
        byte[] buffer = null;

        byte[] result;
        try {
            out = new ByteArrayOutputStream();
            out.write(title.getBytes("UTF-8"));
            out.write(0);
            out.write(nickname.getBytes("UTF-8"));
            out.write(0);
            out.write(String.valueOf(unreadCount).getBytes("UTF-8"));
            out.write(0);
            out.write(tag.getBytes("UTF-8"));
            out.write(0);

            for (int i = 0; i < rows.size(); ++i) {
                String[] entry = (String[]) ((String[]) rows.elementAt(i));

                for (int j = 0; j < entry.length; ++j) {
                    out.write(entry[j].getBytes("UTF-8"));
                    out.write(0);
                }
            }

            buffer = out.toByteArray();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            // The finally block closes the stream on both the normal and the failing path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

        }

        return result;
    }

    /**
     * Repeats the static initializer's registration with MultiME.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dx");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("dx");
    }
}
