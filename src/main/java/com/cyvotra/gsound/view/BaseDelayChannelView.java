/*
 * Shows one audio channel's name, a primary value whose unit is dB, cm or MS, and a secondary
 * angle value, plus a speaker mute toggle and an on/off indicator. The constructor reads XML
 * attributes and picks number formats and a page type from the units. A subclass must inflate its
 * layout and then call initView, which binds child views, applies the XML values and builds the
 * edit dialog before wiring clicks. Tapping the value area opens that dialog with the current
 * numbers; its result is written back through setDbText and setAngleText. That result and each
 * mute toggle are reported to the DelayChannelViewListener, keyed by the view's tag.
 */
package com.cyvotra.gsound.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.listener.DelayChannelViewListener;
import com.cyvotra.gsound.ui.diglog.DelayChannelControlDialog;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;

import java.text.DecimalFormat;

public abstract class BaseDelayChannelView extends RelativeLayout {

    /**
     * Page types say which screen the view sits on; the constructor derives one from the primary
     * unit and passes it to the dialog, and it also picks the indicator image and whether the
     * angle unit is appended to the angle text.
     */
    public static final int PAGE_TYPE_DELAY = 1;
    public static final int PAGE_TYPE_CHANNEL = 2;
    public static final int PAGE_TYPE_AUTO_CALCULATE = 3;

    /**
     * Shared formatters for 3, 1 and 0 decimal places; for example 12.34f prints as "12.340",
     * "12.3" and "12".
     */
    private static final DecimalFormat SCALE_3_FORMAT = new DecimalFormat("#0.000");
    private static final DecimalFormat SCALE_1_FORMAT = new DecimalFormat("#0.0");
    private static final DecimalFormat SCALE_0_FORMAT = new DecimalFormat("#0");

    private TextView mNameText;
    private TextView angle_text;
    private TextView db_text;
    private ImageView lightImage;
    private ImageView mSpeakerIcon;
    private ImageView mWaveImage;
    private TextView text_angle_unit;
    private TextView text_db_unit;
    private LinearLayout mDbLayout;
    private LinearLayout mAngleLayout;
    private View dbAngleLayout;
    private DelayChannelControlDialog delayChannelControlDialog;
    /**
     * When mIsDbOnly is true the angle row is hidden and the primary row is centred vertically;
     * only when mEnableMute is true do the speaker icon toggle and setMuteEnable change anything.
     */
    private boolean mIsDbOnly = false;
    private boolean mEnableMute = false;
    private boolean mIsMute = false;
    private int speakerOnResId;
    private int speakerOffResId;
    private String dbTextUnit = null;
    private String angleTextUnit = null;
    private int pageType = PAGE_TYPE_DELAY;
    private DecimalFormat dbFormat;
    private DecimalFormat angleFormat;
    private DelayChannelViewListener mUpdateUIListener = null;
    protected String TAG = getClass().getSimpleName();

    /**
     * Raw attribute strings; mDbValue and mAngleValue are also the fallback the getters read when
     * the shown text is blank.
     */
    private String mTitle, mDbValue, mAngleValue;
    private EditText currEditText;

    public BaseDelayChannelView(Context context) {
        this(context, null);
    }

    public BaseDelayChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDelayChannelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // When built from code with no attributes, every field keeps its default and the units
        // fall back below.
        if (attrs != null) {
            // 获取自定义属性和默认值
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.delay_channel_view, defStyleAttr, 0);
            mTitle = typedArray.getString(R.styleable.delay_channel_view_channelTitle);
            mDbValue = typedArray.getString(R.styleable.delay_channel_view_channelDbValue);
            mAngleValue = typedArray.getString(R.styleable.delay_channel_view_channelAngleValue);
            mIsDbOnly = typedArray.getBoolean(R.styleable.delay_channel_view_channelDbOnly, false);

            mEnableMute = typedArray.getBoolean(R.styleable.delay_channel_view_channelMuteEnabled, false);

            dbTextUnit = typedArray.getString(R.styleable.delay_channel_view_channelDbUnit);
            angleTextUnit = typedArray.getString(R.styleable.delay_channel_view_channelAngleUnit);

