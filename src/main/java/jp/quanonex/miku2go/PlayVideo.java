/*
 * Plays the videos of a shared playlist full screen in a VideoView, moves on to the next item when
 * one ends, and hands playback to PlayService when the activity goes to the background or the
 * screen is locked. onCreate builds the playlist once from intent extras, wires the controller and
 * listeners, then loads a path through setVideo. Static fields such as serviceStarted,
 * playService, lastPosition and wasPlaying outlive each activity instance. They are shared by the
 * lifecycle callbacks, the service connection and the unlock receiver, which hand the position
 * back from the service and stop it. Next/previous presses wait 500 ms, so one press skips and a
 * pair triggers info, mylist or exit.
 */
package jp.quanonex.miku2go;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

// VideoView と MediaController を使ってムービーを再生します
public class PlayVideo extends Activity {
  /**
   * The only video view; bound in onCreate after setContentView and read by listeners, receivers
   * and lifecycle callbacks, so code that runs before that point must not touch it.
   */
  VideoView videoView;

  // This variable binds PlayService to PlayVideo
  private ServiceConnection playServiceConnection = getServiceConnection();

  // サービスを起動中か
  static boolean serviceStarted;

  // Unlock回復待ちか
  private boolean unlockReceiverRegistered = false;

  // リバインド待ちか
  static boolean rebindPending = false;

  // スタートサービスpendingか
  static boolean startServicePending = false;

  // サービスインスタンス
  static PlayService playService = null;

  // 再生リスト
  public static PlayController playlist = null;

  // 再生中の表題
  static String lastPlayedId = null;

  // 音出力異常イベント用インテントフィルタ
  private static IntentFilter becomingNoisyFilter = new IntentFilter(
      android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);

  // 音出力異常イベントレシーバー
  private static BroadcastReceiver noisyReceiver = null;

  // 成功リターン用インテント
  static Intent resultIntent;

  // 再生したことがなければtrue
  static boolean initialStart = true;

  // 再生エラーならtrue
  static boolean playError = false;

  // 再生モード
  static boolean resumePlayback = true;

  // 動画再生停止時間
  static long pauseTime;

  // 動画再生停止時位置
  static int lastPosition = 0;

  // 動画再生停止時ステータス
  static boolean wasPlaying = true;

  // シングルキーイベント処理保留
  private static int pendingKeyCode = 0;

  // シングルキーイベント処理保留
  private static boolean singleKeyPending = false;

  // シングルキーイベント処理保留タイマ
  private final Handler handler = new Handler();
  /**
   * Runs 500 ms after a single skip press when no second press arrived: previous moves the
   * playlist by -1, any other key by +1.
   */
  private final Runnable handleSingleKeyEvent = new Runnable() {
    @Override
    public void run() {
      // A second press clears this flag in handleSkipKey, so a run that slips through after a pair
      // does nothing.
      if (singleKeyPending) {
        singleKeyPending = false;
        AppLog.log("PlayVideo:KeyDowSinglen", "time out Single proc KeyCode=" + pendingKeyCode);
        // 前送りなら-1、それ以外は+1
        int Direct = (pendingKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) ? -1 : 1;
        setVideo(videoView, Direct);
      }
    }
  };

  // データなし表示用
  static final String[] noData = {"<<no data>>"};
  /**
   * Stays null when onCreate finishes early on a bad playlist, which is why the system UI listener
   * and onRetainNonConfigurationInstance check it.
   */
  private CustomMediaController playbackControls;
  /**
   * Recreated in every onPrepared so the lock-screen and remote metadata match the video just
   * loaded; released in onPause and onDestroy.
   */
  PlayRemoteControl remoteControl = null;
  private final Runnable resetDelayed = new Runnable() {
    @Override
    public void run() {
      delayedResetPending = false;
    }
  };

  private final Handler delayHandler = new Handler();
  private static boolean delayedResetPending = false;

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    AppLog.log("PlayVideo", "OnSaveInstanceState");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.log("PlayVideo", "onCreate");

    StorageHelper.initialize(getApplicationContext());
    // Stops a service left running by an earlier background session before the screen is built;
    // stopPlayService does nothing while the screen is locked, so the service keeps playing then.
    stopPlayService(true); // サービスを停止

    AppLog.log("PlayVideo", "move screen");

