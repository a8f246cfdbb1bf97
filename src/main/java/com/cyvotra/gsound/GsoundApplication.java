/*
 * Keeps the process-wide state that pages read through get(): the current Profile, one EQ list
 * slot per channel, the AppInfo and the crossover slope labels. onCreate sets all of these up, so
 * a page must not read them before it runs. shareToWechat hands a file path to the messaging SDK's
 * API.
 */
package com.cyvotra.gsound;

import android.app.Application;

import com.cyvotra.gsound.entity.AppInfo;
import com.cyvotra.gsound.entity.EqItem;
import com.cyvotra.gsound.entity.Profile;
import com.cyvotra.gsound.utils.LogUtil;
import com.dps.gsound.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileReq;

import java.io.File;
import java.util.ArrayList;

public class GsoundApplication extends Application {

    private static final String TAG = GsoundApplication.class.getSimpleName();
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Set in onCreate; get() returns null before that.
     */
    private static GsoundApplication instance;

    public Profile profile;
    /**
     * One list of EQ items per channel; a null slot is filled from the profile when the equalizer
     * page first needs it.
     */
    public ArrayList<ArrayList<EqItem>> channelEqList = new ArrayList<>();

    private AppInfo appInfo;
    private String[] hpLpSlopeArr;

    public static GsoundApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initHpLpSlopeArr();
        profile = new Profile();
        appInfo = new AppInfo();
        // profile has to exist first, because its channelNumber sets how many null slots go in, so
        // channelEqList.get(ch) is valid for every channel index.
        for (int i = 0; i < profile.channelNumber; i++) {
            channelEqList.add(null);
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Index 0 is the bypass entry; the others are slopes in dB/Oct.
     */
    public void initHpLpSlopeArr() {
        hpLpSlopeArr = getResources().getStringArray(R.array.hp_lp_slope_list);
    }

    public String[] getHpLpSlopeArr() {
        return hpLpSlopeArr;
    }

    /**
     * Leaves out the bypass entry at index 0, so a list of 5 entries gives 4 slopes.
     */
    public int getHpLpSlopeNum() {
        return hpLpSlopeArr.length - 1;
    }

    public void shareToWechat(String path) {
        LogUtil.d(TAG, "shareToWechat path=" + path);
        IWXAPI api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        WXFileReq req = new WXFileReq();
        req.filePath = path;
        // The title is only the last path part; for example "/sdcard/x/scene1.ceoff" gives
        // "scene1.ceoff".
        req.title = new File(path).getName();
        api.sendReq(req);
    }
}
