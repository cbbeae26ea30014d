/*
 * Reads and writes a record of zero-terminated UTF-8 strings: title, owner, count and note, then
 * entries of three strings each. load splits the bytes into those fields, collects entries as
 * String[3] arrays and tracks the extremes of each entry's first field. toBytes writes the same
 * layout back, so its output can be passed to load again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class ScoreData
{
  public int maxEntries = 22;
  public int size;
  public String owner;
  public String title;
  public String note = "";
  public int count;
  public boolean loaded;
  public long minValue;
  public long maxValue;
  public Vector entries;

  static {
    MultiME.classLoaded("ld");
  }

  public final boolean load(byte[] data, int size)
    throws Exception
  {
    // size is only stored; parsing walks the whole array and ignores any bytes after the last
    // zero.
    this.size = size;
    this.entries = new Vector();
    int j = 0;
    int k = 0;
    String[] m = null;
    long l;
    // fields are zero-terminated UTF-8 strings: a four-field header, then entries of three fields
    for (int n = 0; n < data.length; n++) {
      if (data[n] == 0) {
        byte[] fieldBytes = new byte[n - j];
        System.arraycopy(data, j, fieldBytes, 0, fieldBytes.length);
        String str = new String(fieldBytes, "UTF-8");
        if (k >= 4) {
          if (k % 3 == 0) {
            if (m != null)
              this.entries.addElement(m);
            m = new String[3];
          }
          m[(k % 3)] = str;
          if (k % 3 == 0) {
            // Runs right after m[0] is set, so a first field that is not a number throws out of
            // load. The comparison starts from the values already held, 0 by default.
            if ((l = Long.parseLong(m[0])) > this.maxValue)
              this.maxValue = l;
            if (l < this.minValue)
              this.minValue = l;
          }
        }
        else if (k == 0) {
          this.title = str;
        } else if (k == 1) {
          this.owner = str;
        } else if (k == 2) {
          this.count = Integer.parseInt(str);
        } else if (k == 3) {
          this.note = str;
          // the first entry starts at index 6
          k = 5;
        }
        j = n + 1;
        k++;
      }
    }
    // A trailing entry is kept even if it has fewer than three fields; its missing slots stay
    // null.
    if (m != null)
      this.entries.addElement(m);
    // Removes the first entry only once: 30 parsed entries leave 29.
    if (this.entries.size() >= this.maxEntries) {
      this.entries.removeElementAt(0);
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
      stream.write(this.owner.getBytes("UTF-8"));
      stream.write(0);
      stream.write(String.valueOf(this.count).getBytes("UTF-8"));
      stream.write(0);
      stream.write(this.note.getBytes("UTF-8"));
      stream.write(0);
      for (int i = 0; i < this.entries.size(); i++) {
        String[] fields = (String[])this.entries.elementAt(i);
        for (int j = 0; j < fields.length; j++) {
          stream.write(fields[j].getBytes("UTF-8"));
          stream.write(0);
        }
      }
      byte[] result = stream.toByteArray();
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    finally
    {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ld");
  }

  public static void staticSuperCleaningRoutine() {}
}
