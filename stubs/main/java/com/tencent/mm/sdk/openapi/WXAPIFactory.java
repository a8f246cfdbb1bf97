/*
 * Stand-in for the WeChat SDK (not served by any registry here). It plays the WeChat app: a sent
 * request is answered the way the app would, by starting the sender's wxapi.WXEntryActivity with
 * the answer in the intent. Only the members that the project calls are here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context);
    }

    private static class StandInApi implements IWXAPI {
        private final Context context;

        StandInApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            int errCode = BaseResp.ErrCode.ERR_OK;
            String errStr = null;
            if (!(req instanceof WXFileReq)) {
                errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                errStr = "unsupported request";
            } else {
                File file = new File(((WXFileReq) req).filePath);
                if (!file.isFile() || !file.canRead()) {
                    errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                    errStr = "can't read " + file.getName();
                }
            }
            // The answer goes to <application's package>.wxapi.WXEntryActivity.
            Context app = context.getApplicationContext();
            Intent intent = new Intent();
            intent.setClassName(app.getPackageName(), app.getClass().getPackage().getName() + ".wxapi.WXEntryActivity");
            intent.putExtra(EXTRA_ERR_CODE, errCode);
            intent.putExtra(EXTRA_ERR_STR, errStr);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_SENT_FAILED);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
