/*
 * Reads and writes a record of UTF-8 strings, each ended by a 0 byte: four header fields, then
 * groups of three. parse replaces entries, sets the header, tracks the bounds of each group's
 * first field and drops the oldest group at the cap; serialize writes the same layout back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

// 以0字节分隔的记录数据
public final class RankData
{
  public String name; // 头部第1个字段
  public String label; // 头部第2个字段
  public int version; // 头部第3个字段
  public String text; // 头部第4个字段
  public Vector entries; // 每条为3个字符串
  public int maxEntries; // 最大条目数
  public int mode; // 解析时传入的模式
  public boolean loaded; // 是否已加载
  /**
   * Neither bound is reset by parse; both start at 0 and accumulate across calls.
   */
  public long maxScore; // 条目首字段的最大值
  public long minScore; // 条目首字段的最小值

  static
  {
    MultiME.classLoaded("cc");
  }

  public RankData()
  {
    this.text = "";
    this.maxEntries = 22;
  }

  // 前4个字段为头部，之后每3个字段为一条记录
  public final boolean parse(byte[] data, int mode)
    throws Exception
  {
    this.mode = mode;
    int start = 0;
    int field = 0;
    String[] entry = null;
    this.entries = new Vector();
    // Only bytes ended by a 0 form a field; bytes after the last 0 are ignored.
    for (int pos = 0; pos < data.length; ++pos)
        if (data[pos] == 0) {
            byte[] bytes = new byte[pos - start];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            String value = new String(bytes, "UTF-8");
            if (field >= 4) {
                if (field % 3 == 0) {
                    // A group is stored when the next one begins or the loop ends, so a short last
                    // group keeps null slots.
                    if (entry != null) {
                        this.entries.addElement(entry);
                    }
                    entry = new String[3];
                }
                entry[field % 3] = value;
          if (field % 3 == 0) {
            // A non-numeric score, like a bad version, throws out of parse.
            long score = Long.parseLong(entry[0]);
            if (score > this.maxScore) {
              this.maxScore = score;
            }
            if (score < this.minScore)
              this.minScore = score;
          }
        }
            else if (field == 0) {
                this.name = value;
            }
            else if (field == 1) {
                this.label = value;
            }
            else if (field == 2) {
                this.version = Integer.parseInt(value);
            }
            else if (field == 3) {
                this.text = value;
                // After the increment below field is 6, so fields 6, 7, 8 fill the first group's
                // slots 0, 1, 2.
                field = 5;
            }
            start = pos + 1;
            ++field;
    }
    if (entry != null) {
        this.entries.addElement(entry);
    }
    // Removes one group only: 22 become 21, 30 become 29.
    if (this.entries.size() >= this.maxEntries) {
        this.entries.removeElementAt(0);
    }
    this.loaded = true;
    return true;
  }

  public final byte[] serialize()
  {
    ByteArrayOutputStream stream = null;
    try {
      stream = new ByteArrayOutputStream();
      stream.write(this.name.getBytes("UTF-8"));
      stream.write(0);
      stream.write(this.label.getBytes("UTF-8"));
      stream.write(0);
      stream.write(String.valueOf(this.version).getBytes("UTF-8"));
      stream.write(0);
      stream.write(this.text.getBytes("UTF-8"));
      stream.write(0);
      for (int i = 0; i < this.entries.size(); ++i) {
        String[] entry = (String[])(String[])this.entries.elementAt(i);
        for (int j = 0; j < entry.length; ++j) {
          stream.write(entry[j].getBytes("UTF-8"));
          stream.write(0);
        }
      }
      return stream.toByteArray();
    }
    catch (Exception e) {
      // Any failure, such as a null field, is printed and null is returned.
      e.printStackTrace();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }
    }
    return null;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cc");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
