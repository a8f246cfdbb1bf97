/*
 * Runs one runtime-permission request inside an invisible activity and hands the outcome to
 * PermissionHelper under the caller's request ID. Only the first permission's current state
 * decides what happens next: skip the request, show a rationale dialog first, or ask the system
 * directly. The activity finishes once a result has been reported.
 */
package com.cyvotra.gsound.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotra.gsound.ui.diglog.AppDialog;

public class PermissionActivity extends Activity {

    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    private static final String INTENT_PERMISSIONS = "INTENT_PERMISSIONS";
    private static final String INTENT_RATIONALE = "INTENT_RATIONALE";
    private static final String INTENT_REQUEST_ID = "INTENT_REQUEST_ID";

    private int requestId;

    /**
     * The request ID travels in the Intent so the result can be matched to the callback
     * PermissionHelper stored under it.
     */
    public static void startActivity(Context context, String[] permissions,
                                     String rationale,int requestId) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(INTENT_PERMISSIONS, permissions);
        intent.putExtra(INTENT_RATIONALE, rationale);
        intent.putExtra(INTENT_REQUEST_ID,requestId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make it transparent
        Window wind = getWindow();
        WindowManager.LayoutParams layoutParams = wind.getAttributes();
        layoutParams.alpha = 0.0f;
        wind.setAttributes(layoutParams);

        //get permissions
        Intent intent = getIntent();
        final String[] permissions = intent.getStringArrayExtra(INTENT_PERMISSIONS);
        String rationale = intent.getStringExtra(INTENT_RATIONALE);
        // A missing extra yields 0, so the result would go to whatever callback is registered
        // under ID 0.
        requestId = intent.getIntExtra(INTENT_REQUEST_ID,0);

        // If the permission is already granted, success is reported at once with no system dialog.
        // permissions must hold at least one entry.
        if (ActivityCompat.checkSelfPermission(this,permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "permission is granted");
            PermissionHelper.setPermissionResult(true,requestId);
            finish();
            return;
        }

        // True when the user has refused this permission before without blocking further prompts,
        // so the rationale is shown before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            final AppDialog dialog = new AppDialog(this);
            dialog.setText(rationale, null);
            dialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                }

                @Override
                public void onCancel() {

                }
            });
            // With the cancel button hidden and the dialog not cancelable, confirming is the way
            // forward, and it leads to the system request.
            dialog.setCancelInvisible();
            dialog.setCancelable(false);
            dialog.show();
        }else{
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // an empty result means the request was cancelled
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (isPermissionGranted) {
            Log.d(TAG, "permission is granted");
        } else {
            Log.d(TAG, "permission is denied");
        }
        // Only the first permission's result counts, even when several were requested.
        PermissionHelper.setPermissionResult(isPermissionGranted,requestId);
        finish();
    }
}
