package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one playlist: its number, title and movie entries, kept in mlist.lst inside a folder named
 * by the number.
 */
public final class MovieList {
    /**
     * One permit shared by every MovieList, so list reads and writes across all playlists are
     * serialized.
     */
    static Semaphore writeLock = new Semaphore(1);
    List<MovieInfo> movies; // The movie data list
    String movieNumber; // The list number, also the name of its folder.
    String title; // The playlist title.
    public final String getDirectory() {return StorageHelper.getHomeDirSlash()+movieNumber + "/";}
    MovieList() {}

    // Load movie list from storage.
    public final int loadList(String mvn, String mvt, List<MovieInfo> buffer) {
        // Returns 0 on success and 1 when all four attempts fail.
        int result = 99;
        int i = 0;
        movieNumber = mvn;title = mvt;
        if(this.movies==null)movies=new ArrayList<>();
        // Up to four attempts, 250 ms apart, so about one second of retries before giving up.
        while(i < 4){
            result = 1;
            // After a one second wait the read goes ahead without the lock; gotLock tells whether
            // this read took the permit, and only then is it released.
            boolean gotLock = false;
            try {
                gotLock = writeLock.tryAcquire(1, TimeUnit.SECONDS);
                String file, line;
                if(buffer!=null) {
                    buffer.clear();
                } else {
                    buffer = new ArrayList<>();
                }
                file = StorageHelper.getHomeDirSlash()+movieNumber + "/mlist.lst";
                FileReader in = new FileReader(file);
                BufferedReader br = new BufferedReader(in);

                // Parse the header line, give us the title of the list.
                line = br.readLine();
                if (line != null) {
                    AppLog.log("readmlist", ":" + line + "  file:" + file);
                    // Header form: ... Title="x" ... Number="y" ...; the title is taken only when
                    // none was passed in.
                    Pattern p = Pattern.compile(".*Title=\"(.+?)\".*Number=\"(.+?)\".*");
                    Matcher me = p.matcher(line);
                    if(me.find() && me.groupCount()==2){
                        String number_in = me.group(2);
                        String title_in= me.group(1);
                        if(!number_in.equals(this.movieNumber)) AppLog.log("miku2go", "MovieList ReadMList **Error** Number");
                        if(this.title==null)this.title=title_in;
                    }
                }
                // Parse the list lines.
                Pattern p = Pattern.compile("\"(.+?)\",\"(.+?)\"$");
                while(true){
                    line = br.readLine();
                    if(line == null) break;
                    if(line.length()>2) {
                        Matcher me = p.matcher(line);
                        if(me.find() && me.groupCount()==2) {
                            String file_in = me.group(1), szdow = me.group(2);
                            // Note the argument order: the second field comes first, then the file
                            // field.
                            buffer.add(new MovieInfo(szdow, file_in));
                        }
                    }
                }
                br.close();
                // The caller's buffer becomes the in-memory list, so later changes to it show up
                // here.
                movies = buffer; // Update the in memory list.
                if(this.title==null)this.title="";
                result = 0;
            } catch (Exception e) {
                // A missing or unreadable file leaves the buffer empty; movies keeps its previous
                // contents.
                buffer.clear();
            }
            // We get here when we read the file or an exception occurred.
            if(gotLock) { // I got the lock.
                writeLock.release();
            }
            if(result==0){break;} else {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            } // Not forever
            i++;
        }
        return result;
    }

    // Make a folder on the device
    public static int makeDir(String sub) {
        // Returns 0 on success; folders that already exist are not treated as an error.
        int result = 99;
        AppLog.log("MakeDir", "makedir");
        try {
            File dir = new File(StorageHelper.getHomeDir());dir.mkdir();
            dir = new File(StorageHelper.getHomeDirSlash() + sub);dir.mkdir();
            result = 0;
        } catch (Exception e) {
        }
        return result;
    }

