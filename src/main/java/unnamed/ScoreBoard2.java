/*
 * Reads and writes a score table stored as UTF-8 strings, each ended by a zero byte: four header
 * fields, then rows of three cells. load fills the header and rows and tracks the largest and
 * smallest first-cell values. toBytes writes the same layout back, so its output can be loaded
 * again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ScoreBoard2 {

    public int loaded;
    public String tag;
    public int index;
    public boolean loaded2;
    public long maxScore;

    public String name;
    public String label;

    public int rank;
    public Vector rows;
    public long minScore;

    static {
        MultiME.classLoaded("my");
    }

    public ScoreBoard2(){
        // loaded is the row cap checked at the end of load; tag starts empty so that toBytes can
        // write it before any load.
        loaded = 22;
        tag = "";
    }

    public final boolean load(byte[] data, int index) throws Exception {
        this.index = index;
        this.rows = new Vector();
        String[] row = null;
        int start = 0;
        int fieldNo = 0;

        // Bytes after the last zero are ignored. For "A\0B\07\0T\0100\0x\0y\0", name is A, label
        // B, rank 7, tag T, and one row {100, x, y} is stored.
        for(int pos = 0; pos < data.length; ++pos) {
            if (data[pos] == 0) {
                byte[] chunk;
                String text;
                parse: {
                    chunk = new byte[pos - start];
                    System.arraycopy(data, start, chunk, 0, chunk.length);
                    text = new String(chunk, "UTF-8");
                    if (fieldNo >= 4) {
                        if (fieldNo % 3 == 0) {
                            if (row != null) {
                                this.rows.addElement(row);
                            }

                            row = new String[3];
                        }

                        row[fieldNo % 3] = text;
                        // The first cell must parse as a long, or NumberFormatException leaves
                        // load with rows partly filled. It is compared with maxScore and minScore,
                        // which load does not reset between calls.
                        if (fieldNo % 3 == 0) {
                            long score;
                            if ((score = Long.parseLong(row[0])) > this.maxScore) {
                                this.maxScore = score;
                            }

                            if (score < this.minScore) {
                                this.minScore = score;
                            }
                        }
                        break parse;
                    }

                    if (fieldNo == 0) {
                        this.name = text;
                    } else if (fieldNo == 1) {
                        this.label = text;
                    } else if (fieldNo == 2) {
                        this.rank = Integer.parseInt(text);
                    } else if (fieldNo == 3) {
                        this.tag = text;
                        // After the increment fieldNo becomes 6, so 4 and 5 never occur and every
                        // row starts on a multiple of 3.
                        fieldNo = 5;
                    }
                }

                start = pos + 1;
                ++fieldNo;
            }
        }

        if (row != null) {
            this.rows.addElement(row);
        }

        // Only the oldest row is dropped, so data holding more than loaded rows keeps more than
        // loaded - 1.
        if (this.rows.size() >= this.loaded) {
            this.rows.removeElementAt(0);
        }
        loaded2 = true;
        return true;
    }

    public final byte[] toBytes() {

        ByteArrayOutputStream stream = null;
        boolean unfinished = false;
        byte[] bytes;

        writeAll: {
            try {
                unfinished = true;

                stream = new ByteArrayOutputStream();
                stream.write(this.name.getBytes("UTF-8"));
                stream.write(0);
                stream.write(this.label.getBytes("UTF-8"));
                stream.write(0);
                stream.write(String.valueOf(this.rank).getBytes("UTF-8"));
                stream.write(0);
                stream.write(this.tag.getBytes("UTF-8"));
                stream.write(0);


                // Every cell is written with its zero terminator, as load expects. A null cell or
                // header field throws, and the method then returns null.
                for(int i = 0; i < this.rows.size(); ++i) {
                    String[] row = (String[])(String[])this.rows.elementAt(i);

                    for(int j = 0; j < row.length; ++j) {
                        stream.write(row[j].getBytes("UTF-8"));
                        stream.write(0);
                    }
                }

                bytes = stream.toByteArray();
                unfinished = false;
                break writeAll;
            } catch (Exception e) {
                e.printStackTrace();
                unfinished = false;
            } finally {
                // Only true when something other than an Exception escapes the try; the normal
                // path and the caught path close the stream further down.
                if (unfinished) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }

                }
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            return null;
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        return bytes;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("my");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
