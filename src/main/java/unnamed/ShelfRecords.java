package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ShelfRecords {

    //============static initializer
    static {
        MultiME.classLoaded("qo");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qo");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public int recordId;
    public boolean loaded;
    public String title;
    public String author;
    public String note = "";
    public int level;
    public Vector records;
    public int maxRecords = 22;
    public long minTime;
    public long maxTime;

    // NUL-terminated UTF-8 strings: title, author, level and note, followed by
    // records of three strings each, the first of which is numeric.
    public final boolean parse(byte[] data, int id) throws Exception {
        this.recordId = id;
        this.records = new Vector();
        int fieldIndex = 0;
        String[] entry = null;
        int start = 0;

        for (int pos = 0; pos < data.length; ++pos) {
            if (data[pos] == 0) {
                byte[] chunk = new byte[pos - start];
                System.arraycopy(data, start, chunk, 0, chunk.length);
                String value = new String(chunk, "UTF-8");
                if (fieldIndex < 4) {
                    if (fieldIndex == 0) {
                        this.title = value;
                    } else if (fieldIndex == 1) {
                        this.author = value;
                    } else if (fieldIndex == 2) {
                        this.level = Integer.parseInt(value);
                    } else if (fieldIndex == 3) {
                        this.note = value;
                        fieldIndex = 5;
                    }
                } else {
                    if (fieldIndex % 3 == 0) {
                        if (entry != null) {
                            this.records.addElement(entry);
                        }

                        entry = new String[3];
                    }

                    entry[fieldIndex % 3] = value;
                    if (fieldIndex % 3 == 0) {
                        long time;
                        if ((time = Long.parseLong(entry[0])) > this.maxTime) {
                            this.maxTime = time;
                        }

                        if (time < this.minTime) {
                            this.minTime = time;
                        }
                    }
                }

                start = pos + 1;
                ++fieldIndex;
            }
        }

        if (entry != null) {
            this.records.addElement(entry);
        }

        if (this.records.size() >= this.maxRecords) {
            this.records.removeElementAt(0);
        }

        this.loaded = true;
        return true;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream stream = null;

        try {
            stream = new ByteArrayOutputStream();
            stream.write(this.title.getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.author.getBytes("UTF-8"));
            stream.write(0);
            stream.write(String.valueOf(this.level).getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.note.getBytes("UTF-8"));
            stream.write(0);

            for (int i = 0; i < this.records.size(); ++i) {
                String[] entry = (String[]) this.records.elementAt(i);

                for (int j = 0; j < entry.length; ++j) {
                    stream.write(entry[j].getBytes("UTF-8"));
                    stream.write(0);
                }
            }

            return stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
