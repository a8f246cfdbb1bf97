/*
 * Lists tuning files in two switchable lists: local files from the AppUtils.FILE_PATH directory,
 * and server files whose base URL and names come from DspPreferenceUtil. Tapping a local file asks
 * for confirmation in a SyncedSettingDialog, then hands its absolute path to the FileClickListener
 * and backs out of the screen. Tapping a server entry downloads it with DownloadManager into the
 * public SinglanDownload directory, polls until the download ends, then hands over the local path
 * the same way. The share and trash buttons on local rows either remember a row position for
 * sharing or delete the file and rebuild both lists through loadFileLists. onCreateView has to
 * bind every view and create filePathStack before loadFileLists runs, because that method writes
 * to all of them.
 */
package com.cyvotra.gsound.ui.fragment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.storage.DspPreferenceUtil;
import com.cyvotra.gsound.ui.diglog.SyncedSettingDialog;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.NetworkUtil;
import com.cyvotra.gsound.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;

public class OpenFileFragment extends BaseFragment {

    private static final String TAG = OpenFileFragment.class.getSimpleName();

    /**
     * Tags each row button's ItemClickListener; onClick treats every value other than
     * CLICK_TYPE_SHARE as a trash tap.
     */
    private static final int CLICK_TYPE_SHARE = 1;
    private static final int CLICK_TYPE_TRASH = 2;
    /**
     * Request code passed to startActivityForResult with the email chooser.
     */
    private static final int RESULT_SEND_EMAIL = 1000;

    /**
     * Row index from the last share-button tap, which toShareWechat and toShareEmail look up in
     * fileListView's adapter; it stays 0 until a share button is tapped.
     */
    private int currSharePosition;

    /**
     * Shown by a share tap and hidden again after a trash tap.
     */
    private View shareLayout;
    private View shareWechatImage;
    private View shareEmailImage;

    private FileClickListener fileClickListener;
    private TextView local_files;
    private TextView tuner_files;

    private ListViewCompat fileListView = null;
    private ListViewCompat serviceListView = null;

    private Stack<String> filePathStack = null;

    /**
     * One comparator instance reused by every loadFileLists call to order local files.
     */
    private final FileComparator COMPARATOR = new FileComparator();

    private AdapterView.OnItemClickListener fileListItemClickListener = new
            AdapterView
                    .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each item is a File from the FileAdapter that loadFileLists set on fileListView.
            final File clickFile = (File) fileListView.getAdapter().getItem(position);

            LogUtil.d(TAG, "点击了文件:" + clickFile.getAbsoluteFile());

