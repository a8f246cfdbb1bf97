package com.cyvotra.gsound.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void ToastLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
