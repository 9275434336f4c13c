package jp.quanonex.miku2go;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class. loggedIn and both HTTP clients belong to the instance, while the cookie stores, the
 * two-step URL and the download flag are static. A fresh instance therefore starts logged out but
 * still sees the cookies from the last login made by any instance.
 */
public final class LoginClient {
    // UserInfo
    private static final Pattern userInfoPattern = Pattern .compile(".*var User = \\{ id: (.+?), age: (.+?), isPremium: (.+?), isOver18: (.+?), isMan: (.+?) \\};.*");
    /**
     * userStartPattern, premiumPattern and userEndPattern bracket the inline script that declares
     * the User object. checkPremium starts at a line matching the first pattern and reads
     * isPremium through a lazy group that stops at the next comma. It leaves the block at the
     * first line that holds a space followed by a closing brace.
     */
    private static final Pattern userStartPattern  = Pattern .compile(".*var User = \\{.*");
    private static final Pattern premiumPattern = Pattern .compile(".* isPremium: (.+?),.*");
    private static final Pattern userEndPattern   = Pattern .compile(".* \\}.*");

    /**
     * Captures the action path of the confirmation-code form on the two-step page; login prefixes
     * it with the account site's origin to build twoStepUrl.
     */
    private static final Pattern loginFormActionPattern = Pattern
            .compile("<form action=\"(.+?)\" method=");
    /**
     * Group 1 is the list title and group 2 the owner's name, both taken from a public mylist page
     * title; getOpenMyListInfo joins them as title(owner さん).
     */
    private static final Pattern mylistTitlePattern = Pattern
            .compile(".*<title>「(.+?)」 (.+?)さんの公開マイリスト - ニコニコ</title>.*");
    /**
     * Matches any site page title. getOpenMyListInfo tests it only after the mylist title failed,
     * and treats a hit as a page that is not a public mylist (code 4).
     */
    private static final Pattern nicoTitlePattern = Pattern
            .compile(".*<title>(.+?) - ニコニコ</title>.*");
    /**
     * Lazy capture of the description meta content, ending at the first quote followed by a
     * closing bracket; getOpenMyListInfo stores it as the list description.
     */
    private static final Pattern descriptionMetaPattern = Pattern
            .compile(".*<meta name=\"description\" content=\"(.+?)\">.*");
    /**
     * getVideoAttr17 tries thread_id, then ids.default, then watchId on fragments of the embedded
     * watch JSON. Each fragment has its split comma put back, which is why these patterns end with
     * a comma.
     */
    private static final Pattern threadIdPattern19 = Pattern
            .compile(".*\"thread_id\":(.+?),");
    private static final Pattern defaultIdPattern = Pattern
            .compile(".*\"ids\":\\{\"default\":\"(.+?)\",");
    private static final Pattern watchIdPattern = Pattern
            .compile(".*\"watchId\":\"(.+?)\",");
    /**
     * originalTitle, thumbnailURL and description values are captured up to the first quote-comma.
     * A value containing commas is only found whole after isInsideQuotes has rejoined the
     * fragments it was split into.
     */
    private static final Pattern originalTitlePattern = Pattern
            .compile(".*\"originalTitle\":\"(.+?)\",");
    private static final Pattern thumbnailUrlPattern = Pattern
            .compile(".*\"thumbnailURL\":\"(.+?)\",");
    private static final Pattern descriptionPattern = Pattern
            .compile(".*\"description\":\"(.+?)\",");
    /**
     * Groups are year, month, day, hour, minute and second. getVideoAttr17 keeps the year's last
     * two digits and drops the seconds, so 1234/05/06 07:08:09 becomes 34/05/06 07:08.
     */
    private static final Pattern postedDatePattern = Pattern
            .compile(".*\"postedDateTime\":\"([0-9]+?)/([0-9]+?)/([0-9]+?) ([0-9]+?):([0-9]+?):([0-9]+?)\",");
    /**
     * tagsStartPattern opens the tag run, tagNamePattern picks each tag name and tagsEndPattern
     * (brace, bracket, comma) closes the run. getVideoAttr17 carries a flag between fragments so
     * names are only collected inside the run.
     */
    private static final Pattern tagsStartPattern = Pattern
            .compile(".*\"tags\":");
    private static final Pattern tagNamePattern = Pattern
            .compile(".*\"name\":\"(.+?)\",");
    private static final Pattern tagsEndPattern = Pattern
            .compile(".*\\}\\],");
    /**
     * The smileInfo start, its url value and the next closing brace form a second small state
     * machine in getVideoAttr17. The last url matched before the closing brace becomes
     * downloadUrl.
     */
    private static final Pattern smileInfoStartPattern = Pattern
            .compile(".*\"smileInfo\":\\{");
    private static final Pattern smileUrlPattern = Pattern
            .compile(".*\"url\":\"(.+?)\"");
    private static final Pattern objectEndPattern = Pattern
            .compile(".*\\}");

    private static final Pattern smileInfoUrlPattern = Pattern
            .compile(".*\"smileInfo\":\\{\"url\":\"(.+?)\",");

    /**
     * Captures only the first key name inside auth_types; getVideoAttr17 treats any key other than
     * http as encrypted and returns 9.
     */
    private static final Pattern authTypesPattern = Pattern
            .compile(".*\"auth_types\":\\{\"(.+?)\"");
    /**
     * Captures the raw session_api value up to the next comma; only the literal text null marks
     * the page as having no play session (10).
     */
    private static final Pattern sessionApiPattern = Pattern
            .compile(".*\"session_api\":(.+?),");

    /**
     * Matches registeredAt after decodeUtf16, whose URLDecoder step turns a plus sign into a
     * space, which is why the offset here follows a space. 1234-05-06T07:08:09+10:00 arrives as
     * 1234-05-06T07:08:09 10:00, and getVideoAttr21 turns it into 34/05/06 07:08.
     */
    private static final Pattern registeredAtPattern = Pattern
            .compile("([0-9]+?)-([0-9]+?)-([0-9]+?)T([0-9]+?):([0-9]+?):([0-9]+?) ([0-9]+?):([0-9]+?)");

    /**
     * getVideoAttrZero matches the v, videoTitle, thumbnail and nickname keys in the older
     * hidden-container JSON, again against comma-terminated fragments; getVideoAttr17 also uses
     * nicknamePattern.
     */
    private static final Pattern vNumberPattern = Pattern
            .compile(".*\"v\":\"(.+?)\",");
    private static final Pattern videoTitlePattern = Pattern
            .compile(".*\"videoTitle\":\"(.+?)\",");
    private static final Pattern thumbnailPattern = Pattern
            .compile(".*\"thumbnail\":\"(.+?)\",");
    private static final Pattern nicknamePattern = Pattern
            .compile(".*\"nickname\":\"(.+?)\",");
    /**
     * The six patterns from here feed getVideoAttrOld, which knows two script layouts: the Js
     * forms match property: 'value' lines, and the quoted forms match "key", "value" pairs. For
     * each field the quoted form is tried first and the Js form second on the same line.
     */
    private static final Pattern vJsPattern = Pattern
            .compile(".*v:.*'(.+?)'");
    private static final Pattern vJsQuotedPattern = Pattern
            .compile("\"v\", \"(.+?)\"");
    private static final Pattern thumbnailJsPattern = Pattern
            .compile(".*thumbnail:.*'(.+?)'");
    private static final Pattern thumbImagePattern = Pattern
            .compile("\"thumbImage\", \"(.+?)\"");
    private static final Pattern titleJsPattern = Pattern
            .compile(".*title:.*?'(.+?)'");
    private static final Pattern videoTitleJsPattern = Pattern
            .compile("\"videoTitle\", \"(.+?)\"");
    /**
     * Picks the uploader name from a bold user-profile link in the HTML; getVideoAttr applies it
     * only until a name is found.
     */
    private static final Pattern userLinkPattern = Pattern
            .compile("<a href=\"user/.*\"><strong>(.+?)</strong></a>");
    /**
     * Group 1 is the hidden container's content without its outer braces, which getVideoAttrZero
     * splits on commas.
     */
    private static final Pattern watchDataPattern = Pattern
            .compile(".*<div id=\"watchAPIDataContainer\" style=\"display:none\">\\{(.+?)\\}</div>");
    /**
     * A line matching this carries the whole initial watch data. getVideoAttr sends it to
     * getVideoAttr17 when the line mentions smileInfo, and to getVideoAttr21 otherwise.
     */
    private static final Pattern watchDataStartPattern = Pattern
            .compile(".*<div id=\"js-initial-watch-data\"");
    /**
     * Any line with var, Video and = in that order. getVideoAttr checks it last on each line and
     * then hands the rest of the page to getVideoAttrOld.
     */
    private static final Pattern videoVarPattern = Pattern
            .compile("var.*Video.*=.*");
    /**
     * h1Pattern and pTagPattern read an error heading and a paragraph on the same line;
     * getVideoAttr maps specific heading texts to result codes.
     */
    private static final Pattern h1Pattern = Pattern
            .compile("<h1>(.+?)</h1>");
    private static final Pattern pTagPattern = Pattern
            .compile("<p>(.+?)</p>");

    /**
     * Captures the text of a tag link that is directly followed by another anchor; each match adds
     * one quoted name to the tags built in getVideoAttr.
     */
    private static final Pattern tagLinkPattern = Pattern
            .compile("rel=\"tag\" .*>(.+?)</a><a");
    /**
     * Marks the description tab. getVideoAttr looks two lines below it for the ad-section comment
     * and takes the line after that as the description.
     */
    private static final Pattern descriptionTabPattern = Pattern
            .compile("id=\"itab_description\"");
    private static final Pattern googleAdSectionPattern = Pattern
            .compile("<!-- google_ad_section_start -->");
    /**
     * Year/month/day hour:minute date from the Japanese HTML. Unlike the JSON parsers,
     * getVideoAttr keeps the full year here, so year 1234, month 5, day 6 at 7:08 becomes 1234/5/6
     * 7:08.
     */
    private static final Pattern japaneseDatePattern = Pattern
            .compile(">([0-9]+?)年([0-9]+?)月([0-9]+?)日 ([0-9]+?):([0-9]+?)</strong>");
    /**
     * Group 1 is the channel number and group 2 its bold name. getVideoAttr builds its member-only
     * error message from group 2 and returns code 1.
     */
    private static final Pattern channelPattern = Pattern
            .compile("/channel/ch([0-9]+?)\"><strong>(.+?)</strong></a>");
    /**
     * A message-only paragraph ends getVideoAttr at once, with group 1 as errorMessage.
     */
    private static final Pattern messageOnlyPattern = Pattern
            .compile("<p class=\"message_only\">(.+?)</p>");

    /**
     * The greedy .+ makes the group the digits right after the last underscore that is followed by
     * a digit. For example, archive_h264_360p_low gives 360 and archive_h264_1080p gives 1080.
     * selectVideoUrls compares these numbers with the requested maximum.
     */
    private static final Pattern solutionPattern = Pattern
            .compile(".+_(\\d+)\\D*");

    /**
     * Line format of the .leng file that downloadLength writes and reads: Size="<bytes>".
     */
    private static final Pattern sizePattern = Pattern
            .compile("Size=\"(.+?)\"");
    static final Pattern tokenPattern = Pattern
            .compile(".*NicoAPI\\.token = \"(.+?)\".*");
    static final Pattern csrfTokenPattern = Pattern
            .compile("csrfToken&quot;:&quot;([0-9a-zA-Z\\-]+?)&");

    private static final Pattern jsonDescriptionPattern = Pattern
            .compile(".*\"description\":\"(.+?)\".*");

    /**
     * Set by the first login step from the confirmation form and read by the second. It is reset
     * to null at the start of every first step.
     */
    private static String twoStepUrl = null;
    /**
     * Holds the cookies restored from CookieStorage before the first step. After the second step
     * it is the client's own store, and it is what saveCookies persists.
     */
    private static CookieStore savedCookieStore;
    /**
     * The client's cookie store, captured after the first step. twoStepLogin puts it back on the
     * client, the mylist edit calls borrow it during a download, and isDownProcessingFlag treats
     * null as no login.
     */
    private static CookieStore loginCookieStore;
    /**
     * Per-instance cookie persistence; login treats a null load result as nothing stored.
     */
    CookieStorage cookieHolder = new CookieStorage();

    /**
     * Set only by the login paths; the list, rank and download methods refuse to run while it is
     * false.
     */
    private boolean loggedIn = false;           // ログインしてるか
    /**
     * One client per instance carries the cookie store, so every request after login goes out with
     * the same session cookies.
     */
    private DefaultHttpClient httpClient;
    private static boolean unusedFlagK = false;
    private static boolean unusedFlagL = false;
    /**
     * Built only below Lollipop and null otherwise. That matches downloadFromUrl, which uses it
     * only on those levels, after copying the main client's cookies onto it.
     */
    private DefaultHttpClient legacyHttpClient; // for Android 4.x

    /**
     * Static flag set from outside through setDownProcessing. While it is true, addToMylist and
     * deleteFromMylist run without loggedIn by reinstalling loginCookieStore.
     */
    private static boolean isDownProcessing = false;

    /**
     * The main client is created before the version check, so it exists on every API level; the
     * early return below leaves legacyHttpClient null on Lollipop and later.
     */
    public LoginClient() {
        httpClient = new DefaultHttpClient();

        // Android 4.x
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Older devices get a second client with explicit HTTP and HTTPS schemes on ports 80 and
        // 443, HTTP/1.1, a UTF-8 content charset, and a ThreadSafeClientConnManager shared by both
        // schemes.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
        legacyHttpClient = new DefaultHttpClient(ccm, params);
    }
    /**
     * Result record for one watch page. The page parsers fill it step by step, then
     * selectVideoUrls and getMovieUrl add to it, and downMovie and sendHeartbeat read it.
     */
    final class VideoAttr {
        String videoNumber;
        String title;
        String thumbnailUrl;
        String userName;
        /**
         * 0 means parsed. The parsers set 1, 2 and 4 to 11 for specific failures, getMovieUrl sets
         * 403 for an expired token, and downMovie maps each code to its own return code.
         */
        int resultCode;
        String downloadUrl;
        String tags;
        String description;
        String postedAt;
        String errorMessage;
        String authType;
        boolean hasSession;
        /**
         * The delivery's movie.session object. getMovieUrl builds its request from it, and
         * sendHeartbeat reuses its first URL.
         */
        JSONObject sessionJson;
        /**
         * The data object of the session response. Once it is set, sendHeartbeat can run, and it
         * posts this object back as the heartbeat body.
         */
        JSONObject dataJson;
        /**
         * Milliseconds of the last session creation or heartbeat; sendHeartbeat does nothing until
         * 30 s have passed since this time.
         */
        long lastHeartbeatTime;
        /**
         * Highest and lowest resolution numbers among the offered video ids, set by
         * selectVideoUrls. The minimum starts at 99999 and stays there when no id carries a
         * number.
         */
        int maxSolution, minSolution;
        /**
         * True when the only selected video id is the 360p_low one. downMovie writes it to the
         * .atr file as Eco, and on the next run readFileAttr turns it into maxQuality 0.
         */
        boolean ecoOnly;
        /**
         * The first comment thread's id, taken by getVideoAttr21; getMovieId returns it as the
         * item id for the mylist API.
         */
        String numericId;
    }

    /**
     * Mirrors the key="value" lines that downMovie appends to a .atr file and readFileAttr reads
     * back.
     */
    final class FileAttr {
        String fileType;
        String originalType;
        boolean ecoFlag;
        String playCount;
        boolean isNewFlag;

        FileAttr() {
        }

        FileAttr(String type, String orgtype, boolean eco, String count, boolean isnew) {
            fileType = type;
            originalType = orgtype;
            ecoFlag = eco;
            playCount = count;
            isNewFlag = isnew;
        }
    }

    private static String decodeUtf16(String str) {
        String decoded = "";
        try {
            // Literal percent signs are first replaced by URLEncoder's UTF-16 encoding of a
            // percent sign, so URLDecoder reads them as encoded data rather than as the start of
            // an escape.
            String encoded = URLEncoder.encode("%", "UTF16");
            encoded = str.replaceAll("%", encoded);
            // The four hex digits of each escape become two percent bytes, high byte first, which
            // is the order UTF-16 decoding assumes without a byte-order mark.
            encoded = encoded.replaceAll("\\\\u(..)(..)", "%$1%$2");
            decoded = URLDecoder.decode(encoded, "UTF16");
        } catch (Exception e) {
            AppLog.log("DecodeUTF16", "decode=/" + str + "/ ex=" + e);
        }
        return decoded;
    }

