/*
 * Edits one channel value with a seek bar, minus/plus buttons and, on the channel page, a 0/180
 * radio choice, in one of three modes chosen by setDialogData: delay, gain or auto-calculated
 * distance. The mode fixes the seek bar range, the step and the limits; dbValue holds the main
 * value and angleValue the secondary one. Every accepted change goes through notifyTextChange,
 * which redraws both labels, optionally moves the thumb and reports the values to the listener
 * live. Confirm dismisses and reports once more. Call setDialogData, then setDbAngleText, before
 * showing.
 */
package com.cyvotra.gsound.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.view.BaseDelayChannelView;

import java.text.DecimalFormat;

public class DelayChannelControlDialog extends Dialog {

    public interface OnDialogListener {
        /**
         * Called on every accepted change and again on confirm, with the dialog so the listener
         * can tell which dialog fired.
         */
        void onValueChange(Dialog dialog, float dbValue, float angleValue);
    }

    private String TAG = DelayChannelControlDialog.class.getSimpleName();

    private SeekBar delayChannelSeekBar;
    private TextView channelNameText;
    private TextView db_text;
    private TextView text_db_unit;
    private TextView angle_text;
    private TextView text_angle_unit;
    private LinearLayout mAngleLayout;

    private RadioGroup angleRadioGroup;

    private OnDialogListener onDialogListener;

    private DecimalFormat dbFormat;
    private DecimalFormat angleFormat;
    private float dbValue;
    /**
     * Secondary value: the delay times MS2CM on the delay page, 0 or 180 on the channel page, and
     * left as seeded on the auto-calculate page.
     */
    private float angleValue;
    /**
     * Holds one of the BaseDelayChannelView PAGE_TYPE constants; any other value leaves the slider
     * and both step buttons inert.
     */
    private int pageType;

