/*
 * Lets the user pick a scene slot from a list and writes the current profile to the device as that
 * scene, through a sequence of commands in which each reply triggers the next send. After the user
 * confirms a tap on a row, step 1 starts. From then on, every single-byte reply that arrives by
 * broadcast drives the next send. Its order type routes it to the settings sender, the file-packet
 * sender or the step handler. These three share currentStep, and each sender advances the step
 * only when its own command list runs out. The save ends on the last reply, on any NACK, or on an
 * exception broadcast; each of these clears the in-progress flag and closes the progress dialog.
 */
package com.cyvotra.gsound.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.dsp.DspCeoff;
import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.entity.Channel;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.manager.SendManager;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.cyvotra.gsound.utils.ByteUtils;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存场景到设备
 */
public class SaveSceneFragment extends BaseFragment {
    private final String TAG = SaveSceneFragment.class.getSimpleName();
    private ListViewCompat profileList;
    private ProfileBurnAdapter adapter;
    private SendManager sendManager;
    private Profile profile;
    /**
     * True from the start of a save until handleSaveResult runs; it blocks new taps and makes the
     * receiver drop replies that arrive outside a save.
     */
    private boolean isInSaveProcess;
    /**
     * Scene slot being written, counted from 0: the tapped list position minus the header row. It
     * also indexes profile.sceneState and is sent in steps 1 and 3 and in the final switch
     * command.
     */
    private int currentPosition;
    private ProgressDialog progressDialog;
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // position 0 是列表头
            if (!isInSaveProcess && position > 0) {
                // Only a Yes in this dialog starts the write, and the list position is shifted
                // down by one so that the first scene row maps to slot 0.
                final AppDialog saveConfirmDialog = new AppDialog(getActivity());
                saveConfirmDialog.setCancelable(false);
                saveConfirmDialog.setText(getString(R.string.save_scene_tip_message), null);
                saveConfirmDialog.setConfirmText(getString(R.string.dialog_yes));
                saveConfirmDialog.setCancelText(getString(R.string.dialog_no));
                saveConfirmDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        saveConfirmDialog.dismiss();
                        writeSceneToDevice(position - 1);
                    }