    /**
     * Returns 0 when signed in, 2 for a rejected password, 3 on any exception, 4 for an
     * unrecognised page, 5 for maintenance, 6 when a confirmation code is needed, 7 for a wrong
     * code (second step only) and 99 for an empty body. With second false it posts the
     * credentials; with second true it forwards to twoStepLogin with the URL saved by the first
     * call. The body is read line by line, and the first recognised marker decides the result.
     */
    public final int login(String id, String pass, boolean second) {
        try {
            AppLog.log("Login", "start id:" + id + " device_name:" + (second ? pass : "****"));

            if (second) {
                AppLog.log("Login", "two step login seconde");
                // On the second call, id carries the confirmation code and pass the device name,
                // matching twoStepLogin(url, code, name).
                return twoStepLogin(twoStepUrl, id, pass);
            } else {
                twoStepUrl = null;

                // From here on, each response line read is appended to the debug log, including
                // the null that marks the end of the body.
                DebugLogSender.clearDebugLog();
                String urlString = "https://account.nicovideo.jp/login/redirector";
                HttpPost httpPost = new HttpPost(urlString .toString());

                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                nameValuePairList.add(new BasicNameValuePair("mail_tel", id));
                nameValuePairList.add(new BasicNameValuePair("password", pass));
                nameValuePairList.add(new BasicNameValuePair("next_url", ""));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                        nameValuePairList, "UTF-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("User-Agent",
                        "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
                httpPost.setHeader("Accept",
                        "text/html,application/xhtml+xm…plication/xml;q=0.9,*/*;q=0.8");
                httpPost.setHeader("Accept-Encoding", "deflate, br");
                httpPost.setHeader("Accept-Language",
                        "ja,en-US;q=0.7,en;q=0.3");
                httpPost.setHeader("Connection", "keep-alive");
                httpPost.setHeader("Content-Type",
                        "application/x-www-form-urlencoded");

                // Cookies persisted after an earlier successful two-step login are put on the
                // client before the post, so they go out with the credentials. When nothing is
                // stored, the client keeps its current store.
                savedCookieStore = cookieHolder.loadCookies();
                int iRet = 0;
                if(savedCookieStore != null) {
                    List<Cookie> cookieList = savedCookieStore.getCookies();
                    for (int i = 0; i < cookieList.size(); i++) {
                        Cookie cookie = cookieList.get(i);
                        AppLog.log("Login ", "old cookie " + cookie.getName());
                    }
                    httpClient.setCookieStore(savedCookieStore);
                }
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response .getEntity().getContent()));
                String line = reader.readLine();
                DebugLogSender.appendDebugLog(line);
                // Snapshot of the client's cookies after the credential post; twoStepLogin
                // reinstalls this store so the second step sends the same cookies.
                loginCookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = loginCookieStore.getCookies();
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    AppLog.log("Login ", "output cookie " + cookie.getName());
                }

