package com.cyvotra.gsound.view;

/**
 * Callback that receives a new integer progress value when a change is reported.
 */
public interface OnProgressChangeListener {

    void onProgressChange(int newProgress);
}
