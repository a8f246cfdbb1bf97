/*
 * Shows a bitmap in a full-screen dialog that cannot be cancelled by touch or back, closing only
 * through the skip view or when a countdown runs out. The constructor loads the layout, sets the
 * image and starts the timer, and each tick writes the remaining whole seconds to a text view.
 */
package com.cyvotra.gsound.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dps.gsound.R;

public class AdShowDialog extends Dialog {
    private ImageView welcomeImage;
    private TextView adTimeOutText;
    private TextView adSkipBtn;
    private MyCount myCount;

    public AdShowDialog(Context context, Bitmap bitmap, int delayTime) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        initUI(bitmap, delayTime);
        setProperty();
    }

    private void initUI(Bitmap bitmap, int delayTime) {
        setContentView(R.layout.ad_show_dialog);
        welcomeImage = findViewById(R.id.welcomeImage);
        adTimeOutText = findViewById(R.id.adTimeOutText);
        adSkipBtn = findViewById(R.id.adSkipBtn);
        adSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling first stops the timer from later writing text or calling dismiss on
                // the closed dialog.
                releaseMyCount();
                dismiss();
            }
        });
        welcomeImage.setImageBitmap(bitmap);
        // delayTime is in seconds, so 5 becomes 5000 ms.
        startMyCount(1000 * delayTime);
    }

    private void setProperty() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void startMyCount(long delayTime) {
        // For 5000 ms the timer runs 5120 ms, so a tick arriving slightly after start still shows
        // 5, not 4.
        myCount = new MyCount(delayTime + 120, 1000);
        myCount.start();
    }

    private void releaseMyCount() {
        if (myCount != null) {
            myCount.cancel();
            myCount = null;
        }
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            adTimeOutText.setText(String.valueOf(0));
            dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors, so 3980 ms shows 3.
            adTimeOutText.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }
}
