/*
 * Extends the platform media controller so that showing the playback controls also shows the
 * action bar with the current video's title for three seconds. Hiding the controls notifies a hide
 * listener. Previous, next and stop keys go to stored listeners instead of default handling, and
 * other keys go to the superclass. The previous/next listeners belong to each instance and are
 * captured in setPrevNextListeners. The stop and hide listeners and the info toast are static, so
 * every controller shares them. showVideoInfo and showTitleBar use actionBar without a null check,
 * and showVideoInfo also needs video to be set first.
 */
package jp.quanonex.miku2go;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 動画再生制御
 * 
 * タイトルバー表示、キー操作の振り分け、動画詳細のトースト表示を行う。
 * 
 */

final class CustomMediaController extends MediaController {
	/**
	 * Static so that every showVideoInfo call, from any controller, reuses one toast and only
	 * swaps its view.
	 */
	static Toast toast = null;
	/**
	 * Static, so the last listener set applies to all controllers; it is fired when back or
	 * media-stop is released.
	 */
	private static View.OnClickListener stopListener = null;
	/**
	 * Static and shared like stopListener; it is fired after every hide of the controls.
	 */
	private static View.OnClickListener hideListener = null;
	private OnClickListener nextListener;
	private OnClickListener prevListener;
	/**
	 * The video whose title and details are shown; when it is null, showTitleBar sets an empty
	 * title.
	 */
	MovieAttr video = null;

	private Context context = null;
	final Handler handler = new Handler();

	/**
	 * Posted by showTitleBar with a 3000 ms delay, and removed before each repost so only the
	 * latest timer hides the bar.
	 */
	final Runnable hideRunnable = new Runnable() {
		@Override
		public final void run() {
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	};

	ActionBar actionBar = null;

	public CustomMediaController(Context context, ActionBar ab) {
		// Passing false tells the platform controller not to show its fast-forward and rewind
		// buttons.
		super(context, false);
		this.context = context;
		this.actionBar = ab;
	}

	final void showTitleBar() {
		// Cancels any pending hide, so each show restarts the 3000 ms timer instead of letting an
		// older timer cut the bar short.
		handler.removeCallbacks(hideRunnable);
		if (video == null) {
			actionBar.setTitle("");
		} else {
			actionBar.setTitle(StorageHelper.unescapeHtml(video.title));
		}
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.show();
		handler.postDelayed(hideRunnable, 3000);
	}

	@Override
	public final void show() {
		super.show();
		AppLog.log("MediaCX", "show");
		// Runs after super.show() so the title bar appears together with the controls.
		showTitleBar();
	}

	@Override
	public final void hide() {
		super.hide();
		AppLog.log("MediaCX", "hide");
		if (CustomMediaController.hideListener != null) {
			// The listener receives a null view, so it must not rely on its argument.
			CustomMediaController.hideListener.onClick(null);
		}
	}

	@Override
	public final void setPrevNextListeners(OnClickListener next,
			OnClickListener prev) {
		// Kept here because dispatchKeyEvent calls them directly for the keypad and media keys.
		nextListener = next;
		prevListener = prev;

		super.setPrevNextListeners(next, prev);
	}

	public static void setStopListener(View.OnClickListener listener) {
		stopListener = listener;
	}

	public static void setHideListener(View.OnClickListener listener) {
		hideListener = listener;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		AppLog.log("MediaCX:dispatchKeyEvent", "Key=" + keyCode + " DownUp="
				+ event.getAction());

		// Keypad 1 and media-previous both mean previous. The action runs only on the first down
		// event, so holding the key does not repeat it. Returning false for down, repeat and up
		// keeps the superclass from handling these keys.
		if (keyCode == KeyEvent.KEYCODE_1
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			AppLog.log("KeyUp", "Pref KeyCode=" + keyCode);

			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (prevListener != null) {
					prevListener.onClick(null);
				}
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_0
				|| keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			AppLog.log("KeyUp", "Next KeyCode=" + keyCode);
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (nextListener != null) {
					nextListener.onClick(null);
				}
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			// Stop fires on key release, unlike previous/next which fire on press; back therefore
			// never reaches the superclass handling.
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
				AppLog.log("KeyUp", "stop KeyCode=" + keyCode);
				if (stopListener != null) {
					stopListener.onClick(null);
				}
			}
			return false;
		} else {
			AppLog.log("KeyUp", "super class KeyCode=" + keyCode);
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * 動画の詳細をトースト表示
	 */

	public final void showVideoInfo() {
		// Cancels the pending hide and hides the bar now, so the title bar does not cover the
		// toast placed at the top.
		handler.removeCallbacks(hideRunnable);
		actionBar.hide();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.videoattr, null);
		TextView tv1 = (TextView) layout.findViewById(R.id.videoa_title);
		tv1.setText(StorageHelper.unescapeHtml(video.title));
		tv1 = (TextView) layout.findViewById(R.id.videoa_tag);
		tv1.setText(video.getTags());
		tv1 = (TextView) layout.findViewById(R.id.videoa_disp);
		tv1.setText(video.getDescription());
		tv1 = (TextView) layout.findViewById(R.id.videoa_postd);
		tv1.setText(video.postedAt);
		tv1 = (TextView) layout.findViewById(R.id.videoa_number);
		tv1.setText(video.file.baseName);

		if (toast == null) {
			toast = new Toast(context);
		}
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		// Anchors the toast at top centre with zero vertical offset and keeps the toast's current
		// x offset.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, toast
				.getXOffset(), 0);
		toast.show();
	}
}
