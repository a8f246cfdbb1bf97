/*
 * Keeps a callback per request ID in a static map and starts PermissionActivity for each request.
 * When the activity reports back, it invokes and removes the matching callback. It can also open
 * the app's system settings page.
 */
package com.cyvotra.gsound.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

public class PermissionHelper {

    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    public static void requestPermission(Context context, String[] permissions,
                                         String rationale, int requestId, PermissionCallback  permissionCallback) {

        // Reusing an ID that is still pending replaces the earlier callback, which then never
        // hears back.
        pendingCallbacks.put(requestId,permissionCallback);
        PermissionActivity.startActivity(context,permissions,rationale,requestId);

    }

    static void setPermissionResult(boolean isPermissionGranted,int requestId) {
        // Unknown IDs are ignored, and removal after the call means each callback fires at most
        // once.
        if (pendingCallbacks.indexOfKey(requestId) >= 0) {
            pendingCallbacks.get(requestId).onPermissionResult(isPermissionGranted);
            pendingCallbacks.remove(requestId);//remove
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package",activity.getPackageName(),null));
        activity.startActivity(intent);
    }

    public interface PermissionCallback {

        void onPermissionResult(boolean isPermissionGranted);
    }
}
