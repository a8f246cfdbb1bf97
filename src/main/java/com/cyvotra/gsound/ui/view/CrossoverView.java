/*
 * Custom FrameLayout that edits one channel's crossover: a high-pass and a low-pass frequency,
 * each with a slope. Frequencies change through typed text, through up and down arrows that step
 * by 1 Hz, or through a slope list dialog. Every path writes into the shared Crossover object and
 * reports through OnCrossoverChangeListener.hpLpChanged with the channel index and an isHP flag.
 * Typed text is committed only when the host calls onSoftKeyBoardHide. The listener is called
 * without a null check, so it must be set before any touch or click, and setCrossover binds the
 * model and channel.
 */
package com.cyvotra.gsound.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.GsoundApplication;
import com.cyvotra.gsound.entity.Crossover;
import com.cyvotra.gsound.ui.activity.MainActivity;
import com.cyvotra.gsound.utils.Common;

public class CrossoverView extends FrameLayout {
    private String TAG = CrossoverView.class.getSimpleName();
    private EditText lpFreqEdit, hpFreqEdit;
    private ImageView lpUpImage, lpDownImage, hpUpImage, hpDownImage;
    private Button hpSlopeBtn, lpSlopeBtn;
    private Context mContext;
    /**
     * Slope labels indexed by slope value; index 0 is shown as is, the others with a unit suffix.
     */
    private String[] hpLpSlopeArr;
    private EqualizerViewFreq equalizerView;
    private int channelIndex;
    /**
     * Remembers which slope button opened the dialog, so setSelectHpLpSlope can tell high-pass
     * from low-pass.
     */
    private View currSlopeClickView;
    private TextView chNameText;
    private String chName;
    /**
     * Last frequency field touched; setSelectAllText works on it.
     */
    private EditText currEditText;

    /**
     * Model edited in place; setCrossover replaces it with the caller's object, so later edits
     * change that object directly.
     */
    private Crossover crossover = new Crossover();
    private OnCrossoverChangeListener onCrossoverChangeListener;

    public void setOnCrossoverChangeListener(OnCrossoverChangeListener onCrossoverChangeListener) {
        this.onCrossoverChangeListener = onCrossoverChangeListener;
    }

    public CrossoverView(@NonNull Context context) {
        this(context, null);
    }

    public CrossoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossoverView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The channel name attribute is read once, and the TypedArray is recycled as soon as it is
        // read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.crossover_view, defStyleAttr, 0);
        chName = ta.getString(R.styleable.crossover_view_crossoverChannelName);
        ta.recycle();

