/*
 * Shows the stored list entries with checkboxes and lets the user refresh them from the server,
 * add an open list by its number, add daily pickups, delete entries, and start the download screen
 * with the checked entries. The list data and the running tasks sit in static fields, so they
 * outlive a recreated activity, and onCreate and onResume point any still-running task back at the
 * current screen. MyListLoadTask and MyListLoginTask log in through LoginClient off the main
 * thread, then merge or add their results into mylistItems and call refreshList to rebuild the
 * ListView adapter. Check state is saved through MyListCheckFile before DownProc opens and again
 * in onDestroy. Keys from the device and from the media remote both go through handleRemoteKey,
 * where a second next or previous press within 500 ms picks download, settings or close.
 */
package jp.quanonex.miku2go;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity instance is recreated on rotation and similar events, while the static fields below
 * keep the list, the tasks and the key state across instances.
 */
public class DownList extends Activity {
	/**
	 * Set to true by both task constructors and reset only in onCreate; onPause dismisses a task's
	 * progress dialog only while it is set.
	 */
	static boolean busy;
	/**
	 * The most recent refresh task; onCreate, onResume and onPause attach it to or detach it from
	 * the live activity while isBusy() is true.
	 */
	static MyListLoadTask listTask;
	static MyListLoginTask loginTask;
	/**
	 * The shared list behind the ListView adapter. MyListLoadTask.onPostExecute can replace it
	 * with a merged list, and the delete, pickup and open-list paths change it in place.
	 */
	static List<MyListItem> mylistItems = new ArrayList<MyListItem>();
	static List<MovieInfo> pickupItems = new ArrayList<MovieInfo>();
	static MyListStore listManager = new MyListStore();
	static MyListCheckFile listStorage = new MyListCheckFile();
	/**
	 * Index into the downlist_pickup string array. It is seeded from DownAtrConfig and updated as
	 * the user picks a radio item, and a value above zero at startup makes onCreate call
	 * confirmPickup.
	 */
	static int selectedPickup = 0;
	/**
	 * Holds the first next or previous key of a pending two-key sequence, and keyPending says
	 * whether that first key is still inside its 500 ms window.
	 */
	static int lastKeyCode = 0;
	static boolean keyPending = false;

	private final int menuSettingId = Menu.FIRST;
	/**
	 * Set only when the launching intent's action is ACTION_CALL, and cleared once onResume has
	 * started the download.
	 */
	private boolean startByShortcut = false;
	PlayRemoteControl remoteControl = null;

