/*
 * Builds the bottom-right delay channel view from the delay_channel_bottom_right layout. The one-
 * and two-argument constructors pass null attributes and a zero style down to the three-argument
 * constructor, which runs the base constructor and then initView.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dps.gsound.R;

public class DelayChannelBottomRight extends BaseDelayChannelView {
    public DelayChannelBottomRight(Context context) {
        this(context, null);
    }

    public DelayChannelBottomRight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayChannelBottomRight(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // The inflated children are attached to this view before the base initView is called, so
        // the shared setup can work on them.
        LayoutInflater.from(context).inflate(R.layout.delay_channel_bottom_right, this, true);
        super.initView(context);
    }
}
