/*
 * Holds shared constants: timeouts in milliseconds, activity request codes, handler message codes,
 * the one-byte ACK/NACK replies, broadcast action and extra keys, UI delays and the app names.
 */
package com.cyvotra.gsound.utils;

public class Common {
    //app name
    public static final String DSP_BASE_NAME1 = "VENOM BD DSP";
    public static final String DSP_BASE_NAME2 = "BB PANDORA";

    /**
     * 30 * 1000L gives 30000 ms. The L suffix makes the arithmetic long.
     */
    public static final long SEARCH_DEVICE_TIME_OUT = 30 * 1000L;                   //搜索设备超时时间
    public static final long DEFAULT_SYNC_TIME_OUT = 15 * 1000L;                    //同步命令回复超时时间
    public static final long DEFAULT_READ_TIME_OUT = 6 * 1000L;                     //读指令回复超时时间

    //request code
    public static final int REQUEST_CODE_SETTINGS = 0x14;                           //请求进入系统蓝牙设置界面
    /**
     * The codes 0x14–0x16 (20–22) are distinct, so a result callback can tell the three requests
     * apart.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 0x15;                        //请求打开蓝牙
    public static final int REQUEST_PERMISSION_ACCESS_LOCATION = 0x16;              //请求获取定位权限(搜索蓝牙)

    //handler message
    public static final int MESSAGE_CONNECT_SUCCEED = 0x07;                         //连接成功
    /**
     * These values 0x07, 0x08 and 0x0A–0x0C are distinct, so a handler can switch on the message
     * code.
     */
    public static final int MESSAGE_DISCONNECTED = 0x08;                            //连接丢失
    public static final int MESSAGE_RECEIVE = 0x0A;                                 //接收数据
    public static final int MESSAGE_EXCEPTION_RECEIVE = 0x0B;                       //接收异常数据
    public static final int MESSAGE_CONNECT_TIME_OUT = 0x0C;                        //连接同步超时

    /**
     * ACK is 0xFF, which is -1 as a signed byte. Compare it against byte values, not the int 255.
     */
    public static final byte NACK = (byte) 0x00;                                    //反馈无效
    public static final byte ACK = (byte) 0xFF;                                     //反馈有效


    //接收异常
    public static final String ACTION_RECEIVE_EXCEPTION = "com.cyvotra.pandora.action.RECEIVER_EXCEPTION";
    //同步场景指令超时异常
    public static final String ACTION_SYNC_EXCEPTION = "com.cyvotra.pandora.action.SYNC_EXCEPTION";
    //接收数据包
    public static final String ACTION_RECEIVE_DATA = "com.cyvotra.pandora.action.RECEIVER_DATA";
    //数据包
    public static final String EXTRA_DATA_PACKET = "data";
    //指令类型
    public static final String EXTRA_DATA_ORDER_TYPE = "orderType";
    //保存场景异常
    public static final String ACTION_SAVE_SCENE_EXCEPTION = "com.cyvotra.pandora.action.SAVE_SCENE_EXCEPTION";
    //打开场景异常
    public static final String ACTION_OPEN_SCENE_EXCEPTION = "com.cyvotra.pandora.action.OPEN_SCENE_EXCEPTION";
    //App模式更新
    public static final String ACTION_PROFILE_UPDATE = "com.cyvotra.pandora.action.PROFILE_UPDATE";

    //ON TOUCH SELECT ALL时间轴延迟处理
    public static final long ON_TOUCH_SELECT_ALL_DELAY = 200;

    //发送CH命令的联动delay时间
    public static final long SEND_CH_CMD_DELAY = 150L;

    // GG更新URL
    public static final String adUrl = "http://vendor.example/pandora/advertise.xml";
}
