/*
 * When run, turns on select-all-on-focus for the given EditText and selects all its text; a null
 * EditText makes run do nothing.
 */
package com.cyvotra.gsound.ui.view;

import android.widget.EditText;

public class SelectAllRunnable implements Runnable {
    private EditText editText;

    public SelectAllRunnable(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        if (editText != null) {
            editText.setSelectAllOnFocus(true);
            editText.selectAll();
        }
    }
}
