/*
 * Formats each message with a millisecond timestamp, writes it to the writer field, then copies
 * the same line to DebugLogSender and AppLog.
 */
package jp.quanonex.miku2go;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DownLogWriter {

    FileWriter writer;

    static String getLogPath() {
        return StorageHelper.getHomeDirSlash() + "DownLog.txt";
    }

    public final void log(String m) {
        try {
            // /現在時刻の 構築

            long transMillis = System.currentTimeMillis();
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String lineString = DATE_FORMAT.format(new Date(transMillis)) + " " + m + "\n";
            // If this write throws, for example when writer is null, the two copies below are
            // skipped and the error is swallowed.
            writer.write(lineString);
            DebugLogSender.appendExtraLog(lineString);

            AppLog.log("WriteLog", lineString);
        } catch (Exception ignored) {
        }
    }
}
