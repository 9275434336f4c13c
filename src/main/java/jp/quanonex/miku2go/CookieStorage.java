/*
 * Saves an HTTP client cookie store to a text file in the app's home directory and rebuilds it
 * from that file later. saveCookies writes a header line, then one line per cookie that expires
 * more than a day ahead, in the form name;value;domain;path;expiry;. The value is first passed
 * through a device-derived XOR, and the whole line is then shifted character by character through
 * a fixed table. loadCookies undoes these steps in reverse order: it unshifts the line, matches
 * the five fields, then un-XORs the value. A file reads back correctly only on a device with the
 * same Build.MODEL and Build.MANUFACTURER and with the same key table.
 */
package jp.quanonex.miku2go;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieStorage
{
	// 文字ごとに順に使うシフト量（プレースホルダ値）
	private static final int[] scrambleKey = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	/**
	 * Both saveCookies and loadCookies append this name to the home directory, so the two always
	 * use the same file.
	 */
	private String cookieFileName = "accdata.txt";

	/**
	 * The table holds 84 characters, and each appears once, so indexOf is unambiguous. It includes
	 * ';', so the field separators are shifted as well.
	 */
	private static final String m_scramblePlain = "O123456789" +
												  "abcdefghij" +
												  "klmnopqrst" +
												  "uvwxyzABCD" +
												  "EFGHIJKLMN" +
												  "0PQRSTUVWX" +
												  "YZ:;,.~=()" +
												  "[]`{}?<>!#" +
												  "&*+-";
	/**
	 * A line must have five non-empty fields, each followed by ';'. A line with an empty field
	 * does not match and is skipped.
	 */
	private Pattern m_cookieLinePattern = Pattern.compile("(.+);(.+);(.+);(.+);(.+);");
	/**
	 * Saving and loading use the same pattern, so the expiry round-trips to the millisecond.
	 */
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	CookieStorage()
	{
	}

	/*
	 * cookie情報の保存
	 */
	public final void saveCookies(CookieStore cs)
	 {
		String cookiePath = StorageHelper.getHomeDirSlash();
		cookiePath += cookieFileName;
		AppLog.log("SaveCookie", "write");
		FileWriter fileWriter = null;
		try
		{
			fileWriter = new FileWriter(cookiePath);
			Calendar calendar = Calendar.getInstance();
			// The cutoff is exactly one day after the moment of saving.
			calendar.add(Calendar.DAY_OF_MONTH, +1);
			Date tomorrow = calendar.getTime();
			// The header is written unshifted, and loadCookies discards the first line unread.
			fileWriter.write("Ver=1.00 \r\n");
			List<Cookie> cl = cs.getCookies();
			for (int i = 0; i < cl.size(); i++)
			{
				Cookie ck = cl.get(i);
				Date expireDateObj = ck.getExpiryDate();
				// A cookie without an expiry gets the current time, which is never after tomorrow,
				// so such cookies are logged but never written.
				if (expireDateObj == null)
					expireDateObj = new Date();
				String expireDateStr = m_dateFormat.format(expireDateObj);
				String plainValue = ck.getValue();
				String scrambleValue = xorWithDevice(plainValue);
				String cookieLine = ck.getName() + ";" + scrambleValue + ";" +
						ck.getDomain() + ";" +
						ck.getPath() + ";" +
						expireDateStr + ";";
				String cookieLabel = ck.getName() + ":" + "***" + ":" +
						ck.getDomain() + ":" + ck.getPath() + ":" + expireDateStr;
				// 期限がtomorrowより未来の場合だけ保存する
				if (expireDateObj.after(tomorrow))
				{
					AppLog.log("SaveCookie ", "write cookie " + cookieLabel);
					// The shift covers the whole line, separators and expiry included, after the
					// value has been XORed.
					String shiftedCookieline = shiftChars(cookieLine, true);
					fileWriter.write(shiftedCookieline + "\r\n");
				}
				else
				{
					AppLog.log("SaveCookie ", "temp(not write) cookie " + cookieLabel);
				}
			}
			fileWriter.close();
		}
		catch (Exception e)
		{
			// On any failure the file may be left partly written; it is closed quietly and the
			// error is only logged.
			StorageHelper.closeQuietly(fileWriter);
			String msg = e.getMessage();
			AppLog.log("SaveCookie", "read exception e:" + msg);
		}
	 }

	/*
	 * cookie情報の読み込み
	 */
	public final CookieStore loadCookies()
	{
		CookieStore cookieStore = new BasicCookieStore();
		String cookiePath = StorageHelper.getHomeDirSlash();
		cookiePath += cookieFileName;
		File checkFile = new File(cookiePath);
		if (!checkFile.exists())
		{
			AppLog.log("SaveCookie", "no cookie file:" + cookiePath);
			// Returns null when the file is missing. An existing file with no valid lines instead
			// gives an empty store.
			return null;
		}
		FileReader fileReader = null;
		try
		{
			AppLog.log("SaveCookie", "read start path:" + cookiePath);
			fileReader = new FileReader(cookiePath);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			// ****** Ver=1.00は読み飛ばし *****
			String ignoreFirstLine = bufferedReader.readLine();
			AppLog.log("SaveCookie", "read first line:" + ignoreFirstLine + "  path:" + cookiePath);
			String oneline;
			while ((oneline = bufferedReader.readLine()) != null)
			{
				// The shift was the last step when saving, so it is undone first, before the regex
				// can see the ';' separators.
				String cookieLineScrambled = shiftChars(oneline, false);
				AppLog.log("SaveCookie", "line length:" + cookieLineScrambled.length());
				Matcher matcher = m_cookieLinePattern.matcher(cookieLineScrambled);
				if (matcher.find())
				{
					String name = matcher.group(1);
					String scrambleValue = matcher.group(2);
					String domain = matcher.group(3);
					String path = matcher.group(4);
					String expireDateStr = matcher.group(5);
					// A date that fails to parse throws and aborts the whole load.
					Date expireDateObj = m_dateFormat.parse(expireDateStr);
					String plainValue = xorWithDevice(scrambleValue);
					BasicClientCookie cookie = new BasicClientCookie(name, plainValue);
					cookie.setDomain(domain);
					cookie.setPath(path);
					cookie.setExpiryDate(expireDateObj);
					cookieStore.addCookie(cookie);
					AppLog.log("SaveCookie ", "read cookie " + name + ":" + "***" +
												":" + domain + ":" + path + ":" + expireDateObj);
				}
				else
				{
					AppLog.log("PlayCount", "read systax error: line length " + cookieLineScrambled.length());
				}
			}
			bufferedReader.close();
			fileReader.close();
		}
		catch (Exception e)
		{
			StorageHelper.closeQuietly(fileReader);
			// Any exception discards the cookies read so far, and the caller receives null.
			cookieStore = null;
			String msg = e.getMessage();
			AppLog.log("SaveCookie", "read exception e:" + msg);
			if (msg.contains("No such file or directory"))
			{
				AppLog.log("SaveCookie", "no cookie file");
			}
		}
		return(cookieStore);
	}

	/*
	 * cookie文字列をXOR
	 */
	static private String xorWithDevice(String orgString)
	{
		// The XOR key comes from the device model and maker strings, with fixed fallback strings
		// when either is null.
		String strModel = Build.MODEL;
		if (strModel == null)
		{
			strModel = "miku2go";
		}
		String strMaker = Build.MANUFACTURER;
		if (strMaker == null)
		{
			strMaker = "rinruka9876";
		}
		int posModel = 0;
		int posMaker = 0;
		String xorResult = "";

		while (orgString.length() != 0)
		{
			char value1stChar = orgString.charAt(0);
			orgString = orgString.substring(1);
			char machineStr1stChar = strModel.charAt(posModel);
			char makerStr1stChar = strMaker.charAt(posMaker);
			// The key is the low three bits of the two current characters XORed, so 0..7; for
			// example 'A'(0x41) and 'S'(0x53) give 0x12 & 7 = 2.
			int xorchar = (machineStr1stChar ^ makerStr1stChar) & 0x07;
			char xored;
			// Each range starts on a multiple of 8, and XOR with a value below 8 stays inside the
			// range. XOR is its own inverse, so the same call both scrambles and restores; with
			// key 2, 'c' becomes 'a' and 'a' becomes 'c'.
			if ((((value1stChar >= '@') && (value1stChar < 'P')) ||
					((value1stChar >= '`') && (value1stChar < 'p')) ||
					((value1stChar >=  '0') && (value1stChar < '8'))))
			{
				xored = (char)(value1stChar ^ xorchar);
			}
			else if ((((value1stChar >= 'P') && (value1stChar <= '[')) ||
					((value1stChar >= 'p') && (value1stChar <= '{')) ||
					((value1stChar >=  '8') && (value1stChar < '0'))))
			{
				// Only the lowest bit can flip here, which swaps pairs such as 'P'/'Q' or 'Z'/'['
				// within the range.
				xored = (char)(value1stChar ^ (xorchar & 1));
			}
			else
			{
				xored = value1stChar;
			}
			xorResult += xored;
			// The two positions wrap independently, so the key sequence repeats only once both
			// strings have cycled.
			posModel++;
			if (posModel >= strModel.length())
				posModel = 0;
			posMaker++;
			if (posMaker >= strMaker.length())
				posMaker = 0;
		}

		return (xorResult);
	}

	/*
	 * 表の中の文字をscrambleKeyの値だけずらす（forward=trueで保存用、falseで元に戻す）
	 */
	static private String shiftChars(String orgString, boolean forward)
	{
		String shiftResult = "";
		int widx = 0;

		while (orgString.length() != 0)
		{
			char char1st = orgString.charAt(0);
			orgString = orgString.substring(1);
			// Characters outside the table pass through and do not advance widx. The forward shift
			// maps table characters only to table characters, so the backward pass sees the same
			// sequence and applies the same shifts.
			int key = m_scramblePlain.indexOf(char1st);
			if (key >= 0)
			{
				int numshift = scrambleKey[widx];
				widx++;
				if (widx >= scrambleKey.length)
					widx = 0;
				if (forward == true)
					key += numshift;
				else
					key -= numshift;
				// Adding the length before the modulo keeps a backward result non-negative. For
				// example, 'O' at index 0 shifted back by 1 gives -1 + 84 = 83, which is '-'.
				key += m_scramblePlain.length();
				char1st = m_scramblePlain.charAt(key % m_scramblePlain.length());
			}
			shiftResult += char1st;
		}

		return (shiftResult);
	}
	
	/**
	 * Builds a label from the model name cut to at most 16 characters, with "(miku2go)" appended.
	 * A null model yields just the suffix.
	 */
	public static String getDeviceLabel()
	{
		String machine = Build.MODEL;
		if (machine == null)
		{
			machine = "";
		}
		else if (machine.length() > 16)
		{
			machine = machine.substring(0, 16);
		}
		machine += "(miku2go)";
		return(machine);
	}
}
