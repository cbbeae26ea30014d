/*
 * Reads and writes a record block made of zero-terminated UTF-8 strings: title, author, a decimal
 * level and a message, then any number of three-string rows. parse fills the fields and rows and
 * widens minValue and maxValue with each row's first column. serialize writes the same layout
 * back, so its output can be parsed again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class RecordSet {

	static {
		MultiME.classLoaded("fs");
	}
	public int maxRows = 22;
	public String title;
	public String author;
	public String message = "";
	public int level;
	// rows of three strings each
	public Vector rows;
	public boolean loaded;

	public long maxValue;
	public long minValue;

	public int version;

	public final boolean parse(byte[] data, int version) throws Exception {

		this.version = version;
		rows = new Vector();
		String[] row = null;
		// Bytes after the last zero byte are ignored, and start marks where the current string
		// begins.
		for (int i = 0, start = 0, fld = 0; i < data.length; i++) {
			if (data[i] == 0) { // ended of a string
				byte[] chars = new byte[i - start];
				System.arraycopy(data, start, chars, 0, chars.length);
				String string = new String(chars, "UTF-8");

				if (fld >= 4) {
					if (fld % 3 == 0) {
						if (row != null) {
							rows.addElement(row);
						}
						row = new String[3];
					}
					row[fld % 3] = string;
					if (fld % 3 == 0) {
						// track the value range of the first column
						long t = Long.parseLong(row[0]);
						if (t > maxValue) {
							maxValue = t;
						}
						if (t < minValue) {
							minValue = t;
						}
					}
				} else if (fld == 0) {
					title = string;
				} else if (fld == 1) {
					author = string;
				} else if (fld == 2) {
					level = Integer.parseInt(string);
				} else if (fld == 3) {
					message = string;
					// Jumping to 5, then adding the increment below, makes the fifth string fld 6,
					// a multiple of 3, so it opens a new row at column 0. fld 7 and 8 fill columns
					// 1 and 2, and fld 9 starts the next row.
					fld = 5;
				}

				start = i + 1;
				fld++;
			}
		}
		if (row != null) {
			rows.addElement(row);
		}
		// Only one row is dropped here, so 22 parsed rows become 21.
		if (rows.size() >= maxRows) {
			rows.removeElementAt(0);
		}
		loaded = true;
		return true;
	}

	public final byte[] serialize() {

		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			out.write(title.getBytes("UTF-8"));
			out.write(0);
			out.write(author.getBytes("UTF-8"));
			out.write(0);
			out.write(String.valueOf(level).getBytes("UTF-8"));
			out.write(0);
			out.write(message.getBytes("UTF-8"));
			out.write(0);
			for (int k = 0; k < rows.size(); k++) {
				String[] row = (String[]) (String[]) rows.elementAt(k);
				for (int e = 0; e < row.length; e++) {
					out.write(row[e].getBytes("UTF-8"));
					out.write(0);
				}
			}

			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public RecordSet() {
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fs");
	}
}