            // The speaker icon ids are read by walking only the attributes actually set, so an
            // icon left out of the XML keeps resource id 0 rather than the mipmap given here.
            int attrCount = typedArray.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.delay_channel_view_channelSpeakerOnIcon) {
                    speakerOnResId = typedArray.getResourceId(attr, R.mipmap.speaker_on_left);
                } else if (attr == R.styleable.delay_channel_view_channelSpeakerOffIcon) {
                    speakerOffResId = typedArray.getResourceId(attr, R.mipmap.speaker_off_left);
                }
            }
            // Recycle returns the TypedArray to the framework's pool, so it has to come after
            // every read above.
            typedArray.recycle();
        }

        // With no unit attributes the view falls back to dB and degrees, which makes it a channel
        // page with one decimal for the level and whole degrees for the angle.
        if (dbTextUnit == null) dbTextUnit = "dB";// 默认值
        if (angleTextUnit == null) angleTextUnit = "°"; // 默认值

        // The primary unit selects both the number format and the page type; dB is compared
        // ignoring case while cm and MS must match exactly, and any other unit leaves pageType at
        // PAGE_TYPE_DELAY.
        if ("dB".equalsIgnoreCase(dbTextUnit)) {
            dbFormat = SCALE_1_FORMAT;
            pageType = PAGE_TYPE_CHANNEL;

        } else if ("cm".equals(dbTextUnit)) {
            dbFormat = SCALE_0_FORMAT;
            pageType = PAGE_TYPE_AUTO_CALCULATE;

        } else if ("MS".equals(dbTextUnit)) {
            dbFormat = SCALE_3_FORMAT;
            pageType = PAGE_TYPE_DELAY;
        }

        // The angle format follows the secondary unit: degrees show whole numbers and "CM" shows
        // three decimals.
        if ("°".equalsIgnoreCase(angleTextUnit)) {
            angleFormat = SCALE_0_FORMAT;
        } else if ("CM".equals(angleTextUnit)) {
            angleFormat = SCALE_3_FORMAT;
        }
    }

    /**
     * Must run after the subclass has inflated its layout into this view, since every lookup below
     * expects those ids to exist; it ends by wiring listeners, so the dialog and speaker icon are
     * created first.
     */
    public void initView(Context context) {
        mNameText = findViewById(R.id.name);
        mNameText.setText(mTitle);
        lightImage = findViewById(R.id.lightImage);
        db_text = findViewById(R.id.text_db);
        angle_text = findViewById(R.id.text_angle);
        text_db_unit = findViewById(R.id.text_db_unit);
        text_angle_unit = findViewById(R.id.text_angle_unit);
        mDbLayout = findViewById(R.id.text_db_layout);
        mAngleLayout = findViewById(R.id.text_angle_layout);
        dbAngleLayout = findViewById(R.id.dbAngleLayout);

        // isDigitsOnly admits only plain digit strings, so an XML value of "12" is shown as "12.0"
        // on a dB page, while "1.5" or "-3" is skipped here and only used later as the getters'
        // fallback.
        if (!TextUtils.isEmpty(mDbValue) && TextUtils.isDigitsOnly(mDbValue)) {
            setDbText(Float.valueOf(mDbValue));
        }
        if (!TextUtils.isEmpty(mAngleValue) && TextUtils.isDigitsOnly(mAngleValue)) {
            setAngleText(Float.valueOf(mAngleValue));
        }

        text_db_unit.setText(dbTextUnit);
        // On channel pages setAngleText puts the unit inside the angle text itself, so the
        // separate unit label is blanked to avoid showing it twice.
        if (pageType == PAGE_TYPE_CHANNEL) {
            text_angle_unit.setText("");
        } else {
            text_angle_unit.setText(angleTextUnit);
        }
        if (mIsDbOnly) {
            // INVISIBLE keeps the angle row's space in the layout; the added CENTER_VERTICAL rule
            // then moves the level row to the middle.
            mAngleLayout.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDbLayout.getLayoutParams();
            lp.addRule(CENTER_VERTICAL);
            mDbLayout.setLayoutParams(lp);
        }
        mSpeakerIcon = findViewById(R.id.speaker_icon);
        mWaveImage = findViewById(R.id.wave);

        // The dialog is built once per initView and reused for every tap; it learns the page type,
        // units and title here and the current values each time it opens.
        delayChannelControlDialog = new DelayChannelControlDialog(getContext());
        delayChannelControlDialog.setDialogData(pageType);
        delayChannelControlDialog.setUnitText(dbTextUnit, angleTextUnit);
        delayChannelControlDialog.setChannelNameText(mTitle);
        initEvent();
    }

    /**
     * The mute click toggles mIsMute, swaps the icon and backgrounds, and reports the new state;
     * the view's tag must be a DSPConstants.CHANNEL_NAME or the cast throws ClassCastException.
     */
    private void initEvent() {
        if (mEnableMute) {
            mSpeakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsMute) {
                        mIsMute = true;
                        mSpeakerIcon.setImageDrawable(getResources().getDrawable(speakerOffResId));
                        mSpeakerIcon.setBackgroundResource(R.drawable.shape_spk_mute_bg);
                        mWaveImage.setBackgroundResource(R.drawable.shape_wave_mute_bg);
                    } else {
                        mIsMute = false;
                        mSpeakerIcon.setImageDrawable(getResources().getDrawable(speakerOnResId));
                        mSpeakerIcon.setBackgroundResource(R.drawable.shape_spk_unmute_bg);
                        mWaveImage.setBackgroundResource(R.drawable.shape_wave_unmute_bg);
                    }

                    if (mUpdateUIListener != null) {
                        mUpdateUIListener.onChannelMuteStatusChanged(
                                (DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }
                }
            });
        }

        dbAngleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read back from the shown text at tap time, so the dialog starts from
                // whatever setDbText or setAngleText last wrote.
                delayChannelControlDialog.setDbAngleText(dbFormat, angleFormat, getDbText(), getAngleText());
                delayChannelControlDialog.show();
            }
        });

        delayChannelControlDialog.setOnDialogListener(new DelayChannelControlDialog.OnDialogListener() {
            @Override
            public void onValueChange(Dialog dialog, float dbValue, float angleValue) {
                // The dialog's numbers pass through this view's formatters before display; this
                // callback then calls the listener directly, so setUpdateUIListener must have been
                // called before the user edits a value.
                setDbText(dbValue);
                setAngleText(angleValue);
                mUpdateUIListener.onDbTextChanged((DSPConstants.CHANNEL_NAME) getTag());
            }
        });
    }

    /**
     * Switches between the selected look (lit indicator, white text) and the unselected one (dim
     * indicator, appSubColor text); the auto-calculate page uses its own lit image and shows no
     * image when off. It ends by reapplying the mute look so the icon matches mIsMute.
     */
    public void setStatusUI(boolean check) {
        if (check) {
            if (pageType == PAGE_TYPE_AUTO_CALCULATE) {
                lightImage.setImageResource(R.mipmap.light_on2);
            } else {
                lightImage.setImageResource(R.mipmap.light_on);
            }
            db_text.setTextColor(getResources().getColor(R.color.white));
            angle_text.setTextColor(getResources().getColor(R.color.white));
            text_db_unit.setTextColor(getResources().getColor(R.color.white));
            text_angle_unit.setTextColor(getResources().getColor(R.color.white));
        } else {
            if (pageType == PAGE_TYPE_AUTO_CALCULATE) {
                lightImage.setImageResource(0);
            } else {
                lightImage.setImageResource(R.mipmap.light_off);
            }
            db_text.setTextColor(getResources().getColor(R.color.appSubColor));
            angle_text.setTextColor(getResources().getColor(R.color.appSubColor));
            text_db_unit.setTextColor(getResources().getColor(R.color.appSubColor));
            text_angle_unit.setTextColor(getResources().getColor(R.color.appSubColor));
        }
        updateMuteUI();
    }

    public void updateMuteUI() {
        mSpeakerIcon.setImageDrawable(getResources().getDrawable(mIsMute ? speakerOffResId : speakerOnResId));
        mSpeakerIcon.setBackgroundResource(mIsMute ? R.drawable.shape_spk_mute_bg : R.drawable.shape_spk_unmute_bg);
        mWaveImage.setBackgroundResource(mIsMute ? R.drawable.shape_wave_mute_bg : R.drawable.shape_wave_unmute_bg);
    }

    /**
     * Parses the shown level; blank text falls back to the XML value, and anything unparsable,
     * including a null fallback whose parse throws, yields 0. For example "-3.5" gives -3.5f, and
     * an empty label with no attribute gives 0.
     */
    public float getDbText() {
        String valueText = db_text.getText().toString();
        if (valueText.trim().length() == 0) {
            valueText = mDbValue;
        }
        float value = 0f;
        try {
            value = Float.valueOf(valueText);
        } catch (Exception e) {
        }

        return value;
    }

    public void setDbText(float value) {
        db_text.setText(dbFormat.format(value));
    }

    public float getAngleText() {
        String valueText = angle_text.getText().toString();
        if (valueText.trim().length() == 0) {
            valueText = mAngleValue;
        }
        // Channel pages store text such as "30°", so the unit is stripped before parsing to give
        // 30.0f; on other pages the text carries no unit and passes through unchanged.
        if (!TextUtils.isEmpty(angleTextUnit) && valueText != null && valueText.contains(angleTextUnit)) {
            valueText = valueText.replace(angleTextUnit, "");
        }

        float value = 0f;
        try {
            value = Float.valueOf(valueText);
        } catch (Exception e) {
        }
        LogUtil.d(TAG, "getAngleText() = " + value);
        return value;
    }

    public void setAngleText(float value) {
        // For example 30.4f formats to "30" with the whole-degree format, and on a channel page
        // becomes "30°".
        String textValue = angleFormat.format(value);
        if (pageType == PAGE_TYPE_CHANNEL)
            textValue += angleTextUnit;
        angle_text.setText(textValue);
    }

    public void setUpdateUIListener(DelayChannelViewListener listener) {
        mUpdateUIListener = listener;
    }

    /**
     * The argument sets the mute state itself; it is ignored unless mute is enabled and, unlike a
     * tap, does not notify the listener.
     */
    public void setMuteEnable(boolean isMute) {
        if (mEnableMute) {
            mIsMute = isMute;
            updateMuteUI();
        }
    }
}
