/*
 * A horizontal volume bar that inflates its own layout and sets the width of an inner front view
 * to (1 - value / max) times its own measured width, so the front view narrows as the volume
 * rises. The values come from XML attributes or setVolumeValue, and the width comes from
 * onMeasure; either one changing re-applies the width.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dps.gsound.R;

public class VolumeStepView extends FrameLayout {

    public VolumeStepView(Context context) {
        super(context);
        initView(context);

    }

    public VolumeStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Missing attributes fall back to a value of 0 and a maximum of 39.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.volume_view);
        mVolumeValue = typedArray.getInteger(R.styleable.volume_view_volumeValue, 0);
        mMaxVolumeValue = typedArray.getInteger(R.styleable.volume_view_volumeMax, 39);
        typedArray.recycle();
        initView(context);
    }

    public VolumeStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.volume_view, defStyleAttr, 0);
        mVolumeValue = typedArray.getInteger(R.styleable.volume_view_volumeValue, 0);
        mMaxVolumeValue = typedArray.getInteger(R.styleable.volume_view_volumeMax, 39);
        typedArray.recycle();
        initView(context);
    }

    private int mVolumeValue;
    /**
     * The one-argument constructor reads no attributes, so it keeps this maximum and a value of 0.
     */
    private int mMaxVolumeValue = 39;

    /**
     * This stays 0 until the first measure, so the width applied from initView is 0.
     */
    private float totalWidth = 0;
    private View volumeStepFront;
    private FrameLayout.LayoutParams layoutParams;

    /**初始化*/
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_volume_step_view, this, true);
        volumeStepFront = findViewById(R.id.volumeStepFront);
        // Later updates change this same params object and set it on the front view again.
        layoutParams = (FrameLayout.LayoutParams) volumeStepFront.getLayoutParams();
        setVolumeStepValue();
    }

    private float mWidth = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            // When the width is not EXACTLY, the suggested minimum width is used instead of the
            // spec size.
            mWidth = getSuggestedMinimumWidth();
        } else {
            mWidth = width;
        }
        // setLayoutParams requests another layout, so the front width is re-applied only when the
        // width actually changes.
        if (mWidth != totalWidth) {
            totalWidth = mWidth;
            setVolumeStepValue();
        }
    }

    private void setVolumeStepValue() {
        // For example, a value of 13 with a maximum of 39 and a width of 390 gives (1 - 1/3) * 390
        // = 260.
        layoutParams.width = (int) ((1 - (float) mVolumeValue / (float) mMaxVolumeValue) * totalWidth);
        volumeStepFront.setLayoutParams(layoutParams);
    }


    /**
     * The new value takes effect at once, using the last measured width.
     */
    public void setVolumeValue(int value) {
        mVolumeValue = value;
        setVolumeStepValue();
    }
}
