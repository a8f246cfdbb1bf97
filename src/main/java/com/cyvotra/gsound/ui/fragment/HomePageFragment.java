/*
 * Home screen for controlling a connected audio DSP. It covers main and sub volume with mute, the
 * input source, six stored scene slots, and loading or saving coefficient files. Every handler
 * first edits the shared Profile from GsoundApplication. It then builds a command with
 * DspCommandManager and sends it through SendManager. onCreateView must run initView, initEvent
 * and initValue in that order. onResume redraws the whole screen from the profile via initHomeData
 * without sending anything back to the device.
 */
package com.cyvotra.gsound.ui.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.entity.MuteStatus;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.ToastUtil;
import com.cyvotra.gsound.utils.UiUtils;
import com.cyvotra.gsound.view.CircleProgressBar;
import com.cyvotra.gsound.view.OnProgressChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds view references, index-aligned button lists and the current source index. The audio state
 * itself lives in the shared Profile, which handlers change before sending a command.
 */
public class HomePageFragment extends BaseFragment {
    /**
     * Connection and authorisation flags, checked before any file or scene action. Taken from
     * GsoundApplication in initView.
     */
    private AppInfo appInfo;
    /**
     * The same Profile instance as GsoundApplication.get().profile, so changes made here are seen
     * by every other reader of that object, and initHomeData redraws from it.
     */
    private Profile profile;

    private ImageView mainVolumeDownImage,
            mainVolumeUpImage, subVolumeDownImage, subVolumeUpImage, mainMuteButton, subMuteButton;
    private CircleProgressBar mProgressBarMain, mProgressBarSub;
    private ProgressBar btConnectStateProgress;
    private ImageView bluetoothConnectStateImage;
    /**
     * Six slot buttons in pos1 to pos6 order. List position i stands for profile.sceneState[i].
     */
    private List<RadioButton> sceneButtonList = new ArrayList<>();
    /**
     * The three source lists are index-aligned: positions 0 to 4 are BT, OPT, DSD, AUX and CH_H in
     * each. These match the indices chosen in onSourcesChangeListener and updateSourceText.
     * Reordering one list alone would check the wrong radios or send the wrong source code.
     */
    private List<RadioButton> sourceButtonList = new ArrayList<>();
    private List<RadioButton> sourceButtonTextList = new ArrayList<>();
    /**
     * Device-side source codes. setSelectSource sends the code found at the radio index, not
     * profile.source.
     */
    private List<Byte> sourceCodeList = new ArrayList<>();
    /**
     * Starts at SOURCE_CH_H while currSourceIndex starts at 0. updateSourceText resets both from
     * the profile on every resume.
     */
    private int currSource = Profile.SOURCE_CH_H;
    private int currSourceIndex = 0;

    private SendManager sendManager;
    private DspCommandManager commandManager;
    /**
     * Created in initValue on the UI thread, so its posted runnables run there.
     */
    private Handler mHandler;

    /**
     * Dialog shown while a scene switch syncs with the device. It is dismissed in initHomeData.
     */
    private ProgressDialog progressDialog;

    /**
     * initEvent attaches this only to the five sourceButtonList radios. A switch command goes out
     * only when the chosen index differs from currSourceIndex. The check-state reset below runs on
     * every click.
     */
    private OnClickListener onSourcesChangeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int sourceSelectIndex = 0, sourceSelect = 0;
            switch (v.getId()) {
                case R.id.sourceBtRadio:
                    sourceSelectIndex = 0;
                    sourceSelect = Profile.SOURCE_BT;
                    break;
                case R.id.sourceOptRadio:
                    sourceSelectIndex = 1;
                    sourceSelect = Profile.SOURCE_OPT;
                    break;
                case R.id.sourceDspRadio:
                    sourceSelectIndex = 2;
                    sourceSelect = Profile.SOURCE_DSD;
                    break;
                case R.id.sourceAuxRadio:
                    sourceSelectIndex = 3;
                    sourceSelect = Profile.SOURCE_AUX;
                    break;
                case R.id.sourceMainRadio:
                    sourceSelectIndex = 4;
                    sourceSelect = Profile.SOURCE_CH_H;
                    break;
            }
            // Example: with BT selected (index 0), tapping the AUX radio gives index 3. That
            // stores SOURCE_AUX in the profile and sends SOURCE_ORDER_AUX. Tapping AUX again sends
            // nothing.
            if (sourceSelectIndex != currSourceIndex) {
                profile.source = sourceSelect;
                currSourceIndex = sourceSelectIndex;
                setSelectSource(currSourceIndex, true);
            }

