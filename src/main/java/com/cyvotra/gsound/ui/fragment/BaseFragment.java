package com.cyvotra.gsound.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.cyvotra.gsound.dsp.DspCommandManager;
import com.cyvotra.gsound.ui.activity.BaseActivity;
import com.cyvotra.gsound.utils.WindowUtil;

/**
 * Base of the pages that MainActivity shows in its container.
 */
public class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    protected View rootView;
    protected Context mContext;
    protected Activity mActivity;
    protected DspCommandManager commandManager = new DspCommandManager();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    /**
     * Called by MainActivity when the soft keyboard opens; pages with text fields override it.
     */
    public void onSoftKeyBoardOpen() {
    }

    /**
     * Called by MainActivity when the soft keyboard closes; pages commit their text fields here.
     */
    public void onSoftKeyBoardHide() {
    }

    public void hideSoftKeyBoard() {
        WindowUtil.hideSoftInput(mActivity);
    }

    public void dismissProcess() {
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).dismissProcess();
        }
    }

    /**
     * Returns true when the page has handled the back key itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
