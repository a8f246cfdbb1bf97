/*
 * Provides the right delay channel view, built from delay_channel_right and sharing its behaviour
 * through the base class. The shorter constructors delegate with null attributes and zero style,
 * and the full one calls the base constructor then initView.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dps.gsound.R;

public class DelayChannelRight extends BaseDelayChannelView {
    public DelayChannelRight(Context context) {
        this(context, null);
    }

    public DelayChannelRight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayChannelRight(Context context,
                             AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // Inflating with attachToRoot true makes this view the parent, and super.initView is
        // called only after those children exist.
        LayoutInflater.from(context).inflate(R.layout.delay_channel_right, this, true);
        super.initView(context);
    }

}