	private final Handler handler = new Handler();
	/**
	 * Posted by handleRemoteKey 500 ms after a lone next or previous press; when it runs, the next
	 * press begins a new sequence instead of completing one.
	 */
	private final Runnable keyTimeout = new Runnable() {
		@Override
		public void run() {
			keyPending = false;
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list is read from storage and the saved check marks are applied before refreshList
		// first binds the adapter, so the first screen already shows the stored state.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downlist);
		StorageHelper.initialize(getApplicationContext());

		getActionBar().setDisplayHomeAsUpEnabled(true);

		MyListStore.readList(mylistItems);
		MyListCheckFile.loadCheckList(mylistItems);
		AppLog.log("DownListCreate", "read list" + mylistItems.size());
		busy = false;
		startByShortcut = false;

		// A task started before a rotation still points at the old activity; pointing it at this
		// instance lets its onPostExecute refresh or show errors on the visible screen.
		if (listTask != null && listTask.isBusy()) {
			listTask.activity = this;
		}
		if (loginTask != null && loginTask.isBusy()) {
			loginTask.activity = this;
		}

		/* Set SD info on windows title. */
		try {
			// getFreeSpaceText may throw, for example when no storage is present, and the
			// exception is swallowed so the default title stays.
			setTitle("Miku2Go    (SD: " + StorageHelper.getFreeSpaceText() + ")");
		}
		catch (Exception e) {
		}

		/* Set key action by shortcut. */
		Intent thisIntent = getIntent();
		// getAction() is null when the activity is started by an explicit intent with no action,
		// which the else branch below logs.
		String action = thisIntent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_CALL)) {
				AppLog.log("DownList", "start set from shortcut action" + action);
				startByShortcut = true;
			}
			else {
				AppLog.log("DownList", "start unknown action" + action);
			}
		}
		else {
			AppLog.log("DownList", "start no action");
		}

		refreshList(this);

		/***************************************************/
		/* Assign Button Action */
		/***************************************************/
		/* Reflesh button */
		((Button) findViewById(R.id.reflesh)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = MyPref.getId(DownList.this.getBaseContext());
				String password = MyPref.getPass(DownList.this.getBaseContext());
				// A null or empty stored id or password stops the refresh before any task or
				// progress dialog is created.
				if (userName == null || password == null || userName.equals("") || password.equals("")) {
					showError(StorageHelper.getStringById(R.string.downlist_no_account), DownList.this);
					return;
				}

				ListRequest request = new ListRequest(userName, password, false);
				listTask = new MyListLoadTask(DownList.this);
				listTask.callback = new MyListLoadTask.ListCallback() {
					@Override
					public void onListReady(ListResult result) {
						// This callback runs only when the refresh ends with login code 6, the
						// two-step case, and it asks for a code and a device name.
						super.onListReady(result);

						// number is always null in this handler, so OK always takes the
						// ListRequest branch and sends the entered code and device name with
						// twoStepFlag true.
						final String number = null;
						AppLog.log("DownList", "twostep_textin for reflesh mylist or add mylist ");

						AlertDialog.Builder alert = new AlertDialog.Builder(DownList.this);
						final View textInEntryView = getLayoutInflater().inflate(R.layout.twostep_code, null);
						final EditText text = (EditText) textInEntryView.findViewById(R.id.twostep_code);
						final EditText textDeviceName = (EditText) textInEntryView.findViewById(R.id.twostep_device_name);
						{
							// Pre-fills the device name field with the label CookieStorage holds,
							// so the user can confirm it instead of typing it.
							textDeviceName.setText(CookieStorage.getDeviceLabel());
						}
						alert.setTitle(StorageHelper.getStringById(R.string.downlist_mes126)).setView(textInEntryView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String codeEntered = text.getText().toString();
								String deviceName = textDeviceName.getText().toString();
								AppLog.log("DownList", "twostep textin");
								if (number != null) {
									TwoStepRequest loginRequest = new TwoStepRequest(codeEntered, deviceName, number);
									loginRequest.codeSent = true;
									loginTask = new MyListLoginTask(DownList.this);
									loginTask.callback = null;
									loginTask.execute(loginRequest);
								}
								else {
									ListRequest request = new ListRequest(codeEntered, deviceName, true);
									listTask = new MyListLoadTask(DownList.this);
									// With a null callback, a second code-6 result on this retry
									// goes to showError rather than to another code prompt.
									listTask.callback = null;
									listTask.execute(request);
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						}).show();
					}
				};
				listTask.execute(request);
			}
		});

		/* Add open My List button */
		((Button) findViewById(R.id.add_open_mylist)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String userName = MyPref.getId(DownList.this.getBaseContext());
				final String password = MyPref.getPass(DownList.this.getBaseContext());
				if (userName == null || password == null || userName.equals("") || password.equals("")) {
					showError(StorageHelper.getStringById(R.string.downlist_no_account), DownList.this);
					return;
				}

				final EditText text = new EditText(DownList.this);
				text.setInputType(InputType.TYPE_CLASS_NUMBER);

				new AlertDialog.Builder(DownList.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(StorageHelper.getStringById(R.string.downlist_add_open)).setMessage(StorageHelper.getStringById(R.string.downlist_add_open_d)).setView(text).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String testStr = text.getText().toString();
						// Only a typed number of 7 or 8 digits goes on; for example "12345" fails
						// and the error shows the typed text with a closing parenthesis added.
						if (testStr == null || !(testStr.length() == 7 || testStr.length() == 8)) {
							showError(StorageHelper.getStringById(R.string.downlist_add_open_error) + testStr + ")", DownList.this);
							return;
						}
						final String codeEntered = testStr;

						// The open list's number travels in the code field, which MyListLoginTask
						// turns into the placeholder item and then queries.
						TwoStepRequest loginRequest = new TwoStepRequest(userName, password, codeEntered);
						loginTask = new MyListLoginTask(DownList.this);
						loginTask.callback = new MyListLoginTask.LoginCallback() {
							@Override
							public void onLoginResult(LoginResult result) {
								super.onLoginResult(result);
								// Unlike the refresh path, number is the entered list number here,
								// so OK always retries the login with codeSent true for that same
								// number.
								final String number = codeEntered;
								AppLog.log("DownList", "twostep_textin for reflesh mylist or add mylist ");

								AlertDialog.Builder alert = new AlertDialog.Builder(DownList.this);
								final View textInEntryView = getLayoutInflater().inflate(R.layout.twostep_code, null);
								final EditText text = (EditText) textInEntryView.findViewById(R.id.twostep_code);
								final EditText textDeviceName = (EditText) textInEntryView.findViewById(R.id.twostep_device_name);
								{
									textDeviceName.setText(CookieStorage.getDeviceLabel());
								}
								alert.setTitle(StorageHelper.getStringById(R.string.downlist_mes126)).setView(textInEntryView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										String codeEntered = text.getText().toString();
										String deviceName = textDeviceName.getText().toString();
										AppLog.log("DownList", "twostep textin");
										if (number != null) {
											TwoStepRequest loginRequest = new TwoStepRequest(codeEntered, deviceName, number);
											loginRequest.codeSent = true;
											loginTask = new MyListLoginTask(DownList.this);
											loginTask.callback = null;
											loginTask.execute(loginRequest);
										}
										else {
											ListRequest request = new ListRequest(codeEntered, deviceName, true);
											listTask = new MyListLoadTask(DownList.this);
											listTask.callback = null;
											listTask.execute(request);
										}
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}
								}).show();
							}
						};
						loginTask.execute(loginRequest);
					}
				}).setNegativeButton(StorageHelper.getStringById(R.string.downlist_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		});

		/* Daily Mylist button */
		((Button) findViewById(R.id.get_day_vocaloid)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = MyPref.getId(DownList.this.getBaseContext());
				String password = MyPref.getPass(DownList.this.getBaseContext());
				// Seeds the dialog's selected radio item with the configured pickup count before
				// the account check runs.
				selectedPickup = DownAtrConfig.getNumDailyPickup();
				if (userName == null || password == null || userName.equals("") || password.equals("")) {
					showError(StorageHelper.getStringById(R.string.downlist_no_account), DownList.this);
					return;
				}

				final String[] items = StorageHelper.getStringArrayById(R.array.downlist_pickup);
				new AlertDialog.Builder(DownList.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(StorageHelper.getStringById(R.string.downlist_add_pickup)).setSingleChoiceItems(items, selectedPickup, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						selectedPickup = item;
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						AppLog.log("DownList", items[selectedPickup] + " be added");
						// confirmPickup gets the shared list and this activity, and the listener
						// passed in saves check marks and redraws when that confirmation ends.
						DailyPickup.confirmPickup(selectedPickup, listManager, mylistItems, DownList.this, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								MyListCheckFile.saveCheckList(mylistItems);
								refreshList(DownList.this);
							}
						});
						MyListCheckFile.saveCheckList(mylistItems);
						refreshList(DownList.this);
					}
				}).show();
			}
		});

		/* Download button */
		((Button) findViewById(R.id.download)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});

		/***************************************************/
		/* Mylist control */
		/***************************************************/

		ListView lv = (ListView) findViewById(R.id.m_list_view);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Entries with an empty id and fixed entries cannot be deleted; a fixed entry
				// shows an explanation. The handler returns false on every path.
				if (mylistItems != null) {
					MyListItem lItem = mylistItems.get(position);
					if (lItem.id == null || lItem.id.equals("")) {
						return false;
					}
					else if (lItem.isFixed()) {
						showError(StorageHelper.getStringById(R.string.downlist_mes103), DownList.this);
						return false;
					}
					final String[] items = { StorageHelper.getStringById(R.string.downlist_mes104) + mylistItems.get(position).name + "\"", StorageHelper.getStringById(R.string.downlist_cancel) };
					new AlertDialog.Builder(DownList.this).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int select) {
							if (select == 0) {
								// Delete is item 0 of the two-entry menu; Cancel, item 1, does
								// nothing.
								MyListStore.deleteItem(mylistItems, position, true);
								refreshList(DownList.this);
							}
						}
					}).show();
				}
				return false;
			}
		});

		/***************************************************/
		/* Assign Other component Action */
		/***************************************************/
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, final int position, long id) {
			}
		});

		/* Hide premium button */
		((Button) findViewById(R.id.premium)).setVisibility(View.GONE);

		/***************************************************/
		/* Confirm daily pickup */
		/***************************************************/
		selectedPickup = DownAtrConfig.getNumDailyPickup();
		// At startup, a configured pickup count above zero runs the pickup confirmation once, with
		// the same save-and-redraw listener the button uses.
		if (selectedPickup > 0) {
			DailyPickup.confirmPickup(selectedPickup, listManager, mylistItems, this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					MyListCheckFile.saveCheckList(mylistItems);
					refreshList(DownList.this);
				}
			});
		}

		/***************************************************/
		/* Start if download has run. */
		/***************************************************/
		if (DownProc.isDownloading()) {
			// If a download is already running, the check marks are saved and DownProc opens at
			// once; onActivityResult then closes this screen if the download is still running.
			MyListCheckFile.saveCheckList(mylistItems);
			Intent outIntent = new Intent(this, DownProc.class);
			startActivityForResult(outIntent, 0);
		}
		/***************************************************/
		/* Set debug menu */
		/***************************************************/
		else {
			EtcMisc.announceDebugMenu(this);
		}

		setupRemoteControl();
		return;
	}

	/**
	 * Set remote control
	 */
	@SuppressLint("NewApi")
	private void setupRemoteControl() {
		// Remote control is used only on API 26 and later. Any earlier registration is removed
		// first so only one PlayRemoteControl is live for this screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppLog.log("DownList", "setRemoteKeyEvent PlayRemoteContrl.setLister");
			if (remoteControl != null) {
				remoteControl.unregister(this);
			}
			remoteControl = new PlayRemoteControl(this, false, false, DPList.class);
			// The listener slots map to next, previous, stop and then two play slots, and both
			// play slots start a download through handleRemoteKey.
			PlayRemoteControl.setListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// next
					DownList.this.handleRemoteKey(KeyEvent.KEYCODE_MEDIA_NEXT);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// previous
					DownList.this.handleRemoteKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// stop. close page.
					DownList.this.handleRemoteKey(KeyEvent.KEYCODE_MEDIA_STOP);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// start download.
					DownList.this.handleRemoteKey(KeyEvent.KEYCODE_MEDIA_PLAY);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// play. start download.
					DownList.this.handleRemoteKey(KeyEvent.KEYCODE_MEDIA_PLAY);
				}
			}, null);
			reportScreen();
		}
	}

	/**
	 * tell screen to service
	 */
	@SuppressLint("NewApi")
	private void reportScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Reports this screen to the remote-control service under the name "downlist", with
			// placeholder text and zero numbers.
			remoteControl.setMeta("downlist", "--", "--", null, 0, 0, 0, 0);
		}
	}

	/**
	 * Start download.
	 */
	private void startDownload() {
		/* check sd card. */
		if (!MyListStore.sdCardReady()) {
			// The storage check comes first, so no extras are built and no check marks are saved
			// when storage is unavailable.
			showError(StorageHelper.getStringById(R.string.downlist_mes123), DownList.this);
			return;
		}
		/* check mylist. */
		if (mylistItems.size() == 0) {
			showError(StorageHelper.getStringById(R.string.downlist_mes100), DownList.this);
			return;
		}
		/* check checked Mylist item. */
		Intent outIntent = new Intent(this, DownProc.class);
		// Each chosen entry adds three keys in a row: the first entry gives ML0 id, ML1 name and
		// ML2 color, the second ML3 to ML5. A count of zero therefore means nothing was chosen.
		int count = 0; // three extras per item.
		for (int i = 0; i < mylistItems.size(); i++) {
			MyListItem item = mylistItems.get(i);
			// An entry is sent when it is checked and either selectable or has color 102; all
			// other checked entries are left out.
			if (item.checked && (item.isSelectable() || item.color == 102)) {
				AppLog.log("DownList", "checked item=" + mylistItems.get(i).name);
				outIntent.putExtra("ML" + Integer.toString(count++), item.id);
				outIntent.putExtra("ML" + Integer.toString(count++), item.name);
				outIntent.putExtra("ML" + Integer.toString(count++), item.color);
			}
		}
		if (count == 0) {
			showError(StorageHelper.getStringById(R.string.downlist_mes102), DownList.this);
			return;
		}
		// Check marks are saved before DownProc starts, so the download screen and a later restart
		// read the same selection.
		MyListCheckFile.saveCheckList(mylistItems);
		startActivityForResult(outIntent, 0);
	}

	/**
	 * Request login task
	 */
	final class ListRequest {
		/**
		 * Arguments for one MyListLoadTask run; the two-step retry reuses userName and password
		 * for the entered code and the device name.
		 */
		String userName;
		String password;
		boolean twoStepFlag;

		ListRequest(String user, String pass, boolean flag) {
			userName = user;
			password = pass;
			twoStepFlag = flag;
		}
	}

	/**
	 * Response login task
	 */
	final static class ListResult {
		/**
		 * resultCode 0 means success, 1 to 7 are login codes, and a list fetch failure n becomes
		 * 100 + n. items and pickups are set only when the login succeeded.
		 */
		int resultCode;
		List<MyListItem> items;
		List<MovieInfo> pickups;
		String message;
	}

	/**
	 * Login asynchronously
	 */
	public static final class MyListLoadTask extends AsyncTask {
		/**
		 * The task's own flag, read by isBusy(); it is set in the constructor and cleared at the
		 * end of onPostExecute.
		 */
		private boolean busy;
		ProgressDialog progressDialog;
		Activity activity;
		ListCallback callback;

		/**
		 * Has an empty default. The activity overrides it to prompt for a two-step code when a
		 * refresh ends with result code 6.
		 */
		public static class ListCallback {
			public void onListReady(ListResult result) {
			}
		}

		/**
		 * Runs off the main thread. It logs in, then fetches the list into out.items and maps each
		 * failure to a message string. For example, a list fetch that returns 2 gives resultCode
		 * 102 and downlist_mes111.
		 */
		@Override
		protected final Object doInBackground(Object[] request) {
			ListRequest req = (ListRequest) request[0];
			LoginClient client = new LoginClient();

			ListResult out = new ListResult();
			int loginRet = client.login(req.userName, req.password, req.twoStepFlag);
			if (loginRet != 0) {
				/* Login error */
				out.resultCode = loginRet;
				int detailMsgId = R.string.downlist_mes109;
				// Login codes 3 to 7 each get their own message, and any other non-zero code falls
				// back to downlist_mes109.
				switch (loginRet) {
				case 3:
					detailMsgId = R.string.downlist_mes106;
					break;
				case 4:
					detailMsgId = R.string.downlist_mes107;
					break;
				case 5:
					detailMsgId = R.string.downlist_mes108;
					break;
				case 6:
					detailMsgId = R.string.downlist_mes124;
					break;
				case 7:
					detailMsgId = R.string.downlist_mes125;
					break;
				}
				AppLog.log("GetListRet", "LoginHttp ret=" + loginRet);
				out.message = StorageHelper.getStringById(detailMsgId);
			}
			else {
				/* Mylist */
				out.items = new ArrayList<MyListItem>();
				out.pickups = new ArrayList<MovieInfo>();
				int listResult = client.getMyListList(out.items);
				if (listResult != 0) {
					out.resultCode = listResult + 100;
					int detailMsgId = R.string.downlist_mes113;
					switch (listResult) {
					case 1:
						detailMsgId = R.string.downlist_mes110;
						break;
					case 2:
						detailMsgId = R.string.downlist_mes111;
						break;
					case 3:
						detailMsgId = R.string.downlist_mes112;
						break;
					}
					out.message = StorageHelper.getStringById(detailMsgId);
				}
				else {
					out.resultCode = 0;
				}
			}

			return out;
		}

		/**
		 * Runs on the main thread. It closes the progress dialog, then chooses between the
		 * two-step callback, merging the fetched list, or showing the error message.
		 */
		@Override
		protected final void onPostExecute(Object res) {
			ListResult result = (ListResult) res;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			// Code 6 can only come from the login step, because list fetch failures are shifted
			// above 100.
			if (result.resultCode == 6) {
				AppLog.log("GetMListRet.onPostExecute", "twostep login");
				if (callback != null) {
					callback.onListReady(result);
				}
				else {
					AppLog.log("GetMListRet.onPostExecute", "twostep no callback");
					showError("two step login error(wrong number??)", activity);
				}
			}
			else if (result.resultCode == 0) {
				MyListItem[] mylistItemArray = new MyListItem[result.items.size()];
				MyListItem[] ret_mylistItemArray = result.items.toArray(mylistItemArray);

				List<MyListItem> newList = new ArrayList<MyListItem>();
				for (MyListItem aItem : ret_mylistItemArray) {
					newList.add(aItem);
				}

				pickupItems = new ArrayList<MovieInfo>(result.pickups);

				// mergeLists combines the stored and fetched entries, and the shared list is
				// replaced only when it returns a non-null list.
				List<MyListItem> valid_list = listManager.mergeLists(mylistItems, newList);
				if (valid_list != null) {
					mylistItems = valid_list;
				}

				// activity is null while onPause has detached the task; the merged list is still
				// stored and is drawn when the screen refreshes again.
				if (activity != null) {
					refreshList(activity);
				}
			}
			else {
				showError(result.message, activity);
			}
			busy = false;
		}

		/**
		 * Must be built on the main thread, since it creates and shows the progress dialog from
		 * the given activity right away.
		 */
		public MyListLoadTask(Activity parent) {
			activity = parent;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(StorageHelper.getStringById(R.string.downlist_mes105));
			progressDialog.setIndeterminate(true);
			DownList.busy = true;
			progressDialog.show();
			busy = true;
		}

		/**
		 * Synchronized so that other threads read the flag under the same lock as the task object.
		 */
		public final synchronized boolean isBusy() {
			return busy;
		}
	}

	/**
	 * Request login task
	 */
	final class TwoStepRequest {
		/**
		 * Arguments for one MyListLoginTask run. code holds the open list's number and codeSent
		 * marks a retry after a two-step prompt.
		 */
		String userId;
		String password;
		String code;
		boolean codeSent;

		TwoStepRequest(String user, String pass, String enteredCode) {
			userId = user;
			password = pass;
			codeSent = false;
			code = enteredCode;
			AppLog.log("CheckMListCall", "MListNumber" + enteredCode);
		}
	}

	/**
	 * Response login task
	 */
	final static class LoginResult {
		/**
		 * resultCode 0 means item was filled; login codes stay as they are and open-list failure n
		 * becomes 100 + n.
		 */
		int resultCode;
		MyListItem item;
		String message;
	}

	/**
	 * Login asynchronously
	 */
	public static final class MyListLoginTask extends AsyncTask {
		/**
		 * The task's own busy flag for isBusy(); the constructor sets it and onPostExecute clears
		 * it.
		 */
		private boolean busy;
		ProgressDialog progressDialog;
		Activity activity;
		LoginCallback callback;

		public static class LoginCallback {
			public void onLoginResult(LoginResult result) {
			}
		}

		/**
		 * Runs off the main thread. It logs in with the stored account, then asks for the open
		 * list's details into a placeholder item whose color is 100 and whose number is the
		 * entered code.
		 */
		@Override
		protected final Object doInBackground(Object[] request) {
			TwoStepRequest req = (TwoStepRequest) request[0];
			LoginClient client = new LoginClient();

			LoginResult out = new LoginResult();
			String entered = req.code;
			out.item = new MyListItem("undefined", entered, true);
			out.item.color = 100;

			int loginRet = client.login(req.userId, req.password, req.codeSent);
			if (loginRet != 0) {
				/* Login error */
				out.resultCode = loginRet;
				int detailMsgId = R.string.downlist_mes109;
				switch (loginRet) {
				case 3:
					detailMsgId = R.string.downlist_mes106;
					break;
				case 4:
					detailMsgId = R.string.downlist_mes107;
					break;
				case 5:
					detailMsgId = R.string.downlist_mes108;
					break;
				case 6:
					detailMsgId = R.string.downlist_mes124;
					break;
				case 7:
					detailMsgId = R.string.downlist_mes125;
					break;
				}
				AppLog.log("CheckMList", "LoginHttp ret=" + loginRet);
				out.message = StorageHelper.getStringById(detailMsgId);
			}
			else {
				// A one-slot array lets getOpenMyListInfo pass back a lock message, which case 2
				// shows in parentheses.
				String[] lockMsg = { "" };
				int openRet = client.getOpenMyListInfo(entered, out.item, lockMsg);
				switch (openRet) {
				case 1:
					out.message = StorageHelper.getStringById(R.string.downlist_mes115);
					break;
				case 2:
					out.message = entered + StorageHelper.getStringById(R.string.downlist_mes116) + "(" + lockMsg[0] + ")";
					break;
				case 3:
					out.message = StorageHelper.getStringById(R.string.downlist_mes117);
					break;
				case 4:
					out.message = entered + StorageHelper.getStringById(R.string.downlist_mes116);
					break;
				default:
					out.message = StorageHelper.getStringById(R.string.downlist_mes118);
					break;
				}
				// On success the default mes118 message is also set but not shown, because only
				// non-zero results display it. For example, openRet 3 gives resultCode 103 and
				// downlist_mes117.
				if (openRet == 0) {
					out.resultCode = 0;
				}
				else {
					out.resultCode = openRet + 100;
				}
			}

			return out;
		}

		@Override
		protected final void onPostExecute(Object res) {
			LoginResult result = (LoginResult) res;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (result.resultCode == 6) {
				AppLog.log("GetMListRet.onPostExecute", "twostep login");
				if (callback != null) {
					callback.onLoginResult(result);
				}
				else {
					AppLog.log("GetMListRet.onPostExecute", "twostep no callback");
					showError("two step login error(wrong number??)", activity);
				}
			}
			else if (result.resultCode == 0) {
				// addOpenItem receives the filled item and the shared list, and the screen is
				// redrawn only while an activity is attached.
				listManager.addOpenItem(mylistItems, result.item);
				if (activity != null) {
					refreshList(activity);
				}
			}
			else {
				showError(result.message, activity);
			}
			busy = false;
		}

		/**
		 * Like MyListLoadTask's constructor, it must be built on the main thread because it shows
		 * its progress dialog immediately.
		 */
		public MyListLoginTask(Activity parent) {
			activity = parent;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(StorageHelper.getStringById(R.string.downlist_mes114));
			progressDialog.setIndeterminate(true);
			DownList.busy = true;
			progressDialog.show();
			busy = true;
		}

		public final synchronized boolean isBusy() {
			return busy;
		}
	}

	/**
	 * update checkbox. show and store.
	 */
	static void refreshList(Activity activity) {
		// The layout is chosen by the stored size setting: up to 6 uses mlist_item06, 7 to 10
		// mlist_item10, 11 to 14 mlist_item, and more mlist_item20. For example, 12 gives
		// mlist_item.
		int preferenceHeight = MyPref.getMylistSize(activity);

		int resource = R.layout.mlist_item20;

		if (preferenceHeight <= 6) {
			resource = R.layout.mlist_item06;
		}
		else if (preferenceHeight <= 10) {
			resource = R.layout.mlist_item10;
		}
		else if (preferenceHeight <= 14) {
			resource = R.layout.mlist_item;
		}
		else {
			resource = R.layout.mlist_item20;
		}

		// A new adapter is bound on every call, so the view always reflects the current
		// mylistItems reference, including one swapped in by a merge.
		FolderListAdapter adapter = new FolderListAdapter(activity, resource, mylistItems);
		((ListView) activity.findViewById(R.id.m_list_view)).setAdapter(adapter);
		return;
	}

	/** menu item pushed. **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single settings item is added and always shown in the action bar; its id is
		// Menu.FIRST.
		super.onCreateOptionsMenu(menu);
		/*** setting item ***/
		MenuItem setting = menu.add(0, menuSettingId, 0, StorageHelper.getStringById(R.string.menu_setting));
		setting.setIcon(android.R.drawable.ic_menu_manage);
		setting.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/** begin at menu push. **/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Request code 1 separates the settings screen from DownProc's code 0, though onActivityResult
	 * treats both the same way.
	 */
	private void openSettings() {
		Intent outIntent = new Intent(this, jp.quanonex.miku2go.MyPref.class);
		startActivityForResult(outIntent, 1);
	}

	/**
	 * The home case has no return, so after finish() it falls through to the dialog check and the
	 * super call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case menuSettingId:
			openSettings();
			return true;

		case android.R.id.home:
			finish();
		}
		if (StorageHelper.isDialogShown()) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/** back to DownList page **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the settings or download screen returns; the list is redrawn so changes made
		// there show up.
		refreshList(this);
		ListView list = (ListView) findViewById(R.id.m_list_view);
		list.invalidate(); // update screen.
		if (DownProc.isDownloading()) {
			finish();
		}
	}

	/** called when back to active. **/
	@Override
	public void onResume() {
		super.onResume();
		AppLog.log("DownList", "onResume");

		/* Log present. */
		if (!DownProc.isDownloading()) {
			new DebugLogSender(this).confirmSend();
		}

		// onPause detaches the running tasks, so their results reach this screen again.
		if (listTask != null && listTask.isBusy()) listTask.activity = this;
		if (loginTask != null && loginTask.isBusy()) loginTask.activity = this;
		if (remoteControl == null) {
			setupRemoteControl();
		}
		if (startByShortcut) {
			AppLog.log("DownList", " start download by shortcut");
			startByShortcut = false;
			startDownload();
		}

		return;
	}

	/** device pause. **/
	@Override
	public void onPause() {
		// busy here is the static DownList.busy; a task's dialog is dismissed only while it is
		// set, but the dialog reference and the activity are cleared either way.
		super.onPause();
		// Detaches a running task from this activity and drops its dialog. This stops
		// onPostExecute from touching a paused screen. onResume re-attaches the task.
		if (listTask != null && listTask.isBusy()) {
			if (busy && listTask.progressDialog != null && listTask.progressDialog.isShowing()) {
				listTask.progressDialog.dismiss();
			}
			listTask.progressDialog = null;
			listTask.activity = null;
		}
		if (loginTask != null && loginTask.isBusy()) {
			if (busy && loginTask.progressDialog != null && loginTask.progressDialog.isShowing()) {
				loginTask.progressDialog.dismiss();
			}
			loginTask.progressDialog = null;
			loginTask.activity = null;
		}

		// The remote control is dropped on every pause, and onResume builds a new one because the
		// field is then null.
		if (remoteControl != null) {
			AppLog.log("Miku2go", "unRegist remote control");
			remoteControl.unregister(this);
			remoteControl = null;
		}
		return;
	}

	/** device destroy. **/
	@Override
	public void onDestroy() {
		// The check marks are saved on destroy as well, so a later onCreate restores them through
		// loadCheckList.
		super.onDestroy();
		if (remoteControl != null) {
			remoteControl.unregister(this);
			remoteControl = null;
		}

		MyListCheckFile.saveCheckList(mylistItems);
		return;
	}

	/** show error message. **/
	static void showError(String message, Activity activity) {
		// A null activity, as when a task is detached, makes the error silent rather than building
		// a dialog on nothing.
		if (activity == null) {
			return;
		}
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
		return;
	}

	/**
	 * Handle remote key.
	 */
	private boolean handleRemoteKey(int key) {
		// Returns false for next and previous, so onKeyDown consumes them. It returns true for
		// every other key, which then goes to the default handling.
		boolean ret = true;
		if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_MEDIA_NEXT) {
			AppLog.log("KeyDown", "Prev or Next KeyCode=" + key);
			handler.removeCallbacks(keyTimeout);
			// A second press inside the window completes a pair: Next then Next downloads, Prev
			// then Next opens settings, and Prev then Prev closes the screen. Next then Prev does
			// nothing.
			if (keyPending) {
				keyPending = false;
				if (lastKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
						startDownload();// Next -> Next -> start download
					}
				}
				else {
					if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
						openSettings();// Prev -> Next -> open setting
					}
					else {
						finish();// Prev -> Prev -> finish
					}
				}
			}
			else {
				lastKeyCode = key;
				keyPending = true;
				// A lone press only arms the window; if no second press comes within 500 ms,
				// keyTimeout clears keyPending and the press has no effect.
				handler.postDelayed(keyTimeout, 500); // 500msec
			}
			ret = false;
		}
		else if (key == KeyEvent.KEYCODE_MEDIA_STOP) {
			finish();
		}
		else if (key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			startDownload();
		}
		return ret;
	}

	/** Menu control by hard key. **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Device keys share the remote's key handling, and only keys that handleRemoteKey does not
		// consume reach the default handler.
		AppLog.log("Miku2Go:KeyDown", "KeyCode=" + keyCode);
		boolean ret = handleRemoteKey(keyCode);
		if (ret) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