        mContext = context;
        // initView must run before initEvent, because the listeners attach to views that initView
        // looks up.
        initView();
        initEvent();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.item_crossover_ch, this, true);
        chNameText = (TextView) findViewById(R.id.chNameText);
        chNameText.setText(chName);

        equalizerView = (EqualizerViewFreq) findViewById(R.id.equalizerView);
        hpSlopeBtn = (Button) findViewById(R.id.hpSlopeBtn);
        lpSlopeBtn = (Button) findViewById(R.id.lpSlopeBtn);
        lpFreqEdit = (EditText) findViewById(R.id.lpFreqEdit);
        hpFreqEdit = (EditText) findViewById(R.id.hpFreqEdit);
        lpUpImage = (ImageView) findViewById(R.id.lpUpImage);
        lpDownImage = (ImageView) findViewById(R.id.lpDownImage);
        hpUpImage = (ImageView) findViewById(R.id.hpUpImage);
        hpDownImage = (ImageView) findViewById(R.id.hpDownImage);

        hpLpSlopeArr = GsoundApplication.get().getHpLpSlopeArr();

    }

    private void initEvent() {
        hpSlopeBtn.setOnClickListener(slopeSelectorClickListener);
        lpSlopeBtn.setOnClickListener(slopeSelectorClickListener);
        lpFreqEdit.setOnTouchListener(editTouchListener);
        hpFreqEdit.setOnTouchListener(editTouchListener);
        lpUpImage.setOnClickListener(upDownClickListener);
        lpDownImage.setOnClickListener(upDownClickListener);
        hpUpImage.setOnClickListener(upDownClickListener);
        hpDownImage.setOnClickListener(upDownClickListener);

        lpFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Passing false means typing never commits a value; the method's own setText calls
                // also re-enter here with false, so they cannot loop.
                handleLpFsTextChanged(false);
            }
        });

        hpFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                handleHpFsTextChanged(false);
            }
        });
    }

    /**
     * Created on the constructing thread and used only to delay the select-all step.
     */
    private Handler mHandler = new Handler();

    private OnTouchListener editTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the press is handled, and returning false lets the EditText still take focus
            // and place its cursor.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                currEditText = (EditText) v;
                onCrossoverChangeListener.hpLpFreqClick(currEditText);

                // When the keyboard is already open, tapping a field selects its text again.
                if (MainActivity.isKeyboardOpen)
                    setSelectAllText();
            }
            return false;
        }
    };

    /**
     * Resetting the text moves the cursor, then SelectAllRunnable runs after
     * Common.ON_TOUCH_SELECT_ALL_DELAY; the setText re-fires the watcher with false, so nothing is
     * committed.
     */
    public void setSelectAllText() {
        if (currEditText != null) {
            String temp = currEditText.getText().toString();
            currEditText.setText(temp);
            mHandler.postDelayed(new SelectAllRunnable(currEditText), Common.ON_TOUCH_SELECT_ALL_DELAY);
        }
    }

    // Low-pass frequency text: clamped to 20..20000 Hz and applied only when the soft keyboard hides
    private void handleLpFsTextChanged(boolean isSoftHide) {

        String temp = lpFreqEdit.getText().toString();

        // Fallback value: on keyboard hide, empty text becomes 20, and text that fails to parse
        // (for example "abc", or a number beyond int range) also stays 20.
        int fs = 20;

        if (TextUtils.isEmpty(temp)) {
            if (!isSoftHide)
                return;
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {

            }
            // Clamping example: "5" becomes 20 and "25000" becomes 20000.
            if (fs < 20)
                fs = 20;
            if (fs > 20000)
                fs = 20000;
        }

        // Only a keyboard hide commits. The listener fires only when the value differs, but the
        // field is always rewritten, so "0050" is shown as "50".
        if (isSoftHide) {
            if (fs != crossover.getLPFs()) {
                crossover.setLPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex, false, crossover);
            }

            lpFreqEdit.setText(getFsText(crossover.getLPFs()));
        }
    }

    // High-pass frequency text: clamped to 20..20000 Hz and applied only when the soft keyboard hides
    private void handleHpFsTextChanged(boolean isSoftHide) {

        String temp = hpFreqEdit.getText().toString();

        // Same steps as the low-pass handler, except that the listener is told isHP is true.
        int fs = 20;

        if (TextUtils.isEmpty(temp)) {
            if (!isSoftHide)
                return;
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {

            }
            if (fs < 20)
                fs = 20;
            if (fs > 20000)
                fs = 20000;
        }

        // If an empty field is committed and the model already holds 20, no callback fires, yet
        // the field still shows "20".
        if (isSoftHide) {
            if (fs != crossover.getHPFs()) {
                crossover.setHPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex, true, crossover);
            }
            hpFreqEdit.setText(getFsText(crossover.getHPFs()));
        }
    }

    /**
     * Each arrow steps its frequency by exactly 1 Hz from the model value, not from the text in
     * the field.
     */
    private OnClickListener upDownClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lpDownImage:
                    handleLpFsChanged(false);
                    break;

                case R.id.lpUpImage:
                    handleLpFsChanged(true);
                    break;

                case R.id.hpDownImage:
                    handleHpFsChanged(false);
                    break;

                case R.id.hpUpImage:
                    handleHpFsChanged(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Example: at 20 Hz a down step computes 19, clamps back to 20, skips the listener and only
     * rewrites the text.
     */
    private void handleLpFsChanged(boolean isUp) {
        int fs = crossover.getLPFs();

        if (isUp)
            fs++;
        else
            fs--;

        if (fs < 20)
            fs = 20;
        if (fs > 20000)
            fs = 20000;

        if (fs != crossover.getLPFs()) {
            crossover.setLPFs(fs);
            onCrossoverChangeListener.hpLpChanged(channelIndex, false, crossover);
        }
        lpFreqEdit.setText(getFsText(crossover.getLPFs()));
    }

    /**
     * Mirrors handleLpFsChanged for the high-pass frequency and reports with isHP true.
     */
    private void handleHpFsChanged(boolean isUp) {
        int fs = crossover.getHPFs();

        if (isUp)
            fs++;
        else
            fs--;

        if (fs < 20)
            fs = 20;
        if (fs > 20000)
            fs = 20000;

        if (fs != crossover.getHPFs()) {
            crossover.setHPFs(fs);
            onCrossoverChangeListener.hpLpChanged(channelIndex, true, crossover);
        }
        hpFreqEdit.setText(getFsText(crossover.getHPFs()));
    }

    /**
     * Shows the slope labels as a list; the chosen index goes to setSelectHpLpSlope, and cancel
     * changes nothing.
     */
    private OnClickListener slopeSelectorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currSlopeClickView = v;

            AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(hpLpSlopeArr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSelectHpLpSlope(which);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();

            dialog.show();
        }
    };

    /**
     * Unlike the frequency paths, the listener fires even when the chosen slope equals the current
     * one.
     */
    private void setSelectHpLpSlope(int slope) {
        String slopeText = hpLpSlopeArr[slope];
        if (slope != 0) {
            slopeText = mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[slope]);
        }

        ((Button) currSlopeClickView).setText(slopeText);

        switch (currSlopeClickView.getId()) {
            case R.id.hpSlopeBtn:
                crossover.setHPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex, true, crossover);
                break;

            case R.id.lpSlopeBtn:
                crossover.setLPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex, false, crossover);
                break;

            default:
                break;
        }
    }

    /**
     * The low-pass field is tagged with ch and the high-pass field with ch + 1. The refresh
     * re-fires the text watchers with false, so no listener calls result.
     */
    public void setCrossover(int ch, Crossover crossover) {
        this.channelIndex = ch;
        this.crossover = crossover;
        this.lpFreqEdit.setTag(channelIndex);
        this.hpFreqEdit.setTag(channelIndex + 1);
        initCrossoverView();
    }

    /**
     * Sends four callbacks in order: ch high-pass, ch low-pass, ch2 high-pass, ch2 low-pass. It
     * uses only the given objects and leaves this view's state alone.
     */
    public void sendCrossoverCmd(int ch, Crossover crossover, int ch2, Crossover crossover2) {
        onCrossoverChangeListener.hpLpChanged(ch, true, crossover);
        onCrossoverChangeListener.hpLpChanged(ch, false, crossover);
        onCrossoverChangeListener.hpLpChanged(ch2, true, crossover2);
        onCrossoverChangeListener.hpLpChanged(ch2, false, crossover2);
    }

    /**
     * A null editText commits both fields; otherwise index 0 commits low-pass, 1 commits
     * high-pass, and any other index only clears focus.
     */
    public void onSoftKeyBoardHide(int index, EditText editText) {
        if (editText == null) {
            lpFreqEdit.clearFocus();
            hpFreqEdit.clearFocus();
            handleLpFsTextChanged(true);
            handleHpFsTextChanged(true);
        } else {
            editText.clearFocus();
            switch (index) {
                case 0:
                    handleLpFsTextChanged(true);
                    break;
                case 1:
                    handleHpFsTextChanged(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Slope values are used directly as indexes into hpLpSlopeArr, so they must lie within its
     * length.
     */
    private void initCrossoverView() {
        hpSlopeBtn.setText(crossover.getHPSlope() == 0 ? hpLpSlopeArr[0] :
                mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover.getHPSlope()]));
        lpSlopeBtn.setText(crossover.getLPSlope() == 0 ? hpLpSlopeArr[0] :
                mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover.getLPSlope()]));

        hpFreqEdit.setText(getFsText(crossover.getHPFs()));
        lpFreqEdit.setText(getFsText(crossover.getLPFs()));
    }

    /**
     * Passes the curve arrays and color straight to the embedded equalizer view.
     */
    public void updateEqCurve(double xData[], double yData[], int curveColor) {
        equalizerView.setCurveData(xData, yData, curveColor);
    }

    /**
     * Plain decimal text with no unit, which the text handlers can parse back.
     */
    private String getFsText(int fs) {
        return fs + "";
    }

    /**
     * hpLpChanged always receives the whole Crossover, so the receiver reads whichever half isHP
     * names. hpLpFreqClick fires when a frequency field is first pressed.
     */
    public interface OnCrossoverChangeListener {
        void hpLpChanged(int ch, boolean isHP, Crossover crossover);

        void hpLpFreqClick(EditText editText);
    }
}
