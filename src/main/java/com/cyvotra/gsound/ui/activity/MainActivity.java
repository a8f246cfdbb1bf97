/*
 * Runs the main tab screen of a Bluetooth DSP controller. It holds one fragment per tab, connects
 * through a serial Bluetooth service, and turns reply packets into changes to the shared profile
 * and app info. onCreate sets up views, keyboard watching, receivers and the tab listener, shows
 * the home tab, then fetches an advert and tune-file XML on a background thread. On connect, a
 * delayed hand-shake and init command go out, and handleDataPacket routes each reply by
 * SendManager's pending request type. A finished profile read rebuilds the per-channel EQ lists
 * and broadcasts a profile update; tabs past the first need a connected device and a passed
 * password check.
 */
package com.cyvotra.gsound.ui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.bluetooth.BluetoothSppService;
import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.dsp.ReceiveReport;
import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Eq;
import com.cyvotra.gsound.entity.EqItem;
import com.cyvotra.gsound.entity.MuteStatus;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.entity.WelcomeData;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.cyvotra.gsound.ui.fragment.BaseFragment;
import com.cyvotra.gsound.ui.fragment.ChannelFragment;
import com.cyvotra.gsound.ui.fragment.CrossoverFragment;
import com.cyvotra.gsound.ui.fragment.DelayFragment;
import com.cyvotra.gsound.ui.fragment.EqualizerFragment;
import com.cyvotra.gsound.ui.fragment.HomePageFragment;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.ByteUtils;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.NormalLoadPicture;
import com.cyvotra.gsound.utils.ToastUtil;
import com.cyvotra.gsound.utils.WindowUtil;
import com.cyvotra.gsound.view.AdShowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends BaseActivity {

	/**
	 * Log tag used by every LogUtil call in this activity.
	 */
	private String TAG = MainActivity.class.getSimpleName();

	/**
	 * Tab number (1 to 5) of the page on screen; loadPage sets it only when it finds a page, so it
	 * stays 0 until the first load.
	 */
	public int currPageIndex = 0;

	/**
	 * Fragment now on screen; switchFragment hides it when another tab loads, and keyboard and
	 * profile-update events are forwarded to it.
	 */
	private BaseFragment mCurrentPage = null;

	/**
	 * Static, so it is shared across instances; onKeyboardStateChanged sets it and each onResume
	 * clears it.
	 */
	public static boolean isKeyboardOpen = false;

	/**
	 * When true, the next onResume skips the device search once and clears the flag.
	 */
	private boolean isNoPermissionTip = false;

	/**
	 * Stops a second enable-Bluetooth dialog from stacking; either dialog button clears it.
	 */
	private boolean isBtDialogOpen = false;

	/**
	 * Set when the user refuses to turn Bluetooth on; the following onResume consumes it and skips
	 * the search, so the request is not shown again at once.
	 */
	private boolean isRejectOpenBT = false;

	private DspCommandManager commandManager;

	private SendManager sendManager;

	private ReceiveReport receiveReport = null;

	/**
	 * Holds profile-read chunks until ReceiveReport reports a whole file; emptied after the
	 * hand-shake and after each sync.
	 */
	private byte[] abyData;

	/**
	 * Emptied after the hand-shake and after the 10-byte init reply.
	 */
	private byte[] positionData;

	private BluetoothSppService bluetoothSppService;

	private Profile profile;

	private ProgressDialog progressDialog;

	/**
	 * Tab fragments are created lazily by loadPage; initView creates the home, delay and equalizer
	 * ones ahead of time.
	 */
	private HomePageFragment homePageFragment;
	private ChannelFragment channelFragment;
	private CrossoverFragment crossoverFragment;
	private DelayFragment delayFragment;
	private EqualizerFragment equalizerFragment;

	private RadioGroup tapRadioGroup;

	private AppInfo appInfo;

	/**
	 * Last phone and password typed in a set or modify dialog, kept so the TYPE_SET_PASSWORD reply
	 * can store them in appInfo.
	 */
	private String phone;
	private String password;

	/**
	 * Written by the XML thread, then read on the UI thread by loadAdFinishRunnable.
	 */
	private WelcomeData welcomeData;

	private Handler mHandler;

	/**
	 * The first layout pass records firstHeight, the full visible height that later passes compare
	 * against.
	 */
	private boolean mIsFirstLayout = true;

	/**
	 * Last keyboard state seen, so each open or close is reported once and not on every layout
	 * pass.
	 */
	private boolean mHasKeyboard = false;

	/**
	 * Last tab id handled; it starts at 0, so the first check event is always processed.
	 */
	private int currCheckedId = 0;

	/**
	 * Takes focus when the keyboard closes, pulling it out of any edit field.
	 */
	private View advancedLayout;

	/**
	 * Posted to the UI thread when the XML thread ends, whether parsing worked or not. The picture
	 * is fetched only if a Release entry was parsed with its open flag set, and it is shown in
	 * AdShowDialog for welcomeData.timeout.
	 */
	Runnable loadAdFinishRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (welcomeData != null && welcomeData.isOpen) {
					NormalLoadPicture picture = new NormalLoadPicture();
					picture.getPicture(welcomeData.url, new NormalLoadPicture.LoadPictureListener() {
						@Override
						public void loadFinish(Bitmap bitmap) {
							LogUtil.d(TAG, "加载图片完成了:url=" + welcomeData.url);
							new AdShowDialog(MainActivity.this, bitmap, welcomeData.timeout).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On ACTION_PROFILE_UPDATE this re-runs the current page's onResume so it redraws from the
	 * shared profile. handleSyncedFinish and the forget-password flow send this broadcast.
	 */
	private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(Common.ACTION_PROFILE_UPDATE)) {
				if (mCurrentPage != null) {
					mCurrentPage.onResume();
				}
			}
		}
	};

	/**
	 * On a sync exception this hides the progress dialog and picks the message by hand-shake
	 * state: a failed settings sync if the hand-shake had finished, a hand-shake failure if not.
	 */
	private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && Common.ACTION_SYNC_EXCEPTION.equals(action)) {
				progressDialog.dismiss();
				if (SendManager.get().handShake) {
					ToastUtil.ToastLong(mContext, R.string.dialog_synced_setting_failed);
				} else {
					ToastUtil.ToastLong(mContext, R.string.handshake_fail_tip);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);

		// initView must come before initEvent and loadPage, which use the radio group and
		// fragments. initValue must come before initEvent, whose listener reads appInfo,
		// sendManager and commandManager.
		initView();
		initKeyboard();
		initValue();
		initEvent();
		loadPage(1);
		loadAdImage();
	}

	private void initView() {
		tapRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		advancedLayout = findViewById(R.id.advancedLayout);

		// Only three pages are built here; loadPage creates the crossover and channel pages on
		// first use.
		homePageFragment = new HomePageFragment();
		delayFragment = new DelayFragment();
		equalizerFragment = new EqualizerFragment();
	}

	private void initValue() {
		profile = GsoundApplication.get().profile;
		appInfo = GsoundApplication.get().getAppInfo();
		// Starts as disconnected; only the connection listener sets it true.
		appInfo.setDeviceConnected(false);
		mHandler = new Handler();

		sendManager = SendManager.get();
		commandManager = new DspCommandManager();

		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot close it while a device sync is running.
		progressDialog.setCancelable(false);

		bluetoothSppService = new BluetoothSppService(this);
		// Listeners are attached before any scan so replies and connection events reach this
		// activity.
		bluetoothSppService.setDataReceivedListener(onDataReceivedListener);
		bluetoothSppService.setBluetoothConnectionListener(bluetoothConnectionListener);

		IntentFilter profileUpdateFilter = new IntentFilter();
		profileUpdateFilter.addAction(Common.ACTION_PROFILE_UPDATE);
		registerReceiver(profileUpdateReceiver, profileUpdateFilter);

		IntentFilter syncExceptionFilter = new IntentFilter();
		syncExceptionFilter.addAction(Common.ACTION_SYNC_EXCEPTION);
		// Both receivers registered here are unregistered in onDestroy.
		mContext.registerReceiver(sendReceiver, syncExceptionFilter);
	}

	private void initEvent() {
		tapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				LogUtil.e(TAG, "onCheckedChanged checkedId=" + checkedId + ",currCheckedId=" + currCheckedId);
				// Repeated events for the same id are ignored. The check(tabFirst) calls below
				// come back through here as a new id and load the home page.
				if (currCheckedId == checkedId) {
					return;
				}
				currCheckedId = checkedId;
				// An id not matched below falls back to the home page.
				int index = 1;
				switch (checkedId) {
					case R.id.tabFirst:
						index = 1;
						break;
					case R.id.tabSecond:
						index = 2;
						break;
					case R.id.tabThird:
						index = 3;
						break;
					case R.id.tabFourth:
						index = 4;
						break;
					case R.id.tabFive:
						index = 5;
						break;
				}

				// Example: picking tabThird while disconnected shows the tip and re-checks
				// tabFirst, which re-enters this listener with index 1.
				if (index > 1) {
					if (!appInfo.isDeviceConnected()) {
						showNormalTipDialog(R.string.dialog_not_connect_error);
						tapRadioGroup.check(R.id.tabFirst);
					} else {
						// Without authorisation the tab reverts to home. If no password has been
						// fetched, one is requested (TYPE_GET_PASSWORD stores the reply). If the
						// device has none, the set-password dialog opens. Otherwise the password
						// dialog receives checkedId so a correct entry can re-open the chosen tab.
						if (appInfo.isAuthorised) {
							loadPage(index);
						} else {
							tapRadioGroup.check(R.id.tabFirst);
							if (!appInfo.hasGotPassword) {
								sendManager.sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
							} else {
								if (appInfo.noPasswordAfterConnect) {
									showSetPasswordDialog();
								} else {
									showPasswordDialog(checkedId);
								}
							}
						}
					}
				} else {
					loadPage(index);
				}

			}
		});
	}

	private void loadAdImage() {

		// The network read and parse run off the main thread, because Android forbids network I/O
		// on it.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 访问XML
				try {
					URL url = new URL("http://vendor.example/files/advertise.xml");
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					// 7000 ms connect timeout; any network or parse failure lands in the catch
					// below.
					httpURLConnection.setConnectTimeout(7000);
					httpURLConnection.connect();

					InputStream inputStream = httpURLConnection.getInputStream();

					// 创建pull解析器解析xml

					XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();

					// A null encoding lets the parser detect it from the stream.
					myParser.setInput(inputStream, null);

					int event = myParser.getEventType();

					StringBuilder builder = null;
					while (event != XmlPullParser.END_DOCUMENT) {
						String name = myParser.getName();
						switch (event) {
							case XmlPullParser.START_TAG:
								// Each start tag begins a new text buffer, so the end tag sees
								// only the text gathered since the latest start tag.
								builder = new StringBuilder();
								if (name.equalsIgnoreCase("Release")) {
									// 广告配置:名称,版本,是否显示,显示时长
									welcomeData = new WelcomeData();
									// Release attributes are read by position: 0 name, 1 version,
									// 2 open when "yes", 3 timeout. A non-numeric timeout throws
									// and ends the parse.
									welcomeData.name = myParser.getAttributeValue(0);
									welcomeData.version = myParser.getAttributeValue(1);
									welcomeData.isOpen = "yes".equalsIgnoreCase(myParser.getAttributeValue(2));
									welcomeData.timeout = Integer.valueOf(myParser.getAttributeValue(3));
								} else if (name.equalsIgnoreCase("TuneFilesEN")) {
									// Tune-file tags store their first attribute under an _Url key
									// here and their inner text under a _Values key at the end
									// tag.
									DspPreferenceUtil.setString(MainActivity.this, "TuneFilesEN_Url", myParser.getAttributeValue(0));
								} else if (name.equalsIgnoreCase("TuneFilesCN")) {
									DspPreferenceUtil.setString(MainActivity.this, "TuneFilesCN_Url", myParser.getAttributeValue(0));
								}
								break;
							case XmlPullParser.TEXT:
								// 解析字符串 文本
								builder.append(myParser.getText().trim());
								break;
							case XmlPullParser.END_TAG:
								// 保存标签内的文本
								if (name.equals("Release")) {
									if (welcomeData != null) {
										// The trimmed text inside Release becomes the picture URL
										// that loadAdFinishRunnable loads.
										welcomeData.url = builder.toString();
									}
								} else if (name.equalsIgnoreCase("TuneFilesEN")) {
									DspPreferenceUtil.setString(MainActivity.this, "TuneFilesEN_Values", builder.toString());
								} else if (name.equalsIgnoreCase("TuneFilesCN")) {
									DspPreferenceUtil.setString(MainActivity.this, "TuneFilesCN_Values", builder.toString());
								}
								break;
						}
						event = myParser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always posted, even after an exception; the runnable checks welcomeData itself.
				runOnUiThread(loadAdFinishRunnable);
			}
		});
		thread.start();
	}

	/**
	 * Maps 1 home, 2 crossover, 3 equalizer, 4 delay, 5 channel; any other index leaves page null
	 * and nothing changes.
	 */
	private void loadPage(int index) {
		LogUtil.i(TAG, "currPageIndex=" + currPageIndex + ",index=" + index);
		BaseFragment page = null;
		switch (index) {
			case 1:
				if (homePageFragment == null) {
					homePageFragment = new HomePageFragment();
				}
				page = homePageFragment;
				break;
			case 2:
				if (crossoverFragment == null) {
					crossoverFragment = new CrossoverFragment();
				}
				page = crossoverFragment;
				break;
			case 3:
				if (equalizerFragment == null) {
					equalizerFragment = new EqualizerFragment();
				}
				page = equalizerFragment;
				break;
			case 4:
				if (delayFragment == null) {
					delayFragment = new DelayFragment();
				}
				page = delayFragment;
				break;
			case 5:
				if (channelFragment == null) {
					channelFragment = new ChannelFragment();
				}
				page = channelFragment;
				break;
		}
		if (page != null) {
			currPageIndex = index;
			// Pops every sub-page the old tab pushed, so a tab shown later starts at its top
			// level.
			if (mCurrentPage != null) {
				int backCount = mCurrentPage.getFragmentManager().getBackStackEntryCount();
				for (int i = 0; i < backCount; i++) {
					mCurrentPage.getFragmentManager().popBackStack();
				}
			}
			// switchFragment hides the old page and adds or shows the new one before mCurrentPage
			// moves on.
			switchFragment(mCurrentPage, page);
			mCurrentPage = page;
		}
	}

	private void initKeyboard() {
		// Keyboard state is inferred from the visible window frame: if mJudgeKeyboardHeight were
		// 300, a drop from 1800 to 1000 (800) reports open, and a return to 1800 (0) reports
		// closed.
		globalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				globalView.getWindowVisibleDisplayFrame(r);
				if (mIsFirstLayout) {
					mIsFirstLayout = false;
					firstHeight = r.height();
				} else {
					int visibleHeight = r.height();
					// A frame taller than the first one gives a negative difference and is
					// ignored.
					if (firstHeight - visibleHeight >= 0) {
						if (!mHasKeyboard && firstHeight - visibleHeight > mJudgeKeyboardHeight) {
							mHasKeyboard = true;
							onKeyboardStateChanged(-3);
						} else if (mHasKeyboard && (firstHeight - visibleHeight < mJudgeKeyboardHeight)) {
							mHasKeyboard = false;
							onKeyboardStateChanged(-2);
						}
					}
				}
			}
		});

	}

	/**
	 * -3 means the keyboard opened and -2 means it closed; other codes do nothing.
	 */
	public void onKeyboardStateChanged(int stateCode) {
		switch (stateCode) {
			case -3:
				isKeyboardOpen = true;
				LogUtil.d(TAG, "打开键盘");
				if (mCurrentPage != null) {
					mCurrentPage.onSoftKeyBoardOpen();
				}
				break;
			case -2:
				isKeyboardOpen = false;
				LogUtil.d(TAG, "收起键盘");
				// Moving focus here takes it away from the edit field that had the keyboard.
				advancedLayout.requestFocus();
				if (mCurrentPage != null) {
					mCurrentPage.onSoftKeyBoardHide();
				}
				break;
		}
	}

	/**
	 * With no from page, to is added the first time and shown after that. Otherwise from is
	 * hidden; hide and show fire no lifecycle callbacks, so onResume and onPause are called by
	 * hand on re-shown and hidden pages.
	 */
	public void switchFragment(Fragment from, Fragment to) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (from == null) {
			if (!to.isAdded()) {
				transaction.add(R.id.container, to).commit();
			} else {
				transaction.show(to).commit();
			}
		} else {
			if (!to.isAdded()) {
				transaction.hide(from).add(R.id.container, to).commit();
				from.onPause();
			} else {
				transaction.hide(from).show(to).commit();
				to.onResume();
				from.onPause();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back pops one sub-page of the current tab and refreshes it; with none left, the app
		// leaves the foreground and the activity is not finished.
		if (mCurrentPage != null) {
			int backCount = mCurrentPage.getFragmentManager().getBackStackEntryCount();
			LogUtil.d(TAG, "onBackPressed backCount=" + backCount);
			if (backCount > 0) {
				mCurrentPage.getFragmentManager().popBackStack();
				mCurrentPage.onResume();
			} else {
				AppUtils.hideFromForeground(this);
			}
		} else {
			AppUtils.hideFromForeground(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(profileUpdateReceiver);
		unregisterReceiver(sendReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		isKeyboardOpen = false;
		// The first resume after a refused enable request only clears the flag. Otherwise an
		// unconnected device triggers a search with auto-connect, unless isNoPermissionTip asks to
		// skip once.
		if (isRejectOpenBT) {
			isRejectOpenBT = false;
		} else {
			if (!bluetoothSppService.isDeviceConnected()) {
				if (!isNoPermissionTip) {
					findDevices(true);
				} else {
					isNoPermissionTip = false;
				}
			}
		}
	}

	/**
	 * A null adapter means no Bluetooth support and shows a toast. A disabled adapter leads to the
	 * enable dialog. Otherwise a scan starts, connecting only when needConnect is set.
	 */
	private void findDevices(boolean needConnect) {
		if (bluetoothSppService.getBluetoothAdapter() == null) {
			ToastUtil.ToastLong(this, R.string.not_support_bluetooth);
		} else {
			if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
				toOpenBluetooth();
			} else {
				bluetoothSppService.scanDevice(needConnect);
			}
		}
	}

	private BluetoothSppService.OnDataReceivedListener onDataReceivedListener = new BluetoothSppService.OnDataReceivedListener() {
		@Override
		public void onDataReceived(byte[] data) {
			handleDataPacket(data);
		}

		@Override
		public void receivedException() {
			LogUtil.e(TAG, getString(R.string.receive_exception_tip));
			if (bluetoothSppService.isDeviceConnected()) {
				ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
			}
			progressDialog.dismiss();
			sendManager.disconnect();
			appInfo.setDeviceConnected(false);
		}
	};

	private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothSppService.BluetoothConnectionListener() {
		@Override
		public void startConnect() {
			// While a connection starts, the home page shows the device as not connected.
			if (mCurrentPage != null
					&& mCurrentPage instanceof HomePageFragment) {
				((HomePageFragment) mCurrentPage).setDeviceConnected(false);
			}
		}

		@Override
		public void onConnected() {
			LogUtil.d(TAG, "连接成功 deviceName=" + bluetoothSppService.getDeviceName());
			appInfo.setDeviceConnected(true);

			// handShakeRunnable runs 200 ms later on mHandler, which was created on the main
			// thread in initValue.
			mHandler.postDelayed(handShakeRunnable, 200);
			ToastUtil.ToastLong(mContext, R.string.device_connected_tip);

			if (mCurrentPage != null
					&& mCurrentPage instanceof HomePageFragment) {
				((HomePageFragment) mCurrentPage).setDeviceConnected(true);
			}
		}

		@Override
		public void onDisconnected() {
			// Resets the sender, hides progress, marks the device disconnected, starts a new
			// search with auto-connect, then updates the home page.
			sendManager.disconnect();
			if (bluetoothSppService.isDeviceConnected()) {
				ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
			}
			dismissProcess();
			progressDialog.dismiss();
			appInfo.setDeviceConnected(false);
			findDevices(true);

			if (mCurrentPage != null
					&& mCurrentPage instanceof HomePageFragment) {
				((HomePageFragment) mCurrentPage).setDeviceConnected(false);
			}
		}

		@Override
		public void onConnectTimeOut() {
			// A connect timeout closes the progress dialog and starts a new search.
			progressDialog.dismiss();
			LogUtil.e(TAG, "30s 连接时间到");
			findDevices(true);
		}
	};

	/**
	 * Sends the hand-shake, then queues the init command as TYPE_INIT_PROFILES; handleDataPacket
	 * handles both replies by type.
	 */
	private Runnable handShakeRunnable = new Runnable() {
		@Override
		public void run() {
			sendManager.handShakeDevice();
			sendManager.sendNeedReturn(commandManager.genInitCommand(), SendManager.TYPE_INIT_PROFILES);
		}
	};

	/**
	 * Acts only while sendManager waits for a reply, and sendManager.type decides what the bytes
	 * mean. Most branches release the sender with sendComplete at once; the read and open-scene
	 * branch releases it only once a whole file has parsed.
	 */
	private void handleDataPacket(byte[] data) {
		if (data != null && sendManager.needWait) {
			switch (sendManager.type) {
				case SendManager.TYPE_HAND_SHAKE:
					// The hand-shake reply sets up slope tables, marks the hand-shake done and
					// resets all parse buffers.
					GsoundApplication.get().initHpLpSlopeArr();

					sendManager.handShakeComplete();
					receiveReport = new ReceiveReport();
					abyData = new byte[0];
					positionData = new byte[0];
					dismissProcess();
					break;
				case SendManager.TYPE_INIT_PROFILES:
					// Only a 10-byte init reply is used: it fills volume and scene, shows
					// progress, starts the full profile read and queues a password request.
					// sendComplete runs whatever the length.
					if (data.length == 10) {
						handleReadProfile(data);
						positionData = new byte[0];
						progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
						progressDialog.show();
						sendManager.readCurrentProfiles();
						sendManager.sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
					}
					SendManager.get().sendComplete();
					break;
				case SendManager.TYPE_READ_PROFILES:
				case SendManager.TYPE_OPEN_SCENE:
					// Each chunk is appended and the whole buffer re-parsed. A parse exception is
					// only printed, and receiveReport keeps its last value; positive iSignal and
					// iType mean a whole file arrived.
					abyData = ByteUtils.appendByteArray(abyData, data);
					try {
						receiveReport = AppUtils.DSP_ParseRespone(abyData, receiveReport);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
						receiveReport.dspCeoff = commandManager.parseDspCeoff(receiveReport.file.file_dat);
						LogUtil.d(TAG, "解析完成:" + receiveReport);
						SendManager.get().sendComplete();
						progressDialog.dismiss();
						LogUtil.d(TAG, "解析完成 flag=" + receiveReport.dspCeoff.flag + ",dspCeoff.crc =" + receiveReport.dspCeoff.crc + ",crc2=" + receiveReport.dspCeoff.crc2);
						// On a CRC mismatch the dialog's confirm resets the profile to defaults
						// and cancel keeps it, and both finish the sync. On a match the profile is
						// rebuilt from the coefficients.
						if (receiveReport.dspCeoff.crc != receiveReport.dspCeoff.crc2) {
							final AppDialog crcErrorDialog = new AppDialog(this);
							crcErrorDialog.setCancelable(false);
							crcErrorDialog.setText(getString(R.string.synced_crc_error_tip_title), getString(R.string.synced_crc_error_tip_message));
							crcErrorDialog.setConfirmText(getString(R.string.confirm));
							crcErrorDialog.setCancelText(getString(R.string.cancel));
							crcErrorDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
								@Override
								public void onConfirm() {
									crcErrorDialog.dismiss();
									profile.initProfile();
									handleSyncedFinish();
								}

								@Override
								public void onCancel() {
									crcErrorDialog.dismiss();
									handleSyncedFinish();
								}
							});
							crcErrorDialog.show();
						} else {
							profile.buildFromDspCeoff(receiveReport.dspCeoff);
							ToastUtil.ToastLong(this, R.string.dialog_synced_setting_success);
							handleSyncedFinish();
						}
					}
					break;
				case SendManager.TYPE_NORMAL_COMMEND:
					sendManager.sendComplete();
					break;
				case SendManager.TYPE_GET_PASSWORD:
					// Password and phone stored from the raw reply bytes.
					appInfo.setPasswordInfo(data);
					sendManager.sendComplete();
					break;
				case SendManager.TYPE_SET_PASSWORD:
					// Stores the phone and password typed in the set dialog, since the reply only
					// confirms them.
					appInfo.setPasswordInfo(password, phone);
					sendManager.sendComplete();
					showNormalTipDialog(R.string.dialog_tip_title, R.string.dialog_set_password_success);
					break;
				case SendManager.TYPE_CLEAR_PASSWORD:
					// A clear reply resets the stored device password info.
					appInfo.initDevicePasswordInfo();
					sendManager.sendComplete();
					break;
				// Any other type, such as TYPE_CHANGE_PASSWORD, just releases the sender.
				default:
					sendManager.sendComplete();
					break;
			}
		}
	}

	/**
	 * Broadcasts the update so the current page redraws and resets the parse buffer. It then
	 * rebuilds channelEqList with one list per channel and one EqItem per band, e.g. 2 channels of
	 * 10 bands give 2 lists with positions 0 to 9. Each item starts unselected, with modifyGain
	 * equal to its band gain.
	 */
	private void handleSyncedFinish() {
		sendBroadcast(new Intent(Common.ACTION_PROFILE_UPDATE));
		receiveReport = new ReceiveReport();
		abyData = new byte[0];
		GsoundApplication.get().channelEqList.clear();
		for (int i = 0; i < profile.channelNumber; i++) {
			int j = 0;
			ArrayList<EqItem> eqItems = new ArrayList<>();
			for (Eq eq : profile.channels[i].eqArray) {
				EqItem eqItem = new EqItem();
				eqItem.position = j++;
				eqItem.eq = eq;
				eqItem.modifyGain = eq.eqGain;
				eqItem.selected = false;
				eqItems.add(eqItem);
			}
			GsoundApplication.get().channelEqList.add(eqItems);
		}
		// The debug-mode tip shows once per profile; the flag is set right after, so later syncs
		// skip it.
		if (!profile.isJoinDebugMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.join_debug_mode_tip);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			profile.isJoinDebugMode = true;
		}
	}

	private void handleReadProfile(byte[] data) {
		// Byte layout: 3 source, 4 main volume, 5 sub volume, 6 scene, 8 and 7 the scene state
		// bits.
		profile.source = data[3];
		profile.mainVolume = data[4];
		profile.subVolume = data[5];
		profile.scene = data[6];
		profile.sceneState = ByteUtils.byteToBinaryArray(data[8], data[7]);
		// 设备上报的音量值越大越小声,转换为界面音量
		if (profile.mainVolume >= Profile.MAIN_VOLUME_MAX) {
			profile.mainVolume = Profile.VOLUME_MIN;
			profile.mainVolumeMute = MuteStatus.MUTE;
		} else {
			profile.mainVolume = Profile.MAIN_VOLUME_MAX - (profile.mainVolume);
			profile.mainVolumeMute = MuteStatus.UN_MUTE;
		}
		if (profile.subVolume >= Profile.SUB_VOLUME_MAX) {
			profile.subVolume = Profile.VOLUME_MIN;
			profile.subVolumeMute = MuteStatus.MUTE;
		} else {
			profile.subVolume = Profile.SUB_VOLUME_MAX - (profile.subVolume);
			profile.subVolumeMute = MuteStatus.UN_MUTE;
		}
	}

	/**
	 * Loads coefficients from a local file and checks the CRC pair. On a mismatch, confirm resets
	 * the profile and cancel leaves it. On a match the profile is rebuilt and, once the hand-shake
	 * is done, every setting is pushed to the device.
	 */
	public void updateProfileWithDspCeoff(String fileUrl) {
		progressDialog.setMessage(getString(R.string.dialog_synced_setting_to_device));
		progressDialog.show();
		DspCeoff dspCeoff = commandManager.readFromLocalFile(fileUrl);
		if (dspCeoff.crc != dspCeoff.crc2) {
			progressDialog.dismiss();
			final AppDialog crcErrorDialog = new AppDialog(mContext);
			crcErrorDialog.setCancelable(false);
			crcErrorDialog.setText(getString(R.string.synced_crc_error_tip_title), getString(R.string.synced_crc_error_tip_message));
			crcErrorDialog.setConfirmText(getString(R.string.confirm));
			crcErrorDialog.setCancelText(getString(R.string.cancel));
			crcErrorDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
				@Override
				public void onConfirm() {
					crcErrorDialog.dismiss();
					GsoundApplication.get().profile.initProfile();
				}

				@Override
				public void onCancel() {
					crcErrorDialog.dismiss();
				}
			});
			crcErrorDialog.show();
		} else {
			GsoundApplication.get().profile.buildFromDspCeoff(dspCeoff);
			if (SendManager.get().handShake) {
				sendAllSettingsToDevice();
			}
			progressDialog.dismiss();
			ToastUtil.ToastLong(mContext, R.string.dialog_synced_setting_success);
		}
	}

	/**
	 * Per channel it builds HPF, LPF, gain with mute and phase, delay, then one EQ command per
	 * band numbered from 1. For 4 channels of 10 bands that is 4 × 14 = 56 commands, sent in that
	 * order.
	 */
	private void sendAllSettingsToDevice() {
		Profile profile = GsoundApplication.get().profile;
		ArrayList<byte[]> commends = new ArrayList<>();
		for (int i = 0; i < profile.channelNumber; i++) {
			Channel channel = profile.channels[i];
			commends.add(commandManager.getHpfCmd(i,
					channel.crossover.getHPBypass(),
					channel.crossover.getHPFs(),
					channel.crossover.getHPSlope(),
					channel.crossover.getHPType()));
			commends.add(commandManager.getLpfCmd(i,
					channel.crossover.getLPBypass(),
					channel.crossover.getLPFs(),
					channel.crossover.getLPSlope(),
					channel.crossover.getLPType()));
			commends.add(commandManager.getGainCmd(i,
					channel.gain,
					channel.mute,
					channel.phase));
			commends.add(commandManager.getDelayCmd(i,
					channel.delay));
			for (int j = 0; j < channel.eqArray.length; j++) {
				commends.add(commandManager.getEqCmd(i,
						j + 1,
						channel.eqArray[j].freq,
						channel.eqArray[j].eqFactor,
						channel.eqArray[j].eqGain));
			}
		}

		for (byte[] command : commends) {
			sendManager.sendValue(command);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i(TAG, "requestCode=" + requestCode);
		// After Bluetooth settings, the enable dialog returns if the adapter is still off. An
		// approved enable request scans without auto-connect, and a refusal sets isRejectOpenBT
		// for the next onResume.
		if (requestCode == Common.REQUEST_CODE_SETTINGS) {
			LogUtil.d(TAG, "设置蓝牙返回:" + bluetoothSppService.isDeviceConnected());
			if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
				toOpenBluetooth();
			}
		} else if (requestCode == Common.REQUEST_ENABLE_BLUETOOTH) {
			if (resultCode == RESULT_OK) {
				bluetoothSppService.scanDevice(false);
			} else {
				LogUtil.d(TAG, "拒绝蓝牙打开");
				isRejectOpenBT = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void toOpenBluetooth() {

		// OK opens the system enable request and Settings opens Bluetooth settings; both clear the
		// guard so the dialog can show again.
		if (!isBtDialogOpen) {
			isBtDialogOpen = true;
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
			builder.setMessage(R.string.open_bluetooth_message);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Common.REQUEST_ENABLE_BLUETOOTH);
					isBtDialogOpen = false;
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), Common.REQUEST_CODE_SETTINGS);
					dialog.dismiss();
					isBtDialogOpen = false;
				}
			});
			builder.show();
		}
	}

	/**
	 * Tip with a fixed not-connected title; the keyboard is hidden when it shows and when it is
	 * dismissed.
	 */
	public void showNormalTipDialog(int message) {
		LogUtil.d(TAG, "show set password dialog.");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_not_connect_title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WindowUtil.hideSoftInput(MainActivity.this);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		WindowUtil.hideSoftInput(this);
	}

	/**
	 * Same as the one-argument version, but with the caller's title.
	 */
	public void showNormalTipDialog(int title, int message) {
		LogUtil.d(TAG, "show set password dialog.");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WindowUtil.hideSoftInput(MainActivity.this);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		WindowUtil.hideSoftInput(this);
	}

	/**
	 * Set-password form for a device with no password; the reply is handled as TYPE_SET_PASSWORD.
	 */
	public void showSetPasswordDialog() {
		LogUtil.d(TAG, "show set password dialog.");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
		builder.setView(dialogView);
		final AppCompatEditText phoneEdit = (AppCompatEditText) dialogView.findViewById(R.id.phone_edit);
		final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id.password_edit);
		phoneEdit.setHint("less than 11 digits phone number");
		passwordEdit.setHint(R.string.dialog_password_hint);
		builder.setTitle(R.string.dialog_set_password_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				phone = phoneEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// AlertDialog buttons close the dialog after the click, so on bad input the form
				// closes and the error tip shows. A 5-character password fails; 6 characters with
				// any non-empty phone pass.
				if (password.length() != 6 || phone.length() == 0) {
					showNormalTipDialog(R.string.dialog_password_and_phone_error);
				} else {
					sendManager.sendNeedReturn(commandManager.setPassword(password, phone), SendManager.TYPE_SET_PASSWORD);
					WindowUtil.hideSoftInput(MainActivity.this);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Compares the typed text with the stored hardwarePassword.
	 */
	public void showPasswordDialog(final int nextTabId) {
		LogUtil.d(TAG, "show password dialog.");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
		builder.setView(dialogView);
		final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id.password_edit);
		passwordEdit.setHint(R.string.dialog_password_hint);
		builder.setTitle(getString(R.string.dialog_password_title, appInfo.hardwarePhone));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				String password = passwordEdit.getText().toString();
				if (appInfo.hardwarePassword.equals(password)) {
					appInfo.isAuthorised = true;
					// The earlier revert set currCheckedId to tabFirst, so re-checking the wanted
					// tab re-enters the tab listener, which now loads that page.
					if (nextTabId > 0) {
						tapRadioGroup.check(nextTabId);
					}
				} else {
					showNormalTipDialog(R.string.dialog_password_error);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.dialog_forget_password_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showForgetPasswordDialog();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Confirm resets the profile to defaults, tells pages to redraw and sends the clear command;
	 * its reply resets the stored password info.
	 */
	private void showForgetPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_forget_password_title);
		builder.setMessage(R.string.dialog_forget_password_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				profile.initProfile();
				sendBroadcast(new Intent(Common.ACTION_PROFILE_UPDATE));
				sendManager.sendNeedReturn(commandManager.cleanUpPassword(), SendManager.TYPE_CLEAR_PASSWORD);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Modify form prefilled with the stored phone, validated like the set form; its command is
	 * sent as TYPE_CHANGE_PASSWORD.
	 */
	private void showPasswordModifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
		builder.setView(dialogView);
		final AppCompatEditText phoneEdit = (AppCompatEditText) dialogView.findViewById(R.id.phone_edit);
		final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id.password_edit);
		phoneEdit.setText(appInfo.hardwarePhone);
		phoneEdit.setHint(appInfo.hardwarePhone);
		passwordEdit.setHint(appInfo.hardwarePassword);
		builder.setTitle(R.string.dialog_modify_password_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WindowUtil.hideSoftInput(MainActivity.this);
				phone = phoneEdit.getText().toString();
				password = passwordEdit.getText().toString();
				if (password.length() != 6 || phone.length() == 0) {
					showNormalTipDialog(R.string.dialog_password_and_phone_error);
				} else {
					sendManager.sendNeedReturn(commandManager.setPassword(password, phone), SendManager.TYPE_CHANGE_PASSWORD);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideSoftKeyBoard();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
