/*
 * Keeps a persistent random client id and uploads files as multipart form data over HTTPS. makeId
 * resolves the id once and caches it in a static field, taking it from a pickup_id file, from
 * DownAtrConfig, or by generating a new one. postFile sends that id together with a tag from
 * currentTag and the file contents, and deletes the file only when the server answers OK.
 */
package jp.quanonex.miku2go;

import android.text.format.Time;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class PickupPoster
{
	static private String idCache = null;

	public final static String  makeId()
	{
		String filePath = "";
		FileReader rd = null;
		
		// A cached id is reused only when it has at least 8 characters; a shorter one is discarded
		// and resolved again.
		if (idCache != null)
		{
			if (idCache.length() >= 8)
			{
				return idCache;
			}

			idCache = null;
		}

		try{
			filePath = StorageHelper.getHomeDirSlash()+"pickup_id";
			File test = new File(filePath);
			if(test.exists())
			{
				// ファイルがあれば保存されているはずのIDを取得
				rd = new FileReader(filePath);
				BufferedReader br = new BufferedReader(rd);
				String rln = br.readLine();
				String id_patt = "id=\"(.+?)\"";
				Pattern idpt = Pattern.compile(id_patt);
				// The first line must hold id= followed by the id in quotes. An empty file makes
				// readLine return null, and the matcher then throws into the catch block.
				Matcher idmc = idpt.matcher(rln);
				if(idmc.find() && idmc.groupCount()==1)
				{
					idCache = idmc.group(1);
					AppLog.log("PickupPost", "makeID read="+idCache);
					if(idCache.length()<8)
					{
						idCache = null;
					}
				}
				rd.close();
				if(idCache != null)
				{
					// 設定にも格納
					DownAtrConfig.setPickupId(idCache);
				}
				// The file is deleted whether or not it held a usable id, so later calls read the
				// id from the configuration.
				test.delete();
			}else{
				// 保存済みのIDを設定から取得
				idCache = DownAtrConfig.getPickupId();
			}
			if(idCache != null) return idCache;   // 二重に書き込む必要はない
			// 10文字のランダムID
			idCache = randomString(10);
			// 先頭がハイフンまたはアンダーバーでなくなるまで再生成
			while(idCache.subSequence(0,1).equals("-")
					|| idCache.subSequence(0,1).equals("_"))
			{
					idCache = randomString(10);
			}

			DownAtrConfig.setPickupId(idCache);
			AppLog.log("PickupPost", "makeID write="+idCache);

		}catch(Exception e)
		{
			// On an exception the method returns whatever idCache holds, which can be null.
			AppLog.log("PickupPost", "makeID error"+e.getMessage());
			StorageHelper.closeQuietly(rd);
		}
		return (idCache);
	}

	public final static int postFile(String filePath)
	{
		String id;
		// Returns 0 when a response line starts with OK, 1 when none does, 2 when the file is
		// missing and 3 on any exception.
		int rcode = 1;
		HttpsURLConnection conn = null;
		BufferedInputStream fis = null;

		id = makeId();
		try{
				AppLog.log("PickupPost", "File Post Start ID:"+id+" file:"+filePath);
				final File uploadFile = new File(filePath);
				if(!uploadFile.exists())
				{
					AppLog.log("PickupPost", "file not found file:"+filePath);
					return 2;
				}

				// The 40-character random boundary separates the tag, id and file parts, and the
				// body ends with it followed by two hyphens.
				String boundary = randomString(40);
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String urls = "https://www.pickup-host.example/cgi-bin/nico_pickup/pick_start.cgi";
				URL url = new URL(urls);
				conn = (HttpsURLConnection)url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

				AppLog.log("PickupPost", "set url");

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				AppLog.log("PickupPost", "start file transfer");

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"tag\"" + lineEnd);
				dos.writeBytes("Content-Type: text/plain; charset=Shift_JIS" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(currentTag());
				dos.writeBytes(lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"id\"" + lineEnd);
				dos.writeBytes("Content-Type: text/plain; charset=Shift_JIS" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(id); // 10桁ランダムなので、そのままダイレクト
				dos.writeBytes(lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"");
				// writeBytes keeps only the low byte of each char, so the file name is written as
				// Shift_JIS bytes to keep non-ASCII names intact.
				byte name[] = uploadFile.getName().getBytes("Shift_JIS");
				dos.write(name);
				dos.writeBytes("\"" + lineEnd);
				dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
				dos.writeBytes(lineEnd);

				fis = new BufferedInputStream(new FileInputStream(uploadFile));
				int bt;
				// The file is copied one byte at a time; the buffered stream keeps each of those
				// reads from going to disk.
				while ((bt = fis.read()) != -1)
				{
					dos.write(bt);
				}
				dos.writeBytes(lineEnd);
				AppLog.log("PickupPost", "end file transfer");

				fis.close();

				dos.writeBytes(twoHyphens + boundary + twoHyphens);
				dos.flush();
				dos.close();

				AppLog.log("PickupPost", "open response");

		        int status = 1;
		        InputStream stream = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));
				String ss;

				while((ss=br.readLine()) != null)
				{
					// 行頭が"OK"の行があれば成功
					AppLog.log("PickupPost", "response:"+ss);
					if(ss.startsWith("OK")) status = 0;
				}
				stream.close();

				if(status == 0)
				{
					uploadFile.delete();
				}

				rcode = status;
		}catch(Exception e)
		{
			AppLog.log("PickupPost", "error"+e.getMessage());
			rcode = 3;
			StorageHelper.closeQuietly(fis);
			// disconnect also releases the request and response streams of the failed post
			if(conn != null) conn.disconnect();
		}
		return rcode;
	}

	public final static String currentTag()
	{
		// The tag is (month + minute) × (day of month + hour) in Tokyo time. For example, month
		// field 2, day 5, hour 14 and minute 20 give (3 + 20) × (5 + 14) = 437.
		Time now = new Time("Asia/Tokyo");
		now.setToNow();
		// 月・日・時・分

		int m,t,h;
		m = now.month + 1; // (0始まりなので・・・）
		t = now.monthDay;
		h = now.hour;
		m += now.minute;
		t += h;
		return String.valueOf(m*t);
	}

	private static String randomString(int leng)
	{
		// 数字・アルファベット・"-"・"_"の64文字から指定桁のランダム文字列生成
		Random ra = new SecureRandom();
		String ss = "";
		String charlist = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
		for(int i=0; i<leng; i++)
		{
			int alph = ra.nextInt(64);
			ss = ss + charlist.substring(alph,alph+1);
		}
		return ss;
	}

}
