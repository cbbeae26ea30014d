/*
 * Holds a named score table and converts it to and from a byte layout of zero-terminated UTF-8
 * strings. parse reads four header fields (name, title, level, comment), then records of three
 * strings each, whose first string is a numeric score. While reading, it tracks the highest and
 * lowest score. serialize writes the same layout back, so its output parses into the same fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ScoreBoard {
    public boolean dirty; // 是否有变更
    public int maxRecords = 22; // 最大记录数
    public int level; // 当前关卡
    public int version; // 数据版本号
    public String title;
    public String name;
    public Vector records;
    public String comment = "";
    public long maxScore; // 最高分
    public long minScore; // 最低分

    /**
     * Splits the buffer at each zero byte; any bytes after the last zero are ignored. Example: the
     * fields A, T, 3, C, 100, x, y give name A, title T, level 3, comment C and one record {100,
     * x, y}, raising maxScore to 100 if it was lower. A non-numeric level or score throws.
     */
    public final boolean parse(byte[] buffer, int serverVer) throws Exception {
        version = serverVer;
        records = new Vector();
        String[] row = null;
        int colIdx = 0, lastPos = 0;
        for (int i=0; i<buffer.length; i++) {
            if (buffer[i] == 0) {
                byte[] temp = new byte[i - lastPos];
                System.arraycopy(buffer, lastPos, temp, 0, temp.length);
                String value = new String(temp, "UTF-8");
                // Header fields use indexes 0 to 3 and records use indexes from 6 on. So colIdx %
                // 3 gives the column, and 0 marks the start of a new row.
                if (colIdx >= 4) {
                    if (colIdx % 3 == 0) {
                        if (row != null) {
                            records.addElement(row);
                        }
                        row = new String[3];
                    }
                    row[colIdx % 3] = value;
                    if (colIdx % 3 == 0) {
                        // 判断最高分和最低分
                        long score = Long.parseLong(row[0]);
                        // Only the score column is compared, against maxScore and minScore as they
                        // already stand; parse does not reset them.
                        if (score > maxScore) {
                            maxScore = score;
                        }
                        if (score < minScore) {
                            minScore = score;
                        }
                    }
                }
                else if (colIdx==0) {
                    name = value;
                }
                else if (colIdx==1) {
                    title = value;
                }
                else if (colIdx==2) {
                    level = Integer.parseInt(value);
                }
                else if (colIdx==3) {
                    comment = value;
                    // Jumping to 5, which becomes 6 after the increment, puts the first record's
                    // score at colIdx % 3 == 0.
                    colIdx = 5;
                }
                colIdx++;
                lastPos = i + 1;
            }
        }
        if (row != null) {
            records.addElement(row);
        }
        // Only the first, oldest record is removed, and only once, when the count reaches
        // maxRecords.
        if (records.size() >= maxRecords) {
            records.removeElementAt(0);
        }
        dirty = true;
        return true;
    }

    /**
     * Any exception, including one from a null header field or a null record string, makes the
     * result null. The stream is closed in every case.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bos.write(name.getBytes("UTF-8"));
            bos.write(0);
            bos.write(title.getBytes("UTF-8"));
            bos.write(0);
            bos.write(String.valueOf(level).getBytes("UTF-8"));
            bos.write(0);
            bos.write(comment.getBytes("UTF-8"));
            bos.write(0);
            for (int i=0; i<records.size(); i++) {
                String[] row = (String[]) records.elementAt(i);
                for (int j=0; j<row.length; j++) {
                    bos.write(row[j].getBytes("UTF-8"));
                    bos.write(0);
                }
            }
            return bos.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            }
            catch (IOException kex) {
            }
        }
    }
    static { MultiME.classLoaded("ji"); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ji");
    }

    public static void staticSuperCleaningRoutine() {}
}