            // Clears every radio in both lists, then checks the entry at currSourceIndex, so the
            // icon radio and its text radio always show the same source.
            for (RadioButton radioButton : sourceButtonList) {
                radioButton.setChecked(false);
            }
            for (RadioButton radioButton : sourceButtonTextList) {
                radioButton.setChecked(false);
            }
            sourceButtonList.get(currSourceIndex).setChecked(true);
            sourceButtonTextList.get(currSourceIndex).setChecked(true);
        }
    };

    /**
     * Handles the volume step buttons and the file and scene buttons. volume starts from the main
     * level; the sub cases reload it from profile.subVolume.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int volume = profile.mainVolume;
            // Begun for every click, but only the branches that push a fragment commit it.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            switch (v.getId()) {
                case R.id.mainVolumeDownImage:// 音量减
                    volume--;
                    // Clamping before comparing means a press at the limit sends nothing. At
                    // VOLUME_MIN, down gives VOLUME_MIN - 1, which clamps back, equals the stored
                    // value, and skips notifyMainVolume.
                    if (volume < Profile.VOLUME_MIN) {
                        volume = Profile.VOLUME_MIN;
                    }
                    if (profile.mainVolume != volume) {
                        profile.mainVolume = volume;
                        notifyMainVolume(true);
                    }
                    break;
                case R.id.mainVolumeUpImage:// 音量加
                    volume++;
                    // Same rule at the top: at MAIN_VOLUME_MAX, up clamps back to the stored value
                    // and no command is sent.
                    if (volume > Profile.MAIN_VOLUME_MAX) {
                        volume = Profile.MAIN_VOLUME_MAX;
                    }
                    if (profile.mainVolume != volume) {
                        profile.mainVolume = volume;
                        notifyMainVolume(true);
                    }
                    break;
                case R.id.subVolumeDownImage:// 重低音量减
                    // Sub cases overwrite the main-level start value with the sub level before
                    // stepping.
                    volume = profile.subVolume;
                    volume--;
                    if (volume < Profile.VOLUME_MIN) {
                        volume = Profile.VOLUME_MIN;
                    }
                    if (profile.subVolume != volume) {
                        profile.subVolume = volume;
                        notifySubVolume(true);
                    }
                    break;
                case R.id.subVolumeUpImage:// 重低音量加
                    volume = profile.subVolume;
                    volume++;
                    // Clamped against SUB_VOLUME_MAX, the same limit used for the sub bar's
                    // maximum.
                    if (volume > Profile.SUB_VOLUME_MAX) {
                        volume = Profile.SUB_VOLUME_MAX;
                    }
                    if (profile.subVolume != volume) {
                        profile.subVolume = volume;
                        notifySubVolume(true);
                    }
                    break;
                // If not connected, shows an error tip. If authorised, pushes OpenFileFragment
                // onto R.id.container with a back stack entry, so Back returns here. Otherwise
                // shows a password dialog, using the set-password variant when
                // noPasswordAfterConnect is true.
                case R.id.titleShareImage:
                    if (!appInfo.isDeviceConnected()) {
                        ((MainActivity) getActivity()).showNormalTipDialog(R.string
                                .dialog_not_connect_error);
                    } else if (appInfo.isAuthorised) {
                        OpenFileFragment fragment = new OpenFileFragment();
                        // The picked path goes to localFileSelected, which hands non-empty paths
                        // to MainActivity to load into the profile.
                        fragment.setFileClickListener(new OpenFileFragment.FileClickListener() {
                            @Override
                            public void fileClick(String path) {
                                localFileSelected(path);
                            }
                        });
                        fragmentTransaction.add(R.id.container, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else if (appInfo.noPasswordAfterConnect) {
                        ((MainActivity) getActivity()).showSetPasswordDialog();
                    } else {
                        ((MainActivity) getActivity()).showPasswordDialog(0);
                    }
                    break;
                case R.id.openFileBtn:
                    // Same gating and fragment as the title share icon.
                    if (!appInfo.isDeviceConnected()) {
                        ((MainActivity) getActivity()).showNormalTipDialog(R.string
                                .dialog_not_connect_error);
                    } else if (appInfo.isAuthorised) {
                        OpenFileFragment fragment = new OpenFileFragment();
                        fragment.setFileClickListener(new OpenFileFragment.FileClickListener() {
                            @Override
                            public void fileClick(String path) {
                                localFileSelected(path);
                            }
                        });
                        fragmentTransaction.add(R.id.container, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else if (appInfo.noPasswordAfterConnect) {
                        ((MainActivity) getActivity()).showSetPasswordDialog();
                    } else {
                        ((MainActivity) getActivity()).showPasswordDialog(0);
                    }
                    break;
                case R.id.saveFileBtn:
                    // Saving to a file has no connection or password check; it writes the current
                    // profile locally.
                    showSaveFileDialog();
                    break;
                case R.id.saveSceneBtn:
                    // Same connection and authorisation gating as opening a file, but pushes
                    // SaveSceneFragment instead.
                    if (!appInfo.isDeviceConnected()) {
                        ((MainActivity) getActivity()).showNormalTipDialog(R.string
                                .dialog_not_connect_error);
                    } else if (appInfo.isAuthorised) {
                        SaveSceneFragment fragment = new SaveSceneFragment();
                        fragmentTransaction.add(R.id.container, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else if (appInfo.noPasswordAfterConnect) {
                        ((MainActivity) getActivity()).showSetPasswordDialog();
                    } else {
                        ((MainActivity) getActivity()).showPasswordDialog(0);
                    }
                    break;
            }
        }
    };
    /**
     * Each scene radio's tag is parsed as its slot index. initHomeData addresses the same slots by
     * list position, so every tag must equal the button's position in sceneButtonList.
     */
    private OnClickListener sceneOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioButton radio = (RadioButton) view;
            int posIndex = Integer.valueOf((String) radio.getTag());
            // A sceneState of 0 or below marks an empty slot. Only the tapped radio is unchecked,
            // so the earlier selection stays and nothing is sent.
            if (profile.sceneState[posIndex] > 0) {
                for (RadioButton btn : sceneButtonList) {
                    btn.setChecked(false);
                }
                radio.setChecked(true);//即使点击相同项，也要重新选择，因为有可能特效有所更改，所以需要重新加载场景
                // The scene is recorded in the profile even when disconnected; only the command
                // and the reload need a connection.
                profile.scene = posIndex;
                if (appInfo.isDeviceConnected()) {
                    progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
                    progressDialog.show();
                    // Sends the scene switch, then re-reads the device profiles so the screen can
                    // show the scene's stored values. The progress dialog stays up until
                    // initHomeData dismisses it.
                    sendManager.sendNeedReturn(commandManager.genSwitchSceneCommand(posIndex),
                            SendManager.TYPE_NORMAL_COMMEND);
                    sendManager.readCurrentProfiles();
                }
            } else {
                radio.setChecked(false);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // initEvent needs the views found by initView. Listeners and onResume use the managers,
        // handler and dialog created in initValue.
        rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
        initView();
        initEvent();
        initValue();
        return rootView;
    }

    /**
     * 初始化主页的UI
     */
    private void initView() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();

        mainVolumeDownImage = (ImageView) rootView.findViewById(R.id.mainVolumeDownImage);
        mainVolumeUpImage = (ImageView) rootView.findViewById(R.id.mainVolumeUpImage);
        subVolumeDownImage = (ImageView) rootView.findViewById(R.id.subVolumeDownImage);
        subVolumeUpImage = (ImageView) rootView.findViewById(R.id.subVolumeUpImage);
        mainMuteButton = (ImageView) rootView.findViewById(R.id.mainMuteButton);
        subMuteButton = (ImageView) rootView.findViewById(R.id.subMuteButton);
        mProgressBarMain = (CircleProgressBar) rootView.findViewById(R.id.mProgressBarMain);
        mProgressBarSub = (CircleProgressBar) rootView.findViewById(R.id.mProgressBarSub);
        // The bar maxima equal the clamp limits used by the step buttons, so dragging and tapping
        // cover the same range.
        mProgressBarMain.setMax(Profile.MAIN_VOLUME_MAX);
        mProgressBarSub.setMax(Profile.SUB_VOLUME_MAX);
        btConnectStateProgress = (ProgressBar) rootView.findViewById(R.id.btConnectStateProgress);
        bluetoothConnectStateImage = (ImageView) rootView.findViewById(R.id.bluetoothConnectStateImage);

        // Buttons are added in a fixed order, and the index-aligned lists and scene slot numbers
        // rely on it.
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos1RadioButton));
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos2RadioButton));
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos3RadioButton));
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos4RadioButton));
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos5RadioButton));
        sceneButtonList.add((RadioButton) rootView.findViewById(R.id.pos6RadioButton));
        sourceButtonList.add((RadioButton) rootView.findViewById(R.id.sourceBtRadio));
        sourceButtonList.add((RadioButton) rootView.findViewById(R.id.sourceOptRadio));
        sourceButtonList.add((RadioButton) rootView.findViewById(R.id.sourceDspRadio));
        sourceButtonList.add((RadioButton) rootView.findViewById(R.id.sourceAuxRadio));
        sourceButtonList.add((RadioButton) rootView.findViewById(R.id.sourceMainRadio));

        sourceButtonTextList.add((RadioButton) rootView.findViewById(R.id.sourceBtRadioText));
        sourceButtonTextList.add((RadioButton) rootView.findViewById(R.id.sourceOptRadioText));
        sourceButtonTextList.add((RadioButton) rootView.findViewById(R.id.sourceDspRadioText));
        sourceButtonTextList.add((RadioButton) rootView.findViewById(R.id.sourceAuxRadioText));
        sourceButtonTextList.add((RadioButton) rootView.findViewById(R.id.sourceMainRadioText));
        // Codes go in the same order as the source radios above, so index i maps to the code for
        // radio i.
        sourceCodeList.add(Profile.SOURCE_ORDER_BT);
        sourceCodeList.add(Profile.SOURCE_ORDER_OPT);
        sourceCodeList.add(Profile.SOURCE_ORDER_DSD);
        sourceCodeList.add(Profile.SOURCE_ORDER_AUX);
        sourceCodeList.add(Profile.SOURCE_ORDER_CH_H);
    }

    /**
     * Looks up the device code by index and sends it as TYPE_SWITCH_SOURCE through sendNeedReturn.
     * With isSendBLE false the method does nothing.
     */
    private void setSelectSource(int sourceIndex, boolean isSendBLE) {
        if (isSendBLE) {
            sendManager.sendNeedReturn(commandManager.genSwitchSourceCommand(sourceCodeList.get
                    (sourceIndex)), SendManager.TYPE_SWITCH_SOURCE);
        }
    }

    /**
     * 事件处理
     */
    private void initEvent() {
        // Only sourceButtonList radios get the source listener; the text radios are only checked
        // and unchecked by code.
        for (RadioButton radioButton : sceneButtonList) {
            radioButton.setOnClickListener(sceneOnClickListener);
        }
        for (RadioButton radioButton : sourceButtonList) {
            radioButton.setOnClickListener(onSourcesChangeListener);
        }
        // Compares with the stored level first, so a callback carrying an unchanged value sends
        // nothing. A change updates the profile and goes through notifyMainVolume, which also
        // respects mute.
        mProgressBarMain.setOnProgressChangeListener(new OnProgressChangeListener() {
            @Override
            public void onProgressChange(int progress) {
                LogUtil.d(TAG, "主音量变了：" + progress);
                if (profile.mainVolume != progress) {
                    profile.mainVolume = progress;
                    notifyMainVolume(true);
                }
            }
        });
        mProgressBarSub.setOnProgressChangeListener(new OnProgressChangeListener() {
            @Override
            public void onProgressChange(int progress) {
                LogUtil.d(TAG, "重低音量变了：" + progress);
                if (profile.subVolume != progress) {
                    profile.subVolume = progress;
                    notifySubVolume(true);
                }
            }
        });
        // Muting sends level 0 but leaves profile.mainVolume alone, so unmuting can resend the
        // stored level. Any mute value other than UN_MUTE counts as muted and toggles back to
        // UN_MUTE.
        mainMuteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile.mainVolumeMute == MuteStatus.UN_MUTE) {
                    profile.mainVolumeMute = MuteStatus.MUTE;
                    handleMainSoundVolume(0);
                    mainMuteButton.setImageResource(R.mipmap.sound_off);
                } else {
                    profile.mainVolumeMute = MuteStatus.UN_MUTE;
                    handleMainSoundVolume(profile.mainVolume);
                    mainMuteButton.setImageResource(R.mipmap.sound_on);
                }
            }
        });
        // Sub-volume mute follows the same toggle, keeping profile.subVolume for the unmute.
        subMuteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile.subVolumeMute == MuteStatus.UN_MUTE) {
                    profile.subVolumeMute = MuteStatus.MUTE;
                    handleSubSoundVolume(0);
                    subMuteButton.setImageResource(R.mipmap.sound_off);
                } else {
                    profile.subVolumeMute = MuteStatus.UN_MUTE;
                    handleSubSoundVolume(profile.subVolume);
                    subMuteButton.setImageResource(R.mipmap.sound_on);
                }
            }
        });
        mainVolumeDownImage.setOnClickListener(onClickListener);
        mainVolumeUpImage.setOnClickListener(onClickListener);
        subVolumeDownImage.setOnClickListener(onClickListener);
        subVolumeUpImage.setOnClickListener(onClickListener);

        rootView.findViewById(R.id.openFileBtn).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.saveFileBtn).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.saveSceneBtn).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.titleShareImage).setOnClickListener(onClickListener);
    }

    private void localFileSelected(String filePath) {
        // TextUtils.isEmpty is true for null and "", so a blank path loads nothing.
        if (!TextUtils.isEmpty(filePath)) {
            ((MainActivity) getActivity()).updateProfileWithDspCeoff(filePath);
        }
    }

    /**
     * 显示写入文件名称的弹窗
     */
    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog() {
        // Builds a dialog with one text field. Only the confirm button passes its text on to
        // saveConfigToFile.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.save_file_dialog_title));

        View view = View.inflate(mContext, R.layout.dialog_save_file, null);
        final AppCompatEditText fileNameEdit = (AppCompatEditText) view.findViewById(R.id.fragment_home_save_file_edit);

        int leftPadding = UiUtils.dip2px(mContext, 16);
        // This setView overload with spacing is restricted support-library API, hence the lint
        // suppression. The 16dp padding is applied on the left and right only.
        builder.setView(view, leftPadding, 0, leftPadding, 0);

        builder.setPositiveButton(R.string.save_file_dialog_confirm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String fileName = fileNameEdit.getText().toString();
                LogUtil.i(TAG, "file name :" + fileName);
                dialogInterface.dismiss();
                // The suffix is appended after the name is checked, so a blank field saves nothing.
                saveConfigToFile(fileName);
            }
        });
        builder.setNegativeButton(R.string.save_file_dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 将Dsp配置写入本地文件
     */
    private void saveConfigToFile(String saveFileName) {
        // A blank name returns with no feedback. Otherwise the name gets the .ceoff suffix under
        // AppUtils.FILE_PATH, so "bass" becomes FILE_PATH + "/bass.ceoff".
        if (!TextUtils.isEmpty(saveFileName)) {
            String filePath = AppUtils.FILE_PATH + "/" + saveFileName + ".ceoff";
            // A local dialog, separate from the scene-sync field and not cancelable. The write
            // below runs synchronously on this thread, so the dialog is dismissed as soon as it
            // returns.
            ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.save_file_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The profile is converted to a DspCeoff first; that struct is what gets written.
            DspCeoff ceoff = profile.buildWriteStruct();

            int result = commandManager.saveProfileToLocalFile(filePath, ceoff);
            // Only -1 counts as failure; any other return value shows the success toast.
            int messageId = result == -1 ? R.string.save_file_failed_toast :
                    R.string.save_file_success_toast;

            progressDialog.dismiss();
            // The keyboard is hidden 200 ms later through mHandler, after this click handler has
            // returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyBoard();
                }
            }, 200);
            ToastUtil.ToastLong(mContext, messageId);
        }
    }


    /**
     * Must run before any listener fires or onResume calls initHomeData, since both use these
     * objects.
     */
    private void initValue() {
        sendManager = SendManager.get();
        commandManager = new DspCommandManager();
        mHandler = new Handler();
        // setCancelable(false) keeps Back from closing the dialog while a scene sync is running.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    /**
     * With isSendBLE false only the progress bar is updated. initHomeData() uses this to show
     * device-read values without echoing them back. While muted nothing is sent either; the
     * mute button sends the stored level on unmute.
     */
    private void notifyMainVolume(boolean isSendBLE) {
        LogUtil.d(TAG, "notifyMainVolume：mainSoundVolume=" + profile.mainVolume);
        mProgressBarMain.setProgress(profile.mainVolume);
        if (isSendBLE && profile.mainVolumeMute == MuteStatus.UN_MUTE) {
            handleMainSoundVolume(profile.mainVolume);
        }
    }

    /**
     * Sub-volume counterpart of notifyMainVolume, with the same rules, using subVolume,
     * subVolumeMute and the sub bar.
     */
    private void notifySubVolume(boolean isSendBLE) {
        LogUtil.d(TAG, "notifySubVolume：subSoundVolume=" + profile.subVolume);
        mProgressBarSub.setProgress(profile.subVolume);
        if (isSendBLE && profile.subVolumeMute == MuteStatus.UN_MUTE) {
            handleSubSoundVolume(profile.subVolume);
        }
    }

    /**
     * The device takes an inverted value: sendVolume = MAIN_VOLUME_MAX - level. Full volume sends
     * 0, and with a maximum of M, level M - 5 sends 5. Mute passes 0 and so sends MAIN_VOLUME_MAX.
     * Sent with sendValue, unlike source and scene switches, which use sendNeedReturn.
     */
    private void handleMainSoundVolume(int mainSoundVolume) {
        int sendVolume = Profile.MAIN_VOLUME_MAX - mainSoundVolume;
        sendManager.sendValue(commandManager.genSetMainVolumeCommand(sendVolume));
    }

    private void handleSubSoundVolume(int subSoundVolume) {
        // Same inversion against SUB_VOLUME_MAX, sent as the bass volume command.
        int sendVolume = Profile.SUB_VOLUME_MAX - subSoundVolume;
        sendManager.sendValue(commandManager.genSetBassVolumeCommand(sendVolume));
    }

    private void updateSourceText() {
        // Maps profile.source to a radio index and redraws both radio lists. An unrecognised
        // source falls back to index 4, the CH_H entry; for example, SOURCE_AUX gives 3.
        currSource = profile.source;
        switch (currSource) {
            case Profile.SOURCE_OPT:
                currSourceIndex = 1;
                break;
            case Profile.SOURCE_DSD:
                currSourceIndex = 2;
                break;
            case Profile.SOURCE_BT:
                currSourceIndex = 0;
                break;
            case Profile.SOURCE_AUX:
                currSourceIndex = 3;
                break;
            case Profile.SOURCE_CH_H:
                currSourceIndex = 4;
                break;
            default:
                currSourceIndex = 4;
                break;
        }
        for (RadioButton radioButton : sourceButtonList) {
            radioButton.setChecked(false);
        }
        for (RadioButton radioButton : sourceButtonTextList) {
            radioButton.setChecked(false);
        }
        sourceButtonList.get(currSourceIndex).setChecked(true);
        sourceButtonTextList.get(currSourceIndex).setChecked(true);

        LogUtil.d(TAG, "currSource=" + currSource + ",currSourceIndex=" + currSourceIndex);
        // Passing false sends nothing; only the displayed selection changes.
        setSelectSource(currSourceIndex, false);
    }

    /**
     * 蓝牙初始化成功之后，隐藏启动连接progressBar，显示蓝色的标识
     */
    public void setDeviceConnected(boolean isConnected) {
        // Uses views found in initView, so callers must wait until the fragment's view exists.
        // With false, the connecting spinner shows again and the plain Bluetooth icon returns.
        if (isConnected) {
            btConnectStateProgress.setVisibility(View.GONE);
            bluetoothConnectStateImage.setImageResource(R.mipmap.icon_bluetooth_connected);
        } else {
            btConnectStateProgress.setVisibility(View.VISIBLE);
            bluetoothConnectStateImage.setImageResource(R.mipmap.icon_bluetooth);
        }
    }

    /**
     * Redraws from the profile without sending commands (both notify calls pass false), then ends
     * the scene-sync dialog. Any exception is logged, and the remaining steps, including the
     * dismissal, are skipped.
     */
    private void initHomeData() {
        try{
            notifyMainVolume(false);
            notifySubVolume(false);
            mainMuteButton.setImageResource(profile.mainVolumeMute == MuteStatus.UN_MUTE ? R.mipmap.sound_on : R.mipmap.sound_off);
            subMuteButton.setImageResource(profile.subVolumeMute == MuteStatus.UN_MUTE ? R.mipmap.sound_on : R.mipmap.sound_off);
            updateSourceText();
            for (RadioButton radioButton : sceneButtonList) {
                radioButton.setChecked(false);
            }
            // Reads sceneState at every button position, so it needs at least six entries. Labels
            // are 1-based: a filled slot 0 shows pos_position with 1.
            for (int i = 0; i < sceneButtonList.size(); i++) {
                if (profile.sceneState[i] > 0) {
                    sceneButtonList.get(i).setText(getString(R.string.pos_position, i + 1));
                } else {
                    sceneButtonList.get(i).setText(getString(R.string.pos_empty));
                }
            }
            LogUtil.d(TAG, "handleReadProfile:" + profile);
            // An out-of-range scene falls back to slot 0. With six buttons, scene 6 becomes 0, and
            // that is written back to the profile.
            if (profile.scene >= sceneButtonList.size()) {
                profile.scene = 0;
            }
            sceneButtonList.get(profile.scene).setChecked(true);
            progressDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,e.getMessage(),e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the screen shows whatever the shared profile holds at that
        // moment.
        initHomeData();
        LogUtil.d(TAG, "onResume() profile.scene=" + profile.scene);
    }

    @Override
    public void onStop() {
        dismissProcess();
        super.onStop();
    }

    @Override
    public void onPause() {
        dismissProcess();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
