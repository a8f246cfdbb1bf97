package com.cyvotra.gsound.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyvotra.gsound.ui.diglog.LoadingDialog;
import com.cyvotra.gsound.utils.WindowUtil;

/**
 * Base of the app's activities. globalView is the content root, whose visible height MainActivity
 * compares with firstHeight to tell whether the soft keyboard is open.
 */
public class BaseActivity extends AppCompatActivity {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected View globalView;
    protected int firstHeight;
    /**
     * A visible height that shrinks by more than this (a quarter of the screen) counts as a
     * keyboard.
     */
    protected int mJudgeKeyboardHeight;
    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        globalView = findViewById(android.R.id.content);
        mJudgeKeyboardHeight = getResources().getDisplayMetrics().heightPixels / 4;
    }

    public void hideSoftKeyBoard() {
        WindowUtil.hideSoftInput(this);
    }

    public void dismissProcess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
