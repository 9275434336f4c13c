/*
 * Reads a movie's ".atr" sidecar text file into fields such as tags, description, posting time,
 * origin type, user, eco and new flags, and play count, and keeps the file's PlayCount line in
 * step with PlayCountStore's table. loadAttributes picks one of two line readers by looking at the
 * first line. Both readers treat a null field as "not found yet" and fill fields in a set order.
 * Once the file has been read, any field still null becomes "". updatePlayCount rewrites the file
 * through a ".tmp" copy so that it ends with exactly one PlayCount line.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MovieAttr {
	static Pattern creditPattern = Pattern.compile("(作曲|作詞|のマイリスト|と申します|Words|Lyric|Music|アレンジ|こんばんは.+です|こんにちは.*です|です.*よろしくお願い|曲：|音：|movie|illust|イラスト|曲　→|曲・詩|動画：)", Pattern.CASE_INSENSITIVE);
	static final String[] vocaloidNames = { "VOCALOID", "初音ミク", "鏡音リン", "鏡音レン", "巡音ルカ", "鏡音リン・レン", "メグッポイド", "ガックッポイド", "ガチャッポイド", "KAITO", "MEIKO", "ニコニ・コモンズ", "UTAU", "MMD", "アイドルマスター", "弱音ハク", "神威がくぽ", "音楽", "DTM", "重音テト", "オリジナル", "PSP", "2step", "GUMI", "MikuMikuDance", "MMD杯", "白滝イト", "デフォ子", "ＶＭ－１グランプリ２０１１参加作品", "ＶＭ－１グランプリ２０１０参加作品" };
	/**
	 * The key group also accepts whitespace, so "Org Type" can be matched, but any leading spaces
	 * become part of the key.
	 */
	private static final Pattern attrPattern = Pattern.compile("([a-zA-Z\\s]+)=\"(.+?)\"");
	private static final Pattern plPattern = Pattern.compile("PlayCount=\"(.+?)\"");
	private static final Pattern tgPattern = Pattern.compile(".*tags:.*\\[(.+?)\\]");
	private static final Pattern dsPattern = Pattern.compile(".*description:.*");
	private static final Pattern posPattern = Pattern.compile(".*postedAt:.*'(.+?)'");
	private static final Pattern klsPattern = Pattern.compile("\\s*([a-zA-Z]+?):");
	private static final Pattern tagBgnPattern = Pattern.compile(".*\"tagList\".*");
	private static final Pattern tagPattern = Pattern.compile(".*\"tag\":\"(.+?)\",");
	private static final Pattern jsonpPattern = Pattern.compile(".*\"postedAt\":\"(.+?)\",");
	/**
	 * A first line containing the quoted word "flashvars" selects readNewFormat; any other first
	 * line selects readOldFormat.
	 */
	private static final Pattern flgzeroPattern = Pattern.compile("\"flashvars\".*");
	private String user;
	static final String[] producerNames = { "cosMo(暴走P)", "ehamiku", "SHO(キセノンP)", "SmileR", "buzzG", "niki", "鉋屑",
			"OSTER_project", "emon(Tes.)", "164", "baker", "はるよ", "むぅ", "DECO*27", "akka", "三重の人", "kentax", "ななひら", "内緒妹", "0108", "malo", "whoo", "OSTER", "たまよ", "TRI-ReQ", "kermit", "riboro", "nana(Sevencolors)", "有坂あこ", "ke-sanβ", "ルシュカ", "ほのづき", "Alt-PROJECT", "DixieFlatline", "doriko", "HYBRID_SENSE", "iroha(sasaki)", "kz", "ma10a", "OPA", "Re:nG", "ryo", "アカサコフ", "れお", "匿名希望の東京都在住", };
	/**
	 * Maps each recognised attribute key to its case in applyAttribute's switch; keys must match
	 * exactly, so a line with an unknown key is ignored.
	 */
	final HashMap<String, Integer> attrKeys = new HashMap<String, Integer>() {
		{
			put("Org Type", 1);
			put("PlayCount", 2);
			put("User", 3);
			put("Eco", 4);
			put("IsNew", 5);
		}
	};
	String folder;
	MovieInfo file;
	String title;
	private String tags;
	private String description;
	String postedAt;
	String orgType;
	boolean eco;
	/**
	 * Kept as text exactly as read from the file; loadAttributes and updatePlayCount parse it with
	 * Integer.parseInt.
	 */
	String playCount;
	boolean isNew;

	MovieAttr(String folder, MovieInfo file) {
		this.folder = folder;
		this.file = file;
		this.title = file.title;
		this.tags = "";
		this.description = "";
		this.postedAt = "";
		this.orgType = "";
		this.eco = false;
		this.playCount = "0";
		this.isNew = false;
	}

	public final String getDescription() {
		// "\/" is unescaped before "<br />" is turned into a newline, because the escaped form
		// would not match; any remaining tags are stripped last. For example, "a<br \/>b" becomes
		// "a<br />b" and then "a" followed by a newline and "b".
		return this.description.replaceAll("\\\\/", "/").replaceAll("<br \\/>", "\n").replaceAll("<.+?>", "");
	}

	public final String getTags() {
		// The new format stores tags as "'a' ,'b'", which this turns into "a ,b".
		return this.tags.replaceAll("'", "");
	}

	/**
	 * The resource text decides the word order: if it contains "Mr", it goes before the user name;
	 * otherwise it goes after. The result is "" when no User attribute was read.
	 */
	public final String getUserLabel() {
		String label = StorageHelper.getStringById(R.string.movieattr_mes01);
		if (this.user == null) {
			return "";
		}
		if (label.contains("Mr")) {
			return label + this.user;
		} else {
			return this.user + label;
		}
	}

	/**
	 * Only the first key="value" pair on the line is used. Eco and IsNew become true only for the
	 * exact lowercase value "true". For example, PlayCount="12" sets playCount to "12".
	 */
	private void applyAttribute(String data) {
		Matcher m = attrPattern.matcher(data);
		if (m.find() && m.groupCount() == 2) {
			String key = m.group(1);
			String val = m.group(2);
			Integer n = attrKeys.get(key);
			if (n == null) {
				return;
			}
			switch (n.intValue()) {
				case 1:
					this.orgType = val;
					break;
				case 2:
					this.playCount = val;
					break;
				case 3:
					this.user = val;
					break;
				case 4:
					if (val.equals("true")) {
						this.eco = true;
					} else {
						this.eco = false;
					}
					break;
				case 5:
					if (val.equals("true")) {
						this.isNew = true;
					} else {
						this.isNew = false;
					}
					AppLog.log("MovieAttr", "read isNew:" + this.isNew);
					break;
			}
		}
	}

	/**
	 * Lines of five characters or fewer are skipped. The reader returns 0 at end of input and 2 on
	 * a read error.
	 */
	private int readOldFormat(BufferedReader reader) {
		AppLog.log("ReadAttrOld", "start");
		String data = null;
		while (true) {
			try {
				data = reader.readLine();
				if (data == null) {
					return 0;
				}
				if (data.length() > 5) {
					// once tags and postedAt are known, the remaining lines are key="value" attributes
					if (this.postedAt != null && this.tags != null) {
						applyAttribute(data);
						continue;
					}
					int pos = data.indexOf(':');
					// A key must have at least two characters before the colon, and the colon must
					// fall within the first 32 characters, so a colon deep inside a value is not
					// taken as a key.
					if (pos > 1 && pos < 32) {
						String keyPart = data.substring(0, pos + 1);
						Matcher kls = klsPattern.matcher(keyPart);
						if (kls.find()) {
							String key = kls.group(1);
							AppLog.log("ReadAttrx", "key=" + key);
							if (this.tags == null && key.equals("tags")) {
								// For example, "tags: ['a','b']," stores "'a','b'".
								Matcher tg = tgPattern.matcher(data);
								if (tg.find()) {
									this.tags = tg.group(1);
									AppLog.log("ReadAttr", "Tag=" + this.tags);
								}
							}
							if (this.description == null && key.equals("description")) {
								Matcher ds = dsPattern.matcher(data);
								if (ds.find()) {
									AppLog.log("ReadAttr", "Disp" + data);
									// The text runs from the first single quote to the next one,
									// or to the end of the line if there is no closing quote. At
									// least two characters must follow the opening quote.
									int pp = data.indexOf('\'');
									if (pp >= 0 && pp < data.length() - 2) {
										int pe = data.indexOf('\'', pp + 1);
										if (pe < 0) {
											pe = data.length();
										}
										this.description = data.substring(pp + 1, pe);
									}
									// Setting "" marks the description as handled, so later
									// description lines are ignored even when no quoted text was
									// found.
									if (this.description == null) {
										this.description = "";
									}
								}
							}
							if (key.equals("postedAt")) {
								Matcher pos_ = posPattern.matcher(data);
								if (pos_.find()) {
									this.postedAt = pos_.group(1);
									AppLog.log("ReadAttr", "PostedAt" + data);
								}
							}

						}
					}
				}
			} catch (IOException e) {
				AppLog.log("ReadAttrOld", "e=" + e);
				return 2;
			}
		}
	}

	/**
	 * The description is taken from any line while it is still null. postedAt is sought next. The
	 * tagList is searched for only after postedAt is found, and key="value" attributes are applied
	 * only after tags are set. Returns 0 at end of input and 2 on a read error.
	 */
	private int readNewFormat(BufferedReader reader) {
		String data = null;
		while (true) {
			try {
				data = reader.readLine();
				if (data == null) {
					return 0;
				}
				if (data.length() > 5) {
					if (this.description == null && data.indexOf("\"description\":\"") >= 0) {
						int s, e;
						// The value runs from the first ":\"" to the last "\","; for
						// "\"description\":\"hi\",", s is 15, e is 17, and the result is "hi".
						s = data.indexOf(":\"") + 2;
						e = data.lastIndexOf("\",");
						if (s >= 0 && e >= 0) {
							this.description = data.substring(s, e);
						}
					}
					if (this.postedAt == null) {
						Matcher pos_ = jsonpPattern.matcher(data);
						if (pos_.find()) {
							this.postedAt = pos_.group(1);
						}
					} else if (this.tags == null) {
						Matcher mt = tagBgnPattern.matcher(data);
						if (mt.find()) {
							// Reads tag lines until one contains "}]" or input ends; each
							// "tag":"x", line adds 'x', joined with " ,".
							while (true) {
								String dataTag = reader.readLine();
								if (dataTag == null) {
									break;
								}
								if (dataTag.indexOf("}]") >= 0) {
									break;
								}
								mt = tagPattern.matcher(dataTag);

								if (mt.find()) {
									String tag = "'" + mt.group(1) + "'";
									if (this.tags == null) {
										this.tags = tag;
									} else {
										this.tags += " ," + tag;
									}
								}
							}
						}
					} else {

						applyAttribute(data);
					}
				}
			} catch (IOException e) {
				AppLog.log("ReadAttrZero", "e=" + e);
				return 2;
			}
		}
	}

	/**
	 * Returns 0 on success, 3 when no postedAt was found, and 2 when the file cannot be opened or
	 * read. playCount is not reset here, so it keeps its earlier value if the file has no
	 * PlayCount line.
	 */
	public final int loadAttributes(MovieList list) {
		FileReader fifi = null;
		BufferedReader reader = null;
		AppLog.log("ReadAttr", "start title:" + this.title);
		int returnCode = 0;
		try {
			// Nulling these first lets both readers know which fields they still have to find.
			this.tags = null;
			this.description = null;
			this.postedAt = null;
			this.orgType = null;
			this.user = null;
			String atrPath = list.getDirectory() + this.file.baseName + ".atr";
			fifi = new FileReader(atrPath);
			reader = new BufferedReader(fifi);
			String data = reader.readLine();
			boolean hasZero = false;
			if (data != null) {
				Matcher mok = flgzeroPattern.matcher(data);
				hasZero = mok.find();
			}
			if (hasZero) {
				// has zeropage
				readNewFormat(reader);
			} else {
				// has NO zeropage
				readOldFormat(reader);
			}

			reader.close();
			if (this.postedAt == null) {
				this.postedAt = "";
				returnCode = 3;
			}
		} catch (IOException ioe) {
			AppLog.log("ReadAttr", "e=" + ioe);
			returnCode = 2;
		}
		if (this.postedAt == null) {
			this.postedAt = "";
		}
		if (this.description == null) {
			this.description = "";
		}
		if (this.tags == null) {
			this.tags = "";
		}
		if (this.orgType == null) {
			this.orgType = "";
		}
		// This parse is outside the try, so a non-numeric PlayCount value throws
		// NumberFormatException to the caller. If the table holds more plays than the file, the
		// file is rewritten in mode 2; if the file holds more, the table is raised to the file's
		// count.
		int iplc = Integer.parseInt(playCount);
		int ipc = PlayCountStore.getCount(this.file.baseName);
		if (iplc != ipc) {
			if (ipc > iplc) {
				AppLog.log("ReadAttr", "PlayCountReset Attr mPlayCount:" + iplc + " table count:" + ipc + " movie:" + this.file.title);
				updatePlayCount(list, 2);
			} else if (ipc < iplc) {
				AppLog.log("ReadAttr", "PlayCountReset table mPlayCount:" + iplc + " table count:" + ipc + " movie:" + this.file.title);
				PlayCountStore pcs = new PlayCountStore();
				pcs.updateCount(this.file.baseName, iplc);
			}
		}
		return returnCode;

	}

	/**
	 * Mode 0 resets the count to zero, mode 1 adds one play, and mode 2 only syncs with the table.
	 * Returns 99 after rewriting the file, 0 when mode 2 finds nothing to change, and 2 on any
	 * exception.
	 */
	final int updatePlayCount(MovieList movies, int mode) {
		PlayCountStore plps = new PlayCountStore();
		String atrPath = "";
		try {

			atrPath = movies.getDirectory() + this.file.baseName + ".atr";
			FileReader fi = new FileReader(atrPath);
			BufferedReader br = new BufferedReader(fi);
			String bkpath = movies.getDirectory() + this.file.baseName + ".tmp";
			File bkf = new File(bkpath);
			if (bkf.exists()) {
				bkf.delete();
			}
			FileWriter fw = new FileWriter(bkpath);
			this.playCount = "0";
			while (true) {
				String data = br.readLine();
				if (data == null) {
					break;
				}
				// Every PlayCount line is dropped from the copy, and the last one's value wins.
				Matcher m = plPattern.matcher(data);
				if (m.find()) {
					this.playCount = m.group(1);
				} else {
					fw.write(data + "\n");
				}
			}
			int ipc = Integer.parseInt(this.playCount);
			// Any mode other than 0, 1 or 2 writes this value unchanged.
			int ipcn = PlayCountStore.maxCount(this.file.baseName, ipc);
			switch (mode) {
				case 0:
					PlayCountStore.resetCount(this.file.baseName);
					ipcn = 0;
					break;
				case 1:
					// countup
					ipcn++;
					String key = this.file.baseName;
					if (PlayCountStore.playCounts.containsKey(key)) {
						PlayCountStore.PlayCountEntry upd = PlayCountStore.playCounts.get(key);
						// If the table is exactly one play behind, count, max and the total each
						// grow by one. Otherwise the count jumps to the larger value: for example,
						// count 9 and ipcn 5 keeps 9, adds 0 to the total, and clears the flag.
						if (upd.count + 1 == ipcn) {
							upd.count++;
							upd.max++;
							PlayCountStore.totalCount++;
						} else {
							int ov = upd.count;
							upd.count = Math.max(upd.count, ipcn);
							upd.max = Math.max(upd.max, upd.count);
							upd.flag = false;
							PlayCountStore.totalCount += (upd.count - ov);
						}
						PlayCountStore.playCounts.put(key, upd);
						PlayCountStore.appendEntry(key, upd);
					} else {
						// A new entry starts with both values at ipcn; its flag is set only when
						// ipcn is 3 or less.
						PlayCountStore.PlayCountEntry ne = plps.new PlayCountEntry(ipcn, ipcn);
						PlayCountStore.totalCount += ipcn;
						PlayCountStore.loadedCount++;
						ne.flag = false;
						if (ipcn <= 3) {
							ne.flag = true;
						}
						PlayCountStore.playCounts.put(key, ne);
						PlayCountStore.appendEntry(key, ne);
					}
					if (this.file.title.indexOf("初音") > 0 || this.file.title.indexOf("鏡音") > 0) {
						EtcMisc.countUpNumDebug(2);
					}
					break;
				case 2:
					// When the counts already match, the .atr file is left untouched and the
					// partial .tmp copy is removed.
					if (ipc == ipcn) {
						br.close();
						fw.close();
						File bkf2 = new File(bkpath);
						if (bkf2.exists()) {
							bkf2.delete();
						}
						return 0;
					}
			}
			this.playCount = Integer.toString(ipcn);
			fw.write("PlayCount=\"" + this.playCount + "\"\n");
			br.close();
			fw.close();
			// The original is deleted before the .tmp copy is renamed into its place.
			File atrFile = new File(atrPath);
			atrFile.delete();
			File newName = new File(bkpath);

			newName.renameTo(atrFile);
			return 99;
		} catch (Exception e) {
			AppLog.log("MovieAttr", "write io exception:" + e);
			return 2;
		}

	}

	/**
	 * Reads the count from PlayCountStore's table by base name, not from the .atr file.
	 */
	public final int getTableCount() {
		return PlayCountStore.getCount(this.file.baseName);
	}
}
