/*
 * Reads and writes a ranking board as zero-terminated UTF-8 strings. parse fills the four header
 * fields and groups the remaining strings into three-string records, tracking the highest and
 * lowest first values. serialize writes the same layout back, so its output can be parsed again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class RankingTable {
	public String name;
	public String player;
	public int score;
	public String message = "";
	public long maxScore, minScore;
	public Vector records;

			// Zero-terminated UTF-8 fields: name, player, score, message, then records of three values each.
			public final boolean parse(byte[] buf, int len) throws Exception{
				// The scan covers all of buf; len is only kept in length.
				length = len;
				records = new Vector ();
				String[] record = null;
				String value;

				int count = 0;
				int start = 0;
				for (int i = 0; i < buf.length; i++) {
					if (buf[i] == 0) {
						// Any bytes after the last zero byte never become a field.
						byte[] item = new byte[i - start];
						System.arraycopy(buf, start, item, 0, item.length);
						value = new String(item, "UTF-8");

						// count jumps from 3 to 6 below, so record fields fall at counts 6, 7, 8,
						// then 9, 10, 11 and so on, and count % 3 gives the slot.
						if (count >= 4) {
							if (count % 3 == 0) {
								// A record is stored only when the next one starts or after the
								// loop, so a short final record keeps null slots.
								if (record != null) records.addElement(record);
								record = new String[3];
							}
							record[count % 3] = value;
							if (count % 3 == 0) {
								// Only each record's first value is parsed as a long, and a
								// non-numeric value throws out of parse. maxScore and minScore are
								// not reset, so they also compare against their earlier values.
								long maxScore1 = Long.parseLong(record[0]);
								if (maxScore1 > maxScore) {
									maxScore = maxScore1;
								}
								if (maxScore1 < minScore) {
									minScore = maxScore1;
								}
							}
						}else {
							if (count == 0) {
								name = value;
							} else if (count == 1) {
								player = value;
							} else if (count == 2) {
								score = Integer.parseInt(value);
							} else if (count == 3) {
								message = value;
								count = 5;
							}
						}
						start = i + 1;
						count ++;
					}
				}
				if (record != null) {
					records.addElement(record);
				}
				// Drops just the oldest record: with maxRecords at 22, 22 records become 21 and 30
				// become 29.
				if (records.size() >= maxRecords) {
					records.removeElementAt(0);
				}
				loaded = true;
				return true;
			}

			public final byte[] serialize() {
				ByteArrayOutputStream s = null;
				byte[] r = null;
				try {
					s = new ByteArrayOutputStream();
					// Any exception, such as a null field, is printed by the catch and makes the
					// result null.
					s.write(name.getBytes("UTF-8")); s.write(0);
					s.write(player.getBytes("UTF-8")); s.write(0);
					s.write(String.valueOf(score).getBytes("UTF-8")); s.write(0);
					s.write(message.getBytes("UTF-8")); s.write(0);
					for (int i = 0; i < records.size(); i++) {
						String[] v = (String[]) records.elementAt(i);
						for (int j = 0; j < v.length; j++) {
							s.write(v[j].getBytes("UTF-8")); s.write(0);
						}
					}

					r = s.toByteArray();
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					if (s != null) {try{s.close();}catch(IOException e2) {}}
				}

				return r;
			}

			public boolean loaded;static{MultiME.classLoaded("ot");}public static void staticClinitSuperClone(){MultiME.classLoaded("ot");}public static void staticSuperCleaningRoutine(){}public int length;public int maxRecords=22;}
