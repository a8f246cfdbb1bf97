/*
 * Lays out the bottom-left delay channel by inflating its own layout into a view that inherits
 * shared delay-channel behaviour. Every constructor chains into the three-argument one, which
 * calls the base constructor and then initView, so inflation happens once per instance.
 */
package com.cyvotra.gsound.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dps.gsound.R;

public class DelayChannelBottomLeft extends BaseDelayChannelView {
    public DelayChannelBottomLeft(Context context) {
        this(context, null);
    }

    public DelayChannelBottomLeft(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayChannelBottomLeft(Context context,
                                  AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // Passing this with attachToRoot true adds the layout's views as children here, and
        // inflating before super.initView means the base setup runs with those children already
        // present.
        LayoutInflater.from(context).inflate(R.layout.delay_channel_bottom_left, this, true);
        super.initView(context);
    }

}
