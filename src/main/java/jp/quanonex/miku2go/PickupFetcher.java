/*
 * Exchanges data with a pickup CGI by HTTP POST. fetchPickupList first builds a favorites file
 * from the stored main list, writes it to the home directory and uploads it. It then posts a
 * request and turns each dated page link in the response into a list item. fetchMListPickup posts
 * a date taken from such an item's ID and parses comma-separated entries between two comment
 * markers into movies. Both methods share one HttpClient, clear the caller's list before filling
 * it and report the outcome as an integer status.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * ピックアップ動画情報取得処理 {@link PickupFetcher} オブジェクト
 * 
 * 日次ピックアップ動画一覧取得 {@link #fetchPickupList(int, List)}
 * 日次ピックアップ動画詳細取得 {@link #fetchMListPickup(String, List)}
 * 
 */
public final class PickupFetcher {
	/**
	 * Groups are 1 page number, 2 year, 3 month and 4 day of a dated link; only the page number,
	 * month and day are used.
	 */
	static final Pattern dateLinkPattern = Pattern
			.compile("<a href=([0-9]+?).html>([0-9]+?)年([0-9]+?)月([0-9]+?)日</a><br>");
	/**
	 * Six groups: the first field becomes the movie number and the sixth, quoted field becomes its
	 * name; the four numeric fields between them are ignored.
	 */
	static final Pattern entryPattern = Pattern
			.compile("(.+?),([0-9]+?),([0-9]+?),([0-9]+?),([0-9]+?),\"(.+?)\"");

	/**
	 * The client is the only state shared between calls on the same instance.
	 */
	HttpClient client = new DefaultHttpClient();

	/*
	 * お気に入り情報をファイルに書き出して送信した後、 ピックアップ一覧を取得する。
	 */
	public final int fetchPickupList(int maxReturn,
			List<MyListItem> pickupList) {
		{
			FavoriteWriter writer = new FavoriteWriter();

			AppLog.log("PickFavorite", "**Start**");
			EtcMisc.countUpNumDebug(1);

			List<MyListItem> me = new ArrayList<MyListItem>();
			// A non-zero read status skips the whole favorites upload, but the pickup list below
			// is still fetched.
			int readStatus = MyListStore.readList(me);
			if (readStatus != 0) {
				AppLog.log("PickFavorite",
						"Read Error for main list code=" + readStatus);
			} else {
				List<MyListItem> rf = MyListStore.existingItems();

				for (MyListItem item : rf) {

					// Items with a null or empty id are skipped. Pickup items trigger
					// loadFavorites, and all other items go to processEntries.
					if (item.id != null && !item.id.equals("")) {

						if (DailyPickup.isPickupItem(item)) {
							writer.loadFavorites();
						} else {
							writer.processEntries(item);
						}
						continue;
					}
				}

				// The file has a fixed name under the home directory, so each call overwrites it
				// before uploading.
				String tempPath = StorageHelper.getHomeDirSlash() + "test_fn";
				writer.writeFile(writer.entries, tempPath);

				PickupPoster.postFile(tempPath);

				AppLog.log("PickFavorite", "** end **");
			}
		}

		pickupList.clear();
		int retStatus = 0;
		BufferedReader rd = null;
		final String urlString = "http://www.video-pickup.example/cgi-bin/nico_pickup/pick_get.cgi";
		AppLog.log("GetPickupList", "start " + urlString);
		try {
			HttpPost postAddPickupT = new HttpPost(urlString.toString());
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			// Sends constant date and id values, whereas fetchMListPickup sends a real date and a
			// generated id.
			param.add(new BasicNameValuePair("date", "00000000"));
			param.add(new BasicNameValuePair("tag", PickupPoster
					.currentTag()));
			param.add(new BasicNameValuePair("id", "TTTTTTTTTT"));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(param,
					"UTF-8");
			postAddPickupT.setEntity(entity);

			HttpResponse res = client.execute(postAddPickupT);
			AppLog.log("GetPickupList", "exec " + urlString);
			rd = new BufferedReader(new InputStreamReader(res
					.getEntity().getContent()));
			String line = rd.readLine();
			AppLog.log("GetPickupList", "fistline:" + line);
			int pos = 0;
			for (; line != null; line = rd.readLine()) {
				AppLog.log("GetPickupList", "nextline:" + line);

				Matcher mch = dateLinkPattern.matcher(line);
				if (mch.find() && mch.groupCount() == 4) {
					AppLog.log("GetPickupList", "List=" + line);

					String pageNum = mch.group(1);
					String month = mch.group(3);
					String day = mch.group(4);
					String name = MessageFormat.format(StorageHelper
							.getStringById(R.string.mgserveracc_title), month,
							day);

					// The page number becomes the item ID; for example, a link to 123.html yields
					// _p/123, which fetchMListPickup later strips back to 123.
					String piUrl = "_p/" + pageNum;
					{
						MyListItem newOne = new MyListItem(name, piUrl, true);
						// Colour 102 makes PlaylistAdapter show the pickup icon for this row.
						newOne.color = 102;
						pickupList.add(newOne);
						AppLog.log("GetPickupList", "Add="
								+ piUrl + " " + name);
					}
					// Counts only matched links; with maxReturn 3 the fourth match is still added
					// before the loop stops, leaving four items.
					pos++;

					// maxReturn を超えて1件追加した時点で打ち切る
					if (pos > maxReturn) {
						break;
					}
				}
			}
			// 0 when at least one link matched, 1 when the response held none.
			if (pos != 0) {
				retStatus = 0;
			} else {
				retStatus = 1;
			}
		} catch (Exception e) {
			retStatus = 2; // '2' and other must be error status
			// Any failure, such as a network error, gives status 2 and leaves any items already
			// added in the list.
			AppLog.log("GetPickupList", "error=" + e);
			e.printStackTrace();
		} finally {
			StorageHelper.closeQuietly(rd);
		}

		AppLog.log("GetPickupList", "end=" + retStatus);
		return retStatus;
	}