                // result when the page ends without any known line
                int endRet = 99;
                // endRet stays 99 only when the very first readLine returns null. After any line
                // is read it is 4, so a page that ends with no recognised marker gives 4.
                while (true) {
                    if (line == null) {
                        iRet = endRet;
                        break;
                    }
                    AppLog.log("Login=", line);
                    // Lines of 26 characters or fewer are never examined; only longer lines can
                    // carry a marker.
                    if (line.length() > 26) {
                        // Each line is checked in a fixed order. First comes the JSON login status
                        // (success, with iRet staying 0), then the two-step script, then the
                        // maintenance heading, then the shortcut-icon link whose path tells the
                        // login form apart from a signed-in page.
                        if (line.contains("\"login_status\":\"login\"")) {
                            loggedIn = true;
                            AppLog.log("Login", "Login Ok");
                            break;
                        } else if(line.contains("/assets/public/js/mfa/mfa.js")) {
                            AppLog.log("Login ", "2 step login");
                            // On the two-step page the rest of the body is drained, and the last
                            // form action found becomes twoStepUrl. The result is 6 with a URL and
                            // 4 without one.
                            while (line != null) {
                                AppLog.log("Login2=", line);
                                Matcher m = loginFormActionPattern.matcher(line);
                                if (m.find()) {
                                    twoStepUrl = "https://account.nicovideo.jp" + m.group(1);
                                    AppLog.log("Login ", "2 step Url:" + twoStepUrl);
                                }
                                line = reader.readLine();
                                DebugLogSender.appendDebugLog(line);
                            }
                            if(twoStepUrl != null) {
                                iRet = 6;
                            } else {
                                iRet = 4;
                            }
                            break;
                        } else if (line.matches(".*>緊急メンテナンスのお知らせ<.*")) {
                            AppLog.log("Login", "error=5(mente)");
                            iRet = 5;
                            break;
                        } else if (line.matches(".*<link rel=\"shortcut icon\".*")) {
                            // The favicon path on the shortcut-icon line decides the outcome. The
                            // login-form and account-site icons send the rest of the body to
                            // loginErrorCheck. The image-server icons mean a signed-in page and go
                            // to checkLoginUserName. Any other icon gives 4.
                            AppLog.log("Login ", "link shortcut icon");
                            if (line.matches(".*login_form.*")) {
                                iRet = loginErrorCheck(reader);
                                break;
                            } else if (line.matches(".*/secure/img/favicon.ico.*")) {
                                iRet = loginErrorCheck(reader);
                                break;
                            } else if (line.matches(".*/assets/public/img/base/favicon.ico.*")) {
                                iRet = loginErrorCheck(reader);
                                break;
                            } else if (line.matches(".*nimg.jp/img/favicon.ico.*")) {
                                iRet = checkLoginUserName(reader, line);
                                break;
                            } else if (line.matches(".*nimg.jp/uni/img/favicon.ico.*")) {
                                iRet = checkLoginUserName(reader, line);
                                break;
                            } else if (line.matches(".*nimg.jp/uni/images/favicon/favicon.ico.*")) {
                                iRet = checkLoginUserName(reader, line);
                                break;
                            } else{
                                AppLog.log("Login", "Login ng line=" + line);
                                iRet = 4;
                                break;
                            }
                        }
                    }
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                    endRet = 4;
                }
                reader.close();
                return iRet;
            }
        } catch (Exception e) {
            // Any exception, including a failed request or read, is logged with its stack trace
            // and mapped to 3.
            AppLog.log("LoginHttp", "Exception=" + Log.getStackTraceString(e));
            return 3;
        }
    }

    // Reads the lines after the login form and looks for the reason of the failure
    private int loginErrorCheck(BufferedReader reader) throws IOException {
        // Scans the remaining lines for the cause of a login-form response. The JSON login status
        // still counts as success (0) and sets loggedIn, and the maintenance text gives 5. The
        // wrongPass marker, or the wrong-credentials message in either language, gives 2. A body
        // that ends with none of these also gives 2.
        AppLog.log("Login", "error=2");
        while (true) {
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            if (line == null) {
                return 2;
            }
            AppLog.log("Login2=", line);
            if(line.contains("\"login_status\":\"login\"")) {
                loggedIn = true;
                AppLog.log("Login", "Login Ok");
                return 0;
            } else if (line.matches(".*メンテナンス中.*")) {
                AppLog.log("Login", "error=5(mente)");
                return 5;
            } else if (line.matches(".*wrongPass.*")) {
                AppLog.log("Login", "error=2(pass error)");
                return 2;
            } else if (line.matches(".*メールアドレスまたはパスワードが間違っています.*")) {
                AppLog.log("Login", "error=2(pass error)");
                return 2;
            } else if (line.matches(".*Email address or password incorrect.*")) {
                AppLog.log("Login", "error=2(pass error)");
                return 2;
            }
        }
    }

    /**
     * Marks the instance signed in, then lets checkPremium consume the rest of the body; the
     * result is 0 unless reading throws.
     */
    private int checkLoginUserName(BufferedReader reader, String line) throws IOException {
        loggedIn = true;
        AppLog.log("Login", "Login Ok");
        checkPremium(reader, line);
        return 0;
    }

    /**
     * Reads the body to its end, starting with the given line. At each line that opens the User
     * block it examines up to 10 lines, stopping at the block's closing line. Each time an
     * isPremium value is seen, the result is stored through MyPref: it becomes true at the first
     * true value and is not set back within the call. If no value appears, MyPref is left
     * unchanged.
     */
    private void checkPremium(BufferedReader reader, String line) throws IOException {
        boolean isPremium = false;
        while (line != null) {
            if (userStartPattern.matcher(line).find()) {
                AppLog.log("Login", "attr start line= " + line);
                // The 10-line cap bounds the block scan. Lines past it are still read by the outer
                // loop, but premiumPattern is only tried again after another block start.
                for( int i=0; i<10; i++ ) {
                    Matcher m = premiumPattern.matcher(line);
                    if (m.find()) {
                        if (m.groupCount() == 1) {
                            String value = m.group(1);
                            AppLog.log("Login", "attr is Premium line= " + line + " value=" + value);
                            if (value.equals("true")) {
                                AppLog.log("Login", "Premium On");
                                isPremium = true;
                            }
                            MyPref.setIsPremium(isPremium);
                        }
                    }
                    if(userEndPattern.matcher(line).find()) {
                        break;
                    }
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                    if(line == null) {
                        break;
                    }
                }
            }
            line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
        }
    }

    /**
     * Posts the confirmation code, a trusted-device flag and the device name to the form URL from
     * the first step, sending the first step's cookies. Returns 0 on success, 7 when the page
     * reports a wrong code, 4 for an unrecognised page, 99 for an empty body and 3 on any
     * exception. A null url makes urlString.toString() throw, so calling this without a first step
     * yields 3.
     */
    private int twoStepLogin(String url, String code, String name) {
        int iRet = 4;
        try {
            DebugLogSender.clearDebugLog();
            String urlString = url;
            AppLog.log("twostep", "start code:" + code + "device_name" + name + " url:" + url);

            HttpPost httpPost = new HttpPost(urlString .toString());

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            nameValuePairList.add(new BasicNameValuePair("otp", code));
            nameValuePairList.add(new BasicNameValuePair("loginBtn", "ログイン"));
            nameValuePairList.add(new BasicNameValuePair("is_mfa_trusted_device", "true"));
            nameValuePairList.add(new BasicNameValuePair("device_name", name));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    nameValuePairList, "UTF-8");
            httpPost.setEntity(entity);
            httpPost.setHeader("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            httpPost.setHeader("Accept",
                    "text/html,application/xhtml+xm…plication/xml;q=0.9,*/*;q=0.8");
            httpPost.setHeader("Accept-Encoding", "deflate, br");
            httpPost.setHeader("Accept-Language",
                    "ja,en-US;q=0.7,en;q=0.3");
            httpPost.setHeader("Connection", "keep-alive");
            httpPost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded");

            // Reinstalls the first step's cookies. If no first step has run, loginCookieStore is
            // null and the getCookies call below throws, giving 3.
            httpClient.setCookieStore(loginCookieStore);

            List<Cookie> cookies = loginCookieStore.getCookies();
            iRet = 0;
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                AppLog.log("twostepLogin", "input cookie " + cookie.getName());
            }
            HttpResponse response = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response .getEntity().getContent()));
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            AppLog.log("twostepLogin ", "output response code: " + response.getStatusLine().getStatusCode());

            // Both static stores now point to the client's store after the code post. Only the
            // JSON login-status branch persists it through saveCookies; the favicon branches mark
            // the login without saving.
            loginCookieStore = savedCookieStore = httpClient.getCookieStore();
            List<Cookie> cookieList = savedCookieStore.getCookies();
            for (int i = 0; i < cookieList.size(); i++) {
                Cookie cookie = cookieList.get(i);
                AppLog.log("twostepLogin ", "output cookie " + cookie.getName() + ":" + cookie.getDomain() + ";" + cookie.getPath() + ":" + cookie.getExpiryDate());
                AppLog.log("twostepLogin ", "output cookie " + cookie.getName());
            }
            // result when the page ends without any known line
            int endRet = 99;
            while (true) {
                if (line == null) {
                    iRet = endRet;
                    break;
                }
                AppLog.log("twostep Login=", line);
                endRet = 4;
                if (line.length() > 26) {
                    // The wrong-code message is matched in Japanese and in English, and both give
                    // 7.
                    if (line.contains("確認コードが間違っています")) {
                        AppLog.log("Login", "error=2(code error)");
                        iRet = 7;
                        break;
                    } else  if (line.contains("Confirmation code is incorrect.")) {
                        AppLog.log("Login", "error=2(code error)");
                        iRet = 7;
                        break;
                    } else if (line.contains("\"login_status\":\"login\"")) {
                        loggedIn = true;
                        AppLog.log("Login", "Login Ok");
                        cookieHolder.saveCookies(savedCookieStore);
                        iRet = 0;
                        break;
                    } else if (line.matches(".*nimg.jp/img/favicon.ico.*")) {
                        loggedIn = true;
                        AppLog.log("Login", "Login Ok");
                        checkPremium(reader, line);
                        iRet = 0;
                        break;
                    } else if (line.matches(".*nimg.jp/uni/img/favicon.ico.*")) {
                        loggedIn = true;
                        AppLog.log("Login", "Login Ok");
                        checkPremium(reader, line);
                        iRet = 0;
                        break;
                    } else if (line.matches(".*nimg.jp/uni/images/favicon/favicon.ico.*")) {
                        loggedIn = true;
                        AppLog.log("Login", "Login Ok");
                        checkPremium(reader, line);
                        iRet = 0;
                        break;
                    }
                }
                line = reader.readLine();
                DebugLogSender.appendDebugLog(line);
            }
            reader.close();
        } catch (Exception e) {
            AppLog.log("twostepLogin", "Exception=" + Log.getStackTraceString(e));
            iRet = 3;
        }
        return iRet;
    }

    /**
     * Replaces movieInfoList with the entries of one list read from the JSON API: the id TTTTTTTT
     * selects the watch-later list, and any other id a mylist. Returns 1 when not signed in, 0 on
     * success, 2 for a non-200 status or a JSON error, 99 for an empty body and 3 for any other
     * exception. Only the first body line is parsed, as one JSON document.
     */
    final int getWatchLater(String listID, List<MovieInfo> movieInfoList) {
        int iRet = 4;
        try {
            if (!loggedIn) {
                return 1;
            }
            AppLog.log("GETWatchLater", "start:" + listID);
            DebugLogSender.clearDebugLog();

            // Cleared before the request, so a failure leaves the list empty, or partly filled
            // when a JSON error hits midway through the items.
            movieInfoList.clear();
            HttpGet getRequest = new HttpGet();
            String urlAddress;
            String listName;
            String listKey;

            // TTTTTTTT is the id getMyListList gives its first, watch-later entry. The two kinds
            // of list sit under different paths and under different keys in the response data.
            if(listID.equals("TTTTTTTT")) {
                listName = "watch-later";
                listKey = "watchLater";
            } else {
                listName = "mylists/" + listID;
                listKey = "mylist";
            }
            // Requests a single page of at most 500 items, newest additions first; items past the
            // first page are never fetched.
            urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/" + listName + "?sortKey=addedAt&sortOrder=desc&pageSize=500&page=1";

            AppLog.log("GETWatchLater", "watch-later Url=" + urlAddress);
            getRequest.setURI(new URI(urlAddress.toString()));

            getRequest.setHeader("Accept", "*/*");
            getRequest.setHeader("Accept-Encoding", "deflate, br");
            getRequest.setHeader("Accept-Language",
                    "ja,en-US;q=0.7,en;q=0.3");
            getRequest.setHeader("Connection", "keep-alive");
            getRequest.setHeader("Host", "nvapi.nicovideo.jp");
            getRequest.setHeader("origin", "https://www.nicovideo.jp");
            getRequest.setHeader("Referer", "https://www.nicovideo.jp/my/watchlater?ref=pc_mypage_menu");
            getRequest.setHeader("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            // The frontend id and version headers are sent on each of the list API calls in this
            // class.
            getRequest.setHeader("x-frontend-id", "6");
            getRequest.setHeader("x-frontend-version", "0");
            getRequest.setHeader("x-niconico-language", "ja-jp");
            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response .getEntity().getContent()));
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            AppLog.log("GETWatchLater", "fistline:" + line);

            iRet = 0;
            if (line != null) {
                try {
                    AppLog.log("GetWatchLater", "line:" + line);
                    JSONObject json = new JSONObject(line);
                    dumpJson("GetWatchLater ans ", json, true);
                    // meta.status must be 200; any other value returns 2 straight away, before the
                    // debug log file is written.
                    int status = json.getJSONObject("meta").getInt("status");
                    AppLog.log("GetWatchLater", "status:" + status);
                    if (status != 200) {
                        return 2;
                    }
                    JSONArray jsonData = json.getJSONObject("data").getJSONObject(listKey).getJSONArray("items");
                    for(int i=0; i<jsonData.length(); i++) {
                        JSONObject item = jsonData.getJSONObject(i);
                        String itemID = item.getString("itemId");
                        String vid = item.getJSONObject("video").getString("id");
                        String watchID = item.getString("watchId");
                        String state = item.getString("status");
                        String title = item.getJSONObject("video").getString("title");
                        // Deleted items stay in the list, with a deleted: prefix on the title.
                        if(state.equals("deleted"))
                            title = "deleted:" + title;
                        AppLog.log("GetWatchLater", "vid/status/itemID/watchID/name:" + vid + "/" + state + "/" + itemID  + "/" + watchID + "/" + title);

                        MovieInfo mi = new MovieInfo(title, vid);
                        mi.setNames(itemID, watchID);
                        movieInfoList.add(mi);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLog.log("GETWatchLater", "json Error" + e);
                    iRet = 2;
                }
            } else {
                iRet = 99;
            }
            reader.close();
            // The debug log is saved to a file only for code 2 reached through a JSON error.
            if (iRet == 2)
                DebugLogSender.writeLogFile("GETWatchLater:" + listID);
        } catch (Exception e) {
            iRet = 3;
        }
        return iRet;
    }

    /**
     * Scrapes a mylist's HTML page for its title and description. It clears message[0] and both
     * fields first, then reads until both fields are set or the body ends. The last title line
     * read decides the code: 0 for a public mylist title, 4 for any other site title, 99 when
     * neither appeared. Returns 1 when not signed in and 3 on an exception.
     */
    public final int getOpenMyListInfo(String listID, MyListItem mi, String[] message) {
        int iRet = 4;
        message[0] = "";
        mi.name = null;
        mi.description = null;
        try {
            if (!loggedIn) {
                return 1;
            }
            AppLog.log("GetOpenMyListInfo", "start");
            DebugLogSender.clearDebugLog();

            HttpGet getRequest = new HttpGet();
            String urlAddress = "https://www.nicovideo.jp/my/mylist/" + listID;
            AppLog.log("GetOpenMyListInfo", "Url=" + urlAddress);
            getRequest.setURI(new URI(urlAddress.toString()));
            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            AppLog.log("GetOpenMyListInfo", "fistline:" + line);

            iRet = 99;
            while (line != null) {
                AppLog.log("GetOpenMyListInfo", "line:" + line);
                Matcher nameMatcher = mylistTitlePattern.matcher(line);
                if(nameMatcher.find()) {
                    mi.name = nameMatcher.group(1) + "(" + nameMatcher.group(2) + "さん)";
                    AppLog.log("GetOpenMyListInfo", "name=" + mi.name);
                    iRet = 0;
                } else if(nicoTitlePattern.matcher(line).find()) {
                    AppLog.log("GetOpenMyListInfo", "not open mylist number");
                    iRet = 4;
                }
                Matcher discrMatcher = descriptionMetaPattern.matcher(line);
                if(discrMatcher.find()) {
                    mi.description = discrMatcher.group(1);
                    AppLog.log("GetOpenMyListInfo", "discr=" +  mi.description);
                }
                // Stopping as soon as both fields are known keeps a later title line from changing
                // the result.
                if(mi.name != null && mi.description != null) {
                    break;
                }
                line = reader.readLine();
                DebugLogSender.appendDebugLog(line);
            }

            reader.close();
            // Only a page with no title at all causes the debug log to be saved.
            if(iRet == 99)
                DebugLogSender.writeLogFile("GetOpenMyListInfo:" + listID);
        } catch (Exception e) {
            AppLog.log("GetOpenMyListInfo", "Exception=" + e);
            iRet = 3;
        }
        AppLog.log("GetMListInfo", "end ret=" + iRet);
        return iRet;
    }

    /**
     * Validates the list through getOpenMyListInfo, then appends its items from the JSON API to
     * movieInfoList without clearing the list first. The info result is mapped: 1 stays 1, 4
     * becomes 5, and anything else except 0 becomes 2; the title and description found there are
     * not passed back. Each body line is then parsed as its own JSON document: status 200 adds its
     * items and sets 0, another status sets 2 and stops, an empty body leaves 99 and an exception
     * gives 3.
     */
    public final MyListResult getOpenMyList(String listID, List<MovieInfo> movieInfoList) {
        MyListResult result = new MyListResult();
        String[] ml = new String[1];
        MyListItem mi = new MyListItem("", listID, false);

        result.resultCode = 99;
        result.message = "";

        int iRet = getOpenMyListInfo(listID, mi, ml);
        switch (iRet) {
            case 0:
                break;
            case 1:
                result.resultCode = 1;
                return result;
            case 4:
                result.resultCode = 5;      // not open mylist number
                return result;
            default:
                result.resultCode = 2;
                return result;
        }

        try {
            AppLog.log("GetOpenMList", "start");
            DebugLogSender.clearDebugLog();
            HttpGet getRequest = new HttpGet();
            // Only page 1, with up to 100 items, is requested.
            String urlAddress = "https://nvapi.nicovideo.jp/v2/mylists/" + listID + "?pageSize=100&page=1";

            AppLog.log("GetOpenMList", "Url=" + urlAddress);
            getRequest.setURI(new URI(urlAddress.toString()));

            getRequest.setHeader("Accept", "*/*");
            getRequest.setHeader("Accept-Encoding", "deflate, br");
            getRequest.setHeader("Accept-Language",
                    "ja,en-US;q=0.7,en;q=0.3");
            getRequest.setHeader("Connection", "keep-alive");
            getRequest.setHeader("Host", "nvapi.nicovideo.jp");
            getRequest.setHeader("origin", "https://www.nicovideo.jp");
            getRequest.setHeader("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            getRequest.setHeader("x-frontend-id", "6");
            getRequest.setHeader("x-frontend-version", "0");
            getRequest.setHeader("x-niconico-language", "ja-jp");

            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response
                    .getEntity().getContent()));
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            AppLog.log("GetOpenMList", "fistline:" + line);

            // Every body line must parse as JSON; a line that does not throws, and the result
            // becomes 3.
            while (line != null) {
                AppLog.log("GetOpenMList", "line:" + line);
                JSONObject json = new JSONObject(line);
                dumpJson("GetOpenMList ans ", json, true);

                int status = json.getJSONObject("meta").getInt("status");
                AppLog.log("GetOpenMList", "status:" + status);
                if (status != 200) {
                    result.resultCode = 2;
                    break;
                } else {
                    JSONArray jsonData = json.getJSONObject("data").getJSONObject("mylist").getJSONArray("items");
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject item = jsonData.getJSONObject(i);
                        String itemID = item.getString("itemId");
                        String vid = item.getJSONObject("video").getString("id");
                        String watchID = item.getString("watchId");
                        String state = item.getString("status");
                        String title = item.getJSONObject("video").getString("title");
                        if (state.equals("deleted"))
                            title = "deleted:" + title;
                        AppLog.log("GetOpenMList", "vid/status/itemID/watchID/name:" + vid + "/" + state + "/" + itemID + "/" + watchID + "/" + title);

                        MovieInfo mi2 = new MovieInfo(title, vid);
                        mi2.setNames(itemID, watchID);
                        movieInfoList.add(mi2);
                    }
                    result.resultCode = 0;
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                }
            }

            reader.close();
            if(result.resultCode == 99)
                DebugLogSender.writeLogFile("GetOpenMList:" + listID);
        } catch (Exception e) {
            result.resultCode = 3;
            AppLog.log("GetOpenMList", "Exception=" + e);
        }
        AppLog.log("GetOpenMList", "end ret=" + result.resultCode);
        return result;
    }

    /**
     * Holds the resultCode and message returned by getOpenMyList; getOpenMyList only ever sets the
     * message to an empty value.
     */
    final public class MyListResult {
        int resultCode;
        String message;
    }
    /**
     * Reads a watch page and pulls the ranking entries out of the one line that links to the
     * ranking site. When the page has any content, movieInfoList first gets a placeholder entry
     * named * for the requested video, followed by one entry per parsed rank. Returns 1 when not
     * signed in, 0 once at least one rank is parsed, 2 for a page without a usable ranking line, 4
     * and 5 for the two recognised error headings, 99 for an empty page and 3 on an exception.
     */
    final public int getDayRank(String watchID, List<MovieInfo> movieInfoList) {
        int iRet = 4;
        try {
            if (!loggedIn) {
                return 1;
            }
            AppLog.log("GetMListDayRank", "start");

            movieInfoList.clear();
            String urlAddress = "http://www.nicovideo.jp/watch/" + watchID;
            AppLog.log("GetMListDayRank", "Url=" + urlAddress);
            HttpGet getRequest = new HttpGet(urlAddress.toString());
            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            String line = reader.readLine();
            AppLog.log("GetMListDayRank", "fistline:" + line);

            iRet = 99;
            // The placeholder entry stays in the list even when no rank is found.
            if (line != null) {
                MovieInfo mi = new MovieInfo("*", watchID);
                movieInfoList.add(mi);
            }
            while (line != null) {
                if (iRet == 99) {
                    iRet = 2;
                }
                if (line
                        .indexOf("<h1>短時間での連続アクセスはご遠慮ください</h1>") >= 0) {
                    iRet = 4;
                    break;
                } else if (line.indexOf("<h1>お探しの動画は再生できません</h1>") >= 0) {
                    iRet = 5;
                    break;
                } else if (line.indexOf("www.daily-vocaran.info") > 0) {
                    // The ranking line is split at each closing anchor, so each piece ends at one
                    // video link.
                    String[] data = line.split("</a", 0);
                    String rankName;
                    String rankID;
                    Pattern rankIdPattern = Pattern
                            .compile(">\\s*?([a-zA-Z0-9]{1,2})\\s*?<a href=\"http://www.nicovideo.jp/watch/(.+?)\"");

                    for (int i = 0; i < data.length; i++) {
                        String lineRank = data[i];
                        // Only the text from the last line break on is kept, and pos + 4 leaves
                        // the break's closing />, which gives the pattern its leading >. For a
                        // piece ending in <br /> 3 <a href="…/watch/sm9", the name is 3 and the id
                        // sm9.
                        int pos = lineRank.lastIndexOf("<br /");
                        if (pos >= 0)
                            lineRank = lineRank.substring(pos + 4);

                        AppLog.log("GetMListDayRank", "RankLine" + lineRank);
                        Matcher rankNameAndIdMatcher = rankIdPattern
                                .matcher(lineRank);
                        // Parsing stops at the first piece that does not match, and the page loop
                        // ends after this line either way; if the first piece fails, the code
                        // stays 2.
                        if (rankNameAndIdMatcher.find()) {
                            if (rankNameAndIdMatcher.groupCount() == 2) {
                                rankName = rankNameAndIdMatcher.group(1);
                                rankID = rankNameAndIdMatcher.group(2);
                                AppLog.log("GetMListDayRankt", "name/id:" + rankName + "/" + rankID);

                                MovieInfo mi2 = new MovieInfo(rankName, rankID);
                                movieInfoList.add(mi2);
                                iRet = 0;
                            } else{
                                break;
                            }
                        } else{
                            break;
                        }
                    }
                    break;
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            iRet = 3;
        }
        return iRet;
    }

    /**
     * Replaces myListItem with the user's mylists from the JSON API, preceded by a watch-later
     * entry whose id is the TTTTTTTT sentinel that getWatchLater and the mylist edit calls
     * recognise. The codes match getWatchLater: 1 not signed in, 0 success, 2 non-200 status or
     * JSON error, 99 empty body, 3 any other exception.
     */
    public final int getMyListList(List<MyListItem> myListItem) {
        int iRet = 4;
        try {
            if (!loggedIn) {
                return 1;
            }
            AppLog.log("GetMListList2021Dec", "start");
            DebugLogSender.clearDebugLog();

            myListItem.clear();
            HttpGet getRequest = new HttpGet();
            String urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/mylists?sampleItemCount=1";
            AppLog.log("GetMListList2021Dec", "Url=" + urlAddress);
            getRequest.setURI(new URI(urlAddress.toString()));
            getRequest.setHeader("Accept", "*/*");
            getRequest.setHeader("Accept-Encoding", "deflate, br");
            getRequest.setHeader("Accept-Language",
                    "ja,en-US;q=0.7,en;q=0.3");
            getRequest.setHeader("Connection", "keep-alive");
            getRequest.setHeader("Host", "nvapi.nicovideo.jp");
            getRequest.setHeader("origin", "https://www.nicovideo.jp");
            getRequest.setHeader("Referer", "https://www.nicovideo.jp/my/watchlater?ref=pc_mypage_menu");
            getRequest.setHeader("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            getRequest.setHeader("x-frontend-id", "6");
            getRequest.setHeader("x-frontend-version", "0");
            getRequest.setHeader("x-niconico-language", "ja-jp");

            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response .getEntity().getContent()));
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);
            AppLog.log("GetMListList2021Dec", "fistline:" + line);

            iRet = 0;
            if (line != null) {
                try {
                    AppLog.log("GetMListList2021Dec", "line:" + line);
                    JSONObject json = new JSONObject(line);
                    dumpJson("GetMListList2021Dec ans ", json, true);
                    int status = json.getJSONObject("meta").getInt("status");
                    AppLog.log("GetMListList2021Dec", "status:" + status);
                    if (status != 200) {
                        return 2;
                    }
                    // The watch-later entry is added only after the status check, so a failed
                    // status leaves the list empty.
                    myListItem.add(new MyListItem("あとで見る", "TTTTTTTT", false));

                    JSONArray jsonData = json.getJSONObject("data").getJSONArray("mylists");
                    for(int i=0; i<jsonData.length(); i++) {
                        JSONObject item = jsonData.getJSONObject(i);
                        String id = item.getString("id");
                        String name = item.getString("name");
                        String description = item.getString("description");
                        String updateDate = item.getString("createdAt");

                        AppLog.log("GetMListList", "ml-name/id:" + name + "/" + id);
                        AppLog.log("GetMListList", "ml-color,update,disp:" + "3" + "/"
                                + updateDate + "/" + description + "/");

                        // createdAt is only logged; each item is built with the fixed arguments 3
                        // and 0, and the log line shows the 3 as well.
                        MyListItem mi = new MyListItem(name, id, false, 3, 0, description);
                        myListItem.add(mi);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLog.log("GetMListList2021Dec", "json Error" + e);
                    iRet = 2;
                }
            } else {
                iRet = 99;
            }
            reader.close();
            if (iRet == 2)
                DebugLogSender.writeLogFile("GetMListList2021Dec");
        } catch (Exception e) {
            iRet = 3;
        }
        return iRet;
    }

    /**
     * Counts the double quotes in the fragment and returns true for an odd count, meaning the
     * fragment ends inside an open string; the character after a backslash is skipped, so an
     * escaped quote does not count. For "title":"a, the count is 3, so the next fragment is
     * needed. A fragment like b", has 1 quote and so closes the string again.
     */
    private static boolean isInsideQuotes(String line) {
        boolean flag = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                flag = flag ? false : true;
            } else if (ch == '\\') {
                i++;
            }
        }

        return flag;
    }

    /**
     * Parses the initial watch data of pages that still carry smileInfo. The line is split on
     * commas, split string values are rejoined, and each piece is decoded and matched. Fields keep
     * their first match, except videoNumber, which any later watchId overwrites. The .atr file
     * gets a version header line followed by description, postedAt and tags. Returns 0; 9 when
     * auth_types names something other than http; 10 when session_api is null, with the later find
     * winning when both 9 and 10 apply; or 2, with videoNumber cleared, when anything throws.
     */
    private static int getVideoAttr17(String modifiedFile, String line, VideoAttr rVA) {
        AppLog.log("GetVideoAttr17", "start");
        int iRet = 2;

        try {
            String lineData[] = line.split(",");
            FileWriter writer = new FileWriter(modifiedFile);
            writer.write("Ver:201707\n");

            boolean tagLine = false;
            String tagData = "";
            boolean smileUrlLine = false;
            String smileUrl = "";
            int result = 0;
            String fullQuot;
            String sSessionAPI = null;

            for (int i = 0; i < lineData.length; i++) {
                String data = lineData[i];
                // The comma removed by split is put back, so patterns ending in a comma still
                // match at the end of a value.
                data = data + ",";
                data = decodeUtf16(data);
                data = StorageHelper.unescapeHtml(data);

                if(isInsideQuotes(data)) {
                    // Merging shares the outer index, so the fragments it consumes are not
                    // processed again. It stops at a fragment that closes the string or that holds
                    // a key-colon after its first character. For a description a, b, the pieces
                    // "description":"a and  b" become "description":"a, b",.
                    for (i = i + 1; i < lineData.length; i++) {
                        fullQuot = lineData[i];
                        fullQuot = fullQuot + ",";
                        fullQuot = decodeUtf16(fullQuot);
                        fullQuot = StorageHelper.unescapeHtml(fullQuot);
                        data += fullQuot;
                        if (isInsideQuotes(fullQuot)) {
                            break;
                        }
                        if (fullQuot.indexOf("\":") > 0) {
                            break;
                        }
                    }
                }
                AppLog.log("GetVideoAttr17", "data=" + data);

                if (rVA.videoNumber == null) {
                    Matcher m = threadIdPattern19.matcher(data);
                    if (m.find()) {
                        rVA.videoNumber = m.group(1);
                        AppLog.log("GetVideoAttr17", "number=" + rVA.videoNumber);
                    }
                }
                if (rVA.videoNumber == null) {
                    Matcher m = defaultIdPattern.matcher(data);
                    if (m.find()) {
                        rVA.videoNumber = m.group(1);
                        AppLog.log("GetVideoAttr17", "number(2)=" + rVA.videoNumber);
                    }
                }

                // watchId is not guarded, so it overrides an id taken from thread_id or
                // ids.default whenever it appears.
                Matcher m = watchIdPattern.matcher(data);
                if (m.find()) {
                    rVA.videoNumber = m.group(1);
                    AppLog.log("GetVideoAttr17", "number(3 watchId)=" + rVA.videoNumber);
                }

                if (rVA.title == null) {
                    m = originalTitlePattern.matcher(data);
                    if (m.find()) {
                        rVA.title = m.group(1);
                        AppLog.log("GetVideoAttr17", "Title=" + rVA.title);
                    }
                }
                if (rVA.thumbnailUrl == null) {
                    m = thumbnailUrlPattern.matcher(data);
                    if (m.find()) {
                        rVA.thumbnailUrl = m.group(1);
                        AppLog.log("GetVideoAttr17", "thumbnailUrl=" + rVA.thumbnailUrl);
                    }
                }
                if (rVA.description == null) {
                    m = descriptionPattern.matcher(data);
                    if (m.find()) {
                        rVA.description = m.group(1);
                        AppLog.log("GetVideoAttr17", "Description=" + rVA.description);
                        writer.write("description:'" + rVA.description + "'\n");
                    }
                }
                if (rVA.postedAt == null) {
                    m = postedDatePattern.matcher(data);
                    if (m.find()) {
                        rVA.postedAt = m.group(1).substring(2) + "/"
                                + m.group(2) + "/" + m.group(3) + " "
                                + m.group(4) + ":" + m.group(5);
                        AppLog.log("GetVideoAttr17", "PostedAt=" + rVA.postedAt);
                        writer.write("postedAt:'" + rVA.postedAt + "'\n");
                    }
                }

                if (rVA.tags == null) {
                    m = tagsStartPattern.matcher(data);
                    if (m.find()) {
                        tagLine = true;
                    }
                    // Inside the tag run each fragment may add one name. Names are joined as 'a'
                    // ,'b' and written as tags:[...] when the closing fragment arrives. If the run
                    // never closes, tags stays null and nothing is written.
                    if (tagLine) {
                        m = tagNamePattern.matcher(data);
                        if (m.find()) {
                            if (tagData.equals("")) {
                                tagData = "'" + m.group(1) + "'";
                            } else {
                                tagData = tagData + " ,'" + m.group(1) + "'";
                            }
                        }

                        m = tagsEndPattern.matcher(data);
                        if (m.find()) {
                            AppLog.log("GetVideoAttr17", "tags=" + tagData);
                            writer.write("tags:[" + tagData + "]\n");
                            rVA.tags = tagData;
                            tagLine = false;
                        }
                    }
                }

                if (rVA.userName == null) {
                    m = nicknamePattern.matcher(data);
                    if (m.find()) {
                        rVA.userName = m.group(1);
                        AppLog.log("GetVideoAttr17", "User=" + rVA.userName);
                    }
                }
                // downloadUrl is assigned only when the object's closing brace is seen, and takes
                // the last url matched since smileInfo opened.
                if (rVA.downloadUrl == null) {
                    m = smileInfoStartPattern.matcher(data);
                    if (m.find()) {
                        smileUrlLine = true;
                    }
                    if (smileUrlLine) {
                        m = smileUrlPattern.matcher(data);
                        if (m.find()) {
                            smileUrl = m.group(1);
                        }

                        m = objectEndPattern.matcher(data);
                        if (m.find()) {
                            AppLog.log("GetVideoAttr17", "DownUrl=" + smileUrl);
                            rVA.downloadUrl = smileUrl;
                            smileUrlLine = false;
                        }
                    }
                }
                if (rVA.authType == null) {
                    m = authTypesPattern.matcher(data);
                    if (m.find()) {
                        rVA.authType = m.group(1);
                        if (!rVA.authType.equals("http")) {
                            AppLog.log("GetVideoAttr17", "AuthType=" + rVA.authType + ", encrypt!!");
                            result = 9; // encrypted
                        } else {
                            AppLog.log("GetVideoAttr17", "AuthType=" + rVA.authType + ", not encrypt");
                        }
                    }
                }
                // session_api is evaluated only on the first fragment that has it; any value other
                // than null sets hasSession without changing the result.
                if (sSessionAPI == null) {
                    m = sessionApiPattern.matcher(data);
                    if (m.find()) {
                        sSessionAPI = m.group(1);
                        if (sSessionAPI.equals("null")) {
                            AppLog.log("GetVideoAttr17", "sSessopmAPI=" + sSessionAPI + " NO session ");
                            rVA.hasSession = false;
                            result = 10; // NO play session
                        } else {
                            AppLog.log("GetVideoAttr17", "sSessopmAPI=" + sSessionAPI + " ok session ");
                            rVA.hasSession = true;
                        }
                    }
                }
            }
            // iRet stays 2 unless every fragment was processed without an exception.
            writer.close();
            iRet = result;
        } catch (Exception e) {
            AppLog.log("GetVideoAttr17", "GetUrl Error" + e);
            rVA.videoNumber = null;
        }
        return iRet;
    }



    /**
     * Pretty-prints the JSON with a four-space indent and appends each line to the debug log; disp
     * also copies the lines to AppLog. A JSONException is only logged.
     */
    private static void dumpJson(String opt, JSONObject json, boolean disp) {
        try {
            String[] lines = json.toString(4).split("\n");
            for(int i=0; i<lines.length; i++) {
                if(disp)
                    AppLog.log(opt, "json=" + lines[i]);
                DebugLogSender.appendDebugLog(opt + " Json:" + lines[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppLog.log("putJson4debug", opt + " json Error" + e);
        }
    }

    /**
     * Parses the JSON held in the page's data-api-data attribute into rVA. The .atr file gets a
     * version header line plus description, postedAt and tags. The delivery check yields 0, 9 for
     * encryption or 10 when missing, but it becomes the result only once comment threads are
     * found; otherwise the result is 10. A JSON error or other exception gives 2, a .atr file that
     * cannot be opened gives 11, and both of those clear videoNumber.
     */
    private static int getVideoAttr21(String modifiedFile, String line, VideoAttr rVA) {
        AppLog.log("GetVideoAttr21", "start");
        int iRet = 2;

        try {
            FileWriter writer = new FileWriter(modifiedFile);
            writer.write("Ver:202103\n");
            // 15 is the length of data-api-data=", so p1 lands on the attribute's first character.
            // If the closing quote-and-hidden> text is absent, p2 is -1, substring throws, and the
            // outer generic catch returns 2.
            int p1 = line.indexOf("data-api-data=\"") + 15;
            int p2 = line.indexOf("\" hidden>");
            String tag = line.substring(p1, p2);
            int result = 10;  // no session error

            try {
                String data = decodeUtf16(tag);
                data = StorageHelper.unescapeHtml(data);
                JSONObject json = new JSONObject(data);
                dumpJson("GetVideoAttr21", json, false);

                JSONObject video = json.getJSONObject("video");

                rVA.videoNumber = video.getString("id");
                AppLog.log("GetVideoAttr21", "number=" + rVA.videoNumber);

                rVA.title = video.getString("title");
                AppLog.log("GetVideoAttr21", "Title=" + rVA.title);

                rVA.description = video.getString("description");
                AppLog.log("GetVideoAttr21", "Description=" + rVA.description);
                writer.write("description:'" + rVA.description + "'\n");

                rVA.thumbnailUrl = video.getJSONObject("thumbnail").getString("url");
                AppLog.log("GetVideoAttr21", "thumbnailUrl=" + rVA.thumbnailUrl);

                String regAt = video.getString("registeredAt");
                Matcher m = registeredAtPattern.matcher(regAt);
                if (m.find()) {
                    String y = m.group(1);
                    rVA.postedAt = y.substring(y.length() - 2) + "/"
                            + m.group(2) + "/" + m.group(3) + " "
                            + m.group(4) + ":" + m.group(5);
                    AppLog.log("GetVideoAttr21", "PostedAt=" + rVA.postedAt);
                    writer.write("postedAt:'" + rVA.postedAt + "'\n");
                }

                // The uploader name comes from owner, then from channel; with both null it is
                // unknown.
                if(!json.isNull("owner")) {
                    rVA.userName = json.getJSONObject("owner").getString("nickname");
                    AppLog.log("GetVideoAttr21", "User=" + rVA.userName);
                } else if(!json.isNull("channel")) {
                    rVA.userName = json.getJSONObject("channel").getString("name");
                    AppLog.log("GetVideoAttr21", "User(channel name)=" + rVA.userName);
                } else {
                    AppLog.log("GetVideoAttr21", "undefinde owner name");
                    rVA.userName = "unknown";
                }

                // Tags are joined as 'a','b' with no spaces, unlike the 'a' ,'b' form that
                // getVideoAttr17 builds.
                String tags = "";
                JSONArray tagArray = json.getJSONObject("tag").getJSONArray("items");
                for(int i=0; i<tagArray.length(); i++) {
                    if(i > 0)
                        tags += ",";
                    JSONObject tag1 = tagArray.getJSONObject(i);
                    tags += "'" + tag1.getString("name") + "'";
                }
                AppLog.log("GetVideoAttr21", "tags=" + tags);
                writer.write("tags:[" + tags + "]\n");
                rVA.tags = tags;

                int deliveryRet;
                if(json.getJSONObject("media").isNull("delivery")) {
                    AppLog.log("GetVideoAttr21", "delivery is null!!");
                    deliveryRet = 10;
                } else {
                    try {
                        JSONObject delivery = json.getJSONObject("media").getJSONObject("delivery");
                        // Any non-null encryption object marks the delivery as encrypted (9), but
                        // the session is still read below.
                        if(!delivery.isNull("encryption")) {
                            AppLog.log("GetVideoAttr21", "encrypt data!!");
                            deliveryRet = 9;
                        } else {
                            deliveryRet = 0;
                        }

                        // A delivery without movie.session throws here. That clears videoNumber
                        // and reports 10 instead of failing the whole parse.
                        rVA.sessionJson = delivery.getJSONObject("movie").getJSONObject("session");
                        AppLog.log("GetVideoAttr21", "session=" + rVA.sessionJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppLog.log("GetVideoAttr21", "session Error" + e);
                        rVA.videoNumber = null;
                        deliveryRet = 10;
                    }
                }

                if(json.isNull("comment")) {
                    AppLog.log("GetVideoAttr21", "comment is null!!");
                } else {
                    JSONObject comment = json.getJSONObject("comment");
                    if(comment.isNull("threads")) {
                        AppLog.log("GetVideoAttr21", "comment  no layers is null!!");
                    } else {
                        JSONArray jsonData = comment.getJSONArray("threads");
                        // Only the first thread's id is kept; an empty threads array throws, and
                        // the outer JSON catch gives 2.
                        JSONObject item = jsonData.getJSONObject(0);
                        rVA.numericId = item.getString("id");
                        AppLog.log("GetVideoAttr21", "numeric_id:" + rVA.numericId);
                        // The delivery code becomes the result only here, so a page without
                        // comment threads returns 10 even when its session is valid.
                        result = deliveryRet;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.log("GetVideoAttr21", "json Error" + e);
                rVA.videoNumber = null;
                result = 2;
            }
            writer.close();
            iRet = result;
        } catch (FileNotFoundException e) {
            // The .atr path could not be opened for writing; downMovie maps 11 to its storage
            // error 21.
            AppLog.log("GetVideoAttr21", "GetUrl File not found Error" + e);
            rVA.videoNumber = null;
            iRet = 11;
        } catch (Exception e) {
            AppLog.log("GetVideoAttr21", "GetUrl Error" + e);
            rVA.videoNumber = null;
        }
        return iRet;
    }

    /**
     * Handles the older hidden-container JSON with the same comma split and string rejoining as
     * getVideoAttr17. Every decoded fragment is written to the .atr file, one per line, and only
     * videoNumber, title, thumbnailUrl and userName are filled, each by its first match. Returns 0
     * even when nothing matched, or 2 with videoNumber cleared on an exception.
     */
    private static int getVideoAttrZero(String modifiedFile, String line, VideoAttr rVA) {
        int iRet = 0;
        try {
            String lineData[] = line.split(",");
            String data;
            FileWriter writer = new FileWriter(modifiedFile);

            for (int i = 0; i < lineData.length; i++) {
                data = lineData[i];
                data = data + ",";
                data = decodeUtf16(data);
                data = StorageHelper.unescapeHtml(data);
                if(isInsideQuotes(data)) {
                    for (i = i + 1; i < lineData.length; i++) {
                        String fullQuot = lineData[i];
                        fullQuot = fullQuot + ",";
                        fullQuot = decodeUtf16(fullQuot);
                        fullQuot = StorageHelper.unescapeHtml(fullQuot);
                        data += fullQuot;
                        if (isInsideQuotes(fullQuot)) {
                            break;
                        }
                        if (fullQuot.indexOf("\":") > 0) {
                            break;
                        }
                    }
                }
                writer.write(data + "\n");

                if (rVA.videoNumber == null) {
                    Matcher m = vNumberPattern.matcher(data);
                    if (m.find()) {
                        rVA.videoNumber = m.group(1);
                        AppLog.log("GetVideoAttrZero", "vnumber=" + rVA.videoNumber);
                    }
                }

                if (rVA.title == null) {
                    Matcher m = videoTitlePattern.matcher(data);
                    if (m.find()) {
                        rVA.title = m.group(1);
                        AppLog.log("GetVideoAttrZero", "Title=" + rVA.title);
                    }
                }
                if (rVA.thumbnailUrl == null) {
                    Matcher m = thumbnailPattern.matcher(data);
                    if (m.find()) {
                        rVA.thumbnailUrl = m.group(1);
                        AppLog.log("GetVideoAttrZero", "thumbnailUrl=" + rVA.thumbnailUrl);
                    }
                }
                if (rVA.userName == null) {
                    Matcher m = nicknamePattern.matcher(data);
                    if (m.find()) {
                        rVA.userName = m.group(1);
                        AppLog.log("GetVideoAttrZero", "User=" + rVA.userName);
                    }
                }
            }
            writer.close();
        } catch (Exception e) {
            AppLog.log("GetVideoAttrZeroVer", "GetUrl Error" + e);
            rVA.videoNumber = null;
            iRet = 2;
        }
        return iRet;
    }

    /**
     * Reads the script lines after the var … Video line until one containing }; or the end of the
     * body. videoNumber, title and thumbnailUrl are filled from whichever layout matches, each
     * until it is set. It writes tab-separated v, title and thumbnail entries, then appends the
     * description, postedAt and tags that getVideoAttr collected from the HTML earlier. Returns 0,
     * or 2 with videoNumber cleared on an exception.
     */
    private static int getVideoAttrOld(String modifiedFile, BufferedReader reader, VideoAttr rVA) {
        AppLog.log("GetVideoAttrOldVer", "Start");
        String line = "start";
        int iRet = 0;
        try {
            FileWriter writer = new FileWriter(modifiedFile);
            while (line != null) {
                line = reader.readLine();
                if (line == null) {
                    AppLog.log("GetVideoAttrOldVer", "enexpected end of page");
                    break;
                }
                DebugLogSender.appendDebugLog(line);

                if (rVA.videoNumber == null) {
                    // Within one line the Js form is tried after the quoted form, so when both
                    // match, the Js value is kept and both values are written.
                    Matcher m = vJsQuotedPattern.matcher(line);
                    if (m.find()) {
                        rVA.videoNumber = m.group(1);
                        writer.write("\tv:\t\t'" + rVA.videoNumber + "'\n");
                        AppLog.log("GetVideoAttrOld", "vnumber=" + rVA.videoNumber);
                    }
                    m = vJsPattern.matcher(line);
                    if (m.find()) {
                        rVA.videoNumber = m.group(1);
                        writer.write("\tv:\t\t'" + rVA.videoNumber + "'\n");
                        AppLog.log("GetVideoAttrOld", "vnumber(old)=" + rVA.videoNumber);
                    }
                }

                if (rVA.title == null) {
                    Matcher m = videoTitleJsPattern.matcher(line);
                    if (m.find()) {
                        String encoded = decodeUtf16(m.group(1));
                        rVA.title = URLDecoder.decode(encoded, "UTF8");
                        writer.write("\ttitle:\t\t'" + rVA.title + "'\n");
                        AppLog.log("GetVideoAttrOld", "Title=" + rVA.title);
                    }
                    m = titleJsPattern.matcher(line);
                    if (m.find()) {
                        rVA.title = decodeUtf16(m.group(1));
                        writer.write("\ttitle:\t\t'" + rVA.title + "'\n");
                        AppLog.log("GetVideoAttrOld", "Title(Old)=" + rVA.title);
                    }
                }
                if (rVA.thumbnailUrl == null) {
                    Matcher m = thumbImagePattern.matcher(line);
                    if (m.find()) {
                        // Backslashes are dropped before URL decoding, so an escaped slash \/
                        // becomes /.
                        String encoded = m.group(1).replaceAll("\\\\", "");
                        rVA.thumbnailUrl = URLDecoder.decode(encoded, "UTF8");
                        writer.write("\tthumbnail:\t\t'" + rVA.thumbnailUrl + "'\n");
                        AppLog.log("GetVideoAttrOld", "thumbnailUrl=" + rVA.thumbnailUrl);
                    }
                    m = thumbnailJsPattern.matcher(line);
                    if (m.find()) {
                        rVA.thumbnailUrl = m.group(1).replaceAll("\\\\", "");
                        writer.write("\tthumbnail:\t\t'" + rVA.thumbnailUrl + "'\n");
                        AppLog.log("GetVideoAttrold", "thumbnailUrl(OLD)=" + rVA.thumbnailUrl);
                    }
                }
                if (line.indexOf("};") >= 0) {
                    break;
                }
            }

            if (rVA.description != null)
                writer.write("\tdescription:\t\t'" + rVA.description + "'\n");
            if (rVA.postedAt != null)
                writer.write("\tpostedAt:\t\t'" + rVA.postedAt + "'\n");
            // getVideoAttr builds tags with an opening bracket and no closing one; the closing
            // bracket is added here.
            if (rVA.tags != null)
                writer.write("\ttags:\t\t" + rVA.tags + "]\n");
            writer.close();
        } catch (Exception e) {
            AppLog.log("GetVideoAttrOldVer", "GetUrl Error" + e);
            rVA.videoNumber = null;
            iRet = 2;
        }
        return iRet;
    }

    /**
     * Scans a watch page line by line, and the first recognised layout decides how rVA is filled.
     * The initial-watch-data line goes to getVideoAttr17 or getVideoAttr21, the hidden container
     * to getVideoAttrZero and a var Video line to getVideoAttrOld, and each of these ends the
     * scan. Error markers met first return early with a resultCode and message. Description, tags,
     * date and uploader found in the HTML along the way are kept for the older layouts. Exceptions
     * give resultCode 2 with videoNumber cleared.
     */
    private VideoAttr getVideoAttr(String modifiedFile, BufferedReader reader) {
        VideoAttr rVA = new VideoAttr();
        rVA.videoNumber = null;
        rVA.thumbnailUrl = null;
        rVA.title = null;
        rVA.userName = null;
        rVA.resultCode = 0;
        rVA.errorMessage = null;
        rVA.tags = null;
        rVA.description = null;
        rVA.postedAt = null;

        try {
            DebugLogSender.appendDebugLog("*****GetVideoAttr***\n");
            AppLog.log("GetVideoAttr", "*******GetVideoAttr***");
            String line = reader.readLine();
            DebugLogSender.appendDebugLog(line);

            while (line != null) {
                Matcher matcher = watchDataStartPattern.matcher(line);
                if (matcher.find()) {
                    int iRet;
                    // A smileInfo key anywhere on the line selects the older JSON parser; its
                    // absence means the data-api-data layout.
                    if(line.indexOf("\"smileInfo\"") >= 0){
                        AppLog.log("GetVideoAttr", "GetVideoAttr17find!!!!!!");
                        iRet = getVideoAttr17(modifiedFile, line, rVA);
                        AppLog.log("GetVideoAttr", "GetVideoAttr201707 Ret=" + iRet + " vn=" + rVA.videoNumber);
                        rVA.resultCode = iRet;
                    } else{
                        AppLog.log("GetVideoAttr", "GetVideoAttr21find!!!!!!");
                        iRet = getVideoAttr21(modifiedFile, line, rVA);
                        AppLog.log("GetVideoAttr", "GetVideoAttr202103 Ret=" + iRet + " vn=" + rVA.videoNumber);
                        rVA.resultCode = iRet;
                    }
                    break;
                }
                // Any message-only paragraph returns at once, and only the not-on-sale text gets
                // resultCode 1. Any other text returns resultCode 0 with videoNumber still null,
                // which downMovie turns into 15 without copying the message.
                matcher = messageOnlyPattern.matcher(line);
                if (matcher.find()) {
                    rVA.errorMessage = matcher.group(1);
                    if (rVA.errorMessage.equals("この動画は現在販売していません。")) {
                        rVA.resultCode = 1;
                        AppLog.log("GetVideoAttr", "error(" + rVA.resultCode + "):" + rVA.errorMessage);
                        return rVA;
                    }
                    return rVA;
                } else if (line.indexOf("お探しの動画は削除されました") >= 0) {
                    AppLog.log("GetVideoAttr", "error(1a):" + line);
                    rVA.resultCode = 1;
                    rVA.errorMessage = "お探しの動画は削除されました";
                    return rVA;
                } else if (line.indexOf("お探しの動画は再生できません") >= 0) {
                    AppLog.log("GetVideoAttr", "error(1b):" + line);
                    rVA.resultCode = 1;
                    rVA.errorMessage = "お探しの動画は再生できません";
                    return rVA;
                } else if (line.indexOf("<strong>この動画はユーザーから｢不適切な内容が") >= 0) {
                    AppLog.log("GetVideoAttr", "error(5):" + line);
                    rVA.resultCode = 5;
                    rVA.errorMessage = "この動画はユーザーから｢不適切な内容が（ｒｙ";
                    return rVA;
                } else if (line.indexOf(">動画が投稿されている公開コミュニティ一覧</h1>") >= 0) {
                    AppLog.log("GetVideoAttr", "error(8):" + line);
                    rVA.resultCode = 8;
                    rVA.errorMessage = "参照できないコミュニティ動画です";
                    return rVA;
                }

                matcher = channelPattern.matcher(line);
                if (matcher.find()) {
                        AppLog.log("GetVideoAttr", "error(1z):" + line);
                        rVA.resultCode = 1;
                        rVA.errorMessage = matcher.group(2) + "チャンネル会員専用動画です";
                        return rVA;
                }

                // The indexOf test guards the regex. Headings map as follows: repeated access
                // gives 4, viewing period ended 6, congestion 7, and any heading containing the
                // cannot-view text 1. Other headings are only kept as errorMessage while the scan
                // continues.
                if (line.indexOf("<h1>") >= 0) {
                    matcher = h1Pattern.matcher(line);
                    if (matcher.find()) {
                        rVA.errorMessage = matcher.group(1);
                        AppLog.log("GetVideoAttr", "h1:" + rVA.errorMessage);
                        if (rVA.errorMessage.equals("短時間での連続アクセスはご遠慮ください")) {
                            rVA.resultCode = 4;
                            AppLog.log("GetVideoAttr", "error(" + rVA.resultCode + "):" + rVA.errorMessage);
                            return rVA;
                        }
                        if (rVA.errorMessage.equals("お探しの動画は視聴可能期間が終了しています")) {
                            rVA.resultCode = 6;
                            AppLog.log("GetVideoAttr", "error(" + rVA.resultCode + "):" + rVA.errorMessage);
                            return rVA;
                        }
                        if (rVA.errorMessage.equals("混雑中です")) {
                            rVA.resultCode = 7;
                            AppLog.log("GetVideoAttr", "error(" + rVA.resultCode + "):" + rVA.errorMessage);
                            return rVA;
                        }
                        // For the cannot-view heading, a paragraph on the same line that is longer
                        // than two characters replaces the heading as the message.
                        if (rVA.errorMessage.contains("視聴できません")) {
                            rVA.resultCode = 1;
                            matcher = pTagPattern.matcher(line);
                            if(matcher.find()) {
                                if(matcher.group(1).length() > 2)
                                    rVA.errorMessage = matcher.group(1);
                            }
                            AppLog.log("GetVideoAttr", "error(" + rVA.resultCode + "):" + rVA.errorMessage);
                            return rVA;
                        }
                    }
                }

                if (rVA.userName == null) {
                    matcher = userLinkPattern.matcher(line);
                    if (matcher.find()) {
                        rVA.userName = matcher.group(1);
                        AppLog.log("GetVideoAttr", "User=" + rVA.userName);
                    }
                }
                // The hidden container holds its whole JSON on this one line, so getVideoAttrZero
                // receives only the captured body.
                matcher = watchDataPattern.matcher(line);
                if (matcher.find()) {
                    int iRet = getVideoAttrZero(modifiedFile,
                            matcher.group(1), rVA);
                    AppLog.log("GetVideoAttr", "GetVideoAttrZeroVer Ret=" + iRet + " vn=" + rVA.videoNumber);
                    rVA.resultCode = iRet;
                    break;
                }

                // The description is the line after the ad-section marker, and it is taken only
                // when that marker sits exactly two lines below the tab marker. The two skipped
                // lines are consumed either way.
                matcher = descriptionTabPattern.matcher(line);
                if (matcher.find()) {
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                    matcher = googleAdSectionPattern.matcher(line);
                    if (matcher.find()) {
                        line = reader.readLine();
                        DebugLogSender.appendDebugLog(line);
                        rVA.description = line;
                        AppLog.log("GetVideoAttr", "Description=" + rVA.description);
                    }
                }

                // Tags accumulate as ['a' ,'b' with a trailing space and no closing bracket;
                // getVideoAttrOld adds the bracket.
                matcher = tagLinkPattern.matcher(line);
                if (matcher.find()) {
                    String tag = matcher.group(1);
                    if (rVA.tags == null) {
                        rVA.tags = "['" + tag + "' ";
                    } else {
                        rVA.tags += ",'" + tag + "' ";
                    }
                    AppLog.log("GetVideoAttr", "tag=" + rVA.tags);
                }

                if (rVA.postedAt == null) {
                    matcher = japaneseDatePattern.matcher(line);
                    if (matcher.find()) {
                        rVA.postedAt = matcher.group(1) + "/"
                                + matcher.group(2) + "/" + matcher.group(3) + " "
                                + matcher.group(4) + ":" + matcher.group(5);
                        AppLog.log("GetVideoAttr", "PostedAt=" + rVA.postedAt);
                    }
                }

                // The old layout reads the rest of the script itself, so the scan ends here.
                matcher = videoVarPattern.matcher(line);
                if (matcher.find()) {
                    int iRet = getVideoAttrOld(modifiedFile, reader, rVA);
                    rVA.resultCode = iRet;
                    break;
                }
                if(line != null) {
                    line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);
                }
            }

            // The User line is appended after whatever the parser wrote. When no parser ran, this
            // call creates a file holding only this line, and the early returns above skip it.
            if (rVA.userName != null) {
                FileWriter writer = new FileWriter(modifiedFile, true);
                writer.write("User=\"" + rVA.userName + "\"\n");
                writer.close();
            }
        } catch (Exception e) {
            AppLog.log("GetVideoAttr", "GetUrl Error" + e);
            rVA.videoNumber = null;
            rVA.resultCode = 2;
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            AppLog.log("VideoAttr", errors.toString());
        }

        if (rVA.videoNumber != null) {
            AppLog.log("GetVideoAttr", "end VideoNumber=" + rVA.videoNumber);
        } else {
            AppLog.log("GetVideoAttr", "end VideoNumber=" + rVA.videoNumber  + " ret=" + rVA.resultCode);
        }

        return rVA;
    }

    /**
     * Chooses the video ids to request. With maxResolution 0 it keeps only ids containing
     * 360p_low. When that yields nothing, it keeps every id whose number is at most maxResolution,
     * with 0 standing for the smallest number offered. For x_1080p, x_720p and x_360p_low with a
     * limit of 720, it returns x_720p and x_360p_low. An empty selection falls back to every id,
     * and a JSON error returns null.
     */
    private static JSONArray selectVideoUrls(VideoAttr rVA, int maxResolution) {
        try {
            JSONArray array = rVA.sessionJson.getJSONArray("videos");
            AppLog.log("GetVideos", "in:" + array);

            JSONArray newArray = new JSONArray();
            // The bounds are reset on each call. With no numbered id, 99999 stays the minimum, a 0
            // limit then matches nothing, and the fallback returns every id.
            rVA.maxSolution = 0;
            rVA.minSolution = 99999;
            rVA.ecoOnly = false;
            for(int i=0; i<array.length(); i++) {
                String dataOrg = array.getString(i);
                AppLog.log("GetVideos", "in:" + dataOrg);
                Matcher m = solutionPattern.matcher(dataOrg);
                if(m.find()) {
                    int solution = Integer.parseInt(m.group(1));
                    AppLog.log("GetVideos", "solution:" + solution);
                    if(solution > rVA.maxSolution){
                        rVA.maxSolution = solution;
                    }
                    if(solution < rVA.minSolution){
                        rVA.minSolution = solution;
                    }
                }
                if(dataOrg.contains("360p_low") && maxResolution == 0) {
                    AppLog.log("GetVideos", "add (eco)solution:" + dataOrg);
                    newArray.put(dataOrg);
                }
            }
            if(newArray.length() == 0) {
                if(maxResolution == 0)
                    maxResolution = rVA.minSolution;
                for (int i = 0; i < array.length(); i++) {
                    String data = array.getString(i);
                    AppLog.log("GetVideos", "in:" + data);
                    Matcher m = solutionPattern.matcher(data);
                    if (m.find()) {
                        int solution = Integer.parseInt(m.group(1));
                        if (solution <= maxResolution) {
                            AppLog.log("GetVideos", "add solution:" + data);
                            newArray.put(data);
                        }
                    }
                }
            }
            // ecoOnly is set only when the single selected id is the 360p_low one.
            if(newArray.length() == 1 && newArray.getString(0).contains("360p_low")) {
                AppLog.log("GetVideos", "set eco:true");
                rVA.ecoOnly = true;
            }
            AppLog.log("GetVideos", "out:" + newArray);
            if(newArray.length() <= 0){
                AppLog.log("GetVideos", "resolution error ");
                return array;
            }
            return newArray;
        } catch (JSONException e) {
            e.printStackTrace();
            AppLog.log("GetMovieUrl202103 GetVideos excepsion", "json Error" + e);
        }
        return null;
    }

    /**
     * Creates a playback session for a JSON-layout page and returns its content URI, also storing
     * the URI and the session data for heartbeats. A session without an http auth type is not
     * attempted, and null comes back with resultCode 0. An expired token returns null with
     * resultCode 403, and any JSON or network failure returns null.
     */
    private String getMovieUrl(VideoAttr rVA, int maxResolution) {
        AppLog.log("GetMovieUrl202103", "VideoNumber:" + rVA.videoNumber
                + " session:" + rVA.sessionJson);
        String ret = null;
        // Reset so downMovie sees only a 403 set by this call.
        rVA.resultCode = 0;
        rVA.errorMessage = null;
        DebugLogSender.appendDebugLog("*****GetMovieUrl202103***\n");

        try {
            try {
                if (rVA.sessionJson.getJSONObject("authTypes").isNull("http")) {
                    AppLog.log("GetMovieUrl202103", "no http protocol try hsl");
                } else {
                    // The first listed session URL is used, with a JSON format query.
                    String urlSession = rVA.sessionJson.getJSONArray("urls")
                            .getJSONObject(0).getString("url") + "?_format=json";

                    AppLog.log("DownUrl202103", urlSession);
                    DebugLogSender.appendDebugLog("GetMovieUrl202103 URL:" + urlSession);

                    // The token is a JSON string inside the session. Escaped quotes are restored
                    // so it can be parsed for the values that fill the request template.
                    String token = rVA.sessionJson.getString("token");
                    token = token.replace("\\\"", "\"");
                    JSONObject jsonToken = new JSONObject(token);

                    JSONArray videoIDs = selectVideoUrls(rVA, maxResolution);
                    // A null selection is only logged; the $videos$ substitution below then
                    // throws, and the outer catch returns null.
                    if(videoIDs == null) {
                        AppLog.log("GetMovieUrl202103", "Video type error:" + rVA.videoNumber);
                    }
                    // Request template with $name$ placeholders, filled by plain text replacement.
                    // String values get quotes added around them, content_key_timeout, lifetime
                    // and priority go in unquoted, and the audio and video id lists go in as JSON
                    // arrays.
                    String param = ""
                            + "{"
                            + "        \"session\": {"
                            + "            \"client_info\": {"
                            + "                \"player_id\": $player_id$"
                            + "            \t},"
                            + "            \"content_auth\": {"
                            + "                \"auth_type\": $auth_type$,"
                            + "                \"content_key_timeout\": $content_key_timeout$,"
                            + "                \"service_id\": $service_id$,"
                            + "                \"service_user_id\": $service_user_id$"
                            + "            \t},"
                            + "            \"content_id\": $content_id$,"
                            + "            \"content_src_id_sets\": ["
                            + "                {"
                            + "                    \"content_src_ids\": ["
                            + "                        {"
                            + "                            \"src_id_to_mux\": {"
                            + "                                \"audio_src_ids\": $audios$,"
                            + "                                \"video_src_ids\": $videos$"
                            + "                            }"
                            + "                        }]"
                            + "                }],"
                            + "            \"content_type\": \"movie\","
                            + "            \"content_uri\": \"\","
                            + "            \"keep_method\": {"
                            + "                \"heartbeat\": {"
                            + "                    \"lifetime\": $lifetime$"
                            + "                \t}"
                            + "            \t},"
                            + "            \"priority\": $priority$,"
                            + "            \"protocol\": {"
                            + "                \"name\": \"http\","
                            + "                \"parameters\": {"
                            + "                    \"http_parameters\": {"
                            + "                        \"parameters\": {"
                            + "                            \"http_output_download_parameters\": {"
                            + "                                \"transfer_preset\": $transfer_preset$,"
                            + "                                \"use_ssl\": \"yes\","
                            + "                                \"use_well_known_port\": \"yes\""
                            + "                            \t    }"
                            + "                        \t}"
                            + "                    \t  }"
                            + "                    }"
                            + "            \t},"
                            + "            \"recipe_id\": $recipe_id$,"
                            + "            \"session_operation_auth\": {"
                            + "                \"session_operation_auth_by_signature\": {"
                            + "                    \"signature\": $signature$,"
                            + "                    \"token\": $token$"
                            + "                    }"
                            + "            \t},"
                            + "            \"timing_constraint\": \"unlimited\""
                            + "        } }";

                    param = param.replace("$player_id$", "\"" + rVA.sessionJson.getString("playerId") + "\"");
                    param = param.replace("$auth_type$", "\"" + rVA.sessionJson.getJSONObject("authTypes").getString("http") + "\"");
                    param = param.replace("$content_key_timeout$", jsonToken.getString("content_key_timeout"));
                    param = param.replace("$service_id$", "\"" + jsonToken.getString("service_id") + "\"");
                    param = param.replace("$service_user_id$", "\"" + jsonToken.getString("service_user_id") + "\"");
                    JSONArray contentIds = jsonToken.getJSONArray("content_ids");
                    // Only the first content id is sent.
                    param = param.replace("$content_id$", "\"" + contentIds.getString(0) + "\"");
                    param = param.replace("$audios$", rVA.sessionJson.getJSONArray("audios").toString());
                    param = param.replace("$videos$", videoIDs.toString());
                    param = param.replace("$lifetime$", jsonToken.getString("heartbeat_lifetime"));
                    param = param.replace("$priority$", jsonToken.getString("priority"));
                    // The first transfer preset is used, or a quoted empty value when the token
                    // lists none.
                    String preset = "\"\"";
                    JSONArray presets = jsonToken.getJSONArray("transfer_presets");
                    if(presets.length() > 0)
                        preset = "\"" + presets.getString(0) + "\"";
                    AppLog.log("GetMovieUrl202103", "transfer preset:" + preset);
                    param = param.replace("$transfer_preset$", preset);
                    param = param.replace("$recipe_id$", "\"" + jsonToken.getString("recipe_id") + "\"");
                    param = param.replace("$signature$", "\"" + rVA.sessionJson.getString("signature") + "\"");
                    // The raw token goes back in with its quotes escaped, so it stays a single
                    // JSON string value.
                    param = param.replace("$token$", "\"" + rVA.sessionJson.getString("token").replace("\"", "\\\"") + "\"");

                    AppLog.log("DownUrl202103", "param:" + param);
                    // Parsing the filled template checks that it is valid JSON before anything is
                    // sent; a bad substitution ends here, with null as the result.
                    JSONObject jsonParam = new JSONObject(param);

                    dumpJson("GetMovieUrl202103 param", jsonParam, false);

                    HttpPost httpPost = new HttpPost(urlSession);
                    StringEntity entity = new StringEntity(jsonParam.toString());
                    AppLog.log("DownUrl202103", "paramLast:" + EntityUtils.toString(entity));
                    AppLog.log("DownUrl202103", "defaultcode:" + System.getProperty("file.encoding"));
                    httpPost.addHeader("content-type", "application/json");
                    httpPost.addHeader("Accept", "application/json");
                    httpPost.addHeader("origin", "https://www.nicovideo.jp");
                    httpPost.addHeader("Referer", "https://www.nicovideo.jp/watch/" + rVA.videoNumber);
                    httpPost.addHeader("User-Agent",
                            "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
                    httpPost.setEntity(entity);
                    // The post goes through the main client, so the session request carries the
                    // login cookies.
                    HttpResponse response = httpClient.execute(httpPost);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                    String line = reader.readLine();
                    DebugLogSender.appendDebugLog(line);

                    ret = null;
                    if (line != null) {
                        AppLog.log("DownUrl202103", "line:" + line);
                        JSONObject json = new JSONObject(line);
                        dumpJson("GetMovieUrl202103 ans", json, false);

                        int status = json.getJSONObject("meta").getInt("status");
                        String message = json.getJSONObject("meta").getString("message");
                        AppLog.log("DownUrl202103", "status:" + status + " message:" + message);
                        // Only status 403 with token_accept_time_limit is treated as an error
                        // here. Any other status falls through, and a missing data.session then
                        // throws and returns null.
                        if(status == 403 && message.equals("token_accept_time_limit")) {
                            rVA.errorMessage = message;
                            rVA.resultCode = 403;
                            return null;
                        } else {
                            ret = URLDecoder.decode(json.getJSONObject("data").getJSONObject("session")
                                            .getString("content_uri"), "UTF-8");
                            AppLog.log("DownUrl202103", "DownUrl:" + ret);
                            rVA.downloadUrl = ret;
                            rVA.dataJson = json.getJSONObject("data");
                            // Counting from session creation, the first heartbeat waits a full 30
                            // s.
                            rVA.lastHeartbeatTime = System.currentTimeMillis();
                        }
                    }

                    reader.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.log("GetMovieUrl202103", "json Error" + e);
                ret = null;
            }
        } catch (Exception e) {
            AppLog.log("GetMovieUrl202103", "GetUrl Error" + e);
            ret = null;
        }
        return ret;
    }

    /**
     * Keeps the session alive by posting the session data back to its URL with a PUT override.
     * Returns 1 without a request when there is no session data or when fewer than 30 s have
     * passed since the last session call. Returns 0 after a request and 99 on any failure. With
     * lastHeartbeatTime t, a call at t + 20000 ms returns 1 and one at t + 31000 ms sends.
     */
    private static final int sendHeartbeat(VideoAttr rVA) {
        if(rVA.dataJson == null)
            return 1;
        long now = System.currentTimeMillis();
        if(rVA.lastHeartbeatTime > now - 30*1000) {
            return 1;
        }
        AppLog.log("Heartbeat202103", "VideoNumber:" + rVA.videoNumber);
        // The time is updated before the request, so a failed heartbeat also waits 30 s before the
        // next try.
        rVA.lastHeartbeatTime = now;
        try {
            String urlSession = rVA.sessionJson.getJSONArray("urls")
                    .getJSONObject(0).getString("url");
            // The session id from the create response is appended to the first session URL, and
            // the _method query asks for PUT handling of the POST.
            urlSession += "/" +  rVA.dataJson.getJSONObject("session").getString("id") + "?_format=json&_method=PUT";
            AppLog.log("Heartbeat202103", urlSession);
            // A new client is created for each heartbeat, so the request carries none of the login
            // cookies.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlSession);
            StringEntity entity = new StringEntity(rVA.dataJson.toString());
            httpPost.addHeader("content-type", "application/json");
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("origin", "https://www.nicovideo.jp");
            httpPost.addHeader("Referer", "https://www.nicovideo.jp/watch/" + rVA.videoNumber);
            httpPost.addHeader("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            if (line != null) {
                AppLog.log("Heartbeat202103Data", "line:" + line);
            }

            reader.close();
        } catch (Exception e) {
            AppLog.log("Heartbeat202103", "GetUrl Error" + e);
            return 99;
        }
        return 0;
    }

    /**
     * Reads, writes or removes the .leng file that records a download's full length, depending on
     * the second argument. With 0 it reads the stored Size when the file exists, clamping negative
     * values to 0. A positive value replaces the file with that size, and a negative value deletes
     * it. Only the read returns the stored number; every other path, and an I/O error, returns 0.
     * So downloadLength(name, -1) deletes name.leng and writes nothing.
     */
    private static long downloadLength(String saveFileName, long currentDownloadLength) {
        long oldDownLength = 0;
        String lengthFile = saveFileName + ".leng";
        try {
            File clf = new File(lengthFile);
            if (clf.exists()) {
                if (currentDownloadLength == 0) {
                    FileReader fis = new FileReader(lengthFile);
                    BufferedReader br = new BufferedReader(fis);
                    for (String linel = br.readLine(); linel != null; linel = br
                            .readLine()) {
                        Matcher m = sizePattern.matcher(linel);
                        if (m.find()) {
                            oldDownLength = Long.parseLong(m.group(1));
                            if(oldDownLength < 0)
                                oldDownLength = 0;
                        }
                    }
                    fis.close();
                    AppLog.log("DownLength", "read length=" + oldDownLength + " ");
                    return oldDownLength;
                } else {
                    clf.delete();
                    AppLog.log("DownLength", "delete file ");
                }
            }

            if (currentDownloadLength > 0) {
                FileWriter out = new FileWriter(lengthFile);
                out.write("Size=\"" + Long.toString(currentDownloadLength)
                        + "\"\n");
                out.close();
                AppLog.log("DownLength", "write length="+ currentDownloadLength );
            }
        } catch (IOException e) {
            AppLog.log("DownLength", "io Error: " + e);
        }
        return 0;
    }

    /**
     * Streams the video into saveFileName.tmp and renames it on success, resuming a partial .tmp
     * when the .leng file holds the full length. Returns 0 on success, 2 on an I/O error, 3 for a
     * too-small response or a cancel, 4 for too little free space, 5 when the file ends up short,
     * 6 for a malformed URL and 7 when no data arrived for a check window. The .tmp file is kept
     * for 2 and 7 so a later call can resume, deleted for 5, 6 and a cancel, and left untouched by
     * the early 3 and 4 returns.
     */
    private int downloadFromUrl(String downloadUrl, String saveFileName, StringIntLookup lookup,  String movideID, VideoAttr rVA) {
        InputStream is = null;
        int iRet = 0;
        int freeFlag = 0;
        boolean restartFlag = false;
        long currentDownloadLength = 0;
        long oldDownLength = 0;
        long tmpLength = 0;

        String saveTmpFileName = saveFileName + ".tmp";
        try {
            File tmp = new File(saveTmpFileName);
            // A leftover .tmp is resumed only when both its length and the recorded length are
            // non-zero; otherwise it is deleted and the download starts over.
            if (tmp.exists()) {
                restartFlag = true;
                oldDownLength = downloadLength(saveFileName,
                        currentDownloadLength);
                tmpLength = tmp.length();
                if (oldDownLength == 0)
                    restartFlag = false;
                if (tmpLength == 0)
                    restartFlag = false;
                if (!restartFlag) {
                    tmp.delete();
                    oldDownLength = 0;
                    tmpLength = 0;
                }
            }

            URL url = new URL(downloadUrl);
            long startTime = System.currentTimeMillis();
            HttpEntity entity;
            HttpResponse response;
            File tmpFile = new File(saveTmpFileName);
            AppLog.log("DownloadFromUrl", "download url:" + url);
            AppLog.log("DownloadFromUrl", "downloaded file name:" + saveTmpFileName);
            HttpGet get = new HttpGet(downloadUrl);
            if (restartFlag) {
                // The range covers the current .tmp length up to the recorded length; a 1000-byte
                // .tmp with 5000 recorded sends bytes=1000-5000.
                String range = "bytes=" + Long.toString(tmpLength) + "-" + Long.toString(oldDownLength);
                get.addHeader("Range", range);
            } else {
                get.addHeader("Range", "bytes=0-");
            }
            get.addHeader("Accept",
                    "video/webm,video/ogg,video/*;q=0.9,application/ogg;q=0.7,audio/*;q=0.6,*/*;q=0.5");
            get.addHeader("Accept-Language", "ja,en-US;q=0.7,en;q=0.3");
            get.addHeader("Referer", "http://www.nicovideo.jp/watch/" + movideID);
            get.addHeader("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.3; W…) Gecko/20100101 Firefox/61.0");

            // Below Lollipop the legacy client sends the request, after taking over the main
            // client's cookie store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                response = httpClient.execute(get);
            } else {
                CookieStore cookieStore  = httpClient.getCookieStore();
                legacyHttpClient.setCookieStore(cookieStore);
                response = legacyHttpClient.execute(get);
            }
            entity = response.getEntity();
            // getContentLength gives -1 when the server sends no length, and the size checks below
            // then treat the response as too small.
            currentDownloadLength = entity.getContentLength();
            AppLog.log("DownloadFromUrl", "FileSize=" + Long.toString(currentDownloadLength));

            // Error Check
            if (restartFlag) {
            	// Too Small error or already Complete
                if (currentDownloadLength < 400
                        && currentDownloadLength != (int) (oldDownLength - tmpLength) ) {
                    is = entity.getContent();
                    // On resume, a body under 400 bytes is an error unless its length is exactly
                    // the expected remainder. Up to 400 of its bytes are read only for logging,
                    // and the method returns 3.
                    byte[] str = new byte[400];
                    is.read(str);
                    is.close();
                    is = null;
                    AppLog.log("DownloadFromUrl", "error=" + str);
                    AppLog.log("DownloadFromUrl", "code="
                            + response.getStatusLine());
                    DebugLogSender.writeLogFile("DownloadFromUrl");
                    iRet = 3;
                    return iRet;
                }
            } else {
                // On a fresh download, any body under 400 bytes is treated as an error page and
                // the method returns 3.
                if (currentDownloadLength < 400) {
                    is = entity.getContent();
                    byte[] str = new byte[400];
                    is.read(str);
                    is.close();
                    is = null;
                    AppLog.log("DownloadFromUrl", "error=" + str);
                    AppLog.log("DownloadFromUrl", "code="
                            + response.getStatusLine());
                    DebugLogSender.writeLogFile("DownloadFromUrl");
                    iRet = 3;
                    return iRet;
                }
            }

            if (restartFlag) {
                // A resume whose length differs from the recorded length minus the .tmp length is
                // abandoned: the .tmp is deleted, and this response is written into a new file
                // from the start.
                if (currentDownloadLength != (oldDownLength - tmpLength)) {
                    AppLog.log("DownloadFromUrl", "restart failed!! size error");
                    tmp = new File(saveTmpFileName);
                    tmp.delete();
                    oldDownLength = 0;
                    restartFlag = false;
                    tmpLength = 0;
                } else {
                    AppLog.log("DownloadFromUrl",
                            "restart Mode iOldDownLength=" + tmpLength + "/"
                                    + oldDownLength);
                }
            } else {
                // A fresh download records its full length, so an interrupted run can resume
                // later.
                downloadLength(saveFileName, currentDownloadLength);
            }

            long nowfs = StorageHelper.getFreeSpace();
            AppLog.log("DownloadFromUrl",
                    "Free Space=" + Long.toString(nowfs));
            // Requires the body length plus 1 MiB of free space; a 50,000,000-byte body needs at
            // least 51,048,576 bytes free.
            if (nowfs < (currentDownloadLength + (1 * 1024 * 1024))) {
                iRet = 4;
                return iRet;
            }
            is = entity.getContent();

            ReadableByteChannel rbc = Channels.newChannel(is);
            // The stream appends when resuming and truncates otherwise.
            FileOutputStream fos = new FileOutputStream(tmpFile, restartFlag);
            FileChannel fc = fos.getChannel();

            long readSize = 0;
            long lastChackTime = startTime;
            long lastUpdateTime = startTime;
            long lastReadSize = 0;
            int idfRet = 0;
            int bufferSize = 16 * 1024;
            long remind;

            AppLog.log("DownloadFromUrl", "loop start");
            iRet = 0;
            // readSize counts only this response's bytes, and each transferFrom call asks for at
            // most 16 KiB. When no bytes arrive, readSize stays put and only the stall check below
            // ends the loop.
            while (readSize < currentDownloadLength) {
                remind = currentDownloadLength - readSize;
                if(remind > bufferSize)
                    remind = bufferSize;
                readSize += fc.transferFrom(rbc, readSize, remind);

                long nowTime = System.currentTimeMillis();
                // Everything below runs at most about once every 500 ms: the progress report, the
                // cancel check, the heartbeat and the stall check.
                if (nowTime - lastUpdateTime <= 500) {
                    continue;
                }
                // Progress includes the resumed .tmp bytes. With 5,242,880 of 10,485,760 bytes the
                // text is 50%, and the size shows as 5,120 KB because 5242880 / 1024000 = 5 and
                // 5120 % 1000 = 120.
                long percentSize = readSize + tmpLength;
                long allSize = currentDownloadLength + tmpLength;
                String progress = Long.toString(100 * percentSize
                        / allSize)
                        + "%";
                String tmpsize = "";
                long rPercentSize = (percentSize / 1024) % 1000;
                long kbThousands = percentSize / 1024000;
                if (kbThousands != 0) {
                    tmpsize = String.format("%d,%03d", kbThousands,
                            rPercentSize);
                } else {
                    tmpsize = Long.toString(rPercentSize);
                }
                // A non-zero answer from the lookup callback cancels the download, which becomes
                // code 3 after the loop.
                idfRet = lookup.lookup(progress + "(" + tmpsize + "KB) ", (int) readSize);

                if (idfRet != 0) {
                    AppLog.log("DownloadFromUrl", "*canceled*");
                    break;
                }
                // The heartbeat result is not checked; sendHeartbeat itself allows at most one
                // request per 30 s.
                sendHeartbeat(rVA);
                // no progress for the last check period: give up and keep the tmp file
                if (nowTime - lastChackTime > (80 * 1000)) {
                    // lastReadSize starts at 0, so a first 80 s window in which no bytes arrived
                    // also ends with 7.
                    if (readSize == lastReadSize) {
                        AppLog.log("DownloadFromUrl", "freeze 2min");
                        iRet = 7;
                        break;
                    }
                    lastReadSize = readSize;
                    lastChackTime = nowTime;
                }
                lastUpdateTime = nowTime;
            }
            AppLog.log("DownloadFromUrl", "End Data iDFRet=" + idfRet + " iRet="
                    + iRet);
            fos.close();
            fos = null;

            if (idfRet != 0) {
                iRet = 3;
            }
            // The finished .tmp must hold at least this response plus the resumed bytes; otherwise
            // the code is 5.
            if (iRet == 0 && tmpFile.length() < currentDownloadLength
                    + tmpLength) {
                AppLog.log("DownloadFromUrl", "size error");
                iRet = 5;
            }
            // Failures other than the stall remove both the .tmp and the .leng file; freeFlag
            // stops the final block from deleting again.
            if (iRet != 0 && iRet != 7) {
                AppLog.log("DownloadFromUrl", "delete file start");
                File df = new File(saveTmpFileName);
                df.delete();
                downloadLength(saveFileName, -1);
                freeFlag = 1;
            }
            AppLog.log("DownloadFromUrl", "close http in start");
            is.close();
            is = null;
            AppLog.log("DownloadFromUrl", "close http in end");

            // Success renames .tmp to the final name and drops the .leng record, so a later call
            // starts fresh.
            if (iRet == 0) {
                AppLog.log("DownloadFromUrl", "rename tmp to real");
                tmpFile.renameTo(new File(saveFileName));
                downloadLength(saveFileName, -1);
            }

            long endTime = System.currentTimeMillis();
            long downloadTime = endTime - startTime;
            // A zero duration is replaced by 500 ms to avoid dividing by zero; bytes per
            // millisecond is roughly KB per second.
            if (downloadTime == 0)
                downloadTime = 500;
            long speed = currentDownloadLength / downloadTime;
            AppLog.log("DownloadFromUrl", "download ended time: " +
                    downloadTime / 1000 + "sec  speed:" + speed + "kb/sec");
        } catch (MalformedURLException e) {
            AppLog.log("DownloadFromUrl", "MalformedURLException Error: " + e);
            DebugLogSender.writeLogFile("DownloadFromUrl MalformedURL");
            iRet = 6;
        } catch (IOException e) {
            AppLog.log("DownloadFromUrl", "Error: " + e);
            iRet = 2;
        }

        // Codes 2 and 7 keep the .tmp for a resume; other failures that reach this point delete
        // it, unless the block above already did.
        if (iRet != 0 && iRet != 2 && iRet != 7) {
            if (freeFlag == 0) {
                AppLog.log("DownloadFromUrl", "delete file");
                File f = new File(saveTmpFileName);
                f.delete();
            }
        }
        AppLog.log("DownloadFromUrl", "return iRet=" + iRet);
        return iRet;
    }

    /**
     * Downloads a thumbnail straight to saveFileName with the main client. Returns 0 on success, 3
     * when the body is under 20 bytes or of unknown length, 4 when free space is below the size
     * plus 1 MiB, and 2 on an I/O error.
     */
    private int downloadThumbnail(String downloadUrl, String saveFileName) {
        InputStream is = null;
        BufferedOutputStream fileOut = null;
        BufferedInputStream in = null;
        FileOutputStream fout;
        int iRet = 0;
        try {
            File tmpFile = new File(saveFileName);
            long startTime;
            startTime = System.currentTimeMillis();
            AppLog.log("Downloadthumbnail", "download url:" + downloadUrl);
            AppLog.log("Downloadthumbnail", "downloaded file name:" + saveFileName);
            // Below Marshmallow the URL is switched from https to http before the request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                downloadUrl = downloadUrl.replace("https:", "http:");
                AppLog.log("Downloadthumbnail", "download url for android4.x:" + downloadUrl);
            }
            HttpGet get = new HttpGet(downloadUrl);
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();

            long fileSize = entity.getContentLength();
            AppLog.log("Downloadthumbnail", "FileSize=" + Long.toString(fileSize));

            // Error Check
            if (fileSize < 20) {
                return 3;
            }

            long nowfs = StorageHelper.getFreeSpace();
            AppLog.log("Downloadthumbnail", "Free Space=" + Long.toString(nowfs));
            if (nowfs < (fileSize + (1 * 1024 * 1024))) {
                return 4;
            }

            is = entity.getContent();
            in = new BufferedInputStream(is, 16384);
            fout = new FileOutputStream(tmpFile);
            fileOut = new BufferedOutputStream(fout, 16384);

            byte[] buffer = new byte[16384];
            int length = -1;
            while ((length = in.read(buffer)) > 0) {
                fileOut.write(buffer, 0, length);
            }

            fileOut.close();
            in.close();

            long endTime = System.currentTimeMillis();
            long downloadTime = endTime - startTime;
            AppLog.log("Downloadthumbnail", "download ready in" + (downloadTime / 1000) + " sec");
        } catch (IOException e) {
            AppLog.log("Downloadthumbnail", "Error: " + e);
            iRet = 2;
        }
        return iRet;
    }

    private static boolean deleteFile(String fileName) {
        File f = new File(fileName);
        return f.delete();
    }

    /**
     * Reads a .atr file's key lines into a FileAttr. A missing file returns the defaults: type
     * .non, not eco, no play count, and new. For type and play count the last matching line wins;
     * any Eco="true" line sets eco, and any IsNew="false" line clears the new flag.
     */
    private FileAttr readFileAttr(String atrFile) {
        FileAttr catr = new FileAttr();
        catr.fileType = ".non";
        catr.ecoFlag = false;
        catr.playCount = null;
        catr.isNewFlag = true;

        try {
            FileReader fis = new FileReader(atrFile);
            BufferedReader br = new BufferedReader(fis);
            String linel = "start";
            Pattern typem = Pattern.compile(".*File Type=\"(.+?)\"");
            Pattern countm = Pattern.compile("PlayCount=\"(.+?)\"");

            while (linel != null) {
                linel = br.readLine();
                if (linel == null)
                    break;

                Matcher m = typem.matcher(linel);
                if (m.find()) {
                    catr.fileType = m.group(1);
                }
                int p = linel.indexOf("Eco=\"true\"");
                if (p >= 0) {
                    catr.ecoFlag = true;
                }
                m = countm.matcher(linel);
                if (m.find()) {
                    catr.playCount = m.group(1);
                }
                p = linel.indexOf("IsNew=\"false\"");
                if (p >= 0) {
                    catr.isNewFlag = false;
                }
            }
            br.close();
            AppLog.log("checkFileType", "Type: " + catr.fileType);
        } catch (FileNotFoundException e) {
            AppLog.log("checkFileType", "old attr file not found: " + atrFile);
        } catch (IOException e) {
            AppLog.log("checkFileType", "Error: " + e);
        }
        return catr;
    }

    /**
     * Returns true when cpath already holds baseName + suffix, or when FileCopier finds that name
     * in the pickup location and copies it in with result 0. When a lookup callback is given, it
     * is told about the copy first, and a non-zero answer returns false without copying.
     */
    private static boolean findExistingFile(String cpath, MovieInfo mi, StringIntLookup lookup, String suffix) {
        boolean found = false;
        String name = mi.baseName + suffix;
        String filename = cpath + name;

        File f = new File(filename);
        if (f.exists()) {
            found = true;
            AppLog.log("DownMovie", "serchFileAtCurrentAndPickup Find Already download file:" + filename);
        } else {
            File f2 = FileCopier.findInPickup(name);
            if (f2 != null) {
                if(lookup != null) {
                    int ret = lookup.lookup("copy from pickup", 0);
                    if (ret != 0)
                        return false;
                }
                int ret = FileCopier.copyFile(filename, f2, lookup);
                if (ret == 0) {
                    found = true;
                    AppLog.log("DownMovie", "serchFileAtCurrentAndPickup Find Already another dir and copy:" + filename);
                }
            }
        }
        return found;
    }

    /**
     * Downloads one video, with its .atr attributes and thumbnail, into currentPath. It checks the
     * old .atr, fetches and parses the watch page into a new .atr, maps parse results to return
     * codes, and gets the media URL. It then reuses an existing .mp4 when allowed, appends the
     * file attributes, downloads, and finally fetches the thumbnail. Returns 0 on success, 14 when
     * not signed in, 998 for a previously recorded unsupported type, 14 to 21 for page errors, 1
     * or 31 when no URL was obtained, 100 plus the downloadFromUrl code on a failed download, and
     * 98 on an exception.
     */
    public final int downMovie(String currentPath, MovieInfo mi, String[] downFileName, int maxQuality, StringIntLookup lookup, String[] errorMsg) {
        int iRet = 1;
        AppLog.log("DownMovie", "start:" + mi.baseName);
        DebugLogSender.clearDebugLog();

        if (!loggedIn) {
            return 14;
        }

        FileAttr catr;
        try {
            String orgAtr = currentPath + mi.baseName + ".atr";
            catr = readFileAttr(orgAtr);
            boolean found = false;
            // A .atr recording a type other than .mp4 (or no file) stops here with 998, unless an
            // .mp4 already exists or the video is deleted. When the .mp4 exists, the download is
            // skipped later.
            if (!catr.fileType.equals(".mp4") && !catr.fileType.equals(".non")
                    && !mi.isDeleted()) {
                String mp4FileName = currentPath + mi.baseName + ".mp4";
                File f = new File(mp4FileName);
                if (f.exists()) {
                    found = true;
                } else {
                    AppLog.log("DownMovie", "Already check. not support type!" + catr.fileType);
                }

                if (!found) {
                    return 998;
                }
            }
            // A previous eco-only download forces the lowest selection again.
            if(catr.ecoFlag)
                maxQuality = 0;

            // attr
            iRet = 1;
            // The old .atr is removed now that its values are in catr; the page parser writes a
            // new one, and the attribute lines are appended after it.
            deleteFile(orgAtr);
            String urlId = "https://www.nicovideo.jp/watch/"
                    + mi.getDisplayName();
            AppLog.log("DownMovie", "Attr Video URL=" + urlId);
            HttpGet getRequest = new HttpGet(urlId);
            getRequest.addHeader("Accept", "ttext/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
            getRequest.addHeader("Accept-Language", "ja,en-US;q=0.7,en;q=0.3");
            getRequest.addHeader("User-Agent",       "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:105.0) Gecko/20100101 Firefox/105.0");
            getRequest.addHeader("Accept-Encoding", "deflate, br");

            HttpResponse response = httpClient.execute(getRequest);
            // The Content-Encoding check only logs; the body is read as plain text either way.
            Header[] headers = response.getHeaders("Content-Encoding");
            if (headers!=null && headers.length>0 && headers[0].getValue().contains("gzip")) {
                AppLog.log("DownMovie", "return gzip!!!");
            } else{
                AppLog.log("DownMovie", "return text!!!");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));

            AppLog.log("DownMovie", "read attr start");
            VideoAttr rVA = getVideoAttr(orgAtr, reader);
            reader.close();

            // errorMsg is filled only for a non-zero code that came with a message.
            if (rVA.resultCode != 0 && rVA.errorMessage != null) {
                errorMsg[0] = rVA.errorMessage;
                AppLog.log("DownMovie", "return GetVideoAttr ret=" + rVA.resultCode + "mes=" + rVA.errorMessage);
            }
            // Parse codes map to return codes: 1 and 6 give 14, 4 gives 16, 5 gives 15, 7 gives
            // 17, 8 gives 18, 9 gives 19, 10 gives 20 and 11 gives 21. All others, including 2,
            // reach the default, where a null videoNumber gives 15 and any other value continues.
            switch (rVA.resultCode) {
                case 1:
                    iRet = 14;   // can't play from nico server
                    AppLog.log("DownMovie", "can not play from nico server");
                    return iRet;
                case 4:
                    iRet = 16;   // too many access
                    AppLog.log("DownMovie", "return too many acc from nico server");
                    return iRet;
                case 5:
                    iRet = 15;
                    AppLog.log("DownMovie", "alert ???? (it's no sequence by watch_harmful=1 )");
                    return iRet;
                case 6: // viewing period expired
                    iRet = 14;
                    AppLog.log("DownMovie", "alert  (shichou kikan shuuryou )");
                    return iRet;
                case 7: // congestion
                    iRet = 17;
                    AppLog.log("DownMovie", "alert  (konzatsu chuu desu)");
                    return iRet;
                case 8:
                    iRet = 18;
                    AppLog.log("DownMovie", "community movie error");
                    return iRet;
                case 9:
                    iRet = 19;
                    AppLog.log("DownMovie", "encrypt cam't play");
                    return iRet;
                case 10:
                    iRet = 20;
                    AppLog.log("DownMovie", "no play session");
                    return iRet;
                case 11:
                    iRet = 21;
                    AppLog.log("DownMovie", "SD Card error");
                    return iRet;
                default:
                    if (rVA.videoNumber == null) {
                        AppLog.log("DownMovie", "VideoNumber=null iRet=" + rVA.resultCode);
                        iRet = 15;
                        return iRet;
                    } else {
                        AppLog.log("DownMovie", "VideoNumber=" + rVA.videoNumber + " rVA.iRet=" + rVA.resultCode);
                    }
            }

            String supportedFileType = ".mp4";
            // Pages with smileInfo supply the URL directly. Otherwise a session is created through
            // getMovieUrl, and without session data there is nothing to request, so the result is
            // 15.
            String downUrl = rVA.downloadUrl;
            if (downUrl == null || downUrl.equals("")) {
                if(rVA.sessionJson == null) {
                    AppLog.log("DownMovie", "down URL undifined iRet=" + rVA.resultCode);
                    iRet = 15;
                    return iRet;
                } else {
                    downUrl = getMovieUrl(rVA, maxQuality);
                }
            }

            // iRet is still 1 here, so a missing URL returns 1 unless getMovieUrl reported the
            // expired token.
            if (downUrl == null) {
                if (rVA.resultCode == 403)
                    iRet = 31; // token accept time limit
                AppLog.log("DownMovie", "End code:" + iRet);
                return iRet;
            }
            AppLog.log("DownMovie", "orgType=" + supportedFileType
                    + " download url:" + downUrl);

            // With a non-zero quality and a live video, an .mp4 that is already present, or that
            // can be copied from the pickup location, is reused instead of downloading.
            boolean foundSeq = found;
            if (maxQuality != 0 && !mi.isDeleted()) {
                if (findExistingFile(currentPath, mi, lookup,  ".mp4")) {
                    foundSeq = true;
                }
            }

            // Both type fields are .mp4. The eco flag comes from this run's selection, while the
            // play count and new flag are carried over from the old .atr.
            FileAttr attr = new FileAttr(supportedFileType, supportedFileType, rVA.ecoOnly, catr.playCount, catr.isNewFlag);
            AppLog.log("WriteAttrFileType", "start ");
            try {
                // Appended after the parser's output; readFileAttr picks these lines up on the
                // next call.
                FileWriter out = new FileWriter(new File(orgAtr), true);
                String curl = "\nFile Type=\"" + attr.fileType + "\"\n";
                out.write(curl);
                curl = "Org Type=\"" + attr.originalType + "\"\n";
                out.write(curl);
                if(attr.ecoFlag) {
                    out.write("Eco=\"true\"\n");
                } else{
                    out.write("Eco=\"false\"\n");
                }
                if (attr.playCount != null) {
                    out.write("PlayCount=\"" + attr.playCount + "\"\n");
                }
                if(attr.isNewFlag) {
                    out.write("IsNew=\"true\"\n");
                } else{
                    out.write("IsNew=\"false\"\n");
                }
                out.close();
            } catch (IOException e) {
                AppLog.log("WriteAttrFileType", "Error: " + e);
            }

            // downFileName[0] gives the caller the saved name even when the download is skipped.
            downFileName[0] = mi.baseName + supportedFileType;
            String saveFileName = currentPath + downFileName[0];

            // An existing file with the final name is removed before downloading.
            if (!foundSeq) {
                deleteFile(saveFileName);
                iRet = downloadFromUrl(downUrl, saveFileName, lookup, mi.baseName, rVA);
                AppLog.log("DownMovie", "End of DownFromUrl=" + iRet);
            } else {
                iRet = 0;
            }
            // A failed download returns 100 plus its code, so a stall gives 107, and the new .atr
            // is removed; a kept .tmp still allows a resume.
            if (iRet != 0) {
                iRet = 100 + iRet;
                deleteFile(orgAtr);
            } else {
                if (rVA.thumbnailUrl != null) {
                    String thumName = currentPath + mi.baseName
                            + ".jpeg";
                    // Makes up to three thumbnail attempts, then copies an existing .jpeg for a
                    // live video. The result is reset to 0 afterwards, so a thumbnail failure
                    // never fails the call.
                    for (int i = 0; i < 3; i++) {
                        iRet = downloadThumbnail(rVA.thumbnailUrl, thumName);
                        AppLog.log("DownMovie", "End of DownloadThumbnail=" + iRet);
                        if (iRet == 0)
                            break;
                    }
                    if (iRet != 0) {
                        if (!mi.isDeleted()) {
                            findExistingFile(currentPath, mi, lookup,  ".jpeg");
                        }
                    }
                }
                iRet = 0;
            }
        } catch (Exception e) {
            // An unexpected exception gives 98 and fills errorMsg only when no message was set
            // earlier.
            iRet = 98;
            AppLog.log("DownMovie", "Error: " + e);
            if(errorMsg[0] == null || errorMsg[0].equals("")) {
                errorMsg[0] = "DownMovie Exception:" + e;
            }
        }
        AppLog.log("DownMovie", "End code:" + iRet);
        return iRet;
    }

    /**
     * Checks that a watch id still leads to the same video. The page is fetched with the
     * watch_harmful=1 query and parsed into the scratch file zzwork.atr, which is then deleted.
     * Returns true only when parsing gave 0 and the parsed title equals mi.title exactly; a failed
     * request leaves rVA null and returns false.
     */
    public final boolean checkWatchId(MovieInfo mi) {
        AppLog.log("checkWatchID", "start:" + mi.getDisplayName());
        String urlId = "http://www.nicovideo.jp/watch/"
                + mi.getDisplayName() + "?watch_harmful=1";
        AppLog.log("checkWatchID", "Attr Video URL=" + urlId);
        HttpGet getRequest = new HttpGet(urlId);
        String attrFile = StorageHelper.getHomeDirSlash() + "zzwork.atr";
        VideoAttr rVA = null;
        try {
            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            rVA = getVideoAttr(attrFile, reader);
            reader.close();
            File af = new File(attrFile);
            af.delete();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (rVA == null)
            return false;
        if (rVA.resultCode == 0) {
            AppLog.log("checkWatchID", "ret title=" + rVA.title);
            if(mi.title.equals(rVA.title)) {
                AppLog.log("checkWatchID", "find!!");
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the watch page and returns the numeric id that getVideoAttr21 takes from the first
     * comment thread. It returns an empty string when the request fails, when parsing gives a
     * non-zero code, or when the page used another layout. It shares the zzwork.atr scratch file
     * with checkWatchId.
     */
    private String getMovieId(String watchId) {
        AppLog.log("GetMovieID", "start:" + watchId);
        String urlId = "http://www.nicovideo.jp/watch/"
                + watchId;
        AppLog.log("GetMovieID", "Attr Video URL=" + urlId);
        HttpGet getRequest = new HttpGet(urlId);
        String attrFile = StorageHelper.getHomeDirSlash() + "zzwork.atr";
        VideoAttr rVA = null;
        try {
            HttpResponse response = httpClient.execute(getRequest);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            rVA = getVideoAttr(attrFile, reader);
            reader.close();
            File af = new File(attrFile);
            af.delete();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (rVA == null)
            return "";
        if (rVA.resultCode == 0) {
            AppLog.log("GetMovieID", "ret title=" + rVA.numericId);
            return rVA.numericId != null ? rVA.numericId : "";
        }
        return "";
    }

    /**
     * Adds a video to a mylist, or to watch later for the TTTTTTTT id. A mylist add puts the
     * numeric id from getMovieId in the query, while watch later posts a form with the watch id.
     * Returns 0 for status 201; status 200 or 409 sets the already-registered message and gives 4
     * once the body ends; any other status sets undefined and gives 4. An empty body gives 99, not
     * being signed in or downloading gives 1, and an exception gives 3.
     */
    public final int addToMylist(String listID, String watchID, String[] message) {
        AppLog.log("AddMylist2021Dec", "start mylist=" + listID + " movie=" + watchID);
        int iRet = 4;
        try {
            if (!loggedIn && !isDownProcessing) {
                return 1;
            }
            // During a download, an instance that never logged in borrows the static cookies from
            // the last login.
            if(!loggedIn && isDownProcessing) {
                httpClient.setCookieStore(loginCookieStore);
            }

            String movieID = getMovieId(watchID);
            AppLog.log("AddMylist2021Dec", "MovideID:" + movieID);

            String urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/mylists/"
                    + listID + "/items?itemId=" + movieID + "&description=";
            HttpPost postRequest = new HttpPost();
            // Watch later uses its own endpoint, without the item query.
            if(listID.equals("TTTTTTTT")) {
                urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/watch-later";
            }
            AppLog.log("AddMylist2021Dec", "Url=" + urlAddress);

            postRequest.setURI(new URI(urlAddress.toString()));
            postRequest.setHeader("Accept", "*/*");
            postRequest.setHeader("Accept-Encoding", "deflate, br");
            postRequest.setHeader("Accept-Language",  "ja,en-US;q=0.7,en;q=0.3");
            postRequest.setHeader("Connection", "keep-alive");
            postRequest.setHeader("Host", "nvapi.nicovideo.jp");
            postRequest.setHeader("origin", "https://www.nicovideo.jp");
            postRequest.setHeader("Referer", "https://www.nicovideo.jp/watch/" + watchID);
            postRequest.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            postRequest.setHeader("x-frontend-id", "6");
            postRequest.setHeader("x-frontend-version", "0");
            postRequest.setHeader("x-request-with", "https://www.nicovideo.jp");

            // Only the watch-later add sends a body, a form with an empty memo and the watch id;
            // mylist adds carry the id in the query.
            if(listID.equals("TTTTTTTT")) {
                List<NameValuePair> nvpList = new ArrayList<NameValuePair>(1);
                nvpList.add(new BasicNameValuePair("memo", ""));
                nvpList.add(new BasicNameValuePair("watchId", watchID));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvpList);
                postRequest.setEntity(entity);
            }

            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            AppLog.log("AddMylist2021Dec", "fistline:" + line);

            // result when the response ends without a 201 status
            int endRet = 99;
            while (true) {
                if (line == null) {
                    iRet = endRet;
                    break;
                }
                JSONObject json = new JSONObject(line);
                dumpJson("GetMListList2021Dec ans ", json, true);

                int status = json.getJSONObject("meta").getInt("status");
                AppLog.log("GetMListList2021Dec", "status:" + status);
                if (status == 201) {
                    iRet = 0;
                    break;
                } else if(status == 200 || status == 409) {
                    // This status does not end the loop: the next line decides, and the end of the
                    // body gives 4.
                    message[0] = "既に登録されています";
                } else {
                    AppLog.log("AddMylist2021Dec", "error:");
                    message[0] = "undefined";
                    break;
                }
                line = reader.readLine();
                endRet = 4;
            }
        } catch (Exception e) {
            iRet = 3;
            AppLog.log("AddMylist2021Dec", "exception:" + e);
        }
        AppLog.log("AddMylist2021Dec", "ret:" + iRet);
        return iRet;
    }

    /**
     * Removes a video from a mylist, or from watch later for the TTTTTTTT id, passing the numeric
     * id from getMovieId as itemIds. Returns 0 for status 200, and 4 for any other status, with
     * message[0] set to the server's errorCode on 404 and to undefined otherwise. An empty body
     * gives 2, not being signed in or downloading gives 1, and an exception gives 3.
     */
    public final int deleteFromMylist(String listID, String watchID, String[] message) {
        AppLog.log("DelMylist2021Dec", "start mylist=" + listID + " movie=" + watchID);
        int iRet = 0;
        try {
            if (!loggedIn && !isDownProcessing) {
                return 1;
            }
            if(!loggedIn && isDownProcessing) {
                httpClient.setCookieStore(loginCookieStore);
            }

            String movieID = getMovieId(watchID);
            AppLog.log("DelMylist2021Dec", "MovideID:" + movieID);

            HttpDelete deleteRequest = new HttpDelete();
            String urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/mylists/"
                    + listID + "/items?itemIds=" + movieID + "&description=";
            if(listID.equals("TTTTTTTT")) {
                urlAddress = "https://nvapi.nicovideo.jp/v1/users/me/watch-later?itemIds="
                        + movieID;
            }
            AppLog.log("DelMylist2021Dec", "Url=" + urlAddress);

            deleteRequest.setURI(new URI(urlAddress.toString()));
            deleteRequest.setHeader("Accept", "*/*");
            deleteRequest.setHeader("Accept-Encoding", "deflate, br");
            deleteRequest.setHeader("Accept-Language",  "ja,en-US;q=0.7,en;q=0.3");
            deleteRequest.setHeader("Connection", "keep-alive");
            deleteRequest.setHeader("Host", "nvapi.nicovideo.jp");
            deleteRequest.setHeader("origin", "https://www.nicovideo.jp");
            deleteRequest.setHeader("Referer", "https://www.nicovideo.jp/watch/" + watchID);
            deleteRequest.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64…) Gecko/20100101 Firefox/60.0");
            deleteRequest.setHeader("x-frontend-id", "6");
            deleteRequest.setHeader("x-frontend-version", "0");
            deleteRequest.setHeader("x-request-with", "https://www.nicovideo.jp");

            HttpResponse response = httpClient.execute(deleteRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = reader.readLine();
            // An empty body counts as 2 here, not 99 as in the other list calls.
            if(line == null) {
                AppLog.log("DelMylist2021Dec", "no rep" );
                iRet = 2;
            } else {
                AppLog.log("DelMylist2021Dec", "fistline:" + line);

                JSONObject json = new JSONObject(line);
                dumpJson("DelMListList2021Dec ans ", json, true);

                int status = json.getJSONObject("meta").getInt("status");
                AppLog.log("DelMListList2021Dec", "status:" + status);
                if (status == 200) {
                    iRet = 0;
                } else {
                    AppLog.log("DelMylist2021Dec", "error:" + status);
                    iRet = 4;
                    if (status == 404) {
                        message[0] = json.getJSONObject("meta").getString("errorCode");
                    } else{
                        message[0] = "undefined";
                    }
                }
            }
        } catch (Exception e) {
            iRet = 3;
            AppLog.log("DelMylist2021Dec", "exception:" + e);
        }
        AppLog.log("DelMylist2021Dec", "ret:" + iRet);
        return iRet;
    }

    /**
     * The flag is static, so clearing it affects the mylist calls of every instance.
     */
    public static void resetDownProcessing() {
        isDownProcessing = false;
    }

    /**
     * Static, so the flag changes how the mylist calls of every instance handle a missing login.
     */
    public static void setDownProcessing(boolean flag) {
        AppLog.log("setIsDownProcessing", "set:" + flag);
        isDownProcessing = flag;
    }

    /**
     * Reports false whenever no first login step has stored cookies, whatever the flag holds.
     */
    public static boolean isDownProcessingFlag() {
        AppLog.log("setIsDownProcessing", "set:" + isDownProcessing);
        if (loginCookieStore == null)
            return false; // no Login now
        return isDownProcessing;
    }
}
