/*
 * Edits the shuffle bias of one list. Two 0–100 seek bars and a two-way radio choice are filled
 * from a PlaySequence in onCreate, then copied back and written to its play file in onPause, so
 * leaving by OK, Back or any pause saves the values.
 */
package jp.quanonex.miku2go;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class SSShuffleBias extends Activity {
	/**
	 * Last list number received; it is static, so a later launch without the ListNumber extra
	 * edits the same list.
	 */
	static String listNumber;
	static PlaySequence biasSettings;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss_shuffle_bias);

		Intent intent=getIntent();
		String listNum=intent.getStringExtra("ListNumber");
		if(listNum!=null && !listNum.equals("")){
			listNumber=listNum;
		}
		// No list was ever given, so close immediately.
		if(listNumber==null){
			finish();
			return;
		}
		biasSettings=new PlaySequence(listNumber);
		final int prog_max=100;

		//　バイアス原点：再生回数
		{
			SeekBar seekbar=(SeekBar)findViewById(R.id.bias_playcount_seekbar);
			Resources res=getResources();
			Drawable prog=res.getDrawable(R.drawable.sss_bias_prog);
			seekbar.setProgressDrawable(prog);
			seekbar.setMax(prog_max);
			PlaySequence ps=biasSettings;
			// Each block loads the play file only if no earlier block already did.
			if(!ps.loaded) ps.readPlayFile();
			seekbar.setProgress(ps.biasPlayCount);
		}

		//　バイアス原点:リスト順
		{
			SeekBar seekbar=(SeekBar)findViewById(R.id.bias_listorder_seekbar);
			Resources res=getResources();
			Drawable prog=res.getDrawable(R.drawable.sss_bias_prog);
			seekbar.setProgressDrawable(prog);
			seekbar.setMax(prog_max);
			PlaySequence ps=biasSettings;
			if(!ps.loaded) ps.readPlayFile();
			seekbar.setProgress(ps.biasListOrder);
		}

		//　ボタン
		{
			RadioGroup ragroup=(RadioGroup)findViewById(R.id.bias_base_radiogroup);
			// Defaults to bias_base_ab; a biasBase other than 0 or 1 leaves this choice in place.
			ragroup.check(R.id.bias_base_ab);
			PlaySequence ps=biasSettings;
			if(!ps.loaded) ps.readPlayFile();
 			switch(ps.biasBase){
			case 0:
				ragroup.check(R.id.bias_base_ab);
				break;
			case 1:
				ragroup.check(R.id.bias_base_rl);
				break;
			}
		}

		// PlayCount Reset button
		{
			Button bt=(Button)findViewById(R.id.bias_playcount_seekbar_reset);
			bt.setOnClickListener(new View.OnClickListener(){
				public final void onClick(View v){
					SeekBar seekbar=(SeekBar)findViewById(R.id.bias_playcount_seekbar);
					// Centre position: 100/2 = 50.
					int pos=seekbar.getMax()/2;
					seekbar.setProgress(pos);
				}
			});
		}

		// ListOrder Reset button
		{
			Button bt=(Button)findViewById(R.id.bias_listorder_seekbar_reset);
			bt.setOnClickListener(new View.OnClickListener(){
				public final void onClick(View v){
					SeekBar seekbar=(SeekBar)findViewById(R.id.bias_listorder_seekbar);
					int pos=seekbar.getMax()/2;
					seekbar.setProgress(pos);
				}
			});
		}

		// OK button
		{
			Button bt=(Button)findViewById(R.id.bias_ok);
			bt.setOnClickListener(new View.OnClickListener(){
				public final void onClick(View v){
					// Saving happens in onPause, which finish triggers.
					finish();
				}
			});
		}
	}

	@Override
	protected void onPause(){
		SeekBar pcs=(SeekBar)findViewById(R.id.bias_playcount_seekbar);
		int p_prog=pcs.getProgress();
		SeekBar los=(SeekBar)findViewById(R.id.bias_listorder_seekbar);
		int lo_prog=los.getProgress();
		RadioButton rb=(RadioButton)findViewById(R.id.bias_base_rl);
		// Only the rl button is read; any state other than rl checked is saved as 0.
		int base_mode=0; // 0:bias_base_ab 1:bias_base_rl
		if(rb.isChecked()){
			AppLog.log("SSShuffleBias","checked bias_base_rl");
			base_mode=1;
		} else {
			AppLog.log("SSShuffleBias","not checked bias_base_rl");
		}
		PlaySequence ps=biasSettings;
		ps.biasPlayCount=p_prog;
		ps.biasListOrder=lo_prog;
		ps.biasBase=base_mode;
		ps.writePlayFile(); // 変更値を保存
		super.onPause();
	}
}