    // Write the file out to the device
    final int saveList() {
        // Returns 1 when there is no list or the write fails, and 99 when the write succeeds.
        if(movies==null)return 1;
        String mnumberlocal = movieNumber;
        int result = 1;
        boolean gotLock = false;

        try {
            gotLock = writeLock.tryAcquire(1, TimeUnit.SECONDS);
            // Makes sure the playlist folder exists before the file is opened for writing.
            makeDir(mnumberlocal);
            AppLog.log("writeMoiveList", "write");
            String file = StorageHelper.getHomeDirSlash()+mnumberlocal + "/mlist.lst";
            FileWriter out = new FileWriter(file);
            String versionName = StorageHelper.getAppVersion();
            // Write the header line.
            out.write("miku2go Ver"+versionName+" Title=\""+title+"\" Number=\""+movieNumber+"\"\n");
            // Write the playlist.
            for (int i=0;i<movies.size();i++) {
                MovieInfo dow = movies.get(i);
                out.write("\""+dow.getFileName()+"\",\""+dow.title+"\"\n");
            }
            out.close();
            result = 99;
        } catch (Exception e) {}
        if(gotLock) { // I got the lock.
            writeLock.release();
        }
        return result;
    }

    // ReRead the list from disc storage.
    public final int reload(List<MovieInfo> buffer){
        // Returns -5 when no list has been loaded yet; otherwise rereads using the current number
        // and title.
        if(movies == null ||movieNumber == null ||title == null) return -5;
        return loadList(movieNumber,title, buffer);
    }

    // Find the requested file position in the in memory movie list.
    final int indexOfNumber(String mvn){
        if(movies==null)return -1;
        for(int i=0;i<movies.size();i++) {if(movies.get(i).baseName.equals(mvn)) return i;  }
        return -1;
    }

    // Add a movie to the list and write the result out to device.
    public final int addMovie(String movieTitle, String fileName) {
        // Rereads first, so an entry written by another writer is not lost when the list is saved.
        reload(new ArrayList<>()); // Get the latest list first.
        MovieInfo newdow = new MovieInfo(movieTitle,fileName);
        List<MovieInfo> updated = new ArrayList<>(), plus = new ArrayList<>();
        plus.add(newdow);
        boolean updateflag=false;
        if (movies != null) {
            for (int i=0;i<movies.size();i++) {
                MovieInfo dw = movies.get(i);
                // An entry with the same base name is replaced in place; otherwise the new entry
                // goes to the top of the list.
                if(dw.baseName.equals(newdow.baseName)){
                    updated.add(newdow); updateflag=true;
                } else {
                    updated.add(dw);
                }
                plus.add(dw);
            }
        }
        if(updateflag) {
            movies = updated;
        } else{
            movies = plus;
        }
        saveList();
        return 0;
    }

    // Sync up the two lists.
    public final List<MovieInfo> updateMovies(List<MovieInfo> buffer, boolean move) {
        // When the option is set, drop movies missing from the given list and delete their files.
        if(MyPref.isSyncDeleteMovie()) {
            List<MovieInfo> updated = new ArrayList<>();
            boolean updateflag = false;
            // Every entry whose base name is not in the buffer is dropped, and its file is deleted
            // from the playlist folder.
            for (int i=0;i<movies.size();i++) {
                String dflistId = movies.get(i).baseName;
                boolean findflag2=false;
                for (int j=0;j<buffer.size();j++) {
                    if(dflistId.equals(buffer.get(j).baseName)) {
                        findflag2=true;
                        break;
                    }
                }
                if(findflag2) {
                    updated.add(movies.get(i));
                } else {
                    String dflistfname = movies.get(i).getFileName();
                    deleteRecursive(new File(StorageHelper.getHomeDirSlash()+movieNumber + "/" + dflistfname));
                    updateflag=true;
                }
            }
            if(updateflag){
                movies = updated;
                saveList();
            }
        }
        // Create a result list from selection condition.
        List<MovieInfo> updated = new ArrayList<>();
        boolean updateflag=false;
        // The buffer is walked from its end, so the result list comes out in reverse buffer order.
        for (int i=buffer.size()-1;i>=0;i--) {
            MovieInfo bdw = buffer.get(i);
            String bdownid = bdw.baseName;
            boolean findflag3=false,difflockhit=false;
            for (int j=0;j<movies.size();j++) {
                MovieInfo dw = movies.get(j);
                if(bdownid.equals(dw.baseName)) {
                    // A matching base name counts as found only when the deleted states agree;
                    // otherwise it is a state mismatch.
                    if(bdw.isDeleted()==dw.isDeleted()) {
                        findflag3=true;
                        String btitle =  bdw.title;
                        // Only titles longer than four characters replace the stored title, so
                        // very short titles are ignored.
                        if(btitle.length()>4 && !btitle.equals(dw.title)){ // Update the movie list title by the new title.
                            movies.get(j).title=btitle;
                            updateflag=true;
                        }
                        break;
                    } else {
                        difflockhit=true;
                        break;
                    }
                }
            }
            // Collect the items of the buffer that satisfy the selection condition.
            if(move) {
                if(difflockhit) updated.add(buffer.get(i));
            } else {
                if(!findflag3) updated.add(buffer.get(i));
            }
        }
        // Write out the new list.
        if(updateflag) {
            saveList();
        }
        return updated;
    }

