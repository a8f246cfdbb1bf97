/*
 * Stand-in for the WeChat SDK (not served by any registry here). It plays the WeChat app: a sent
 * request is answered the way the app would, by starting the sender's wxapi.WXEntryActivity with
 * the answer in the intent. Only the members that the project calls are here.
 */
package com.tencent.mm.sdk.openapi;

/**
 * WeChat's answer to a request.
 */
public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
}
