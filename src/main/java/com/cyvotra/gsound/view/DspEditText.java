/*
 * Edit box for numeric settings that shows the soft keyboard on focus, hides it and drops focus on
 * Back, and restores a default value when left blank. Constructors read the default and unit from
 * XML attributes and then call initView, which fetches the InputMethodManager that the key and
 * focus handlers both use. The edit flag only changes which movement method is reported.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.dps.gsound.R;
import com.cyvotra.gsound.utils.LogUtil;

public class DspEditText extends AppCompatEditText {

    private static final String TAG = DspEditText.class.getSimpleName();

    // 控制不能编辑
    private boolean mIsEdit = true;
    // 当输入框为空时，给定默认值
    private String mDefaultValue = "";
    // 给定数值的单位
    private String mValueUnit = "";

    /**
     * Set in initView, which every constructor calls, so the key and focus handlers can use it
     * without a null check.
     */
    private InputMethodManager imm = null;

    /**
     * This constructor reads no attributes, so the default value and unit keep their empty-string
     * initial values.
     */
    public DspEditText(Context context) {
        super(context);
        initView(context);
    }

    public DspEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.dsp_edit_text);
        // An unset attribute yields null, which replaces the empty-string default.
        mDefaultValue = array.getString(R.styleable.dsp_edit_text_dspDefaultValue);
        mValueUnit = array.getString(R.styleable.dsp_edit_text_dspValueUnit);
        array.recycle();
        initView(context);
    }

    public DspEditText(Context context,
                       AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.dsp_edit_text, defStyle, 0);
        mDefaultValue = array.getString(R.styleable.dsp_edit_text_dspDefaultValue);
        mValueUnit = array.getString(R.styleable.dsp_edit_text_dspValueUnit);
        // The TypedArray is recycled right after both strings are read and must not be touched
        // afterwards.
        array.recycle();
        initView(context);
    }

    private void initView(Context context) {
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 键盘右下角按钮
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP handles each Back press once; clearFocus then triggers
        // onFocusChanged(false), which fills in the default if the box is blank.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // The event is still passed to the superclass, so Back keeps its normal handling after the
        // keyboard is hidden.
        return super.onKeyPreIme(keyCode, event);
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        LogUtil.d(TAG, "onFocusChanged focused=" + focused);
        if (focused == false) {
            // Whitespace-only text counts as empty; for example "  " trims to length 0 and is
            // replaced by mDefaultValue.
            if (getText().toString().trim().length() == 0) {
                setText(mDefaultValue);
            }
        } else {
            // Gaining focus asks for the keyboard directly, so a tap or a programmatic focus
            // change both bring it up.
            imm.showSoftInput(this, 0);
        }
    }

    // 不可编辑时不使用默认的移动方式
    protected MovementMethod getDefaultMovementMethod() {
        // mIsEdit is read only here in this class, so setEditFlag has no other effect on input.
        if (mIsEdit) {
            return super.getDefaultMovementMethod();
        } else
            return null;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    public void setValueUnit(String valueUnit) {
        mValueUnit = valueUnit;
    }

    public void setEditFlag(boolean flag) {
        mIsEdit = flag;
    }

    public boolean isEdit() {
        return mIsEdit;
    }
}
