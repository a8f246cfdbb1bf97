/*
 * Stand-in for the WeChat SDK (not served by any registry here). It plays the WeChat app: a sent
 * request is answered the way the app would, by starting the sender's wxapi.WXEntryActivity with
 * the answer in the intent. Only the members that the project calls are here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /**
     * Sends the request; the answer arrives later at the app's wxapi.WXEntryActivity.
     */
    boolean sendReq(BaseReq req);

    /**
     * Hands the answer carried by the intent to the handler; false when it carries none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