    // 画面回転設定
    int orientation;
    // Preference 2 forces landscape, 3 forces portrait, and 1 or any other value leaves the
    // orientation to the system; the result is held in orientation.
    switch (MyPref.getPlayDirection(this)) {
      case MyPref.ORIENT_AUTO:
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        break;
      case MyPref.ORIENT_LANDSCAPE:
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case MyPref.ORIENT_PORTRAIT:
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      default:
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        break;
    }
    setRequestedOrientation(orientation);

    Intent intent = getIntent(); // インテントの取得

    resumePlayback = true;

    String iListNumber = intent.getStringExtra("ListNumber");

    // SDカードが挿入されているか check
    boolean fSdReady = MyListStore.listFileReady();
    if (!fSdReady) {
      AppLog.log("PlayMovie", "no Sd card");
    }

    // 初回一度だけ処理する
    if ((iListNumber != null) && !iListNumber.equals("")) {
      // Blanking the extra keeps a later onCreate that receives this same intent from rebuilding
      // the playlist and restarting from the first position.
      intent.putExtra("ListNumber", "");

      // 再生リスト作成のために必要なデータを渡す
      int iIndex = intent.getIntExtra("iPosition", -1);
      String startMovieNumber = intent.getStringExtra("startMovieNumber");

      // 成功リターン用インテントの作成
      resultIntent = new Intent();

      // プレイリストの作成
      playlist = new PlayController();
      PlayController.open(iListNumber, iIndex, startMovieNumber);

      initialStart = true;
    }

