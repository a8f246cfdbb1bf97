/*
 * Creates the left delay channel view, whose look comes from delay_channel_left. Constructors
 * funnel into the three-argument form, which calls the base constructor first and initView
 * afterwards, matching the right and bottom variants.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dps.gsound.R;

public class DelayChannelLeft extends BaseDelayChannelView {
    public DelayChannelLeft(Context context) {
        this(context, null);
    }

    public DelayChannelLeft(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayChannelLeft(Context context,
                            AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // The order matters: the layout must be attached as children before super.initView runs
        // the common initialisation.
        LayoutInflater.from(context).inflate(R.layout.delay_channel_left, this, true);
        super.initView(context);
    }

}
