/*
 * Shows a non-cancelable message dialog with confirm and cancel buttons, or confirm alone via
 * setSingleButtonName, and forwards presses to an OnDialogListener together with the dialog
 * itself. One click listener serves both buttons and dispatches by view id. Neither button
 * dismisses the dialog, so the listener has to, and setOnClickListener must be called before a
 * button can be pressed.
 */
package com.cyvotra.gsound.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dps.gsound.R;

public class SyncedSettingDialog extends Dialog {

    public interface OnDialogListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private TextView messageText;
    private TextView buttonCancel;
    private TextView buttonConfirm;
    private View viewMenuDivider;
    private OnDialogListener onDialogListener;
    /**
     * Shared by both buttons; the view id picks which callback runs, and any other id does
     * nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonCancel:
                    onDialogListener.onCancel(SyncedSettingDialog.this);
                    break;
                case R.id.buttonConfirm:
                    onDialogListener.onConfirm(SyncedSettingDialog.this);
                    break;
            }
        }
    };

    public SyncedSettingDialog(Context context) {
        super(context, R.style.AppDialog);
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.dialog_synced_setting);
        // Back presses and outside taps are both blocked, leaving the buttons as the way to
        // respond.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        messageText = findViewById(R.id.messageText);
        buttonConfirm = findViewById(R.id.buttonConfirm);
        buttonCancel = findViewById(R.id.buttonCancel);
        viewMenuDivider = findViewById(R.id.viewMenuDivider);
        buttonConfirm.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessage(int messageResId) {
        messageText.setText(messageResId);
    }

    public void setButtonName(String confirmName, String cancelName) {
        buttonConfirm.setText(confirmName);
        buttonCancel.setText(cancelName);
    }

    /**
     * The setButtonName overloads differ only in whether each label is a string or a string
     * resource id.
     */
    public void setButtonName(int confirmId, String cancelName) {
        buttonConfirm.setText(confirmId);
        buttonCancel.setText(cancelName);
    }

    /**
     * 只有一个确定按钮
     */
    public void setSingleButtonName(int confirmId) {
        // The divider goes with the cancel button so no separator is left behind.
        buttonConfirm.setText(confirmId);
        viewMenuDivider.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
    }

    public void setButtonName(int confirmId, int cancelId) {
        buttonConfirm.setText(confirmId);
        buttonCancel.setText(cancelId);
    }

    public void setOnClickListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }
}
