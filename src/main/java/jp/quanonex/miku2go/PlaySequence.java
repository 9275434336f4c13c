/*
 * Keeps one song folder's playback settings as key="value" lines in play.atr and builds the
 * folder's play order from them. The order goes into the static shuffleOrder, which every instance
 * shares: shuffle() gives a plain random permutation of 0..songCount-1, while makeBiasShuffle
 * ranks songs by a noisy weight built from play counts and list position. songCount must be set
 * first, and songList must hold at least songCount items.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaySequence {
    static int songCount = 0;
    static List<Integer> shuffleOrder = new ArrayList<Integer>();
    boolean loaded = false;

    private String songDir = "";
    int sequence = 0;
    /**
     * getSequence re-reads the file and so refreshes all four settings, which means the second
     * test sees the fresh value; the result is true only for modes 5 and 7.
     */
    public final boolean isSpecialSequence() {
        if (getSequence() == 5 || sequence == 7) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Both biases run 0..100, with 50 meaning no effect; above 50 favours more-played or earlier
     * songs, and below 50 does the reverse. An out-of-range value in the file becomes 50, not
     * these starting values.
     */
    int biasPlayCount = 75;
    int biasListOrder = 50;
    int biasBase = 0;

    static int listPosition = 0;
    static int startPosition = 0;
    static int shufflePosition = 0;
    static int playingPosition = 0;

    PlaySequence(String dir) {
        songDir = dir;
        sequence = 0;
        loaded = false;
    }

    private String playFilePath() { return StorageHelper.getHomeDirSlash() + songDir + "/play.atr"; }

    private static final Pattern sequencePattern = Pattern.compile("Sequence=\"(.+?)\"");
    private static final Pattern playCountPattern = Pattern.compile("BiasPlayCount=\"(.+?)\"");
    private static final Pattern listOrderPattern = Pattern.compile("BiasListOrder=\"(.+?)\"");
    private static final Pattern biasBasePattern = Pattern.compile("BiasBase=\"(.+?)\"");

    /**
     * Returns 0 on success and 1 on any exception. Patterns are tried in order, so a line with
     * several keys sets only the first match. A non-numeric value makes parseInt throw: loaded
     * then stays false, and values from earlier lines stay applied.
     */
    final int readPlayFile() {
        FileReader fileReader = null;
        try{
            String filePath = playFilePath();
            File sequenceFile = new File(filePath);
            if (sequenceFile.exists()) {
                fileReader = new FileReader(filePath);
                BufferedReader br = new BufferedReader(fileReader);
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher m = sequencePattern.matcher(line);
                    if (m.find()) {
                        sequence = Integer.parseInt(m.group(1));
                        // Out-of-range values are replaced, not rejected: Sequence="9" becomes 0
                        // and BiasPlayCount="120" becomes 50.
                        if (sequence < 0 || sequence > 7) sequence = 0;
                    } else if ((m = playCountPattern.matcher(line)).find()) {
                        biasPlayCount = Integer.parseInt(m.group(1));
                        if (biasPlayCount < 0 || biasPlayCount > 100) biasPlayCount = 50;
                    } else if ((m = listOrderPattern.matcher(line)).find()) {
                        biasListOrder = Integer.parseInt(m.group(1));
                        if (biasListOrder < 0 || biasListOrder > 100) biasListOrder = 50;
                    } else if ((m = biasBasePattern.matcher(line)).find()) {
                        biasBase = Integer.parseInt(m.group(1));
                        if (biasBase < 0 || biasBase > 1) {
                            biasBase = 0;
                        }
                    }
                }
                fileReader.close();
                AppLog.log("SongSequece", "read mSequence=" + sequence + " mBiasPlayCount=" + biasPlayCount + " mBiasListOrder=" + biasListOrder + " biasbase=" + biasBase + " ");
            } else {
                // With no file only the mode is set: 0 for folders whose name contains "_p", 2
                // otherwise. The biases keep their values and nothing is written.
                if (songDir.contains("_p")) {
                    sequence = 0;
                } else {
                    sequence = 2;
                }
            }
            loaded = true;
        } catch (Exception e) {
            StorageHelper.closeQuietly(fileReader);
            return 1;
        }
        return 0;
    }

    final int writePlayFile() {
        try {
            String filePath = playFilePath();
            File sequenceFile = new File(filePath);
            if (!sequenceFile.exists()) {
                sequenceFile.delete();
            }
            AppLog.log("SongSequece", "writeb biasbase=" + biasBase);
            FileWriter fileWriter = new FileWriter(filePath);
            fileWriter.write("Sequence=\"" + Integer.toString(sequence) + "\"\n");
            fileWriter.write("BiasPlayCount=\"" + Integer.toString(biasPlayCount) + "\"\n");
            fileWriter.write("BiasListOrder=\"" + Integer.toString(biasListOrder) + "\"\n");
            fileWriter.write("BiasBase=\"" + Integer.toString(biasBase) + "\"\n");
            fileWriter.close();
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    static void shuffle() {
        shuffleOrder.clear();
        for(int i = 0; i < songCount; i++) { shuffleOrder.add(i); }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Each count comes from MovieAttr for that song. If songList or library is null all counts are
     * 0, so the returned maximum is 0 and makeBiasShuffle drops the play-count bias.
     */
    private int fillPlayCounts(List<MovieInfo> songList, MovieList library, List<Integer> playCounts) {
        int maxPlayCount = 0;
        int playCount;
        MovieAttr f;
        playCounts.clear();
        for(int i = 0; i < songCount; i++) {
            playCount = 0;
            if (library != null && songList != null) {
                MovieInfo songItem = songList.get(i);
                {
                    f = new MovieAttr(songDir, songItem);
                    playCount = f.getTableCount();
                }
            } else {
                AppLog.log("SongSequece", "setPlayCount null parameter" + songList + " " + library);
            }
            playCounts.add(playCount);
            if (playCount > maxPlayCount) maxPlayCount = playCount;
        }
        return maxPlayCount;
    }

    final void makeBiasShuffle(List<MovieInfo> songList, MovieList library) {
        double multiPlayCount = 0;
        double multiListOrder = 0;
        List<Integer> playCounts = new ArrayList<Integer>();

        // At exactly 50 playCounts stays empty, and ShuffleKey never reads it because
        // multiPlayCount stays 0.
        if (biasPlayCount != 50) {
            int maxCount = fillPlayCounts(songList, library, playCounts);
            AppLog.log("SongSequece", "makeBiasShuffle mPlayCount MaxCount=" + String.valueOf(maxCount));
            if (maxCount == 0) { multiPlayCount = 0; }
            else {
                // Maps 0..100 to -1..1 and cubes it, so values near 50 barely matter: 75 gives
                // 0.5, which cubes to 0.125. Past a top count of 8 the factor is scaled by
                // 8/maxCount, capping the top song's bonus at the cube times 8: 0.125 with
                // maxCount 16 becomes 0.0625, a bonus of 1.0.
                multiPlayCount = (double) (biasPlayCount - 50) / 50;
                multiPlayCount = multiPlayCount * multiPlayCount * multiPlayCount;
                if (maxCount > 8) {
                    multiPlayCount = multiPlayCount / (double) (maxCount) * 8.0;
                }
                AppLog.log("SongSequece", "makeBiasShuffle mPlayCount MaxCount=" + String.valueOf(maxCount) + " Multi=" + String.valueOf(multiPlayCount));
            }
        }

        if (biasListOrder != 50) {
            multiListOrder = (double) (biasListOrder - 50) / 50;
            multiListOrder = multiListOrder * multiListOrder * multiListOrder;
            // biasBase 0 halves the cube, so the bonus grows with list length: at 100 the first of
            // 40 songs gets 0.5 * 40 = 20. biasBase 1 scales by 16/songCount, giving the first
            // song 16 and the last 16/songCount at any length.
            if (biasBase == 0) {
                multiListOrder /= 2.0;
            } else {
                multiListOrder = multiListOrder / (double) songCount * 16;
            }
        }

        List<ShuffleKey> weightOrderList = new ArrayList<ShuffleKey>();
        weightOrderList.clear();
        long now = System.currentTimeMillis();
        Random random = new Random(now);

        for(int i=0; i < songCount; i++) {
            weightOrderList.add(new ShuffleKey(i, multiPlayCount, multiListOrder, playCounts, random));
        }

        Collections.sort(weightOrderList, new ShuffleComparator());

        shuffleOrder.clear();
        for(int i=0; i < songCount; i++) {
            shuffleOrder.add(weightOrderList.get(i).index);
        }
    }

    /**
     * Weight is the play-count bonus plus the list-position bonus plus standard normal noise, so
     * with both factors 0 the order is an unbiased shuffle. songCount - i gives the first song
     * songCount and the last 1, so a negative list factor favours late entries.
     */
    final class ShuffleKey {
        int index = 0;
        double weight = 0.5;
        ShuffleKey(int i, double multiPlay, double multiList, List<Integer> playCounts, Random random) {
            double plbias = 0;
            double lobias = 0;

            index = i;
            if (multiPlay == 0) { plbias = 0; }
            else {
                int count = playCounts.get(i);
                plbias = multiPlay * count;
            }

            if (multiList == 0) { lobias = 0; }
            else {
                lobias = multiList * (songCount - i);
            }

            weight = plbias + lobias + random.nextGaussian();
        }
    }

    /**
     * Sorts by descending weight, so the heaviest key plays first; equal weights give 0.
     */
    final class ShuffleComparator implements Comparator {
        public final int compare (Object o1, Object o2) {
            ShuffleKey k1 = (ShuffleKey) o1;
            ShuffleKey k2 = (ShuffleKey) o2;
            if (k1.weight < k2.weight) { return 1; }
            else if (k1.weight > k2.weight) { return -1; }
            else { return 0; }
        }
    }

    private int getSequence() {
        readPlayFile();
        return sequence;
    }
}
