/*
 * Shows a blocking loading panel, with an optional hint taken from a string or a string resource,
 * that neither the back key nor an outside touch can dismiss, so the caller must dismiss it when
 * the work ends.
 */
package com.cyvotra.gsound.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dps.gsound.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        setView(context);
        setProperty(context);
    }

    public LoadingDialog(Context context, String msg) {
        super(context, android.R.style.Theme_Panel);
        setView(context, msg);
        setProperty(context);
    }

    public LoadingDialog(Context context, int msgId) {
        super(context, android.R.style.Theme_Panel);
        // The id is resolved to text here, so it must name a string resource.
        setView(context, context.getString(msgId));
        setProperty(context);
    }

    /**
     * Without a message the hint keeps whatever text the layout defines.
     */
    private void setView(Context context) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_loading, null);
        setContentView(layout);
    }

    private void setView(Context context, String msg) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_loading, null);
        ((TextView) layout.findViewById(R.id.loading_hint)).setText(msg);
        setContentView(layout);
    }

    private void setProperty(Context mContext) {
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }
}
