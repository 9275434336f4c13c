/*
 * Keeps per-key play counts in memory and in playcount.txt under the home directory, each record
 * carrying a checksum. readWithRetry loads the file into the static map and recomputes totalCount.
 * Updates and resets change the map and append one line per change, so the file gathers several
 * lines per key. The next read keeps the last valid line for each key and, on finding duplicates,
 * rewrites the file compacted through a temporary file. All state is static, so every instance
 * shares one map and total.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayCountStore {
   /**
    * Record layout is key,count,max,flag,checksum, such as m1,5,7,0,1a2b3c4d; with no end anchor,
    * anything after the checksum is ignored.
    */
   private static final Pattern linePattern = Pattern.compile("^([a-zA-Z0-9]+),([0-9]+),([0-9]+),([0-9]+),([a-fA-F0-9]+)");
   static HashMap<String, PlayCountEntry> playCounts = new HashMap<String, PlayCountEntry>();
   /**
    * Sum of the counts of all entries in playCounts.
    */
   static int totalCount = 0;
   static int loadedCount = 0;

   /**
    * Tries up to three reads and stops at the first result of 0. readFile returns -1 only for a
    * missing file, so a missing file costs three attempts and three 100 ms sleeps, about 300 ms.
    */
   public final void readWithRetry() {
      int attempt = 0;

      while(true) {
         if (attempt >= 3) {
            return;
         }

         if (this.readFile() == 0) {
            break;
         }

         AppLog.log("PlayCount", "error retry count:" + String.valueOf(attempt));

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         ++attempt;
      }

   }

   private int readFile() {
      String path = StorageHelper.getHomeDirSlash() + "playcount.txt";
      int result = 0;
      boolean hasDuplicate = false;
      FileReader fileReader = null;

      try {
         AppLog.log("PlayCount", "read start path:" + path);
         fileReader = new FileReader(path);
         BufferedReader reader = new BufferedReader(fileReader);
         // The header line is consumed and only logged; the total is rebuilt from the records
         // rather than taken from it.
         AppLog.log("PlayCount", "read first line:" + reader.readLine() + "  path:" + path);
         // Cleared only after the file opens, so a missing file leaves the previous in-memory data
         // intact.
         totalCount = 0;
         playCounts.clear();
         hasDuplicate = false;

         while(true) {
            String line = reader.readLine();
            if (line == null) {
               break;
            }

            Matcher matcher = linePattern.matcher(line);
            if (matcher.find()) {
               String key = matcher.group(1);
               // The map is cleared above, so a key already in it came earlier in this file.
               if (playCounts.containsKey(key)) {
                  hasDuplicate = true;
               }

               int count = Integer.valueOf(matcher.group(2));
               int max = Integer.valueOf(matcher.group(3));
               int flag = Integer.valueOf(matcher.group(4));
               String hash = matcher.group(5);
               PlayCountEntry entry = new PlayCountEntry(count, max);
               entry.flag = flag == 1;
               // A line whose checksum does not match is skipped, so an earlier valid line for
               // that key keeps its value.
               if (entry.computeHash(key).equals(hash)) {
                  PlayCountEntry replaced = playCounts.put(key, entry);
                  // The replaced record's count leaves the total along with the record.
                  totalCount += replaced == null ? count : count - replaced.count;
                  // loadedCount is never reset, so it grows on every read, and duplicate lines are
                  // counted again in it.
                  ++loadedCount;
               } else {
                  AppLog.log("PlayCount", "read hash error:" + line);
               }
            } else {
               AppLog.log("PlayCount", "read systax error:" + line);
            }
         }

         reader.close();
      } catch (Exception e) {
         String message = e.getMessage();
         AppLog.log("PlayCount", "read exception e:" + message);
         // A read that stopped part way must not compact the file from the records read so far.
         hasDuplicate = false;
         // Only this message text yields -1; any other exception still returns 0, and
         // readWithRetry does not retry.
         if (message.contains("No such file or directory")) {
            result = -1;
         }
      } finally {
         StorageHelper.closeQuietly(fileReader);
      }

      // Duplicate keys mean the file was appended to; rewrite it compacted.
      if (hasDuplicate) {
         writeFile();
      }

      return result;
   }

   /**
    * Writes a header and one line per entry to the .tmp file, then replaces the real file by
    * deleting it and renaming the temporary one. Lines come in HashMap iteration order, and
    * exceptions are only logged.
    */
   private static void writeFile() {
      String path = StorageHelper.getHomeDirSlash() + "playcount.txt";
      String tempPath = StorageHelper.getHomeDirSlash() + "playcount.txt.tmp";
      AppLog.log("PlayCount", "write path:" + path);
      FileWriter writer = null;

      try {
         File tempFile = new File(tempPath);
         if (tempFile.exists()) {
            tempFile.delete();
         }

         writer = new FileWriter(tempPath);
         writer.write("Ver=1.00  Total=" + totalCount + "\r\n");

         for (String key : playCounts.keySet()) {
            PlayCountEntry entry = playCounts.get(key);
            writer.write(key + "," + entry.toRecordString() + "," + entry.computeHash(key) + "\r\n");
         }

         writer.close();
         File file = new File(path);
         file.delete();
         new File(tempPath).renameTo(file);
      } catch (Exception e) {
         AppLog.log("PlayCount", "write exception e:" + e.getMessage());
      } finally {
         StorageHelper.closeQuietly(writer);
      }

   }

   /**
    * If the file is missing, the whole map is written instead of one line. Every caller puts the
    * entry into the map first, so that full write already includes it.
    */
   static void appendEntry(String key, PlayCountEntry entry) {
      boolean rewritten = false;
      String path = StorageHelper.getHomeDirSlash() + "playcount.txt";
      File file = new File(path);
      if (!file.exists()) {
         writeFile();
         rewritten = true;
      }

      if (rewritten) {
         return;
      }

      FileWriter writer = null;

      try {
         path = StorageHelper.getHomeDirSlash() + "playcount.txt";
         writer = new FileWriter(path, true);
         writer.write(key + "," + entry.toRecordString() + "," + entry.computeHash(key) + "\r\n");
         writer.close();
      } catch (Exception e) {
         AppLog.log("PlayCount", "read exception e:" + e.getMessage());
      } finally {
         StorageHelper.closeQuietly(writer);
      }

   }

   /**
    * For example, a stored count of 4 with value 2 gives 4; an unknown key gives value unchanged.
    */
   public static int maxCount(String key, int value) {
      int result = value;
      if (playCounts.containsKey(key)) {
         int stored = playCounts.get(key).count;
         result = Math.max(result, stored);
      }

      return result;
   }

   public static int getCount(String key) {
      int count;
      if (playCounts.containsKey(key)) {
         count = playCounts.get(key).count;
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * Zeroes the count but keeps max; the total cannot drop below 0, so a total of 10 with a count
    * of 4 becomes 6. Unknown keys are ignored.
    */
   public static void resetCount(String key) {
      if (playCounts.containsKey(key)) {
         PlayCountEntry entry = playCounts.get(key);
         totalCount = Math.max(0, totalCount - entry.count);
         entry.count = 0;
         playCounts.put(key, entry);
         appendEntry(key, entry);
      }

   }

   /**
    * Counts never go down. For an entry at 5, a call with 3 keeps 5 and max, clears flag, still
    * appends a line and adds 0 to the total. A new key needs a count above 0, and a count of 1 to
    * 3 sets flag.
    */
   public final void updateCount(String key, int count) {
      if (playCounts.containsKey(key)) {
         PlayCountEntry entry = playCounts.get(key);
         if (entry.count == count) {
            return;
         }

         int previous = entry.count;
         entry.count = Math.max(entry.count, count);
         entry.max = Math.max(entry.max, entry.count);
         entry.flag = false;
         playCounts.put(key, entry);
         appendEntry(key, entry);
         totalCount += entry.count - previous;
      } else {
         if (count <= 0) {
            return;
         }

         PlayCountEntry entry = new PlayCountEntry(count, count);
         entry.flag = false;
         if (count <= 3) {
            entry.flag = true;
         }

         playCounts.put(key, entry);
         appendEntry(key, entry);
         totalCount += count;
      }

   }

   public static int getTotal() {
      return totalCount;
   }

   public static int getLoaded() {
      return loadedCount;
   }

   /**
    * The constructor sets flag only for count 1 with max 1; readFile and updateCount then
    * overwrite it.
    */
   final class PlayCountEntry {
      int count;
      int max;
      boolean flag;

      public PlayCountEntry(int count, int max) {
         this.count = count;
         this.max = max;
         if (count == 1 && max == 1) {
            this.flag = true;
         } else {
            this.flag = false;
         }

      }

      /**
       * For example, count 5, max 7 and flag false give "5,7,0".
       */
      public final String toRecordString() {
         String flagText;
         if (this.flag) {
            flagText = "1";
         } else {
            flagText = "0";
         }

         return String.valueOf(this.count) + "," + String.valueOf(this.max) + "," + flagText;
      }

      // Record checksum: first four bytes of an MD5 digest, as hex.
      final String computeHash(String key) {
         // This arithmetic value is returned only if the MD5 digest or the UTF-8 encoding is
         // unavailable.
         String hash = String.valueOf((this.count + this.max + 345) * 3871 % 3219);

         try {
            // The digest input includes the record text and the key, so changing the count, the
            // max, the flag or the key changes the checksum.
            String source = this.toRecordString() + key + "adf" + this.toRecordString() + "313" + String.valueOf((this.count + this.max + 345) * 3873 % 3217) + "132";
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            // Each byte prints as two hex digits, eight characters in all, which the hex group in
            // linePattern accepts.
            hash = String.format("%02x%02x%02x%02x", Byte.valueOf(digest[0]), Byte.valueOf(digest[1]), Byte.valueOf(digest[2]), Byte.valueOf(digest[3]));
         } catch (UnsupportedEncodingException e) {
            AppLog.log("PlayCount", "get Hash exception:" + String.valueOf(e));
         } catch (NoSuchAlgorithmException e) {
            AppLog.log("PlayCount", "get Hash exception:" + String.valueOf(e));
         }

         return hash;
      }
   }
}