                    @Override
                    public void onCancel() {
                        saveConfirmDialog.dismiss();
                    }
                });
                saveConfirmDialog.show();
            }
        }
    };
    /**
     * Step of the save sequence, from 1 to 7. Steps 1 and 4 are not advanced in handleSaveProcess
     * itself; the settings and file senders advance them once their command lists are used up.
     */
    private int currentStep = 1;
    private DspCeoff dspCeoff;
    /**
     * Sum of the settings commands' lengths, each minus 4, sent in step 2.
     */
    private int totalDSPLength;
    private int totalFileLength;// 文件字节数组长度
    protected DspCommandManager commandManager = new DspCommandManager();
    /**
     * Commands go out one per reply. The indexes start at -1 because each sender increments before
     * looking up its command, so the first call with ACK sends element 0.
     */
    private ArrayList<byte[]> otherCommands = new ArrayList<>();
    private ArrayList<byte[]> fileCommands = new ArrayList<>();
    private int currOtherIndex = -1;
    private int totalDspCommand = 0;
    private int currFileIndex = -1;
    private int totalFileCommand = 0;

    /**
     * 协议传来的数据监听
     */
    private BroadcastReceiver receiveDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reply packets and the two exception actions are all handled here; the exceptions
            // only matter while a save is running.
            if (action.equals(Common.ACTION_RECEIVE_DATA)) {
                final byte[] data = intent.getByteArrayExtra(Common.EXTRA_DATA_PACKET);
                int orderType = intent.getIntExtra(Common.EXTRA_DATA_ORDER_TYPE, 0);
                // Only single-byte replies take part in the save; anything else is ignored and
                // leaves the save waiting. A late reply to a save that already failed is ignored.
                if (!isInSaveProcess || data == null || data.length != 1) {
                    return;
                }

                // The order type given when the command was sent decides which stage consumes the
                // reply; unknown types are ignored.
                switch (orderType) {
                    case SendManager.TYPE_SAVE_SCENE_OTHER:
                        //其他设置阶段
                        sendOtherCommend(data[0]);
                        break;
                    case SendManager.TYPE_FILE_COMMEND:
                        //发送spk file阶段
                        sendFileCommend(data[0]);
                        break;
                    case SendManager.TYPE_SAVE_SCENE:
                        //保存流程的步骤返回
                        handleSaveProcess(data[0]);
                        break;
                }
            } else if (Common.ACTION_SAVE_SCENE_EXCEPTION.equals(action)) {
                //保存异常
                if (isInSaveProcess) {
                    handleSaveResult(false);
                }
            } else if (Common.ACTION_RECEIVE_EXCEPTION.equals(action)) {
                //接收异常
                if (isInSaveProcess) {
                    handleSaveResult(false);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_save_scene, container, false);
        profileList = (ListViewCompat) rootView.findViewById(R.id.profile_burn_list);
        // The header row takes list position 0, so adapter row n appears at list position n+1; the
        // click listener relies on that offset.
        View headerView = inflater.inflate(R.layout.item_profile_burn, null);
        ((TextView) headerView.findViewById(R.id.profile_title)).setText(R.string.profile_burn_list_header_title);
        ((TextView) headerView.findViewById(R.id.profile_status)).setText(R.string.profile_burn_list_header_status);
        profileList.addHeaderView(headerView);
        adapter = new ProfileBurnAdapter();
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(listener);
        initValue();
        initEvent();
        // Keeps the screen on for as long as this fragment exists; onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return rootView;
    }

    /**
     * 实例化对象
     */
    private void initValue() {
        profile = GsoundApplication.get().profile;
        isInSaveProcess = false;
        sendManager = SendManager.get();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.save_scene_progress));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.ACTION_RECEIVE_DATA);
        filter.addAction(Common.ACTION_SAVE_SCENE_EXCEPTION);
        filter.addAction(Common.ACTION_RECEIVE_EXCEPTION);
        // Registered here and unregistered in onDestroy, so replies reach this fragment only
        // between those two points.
        getActivity().registerReceiver(receiveDataReceiver, filter);
    }

    /**
     * 绑定事件
     */
    private void initEvent() {
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 写入场景
     */
    private void writeSceneToDevice(int position) {
        LogUtil.d(TAG, "writeSceneToDevice position=" + position);
        // Without a completed handshake the tap is silently ignored: no progress dialog and no
        // state change.
        if (!sendManager.handShake) {
            return;
        }
        // All counters are reset, so a new save after a finished or failed one starts from step 1
        // with fresh indexes.
        totalDSPLength = 0;
        totalFileLength = 0;
        currOtherIndex = -1;
        currFileIndex = -1;
        currentStep = 1;
        currentPosition = position;
        isInSaveProcess = true;
        progressDialog.show();
        sendStep1Command();
    }

    private void sendStep1Command() {
        // Step 1 announces the target slot; its reply comes back as TYPE_SAVE_SCENE and enters
        // handleSaveProcess with currentStep 1.
        sendManager.sendNeedReturn(commandManager.getStep1Command((byte) currentPosition), SendManager.TYPE_SAVE_SCENE);
    }

    /**
     * 根据下位机返回，依次发送命令
     *
     * @param returns
     */
    private void handleSaveProcess(byte returns) {
        LogUtil.d(TAG, "handleSaveProcess:returns:" + ByteUtils.getHexString(returns) + ", currentStep=" + currentStep);
        // A NACK at any step aborts the whole save; any other byte counts as success.
        if (returns == Common.NACK) {
            //失败就退出了
            handleSaveResult(false);
        } else {
            switch (currentStep) {
                case 1:
                    // On the step 1 reply, builds the coefficient structure used in step 4 and the
                    // settings command list, then starts sending that list. currentStep stays at 1
                    // until sendOtherCommend runs out of commands.
                    dspCeoff = profile.buildWriteStruct();
                    getAllSettingsCommand(profile);
                    sendOtherCommend(Common.ACK);
                    break;
                case 2:
                    // Steps 2, 3, 5 and 6 each send one command and advance the step, so the next
                    // TYPE_SAVE_SCENE reply lands in the following case.
                    sendManager.sendNeedReturn(commandManager.getStep2Command(totalDSPLength), SendManager.TYPE_SAVE_SCENE);
                    currentStep++;
                    break;
                case 3:
                    sendManager.sendNeedReturn(commandManager.getStep3Command(currentPosition), SendManager.TYPE_SAVE_SCENE);
                    currentStep++;
                    break;
                case 4:
                    // Step 4 splits the coefficient bytes into file packets and starts sending
                    // them; the step moves to 5 once every packet is acknowledged.
                    getFilePackageCommand();
                    sendFileCommend(Common.ACK);
                    break;
                case 5:
                    sendManager.sendNeedReturn(commandManager.getStep5Command(totalFileLength), SendManager.TYPE_SAVE_SCENE);
                    currentStep++;
                    break;
                case 6:
                    sendManager.sendNeedReturn(commandManager.getStep6Command(), SendManager.TYPE_SAVE_SCENE);
                    currentStep++;
                    break;
                case 7:
                    // A positive reply to the command sent in step 6 completes the save.
                    handleSaveResult(true);
                    break;
                default:
                    handleSaveResult(false);
                    break;
            }
        }
    }

    private void sendMainVolumeCommend() {
        for (int i = 0; i < profile.channelNumber; i++) {
        }
    }

    /**
     * 其他命令发送,根据返回一条一条发送
     *
     * @param returns
     */
    private void sendOtherCommend(byte returns) {
        // Incremented before the NACK check, so a rejected command still uses up its index; a NACK
        // ends the save in any case.
        currOtherIndex++;
        LogUtil.d(TAG, "sendOtherCommend:returns:" + ByteUtils.getHexString(returns) + ",int:" + returns + ",currOtherIndex=" + currOtherIndex);
        if (returns == Common.NACK) {
            handleSaveResult(false);
        } else if (currOtherIndex >= totalDspCommand) {
            // Reaching totalDspCommand means every command was acknowledged, so the step goes from
            // 1 to 2 and step 2 is sent at once. With an empty list, the first call already lands
            // here and goes straight to step 2.
            currentStep++;
            handleSaveProcess(Common.ACK);
        } else {
            //继续发送
            sendManager.sendNeedReturn(otherCommands.get(currOtherIndex), SendManager.TYPE_SAVE_SCENE_OTHER);
        }
    }

    /**
     * 文件发送命令
     *
     * @param returns
     */
    private void sendFileCommend(byte returns) {
        currFileIndex++;
        LogUtil.d(TAG, "sendFileCommend:returns:" + ByteUtils.getHexString(returns) + ",currFileIndex=" + currFileIndex);
        if (returns == Common.NACK) {
            handleSaveResult(false);
        } else if (currFileIndex >= totalFileCommand) {
            // Same pattern as the settings sender: after the last packet is acknowledged, the step
            // goes from 4 to 5 and the total file length is sent.
            currentStep++;
            handleSaveProcess(Common.ACK);
        } else {
            //继续发送
            sendManager.sendNeedReturn(fileCommands.get(currFileIndex), SendManager.TYPE_FILE_COMMEND);
        }
    }

    private void handleSaveResult(boolean result) {
        if (result) {
            ToastUtil.ToastLong(getActivity(), R.string.save_scene_success_toast);
            // Marks the slot as saved and makes it the profile's current scene; after the refresh,
            // the list row shows the saved status.
            profile.sceneState[currentPosition] = 1;
            adapter.notifyDataSetChanged();
            LogUtil.d(TAG, getString(R.string.save_scene_success_toast));
            profile.scene = currentPosition;
            // After 500 ms the device is told to switch to the new scene, and the main activity's
            // onResume is called to refresh from the updated profile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendManager.sendNeedReturn(commandManager.genSwitchSceneCommand(currentPosition), SendManager.TYPE_NORMAL_COMMEND);
                    ((MainActivity) mActivity).onResume();
                }
            }, 500);
        } else {
            ToastUtil.ToastLong(getActivity(), R.string.save_scene_failed_toast);
            LogUtil.d(TAG, getString(R.string.save_scene_failed_toast));
        }
        // Runs for both outcomes, so later replies are dropped and rows can be tapped again.
        isInSaveProcess = false;
        progressDialog.dismiss();
    }

    private void getAllSettingsCommand(Profile profile) {
        otherCommands.clear();
        totalDSPLength = 0;
        // Per channel, the list gets high-pass, low-pass, gain with mute and phase, and delay,
        // then one EQ command per band, with bands numbered from 1. Two channels with 10 bands
        // each give 2 × 14 = 28 commands.
        for (int i = 0; i < profile.channelNumber; i++) {
            Channel channel = profile.channels[i];
            otherCommands.add(commandManager.getHpfCmd(i, channel.crossover.getHPBypass(), channel.crossover.getHPFs(), channel.crossover.getHPSlope(), channel.crossover.getHPType()));
            otherCommands.add(commandManager.getLpfCmd(i, channel.crossover.getLPBypass(), channel.crossover.getLPFs(), channel.crossover.getLPSlope(), channel.crossover.getLPType()));
            otherCommands.add(commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase));
            otherCommands.add(commandManager.getDelayCmd(i, channel.delay));
            for (int j = 0; j < channel.eqArray.length; j++) {
                otherCommands.add(commandManager.getEqCmd(i, j + 1, channel.eqArray[j].freq, channel.eqArray[j].eqFactor, channel.eqArray[j].eqGain));
            }
        }
        totalDspCommand = otherCommands.size();
        for (byte[] command : otherCommands) {
            // Each command adds its length minus 4; for commands of 10 and 14 bytes the total is 6
            // + 10 = 16.
            totalDSPLength += command.length - 4;
        }
        LogUtil.d(TAG, "getAllSettingsCommand finish totalDspCommand=" + totalDspCommand + ",totalDSPLength=" + totalDSPLength);
    }

    private void getFilePackageCommand() {
        fileCommands.clear();
        byte[] bytes = commandManager.convertDspCeoffStructToByteArray(dspCeoff);
        // totalFileLength is the length of the whole array before splitting, and it is sent in
        // step 5.
        totalFileLength = bytes.length;
        List<List<Byte>> result = splitFilePackage(bytes);
        totalFileCommand = result.size();
        for (List<Byte> fileByte : result) {
            fileCommands.add(commandManager.getDspCeoffFilePacakgeCommand(fileByte));
        }
        LogUtil.d("DspCommand", "totalFileLength=" + totalFileLength + ",totalFileCommand=" + totalFileCommand);
    }

    /**
     * 将包按照64的长度进行拆分
     *
     * @param bytes
     * @return
     */
    private List<List<Byte>> splitFilePackage(byte[] bytes) {
        // Rounds the division up: 130 bytes gives 130 / 64 = 2 with remainder 2, so 3 packets of
        // 64, 64 and 2 bytes. An empty array gives no packets, and step 4 then passes straight on
        // to step 5.
        int size = bytes.length % 64 == 0 ? bytes.length / 64 : bytes.length / 64 + 1;
        LogUtil.d(TAG, "split package size :" + size + ", origin array length :" + bytes.length);
        int index = 0;
        List<List<Byte>> packets = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            List<Byte> list = new ArrayList<>();
            // The inner loop stops at 64 bytes or at the end of the array, so only the last packet
            // can be shorter than 64.
            for (int j = 0; j < 64 && index < bytes.length; j++, index++) {
                list.add(bytes[index]);
            }
            packets.add(list);
        }
        return packets;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().unregisterReceiver(receiveDataReceiver);
    }

    private class ProfileBurnViewHolder {
        TextView profileTitle;
        TextView profileStatus;
    }

    private class ProfileBurnAdapter extends BaseAdapter {
        String[] profileList;

        public ProfileBurnAdapter() {
            // Row count and titles come from a string array. Adapter positions exclude the header,
            // so a row's position equals its scene slot.
            profileList = getResources().getStringArray(R.array.profile_burn_list);
        }

        @Override
        public int getCount() {
            return profileList.length;
        }

        @Override
        public Object getItem(int position) {
            return profileList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileBurnViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_profile_burn, parent, false);
                viewHolder = new ProfileBurnViewHolder();
            } else {
                // Recycled rows reuse the holder stored by setTag below; the views are looked up
                // again on every call either way.
                viewHolder = (ProfileBurnViewHolder) convertView.getTag();
            }
            viewHolder.profileTitle = (TextView) convertView.findViewById(R.id.profile_title);
            viewHolder.profileStatus = (TextView) convertView.findViewById(R.id.profile_status);
            viewHolder.profileTitle.setText(profileList[position]);
            // A sceneState of 0 shows "not saved" and any other value shows "saved". The array
            // needs at least as many entries as the list has rows.
            viewHolder.profileStatus.setText(profile.sceneState[position] == 0 ? R.string.profile_burn_status_not_saved : R.string.profile_burn_status_saved);
            convertView.setTag(viewHolder);
            return convertView;
        }
    }

}