    // 全画面では情報バーもオフ
    if (MyPref.getPlayFullscreen(this)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 画面全体にレイアウトする
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

    // The window feature must be requested before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    ActionBar actionbar = getActionBar();
    actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));

    // ActionBarを隠す
    actionbar.hide();

    // VideoViewを再生画面に張り付ける
    setContentView(R.layout.videolayout);
    videoView = (VideoView) findViewById(R.id.video);

    //システムUIの表示切替
    applySystemUi();

    // An invalid index shows a message that depends on whether the list file storage is ready,
    // then cancels and finishes; playbackControls stays null in this branch and in the next.
    if (PlayController.isIndexInvalid()) {
      // 再生リストに問題あり、再生動画がない
      if (fSdReady) {
        Toast
            .makeText(PlayVideo.this, StorageHelper.getStringById(R.string.playvideo_mes01), Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(PlayVideo.this, StorageHelper.getStringById(R.string.playvideo_mes02), Toast.LENGTH_LONG).show();
      }
      setResult(Activity.RESULT_CANCELED);
      finish(); // 盲腸リターン
    } else if (PlayController.isCurrentFileInvalid()) {
      // リストはあるが、再生動画情報なし
      Toast.makeText(this, StorageHelper.getStringById(R.string.playvideo_mes03), Toast.LENGTH_LONG).show();
      setResult(Activity.RESULT_CANCELED);
      finish(); // 盲腸リターン
    } else {
      // 再生コントローラの作成
      playbackControls = new CustomMediaController(this, actionbar);
      // The first listener handles next and the second handles previous; both use source 2
      // (on-screen button), which handleSkipKey only logs.
      playbackControls.setPrevNextListeners(new OnClickListener() {
        @Override
        public void onClick(View v) {
          handleSkipKey(KeyEvent.KEYCODE_MEDIA_NEXT, 2);
        }
      }, new OnClickListener() {
        @Override
        public void onClick(View v) {
          handleSkipKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 2);
        }
      });
      CustomMediaController.setStopListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
      CustomMediaController.setHideListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          applySystemUi();
        }
      });
      // The controller must be attached before setVideo loads a path, because setVideo sets its
      // video field and shows its title bar.
      videoView.setMediaController(playbackControls);
      videoView.requestFocus();

      videoView
          // OnPreparedListenerを無名クラスで定義
          .setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
              AppLog.log("PlayVideo", "mp.start in OnPrepared" + " inIsPlaying:" + resumePlayback + " initStart:"
                  + initialStart);
              // Starts on first prepare or when playback should resume; otherwise the player stays
              // prepared and paused at the seeked position.
              if (resumePlayback || initialStart) {
                AppLog.log("PlayVideo", "mp.start in OnPrepared");

                mp.start();
                resumePlayback = true;
                final long total = videoView.getDuration();
                AppLog.log("PlayVideo", "duration:" + total);

                // リモートコントロールのロード
                if (remoteControl != null) remoteControl.unregister(PlayVideo.this);
                remoteControl = new PlayRemoteControl(PlayVideo.this, false, true, PlayVideo.class);
                // On API 26 and above, remote next, previous, pause, play, toggle and seek are
                // routed here; each reports status 1 (paused) or 2 (playing) with the current
                // position in milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  PlayRemoteControl.setListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      handleSkipKey(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      handleSkipKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      videoView.pause();
                      lastPosition = videoView.getCurrentPosition();
                      // 1:一時停止
                      PlayRemoteControl.setStatus(1, lastPosition);
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      videoView.start();
                      lastPosition = videoView.getCurrentPosition();
                      // 2:再生中
                      PlayRemoteControl.setStatus(2, lastPosition);
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      lastPosition = videoView.getCurrentPosition();
                      if (videoView.isPlaying()) {
                        videoView.pause();
                        PlayRemoteControl.setStatus(1, lastPosition);
                      } else {
                        videoView.start();
                        PlayRemoteControl.setStatus(2, lastPosition);
                      }
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // The target comes from PlayRemoteControl.seekPosition, cast to int
                      // milliseconds; the reported status follows whether the player is still
                      // playing after the seek.
                      int seek = (int) PlayRemoteControl.seekPosition;
                      videoView.seekTo(seek);
                      if (videoView.isPlaying()) {
                        PlayRemoteControl.setStatus(2, seek);
                      } else {
                        PlayRemoteControl.setStatus(1, seek);
                      }
                    }
                  });
                }

                // The duration read above from the VideoView goes to the remote display with
                // position 0.
                playlist.sendToRemote(remoteControl, total, 0);
              }
              // Cleared whether or not playback started, so later prepares depend only on
              // resumePlayback.
              initialStart = false; // 初回start終わった
            }

          });

      videoView.setOnCompletionListener(new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // 終点に到達しているので次の動画へ
          if (!playError) {
            playlist.saveMovieAttr();
            resumePlayback = true;
            setVideo(videoView, 1);
            return;
          }
          final PlayVideo video = PlayVideo.this;

          if (playlist.isCurrentFileInvalid()) {
            // 現在のアイテムが見つからないエラー発生場合
            showCompletionDialog();
            finish(); // 盲腸リターン
            return;
          }

          // For items that isFlvOrNew reports, only the next-or-exit dialog is offered; other
          // failures get the delete, keep or help dialog.
          if (playlist.isFlvOrNew()) {
            showCompletionDialog();
            return;
          }

          new AlertDialog.Builder(video).setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(StorageHelper.getStringById(R.string.playvideo_mes04))
              .setMessage(StorageHelper.getStringById(R.string.playvideo_mes05))
              .setPositiveButton(StorageHelper.getStringById(R.string.playvideo_mes06), new DialogInterface.OnClickListener() {
                // 動画を削除して一覧復帰
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                  // The list is reloaded and PLAY_NUM marked "*RET_DELETE" so the caller knows the
                  // list changed.
                  playlist.reloadList();
                  resultIntent.putExtra("PLAY_NUM", "*RET_DELETE");
                  video.finish();
                }
              }).setNegativeButton(StorageHelper.getStringById(R.string.playvideo_mes07), new DialogInterface.OnClickListener() {
                // 動画を残して一覧復帰
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                  video.finish();
                }
              }).setNeutralButton(StorageHelper.getStringById(R.string.playvideo_mes14), new DialogInterface.OnClickListener() {
                // ヘルプページに飛ぶ
                public void onClick(DialogInterface dialog, int which) {
                  // Opens the help page in a viewer app and closes the player.
                  Uri uri = Uri.parse("http://videoapp.example/help/play_error.html");
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(intent);
                  video.finish();
                }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                  video.finish();
                }
              }).show();
        }
      });

      videoView
          // OnErrorListenerを無名クラスで定義
          .setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
              playError = true;
              AppLog.log("PlayVideo", "play error=" + what);
              // Returning false lets VideoView run its own error handling, after which it calls
              // the completion listener, where playError selects the error dialogs.
              return false;
            }
          });

      // メニューバー復活を検出すればアクションバーの状態を追従させる
      videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
          AppLog.log("PlayVideo", "System UI" + visibility);
          if (playbackControls == null) return;

          //再生コントロールメニューが消されていたら復活
          if (((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) && !playbackControls.isShown()) {
            playbackControls.show();
          }
        }
      });

      // Non-null only after a configuration change, holding the bundle built in
      // onRetainNonConfigurationInstance.
      Bundle data = (Bundle) getLastNonConfigurationInstance();
      if (data != null) {
        // 画面回転された場合
        if (isScreenLocked()) {
          AppLog.log("PlayVideo", "screen locked, not start from return data");
        } else {
          // Direction 99 reloads the current item without moving; the seek then restores the saved
          // position and ISPLAYING decides whether onPrepared starts it.
          setVideo(videoView, 99);

          AppLog.log("PlayVideo", "Player re-started after device configuration change");
          int pos = data.getInt("POSITION");
          resumePlayback = data.getBoolean("ISPLAYING");
          AppLog.log("PlayVideo", "Video position: " + pos);
          AppLog.log("PlayVideo", "Video GetTime: " + data.getLong("GET_TIME"));
          videoView.seekTo(pos);
        }
      } else {
        // 初回だけ開始
        setVideo(videoView, 0);

        // 初回作動時のロックチェック
        if (isScreenLocked()) {
          // サービス起動されていなければ
          if (!serviceStarted) {
            AppLog.log("PlayVideo", "start service for initial lock screen mode");
            // When launched over the lock screen with background play on, playback goes straight
            // to the service with the playlist index and time 0.
            int iSeq = playlist.getIndex();
            if (MyPref.getPlayBackGround(this) && (!isFinishing())) {
              wasPlaying = true;
              startPlayService(iSeq, 0);
            }
          }
        }
      }
    }

    // 音出力異常関連のレシーバー登録
    noisyReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        AppLog.log("PlayVideo", "**Receive Intent NOSY** ");
        if (videoView != null) {
          videoView.pause();
        }
      }
    };
    registerReceiver(noisyReceiver, becomingNoisyFilter);
  }

  /**
   * 画面のシステムUIを切り替える
   */
  void applySystemUi() {
    // Does nothing unless the hide-system-UI preference is on; the status bar is hidden too only
    // in full-screen mode.
    if (!MyPref.getPlayHideNavigation(this)) return;

    final int flag = MyPref.getPlayFullscreen(this)
        ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    videoView.setSystemUiVisibility(flag);
  }

  // オプションメニュー用定数

  private final int commentMenuId = Menu.FIRST;
  private final int addToListMenuId = Menu.FIRST + 1;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Both items are marked always-show-as-action, so they sit in the action bar, which onCreate
    // hides at first.
    menu.add(0, addToListMenuId, 0, getString(R.string.playvideo_menu_addmylist))
        .setIcon(R.drawable.play_favorite)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, commentMenuId, 1, getString(R.string.playvideo_menu_comment))
        .setIcon(R.drawable.play_label)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  /**
   * マイリストへの動画追加
   */
  private void addToMyList() {
    // Does nothing when the playlist has no current item.
    final MovieInfo video = playlist.getCurrentItem();
    if (video != null) {
      final AddMyListHelper addMyList = new AddMyListHelper(this);
      addMyList.showAddMylistDialog(video, playlist.getDirPath());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case addToListMenuId:
        addToMyList();
        return true;
      case commentMenuId:
        playbackControls.showVideoInfo();
        return true;
      default:
        //強制ダイアログの場合には選択時にバックキーを押して終了する
        if (StorageHelper.isDialogShown()) {
          finish();
        }
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * 再生可能な動画が無い場合のダイアログを表示。
   */
  void showCompletionDialog() {

    // Positive moves forward one item and resumes; negative or cancel closes the player.
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(StorageHelper.getStringById(R.string.playvideo_mes08)).setMessage(StorageHelper.getStringById(R.string.playvideo_mes09))
        .setPositiveButton(StorageHelper.getStringById(R.string.playvideo_mes10), new DialogInterface.OnClickListener() {
          // 次の動画を再生
          @Override
          public void onClick(DialogInterface dialog, int which) {
            resumePlayback = true;
            setVideo(videoView, 1);
          }
        }).setNegativeButton(StorageHelper.getStringById(R.string.playvideo_mes11), new DialogInterface.OnClickListener() {
          // 再生終了
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          // 再生終了（# Cancel Listener）
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        }).show();
  }

  /**
   * 次の動画(インデックス移動）
   * 
   * @param videoView 動画ビュー
   * @param direction 進行方向 0=初回 1=進行 -1=戻り 99=現在の動画
   */
  private Integer setVideo(VideoView videoView, int direction) {
    // Repeats until seekAndGetPath, which moves by direction, returns a usable path. Null or
    // "error" finishes, and "nomp4" shows a toast and tries again. Example: moving +1 over an
    // unplayable A then a playable B takes two passes and loads B.
    String videoPath;
    while (true) {
      AppLog.log("PlayVideo", "SetVideo iUpDown:" + direction);

      //次のインデックスを取得
      videoPath = playlist.seekAndGetPath(direction);
      if (videoPath == null) {
        finish();
        return 1;

      } else if (videoPath.equals("error")) {
        Toast.makeText(this, StorageHelper.getStringById(R.string.playvideo_mes12), Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_CANCELED);
        finish(); // 終了して一覧に飛ぶ
        return 1;
      } else if (!videoPath.equals("nomp4")) {
        //正常なファイルを検出
        break;
      }

      Toast.makeText(getApplicationContext(), StorageHelper.getStringById(R.string.playvideo_mes13), Toast.LENGTH_SHORT).show();
      // On a first start an unplayable item ends the activity with RESULT_OK instead of skipping
      // onward.
      if (direction == 0) {
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        return 1;
      }
    }

    // 前後の動画に切り替える場合は一旦再生を停止する
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
      if ((direction == 1) || (direction == -1)) {
        videoView.stopPlayback();
        AppLog.log("PlayVideo", "stopPlayback()");
      }
    } else {
      AppLog.log("PlayVideo", "no!! stopPlayback()");
    }

    // The result is refreshed on every switch, so the caller always receives the last item loaded.
    resultIntent.putExtra("PLAY_NUM", playlist.getCurrentItem().baseName);
    setResult(Activity.RESULT_OK, resultIntent);
    playError = false; // 新規スタートではプレイ失敗フラグをオフ

    AppLog.log("PlayVideo", "Start:" + videoPath);
    videoView.setVideoPath(videoPath);

    // コントローラに動画情報を設定
    MovieAttr video = playlist.clearIsNewFlag();
    playbackControls.video = video;
    playbackControls.showTitleBar();

    // Returns 0 when a path was loaded and 1 when the activity is finishing.
    return 0;
  }

  /**
   * 画面ロック状態を確認する
   * 
   * @return true:ロックされている
   */
  private boolean isScreenLocked() {
    final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // True while the keyguard is up; this decides whether the service is kept and whether resuming
    // waits for unlock.
    return keyguardManager.inKeyguardRestrictedInputMode();
  }

  // アクティビティ復帰
  @Override
  public void onResume() {
    super.onResume();
    AppLog.log("PlayVideo", "OnResume");

    // While locked, resuming waits for ACTION_USER_PRESENT, whose receiver calls restartVideo.
    if (isScreenLocked()) {
      AppLog.log("PlayVideo", "locked screen , set unlockreceiver");
      registerUnlockReceiver();
      return;
    }

    // ロック解除状態において全ての停止状態からの復帰時
    restartVideo();
  }

  /**
   * Brings the foreground player back in sync: it does nothing if already playing, rebinds if the
   * binding was lost, or takes the position from a bound service and stops it.
   */
  void restartVideo() {
    AppLog.log("PlayVideo", "RestartVideoAndStopService()");
    // すでに再生中なら何もすることはない
    if (!serviceStarted && videoView.isPlaying()) {
      AppLog.log("PlayVideo", "RestartVideoAndStopService video is already playing!!!");
      return;
    }

    // サービスが起動中なのにサービスインスタンスが存在しない場合はリバインドするのみ
    if (serviceStarted && (playService == null)) {
      // The reconnection is asynchronous; onServiceConnected finishes the work because
      // rebindPending is set.
      rebindService();
      AppLog.log("PlayVideo", "RestartVideoAndStopService service is not starting!!!!");
      return;
    }

    // サービスを起動中の場合はサービスから位置を取得して現状を維持する
    int iPos = 0;
    if (playService != null) {
      boolean fChange = isMovieChanged();
      iPos = playService.getPosition();
      boolean isStop = !playService.isPlaying();

      AppLog.log("PlayVideo", "RestartVideoAndStopService() " + "iPos=" + iPos + " fChange=" + fChange
          + "  isStop:" + isStop);
      // A negative position or a stopped service means playback was ended from the service side,
      // so the player closes.
      if ((iPos < 0) || isStop) {
        // サービス停止リクエストが来ているなら本体終了させる
        finish();
      } else {
        // これまで再生動画と異なる場合、または再生位置が進んでいる場合はその位置から再生する
        if (fChange) {
          setVideo(videoView, 99);
          videoView.seekTo(iPos);
        } else if (iPos > 0) {
          setVideo(videoView, 99);
          videoView.seekTo(iPos);
        }
      }

      // 目の前にPlayVideoがあるなら、サービスは停止してかまわない
      stopPlayService(false);
    }

    // With no service iPos stays 0, so the VideoView resumes from its own position.
    if (iPos >= 0) {
      videoView.start();
    }
  }

  // Activityが一時停止する直前（バックグラウンドへ)
  @Override
  public void onPause() {
    super.onPause();
    AppLog.log("PlayVideo", "OnPause");

    // リモートコントロールの停止
    if (remoteControl != null) {
      remoteControl.unregister(this);
      remoteControl = null;
    }

    // 既にサービスを起動しているのであれば何もすることはない
    if (serviceStarted) {
      AppLog.log("PlayVideo", "OnPause in already started service, do nothing");
      return;
    }

    // 再生中の動画名・時間を保存
    pauseTime = System.currentTimeMillis();
    lastPosition = videoView.getCurrentPosition();
    wasPlaying = videoView.isPlaying();

    // Playback moves to the service only when the background-play preference is on, the activity
    // is not finishing and the video is playing.
    if (MyPref.getPlayBackGround(this) && (!isFinishing()) && videoView.isPlaying()) {
      startPlayService(lastPosition, pauseTime);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    AppLog.log("PlayVideo", "OnStop");
  }

  // ActivityのonRetainNonConfigurationInstance()メソッドをオーバーライドします。
  @Override
  public Object onRetainNonConfigurationInstance() {

    AppLog.log("PlayVideo", "onRetainNonConfigurationInstance");
    // プレイヤーの位置・状態・時間を保存
    AppLog.log("PlayVideo", "Saving video playback state");
    long getTime = System.currentTimeMillis();
    int pos = videoView.getCurrentPosition();
    // Counts as playing during the very first load, so a rotation before onPrepared still starts
    // the video.
    boolean isPlaying = videoView.isPlaying() || initialStart; // 初回スタート時はスタートする
    AppLog.log("PlayVideo", "Video position: " + pos + " Video is playing: " + isPlaying + "  initStart:"
        + initialStart);

    // onpauseで保存した状態から復元できる場合に修正
    if ((pos == 0) && !isPlaying && wasPlaying) {
      pos = lastPosition;
      getTime = pauseTime;
      AppLog.log("PlayVideo", "Video position from onPurse: " + pos + " Video is playing: " + wasPlaying);
      isPlaying = wasPlaying;
    }

    final Bundle retDatas = new Bundle();
    retDatas.putInt("POSITION", pos);
    retDatas.putBoolean("ISPLAYING", isPlaying);
    retDatas.putLong("GET_TIME", getTime);

    //システムUI自動非表示を停止
    if (playbackControls != null) {
      // Cancels the controller's pending auto-hide and its toast so they do not act on this
      // instance's views after it is gone.
      playbackControls.handler.removeCallbacks(playbackControls.hideRunnable);
      if (CustomMediaController.toast != null) {
        CustomMediaController.toast.cancel();
        CustomMediaController.toast = null;
      }
    }
    return retDatas;
  }

  // アクティビティが消える
  @Override
  public void onDestroy() {
    super.onDestroy();
    AppLog.log("PlayVideo", "OnDestroy");

    // 音出力異常関連のレシーバー解除
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException, which is
      // only logged.
      unregisterReceiver(noisyReceiver);
    } catch (IllegalArgumentException e) {
      AppLog.log("PlayVide", "unregister error onBecomeingNoisy");
    }

    // リモートコントロールの停止
    if (remoteControl != null) {
      // Clears the remote metadata before releasing the remote control.
      if (remoteControl != null) remoteControl.setMeta(null, null, null, null, -1L, 0L, 0, 0);
      remoteControl.unregister(this);
      remoteControl = null;
    }

    // The info toast holds this activity, so it is released with it.
    if (CustomMediaController.toast != null) {
      CustomMediaController.toast.cancel();
      CustomMediaController.toast = null;
    }

    // 警告画面など置いて無視して戻っても大丈夫なようにする
    finishActivity(Activity.RESULT_OK);
    unregisterUnlockReceiver();

    // ロック画面モードならサービスは動かしておく
    if (isScreenLocked()) {
      AppLog.log("PlayVideo", "unbind service");
      if (playService != null) {
        AppLog.log("PlayVideo", "stop service" + " unbindPlayService");
        try {
          unbindService(playServiceConnection);
        } catch (Exception e) {
          AppLog.log("PlayVideo unbindPlayservice", "exceptions" + e);
        }
      }
      playService = null;
      return;
    }

    // サービス停止
    stopPlayService(false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    return true;
  }

  /**
   * 実際のキーイベント処理
   * 
   * @param keyCode キーコード
   * @param fDirect 1:キー・リモート 2:画面ボタン
   */
  private void handleSkipKey(int keyCode, int fDirect) {

    // ２つ待ちは常に保留を外す
    handler.removeCallbacks(handleSingleKeyEvent);

    // ２つ待ちが保留されているなら
    if (singleKeyPending) {
      AppLog.log("PlayVideo:KeyPrevNext", "Double Start KeyCode=" + keyCode + " fDirect:" + fDirect);

      // 保留は常に外す
      singleKeyPending = false;

      // 前のキーが次送りなら
      if (pendingKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
          playbackControls.showVideoInfo();
        } else {
          addToMyList();
        }
      } else {
        // 前のキーが前送りなら
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
          addToMyList();
        } else {
          finish();
        }
      }
    } else {
      // 保留されていないなら
      AppLog.log("PlayVideo:KeyPrevNext", "Single Start KeyCode=" + keyCode + " fDirect:" + fDirect);

      // キーを保存して保留フラグ
      pendingKeyCode = keyCode;
      singleKeyPending = true;

      // 0.5秒のタイマーで2つ待ちハンドラを起動
      handler.postDelayed(handleSingleKeyEvent, 500);
    }
  }

  /**
   * イベントフック（主にキー入力）
   * 
   * @param keyCode キーコード
   * @param event キーイベント
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    AppLog.log("PlayVideo:KeyDown", "KeyCode=" + keyCode);
    // Only media next and previous are taken; all other keys keep their default handling.
    if (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
      return super.onKeyDown(keyCode, event);
    }

    handleSkipKey(keyCode, 1);
    // Returns false after handling the key, reporting it as not consumed.
    return false;
  }

  /**
   * サービスを開始
   * 
   * @param iSeq 再生位置
   * @param time 開始時間
   */
  private void startPlayService(int iSeq, long time) {
    AppLog.log("PlayVideo", "start service iSeq=" + iSeq);

    // Stays null until onServiceConnected runs for this binding.
    playService = null;
    Intent intent = new Intent(this, PlayService.class);
    StorageHelper.getHomeDirSlash();
    intent.putExtra("time", time);

    intent.putExtra("path00", playlist.getCurrentPath());
    intent.putExtra("seq00", iSeq);
    lastPlayedId = playlist.getCurrentItem().baseName;

    // Starting before binding keeps the service alive after the activity unbinds in onDestroy.
    startService(intent);
    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);

    serviceStarted = true;
    // The unlock receiver is registered so unlocking the screen brings playback back to the
    // activity.
    startServicePending = true; // serviceがbindした時点でstartが入る
    rebindPending = false;
    registerUnlockReceiver();
  }

  /**
   * サービスのリバインドを行う
   */
  private void rebindService() {
    // 既にサービス起動しているなら、サービスのリバインドを試みる
    if (!serviceStarted) return;

    AppLog.log("PlayVideo", "rebind service");
    // Only binds to the running service; no start intent is sent, so the service is not started
    // again.
    final Intent intent = new Intent(this, PlayService.class);

    rebindPending = true;
    startServicePending = false;

    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
    return;
  }

  /**
   * 前回プレイ動画から動画が変わっていればtrueを返す
   * 
   * @return true:変わっている
   */
  static boolean isMovieChanged() {
    // False without a service, true when the playlist has no current item, otherwise a base name
    // comparison with lastPlayedId.
    if (!serviceStarted) return false;
    if (PlayVideo.playlist.getCurrentItem() == null) return true;
    return (!PlayVideo.playlist.getCurrentItem().baseName.equals(PlayVideo.lastPlayedId));
  }

  // 画面ロック解除レシーバー
  class UnlockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent arg1) {
      AppLog.log("PlayVideo", "unlock screen");
      if (videoView.isShown()) restartVideo();
      else AppLog.log("PlayVideo", "unlock screen / but video screen is not showned???");
      unregisterUnlockReceiver();
    }
  }

  // サービスを停止する
  void stopPlayService(boolean fResetPending) {
    AppLog.log("PlayVideo", "stopPlayServie force=" + fResetPending);

    // ロック画面モードならサービスは停止しない
    if (isScreenLocked()) {
      AppLog.log("PlayVideo", "screen locked, not stop service");
      return;
    }

    // サービスを起動中なら停止処理
    if (serviceStarted) {
      AppLog.log("PlayVideo", "stop service");
      unregisterUnlockReceiver();
      AppLog.log("PlayVideo", "stop service unbindService");
      try {
        // Unbinding when no binding exists throws, which is only logged; the stop request is sent
        // anyway.
        unbindService(playServiceConnection);
      } catch (Exception e) {
        AppLog.log("stopPlayService", "exceptions" + e);
      }
      AppLog.log("PlayVideo", "stop service stop Intent");
      stopService(new Intent(this, PlayService.class));
      // Cleared even if unbinding failed, so later calls treat the service as gone.
      serviceStarted = false;
    }
  }

  private void registerUnlockReceiver() {
    // Already registered: nothing to do, which keeps onPause, startPlayService and onResume from
    // stacking receivers.
    if (unlockReceiverRegistered) return;
    AppLog.log("PlayVideo", "regist unlockreceiver");
    final IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    unlockReceiver = new UnlockReceiver();
    registerReceiver(unlockReceiver, screenIntentFilter);
    unlockReceiverRegistered = true;
  }

  private void unregisterUnlockReceiver() {
    if (!unlockReceiverRegistered) return;
    AppLog.log("PlayVideo", "unregist unlockreceiver");
    // Cleared before unregistering so a thrown exception cannot leave the flag set.
    unlockReceiverRegistered = false;

    try {
      unregisterReceiver(unlockReceiver);
    } catch (IllegalArgumentException e) {
      AppLog.log("PlayService", "unregister error unlock_receiver");
    }
  }

  /**
   * Static, so it is shared across instances, but each UnlockReceiver belongs to the instance that
   * registered it.
   */
  private static UnlockReceiver unlockReceiver = null;

  private ServiceConnection getServiceConnection() {
    return new ServiceConnection() {
      // Binding with PlayService
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // LocalBinder exposes the service object directly, so the activity calls it in the same
        // process.
        playService = ((PlayService.LocalBinder) service).service;
        AppLog.log("PlayVideo", "OnConnect" + " mStartServicePlay=" + startServicePending + " isPlaying="
            + videoView.isPlaying() + " isFi=" + isFinishing());

        // サービス開始処理
        AppLog.log("PlayVideo", "OnConnect mIsPlaying=" + wasPlaying);
        // Completes the handover started in onPause: the VideoView stops and the service begins
        // only if it still has a start pending.
        if (startServicePending && wasPlaying && (!isFinishing())) {
          AppLog.log("PlayVideo", "OnConnect start after stoped");
          videoView.stopPlayback();

          // 開始保留中ならサービスに再生を引き継ぐ
          AppLog.log("service", " PlayVideoOnStop() fonStart=" + playService.startPending);
          if (playService.startPending) {
            playService.startPending = false;
            playService.startPlay();
          }
        }
        startServicePending = false;

        // リバインドされた場合
        if (rebindPending) {
          AppLog.log("PlayVideo", "OnConnect start after rebind");
          boolean fChange = isMovieChanged();

          int iPos = playService.getPosition();
          boolean isStop = !playService.isPlaying();// サービス停止中ならtrue
          AppLog.log("onServiceConnected", "iPos=" + iPos + " fChange=" + fChange + "  isStop:" + isStop);

          if ((iPos < 0) || isStop) {
            finish();
          } else {
            // 切り替わっているなら追従してそのまま再生
            // 切り替わっていないなら再生位置が進んでいる場合にその位置から再生
            if (fChange) {
              setVideo(videoView, 99);
              videoView.seekTo(iPos);
            } else if (iPos > 0) {
              setVideo(videoView, 99);
              videoView.seekTo(iPos);
            }
          }

          // 無条件でplay中のサービスは前面停止
          stopPlayService(false);

          if (iPos >= 0) {
            videoView.start();
          }

          rebindPending = false;
        }
      }

      // Unbinding from PlayService
      @Override
      public void onServiceDisconnected(ComponentName name) {
        // serviceStarted stays unchanged, so a later restartVideo sees a started service with no
        // instance and rebinds.
        playService = null;
        AppLog.log("PlayVideo", "offConnect");
      }
    };
  }

}