    public DelayChannelControlDialog(Context context) {
        super(context, R.style.AppDialog);
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.dialog_delay_channel_control);
        setCancelable(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        angleRadioGroup = findViewById(R.id.angleRadioGroup);
        delayChannelSeekBar = findViewById(R.id.delayChannelSeekBar);
        channelNameText = findViewById(R.id.channelNameText);
        db_text = findViewById(R.id.text_db);
        angle_text = findViewById(R.id.text_angle);

        text_db_unit = findViewById(R.id.text_db_unit);
        text_angle_unit = findViewById(R.id.text_angle_unit);
        mAngleLayout = findViewById(R.id.text_angle_layout);

        delayChannelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from notifyTextChange land here too; ignoring
                // them keeps the exact dbValue from being overwritten by its quantized thumb
                // position and avoids a second listener call.
                if (!fromUser) return;
                LogUtil.d(TAG, "progress=" + progress);
                // 实时更新值及文字
                if (pageType == BaseDelayChannelView.PAGE_TYPE_DELAY) {
                    // 时间延迟（0m-15m）
                    float db = progress * DSPConstants.DELAY_VALUE_STEP;
                    // Progress p gives p × DELAY_VALUE_STEP; a result past MAX_DELAY is dropped
                    // and the old value stays. false skips moving the thumb, which is already
                    // where the user put it.
                    if (db <= DSPConstants.MAX_DELAY) {
                        dbValue = db;
                        angleValue = dbValue * DSPConstants.MS2CM;
                        notifyTextChange(false);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
                    // 电平阈值（-18dB-12dB）
                    float db = progress * DSPConstants.GAIN_VALUE_STEP + -18;
                    // Progress p gives p × GAIN_VALUE_STEP − 18, so 0 gives −18; with a step of
                    // 0.5 the max of 60 lands exactly on the 12 upper bound.
                    if (db <= 12) {
                        dbValue = db;
                        notifyTextChange(false);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_AUTO_CALCULATE) {
                    // dB: 0dB~510dB
                    float db = progress;
                    // On this page one progress unit is one unit of value, so the thumb position
                    // is the value itself.
                    if (db <= DSPConstants.MAX_DISTANCE) {
                        dbValue = db;
                        notifyTextChange(false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.dbAngleReduceImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageType == BaseDelayChannelView.PAGE_TYPE_DELAY) {
                    // 时间延迟（0m-15m，步长0.02）
                    float db = dbValue - DSPConstants.DELAY_VALUE_STEP;

                    // A step that would go below 0 is refused rather than clamped, so from 0.01
                    // with a step of 0.02 the value stays at 0.01.
                    if (db >= 0) {
                        dbValue = db;
                        angleValue = dbValue * DSPConstants.MS2CM;
                        // Button presses pass true so the thumb follows the new value.
                        notifyTextChange(true);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
                    // 电平阈值（步长0.5）
                    float db = dbValue - DSPConstants.GAIN_VALUE_STEP;
                    if (db >= -18) {
                        dbValue = db;
                        notifyTextChange(true);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_AUTO_CALCULATE) {
                    // dB: 0dB~510dB
                    float db = dbValue - 1f;
                    if (db >= 0) {
                        dbValue = db;
                        notifyTextChange(true);
                    }
                }
            }
        });
        findViewById(R.id.dbAngleAddImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageType == BaseDelayChannelView.PAGE_TYPE_DELAY) {
                    // 时间延迟（0m-15m）
                    float db = dbValue + DSPConstants.DELAY_VALUE_STEP;
                    // Mirror of the minus button: a step past the upper limit is refused and the
                    // value stays.
                    if (db <= DSPConstants.MAX_DELAY) {
                        dbValue = db;
                        angleValue = dbValue * DSPConstants.MS2CM;
                        notifyTextChange(true);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
                    float db = dbValue + DSPConstants.GAIN_VALUE_STEP;
                    if (db <= 12) {
                        dbValue = db;
                        notifyTextChange(true);
                    }
                } else if (pageType == BaseDelayChannelView.PAGE_TYPE_AUTO_CALCULATE) {
                    // dB: 0dB~510dB
                    float db = dbValue + 1f;
                    if (db <= DSPConstants.MAX_DISTANCE) {
                        dbValue = db;
                        notifyTextChange(true);
                    }
                }
            }
        });
        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the final report, so the listener sees it already
                // dismissed; the values repeat those sent by the last notifyTextChange.
                dismiss();
                if (onDialogListener != null) {
                    onDialogListener.onValueChange(DelayChannelControlDialog.this, dbValue, angleValue);
                }
            }
        });
        angleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Toggles only between the two exact values; notifyTextChange is not called, so
                // the angle label and the listener see the change only at the next step or on
                // confirm.
                switch (checkedId) {
                    case R.id.angleRadio0:
                        if (angleValue == 180) angleValue = 0;
                        break;

                    case R.id.angleRadio180:
                        if (angleValue == 0) angleValue = 180;
                        break;
                }
            }
        });
    }

    /**
     * Must run before setDbAngleText: pageType picks the radio handling and the progress mapping
     * there, and the seek bar max must be set first or setProgress is clamped to the old max.
     */
    public void setDialogData(int page) {
        this.pageType = page;
        if (pageType == BaseDelayChannelView.PAGE_TYPE_DELAY) {
            angleRadioGroup.setVisibility(View.GONE);
            mAngleLayout.setVisibility(View.VISIBLE);
            delayChannelSeekBar.setMax(750);
        } else if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
            angleRadioGroup.setVisibility(View.VISIBLE);
            mAngleLayout.setVisibility(View.GONE);
            delayChannelSeekBar.setMax(60);
        } else if (pageType == BaseDelayChannelView.PAGE_TYPE_AUTO_CALCULATE) {
            angleRadioGroup.setVisibility(View.GONE);
            mAngleLayout.setVisibility(View.GONE);
            delayChannelSeekBar.setMax(DSPConstants.MAX_DISTANCE);
        }
    }

    public void setChannelNameText(String channelName) {
        channelNameText.setText(channelName);
    }

    public void setUnitText(String dbUnit, String angleUnit) {
        text_db_unit.setText(dbUnit);
        text_angle_unit.setText(angleUnit);
    }

    /**
     * Must run before the dialog is shown, since every control routes through notifyTextChange,
     * which formats with the formats stored here; it also fires the listener once.
     */
    public void setDbAngleText(DecimalFormat format, DecimalFormat angleFormat, float dbValue, float angleValue) {
        this.dbFormat = format;
        this.angleFormat = angleFormat;
        this.dbValue = dbValue;
        this.angleValue = angleValue;
        // 处理radioGroup
        if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
            // Any angle other than exactly 180 selects the 0 option.
            if (angleValue == 180) angleRadioGroup.check(R.id.angleRadio180);
            else angleRadioGroup.check(R.id.angleRadio0);
        }
        notifyTextChange(true);
    }

    /**
     * needNotifyProgress is true when the value changed outside the seek bar and the thumb must
     * move to match.
     */
    private void notifyTextChange(boolean needNotifyProgress) {
        db_text.setText(dbFormat.format(dbValue));
        angle_text.setText(angleFormat.format(angleValue));
        if (needNotifyProgress) {
            if (pageType == BaseDelayChannelView.PAGE_TYPE_DELAY) {
                // Inverse of the page 1 mapping, rounded, so 4.999 / 0.02 = 249.95 gives 250.
                delayChannelSeekBar.setProgress(Math.round(dbValue / DSPConstants.DELAY_VALUE_STEP));
            } else if (pageType == BaseDelayChannelView.PAGE_TYPE_CHANNEL) {
                // Truncates rather than rounds: with a step of 0.5, −17.9 gives (−17.9 + 18) / 0.5
                // = 0.2, which becomes position 0.
                delayChannelSeekBar.setProgress((int) ((dbValue - -18f) / DSPConstants.GAIN_VALUE_STEP));
            } else if (pageType == BaseDelayChannelView.PAGE_TYPE_AUTO_CALCULATE) {
                delayChannelSeekBar.setProgress((int) dbValue);
            }

        }
        // Reports every redraw, including the seeding one from setDbAngleText.
        if (onDialogListener != null) {
            onDialogListener.onValueChange(this, dbValue, angleValue);
        }
    }

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }
}
