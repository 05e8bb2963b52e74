/*
 * Reads the manufacturer name as a READ_MODE command coded CommandDefineEntity.ManufacturerName.
 * formatParams takes the data area of the stored response, logs the whole response as hex, and
 * decodes the data area as GB2312 into valStr.
 */
package com.teldavo.ble.entity;

import android.util.Log;

import com.teldavo.ble.util.HexConvert;

import java.io.UnsupportedEncodingException;

public class BMSManufacturerCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSManufacturerCMDEntity.class.getName();

    public String valStr;
    /**
     * Static, so every instance reports the same version from getVersion.
     */
    public static int supportVersion = 10;
    public static char cmd = CommandDefineEntity.ManufacturerName;
    public static char rwMode = (char) BMSCommandEntity.READ_MODE;
    public static byte[] cmdContent = new byte[0];

    public BMSManufacturerCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public BMSManufacturerCMDEntity(char cmd, byte[] cmdContent, char rwMode) {
        super(cmd, cmdContent, rwMode);

        // These fields are static, so this constructor also changes cmd, rwMode and cmdContent for
        // every later instance, including ones made with the no-argument constructor.
        this.cmd = cmd;
        this.rwMode = rwMode;
        this.cmdContent = cmdContent;
    }

    @Override
    public boolean formatParams(byte[] datas) {
        try {

            //获取数据区真实数据
            String s = HexConvert.byte2HexStr(this.getResponseSrcDatas(), this.getResponseSrcDatas().length);
            // Reads from getResponseSrcDatas rather than from the datas argument.
            byte[] content = this.getContent(getResponseSrcDatas());
            Log.i("manufacturer", "manufacturer return src:" + s);
            // If the GB2312 charset is unavailable, the catch leaves valStr unchanged and the
            // method still returns true.
            valStr = new String(content, "gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return true;
    }

    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }
}
