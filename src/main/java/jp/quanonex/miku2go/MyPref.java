/*
 * Shows a settings screen and gives the rest of the app static getters and setters over the
 * default SharedPreferences. MyPref only places SettingsFragment in its content view. The fragment
 * loads the preference XML and writes a summary for each entry. While it is resumed, it re-runs
 * the matching summary helper whenever a key changes. The two share static state: a fallback
 * context, the last accepted external path, and the last storage choices. The fragment's onCreate
 * records those choices as baselines, and later change events compare against them to decide
 * whether to move the home directory. setIsPremium writes through appContext, which only getId
 * assigns, so getId must run first.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.text.MessageFormat;

/**
 * Activity whose content is entirely SettingsFragment; every other member is static and is used
 * without an instance.
 */
public class MyPref extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Stored so static helpers called with a null context, such as defaultMylistSize, still
        // have resources to read.
        context = this.getBaseContext();
        
        // replace swaps out any fragment already in the content view, so a fragment restored by
        // the framework is not left stacked under the new one.
        getFragmentManager().beginTransaction()
        	.replace(android.R.id.content, new SettingsFragment())
        	.commit();
    }
    
    /**
     * Static nested class, so it reaches only the outer class's static fields; that shared state
     * outlives any single fragment instance.
     */
    public final static class SettingsFragment
    	extends PreferenceFragment
    	implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    	@Override
        public final void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Must run before getPreferenceScreen and every findPreference below, which otherwise
            // find no preferences.
            addPreferencesFromResource(R.xml.setpref);
            PreferenceScreen prefScr = getPreferenceScreen();
            
            // Covers the case where the static context was never set, so the StorageHelper calls
            // and size defaults below get a usable context.
            if(context == null)
            	context = MikuApp.getInstance().getApplicationContext();
            
        	// Initialized before the summary helpers below, which call into StorageHelper for
        	// strings and default directory names.
        	StorageHelper.initialize(context);
            
            setIdSummary(prefScr);
            setPassSummary(prefScr);
            
            updateDownResolution(prefScr);
            
            updateFullscreenSummary(prefScr);
            updateHideNavigationSummary(prefScr);
            
            updatePlayDirectionSummary(prefScr);
            updateMylistSizeSummary(prefScr);
            updateMovieListSizeSummary(prefScr);
            
            // Baseline for onSharedPreferenceChanged: the home directory is renamed only when the
            // displayed directory name differs from this value.
            lastSdcardDirectory = updateSdcardSummary(prefScr);
            
            updateExternalSdEnabled(prefScr);
            // Baseline for the external-storage toggle; a change event renames the home directory
            // only if the new flag differs from this.
            lastExternalSd = isSetExternalSd(context);
            
            updateExternalSdPath(prefScr);
            // The field ends up holding the stored path even if updateExternalSdPath rejected it;
            // a later rejected entry resets the text to this value.
            externalSdPath = getExternalSdPath(context);
            
            // The cast requires the XML entry with key pref_version to be a PrevVersion, or a
            // ClassCastException ends onCreate.
            PrevVersion pv = (PrevVersion)prefScr.findPreference("pref_version");
            pv.setTitle("miku2go " + StorageHelper.getAppVersion() + " Copyright (c) Example Developer");
            
            PreferenceScreen debugScr = (PreferenceScreen)prefScr.findPreference("set_debug");
            getActivity();
            pv.preferenceScreen = prefScr;
            PrevVersion.debugScreen = debugScr;
            
            PreferenceCategory exp = (PreferenceCategory)prefScr.findPreference("set_experience");
            exp.setTitle(PrevVersion.getDebugInfo());
            
            updateRemoteTitleSummary(prefScr);
            updateRemoteAlbumSummary(prefScr);
            updateRemoteArtistSummary(prefScr);
            
            // The debug sub-screen is taken out of the hierarchy entirely unless debugging is
            // enabled, so its entries are neither shown nor set up.
            if(! PrevVersion.isDebugEnabled()){
            	PreferenceScreen dps = (PreferenceScreen)prefScr.findPreference("set_debug");
            	prefScr.removePreference(dps);
            }
            else{
            	PrevVersion.setupDebugPreferences();
            }
            
            AppLog.log("MyPref", "test dpi" + getResources().getDisplayMetrics().densityDpi);
            AppLog.log("MyPref", "test xdpi" + getResources().getDisplayMetrics().xdpi);
            AppLog.log("MyPref", "test xdpi" + getResources().getDisplayMetrics().ydpi);
            AppLog.log("MyPref", "density=" + getResources().getDisplayMetrics().density);
            AppLog.log("MyPref", "model=" + android.os.Build.MODEL);
        }
    	
    	/**
    	 * The summary shows the id only when it is non-empty; an empty or unset id keeps whatever
    	 * summary the XML declared.
    	 */
    	private static void setIdSummary(PreferenceScreen prefScr)
        {
            final EditTextPreference pref = (EditTextPreference) prefScr.findPreference("id");
            if(pref != null)
            {
                final String text = pref.getText();
                if (text != null && !text.equals(""))
                {
                    pref.setSummary(String.format("%s", pref.getText()));
                }
            }
        }
    	
    	/**
    	 * A fixed run of asterisks replaces the summary, so it shows neither the password nor its
    	 * length; an empty password keeps the XML summary.
    	 */
    	private static void setPassSummary(PreferenceScreen prefScr)
        {
            final EditTextPreference pref = (EditTextPreference) prefScr.findPreference("pass");
            if (pref != null)
            {
                final String text = pref.getText();
                if (text != null && !text.equals(""))
                {
                	pref.setSummary("****************");
                }
            }
        }
    	
    	/**
    	 * When force-eco is on, the resolution list is pinned to low, disabled, and
    	 * forceEcoApplied is set. When it is off, the list is enabled and the stored value is
    	 * kept. Example: with eco on, the value is low and the flag is true. Unchecking eco fires
    	 * set_force_eco, which takes the else branch with the flag true, so the value becomes 720p
    	 * and the flag clears. setValue persists the value, so it can fire a down_resolution
    	 * change while the listener is registered.
    	 */
    	private static void updateDownResolution(PreferenceScreen prefScr)
        {
            final ListPreference pref = (ListPreference)prefScr.findPreference("down_resolution");
            final CheckBoxPreference cbForceEco = (CheckBoxPreference)prefScr.findPreference("set_force_eco");
            String sDefault = "low";
            
            // The cast and isChecked require a set_force_eco checkbox in the XML.
            if(cbForceEco.isChecked())
            {
            	sDefault = "low";
            	pref.setValue(sDefault);
            	pref.setEnabled(false);
            	
            	forceEcoApplied = true;
            }
            else
            {
            	pref.setEnabled(true);
            	
            	if (pref == null)
                    return;
            	
            	// The stored value is used as the summary label unless it is low, which is swapped
            	// for a localized string below.
            	sDefault = pref.getValue();
            	
            	// back to 720p when the value is unset or force eco was just turned off
            	if(sDefault == null || forceEcoApplied)
            	{
	            	sDefault = "720p";
	            	pref.setValue("720p");
            	}
            	
            	forceEcoApplied = false;
            }
        	
    		String sQuality = sDefault;
    		if(sDefault.equals("low"))
            	sQuality = StorageHelper.getStringById(R.string.mypref_mes118);
            
            // MessageFormat inserts the quality label into the localized pattern; for example,
            // 480p is placed as is.
            final String sResMes = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes117), sQuality);
            
            pref.setSummary(sResMes);
            
            AppLog.log("MyPrefOnDR", "down resolution=" + sResMes);
        }
    	
    	/**
    	 * Chooses one of two localized strings by checked state; a missing checkbox is skipped
    	 * silently.
    	 */
    	private static void updateFullscreenSummary(PreferenceScreen prefScr)
        {
        	final CheckBoxPreference cbFullscreen = (CheckBoxPreference)prefScr.findPreference("set_play_fullscreen");
            if (cbFullscreen == null)
                return;
            
            String sSummary =
            	cbFullscreen.isChecked()
            	? StorageHelper.getStringById(R.string.mypref_mes113)
            	: StorageHelper.getStringById(R.string.mypref_mes114);
            
            cbFullscreen.setSummary(sSummary);
        }
    	
    	private static void updateHideNavigationSummary(PreferenceScreen prefScr)
        {
        	final CheckBoxPreference cbHideNavigation = (CheckBoxPreference)prefScr.findPreference("set_play_hide_navigation");
            if (cbHideNavigation == null)
                return;
            
            String sSummary =
            	cbHideNavigation.isChecked()
            	? StorageHelper.getStringById(R.string.mypref_mes115)
            	: StorageHelper.getStringById(R.string.mypref_mes116);
            
            cbHideNavigation.setSummary(sSummary);
        }
    	
    	
    	/**
    	 * The value is matched by suffix, so only its ending counts. A null value or one ending in
    	 * auto shows the auto text and writes auto back. An ending of landscape or portrait picks
    	 * its own string. Any other ending keeps the auto text with (?) appended and leaves the
    	 * stored value alone.
    	 */
    	private static void updatePlayDirectionSummary(PreferenceScreen prefScr)
        {
        	final ListPreference pref = (ListPreference)prefScr.findPreference("play_direction_preference");
            if (pref == null)
                return;
            
            String dv = pref.getValue();
            
            String sSummary = StorageHelper.getStringById(R.string.mypref_mes101) + "(?)";
            
            if(dv != null && ! dv.endsWith("auto"))
            {
            	if(dv.endsWith("landscape"))
            	{
            		sSummary = StorageHelper.getStringById(R.string.mypref_mes102);
            	}
            	else if(dv.endsWith("portrait"))
            	{
            		sSummary = StorageHelper.getStringById(R.string.mypref_mes103);
            	}
            }
            else
            {
            	sSummary = StorageHelper.getStringById(R.string.mypref_mes101); // Default = auto
            	// Writing auto back makes an unset preference explicit, so the list shows a
            	// selection and getPlayDirection reads the same value.
            	pref.setValue("auto");
            }
            
            pref.setSummary(sSummary);
            
            AppLog.log("MyPrefOnCr", "pd=" + sSummary);
        }
    	
    	
    	/**
    	 * Stored values look like 14pt. getSizePreference later reads the digits before the first
    	 * p, so a default written here must keep that form.
    	 */
    	private static void updateMylistSizeSummary(final PreferenceScreen prefScr)
    	{
    		final ListPreference pref = (ListPreference)prefScr.findPreference("mylist_size_preference");
            if(pref == null)
                return;
            
            String ds = pref.getValue();
            if(ds == null)
            {
            	// Passing null makes defaultMylistSize fall back to the static context, so that
            	// context must already be set; onCreate ensures this before calling.
            	ds = Integer.toString(defaultMylistSize(null)) + "pt";
            	pref.setValue(ds);
            }
            // The same localized pattern serves both list-size entries, with the raw stored value
            // such as 14pt inserted.
            final String sSummary = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes104), ds);
            
            pref.setSummary(sSummary);
            
            AppLog.log("MyPrefOnCr", "mylist size=" + sSummary);
    	}
    	
    	/**
    	 * Mirrors updateMylistSizeSummary for the movie list, using its own key and default.
    	 */
    	private static void updateMovieListSizeSummary(final PreferenceScreen prefScr)
    	{
    		final ListPreference pref = (ListPreference)prefScr.findPreference("movie_list_size_preference");
            if(pref == null)
                return;
            
            String ds = pref.getValue();
            if(ds == null)
            {
            	ds = Integer.toString(defaultMovieListSize(null)) + "pt";
            	pref.setValue(ds);
            }
            final String sSummary = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes104), ds);
            
            pref.setSummary(sSummary);
            
            AppLog.log("MyPrefOnCr", "movie list size=" + sSummary);
    	}
    	
    	
    	/**
    	 * Returns the name shown in the summary, which the caller uses as the rename baseline. A
    	 * non-empty custom name is used as is. Otherwise it uses StorageHelper's default name,
    	 * with type 1 when the external checkbox is checked and 0 when not. The result is null
    	 * only when the preference is absent.
    	 */
    	private static String updateSdcardSummary(final PreferenceScreen prefScr)
        {
        	String dirSummary = null;
            AppLog.log("MyPref", "setSdcardDirectorySummary ");
            final EditTextPreference sDirPref = (EditTextPreference)prefScr.findPreference("sdcard_directory_preference");
            if(sDirPref != null){
                final String sDir = sDirPref.getText();
                if (sDir != null && !sDir.equals("")) {
                	// 指定ありのとき
                    dirSummary = String.format("%s", sDir);
                }
                else{
                	// The default name depends on the external-storage checkbox, so a change of
                	// that key must re-run this method; onSharedPreferenceChanged does so.
                	final CheckBoxPreference cbExterSd = (CheckBoxPreference)prefScr.findPreference("set_external_sd");
                	final int iType = (cbExterSd.isChecked()) ? 1 : 0;
                	
                	// 指定なしのとき
                	dirSummary = StorageHelper.getDefaultDirName(iType);
                	AppLog.log("MyPref", "setSdcardDirectorySummary sDir=null iType=" + iType
                			+ " dirsummary=" + dirSummary);
                }
                sDirPref.setEnabled(true);
                sDirPref.setSummary(dirSummary); // 現状をSummaryに表示
            }
            return dirSummary;
        }
    	
    	/**
    	 * The external-storage checkbox can be toggled only when StorageHelper detects external
    	 * storage; otherwise it stays disabled but keeps its stored value.
    	 */
    	private static void updateExternalSdEnabled(PreferenceScreen prefScr){
    		final CheckBoxPreference cbExt = (CheckBoxPreference)prefScr.findPreference("set_external_sd");
    		
    		boolean preCondition = StorageHelper.detectExternalSd();
    		
    		cbExt.setEnabled(preCondition);
    	}
    	
    	// 0 = path missing, 1 = path exists, 2 = a directory can be created in it
    	private static int checkPath(String pathName){
    		// Creating and then deleting a probe subdirectory proves the path is writable without
    		// leaving anything behind. If a directory of that name already exists, mkdir returns
    		// false and the result stays 1.
    		int stage = 0;
    		
    		File pathFile = new File(pathName);
    		if(pathFile.exists()){
    			stage = 1;
    			AppLog.log("MyPref", "CheckPath path ok");
    			pathFile = new File(pathName + "/test4398");
    			if(pathFile.mkdir()){
    				stage = 2;
    				AppLog.log("MyPref", "CheckPath mkdir ok");
    				pathFile.delete();
    			}
    			
    		}
    		
    		return stage;
    	}
    	
    	/**
    	 * Not static because it needs getActivity for the alert. Only a path that checkPath rates
    	 * 2 is accepted into externalSdPath and shown. A path that merely exists, or is missing,
    	 * triggers the alert. The text is then restored to the last accepted path.
    	 */
    	private void updateExternalSdPath(PreferenceScreen prefScr)
        {
        	final EditTextPreference sDirPref = (EditTextPreference)prefScr.findPreference("set_external_sd_path");
            
            if(sDirPref != null)
            {
                final String sDir = sDirPref.getText();
                if (sDir != null && !sDir.equals(""))
                {
                	if(checkPath(sDir) == 2){
                		// OK
                		externalSdPath = sDir;
                		sDirPref.setSummary(String.format("%s", sDirPref.getText()));
                	}
                	else{
                		// NG
                		StorageHelper.showAlert(getActivity()
                				, StorageHelper.getStringById(R.string.mypref_mes107) + sDir + StorageHelper.getStringById(R.string.mypref_mes108), false);
                		// setText persists the value and can fire another set_external_sd_path
                		// change, so this method may run again with the restored path. A null
                		// restored path takes the empty branch.
                		sDirPref.setText(externalSdPath);
                	}
                }
                else
                {
                    // Clearing the text also clears externalSdPath, so a later rejected entry
                    // restores an empty path rather than an older one.
                    sDirPref.setText(null); // null で明示的に Preference の値を削除
                    sDirPref.setSummary(StorageHelper.getStringById(R.string.mypref_mes109));
                    externalSdPath = null;
                }			
            }
        }
    	
    	private static void updateRemoteTitleSummary(PreferenceScreen prefScr)
    	{
    		final ListPreference pref = (ListPreference)prefScr.findPreference("set_remote_title");
            if(pref == null)
                return;
            
            // Uses the selected entry's display label rather than its stored value, so the summary
            // reads the same as the list item.
            String ds = (String)pref.getEntry();
            final String sSummary = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes110), ds);
            
            pref.setSummary(sSummary);
    	}
    	
    	/**
    	 * Same pattern as the title summary, for the album setting with its own localized pattern.
    	 */
    	private static void updateRemoteAlbumSummary(PreferenceScreen prefScr)
    	{
    		final ListPreference pref = (ListPreference)prefScr.findPreference("set_remote_album");
            if(pref == null)
                return;
            
            String ds = (String)pref.getEntry();
            final String sSummary = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes111), ds);
            
            pref.setSummary(sSummary);
    	}
    	
    	/**
    	 * Same pattern as the title summary, for the artist setting with its own localized
    	 * pattern.
    	 */
    	private static void updateRemoteArtistSummary(PreferenceScreen prefScr)
    	{
    		final ListPreference pref = (ListPreference)prefScr.findPreference("set_remote_artist");
            if(pref == null)
                return;
            
            String ds = (String)pref.getEntry();
            final String sSummary = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes112), ds);
            
            pref.setSummary(sSummary);
    	}
    	
        /**
         * Moves the app's home directory after the storage setting changes. The old path must be
         * read before StorageHelper is re-initialized, because initialization recomputes the home
         * directory from the current preferences.
         */
        private void renameDirectory()
        {
        	final String oldHomeDir = StorageHelper.getHomeDir();
        	StorageHelper.initialize(context);
        	final String newHomeDir = StorageHelper.getHomeDir();
        	
        	AppLog.log("renameDirName", "old=" + oldHomeDir + " new=" + newHomeDir);
        	
        	// 同じ親ディレクトリにある場合のみ可能
        	final int oldLastSlash = oldHomeDir.lastIndexOf('/');
        	// Parents are compared as the text before the last slash, because File.renameTo only
        	// moves within one parent here. Example: /a/b to /a/c shares /a and is renamed; /a/b
        	// to /x/b is refused with an alert.
        	final int newLastSlash = newHomeDir.lastIndexOf('/');
        	final String oldParent = oldHomeDir.substring(0, oldLastSlash);
        	final String newParent = newHomeDir.substring(0, newLastSlash);
        	
        	AppLog.log("renameDirName", "old=" + oldParent + " new=" + newParent);
        	
        	if(oldParent.equals(newParent)){
        		File oldDirFile = new File(oldHomeDir);
        		File newDirFile = new File(newHomeDir);
        		
        		// renameTo reports failure by returning false rather than throwing, so failure is
        		// shown as an alert; the directory then keeps its old location.
        		if(oldDirFile.renameTo(newDirFile)){
        			// rename succeeded
        		}
        		else{
        			AppLog.log("renameDirName", "rename failed!!");
        			String renameFailedMes = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes105)
        					, oldHomeDir);
        			StorageHelper.showAlert(getActivity(), renameFailedMes, true);
	        		StorageHelper.markDialogShown();
        		}
        	}
        	else{
        		// Different parents, such as internal versus external storage, are never moved;
        		// the user is alerted with the old path instead.
        		String renameFailedMes = MessageFormat.format(StorageHelper.getStringById(R.string.mypref_mes106)
    					, oldHomeDir);
    			StorageHelper.showAlert(getActivity(), renameFailedMes, true);
        		StorageHelper.markDialogShown();
        	}
        }
        
        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
        	PreferenceScreen prefScr = getPreferenceScreen();
            // The screen can be null once the fragment is detached, so the event is then ignored.
            if(prefScr == null)
            	return;
        	
            // Each key routes to the helper that owns its summary. Both down_resolution and
            // set_force_eco go to updateDownResolution, because each can change the other's
            // displayed state.
            if(key.equals("id"))
            	setIdSummary(prefScr);
            else if(key.equals("pass"))
            	setPassSummary(prefScr);
            else if(key.equals("down_resolution"))
            	updateDownResolution(prefScr);
            else if(key.equals("set_force_eco"))
            	updateDownResolution(prefScr);
            else if(key.equals("set_play_fullscreen"))
            	updateFullscreenSummary(prefScr);
            else if(key.equals("set_play_hide_navigation"))
            	updateHideNavigationSummary(prefScr);
            else if(key.equals("play_direction_preference"))
            	updatePlayDirectionSummary(prefScr);
            else if(key.equals("mylist_size_preference"))
            	updateMylistSizeSummary(prefScr);
            else if(key.equals("movie_list_size_preference"))
            	updateMovieListSizeSummary(prefScr);
            else if(key.equals("sdcard_directory_preference"))
            {
            	String dname = updateSdcardSummary(prefScr);
            	
            	// Example: clearing a custom name of music changes the summary to the default
            	// name. Those differ, so the directory is renamed. Re-saving the same name matches
            	// the baseline and does nothing.
            	if(! dname.equals(lastSdcardDirectory))
            	{
            		renameDirectory();
            	}
            	lastSdcardDirectory = dname;
            }
            else if(key.equals("set_external_sd"))
            {
            	// SDカード変更
            	boolean externalSd = isSetExternalSd(context);
            	// Renames only on an actual toggle, so a repeated event with the same value moves
            	// nothing; the baseline is then updated either way.
            	if(lastExternalSd != externalSd)
            	{
            		renameDirectory();
            		if(externalSd == true)
            			EtcMisc.checkKitkatStorage(getActivity());
            	}
            	lastExternalSd = externalSd;
            	// Refreshes the directory summary, because the default name shown there depends on
            	// the flag just changed.
            	updateSdcardSummary(prefScr);
            }
            else if(key.equals("set_external_sd_path"))
            {
            	// After a new external path is handled, availability of the external checkbox is
            	// re-detected.
            	updateExternalSdPath(prefScr);
            	updateExternalSdEnabled(prefScr);
            }
            else if(key.equals("set_remote_title"))
            	updateRemoteTitleSummary(prefScr);
            else if(key.equals("set_remote_album"))
            	updateRemoteAlbumSummary(prefScr);
            else if(key.equals("set_remote_artist"))
            	updateRemoteArtistSummary(prefScr);
        }

        /**
         * Registering here and unregistering in onPause ties change handling to the resumed state.
         * Changes saved while paused neither refresh summaries nor move the home directory.
         */
        @Override
        public final void onResume()
        {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause()
        {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    /**
     * Last path that passed checkPath, or the stored path set in onCreate; restored into the
     * preference when a new entry is rejected.
     */
    static String externalSdPath;
    /**
     * Last seen external-storage flag, compared on each toggle to decide whether to rename.
     */
    static boolean lastExternalSd;
    /**
     * Last displayed directory name, compared on each directory change to decide whether to
     * rename.
     */
    static String lastSdcardDirectory;
    
    /**
     * A null argument is ignored, so a context set earlier is kept.
     */
    static public void setContext(Context c){
    	if(c != null)
    		context = c;
    }
    
    /**
     * Fallback context for static helpers that receive null.
     */
    static Context context;
    
    static public String getId(Context c)
    {
        // Side effect: this is the only place that sets appContext, which setIsPremium and the
        // null-context paths of several setters rely on.
        appContext = c.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getString("id", "");
    }

    static public String getPass(Context c)
    {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getString("pass", "");
    }
    
    /**
     * Static, so the just-turned-off state survives a recreated fragment between the eco toggle
     * and the next resolution update.
     */
    static boolean forceEcoApplied = false;
    
    static public int getDownResolution(final Context c)
    {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        final String down_resolution = pref.getString("down_resolution", "");
        // Empty or unrecognized values return 999999; low returns 0. Example: 720p gives 720.
        int result = 999999;
        
        if(down_resolution.equals("1080p"))
            result = 1080;
        else if(down_resolution.equals("720p"))
            result = 720;
        else if(down_resolution.equals("480p"))
            result = 480;
        else if(down_resolution.equals("360p"))
            result = 360;
        else if(down_resolution.equals("low"))
        	result = 0;
        
        return result;
    }
    
    /**
     * Values returned by getPlayDirection.
     */
    static public final int ORIENT_AUTO = 1;
    static public final int ORIENT_LANDSCAPE = 2;
    static public final int ORIENT_PORTRAIT = 3;
    
    
    /**
     * Matches by suffix, like updatePlayDirectionSummary; an unrecognized value falls back to
     * ORIENT_AUTO.
     */
    static public int getPlayDirection(final Context c)
    {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        final String sv = pref.getString("play_direction_preference", "auto");
        
        if(sv.endsWith("auto"))
        	return ORIENT_AUTO;
        else if(sv.endsWith("landscape"))
        	return ORIENT_LANDSCAPE;
        else if(sv.endsWith("portrait"))
        	return ORIENT_PORTRAIT;
        else
        	return ORIENT_AUTO;
    }
    
   
    static private int getSizePreference(final Context c, final String sKey, final int defValue){
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        final String sv = pref.getString(sKey, "");
        
        // An unset or empty value returns the given default, which is already rounded.
        if(sv == null || sv.equals(""))
        	return defValue;
        
        // Example: 14pt gives 14, then 14. 19pt gives 19, which rounds to 20.
        return roundToEvenSize(Integer.parseInt(sv.substring(0, sv.indexOf('p'))));
    }
    
    static public int getMylistSize(final Context c)
    {
    	// The default is computed before the lookup even when a value is stored, so the passed
    	// context or the static fallback must be usable.
    	return getSizePreference(c, "mylist_size_preference", defaultMylistSize(c));
    }
    
    static public int getMovieListSize(final Context c)
    {
    	return getSizePreference(c, "movie_list_size_preference", defaultMovieListSize(c));
    }
    
    static private int defaultMylistSize(Context c){
    	if(c == null)
    		c = context;
    	
    	// A plain 10 applies at density 1.0. Certain device models get fixed or dpi-derived sizes.
    	// Other densities get 14. Example: densityDpi 240 on the dpi-derived model gives 3360 /
    	// 240 = 14. At 160 it gives 21, which rounds to 20.
    	int defSize = 10;
    	
    	if(android.os.Build.MODEL.equals("IS03"))
    		defSize = 3360 / c.getResources().getDisplayMetrics().densityDpi;
    	else if(android.os.Build.MODEL.equals("IS01"))
    		defSize = 12;
    	else if(android.os.Build.MODEL.equals("blb0f25263"))
    		defSize = 10;
    	else{
    		if(c.getResources().getDisplayMetrics().density != 1.0f)
    			defSize = 14;
    	}
    		
    	// Rounding keeps defaults within the even steps that roundToEvenSize produces.
    	return roundToEvenSize(defSize);
    }
    
    static private int defaultMovieListSize(Context c){
    	if(c == null)
    		c = context;
    	
    	int defSize = 8;
    	
    	// Integer division; example densityDpi 240 gives 2880 / 240 = 12, and 160 gives 18, which
    	// rounds to 20.
    	if(android.os.Build.MODEL.equals("IS03"))
    		defSize = 2880 / c.getResources().getDisplayMetrics().densityDpi;
    	else if (android.os.Build.MODEL.equals("IS01") || android.os.Build.MODEL.equals("blb0f25263")){
    		// keep the default size
    	}
    	else
    		if(c.getResources().getDisplayMetrics().density != 1.0f)
    			defSize = 12;
    	
    	return roundToEvenSize(defSize);
    }
    
    static public String getSdcardDirectory(final Context c){
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        
        final boolean bESd = pref.getBoolean("set_external_sd", false);
        final int iType = (bESd == true) ? 1 : 0;
        final String sDef = StorageHelper.getDefaultDirName(iType);
        
        // An empty string is treated like a missing key, because clearSdcardDirectory stores an
        // empty string to reset to the default.
        String sv = pref.getString("sdcard_directory_preference", sDef);
        if(sv == null || sv.equals(""))
        	sv = sDef;
        
        AppLog.log("getSdcardDirectory", "DirectoryName=" + sv + " iType=" + iType);
        
        return sv;
    }
    
    static public void clearSdcardDirectory(final Context c){
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("sdcard_directory_preference", "");
		// apply updates memory at once but writes to disk asynchronously, unlike the commit calls
		// in the setters below.
		editor.apply();
    }
    
    // true = external, false = internal
    static public boolean isSetExternalSd(Context c) {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	// Defaults to false, so an unset flag means internal storage.
    	final boolean ret = pref.getBoolean("set_external_sd", false);
    	AppLog.log("getSetExternalSd", "SetExternalSd=" + ret);
        return ret;
    }
    
    /**
     * Returns an empty string when no external path was ever stored.
     */
    static public String getExternalSdPath(Context c){
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	
    	return pref.getString("set_external_sd_path", "");
    }
    
    static public boolean isSyncDeleteMylist(){
    	return DownAtrConfig.isSyncDeletedMylist();
    }
    static public boolean getSetSyncDeleteMylist(Context c){
    	if(c == null)
    		c = context;
    	
    	// With neither the argument nor the static context set, returns true, the same as the
    	// stored default.
    	if(c == null){
    		AppLog.log("Miku2Go MyPref", " getSetSyncDeleteMyList Context not found");
    		return true;
    	}
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final boolean ret = pref.getBoolean("set_sync_delete_mylist",  true);
    	AppLog.log("Miku2Go MyPref", "SetSyncDeleteMyList=" + ret);
        return ret;
    }
    
    static public boolean isSyncDeleteMovie(){
    	return DownAtrConfig.isSyncDeletedMovie();
    }
    
    /**
     * Mirrors getSetSyncDeleteMylist for the movie flag.
     */
    static public boolean getSetSyncDeleteMovie(Context c){
    	if(c == null)
    		c = context;
    	
    	if(c == null){
    		AppLog.log("Miku2Go MyPref", " getSetSyncDeleteMovie Context not found");
    		return true;
    	}
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final boolean ret = pref.getBoolean("set_sync_delete_movie",  true);
    	AppLog.log("Miku2Go MyPref", "SetSyncDeleteMovie=" + ret);
        return ret;
    }
    
	/**
	 * Application context captured by getId; the fallback for setters called with null.
	 */
	static Context appContext;
	
	static public int forceSyncDelete(Context c){
		
		// A null argument falls back to appContext, so getId must have run earlier.
		if(c == null)
			c = appContext;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		final SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("set_sync_delete_mylist", true);
		editor.putBoolean("set_sync_delete_movie", true);
		// commit writes synchronously, so both flags are on disk before the method returns 0.
		editor.commit();
		AppLog.log("MyPref", "set force sync delete");
		
		return 0;
		
		
	}
	
	// Tells that deleting what was deleted on the server is off; OK turns it back on.
	static public void announceSyncDeleteOff(final Activity activity){
		// Modal prompt: OK turns both sync-delete flags back on through forceSyncDelete, and
		// cancel only closes the dialog.
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("ALERT")
			.setMessage("サーバで削除された動画やマイリストを同期時に削除する設定がオフになっています。OKを押すと削除する設定に戻します。")
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public final void onClick(final DialogInterface dialog, final int which) {
					forceSyncDelete(activity);
				}
			})
			.setNegativeButton("cancel", new DialogInterface.OnClickListener(){
				public final void onClick(final DialogInterface dialog, final int which) {
				}
			})
			.show();
	}
	
	/**
	 * Defaults to true when the key is unset.
	 */
	static public boolean getPlayBackGround(Context c){
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final boolean ret = pref.getBoolean("set_play_background",  true);
    	AppLog.log("Miku2Go MyPref", "getPlayBackGround=" + ret);
        return ret;
    }
	
	/**
	 * Defaults to true, matching the summary shown for a checked box.
	 */
	static public boolean getPlayFullscreen(Context c)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final boolean ret = pref.getBoolean("set_play_fullscreen",  true);
    	AppLog.log("Miku2Go MyPref", "getPlayFullscreen=" + ret);
        return ret;
	}
	
	/**
	 * Defaults to false, unlike the other playback flags.
	 */
	static public boolean getPlayHideNavigation(Context c)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		final boolean ret = pref.getBoolean("set_play_hide_navigation",  false);
    	AppLog.log("Miku2Go MyPref", "getPlayHideNavigation=" + ret);
        return ret;
	}
    
    /**
     * An unset flag counts as premium.
     */
    static public boolean getIsPremium(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        boolean ret = pref.getBoolean("set_premium",  true);
        
        AppLog.log("MyPref", "getIsPremium=" + ret);
        
        return ret;
    }
    
    static public int setIsPremium(boolean is)
    {
    	// Reads through appContext only, with no fallback, so getId must already have been called.
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
    	final SharedPreferences.Editor editor = pref.edit();

    	editor.putBoolean("set_premium", is);
    	
    	editor.commit();
        
        AppLog.log("MyPref", "setIsPremium=" + is);
        
        return 0;
    }
    
    /**
     * Defaults to false, so a fresh install has not rated yet.
     */
    static public boolean getRateThis(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	
        boolean ret = pref.getBoolean("set_rate_this",  false);
        
        AppLog.log("MyPref", "getRateThis=" + ret);
        
        return ret;
    }
    
    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    static public int setIsRateThis(Context c)
    {
    	if(c == null)
    		c = appContext;
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final SharedPreferences.Editor editor = pref.edit();

    	editor.putBoolean("set_rate_this",  true);
    	editor.commit();
        
        AppLog.log("MyPref", "setIsRateThis=" + true);
        
        return 0;
    }
    
    // まだ評価していなければ評価ボタンを出す
    static public boolean checkAnnounce(Context c)
    {
    	// True until setIsRateThis has stored the flag.
    	return !getRateThis(c);
    }
    
    static public int getNumDebug(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	
        // Defaults to 0 when never set.
        return pref.getInt("set_num_debug",  0);
    }
    
    /**
     * Returns 0 unconditionally; commit writes synchronously.
     */
    static public int setNumDebug(Context c, int v)
    {
    	if(c == null)
    		c = appContext;
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final SharedPreferences.Editor editor = pref.edit();

    	editor.putInt("set_num_debug", v);
    	editor.commit();
        
        
        return 0;
    }
    
    // 動画タイトルを如何に編集してRemote表示するか
    static public int getRemoteTitleMode(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    	final String sv = pref.getString("set_remote_title", "as_is");
    	
    	// Suffix match: values ending in as_is or anything unknown give 1, and no_paren gives 2.
    	if(sv.endsWith("as_is"))
        	return 1;
        else if(sv.endsWith("no_paren"))
        	return 2;
        else
        	return 1;
    }
    
    // RemoteでのAlbumに何を表示するか
    static public int getRemoteAlbumMode(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        final String sv = pref.getString("set_remote_album", "mylist");
        
        // Checked in order: mylist gives 1, paren gives 2, none gives 3, and anything else gives
        // 1.
        if(sv.endsWith("mylist"))
        	return 1;
        else if(sv.endsWith("paren"))
        	return 2;
        else if(sv.endsWith("none"))
        	return 3;
        else
        	return 1;
    }
    
    // RemoteでのArtistに何を表示するか
    static public int getRemoteArtistMode(Context c)
    {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        final String sv = pref.getString("set_remote_artist", "user");
        
        // Checked in order: user 1, mylist 2, paren 3, none 4; unknown values give 1.
        if(sv.endsWith("user"))
        	return 1;
        else if(sv.endsWith("mylist"))
        	return 2;
        else if(sv.endsWith("paren"))
        	return 3;
        else if(sv.endsWith("none"))
        	return 4;
        else
        	return 1;
    }
    
    /**
     * Buckets any size into even steps: up to 7 gives 6, 8 to 9 gives 8, and so on up to 16 to 17
     * giving 16. Everything from 18 up gives 20, so 18 is never returned. Example: 13 gives 12 and
     * 21 gives 20.
     */
    static private int roundToEvenSize(int size){
    	return size <= 7 ? 6
    		: size <= 9 ? 8
    		: size <= 11 ? 10
    		: size <= 13 ? 12
    		: size <= 15 ? 14
    		: size <= 17 ? 16
    		: 20;
    }
}
