/*
 * Preference category that unlocks a hidden debug screen: once a usage level computed from
 * home-directory age and play counts reaches 3, each tap on the category masks one more leading
 * title character with an asterisk. When the first seven are masked, a tap asks for confirmation
 * before adding the debug screen. Debug state lives in the static debugEnabled flag and in
 * DownAtrConfig, and a level of 9 or more turns it on without any taps. setupDebugPreferences
 * binds four debug checkboxes to DownAtrConfig once that screen exists.
 */
package jp.quanonex.miku2go;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PrevVersion extends PreferenceCategory {
	/**
	 * Debug screen shared by all instances; setupDebugPreferences and the unlock dialog do nothing
	 * while it is null.
	 */
	static PreferenceScreen debugScreen;
	PreferenceScreen preferenceScreen=null;
	/**
	 * Cached flag; once set true it stays true for the process, since nothing in this class resets
	 * it.
	 */
	static boolean debugEnabled=false;

	/**
	 * Returns true when DownAtrConfig already has the flag, or when the level is at least 9, in
	 * which case the flag is also persisted; otherwise returns whatever the static field already
	 * held.
	 */
	public static boolean isDebugEnabled(){
		if(DownAtrConfig.isDispDebug()) debugEnabled=true;
		else{
			int level=getCurrentLevel();
			if(level>=9){
				debugEnabled=true;
				DownAtrConfig.setDispDebug(true);
				AppLog.log("PrevVerision", " set debug by LEVEL");
			}
		}
		return debugEnabled;
	}
	public PrevVersion(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	public PrevVersion(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	public PrevVersion(Context context){
		super(context);
	}
	protected View onCreateView(final ViewGroup parent){
		// 隠しモードへ入る為の処理
		View v=super.onCreateView(parent);
		// Taps below level 3 are only logged; at level 3 or more each tap advances the asterisk
		// mask.
		v.setOnClickListener(
			new View.OnClickListener() {
				public final void onClick(View v) {
					int level=getCurrentLevel();
					if(level<3){
						AppLog.log("PrevVersion", "insuficent leve:"+String.valueOf(level));
						return;
					}
					String title=(String)getTitle();
					// Fully masked title: show the confirm dialog unless debug is already on, and
					// never mask further.
					if(title.substring(0,7).equals("*******")){
						if(!debugEnabled){
							// 設定変更の確認Dialog
							AlertDialog.Builder ad;
							ad=new AlertDialog.Builder(getContext());
							String message=getContext().getString(R.string.provVersion_mes01);
							String ok=getContext().getString(R.string.provVersion_mes02);
							String cancel=getContext().getString(R.string.provVersion_mes03);
							ad.setTitle(getContext().getString(R.string.provVersion_mes04));
							ad.setMessage(message);
							ad.setPositiveButton(ok,new DialogInterface.OnClickListener(){
									public final void onClick(DialogInterface dialog,int id){
										// Both screens must exist, otherwise confirming leaves
										// debug off.
										if(preferenceScreen==null) return;
										if(debugScreen==null) return;
										debugEnabled=true;
										DownAtrConfig.setDispDebug(debugEnabled);
										preferenceScreen.addPreference(debugScreen);
										setupDebugPreferences(); // 設定読み 込み，変更時通知の設定
									}
							});
							ad.setNegativeButton(cancel,new DialogInterface.OnClickListener(){
								public final void onClick(DialogInterface dialog,int whichButton){
								}
							});
							ad.show();
						}
						return;
					}
					// Masks one more character per tap: the first position that is not '*', and
					// everything before it, become asterisks, so "1.2.3abc" becomes "*.2.3abc",
					// then "**2.3abc".
					int maskLen="*******".length();
					for(int i=0;i<maskLen;i++){
						String mask="*******".substring(i,i+1);
						String part=title.substring(i,i+1);
						if(!part.equals(mask)){
							CharSequence mask_part="*******".subSequence(0,i+1);
							title=mask_part+title.substring(i+1);
							break;
						}						
					}
					setTitle(title);
					return;
				}
			}
		);
		return v;
	}

	/**
	 * Each of the four checkboxes is first set from DownAtrConfig, then given a listener that
	 * writes the new Boolean back; returning true lets the preference keep the change too.
	 */
	public static void setupDebugPreferences(){
		PreferenceScreen debugPref=debugScreen;
		if(debugPref==null){
			AppLog.log("PrevVersion", "debugPref is null");
			return;
		}

		// OnlyCheckedMylist
		{
			CheckBoxPreference checkPreference=(CheckBoxPreference)debugPref.findPreference("set_sync_only_checked_mylist");
			checkPreference.setChecked(DownAtrConfig.isSyncOnlyChecked());
			checkPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener(){
					public boolean onPreferenceChange(Preference preference,
													  Object newValue){
						boolean checkValue=((Boolean)newValue).booleanValue();
						DownAtrConfig.setSyncOnlyChecked(checkValue);
 						return true;
					}
				}
			);
		}

		// SyncDeletedMovie
		{
			CheckBoxPreference checkPreference=(CheckBoxPreference)debugScreen.findPreference("set_sync_deleted_movie");
			checkPreference.setChecked(DownAtrConfig.isSyncDeletedMovie());
			checkPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener(){
					public boolean onPreferenceChange(Preference preference,
													  Object newValue){
						boolean checkValue=((Boolean)newValue).booleanValue();
						DownAtrConfig.setSyncDeletedMovie(checkValue);
						return true;
					}
				}
			);
		}

		// sync GONE mylist
		{
			CheckBoxPreference checkPreference=(CheckBoxPreference)debugScreen.findPreference("set_sync_deleted_mylist");
			checkPreference.setChecked(DownAtrConfig.isSyncDeletedMylist());
			checkPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener(){
					public boolean onPreferenceChange(Preference preference,
													  Object newValue){
						boolean checkValue=((Boolean)newValue).booleanValue();
						DownAtrConfig.setSyncDeletedMylist(checkValue);
						return true;
					}
				}
			);
		}
		// useInnerMylist
		{
			CheckBoxPreference checkPreference=(CheckBoxPreference)debugScreen.findPreference("set_use_innnermylist");
			checkPreference.setChecked(DownAtrConfig.isUseInnerMylist());
			checkPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener(){
					public boolean onPreferenceChange(Preference preference,
													  Object newValue){
						boolean checkValue=((Boolean)newValue).booleanValue();
						DownAtrConfig.setUseInnerMylist(checkValue);
						return true;
					}
				}
			);
		}
 	}

	/**
	 * Sums age/48 (age is in hours, so days/2), total plays and loaded plays/10, with the first
	 * and last capped at four times total plays, then returns floor(log2(sum)), or 0 for sums
	 * below 2. Example: 480 h, 20 plays and 100 loaded give 10+20+10=40, halved to 1 in five
	 * steps, so level 5. With zero plays the level is always 0; level 3 needs a sum of 8, level 9
	 * a sum of 512.
	 */
	private static int computeLevel(int age,int total_play,int load_play){
		long lbase=age/(24*2); // 日数/2
		long loadBase=load_play/10;
		long total=total_play*4; // 総再生回数の4倍
		if(lbase>total) lbase=total;
		if(loadBase>total) loadBase=total;
		long level=lbase+total_play+loadBase;
		int lv=0;
		while(level>=2){
			lv++;
			level/=2;
		}
		return lv;
	}

	private static int getCurrentLevel(){
		int age=StorageHelper.getHomeDirAgeHours();
		int total_play=PlayCountStore.getTotal();
		int load_play=PlayCountStore.getLoaded();
		return computeLevel(age,total_play,load_play);
	}

	/**
	 * Diagnostic string; h is in days (hours/24), e is total plays and m is loaded plays.
	 */
	public static String getDebugInfo(){
		int age=StorageHelper.getHomeDirAgeHours();
		int total_play=PlayCountStore.getTotal();
		int load_play=PlayCountStore.getLoaded();
		int level=computeLevel(age,total_play,load_play);
		return "level:"+level+" h:"+(age/24)+" e:"+total_play+" m:"+load_play;
	}

}
