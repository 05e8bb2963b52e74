package com.teldavo.ble.app;

import com.teldavo.ble.db.BmsBaseInfoBean;
import com.teldavo.ble.entity.ResistanceItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于一些全局常量
 */

public class Constant_xx {

    /**
     * SharedPreferences keys; renaming any of them orphans values already saved under the old key.
     */
    public static final String SP_KEY_UserName = "sp_key_user_name"; //用户名
    public static final String SP_KEY_UserPhone = "sp_key_user_phone"; //用户phone
    public static final String SP_KEY_UserPwd = "sp_key_user_pwd"; //用户PWD
    public static final String SP_KEY_UserToken = "sp_key_user_token"; //用户Token
    public static final String SP_KEY_UserEmail = "sp_key_user_email"; //用户email

    /**
     * These keys mix styles with the sp_key_ prefixed ones; keep each string as is, since stored
     * data is looked up by the literal value.
     */
    public static final String SP_KEY_BLE_Name = "BluetoothName"; //蓝牙名称
    public static final String SP_KEY_BLE_MAC = "BluetoothMac"; //蓝牙mac地址
    public static final String SP_KEY_BLE_Auth = "sp_key_ble_auth"; //蓝牙端二次验证
    public static final String SP_KEY_BLE_DeviceInfo = "Bluetoothdevice"; //已连接蓝牙设备
    public static final String SP_KEY_BLE_BindDevice = "sp_key_ble_bindstate"; //绑定状态

    public static final String BMSIntroduction = "http://www.bms-maker.example/home-bmsnotify-index-catId-55.html";
    public static final String batteryIntroduction = "http://www.bms-maker.example/home-lifponotify-index-catId-54.html";

    /**
     * Milliseconds between BLE info replies.
     */
    public static final int BleInfoTime = 1000; // 蓝牙返回信息间隔时间


    /**
     * Intent extra key; not final, so any code may reassign it.
     */
    public static String KEY_Activity_Title = "activity_title";

    /**
     * Milliseconds; the unit follows from its use as a BLE write check delay alongside
     * BleInfoTime.
     */
    public static final int writeBleCheckTime = 300;


    /*******************消息******************/
    public static final int MSG_APP_BLE_DISCONNECTED = 10001;//蓝牙断开

    public static final int MSG_UPGRADE_SWITCH = 20000;//蓝牙升级
    public static final int MSG_ADJUST_VOLTAGE = 20001;//校准电压
    public static final int MSG_ADJUST_VOLTAGE_FAIL = 20002;//校准电压失败(超时)
    public static final int MSG_ADJUST_VOLTAGE_REFRESH = 20003;//校准电压刷新


    public static final int MSG_PARAMS_RESPONSE = 30000;//蓝牙返回配置信息
    public static final int MSG_PARAMS_RESPONSE_RESISTANCE = 30010;//蓝牙返回的单体电压
    public static final int MSG_ICTYPE_RESPONSE_RESISTANCE = 30020;//蓝牙返回的单体电压（新设备）

    public static final int MSG_FACTORY_RESPONSE = 32000;//本地响应工厂命令(修改电流数据)
    /**
     * Note 31000 sits between 30000 and 32000 despite appearing after it.
     */
    public static final int MSG_PARAMS_SET_RESPONSE = 31000;//本地响应配置信息(传递数据)

    public static final int MSG_SERVICE_RECORD = 50000;//service记录需要升级的script


    //****************心跳服务*****************//
    public static final int MSG_SEND_HEART_BEAT = 40000; //心跳包



    // 定义客户端与服务器端通信的指令
    public static final int SOCKET_HEARTBEAT = 96;//0x0060 心跳包
    /**
     * Each hex comment matches its decimal value, e.g. 0x0061 is 97.
     */
    public static final int SOCKET_HEARTBEAT_BACK = 97;//0x0061 心跳包

    public static final int SOCKET_MAIL_CHECK = 98;//0x0062 邮箱验证
    public static final int SOCKET_MAIL_CHECK_BACK = 99;//0x0063 邮箱验证

    public static final int SOCKET_REG = 100;//0x0064 注册
    public static final int SOCKET_REG_BACK = 101;//0x0065 注册

    public static final int SOCKET_LOGIN = 102;//0x0066 登陆
    public static final int SOCKET_LOGIN_BACK = 103;//0x0067 登录

    public static final int SOCKET_LOGOUT = 104;//0x0068 登出
    public static final int SOCKET_LOGOUT_BACK = 105;//0x0069 登出

    public static final int SOCKET_SYNC_DATA = 106;//0x006A 同步数据
    public static final int SOCKET_SYNC_DATA_BACK = 107;//0x006B 同步数据

    /**
     * The sequence jumps from 107 to 118; 108 to 117 are not assigned here.
     */
    public static final int SOCKET_BIND_DEVICE = 118;//0x0076 绑定设备
    public static final int SOCKET_BIND_DEVICE_BACK = 119;//0x0077 绑定设备

    public static final int SOCKET_DATA_TRANSFER = 120;//0x0078 数据传输
    public static final int SOCKET_DATA_TRANSFER_BACK = 121;//0x0079 数据传输

    public static final int SOCKET_PERMISSION = 122;//0x007A 授权
    public static final int SOCKET_PERMISSION_BACK = 123;//0x007B 授权

    public static final int SOCKET_RESET_PASSWD = 124;//0x007C 重设密码
    public static final int SOCKET_RESET_PASSWD_BACK = 125;//0x007D 重设密码

    public static final int SOCKET_UPDATE_BASEINFO = 126;//0x007E 更新个人信息
    public static final int SOCKET_UPDATE_BASEINFO_BACK = 127;//0x007F 更新个人信息

    public static final int SOCKET_UNBIND_DEVICE = 128;//0x0080 解除绑定
    public static final int SOCKET_UNBIND_DEVICE_BACK = 129;//0x0081 解除绑定

    public static final int SOCKET_BINDABLE = 130;//0x0082 确认蓝牙绑定资格
    public static final int SOCKET_BINDABLE_BACK = 131;//0x0083 确认蓝牙绑定资格

    public static final int SOCKET_BIND_LIST = 132;//0x0084 绑定列表查询
    public static final int SOCKET_BIND_LIST_BACK = 133;//0x0085 绑定列表查询


    // 服务端的ip和端口
    public static final int URL_PORT = 10241;
    public static final String URL_HOST = "cloud.bms-maker.example";




    //全局数据源
    public static BmsBaseInfoBean bmsDataBean = new BmsBaseInfoBean();
    //所有单体电压
    public static List<ResistanceItemBean> NowsingleVoltageBeanList = new ArrayList<>();
}
