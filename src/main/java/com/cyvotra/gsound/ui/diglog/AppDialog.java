/*
 * Shows a styled confirm/cancel dialog whose title, optional message and button labels are set
 * after construction, and forwards button presses to one OnDialogClickListener. The constructor
 * inflates the layout and binds every view, so the setters can be called any time afterwards.
 * Neither button dismisses the dialog; what happens after a press is left to the listener.
 */
package com.cyvotra.gsound.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dps.gsound.R;

public class AppDialog extends Dialog {

    private TextView viewTitleText;
    private TextView viewMessageText;
    private TextView viewConfirm;
    private TextView viewCancel;
    private View viewDivider;

    private OnDialogClickListener onDialogClickListener;

    /**
     * Passing null keeps whatever listener was set before rather than clearing it.
     */
    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        if (onDialogClickListener != null)
            this.onDialogClickListener = onDialogClickListener;
    }

    public AppDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        setContentView(R.layout.view_app_dialog);
        initView();
    }

    private void initView() {
        viewTitleText = findViewById(R.id.viewTitleText);
        viewMessageText = findViewById(R.id.viewMessageText);
        viewConfirm = findViewById(R.id.confirm);
        viewCancel = findViewById(R.id.cancel);
        viewDivider = findViewById(R.id.divider);
        // Presses made before any listener is set are ignored.
        viewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogClickListener != null)
                    onDialogClickListener.onConfirm();
            }
        });
        viewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogClickListener != null)
                    onDialogClickListener.onCancel();
            }
        });
    }

    /**
     * An empty or null message hides the message view with GONE, so the layout collapses around
     * the title.
     */
    public void setText(@NonNull String title, String message) {
        viewTitleText.setText(title);
        if (!TextUtils.isEmpty(message)) {
            viewMessageText.setText(message);
            viewMessageText.setVisibility(View.VISIBLE);
        } else {
            viewMessageText.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null text is ignored, leaving the label defined in the layout in place;
     * setCancelText follows the same rule.
     */
    public void setConfirmText(String confirmText) {
        if (!TextUtils.isEmpty(confirmText)) {
            viewConfirm.setText(confirmText);
        }
    }

    public void setCancelText(String cancelText) {
        if (!TextUtils.isEmpty(cancelText)) {
            viewCancel.setText(cancelText);
        }
    }

    /**
     * The divider is hidden along with the cancel button so the separator does not remain once
     * that button is gone.
     */
    public void setCancelInvisible() {
        viewCancel.setVisibility(View.GONE);
        viewDivider.setVisibility(View.GONE);
    }

    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();
    }
}