    // Change position of item in the list by mode.
    public final List<MovieInfo> moveItem(int position, int mode) {
        boolean hardop=false;
        // An out-of-range position, or a move past either end, returns the list unchanged and
        // writes nothing.
        if(position < 0|| position >= movies.size()){
            return movies;
        }

        if(mode==1||mode==0) {if (position==0) {return movies;}}
        if(mode==2||mode==3) {if (position == movies.size()-1){return movies;}}

        // While a download is running, the list is reread and the position looked up again by base
        // name, because entries may have changed.
        if(DownProc.isDownloading()){ // Make sure our movie list is the latest.
            String baseName= movies.get(position).baseName;
            reload(new ArrayList<>());
            position = indexOfNumber(baseName);
            // The entry may be gone or now at an end, where the checks above return too.
            if(position < 0 || (position == 0 && mode <= 1) || (position == movies.size()-1 && (mode == 2 || mode == 3))) return movies;
        }

        List<MovieInfo> buffer = new ArrayList<>();
        switch(mode) {
            case 1: // Move item one position up.
                if (position != 0) {
                    // Example: position 2 of [a,b,c,d] gives [a,c,b,d].
                    for (int i = 0; i < position-1; i++) buffer.add(movies.get(i));
                    buffer.add(movies.get(position));
                    buffer.add(movies.get(position-1));
                    for (int i = position + 1; i < movies.size(); i++) buffer.add(movies.get(i));
                }
                break;
            case 0: // Move item with top position.
                buffer.add(movies.get(position));
                for (int i = 0; i < position; i++) buffer.add(movies.get(i));
                for (int i = position + 1; i < movies.size(); i++) buffer.add(movies.get(i));
                break;
            case 2: // Move item one position down.
                for (int i = 0; i < position; i++) buffer.add(movies.get(i));
                buffer.add(movies.get(position+1));
                buffer.add(movies.get(position));
                for (int i = position + 2; i < movies.size(); i++) buffer.add(movies.get(i));
                break;
            case 3: // Move item with bottom position.
                for (int i = 0; i < position; i++) buffer.add(movies.get(i));
                for (int i = position + 1; i < movies.size(); i++) buffer.add(movies.get(i));
                buffer.add(movies.get(position));
                break;
            // Falls through to case 4 on purpose: the entry is removed and its media deleted, but
            // the .atr file gets Eco="true" added instead of being deleted.
            case 5: // LowRate convert.
                hardop = true;
            case 4: // DELETE MPG HARDOP.
                for (int i = 0; i < position; i++) buffer.add(movies.get(i));
                for (int i = position + 1; i < movies.size(); i++) buffer.add(movies.get(i));
                MovieInfo dow = movies.get(position);
                try {
                    String filename = dow.getFileName();
                    File ef = new File(getDirectory() + filename);
                    deleteRecursive(ef);  // Delete file.

                    String atrname = dow.baseName + ".atr";
                    ef = new File(getDirectory() + atrname);
                    if(hardop){   // LOWRATE CONV
                        // Opened in append mode, so earlier attribute lines are kept.
                        FileWriter wfh = new FileWriter(ef,true);
                        wfh.write("Eco=\"true\"\n");
                        wfh.close();
                    } else { // DELETE
                        deleteRecursive(ef);
                    }
                    String jpgname= dow.baseName + ".jpeg";
                    ef = new File(getDirectory() + jpgname);
                    deleteRecursive(ef);
                } catch (Exception e) {
                }
                break;
        }
        // With any other mode the buffer stays empty, so the saved list would be cleared.
        movies = buffer;
        saveList();
        return movies;
    }

    // Delete a file or folder recursive.
    private static void deleteRecursive(File ef){
        if(!ef.exists())return;
        // Files are deleted directly; folders are emptied first, because a folder can only be
        // deleted once it is empty.
        if (ef.isFile()) ef.delete();
        if (ef.isDirectory()) {
            File files[]  = ef.listFiles();
            for(int i=0;i<files.length;i++){
                deleteRecursive(files[i]);
            }
            ef.delete();
        }
    }

}
