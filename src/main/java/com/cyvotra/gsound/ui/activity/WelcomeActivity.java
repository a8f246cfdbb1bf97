/*
 * Shows the welcome screen and asks for storage permission first; only once that is granted does
 * it ask for fine location, so the two requests run one after the other. When location is also
 * granted, the shared handler runs toHomePageRunnable after PAGE_STAY_TIME, which opens
 * MainActivity and finishes this screen. If either permission is refused, popupAppSettingsDialog
 * offers two paths: open the app settings and close this screen, or go on to the home page at
 * once. The handler is created in onCreate before any request starts, because the callbacks and
 * the dialog both post to it.
 */
package com.cyvotra.gsound.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dps.gsound.R;
import com.cyvotra.gsound.permission.PermissionHelper;
import com.cyvotra.gsound.ui.diglog.AppDialog;
import com.cyvotra.gsound.utils.AppUtils;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.DebugHelper;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.ToastUtil;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * Delay in milliseconds between the location grant and the home page opening.
     */
    private final int PAGE_STAY_TIME = 1000;
    private Handler handler;
    /**
     * Shared by the delayed post after a full grant, the immediate post from the dialog's cancel
     * path, and the removal in onDestroy.
     */
    private Runnable toHomePageRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            // Finishing here takes the welcome screen out of the back stack, so Back from the main
            // screen does not return to it.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        handler = new Handler();
        checkExternalStoragePermission();
    }

    /**
     * 申请外部存储权限
     */
    private void checkExternalStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        PermissionHelper.requestPermission(
                this,
                permissions,
                getString(R.string.permission_request_storage),
                10000,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(boolean allPermissionsGranted) {
                        // DebugHelper is set up only on debug builds, and only after storage is
                        // granted. The location request starts only from this callback.
                        if (allPermissionsGranted) {
                            LogUtil.d(TAG, "已有存储权限!");
                            if (AppUtils.IS_DEBUG) {
                                DebugHelper.init();//初始化DebugHelper
                            }
                            checkFineLocationPermission();//检查位置请求权限
                        } else {
                            LogUtil.d(TAG, "没有存储权限!");
                            popupAppSettingsDialog();
                        }
                    }
                });
    }

    /**
     * 申请Fine Location权限
     */
    private void checkFineLocationPermission() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        PermissionHelper.requestPermission(
                this,
                permissions,
                getString(R.string.permission_request_location),
                Common.REQUEST_PERMISSION_ACCESS_LOCATION,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(boolean allPermissionsGranted) {
                        if (allPermissionsGranted) {
                            LogUtil.d(TAG, "已有定位权限!");
                            handler.postDelayed(toHomePageRunnable, PAGE_STAY_TIME);//延迟
                        } else {
                            LogUtil.d(TAG, "没有定位权限!");
                            // Only a location refusal shows this long toast; a storage refusal
                            // goes straight to the dialog.
                            ToastUtil.ToastLong(WelcomeActivity.this, R.string.no_location_permission_tip);
                            popupAppSettingsDialog();
                        }
                    }

                });
    }

    /**
     * Refusal dialog shared by both permission steps; each of its two buttons dismisses it and
     * leaves this screen.
     */
    private void popupAppSettingsDialog() {
        final AppDialog dialog = new AppDialog(this);
        dialog.setText(
                getString(R.string.permission_request_tips),
                getString(R.string.go_to_set_permission)
        );
        dialog.setConfirmText(getString(R.string.immediately_set));
        dialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                PermissionHelper.openAppSettings(WelcomeActivity.this);
                // After settings opens, this activity ends, so the permission chain does not
                // resume here.
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                // Skips the PAGE_STAY_TIME delay and opens the home page at once, even though a
                // permission is still missing.
                handler.post(toHomePageRunnable);
                // Both refusal paths end here, so the write flag is cleared even when only
                // location was refused.
                DebugHelper.setIsCanWrite(false);
            }
        });

        // Back and outside touches cannot dismiss the dialog, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends opens no home page.
        handler.removeCallbacks(toHomePageRunnable);
        super.onDestroy();
    }
}