	/**
	 * 指定日のピックアップ動画一覧を取得する。
	 * 
	 * @param reqID
	 *            先頭3文字以降を日付として送信する
	 * @param fileList
	 *            取得した動画の格納先
	 * @return 0=成功 2=該当なし 3=エラー 99=データなし
	 */

	public final int fetchMListPickup(String reqID, List<MovieInfo> fileList) {
		// Declared outside the try so the finally block can close it.
		BufferedReader rd = null;
		try {
			AppLog.log("GetMListPickup", "start");
			fileList.clear();

			// retCount は返り値と兼用 0=成功 2=該当なし 99=データなし
			int retCount = 99;

			String urlString = "http://www.video-pickup.example/cgi-bin/nico_pickup/pick_get.cgi";

			AppLog.log("GetMListDayRank", "Url=" + urlString);

			HttpPost postAddPickupT = new HttpPost(urlString.toString());
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			// Drops the first three characters, so the ID _p/123 sends date 123. An ID shorter
			// than three characters throws and the method returns 3.
			param.add(new BasicNameValuePair("date", reqID.substring(3)));
			param.add(new BasicNameValuePair("tag", PickupPoster
					.currentTag()));
			param.add(new BasicNameValuePair("id", PickupPoster.makeId()));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(param,
					"UTF-8");
			postAddPickupT.setEntity(entity);

			HttpResponse res = client.execute(postAddPickupT);
			rd = new BufferedReader(new InputStreamReader(res
					.getEntity().getContent()));
			String line = rd.readLine();

			AppLog.log("GetMListPickup", "fistline:" + line);
			// Discards lines up to and including the first line containing the opening marker. If
			// no marker appears, the stream ends here and 99 is returned.
			for (; line != null && line.indexOf("<!---------") < 0; line = rd
					.readLine()) {
				if (line.indexOf("id=common") >= 0) {
					AppLog.log("GetMListDayRankt", "common list");
				}
			}
			// 終了文字はファイル読み込みの区切り
			for (line = rd.readLine(); line != null; line = rd.readLine()) {
				// Any line after the opening marker turns 99 into 2, so 2 means the section
				// existed but nothing matched; a 0 set by an earlier match is kept.
				if (retCount == 99) {
					retCount = 2;
				}

				// The closing marker ends parsing, and any later lines are ignored.
				if (line.indexOf("--------------->") >= 0) {
					break;
				}

				Matcher mch = entryPattern.matcher(line);
				if (mch.find() && mch.groupCount() == 6) {
					String name = mch.group(6);
					String number = mch.group(1);
					AppLog.log("GetMListDayRankt", "name/id:" + name + "/"
							+ number);

					// The quoted sixth field becomes the name and the first field the number.
					fileList.add(new MovieInfo(name, number));
					retCount = 0;
				}
			}
			return retCount;
		} catch (Exception e) {
			// Any exception, including a short reqID or a network failure, returns 3, and fileList
			// may keep entries added before the failure.
			return 3;
		} finally {
			StorageHelper.closeQuietly(rd);
		}
	}
}
