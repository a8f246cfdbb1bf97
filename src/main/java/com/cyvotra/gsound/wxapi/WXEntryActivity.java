/*
 * Handles results coming back from the share SDK. onCreate builds an IWXAPI and passes the
 * launching intent to handleIntent, with this activity as the event handler, so the SDK calls
 * onReq or onResp. onResp turns the response error code into a result message, shows it in a long
 * toast and finishes the activity.
 */
package com.cyvotra.gsound.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dps.gsound.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("devlog", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onCreate");
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("devlog_wx", "resp.errorCode :" + baseResp.errCode +
                ", resp.errorStr :" + baseResp.errStr);
        int result;
        // Success, user cancellation and denied authorisation each get their own string, and any
        // other error code falls back to the generic share_return message.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.share_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.share_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.share_auth_denied;
                break;
            default:
                result = R.string.share_return;
                break;
        }
        Toast.makeText(this, getString(result), Toast.LENGTH_LONG).show();
        // Finishing right after the toast closes this activity once the result has been reported.
        finish();
    }
}
