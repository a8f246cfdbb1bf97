/*
 * Stand-in for the WeChat SDK (not served by any registry here). It plays the WeChat app: a sent
 * request is answered the way the app would, by starting the sender's wxapi.WXEntryActivity with
 * the answer in the intent. Only the members that the project calls are here.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