            // With no listener set, a tap only logs and shows no dialog.
            if (fileClickListener != null) {
                SyncedSettingDialog dialog = new SyncedSettingDialog(getActivity());
                dialog.setOnClickListener(new SyncedSettingDialog.OnDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The listener gets the path before the back press, so it receives it
                        // while the activity is still on this screen.
                        fileClickListener.fileClick(clickFile.getAbsolutePath());
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

    private AdapterView.OnItemClickListener serviceListItemClickListener = new AdapterView
            .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final File clickFile = (File) serviceListView.getAdapter().getItem(position);
            LogUtil.d(TAG, "点击了文件:" + clickFile.getPath());

            // The network check runs before the existence check, so even a file that is already
            // downloaded cannot be picked while offline.
            if (!NetworkUtil.isNetworkConnected(getActivity())) {
                ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
                return;
            }

            // Not cancelable, so the spinner stays up until the delayed runnable dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading......");
            progressDialog.setCancelable(false);
            progressDialog.show();

            final File file = Environment.getExternalStoragePublicDirectory
                    ("/SinglanDownload/" + clickFile.getName());
            final DownloadManager downloadManager = (DownloadManager) mContext.getSystemService
                    (Context
                    .DOWNLOAD_SERVICE);
            // -1 when the file is already in place and nothing is fetched.
            long enqueued = -1;
            if (!file.exists()) {
                //只有当文件不存在的时候才去下载，如果已经存在就不下载了
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(clickFile
                        .getPath().replace(":/", "://")));
                request.setDestinationInExternalPublicDir("/SinglanDownload/", clickFile.getName());
                enqueued = downloadManager.enqueue(request);
            }
            // A final copy, because the anonymous Runnable cannot capture the reassigned local.
            final long downloadId = enqueued;

            // The path is handed back 8000 ms (8 s) after the tap, or later, once DownloadManager
            // has finished the download; an existing file skips the download but still waits the
            // full 8 s. A failed download shows a toast and hands nothing back.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The -1 sentinel for an existing file counts as success without querying
                    // DownloadManager.
                    int status = downloadId < 0 ? DownloadManager.STATUS_SUCCESSFUL
                            : downloadStatus(downloadManager, downloadId);
                    if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED) {
                        // While the download is still pending, running or paused, the same
                        // runnable reposts itself every 1000 ms. The spinner stays up until a
                        // final status arrives.
                        new Handler().postDelayed(this, 1000);
                        return;
                    }
                    // The isShowing guard keeps dismiss from running on a dialog that is already
                    // closed.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        ToastUtil.ToastLong(mContext, R.string.download_file_failed_toast);
                        return;
                    }

                    // The listener is read at delivery time, so the download still completes even
                    // if the listener is null by then, but no path is handed back.
                    if (fileClickListener != null) {
                        fileClickListener.fileClick(file.getPath());
                        mActivity.onBackPressed();
                    }
                }
            }, 8000);
        }
    };

    /**
     * The DownloadManager status of one download, or STATUS_FAILED once it is no longer listed.
     */
    private static int downloadStatus(DownloadManager downloadManager, long id) {
        // Filtering by id returns at most the one row for this download.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try {
            // The cursor is closed in finally even if reading the status column throws.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
        } finally {
            cursor.close();
        }
    }

    public void setFileClickListener(FileClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        // rootView is kept in a field because initEvent looks up the back button through it.
        rootView = inflater.inflate(R.layout.fragment_file_list, container, false);

        shareLayout = rootView.findViewById(R.id.shareLayout);
        shareWechatImage = rootView.findViewById(R.id.shareWechatImage);
        shareEmailImage = rootView.findViewById(R.id.shareEmailImage);

        fileListView = (ListViewCompat) rootView.findViewById(R.id.file_list);
        fileListView.setOnItemClickListener(fileListItemClickListener);

        serviceListView = (ListViewCompat) rootView.findViewById(R.id.service_list);
        serviceListView.setOnItemClickListener(serviceListItemClickListener);

        local_files = (TextView) rootView.findViewById(R.id.local_files);
        tuner_files = (TextView) rootView.findViewById(R.id.tuner_files);

        // Must exist before loadFileLists(), which pushes onto it.
        filePathStack = new Stack<>();
        // Both list views must be found before this call, because it sets adapters on both of
        // them.
        loadFileLists();

        initEvent();

        return rootView;
    }

    private void initEvent() {
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the fragment back stack instead of forwarding to the activity's back
                // handling.
                getFragmentManager().popBackStack();
            }
        });

        shareWechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toShareWechat();
            }
        });

        shareEmailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toShareEmail();
            }
        });

        local_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected tab gets a null background and the other one main_color. Only
                // visibility changes here; both adapters stay as they are.
                tuner_files.setBackgroundColor(getResources().getColor(R.color.main_color));
                local_files.setBackground(null);
                serviceListView.setVisibility(View.GONE);
                fileListView.setVisibility(View.VISIBLE);
            }
        });

        tuner_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                local_files.setBackgroundColor(getResources().getColor(R.color.main_color));
                tuner_files.setBackground(null);
                fileListView.setVisibility(View.GONE);
                serviceListView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only opens the share bar and remembers the row; the actual share runs when the WeChat or
     * email icon is tapped.
     */
    private void onItemSharedClick(int position) {
        shareLayout.setVisibility(View.VISIBLE);
        currSharePosition = position;
    }

    private void toShareWechat() {
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
            return;
        }

        // The position always refers to the local list, because server rows hide their share
        // buttons.
        File file = (File) fileListView.getAdapter().getItem(currSharePosition);

        ((GsoundApplication) getActivity().getApplication()).shareToWechat(file.getAbsolutePath());
    }

    private void toShareEmail() {
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
            return;
        }

        File file = (File) fileListView.getAdapter().getItem(currSharePosition);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        //系统会根据ACTION_SEND自动过滤可能接收的程序
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_email_software)), RESULT_SEND_EMAIL);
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
    public boolean onBackPressed() {
        return false;
    }

    private void onItemTrashClick(int position) {
        // The position is the one captured by the row's listener when the row was last bound.
        File file = (File) fileListView.getAdapter().getItem(position);
        //删除文件

        LogUtil.d(TAG, "file :" + file.getName() + ", is exists ? " + file.exists() +
                ", canRead ?" + file.canRead());

        // Deletion is tried only for a file that exists and can be read. The result of delete() is
        // not checked, and the lists are rebuilt either way.
        if (file.exists() && file.canRead()) {
            file.delete();
        }

        // Rebuilds both lists, so positions held by existing row listeners refer to the new order.
        // The share bar is closed, because its row position may no longer point at the same file.
        shareLayout.setVisibility(View.GONE);
        loadFileLists();
    }

    private void loadFileLists() {
        // mkdir creates only the last path segment, so the parent directory must already exist.
        File venomDir = new File(AppUtils.FILE_PATH);
        if (!venomDir.exists()) {
            venomDir.mkdir();
        }

        File[] files = venomDir.listFiles();
        // listFiles() returns null when the directory is missing or unreadable
        if (files == null) {
            files = new File[0];
        }
        ArrayList<File> fileArrayList = new ArrayList<File>();

        // Hidden entries are left out, so they never get a row and cannot be shared or deleted
        // from here.
        for (File file : files) {
            if (!file.isHidden()) {
                fileArrayList.add(file);
            }
        }

        files = fileArrayList.toArray(new File[fileArrayList.size()]);
        // Directories go first and names are then compared with String.compareTo. For example,
        // files "b.txt", "A.txt" and directory "z" end up in the order z, A.txt, b.txt.
        Arrays.sort(files, COMPARATOR);

        FileAdapter fileAdapter = new FileAdapter(files);
        // Each rebuild pushes the same directory path again.
        filePathStack.push(venomDir.getAbsolutePath());
        fileListView.setAdapter(fileAdapter);

        // If either language's URL is empty: offline returns before the server list is set; online
        // closes this page as its back arrow does, but popBackStack() does not stop this method, so
        // the server list below is still built.
        if (DspPreferenceUtil.getString(mActivity, "TuneFilesCN_Url", "").trim()
                .equals("")
                || DspPreferenceUtil.getString(mActivity, "TuneFilesEN_Url",
                "").trim()
                .equals("")) {
            if (!NetworkUtil.isNetworkConnected(getActivity())) {
                ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
                return;
            }
            // 关闭自己
            getFragmentManager().popBackStack();
        }

        String mTunerUrl = "";
        String fileData[] = null;

        // Locale.equals compares language and country, so only zh_CN picks the CN keys; zh_TW or a
        // plain "zh" locale falls through to the EN keys.
        if (mContext.getResources().getConfiguration().locale.equals(Locale.CHINA)) {
            mTunerUrl = DspPreferenceUtil.getString(mActivity, "TuneFilesCN_Url", "");
            // The comma-separated value gives one row per name; for example "a.txt,b.txt" gives
            // two rows.
            fileData = DspPreferenceUtil.getString(mActivity, "TuneFilesCN_Values", "").split(",");
        } else {
            //If not CHINA ,we can regard other CH is English
            mTunerUrl = DspPreferenceUtil.getString(mActivity, "TuneFilesEN_Url", "");
            fileData = DspPreferenceUtil.getString(mActivity, "TuneFilesEN_Values", "").split(",");
        }

        // One File per name, placed in the same order as the preference string.
        File mServiceData[] = new File[fileData.length];
        for (int i = 0; i < fileData.length; i++) {
            //调音文件只是用到了它的名字，至于创建那个对象对于FileAdapter来说没有区别
            mServiceData[i] = new File(mTunerUrl + fileData[i]);
        }

        // The server list gets a new adapter on every rebuild, the same as the local list.
        serviceListView.setAdapter(new FileAdapter(mServiceData));
    }

    /**
     * Backs both lists with a fixed array of Files. Rows whose path holds an http or https scheme
     * hide their share and trash buttons.
     */
    private class FileAdapter extends BaseAdapter {

        private File[] files = null;

        public FileAdapter(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            // The count comes straight from the array passed in, so an empty local directory gives
            // a list with no rows.
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their ViewHolder, but the child views are still looked up and
            // new listeners attached on every bind, because the captured position changes.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewHolder viewHolder = null;
            if (null == convertView) {

                // Inflated with a null parent, so the list view supplies the row's layout
                // parameters.
                convertView = inflater.inflate(R.layout.item_fragment_filelist_item, null);
                viewHolder = new ViewHolder();
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.shareImageButton = (ImageView) convertView.findViewById(R.id.share_button);
            // A new listener on each bind captures this row's current position for share and
            // trash.
            viewHolder.shareImageButton.setOnClickListener(new ItemClickListener
                    (CLICK_TYPE_SHARE, position));
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_title);
            viewHolder.trashButton = (ImageView) convertView.findViewById(R.id.trash_button);
            viewHolder.trashButton.setOnClickListener(new ItemClickListener(CLICK_TYPE_TRASH,
                    position));
            viewHolder.fileName.setText(files[position].getName());

            // 服务器上的调音文件不能分享或删除
            if (files[position].getPath().contains("http:/") || files[position].getPath().contains("https:/")) {
                viewHolder.shareImageButton.setVisibility(View.INVISIBLE);
                viewHolder.trashButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.shareImageButton.setVisibility(View.VISIBLE);
                viewHolder.trashButton.setVisibility(View.VISIBLE);
            }

            // The tag is set on every bind, so a newly inflated row carries its holder from the
            // first bind on.
            convertView.setTag(viewHolder);

            return convertView;
        }

        private class ViewHolder {
            TextView fileName;
            ImageView shareImageButton;
            ImageView trashButton;
        }
    }

    /**
     * Orders directories before regular files. Within the same kind it uses case-sensitive
     * String.compareTo, so "B.txt" sorts before "a.txt".
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            if ((lhs.isDirectory() && !rhs.isDirectory()) || (!lhs.isDirectory() && rhs
                    .isDirectory())) {
                return lhs.isDirectory() ? -1 : 1;
            } else if (lhs.isDirectory() && rhs.isDirectory()) {
                return lhs.getName().compareTo(rhs.getName());
            }

            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Binds one row button to a click type and the row position it had when the row was bound.
     */
    private class ItemClickListener implements View.OnClickListener {

        int position = -1;
        int clickType = -1;

        public ItemClickListener(int clickType, int position) {
            this.clickType = clickType;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // CLICK_TYPE_SHARE opens the share bar; every other type deletes the file.
            if (clickType == CLICK_TYPE_SHARE) {
                onItemSharedClick(position);
            } else {
                onItemTrashClick(position);
            }
        }
    }

    /**
     * Receives either the absolute path of a local file or the path of a downloaded server file
     * under SinglanDownload.
     */
    public interface FileClickListener {
        void fileClick(String filePath);
    }

}
