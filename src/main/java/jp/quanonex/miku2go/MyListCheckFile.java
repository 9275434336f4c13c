/*
 * Saves and restores which list items are checked, using the file mylcheck.lst in the app home
 * directory. saveCheckList writes a version header, then one quoted name per checked item.
 * loadCheckList skips that header, clears every flag, and sets checked on items whose name matches
 * a quoted line. Both return 0 on success and 1 on an exception; loadCheckList returns 2 when the
 * file has no header line.
 */
package jp.quanonex.miku2go;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MyListCheckFile {

    static int saveCheckList(List<MyListItem> buffer){
        int result = 0;
        AppLog.log("MyListCheckSave","write");
        FileWriter fw = null;
        try {
            String file = StorageHelper.getHomeDirSlash()+"mylcheck.lst";
            fw = new FileWriter(file);
            fw.write("miku2go Ver"+StorageHelper.getAppVersion()+"\n");
            // Only checked items are written, so an unchecked item is recorded by its absence from
            // the file.
            for(int i=0;i<buffer.size();i++) if(buffer.get(i).checked==true)fw.write("\""+buffer.get(i).name+"\"\n");
            fw.close();
        } catch (Exception e) {
            // Any exception, such as a home directory that does not exist, closes the writer
            // quietly and yields result 1.
            StorageHelper.closeQuietly(fw);
            result = 1;
        }
        return result;
    }
    static int loadCheckList(List<MyListItem> buffer){

        int result = 0;
        AppLog.log("MyListCheckSave","write");
        String file;
        String line;
        FileReader in = null;
        try {
            file = StorageHelper.getHomeDirSlash()+"mylcheck.lst";
            in = new FileReader(file);
            BufferedReader br = new BufferedReader(in);

            // Header line.
            line = br.readLine();
            if (line != null) {
                AppLog.log("MyListCheckSave", ":" + line);
                // Flags are cleared only after a header is read, so an empty or missing file
                // leaves the current checks untouched.
                for(int i=0;i<buffer.size();i++) {
                    buffer.get(i).checked=false;
                }
                // Parse the list name lines.
                Pattern p = Pattern.compile("\"(.+)\"");
                while(true){
                    line = br.readLine();
                    if(line == null) break;
                    if(line.length()>2) {
                        Matcher me = p.matcher(line);
                        if(me.find() && me.groupCount()==1) {
                            String mnametofind = me.group(1);
                            for(int i=0;i<buffer.size();i++) {
                                // Items with color 103 or 101 are never marked checked, even when
                                // their name is listed.
                                if(buffer.get(i).name.equals(mnametofind) && buffer.get(i).color !=103 &&buffer.get(i).color !=101){
                                    buffer.get(i).checked=true;
                                }
                            }
                        }
                    }
                }
                br.close();
            } else {
                br.close();
                result = 2;
            }
        } catch (Exception e) {
            StorageHelper.closeQuietly(in);
            result = 1;
        }
        return result;
    }

}
